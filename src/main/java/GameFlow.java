import java.io.EOFException;

public class GameFlow
{
    private static MapLoader MCworld;
    private static MapController _leftKey = null;
    private static BuildController _rightKey = null;
    private static TouchController _selfKey = null;
    private static SelectionController _painter = null;
    private static ShopScreen MCendBattle = null;
    private static SignBoard _drawBuffer = null;
    private static Spawner _battle = null;
    public static boolean MCisDelete;
    public static int state = 0;
    private static int zoom_num;
    private static int zoom_scale;
    private static int timeout;
    public static int MCuniqueId;
    private static boolean combatIsDirty = false;
    private static Job _mouseMoved;
    private static Job _mouseDragged;
    
    public static Spawner getArena() {
        return GameFlow._battle;
    }
    
    public static MapController getMenu() {
        return GameFlow._leftKey;
    }
    
    public static void reset() {
        GameFlow._leftKey = null;
        GameFlow._rightKey = null;
        GameFlow._selfKey = null;
        GameFlow._painter = null;
        GameFlow._drawBuffer = null;
        SignBoard.resetFlags();
        GameFlow._battle = null;
        GameFlow.combatIsDirty = false;
        GameFlow.state = 0;
        GameFlow.zoom_num = 0;
        GameFlow.zoom_scale = 0;
        GameFlow.timeout = 0;
        GameFlow.MCuniqueId = 0;
        GameFlow._mouseMoved = null;
        GameFlow._mouseDragged = null;
    }
    
    public static boolean isStarted() {
        return GameFlow.combatIsDirty;
    }
    
    public static int getVersion() {
        return 8;
    }
    
    // Creates one controller per call until all are loaded.
    public static void init(final MapLoader world) {
        if (GameFlow.combatIsDirty) {
            return;
        }
        if (GameFlow._leftKey == null) {
            GameFlow._leftKey = new MapController(world);
            return;
        }
        if (GameFlow._battle == null) {
            GameFlow._battle = new Spawner(world);
            return;
        }
        if (GameFlow._rightKey == null) {
            GameFlow._rightKey = new BuildController(world);
            return;
        }
        if (GameFlow._selfKey == null) {
            GameFlow._selfKey = new TouchController(world);
            return;
        }
        if (GameFlow._painter == null) {
            GameFlow._painter = new SelectionController(world);
            return;
        }
        if (GameFlow._drawBuffer == null) {
            GameFlow._drawBuffer = new SignBoard(world);
            return;
        }
        GameFlow.zoom_num = 100;
        GameFlow.zoom_scale = 80;
        GameFlow.timeout = 3600000;
        GameFlow._rightKey.setSelectedId(1000);
        GameFlow.MCworld = world;
        GameFlow.combatIsDirty = true;
    }
    
    public static void handleCommand(final int cmd) {
        GameFlow._selfKey.clearSelection();
        GameFlow._painter.reset();
        UiLayout.confirmPressed = false;
        UiLayout.okPressed = false;
        int t = 0;
        switch (cmd) {
            case -109: {
                GameFlow.MCuniqueId = Hero.getUnitCost();
                break;
            }
            case -108: {
                GameFlow._battle.prepare();
                t = 13;
                break;
            }
            case -105: {
                if (GameController.isFinished()) {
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
                GameController2.showStatusMessage(UiLayout.getText(242));
                break;
            }
            case -101: {
                GameFlow._leftKey.selectUnit(ShopScreen.getSelectedItemId());
                final Camera2 cursorPos = GameFlow._leftKey.getSelected().getWorld().getCamera();
                GameFlow._leftKey.centerView(cursorPos);
                t = 2;
                break;
            }
            case -100: {
                GameFlow._leftKey.clearSelection();
                t = 6;
                GameController.onCancel();
                break;
            }
            case 12: {
                GameFlow._rightKey.setMode(2);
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
                GameFlow._rightKey.setMode(1);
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
        if (GameFlow.state == 13) {
            Camera.notifyMoved();
        }
        if (GameFlow.state == 0 && !GameController2.hasDialog() && !GameFlow.MCisDelete) {
            Camera.enabled = true;
        }
        GameController2.requestRedraw();
    }
    
    public static boolean tryPlace(final Actor actor, final boolean forceOnce) {
        final int depth = TrainingScreen.getSelectedIndex();
        final int buyCost = TrainingScreen.computeSlotCost(depth, actor.getTargetX());
        UiLayout.confirmPressed = false;
        if (Hero.tryComplete(buyCost)) {
            actor.setTargetY(depth);
            actor.removeEffectById(138);
            Job icer = actor.findEffect(111);
            if (icer != null) {
                icer.setProgress(0);
            }
            else {
                icer = actor.addEffect(BuffManager.findBuff(111));
            }
            if (!GameController.isFinished()) {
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
            GameController.abortToMenu();
            if (GameController.isFinished()) {
                Settings.persist();
            }
            return true;
        }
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
        GameFlow.MCuniqueId = buyCost - Hero.getBudget();
        handleCommand(-103);
        return false;
    }
    
    public static boolean tryUnitAction(final Actor actor) {
        final int costs = actor.getColor();
        if (Hero.checkFoods(costs)) {
            handleCommand(-101);
            if (!GameController.isFinished()) {
                if (GameController.state > 21) {
                    GameController.setState((byte)25, true);
                }
                else {
                    GameController.setState((byte)11, true);
                }
            }
            Camera.enabled = true;
            return true;
        }
        GameFlow.MCuniqueId = costs - Hero.getBudget();
        handleCommand(-103);
        return false;
    }
    
    public static int updateState(final int pushState) {
        if (UiLayout.consumeTimeUp()) {
            GameFlow.MCisDelete = false;
            UiLayout.clearDialog();
            noop();
            handleCommand(-1);
            return 0;
        }
        switch (GameFlow.state) {
            case 2: {
                final int ret = GameFlow._leftKey.handleKey(pushState);
                if (ret == 1) {
                    UiLayout.confirmPressed = false;
                    refreshMenus();
                    if (GameController.isFinished()) {
                        Settings.persist();
                    }
                    if (!GameController2.isPendingCraftScreen()) {
                        return 1;
                    }
                    break;
                }
                if (ret != 2 && ret != 4) {
                    break;
                }
                return 2;
            }
            case 5: {
                GameFlow._painter.processActions(pushState);
                break;
            }
            case 6: {
                final Actor dlg = UiLayout.getCurrentScreen();
                final int cost = dlg.getEarned();
                UiLayout.updateDialog(pushState);
                if (UiLayout.cancelPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.cancelPressed = false;
                    noop();
                    handleCommand(-1);
                    GameController.onConfirm();
                    GameFlow.MCisDelete = false;
                    UiLayout.clearDialog();
                    break;
                }
                if (UiLayout.confirmPressed) {
                    TouchController.pendingAction = -1;
                    UiLayout.confirmPressed = false;
                    if (Hero.tryComplete(cost)) {
                        dlg.setBlocked(false);
                        dlg.setCountdown(0);
                        if (!GameController.isFinished()) {
                            dlg.setMode((byte)4);
                        }
                        handleCommand(-1);
                        MissionManager.updateProgress(100);
                        GameController.onRestart();
                        refreshMenus();
                        break;
                    }
                    GameFlow.MCuniqueId = cost - Hero.getBudget();
                    handleCommand(-103);
                    GameController.onConfirm();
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
                final int fn = GameFlow._drawBuffer.handleTap(pushState);
                if (fn != -1) {
                    if (fn == 2) {
                        GameFlow.MCuniqueId = GameFlow._drawBuffer.getCost();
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
                    final int cost = dlg.getStunTime();
                    if (Hero.tryComplete(cost)) {
                        final int[][] frame_defs = { { 131240 } };
                        final Actor spawned = GameFlow.MCworld.getSpriteManager().createObject((byte)3, frame_defs, GameFlow.MCworld, true);
                        spawned.setTimer(3000);
                        final int centerX = dlg.getCellX() + (dlg.getOffsetY() * 16 >> 1);
                        spawned.setPosition(GameFlow.MCworld.getCamera().toFloatX(centerX), dlg.getPosY());
                        spawned.setActive(true);
                        spawned.setWorld(GameFlow.MCworld.getCamera());
                        GameFlow.addBuff(spawned, -cost, 137);
                        dlg.removeEffectById(134);
                        if (dlg.getState() == 1) {
                            dlg.addEffect(BuffManager.findBuff(138));
                        }
                        else if (dlg.getState() == 2) {
                            dlg.addEffect(BuffManager.findBuff(107));
                        }
                        MissionManager.onGameEvent(dlg);
                        dlg.setOwnerId(-1);
                        refreshMenus();
                        handleCommand(-1);
                        break;
                    }
                    GameFlow.MCuniqueId = cost - Hero.getBudget();
                    handleCommand(-103);
                }
                break;
            }
            case 13: {
                final int ret = GameFlow._battle.handleKey(pushState);
                if (ret == 1) {
                    return 9;
                }
                if (ret != 2 && ret != 3 && ret != 4) {
                    break;
                }
                return 10;
            }
            default: {
                final int sd_ret = GameFlow._selfKey.update(pushState);
                if (sd_ret == 7) {
                    handleCommand(-1);
                }
                break;
            }
        }
        return 0;
    }
    
    public static void paint(final GameCanvas g) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow._leftKey.paint(g);
                break;
            }
            case 3:
            case 4: {
                GameFlow._rightKey.paint(g);
                break;
            }
            case 5: {
                GameFlow._painter.draw(g);
                break;
            }
            case 9: {
                GameFlow._drawBuffer.paint(g);
                break;
            }
            case 13: {
                GameFlow._battle.paint(g);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public static void drawOverlay(final GameCanvas g) {
        switch (GameFlow.state) {
            case 5: {
                GameFlow._painter.drawOverlay(g);
                break;
            }
            case 6:
            case 10: {
                UiLayout.paintDialog(g);
                break;
            }
            default: {
                GameFlow._selfKey.paint(g, true);
                break;
            }
        }
    }
    
    public static void drawHud(final GameCanvas g) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow._leftKey.paintOverlay(g);
                break;
            }
            case 3:
            case 4: {
                GameFlow._rightKey.paintWorld(g);
                break;
            }
            case 13: {
                GameFlow._battle.drawSelection(g);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public static void setCells(final int[] xCells, final int[] yCells) {
        GameFlow._rightKey.setCells(xCells, yCells);
    }
    
    public static void setSpawnRange(final int[] xCells, final int[] yCells) {
        GameFlow._battle.setSpawnRange(xCells, yCells);
    }
    
    public static void setRange(final int[] xCells, final int[] yCells) {
        GameFlow._leftKey.setRange(xCells, yCells);
    }
    
    public static void onPointerPressed(final int px, final int py) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow._leftKey.moveTo(px, py);
                break;
            }
            case 3:
            case 4: {
                GameFlow._rightKey.handleTap(px, py);
                break;
            }
            case 5: {
                GameFlow._painter.onPointerPressed(px, py);
                break;
            }
            case 13: {
                GameFlow._battle.onTouch(px, py);
                break;
            }
            default: {
                GameFlow._selfKey.onTap(px, py, true);
                break;
            }
        }
    }
    
    public static void onKeyEvent(final int key, final int nId, final int nParam) {
        switch (GameFlow.state) {
            case 2: {
                GameFlow._leftKey.onKeyEvent(key, nId, nParam);
                break;
            }
            case 3:
            case 4: {
                if ((nId == 0 && nParam == 53) || (nId == 3 && (key == 22 || key == 20))) {
                    onPointerPressed(Camera.getX(), Camera.getY());
                }
                break;
            }
            case 5: {
                GameFlow._painter.onKeyEvent(key, nId, nParam);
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
                GameFlow._drawBuffer.onEvent(key, nId, nParam);
                break;
            }
            case 13: {
                GameFlow._battle.onKeyEvent(key, nId, nParam);
                break;
            }
            default: {
                if (nId == 0 && nParam == 53) {
                    if (Camera.enabled) {
                        GameFlow._selfKey.onTap(Camera.getX(), Camera.getY(), true);
                        break;
                    }
                    if (GameFlow.MCisDelete && GameFlow._selfKey.getSelected().getState() != 1) {
                        UiLayout.setTimeUp();
                    }
                    break;
                }
                if (nId == 3 && key == 1 && GameFlow.MCisDelete) {
                    UiLayout.setTimeUp();
                }
                break;
            }
        }
    }
    
    public static void onMenuAction(final GameController2 controller, final int action) {
        switch (action) {
            case 0: {
                if (!GameController.isFinished()) {
                    if (GameController.state != 22 && GameController.state != 25) {
                        if (GameController.state == 9 || GameController.state == 11) {
                            GameController.openMenu();
                        }
                    }
                    else {
                        GameController.openInfo();
                    }
                }
                controller.handleCommand(10);
                Camera.enabled = false;
                break;
            }
            case 1: {
                if (!GameController.isFinished()) {
                    GameController.setState((byte)7, true);
                }
                controller.handleCommand(12);
                Camera.enabled = true;
                break;
            }
            case 2: {
                if (!GameController.isFinished()) {
                    GameController.setState((byte)14, true);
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
    
    public static int scaleSize(final int nSize, final int nUpgrade, final boolean isRecycle) {
        int newSize = 0;
        if (nSize < 0) {
            newSize = nUpgrade * Hero.getUnitCost();
        }
        else {
            newSize = nSize;
        }
        if (isRecycle) {
            newSize = newSize * GameFlow.zoom_scale / 100;
        }
        else {
            newSize = newSize * GameFlow.zoom_num / 100;
        }
        return newSize;
    }
    
    public static void spawnEffect(final int nCount, final int nType, final float fX, final float fY, final MapLoader objM, final boolean isRecycle) {
        if (nCount == 0) {
            return;
        }
        int newCount = 0;
        if (isRecycle) {
            newCount = nCount * GameFlow.zoom_scale / 100;
        }
        else {
            newCount = nCount * GameFlow.zoom_num / 100;
        }
        final int[][] frame_defs = { { 131240 } };
        final Actor spawned = objM.getSpriteManager().createObject((byte)3, frame_defs, objM, true);
        spawned.setTimer(3000);
        spawned.setPosition(fX, fY);
        spawned.setActive(true);
        spawned.setWorld(GameFlow._painter.getOwner().getCamera());
        GameFlow.addBuff(spawned, newCount, 137);
        Hero.addMoney(newCount);
    }
    
    public static void spawnEffectAt(final Actor actor) {
        if (actor == null) {
            return;
        }
        final MapLoader v = actor.getWorld();
        final Camera2 camera_obj = v.getCamera();
        final float fX = actor.getPosX() + camera_obj.toFloatX(actor.getOffsetY() * 16 >> 1);
        final float fY = actor.getPosY() + camera_obj.toFloatY(actor.getOffsetX() * 16);
        spawnEffect(actor.getColor(), 0, fX, fY, v, true);
    }
    
    public static int getBattleCount() {
        return GameFlow._rightKey.getSelectedId();
    }
    
    public static void stopBattle() {
        GameFlow._selfKey.clearSelection();
    }
    
    public static void noop() {
    }
    
    public static void selectSign(final int signNo) {
        GameFlow._drawBuffer.setCurrentSign(signNo);
        handleCommand(-104);
        UiLayout.confirmPressed = false;
        UiLayout.cancelPressed = false;
        GameController2.requestRedraw();
    }
    
    public static void openPanel(final Actor actor, final boolean forceBuy) {
        GameController2.setSelectedObject(actor);
        GameController2.setForceFlag(forceBuy);
        GameController2.setPendingShopScreen(true);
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
            if (GameFlow._mouseDragged == null) {
                GameFlow._mouseDragged = BuffManager.findBuff(136);
            }
            buff = GameFlow._mouseDragged;
        }
        else {
            if (GameFlow._mouseMoved == null) {
                GameFlow._mouseMoved = BuffManager.findBuff(137);
            }
            buff = GameFlow._mouseMoved;
        }
        final Job job = actor.addEffect(buff);
        job.setLastId(nContrib);
    }
    
    public static SerialStream saveState(final SerialStream stream) {
        if (!GameFlow.combatIsDirty) {
            System.out.println("ToolBox: not loaded yet!");
            return stream;
        }
        return GameFlow._drawBuffer.save(stream);
    }
    
    public static SerialStream loadState(SerialStream stream) throws EOFException {
        if (stream != null) {
            stream = GameFlow._drawBuffer.load(stream);
        }
        return stream;
    }
    
    public static void refreshMenus() {
        if (MissionManager.hasUnclaimedReward()) {
            UiLayout.setMarkerShown(true);
        }
    }
    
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
