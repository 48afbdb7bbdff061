/**
 * Controls placing a new building. selectUnit creates an actor from a prototype and makes it the
 * selection, and key and pointer events move it snapped to the tile grid. A confirm then tries to
 * buy and build it at that spot. inputLocked and the UiLayout flags carry a confirm from
 * onKeyEvent to handleKey, which returns a result code. paint draws the tile overlay and the
 * actor, tinted green where CityMap accepts it and blinking red otherwise. The selected actor
 * carries effect 131 only while selected.
 */
public class MapController
{
    private MapLoader game;
    /**
     * Set by onKeyEvent when a confirm arrives, and consumed by the next handleKey. onKeyEvent
     * ignores further events until then.
     */
    public static boolean inputLocked = false;

    /**
     * Tile size floored by the camera; positions snap to multiples of it.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Tile to place the next selected unit on; -1 means the screen center. selectUnit resets it
     * after use.
     */
    public static int pendingX = -1;
    public static int pendingY;

    private WorldCamera camera;
    private TileOverlay selectionGrid;
    private Actor selected;

    /**
     * Effect 125, which clearPending adds to buildings in the selected actor's area.
     */
    private Job dragEffect;

    private int tileWidth;
    private int tileHeight;

    private float scrollX = 0;
    private float scrollY = 0;

    private boolean moved = false;

    public MapController(final MapLoader game)
    {
        this.game = game;
        this.camera = game.getCamera();

        this.tileWidth = 16;
        this.tileHeight = 16;
        this.dragEffect = BuffManager.findBuff(125);

        this.cellWidth = (int)game.getCamera().floorX(getTileWidth());
        this.cellHeight = (int)game.getCamera().floorY(getTileHeight());

        this.selectionGrid = new TileOverlay(getTileWidth(), getTileHeight());
    }

    /**
     * Moves the selection to the camera point, kept at least two tiles from each screen edge, then
     * centers and snaps it.
     */
    public void centerView(WorldCamera cam)
    {
        final Actor selected = getSelected();
        if (null == selected)
            return;

        int camX = Camera.getX();
        int camY = Camera.getY();

        final int cw = getTileWidth();
        final int ch = getTileHeight();

        final int mapWidth = Assets.getScreenWidth();
        final int mapHeight = Assets.getScreenHeight();

        // Keep a border of two tiles
        final int ti2 = cw << 1;
        final int tj2 = ch << 1;

        // Make sure coordinates dont move beyond map sides
        camX = Math.min( Math.max(camX, ti2), mapWidth  - ti2);
        camY = Math.min( Math.max(camY, tj2), mapHeight - tj2);

        float sx = cam.toWorldX(camX);
        float sy = cam.toWorldY(camY);
        
        // Offsets to center object properly
        sx -= (cw * selected.getWidth() - cw) >> 1;
        sy -= (ch * selected.getHeight() - ch) >> 1;
        
        // Snap to the cell grid
        selected.setPosition(sx - (int)sx % cellWidth, sy - (int)sy % cellHeight);
    }

    /**
     * Handles a key while a unit is selected. It returns 0 for nothing, 1 for built, 2 for
     * selection cleared, 4 for not enough funds. Both confirm flags are cleared before acting, so
     * one press acts once.
     */
    public int handleKey(int key)
    {
        final Actor selected = getSelected();
        if(null == selected)
            return 0;

        // Drag effects are applied before each key reaches the actor.
        clearPending(selected);
        selected.addFrameTicks(key);

        if (inputLocked || UiLayout.confirmPressed)
        {
            UiLayout.confirmPressed = false;
            inputLocked = false;
            return handleAction(selected);
        }
        else if (UiLayout.cancelPlacePressed)
        {
            UiLayout.cancelPlacePressed = false;
            clearSelection();
            return 2;
        }

        return 0;
    }

    /**
     * When CityMap accepts the spot the purchase is tried. Otherwise a status message is shown, or
     * during the tutorial its state moves from 11 to 8 or from 25 to 21.
     */
    private int handleAction(Actor selected)
    {
        // See if we can build here
        if(isInteractive())
        {

            // In tutorial state 25 only tiles listed through setRange are allowed.
            if(Tutorial.getState() == 25)
            {
                final int tileX = selected.getTileX();
                final int tileY = selected.getTileY();

                // Cannot move outside of legal zone. Clear selection
                if(selectionGrid.getOnlyListed() && !selectionGrid.containsTile(tileX, tileY))
                {
                    clearSelection();
                    return 2;
                }
            }

            // When trySpend fails the result is 4 and the selection stays.
            if(Hero.trySpend(selected.getPrice()))
            {

                CityMap.addBuilding(selected, true, false);
                selected.startConstruction();
                selected.setWorld(getGame().getCamera());
                // Two buffs record the price as a negative amount (137) and the experience (136).
                GameFlow.addBuff(selected, -selected.getPrice(), 137);

                GameFlow.addBuff(selected, selected.getXp(),  136);
                Hero.addXp(selected.getXp());

                // Deselecting removes the selection effect 131 before the actor joins the game as
                // a sprite.
                setSelected(null);

                getGame().attachSprite(selected);

                Tutorial.onArrive(selected);

                MissionManager.onGameEvent(selected);


                Camera.stopMove();

                return 1;
            }

            return 4;
        }


        if(Tutorial.isFinished())
        {
            showStatus();
        }
        else switch(Tutorial.getState())
        {
            case 11:
                Tutorial.setState((byte) 8, true);
            break;
            case 25:
                Tutorial.setState((byte) 21, true);
            break;
        }

        return 0;
    }

    /**
     * Actors in state 3 get text 208. Others get 206 or 207 depending on CityMap.hasFreeSpace,
     * with the actor's width and height filled in.
     */
    private void showStatus()
    {
        final Actor selected = getSelected();

        String message;

        if(selected.getState() == 3)
        {
            message = UiLayout.getText(208);
        }
        else
        {
            int id = CityMap.hasFreeSpace(selected)? 206 : 207;
            message = UiLayout.formatText(UiLayout.getText(id), new String[]{ "" + selected.getWidth(), "" + selected.getHeight() });
        }

        // Show status
        Game.showStatusMessage(message);
    }

    // Maps an actor state to the overlay's block mask
    protected static int remapDirection(int dir)
    {
        // States 1 to 4 shift up by two, so 2 gives 4; anything else gives -1.
        switch(dir)
        {
            case 1:
                dir = 3;
            break;
            case 2:
                dir = 4;
            break;
            case 3:
                dir = 5;
            break;
            case 4:
                dir = 6;
            break;
            default:
                dir = -1;
            break;
        }

        return dir;
    }

    /**
     * Draws the overlay, then the selected actor tinted and scaled through the camera. The canvas
     * state is restored afterwards.
     */
    public void paint(GameCanvas canvas)
    {
        Actor selected = getSelected();
        if (null == selected)
            return;

        paintSelection(canvas);

        canvas.saveState();
        if(isInteractive())
            canvas.setBlendColor(0xFF70AF70);
        // Blink while the position is not usable
        else
        {

            long t = System.currentTimeMillis();

            // The tint alternates every 250 ms over a 500 ms cycle.
            if (t%500 < 250)
            {
                canvas.setBlendColor(0xFB9F6060);
            }
            else
            {
                canvas.setBlendColor(0xFB9F8060);
            }

        }

        WorldCamera cam = getView();
        int sx = cam.toScreenX(selected.getPosX());
        int sy = cam.toScreenY(selected.getPosY());
        canvas.setScale( cam.keepX(1024), cam.keepY(1024) );

        selected.getCurrentAnim().draw(sx, sy, 0);

        int tipX = sx + (cam.floorX((float)(selected.getWidth() * getTileWidth())) >> 1);
        int tipY = sy + cam.floorY((float)(selected.getHeight() * getTileHeight()));

        canvas.restoreState();
    }

    /**
     * The overlay's block mask follows the actor's state through remapDirection.
     */
    protected void paintSelection(GameCanvas canvas)
    {
        getSelectionGrid().setBlockMask( remapDirection(getSelected().getState()) );
        getSelectionGrid().render(canvas, getView(), false);
    }

    protected boolean isInteractive()
    {
        return CityMap.canFitBuilding(getSelected());
    }

    public void paintOverlay(GameCanvas canvas)
    {
        if(null == getSelected())
            return;

        paintSelection(canvas);
    }

    public void moveTo(int x, int y)
    {
        setPosition(x,y);
    }

    /**
     * Moves the selection to screen point x, y, kept at least one tile from each edge, centered on
     * the actor and snapped to the cell grid. Snapping subtracts the integer remainder: world x
     * 37.5 with cellWidth 16 becomes 37.5 - 5 = 32.5.
     */
    public void setPosition(int x, int y)
    {
        final Actor selected = getSelected();
        if(null == selected)
            return;

        final WorldCamera cam = getView();

        final int cw = getTileWidth();
        final int ch = getTileHeight();

        final int mapWidth  = Assets.getScreenWidth();
        final int mapHeight = Assets.getScreenHeight();

        // Keep a border of one tile
        final int ti = cw;
        final int tj = ch;

        // Make sure coordinates dont move beyond map sides
        x = Math.min( Math.max(x, ti), mapWidth  - ti);
        y = Math.min( Math.max(y, tj), mapHeight - tj);

        float sx = cam.toWorldX(x);
        float sy = cam.toWorldY(y);

        // Offsets to center object properly
        sx -= (cw * selected.getWidth() - cw) >> 1;
        sy -= (ch * selected.getHeight() - ch) >> 1;

        // Snap to the cell grid
        selected.setPosition(sx - (int)sx % cellWidth, sy - (int)sy % cellHeight);
    }

    /**
     * Type 22, or key 0 with state 53, arms a confirm for the next handleKey. Key 0 otherwise
     * moves the selection to the camera point.
     */
    public void onKeyEvent(int type, int key, int state)
    {
        if(inputLocked)
            return;

            if (type == 22)
            {

                inputLocked = true;

            }
            else
            if (key == 0 && state == 53)
            {
                inputLocked = true;

            }
            else
            if (key == 0)
            {
                this.moveTo(Camera.getX(), Camera.getY());
            }

    }

    /**
     * Starts placing a new unit built from prototype user. A fresh actor takes the prototype's
     * state, becomes the selection, and is placed at the pending tile or at the screen center.
     */
    public void selectUnit(int user)
    {
        final Actor prefab = BuffManager.findPrototype(user);
        if(null == prefab)
            return;

        final Actor actor = Actor.obtain((byte) 5);

        // Set selection
        setSelected(actor);
        Actor.copyState(prefab, actor);

        final WorldCamera cam = getView();

        if(pendingX == -1 )
        {
            // Place in the center of the screen
            float sx = cam.toWorldX((Assets.getScreenWidth() >> 1) - (actor.getWidth() * getTileWidth()  >> 1));
            float sy = cam.toWorldY((Assets.getScreenHeight() >> 1) - (actor.getHeight() * getTileHeight() >> 1));

            actor.setPosition(sx - (int)sx % cellWidth, sy - (int)sy % cellHeight);
        }
        else
        {
            // Place on the pending tile
            actor.setPosition((float)(pendingX * getTileWidth()), (float)(pendingY * getTileHeight()));
            pendingX = -1;
        }

        // Clears any earlier confirm so the new unit is not placed at once.
        UiLayout.confirmPressed = false;

        actor.startRetreat();
        actor.setWorld(getGame());

        // During the tutorial, an actor in state 1 is placed blocked.
        if(!Tutorial.isFinished() && actor.getState() == 1)
        {
            actor.setBlocked(true);
            actor.updateEarned();
        }
    }

    public void clearSelection()
    {
        if(getSelected() != null)
            getSelected().setIdle();

        setSelected(null);
    }

    /**
     * A null ci lifts the restriction; otherwise only the listed tiles pass the tutorial check in
     * handleAction.
     */
    public void setRange(int[] ci, int[] cj)
    {
        getSelectionGrid().setOnlyListed(ci != null);
        getSelectionGrid().setTiles(ci, cj);
    }

    protected TileOverlay getSelectionGrid()
    {
        return selectionGrid;
    }

    protected void clearPending(final Actor actor)
    {
        if(actor == null)
            return;

        // Dont remove effect if not dragging
        if(actor.getRange() <= 0)
            return;

        // Add the drag effect only to the buildings in the actor's area
        CityMap.setScanArea(actor, false);
        // The scan ends when nextBuildingOfType returns null; only buildings with a road that are
        // not broken get the effect.
        for(Actor unit; null != (unit = CityMap.nextBuildingOfType(1));  )
        {
            if(unit.hasRoad() && !unit.isBroken())
                unit.addEffect(dragEffect);
        }
    }

    /**
     * Moves the selection effect 131 from the old selection to the new one; passing null just
     * removes it.
     */
    protected void setSelected(final Actor selected)
    {
        if(getSelected() != null)
        {
            getSelected().removeEffectById(131);
        }

        if(selected != null)
        {
            selected.addEffect(BuffManager.findBuff(131));
        }
        else if(this.selected != null)
        {
        }

        this.selected = selected;
    }

    protected MapLoader getGame()
    {
        return game;
    }

    protected Actor getSelected()
    {
        return selected;
    }

    protected WorldCamera getView()
    {
        return camera;
    }

    protected int getTileWidth()
    {
        return tileWidth;
    }

    protected int getTileHeight()
    {
        return tileHeight;
    }
}
