/*
 * Connects the game to the MIDP platform: a full-screen canvas sends painting and key input either
 * to the game or, while a prompt is active, to the prompt handler, and it draws the soft-key
 * labels itself. Soft-key commands live in two layers, game (0) and prompt (1). setSoftKey and
 * clearSoftKeys pick the layer by whether the call comes from inside prompt code (inPrompt), while
 * promptActive decides which layer's Commands are on screen and receive keys. Resources are read
 * from the JAR under /r/, texts are parsed lazily from one file and cached until cleanup or
 * setVariant, and each save lives in a one-record RecordStore.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Assets {

    /**
     * setPromptActive refuses to activate the prompt layer while this is null.
     */
    static PromptHandler prompt;

    private static GameMidlet midlet;
    private static MainCanvas screen;
    private static GameCanvas canvas;
    private static FrameTimer frameTimer = new FrameTimer();
    private static Backdrop backdrop = new Backdrop();
    private static BitmapFont defaultFont;
    private static Hashtable texts;

    /**
     * Parallel to PROPERTY_NAME: the numeric index at each position selects the application
     * property name at the same position.
     */
    private static final int[] PROPERTY_INDEX = { 2, 5, 10, 11, 12, 25 };
    private static final String[] PROPERTY_NAME = { "DCHOC-CAR", "DCHOC-GMG", "DCHOC-BUY",
            "DCHOC-DEMO-TIME", "DCHOC-DEMO-LAUNCHES", "DCHOC-GMG-HIDE" };

    /**
     * Command id to label text, filled by prepareMenu; types holds each command's type and
     * commandIds maps each shown Command back to its id.
     */
    private static Hashtable labels = new Hashtable();
    private static Hashtable types = new Hashtable();
    private static Hashtable commandIds = new Hashtable();
    // Soft keys of the game (0) and of the prompt (1); the prompt's are shown while it is active.
    private static Vector[] shown = { new Vector(), new Vector() };
    /**
     * Four positions per layer holding command ids, with -1 for none; position 0 answers the left
     * soft key and position 3 the right one.
     */
    private static int[][] softKeys = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
    private static boolean promptActive;
    /**
     * True only while prompt.update or prompt.pointerPressed runs, so soft keys set from prompt
     * code go to layer 1 even before that layer is shown.
     */
    private static boolean inPrompt;

    static class FrameTimer {
        void record(int ms) {
        }
    }

    static class Backdrop {
        void draw(Graphics g) {
            // Clears the whole screen to black before the prompt paints over it.
            g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            g.setColor(0);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        }
    }

    private static class MainCanvas extends Canvas implements CommandListener {
        MainCanvas() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // The shared GameCanvas has to draw into this frame's Graphics, so it is handed over
            // before anything paints.
            getCanvas().setGraphics(g);
            if (promptActive) {
                backdrop.draw(g);
                prompt.paint(g);
            } else {
                GameMidlet.getInstance().paint(g);
                GameMidlet.getInstance().paintOverlay(g);
            }
            // The soft-key labels are painted last so they stay on top of both the game and the
            // prompt.
            paintSoftKeys(g);
        }

        // Full screen: the soft keys -6 (left) and -7 (right) choose the commands shown at their sides
        protected void keyPressed(int keyCode) {
            // A soft key sends the command at position 0 or 3 of the shown layer as type 3. With
            // no command there, the raw key goes on as type 0, so -6 with an empty left slot
            // arrives as input(-6, 0).
            int command = keyCode == -6 ? softKeys[layer()][0] : keyCode == -7 ? softKeys[layer()][3] : -1;
            if (command != -1) {
                input(command, 3);
            } else {
                input(keyCode, 0);
            }
        }

        // Releases go on as type 1: the map cursor moves while its key is held (Camera.onKey)
        protected void keyReleased(int keyCode) {
            // Soft-key releases are dropped, since their presses already ran a command.
            if (keyCode != -6 && keyCode != -7) {
                input(keyCode, 1);
            }
        }

        public void commandAction(Command c, Displayable d) {
            // Used when the platform shows the Commands itself; Commands without a registered id
            // are ignored.
            Integer id = (Integer) commandIds.get(c);
            if (id != null) {
                input(id.intValue(), 3);
            }
        }
    }

    private static int layer() {
        return promptActive ? 1 : 0;
    }

    private static void paintSoftKeys(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int w = getScreenWidth();
        int h = getScreenHeight();
        g.setClip(0, 0, w, h);
        g.setFont(font);
        // left (0), middle (1, the fire key) and right (3)
        for (int i = 0; i < 4; i++) {
            String label = (String) labels.get(new Integer(softKeys[layer()][i]));
            if (label != null) {
                // Left labels start 2 pixels in, middle labels are centred, and the rest are
                // right-aligned 2 pixels from the edge, each over a black box sized to the text.
                int x = i == 0 ? 2 : i == 1 ? (w - font.stringWidth(label)) / 2 : w - 2 - font.stringWidth(label);
                g.setColor(0);
                g.fillRect(x - 2, h - font.getHeight() - 2, font.stringWidth(label) + 4, font.getHeight() + 2);
                g.setColor(0xFFFFFF);
                g.drawString(label, x, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    private static MainCanvas screen() {
        if (screen == null) {
            screen = new MainCanvas();
        }
        return screen;
    }

    private static void input(int key, int type) {
        // Input goes to exactly one receiver. inPrompt is cleared in finally, so an exception in
        // the prompt cannot leave soft-key calls routed to layer 1.
        if (promptActive) {
            inPrompt = true;
            try {
                prompt.pointerPressed(key, type);
            } finally {
                inPrompt = false;
            }
        } else {
            GameMidlet.getInstance().onKeyPressed(key, type);
        }
    }

    public static void setMidlet(GameMidlet m) {
        midlet = m;
    }

    public static void start(boolean first) {
        if (first) {
            screen().setCommandListener(screen);
            GameMidlet.setScreen(screen);
        }
    }

    public static void initialize() {
        FixedMath.ensureTables();
    }

    public static void notifyState(int state) {
    }

    public static void refresh() {
        // serviceRepaints blocks until the pending paint has finished, so the frame is on screen
        // when this returns.
        screen().repaint();
        screen.serviceRepaints();
    }

    public static void beginFrame() {
        // The prompt is updated with the last frame's time, and a non-zero result closes it; the
        // game itself is not updated here.
        if (promptActive) {
            int result;
            inPrompt = true;
            try {
                result = prompt.update(GameMidlet.getInstance().lastFrameTime());
            } finally {
                inPrompt = false;
            }
            if (result != 0) {
                setPromptActive(false);
            }
        }
    }

    public static FrameTimer getFrameTimer() {
        return frameTimer;
    }

    public static void stop() {
        if (midlet != null) {
            // A vibrate duration of 0 stops any vibration still running.
            Display.getDisplay(midlet).vibrate(0);
        }
    }

    public static void cleanup() {
        texts = null;
    }

    public static void suspend() {
    }

    public static Backdrop getBackdrop() {
        return backdrop;
    }

    public static int getScreenWidth() {
        return screen().getWidth();
    }

    public static int getScreenHeight() {
        return screen().getHeight();
    }

    public static int getSoftKeyHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2;
    }

    public static boolean isLargeScreen() {
        return getScreenWidth() >= 240;
    }

    public static GameCanvas getCanvas() {
        if (canvas == null) {
            canvas = new CanvasGraphics();
        }
        return canvas;
    }

    /**
     * A missing text is stored as an empty label, so later lookups for this command never yield
     * null.
     */
    public static void prepareMenu(int command, int textId, Image icon, int type) {
        String label = TextStore.getText(textId);
        labels.put(new Integer(command), label == null ? "" : label);
        types.put(new Integer(command), new Integer(type));
    }

    public static void clearSoftKeys() {
        clearLayer(inPrompt ? 1 : 0);
    }

    private static void clearLayer(int layer) {
        // Commands are taken off the screen only when this layer is the one shown; its id mappings
        // and positions are then cleared.
        if (layer == (promptActive ? 1 : 0)) {
            showLayer(layer, false);
        }
        for (int i = 0; i < shown[layer].size(); i++) {
            commandIds.remove(shown[layer].elementAt(i));
        }
        shown[layer].removeAllElements();
        for (int i = 0; i < 4; i++) {
            softKeys[layer][i] = -1;
        }
    }

    private static void showLayer(int layer, boolean show) {
        for (int i = 0; i < shown[layer].size(); i++) {
            Command c = (Command) shown[layer].elementAt(i);
            if (show) {
                screen().addCommand(c);
            } else {
                screen().removeCommand(c);
            }
        }
    }

    public static void setSoftKey(int command, int position) {
        String label = (String) labels.get(new Integer(command));
        // The middle position becomes an OK command with priority 0. The right position, and any
        // type-2 command, become BACK; everything else is SCREEN with priority 1.
        int kind = Command.SCREEN;
        if (position == 1) {
            kind = Command.OK;
        } else if (position == 3 || getType(command) == 2) {
            kind = Command.BACK;
        }
        Command c = new Command(label == null ? "" : label, kind, position == 1 ? 0 : 1);
        int layer = inPrompt ? 1 : 0;
        shown[layer].addElement(c);
        commandIds.put(c, new Integer(command));
        // A type-2 command requested at position 0 is stored at position 3, so the right soft key
        // triggers it.
        softKeys[layer][position == 0 && getType(command) == 2 ? 3 : position] = command;
        // A Command for a hidden layer is only remembered here; showLayer adds it when that layer
        // becomes active.
        if (layer == (promptActive ? 1 : 0)) {
            screen().addCommand(c);
        }
    }

    public static int getSoftKey(int position) {
        return softKeys[inPrompt ? 1 : 0][position];
    }

    public static int getType(int command) {
        Integer type = (Integer) types.get(new Integer(command));
        return type == null ? 0 : type.intValue();
    }

    public static int getKeyCode(int rawKey) {
        // The number-key codes for 2, 4, 5, 6 and 8 pass through, and other keys are mapped by
        // game action onto the same codes (UP gives 50). Codes that getGameAction rejects keep
        // action 0 and are returned unchanged.
        if (rawKey == 50 || rawKey == 52 || rawKey == 53 || rawKey == 54 || rawKey == 56) {
            return rawKey;
        }
        int action = 0;
        try {
            action = screen().getGameAction(rawKey);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case Canvas.UP:
            return 50;
        case Canvas.LEFT:
            return 52;
        case Canvas.FIRE:
            return 53;
        case Canvas.RIGHT:
            return 54;
        case Canvas.DOWN:
            return 56;
        }
        return rawKey;
    }

    public static StreamReader openStream(int id) {
        byte[] data = loadResource(id);
        if (data == null) {
            return null;
        }
        return SerialStream.forReading(data, 0, data.length);
    }

    public static byte[] loadResource(int id) {
        // A resource id maps to a path such as "/r/12" for id 12.
        return read("/r/" + id);
    }

    private static byte[] read(String path) {
        InputStream in = Assets.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns no more data. Any failure yields null, and
            // the stream is closed in every case.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static Image loadImage(int id) {
        byte[] data = loadResource(id);
        if (data == null) {
            return null;
        }
        try {
            // Returns null both when the resource is missing and when its bytes do not decode as
            // an image.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // text.txt: one "id=text" line per text, UTF-8.
    public static String loadText(int id) {
        // The file is parsed once into texts; a missing or unreadable file leaves an empty table,
        // and nothing is read again until cleanup or setVariant drops it.
        if (texts == null) {
            texts = new Hashtable();
            byte[] data = read("/r/text.txt");
            if (data != null) {
                try {
                    String all = new String(data, "UTF-8");
                    int pos = 0;
                    while (pos < all.length()) {
                        int end = all.indexOf('\n', pos);
                        if (end < 0) {
                            end = all.length();
                        }
                        String line = all.substring(pos, end);
                        pos = end + 1;
                        if (line.endsWith("\r")) {
                            line = line.substring(0, line.length() - 1);
                        }
                        if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                            line = line.substring(1);
                        }
                        // The key is the part before the first '=', so "12=a=b" maps 12 to "a=b".
                        // Lines with no '=', an empty key or a non-numeric key are skipped, and a
                        // later duplicate id replaces an earlier one.
                        int eq = line.indexOf('=');
                        if (eq > 0) {
                            try {
                                texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())),
                                        line.substring(eq + 1));
                            } catch (NumberFormatException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return (String) texts.get(new Integer(id));
    }

    public static String format(String text, String[] args) {
        if (text == null || args == null) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int pos = 0;
        int open;
        // Each "{n}" with n a valid index is replaced by args[n]; anything else keeps its '{' and
        // scanning resumes just after it. With args {"X"}, "a{0}b{5}" becomes "aXb{5}", and an
        // unclosed '{' is copied as it is.
        while ((open = text.indexOf('{', pos)) >= 0) {
            int close = text.indexOf('}', open);
            int index = -1;
            if (close > open + 1) {
                try {
                    index = Integer.parseInt(text.substring(open + 1, close));
                } catch (NumberFormatException e) {
                }
            }
            if (index < 0 || index >= args.length) {
                out.append(text.substring(pos, open + 1));
                pos = open + 1;
            } else {
                out.append(text.substring(pos, open)).append(args[index]);
                pos = close + 1;
            }
        }
        return out.append(text.substring(pos)).toString();
    }

    public static String getTextSuffix(int kind) {
        return "";
    }

    public static String getAppProperty(int index) {
        // An index not listed in PROPERTY_INDEX gives null without asking the midlet.
        for (int i = 0; i < PROPERTY_INDEX.length; i++) {
            if (PROPERTY_INDEX[i] == index) {
                return getAppProperty(PROPERTY_NAME[i]);
            }
        }
        return null;
    }

    public static String getAppProperty(String name) {
        return midlet == null ? null : midlet.getAppProperty(name);
    }

    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            // Opening without creating means a missing store or record gives null instead of an
            // empty save.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    public static void saveRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first save into a new store adds the record that becomes id 1, and later saves
            // overwrite record 1. Failures are only printed, so callers cannot tell that a save
            // failed.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void setPromptActive(boolean active) {
        // The prompt layer cannot be activated without a prompt, and closing it clears that layer.
        // The Commands of the old layer are removed before those of the new one are added.
        active = active && prompt != null;
        if (active != promptActive) {
            if (!active) {
                clearLayer(1);
            }
            showLayer(promptActive ? 1 : 0, false);
            promptActive = active;
            showLayer(promptActive ? 1 : 0, true);
        }
    }

    public static void onPromptClosed() {
        setPromptActive(false);
    }

    public static void setDefaultFont(BitmapFont f) {
        defaultFont = f;
    }

    public static void setVariant(int variant) {
        // Dropping the cache makes the next loadText read the text file again.
        texts = null;
    }

    public static void releaseResources() {
        System.gc();
    }

    public static void freeMemory() {
        FrameCache.releaseUnused();
        SpriteCache.clearAll();
        System.gc();
    }

    public static void resetLayout() {
    }
}
