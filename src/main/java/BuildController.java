/**
 * Turns taps on a 16×16 tile grid into road or field placements and draws a tile overlay that
 * matches the active mode. Mode 0 does nothing. In mode 1 a tap lays a road plot, and if a field
 * plot was already there it first plays an effect and credits selectedId through Hero.addMoney. In
 * mode 2 a field plot is laid only if Hero.trySpend(selectedId) succeeds. A tap is accepted only
 * if the overlay allows the tile and CityMap does not block it for that mode. paintScene also
 * keeps effect 125 on the active actor each frame.
 */
public class BuildController
{
    private MapLoader host;
    private Actor activeScene;
    private WorldCamera view;
    private TileOverlay grid;
    private int mode;
    /**
     * Static, so every instance and any outside caller share one value; handleTap passes it to
     * Hero.addMoney and Hero.trySpend, and to GameFlow.addBuff with its sign set by the mode.
     */
    public static int selectedId;
    private int cellWidth;
    private int cellHeight;
    private int lastCell = -1;
    private Job equipment;
    public static int lastSelected = -1;

    protected BuildController(MapLoader host) {
        this.host = host;
        view = host.getCamera();
        cellWidth = 16;
        cellHeight = 16;
        equipment = BuffManager.findBuff(125);
        mode = 0;
        // The overlay uses the same cell size as the tap-to-tile conversion in handleTap, so
        // highlighted cells match the tiles that taps resolve to.
        grid = new TileOverlay(getCellWidth(), getCellHeight());
    }

    public void setSelectedId(int id) {
        selectedId = id;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setCells(int[] cellX, int[] cellY) {
        // A null cellX lifts the restriction so that every tile is allowed; otherwise only the
        // listed tiles accept taps.
        grid.setOnlyListed(cellX != null);
        grid.setTiles(cellX, cellY);
    }

    public void paint(GameCanvas g) {
        // The block mask passed here matches the mode number given to CityMap.isBuildBlocked in
        // handleTap, so the overlay shows the same blocking the tap checks.
        if (mode == 1) {
            grid.setBlockMask(1);
            grid.render(g, getView(), false);
        } else if (mode == 2) {
            grid.setBlockMask(2);
            grid.render(g, getView(), false);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void handleTap(int screenX, int screenY) {
        boolean valid = false;
        WorldCamera viewPort = getView();
        int tileX = viewPort.toTileX(screenX, getCellWidth());
        int tileY = viewPort.toTileY(screenY, getCellHeight());
        switch (mode) {
            case 1:
                // This reduces to "no list is set, or the tile is in the list".
                valid = !grid.getOnlyListed() || (grid.getOnlyListed()
                    && grid.containsTile(tileX, tileY));
                if (valid && !CityMap.isBuildBlocked(tileX, tileY, 1)) {
                    // Laying a road over an existing field plot plays an effect and credits money
                    // before placeRoadPlot runs.
                    if (CityMap.getFieldPlotAt(tileX, tileY) != null) {
                        int[][] frames = {{131240}};
                        Actor effect = getHost().getSpriteManager().
                            createObject((byte) 3, frames, getHost(), true);
                        effect.setTimer(3000);
                        effect.setPosition(viewPort.toWorldX(screenX), viewPort.toWorldY(screenY));
                        effect.setActive(true);
                        effect.setWorld(getHost().getCamera());
                        // Mode 1 passes selectedId as it is, while the spend path in case 2 passes
                        // it negated.
                        GameFlow.addBuff(effect, selectedId, 137);
                        Hero.addMoney(selectedId);
                    }
                    CityMap.placeRoadPlot(tileX, tileY);
                    Tutorial.onSecondTileTapped(tileX, tileY);
                    getHost().resetOverlay();
                    Camera.stopMove();
                }
                break;
            case 2:
                valid = !grid.getOnlyListed() || (grid.getOnlyListed()
                    && grid.containsTile(tileX, tileY));
                if (valid && !CityMap.isBuildBlocked(tileX, tileY, 2)) {
                    // Nothing changes unless the spend succeeds; on failure only status text 242
                    // is shown and the tile is left as it was.
                    if (Hero.trySpend(selectedId)) {
                        Tutorial.onTileTapped(tileX, tileY);
                        int[][] frames = {{131240}};
                        Actor effect = getHost().getSpriteManager().
                            createObject((byte) 3, frames, getHost(), true);
                        effect.setTimer(3000);
                        effect.setPosition(viewPort.toWorldX(screenX), viewPort.toWorldY(screenY));
                        effect.setActive(true);
                        effect.setWorld(getHost().getCamera());
                        GameFlow.addBuff(effect, -selectedId, 137);
                        CityMap.placeFieldPlot(tileX, tileY);
                        getHost().resetOverlay();
                        Camera.stopMove();
                    } else {
                        Game.showStatusMessage(UiLayout.getText(242));
                    }
                }

            // Case 2 has no break and falls into default, which only breaks, so the result is the
            // same.
            default:
                break;
        }
    }

    /**
     * Only a type-5 actor that has a road and is not broken is touched. If it already carries
     * effect 125 with progress above 50, progress drops by the effect's limit, floored at zero;
     * for example, progress 80 with limit 30 becomes 50, and progress 60 with limit 100 becomes 0.
     * Without the effect, a fresh buff 125 is attached.
     */
    private void keepHighlight(Actor actor) {
        if (actor == null || actor.getType() != 5) {
            return;
        }
        if (!actor.hasRoad() || actor.isBroken()) {
            return;
        }
        Job activeEffect = actor.findEffect(125);
        if (activeEffect != null) {
            if (activeEffect.getProgress() > 50) {
                int remainingUses = activeEffect.getProgress() - activeEffect.getLimit();
                if (remainingUses < 0) {
                    remainingUses = 0;
                }
                activeEffect.setProgress(remainingUses);
            }
        } else {
            actor.addEffect(BuffManager.findBuff(125));
        }
    }

    public void paintWorld(GameCanvas g) {
        paintScene(g, true);
    }

    public void paintScene(GameCanvas g, boolean drawHud) {
        Actor actor = getActiveScene();
        // Nothing is drawn or updated without an active actor, or when it is in state 5.
        if (actor == null || actor.getState() == 5) {
            return;
        }
        keepHighlight(actor);
        // With drawHud false, the dialog is skipped but the highlight upkeep above still runs.
        if (drawHud && GameFlow.panelOpen) {
            UiLayout.paintDialog(g);
        }
    }

    protected MapLoader getHost() {
        return host;
    }

    protected Actor getActiveScene() {
        return activeScene;
    }

    protected WorldCamera getView() {
        return view;
    }

    protected int getCellWidth() {
        return cellWidth;
    }

    protected int getCellHeight() {
        return cellHeight;
    }
}
