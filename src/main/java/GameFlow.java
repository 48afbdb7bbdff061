/*
 * Runs the in-game tool modes as one static state machine. init builds the controllers one per
 * call, and the other methods call those controllers without null checks, so they need loading to
 * be finished. handleCommand turns a command into the shared state value. updateState, paint,
 * drawOverlay, drawHud, onPointerPressed and onKeyEvent then send work to whichever controller or
 * dialog handles that state; most of them fall back to the touch controller. When a payment fails,
 * the shortfall is recorded and command -103 shows a status message.
 */
import java.io.EOFException;

public class GameFlow
{
    private static MapLoader world;
    private static MapController mapController = null;
    private static BuildController buildController = null;
    private static TouchController touchController = null;
    private static SelectionController selectionController = null;
    private static ShopScreen shopScreen = null;
    private static SignBoard signBoard = null;
    private static HallPlacer hallPlacer = null;
    /**
     * While true, handleCommand will not re-enable the camera; a time-up or a dialog cancel in
     * updateState clears it.
     */
    public static boolean panelOpen;
    /**
     * The current mode set by handleCommand. Value 0 is the idle mode served by the touch
     * controller; other values route input and drawing as the switches below list.
     */
    public static int state = 0;
    /**
     * Percentages used by scaleSize and spawnEffect. They stay 0 until the last init call, so
     * every amount scales to 0 before then.
     */
    private static int plotSellPercent;
    private static int sellPercent;
    private static int timeout;
    /**
     * Amount missing after a failed purchase, computed as cost minus budget; command -109 sets it
     * to the plot price instead.
     */
    public static int shortfall;
    /**
     * Set only by the final init call; saveState writes nothing until it is true.
     */
    private static boolean loaded = false;
    /**
     * Cached buff jobs for ids 137 and 136, filled on first use by addBuff and cleared by reset.
     */
    private static Job moneyPopup;
    private static Job xpPopup;
    
    public static HallPlacer getHallPlacer() {
        return GameFlow.hallPlacer;
    }
    
    public static MapController getMapController() {
        return GameFlow.mapController;
    }
    
    /**
     * Drops every controller and counter, so the next init calls rebuild them starting with the
     * map controller; world is kept until the last init call replaces it.
     */
    public static void reset() {
        GameFlow.mapController = null;
        GameFlow.buildController = null;
        GameFlow.touchController = null;
        GameFlow.selectionController = null;
        GameFlow.signBoard = null;
        SignBoard.resetFlags();
        GameFlow.hallPlacer = null;
        GameFlow.loaded = false;
        GameFlow.state = 0;
        GameFlow.plotSellPercent = 0;
        GameFlow.sellPercent = 0;
        GameFlow.timeout = 0;
        GameFlow.shortfall = 0;
        GameFlow.moneyPopup = null;
        GameFlow.xpPopup = null;
    }
    
    public static boolean isStarted() {
        return GameFlow.loaded;
    }
    
    public static int getStepCount() {
        return 8;
    }
    
    // Creates one controller per call until all are loaded.
    public static void init(final MapLoader world) {
        // Each call does at most one unit of work and returns. With six controllers to build, the
        // seventh call finishes loading, and later calls return at once.
        if (GameFlow.loaded) {
            return;
        }
        if (GameFlow.mapController == null) {
            GameFlow.mapController = new MapController(world);
            return;
        }
        if (GameFlow.hallPlacer == null) {
            GameFlow.hallPlacer = new HallPlacer(world);
            return;
        }
        if (GameFlow.buildController == null) {
            GameFlow.buildController = new BuildController(world);
            return;
        }
        if (GameFlow.touchController == null) {
            GameFlow.touchController = new TouchController(world);
            return;
        }
        if (GameFlow.selectionController == null) {
            GameFlow.selectionController = new SelectionController(world);
            return;
        }
        if (GameFlow.signBoard == null) {
            GameFlow.signBoard = new SignBoard(world);
            return;
        }
        // On the final call it sets the sale percentages, the timeout and the build controller's
        // selected id (which getPlotPrice later returns), and only then marks loading done.
        GameFlow.plotSellPercent = 100;
        GameFlow.sellPercent = 80;
        GameFlow.timeout = 3600000;
        GameFlow.buildController.setSelectedId(1000);
        GameFlow.world = world;
        GameFlow.loaded = true;
    }
    
    /**
     * Every command first clears the selections and the confirm and OK flags, then picks the next
     * state in t. t stays 0 for any command not listed, such as -1 or -103. Commands 13, 15 and 17
     * leave the modes entered by 12, 14 and 16: when the state is 4, 3 or 5 respectively it
     * becomes 0, and otherwise the current state is kept. For example state 4 with command 13
     * gives 0, while state 3 with command 13 stays 3.
     */
    public static void handleCommand(final int cmd) {
        GameFlow.touchController.clearSelection();
        GameFlow.selectionController.reset();
        UiLayout.confirmPressed = false;
        UiLayout.okPressed = false;
        int t = 0;
        switch (cmd) {
            case -109: {
                GameFlow.shortfall = Hero.getPlotPrice();
                break;
            }
            case -108: {
                GameFlow.hallPlacer.prepare();
                t = 13;
                break;
            }
            case -105: {
                // Before the tutorial ends, command -105 stays in state 0 instead of entering
                // state 10.
                if (Tutorial.isFinished()) {
                    t = 10;
                }
                break;
            }
            case -104: {
                Camera.enabled = false;
                t = 9;
                break;
            }
            case -103: {
                Game.showStatusMessage(UiLayout.getText(242));
                break;
            }
            case -101: {
                // Selects the shop's chosen item on the map and centres the view on its camera
                // before entering state 2.
                GameFlow.mapController.selectUnit(ShopScreen.getSelectedItemId());
                final WorldCamera cursorPos = GameFlow.mapController.getSelected().getWorld().getCamera();
                GameFlow.mapController.centerView(cursorPos);
                t = 2;
                break;
            }
            case -100: {
                GameFlow.mapController.clearSelection();
                t = 6;
                Tutorial.onCancel();
                break;
            }
            case 12: {
                GameFlow.buildController.setMode(2);
                t = 4;
                break;
            }
            case 13: {
                if (GameFlow.state != 4) {
                    t = GameFlow.state;
                }
                break;
            }
            case 14: {
                GameFlow.buildController.setMode(1);
                t = 3;
                break;
            }
            case 15: {
                if (GameFlow.state != 3) {
                    t = GameFlow.state;
                }
                break;
            }
            case 16: {
                t = 5;
                break;
            }
            case 17: {
                if (GameFlow.state != 5) {
                    t = GameFlow.state;
                }
                break;
            }
            default: {
                break;
            }
        }
        GameFlow.state = t;
        // Only the hall placer state notifies the camera. Camera input comes back only on a return
        // to state 0 with no dialog and no open panel.
        if (GameFlow.state == 13) {
            Camera.notifyMoved();
        }
        if (GameFlow.state == 0 && !Game.hasDialog() && !GameFlow.panelOpen) {
            Camera.enabled = true;
        }
        Game.requestRedraw();
    }
    
    /**
     * Charges the slot cost for the depth selected on the training screen and the actor's house
     * tier. On success it clears effect 138, restarts or adds effect 111 with a limit taken from
     * that depth (-1 while the tutorial runs), shows a negative money popup and updates missions.
     * On failure it records the shortfall and returns to state 0 with the status message;
     * forceOnce skips adding effect 138.
     */
    public static boolean tryPlace(final Actor actor, final boolean forceOnce) {
        final int depth = TrainingScreen.getSelectedIndex();
        final int buyCost = TrainingScreen.computeSlotCost(depth, actor.getHouseTier());
        UiLayout.confirmPressed = false;
        if (Hero.trySpend(buyCost)) {
            actor.setContract(depth);
            actor.removeEffectById(138);
            Job icer = actor.findEffect(111);
            // Reusing an existing 111 effect and zeroing its progress avoids adding a second one.
            if (icer != null) {
                icer.setProgress(0);
            }
            else {
                icer = actor.addEffect(BuffManager.findBuff(111));
            }
            if (!Tutorial.isFinished()) {
                icer.setLimit(-1);
            }
            else {
                icer.setLimit(TrainingScreen.getLevelMillisValue(depth));
            }
            MapMarkers.renderSprite(3, actor);
            GameFlow.addBuff(actor, -buyCost, 137);
            MissionManager.updateProgress(5);
            MissionManager.updateProgress(6);
            refreshMenus();
            Tutorial.abortToMenu();
            if (Tutorial.isFinished()) {
                Settings.persist();
            }
            return true;
        }
        // Effect 138 is added at most once: the scan skips null slots and stops at the first
        // effect of kind 138.
        if (!forceOnce) {
            boolean addEffect = true;
            final Job[] effects = actor.getEffects();
            if (effects != null) {
                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i] != null && effects[i].getKind() == 138) {
                        addEffect = false;
                        break;
                    }
                }
            }
            if (addEffect) {
                actor.addEffect(BuffManager.findBuff(138));
            }
        }
        // Example: a cost of 500 with a budget of 320 gives a shortfall of 180.
        GameFlow.shortfall = buyCost - Hero.getBudget();
        handleCommand(-103);
        return false;
    }
    
    /**
     * Only checks that the unit's price is affordable; no money is taken in this method. When the
     * price is affordable it enters state 2 through command -101. During the tutorial it moves the
     * tutorial to step 25 if already past 21, and to step 11 otherwise.
     */
    public static boolean tryUnitAction(final Actor actor) {
        final int costs = actor.getPrice();
        if (Hero.canAfford(costs)) {
            handleCommand(-101);
            if (!Tutorial.isFinished()) {
                if (Tutorial.state > 21) {
                    Tutorial.setState((byte)25, true);
                }
                else {
                    Tutorial.setState((byte)11, true);
                }
            }
            Camera.enabled = true;
            return true;
        }
        GameFlow.shortfall = costs - Hero.getBudget();
        handleCommand(-103);
        return false;
    }
    
    /**
     * Runs one input step for the current state and returns a code to the caller. The code is 1
     * when the map controller finishes with no level-up pending, 2 when the map controller returns
     * 2 or 4, and 9 or 10 for hall placer results; otherwise it is 0. A pending time-up is handled
     * first: it closes the panel, returns to state 0 and returns 0.
     */
    public static int updateState(final int pushState) {
        if (UiLayout.consumeTimeUp()) {
            GameFlow.panelOpen = false;
            UiLayout.clearDialog();
            noop();
            handleCommand(-1);
            return 0;
        }
        switch (GameFlow.state) {
            case 2: {
                final int ret = GameFlow.mapController.handleKey(pushState);
                if (ret == 1) {
                    UiLayout.confirmPressed = false;
                    refreshMenus();
                    if (Tutorial.isFinished()) {
                        Settings.persist();
                    }
                    if (!Game.isPendingLevelUp()) {
                        return 1;
                    }
                    // With a level-up pending the result is dropped and 0 is returned, after the
                    // menus and settings have already been updated.
                    break;
                }
                if (ret != 2 && ret != 4) {
                    break;
                }
                return 2;
            }
            case 5: {
                GameFlow.selectionController.processActions(pushState);
                break;
            }
            case 6: {
                final Actor dlg = UiLayout.getCurrentScreen();
                // The cost is read before updateDialog handles this input.
                final int cost = dlg.getEarned();
                UiLayout.updateDialog(pushState);
                // Cancel is checked before confirm, so cancel wins when both flags are set.
                if (UiLayout.cancelPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.cancelPressed = false;
                    noop();
                    handleCommand(-1);
                    Tutorial.onConfirm();
                    GameFlow.panelOpen = false;
                    UiLayout.clearDialog();
                    break;
                }
                if (UiLayout.confirmPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.confirmPressed = false;
                    // After payment the dialog actor is unblocked and its countdown zeroed; during
                    // the tutorial its mode is also forced to 4.
                    if (Hero.trySpend(cost)) {
                        dlg.setBlocked(false);
                        dlg.setCountdown(0);
                        if (!Tutorial.isFinished()) {
                            dlg.setMode((byte)4);
                        }
                        handleCommand(-1);
                        MissionManager.updateProgress(100);
                        Tutorial.onRestart();
                        refreshMenus();
                        break;
                    }
                    GameFlow.shortfall = cost - Hero.getBudget();
                    handleCommand(-103);
                    Tutorial.onConfirm();
                }
                break;
            }
            case 8:
            case 14:
            case 16:
            case 17: {
                break;
            }
            case 9: {
                final int fn = GameFlow.signBoard.handleTap(pushState);
                if (fn != -1) {
                    if (fn == 2) {
                        GameFlow.shortfall = GameFlow.signBoard.getCost();
                        handleCommand(-103);
                    }
                    else {
                        handleCommand(-1);
                    }
                    refreshMenus();
                }
                break;
            }
            case 10: {
                final Actor dlg = UiLayout.getCurrentScreen();
                UiLayout.updateDialog(pushState);
                if (UiLayout.cancelPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.cancelPressed = false;
                    noop();
                    handleCommand(-1);
                    break;
                }
                if (UiLayout.confirmPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.confirmPressed = false;
                    final int cost = dlg.getRepairCost();
                    if (Hero.trySpend(cost)) {
                        final int[][] frame_defs = { { 131240 } };
                        final Actor spawned = GameFlow.world.getSpriteManager().createObject((byte)3, frame_defs, GameFlow.world, true);
                        spawned.setTimer(3000);
                        // Centres the popup horizontally on the actor: cellX 64 and width 3 give
                        // 64 + (48 >> 1) = 88, which the camera's toFloatX then converts.
                        final int centerX = dlg.getCellX() + (dlg.getWidth() * 16 >> 1);
                        spawned.setPosition(GameFlow.world.getCamera().toFloatX(centerX), dlg.getPosY());
                        spawned.setActive(true);
                        spawned.setWorld(GameFlow.world.getCamera());
                        GameFlow.addBuff(spawned, -cost, 137);
                        dlg.removeEffectById(134);
                        // The effect added after the repair depends on the actor state: state 1
                        // gets 138, state 2 gets 107, and any other state gets none.
                        if (dlg.getState() == 1) {
                            dlg.addEffect(BuffManager.findBuff(138));
                        }
                        else if (dlg.getState() == 2) {
                            dlg.addEffect(BuffManager.findBuff(107));
                        }
                        MissionManager.onGameEvent(dlg);
                        dlg.setObjectType(-1);
                        refreshMenus();
                        handleCommand(-1);
                        break;
                    }
                    GameFlow.shortfall = cost - Hero.getBudget();
                    handleCommand(-103);
                }
                break;
            }
            case 13: {
                final int ret = GameFlow.hallPlacer.handleKey(pushState);
                // Hall placer result 1 maps to code 9, and results 2, 3 and 4 map to 10; anything
                // else stays in state 13 and returns 0.
                if (ret == 1) {
                    return 9;
                }
                if (ret != 2 && ret != 3 && ret != 4) {
                    break;
                }
                return 10;
            }
            default: {
                // State 0, and any state without its own case (including build states 3 and 4),
                // passes input to the touch controller; a result of 7 returns to state 0.
                final int sd_ret = GameFlow.touchController.update(pushState);
                if (sd_ret == 7) {
                    handleCommand(-1);
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Draws the active tool's layer; states without a case, including 0, draw nothing here.
     */
    public static void paint(final GameCanvas g) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow.mapController.paint(g);
                break;
            }
            case 3:
            case 4: {
                GameFlow.buildController.paint(g);
                break;
            }
            case 5: {
                GameFlow.selectionController.draw(g);
                break;
            }
            case 9: {
                GameFlow.signBoard.paint(g);
                break;
            }
            case 13: {
                GameFlow.hallPlacer.paint(g);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Dialog states 6 and 10 draw the UiLayout dialog; every state other than 5, 6 and 10 draws
     * the touch controller layer.
     */
    public static void drawOverlay(final GameCanvas g) {
        switch (GameFlow.state) {
            case 5: {
                GameFlow.selectionController.drawOverlay(g);
                break;
            }
            case 6:
            case 10: {
                UiLayout.paintDialog(g);
                break;
            }
            default: {
                GameFlow.touchController.paint(g, true);
                break;
            }
        }
    }
    
    /**
     * Draws only for states 2, 3, 4 and 13; the two build states share buildController.paintWorld.
     */
    public static void drawHud(final GameCanvas g) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow.mapController.paintOverlay(g);
                break;
            }
            case 3:
            case 4: {
                GameFlow.buildController.paintWorld(g);
                break;
            }
            case 13: {
                GameFlow.hallPlacer.drawSelection(g);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * These three setters forward cell arrays to the build controller, hall placer and map
     * controller, so each of those must already have been created by init.
     */
    public static void setCells(final int[] xCells, final int[] yCells) {
        GameFlow.buildController.setCells(xCells, yCells);
    }
    
    public static void setSpawnRange(final int[] xCells, final int[] yCells) {
        GameFlow.hallPlacer.setSpawnRange(xCells, yCells);
    }
    
    public static void setRange(final int[] xCells, final int[] yCells) {
        GameFlow.mapController.setRange(xCells, yCells);
    }
    
    public static void onPointerPressed(final int px, final int py) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow.mapController.moveTo(px, py);
                break;
            }
            case 3:
            case 4: {
                GameFlow.buildController.handleTap(px, py);
                break;
            }
            case 5: {
                GameFlow.selectionController.onPointerPressed(px, py);
                break;
            }
            case 13: {
                GameFlow.hallPlacer.onTouch(px, py);
                break;
            }
            default: {
                GameFlow.touchController.onTap(px, py, true);
                break;
            }
        }
    }
    
    public static void onKeyEvent(final int key, final int nId, final int nParam) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow.mapController.onKeyEvent(key, nId, nParam);
                break;
            }
            case 3:
            case 4: {
                // In the build states, nId 0 with parameter 53, or nId 3 with key 22 or 20, acts
                // as a tap at the camera cursor through the pointer path.
                if ((nId == 0 && nParam == 53) || (nId == 3 && (key == 22 || key == 20))) {
                    onPointerPressed(Camera.getX(), Camera.getY());
                }
                break;
            }
            case 5: {
                GameFlow.selectionController.onKeyEvent(key, nId, nParam);
                break;
            }
            case 6:
            case 10: {
                UiLayout.handleKeyFlags(key, nId, nParam);
                break;
            }
            case 8:
            case 14:
            case 16:
            case 17: {
                break;
            }
            case 9: {
                GameFlow.signBoard.onEvent(key, nId, nParam);
                break;
            }
            case 13: {
                GameFlow.hallPlacer.onKeyEvent(key, nId, nParam);
                break;
            }
            default: {
                // With the camera enabled this key taps at the cursor. Otherwise, if the panel is
                // open and the selected actor is not in state 1, it calls UiLayout.setTimeUp;
                // updateState closes the panel when UiLayout.consumeTimeUp reports true.
                if (nId == 0 && nParam == 53) {
                    if (Camera.enabled) {
                        GameFlow.touchController.onTap(Camera.getX(), Camera.getY(), true);
                        break;
                    }
                    if (GameFlow.panelOpen && GameFlow.touchController.getSelected().getState() != 1) {
                        UiLayout.setTimeUp();
                    }
                    break;
                }
                if (nId == 3 && key == 1 && GameFlow.panelOpen) {
                    UiLayout.setTimeUp();
                }
                break;
            }
        }
    }
    
    /**
     * Maps menu actions 0 to 4 onto commands 10, 12, 14, 16 and 18 of the given Game. It enables
     * the camera for actions 1 to 3 and disables it for 0 and 4; during the tutorial some actions
     * first move the tutorial state.
     */
    public static void onMenuAction(final Game controller, final int action) {
        switch (action) {
            case 0: {
                if (!Tutorial.isFinished()) {
                    // Tutorial states 22 and 25 open the info, states 9 and 11 open the menu, and
                    // other states add nothing.
                    if (Tutorial.state != 22 && Tutorial.state != 25) {
                        if (Tutorial.state == 9 || Tutorial.state == 11) {
                            Tutorial.openMenu();
                        }
                    }
                    else {
                        Tutorial.openInfo();
                    }
                }
                controller.handleCommand(10);
                Camera.enabled = false;
                break;
            }
            case 1: {
                if (!Tutorial.isFinished()) {
                    Tutorial.setState((byte)7, true);
                }
                controller.handleCommand(12);
                Camera.enabled = true;
                break;
            }
            case 2: {
                if (!Tutorial.isFinished()) {
                    Tutorial.setState((byte)14, true);
                }
                controller.handleCommand(14);
                Camera.enabled = true;
                break;
            }
            case 3: {
                controller.handleCommand(16);
                Camera.enabled = true;
                break;
            }
            case 4: {
                controller.handleCommand(18);
                Camera.enabled = false;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * A negative size means pricing by upgrade count: nUpgrade times the plot price. The amount is
     * then scaled by sellPercent when recycling, or by plotSellPercent otherwise, using integer
     * division. Example: nSize -1, nUpgrade 3 and plot price 200 give 600, which becomes 480 when
     * recycling at 80; 125 at 80 truncates to 100.
     */
    public static int scaleSize(final int nSize, final int nUpgrade, final boolean isRecycle) {
        int newSize = 0;
        if (nSize < 0) {
            newSize = nUpgrade * Hero.getPlotPrice();
        }
        else {
            newSize = nSize;
        }
        if (isRecycle) {
            newSize = newSize * GameFlow.sellPercent / 100;
        }
        else {
            newSize = newSize * GameFlow.plotSellPercent / 100;
        }
        return newSize;
    }
    
    /**
     * Scales the amount the same way as scaleSize, spawns a popup actor with timer 3000 at the
     * given point showing that amount, and adds it to the hero's money. A zero amount returns
     * before anything is created; a negative amount is scaled and added the same way.
     */
    public static void spawnEffect(final int nCount, final int nType, final float fX, final float fY, final MapLoader objM, final boolean isRecycle) {
        if (nCount == 0) {
            return;
        }
        int newCount = 0;
        if (isRecycle) {
            newCount = nCount * GameFlow.sellPercent / 100;
        }
        else {
            newCount = nCount * GameFlow.plotSellPercent / 100;
        }
        final int[][] frame_defs = { { 131240 } };
        final Actor spawned = objM.getSpriteManager().createObject((byte)3, frame_defs, objM, true);
        spawned.setTimer(3000);
        spawned.setPosition(fX, fY);
        spawned.setActive(true);
        // The popup is bound to the camera of the selection controller's owner, not to objM, so
        // that controller must exist.
        spawned.setWorld(GameFlow.selectionController.getOwner().getCamera());
        GameFlow.addBuff(spawned, newCount, 137);
        Hero.addMoney(newCount);
    }
    
    public static void spawnEffectAt(final Actor actor) {
        if (actor == null) {
            return;
        }
        final MapLoader v = actor.getWorld();
        final WorldCamera camera_obj = v.getCamera();
        // Anchors at the actor's horizontal centre and bottom edge by converting the pixel offsets
        // width*16/2 and height*16 with the camera; the actor's price is then paid back at
        // sellPercent.
        final float fX = actor.getPosX() + camera_obj.toFloatX(actor.getWidth() * 16 >> 1);
        final float fY = actor.getPosY() + camera_obj.toFloatY(actor.getHeight() * 16);
        spawnEffect(actor.getPrice(), 0, fX, fY, v, true);
    }
    
    /**
     * Returns the build controller's selected id, which the last init call sets to 1000;
     * MenuScreen.arrangeItems multiplies it by the plot count.
     */
    public static int getPlotPrice() {
        return GameFlow.buildController.getSelectedId();
    }
    
    public static void clearSelection() {
        GameFlow.touchController.clearSelection();
    }
    
    public static void noop() {
    }
    
    /**
     * Command -104 disables the camera and enters state 9. cancelPressed is cleared here because
     * handleCommand clears only the confirm and OK flags.
     */
    public static void selectSign(final int signNo) {
        GameFlow.signBoard.setCurrentSign(signNo);
        handleCommand(-104);
        UiLayout.confirmPressed = false;
        UiLayout.cancelPressed = false;
        Game.requestRedraw();
    }
    
    /**
     * Only stores the actor, the force flag and a pending-screen flag in Game; nothing opens
     * during this call.
     */
    public static void openPanel(final Actor actor, final boolean forceBuy) {
        Game.setSelectedObject(actor);
        Game.setForceFlag(forceBuy);
        Game.setPendingTrainingScreen(true);
    }
    
    public static int getTimeout() {
        return GameFlow.timeout;
    }
    
    public static int getState() {
        return GameFlow.state;
    }
    
    // Buffs 136 and 137 are looked up once and cached.
    public static void addBuff(final Actor actor, final int nContrib, final int nBuffId) {
        Job buff = null;
        if (nBuffId == 136) {
            if (GameFlow.xpPopup == null) {
                GameFlow.xpPopup = BuffManager.findBuff(136);
            }
            buff = GameFlow.xpPopup;
        }
        else {
            if (GameFlow.moneyPopup == null) {
                GameFlow.moneyPopup = BuffManager.findBuff(137);
            }
            buff = GameFlow.moneyPopup;
        }
        final Job job = actor.addEffect(buff);
        // The amount travels in the job's last id: negative for money spent (tryPlace) and
        // positive for money earned (spawnEffect). Any id other than 136 gets the 137 buff.
        job.setLastId(nContrib);
    }
    
    /**
     * Writes only the sign board's data. Before loading finishes, the stream is returned untouched
     * after a console note.
     */
    public static SerialStream saveState(final SerialStream stream) {
        if (!GameFlow.loaded) {
            System.out.println("ToolBox: not loaded yet!");
            return stream;
        }
        return GameFlow.signBoard.save(stream);
    }
    
    /**
     * A null stream passes straight through; otherwise the sign board must already exist, so init
     * must have reached that step.
     */
    public static SerialStream loadState(SerialStream stream) throws EOFException {
        if (stream != null) {
            stream = GameFlow.signBoard.load(stream);
        }
        return stream;
    }
    
    /**
     * Can only show the marker, never hide it.
     */
    public static void refreshMenus() {
        if (MissionManager.hasUnclaimedReward()) {
            UiLayout.setMarkerShown(true);
        }
    }
    
    /**
     * Hides UiLayout in states 5 and 10 only.
     */
    public static void onMenuClose() {
        switch (GameFlow.state) {
            case 5:
            case 10: {
                UiLayout.setVisible(false);
                break;
            }
            default: {
                break;
            }
        }
    }
}
