import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 5-9 (city map, build, land, roads, sell) and their rules, in the full game after the tutorial.
// Preset city: City Hall on tiles 23-24 x 16-17, road row 18 (x 16-31), land 17-22 x 14-17.
public class CityTest {
    /**
     * 49 is the key code of '1', which opens the action menu.
     */
    static final int MENU = 49, OK = Phone.SOFT_LEFT, DONE = Phone.SOFT_RIGHT;

    /**
     * One game is shared by every test, so tests that change the budget set it back at the end.
     */
    @BeforeClass
    public static void fullGame() throws Exception {
        Phone.bootToMenu();
        Phone.newGame();
        Phone.run(new Runnable() {
            public void run() {
                // Jumps past the tutorial so the tests run on the full game.
                Tutorial.setState((byte) 30, true);
            }
        });
    }

    // Each test starts on the plain city: no dialog, menu, shop or mode left over by a failed test
    @Before
    public void city() throws Exception {
        // A dialog left open is closed with fire; then any menu, shop or mode is backed out with
        // the right soft key.
        if (Game.hasDialog()) {
            Phone.key(Phone.FIRE);
        }
        if (Game.getScreen() != 2 || Game.isMenuActive() || GameFlow.getState() != 0) {
            Phone.key(Phone.SOFT_RIGHT);
            waitForScreen(2);
        }
        assertEquals(0, GameFlow.getState());
    }

    static WorldCamera camera() throws Exception {
        return ((MapLoader) Phone.get(Game.class, "gameWorld")).getCamera();
    }

    static int[] cursor() throws Exception {
        // The cursor's screen point, shifted into the world by the camera, in 16-pixel tiles.
        return new int[] {camera().toTileX(Camera.getX(), 16), camera().toTileY(Camera.getY(), 16)};
    }

    static void moveTo(int x, int y) throws Exception {
        // One key per pass with a fresh reading each time, because the reading depends on the
        // camera, which scrolls at the edge. After 60 presses the test fails.
        for (int i = 0; i < 60; i++) {
            int[] t = cursor();
            if (t[0] != x) {
                Phone.key(t[0] < x ? Phone.RIGHT : Phone.LEFT);
            } else if (t[1] != y) {
                Phone.key(t[1] < y ? Phone.DOWN : Phone.UP);
            } else {
                return;
            }
        }
        fail("cursor did not reach " + x + "," + y);
    }

    // Action menu item 0-4, confirmed with fire
    static void menu(int item) throws Exception {
        Phone.key(MENU);
        // Each Right moves one item; with 5 items, 5 presses come back to item 0.
        for (int i = 0; i < item; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    static void setMoney(final int money) throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                Hero.setBudget(money);
            }
        });
    }

    static void waitForScreen(final int screen) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == screen;
            }
        });
        Thread.sleep(200);
    }

    // Opens the build shop on its first item, the cottage (3000)
    static void shop() throws Exception {
        menu(0);
        waitForScreen(29);
        // Ids above 16 sit on later tabs, so Left goes back to the first tab and Up then goes to
        // item 0.
        while (ShopScreen.getSelectedItemId() > 16) {
            Phone.key(Phone.LEFT);
        }
        while (ShopScreen.getSelectedItemId() > 0) {
            Phone.key(Phone.UP);
        }
    }

    // Buys a cottage and places it on the land at x,y (top left)
    static Actor placeHouse(int x, int y) throws Exception {
        shop();
        Phone.key(OK);
        waitForScreen(2);
        moveTo(x, y);
        int level = Hero.getLevel();
        Phone.key(OK);
        // Placing gives XP. A level-up shows screen 27, which has to be closed before the map
        // takes keys again.
        if (Hero.getLevel() > level) {
            waitForScreen(27); // level up
            Phone.key(OK);
            waitForScreen(2);
        }
        return CityMap.getBuildingAt(x, y);
    }

    // Job 5: the cursor is set up on the map, steps a tile per press and stops on release, the camera scrolls at
    // the edge; the action menu opens with '1', its 5 items wrap, Back closes it
    @Test
    public void cursorCameraAndActionMenu() throws Exception {
        assertTrue(Camera.isInitialized());
        moveTo(23, 12);
        Phone.key(Phone.RIGHT);
        // The pause shows the cursor stops on release: one press, one tile.
        Thread.sleep(600);
        assertArrayEquals(new int[] {24, 12}, cursor());
        float camX = camera().getX();
        // Eight more steps take it to tile 32, past the view edge, so the camera must have
        // scrolled.
        for (int i = 0; i < 8; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(32, cursor()[0]);
        assertTrue(camera().getX() > camX);
        moveTo(23, 12);

        Phone.key(MENU);
        assertTrue(Game.isMenuActive());
        assertEquals(5, Assets.getSoftKey(3));
        // Five Rights wrap back to item 0.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(0, ((Integer) Phone.get(Game.class, "selectedIndex")).intValue());
        Phone.key(Phone.SOFT_RIGHT);
        Thread.sleep(200);
        assertFalse(Game.isMenuActive());
        assertEquals(0, GameFlow.getState());
    }

    // Job 6: shop tabs, level lock, buy; placing where it does not fit, then on grass: money down, XP up,
    // construction, finished; not enough money
    @Test
    public void buildShopPlaceAndFinish() throws Exception {
        shop();
        assertEquals(20, Assets.getSoftKey(0));
        Phone.keys(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN});
        assertEquals(3, ShopScreen.getSelectedItemId());
        assertEquals(-1, Assets.getSoftKey(0)); // level 6 needed: no Buy
        Phone.keys(new int[] {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT});
        assertEquals(27, ShopScreen.getSelectedItemId()); // 4 tabs wrap: decorations
        Phone.key(OK);
        waitForScreen(2);
        assertEquals(2, GameFlow.getState());

        int money = Hero.getBudget();
        int xp = Hero.getBarValue();
        moveTo(23, 16);
        Phone.key(OK); // over the City Hall: no room
        Thread.sleep(200);
        assertTrue(Game.hasDialog());
        assertEquals(money, Hero.getBudget());
        Phone.key(Phone.FIRE); // the message's OK is on the fire key
        Thread.sleep(200);
        assertFalse(Game.hasDialog());
        moveTo(25, 13);
        Phone.key(OK);
        Thread.sleep(200);
        assertEquals(0, GameFlow.getState());
        final Actor deco = CityMap.getBuildingAt(25, 13);
        assertEquals(27, deco.getObjectType());
        // The decoration costs 500, gives 2 XP and starts building (mode 3) for at most 10 s.
        assertEquals(money - 500, Hero.getBudget());
        assertEquals(xp + 2, Hero.getBarValue());
        assertEquals(3, deco.getMode());
        assertTrue(deco.getCountdown() > 0 && deco.getCountdown() <= 10000);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return deco.getMode() == 1;
            }
        });

        // 400 is short of the 500 price, so Buy shows a message instead of buying.
        setMoney(400);
        menu(0);
        waitForScreen(29);
        Phone.key(OK); // Buy for 500
        Thread.sleep(200);
        assertTrue(Game.hasDialog());
        Phone.key(OK);
        Thread.sleep(200);
        assertFalse(Game.hasDialog());
        Phone.key(DONE); // Back
        waitForScreen(2);
        assertEquals(44, Assets.getSoftKey(1));
        // Set back to the budget after the purchase, for the tests that follow.
        setMoney(money - 500);
    }

    // Job 7: menu item 1 buys a land plot for 1000 on grass, none on a road; not enough money
    @Test
    public void buyLand() throws Exception {
        menu(1);
        assertEquals(4, GameFlow.getState());
        int money = Hero.getBudget();
        int plots = CityMap.getPlotCount();
        moveTo(21, 12);
        // Land on grass costs 1000 and adds one plot.
        Phone.key(Phone.FIRE);
        assertNotNull(CityMap.getFieldPlotAt(21, 12));
        assertEquals(money - 1000, Hero.getBudget());
        assertEquals(plots + 1, CityMap.getPlotCount());
        moveTo(21, 18);
        Phone.key(Phone.FIRE); // a road
        assertEquals(money - 1000, Hero.getBudget());

        // One short of the 1000 plot price.
        setMoney(999);
        moveTo(20, 12);
        Phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertTrue(Game.hasDialog());
        assertNull(CityMap.getFieldPlotAt(20, 12));
        Phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertFalse(Game.hasDialog());
        assertEquals(0, GameFlow.getState());
        // Set back for the tests that follow.
        setMoney(money - 1000);
    }

    // Job 8: menu item 2 lays roads; a piece on land refunds it; pieces join; a house gets its road to the City Hall
    @Test
    public void layRoads() throws Exception {
        // 17,14 lies inside the preset land, so the cottage fits but has no road yet.
        final Actor house = placeHouse(17, 14);
        assertFalse(house.hasRoad());
        menu(2);
        assertEquals(3, GameFlow.getState());
        int money = Hero.getBudget();
        int plots = CityMap.getPlotCount();
        moveTo(19, 15);
        // A piece laid on land refunds the land's 1000 and turns the plot into road.
        Phone.key(Phone.FIRE);
        assertEquals(money + 1000, Hero.getBudget());
        assertEquals(plots - 1, CityMap.getPlotCount());
        // -1: this piece is not yet connected to the City Hall.
        assertEquals(-1, CityMap.getPlotAt(19, 15).getIndex());
        assertFalse(house.hasRoad());
        // The pieces at 19,17 and 19,16 close the gap to road row 18.
        moveTo(19, 17);
        Phone.key(Phone.FIRE);
        moveTo(19, 16);
        Phone.key(Phone.FIRE);
        assertEquals(7, CityMap.getPlotAt(19, 15).getIndex()); // road 19,18 is 4 steps from the City Hall
        assertTrue(house.hasRoad());
        Phone.key(DONE);
        assertEquals(0, GameFlow.getState());
    }

    // Job 9: menu item 3 sells a building for 80 % of its price (after a cancel), a land plot for its 1000,
    // and demolishes a road piece
    @Test
    public void sellAndDemolish() throws Exception {
        menu(3);
        assertEquals(5, GameFlow.getState());
        int money = Hero.getBudget();
        moveTo(28, 12);
        Actor fountain = CityMap.getBuildingAt(28, 12);
        assertEquals(30, fountain.getObjectType());
        Phone.key(Phone.FIRE);
        assertEquals(7, Assets.getSoftKey(3));
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        Thread.sleep(200);
        assertSame(fountain, CityMap.getBuildingAt(28, 12));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT); // Confirm
        Thread.sleep(200);
        // The fountain's 6000 at 80 % is 4800.
        assertEquals(money + 6000 * 80 / 100, Hero.getBudget());
        assertNull(CityMap.getBuildingAt(28, 12));

        int plots = CityMap.getPlotCount();
        moveTo(17, 17);
        Phone.key(Phone.FIRE);
        assertNull(CityMap.getFieldPlotAt(17, 17));
        assertEquals(plots - 1, CityMap.getPlotCount());
        // The plot refunds its 1000 on top of the 4800.
        assertEquals(money + 4800 + 1000, Hero.getBudget());
        moveTo(16, 18);
        Phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertNull(CityMap.getPlotAt(16, 18));
        // Demolishing a road piece refunds nothing.
        assertEquals(money + 5800, Hero.getBudget());
        Phone.key(DONE);
        assertEquals(0, GameFlow.getState());
    }

    // Job 9: an OK soft key that comes while nothing is selected sells nothing: the next building picked still asks
    @Test
    public void okWithoutASelectionSellsNothing() throws Exception {
        menu(3);
        Phone.run(new Runnable() {
            public void run() {
                // A raw OK soft key event while nothing is selected; it must not leave a sale
                // pending.
                GameFlow.onKeyEvent(2, 3, 0);
            }
        });
        moveTo(27, 13);
        Actor deco = CityMap.getBuildingAt(27, 13);
        assertEquals(29, deco.getObjectType());
        Phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertSame(deco, CityMap.getBuildingAt(27, 13));
        // Soft key 3 at 7 shows the sale still asks for confirmation.
        assertEquals(7, Assets.getSoftKey(3));
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        Phone.key(DONE);
        assertEquals(0, GameFlow.getState());
    }

    // Job 9: removing a building that the map's right edge cuts off clears the tiles it had, and a road piece picked
    // for demolition that is gone, or is land by then, when it is taken out leaves that tile as it is
    @Test
    public void removalsAtTheEdgeAndOfAPieceAlreadyGone() throws Exception {
        final MapLoader world = Town.world();
        Phone.run(new Runnable() {
            public void run() {
                Actor house = world.getSpriteManager().cloneObject(BuffManager.findPrototype(0), world);
                // 47 * 16 puts the house on tile 47, where the map's right edge cuts it off.
                house.setPosition(47 * 16, 30 * 16);
                CityMap.addBuilding(house, false, false);
                assertSame(house, CityMap.getBuildingAt(47, 30));
                CityMap.removeBuilding(house, false);
                world.getSpriteManager().remove(house);

                // First pass: the road piece picked for removal is already gone when it is taken
                // out.
                CityMap.placeRoadPlot(33, 12);
                CityMap.selectPlot(33, 12);
                CityMap.removeFieldPlot(33, 12);
                CityMap.removePendingPlot();
                // Second pass: the tile is land again before the pending removal, so the land plot
                // stays.
                CityMap.placeRoadPlot(33, 12);
                CityMap.selectPlot(33, 12);
                CityMap.removeFieldPlot(33, 12);
                CityMap.placeFieldPlot(33, 12);
                CityMap.removePendingPlot();
            }
        });
        assertNull(CityMap.getBuildingAt(47, 30));
        assertNotNull(CityMap.getFieldPlotAt(33, 12));
    }

    // Lets the frame run that was due after a change: it lays the road network out again
    static void nextFrame() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
            }
        });
    }

    static final int JOINS = 2 | 8 | 32 | 128; // road above, right, below, left

    static int joins(int x, int y) {
        return CityMap.getPlotAt(x, y).getFlags() & JOINS;
    }

    // Road joining: a branch off the road x = 26 (6 steps from the City Hall at 26,22) joins its neighbours
    // and counts the steps; taking a piece out (as selling does) cuts the pieces beyond it off, laying it again joins them
    @Test
    public void roadPiecesJoinAndLeadToTheCityHall() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                // A branch 27,22 to 28,22 to 28,23 off the road x = 26.
                CityMap.placeRoadPlot(27, 22);
                CityMap.placeRoadPlot(28, 22);
                CityMap.placeRoadPlot(28, 23);
            }
        });
        nextFrame();
        // 26,22 joins above, right (the new piece) and below; 28,23 joins only above.
        assertEquals(2 | 8 | 32, joins(26, 22));
        assertEquals(128 | 8, joins(27, 22));
        assertEquals(128 | 32, joins(28, 22));
        assertEquals(2, joins(28, 23));
        // Steps count on from 6 at 26,22: 27,22 is 7, 28,22 is 8, 28,23 is 9.
        assertEquals(9, CityMap.getPlotAt(28, 23).getIndex());

        Phone.run(new Runnable() {
            public void run() {
                // Selecting the piece takes it out, as selling does; the wait is for the tile to
                // clear.
                CityMap.selectPlot(27, 22);
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return CityMap.getPlotAt(27, 22) == null;
            }
        });
        nextFrame();
        // 26,22 loses its right join, and the pieces beyond are cut off with index -1.
        assertEquals(2 | 32, joins(26, 22));
        assertEquals(32, joins(28, 22));
        assertEquals(-1, CityMap.getPlotAt(28, 22).getIndex());
        assertEquals(-1, CityMap.getPlotAt(28, 23).getIndex());

        Phone.run(new Runnable() {
            public void run() {
                CityMap.placeRoadPlot(27, 22);
            }
        });
        nextFrame();
        assertEquals(7, CityMap.getPlotAt(27, 22).getIndex());
        assertEquals(9, CityMap.getPlotAt(28, 23).getIndex());
    }

    // Prices and refunds: any building sells for 80 % of its price; a land plot costs and refunds 1000
    @Test
    public void pricesAndRefunds() throws Exception {
        final int[] offers = new int[8];
        Phone.run(new Runnable() {
            public void run() {
                int[] types = {0, 17, 27, 34};
                for (int i = 0; i < types.length; i++) {
                    int price = BuffManager.findPrototype(types[i]).getPrice();
                    offers[2 * i] = price * 80 / 100;
                    // With true, scaleSize gives the same 80 % offer for every type: the cottage's
                    // 3000 gives 2400.
                    offers[2 * i + 1] = GameFlow.scaleSize(price, 0, true);
                }
            }
        });
        for (int i = 0; i < 8; i += 2) {
            assertEquals(offers[i], offers[i + 1]);
        }
        assertEquals(2400, offers[0]);
        assertEquals(1000, GameFlow.getPlotPrice());
        // With false, the plot price comes back unchanged, so land refunds the full 1000.
        assertEquals(1000, GameFlow.scaleSize(GameFlow.getPlotPrice(), 0, false));
    }
}
