/*
 * Runs a numbered, step-by-step tutorial as a static state machine, with every field shared by all
 * callers. The step sequence is: dialog steps show a title/body text pair, action steps place a
 * pointer actor over the tiles the user must act on, and step 1 is a timed wait screen. External
 * events call in to change the step. These are key events, tile taps, actor arrivals and menu
 * open/close. `update` consumes the queued input, advances dialog steps and leaves the wait screen
 * after enough ticks, using `previousState` to pick the next step. `start` must run before
 * `update` or drawing, and `locateHeroStart` must run before any step that moves the pointer.
 * `writeState`/`readState` save and restore the step and the tapped-slot flags.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class Tutorial {
    private static int stepIndex;
    private static int[] stepSequence;
    /**
     * Ticks spent on the wait screen (step 1); every caller that enters step 1 zeroes it first,
     * and `update` leaves step 1 once it exceeds 1499.
     */
    private static int idleTicks = 0;
    /**
     * Actor of the player's unit, found by `locateHeroStart` or recorded by `onArrive`;
     * `markHeroDone` and the mode check in `update` read it.
     */
    private static Actor player;
    /**
     * Pointer actor made by `createHero`; the move helpers place it over tiles and it carries
     * effect 141 as the visible hint. The move helpers do not check it for null.
     */
    private static Actor walker;
    /**
     * Current step: -1 while the menu, info or help screen is open (update and drawing stop), 1 is
     * the wait screen, 30 means finished.
     */
    public static byte state;
    /**
     * Step that was active before the last real change; the wait-screen timeout in `update`
     * switches on it to choose the next step.
     */
    private static byte previousState;
    /**
     * Six sprite ids: `createItems` loads them into `items` in this order, and finishing the
     * tutorial releases them from `SpriteCache`.
     */
    private static final int[] resourceIds = new int[] {131204, 131090, 131163, 131134, 131249, 131184};
    private static Sprite[] items;
    private static int[] itemWidths;
    private static int[] itemHeights;
    private static String message;
    private static String caption;
    private static MapLoader game;
    private static Actor target;
    /**
     * Key code from the last type-3 key event; `update` consumes it on its next call, and only
     * value 1 starts a transition.
     */
    private static int pendingKey;
    /**
     * Set when the '5' key is pressed while a dialog is shown; it starts a transition on the next
     * update.
     */
    private static boolean pendingSelect;
    private static boolean menuOpen;
    private static boolean infoOpen;
    private static boolean helpOpen;
    /**
     * Set while consuming input and acted on by the following `update` call, which moves a dialog
     * step to the step after it, then cleared.
     */
    public static boolean transitionPending = false;
    public static int delayTicks = 20;
    /**
     * A 4-by-2 block of tiles, columns 43–46 by rows 28–29, relative to the `GameData` origin;
     * index i pairs `pathColumns[i]` with `pathRows[i]`.
     */
    private static final int[] pathColumns = new int[] {43 - GameData.originX, 44 - GameData.originX, 45 - GameData.originX, 46 - GameData.originX, 43 - GameData.originX, 44 - GameData.originX, 45 - GameData.originX, 46 - GameData.originX};

    private static final int[] pathRows = new int[] {28 - GameData.originY, 28 - GameData.originY, 28 - GameData.originY, 28 - GameData.originY, 29 - GameData.originY, 29 - GameData.originY, 29 - GameData.originY, 29 - GameData.originY};
    private static final int startColumn = 43 - GameData.originX;
    private static final int startRow = 28 - GameData.originY;
    /**
     * Two stacked target tiles in column 48, rows 32 and 33; `targetUsed[i]` records which of them
     * the user has already tapped in step 7.
     */
    private static final int[] targetColumns = new int[] {48 - GameData.originX, 48 - GameData.originX};

    private static final int[] targetRows = new int[] {32 - GameData.originY, 33 - GameData.originY};
    /**
     * Taps counted in step 7; `readState` rebuilds it from `targetUsed`, so one restored flag
     * resumes at a count of 1.
     */
    private static int targetCount = 0;
    private static boolean[] targetUsed = new boolean[] {false, false};
    /**
     * Second pair of target tiles, columns 47 and 48 on row 34, used the same way in step 14 with
     * `secondUsed` and `secondCount`.
     */
    private static final int[] secondColumns = new int[] {47 - GameData.originX, 48 - GameData.originX};
    private static final int[] secondRows = new int[] {34 - GameData.originY, 34 - GameData.originY};
    private static int secondCount = 0;
    private static boolean[] secondUsed = new boolean[] {false, false};
    /**
     * Single exit tile (47, 33), used by `showExitMarkers`, `moveHeroToExit` and `isExit`.
     */
    private static final int[] exitColumns = new int[] {47 - GameData.originX};
    private static final int[] exitRows = new int[] {33 - GameData.originY};
    
    public static void setPlayer(Actor p) {
        player = p;
    }
    
    public static Sprite[] getItems() {
        return items;
    }

    /**
     * Must be called before `update`, `handleInput` or `locateHeroStart`, since they use `items`
     * and `game`. Loads caption text 220, the six item sprites and message text 216.
     */
    public static void start(MapLoader g) {
        game = g;
        caption = UiLayout.getText(220);
        createItems();
        loadMessage();
    }

    public static boolean isMenuOpen() {
        return menuOpen;
    }

    public static boolean isInfoOpen() {
        return infoOpen;
    }

    public static boolean isHelpOpen() {
        return helpOpen;
    }

    /**
     * Setting the step to -1 suspends `update` and `handleInput`. The old step is not kept, so the
     * matching close method resumes at a fixed step.
     */
    public static void openMenu() {
        menuOpen = true;
        state = -1;
    }

    public static void openInfo() {
        infoOpen = true;
        state = -1;
    }

    public static void openHelp() {
        helpOpen = true;
        state = -1;
    }

    /**
     * Always resumes at step 10, whatever step was open before. Because `state` is -1 here,
     * `setState` records -1 as the previous step.
     */
    public static void closeMenu() {
        setState((byte) 10, true);
        menuOpen = false;
    }

    /**
     * Resumes at step 23, the shop step where `drawOverlay` paints the icon over a shop cell.
     */
    public static void closeInfo() {
        setState((byte) 23, true);
        infoOpen = false;
    }

    public static void closeHelp() {
        setState((byte) 20, true);
        helpOpen = false;
    }

    /**
     * Called once per tick with the elapsed ticks `n`, and always returns -1. Input from the
     * previous call is consumed first, and a transition it starts runs only on the call after
     * that.
     */
    public static int update(int n) {
        if (isFinished() || state == -1) {
            return -1;
        }

        // `pendingKey` starts at 0 and `reset` stores 0, not -1, so the first call after reset
        // also takes this branch once, only clearing the flags. Returning here delays sprite
        // animation and transitions by one tick.
        if (pendingKey != -1 || pendingSelect) {
            switch(pendingKey) {
            case 1:
                transitionPending = true;
                break;
            }

            if (pendingSelect) {
                transitionPending = true;
            }

            pendingKey = -1;
            pendingSelect = false;
            return -1;
        } else {
            int i;
            // Animates all six overlay sprites by the same tick count.
            for(i = 0; i < items.length; ++i) {
                items[i].advance(n);
            }

            if (player != null) {
                // When the player's unit reaches mode 4 or 1 during steps 15–17, the tutorial
                // selects it and jumps straight to dialog step 18. The same jump happens without
                // waiting for the timeout.
                if ((state == 17 || state == 16 || state == 15) && (player.getMode() == 4 || player.getMode() == 1)) {
                    Game.setSelectedObject(player);
                    setState((byte) 18, true);
                } else if ((state == 27 || state == 26) && (player.getMode() == 4 || player.getMode() == 1)) {
                }
            }

            if (transitionPending) {
                // Each dialog step (2, 3, 5, 8, 12, 15, 18, 21, 26, 28) advances to its follow-up.
                // Steps 15, 18 and 26 also place the pointer on the first target, and step 28 ends
                // the tutorial at 30.
                switch(state) {
                case 2:
                    // The type-37 actor is stored for `getTarget` before the second intro dialog;
                    // `onArrive` later treats type 37 as the end of an action step.
                    target = game.getSpriteManager().findByType(37);
                    setState((byte) 3, true);
                    break;
                case 3:
                    setState((byte) 4, true);
                    break;
                case 5:
                    setState((byte) 6, true);
                    break;
                case 8:
                    setState((byte) 9, true);
                    break;
                case 12:
                    setState((byte) 13, true);
                    break;
                case 15:
                    moveHeroToTarget();
                    setState((byte) 16, true);
                    break;
                case 18:
                    moveHeroToTarget();
                    setState((byte) 19, true);
                    break;
                case 21:
                    setState((byte) 22, true);
                    break;
                case 26:
                    moveHeroToTarget();
                    setState((byte) 27, true);
                    break;
                case 28:
                    idleTicks = 0;
                    setState((byte) 30, true);
                    break;
                case 29:
                    if (stepIndex == stepSequence.length) {
                        setState((byte) 30, true);
                    } else {
                        setState((byte) 29, true);
                    }
                default:
                    break;
                }

                transitionPending = false;
            }

            // The wait screen counts ticks only while `Game.getScreen()` is 2. With n = 50 per
            // call it leaves after 30 calls, since 30 × 50 = 1500 > 1499.
            if (state == 1) {
                if (Game.getScreen() == 2) {
                    idleTicks += n;
                    if (idleTicks > 1499) {
                        GameFlow.handleCommand(-1);
                        // Maps the action step before the wait to the next dialog: 4→5, 7→8,
                        // 9–11→12, 14→15, 16/17→18, 19/20→21, 22–25→26, 27→28. For any other
                        // previous step, the state stays 1, and `idleTicks` is not reset here, so
                        // these calls repeat on every later counted tick.
                        switch(previousState) {
                        case 4:
                            setState((byte) 5, true);
                            break;
                        case 7:
                            setState((byte) 8, true);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            setState((byte) 12, true);
                            break;
                        case 14:
                            setState((byte) 15, true);
                            break;
                        case 16:
                        case 17:
                            Game.setSelectedObject(player);
                            setState((byte) 18, true);
                            break;
                        case 19:
                        case 20:
                            setState((byte) 21, true);
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            // Puts the permanent effect 139 on the player before dialog 26;
                            // `player` must be set by then.
                            markHeroDone();
                            setState((byte) 26, true);
                            break;
                        case 27:
                            setState((byte) 28, true);
                            // Called after entering step 28, so the cells and range shown for
                            // earlier steps are cleared once the last dialog is up.
                            clearMarkers();
                            break;
                        default:
                            break;
                        }

                        UiLayout.resetFlags();
                    }
                }
            }

            return -1;
        }
    }

    /**
     * Despite its name, this draws. It draws the centred wait message on step 1 (screen 2 only) or
     * the overlay on other steps. Steps 10, 20 and 24 draw nothing here.
     */
    public static void handleInput(GameCanvas canvas) {
        if (isFinished() || state == -1) {
            return;
        }
        if (state == 1) {
            if(Game.getScreen() == 2) {
                drawMessage(canvas.getGraphics());
            } 
     
        } else if (state != 10 && state != 20 && state != 24) {
            drawOverlay(canvas.getGraphics());
        }
    }

    /**
     * Draws step-specific hints. Caption text appears above the soft-key area on steps 6, 9, 13
     * and 22 unless a menu is active, and the icon is drawn on shop step 23.
     */
    private static void drawOverlay(Graphics g) {
        if (isFinished()) {
            return;
        }

        Sprite item = null;
        // True when `Game.isLandscape()` reports landscape; it selects `items[5]` on the shop
        // step.
        boolean isPortId = Game.isLandscape();
        int x = 0;
        int y = 0;
        int scH = Assets.getScreenHeight();

        switch (state) {
            // `x` is still 0 here, so the caption starts at 8 plus half the icon width. For
            // example, an icon 32 wide on a 320-high screen with a 20-high soft-key bar gives x =
            // 24 and y = 320 − 20 − 40 = 260.
            case 6:
                if(!Game.isMenuActive()) {
                    g.setColor(255, 255, 255);
                    g.drawString(caption, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight() - 40, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 9:
                if(!Game.isMenuActive()) {
                    g.setColor(255, 255, 255);
                    g.drawString(caption, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight() - 40, Graphics.TOP | Graphics.LEFT);
                }
                
                break;
            case 10:
                items[3].paint(g, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight());
                break;
            case 13:
                if(!Game.isMenuActive()) {
                    g.setColor(255, 255, 255);
                    g.drawString(caption, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight() - 40, Graphics.TOP | Graphics.LEFT);
                }
                
                break;
            case 20:
                items[3].paint(g, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight());
                break;
            case 22:
                if(!Game.isMenuActive()) {
                    g.setColor(255, 255, 255);
                    g.drawString(caption, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight() - 40, Graphics.TOP | Graphics.LEFT);
                }
                
                break;
                
            case 23:
                // On the shop step the icon follows the shop's item position. In landscape,
                // `items[5]` is painted there unchanged.
                if (ShopScreen.isReady()) {
                    item = items[3];
                    x = +ShopScreen.getItemX();
                    y = +ShopScreen.getItemY();
                    if (isPortId) {
                        item = items[5];
                    }else{
                        // Lifts the icon 8 pixels and centres it in the cell. With cell width 40
                        // and icon width 24, xoff = 8 and x moves by 12 + 8 = 20, half the cell.
                        y -= 8;
                        int xoff = 0;
                        int boxW = ShopScreen.getCellWidth();
                        if(item.getRightBound() > boxW) {
                            xoff = (boxW - item.getRightBound()) / 2;
                        }else{
                            xoff = (boxW - item.getRightBound()) / 2;
                        }
                        x += (item.getRightBound() / 2) + xoff;
                    }

                    item.paint(g, x, y);
                }
                break;
            case 24:
                items[3].paint(g, 8 + items[3].getRightBound() / 2 + x, scH - Assets.getSoftKeyHeight());
            break;            
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                break;
        }
    }

    /**
     * Only records input: `update` acts on it on its next call. Type 3 stores any key code, but
     * only code 1 later starts a transition.
     */
    public static void onKeyEvent(int key_code, int type, int key_pressed) {
        if (type == 3) {
            pendingKey = key_code;
        }

        // key code 53 is the '5' key
        if (Game.hasDialog()) {
            if (type == 0 && key_pressed == 53) {
                pendingSelect = true;
            }
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Runs the entry actions for step `n`, then stores it. `b` chooses between full soft-key setup
     * and a plain redraw, and neither runs for steps 23 and 24.
     */
    public static void setState(byte n, boolean b) {
        // Every change first closes any dialog and removes the pointer's hint effect. Any
        // `showHint` must therefore come after this call, as in `onConfirm`.
        Game.closeDialog();
        hideHint();
        Camera.enabled = true;
        Game.setDialogType(2);
        // Dialog steps create a dialog from a title/body text pair (179/180 up to 197/198) and
        // freeze the camera. The five `clearIfIdle` flags vary per step.
        switch (n) {
        case 1:
            Game.requestRedraw();
            break;
        case 2:
            Game.setDrawEnabled(false);
            Game.createDialog(UiLayout.getText(179), localize(180), null, true, false);           
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 3:
            Game.setDrawEnabled(false);
            Game.createDialog(UiLayout.getText(181), localize(182), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 4:
            Game.setDrawEnabled(false);
            // Step 4 issues command -108, marks the 4-by-2 path block and puts the pointer at its
            // centre.
            GameFlow.handleCommand(-108);
            showPath();
            moveHeroToStart();
          
            break;
        case 5:
            Game.createDialog(UiLayout.getText(183), localize(184), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, true, false, false);
            showTargets();
            break;
        case 6:
            Game.clearIfIdle(false, false, true, false, false);
            break;
        case 7:
            Game.clearIfIdle(false, false, true, false, false);
            // Points at the target slot not yet tapped, so after a restore with slot 0 used the
            // pointer goes to slot 1.
            if(targetUsed[0]) {
                moveHeroToSlot(1);
            }else{
                moveHeroToSlot(0);
            }
            showHint();
            break;
        case 8:
            Game.createDialog(UiLayout.getText(185), localize(186), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(true, false, false, false, false);
            break;
        case 9:
            Game.clearIfIdle(true, false, false, false, false);
            GameFlow.state = 0;
            break;
        case 10:
            Camera.enabled = false;
            Game.clearIfIdle(true, false, false, false, false);
            break;
        case 11:
            Game.clearIfIdle(true, false, false, false, false);
            moveHeroToTarget();
            break;
        case 12:
            Game.createDialog(UiLayout.getText(187), localize(188), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, true, false, false, false);
            showSecondTargets();
            break;
        case 13:
            Game.clearIfIdle(false, true, false, false, false);
            GameFlow.state = 0;
            break;
        case 14:
            Game.clearIfIdle(false, true, false, false, false);
            if(secondUsed[0]) {
                moveToSecondSlot(1);
            }else{
                moveToSecondSlot(0);
            }
            showHint();
            break;
        case 15:
            Game.createDialog(UiLayout.getText(189), localize(190), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 16:
            moveHeroToTarget();
            break;
        case 17:
            Camera.enabled = false;
            break;
        case 18:
            Game.createDialog(UiLayout.getText(191), localize(192), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 19:
            moveHeroToTarget();
            break;
        case 20:
            Camera.enabled = false;
            break;
        case 21:
            Game.createDialog(UiLayout.getText(193), localize(194), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(true, false, false, false, false);
            showExitMarkers();
            break;
        case 22:
            Game.clearIfIdle(true, false, false, false, false);
            GameFlow.state = 0;
            break;
        case 23:
            Camera.enabled = false;
            ShopScreen.resetTab();
            break;
        case 24:
            Camera.enabled = false;
            Game.clearIfIdle(true, false, false, false, false);
            break;
        case 25:
            Game.clearIfIdle(true, false, false, false, false);
            moveHeroToExit();
            break;
        case 26:
            Game.createDialog(UiLayout.getText(195), localize(196), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 27:
            moveHeroToTarget();
            GameFlow.state = 0;
            break;
        case 28:
            Game.createDialog(UiLayout.getText(197), localize(198), null, true, false);
            Camera.enabled = false;
            Game.clearIfIdle(false, false, false, false, false);
            break;
        case 29:
        case 30:
        default:
            break;
        }

        // `previousState` changes only on a real change. Re-entering the current step, as
        // `tryAdvance` and `readState` can, keeps the earlier value for the wait-screen mapping.
        if (state != n) {
            previousState = state;
        }
        state = n;

        // Finishing frees the tutorial's sprites and texts, shows the UI, clears with every flag
        // set and cancels any pending touch action.
        if (state == 30) {
            initResources();
            UiLayout.setVisible(true);
            Game.clearIfIdle(true, true, true, true, true);
            TouchController.pendingAction = -1;
        }

        if (state != 23 && state != 24) {
            if (b) {
                Game.setupSoftKeys();
            } else {
                Game.requestRedraw();
            }
        }
    }

    /**
     * Repeats only the pointer placement of action step `n` without changing the step. Steps 7 and
     * 14 always use slot 0 here, unlike `setState`, which checks the used flags.
     */
    public static void onCommand(int n) {
        switch (n) {
        case 4:
            showPath();
            moveHeroToStart();
            break;
        case 7:
            moveHeroToSlot(0);
            break;
        case 11:
            moveHeroToTarget();
            break;
        case 14:
            moveToSecondSlot(0);
            break;
        case 19:
            moveHeroToTarget();
            break;
        case 25:
            moveHeroToExit();
            break;
        }
        
    }

    /**
     * Called only on entering step 30. Both helpers release resources; neither loads anything.
     */
    private static void initResources() {
        loadResourceIds();
        registerSprites();
    }

    private static void loadResourceIds() {
        for (int i = 0; i < resourceIds.length; ++i) {
            SpriteCache.release(resourceIds[i]);
        }
    }

    /**
     * Looks up one of the 20 tutorial texts by cue 0–19, discarding the returned text. The cue
     * order matches the release order in `registerSprites`.
     */
    public static void playCue(int cue) {
        if (cue == 0) {
            TextStore.getText(180);
        } else if (cue == 1) {
            TextStore.getText(198);
        } else if (cue == 2) {
            TextStore.getText(179);
        } else if (cue == 3) {
            TextStore.getText(181);
        } else if (cue == 4) {
            TextStore.getText(183);
        } else if (cue == 5) {
            TextStore.getText(185);
        } else if (cue == 6) {
            TextStore.getText(187);
        } else if (cue == 7) {
            TextStore.getText(189);
        } else if (cue == 8) {
            TextStore.getText(191);
        } else if (cue == 9) {
            TextStore.getText(193);
        } else if (cue == 10) {
            TextStore.getText(195);
        } else if (cue == 11) {
            TextStore.getText(197);
		} else if (cue == 12) {
			TextStore.getText(182);
		} else if (cue == 13) {
			TextStore.getText(184);
		} else if (cue == 14) {
			TextStore.getText(186);
		} else if (cue == 15) {
			TextStore.getText(188);
		} else if (cue == 16) {
			TextStore.getText(190);
		} else if (cue == 17) {
			TextStore.getText(192);
		} else if (cue == 18) {
			TextStore.getText(194);
		} else if (cue == 19) {
			TextStore.getText(196);
		}
    }

    /**
     * Releases the same 20 text ids, 179–198, that the dialogs and `playCue` use.
     */
    public static void registerSprites() {
        TextStore.release(180, true);
        TextStore.release(198, true);
        TextStore.release(179, true);
        TextStore.release(181, true);
        TextStore.release(183, true);
        TextStore.release(185, true);
        TextStore.release(187, true);
        TextStore.release(189, true);
        TextStore.release(191, true);
        TextStore.release(193, true);
        TextStore.release(195, true);
        TextStore.release(197, true);
        TextStore.release(182, true);
        TextStore.release(184, true);
        TextStore.release(186, true);
        TextStore.release(188, true);
        TextStore.release(190, true);
        TextStore.release(192, true);
        TextStore.release(194, true);
        TextStore.release(196, true);
    }

    /**
     * Handles navigation keys in steps 10, 11 and 23–25. Key 4 goes forward (10→11, 24→25), key 3
     * goes back (10→9, 23/24→22) and key 2 returns further (11→8, 25→21). Other keys and steps are
     * ignored.
     */
    public static void onTransitionKey(int key) {
        if (isFinished()) {
            return;
        }

        switch (state) {
        case 10:
            if (key == 4) {
                setState((byte) 11, true);
            } else if (key == 3) {
                setState((byte) 9, true);
            }
            break;
        case 11:
            if (key == 2) {
                setState((byte) 8, true);
            }
            break;
        case 23:
            if (key == 3) {
                setState((byte) 22, true);
            }
            break;
        case 24:
            if (key == 4) {
                setState((byte) 25, true);
            } else if (key == 3) {
                setState((byte) 22, true);
            }
            break;
        case 25:
            if (key == 2) {
                setState((byte) 21, true);
            }
            break;
        }
    } 

    /**
     * Fills the three arrays in `resourceIds` order and caches each sprite's right and bottom
     * bounds. `UiLayout.getSprite` must return a sprite for each id.
     */
    private static void createItems() {
        items = new Sprite[resourceIds.length];
        itemWidths = new int[resourceIds.length];
        itemHeights = new int[resourceIds.length];

        for (int i = 0; i < items.length; ++i) {
            items[i] = UiLayout.getSprite(resourceIds[i]);
            itemWidths[i] = items[i].getRightBound();
            itemHeights[i] = items[i].getBottomBound();
        }
    }
    
    public static Actor getTarget() {
        return target;
    }

    public static int getStartColumn() {
        return startColumn;
    }

    public static int getStartRow() {
        return startRow;
    }
    
    /**
     * Builds the pointer as a type-3 object with one frame. A timer of -1 and the active flag keep
     * it shown until `reset` drops it.
     */
    private static void createHero() {
        int[][] frameData = new int[][] {{131240}};
        walker = game.getSpriteManager().createObject((byte) 3, frameData, game, true);
        walker.setTimer(-1);
        walker.setActive(true);
    }

    private static void showHint() {
        if (walker != null)  walker.addEffect(BuffManager.findBuff(141));
    }

    private static void hideHint() {
        if (walker != null) walker.removeEffectById(141);
    }

    /**
     * Aims at the centre of the 4-by-2 path block. Column c + 2 and row r + 1 are the shared
     * corner of its middle four tiles; for c = 3, r = 5 the pointer lands at (80, 96).
     */
    private static void moveHeroToStart() {
        float x = pathColumns[0] + 2.0F;
        float y = pathRows[0] + 1.0F;
        walker.setPosition(x * 16.0F, y * 16.0F);
        showHint();
    }
    
     /**
      * Uses pixel (col + 1) × 16, row + 1 of the upper target tile. This is the right edge of
      * column 48 where rows 32 and 33 meet, between both targets.
      */
     private static void moveHeroToTarget() {
        int col = targetColumns[0] + 1;
        int row = targetRows[0] + 1;
        walker.setPosition((float) (col * 16), (float) (row * 16));
        showHint();
    }

   

    /**
     * Centre of the exit tile: tile 3, 7 becomes pixels (56, 120).
     */
    private static void moveHeroToExit() {
      float x = exitColumns[0] + 0.5F;
      float y = exitRows[0] + 0.5F;
      walker.setPosition(x * 16.0F, y * 16.0F);
      showHint();
    }

    /**
     * Centre of target slot `index`: tile × 16 + 8. The index must be 0 or 1.
     */
    private static void moveHeroToSlot(int index) {
        int col = targetColumns[index];
        int row = targetRows[index];
        walker.setPosition((float) (col * 16 + 8), (float) (row * 16 + 8));
    }

    /**
     * Returns 0 or 1, or -1 once both slots are used.
     */
    private static int firstFreeSlot() {
        for (int i = 0; i < 2; ++i) {
            if (!targetUsed[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the slot whose tile equals (col, row), or -1 if neither does.
     */
    private static int findTargetIndex(int col, int row) {
        for (int i = 0; i < 2; ++i) {
            if (targetColumns[i] == col && targetRows[i] == row) {
                return i;
            }
        }
        return -1;
    }

    private static void showTargets() {
        GameFlow.setCells(targetColumns, targetRows);
    }

    private static void showPath() {
        GameFlow.setSpawnRange(pathColumns, pathRows);
    }

    /**
     * Clears both the highlighted cells and the range; the path marked with `setSpawnRange` is not
     * touched here.
     */
    private static void clearMarkers() {
        GameFlow.setCells(null, null);
        GameFlow.setRange(null, null);
    }

    /**
     * Ignored outside step 7. First tap: count 1; the tapped slot is marked used and the pointer
     * moves to the other one, so tapping slot 0 moves it to slot 1. Second tap: count 2; the menu
     * form is activated and the wait screen starts, after which `previousState` 7 leads to step 8.
     */
    public static void onTileTapped(int col, int row) {
        if (state != 7) return;
        targetCount++;
        if (targetCount >= 2) {
            UiLayout.activateMenuForm();
            idleTicks = 0;
            setState((byte) 1, true);
        } else {
            int idx = findTargetIndex(col, row);
            targetUsed[idx] = true;
            moveHeroToSlot(firstFreeSlot());
        }
    }

    /**
     * Goes to step 17 with a redraw only, so soft keys are not set up again.
     */
    public static void onCancel() {
        if (isFinished()) return;
        setState((byte) 17, false);
    }

    public static void onConfirm() {
        if (isFinished()) return;
        // `setState` removes the hint first, so it is shown again after the change.
        setState((byte) 16, true);
        showHint();
    }

    /**
     * Zeroing the counter gives the wait screen its full 1500 ticks.
     */
    public static void onRestart() {
        if (isFinished()) return;
        idleTicks = 0;
        setState((byte) 1, true);
    }
    
    private static void moveToSecondSlot(int index) {
        int col = secondColumns[index];
        int row = secondRows[index];
        walker.setPosition((float) (col * 16 + 8), (float) (row * 16 + 8));
    }

    private static int firstFreeSecondSlot() {
        for (int i = 0; i < 2; ++i) {
            if (!secondUsed[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int findSecondTargetIndex(int col, int row) {
        for (int i = 0; i < 2; ++i) {
            if (secondColumns[i] == col && secondRows[i] == row) {
                return i;
            }
        }
        return -1;
    }

    private static void showSecondTargets() {
        GameFlow.setCells(secondColumns, secondRows);
    }

    /**
     * Same two-tap scheme as `onTileTapped`, but for the second target pair in step 14. The second
     * tap activates the second menu form.
     */
    public static void onSecondTileTapped(int col, int row) {
        if (state != 14) return;
        secondCount++;
        if (secondCount >= 2) {
            UiLayout.activateMenuForm2();
            idleTicks = 0;
            setState((byte) 1, true);
        } else {
            int idx = findSecondTargetIndex(col, row);
            secondUsed[idx] = true;
            moveToSecondSlot(firstFreeSecondSlot());
        }
    }
    
    private static void showExitMarkers() {
      GameFlow.setRange(exitColumns, exitRows);
    }

    /**
     * Linear scan over the exit tiles; true only on an exact column and row match.
     */
    private static boolean isExit(int col, int row) {
       for (int i = 0, len = exitColumns.length; i < len; ++i) {
          if (exitColumns[i] == col && exitRows[i] == row) {
             return true;
          }
       }
       return false;
    }

    /**
     * Reacts to an actor finishing a move, whatever the current step. A type-0 actor becomes the
     * player and starts the wait. A type-27 actor starts the wait only on the exit tile and
     * otherwise returns to step 22. A type-37 actor starts the wait.
     */
    public static void onArrive(Actor sprite) {
        // The type is read before the finished check, so `sprite` must be non-null even after the
        // tutorial ends.
        int id = sprite.getObjectType();
        if (isFinished()) return;
        if (id == 0) {
          player = sprite;
          idleTicks = 0;
          setState((byte) 1, true);
        } else if (id == 27) {
          if (isExit(sprite.getTileX(), sprite.getTileY())) {
             idleTicks = 0;
             setState((byte) 1, true);
          } else {
             setState((byte) 22, true);
          }
       } else if (id == 37) {
          idleTicks = 0;
          setState((byte) 1, true);
       }
    }

    /**
     * Same effect as `onRestart` and `abortSession`: a fresh wait screen from whatever step was
     * active.
     */
    public static void abortToMenu() {
        if (isFinished()) return;
        idleTicks = 0;
        setState((byte) 1, true);
    }

    public static void abortSession() {
        if (isFinished()) return;
        idleTicks = 0;
        setState((byte) 1, true);
    }
    
    /**
     * `addEffect` returns the applied effect; a limit of -1 is set on it.
     */
    private static void markHeroDone() {
      Job effect = BuffManager.findBuff(139);
      player.addEffect(effect).setLimit(-1);
    }
    
    /**
     * With `useOnlyOnce` true this only asks whether the step belongs to a restartable group
     * (steps 2–28) and changes nothing. Otherwise it restarts the group at its first step (for
     * example 9–11 restart at 8), re-running its dialog with a plain redraw, and returns false.
     */
    public static boolean tryAdvance(boolean useOnlyOnce)
    {

        switch (state) {
            case 2:
              if(useOnlyOnce) return true;
              setState((byte) 2, false);
              break;

            case 3:
            case 4:
                if(useOnlyOnce) return true;
                
                setState((byte) 3, false);
                break;

            case 5:
            case 6:
            case 7:
                if(useOnlyOnce) return true;
                setState((byte) 5, false);
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                if(useOnlyOnce) return true;
                setState((byte) 8, false);
                break;

            case 12:
            case 13:
            case 14:
                if(useOnlyOnce) return true;
                setState((byte) 12, false);
                break;

            case 15:
            case 16:
            case 17:
                if(useOnlyOnce) return true;
                setState((byte) 15, false);
                break;
                
            case 18:
            case 19:
            case 20:
                if(useOnlyOnce) return true;
                setState((byte) 18, false);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if(useOnlyOnce) return true;
                setState((byte) 21, false);
                break;
                
            case 26:
            case 27:
                if(useOnlyOnce) return true;
                setState((byte) 26, false);
                break;
                
            case 28:
                if(useOnlyOnce) return true;
                setState((byte) 28, false);
                break;   
                
            case 29:
            default:
            // Steps 29, 30, 1, 0 and -1 report false. When acting, the current step is re-entered
            // with its entry actions run again.
            if(useOnlyOnce) return false;
                setState(state, false);
                break;
        }
        return false;
    }


    /**
     * Creates the pointer actor, then takes as the player the first type-0 actor on the first
     * target tile. If there is none, `player` keeps its old value.
     */
    public static void locateHeroStart() {
        createHero();
        int count = game.getSpriteManager().getCount();
        for (int i = 0; i < count; ++i) {
            Actor sprite = game.getSpriteManager().get(i);
            if (sprite.getObjectType() == 0
                    && sprite.getTileX() == targetColumns[0]
                    && sprite.getTileY() == targetRows[0]) {
                player = sprite;
                break;
            }
        }
    }

    public static boolean isFinished() {
        return state == 30;
    }

    private static void loadMessage() {
        message = UiLayout.getText(216);
    }

    
    /**
     * Anchor 17 is `Graphics.HCENTER | Graphics.TOP`, so the text is centred at x. Starting half a
     * line above the middle centres the line vertically: height 320 with line height 20 gives y =
     * 150.
     */
    private static void drawMessage(Graphics g) {
        BitmapFont font = DCmDollars.getTitleLabel();
        int x = Assets.getScreenWidth() / 2;
        int y = Assets.getScreenHeight() / 2 - font.getLineHeight() / 2;
        font.drawString(g, message, x, y, 17);
    }

    private static String localize(int id) {
        return UiLayout.getText(id);
    }

    /**
     * Writes the step byte, then the two `targetUsed` flags, then the two `secondUsed` flags.
     * `readState` reads them back in this order.
     */
    public static SerialStream writeState(SerialStream out) {
        out.writeByte(state);
       for (int i = 0; i < 2; ++i) {
          out.writeBoolean(targetUsed[i]);
       }
       for (int i = 0; i < 2; ++i) {
          out.writeBoolean(secondUsed[i]);
       }
        return out;
    }

    /**
     * Restores the flags first and recounts the taps from them, so step 7 or 14 resumes with the
     * right count. It then re-enters the step with a plain redraw.
     */
    public static SerialStream readState(SerialStream in) throws EOFException {
        byte n = in.readByte();
       targetCount = 0;
       secondCount = 0;
       for (int i = 0; i < 2; ++i) {
          targetUsed[i] = in.readBoolean();
          if (targetUsed[i]) {
             ++targetCount;
          }
       }
       for (int i = 0; i < 2; ++i) {
          secondUsed[i] = in.readBoolean();
          if (secondUsed[i]) {
             ++secondCount;
          }
       }
        // Restores to the dialog that starts each group rather than to a mid-step. Steps 2–4 map
        // to 2, 5–7 to 5, 8–11 to 8, 12–14 to 12, 15–17 to 15, 18–20 to 18, 21–25 to 21 and 26–27
        // to 26. Walker-moving entry actions are never run during a restore.
        switch (n) {
            case 2:
              setState((byte) 2, false);
              break;

            case 3:
                
                setState((byte) 2, false);
                break;

            case 4:
               
                setState((byte) 2, false);
                break;

            case 5:

                setState((byte) 5, false);
                break;

            case 6:
            case 7:
                
                setState((byte) 5, false);
                break;

            case 8:
                setState((byte) 8, false);
                break;

            case 9:
            case 10:
            case 11:
                setState((byte) 8, false);
                break;

            case 12:
                setState((byte) 12, false);
                break;

            case 13:
            case 14:
                setState((byte) 12, false);
                break;

            case 15:
                setState((byte) 15, false);
                break;

            case 16:
                setState((byte) 15, false);
                break;

            case 17:
                setState((byte) 15, false);
                break;

            case 18:
                setState((byte) 18, false);
                break;

            case 19:
                setState((byte) 18, false);
                break;

            case 20:
            
                setState((byte) 18, false);
                break;

            case 21:
                setState((byte) 21, false);
                break;

            case 22:
                setState((byte) 21, false);
                break;

            case 23:
                setState((byte) 21, false);
                break;

            case 24:
            case 25:
                setState((byte) 21, false);
                break;

            case 26:
                setState((byte) 26, false);
                break;

            case 27:
                setState((byte) 26, false);
            break;

            case 28:
                // A save made on the last dialog restores as finished, which also releases the
                // tutorial resources.
                setState((byte) 30, false);
            break;

            case 29:
            default:
                setState(n, false);
                break;
        }
        return in;
     }

    /**
     * Returns every static field to its start values so a new tutorial can begin. `start` and
     * `locateHeroStart` must be called again before use. The caption is kept.
     */
    public static void reset() {
        state = 0;
        game = null;
        pendingKey = 0;
        pendingSelect = false;
        transitionPending = false;
        previousState = 0;
        idleTicks = 0;
        target = null;
        player = null;
        walker = null;
        items = null;
        itemWidths = null;
        itemHeights = null;
        message = null;
       targetCount = 0;
       for (int i = 0; i < targetUsed.length; ++i) {
          targetUsed[i] = false;
       }
       secondCount = 0;
       for (int i = 0; i < secondUsed.length; ++i) {
          secondUsed[i] = false;
       }
    }
    
    /**
     * Re-reads caption 220 and message 216 from `UiLayout` without touching the step or sprites.
     */
    public static void reloadText() {
        caption = UiLayout.getText(220);
        loadMessage();
    } 



}
