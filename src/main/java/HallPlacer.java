/*
 * Lets the player move the City Hall (type 37) to a new place on the map. prepare takes the Hall
 * named by the tutorial or found in the world, or clones its prototype, lifts it off the CityMap
 * and marks it with effect 131, then puts it on the tutorial start tile. Touches and camera moves
 * convert a screen point to the nearest allowed tile, optionally limited by the tile list from
 * setSpawnRange. Key events only set confirm or cancel flags, which handleKey consumes on its next
 * call and answers with 0 (still placing), 1 (placed), 2 (cancelled) or 3 (Hall idle). paint draws
 * the allowed-tile grid and drawSelection the tinted Hall with its outline.
 */
import javax.microedition.lcdui.Graphics;

public class HallPlacer
{
    private MapLoader world;
    private WorldCamera camera;
    private TileOverlay grid;
    /**
     * Null whenever no Hall is being placed; every public method checks it first.
     */
    private Actor hall;

    /**
     * Position saved by prepare and restored on cancel.
     */
    private float homeX;
    private float homeY;

    /**
     * Parallel lists of allowed top-left tiles; null lets the Hall go anywhere CityMap accepts.
     */
    private int[] columns;
    private int[] rows;
    // true when some listed tile can hold the whole footprint
    private boolean coverable;

    /**
     * Set by key events and cleared by handleKey or release.
     */
    private boolean firePending;
    private boolean cancelPending;

    public HallPlacer(MapLoader world)
    {
        this.world = world;
        this.camera = world.getCamera();
        // Cells of 16 pixels, matching the tile-to-pixel factor used in moveToTile.
        this.grid = new TileOverlay(16, 16);
    }

    // Picks the City Hall of the city (or creates it once) and puts it on the start of the path
    public void prepare()
    {
        // Only the first call picks a Hall; later calls keep it and just reset the flags and
        // position.
        if (hall == null)
        {
            Actor found = Tutorial.getTarget();
            // A tutorial target that belongs to another world is ignored.
            if (found == null || found.getWorld() != world)
                found = world.getSprite(37);

            if (found == null)
            {
                final Actor prefab = BuffManager.findPrototype(37);
                if (prefab == null)
                    return;
                found = world.getSpriteManager().cloneObject(prefab, world);
                // A cloned Hall needs its own id and must be able to act, hence the unfreeze.
                found.setId(IdGenerator.next(found.getType()));
                found.setFrozen(false);
            }

            hall = found;
            // Saved before any move, so a cancel can put it back exactly.
            homeX = hall.getPosX();
            homeY = hall.getPosY();

            // its own tiles must not block the move
            CityMap.removeBuilding(hall, false);
            // Marker effect, removed again in release.
            hall.addEffect(BuffManager.findBuff(131));
        }

        firePending = false;
        cancelPending = false;
        moveToTile(Tutorial.getStartColumn(), Tutorial.getStartRow());
    }

    public int handleKey(int elapsedMs)
    {
        if (hall == null)
        {
            firePending = false;
            cancelPending = false;
            return 0;
        }

        // An idle Hall ends placement with result 3.
        if (hall.isIdle())
        {
            release();
            return 3;
        }

        // Checked before firePending, so a cancel wins when both keys arrive together; the Hall
        // goes back to its saved spot and onto the map.
        if (cancelPending)
        {
            hall.setPosition(homeX, homeY);
            hall.setWorld(camera);
            CityMap.addBuilding(hall, false, false);
            release();
            return 2;
        }

        if (firePending)
        {
            firePending = false;

            if (fits())
            {
                // Kept in a local because release sets hall to null before the calls below.
                final Actor placed = hall;

                CityMap.addBuilding(placed, true, false);
                placed.setWorld(camera);
                release();

                // road distances start from the City Hall
                Game.requestRefresh();
                Tutorial.onArrive(placed);
                Camera.stopMove();

                return 1;
            }

            // A failed confirm only shows why and keeps placement running.
            showStatus();
        }

        return 0;
    }

    private void showStatus()
    {
        // Text 206 when CityMap reports free space for the Hall, 207 otherwise; both are filled
        // with its width and height.
        int id = CityMap.hasFreeSpace(hall) ? 206 : 207;
        Game.showStatusMessage(UiLayout.formatText(UiLayout.getText(id), new String[]{ "" + hall.getWidth(), "" + hall.getHeight() }));
    }

    private void release()
    {
        hall.removeEffectById(131);
        hall = null;
        firePending = false;
        cancelPending = false;
    }

    /**
     * With a tile list, the spot passes if its whole footprint lies on listed tiles, or, when no
     * listed tile can hold the footprint (coverable false), if at least its top-left tile is
     * listed; CityMap then decides.
     */
    private boolean fits()
    {
        if (columns != null)
        {
            final int tileX = hall.getTileX();
            final int tileY = hall.getTileY();

            if (!covers(tileX, tileY) && (coverable || !grid.containsTile(tileX, tileY)))
                return false;
        }

        return CityMap.canFitBuilding(hall);
    }

    /**
     * Checks every tile of the footprint; a 2x2 Hall at (5, 7) needs (5,7), (5,8), (6,7) and (6,8)
     * in the grid.
     */
    private boolean covers(int tileX, int tileY)
    {
        for (int col = 0; col < hall.getWidth(); col++)
        {
            for (int row = 0; row < hall.getHeight(); row++)
            {
                if (!grid.containsTile(tileX + col, tileY + row))
                    return false;
            }
        }

        return true;
    }

    // Moves the City Hall to the allowed position nearest to the tile
    private void moveToTile(int tileX, int tileY)
    {
        if (hall == null)
            return;

        // A candidate that holds the whole footprint always beats one that does not; among equals
        // the smaller squared distance wins and ties keep the earlier entry.
        if (columns != null)
        {
            int best = -1;
            int bestDist = 0;
            boolean bestCovers = false;

            for (int i = 0; i < columns.length; i++)
            {
                final boolean c = covers(columns[i], rows[i]);
                if (bestCovers && !c)
                    continue;

                final int dx = columns[i] - tileX;
                final int dy = rows[i] - tileY;
                final int dist = dx * dx + dy * dy;

                // E.g. aiming at (10, 10): a non-covering tile at (11, 10) has distance 1, but a
                // covering one at (14, 10) with distance 16 still replaces it.
                if (best == -1 || (c && !bestCovers) || dist < bestDist)
                {
                    best = i;
                    bestDist = dist;
                    bestCovers = c;
                }
            }

            // Remembered for fits, which relaxes its check when nothing covers.
            coverable = bestCovers;
            // An empty list leaves best at -1, so the requested tile is used unchanged.
            if (best != -1)
            {
                tileX = columns[best];
                tileY = rows[best];
            }
        }

        hall.setPosition((float)(tileX * 16), (float)(tileY * 16));
        hall.setWorld(camera);
    }

    // Centres the footprint on a screen point
    private void moveTo(int x, int y)
    {
        if (hall == null)
            return;

        // Keeps the point at least 16 pixels inside each screen edge.
        x = Math.min(Math.max(x, 16), Assets.getScreenWidth() - 16);
        y = Math.min(Math.max(y, 16), Assets.getScreenHeight() - 16);

        // Shifts by half the extra width so the point lands in the middle; a 3-wide Hall moves
        // back (48-16)>>1 = 16 pixels, one tile.
        float sx = camera.toWorldX(x) - ((16 * hall.getWidth() - 16) >> 1);
        float sy = camera.toWorldY(y) - ((16 * hall.getHeight() - 16) >> 1);

        // Negative world coordinates are taken as tile 0.
        moveToTile(sx < 0 ? 0 : (int)sx / 16, sy < 0 ? 0 : (int)sy / 16);
    }

    public void paint(GameCanvas g)
    {
        if (hall == null)
            return;

        grid.setBlockMask(MapController.remapDirection(hall.getState()));
        grid.render(g, camera, false);
    }

    public void drawSelection(GameCanvas g)
    {
        if (hall == null)
            return;

        final boolean fits = fits();
        // Toggles every 250 ms to make the red tint blink.
        final boolean blink = System.currentTimeMillis() % 500 < 250;

        int sx = camera.toScreenX(hall.getPosX());
        int sy = camera.toScreenY(hall.getPosY());

        g.saveState();
        if (fits)
            g.setBlendColor(0xFF70AF70);
        else
            g.setBlendColor(blink ? 0xFB9F6060 : 0xFB9F8060);
        g.setScale(camera.keepX(1024), camera.keepY(1024));

        AngleSpriteSet body = hall.getCurrentAnim();
        if (body != null)
            body.draw(sx, sy, 0);

        // Restored before the outline so tint and scale do not affect it.
        g.restoreState();

        Graphics gc = g.getGraphics();
        gc.setColor(fits ? 0x00FF00 : (blink ? 0xFF0000 : 0x800000));
        // drawRect covers width+1 by height+1 pixels, so the -1 makes the outline exactly the
        // footprint.
        gc.drawRect(sx, sy, hall.getWidth() * 16 - 1, hall.getHeight() * 16 - 1);
    }

    /**
     * Null lists lift the restriction; the current Hall is moved again under the new rule.
     */
    public void setSpawnRange(int[] columns, int[] rows)
    {
        this.columns = columns;
        this.rows = rows;
        grid.setOnlyListed(columns != null);
        grid.setTiles(columns, rows);

        if (hall != null)
            moveToTile(hall.getTileX(), hall.getTileY());
    }

    public void onTouch(int x, int y)
    {
        moveTo(x, y);
    }

    public void onKeyEvent(int key, int type, int value)
    {
        // Type 3 keys 22 and 20 confirm and 5, 7 and 11 cancel; a type 0 event with value 53 also
        // confirms.
        if (type == 3)
        {
            if (key == 22 || key == 20)
                firePending = true;
            else if (key == 5 || key == 7 || key == 11)
                cancelPending = true;
        }
        else if (type == 0 && value == 53)
        {
            firePending = true;
        }
    }

    public void onCameraMoved(int x, int y)
    {
        moveTo(x, y);
    }
}
