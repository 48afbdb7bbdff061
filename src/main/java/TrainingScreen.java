/*
 * Static-only screen that shows one of nine levels in a panel, chosen with left and right keys.
 * Loading is split across frames by advance(false). The first call runs initResources, the next
 * nine set up one level each, one more sets up the banner, and the last marks the screen ready.
 * advance(true) returns that step count instead, which resetCountdown uses. reset frees every
 * resource, while softReset only rewinds the step state. The static helpers derive income, cost
 * and duration from the levelData and slotData tables.
 */
import javax.microedition.lcdui.Graphics;

public class TrainingScreen
{
    /**
     * Column use: [0] level value from getLevelXpValue, [1] duration in seconds, [2] base for
     * computeSlotCost, [3] base for computeIncome, [4] text key of the name, [5] panel sprite id,
     * [6] icon id.
     */
    public static final int[][] levelData = {
        {1, 180, 36, 350, 246, 0x00020031, 0x00020095},
        {3, 1800, 200, 1230, 247, 0x00020064, 0x00020045},
        {7, 3600, 300, 1570, 248, 0x00020074, 0x0002007A},
        {15, 14400, 425, 4300, 249, 0x00020099, 0x0002006B},
        {20, 28800, 500, 5800, 250, 0x00020083, 0x0002003C},
        {25, 43200, 1500, 8500, 251, 0x0002008F, 0x00020098},
        {30, 86400, 2000, 12000, 252, 0x00020046, 0x00020012},
        {40, 172800, 2500, 17000, 253, 0x0002004D, 0x000200AD},
        {50, 259200, 3000, 20700, 254, 0x0002005C, 0x0002007E}
    };
    /**
     * Rows are indexed by house tier; column [0] is the slot count, [1] the percentage used by
     * computeSlotCost, and [2] the percentage used by computeIncome.
     */
    private static final short[][] slotData = {
        {3, 250, 100}, {4, 250, 115}, {5, 270, 280}, {6, 270, 300},
        {5, 270, 395}, {6, 70, 410}, {8, 330, 270}, {9, 330, 275},
        {20, 290, 355}, {28, 290, 480}, {25, 290, 400}, {30, 290, 500},
        {6, 290, 600}, {7, 290, 680}, {35, 300, 440}, {50, 300, 900},
        {5, 300, 1450}
    };

    /**
     * Set by handleKey while a dialog is showing and consumed by the next update.
     */
    private static boolean backPressed;

    private static int levelIndex = 0;
    private static int tickCount;
    private static boolean ready = false;
    private static boolean initialized = false;
    private static int countdown;
    private static boolean introDone = false;
    private static boolean introShown = false;
    private static Sprite overlay;
    private static int selectedIndex;
    private static int iconOffset;
    private static int valueOffset;
    private static int titleHeight;
    private static int footerHeight;
    private static int valueOffsetAlt;
    private static int valueOffsetB;
    private static int maxIconWidth;
    private static int maxIconHeight;
    private static int panelWidth;
    private static int panelHeight;
    private static int maxHeaderWidth;
    private static int maxHeaderHeight;
    private static int rowHeight;
    private static String firstLine;
    private static String secondLine;
    private static String thirdLine;
    private static String extraLine;
    private static NumberLayout barSprite;
    private static Sprite[] frames;
    private static Sprite iconA;
    private static Sprite iconB;
    private static Sprite iconC;
    private static Sprite iconD;
    private static Sprite iconE;
    private static Sprite iconF;
    private static String hintText;
    private static String[] names;
    private static NumberLabel[] nameTexts;
    private static NumberLabel[] costTexts;
    private static NumberLabel[] valueTexts;
    private static NumberLabel[] footerTexts;
    private static int[] timeValues;
    private static int[] timeUnits;

    public static boolean isReady() {
        return ready;
    }

    public static int getTickCount() {
        return tickCount;
    }

    public static int getCountdown() {
        return countdown;
    }

    public static void resetCountdown() {
        // With nine levels, counting yields 1 + 9 + 1 + 1 = 12 steps, so the countdown starts at
        // 11.
        countdown = advance(true);
        countdown--;
    }

    // Loads the screen one step per call; with countOnly set, returns the number of steps instead.
    public static int advance(boolean countOnly) {
        // In counting mode no state is touched and tickCount does not move.
        if (!countOnly) {
            tickCount++;
        }
        int result = 0;
        if (countOnly) {
            result++;
        } else if (!initialized) {
            initResources();
            initialized = true;
            return 0;
        }
        if (countOnly) {
            result += levelData.length;
        } else if (!introDone) {
            // Each level starts with name value 0 and uses tier 0 for slot count and cost; the
            // duration is passed in minutes, so level 0's 180 s becomes 3.
            setupLevel(levelIndex, levelData[levelIndex][4], 0, getLevelXpValue(levelIndex),
                getSlotCount(0), computeSlotCost(levelIndex, 0), getLevelSeconds(levelIndex) / 60);
            // After the last level, introDone stops this branch; levelIndex is left at 9 and stays
            // there until a reset.
            if (levelIndex == levelData.length - 1) {
                introDone = true;
            }
            levelIndex++;
            return 0;
        }
        if (countOnly) {
            result++;
        } else if (!introShown) {
            introShown = true;
            // The banner is set up only once the tutorial is finished, while the overlay below is
            // fetched only while it is not.
            if (Tutorial.isFinished()) {
                UiLayout.setupBanner(Assets.getScreenWidth() / 2, Assets.getScreenHeight() / 2,
                    panelWidth, selectedIndex, 8, false, false);
            }
            return 0;
        }
        if (countOnly) {
            result++;
        } else {
            if (!Tutorial.isFinished() && overlay == null) {
                overlay = UiLayout.getSprite(131134);
            }
            ready = true;
            return 0;
        }
        return result;
    }

    /**
     * Drops every loaded resource and rewinds all step state, so the next advance calls reload
     * everything from initResources.
     */
    public static void reset() {
        firstLine = null;
        secondLine = null;
        thirdLine = null;
        extraLine = null;
        barSprite = null;
        frames = null;
        iconA = null;
        iconB = null;
        iconC = null;
        iconD = null;
        iconE = null;
        iconF = null;
        hintText = null;
        names = null;
        nameTexts = null;
        costTexts = null;
        valueTexts = null;
        footerTexts = null;
        timeValues = null;
        timeUnits = null;
        overlay = null;
        initialized = false;
        introDone = false;
        introShown = false;
        levelIndex = 0;
        tickCount = 0;
        ready = false;
        System.gc();
    }

    /**
     * Rewinds the step state without dropping references; initResources and setupLevel rebuild the
     * arrays on the next load anyway.
     */
    public static void softReset() {
        overlay = null;
        initialized = false;
        introDone = false;
        introShown = false;
        levelIndex = 0;
        tickCount = 0;
        ready = false;
    }

    /**
     * For the actor's tier, nameTexts gets the income, valueTexts gets the slot count (through
     * setCostValue) and footerTexts gets the slot cost (through setValueText).
     */
    public static void refreshLevels(Actor actor) {
        int slot = actor.getHouseTier();
        for (int i = 0; i < levelData.length; i++) {
            setNameValue(i, computeIncome(i, slot, actor.getRentBonus()));
            setCostValue(i, getSlotCount(slot));
            setValueText(i, computeSlotCost(i, slot));
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void resetSelectedIndex() {
        selectedIndex = 0;
    }

    public static void update(int deltaTime) {
        // A back press from a dialog uses up this frame: the message is cleared and no animation
        // advances.
        if (backPressed) {
            backPressed = false;
            Game.clearPendingMessage();
            Game.requestRedraw();
            return;
        }
        // Only the selected level's panel sprite is animated.
        frames[selectedIndex].advance(deltaTime);
        iconA.advance(deltaTime);
        iconB.advance(deltaTime);
        iconC.advance(deltaTime);
        iconD.advance(deltaTime);
        iconE.advance(deltaTime);
        UiLayout.tickBanners(deltaTime);
    }

    public static void paint(GameCanvas screen) {
        if (!ready) {
            return;
        }
        DCmDollars.getTitleLabel().drawString(screen.getGraphics(), hintText, Assets.getScreenWidth() / 2, 8, 17);
        drawScreen(screen);
        UiLayout.paintBanners(screen);
    }

    public static void handleKey(int keyCode, int eventType, int keyFlags) {
        if (Game.hasDialog()) {
            // Keys 1, -8, 100 and -5, on event type 0 or 3, close a dialog through backPressed;
            // every other key is ignored while the dialog shows.
            if ((eventType == 0 || eventType == 3) && (keyCode == 1 || keyCode == -8 || keyCode == 100 || keyCode == -5)) {
                backPressed = true;
            }
            return;
        }
        if (eventType == 0 && Tutorial.isFinished()) {
            // 52 and 54 are the codes of keys 4 and 6; they step the selection within 0..8, moving
            // the banner in step, and work only after the tutorial is finished.
            if (keyFlags == 52) {
                if (selectedIndex > 0) {
                    UiLayout.prevBanner();
                    selectedIndex--;
                }
            } else if (keyFlags == 54 && selectedIndex + 1 < 9) {
                UiLayout.nextBanner();
                selectedIndex++;
            }
        }
    }

    public static final int getLevelSlotCount(Actor actor) {
        return getSlotCount(actor.getHouseTier());
    }

    public static final int getSlotCount(int idx) {
        return slotData[idx][0];
    }

    public static final String getLevelName(int levelIdx) {
        return TextStore.getText(levelData[levelIdx][4]);
    }

    public static final int getLevelIcon(int levelIdx) {
        return levelData[levelIdx][6];
    }

    public static final int getLevelIncome(Actor actor) {
        // Only an actor in state 1 gets its rent bonus; any other state computes with bonus 0.
        if (actor.getState() == 1) {
            return computeIncome(actor.getLevel(), actor.getHouseTier(), actor.getRentBonus());
        }
        return computeIncome(actor.getLevel(), actor.getHouseTier(), 0);
    }

    public static final int computeIncome(int levelIdx, int slotIdx, int bonus) {
        // The int product is divided by 100 first, and the bonus is in hundredths of a percent.
        // Example: level 0 at tier 0 gives 350*100/100 = 350, and a bonus of 500 gives
        // 350*10500/10000 = 367.
        long baseCost = levelData[levelIdx][3] * slotData[slotIdx][2] / 100;
        return (int) (baseCost * (10000 + bonus) / 10000L);
    }

    public static final int computeSlotCost(int levelIdx, int slotIdx) {
        // Example: level 0 at tier 0 costs 36*250/100 = 90.
        return levelData[levelIdx][2] * slotData[slotIdx][1] / 100;
    }

    public static final int getLevelXp(Actor actor) {
        return getLevelXpValue(actor.getLevel());
    }

    public static final int getLevelXpValue(int levelIdx) {
        return levelData[levelIdx][0];
    }

    public static final int getLevelSeconds(int levelIdx) {
        return levelData[levelIdx][1];
    }

    public static final int getLevelMillis(Actor actor) {
        return getLevelMillisValue(actor.getLevel());
    }

    public static final int getLevelMillisValue(int levelIdx) {
        // The largest value, 259200 s, becomes 259,200,000 ms, which still fits in an int.
        return (int) (levelData[levelIdx][1] * 1000 * 1.0F);
    }

    private static void initResources() {
        measureLayout();
        // Panel parts 2 to 5 provide column x positions, each falling back along a chain when
        // absent; zero results are then replaced by the alternate offsets. Parts 0 and 1 are read
        // without a null check.
        panelWidth = UiLayout.getSprite(131252).getRightBound();
        panelHeight = UiLayout.getSprite(131252).getBottomBound();
        if (UiLayout.getSprite(131252).getPart(2) != null) {
            valueOffset = UiLayout.getSprite(131252).getPart(2).getX();
        }
        iconOffset = valueOffset;
        Glyph tmpBox = UiLayout.getSprite(131252).getPart(3);
        if (tmpBox != null) {
            iconOffset = tmpBox.getX();
        }
        valueOffsetAlt = valueOffset;
        tmpBox = UiLayout.getSprite(131252).getPart(4);
        if (tmpBox != null) {
            valueOffsetAlt = tmpBox.getX();
        }
        valueOffsetB = iconOffset;
        tmpBox = UiLayout.getSprite(131252).getPart(5);
        if (tmpBox != null) {
            valueOffsetB = tmpBox.getX();
        }
        if (valueOffset == 0) {
            valueOffset = valueOffsetAlt;
        }
        if (iconOffset == 0) {
            iconOffset = valueOffsetB;
        }
        titleHeight = UiLayout.getSprite(131252).getPart(0).getY();
        // The footer height is the distance from part 1's y down to the panel bottom.
        footerHeight = panelHeight - UiLayout.getSprite(131252).getPart(1).getY();
        firstLine = UiLayout.getText(271);
        secondLine = UiLayout.getText(279);
        thirdLine = UiLayout.getText(280);
        barSprite = new NumberLayout(131174, true);
        frames = new Sprite[levelData.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = UiLayout.getSprite(levelData[i][5]);
        }
        iconA = new Sprite();
        UiLayout.getSprite(131127).copyTo(iconA);
        iconB = new Sprite();
        UiLayout.getSprite(131088).copyTo(iconB);
        iconC = new Sprite();
        UiLayout.getSprite(131188).copyTo(iconC);
        iconD = new Sprite();
        UiLayout.getSprite(131260).copyTo(iconD);
        iconE = new Sprite();
        UiLayout.getSprite(131210).copyTo(iconE);
        // The larger size of iconD and iconE sizes the bottom row in drawScreen.
        if (iconD.getRightBound() > iconE.getRightBound()) {
            maxIconWidth = iconD.getRightBound();
        } else {
            maxIconWidth = iconE.getRightBound();
        }
        if (iconD.getBottomBound() > iconE.getBottomBound()) {
            maxIconHeight = iconD.getBottomBound();
        } else {
            maxIconHeight = iconE.getBottomBound();
        }
        hintText = UiLayout.getText(243);
        // Fixed at nine entries, matching the nine levelData rows and the selection limit in
        // handleKey.
        names = new String[9];
        nameTexts = new NumberLabel[9];
        costTexts = new NumberLabel[9];
        valueTexts = new NumberLabel[9];
        footerTexts = new NumberLabel[9];
        timeValues = new int[9];
        timeUnits = new int[9];
    }

    /**
     * The header column is as wide and tall as the largest of three header icons, and each row is
     * the taller of that height and the highlight font's line height.
     */
    private static void measureLayout() {
        maxHeaderWidth = UiLayout.getSprite(131127).getRightBound();
        maxHeaderHeight = UiLayout.getSprite(131127).getBottomBound();
        int candidate = UiLayout.getSprite(131088).getRightBound();
        int candidate2 = UiLayout.getSprite(131088).getBottomBound();
        if (candidate > maxHeaderWidth) {
            maxHeaderWidth = candidate;
        }
        if (candidate2 > maxHeaderHeight) {
            maxHeaderHeight = candidate2;
        }
        candidate = UiLayout.getSprite(131188).getRightBound();
        candidate2 = UiLayout.getSprite(131188).getBottomBound();
        if (candidate > maxHeaderWidth) {
            maxHeaderWidth = candidate;
        }
        if (candidate2 > maxHeaderHeight) {
            maxHeaderHeight = candidate2;
        }
        if (maxHeaderHeight > DCmDollars.getHighlightLabel().getLineHeight()) {
            rowHeight = maxHeaderHeight;
        } else {
            rowHeight = DCmDollars.getHighlightLabel().getLineHeight();
        }
    }

    private static void setupLevel(int idx, int nameKey, int nameImg, int bonusImg, int costImg,
    int unitImg, int minutes) {
        names[idx] = UiLayout.getText(nameKey);
        nameTexts[idx] = new NumberLabel(nameImg, 1);
        nameTexts[idx].setRenderer(barSprite);
        nameTexts[idx].setFlags(24);
        costTexts[idx] = new NumberLabel(bonusImg, 0);
        costTexts[idx].setRenderer(barSprite);
        costTexts[idx].setFlags(24);
        valueTexts[idx] = new NumberLabel(costImg, 0);
        valueTexts[idx].setRenderer(barSprite);
        valueTexts[idx].setFlags(24);
        footerTexts[idx] = new NumberLabel(unitImg, 1);
        footerTexts[idx].setRenderer(UiLayout.getPopupMenu());
        footerTexts[idx].setFlags(17);
        setTimeParts(idx, minutes);
    }

    private static void setTimeParts(int idx, int minutes) {
        // Durations are shown in one unit only, truncated: more than 1439 minutes gives days (unit
        // 0), more than 59 gives hours (unit 1), otherwise minutes (unit 2). Examples: 4320
        // becomes 3 days, 60 becomes 1 hour, 30 stays 30 minutes.
        if (minutes > 1439) {
            int days = minutes / 1440;
            timeValues[idx] = days;
            timeUnits[idx] = 0;
        } else if (minutes > 59) {
            int hours = minutes / 60;
            timeValues[idx] = hours;
            timeUnits[idx] = 1;
        } else {
            timeValues[idx] = minutes;
            timeUnits[idx] = 2;
        }
    }

    public static void setNameValue(int idx, int value) {
        nameTexts[idx].setImageId(value);
    }

    public static void setCostValue(int idx, int value) {
        valueTexts[idx].setImageId(value);
    }

    public static void setValueText(int idx, int value) {
        footerTexts[idx].setImageId(value);
    }

    public static void drawScreen(GameCanvas screen) {
        Graphics g = screen.getGraphics();
        int screenWidth = Assets.getScreenWidth();
        int screenHeight = Assets.getScreenHeight();
        int panelX = (screenWidth - panelWidth) / 2;
        // The panel is centred on the screen and then nudged down by 3 pixels.
        int panelY = (screenHeight - panelHeight) / 2 + 3;
        frames[selectedIndex].paint(g, panelX, panelY);
        int centerX = screenWidth / 2;
        int currentY = panelY + titleHeight;
        BitmapFont font = DCmDollars.getSubLabel();
        font.drawString(g, names[selectedIndex], centerX, currentY, 17);
        // The height left over after the title, footer, icon row, name line and three rows is
        // split evenly, half above the rows and half below.
        currentY = panelY + titleHeight + font.getLineHeight() + (
            panelHeight - titleHeight - footerHeight - maxIconHeight - font.getLineHeight() - 3 * rowHeight) / 2;
        int iconX = panelX + valueOffset;
        int rowY = currentY + (rowHeight - iconA.getBottomBound()) / 2;
        iconA.paint(g, iconX, rowY);
        rowY = currentY + rowHeight + (rowHeight - iconB.getBottomBound()) / 2;
        iconB.paint(g, iconX, rowY);
        rowY = currentY + 2 * rowHeight + (rowHeight - iconC.getBottomBound()) / 2;
        iconC.paint(g, iconX, rowY);
        BitmapFont smallFont = DCmDollars.getHighlightLabel();
        int lineH = smallFont.getLineHeight();
        // The label column starts half a valueOffset to the right of the widest header icon.
        int textX = panelX + 3 * valueOffset / 2 + maxHeaderWidth;
        int textY = currentY + (rowHeight - lineH) / 2;
        smallFont.drawString(g, firstLine, textX, textY, 20);
        textY = currentY + rowHeight + (rowHeight - lineH) / 2;
        smallFont.drawString(g, secondLine, textX, textY, 20);
        textY = currentY + 2 * rowHeight + (rowHeight - lineH) / 2;
        smallFont.drawString(g, thirdLine, textX, textY, 20);
        barSprite.getAdvance();
        // The three numbers are drawn at the same x, set back from the panel's right edge by
        // iconOffset.
        int rightX = panelX + panelWidth - iconOffset + 0;
        rowY = currentY + (rowHeight - nameTexts[selectedIndex].getFrameWidth()) / 2;
        nameTexts[selectedIndex].draw(screen, rightX + 0, rowY);
        rowY = currentY + rowHeight + (rowHeight - costTexts[selectedIndex].getFrameWidth()) / 2;
        costTexts[selectedIndex].draw(screen, rightX + 0, rowY);
        rowY = currentY + 2 * rowHeight + (rowHeight - valueTexts[selectedIndex].getFrameWidth()) / 2;
        valueTexts[selectedIndex].draw(screen, rightX + 0, rowY);
        int placeX = panelX + valueOffsetAlt + valueOffsetAlt / 2 + maxIconWidth / 2;
        // The left bottom icon is centred vertically in the band of height maxIconHeight just
        // above the footer.
        int placeY = panelY + panelHeight - footerHeight - maxIconHeight / 2;
        iconD.paint(g, placeX, placeY);
        int unitY = placeY - footerTexts[selectedIndex].getFrameWidth() / 2;
        footerTexts[selectedIndex].draw(screen, placeX, unitY);
        smallFont = DCmDollars.getSubLabel();
        // The time icon mirrors the left one: it is measured in from the right edge by
        // valueOffsetB and centred in that same band.
        int timeX = panelX + panelWidth - valueOffsetB - maxIconWidth / 2
            - iconE.getRightBound() / 2 + 0;
        int timeY = panelY + panelHeight - footerHeight - maxIconHeight / 2 - iconE.getBottomBound() / 2;
        iconE.paint(g, timeX, timeY);
        int timeCenterX = timeX + iconE.getRightBound() / 2;
        int timeCenterY = timeY + iconE.getBottomBound() / 2;
        timeCenterY += 0;
        // The duration is drawn at the centre of iconE, using the value and unit that setTimeParts
        // stored for the selected level.
        NumberLayout.drawDuration(g, timeValues[selectedIndex], timeUnits[selectedIndex],
            timeCenterX, timeCenterY, 17, smallFont);
    }
}
