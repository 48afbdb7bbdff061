/*
 * Builds and draws a four-row menu with a title, a status line, and in each row a nine-slice
 * button, an icon, a label and a number counter. Loading is spread over frames: init measures the
 * icons and counts the steps, then each step(false) call builds one piece until ready is set.
 * paint draws nothing before that point. arrangeItems totals the world's actors into the counters,
 * and the bonus methods scan the same actor list.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    private static int communityBonus;
    private static int maxIconWidth;
    private static int maxIconHeight;
    private static int rowHeight;
    /**
     * Set by the last step(false) call; paint returns early until then.
     */
    private static boolean ready = false;
    /**
     * Counts step(false) calls since the last reset or dispose.
     */
    private static int frames;
    private static int menuIndex;
    private static boolean layoutDone = false;
    private static boolean statusDone = false;
    private static boolean itemsDone = false;
    private static int listTop;
    private static int listWidth;
    private static int listHeight;
    private static int buttonHeight;
    private static String title;
    private static String status;
    private static String[] labels;
    private static Sprite[] buttons;
    private static Sprite[] icons;
    private static NumberLabel[] counters;
    private static NumberLayout font;
    private static MapLoader world;
    
    public static boolean isReady() {
        return MenuScreen.ready;
    }
    
    public static int getFrames() {
        return MenuScreen.frames;
    }
    
    public static int getMenuIndex() {
        return MenuScreen.menuIndex;
    }
    
    /**
     * Takes the largest right and bottom bounds of the four icon sprites so every icon fits one
     * column. The row height is the largest of that icon height, the highlight font's line height
     * and the first button sprite's bottom bound. Example: icon heights 30, 34, 28 and 32, line
     * height 20 and button 36 give rowHeight 36.
     */
    private static void computeLayout() {
        int width0 = 0;
        int height0 = 0;
        MenuScreen.maxIconWidth = UiLayout.getSprite(131107).getRightBound();
        MenuScreen.maxIconHeight = UiLayout.getSprite(131107).getBottomBound();
        final int width1 = UiLayout.getSprite(131175).getRightBound();
        final int height1 = UiLayout.getSprite(131175).getBottomBound();
        if (width1 > MenuScreen.maxIconWidth) {
            MenuScreen.maxIconWidth = width1;
        }
        if (height1 > MenuScreen.maxIconHeight) {
            MenuScreen.maxIconHeight = height1;
        }
        final int width2 = UiLayout.getSprite(131135).getRightBound();
        final int height2 = UiLayout.getSprite(131135).getBottomBound();
        if (width2 > MenuScreen.maxIconWidth) {
            MenuScreen.maxIconWidth = width2;
        }
        if (height2 > MenuScreen.maxIconHeight) {
            MenuScreen.maxIconHeight = height2;
        }
        final int width3 = UiLayout.getSprite(131281).getRightBound();
        final int height3 = UiLayout.getSprite(131281).getBottomBound();
        if (width3 > MenuScreen.maxIconWidth) {
            MenuScreen.maxIconWidth = width3;
        }
        if (height3 > MenuScreen.maxIconHeight) {
            MenuScreen.maxIconHeight = height3;
        }
        if (MenuScreen.maxIconHeight > DCmDollars.getHighlightLabel().getLineHeight()) {
            MenuScreen.rowHeight = MenuScreen.maxIconHeight;
        }
        else {
            MenuScreen.rowHeight = DCmDollars.getHighlightLabel().getLineHeight();
        }
        final int height4 = UiLayout.getSprite(131155).getBottomBound();
        if (height4 > MenuScreen.rowHeight) {
            MenuScreen.rowHeight = height4;
        }
    }
    
    /**
     * computeLayout must run before stepLayout uses rowHeight. step(true) returns 9 (one for the
     * title, seven from stepLayout(true) and one for the ready step), so menuIndex becomes 8. The
     * bonus scans rely on the world stored here.
     */
    public static void init(final MapLoader map) {
        MenuScreen.world = map;
        computeLayout();
        MenuScreen.menuIndex = step(true);
        --MenuScreen.menuIndex;
    }
    
    // With immediate set, counts the loading steps; otherwise runs the next pending step.
    public static int step(final boolean immediate) {
        // Each step(false) call does one piece and returns 0: first the title and font, then one
        // stepLayout piece per call until itemsDone, then ready. From a fresh start this takes 9
        // calls, the count step(true) returns.
        if (!immediate) {
            ++MenuScreen.frames;
        }
        int budget = 0;
        if (immediate) {
            ++budget;
        }
        else if (MenuScreen.title == null) {
            MenuScreen.title = UiLayout.getText(235);
            MenuScreen.font = new NumberLayout(131208, true);
            return 0;
        }
        if (immediate) {
            budget += stepLayout(true);
        }
        else if (!MenuScreen.itemsDone) {
            stepLayout(false);
            return 0;
        }
        if (immediate) {
            ++budget;
            return budget;
        }
        MenuScreen.ready = true;
        return 0;
    }
    
    /**
     * Uses the same pattern: the immediate pass adds one per stage and returns 7, while each other
     * call fills the first unfinished stage. Stages guarded by null checks are skipped once built.
     * So after reset only layout and status are redone, and the call that finds the counters built
     * also sets itemsDone.
     */
    private static int stepLayout(final boolean immediate) {
        final int screenWidth = Assets.getScreenWidth();
        final int screenHeight = Assets.getScreenHeight();
        int budget = 0;
        final int spacing = 5;
        final int itemCount = 4;
        if (immediate) {
            ++budget;
        }
        else if (!MenuScreen.layoutDone) {
            MenuScreen.listWidth = screenWidth * 29 / 30;
            MenuScreen.listHeight = itemCount * MenuScreen.rowHeight + (itemCount - 1) * 4;
            MenuScreen.listTop = (screenHeight + 8 + DCmDollars.getTitleLabel().getLineHeight() - MenuScreen.listHeight) / 2;
            MenuScreen.layoutDone = true;
            return 0;
        }
        if (immediate) {
            ++budget;
        }
        else if (!MenuScreen.statusDone) {
            MenuScreen.status = Hero.getStatusText();
            MenuScreen.statusDone = true;
            return 0;
        }
        if (immediate) {
            ++budget;
        }
        else if (MenuScreen.labels == null) {
            (MenuScreen.labels = new String[itemCount])[0] = UiLayout.getText(239);
            MenuScreen.labels[1] = UiLayout.getText(240);
            MenuScreen.labels[2] = UiLayout.getText(241);
            MenuScreen.labels[3] = UiLayout.getText(237);
            return 0;
        }
        if (immediate) {
            ++budget;
        }
        else if (MenuScreen.buttons == null) {
            MenuScreen.buttons = new Sprite[itemCount];
            MenuScreen.buttons[0] = new Sprite();
            UiLayout.getSprite(131155).copyTo(MenuScreen.buttons[0]);
            MenuScreen.buttons[1] = new Sprite();
            UiLayout.getSprite(131253).copyTo(MenuScreen.buttons[1]);
            MenuScreen.buttons[2] = new Sprite();
            UiLayout.getSprite(131231).copyTo(MenuScreen.buttons[2]);
            MenuScreen.buttons[3] = new Sprite();
            UiLayout.getSprite(131181).copyTo(MenuScreen.buttons[3]);
            // When drawing, the row pitch comes from this bottom bound plus 4, not from rowHeight.
            MenuScreen.buttonHeight = MenuScreen.buttons[0].getBottomBound();
            return 0;
        }
        if (immediate) {
            ++budget;
        }
        else if (MenuScreen.icons == null) {
            MenuScreen.icons = new Sprite[itemCount];
            MenuScreen.icons[0] = new Sprite();
            UiLayout.getSprite(131107).copyTo(MenuScreen.icons[0]);
            MenuScreen.icons[1] = new Sprite();
            UiLayout.getSprite(131175).copyTo(MenuScreen.icons[1]);
            MenuScreen.icons[2] = new Sprite();
            UiLayout.getSprite(131135).copyTo(MenuScreen.icons[2]);
            MenuScreen.icons[3] = new Sprite();
            UiLayout.getSprite(131281).copyTo(MenuScreen.icons[3]);
            return 0;
        }
        if (immediate) {
            ++budget;
        }
        else if (MenuScreen.counters == null) {
            MenuScreen.counters = new NumberLabel[itemCount];
            for (int i = 0; i < MenuScreen.counters.length; ++i) {
                (MenuScreen.counters[i] = new NumberLabel(100, 1)).setFlags(24);
                // All counters share the font built with the title; their values arrive later
                // through setImageId in layoutColumns.
                MenuScreen.counters[i].setRenderer(MenuScreen.font);
            }
            return 0;
        }
        if (immediate) {
            ++budget;
            return budget;
        }
        MenuScreen.itemsDone = true;
        return 0;
    }
    
    public static void onTick(final int delta) {
    }
    
    public static void paint(final GameCanvas canvas) {
        if (!MenuScreen.ready) {
            return;
        }
        // Anchor 17 is Graphics.TOP | HCENTER, so the title is centred 8 pixels below the top.
        DCmDollars.getTitleLabel().drawString(canvas.getGraphics(), MenuScreen.title, Assets.getScreenWidth() / 2, 8, 17);
        paintButtons(canvas);
    }
    
    /**
     * Buttons, icons, labels and counters all advance by buttonHeight + 4 per row, which keeps the
     * columns aligned; each part is skipped while its array is still null. In landscape the status
     * line sits directly above the list, while portrait leaves 8 more pixels.
     */
    private static void paintButtons(final GameCanvas canvas) {
        final Graphics g = canvas.getGraphics();
        final int screenWidth = Assets.getScreenWidth();
        final boolean wideMode = Game.isLandscape();
        int startX = (Assets.getScreenWidth() - MenuScreen.listWidth) / 2;
        int startY = MenuScreen.listTop;
        final BitmapFont font = DCmDollars.getSubLabel();
        final int centerX = screenWidth / 2;
        int unusedOffset = 0;
        int statusY;
        if (wideMode) {
            statusY = MenuScreen.listTop - font.getLineHeight();
        }
        else {
            statusY = MenuScreen.listTop - 8 - font.getLineHeight();
        }
        font.drawString(g, MenuScreen.status, centerX, statusY, 17);
        int posX = startX;
        int posY = startY;
        if (MenuScreen.buttons != null) {
            for (int index = 0; index < MenuScreen.buttons.length; ++index) {
                UiLayout.drawNineSlice(MenuScreen.buttons[index], posX, posY, MenuScreen.listWidth);
                posY += MenuScreen.buttonHeight + 4;
            }
        }
        // Icons are centred in a column maxIconWidth wide that starts 8 pixels in. Labels start 8
        // pixels past that column, at startX + 16 + maxIconWidth, using anchor 20, which is TOP |
        // LEFT.
        int iconX = posX + (8 + MenuScreen.maxIconWidth / 2);
        int iconY = startY + MenuScreen.buttonHeight / 2;
        if (MenuScreen.icons != null) {
            for (int index = 0; index < MenuScreen.icons.length; ++index) {
                MenuScreen.icons[index].paint(g, iconX, iconY);
                iconY += MenuScreen.buttonHeight + 4;
            }
        }
        BitmapFont label = DCmDollars.getHintLabel();
        final int lineHeight = label.getLineHeight();
        final int anchor = 20;
        final int textX = startX + 16 + MenuScreen.maxIconWidth;
        if (MenuScreen.labels != null) {
            for (int index = 0; index < MenuScreen.labels.length; ++index) {
                // Centres text vertically in its row: buttonHeight 36, line height 14 and row 1
                // give startY + 18 + 40 - 7 = startY + 51.
                final int textY = startY + MenuScreen.buttonHeight / 2 + index * (MenuScreen.buttonHeight + 4) - lineHeight / 2;
                label.drawString(g, MenuScreen.labels[index], textX, textY, anchor);
            }
        }
        // Counters are placed 8 pixels inside the list's right edge and centred on the row using
        // the font's advance.
        final int measureX = startX + MenuScreen.listWidth - 8;
        if (MenuScreen.counters != null) {
            for (int index = 0; index < MenuScreen.counters.length; ++index) {
                final int textY = startY + MenuScreen.buttonHeight / 2 + index * (MenuScreen.buttonHeight + 4) - MenuScreen.font.getAdvance() / 2;
                MenuScreen.counters[index].draw(canvas, measureX, textY);
            }
        }
    }
    
    /**
     * Unlike dispose, keeps the title, labels, sprites and counters, so the next load redoes only
     * layout and status.
     */
    public static void reset() {
        MenuScreen.layoutDone = false;
        MenuScreen.statusDone = false;
        MenuScreen.itemsDone = false;
        MenuScreen.listTop = 0;
        MenuScreen.frames = 0;
        MenuScreen.ready = false;
    }
    
    /**
     * Releases every piece and clears the flags, so the next load rebuilds everything; paint shows
     * nothing until then.
     */
    public static void dispose() {
        releaseImages();
        releaseButtons();
        MenuScreen.layoutDone = false;
        MenuScreen.statusDone = false;
        MenuScreen.itemsDone = false;
        MenuScreen.listTop = 0;
        MenuScreen.frames = 0;
        MenuScreen.ready = false;
        System.gc();
    }
    
    private static void releaseImages() {
        MenuScreen.title = null;
        MenuScreen.status = null;
        MenuScreen.labels = null;
        MenuScreen.font = null;
        if (MenuScreen.counters != null) {
            for (int x = 0; x < MenuScreen.counters.length; ++x) {
                if (MenuScreen.counters[x] != null) {
                    MenuScreen.counters[x] = null;
                }
            }
            MenuScreen.counters = null;
        }
    }
    
    private static void releaseButtons() {
        if (MenuScreen.buttons != null) {
            for (int x = 0; x < MenuScreen.buttons.length; ++x) {
                if (MenuScreen.buttons[x] != null) {
                    MenuScreen.buttons[x].dispose();
                    MenuScreen.buttons[x] = null;
                }
            }
            MenuScreen.buttons = null;
        }
        if (MenuScreen.icons != null) {
            for (int x = 0; x < MenuScreen.icons.length; ++x) {
                if (MenuScreen.icons[x] != null) {
                    MenuScreen.icons[x].dispose();
                    MenuScreen.icons[x] = null;
                }
            }
            MenuScreen.icons = null;
        }
    }
    
    public static void updateCommunityBonus() {
        MenuScreen.communityBonus = sumCommunityBonus();
    }
    
    public static int getCommunityBonus() {
        return MenuScreen.communityBonus;
    }
    
    /**
     * Sums the bonuses of actors in state 4 whose mode is 4 or 1, scanning the world's actor list
     * from the end; world must have been set by init.
     */
    private static int sumCommunityBonus() {
        int total = 0;
        final GameObjectController list = MenuScreen.world.getSpriteManager();
        for (int x = list.getCount() - 1; x >= 0; --x) {
            final Actor actor = list.get(x);
            if (actor.getState() == 4 && (actor.getMode() == 4 || actor.getMode() == 1)) {
                total += actor.getBonus();
            }
        }
        return total;
    }
    
    /**
     * Adds points to the rent bonus of every state-1 actor; negative points lower it.
     */
    public static void addHouseBonus(final int points) {
        final GameObjectController list = MenuScreen.world.getSpriteManager();
        for (int x = list.getCount() - 1; x >= 0; --x) {
            final Actor actor = list.get(x);
            if (actor.getState() == 1) {
                actor.setRentBonus(actor.getRentBonus() + points, false);
            }
        }
    }
    
    /**
     * Fills the counters with the budget, the active value, the land value and their total. Active
     * value sums the prices of non-idle actors in states 1, 2 and 4 whose production time is not
     * -1 or that are not broken. Land value starts at plot count times GameFlow.getPlotPrice and
     * adds the prices of state-3 actors. The counters must already exist.
     */
    public static void arrangeItems(final GameObjectController list) {
        setMessage(Hero.getStatusText());
        int idleCount = 0;
        int activeCount = 0;
        int comCount = CityMap.getPlotCount() * GameFlow.getPlotPrice();
        for (int x = list.getCount() - 1; x >= 0; --x) {
            final Actor actor = list.get(x);
            switch (actor.getState()) {
                case 1:
                case 2:
                case 4: {
                    if (actor.getProductionTime() != -1 && !actor.isIdle()) {
                        activeCount += actor.getPrice();
                    }
                    else if (!actor.isBroken() && !actor.isIdle()) {
                        activeCount += actor.getPrice();
                    }
                    if (actor.getProductionTime() != -1) {
                        idleCount += actor.getArmor();
                    }
                    break;
                }
                case 3: {
                    comCount += actor.getPrice();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        layoutColumns(idleCount, Hero.getBudget(), 0, activeCount, comCount);
    }
    
    public static void setMessage(final String message) {
        MenuScreen.status = message;
    }
    
    /**
     * The last counter adds budget, command, active and land values, and arrangeItems passes 0 for
     * command. Example: 500, 0, 1200 and 3000 give 4700.
     */
    private static void layoutColumns(final int scrapOffset, final int budget, final int command, final int active, final int landValue) {
        MenuScreen.counters[0].setImageId(budget);
        MenuScreen.counters[1].setImageId(active);
        MenuScreen.counters[2].setImageId(landValue);
        MenuScreen.counters[3].setImageId(budget + command + active + landValue);
    }
}
