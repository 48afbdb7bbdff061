import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

// Boots the MIDlet in MicroEmulator's Headless phone, in this JVM (one test class a JVM), with an
// empty record store, and presses its keys.
public class Phone {
    /**
     * Raw key codes: 50 to 56 are the characters of digit keys 2, 4, 5, 6 and 8; STAR and POUND
     * are '*' and '#'.
     */
    public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    public interface Check {
        boolean done() throws Exception;
    }

    // Boots to the trial prompt
    public static void boot() throws Exception {
        boot("/phone.jad");
    }

    // Boots with another JAD of the test resources (e.g. "/cheats.jad") to the trial prompt
    public static void boot(String jad) throws Exception {
        start(jad, new String[0]);
    }

    // Starts the MIDlet (extra emulator arguments first) and waits for the trial prompt's page
    private static void start(String jad, String[] device) throws Exception {
        // "--rms memory" keeps records in memory, so each JVM starts with none; "--appclassloader
        // system" loads the MIDlet in the test's class loader, so tests use its classes directly.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "DCmDollars",
                "--propertiesjad", Phone.class.getResource(jad).getPath()};
        String[] all = new String[device.length + args.length];
        System.arraycopy(device, 0, all, 0, device.length);
        System.arraycopy(args, 0, all, device.length, args.length);
        Headless.main(all);
        waitFor(new Check() {
            public boolean done() throws Exception {
                // Both, since the prompt can be active before its soft keys are set (-1).
                return get(Assets.class, "promptActive").equals(Boolean.TRUE)
                        && ((int[][]) get(Assets.class, "softKeys"))[1][0] != -1;
            }
        });
    }

    // Boots, passes the trial prompt and waits for the main menu
    public static void bootToMenu() throws Exception {
        boot();
        key(SOFT_LEFT);
        waitForFrame(Settings.PAGE_MENU);
    }

    // Boots on another device (extra emulator arguments, e.g. --resizableDevice 320 240) to the main menu
    public static void bootToMenuOn(String... device) throws Exception {
        start("/phone.jad", device);
        key(SOFT_LEFT);
        waitForFrame(Settings.PAGE_MENU);
    }

    // From the main menu: New game, the intro dialog closed, the city shown
    public static void newGame() throws Exception {
        key(FIRE);
        waitForFrame(Settings.PAGE_GAME);
        waitFor(new Check() {
            public boolean done() {
                return Game.isStarted() && Game.hasDialog();
            }
        });
        key(SOFT_RIGHT);
    }

    // From the start: a new city with the tutorial done (its last step sets state 30)
    public static void newCity() throws Exception {
        bootToMenu();
        newGame();
        waitFor(new Check() {
            public boolean done() {
                return Game.getScreen() == 2 && Tutorial.getState() == 2;
            }
        });
        run(new Runnable() {
            public void run() {
                Tutorial.setState((byte) 30, true);
                Game.setDrawEnabled(true);
            }
        });
    }

    public static void waitForFrame(final int frame) throws Exception {
        waitFor(new Check() {
            public boolean done() throws Exception {
                return ((Integer) get(AnimationPlayer.class, "activeFrame")).intValue() == frame;
            }
        });
    }

    public static void waitFor(Check c) throws Exception {
        // Each wait fails after 30 s; the check is polled every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!c.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    // Presses a key (raw key code), then lets a few frames run
    public static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press then release, a full key stroke; the 200 ms after lets the game's frames handle
        // it.
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    public static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    // The map tile under the cursor (the game's tile coordinates)
    public static int cursorTileX() {
        return Camera.target.toTileX(Camera.getX(), 16);
    }

    public static int cursorTileY() {
        return Camera.target.toTileY(Camera.getY(), 16);
    }

    // Moves the map cursor with the arrow keys onto a tile
    public static void moveCursorTo(int x, int y) throws Exception {
        // Capped at 60 steps, so a cursor that cannot move fails below rather than looping; X is
        // matched before Y.
        for (int i = 0; i < 60 && (cursorTileX() != x || cursorTileY() != y); i++) {
            key(cursorTileX() < x ? RIGHT : cursorTileX() > x ? LEFT : cursorTileY() < y ? DOWN : UP);
        }
        if (cursorTileX() != x || cursorTileY() != y) {
            throw new AssertionError("cursor stuck at " + cursorTileX() + "," + cursorTileY());
        }
    }

    // A static field of a game class, private ones too
    public static Object get(Class c, String name) throws Exception {
        // getDeclaredField finds fields declared by c itself only, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // A field of an object, private ones too
    public static Object get(Object o, String name) throws Exception {
        // Uses the runtime class, so a field a superclass declares is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // The URLs the MIDlet asks the phone to open (platformRequest) from now on
    public static List<String> openedUrls() {
        // A Vector, because the emulator may add from another thread than the test's.
        final List<String> urls = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // The URL follows "URL: " in the message text; 5 is that prefix's length.
                int at = text.indexOf("URL: ");
                if (at >= 0) {
                    urls.add(text.substring(at + 5));
                }
            }
        });
        return urls;
    }

    // The MIDlet has ended (the phone shows its launcher)
    public static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof DCmDollars);
    }

    // Runs r on the MIDlet's event thread, between two frames of the game, and waits for it
    public static void run(final Runnable r) throws Exception {
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        // callSerially puts r on the event thread, serialised with the game's paint and key
        // events.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    // Any failure is caught so the flag is still set, then rethrown on the test
                    // thread.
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
                // The flag, not the notify, ends the wait, so a notify sent before the wait is not
                // lost.
                done.wait(1000);
            }
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    // Once the MIDlet has ended: starts it again as the emulator's launcher does, over the same record store,
    // in a new class loader, so that its classes start fresh as on a phone (read them through cls); waits for
    // the trial prompt
    public static void relaunch() throws Exception {
        Common common = (Common) get(Common.class, "instance");
        Field f = Common.class.getDeclaredField("mIDletClassLoaderConfig");
        f.setAccessible(true);
        ((MIDletClassLoaderConfig) f.get(common)).setDelegationType("relaxed");
        common.initMIDlet(true);
        waitFor(new Check() {
            public boolean done() throws Exception {
                // From now on the test's own Assets is the old class, so the new one is read
                // through cls.
                return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != Phone.class.getClassLoader()
                        && get(cls("Assets"), "promptActive").equals(Boolean.TRUE)
                        && ((int[][]) get(cls("Assets"), "softKeys"))[1][0] != -1;
            }
        });
    }

    // A class of the running MIDlet
    public static Class cls(String name) throws Exception {
        // Initialises the class, so its static fields are set before they are read.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }
}
