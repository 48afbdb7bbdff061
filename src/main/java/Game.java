/*
 * Runs a city-building game's lifecycle: a staged loader (runStep), a per-frame update that
 * applies screen changes and dispatches queued input, a paint pass per screen id, and modal
 * dialogs framed by tiled sprites. handleKey and handleMenuKey only record input into pendingKey
 * and actionPending, and update consumes it on its next call. Screen switches requested through
 * setNextScreen are applied at the start of the next update by changeScreen. Screens 51 to 54 are
 * intermediate loading screens that show a progress percentage and then open 29, 30, 28 and 27.
 * Most state is static so that other classes can reach it through static helpers, and
 * runStep(true) has to run before any runStep(false) because the counting pass records the step
 * thresholds.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ActionHandler; onAction receives numbered actions together with the Actor they
 * concern. Timing, pending keys and offline time are per instance, while screen, dialog, menu and
 * cheat state are static and shared with the static helpers below.
 */
public class Game implements ActionHandler {

    /**
     * 当前待处理的按键事件。-1 表示无事件。
     */
    private int pendingKey = -1;

    /**
     * 是否待处理动作（如确认键/软键）。
     */
    private static boolean actionPending;

    /**
     * 当前显示的对话框（消息框、菜单框等），null 表示无对话框。
     */
    private static FrameData dialog;

    /**
     * 当前对话框类型
     */
    private static int dialogType;

    /**
     * 消息对话框的 Sprite 框索引
     */
    private static final int[] frameImageIds = {
            131327, // 0: 上边
            131322, // 1: 下边
            131324, // 2: 左边
            131328, // 3: 右边
            131326, // 4: 左上角
            131325, // 5: 右上角
            131323, // 6: 左下角
            131321, // 7: 右下角
    };
    /**
     * Filled by the constructor in the same order as frameImageIds, so indices 0 to 3 are the edge
     * tiles and 4 to 7 the corners. drawFrame falls back to plain rectangles while this is still
     * null.
     */
    private static Sprite[] frameParts;

    /**
     * 消息对话框位置（左上角 X）
     */
    private static int dialogX;

    /**
     * 消息对话框位置（左上角 Y）
     */
    private static int dialogY;

    /**
     * 消息对话框边框宽度（水平方向）
     */
    private static int borderWidth;

    /**
     * 消息对话框边框高度（垂直方向）
     */
    private static int borderHeight;

    /**
     * 是否待切换时间作弊
     */
    private static boolean cheatTriggered;

    /**
     * 时间作弊是否开启
     */
    private static boolean timeCheatOn;

    /**
     * 是否待执行金币作弊
     */
    private static boolean moneyCheatPending;

    /**
     * 作弊提示是否正在显示
     */
    private static boolean cheatMessageVisible;

    /**
     * 作弊提示已显示时间（毫秒）
     */
    private static int cheatMessageTimer;

    /**
     * 金币作弊提示文本
     */
    private static String moneyCheatMessage;

    /**
     * 时间作弊开启提示文本
     */
    private static String timeCheatMessage;

    /**
     * 时间作弊关闭提示文本
     */
    private static String timeCheatOffMessage;

    /**
     * 当前显示的作弊消息索引
     */
    private static int cheatMessageIndex;

    /**
     * 当前游戏屏幕 ID（如 2=主世界屏幕）。
     * 控制 update() 的分支逻辑以及渲染行为。
     */
    private static int screen;

    /**
     * 当前屏幕已持续的时间（毫秒）。
     */
    private int screenTicks;

    /**
     * 下一帧要切换到的游戏屏幕 ID，-1 表示无切换。
     */
    private static int nextScreen;

    /**
     * 累积的帧间隔，达到 16 毫秒时才执行一次逻辑更新。
     */
    private int frameAccumulator;

    /**
     * 上一次调用 update 的系统时间（毫秒），用于计算帧间隔。
     */
    private long lastFrameTime;

    /**
     * 运行时间计时器，超过 60 秒时触发内存清理。
     */
    private int idleTime;

    /**
     * 当前选中的地图对象。
     */
    private static Actor selectedObject;

    /**
     * 传递给商店确认操作的标志。
     */
    private static boolean forceFlag;

    /**
     * 是否需要重新设置软键（update 消费）。
     */
    private static boolean refreshRequested;

    /**
     * 待切换的屏幕请求标志，在下次 update 时生效。
     */
    private static boolean pendingBuildShop;
    /**
     * Consumed only on screen 2 in update, which clears it and moves to loading screen 52.
     * openMenuScreen clears it again once the menu is ready.
     */
    private static boolean pendingMenuScreen;
    /**
     * Consumed on screen 2 in update, which clears it and moves to loading screen 53, where
     * openTrainingScreen runs once TrainingScreen reports ready.
     */
    private static boolean pendingTrainingScreen;
    /**
     * Set by onAction 1002. update clears it on screen 2 and moves to loading screen 54, and
     * openLevelUp clears it once more when the level panel opens.
     */
    private static boolean pendingLevelUp;

    /**
     * 是否正在显示状态消息。
     */
    private static boolean messagePending;

    /**
     * Created at loading phase worldStep and set back to null by resetGame. update, paint and the
     * summary and camera helpers use it without a null check, so they expect loading to have
     * passed that phase.
     */
    private static MapLoader gameWorld;

    /**
     * The shared EffectPool instance. It is ticked on screens 2 and 26 and rendered only on the
     * 2/15/16 branch of paint.
     */
    private EffectPool effects;

    /**
     * 横屏模式标志
     */
    private static boolean landscape = false;

    /**
     * 由动作 102 设置的标志。
     */
    private boolean pendingUpdate;

    /**
     * 缓存的加载阶段总数，在进入加载前预计算。
     */
    private static int cachedStepCount;

    /**
     * 各加载阶段的阈值标记。
     */
    private static int worldStep;

    /**
     * baseStep is recorded by the counting pass as the phase that sorts world objects; idle
     * loading calls below it wait for it.
     */
    private static int baseStep;
    /**
     * Assigned during loading once the last tutorial cue phase has run, as baseStep + 5 +
     * Tutorial.delayTicks; the fixed init phases that follow are numbered from it.
     */
    private static int finalStep;
    /**
     * Set to the phase after the one in which Settings.onWorldLoaded ran, so the bonus refresh
     * runs on the very next loading call.
     */
    private static int saveStep;
    /**
     * Index of the loading phase being handled. It starts at -1 so that the first runStep(false)
     * call increments it to phase 0; resetGame puts it back to -1.
     */
    private static int phase = -1;

    /**
     * 分步加载的内部计数器。
     */
    private static int cityMapStep;
    /**
     * Counts the frame-loading phases; its value, starting at 0, is handed to loadFrame.
     */
    private static int frameStep;
    /**
     * Counts the tutorial cue phases and is handed to handleStep. When it reaches
     * Tutorial.delayTicks, finalStep is fixed.
     */
    private static int cueStep;

    /**
     * 标记 Settings 收尾步骤是否已执行（避免重复执行）
     */
    private static boolean saveDone;

    /**
     * 游戏是否已完成加载流程。
     */
    private static boolean started;

    /**
     * 恢复时游戏尚未加载完成则为 true。
     */
    private static boolean paused;

    /**
     * 离线时长毫秒数 —— 读取存档时计算玩家不在的时间，
     * 为 -1 表示无待处理时长。
     */
    private int offlineTicks = -1;

    private Settings ui;

    /**
     * 为 true 时下次更新会刷新城市地图。
     */
    private static boolean refreshPending;

    /**
     * 绘制开关，初始为 true。
     */
    private static boolean drawEnabled = true;

    /**
     * 是否有待显示的提示消息。
     */
    private static boolean pendingItem;

    /**
     * 当前菜单中选中的项索引。
     */
    private static int selectedIndex;

    /**
     * 菜单是否处于激活状态。为 true 时切换到菜单按键处理。
     */
    private static boolean menuActive;

    /**
     * 睡眠标志。
     */
    private static boolean sleeping;

    private static int frameCounter;

    private static int frameIndex;

    private static float speedX;

    private static float speedY;
    private static float speedZ;

    /**
     * 首次调用 initStatics 时置为 false，阻止重复初始化。
     */
    private static boolean firstInit = true;

    /**
     * Set by initStatics and read through isInitialized; nothing in this class clears it.
     */
    private static boolean initialized;

    private static int defaultMode = 2;

    /**
     * Cleared to -1 by setNextScreen and handleCommand. openSummary sets it to 26 after calling
     * setNextScreen, because that call would otherwise wipe the value.
     */
    public static int lastCommand = -1;
    /**
     * Raised by command 34 and dropped by command 35, together with Camera.enabled.
     */
    public static boolean inputLocked = false;

    public static boolean idleSkip = false;
    /**
     * When set, handleKey on screen 2 clears it and drops one action press (type 0, value 53). By
     * then the press has already reached UiLayout, Tutorial, GameFlow and Camera, and
     * actionPending is already set, so it skips only the key handling and cheat keys below.
     */
    public static boolean skipNextClick;

    boolean pointerWasDown = false;

    /**
     * Lets other classes cancel a confirm press that update has not consumed yet.
     */
    public static void clearActionPending() {
        actionPending = false;
    }

    public static boolean hasDialog() {
        return dialog != null;
    }

    /**
     * createDialog reads dialogType to pick the FrameData mode, and layoutDialog reads it to pick
     * the size fractions, so set it before calling either.
     */
    public static void setDialogType(int dialogTypeValue) {
        dialogType = dialogTypeValue;
    }

    public static boolean isTimeCheatOn() {
        return timeCheatOn;
    }

    public static int getScreen() {
        return screen;
    }

    /**
     * Writes screen directly and bypasses changeScreen, so no Hero activation, input reset or
     * soft-key setup happens.
     */
    public static void enterMainScreen() {
        screen = 2;
    }

    /**
     * Returns -1 when no switch is pending; otherwise the id that the next update will apply.
     */
    public static int getNextScreen() {
        return nextScreen;
    }

    /**
     * The object placed on screen 28 and given to UiLayout as the training target.
     */
    public static Actor getSelectedObject() {
        return selectedObject;
    }

    /**
     * openTrainingScreen dereferences this value, so it must be non-null before
     * pendingTrainingScreen leads to screen 53.
     */
    public static void setSelectedObject(Actor selected) {
        selectedObject = selected;
    }

    /**
     * Passed as the second argument to GameFlow.tryPlace when placement is confirmed on screen 28.
     */
    public static void setForceFlag(boolean value) {
        forceFlag = value;
    }

    /**
     * Despite the name, this only makes the next update call setupSoftKeys; update skips that on
     * screen 15 and keeps the flag until another screen.
     */
    public static void requestRedraw() {
        refreshRequested = true;
    }

    /**
     * Read on screen 2 by update, which moves to loading screen 51 and clears the flag.
     * openBuildShop also clears it when the shop opens.
     */
    public static void setPendingBuildShop(boolean value) {
        pendingBuildShop = value;
    }

    public static void setPendingMenuScreen(boolean value) {
        pendingMenuScreen = value;
    }

    public static void setPendingTrainingScreen(boolean value) {
        pendingTrainingScreen = value;
    }

    public static boolean isPendingLevelUp() {
        return pendingLevelUp;
    }

    public static void setPendingLevelUp(boolean value) {
        pendingLevelUp = value;
    }

    /**
     * With dialogType 3 and no icon, createDialog picks mode 3 and layoutDialog uses 80% width.
     * messagePending makes update close the box on key 1 or an action press while on screen 2.
     * Soft keys are reset to the single confirm key.
     */
    public static void showStatusMessage(String message) {
        setDialogType(3);
        createDialog(null, message, null, false, false);
        messagePending = true;
        Assets.clearSoftKeys();
        Assets.setSoftKey(1, 1);
    }

    /**
     * Called by the constructor, by loading phase 0 and by restoreGame, so dialog layout and the
     * HUD variant follow rotations.
     */
    public static void updateLandscape() {
        landscape = Assets.getScreenWidth() > Assets.getScreenHeight();
    }

    public static boolean isLandscape() {
        return landscape;
    }

    /**
     * True after restoreGame found loading unfinished and reset the game; cleared on a later
     * restore once started is set, or by resetGame.
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * The frame sprites are fetched before borderWidth and borderHeight are read, since both come
     * from frameParts. The id counter is reset here and again when the world loader is created at
     * phase worldStep.
     */
    public Game(Settings ui) {
        this.ui = ui;
        IdGenerator.resetCounter();
        screen = -1;
        ClipHelper.setRenderer(DCmDollars.getSubLabel());
        ClipHelper.setNumberLayout(new NumberLayout(131208, true));
        ClipHelper.setClipFlag(65545);
        effects = EffectPool.getInstance();

        frameParts = new Sprite[frameImageIds.length];
        for (int index = 0; index < frameImageIds.length; index++) {
            frameParts[index] = UiLayout.getSprite(frameImageIds[index]);
        }

        // 记录边框尺寸，用于计算对话框外框
        borderWidth = frameParts[2].getCurrentOffsetX();
        // borderWidth is the left edge's X offset and borderHeight the top edge's Y offset. The
        // dialog layout subtracts twice each from the inner size; for example, an inner width of
        // 300 with borderWidth 10 gives a content width of 280.
        borderHeight = frameParts[0].getCurrentOffsetY();

        // paint chooses among these three strings by cheatMessageIndex: 0 for money, 1 for time
        // on, 2 for time off.
        moneyCheatMessage = "Money cheat used";
        timeCheatMessage = "Time cheat activated";
        timeCheatOffMessage = "Time cheat deactivated";

        updateLandscape();
    }

    /**
     * A cached count of 0 means the counting pass has not run. That pass also records worldStep
     * and baseStep, which the loading pass compares phase against, so this must run before the
     * first runStep(false).
     */
    public void prepareSteps() {
        if (cachedStepCount == 0) {
            cachedStepCount = runStep(true);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Reports the counted loading phases plus five extra while the game is not started, and 0
     * afterwards; for example, a count of 40 reports 45.
     */
    public int getPendingSteps() {
        int total = 0;
        if (!started) {
            total += cachedStepCount;
            total += 5;
        }
        return total;
    }

    /**
     * Advances BuffManager one step and returns whatever result it then reports.
     */
    public int getToolStep(boolean enable) {
        BuffManager.advance(enable);
        return BuffManager.getResult();
    }

    /**
     * Starts a BuffManager step only when none is active, so repeated calls do not overlap.
     */
    public void runTool(boolean enable) {
        if (!BuffManager.isActive()) {
            BuffManager.step(this, enable, false);
        }
    }

    // With countOnly the total number of steps is returned; otherwise the next loading step runs.
    public int runStep(boolean countOnly) {
        // The method is one list of stage blocks walked in two modes. Counting visits every block
        // and adds its phase count to total. Loading increments phase and runs only the block
        // whose range contains it, then returns 0. Blocks that run until a loader reports done
        // consume one phase per call.
        int total = 0;

        if (!countOnly) {
            // Only the loading pass moves phase; the counting pass leaves it unchanged.
            phase++;
        }
        int step = phase;

        // step 0: update orientation and init hero
        if (countOnly) {
            total++;
        } else if (step == 0) {
            updateLandscape();
            Hero.init(this);
            return 0;
        }

        // step 1: load saved game data
        if (countOnly) {
            total++;
        } else if (step == 1) {
            loadGameData();
            return 0;
        }

        // step 2: initialize missions
        if (countOnly) {
            total++;
        } else if (step == 2) {
            MissionManager.init();
            return 0;
        }

        // steps 3..9: city map phases
        if (countOnly) {
            // Three single phases come before this block, so worldStep becomes 3 + 7 = 10, which
            // matches the fixed bound step < 10 used by the loading branch.
            total += 7;
            worldStep = total;
        } else if (step >= 3 && step < 10) {
            // cityMapStep runs 0 to 6 over phases 3 to 9.
            CityMap.runPhase(cityMapStep);
            cityMapStep++;
            return 0;
        }

        // step worldStep: create the world loader
        if (countOnly) {
            total++;
        } else if (step == worldStep) {
            // With worldStep 10, the loader is created at phase 10 and GameData is initialised at
            // phase 11.
            gameWorld = new MapLoader(this);
            IdGenerator.resetCounter();
            return 0;
        }

        // step worldStep+1: game data init
        if (countOnly) {
            total++;
        } else if (step == worldStep + 1) {
            GameData.initData();
            GameData.initLevels();
            return 0;
        }

        // incremental world loading
        if (countOnly) {
            // In the loading pass each call advances the world by two load steps and returns,
            // whatever phase holds, until isLoaded reports true.
            total += MapLoader.countLoadSteps(false);
        } else if (!gameWorld.isLoaded()) {
            for (int k = 0; k < 2; k++) {
                gameWorld.advanceLoad(false, true);
            }
            return 0;
        }

        // If the world finished in fewer calls than were counted, the remaining calls below
        // baseStep do nothing, so phase catches up with the counted total used for progress.
        if (!countOnly && step < baseStep) {
            return 0;
        }

        // step baseStep: sort world objects
        if (countOnly) {
            total++;
            // baseStep is 12 plus the world load count plus 1; with a load count of 20, total is
            // 32 before this line and baseStep becomes 33.
            baseStep = total;
        } else if (step == baseStep) {
            // Sorting runs once, after every world object has been loaded.
            gameWorld.getSpriteManager().sortByX();
            return 0;
        }

        // baseStep+1..baseStep+1+3: load frame images
        if (countOnly) {
            // The loading range baseStep+1 to baseStep+4 covers four phases with frameStep 0 to 3,
            // and loadFrame fetches sprites only for frames 1 to 3.
            total += 3;
        } else if (step >= baseStep + 1 && step <= baseStep + 1 + 3) {
            loadFrame(frameStep);
            frameStep++;
            return 0;
        }

        if (countOnly) {
            total += Tutorial.delayTicks;
        } else if (step > baseStep + 1 + 3 && step <= baseStep + 1 + 3 + Tutorial.delayTicks) {
            handleStep(cueStep);
            cueStep++;
            if (cueStep == Tutorial.delayTicks) {
                finalStep = baseStep + 1 + 3 + Tutorial.delayTicks + 1;
            }
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep) {
            // Resizes the frame set of sprite 131240 to 340 by 300 before any screen uses it.
            Animation animation = SpriteCache.getSprite(131240, false).getFrameSet();
            animation.setWidth(340);
            animation.setHeight(300);
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 1) {
            // From here each fixed init block owns one phase, finalStep + 1 to finalStep + 9, in
            // the order menu, shop, training, slices, markers, tutorial, dialogs, ribbon and box
            // images.
            MenuScreen.init(gameWorld);
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 2) {
            ShopScreen.init();
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 3) {
            TrainingScreen.resetCountdown();
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 4) {
            UiLayout.initSliceArrays();
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 5) {
            MapMarkers.init(gameWorld);
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 6) {
            Tutorial.start(gameWorld);
            Tutorial.locateHeroStart();
            // exitMenu(false) resets the menu and UI visibility for the tutorial's current state
            // without rolling back any tutorial step.
            exitMenu(false);
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 7) {
            UiLayout.initDialogs();
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 8) {
            UiLayout.layoutRibbon();
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == finalStep + 9) {
            InterfaceController.loadBoxImages();
            return 0;
        }

        if (countOnly) {
            total += GameFlow.getStepCount();
        } else if (!GameFlow.isStarted()) {
            // Repeats one phase per call until GameFlow reports it has started; the counted phases
            // come from GameFlow.getStepCount.
            GameFlow.init(gameWorld);
            return 0;
        }

        if (countOnly) {
            total += TileOverlay.getTypeId();
        } else if (!TileOverlay.isLoaded()) {
            // The counting pass reserves TileOverlay.getTypeId() phases for this; the loading pass
            // calls loadImages each phase until isLoaded.
            TileOverlay.loadImages();
            return 0;
        }

        if (countOnly) {
            total += UiLayout.getLayoutSteps();
        } else if (!UiLayout.isReady()) {
            UiLayout.refreshLayout(false);
            return 0;
        }

        if (countOnly) {
            // Two phases are counted here; in the loading pass onWorldLoaded runs once, guarded by
            // saveDone, and saveStep is set to the next phase.
            total += 2;
        } else if (!saveDone) {
            Settings.onWorldLoaded();
            saveStep = step + 1;
            saveDone = true;
            return 0;
        }

        if (countOnly) {
            total++;
        } else if (step == saveStep) {
            MenuScreen.updateCommunityBonus();
            CityMap.updateRentBonuses(gameWorld);
        }

        if (countOnly) {
            total++;
            // The counting pass returns here with one more phase for the final setup.
            return total;
        }

        // Final setup, reached on the call after onWorldLoaded. It reattaches the hero marker,
        // refreshes the level and score panels, and ends by marking the game started.
        NumberLayout.initUnitStrings();
        SpriteCache.clearAll();
        gameWorld.attachSprite(Hero.getMarker());
        MenuScreen.updateCommunityBonus();
        UiLayout.countLevelPanelSteps();
        UiLayout.refreshScoreboard();
        // Tile coordinates are converted to pixels at 16 per tile; tile (3, 5) places the marker
        // at (48, 80).
        Hero.getMarker().setPosition((float) (Hero.getTileX() * 16), (float) (Hero.getTileY() * 16));

        // Tutorial states above 4 turn drawing on, so the world is drawn once the tutorial has got
        // that far.
        if (Tutorial.getState() > 4) {
            setDrawEnabled(true);
        }
        if (!Tutorial.isFinished()) {
            Tutorial.setPlayer(gameWorld.getSpriteManager().findIdle());
        }
        GameData.onStarted();
        prepareScreen();
        // The switch to screen 2 is only queued; the next update applies it through changeScreen,
        // which also reactivates the hero.
        setNextScreen(2);
        if (Tutorial.isFinished()) {
            refreshBackdrop();
        }
        // Makes the next update rebuild the city plots and reset the idle timer.
        refreshPending = true;
        idleTime = 0;
        started = true;
        return 0;
    }

    /**
     * Replays every cue phase at once: step 0 fetches text 226 and each later step plays tutorial
     * cue step - 1. With delayTicks 3 and the tutorial unfinished, steps 0 to 3 run and cues 0 to
     * 2 play.
     */
    public void runPendingSteps() {
        for (int i = 0; i < countPendingSteps(); i++) {
            handleStep(i);
        }
    }

    /**
     * One step for the text fetch, plus one per cue only while the tutorial is unfinished.
     */
    private static int countPendingSteps() {
        int count = 1;
        if (!Tutorial.isFinished()) {
            count += Tutorial.delayTicks;
        }
        return count;
    }

    /**
     * Only the fetch is made; the returned sprite is not kept here, and frame 0 matches no case.
     */
    private static void loadFrame(int frame) {
        switch (frame) {
            case 1:
                UiLayout.getSprite(131174);
                break;
            case 2:
                UiLayout.getSprite(131208);
                break;
            case 3:
                UiLayout.getSprite(131288);
                break;
        }
    }

    /**
     * Step 0 fetches text 226, which finishStepNow later releases; other steps play a tutorial cue
     * shifted down by one.
     */
    private static void handleStep(int step) {
        if (step == 0) {
            TextStore.getText(226);
        } else if (!Tutorial.isFinished()) {
            Tutorial.playCue(step - 1);
        }
    }

    public void finishStep() {
        finishStepNow();
    }

    /**
     * Releases text 226 fetched by handleStep(0) and, during the tutorial, registers its sprites.
     */
    private static void finishStepNow() {
        TextStore.release(226, true);
        if (!Tutorial.isFinished()) {
            Tutorial.registerSprites();
        }
    }

    public static void requestRefresh() {
        refreshPending = true;
    }

    /**
     * Run by update when refreshPending is set: drops any pending plot, then rebuilds plots from
     * the world's sprite 37.
     */
    private void refreshWorld() {
        CityMap.removePendingPlot();
        CityMap.rebuildPlots(gameWorld.getSprite(37));
    }

    /**
     * Called once at the end of loading, before the first switch to screen 2.
     */
    private void prepareScreen() {
        enterWorld();
        Assets.resetLayout();
    }

    /**
     * Only stores the target; changeScreen applies it at the start of the next update, and nothing
     * else runs in that update call.
     */
    public void setNextScreen(int nextScreenValue) {
        lastCommand = -1;
        nextScreen = nextScreenValue;
    }

    /**
     * Entry work runs while nextScreen still holds the target. screen is replaced only afterwards,
     * so the soft keys set at the end match the new screen.
     */
    private void changeScreen() {
        screenTicks = 0;
        idleTime = 0;
        switch (nextScreen) {
            case 2:
                Hero.setActive(true);
                refreshBackdrop();
                break;
            case 26:
                MissionManager.updateBoxState(0);
                MissionManager.restore_all_finished();
                break;
            default:
                break;
        }

        screen = nextScreen;
        nextScreen = -1;
        // The loading screens 51 to 54 start with no soft keys. Screen 51 begins the stats load
        // that update ends before opening the shop.
        if (screen == 53 || screen == 52 || screen == 51 || screen == 54) {
            Assets.clearSoftKeys();
            if (screen == 51) {
                GameData.beginStatsLoad();
            }
        }
        // Drops keys pressed during the transition, but only once the world exists.
        if (gameWorld != null) {
            resetInput();
        }
        Settings.onScreenChanged();
        setupSoftKeys();
    }

    /**
     * Hands the world's camera to Camera and the world to InterfaceController, with the hero left
     * inactive until screen 2 is entered.
     */
    private void enterWorld() {
        gameWorld.dispose();
        Hero.setActive(false);
        InterfaceController.setWorld(gameWorld);
        Camera.init(gameWorld.getCamera());
        Camera.checkOverSign();
    }

    /**
     * Write order is hero data, a timestamp of two ints, missions, tutorial state, then the world;
     * loadGame reads the same order. The hero marker is detached while the world writes and
     * attached again afterwards.
     */
    public SerialStream saveGame(SerialStream data) {
        SerialStream result = Hero.save(data);
        if (gameWorld != null) {
            gameWorld.getSpriteManager().remove(Hero.getMarker());
            SerialStream stamped = writeTimestamp(result);
            result = gameWorld.applyEvent(stamped);
            gameWorld.attachSprite(Hero.getMarker());
        }
        return result;
    }

    /**
     * Mirrors saveGame. readTimestamp turns the stored time into offlineTicks, which the first
     * screen-2 tick applies.
     */
    public SerialStream loadGame(SerialStream data) throws EOFException {
        SerialStream result = Hero.load(data);
        if (gameWorld != null) {
            gameWorld.getSpriteManager().remove(Hero.getMarker());
            SerialStream stamped = readTimestamp(result);
            result = gameWorld.applyEventOnMap(stamped);
            gameWorld.attachSprite(Hero.getMarker());
        }
        return result;
    }

    /**
     * Loads only the hero part of the "gamedata" record. A missing record leaves the hero
     * untouched, and an EOFException is ignored, leaving whatever the hero had read before the
     * end.
     */
    private void loadGameData() {
        byte[] raw = Assets.loadRecord("gamedata");
        SerialStream data = raw == null ? null : SerialStream.forReading(raw, 0, raw.length);
        if (data != null) {
            try {
                Hero.load(data);
            } catch (EOFException ex) {
            }
        }
    }

    /**
     * Local side effects run first, and then the command is forwarded to GameFlow; only -110
     * returns early without forwarding. Unknown commands fall to the default case and queue screen
     * 2.
     */
    public void handleCommand(int command) {
        lastCommand = -1;

        switch (command) {
            case -103:
                GameFlow.shortfall = Hero.getShortfall();
                break;
            case -112:
                break;
            case -110:
                centerCamera();
                return;
            case 8:
                setNextScreen(16);
                break;
            case 10:
                setNextScreen(51);
                // Command 10 queues shop loading and is forwarded to GameFlow as 0.
                command = 0;
                break;
            case 12:
                break;
            case 13:
                setNextScreen(2);
                break;
            case 14:
                break;
            case 15:
                setNextScreen(2);
                break;
            case 16:
                break;
            case 17:
                setNextScreen(2);
                break;
            case 18:
                openSummary();
                break;
            case 19:
                break;
            case 34:
                // Command 34 freezes the camera and input and shows the bar; command 35 restores
                // both and hides every menu panel and form.
                Camera.enabled = false;
                inputLocked = true;
                UiLayout.setBarShown(true);
                break;
            case 35:
                Camera.enabled = true;
                inputLocked = false;
                if (Tutorial.isFinished() && !inputLocked && MissionManager.hasUnclaimedReward()) {
                    UiLayout.setMarkerShown(false);
                }
                UiLayout.getMenuPanel().setVisible(false);
                UiLayout.getMenuForm().setVisible(false);
                UiLayout.getMenuForm2().setVisible(false);
                UiLayout.getMenuForm3().setVisible(false);
                UiLayout.getMenuList().setVisible(false);
                break;
            default:
                setNextScreen(2);
                break;
        }
        GameFlow.handleCommand(command);
    }

    /**
     * The shop, level-up and menu openers share a pattern: hide the UI, queue the real screen,
     * freeze the camera and clear the pending flag that led here.
     */
    private void openMenuScreen() {
        UiLayout.setVisible(false);
        UiLayout.setBarShown(false);
        setNextScreen(30);
        Camera.enabled = false;
        setPendingMenuScreen(false);
    }

    private void openLevelUp() {
        UiLayout.setVisible(false);
        UiLayout.setBarShown(false);
        MissionManager.activateUnlockedMissions();
        setNextScreen(27);
        Camera.enabled = false;
        setPendingLevelUp(false);
    }

    private void openBuildShop() {
        // The build shop hides the main UI only in landscape.
        if (isLandscape()) {
            UiLayout.setVisible(false);
        }
        UiLayout.setBarShown(false);
        setNextScreen(29);
        Camera.enabled = false;
        setPendingBuildShop(false);
    }

    // accumulate values from all world objects, then open the summary panel
    private void openSummary() {
        UiLayout.setVisible(false);
        UiLayout.setBarShown(false);

        GameObjectController objects = gameWorld.getSpriteManager();
        int armorSum = 0;
        int earnedSum = 0;
        int bonusSum = 0;

        // Walks objects from last to first. States 1, 2 and 4 add their price to earnedSum when
        // repairCost is -1; state 3 adds its price to bonusSum. A state-1 object priced 50 and a
        // state-3 object priced 20 give 70 to checkValueMissions.
        for (int index = objects.getCount() - 1; index >= 0; index--) {
            Actor actor = objects.get(index);
            switch (actor.getState()) {
                case 1:
                case 2:
                case 4:
                    if (actor.getRepairCost() == -1) {
                        earnedSum += actor.getPrice();
                    }
                    if (actor.getProductionTime() != -1) {
                        armorSum += actor.getArmor();
                    }
                    break;
                case 3:
                    bonusSum += actor.getPrice();
                    break;
            }
        }

        MissionManager.checkValueMissions(earnedSum + bonusSum);
        MissionManager.updateBtns();
        MissionManager.update(0);
        setNextScreen(26);
        Camera.enabled = false;
        // Set after setNextScreen, which would otherwise reset it to -1.
        lastCommand = 26;
    }

    /**
     * Requires a non-null selectedObject, which is placed on layer 1003 of its own world for
     * display while the training screen is open.
     */
    private void openTrainingScreen() {
        UiLayout.setVisible(false);
        UiLayout.setBarShown(false);
        StatBlock.statHp = 0;
        UiLayout.setTrainingTarget(selectedObject);
        setNextScreen(28);
        requestRedraw();
        selectedObject.getWorld().addToLayer(1003, selectedObject);
        Camera.enabled = false;
    }

    // find the first object with state 5 and center the marker on it
    public void centerCamera() {
        // Scans from index 0 and stops at the first object in state 5.
        GameObjectController objects = gameWorld.getSpriteManager();
        Actor actor = null;

        for (int index = 0; actor == null; index++) {
            Actor candidate = objects.get(index);
            if (candidate.getState() == 5) {
                actor = candidate;
            }
        }

        // Scrolls to the object's centre in pixels: posX plus width times 16 over 2, so posX 320
        // and width 2 give x = 336.
        Hero.getMarker().scrollTo(actor.getPosX() + actor.getWidth() * 16 / 2,
                actor.getPosY() + actor.getHeight() * 16 / 2);
    }

    /**
     * Steps in order: apply a queued screen switch and return; refresh soft keys; dispatch queued
     * input and return; rebuild plots if asked; measure time; tick per screen. Non-zero returns
     * are codes for the caller: 1 from screen 3, 2 from screen 16, and 5, 22, 23, 15 or 16 from
     * the dialog screens.
     */
    public int update(int elapsed) {
        Settings.setActive(true);
        Settings.setFinished(Tutorial.isFinished());

        if (nextScreen != -1) {
            // Tutorial popups are closed before entering the shop (29) or training (28), so they
            // are not left over those screens.
            if (!Tutorial.isFinished()) {
                if (Tutorial.isMenuOpen() && nextScreen == 29) {
                    Tutorial.closeMenu();
                } else if (Tutorial.isInfoOpen() && nextScreen == 29) {
                    Tutorial.closeInfo();
                } else if (Tutorial.isHelpOpen() && nextScreen == 28) {
                    Tutorial.closeHelp();
                }
            }
            if (screen == 27) {
                UiLayout.resetLevelPanel();
            }

            // Both values are captured first because changeScreen overwrites screen and clears
            // nextScreen.
            int previousScreen = screen;
            int requested = nextScreen;
            changeScreen();

            // Cleanup for the screen being left is skipped when the target is that screen's own
            // loading screen; leaving 29 for 2 resets the shop, while leaving 29 for 51 keeps it.
            if (previousScreen == 28 && requested != 53) {
                UiLayout.resetTraining();
                UiLayout.refreshScoreboard();
            } else if (previousScreen == 29 && requested != 51) {
                UiLayout.resetShop();
                UiLayout.refreshScoreboard();
            } else if (previousScreen == 26 && requested != 26) {
                UiLayout.refreshScoreboard();
            } else if (previousScreen == 30 && requested != 52) {
                UiLayout.closeMenu();
            } else if (previousScreen == 42 && requested == 15) {
                closeDialog();
                if (!Tutorial.isFinished()) {
                    Tutorial.tryAdvance(false);
                }
            }
            return 0;
        }

        // Skipped on screen 15; the flag stays set until another screen.
        if (refreshRequested && screen != 15) {
            setupSoftKeys();
            refreshRequested = false;
        }

        // Input frames return before the timing code, so lastFrameTime is not updated and the next
        // timed frame's delta includes this frame's time.
        if (pendingKey != -1 || actionPending) {
            if (screen == 27) {
                // On the level-up screen, key 1 or an action press closes it back to screen 2; any
                // other key is dropped.
                if (pendingKey == 1 || actionPending) {
                    GameFlow.refreshMenus();
                    GameFlow.handleCommand(-1);
                    Camera.enabled = true;
                    setNextScreen(2);
                }
                actionPending = false;
                pendingKey = -1;
                return 0;
            }

            if (screen == 2) {
                // Check if message dialog is present
                if (messagePending) {
                    // A pending status message takes every key until key 1 or an action press
                    // closes it. It returns to main unless GameFlow is in state 2, where only the
                    // camera and soft keys come back.
                    if (pendingKey == 1 || actionPending) {
                        closeDialog();
                        if (GameFlow.getState() != 2) {
                            returnToMain();
                        } else {
                            Camera.enabled = true;
                            refreshRequested = true;
                        }
                        messagePending = false;
                        pendingKey = -1;
                        actionPending = false;
                    }
                } else if (menuActive) {
                    // "Back" key
                    if (!actionPending && pendingKey == 5) {
                        // Back (key 5) closes the menu without acting on the selection.
                        pointerWasDown = false;
                        UiLayout.setBarShown(false);
                        Camera.enabled = true;
                        Camera.checkOverSign();
                        menuActive = false;
                        refreshRequested = true;
                        pendingKey = -1;
                    } else if (actionPending || pendingKey == 0) {
                        // Enter key / action confirms menu selection
                        pointerWasDown = false;
                        pendingKey = -1;
                        actionPending = false;
                        leaveMenu();
                        refreshRequested = true;
                    }
                } else if (GameFlow.getState() == 0 && actionPending && !messagePending && dialog == null) {
                    actionPending = false;
                    pointerWasDown = false;
                    if (Camera.isOverSign()) {
                        handleCommand(-110);
                        refreshRequested = true;
                    }
                }
            }

            // Screen 2 matches no case here; its keys were handled above and are cleared below.
            switch (screen) {
                case 26:
                    // Key 1, or an action press while a dialog is open, closes the mission dialog.
                    // Back returns to main only when no dialog is open and MissionManager is in
                    // state 0.
                    if (pendingKey == 1 || (actionPending && dialog != null)) {
                        closeDialog();
                        MissionManager.clearPadFlags();
                        MissionManager.requestUpdate();
                    } else if (pendingKey == 5 && dialog == null && MissionManager.getState() == 0) {
                        Camera.enabled = true;
                        setNextScreen(2);
                    }
                    break;
                case 28:
                    // Confirm returns to main only if tryPlace succeeds, so a failed placement
                    // keeps the screen open. Back always returns and, during the tutorial, sets
                    // tutorial state 19.
                    if (pendingKey == 0 || pendingKey == 5 || actionPending) {
                        boolean handled = false;
                        if (pendingKey == 0 || actionPending) {
                            if (GameFlow.tryPlace(selectedObject, forceFlag)) {
                                handled = true;
                            }
                        } else if (pendingKey == 5) {
                            if (!Tutorial.isFinished()) {
                                Tutorial.setState((byte) 19, true);
                            }
                            GameFlow.clearSelection();
                            handled = true;
                        }
                        if (handled) {
                            GameFlow.clearSelection();
                            Camera.enabled = true;
                            setNextScreen(2);
                        }
                    }
                    break;
                case 29: {
                    if (pendingKey != 20 && pendingKey != 5 && !actionPending) {
                        break;
                    }
                    boolean handled = false;
                    // The unit action runs for key 20, or for an action press while soft key 1
                    // holds 20; otherwise only back (key 5) is handled, rolling tutorial states 10
                    // and 11 back to 9 and states 23 to 25 back to 22.
                    if (pendingKey != 20 && (!actionPending || Assets.getSoftKey(1) != 20)) {
                        if (pendingKey == 5) {
                            if (!Tutorial.isFinished()) {
                                switch (Tutorial.getState()) {
                                    case 10:
                                    case 11:
                                        Tutorial.setState((byte) 9, true);
                                        break;
                                    case 23:
                                    case 24:
                                    case 25:
                                        Tutorial.setState((byte) 22, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            handled = true;
                        }
                    } else {
                        if (GameFlow.tryUnitAction(ShopScreen.getCurrentItem())) {
                            handled = true;
                        }
                    }
                    if (handled) {
                        Camera.enabled = true;
                        setNextScreen(2);
                    }
                    break;
                }
                case 30:
                    if (pendingKey == 5) {
                        GameFlow.clearSelection();
                        Camera.enabled = true;
                        setNextScreen(2);
                    }
                    break;
                case 41:
                case 42:
                    // The message screens hand their result to the caller as return codes instead
                    // of changing screen themselves.
                    if (pendingKey == 5) {
                        pendingKey = -1;
                        return 5;
                    }
                    break;
                case 43:
                    // Quit dialog: confirm (key 2 or action) returns 22, cancel (key 7) returns
                    // 23; the delete dialog below returns 15 and 16 the same way.
                    if (pendingKey == 2 || actionPending) {
                        pendingKey = -1;
                        actionPending = false;
                        return 22;
                    }
                    if (pendingKey == 7) {
                        refreshRequested = true;
                        pendingKey = -1;
                        return 23;
                    }
                    break;
                case 44:
                    if (pendingKey == 2 || actionPending) {
                        pendingKey = -1;
                        actionPending = false;
                        return 15;
                    }
                    if (pendingKey == 7) {
                        refreshRequested = true;
                        pendingKey = -1;
                        return 16;
                    }
                    break;
            }
            // Whatever the screen did, the queued key and action are consumed here.
            pendingKey = -1;
            actionPending = false;
            return 0;
        }

        if (refreshPending) {
            refreshPending = false;
            refreshWorld();
        }

        // The caller's elapsed value is replaced by the measured delta, except on the very first
        // call when lastFrameTime is 0. Deltas above 1209600000 ms (fourteen days) are capped, and
        // a negative delta from a clock set back uses DCmDollars.defaultFrameTime.
        long now = System.currentTimeMillis();
        if (lastFrameTime != 0) {
            long delta = now - lastFrameTime;
            if (delta > 1209600000L) {
                elapsed = 1209600000;
            } else if (delta < 0L) {
                elapsed = DCmDollars.defaultFrameTime;
            } else {
                elapsed = (int) delta;
            }
        }
        lastFrameTime = now;

        // Logic runs only once 16 ms have built up, and the whole amount is passed on; calls 10 ms
        // apart return 0 on the first call and tick 20 ms on the second.
        frameAccumulator += elapsed;
        if (frameAccumulator < 16) {
            return 0;
        }
        int frameTicks = frameAccumulator;
        frameAccumulator = 0;

        // After more than 60000 ms without a screen change, memory is freed and the collector is
        // asked to run. This happens only after loading, after the tutorial and off the message
        // screens 41 to 44.
        idleTime += frameTicks;
        if (screen != 41 && screen != 42 && screen != 43 && screen != 44) {
            if (started && Tutorial.isFinished() && idleTime > 60_000) {
                Assets.freeMemory();
                idleTime = 0;
                System.gc();
            }
        }

        screenTicks += frameTicks;
        // Dialog contents and border sprites are animated with the same tick.
        if (dialog != null) {
            dialog.getRow(frameTicks);
            updateFrames(frameTicks);
        }

        // The cheat flags are set by handleKey and applied only here, so both require
        // Settings.cheatsEnabled. Money adds 5000 money and 100 XP, and the notice hides after
        // 2000 ms counted on screens 2, 15 and 16.
        if (Settings.cheatsEnabled()) {
            if (cheatTriggered) {
                timeCheatOn = !timeCheatOn;
                if (timeCheatOn) {
                    cheatMessageIndex = 1; // time cheat enabled
                } else {
                    cheatMessageIndex = 2; // time cheat disabled
                }
                cheatMessageVisible = true;
                cheatMessageTimer = 0;
                cheatTriggered = false;
            }
            if (moneyCheatPending) {
                Hero.addXp(100);
                Hero.addMoney(5000);
                cheatMessageIndex = 0;
                cheatMessageVisible = true;
                cheatMessageTimer = 0;
                moneyCheatPending = false;
            }
            if (cheatMessageVisible && (screen == 2 || screen == 15 || screen == 16)) {
                cheatMessageTimer += frameTicks;
                if (cheatMessageTimer >= 2000) {
                    cheatMessageVisible = false;
                }
            }
        }

        // Overlay screens 25 to 30 keep world sprites animating beneath them; screen 2 updates
        // them further down with offline time included.
        switch (screen) {
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                gameWorld.updateSprites(frameTicks);
                break;
        }

        switch (screen) {
            case 2: // Main game tick
                // Pending requests are served one per frame in this order: menu, shop, training,
                // level-up, item message; each returns at once.
                if (pendingMenuScreen) {
                    pendingMenuScreen = false;
                    setNextScreen(52);
                    return 0;
                }
                if (pendingBuildShop) {
                    pendingBuildShop = false;
                    setNextScreen(51);
                    return 0;
                }
                if (pendingTrainingScreen) {
                    pendingTrainingScreen = false;
                    setNextScreen(53);
                    return 0;
                }
                if (pendingLevelUp) {
                    pendingLevelUp = false;
                    setNextScreen(54);
                    return 0;
                }

                if (pendingItem) {
                    pendingItem = false;
                    showStatusMessage(UiLayout.getText(210));
                    return 0;
                }

                if (Camera.enabled) {
                    Camera.tick(frameTicks);
                }
                // time passed while the game was saved is applied once
                if (offlineTicks > -1) {
                    // Offline time replaces this single frame's ticks, so an hour away advances
                    // the world, buffs and GameFlow by 3600000 ms at once; the camera has already
                    // ticked with the normal value.
                    frameTicks = offlineTicks;
                    offlineTicks = -1;
                }

                gameWorld.updateSprites(frameTicks);
                BuffManager.tickPrototypes(frameTicks);

                // GameFlow result codes: 9 turns drawing on, 4 shows the UI and bar, 1, 2, 3 and 5
                // return to main, and 19 runs command 19. Tutorial hears every non-zero code; 3
                // and 4 reset the shop, and 7 and 8 reset training.
                int result = GameFlow.updateState(frameTicks);
                if (result != 0) {
                    if (result == 9) {
                        setDrawEnabled(true);
                    } else if (result == 4) {
                        UiLayout.setVisible(true);
                        UiLayout.setBarShown(true);
                    } else if (result == 1 || result == 3 || result == 5) {
                        returnToMain();
                    } else if (result == 2) {
                        returnToMain();
                    } else if (result == 19) {
                        handleCommand(19);
                    }
                    Tutorial.onTransitionKey(result);
                    if (result == 3 || result == 4) {
                        UiLayout.resetShop();
                    } else if ((result == 8 || result == 7)) {
                        UiLayout.confirmPressed = false;
                        UiLayout.cancelPressed = false;
                        GameFlow.handleCommand(-1);
                        UiLayout.resetTraining();
                    }
                }

                InterfaceController.tickBoxImages(frameTicks);
                effects.tick(frameTicks);
                if (UiLayout.isMarkerShown()) {
                    UiLayout.tickMarker(frameTicks);
                }
                UiLayout.updateSelection(frameTicks);
                Tutorial.update(frameTicks);
                break;

            // Screen 3 returns 1 to the caller and queues a switch back to screen 2; screen 16
            // below does the same with code 2.
            case 3:
                setNextScreen(2);
                return 1;

            case 15:
                GameFlow.noop();
                GameFlow.handleCommand(-1);
                setNextScreen(2);
                break;

            case 16:
                setNextScreen(2);
                return 2;

            case 26:
                BuffManager.tickPrototypes(frameTicks);
                effects.tick(frameTicks);
                MissionManager.update(frameTicks);
                break;

            case 27:
                UiLayout.tickLevelPanel(frameTicks);
                break;

            case 28:
                TrainingScreen.update(frameTicks);
                Tutorial.update(frameTicks);
                break;

            case 29:
                ShopScreen.animate(frameTicks);
                Tutorial.update(frameTicks);
                break;

            case 30:
                MenuScreen.onTick(frameTicks);
                break;

            // The loading screens call their prepare step each frame and open the real screen once
            // ready. They return before the common per-frame work, and screen 51 ends the stats
            // load begun in changeScreen.
            case 51:
                UiLayout.prepareShop();
                if (ShopScreen.isReady() && ShopScreen.getFrameCount() >= ShopScreen.getStartTick()) {
                    GameData.endStatsLoad();
                    openBuildShop();
                }
                return 0;

            case 52:
                UiLayout.openMenu(gameWorld);
                if (MenuScreen.isReady()) {
                    openMenuScreen();
                }
                return 0;

            case 53:
                UiLayout.prepareTraining();
                if (TrainingScreen.isReady()) {
                    openTrainingScreen();
                }
                return 0;
            case 54:
                UiLayout.prepareLevelPanel(false);
                if (UiLayout.isLevelPanelReady()) {
                    openLevelUp();
                }
                return 0;
        }
        return 0;
    }

    /**
     * The marker shows exactly when MissionManager has an unclaimed reward.
     */
    public static void refreshBackdrop() {
        UiLayout.setMarkerShown(MissionManager.hasUnclaimedReward());
    }

    /**
     * The bar is hidden only when all five flags are false; otherwise nothing changes.
     */
    public static void clearIfIdle(boolean one, boolean two, boolean three, boolean four, boolean five) {
        if (!one && !two && !three && !four && !five) {
            UiLayout.setBarShown(false);
        }
    }

    /**
     * Leaves any mode and returns GameFlow to command 0. The main UI is shown only after the
     * tutorial, and the camera and soft keys are re-enabled.
     */
    private void returnToMain() {
        if (Tutorial.isFinished()) {
            UiLayout.setVisible(true);
        }
        UiLayout.setBarShown(false);
        menuActive = false;
        Camera.checkOverSign();
        GameFlow.handleCommand(0);
        UiLayout.confirmPressed = false;
        Camera.enabled = true;
        refreshRequested = true;
    }

    public static void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
    }

    public static boolean isDrawEnabled() {
        return drawEnabled;
    }

    public void paint(GameCanvas canvas) {
        Graphics gc = canvas.getGraphics();
        switch (screen) {
            case 2:
            case 15:
            case 16:
                // When the backdrop covers the screen, the world is not rendered and the HUD
                // overlay gets true, which paints nothing outside screen 29.
                if (fillBackdrop(gc)) {
                    GameFlow.drawHud(canvas);
                    paintOverlay(canvas, true);
                    GameFlow.drawOverlay(canvas);
                } else {
                    gameWorld.render(canvas, true);
                    GameFlow.drawHud(canvas);
                    paintOverlay(canvas, false);
                    GameFlow.drawOverlay(canvas);
                }

                Tutorial.handleInput(canvas);
                effects.render(canvas);

                if (dialog != null) {
                    // Width and height are passed twice because the frame fills exactly the
                    // dialog's own area.
                    drawFrame(
                            gc,
                            dialogX,
                            dialogY,
                            dialog.getWidth(),
                            dialog.getHeight(),
                            dialog.getWidth(),
                            dialog.getHeight());
                    dialog.drawFrame(gc, dialogX, dialogY);
                }
                // The first paint after the camera is enabled without being initialised only
                // initialises it; drawing starts on the next paint.
                if (Camera.enabled) {
                    if (!Camera.isInitialized()) {
                        Camera.init(gameWorld.getCamera());
                    } else {
                        Camera.paint(gc);
                    }
                }
                if (cheatMessageVisible) {
                    String message = null;
                    switch (cheatMessageIndex) {
                        case 0: // money cheat
                            message = moneyCheatMessage;
                            break;
                        case 1: // time cheat on
                            message = timeCheatMessage;
                            break;
                        case 2: // time cheat off
                            message = timeCheatOffMessage;
                            break;
                    }
                    if (message != null) {
                        // Left-aligned at x 0 with anchor 20, which is Graphics.TOP |
                        // Graphics.LEFT, and placed one line above the middle of the soft-key
                        // band; a height of 320, soft keys 40 high and a 14-pixel line give y =
                        // 286.
                        DCmDollars.getSubLabel().drawString(gc, message, 0,
                                Assets.getScreenHeight() - Assets.getSoftKeyHeight() / 2 - DCmDollars.getSubLabel().getLineHeight(), 20);
                    }
                }
                break;

            case 25:
                fillBackdrop(gc);
                break;

            case 26:
                fillBackdrop(gc);
                MissionManager.paint(canvas);
                if (dialog != null) {
                    drawFrame(gc, dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), dialog.getWidth(), dialog.getHeight());
                    dialog.drawFrame(gc, dialogX, dialogY);
                }
                break;

            case 27:
                UiLayout.paintLevelPanel(gc);
                break;

            case 28:
                fillBackdrop(gc);
                TrainingScreen.paint(canvas);
                Tutorial.handleInput(canvas);
                if (dialog != null) {
                    drawFrame(gc, dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), dialog.getWidth(), dialog.getHeight());
                    dialog.drawFrame(gc, dialogX, dialogY);
                }
                break;

            case 29:
                fillBackdrop(gc);
                ShopScreen.paint(canvas);
                paintOverlay(canvas, true);
                Tutorial.handleInput(canvas);
                if (dialog != null) {
                    drawFrame(gc, dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), dialog.getWidth(), dialog.getHeight());
                    dialog.drawFrame(gc, dialogX, dialogY);
                }
                break;

            case 30:
                fillBackdrop(gc);
                MenuScreen.paint(canvas);
                break;

            case 41:
            case 42:
            case 43:
            case 44:
                // Screens 41 to 44 map to text resources 27, 28, 8 and 9, and return without the
                // rotation and scale reset at the end.
                int resId = 0;
                switch (screen) {
                    case 41:
                        resId = 27;
                        break;
                    case 42:
                        resId = 28;
                        break;
                    case 43:
                        resId = 8;
                        break;
                    case 44:
                        resId = 9;
                        break;
                }
                Settings.paintMessageScreen(gc, resId);
                if (dialog != null) {
                    drawFrame(gc, dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), dialog.getWidth(), dialog.getHeight());
                    dialog.drawFrame(gc, dialogX, dialogY);
                }
                return;

            case 51:
                // Progress is clamped to its maximum and shown as a whole percent: 30 of 40 gives
                // 75. The three cases below do the same with their own counters.
                int current = ShopScreen.getFrameCount();
                int max = ShopScreen.getStartTick();
                if (current > max) {
                    current = max;
                }
                int percent = (100 * current) / max;
                ui.paint(gc, percent);
                break;
            case 52:
                current = MenuScreen.getFrames();
                max = MenuScreen.getMenuIndex();
                if (current > max) {
                    current = max;
                }
                percent = (100 * current) / max;
                ui.paint(gc, percent);
                break;
            case 53:
                current = TrainingScreen.getTickCount();
                max = TrainingScreen.getCountdown();
                if (current > max) {
                    current = max;
                }
                percent = (100 * current) / max;
                ui.paint(gc, percent);
                break;
            case 54:
                current = UiLayout.getLevelPanelStep();
                max = UiLayout.getLevelPanelSteps();
                if (current > max) {
                    current = max;
                }
                percent = (100 * current) / max;
                ui.paint(gc, percent);
                break;
        }
        // Every other screen ends with the canvas rotation and scale put back to these values.
        Assets.getCanvas().setRotation(0);
        Assets.getCanvas().setScale(1024, 1024);
    }

    /**
     * Returns whether the screen was filled, which tells paint to skip world rendering. Overlay
     * screens 25, 26, 28, 29 and 30 are always filled; 2, 15 and 16 only in GameFlow states 8, 16
     * and 17.
     */
    private boolean fillBackdrop(Graphics gc) {
        boolean fill = false;

        if (screen == 26 || screen == 25
                || screen == 28 || screen == 29 || screen == 30) {
            fill = true;
        } else if (screen == 2 || screen == 16
                || screen == 15) {
            switch (GameFlow.getState()) {
                case 8:
                case 16:
                case 17:
                    fill = true;
                    break;
            }
        }

        if (fill) {
            gc.setColor(10667237);
            gc.fillRect(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
        }
        return fill;
    }

    /**
     * With overlay true, only the shop screen after the tutorial gets a HUD, side-mounted in
     * landscape. With overlay false, the main HUD, the reward header and the action bar with its
     * cells are drawn as their flags allow.
     */
    private void paintOverlay(GameCanvas canvas, boolean overlay) {
        if (overlay && Tutorial.isFinished()
                && screen == 29) {
            if (isLandscape()) {
                UiLayout.paintHudSide(canvas);
            } else {
                UiLayout.paintHud(canvas);
            }
        } else if (!overlay) {
            if (Tutorial.isFinished()) {
                UiLayout.paintHud(canvas);
            }
            if (UiLayout.isMarkerShown()) {
                UiLayout.paintHeader(canvas.getGraphics());
            }
            if (UiLayout.isBarShown()) {
                UiLayout.paintActions(canvas);
                UiLayout.paintCell(canvas, selectedIndex);
                if (!Tutorial.isFinished()) {
                    UiLayout.paintCellsExcept(canvas, selectedIndex);
                }
            }
        }
    }

    /**
     * Only queues input for update: type 3 stores the key and a type-0 value of 53 raises
     * actionPending. Menu navigation, dialog row moves, camera keys and cheat flags are applied
     * directly.
     */
    public void handleKey(int key, int type, int value) {
        if (type == 3) {
            pendingKey = key;
        }

        // action
        if (type == 0 && value == 53) {
            actionPending = true;
        }

        switch (screen) {
            case 2:
                if (menuActive) {
                    if (type == 0) {
                        if (value == 52) {
                            if (Tutorial.isFinished()) {
                                // Menu selection wraps over five entries, 0 to 4, and only after
                                // the tutorial; pressing up at 0 gives 4.
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = 4;
                                }
                            }
                        } else if (value == 54 && Tutorial.isFinished()) {
                            selectedIndex++;
                            if (selectedIndex > 4) {
                                selectedIndex = 0;
                            }
                        }
                    }
                } else {
                    UiLayout.handleKeyFlags(key, type, value);
                    Tutorial.onKeyEvent(key, type, value);
                    // An open dialog takes the key and stops GameFlow, the camera and the menu
                    // keys from seeing it.
                    if (dialog != null) {
                        dialog.setRow(key, type);
                        return;
                    }
                    GameFlow.onKeyEvent(key, type, value);
                    if (Camera.enabled) {
                        Camera.onKey(key, type, value);
                    }
                    if (skipNextClick) {
                        skipNextClick = false;
                        if (type == 0 && value == 53) {
                            return;
                        }
                    }

                    // Key 9 queues screen 16; keys 119, 49 and 44 open the menu unless GameFlow or
                    // Tutorial is in one of the listed states; key 47 cancels GameFlow modes 4, 3
                    // and 5 with commands 13, 15 and 17 and closes the menu with tutorial
                    // rollback.
                    if ((type == 3 || key == 119 || key == 49) && !menuActive) {
                        if (key == 9) {
                            setNextScreen(16);
                        } else if (key == 119 || key == 49 || key == 44) {
                            if (GameFlow.getState() != 4 && GameFlow.getState() != 3 && GameFlow.getState() != 5
                                    && GameFlow.getState() != 10 && GameFlow.getState() != 6
                                    && GameFlow.getState() != 9 && GameFlow.getState() != 13
                                    && GameFlow.getState() != 2 && Tutorial.getState() != 16
                                    && Tutorial.getState() != 19 && Tutorial.getState() != 27) {
                                pointerWasDown = true;
                                Camera.stopMove();
                                enterMenu();
                            }
                        } else if (key == 47) {
                            pointerWasDown = false;
                            if (GameFlow.getState() == 4) {
                                Camera.enabled = false;
                                handleCommand(13);
                                GameFlow.handleCommand(13);
                                GameFlow.state = 0;
                                exitMenu(true);
                                Camera.checkOverSign();
                            } else if (GameFlow.getState() == 3) {
                                Camera.enabled = false;
                                handleCommand(15);
                                GameFlow.handleCommand(15);
                                GameFlow.state = 0;
                                exitMenu(true);
                                Camera.checkOverSign();
                            } else if (GameFlow.getState() == 5) {
                                Camera.enabled = false;
                                handleCommand(17);
                                GameFlow.handleCommand(17);
                                GameFlow.state = 0;
                                exitMenu(true);
                                Camera.checkOverSign();
                            }
                        }
                    }
                }

                // Cheat keys only raise flags; update applies them when cheats are enabled.
                if (type == 0 && Settings.cheatsEnabled()) {
                    switch (key) {
                        case 35:
                            moneyCheatPending = true;
                            break;
                        case 42:
                            cheatTriggered = true;
                            break;
                    }
                }
                break;

            case 26:
                if (dialog != null) {
                    dialog.setRow(key, type);
                    return;
                }
                MissionManager.press_key(key, type, value);
                break;

            case 28:
                TrainingScreen.handleKey(key, type, value);
                break;

            case 29:
                ShopScreen.onKeyEvent(key, type, value);
                break;

            case 41:
            case 42:
                if (dialog != null) {
                    dialog.setRow(key, type);
                }
                break;
        }
    }

    // menu mode
    public void handleMenuKey(int key, int type, int value, FrameData menu) {
        if (type == 3) {
            pendingKey = key;
        }

        if (type == 0 && value == 53 && menu.getPosition() == 0) {
            actionPending = true;
        } else {
            actionPending = false;
        }

        switch (screen) {
            case 43:
            case 44:
                if (dialog != null) {
                    dialog.setRow(key, type);
                }
                break;
        }
    }

    /**
     * If loading had not finished, everything is reset and paused is set, so loading starts over.
     * Otherwise layouts are rebuilt for a possibly changed screen size, including the mission
     * dialog on screen 26.
     */
    public void restoreGame() {
        if (!started) {
            resetGame();
            paused = true;
            return;
        }
        updateLandscape();
        gameWorld.onViewportChanged();
        UiLayout.resetAll();
        if (!Tutorial.isFinished()) {
            Tutorial.onCommand(Tutorial.getState());
        }
        if (screen == 26) {
            layoutDialog(MissionManager.get_FrameData());
        }
        layoutDialog(dialog);
        paused = false;
    }

    /**
     * After the tutorial, this returns to a plain main screen, with the camera on only when no
     * dialog is open. During it, an advance that succeeds forces screen 2 and closes the menu, and
     * a second tryAdvance(false) follows.
     */
    public void resetForMenu() {
        resetInput();
        messagePending = false;
        EffectPool.getInstance().clear();
        if (Tutorial.isFinished()) {
            resetState(true);
            if (dialog == null) {
                Camera.enabled = true;
            }
            refreshBackdrop();
        } else {
            if (Tutorial.tryAdvance(true)) {
                enterMainScreen();
                resetState(false);
                clearIfIdle(false, false, false, false, false);
            }
            Tutorial.tryAdvance(false);
        }
    }

    /**
     * Stops GameFlow's current action, then closes the menu, rolling tutorial state back if
     * keepMenu is true.
     */
    private static void resetState(boolean keepMenu) {
        GameFlow.noop();
        GameFlow.handleCommand(-1);
        exitMenu(keepMenu);
    }

    /**
     * dialogType is set before createDialog reads it. The switch to screen 41 is queued, while the
     * dialog exists at once, so the frame before the switch draws it on the current screen.
     */
    public void showSaveDialog(boolean full) {
        setNextScreen(41);
        dialogType = 0;
        String title = TextStore.getText(39);
        String text = null;
        String footer = TextStore.getText(24);
        if (full) {
            text = TextStore.getText(19);
        } else {
            text = TextStore.getText(18);
        }
        createDialog(title, text, footer, false, false);
    }

    /**
     * dialogType 1 gives mode 1 and the larger layout; update turns the answer into return code 22
     * or 23.
     */
    public void showQuitDialog() {
        setNextScreen(43);
        dialogType = 1;
        createDialog(TextStore.getText(22), TextStore.getText(37), null, false, false);
    }

    /**
     * Same layout as the quit dialog; update turns confirm into 15 and cancel into 16.
     */
    public void showDeleteDialog() {
        setNextScreen(44);
        dialogType = 1;
        createDialog(TextStore.getText(22), TextStore.getText(17), null, false, false);
    }

    public void showIntroDialog() {
        setNextScreen(42);
        dialogType = 0;
        showStartDialog();
    }

    /**
     * Re-enters the current screen through its loading screen after a pause. A tutorial state of 0
     * is treated as 2.
     */
    public void resumeScreen() {
        if (gameWorld != null) {
            if (!Tutorial.isFinished()) {
                UiLayout.setVisible(false);
                byte state = Tutorial.getState();
                if (state == 0) {
                    state = 2;
                }
                Tutorial.setState(state, false);
            }
            setNextScreenForCurrent();
            requestRedraw();
        }
    }

    /**
     * Screens with heavy content go back through their loading screen (27→54, 28→53, 29→51,
     * 30→52); the message screens go to 15, which update turns back into 2.
     */
    public void setNextScreenForCurrent() {
        switch (screen) {
            case 2:
                GameFlow.onMenuClose();
                break;
            case 26:
                MissionManager.updateBtns();
                openSummary();
                break;
            case 27:
                setNextScreen(54);
                break;
            case 28:
                setNextScreen(53);
                break;
            case 29:
                setNextScreen(51);
                break;
            case 30:
                setNextScreen(52);
                break;
            case 41:
            case 42:
            case 43:
            case 44:
                setNextScreen(15);
                break;
        }
    }

    /**
     * Discards queued input so keys pressed on the previous screen do not reach the new one.
     */
    private void resetInput() {
        pendingKey = -1;
        actionPending = false;
    }

    /**
     * Any open dialog is closed and the border animations restart. The camera is disabled and
     * actionPending cleared even when returnDialog is true. In that case the new box is laid out
     * and returned for the caller to own; otherwise it becomes the shown dialog and null is
     * returned.
     */
    public static FrameData createDialog(String title, String body, String footer, boolean withIcon, boolean returnDialog) {
        actionPending = false;
        Camera.enabled = false;
        closeDialog();
        resetFrames();

        FrameData box = new FrameData();
        // A footer adds a second row, so the box is built with 1 or 2 items.
        int buttons = 1; // ok button
        if (footer != null) {
            buttons++;
        }
        int slot = 0;
        int mode;
        if (dialogType == 0) {
            mode = 0;
        } else if (dialogType == 1) {
            mode = 1;
        } else if (withIcon) {
            mode = 2;
        } else {
            mode = 3;
        }
        box.drawAt(1, buttons, mode);
        box.setStyle(2);
        box.setAutoClose(false);
        if (title != null) {
            box.drawText(title, (Image) null, 1);
        }

        Sprite icon = null;
        if (withIcon) {
            icon = new Sprite();
            UiLayout.getSprite(131264).copyTo(icon);
        }

        box.setItem(0, 1, body, icon, 0);
        if (footer != null) {
            box.setItem(1, 1, footer, (Sprite) null, 0);
        }

        layoutDialog(box);

        if (returnDialog) {
            return box;
        }

        dialog = box;
        return null;
    }

    /**
     * Width and height are fractions of the screen set by dialogType, minus the border on both
     * sides. The height shrinks to what the content measures, capped at the available space.
     * Portrait 240 by 320 with 40-pixel soft keys and type 3 gives inner 192 by 168; with
     * borderWidth 8, content is 176 wide at x = 32.
     */
    private static void layoutDialog(FrameData box) {
        if (box == null) {
            return;
        }

        box.relayout();
        int screenWidth = Assets.getScreenWidth();
        int availableHeight = Assets.getScreenHeight() - Assets.getSoftKeyHeight();

        int innerWidth = 0;
        int innerHeight = 0;
        switch (dialogType) {
            case 0:
            case 1:
                innerWidth = (Assets.getScreenWidth() * 29) / 30;
                innerHeight = (availableHeight * 9) / 10;
                break;
            case 2:
                innerWidth = (Assets.getScreenWidth() * 9) / 10;
                innerHeight = (availableHeight * 8) / 10;
                break;
            case 3:
                innerWidth = (Assets.getScreenWidth() * 8) / 10;
                if (isLandscape()) {
                    innerHeight = (availableHeight * 8) / 10;
                } else {
                    innerHeight = (availableHeight * 6) / 10;
                }
                break;
        }

        int contentWidth = innerWidth - 2 * borderWidth;
        int contentHeight = innerHeight - 2 * borderHeight;
        dialogX = (screenWidth >> 1) - (contentWidth >> 1);

        int fitted = box.measureHeight(contentWidth, contentHeight);
        if (fitted > contentHeight) {
            fitted = contentHeight;
        }

        box.setSize(contentWidth, fitted);
        // The box is centred on the full screen height, not on the space above the soft keys.
        dialogY = (Assets.getScreenHeight() >> 1) - (fitted >> 1);
    }

    /**
     * 显示默认的引导对话框。
     *
     * 创建包含标题和四行说明文本的对话框，并居中放置。
     */
    public static void showStartDialog() {
        // Uses the same sizing as dialogTypes 0 and 1, inline, and skips relayout. It does not go
        // through createDialog, so the camera and actionPending are untouched.
        closeDialog();
        dialog = new FrameData();
        dialog.drawAt(1, 4, 0);
        dialog.setStyle(2);
        dialog.setAutoClose(false);
        dialog.drawText(TextStore.getText(38), (Image) null, 3); // 引导标题

        dialog.setItem(0, 1, TextStore.getText(175), (Sprite) null, 0); // 说明第 1 行
        dialog.setItem(1, 1, TextStore.getText(176), (Sprite) null, 0); // 说明第 2 行
        dialog.setItem(2, 1, TextStore.getText(177), (Sprite) null, 0); // 说明第 3 行
        dialog.setItem(3, 1, TextStore.getText(178), (Sprite) null, 0); // 说明第 4 行

        int screenWidth = Assets.getScreenWidth();
        int availableHeight = Assets.getScreenHeight() - Assets.getSoftKeyHeight();
        int innerWidth = (Assets.getScreenWidth() * 29) / 30;
        int innerHeight = (availableHeight * 9) / 10;
        int contentWidth = innerWidth - 2 * borderWidth;
        int contentHeight = innerHeight - 2 * borderHeight;
        dialogX = (screenWidth >> 1) - (contentWidth >> 1);

        int fitted = dialog.measureHeight(contentWidth, contentHeight);
        if (fitted > contentHeight) {
            fitted = contentHeight;
        }
        dialog.setSize(contentWidth, fitted);
        dialogY = (Assets.getScreenHeight() >> 1) - (fitted >> 1);
    }

    /**
     * 在指定位置绘制消息对话框边框。
     * 使用 9-slice 风格将 8 个方向的 Sprite 边框片段拼接，
     * 以适应任意尺寸的矩形区域。
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height,
                                int innerWidth, int innerHeight) {
        // The clip is saved because each edge is drawn under its own clip and the corners need the
        // original one.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        FrameData.fillGradient(g, x, y, innerWidth, innerHeight, 773349, 7770795, 2);
        if (frameParts != null) {
            int hasTop = 0;
            int hasBottom = 0;
            int hasLeft = 0;
            int hasRight = 0;
            int leftCornerW = frameParts[4].getRightBound(); // 左上角片段右边界
            int leftCornerH = frameParts[4].getBottomBound(); // 左上角片段下边界
            int topTileW = frameParts[0].getRightBound(); // 上边片段右边界
            int topTileH = frameParts[0].getBottomBound(); // 上边片段下边界
            // Each edge is clipped to the span between its corners, so repeated tiles do not
            // overdraw them. Tiles repeat every getRightBound pixels, so a 200-pixel side with
            // 16-pixel tiles draws 13 tiles, at 0 through 192.
            g.setClip(x + (leftCornerW - frameParts[4].getLeftBound()),
                    y - frameParts[0].getTopBound(),
                    innerWidth - 2 * (leftCornerW - frameParts[4].getLeftBound()),
                    topTileH);
            for (int px = 0; px < innerWidth; px += topTileW) {
                hasTop = 1;
                frameParts[0].drawAt(x + px, y);
            }

            int rightTileW = frameParts[3].getRightBound();
            int rightTileH = frameParts[3].getBottomBound();
            g.setClip(x + innerWidth - frameParts[3].getLeftBound(),
                    y + (leftCornerH - frameParts[5].getTopBound()),
                    rightTileW,
                    innerHeight - 2 * (leftCornerH - frameParts[5].getTopBound()));
            for (int px = 0; px < innerHeight; px += rightTileH) {
                hasRight = 1;
                frameParts[3].drawAt(x + innerWidth, y + px);
            }

            int bottomCornerW = frameParts[7].getRightBound();
            int bottomCornerH = frameParts[7].getBottomBound();
            int bottomTileW = frameParts[1].getRightBound();
            int bottomTileH = frameParts[1].getBottomBound();
            g.setClip(x + (bottomCornerW - frameParts[4].getLeftBound()),
                    y + innerHeight,
                    innerWidth - 2 * (bottomCornerW - frameParts[4].getLeftBound()),
                    bottomTileH);
            for (int px = 0; px < innerWidth; px += bottomTileW) {
                hasBottom = 1;
                frameParts[1].paint(g, x + px, y + innerHeight);
            }

            // The left edge takes its vertical inset from the top-left corner's bounds.
            frameParts[4].getRightBound();
            int leftBottomCornerBottom = frameParts[4].getBottomBound();
            int leftTileW = frameParts[2].getRightBound();
            int leftTileH = frameParts[2].getBottomBound();
            g.setClip(x - frameParts[2].getLeftBound(),
                    y + (leftBottomCornerBottom - frameParts[4].getTopBound()),
                    leftTileW,
                    innerHeight - 2 * (leftBottomCornerBottom - frameParts[4].getTopBound()));
            for (int px = 0; px < innerHeight; px += leftTileH) {
                hasLeft = 1;
                frameParts[2].drawAt(x, y + px);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Corners are drawn only if at least one edge loop ran, which needs a positive inner
            // width or height.
            if (hasTop != 0 || hasBottom != 0 || hasLeft != 0 || hasRight != 0) {
                frameParts[4].drawAt(x, y); // top-left
                frameParts[5].drawAt(x + innerWidth, y); // top-right
                frameParts[7].drawAt(x + innerWidth, y + innerHeight); // bottom-right
                frameParts[6].drawAt(x, y + innerHeight); // bottom-left
            }
        }
        else {
            // Without sprites, two nested rectangles one pixel apart stand in for the frame.
            g.setColor(3818641);
            g.drawRect(x - 2, y - 2, width + 3, height + 3);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
        }
    }

    /**
     * 更新所有对话框边框 Sprite 帧
     */
    private void updateFrames(int frameTicks) {
        // Runs only while a dialog is open, ticked from update.
        for (int index = 0; index < frameParts.length; index++) {
            if (frameParts[index] != null) {
                frameParts[index].advance(frameTicks);
            }
        }
    }

    /**
     * Restarts every border sprite's animation from the first frame before a new dialog appears.
     */
    private static void resetFrames() {
        if (frameParts != null) {
            for (int index = 0; index < frameParts.length; index++) {
                if (frameParts[index] != null) {
                    frameParts[index].play(0, -1, false);
                }
            }
        }
    }

    /**
     * Disposes the box before dropping it; safe to call with no dialog open.
     */
    public static void closeDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }


    /**
     * Lets other code relayout the open dialog after its contents change, without moving or
     * resizing it.
     */
    public static void updateDialog() {
        if (dialog != null) {
            dialog.relayout();
        }
    }

    /**
     * update shows text 210 as a status message the next time screen 2 ticks with no
     * higher-priority request pending.
     */
    public static void setPendingItem() {
        pendingItem = true;
    }

    /**
     * Closes the status box without running the return-to-main logic that update does.
     */
    public static void clearPendingMessage() {
        closeDialog();
        messagePending = false;
    }

    public static boolean isMenuActive() {
        return menuActive;
    }

    /**
     * With resetMenu, tutorial steps entered through the menu fall back to the step that opened
     * it: 7→6, 11→9, 14→13, 25→22. These are the states for which enterMenu preselects an entry.
     */
    public static void exitMenu(boolean resetMenu) {
        if (Tutorial.isFinished()) {
            Camera.enabled = true;
        }
        menuActive = false;
        UiLayout.setBarShown(false);
        if (Tutorial.isFinished()) {
            UiLayout.setVisible(true);
        } else {
            UiLayout.setVisible(false);
        }
        if (!Tutorial.isFinished() && resetMenu) {
            switch (Tutorial.getState()) {
                case 7:
                    Tutorial.setState((byte) 6, true);
                    break;
                case 11:
                    Tutorial.setState((byte) 9, true);
                    break;
                case 14:
                    Tutorial.setState((byte) 13, true);
                    break;
                case 25:
                    Tutorial.setState((byte) 22, true);
                    break;
            }
        }
        refreshRequested = true;
    }

    /**
     * After the tutorial, the selection starts at entry 0; during it, the entry is chosen so that
     * the step the tutorial expects is highlighted.
     */
    private void enterMenu() {
        Camera.stopMove();
        GameFlow.clearSelection();
        UiLayout.setBarShown(true);
        if (Tutorial.isFinished()) {
            UiLayout.setVisible(true);
        } else {
            UiLayout.setVisible(false);
        }

        if (Tutorial.isFinished()) {
            selectedIndex = 0;
        } else {
            switch (Tutorial.getState()) {
                case 6:
                    selectedIndex = 1;
                    break;
                case 9:
                    selectedIndex = 0;
                    break;
                case 13:
                    selectedIndex = 2;
                    break;
                case 22:
                    selectedIndex = 0;
                    break;
            }
        }
        Camera.enabled = false;
        menuActive = true;
        refreshRequested = true;
    }

    /**
     * The menu is marked closed before GameFlow acts, so anything GameFlow queues sees the menu
     * inactive.
     */
    private void leaveMenu() {
        menuActive = false;
        GameFlow.onMenuAction(this, selectedIndex);
    }

    /**
     * Rebuilds soft keys from scratch for the current screen. In the default branch the priority
     * is: a pending status message, then tutorial state 1 hiding everything, then the open menu,
     * then tutorial-specific keys, and finally keys chosen by GameFlow's state on screen 2.
     */
    public static void setupSoftKeys() {
        Assets.clearSoftKeys();
        switch (screen) {
            case 25:
                Assets.setSoftKey(0, 0);
                Assets.setSoftKey(5, 0);
                return;
            case 26:
                if (dialog != null) {
                    Assets.setSoftKey(1, 0);
                } else {
                    MissionManager.refreshSofts();
                }
                return;
            case 27:
                Assets.setSoftKey(1, 0);
                return;
            case 28:
                if (dialog != null) {
                    Assets.setSoftKey(1, 0);
                    return;
                }
                Assets.setSoftKey(0, 0);
                Assets.setSoftKey(5, 0);
                return;
            case 29:
                ShopScreen.refreshSoftKeys();
                return;
            case 30:
                Assets.setSoftKey(5, 0);
                return;
            case 41:
            case 42:
                Assets.setSoftKey(5, 0);
                return;
            case 43:
            case 44:
                Assets.setSoftKey(2, 0);
                Assets.setSoftKey(7, 0);
                return;
            default:
                // Of these checks, only 51 and 53 can differ here, since the other screens have
                // their own cases.
                if (screen != 41 && screen != 42 && screen != 43 && screen != 44
                        && screen != 51 && screen != 53 && screen != 27 && screen != 30 && messagePending) {
                    Assets.setSoftKey(1, 0);
                    return;
                }
                if (screen != 43 && screen != 44 && screen != 41 && screen != 42
                        && !Tutorial.isFinished() && Tutorial.getState() == 1) {
                    UiLayout.setVisible(false);
                    UiLayout.setBarShown(false);
                    menuActive = false;
                    Camera.enabled = false;
                    return;
                }
                if (menuActive) {
                    Assets.setSoftKey(0, 0);
                    Assets.setSoftKey(5, 0);
                    return;
                }
                UiLayout.setBarShown(false);
                if (Tutorial.isFinished()) {
                    UiLayout.setVisible(true);
                } else {
                    UiLayout.setVisible(false);
                }
                if (!Tutorial.isFinished() && (screen == 2 || screen == 29 || screen == 28)) {
                    byte state = Tutorial.getState();
                    switch (state) {
                        case 1:
                            return;
                        case 2:
                        case 3:
                        case 5:
                        case 8:
                        case 12:
                        case 15:
                        case 18:
                        case 21:
                        case 26:
                        case 28:
                        case 29:
                            Assets.setSoftKey(1, 0);
                            return;
                        case 4:
                        case 6:
                        case 7:
                        case 9:
                        case 13:
                        case 14:
                        case 16:
                        case 19:
                        case 22:
                        case 27:
                            // For these tutorial states, 4, 7 and 14 get key 22; 7 and 14 add key
                            // 47; 6, 9, 13 and 22 get key 44; 4, 6, 9, 13, 19, 22 and 27 also get
                            // key 9; state 16 depends on whether GameFlow is in state 6.
                            if (state != 4 && state != 7 && state != 14 && state != 25) {
                                if (state == 6 || state == 9 || state == 13 || state == 22) {
                                    Assets.setSoftKey(44, 1);
                                }
                            } else {
                                Assets.setSoftKey(22, 1);
                                if (state != 4) {
                                    if (state != 7 && state != 14) {
                                        Assets.setSoftKey(11, 3);
                                    } else {
                                        Assets.setSoftKey(47, 0);
                                    }
                                }
                            }
                            if (state == 4 || state == 6 || state == 9 || state == 13 || state == 19
                                    || state == 22 || state == 27) {
                                Assets.setSoftKey(9, 3);
                            }
                            if (state == 16) {
                                if (GameFlow.getState() == 6) {
                                    Assets.setSoftKey(2, 0);
                                    Assets.setSoftKey(7, 0);
                                } else {
                                    Assets.setSoftKey(9, 3);
                                }
                            }
                            return;
                        default:
                            break;
                    }
                }
                switch (screen) {
                    case 2:
                        // GameFlow modes 3, 4 and 5 show a confirm key and cancel 47. In mode 5 a
                        // changed selection switches to keys 2 and 7 and freezes the camera until
                        // answered.
                        if (GameFlow.getState() == 4 || GameFlow.getState() == 3 || GameFlow.getState() == 5) {
                            if (GameFlow.getState() == 5) {
                                if (SelectionController.selectionChanged) {
                                    Assets.setSoftKey(2, 0);
                                    Assets.setSoftKey(7, 0);
                                    Camera.enabled = false;
                                } else {
                                    Assets.setSoftKey(0, 0);
                                    Assets.setSoftKey(47, 0);
                                    Camera.enabled = true;
                                }
                            } else {
                                if (GameFlow.getState() == 4) {
                                    Assets.setSoftKey(20, 0);
                                } else {
                                    Assets.setSoftKey(22, 0);
                                }
                                Assets.setSoftKey(47, 0);
                            }
                        } else if (GameFlow.getState() == 10 || GameFlow.getState() == 6) {
                            Assets.setSoftKey(2, 0);
                            Assets.setSoftKey(7, 0);
                        } else if (GameFlow.getState() == 8 || GameFlow.getState() == 16 || GameFlow.getState() == 14) {
                            if (UiLayout.overlayShown) {
                                Assets.setSoftKey(42, 1);
                            } else {
                                Assets.setSoftKey(43, 1);
                            }
                            Assets.setSoftKey(5, 3);
                        } else if (GameFlow.getState() == 17) {
                            if (Hero.getLevel() >= 2) {
                                Assets.setSoftKey(42, 1);
                            }
                            Assets.setSoftKey(5, 0);
                        } else if (GameFlow.getState() == 2) {
                            Assets.setSoftKey(22, 0);
                            Assets.setSoftKey(11, 0);
                        } else if (GameFlow.getState() == 9) {
                            Assets.setSoftKey(20, 1);
                            Assets.setSoftKey(5, 3);
                        } else if (TouchController.pendingAction == -1) {
                            if (GameFlow.getState() == 0) {
                                Assets.setSoftKey(44, 1);
                                Assets.setSoftKey(9, 3);
                            }
                        } else if (TouchController.pendingAction == 1) {
                            if (Tutorial.isFinished()) {
                                Assets.setSoftKey(41, 1);
                                Assets.setSoftKey(7, 3);
                            } else {
                                Assets.setSoftKey(5, 3);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Action 14 updates at most one rent mission, the first type matched; the rent bonus must
     * reach the mission cost times 100, so a cost of 5 needs 500. Action 1001 pays income times
     * glow and resets glow; income 20 and glow 3 pay 60.
     */
    public void onAction(int action, Actor actor) {
        switch (action) {
            case 12:
                Hero.setActive(false);
                break;
            case 13:
                Hero.setActive(true);
                break;
            case 14:
                if ((actor.getObjectType() == 0) && (actor.getRentBonus() >= MissionManager.getCost(23) * 100)) {
                    MissionManager.updateProgress(23);
                } else {
                    if ((actor.getObjectType() == 1) && (actor.getRentBonus() >= MissionManager.getCost(24) * 100)) {
                        MissionManager.updateProgress(24);
                    } else {
                        if ((actor.getObjectType() == 2) && (actor.getRentBonus() >= MissionManager.getCost(25) * 100)) {
                            MissionManager.updateProgress(25);
                        } else {
                            if ((actor.getObjectType() == 15) && (actor.getRentBonus() >= MissionManager.getCost(27) * 100)) {
                                MissionManager.updateProgress(27);
                            } else {
                                if ((actor.getObjectType() == 10) && (actor.getRentBonus() >= MissionManager.getCost(26) * 100)) {
                                    MissionManager.updateProgress(26);
                                }
                            }
                        }
                    }
                }
                break;
            case 102:
                pendingUpdate = true;
                break;
            case 1000:
                Hero.addMoney(TrainingScreen.getLevelIncome(actor));
                Hero.addXp(TrainingScreen.getLevelXp(actor));
                break;
            case 1001:
                Hero.addMoney(actor.getIncome() * actor.getGlow());
                actor.setGlow(0);
                break;
            case 1002:
                setPendingLevelUp(true);
                break;
            case 1003:
                UiLayout.setVisible(false);
                UiLayout.setBarShown(false);
                break;
            case 1004:
                UiLayout.setVisible(true);
                break;
        }
    }

    public static void setSleeping(boolean sleepingValue) {
        sleeping = sleepingValue;
    }

    /**
     * Splits the 64-bit millisecond time into high and low ints written in that order, then
     * appends mission and tutorial state.
     */
    public SerialStream writeTimestamp(SerialStream data) {
        long time = System.currentTimeMillis();
        int high = (int) ((time >> 32) & 0xffffffffL);
        int low = (int) (time & 0xffffffffL);
        data.writeInt(high);
        data.writeInt(low);
        return Tutorial.writeState(MissionManager.save(data));
    }

    public SerialStream readTimestamp(SerialStream data) throws EOFException {
        if (data != null) {
            // Each int is masked to 32 unsigned bits before combining; without the mask, a
            // negative low word would sign-extend and set all the high bits.
            long stamp = ((data.readInt() & 0xffffffffL) << 32) | (data.readInt() & 0xffffffffL);
            // Clamped like the frame delta: a clock moved back gives 0 and anything above
            // 1209600000 ms is capped. The result waits in offlineTicks for the first screen-2
            // tick.
            long elapsed = System.currentTimeMillis() - stamp;
            if (elapsed < 0L) {
                offlineTicks = 0;
            } else if (elapsed > 1209600000L) {
                offlineTicks = 1209600000;
            } else {
                offlineTicks = (int) elapsed;
            }
            data = Tutorial.readState(MissionManager.load(data));
        }
        return data;
    }

    /**
     * 重置英雄数据。
     */
    public void flushCache() {
        // Only the hero is reset here; the world and loading state are left as they are.
        Hero.reset();
    }

    /**
     * Returns loading to before phase 0. cachedStepCount, worldStep, baseStep, finalStep and
     * saveStep are kept, so the next load reuses the earlier count, while saveDone is cleared so
     * saveStep is assigned again.
     */
    public static void resetGame() {
        gameWorld = null;
        saveDone = false;
        started = false;
        paused = false;
        phase = -1;
        cityMapStep = 0;
        frameStep = 0;
        cueStep = 0;
        Hero.reset();
        Tutorial.reset();
        GameFlow.reset();
        CityMap.reset();
        MapLoader.resetAllCounters();
        TrainingScreen.resetSelectedIndex();
        ShopScreen.clearSelections();
        MissionManager.reset();
        UiLayout.resetFlags();
        screen = -1;
    }

    public void onIdle() {}

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 首次调用时重置静态数值，之后只标记为已初始化。
     */
    public static void initStatics() {
        // Values are reset only on the first call; later calls only set initialized again.
        if (firstInit) {
            speedX = speedY = speedZ = 0.0f;
            frameIndex = 1;
            frameCounter = 0;
            firstInit = false;
        }
        initialized = true;
    }

    /**
     * 仅查询设置，不执行其他操作。
     */
    public static void pollVibrate(int i) {
        if (Settings.vibrationEnabled()) {
        }
    }

    public static void beginPaint() {
    }
}
