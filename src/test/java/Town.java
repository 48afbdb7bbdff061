// The city after the tutorial, for the jobs played there: game time let pass as the game applies
// time spent away, and buildings bought
public class Town {
    /**
     * The map is read from GameFlow's "world" field, not through an accessor.
     */
    public static MapLoader world() throws Exception {
        return (MapLoader) Phone.get(GameFlow.class, "world");
    }

    // Lets ms of game time pass for every map object
    public static void passTime(final int ms) throws Exception {
        final MapLoader world = world();
        Phone.run(new Runnable() {
            public void run() {
                // The whole span is applied in one update call, not split into frames.
                world.updateSprites(ms);
            }
        });
    }

    // Buys item 0 of a build shop tab on the free land at x,y, and places it there
    public static Actor build(int tab, int x, int y) throws Exception {
        Phone.moveCursorTo(x, y);
        Phone.key(Phone.FIRE);
        screen(29);
        // At most 4 presses, so if the tab is never reached the loop stops and item 0 of the tab
        // then shown is bought.
        for (int i = 0; i < 4 && ((Integer) Phone.get(ShopScreen.class, "tabIndex")).intValue() != tab; i++) {
            Phone.key(Phone.RIGHT);
        }
        // Buying returns to the city, screen 2, in GameFlow state 2, where the next FIRE places
        // the building.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 2 && GameFlow.getState() == 2;
            }
        });
        Phone.key(Phone.FIRE);
        // The coordinates are copied into a final array because the anonymous Check can only read
        // final locals and x, y are not final.
        final int[] tile = {x, y};
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Actor a = CityMap.getBuildingOrNull(tile[0], tile[1]);
                // Mode 3 is a building under construction, so the wait ends once the placed
                // building exists.
                return a != null && a.getMode() == 3;
            }
        });
        return CityMap.getBuildingOrNull(x, y);
    }

    // The level-up panel shown after a building or a collection raised the level: OK closes it
    public static void closeLevelUp() throws Exception {
        screen(27);
        Phone.key(Phone.SOFT_LEFT);
        screen(2);
    }

    // Waits until the info dialog of a tapped building is closed
    public static void dialogClosed() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !GameFlow.panelOpen;
            }
        });
    }

    // Waits for the city's interaction mode (GameFlow state)
    public static void mode(final int state) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return GameFlow.getState() == state;
            }
        });
    }

    public static void screen(final int id) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == id;
            }
        });
    }
}
