/*
 * Connects the page-based menu framework, which calls the GameView methods, with the one Game
 * controller. Game pages get their updates, painting and keys through it, and the saved city is
 * kept in the "gamedata" record. Static fields hold the state shared with the static callbacks:
 * the controller, whether the last start was a resume, and whether a game is live. A start or
 * resume event resets Game and builds a new controller; the framework then calls getLoadSteps,
 * loadStep for each step and setLoading(false), which finishes the load so onPageChanged can
 * choose between the intro dialog and a resume. The running game is saved when it is quit,
 * disposed, sent back to the menu or when the trial ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Settings implements GameView {

    // Frames of the menu flow 65536: the page, the parts, then the links
    public static final int PAGE_MENU = 0;
    public static final int PAGE_MORE = 1;
    public static final int PAGE_QUIT = 2;
    public static final int PAGE_DELETE = 3;
    public static final int PAGE_HELP = 4;
    public static final int PAGE_GAME = 5;
    public static final int LINK_NEW = 6;
    public static final int LINK_CONTINUE = 7;

    // Events of the menu flow 65536
    public static final int EVENT_MENU = 0;
    public static final int EVENT_NEW = 1;
    public static final int EVENT_CONTINUE = 2;
    public static final int EVENT_HELP = 3;
    public static final int EVENT_MORE = 4;
    public static final int EVENT_BUY = 5;
    public static final int EVENT_EXIT = 6;
    public static final int EVENT_START = 7;
    public static final int EVENT_RESUME = 8;
    public static final int EVENT_DELETE = 9;
    public static final int EVENT_QUIT = 10;

    // Main menu rows that are not always shown
    private static final int ROW_CONTINUE = 1;
    private static final int ROW_BUY = 4;

    private static boolean soundEnabled = true;

    private static boolean vibrateEnabled = true;

    private static boolean musicEnabled = true;

    private static int bestScore = Integer.MIN_VALUE;

    private static boolean cheats;
    /**
     * Set through setActive, and cleared by startGame and on quit; saveIfRunning saves only while
     * it is true.
     */
    private static boolean live;
    private static boolean finished;
    /**
     * Set by startGame: true when the game comes from the save, which makes onWorldLoaded read the
     * record and onPageChanged resume instead of showing the intro.
     */
    private static boolean continuing;
    /**
     * The one Game used by all code here; startGame and getLoadSteps create it, and controller()
     * creates it for dialogs opened before any game.
     */
    private static Game controller;

    private DCmDollars midlet;
    private RatePrompt prompt;
    /**
     * The page last entered through onPageChanged, -1 before the first; clearAll checks it before
     * resuming the game screen.
     */
    private int page = -1;
    /**
     * True from the first getLoadSteps on the game page until setLoading finishes; a second
     * getLoadSteps while it is still true starts the load over.
     */
    private boolean loading;
    /**
     * Set when a load completes and cleared by the next onPageChanged to the game page, so the
     * intro shows at most once per load.
     */
    private boolean loaded;
    /**
     * Both are recomputed by addPanel each time the main menu is built, before its rows are added.
     */
    private boolean showContinue;
    private boolean showBuy;

    public Settings(DCmDollars midlet) {
        this.midlet = midlet;
        // Cheats are on only when the property is exactly "true"; any other value, or none, leaves
        // them off.
        cheats = "true".equals(Assets.getAppProperty("DCHOC-CHEATS"));
        prompt = new RatePrompt();
        Assets.prompt = prompt;
        Assets.setPromptActive(true);
    }

    public static boolean useGradient() {
        return true;
    }

    /**
     * Reads the save into the controller only after a resume; a missing or empty record leaves the
     * freshly reset game as it is, and a read failure is printed and the game goes on from its
     * reset state.
     */
    public static void onWorldLoaded() {
        if (!continuing || controller == null) {
            return;
        }
        byte[] raw = Assets.loadRecord("gamedata");
        if (raw != null && raw.length > 0) {
            try {
                controller.loadGame(SerialStream.forReading(raw, 0, raw.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onScreenChanged() {
    }

    public static void setActive(boolean b) {
        live = b;
    }

    public static void setFinished(boolean b) {
        finished = b;
    }

    public static boolean cheatsEnabled() {
        return cheats;
    }

    public static void paintMessageScreen(Graphics g, int id) {
        int w = Assets.getScreenWidth();
        int h = Assets.getScreenHeight();
        // The clip is reset to the whole screen first, so the background covers all of it even
        // after a clipped paint.
        g.setClip(0, 0, w, h);
        if (useGradient()) {
            FrameData.fillGradient(g, 0, 0, w, h, 0xA2C4E5, 0x7692AB, 2);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
        }
    }

    public static boolean vibrationEnabled() {
        return vibrateEnabled;
    }

    /**
     * Writes the controller's state, then reads the record back: a matching length returns
     * quietly, a length mismatch shows the save dialog with full true, and an exception while
     * saving shows it with full false. Without a controller nothing is written.
     */
    public static void persist() {
        if (controller == null) {
            return;
        }
        boolean full = true;
        try {
            SerialStream s = SerialStream.forWriting();
            controller.saveGame(s);
            byte[] b = s.toByteArray();
            Assets.saveRecord("gamedata", b, b.length);
            byte[] check = Assets.loadRecord("gamedata");
            if (check != null && check.length == b.length) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            full = false;
        }
        controller.showSaveDialog(full);
    }

    public static int getSeparatorStyle() {
        return 0;
    }

    private static boolean hasSave() {
        byte[] raw = Assets.loadRecord("gamedata");
        return raw != null && raw.length > 0;
    }

    private static boolean running() {
        // A game counts as running only when a controller exists and Game reports it started.
        return controller != null && Game.isStarted();
    }

    // A loaded game is saved when it is left, during the tutorial too
    private static void saveIfRunning() {
        if (live && running()) {
            persist();
        }
    }

    /**
     * Creates a controller without resetting Game when none exists, so menu dialogs have one to
     * show on; startGame later replaces it.
     */
    private Game controller() {
        if (controller == null) {
            controller = new Game(this);
        }
        return controller;
    }

    /**
     * A new game empties the record first, so the old city can no longer be continued; a resume
     * keeps it for onWorldLoaded. Game is reset and the controller replaced, and live stays false
     * until setActive, so nothing is saved during loading.
     */
    private void startGame(boolean resume) {
        if (!resume && hasSave()) {
            Assets.saveRecord("gamedata", new byte[0], 0);
        }
        Game.closeDialog();
        Game.resetGame();
        controller = new Game(this);
        continuing = resume;
        live = false;
        finished = false;
        loading = false;
    }

    /**
     * Maps the controller's update code to a menu-flow event: -1 stays on the page, codes 1 and 2
     * reset the game for the menu and save it before returning EVENT_MENU, and codes 16 and 23,
     * like code 5 off the game page, give -3.
     */
    private int toEvent(int page, int code) {
        switch (code) {
            case 1:
            case 2:
                controller.resetForMenu();
                saveIfRunning();
                return EVENT_MENU;
            case 5:
                Game.closeDialog();
                // On the game page, code 5 only closes the dialog and resumes the screen, staying
                // on the page.
                if (page == PAGE_GAME) {
                    controller.resumeScreen();
                    return -1;
                }
                return -3;
            case 15:
                Game.closeDialog();
                return EVENT_START;
            case 22:
                Game.closeDialog();
                return EVENT_QUIT;
            case 16:
            case 23:
                Game.closeDialog();
                return -3;
        }
        return -1;
    }

    /**
     * Pages 2 to 5 (PAGE_QUIT to PAGE_GAME) are driven and drawn by the controller, and only once
     * it exists.
     */
    private boolean isControllerPage(int page) {
        return page >= PAGE_QUIT && page <= PAGE_GAME && controller != null;
    }

    private boolean isShown(int item) {
        if (item == ROW_CONTINUE) {
            return showContinue;
        }
        return item != ROW_BUY || showBuy;
    }

    /**
     * Counts the shown items before the given one. Example: with Continue hidden and Buy shown,
     * item 4 is on row 3 (items 0, 2 and 3 come before it), and the count 5 from addPanel becomes
     * 4 rows.
     */
    private int rowOf(int item) {
        int row = 0;
        for (int i = 0; i < item; i++) {
            if (isShown(i)) {
                row++;
            }
        }
        return row;
    }

    private void addRow(int page, FrameData f, int index, String text, Image[] imgs, int option) {
        // On the main menu, hidden items are dropped and the others move up to their visible row;
        // other pages draw each item at its own index.
        if (page == PAGE_MENU) {
            if (!isShown(index)) {
                return;
            }
            index = rowOf(index);
        }
        f.drawOptions(index, 1, text, imgs, option);
    }

    public int update(int page, int elapsed) {
        // The More page only advances its links and gives -3 when advanceLinks returns nonzero;
        // the rating prompt is timed only on the game page.
        if (page == PAGE_MORE) {
            return AdLinks.advanceLinks(elapsed) != 0 ? -3 : -1;
        }
        if (!isControllerPage(page)) {
            return -1;
        }
        int event = toEvent(page, controller.update(elapsed));
        if (page == PAGE_GAME) {
            prompt.tick(elapsed);
        }
        return event;
    }

    /**
     * Entering the game page right after a new load that was not a resume shows the intro; a
     * resume, or entering again without a new load, resumes the screen.
     */
    public void onPageChanged(int from, int to, FrameData f) {
        page = to;
        if (to == PAGE_GAME) {
            if (loaded && !continuing) {
                controller.showIntroDialog();
            } else {
                controller.resumeScreen();
            }
            loaded = false;
        }
    }

    /**
     * The same test serves both links, whatever page is asked about.
     */
    public boolean isAvailable(int page) {
        // LINK_NEW: there is a city to lose; LINK_CONTINUE: there is a city to go on with
        return running() || hasSave();
    }

    public void onEvent(int page, int event) {
        switch (event) {
            case EVENT_START:
                startGame(false);
                break;
            case EVENT_RESUME:
                // Resume loads from the save only when no game is running; a running game is
                // simply returned to.
                if (!running()) {
                    startGame(true);
                }
                break;
            // Help, exit and delete go through controller(), which creates a controller if the
            // menu comes before any game.
            case EVENT_HELP:
                controller().showIntroDialog();
                break;
            case EVENT_EXIT:
                controller().showQuitDialog();
                break;
            case EVENT_DELETE:
                controller().showDeleteDialog();
                break;
            case EVENT_MORE:
                AdLinks.init();
                break;
            case EVENT_BUY:
                // The prompt becomes active again only when prompt.handleKey(4) reports that it
                // handled the key.
                if (prompt.handleKey(4)) {
                    Assets.setPromptActive(true);
                }
                break;
            case EVENT_QUIT:
                // The save comes before live is cleared, because saveIfRunning saves only while
                // live is true.
                saveIfRunning();
                live = false;
                midlet.destroyApp(false);
                break;
        }
    }

    public void drawItem(int page, Graphics g) {
        // The main menu page covers the screen itself
        if (page == PAGE_MORE) {
            paintMessageScreen(g, 0);
            AdLinks.paint(g);
        } else if (isControllerPage(page)) {
            // Controller pages paint on the canvas from Assets, not on g.
            controller.paint(Assets.getCanvas());
        }
    }

    public void drawItemWith(int page, Graphics g, FrameData f) {
        f.drawFrame(g, 0, 0);
    }

    public void handleKey(int page, int key, int type) {
        if (page == PAGE_MORE) {
            AdLinks.onKey(key, type);
        } else if (isControllerPage(page)) {
            // Only events of type 0 carry the key code mapped by Assets; other types pass 0.
            controller.handleKey(key, type, type == 0 ? Assets.getKeyCode(key) : 0);
        }
    }

    public String getLabel(int page, int textId, int item) {
        // A negative text id has no label and gives null.
        return textId < 0 ? null : TextStore.getText(textId);
    }

    public boolean canPlace(int areaA, int areaB) {
        return false;
    }

    public int getCount(int area) {
        return 0;
    }

    /**
     * Steps are counted only on the game page, with a controller whose game has not started;
     * otherwise none are needed. The load is marked as running, BuffManager is reset, and the step
     * count plus the tool step count is returned for loadStep to work through.
     */
    public int getLoadSteps(int page) {
        if (page != PAGE_GAME || controller == null || Game.isStarted()) {
            return 0;
        }
        if (loading) {
            // The loading starts over after a pause
            Game.resetGame();
            controller = new Game(this);
        }
        loading = true;
        BuffManager.reset();
        return controller.runStep(true) + controller.getToolStep(true);
    }

    public int getLevel(int page) {
        return page == PAGE_GAME ? 10 : 0;
    }

    public void setLoading(int page, boolean start) {
        if (start) {
            // No menu command while a page loads
            Assets.clearSoftKeys();
        }
        // Only the end of a load that getLoadSteps started on the game page goes on. Each loop is
        // capped at 10000 passes, and only after the frame cache has been drained is the load
        // marked as loaded for onPageChanged.
        if (page != PAGE_GAME || start || !loading) {
            return;
        }
        // Finish whatever the step counts missed
        for (int i = 0; i < 10000 && !BuffManager.isActive(); i++) {
            controller.runTool(true);
        }
        for (int i = 0; i < 10000 && !Game.isStarted(); i++) {
            controller.runStep(false);
        }
        // The drain repeats until no frame is pending, with no cap.
        while (FrameCache.getPendingCount() > 0) {
            FrameCache.drainPending();
        }
        loading = false;
        loaded = true;
    }

    public void scrollBy(int area, int step) {
    }

    /**
     * Each call does one unit, in order: tool runs until BuffManager is active, then game steps
     * until Game has started; once both hold, a call does nothing, whatever its step number.
     */
    public void loadStep(int page, int step) {
        if (page != PAGE_GAME || !loading) {
            return;
        }
        if (!BuffManager.isActive()) {
            controller.runTool(true);
        } else if (!Game.isStarted()) {
            controller.runStep(false);
        }
    }

    public void setOrigin(int area, int newArea) {
    }

    public void setPosition(int from, int to) {
    }

    public boolean isLocked(int page) {
        return page == PAGE_MENU;
    }

    /**
     * A running game is restored, and its screen is resumed only when the game page is the current
     * one; with no running game nothing happens.
     */
    public void clearAll() {
        if (running()) {
            controller.restoreGame();
            if (page == PAGE_GAME) {
                controller.resumeScreen();
            }
        }
    }

    public void refresh() {
        // The trial time is over: RatePrompt shows its last screen
        saveIfRunning();
        Assets.setPromptActive(true);
    }

    public void addEntry(int page, FrameData f, int phase) {
    }

    public boolean isUnlocked(int page) {
        return true;
    }

    /**
     * Before the main menu's rows are added, decides which optional rows appear: Continue when a
     * game runs or a save exists, Buy when the prompt has a title. The entry count is cut down to
     * the visible rows so the panel matches them.
     */
    public void addPanel(int page, FrameData f, int cursorMask, int entryCount, int cursorType) {
        if (page == PAGE_MENU) {
            showContinue = running() || hasSave();
            showBuy = prompt.getTitle() != null;
            entryCount = rowOf(entryCount);
        }
        f.drawAt(1, entryCount, cursorType);
    }

    public void addImageEntry(int page, FrameData f, String title, Image img, int imgType) {
        f.drawText(title, img, imgType);
    }

    public void addRect(int page, FrameData f, int command, int side) {
        // A negative command sets no position.
        if (command >= 0) {
            f.setPosition(command, side);
        }
    }

    /**
     * Text, complex, small and detailed entries each draw one row through addRow; their sprites
     * and extra images are not drawn.
     */
    public void addTextEntry(int page, FrameData f, int index, int kind, String text,
            Sprite s, Image[] imgs, int option) {
        addRow(page, f, index, text, imgs, option);
    }

    public void addComplexEntry(int page, FrameData f, int index, String text, Sprite s,
            Image[] imgs, String[] texts, Sprite s2, Image[] imgs2, int option) {
        addRow(page, f, index, text, imgs, option);
    }

    public void addSmallEntry(int page, FrameData f, int index, String text, Sprite s,
            Image[] imgs, int dx, int dy, int option) {
        addRow(page, f, index, text, imgs, option);
    }

    public void addDetailedEntry(int page, FrameData f, int index, int dy, String text1,
            String text2, Sprite s, Image[] imgs, int width, int option) {
        // The Java literal yields the two characters backslash and n between the texts, not a line
        // break.
        addRow(page, f, index, text2 == null ? text1 : text1 + "\\n" + text2, imgs, option);
    }

    public void addOption(int page, FrameData f, int flags) {
    }

    public void attach(int page, FrameData f) {
        // Every frame is sized to the full screen.
        f.setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
    }

    public void paint(Graphics g, int percent) {
        // A negative percentage is clamped to 0 before the splash is painted.
        DCmDollars.paintSplash(g, percent < 0 ? 0 : percent);
    }

    public void dispose() {
        // Saves only when a game is live and running.
        saveIfRunning();
    }
}
