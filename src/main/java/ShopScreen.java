/*
 * Drives a four-tab item shop screen drawn with J2ME lcdui Graphics, with all state held in static
 * fields. init counts the loading stages. Repeated calls to advanceLoad(false) then each perform
 * one stage (layout, strings, sprite objects, per-item text) until the last stage sets ready.
 * After that, onKeyEvent changes the tab or the per-tab selection and calls applySelection, which
 * looks up the selected prototype and checks the hero's level against it. animate applies deferred
 * dialog actions, refreshes soft keys and advances sprite animations, while paint draws the tabs,
 * the panel and the item details. reset disposes the sprites and strings so the stages run again,
 * and the selection survives unless clearSelections is called.
 */
import javax.microedition.lcdui.Graphics;

public class ShopScreen {
    /**
     * Anchor of the tab heading text: the panel's horizontal middle and its top edge. advanceLoad
     * recomputes it each time it gets past the first stage check.
     */
    private static int labelX;
    private static int labelY;
    /**
     * Top-left of the tab strip, set by stage one. In portrait the tabs form a row under the
     * panel, and in landscape a column to its left.
     */
    private static int itemX;
    private static int itemY;
    /**
     * Size of one tab cell, taken from the bounds of layout sprite 131150. The same sprite is
     * passed to copyTo for arrowSprite, which paints each tab's background.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Vertical spacing between tab cells in landscape, fixed at 4 in stage one. The centring
     * formula there uses the same literal 4 for the gaps.
     */
    private static int cellGap;
    /**
     * Extra horizontal shift of the portrait tab row; stage one always sets it to 0.
     */
    private static int itemOffset;
    /**
     * Rectangle of the content panel behind the item details, set by stage one for the current
     * orientation. paint fills it with the background slice.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Centre used for the item panel: centerX is the panel's horizontal middle, and centerY is the
     * middle of the panel area left below one title-font line.
     */
    private static int centerX;
    private static int centerY;
    /**
     * Banner sizing values from the sprite-size stage. A zero in either one marks that stage as
     * still due, which is why reset zeroes both.
     */
    private static int maxSpriteWidth;
    private static int maxSpriteHeight;
    /**
     * Vertical centre for the selected item's artwork: centerY plus half the height of part 2 of
     * layout sprite 131151.
     */
    private static int iconY;
    /**
     * Bottom bound of layout sprite 131121. It is subtracted when placing the footer bar, the
     * cursor and the requirement text near the panel's lower edge.
     */
    private static int titleOffset;
    /**
     * Selected item index per tab, so each tab keeps its own position when the user switches tabs.
     * init allocates it once and reset does not clear it.
     */
    private static int[] selectedIndices;
    /**
     * Current tab, 0 to 3. It also selects which of the four parallel array sets paint and
     * getSelectedItemId read.
     */
    private static int tabIndex;
    /**
     * Number of items in the current tab (17, 10, 7 or 3), set by loadItemInfo. Each tab's arrays
     * are sized to the same counts.
     */
    private static int itemCount;
    /**
     * True when the selected prototype's required level is at most the hero's level. It chooses
     * between the two panel layouts in paint and decides whether soft key 20 can be offered.
     */
    private static boolean canBuy;
    /**
     * While set, paint overlays the UiLayout dialog and the soft keys shrink to a single one.
     * onKeyEvent then only watches for the keys that close it.
     */
    private static boolean confirmOpen;
    /**
     * Set by onKeyEvent and consumed by the next animate call, which clears confirmOpen and the
     * UiLayout dialog there rather than inside the key handler.
     */
    private static boolean cancelPending;
    /**
     * Set when a key dismisses a Game dialog. animate clears the pending message on its next call.
     */
    private static boolean backPending;
    /**
     * Tab headings, loaded one per advanceLoad call from UiLayout texts 221 to 224. A null field
     * is also how advanceLoad knows that heading's stage is still due.
     */
    public static String tabTitle0;
    public static String tabTitle1;
    public static String tabTitle2;
    public static String tabTitle3;
    /**
     * Item names per tab. Slot k of tab t holds the name of prototype id offset(t)+k, where the
     * offsets are 0, 17, 27 and 34.
     */
    private static String[] itemNames0;
    private static String[] itemNames1;
    private static String[] itemNames2;
    private static String[] itemNames3;
    /**
     * Description line per item. Only items whose level requirement the hero met when the arrays
     * were built get one; the other entries stay null and paint skips them.
     */
    private static String[] itemDescs0;
    private static String[] itemDescs1;
    private static String[] itemDescs2;
    private static String[] itemDescs3;
    /**
     * Hold the level-requirement text from loadLockTexts. Only items above the hero's level at
     * load time get an entry, so each one is filled exactly where the matching itemDescs entry is
     * null.
     */
    private static String[] itemPrices0;
    private static String[] itemPrices1;
    private static String[] itemPrices2;
    private static String[] itemPrices3;
    /**
     * Price labels per item, built by loadPriceLabels. paint draws the selected one in the footer
     * only when canBuy is set and the entry is not null.
     */
    private static NumberLabel[] itemViews0;
    private static NumberLabel[] itemViews1;
    private static NumberLabel[] itemViews2;
    private static NumberLabel[] itemViews3;
    /**
     * Background for the panel area, set up from layout sprite 131183. backgroundY is the value
     * returned by UiLayout.registerSlice, and paint passes it back to drawSlice.
     */
    private static Sprite backgroundSprite;
    private static int backgroundY;
    /**
     * Nine-slice frames for the item panel: panelSprite when canBuy is set, panelSpriteAlt
     * otherwise. panelSprite's bounds also place the text rows in both layouts.
     */
    private static Sprite panelSprite;
    private static Sprite panelSpriteAlt;
    /**
     * Panel width less 16 pixels on each side. The frames, the footer bar and the text rows are
     * laid out across this width around centerX.
     */
    private static int panelInnerWidth;
    /**
     * Width of part 3 of the panel frame, used as the left and right padding of the description
     * row.
     */
    private static int textInset;
    /**
     * Item artwork per tab, built from GameData.spriteIds at offsets 0, 17, 27 and 34. These are
     * the same offsets as the prototype ids, so one selected index picks both.
     */
    private static Sprite[] sprites0;
    private static Sprite[] sprites1;
    private static Sprite[] sprites2;
    private static Sprite[] sprites3;
    /**
     * Painted at centerX at the footer bar's middle, before the price label is drawn over it.
     */
    private static Sprite cursorSprite;
    /**
     * Drawn centred in the panel when the selected item is locked.
     */
    private static Sprite priceSprite;
    /**
     * Nine-slice bar behind the price label in the unlocked layout.
     */
    private static Sprite footerSprite;
    /**
     * Drawn beside the description row in the unlocked layout.
     */
    private static Sprite coinSprite;
    /**
     * Tab icons: drawCell paints iconSpriteN for an unselected tab N and selectedIconN for the
     * current one, centred in the cell.
     */
    private static Sprite iconSprite0;
    private static Sprite iconSprite1;
    private static Sprite iconSprite2;
    private static Sprite iconSprite3;
    private static Sprite selectedIcon0;
    private static Sprite selectedIcon1;
    private static Sprite selectedIcon2;
    private static Sprite selectedIcon3;
    /**
     * Tab cell backgrounds; the selected variant is painted for the current tab. In landscape the
     * plain one is shifted right so the two right edges line up.
     */
    private static Sprite arrowSprite;
    private static Sprite arrowSelectedSprite;
    /**
     * Drawn just left of the two-value readout in the unlocked layout.
     */
    private static Sprite scrollSprite;
    /**
     * Frame-based number sprite. paint selects a frame with resetTo and steps x by that frame's
     * getFrameOffsetX.
     */
    private static Sprite numberSprite;
    /**
     * Space reserved for the readout: twice the x offset of frame 0 plus that of frame 13. With
     * offsets of 7 and 5 it is 7+7+5 = 19 pixels.
     */
    private static int numberWidth;
    /**
     * Prototype of the selected item, refreshed by refreshSelection. paint reads its width and
     * height for the readout.
     */
    private static Actor currentItem;
    /**
     * Set only at the end of stage seven; paint draws nothing until then.
     */
    private static boolean ready;
    /**
     * Number of advanceLoad calls made with countOnly false since the last reset.
     */
    private static int frameCount;
    /**
     * Number of loading calls expected, computed by init.
     */
    private static int startTick;
    /**
     * Completion flags for the stages that have no object to null-check. reset clears them so the
     * full load runs again.
     */
    private static boolean initStage1Done;
    private static boolean initStage2Done;
    private static boolean initStage3Done;
    private static boolean initStage4Done;
    private static boolean initStage5Done;
    private static boolean initStage6Done;
    private static boolean initStage7Done;
    /**
     * Asks the next animate call to rebuild the soft keys.
     */
    private static boolean needsRefresh;
    
    static {
        ShopScreen.ready = false;
        ShopScreen.initStage1Done = false;
        ShopScreen.initStage2Done = false;
        ShopScreen.initStage3Done = false;
        ShopScreen.initStage4Done = false;
        ShopScreen.initStage5Done = false;
        ShopScreen.initStage6Done = false;
        ShopScreen.initStage7Done = false;
    }
    
    /**
     * Returns to the first tab without touching the per-tab indices or the loaded state. The tab's
     * itemCount and prototype only follow on the next applySelection.
     */
    public static void resetTab() {
        ShopScreen.tabIndex = 0;
    }
    
    public static int getCellWidth() {
        return ShopScreen.cellWidth;
    }
    
    /**
     * Null until stage seven's applySelection has run.
     */
    public static Actor getCurrentItem() {
        return ShopScreen.currentItem;
    }
    
    /**
     * Maps the tab and its selected index to a global prototype id by adding the number of items
     * in earlier tabs: 0, 17, 17+10=27 and 27+7=34. For tab 2 with index 3 the id is 30, and the
     * last tab ends at 34+2=36.
     */
    public static int getSelectedItemId() {
        int offset = 0;
        switch (ShopScreen.tabIndex) {
            case 1: {
                offset = 17;
                break;
            }
            case 2: {
                offset = 27;
                break;
            }
            case 3: {
                offset = 34;
                break;
            }
        }
        return offset + ShopScreen.selectedIndices[ShopScreen.tabIndex] + 0;
    }
    
    /**
     * In landscape the result is one arrow width right of the tab column. In portrait it is two
     * arrow widths into the row; with itemX 40 and an arrow 40 wide that gives 40+0+80=120, the
     * left of the tab at index 2 when the arrow width equals cellWidth.
     */
    public static int getItemX() {
        final boolean landscape = Game.isLandscape();
        final int arrowWidth = ShopScreen.arrowSprite.getRightBound() - 0;
        if (landscape) {
            return ShopScreen.itemX + arrowWidth;
        }
        return ShopScreen.itemX + ShopScreen.itemOffset + 2 * arrowWidth;
    }
    
    /**
     * In landscape the result is the top of the tab cell at index 2 (two heights and two gaps
     * below itemY) plus half an arrow height. With itemY 33, height 40 and gap 4 that is
     * 33+88+20=141; in portrait it is the row's top itself.
     */
    public static int getItemY() {
        final boolean landscape = Game.isLandscape();
        final int arrowHeight = ShopScreen.arrowSprite.getBottomBound() - 0;
        if (landscape) {
            return ShopScreen.itemY + 2 * (arrowHeight + ShopScreen.cellGap) + arrowHeight / 2;
        }
        return ShopScreen.itemY;
    }
    
    public static boolean isReady() {
        return ShopScreen.ready;
    }
    
    public static int getFrameCount() {
        return ShopScreen.frameCount;
    }
    
    public static int getStartTick() {
        return ShopScreen.startTick;
    }
    
    /**
     * Must run before the first advanceLoad(false), because it allocates selectedIndices, which
     * stage seven and paint index into. The counting pass returns 31, and adding 5 gives 36 to
     * cover stages three to seven, which the pass returns before reaching.
     */
    public static void init() {
        ShopScreen.startTick = advanceLoad(true);
        ShopScreen.startTick += 5;
        if (ShopScreen.selectedIndices == null) {
            ShopScreen.selectedIndices = new int[4];
        }
    }
    
    // Runs one loading stage per call; with countOnly set it only counts the stages.
    public static int advanceLoad(boolean countOnly) {
        // Every real call is counted in frameCount, including calls after loading has finished;
        // the counting pass leaves frameCount alone.
        if (!countOnly) {
            ++ShopScreen.frameCount;
        }
        // Each real call runs the first stage still due, so the order of these blocks is the load
        // order. The counting pass walks the same blocks and adds one per stage.
        int stageCount = 0;
        final boolean landscape = Game.isLandscape();
        final int screenWidth = Assets.getScreenWidth();
        final int screenHeight = Assets.getScreenHeight();
        final int tabCount = 4;
        if (countOnly) {
            ++stageCount;
        }
        else if (!ShopScreen.initStage1Done) {
            int bottomBound = 0;
            int rightBound = 0;
            if (landscape) {
                rightBound = UiLayout.getSprite(131150).getRightBound() - 0;
                bottomBound = UiLayout.getSprite(131150).getBottomBound() - 0;
            }
            else {
                rightBound = UiLayout.getSprite(131150).getRightBound() - 0;
                bottomBound = UiLayout.getSprite(131150).getBottomBound() - 0;
            }
            ShopScreen.cellWidth = rightBound;
            ShopScreen.cellHeight = bottomBound;
            ShopScreen.cellGap = 4;
            int tabsX = 0;
            int tabsY = 0;
            // Landscape: the tabs form a vertical column at the left, and the panel starts one
            // cell width in and two pixels from the top. tabsX ends as panelX - cellWidth + 8,
            // which is 8 because panelX equals cellWidth.
            if (landscape) {
                tabsX = tabsX + rightBound - 0;
                tabsY = 0 + 2;
                ShopScreen.panelX = tabsX;
                ShopScreen.panelY = tabsY;
                ShopScreen.panelWidth = screenWidth - ShopScreen.panelX - 16 - UiLayout.getSprite(131101).getBottomBound() - 8;
                ShopScreen.panelHeight = screenHeight - 2 - 0 - ShopScreen.panelY;
                tabsX = ShopScreen.panelX - ShopScreen.cellWidth + 8;
                // Centres a stack of four cells and three 4-pixel gaps in the panel. With panelY
                // 2, panelHeight 236 and cell height 40 the stack is 172, (236-2-172)/2 = 31, and
                // so tabsY = 33.
                tabsY = ShopScreen.panelY + (ShopScreen.panelHeight - 0 - ShopScreen.panelY - (tabCount * bottomBound + (tabCount - 1) * 4)) / 2;
                // Keeps the column at least 16 pixels plus the bottom bound of layout sprite
                // 131114 from the top.
                final int minTabsY = 0 + 16 + UiLayout.getSprite(131114).getBottomBound() - 0;
                if (tabsY < minTabsY) {
                    tabsY = minTabsY;
                }
            }
            else {
                ShopScreen.panelX = 16;
                ShopScreen.panelY = 0 + UiLayout.getSprite(131101).getBottomBound() - 0 + 8;
                ShopScreen.panelWidth = screenWidth - 16 - 16;
                // Leaves one cell height plus 8 pixels under the panel for the tab row.
                ShopScreen.panelHeight = screenHeight - ShopScreen.panelY - bottomBound - 8 + 0;
                tabsX = ShopScreen.panelX + (ShopScreen.panelWidth - tabCount * rightBound) / 2;
                tabsY = ShopScreen.panelY + ShopScreen.panelHeight;
            }
            ShopScreen.panelInnerWidth = ShopScreen.panelWidth - 16 - 16;
            ShopScreen.centerX = ShopScreen.panelX + ShopScreen.panelWidth / 2;
            // With panelY 2, a title line height of 20 and panelHeight 236, centerY = 2 + 20 +
            // 216/2 = 130.
            ShopScreen.centerY = ShopScreen.panelY + DCmDollars.getTitleLabel().getLineHeight() + (ShopScreen.panelHeight - DCmDollars.getTitleLabel().getLineHeight()) / 2;
            ShopScreen.itemX = tabsX;
            ShopScreen.itemY = tabsY;
            ShopScreen.itemOffset = 0;
            ShopScreen.titleOffset = UiLayout.getSprite(131121).getBottomBound();
            ShopScreen.initStage1Done = true;
            // Returning after each stage spreads the work over many calls, and a real call returns
            // 0 whichever stage it ran.
            return 0;
        }
        // These run on every call that gets past stage one, counting passes included, using
        // whatever panel values exist at that moment.
        ShopScreen.labelX = ShopScreen.panelX + (ShopScreen.panelWidth >> 1);
        ShopScreen.labelY = ShopScreen.panelY;
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.tabTitle0 == null) {
            ShopScreen.tabTitle0 = UiLayout.getText(221);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.tabTitle1 == null) {
            ShopScreen.tabTitle1 = UiLayout.getText(222);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.tabTitle2 == null) {
            ShopScreen.tabTitle2 = UiLayout.getText(223);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.tabTitle3 == null) {
            ShopScreen.tabTitle3 = UiLayout.getText(224);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.backgroundSprite == null) {
            // Each sprite stage creates its own Sprite and hands it to copyTo on the layout
            // sprite. releaseSprites later disposes that object.
            ShopScreen.backgroundSprite = new Sprite();
            UiLayout.getSprite(131183).copyTo(ShopScreen.backgroundSprite);
            // The value returned by registerSlice is kept and passed back to drawSlice in paint.
            ShopScreen.backgroundY = UiLayout.registerSlice(ShopScreen.backgroundSprite, false, false, 0);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.panelSprite == null) {
            ShopScreen.panelSprite = new Sprite();
            UiLayout.getSprite(131151).copyTo(ShopScreen.panelSprite);
            // textInset is taken here from part 3 of the frame and later pads the description row
            // on both sides.
            ShopScreen.textInset = ShopScreen.panelSprite.getPart(3).getWidth();
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.panelSpriteAlt == null) {
            ShopScreen.panelSpriteAlt = new Sprite();
            UiLayout.getSprite(131180).copyTo(ShopScreen.panelSpriteAlt);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.sprites0 == null) {
            ShopScreen.sprites0 = new Sprite[17];
            for (int i = 0; i < ShopScreen.sprites0.length; ++i) {
                ShopScreen.sprites0[i] = new Sprite();
                UiLayout.getSprite(GameData.spriteIds[i]).copyTo(ShopScreen.sprites0[i]);
            }
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.sprites1 == null) {
            ShopScreen.sprites1 = new Sprite[10];
            for (int j = 0; j < ShopScreen.sprites1.length; ++j) {
                ShopScreen.sprites1[j] = new Sprite();
                UiLayout.getSprite(GameData.spriteIds[17 + j]).copyTo(ShopScreen.sprites1[j]);
            }
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.sprites2 == null) {
            ShopScreen.sprites2 = new Sprite[7];
            for (int k = 0; k < ShopScreen.sprites2.length; ++k) {
                ShopScreen.sprites2[k] = new Sprite();
                UiLayout.getSprite(GameData.spriteIds[27 + k]).copyTo(ShopScreen.sprites2[k]);
            }
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.sprites3 == null) {
            ShopScreen.sprites3 = new Sprite[3];
            for (int l = 0; l < ShopScreen.sprites3.length; ++l) {
                ShopScreen.sprites3[l] = new Sprite();
                UiLayout.getSprite(GameData.spriteIds[34 + l]).copyTo(ShopScreen.sprites3[l]);
            }
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.maxSpriteWidth == 0 || ShopScreen.maxSpriteHeight == 0) {
            for (int i = 0; i < ShopScreen.sprites0.length; ++i) {
                if (ShopScreen.sprites0[i].getRightBound() > ShopScreen.maxSpriteWidth) {
                    ShopScreen.maxSpriteWidth = ShopScreen.sprites0[i].getRightBound();
                }
                if (ShopScreen.sprites0[i].getBottomBound() > ShopScreen.maxSpriteHeight) {
                    ShopScreen.maxSpriteHeight = ShopScreen.sprites0[i].getBottomBound();
                }
            }
            for (int i = 0; i < ShopScreen.sprites1.length; ++i) {
                if (ShopScreen.sprites1[i].getRightBound() > ShopScreen.maxSpriteWidth) {
                    ShopScreen.maxSpriteWidth = ShopScreen.sprites1[i].getRightBound();
                }
                if (ShopScreen.sprites1[i].getBottomBound() > ShopScreen.maxSpriteHeight) {
                    ShopScreen.maxSpriteHeight = ShopScreen.sprites1[i].getBottomBound();
                }
            }
            for (int i = 0; i < ShopScreen.sprites2.length; ++i) {
                if (ShopScreen.sprites2[i].getRightBound() > ShopScreen.maxSpriteWidth) {
                    ShopScreen.maxSpriteWidth = ShopScreen.sprites2[i].getRightBound();
                }
                if (ShopScreen.sprites2[i].getBottomBound() > ShopScreen.maxSpriteHeight) {
                    ShopScreen.maxSpriteHeight = ShopScreen.sprites2[i].getBottomBound();
                }
            }
            for (int i = 0; i < ShopScreen.sprites3.length; ++i) {
                if (ShopScreen.sprites3[i].getRightBound() > ShopScreen.maxSpriteWidth) {
                    ShopScreen.maxSpriteWidth = ShopScreen.sprites3[i].getRightBound();
                }
                if (ShopScreen.sprites3[i].getBottomBound() > ShopScreen.maxSpriteHeight) {
                    ShopScreen.maxSpriteHeight = ShopScreen.sprites3[i].getBottomBound();
                }
            }
            // Widest artwork plus 8 pixels, so artwork 48 wide gives 56. The height found by the
            // loops is then replaced by the panel frame's bottom bound.
            ShopScreen.maxSpriteWidth += 8;
            ShopScreen.maxSpriteHeight = ShopScreen.panelSprite.getBottomBound() - 0;
            final Sprite panel = UiLayout.getSprite(131151);
            // Item artwork is centred on this y, half a part-2 height below centerY.
            ShopScreen.iconY = ShopScreen.centerY + panel.getPart(2).getHeight() / 2;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.priceSprite == null) {
            ShopScreen.priceSprite = new Sprite();
            UiLayout.getSprite(131263).copyTo(ShopScreen.priceSprite);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.footerSprite == null) {
            ShopScreen.footerSprite = new Sprite();
            UiLayout.getSprite(131270).copyTo(ShopScreen.footerSprite);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.coinSprite == null) {
            ShopScreen.coinSprite = new Sprite();
            UiLayout.getSprite(131242).copyTo(ShopScreen.coinSprite);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.cursorSprite == null) {
            ShopScreen.cursorSprite = new Sprite();
            UiLayout.getSprite(131260).copyTo(ShopScreen.cursorSprite);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.iconSprite0 == null) {
            ShopScreen.iconSprite0 = new Sprite();
            UiLayout.getSprite(131314).copyTo(ShopScreen.iconSprite0);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.iconSprite1 == null) {
            ShopScreen.iconSprite1 = new Sprite();
            UiLayout.getSprite(131313).copyTo(ShopScreen.iconSprite1);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.iconSprite2 == null) {
            ShopScreen.iconSprite2 = new Sprite();
            UiLayout.getSprite(131312).copyTo(ShopScreen.iconSprite2);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.iconSprite3 == null) {
            ShopScreen.iconSprite3 = new Sprite();
            UiLayout.getSprite(131315).copyTo(ShopScreen.iconSprite3);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.selectedIcon0 == null) {
            ShopScreen.selectedIcon0 = new Sprite();
            UiLayout.getSprite(131318).copyTo(ShopScreen.selectedIcon0);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.selectedIcon1 == null) {
            ShopScreen.selectedIcon1 = new Sprite();
            UiLayout.getSprite(131316).copyTo(ShopScreen.selectedIcon1);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.selectedIcon2 == null) {
            ShopScreen.selectedIcon2 = new Sprite();
            UiLayout.getSprite(131317).copyTo(ShopScreen.selectedIcon2);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.selectedIcon3 == null) {
            ShopScreen.selectedIcon3 = new Sprite();
            UiLayout.getSprite(131319).copyTo(ShopScreen.selectedIcon3);
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.arrowSprite == null) {
            // Both orientations use the same layout sprite that set the tab cell size in stage
            // one.
            ShopScreen.arrowSprite = new Sprite();
            if (landscape) {
                UiLayout.getSprite(131150).copyTo(ShopScreen.arrowSprite);
            }
            else {
                UiLayout.getSprite(131150).copyTo(ShopScreen.arrowSprite);
            }
            return 0;
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (ShopScreen.arrowSelectedSprite == null) {
            ShopScreen.arrowSelectedSprite = new Sprite();
            if (landscape) {
                UiLayout.getSprite(131223).copyTo(ShopScreen.arrowSelectedSprite);
            }
            else {
                UiLayout.getSprite(131223).copyTo(ShopScreen.arrowSelectedSprite);
            }
            return 0;
        }
        // The counting pass adds two here because the scroll and number sprites load on separate
        // calls.
        if (countOnly) {
            ++stageCount;
            ++stageCount;
        }
        else {
            if (ShopScreen.scrollSprite == null) {
                ShopScreen.scrollSprite = new Sprite();
                UiLayout.getSprite(131158).copyTo(ShopScreen.scrollSprite);
                return 0;
            }
            if (ShopScreen.numberSprite == null) {
                ShopScreen.numberSprite = new Sprite();
                UiLayout.getSprite(131208).copyTo(ShopScreen.numberSprite);
                ShopScreen.numberSprite.play(0, 1, false);
                // numberWidth is read from frame offsets right after play starts the sprite, and
                // paint uses it to right-align the readout.
                ShopScreen.numberWidth = 2 * ShopScreen.numberSprite.getFrameOffsetX(0) + ShopScreen.numberSprite.getFrameOffsetX(13);
                return 0;
            }
        }
        if (countOnly) {
            ++stageCount;
        }
        else if (!ShopScreen.initStage2Done) {
            if (Tutorial.isFinished()) {
                if (landscape) {
                    UiLayout.setupBanner(ShopScreen.centerX, ShopScreen.centerY, ShopScreen.maxSpriteWidth, 0, 0, true, false);
                }
                else {
                    final Sprite panel = UiLayout.getSprite(131151);
                    UiLayout.setupPanels(ShopScreen.centerX, ShopScreen.centerY, ShopScreen.maxSpriteWidth, panel.getBottomBound() - 0, 0, 0, true, false, false);
                }
            }
            ShopScreen.initStage2Done = true;
        }
        // The counting pass adds one for stage two and returns here, so stages three to seven
        // below are not part of its total.
        if (countOnly) {
            ++stageCount;
            return stageCount;
        }
        // Stages three to six build the per-item string and label arrays, one set per call. Each
        // reads the BuffManager prototypes and the hero's level at that moment.
        if (!ShopScreen.initStage3Done) {
            loadNames();
            ShopScreen.initStage3Done = true;
            return 0;
        }
        if (countOnly) {
            ++stageCount;
            return stageCount;
        }
        if (!ShopScreen.initStage4Done) {
            loadDescriptions();
            ShopScreen.initStage4Done = true;
            return 0;
        }
        if (countOnly) {
            ++stageCount;
            return stageCount;
        }
        if (!ShopScreen.initStage5Done) {
            loadPriceLabels();
            ShopScreen.initStage5Done = true;
            return 0;
        }
        if (countOnly) {
            ++stageCount;
            return stageCount;
        }
        if (!ShopScreen.initStage6Done) {
            loadLockTexts();
            ShopScreen.initStage6Done = true;
            return 0;
        }
        if (countOnly) {
            ++stageCount;
            return stageCount;
        }
        // Final stage: tutorial states 10 and 23 force the first tab. loadItemInfo must run before
        // clampSelection so the wrap uses the right itemCount; applySelection then resolves
        // currentItem and canBuy, and ready lets paint start.
        if (!ShopScreen.initStage7Done) {
            if (!Tutorial.isFinished()) {
                switch (Tutorial.getState()) {
                    case 10:
                    case 23: {
                        ShopScreen.tabIndex = 0;
                        break;
                    }
                }
            }
            loadItemInfo();
            clampSelection();
            applySelection();
            ShopScreen.needsRefresh = true;
            ShopScreen.initStage7Done = true;
            ShopScreen.ready = true;
            return 0;
        }
        return 0;
    }
    
    /**
     * Drops all loaded strings and sprites and clears every stage flag, so the next advanceLoad
     * calls rebuild the screen from stage one. The size maxima are zeroed because they mark their
     * stage as due. Tab, selection, layout and pending flags are kept.
     */
    public static void reset() {
        clearStrings();
        releaseSprites();
        ShopScreen.initStage1Done = false;
        ShopScreen.initStage2Done = false;
        ShopScreen.initStage3Done = false;
        ShopScreen.initStage4Done = false;
        ShopScreen.initStage5Done = false;
        ShopScreen.initStage6Done = false;
        ShopScreen.initStage7Done = false;
        ShopScreen.ready = false;
        ShopScreen.frameCount = 0;
        ShopScreen.maxSpriteWidth = 0;
        ShopScreen.maxSpriteHeight = 0;
        // Requests a collection once the references above are dropped.
        System.gc();
    }
    
    /**
     * Puts every tab back at its first item and selects tab 0. If init has not allocated the
     * indices yet, only the tab is reset.
     */
    public static void clearSelections() {
        if (ShopScreen.selectedIndices != null) {
            for (int i = 0; i < ShopScreen.selectedIndices.length; ++i) {
                ShopScreen.selectedIndices[i] = 0;
            }
        }
        ShopScreen.tabIndex = 0;
    }
    
    /**
     * Nulling the headings makes their stages due again. The per-item arrays are rebuilt by stages
     * three to six once reset clears their flags.
     */
    private static void clearStrings() {
        ShopScreen.tabTitle0 = null;
        ShopScreen.tabTitle1 = null;
        ShopScreen.tabTitle2 = null;
        ShopScreen.tabTitle3 = null;
        ShopScreen.itemNames0 = null;
        ShopScreen.itemNames1 = null;
        ShopScreen.itemNames2 = null;
        ShopScreen.itemNames3 = null;
        ShopScreen.itemDescs0 = null;
        ShopScreen.itemDescs1 = null;
        ShopScreen.itemDescs2 = null;
        ShopScreen.itemDescs3 = null;
        ShopScreen.itemViews0 = null;
        ShopScreen.itemViews1 = null;
        ShopScreen.itemViews2 = null;
        ShopScreen.itemViews3 = null;
        ShopScreen.itemPrices0 = null;
        ShopScreen.itemPrices1 = null;
        ShopScreen.itemPrices2 = null;
        ShopScreen.itemPrices3 = null;
    }
    
    /**
     * Disposes each Sprite this class created and nulls its field, which also marks that loading
     * stage as due again. The null checks let it run after a load that stopped partway.
     */
    private static void releaseSprites() {
        if (ShopScreen.backgroundSprite != null) {
            ShopScreen.backgroundSprite.dispose();
            ShopScreen.backgroundSprite = null;
        }
        if (ShopScreen.panelSprite != null) {
            ShopScreen.panelSprite.dispose();
            ShopScreen.panelSprite = null;
        }
        if (ShopScreen.panelSpriteAlt != null) {
            ShopScreen.panelSpriteAlt.dispose();
            ShopScreen.panelSpriteAlt = null;
        }
        if (ShopScreen.sprites0 != null) {
            for (int i = 0; i < ShopScreen.sprites0.length; ++i) {
                if (ShopScreen.sprites0[i] != null) {
                    ShopScreen.sprites0[i].dispose();
                    ShopScreen.sprites0[i] = null;
                }
            }
            ShopScreen.sprites0 = null;
        }
        if (ShopScreen.sprites1 != null) {
            for (int j = 0; j < ShopScreen.sprites1.length; ++j) {
                if (ShopScreen.sprites1[j] != null) {
                    ShopScreen.sprites1[j].dispose();
                    ShopScreen.sprites1[j] = null;
                }
            }
            ShopScreen.sprites1 = null;
        }
        if (ShopScreen.sprites2 != null) {
            for (int k = 0; k < ShopScreen.sprites2.length; ++k) {
                if (ShopScreen.sprites2[k] != null) {
                    ShopScreen.sprites2[k].dispose();
                    ShopScreen.sprites2[k] = null;
                }
            }
            ShopScreen.sprites2 = null;
        }
        if (ShopScreen.sprites3 != null) {
            for (int l = 0; l < ShopScreen.sprites3.length; ++l) {
                if (ShopScreen.sprites3[l] != null) {
                    ShopScreen.sprites3[l].dispose();
                    ShopScreen.sprites3[l] = null;
                }
            }
            ShopScreen.sprites3 = null;
        }
        if (ShopScreen.priceSprite != null) {
            ShopScreen.priceSprite.dispose();
            ShopScreen.priceSprite = null;
        }
        if (ShopScreen.footerSprite != null) {
            ShopScreen.footerSprite.dispose();
            ShopScreen.footerSprite = null;
        }
        if (ShopScreen.coinSprite != null) {
            ShopScreen.coinSprite.dispose();
            ShopScreen.coinSprite = null;
        }
        if (ShopScreen.cursorSprite != null) {
            ShopScreen.cursorSprite.dispose();
            ShopScreen.cursorSprite = null;
        }
        if (ShopScreen.iconSprite0 != null) {
            ShopScreen.iconSprite0.dispose();
            ShopScreen.iconSprite0 = null;
        }
        if (ShopScreen.iconSprite1 != null) {
            ShopScreen.iconSprite1.dispose();
            ShopScreen.iconSprite1 = null;
        }
        if (ShopScreen.iconSprite2 != null) {
            ShopScreen.iconSprite2.dispose();
            ShopScreen.iconSprite2 = null;
        }
        if (ShopScreen.iconSprite3 != null) {
            ShopScreen.iconSprite3.dispose();
            ShopScreen.iconSprite3 = null;
        }
        if (ShopScreen.selectedIcon0 != null) {
            ShopScreen.selectedIcon0.dispose();
            ShopScreen.selectedIcon0 = null;
        }
        if (ShopScreen.selectedIcon1 != null) {
            ShopScreen.selectedIcon1.dispose();
            ShopScreen.selectedIcon1 = null;
        }
        if (ShopScreen.selectedIcon2 != null) {
            ShopScreen.selectedIcon2.dispose();
            ShopScreen.selectedIcon2 = null;
        }
        if (ShopScreen.selectedIcon3 != null) {
            ShopScreen.selectedIcon3.dispose();
            ShopScreen.selectedIcon3 = null;
        }
        if (ShopScreen.arrowSprite != null) {
            ShopScreen.arrowSprite.dispose();
            ShopScreen.arrowSprite = null;
        }
        if (ShopScreen.arrowSelectedSprite != null) {
            ShopScreen.arrowSelectedSprite.dispose();
            ShopScreen.arrowSelectedSprite = null;
        }
        if (ShopScreen.scrollSprite != null) {
            ShopScreen.scrollSprite.dispose();
            ShopScreen.scrollSprite = null;
        }
        if (ShopScreen.numberSprite != null) {
            ShopScreen.numberSprite.dispose();
            ShopScreen.numberSprite = null;
        }
    }
    
    /**
     * Wraps the current tab's index into 0..itemCount-1: below zero goes to the last item and past
     * the end to the first. Tab 3 has 3 items, so index 5 becomes 0 and -1 becomes 2. The scroller
     * is only updated when a wrap happened, and itemCount must already match the tab.
     */
    private static void clampSelection() {
        boolean wrapped = false;
        if (ShopScreen.selectedIndices[ShopScreen.tabIndex] < 0) {
            wrapped = true;
            ShopScreen.selectedIndices[ShopScreen.tabIndex] = ShopScreen.itemCount - 1;
        }
        else if (ShopScreen.selectedIndices[ShopScreen.tabIndex] >= ShopScreen.itemCount) {
            wrapped = true;
            ShopScreen.selectedIndices[ShopScreen.tabIndex] = 0;
        }
        if (ShopScreen.tabIndex > 3) {
            ShopScreen.tabIndex = 0;
        }
        else if (ShopScreen.tabIndex < 0) {
            ShopScreen.tabIndex = 3;
        }
        if (wrapped) {
            updateScroller();
        }
    }
    
    /**
     * Per-frame update. A pending back or cancel is handled alone, and that frame skips the
     * soft-key refresh and the animation; the needsRefresh it sets makes the next frame rebuild
     * the soft keys. The loaded sprites are used without null checks, so loading must have
     * finished.
     */
    public static void animate(final int delta) {
        if (ShopScreen.backPending) {
            ShopScreen.backPending = false;
            ShopScreen.needsRefresh = true;
            Game.clearPendingMessage();
            return;
        }
        if (ShopScreen.cancelPending) {
            ShopScreen.cancelPending = false;
            ShopScreen.confirmOpen = false;
            ShopScreen.needsRefresh = true;
            UiLayout.clearDialog();
            return;
        }
        if (ShopScreen.needsRefresh) {
            refreshSoftKeys();
            ShopScreen.needsRefresh = false;
        }
        // Only these sprites are advanced; the artwork, background, footer, scroll and number
        // sprites are not.
        ShopScreen.panelSprite.advance(delta);
        ShopScreen.panelSpriteAlt.advance(delta);
        ShopScreen.priceSprite.advance(delta);
        ShopScreen.cursorSprite.advance(delta);
        ShopScreen.coinSprite.advance(delta);
        ShopScreen.iconSprite0.advance(delta);
        ShopScreen.iconSprite1.advance(delta);
        ShopScreen.iconSprite3.advance(delta);
        ShopScreen.selectedIcon0.advance(delta);
        ShopScreen.selectedIcon1.advance(delta);
        ShopScreen.selectedIcon3.advance(delta);
        ShopScreen.iconSprite2.advance(delta);
        ShopScreen.selectedIcon2.advance(delta);
        ShopScreen.arrowSprite.advance(delta);
        ShopScreen.arrowSelectedSprite.advance(delta);
        UiLayout.tickBanners(delta);
    }
    
    /**
     * Re-derives everything that depends on tab and index. itemCount comes first because
     * updateScroller reads it, then the scroller counters, then the prototype and canBuy.
     */
    private static void applySelection() {
        loadItemInfo();
        updateScroller();
        refreshSelection();
    }
    
    /**
     * Item counts per tab. They equal the gaps between the id offsets 0, 17, 27 and 34 and the
     * lengths of the arrays built while loading. A tabIndex outside 0..3 leaves itemCount
     * unchanged.
     */
    private static void loadItemInfo() {
        switch (ShopScreen.tabIndex) {
            case 0:
                ShopScreen.itemCount = 17;
                break;
            case 1:
                ShopScreen.itemCount = 10;
                break;
            case 2:
                ShopScreen.itemCount = 7;
                break;
            case 3:
                ShopScreen.itemCount = 3;
                break;
        }
    }
    
    /**
     * Landscape feeds the left-side counters and portrait the right-side ones, each with the
     * current index and the highest valid index, itemCount-1.
     */
    private static void updateScroller() {
        if (Game.isLandscape()) {
            UiLayout.setCountLeft(ShopScreen.selectedIndices[ShopScreen.tabIndex]);
            UiLayout.setMaxLeft(ShopScreen.itemCount - 1);
        }
        else {
            UiLayout.setCountRight(ShopScreen.selectedIndices[ShopScreen.tabIndex]);
            UiLayout.setMaxRight(ShopScreen.itemCount - 1);
        }
    }
    
    /**
     * The prototype is looked up on each call, so canBuy follows the hero's present level, while
     * the description and requirement strings stay as they were at load time. needsRefresh is set
     * because canBuy changes which soft keys appear.
     */
    private static void refreshSelection() {
        ShopScreen.currentItem = BuffManager.findPrototype(getSelectedItemId());
        ShopScreen.canBuy = (ShopScreen.currentItem.getLevelNeeded() <= Hero.getLevel());
        ShopScreen.needsRefresh = true;
    }
    
    /**
     * Rebuilds the soft keys from scratch. With a Game dialog or the confirmation open, only key 1
     * is set. Otherwise key 20 is added when the item can be bought and the tutorial is finished
     * or in state 10 or 24, and key 5 is always added last.
     */
    public static void refreshSoftKeys() {
        Assets.clearSoftKeys();
        if (Game.hasDialog()) {
            Assets.setSoftKey(1, 0);
            return;
        }
        if (ShopScreen.confirmOpen) {
            Assets.setSoftKey(1, 0);
            return;
        }
        if (ShopScreen.canBuy) {
            if (Tutorial.isFinished()) {
                Assets.setSoftKey(20, 0);
            }
            else {
                switch (Tutorial.getState()) {
                    case 10:
                    case 24: {
                        Assets.setSoftKey(20, 0);
                        break;
                    }
                }
            }
        }
        Assets.setSoftKey(5, 0);
    }
    
    /**
     * Fills every slot, locked or not, because paint draws the name in both layouts. Slot k of tab
     * t uses prototype id offset(t)+k.
     */
    private static void loadNames() {
        ShopScreen.itemNames0 = new String[17];
        ShopScreen.itemNames1 = new String[10];
        ShopScreen.itemNames3 = new String[3];
        ShopScreen.itemNames2 = new String[7];
        for (int i = 0; i < ShopScreen.itemNames0.length; ++i) {
            final Actor skill = BuffManager.findPrototype(i);
            ShopScreen.itemNames0[i] = TextStore.getText(skill.getNameText());
        }
        for (int j = 0; j < ShopScreen.itemNames1.length; ++j) {
            final Actor skill2 = BuffManager.findPrototype(17 + j);
            ShopScreen.itemNames1[j] = TextStore.getText(skill2.getNameText());
        }
        for (int k = 0; k < ShopScreen.itemNames3.length; ++k) {
            final Actor skill3 = BuffManager.findPrototype(34 + k);
            ShopScreen.itemNames3[k] = TextStore.getText(skill3.getNameText());
        }
        for (int l = 0; l < ShopScreen.itemNames2.length; ++l) {
            final Actor skill4 = BuffManager.findPrototype(27 + l);
            ShopScreen.itemNames2[l] = TextStore.getText(skill4.getNameText());
        }
    }
    
    /**
     * Each unlocked entry is "+", the prototype's getXp value, a space and UiLayout text 279. A
     * value of 15 gives "+15 " followed by that text.
     */
    private static void loadDescriptions() {
        ShopScreen.itemDescs0 = new String[17];
        ShopScreen.itemDescs1 = new String[10];
        ShopScreen.itemDescs3 = new String[3];
        ShopScreen.itemDescs2 = new String[7];
        for (int i = 0; i < ShopScreen.itemDescs0.length; ++i) {
            final Actor skill = BuffManager.findPrototype(i);
            if (skill.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemDescs0[i] = new StringBuffer().append("+").append(skill.getXp()).append(" ").append(UiLayout.getText(279)).toString();
            }
        }
        for (int j = 0; j < ShopScreen.itemDescs1.length; ++j) {
            final Actor skill2 = BuffManager.findPrototype(17 + j);
            if (skill2.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemDescs1[j] = new StringBuffer().append("+").append(skill2.getXp()).append(" ").append(UiLayout.getText(279)).toString();
            }
        }
        for (int k = 0; k < ShopScreen.itemDescs3.length; ++k) {
            final Actor skill3 = BuffManager.findPrototype(34 + k);
            if (skill3.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemDescs3[k] = new StringBuffer().append("+").append(skill3.getXp()).append(" ").append(UiLayout.getText(279)).toString();
            }
        }
        for (int l = 0; l < ShopScreen.itemDescs2.length; ++l) {
            final Actor skill4 = BuffManager.findPrototype(27 + l);
            if (skill4.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemDescs2[l] = new StringBuffer().append("+").append(skill4.getXp()).append(" ").append(UiLayout.getText(279)).toString();
            }
        }
    }
    
    /**
     * Creates NumberLabels holding each prototype's price, all with flags 17. paint only reads
     * them when canBuy is set and skips null entries.
     */
    private static void loadPriceLabels() {
        ShopScreen.itemViews0 = new NumberLabel[17];
        ShopScreen.itemViews1 = new NumberLabel[10];
        ShopScreen.itemViews3 = new NumberLabel[3];
        ShopScreen.itemViews2 = new NumberLabel[7];
        final int flags = 17;
        for (int i = 0; i < ShopScreen.itemViews0.length; ++i) {
            final Actor skill = BuffManager.findPrototype(i);
            if (skill.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemViews0[i] = new NumberLabel(skill.getPrice(), 1);
                ShopScreen.itemViews0[i].setFlags(flags);
            }
        }
        for (int j = 0; j < ShopScreen.itemViews1.length; ++j) {
            final Actor skill2 = BuffManager.findPrototype(17 + j);
            ShopScreen.itemViews1[j] = new NumberLabel(skill2.getPrice(), 1);
            ShopScreen.itemViews1[j].setFlags(flags);
        }
        for (int k = 0; k < ShopScreen.itemViews3.length; ++k) {
            final Actor skill3 = BuffManager.findPrototype(34 + k);
            if (skill3.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemViews3[k] = new NumberLabel(skill3.getPrice(), 1);
                ShopScreen.itemViews3[k].setFlags(flags);
            }
        }
        for (int l = 0; l < ShopScreen.itemViews2.length; ++l) {
            final Actor skill4 = BuffManager.findPrototype(27 + l);
            if (skill4.getLevelNeeded() <= Hero.getLevel()) {
                ShopScreen.itemViews2[l] = new NumberLabel(skill4.getPrice(), 1);
                ShopScreen.itemViews2[l].setFlags(flags);
            }
        }
    }
    
    /**
     * For items above the hero's level at load time, replaces the integer token in UiLayout text
     * 268 with the required level. Unlocked slots stay null, and paint shows this text in the
     * locked layout.
     */
    private static void loadLockTexts() {
        ShopScreen.itemPrices0 = new String[17];
        ShopScreen.itemPrices1 = new String[10];
        ShopScreen.itemPrices3 = new String[3];
        ShopScreen.itemPrices2 = new String[7];
        final String text = UiLayout.getText(268);
        for (int i = 0; i < ShopScreen.itemPrices0.length; ++i) {
            final Actor skill = BuffManager.findPrototype(i);
            if (skill.getLevelNeeded() > Hero.getLevel()) {
                ShopScreen.itemPrices0[i] = UiLayout.replaceTokenInt(text, skill.getLevelNeeded());
            }
        }
        for (int j = 0; j < ShopScreen.itemPrices1.length; ++j) {
            final Actor skill2 = BuffManager.findPrototype(17 + j);
            if (skill2.getLevelNeeded() > Hero.getLevel()) {
                ShopScreen.itemPrices1[j] = UiLayout.replaceTokenInt(text, skill2.getLevelNeeded());
            }
        }
        for (int k = 0; k < ShopScreen.itemPrices3.length; ++k) {
            final Actor skill3 = BuffManager.findPrototype(34 + k);
            if (skill3.getLevelNeeded() > Hero.getLevel()) {
                ShopScreen.itemPrices3[k] = UiLayout.replaceTokenInt(text, skill3.getLevelNeeded());
            }
        }
        for (int l = 0; l < ShopScreen.itemPrices2.length; ++l) {
            final Actor skill4 = BuffManager.findPrototype(27 + l);
            if (skill4.getLevelNeeded() > Hero.getLevel()) {
                ShopScreen.itemPrices2[l] = UiLayout.replaceTokenInt(text, skill4.getLevelNeeded());
            }
        }
    }
    
    /**
     * Centres the tab's icon inside the cell, using the selected variant for the current tab. With
     * cellWidth 40 and an icon 24 wide, x moves by (40-24)/2 = 8; integer division rounds an odd
     * difference down.
     */
    private static void drawCell(final Graphics graphics, int x, int y, final int tab, final boolean selected) {
        if (Game.isLandscape()) {
            y += 0;
        }
        switch (tab) {
            case 0: {
                if (selected) {
                    x += (ShopScreen.cellWidth - ShopScreen.selectedIcon0.getRightBound()) / 2;
                    y += (ShopScreen.cellHeight - ShopScreen.selectedIcon0.getBottomBound()) / 2;
                    ShopScreen.selectedIcon0.paint(graphics, x, y);
                    break;
                }
                x += (ShopScreen.cellWidth - ShopScreen.iconSprite0.getRightBound()) / 2;
                y += (ShopScreen.cellHeight - ShopScreen.iconSprite0.getBottomBound()) / 2;
                ShopScreen.iconSprite0.paint(graphics, x, y);
                break;
            }
            case 1: {
                if (selected) {
                    x += (ShopScreen.cellWidth - ShopScreen.selectedIcon1.getRightBound()) / 2;
                    y += (ShopScreen.cellHeight - ShopScreen.selectedIcon1.getBottomBound()) / 2;
                    ShopScreen.selectedIcon1.paint(graphics, x, y);
                    break;
                }
                x += (ShopScreen.cellWidth - ShopScreen.iconSprite1.getRightBound()) / 2;
                y += (ShopScreen.cellHeight - ShopScreen.iconSprite1.getBottomBound()) / 2;
                ShopScreen.iconSprite1.paint(graphics, x, y);
                break;
            }
            case 2: {
                if (selected) {
                    x += (ShopScreen.cellWidth - ShopScreen.selectedIcon2.getRightBound()) / 2;
                    y += (ShopScreen.cellHeight - ShopScreen.selectedIcon2.getBottomBound()) / 2;
                    ShopScreen.selectedIcon2.paint(graphics, x, y);
                    break;
                }
                x += (ShopScreen.cellWidth - ShopScreen.iconSprite2.getRightBound()) / 2;
                y += (ShopScreen.cellHeight - ShopScreen.iconSprite2.getBottomBound()) / 2;
                ShopScreen.iconSprite2.paint(graphics, x, y);
                break;
            }
            case 3: {
                if (selected) {
                    x += (ShopScreen.cellWidth - ShopScreen.selectedIcon3.getRightBound()) / 2;
                    y += (ShopScreen.cellHeight - ShopScreen.selectedIcon3.getBottomBound()) / 2;
                    ShopScreen.selectedIcon3.paint(graphics, x, y);
                    break;
                }
                x += (ShopScreen.cellWidth - ShopScreen.iconSprite3.getRightBound()) / 2;
                y += (ShopScreen.cellHeight - ShopScreen.iconSprite3.getBottomBound()) / 2;
                ShopScreen.iconSprite3.paint(graphics, x, y);
                break;
            }
        }
    }
    
    /**
     * Does nothing until ready is set. Drawing runs in a fixed order: tab strip, panel background
     * and frame, artwork and text, then banners and any confirmation dialog last.
     */
    public static void paint(final GameCanvas target) {
        if (!ShopScreen.ready) {
            return;
        }
        final Graphics graphics = target.getGraphics();
        final boolean landscape = Game.isLandscape();
        final int tabCount = 4;
        final int lineShift = 0;
        final int drawShift = 0;
        if (landscape) {
            final int itemX = ShopScreen.itemX;
            // Width difference between the selected and plain tab backgrounds. Shifting the plain
            // one right by it aligns both right edges in the landscape column; widths 48 and 40
            // give an 8-pixel shift.
            final int arrowInset = ShopScreen.arrowSelectedSprite.getRightBound() - 0 - (ShopScreen.arrowSprite.getRightBound() - 0);
            for (int i = 0; i < tabCount; ++i) {
                // Cells stack downward every cellHeight+cellGap pixels. With itemY 33, height 40
                // and gap 4 the four tops are 33, 77, 121 and 165.
                final int cellY = ShopScreen.itemY + i * (ShopScreen.cellHeight + ShopScreen.cellGap);
                boolean selected = false;
                if (ShopScreen.tabIndex == i) {
                    selected = true;
                }
                if (selected) {
                    ShopScreen.arrowSelectedSprite.paint(graphics, itemX, cellY);
                }
                else {
                    ShopScreen.arrowSprite.paint(graphics, itemX + arrowInset, cellY);
                }
                drawCell(graphics, itemX, cellY, i, selected);
            }
        }
        else {
            final int itemY = ShopScreen.itemY;
            for (int j = 0; j < tabCount; ++j) {
                // Cells sit side by side with no gap. With itemX 40 and width 40 their left edges
                // are 40, 80, 120 and 160.
                final int cellX = ShopScreen.itemX + ShopScreen.itemOffset + j * ShopScreen.cellWidth;
                boolean selected = false;
                if (ShopScreen.tabIndex == j) {
                    selected = true;
                }
                if (selected) {
                    ShopScreen.arrowSelectedSprite.paint(graphics, cellX, itemY);
                }
                else {
                    ShopScreen.arrowSprite.paint(graphics, cellX, itemY);
                }
                drawCell(graphics, cellX, itemY, j, selected);
            }
        }
        // The background slice covers the whole panel rectangle set in stage one.
        UiLayout.drawSlice(target, ShopScreen.backgroundSprite, false, ShopScreen.backgroundY, ShopScreen.panelX - 0, ShopScreen.panelY, ShopScreen.panelWidth + 0, ShopScreen.panelHeight);
        // Unlocked and locked items use different frames at the same place, centred on centerX and
        // centerY across panelInnerWidth.
        if (ShopScreen.canBuy) {
            UiLayout.drawNineSlice(ShopScreen.panelSprite, ShopScreen.centerX - ShopScreen.panelInnerWidth / 2 - 0, ShopScreen.centerY - ShopScreen.panelSprite.getBottomBound() / 2, ShopScreen.panelInnerWidth + 0);
        }
        else {
            UiLayout.drawNineSlice(ShopScreen.panelSpriteAlt, ShopScreen.centerX - ShopScreen.panelInnerWidth / 2 - 0, ShopScreen.centerY - ShopScreen.panelSpriteAlt.getBottomBound() / 2, ShopScreen.panelInnerWidth + 0);
        }
        // The index fits the current tab's arrays because clampSelection and the bounded key moves
        // keep each tab's index within its own 0..itemCount-1.
        final int index = ShopScreen.selectedIndices[ShopScreen.tabIndex];
        Sprite itemSprite = null;
        switch (ShopScreen.tabIndex) {
            case 0: {
                itemSprite = ShopScreen.sprites0[index];
                break;
            }
            case 1: {
                itemSprite = ShopScreen.sprites1[index];
                break;
            }
            case 2: {
                itemSprite = ShopScreen.sprites2[index];
                break;
            }
            case 3: {
                itemSprite = ShopScreen.sprites3[index];
                break;
            }
        }
        int spriteX;
        int spriteY;
        // When the artwork has a part 0, that part's size centres the sprite; otherwise the
        // sprite's bounds do.
        if (itemSprite.getPart(0) != null) {
            spriteX = ShopScreen.centerX - itemSprite.getPart(0).getWidth() / 2 - 0;
            spriteY = ShopScreen.iconY - itemSprite.getPart(0).getHeight() / 2 - 0;
        }
        else {
            spriteX = ShopScreen.centerX - itemSprite.getRightBound() / 2;
            spriteY = ShopScreen.iconY - itemSprite.getBottomBound() / 2;
        }
        itemSprite.paint(graphics, spriteX, spriteY);
        BitmapFont titleFont = DCmDollars.getTitleLabel();
        String text = null;
        switch (ShopScreen.tabIndex) {
            case 0: {
                text = ShopScreen.tabTitle0;
                break;
            }
            case 1: {
                text = ShopScreen.tabTitle1;
                break;
            }
            case 2: {
                text = ShopScreen.tabTitle2;
                break;
            }
            case 3: {
                text = ShopScreen.tabTitle3;
                break;
            }
        }
        if (text != null) {
            // The tab heading is drawn at the panel's top centre, 4 pixels down.
            titleFont.drawString(graphics, text, ShopScreen.labelX, ShopScreen.labelY + 4, 17);
        }
        switch (ShopScreen.tabIndex) {
            case 0: {
                text = ShopScreen.itemNames0[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                break;
            }
            case 1: {
                text = ShopScreen.itemNames1[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                break;
            }
            case 2: {
                text = ShopScreen.itemNames2[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                break;
            }
            case 3: {
                text = ShopScreen.itemNames3[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                break;
            }
        }
        final BitmapFont subFont = DCmDollars.getSubLabel();
        final int partHeight = ShopScreen.panelSprite.getPart(2).getHeight();
        final int nameX = ShopScreen.centerX;
        // The name's y is the top of the panel frame plus the height of its part 2, less one line
        // of the sub font.
        final int nameY = ShopScreen.centerY - ShopScreen.panelSprite.getBottomBound() / 2 + partHeight - subFont.getLineHeight() - 0;
        if (text != null) {
            subFont.drawString(graphics, text, nameX, nameY - drawShift, 17);
        }
        // Unlocked layout: description with coin, the scroll sprite and two-value readout, the
        // footer bar, the cursor and the price label.
        if (ShopScreen.canBuy) {
            final BitmapFont descFont = DCmDollars.getSubLabel();
            switch (ShopScreen.tabIndex) {
                case 0: {
                    text = ShopScreen.itemDescs0[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 1: {
                    text = ShopScreen.itemDescs1[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 2: {
                    text = ShopScreen.itemDescs2[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 3: {
                    text = ShopScreen.itemDescs3[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
            }
            // The coin's x is the panel's left inner edge plus textInset, plus half the
            // description width, or half the coin width when there is no description.
            int coinX = 0;
            if (text != null) {
                coinX = ShopScreen.centerX - ShopScreen.panelInnerWidth / 2 + ShopScreen.textInset + descFont.stringWidth(text) / 2;
            }
            else {
                coinX = ShopScreen.centerX - ShopScreen.panelInnerWidth / 2 + ShopScreen.textInset + ShopScreen.coinSprite.getRightBound() / 2;
            }
            // Shared row y for the coin, scroll sprite and readout: frame top plus part 2 height
            // plus 8 plus half the coin height. The description is lifted half a line from it.
            final int coinY = ShopScreen.centerY - ShopScreen.panelSprite.getBottomBound() / 2 + partHeight + 8 + ShopScreen.coinSprite.getBottomBound() / 2;
            ShopScreen.coinSprite.paint(graphics, coinX, coinY);
            final int descY = coinY - descFont.getLineHeight() / 2 - lineShift;
            final int descX = ShopScreen.centerX - ShopScreen.panelInnerWidth / 2 + ShopScreen.textInset;
            if (text != null) {
                descFont.drawString(graphics, text, descX, descY, 20);
            }
            // The readout is right-aligned: it takes numberWidth inside the right inset, and the
            // scroll sprite sits a further 4 pixels to the left.
            final int scrollX = ShopScreen.centerX + ShopScreen.panelInnerWidth / 2 - ShopScreen.textInset - ShopScreen.numberWidth - 4 - ShopScreen.scrollSprite.getRightBound();
            final int scrollY = ShopScreen.centerY - ShopScreen.panelSprite.getBottomBound() / 2 + partHeight + 8 + ShopScreen.coinSprite.getBottomBound() / 2 - ShopScreen.scrollSprite.getBottomBound() / 2;
            ShopScreen.scrollSprite.paint(graphics, scrollX, scrollY);
            final int firstDigitX = ShopScreen.centerX + ShopScreen.panelInnerWidth / 2 - ShopScreen.textInset - ShopScreen.numberWidth;
            final int digitY = ShopScreen.centerY - ShopScreen.panelSprite.getBottomBound() / 2 + partHeight + 8 + ShopScreen.coinSprite.getBottomBound() / 2 - ShopScreen.numberSprite.getFrameOffsetY(0) / 2;
            // Paints the current item's width value as a frame, then frame 13, then its height,
            // stepping x by the offset of the frame just painted. Each value is used directly as a
            // frame number, so it must be a valid frame index.
            ShopScreen.numberSprite.resetTo(ShopScreen.currentItem.getWidth());
            ShopScreen.numberSprite.paint(graphics, firstDigitX, digitY);
            final int separatorX = firstDigitX + ShopScreen.numberSprite.getFrameOffsetX(ShopScreen.currentItem.getWidth());
            ShopScreen.numberSprite.resetTo(13);
            ShopScreen.numberSprite.paint(graphics, separatorX, digitY);
            final int secondDigitX = separatorX + ShopScreen.numberSprite.getFrameOffsetX(13);
            ShopScreen.numberSprite.resetTo(ShopScreen.currentItem.getHeight());
            ShopScreen.numberSprite.paint(graphics, secondDigitX, digitY);
            final int footerX = ShopScreen.centerX - ShopScreen.panelInnerWidth / 2;
            // The footer bar sits 24 pixels plus titleOffset above the frame's bottom, 4 pixels
            // lower in landscape. The cursor and price label are centred on the same bar.
            int footerY = ShopScreen.centerY + ShopScreen.panelSprite.getBottomBound() / 2 - 24 - ShopScreen.titleOffset - ShopScreen.footerSprite.getBottomBound();
            if (landscape) {
                footerY += 4;
            }
            UiLayout.drawNineSlice(ShopScreen.footerSprite, footerX, footerY, ShopScreen.panelInnerWidth);
            final int footerMidY = footerY + ShopScreen.footerSprite.getBottomBound() / 2;
            NumberLabel label = null;
            switch (ShopScreen.tabIndex) {
                case 0: {
                    label = ShopScreen.itemViews0[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 1: {
                    label = ShopScreen.itemViews1[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 2: {
                    label = ShopScreen.itemViews2[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 3: {
                    label = ShopScreen.itemViews3[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
            }
            final int cursorShift = 0;
            int cursorX = ShopScreen.centerX;
            // baseY repeats the footer's bottom edge; the cursor is drawn half a footer height
            // above it, at the bar's middle.
            int baseY = ShopScreen.centerY + ShopScreen.panelSprite.getBottomBound() / 2 - 24 - ShopScreen.titleOffset;
            if (landscape) {
                baseY += 4;
            }
            final int cursorY = baseY - ShopScreen.footerSprite.getBottomBound() / 2;
            ShopScreen.cursorSprite.paint(graphics, cursorX - cursorShift, cursorY);
            if (label != null) {
                cursorX = ShopScreen.centerX;
                baseY = ShopScreen.centerY + ShopScreen.panelSprite.getBottomBound() / 2 - 24 - ShopScreen.titleOffset;
                if (landscape) {
                    baseY += 4;
                }
                // The label is raised by half of its renderer's getAdvance value so it centres on
                // the bar.
                label.draw(target, cursorX - drawShift, baseY - 0 - ShopScreen.footerSprite.getBottomBound() / 2 - label.getRenderer().getAdvance() / 2);
            }
        }
        else {
            // Locked layout: the price sprite centred on the panel, then the requirement text
            // centred on the footer height. The >> 1 halves sizes like /2 does for non-negative
            // values.
            final Glyph part = ShopScreen.priceSprite.getPart(0);
            int priceX;
            int priceY;
            if (part == null) {
                priceX = ShopScreen.centerX - (ShopScreen.priceSprite.getRightBound() >> 1);
                priceY = ShopScreen.centerY - (ShopScreen.priceSprite.getBottomBound() >> 1);
            }
            else {
                priceX = ShopScreen.centerX - (part.getWidth() >> 1);
                priceY = ShopScreen.centerY - (part.getHeight() >> 1);
            }
            ShopScreen.priceSprite.paint(graphics, priceX, priceY);
            switch (ShopScreen.tabIndex) {
                case 0: {
                    text = ShopScreen.itemPrices0[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 1: {
                    text = ShopScreen.itemPrices1[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 2: {
                    text = ShopScreen.itemPrices2[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
                case 3: {
                    text = ShopScreen.itemPrices3[ShopScreen.selectedIndices[ShopScreen.tabIndex]];
                    break;
                }
            }
            if (text != null) {
                final BitmapFont priceFont = DCmDollars.getSubLabel();
                final int priceTextX = ShopScreen.centerX;
                int baseY = ShopScreen.centerY + ShopScreen.panelSprite.getBottomBound() / 2 - 24 - ShopScreen.titleOffset;
                if (landscape) {
                    baseY += 4;
                }
                priceFont.drawString(graphics, text, priceTextX, baseY - ShopScreen.footerSprite.getBottomBound() / 2 - priceFont.getLineHeight() / 2 - 0, 17);
            }
        }
        // Banners and the confirmation dialog are drawn after everything else, so they appear on
        // top.
        UiLayout.paintBanners(target);
        if (ShopScreen.confirmOpen) {
            UiLayout.paintDialog(target);
        }
    }
    
    /**
     * Input is handled in priority order: a Game dialog first, then the confirmation, then
     * navigation for eventType 0 only. Closing actions only set flags for animate to carry out.
     * Navigation keys swap by orientation: in landscape 52/54 move within a tab and 50/56 change
     * tab, and portrait does the reverse.
     */
    public static void onKeyEvent(final int action, final int eventType, final int keyCode) {
        boolean changed = false;
        if (Game.hasDialog()) {
            // Either eventType 3 with action 1, or eventType 0 with action 1, 100, -8 or -5,
            // dismisses the dialog.
            if ((eventType == 3 && action == 1) || eventType == 0 && (action == 1 || action == 100 || action == -8 || action == -5)) {
                ShopScreen.backPending = true;
            }
        }
        else if (ShopScreen.confirmOpen && !ShopScreen.cancelPending) {
            // cancelPending blocks further cancels until animate has handled the first one.
            if ((eventType == 3 && action == 1) || (eventType == 0 && keyCode == 53) || action == -8 || action == 100) {
                ShopScreen.cancelPending = true;
            }
        }
        else if (eventType == 0) {
            final boolean landscape = Game.isLandscape();
            if (keyCode == 52) {
                if (landscape) {
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    // Item moves stop at the ends instead of wrapping. At index 0 nothing happens
                    // and changed stays false, so applySelection is skipped.
                    if (ShopScreen.selectedIndices[ShopScreen.tabIndex] > 0) {
                        final int[] selectedIndices = ShopScreen.selectedIndices;
                        final int tabIndex = ShopScreen.tabIndex;
                        --selectedIndices[tabIndex];
                        UiLayout.prevBanner();
                        changed = true;
                    }
                }
                else {
                    // Tabs wrap, so tab 0 goes back to tab 3. Each tab keeps its own index in
                    // selectedIndices, so no clamp is needed here.
                    if (Tutorial.isFinished()) {
                        --ShopScreen.tabIndex;
                        if (ShopScreen.tabIndex < 0) {
                            ShopScreen.tabIndex = 3;
                        }
                    }
                    else {
                        // During the tutorial tab changes are scripted. State 10 ignores the key,
                        // state 23 jumps to tab 2 and moves to 24, and state 24 returns to tab 0
                        // and moves to 23. Any other state keeps the tab but still steps the
                        // banner and sets changed.
                        switch (Tutorial.getState()) {
                            case 10: {
                                return;
                            }
                            case 23: {
                                ShopScreen.tabIndex = 2;
                                Tutorial.setState((byte)24, true);
                                break;
                            }
                            case 24: {
                                ShopScreen.tabIndex = 0;
                                Tutorial.setState((byte)23, true);
                                break;
                            }
                        }
                    }
                    UiLayout.prevBanner();
                    changed = true;
                }
            }
            else if (keyCode == 54) {
                if (landscape) {
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    // The upper bound is the current tab's itemCount-1, so tab 3 stops at index 2.
                    if (ShopScreen.selectedIndices[ShopScreen.tabIndex] < ShopScreen.itemCount - 1) {
                        final int[] selectedIndices2 = ShopScreen.selectedIndices;
                        final int tabIndex2 = ShopScreen.tabIndex;
                        ++selectedIndices2[tabIndex2];
                        UiLayout.nextBanner();
                        changed = true;
                    }
                }
                else {
                    if (Tutorial.isFinished()) {
                        ++ShopScreen.tabIndex;
                        if (ShopScreen.tabIndex > 3) {
                            ShopScreen.tabIndex = 0;
                        }
                    }
                    else {
                        switch (Tutorial.getState()) {
                            case 10: {
                                return;
                            }
                            case 23: {
                                ShopScreen.tabIndex = 2;
                                Tutorial.setState((byte)24, true);
                                break;
                            }
                            case 24: {
                                ShopScreen.tabIndex = 0;
                                Tutorial.setState((byte)23, true);
                                break;
                            }
                        }
                    }
                    UiLayout.nextBanner();
                    changed = true;
                }
            }
            else if (keyCode == 50) {
                // Landscape tab change, with the same wrap and tutorial script as the portrait 52
                // key, but stepping the panel display with prevPanel.
                if (landscape) {
                    if (Tutorial.isFinished()) {
                        --ShopScreen.tabIndex;
                        if (ShopScreen.tabIndex < 0) {
                            ShopScreen.tabIndex = 3;
                        }
                    }
                    else {
                        switch (Tutorial.getState()) {
                            case 10: {
                                return;
                            }
                            case 23: {
                                ShopScreen.tabIndex = 2;
                                Tutorial.setState((byte)24, true);
                                break;
                            }
                            case 24: {
                                ShopScreen.tabIndex = 0;
                                Tutorial.setState((byte)23, true);
                                break;
                            }
                        }
                    }
                    UiLayout.prevPanel();
                    changed = true;
                }
                else {
                    // Item moves are blocked entirely until the tutorial is finished.
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    if (ShopScreen.selectedIndices[ShopScreen.tabIndex] > 0) {
                        final int[] selectedIndices3 = ShopScreen.selectedIndices;
                        final int tabIndex3 = ShopScreen.tabIndex;
                        --selectedIndices3[tabIndex3];
                        UiLayout.prevPanel();
                        changed = true;
                    }
                }
            }
            else if (keyCode == 56) {
                if (landscape) {
                    if (Tutorial.isFinished()) {
                        ++ShopScreen.tabIndex;
                        if (ShopScreen.tabIndex > 3) {
                            ShopScreen.tabIndex = 0;
                        }
                    }
                    else {
                        switch (Tutorial.getState()) {
                            case 10: {
                                return;
                            }
                            case 23: {
                                ShopScreen.tabIndex = 2;
                                Tutorial.setState((byte)24, true);
                                break;
                            }
                            case 24: {
                                ShopScreen.tabIndex = 0;
                                Tutorial.setState((byte)23, true);
                                break;
                            }
                        }
                    }
                    UiLayout.nextPanel();
                    changed = true;
                }
                else {
                    if (!Tutorial.isFinished()) {
                        return;
                    }
                    if (ShopScreen.selectedIndices[ShopScreen.tabIndex] < ShopScreen.itemCount - 1) {
                        final int[] selectedIndices4 = ShopScreen.selectedIndices;
                        final int tabIndex4 = ShopScreen.tabIndex;
                        ++selectedIndices4[tabIndex4];
                        UiLayout.nextPanel();
                        changed = true;
                    }
                }
            }
        }
        // Any accepted move re-derives itemCount, the scroller, the prototype and canBuy through
        // applySelection.
        if (changed) {
            System.out.println(new StringBuffer().append("keyEventOccurred::444444444444:shop Screen::").append(action).toString());
            applySelection();
        }
    }
}
