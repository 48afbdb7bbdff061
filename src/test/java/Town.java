import javax.microedition.lcdui.Display;

// The city after the tutorial, for the jobs played there: code run on the game's own thread,
// game time let pass as the game applies time spent away, the cursor moved and buildings bought
public class Town {
    // New game, with the tutorial ended as its last step ends it
    public static void start() throws Exception {
        Phone.bootToMenu();
        Phone.newGame();
        run(new Runnable() {
            public void run() {
                GameController.setState((byte) 30, true);
                GameController2.setDrawEnabled(true);
            }
        });
    }

    // Runs r between two frames of the game
    public static void run(final Runnable r) throws Exception {
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                done.wait(30000);
            }
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    public static MapLoader world() throws Exception {
        return (MapLoader) Phone.get(GameFlow.class, "MCworld");
    }

    // Lets ms of game time pass for every map object
    public static void passTime(final int ms) throws Exception {
        final MapLoader world = world();
        run(new Runnable() {
            public void run() {
                world.updateSprites(ms);
            }
        });
    }

    // Moves the map cursor onto tile x,y with the keypad
    public static void cursorTo(int x, int y) throws Exception {
        Camera2 cam = world().getCamera();
        for (int i = 0; i < 60; i++) {
            int cx = cam.toTileX(Camera.getX(), 16);
            int cy = cam.toTileY(Camera.getY(), 16);
            int key = cx < x ? Phone.RIGHT : cx > x ? Phone.LEFT : cy < y ? Phone.DOWN : cy > y ? Phone.UP : 0;
            if (key == 0) {
                return;
            }
            Phone.key(key);
            run(new Runnable() {
                public void run() {
                    Camera.stopMove();
                }
            });
        }
        throw new AssertionError("cursor not on " + x + "," + y + " but " + cam.toTileX(Camera.getX(), 16) + "," + cam.toTileY(Camera.getY(), 16));
    }

    // Buys item 0 of a build shop tab on the free land at x,y, and places it there
    public static Actor build(int tab, int x, int y) throws Exception {
        cursorTo(x, y);
        Phone.key(Phone.FIRE);
        screen(29);
        for (int i = 0; i < 4 && ((Integer) Phone.get(ShopScreen.class, "tabIndex")).intValue() != tab; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return GameController2.getScreen() == 2 && GameFlow.getState() == 2;
            }
        });
        Phone.key(Phone.FIRE);
        final int[] tile = {x, y};
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Actor a = CityMap.getBuildingOrNull(tile[0], tile[1]);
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
                return !GameFlow.MCisDelete;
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
                return GameController2.getScreen() == id;
            }
        });
    }
}
