import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    // Job 3: New game loads the world behind the intro dialog (screen 42), then shows the city: its map,
    // the cursor on the start tile, the HUD counters and the tutorial's first dialog
    @Test
    public void newGameShowsTheIntroThenTheCity() throws Exception {
        Phone.bootToMenu();
        Phone.key(Phone.FIRE);
        // The world loads behind the intro, so the game counts as started before it is closed.
        Phone.waitFor(() -> Game.getScreen() == 42 && Game.hasDialog());
        assertTrue(Game.isStarted());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Game.getScreen() == 2 && Tutorial.getState() == 2);
        assertTrue(Game.hasDialog());

        assertEquals(Tutorial.getStartColumn(), Phone.cursorTileX());
        assertEquals(Tutorial.getStartRow(), Phone.cursorTileY());
        // Map coordinates less the origin give the indices of CityMap's arrays.
        assertEquals(30, CityMap.getBuildingAt(48 - GameData.originX, 23 - GameData.originY).getObjectType());
        assertEquals(1, CityMap.getPlots()[43 - GameData.originX][30 - GameData.originY].getKind());
        // The upper counter shows the starting 20000.
        assertEquals(20000, ((NumberLabel) Phone.get(UiLayout.class, "upperCounter")).getImageId());
        assertEquals(1, ((NumberLabel) Phone.get(UiLayout.class, "dialCounter")).getImageId());

        // the load puts the map's objects in Y order: here three whose Y are 2, 3, 1
        final float[] ys = new float[3];
        Phone.run(new Runnable() {
            public void run() {
                GameObjectController objects = new GameObjectController();
                for (int i = 0; i < 3; i++) {
                    Actor a = Actor.obtain((byte) 5);
                    // Out of order on purpose, so the sort is visible.
                    a.setPosition(0, new float[] {2, 3, 1}[i]);
                    objects.add(a, null);
                }
                // The assertion below expects ascending Y from this call.
                objects.sortByX();
                for (int i = 0; i < 3; i++) {
                    ys[i] = objects.get(i).getPosY();
                }
                objects.clear();
            }
        });
        assertArrayEquals(new float[] {1, 2, 3}, ys, 0);
    }
}
