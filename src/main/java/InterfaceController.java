/**
 * Static controller that draws per-object interface overlays and changes actors' effects. Callers
 * first store shared state through the setters: world, actor, command, cursor position and image,
 * and action id. runCommand then stores a code, and executeCommand switches on it, acting on the
 * stored job and actor. handleAction reacts to a job's kind on a target by updating effects, scan
 * area, mission progress and income buffs, and reports whether it acted. loadBoxImages must run
 * before tickBoxImages or the box drawing, since those use the images and slice ids it sets.
 */
public class InterfaceController {
    private static NumberLayout spriteSheet;
    private static Sprite footprintImage;
    private static int footprintSlice;
    private static Sprite rangeImage;
    private static int rangeSlice;
    private static int cursorX;
    private static int cursorY;
    private static Sprite cursorImage;
    private static int actionId;
    private static int commandCode;
    private static MapLoader world;
    private static Actor actor;
    private static Job command;

    /**
     * Dispatches on the stored commandCode, not on cmd's kind, so runCommand must set the code
     * first; unlisted codes do nothing.
     */
    private static void executeCommand(Job cmd, Actor target) {
        switch (commandCode) {
            case 100:
                target.addEffect(cmd);

                break;
            case 101:
                target.removeEffectById(cmd.getKind());

                break;
            case 102:
                // The cursor image's time follows the job's progress, so the frame drawn matches
                // how far the job has run.
                cursorImage.setTime(cmd.getProgress());

                // For action 133 the image is raised by half the caption height, e.g. a caption
                // height of 30 lifts it 15 pixels.
                if (actionId == 133) {
                    cursorImage.drawAt(cursorX, cursorY - (UiLayout.getCaptionHeight() >> 1));
                } else {
                    cursorImage.drawAt(cursorX, cursorY);
                }

                break;
            case 103:
                GameCanvas gc = Assets.getCanvas();

                // The repair-cost ribbon is drawn only for broken targets, and the 1024 scale is
                // bracketed by saveState and restoreState so later drawing is unaffected.
                if (target.isBroken()) {
                    gc.saveState();
                    gc.setScale(1024, 1024);
                    UiLayout.drawRibbon(gc.getGraphics(), cursorX, cursorY, spriteSheet, target.getRepairCost());
                    gc.restoreState();
                }

                break;
            case 104:
                target.setOutlineColor(0xff909000);

                break;
            case 105:
                target.setOutlineColor(0xff808080);

                break;
            case 108:
                target.addEffect(BuffManager.findBuff(actionIdFor(target)));

                break;
            case 111:
                Job buff = target.addEffect(BuffManager.findBuff(139));
                // The limit is the larger of the job's limit and the game timeout, e.g. 300 and
                // 500 give 500; while the tutorial is unfinished it becomes -1 instead.
                int adjustedTimeout = Math.max(cmd.getLimit(), GameFlow.getTimeout());

                if (!Tutorial.isFinished()) {
                    adjustedTimeout = -1;
                }

                buff.setLimit(adjustedTimeout);

                break;
            case 112:
                // Resets progress, then clamps the target's position into the camera bounds on
                // each axis separately.
                cmd.setProgress(0);

                WorldCamera camera = world.getCamera();
                float minX = camera.getMinX();
                float maxX = camera.getMaxX();
                float minY = camera.getMinY();
                float maxY = camera.getMaxY();

                if (target.getPosX() < minX) {
                    target.setPosX(minX);
                } else if (target.getPosX() > maxX) {
                    target.setPosX(maxX);
                }

                if (target.getPosY() < minY) {
                    target.setPosY(minY);
                } else if (target.getPosY() > maxY) {
                    target.setPosY(maxY);
                }

                break;
            case 113:
                target.addEffect(BuffManager.findBuff(108)).setLimit(target.getProductionTime());

                break;
            case 125:
                drawFootprintBox(cmd, target);

                break;
            case 131:
                drawRangeBox(target);
                // The range box is drawn first so the target renders on top of it.
                target.render(Assets.getCanvas());

                break;
            case 135:
                GameCanvas canvas = Assets.getCanvas();
                canvas.saveState();
                canvas.setScale(1024, 1024);
                // Subtracting half the caption width and height centres the caption on the cursor.
                UiLayout.paintCaption(canvas.getGraphics(), cursorX - (UiLayout.getCaptionWidth() >> 1),
                    cursorY - (UiLayout.getCaptionHeight() >> 1));
                canvas.restoreState();

                break;
            case 136:
                if (cmd.getProgress() > 0) {
                    int yShift = 25;
                    // cursorY is shared state, so this 25-pixel shift stays for later draws until
                    // setCursor sets it again.
                    cursorY -= yShift;
                    drawFloatingIcon(cmd.getLastId(), cmd);
                }

                break;
            case 137:
                if (cmd.getProgress() > 0) {
                    drawFloatingLabel(cmd.getLastId(), cmd);
                }

                break;
            case 139:
                target.addEffect(BuffManager.findBuff(140));

                // The flag makes setPendingItem run only when this case finds it unset.
                if (!Hero.isTriggered()) {
                    Hero.setTriggered(true);
                    Game.setPendingItem();
                }

                break;
            case 141:
                WorldCamera cam = world.getCamera();
                int originX = (int)target.getPosX();
                int originY = (int)target.getPosY();
                // The angle points from the target toward the camera position.
                int angle = FixedMath.atan2(((int)cam.getX()) - originX, ((int)cam.getY()) - originY);
                int direction = 0;
                int octantStart = 120;
                // split the circle into six 60-degree sectors
                int segment = ((angle + octantStart) % 360) / 60;

                // Adding 120 before splitting shifts the sectors: angle 50 becomes 170, sector 2,
                // direction 5; angle 300 becomes 60, sector 1, direction 4.
                switch (segment) {
                    case 0:
                        direction = 3;

                        break;
                    case 1:
                        direction = 4;

                        break;
                    case 2:
                        direction = 5;

                        break;
                    case 3:
                        direction = 0;

                        break;
                    case 4:
                        direction = 1;

                        break;
                    default:
                        direction = 2;

                        break;
                }

                GameCanvas shieldCanvas = Assets.getCanvas();

                // No shield is drawn in the listed tutorial states; otherwise its distance from
                // the cursor depends on the state: 24, 20 or 16 in states 4, 11 and 25, else 8,
                // converted to fixed point.
                if (Tutorial.getState() != 17 && Tutorial.getState() != 9
                    && Tutorial.getState() != 8 && Tutorial.getState() != 22
                    && Tutorial.getState() != 21 && Tutorial.getState() != 6
                    && Tutorial.getState() != 13 && Tutorial.getState() != 1) {
                    Sprite shield = Tutorial.getItems()[direction];
                    int xOffset = 0;
                    int radius = 0;

                    if (Tutorial.getState() == 4) {
                        radius = FixedMath.toFixed(24);
                    } else if (Tutorial.getState() == 11) {
                        radius = FixedMath.toFixed(20);
                    } else if (Tutorial.getState() == 25) {
                        radius = FixedMath.toFixed(16);
                    } else {
                        radius = FixedMath.toFixed(8);
                    }

                    // The offsets are the radius times the cosine and sine of the same angle,
                    // placing the shield on a circle around the cursor in the camera's direction.
                    xOffset = FixedMath.toInt(FixedMath.multiply(
                                FixedMath.cosine(angle), radius));

                    int yOffset = FixedMath.toInt(FixedMath.multiply(
                                FixedMath.sine(angle), radius));

                    shield.paint(shieldCanvas.getGraphics(), cursorX + xOffset, cursorY + yOffset);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Only jobs of kind 135 are handled: buff 133 is added while the sign board for the target's
     * type has a free slot and removed otherwise.
     */
    public static void refreshCursorState(Actor target, Job job) {
        if (job.getKind() == 135) {
            if (SignBoard.hasFreeSlot(SignBoard.fromObjectId(target.getObjectType()))) {
                target.addEffect(BuffManager.findBuff(133));
            } else {
                target.removeEffectById(133);
            }
        }
    }

    private static void drawFloatingIcon(int localId, Job command) {
        int y = 0;

        if (spriteSheet == null) {
            spriteSheet = ClipHelper.getNumberLayout();
        }

        // y is interpolated from 0 to 50 by the job's progress over its limit, and is subtracted
        // below, so the number rises as the job runs.
        y = FrameCache.lerp(0, 50, command.getProgress(), command.getLimit());

        GameCanvas canvas = Assets.getCanvas();
        canvas.saveState();
        canvas.setScale(1024, 1024);

        // Uses the stored actor, not the command's target: half of height times 16 lifts the
        // number above it, e.g. height 2 gives 16 pixels, on top of the rising offset.
        spriteSheet.encodeNonNegative(localId, cursorX, cursorY - y - ((actor.getHeight() * 16) >> 1), 33);
        canvas.restoreState();
    }

    private static void drawFloatingLabel(int textId, Job command) {
        int y = 0;

        if (spriteSheet == null) {
            spriteSheet = ClipHelper.getNumberLayout();
        }

        y = FrameCache.lerp(0, 50, command.getProgress(), command.getLimit());
        // Unlike drawFloatingIcon, this draws without changing or restoring the canvas scale.
        spriteSheet.encodeGrouped(textId, cursorX, cursorY - y - ((actor.getHeight() * 16) >> 1), 33, true);
    }

    public static void loadBoxImages() {
        footprintImage = SpriteCache.getSprite(131118, true);
        // The two images take the last two slice positions, footprint second to last and range
        // last; the returned slice ids are kept for drawSlice.
        footprintSlice = UiLayout.registerSlice(footprintImage, false, true,
                UiLayout.getSliceCount() - 2);

        rangeImage = SpriteCache.getSprite(131213, true);
        rangeSlice = UiLayout.registerSlice(rangeImage, false, true,
                UiLayout.getSliceCount() - 1);
    }

    public static void tickBoxImages(int dt) {
        footprintImage.advance(dt);
        rangeImage.advance(dt);
    }

    private static void drawFootprintBox(Job cmd, Actor target) {
        WorldCamera cam = world.getCamera();
        // Size in tiles times 16 gives world units, and BORDER adds 8 on each side: width 2 gives
        // 32 plus 16, so 48.
        float x = target.getWidth() * 16.0F;
        float y = target.getHeight() * 16.0F;
        int BORDER = 8;

        GameCanvas canvas = Assets.getCanvas();
        canvas.saveState();
        canvas.setScale(1024, 1024);
        UiLayout.drawSlice(canvas, footprintImage, false, footprintSlice,
                cam.toScreenX(target.getPosX()) - BORDER,
                cam.toScreenY(target.getPosY()) - BORDER,
                cam.floorX(x) + BORDER + BORDER,
                cam.floorY(y) + BORDER + BORDER);
        canvas.restoreState();
    }

    private static void drawRangeBox(Actor target) {
        // Range is in tiles and widens the box on every side; a range of 0 or less draws nothing.
        // Range 3, width 2: the box starts 48 left of posX and is (2 + 6) * 16 = 128 wide.
        int radius = target.getRange();

        if (radius <= 0) {
            return;
        }

        WorldCamera cam = world.getCamera();
        float boxX = target.getPosX() - radius * 16.0F;
        float boxY = target.getPosY() - radius * 16.0F;
        float boxWidth = (target.getWidth() + (radius << 1)) * 16.0F;
        float boxHeight = (target.getHeight() + (radius << 1)) * 16.0F;

        GameCanvas canvas = Assets.getCanvas();
        canvas.saveState();
        canvas.setScale(1024, 1024);
        UiLayout.drawSlice(canvas, rangeImage, false, rangeSlice,
                cam.toScreenX(boxX), cam.toScreenY(boxY),
                cam.floorX(boxWidth), cam.floorY(boxHeight));
        canvas.restoreState();
    }

    public static void setCursor(int x, int y, int id, Sprite image) {
        cursorX = x;
        cursorY = y;
        cursorImage = image;
    }

    public static void setWorld(MapLoader loader) {
        world = loader;

        if (spriteSheet == null) {
            spriteSheet = ClipHelper.getNumberLayout();
        }
    }

    public static void setActor(Actor newActor) {
        actor = newActor;
    }

    public static void setCommand(Job cmd) {
        command = cmd;
    }

    public static void setActionId(int id) {
        actionId = id;
    }

    /**
     * Returns true only when a case acted; unlisted kinds, or targets failing a case's checks,
     * give false.
     */
    public static boolean handleAction(Actor target, Job command) {
        boolean handled = false;

        switch (command.getKind()) {
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
                // Kinds 113 to 122 remove the target's per-type effect chosen by actionIdFor, turn
                // off its scan area, and take countInhabitants as the boost.
                target.removeEffectById(actionIdFor(target));
                CityMap.setScanArea(target, false);

                int supplyBoost = CityMap.countInhabitants(1, false);

                // Type 17 with a positive boost advances 28, plus 18, 19 and 20 for each cost the
                // boost reaches; e.g. boost 5 with costs 3, 5 and 8 advances 18 and 19.
                if (target.getObjectType() == 17 && supplyBoost > 0) {
                    MissionManager.updateProgress(28);

                    if (supplyBoost >= MissionManager.getCost(18)) {
                        MissionManager.updateProgress(18);
                    }

                    if (supplyBoost >= MissionManager.getCost(19)) {
                        MissionManager.updateProgress(19);
                    }

                    if (supplyBoost >= MissionManager.getCost(20)) {
                        MissionManager.updateProgress(20);
                    }
                } else if (target.getObjectType() == 18 && supplyBoost > 0) {
                    MissionManager.updateProgress(29);

                    if (supplyBoost >= MissionManager.getCost(21)) {
                        MissionManager.updateProgress(21);
                    }
                } else if (target.getObjectType() == 22 && supplyBoost > 0
                        && supplyBoost >= MissionManager.getCost(22)) {
                    MissionManager.updateProgress(22);
                }

                MapMarkers.renderSprite(1, target);
                // The buff amount is income times the boost, e.g. income 10 and boost 4 give 40; a
                // zero boost gives 0.
                GameFlow.addBuff(target, target.getIncome() * supplyBoost, 137);
                target.setGlow(supplyBoost);
                world.addToLayer(1001, target);

                handled = true;

                break;
            case 138:
                // Needs an intact, road-connected target not in mode 3; during the tutorial only
                // state 19 opens the panel, yet handled is still set in every other state.
                if (!target.isBroken() && target.hasRoad() && target.getMode() != 3) {
                    if (Tutorial.isFinished()) {
                        GameFlow.openPanel(target, false);
                    } else {
                        if (Tutorial.getState() == 19) {
                            GameFlow.openPanel(target, false);
                            Tutorial.openHelp();
                        }
                    }

                    handled = true;
                }

                break;
            case 139:
                if (!target.isBroken() && target.hasRoad()) {
                    MapMarkers.renderSprite(1, target);
                    GameFlow.addBuff(target, TrainingScreen.getLevelIncome(target), 137);
                    world.addToLayer(1000, target);
                    command.setEndId(-1);

                    target.removeEffectById(139);
                    target.addEffect(BuffManager.findBuff(138));

                    // Updates are tried in order and stop at the first returning true, so 33 runs
                    // only when 30, 31 and 32 all return false.
                    if (!MissionManager.updateProgress(30) && !MissionManager.updateProgress(31)
                            && !MissionManager.updateProgress(32)) {
                        MissionManager.updateProgress(33);
                    }

                    GameFlow.refreshMenus();
                    Tutorial.abortSession();

                    handled = true;
                }

                break;
            case 140:
                if (!target.isBroken() && target.hasRoad()) {
                    target.removeEffectById(140);
                    target.addEffect(BuffManager.findBuff(138));

                    handled = true;
                }

                break;
            default:
                break;
        }

        return handled;
    }

    public static void runCommand(int id) {
        try {
            // Any exception from the command is caught and printed, so it does not reach the
            // caller.
            commandCode = id;
            executeCommand(command, actor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int actionIdFor(Actor target) {
        // Maps object types 17 to 26 onto ids 113 to 122, e.g. type 19 gives 118; type 17 and any
        // unlisted type keep 113.
        int id = 113;

        switch (target.getObjectType()) {
            case 17:

                break;
            case 18:
                id = 114;

                break;
            case 19:
                id = 118;

                break;
            case 20:
                id = 116;

                break;
            case 21:
                id = 120;

                break;
            case 22:
                id = 122;

                break;
            case 23:
                id = 121;

                break;
            case 24:
                id = 115;

                break;
            case 25:
                id = 119;

                break;
            case 26:
                id = 117;

                break;
        }

        return id;
    }
}
