/*
 * Holds the layout state and drawing code for the game's overlay UI, all in static fields. It
 * covers a top HUD with two button-and-label columns and counters, a bottom bar of five action
 * cells, a staged level panel, modal dialogs built from rows or wrapped text, caption and ribbon
 * labels, and paging arrow pairs. refreshLayout fills the positions in stages, and the paint
 * methods read them afterwards. Each dialog is opened through a show* method, which calls
 * buildDialog and then setRow, and is then driven by updateDialog and paintDialog. Most boxes are
 * drawn through drawNineSlice or drawSlice, which stretch a sprite by tiling the middle region
 * marked by its part 0.
 */
import javax.microedition.lcdui.Graphics;

public class UiLayout {

	/**
	 * Highlight for a single action cell, painted by paintCell; set by layoutBars, so it is null
	 * until refreshLayout has run that stage.
	 */
	public static Sprite cellIcon;
	/**
	 * Dim overlay painted by paintCellsExcept on every cell but the chosen one, and by paintHeader
	 * on the fifth cell.
	 */
	public static Sprite cellIconDim;

	/**
	 * Size of one action cell, taken from the button sprite's bounds in layoutBars; paintHud also
	 * uses these to center the two HUD icons.
	 */
	private static int cellWidth;
	private static int cellHeight;

	private static Sprite upperIcon;
	private static Sprite upperIconGlow;
	private static Sprite upperIconSel;
	private static Sprite upperLabel;
	private static Sprite lowerIcon;
	private static Sprite lowerIconGlow;
	private static Sprite lowerIconSel;
	private static Sprite lowerLabel;
	private static Sprite lowerLabelIcon;
	/**
	 * Holds the label width computed in computeLayout; both HUD label boxes are stretched to it
	 * and getTopY returns it.
	 */
	private static int sideGap;

	private static int upperLabelHeight;
	private static int topY;
	private static int leftX;

	/**
	 * Center of the upper HUD button, where its selection or glow overlay is painted.
	 */
	private static int dialUnitX;
	private static int dialUnitY;

	private static int upperLabelX;
	private static int upperLabelY;

	private static int lowerLabelX;
	private static int lowerDialX;
	private static int lowerDialY;
	private static int lowerButtonX;
	private static int lowerButtonY;

	/**
	 * Offset of the current bar value from its minimum, and the span of the range; paintHud fills
	 * the lower label in proportion to barValue / barRange.
	 */
	private static int barValue;
	private static int barRange;

	/**
	 * Gate for paintHud; setVisible only sets it when the tutorial is finished.
	 */
	private static boolean visible;
	private static boolean ready;

	/**
	 * Stage flags for refreshLayout: B marks layoutBars done, A marks computeLayout done, and C
	 * marks the final stage that sets ready.
	 */
	private static boolean initedB;
	private static boolean initedA;

	private static boolean initedC;

	public static MenuForm menuPanel;

	public static MenuForm menuForm;
	public static MenuForm menuForm2;
	public static MenuForm menuForm3;
	public static MenuForm menuList;

	private static Sprite actionIcon1;
	private static Sprite actionIcon2;
	private static Sprite actionIcon3;
	private static Sprite actionIcon4;
	private static Sprite actionIcon5;
	private static Sprite actionMarker;

	private static int barX;
	private static int barY;
	private static int barGap;
	private static int barLabelX;
	private static int barLabelY;
	private static boolean barShown;
	private static boolean markerShown;
	private static NumberLabel dialCounter;
	private static NumberLabel barCounter;
	private static int wheelBuffer[] = new int[4];
	private static NumberLabel upperCounter;

	/**
	 * Count of prepareLevelPanel load calls so far, and the total that countLevelPanelSteps
	 * reports, for progress display.
	 */
	private static int levelPanelStep;
	private static int levelPanelSteps;

	private static Sprite cachedSpriteB;
	private static Sprite loadingTextHandle;
	private static Sprite cachedSpriteA;
	private static int messageHeight;

	private static int levelValue;
	private static String levelText;

	private static String titleText;
	private static Glyph cachedForm;
	private static boolean levelPanelReady;

	public static boolean overlayShown = false;
	public static NumberLayout popupMenu;

	/**
	 * Largest width and largest height across the dialog icon sprites, found independently, so
	 * they may come from different sprites; row text is placed after maxIconW.
	 */
	private static int maxIconW;
	private static int maxIconH;
	private static boolean firstPass = true;
	/**
	 * Height of one dialog row, from a sprite's bottom bound in computeMaxSizes; lineHalf is used
	 * to center duration text vertically in a row.
	 */
	private static int lineHeight;
	private static int lineHalf;
	/**
	 * Number renderer shared by every counter that setRow creates; it is built on the first setRow
	 * call.
	 */
	private static NumberLayout buttonList;

	/**
	 * Selects the dialog layout. Types 1, 2 and 5 get a timer bar once the tutorial is finished.
	 * Types 4 to 8 draw wrapped text with an optional badge. All other types draw dialogRows rows
	 * of icon, text and value.
	 */
	private static int dialogType;
	private static int dialogWidth;
	private static int dialogHeight;
	private static boolean dialogPending;
	private static boolean showTimer;
	private static boolean showText;
	private static Sprite dialogFrame;
	private static Sprite timerBar;
	private static Sprite timerFill;
	/**
	 * Timer bounds for the dialog: the bar fills by timerStart / timerEnd, and (timerEnd -
	 * timerStart) / 1000 gives timerSeconds.
	 */
	private static int timerStart;
	private static int timerEnd;
	private static int timerSeconds;
	private static int dialogRows;
	private static String dialogTitle;
	/**
	 * Six per-row slots for row-mode dialogs; setRow fills them by index and clearDialog empties
	 * them.
	 */
	private static Sprite[] rowBackgrounds;
	private static Sprite[] rowIcons;
	private static String[] rowTexts;
	private static String[] rowValues;
	private static NumberLabel[] rowCounters;
	private static Sprite badgeSprite;
	private static NumberLabel badgeCounter;
	/**
	 * When cursorOnA or cursorOnB is set, paintDialog draws the value of row 0 or row 1 as a
	 * duration built from these pairs instead of from its counter.
	 */
	private static int cursorXa;
	private static int cursorYa;
	private static int cursorXb;
	private static int cursorYb;
	private static boolean cursorOnA;
	private static boolean cursorOnB;
	/**
	 * Chooses whether the badge sprite and its counter share one center point, or sit side by side
	 * as a centered group.
	 */
	private static boolean badgeCentered;
	/**
	 * Actor that updateDialog reads timer progress and earnings from; it may be null, and then the
	 * timer is not refreshed.
	 */
	private static Actor currentScreen;
	/**
	 * Raised when a dialog timer reaches zero seconds; consumeTimeUp reads and clears it.
	 */
	private static boolean timeUp;

	/**
	 * Input flags raised by handleKeyFlags; nothing in this class clears them, so their readers
	 * must reset them.
	 */
	public static boolean confirmPressed = false;
	public static boolean cancelPressed = false;

	public static boolean okPressed = false;

	public static boolean cancelPlacePressed = false;
	private static String captionTop;
	private static String captionBottom;
	private static Sprite headerSprite;

	/**
	 * True until layoutCaption has run at least once.
	 */
	private static boolean firstRun = true;
	private static int captionWidth;
	private static int captionHeight;
	private static Sprite ribbonSprite;
	private static String ribbonText;
	private static int ribbonWidth;
	/**
	 * bannerOpen enables the arrow pair, which moves with leftCount and leftMax and is animated by
	 * the wipeRight sprites. bannerLeftOpen enables the icon panel pair, which moves with
	 * rightCount and rightMax and is animated by the wipeLeft sprites. bannerKeep and
	 * bannerRightKeep draw both sides of their pair regardless of the count.
	 */
	private static boolean bannerOpen;
	private static boolean bannerLeftOpen;
	private static boolean bannerCentered;
	private static boolean bannerKeep;
	private static boolean bannerRightKeep;
	private static int leftPanelX;
	private static int leftPanelY;
	private static int rightPanelX;
	private static int rightPanelY;
	private static int bannerHeight;
	private static int leftBannerX;
	private static int bannerYTop;
	private static int rightBannerX;
	private static int bannerYBottom;
	private static int leftCount;
	private static int leftMax;
	private static int rightCount;
	private static int rightMax;
	/**
	 * Countdowns that start at wipeDuration after a page step. While one is positive, its side
	 * stays drawn even if the count has reached its limit, and at zero the wipe sprite is
	 * replayed.
	 */
	private static int wipeLeftTimerA;
	private static int wipeLeftTimerB;
	private static int wipeRightTimerA;
	private static int wipeRightTimerB;
	private static int wipeDuration;
	private static Sprite wipeLeftA;
	private static Sprite wipeLeftB;
	private static Sprite wipeRightA;
	private static Sprite wipeRightB;
	private static Sprite bannerLeftIcon;
	private static Sprite bannerRightIcon;
	private static Sprite arrowLeft;
	private static Sprite arrowRight;
	/**
	 * Default slice metrics, filled by registerSlice when isDefault is true and read by drawSlice
	 * in the same case.
	 */
	private static int sliceCollX, sliceCollY, sliceCollW, sliceCollH;
	private static int sliceFrameX, sliceFrameY, sliceFrameW, sliceFrameH;
	private static int sliceMarginL, sliceMarginR, sliceMarginT, sliceMarginB;
	private static int sliceInsetL, sliceInsetR, sliceInsetT, sliceInsetB;

	/**
	 * Parallel arrays of ten slice records allocated by initSliceArrays; registerSlice treats a
	 * slot whose sliceIndex entry is 0 as free.
	 */
	private static int[] sliceIndex;
	private static short[] slotCollX;
	private static short[] slotCollY;
	private static short[] slotCollW;
	private static short[] slotCollH;
	private static short[] slotFrameX;
	private static short[] slotFrameY;
	private static short[] slotFrameW;
	private static short[] slotFrameH;
	private static short[] slotMarginL;
	private static short[] slotMarginR;
	private static short[] slotMarginT;
	private static short[] slotMarginB;
	private static short[] slotInsetL;
	private static short[] slotInsetR;
	private static short[] slotInsetT;
	private static short[] slotInsetB;

	/**
	 * Returns the smaller screen dimension, the largest square that fits on screen.
	 */
	public static int maxCellSize() {
		return Math.min(Assets.getScreenWidth(), Assets.getScreenHeight());
	}

	/**
	 * Ninety percent of the screen width, truncated by integer division; for example 240 gives
	 * 216. It is the dialog width, and text is wrapped to 16 less than it.
	 */
	public static int cellSizeNinety() {
		int val = 0;
		val = (Assets.getScreenWidth() * 9) / 10;
		val += 0;
		return val;
	}

	public static int getCellHeight() {
		return cellHeight;
	}

	public static int getUpperTop() {
		return topY;
	}

	/**
	 * Returns the x at which the lower HUD column starts (lowerLabelX), not a y value.
	 */
	public static int getLowerTop() {
		return lowerLabelX;
	}

	public static int getLowerLeft() {
		return lowerButtonX;
	}

	/**
	 * Returns sideGap, which holds the label width computed by computeLayout.
	 */
	public static int getTopY() {
		return sideGap;
	}

	/**
	 * Lays out two columns across the top. Each column is the part of the button outside its half,
	 * followed by a label, and there is one spacing gap on each side and one between the columns.
	 * For example, with a 240 px screen, a 40 px button and spacing 8, halfW is 20 and labelW is
	 * (240 - 24 - 40) / 2 = 88. totalW is then 108 + 8 + 108 = 224, which leaves 8 px on each side
	 * before the offset correction.
	 */
	private static void computeLayout() {
		boolean largeScreen = Assets.isLargeScreen();
		int screenW = Assets.getScreenWidth();
		int btnW = getSprite(131101).getRightBound();
		int btnH = getSprite(131101).getBottomBound();
		int halfW = btnW / 2;
		int quarter = halfW / 4;
		int columns = 2;
		int availW = screenW;
		int spacing;
		if (largeScreen) {
			spacing = 16;
		} else {
			spacing = 8;
		}
		// Splits what is left after three gaps and two button slivers evenly between the two
		// labels; a negative result on narrow screens is not guarded.
		int labelW = (availW - (columns + 1) * spacing - columns * (btnW - halfW)) / columns;
		int totalW = 0;
		for (int col = 0; col < columns; col++) {
			totalW = totalW + (btnW - halfW) + labelW;
			if (col < columns - 1) {
				totalW += spacing;
			}
		}
		// Centers the whole group, then shifts it left by half of the part of the button lying
		// beyond its frame-0 x offset.
		int x = (screenW - totalW) / 2 - (btnW - getSprite(131101).getFrameOffsetX(0)) / 2;
		sideGap = labelW;
		topY = 8;
		leftX = x;
		upperIcon = new Sprite();
		getSprite(131101).copyTo(upperIcon);
		upperIconGlow = getSprite(131260);
		upperIconSel = getSprite(131310);
		// Overlays are painted at the button center, half the button size in from its top-left
		// corner.
		dialUnitX = leftX + btnW / 2;
		dialUnitY = topY + btnH / 2;
		int labelX = x + (btnW - halfW);
		upperLabel = new Sprite();
		getSprite(131177).copyTo(upperLabel);
		upperLabelHeight = upperLabel.getBottomBound();
		upperLabelX = labelX;
		upperLabelY = topY + (btnH - upperLabel.getBottomBound()) / 2;
		upperCounter = new NumberLabel();
		upperCounter.setMode(2);
		upperCounter.setFlags(3);
		// Counter sits at the label's vertical middle and horizontally at the label center pushed
		// right by an eighth of the button width (quarter is halfW / 4).
		upperCounter.setOffset(upperLabelX + labelW / 2 + quarter, upperLabelY + upperLabel.getBottomBound() / 2);
		// Second column starts one label width plus one spacing gap after the first label's left
		// edge.
		int lowerX = labelX + (labelW + spacing);
		lowerLabelX = lowerX;
		lowerIcon = new Sprite();
		getSprite(131101).copyTo(lowerIcon);
		lowerIconGlow = getSprite(131242);
		lowerIconSel = getSprite(131311);
		lowerDialX = lowerLabelX + btnW / 2;
		lowerDialY = topY + btnH / 2;
		dialCounter = new NumberLabel();
		dialCounter.setFlags(6);
		int barLeft = lowerX + (btnW - halfW);
		lowerLabel = new Sprite();
		getSprite(131239).copyTo(lowerLabel);
		lowerLabelIcon = getSprite(131143);
		lowerButtonX = barLeft;
		lowerButtonY = topY + (btnH - lowerLabel.getBottomBound()) / 2;
		barCounter = new NumberLabel();
		barCounter.setOffset(lowerButtonX + labelW / 2 + quarter, lowerButtonY + lowerLabel.getBottomBound() / 2);
		barCounter.setFlags(3);
	}

	/**
	 * Advances only one selection overlay per tick; when Camera.isN holds, the upper one wins and
	 * the lower one does not animate.
	 */
	public static void updateSelection(int dt) {
		if (Camera.isN()) {
			upperIconSel.advance(dt);
		} else if (Camera.isOverSign()) {
			lowerIconSel.advance(dt);
		}
	}

	/**
	 * Switches the lower icon to frame 1 and restarts its overlay from frame 0 while over a sign,
	 * otherwise back to frame 0.
	 */
	public static void updateLowerState() {
		if (Camera.isOverSign()) {
			lowerIcon.resetTo(1);
			lowerIconSel.play(0, -1, false);
		} else {
			lowerIcon.resetTo(0);
		}
	}

	/**
	 * Paints in back-to-front order in each column: label box, counter, icon, then selection or
	 * glow overlay. Icon centers use cellWidth and cellHeight from layoutBars, so both layout
	 * stages must have run first.
	 */
	public static void paintHud(GameCanvas sc) {
		if (visible) {
			Graphics g = sc.getGraphics();
			int labelX = upperLabelX;
			int labelY = upperLabelY;
			drawNineSlice(upperLabel, labelX, labelY, sideGap);
			upperCounter.draw(sc, -1, -1);
			int iconX = leftX + cellWidth / 2;
			int iconY = topY + cellHeight / 2;
			upperIcon.paint(g, iconX, iconY);
			int dialX = dialUnitX;
			int dialY = dialUnitY;
			if (Camera.isN()) {
				upperIconSel.paint(g, dialX, dialY);
			} else {
				upperIconGlow.paint(g, dialX, dialY);
			}
			int lowerX = lowerButtonX;
			int lowerY = lowerButtonY;
			drawNineSlice(lowerLabel, lowerX, lowerY, sideGap);
			// Fills the lower label in proportion to the bar; for example a sideGap of 88 with
			// barValue 30 of barRange 60 shows 44 px. barRange must be non-zero because
			// drawClipped divides by it.
			drawClipped(lowerLabelIcon, lowerX, lowerY, sideGap, barValue, barRange);
			barCounter.draw(sc, -1, -1);
			int lowerIconX = lowerLabelX + cellWidth / 2;
			int lowerIconY = topY + cellHeight / 2;
			lowerIcon.paint(g, lowerIconX, lowerIconY);
			int lowerDialCenterX = lowerDialX;
			int lowerDialCenterY = lowerDialY;
			if (Camera.isOverSign()) {
				lowerIconSel.paint(g, lowerDialCenterX, lowerDialCenterY);
			} else {
				lowerIconGlow.paint(g, lowerDialCenterX, lowerDialCenterY);
			}
			// Shifts the dial counter left by half its cached width so that it is centered on the
			// dial.
			dialCounter.draw(sc, lowerDialCenterX - dialCounter.getCached() / 2, lowerDialCenterY);
		}
	}

	/**
	 * Alternative HUD that stacks the two buttons near the right edge, 8 px in. The vertical gap
	 * shares out the height left by three buttons; a 320 px screen with 40 px buttons gives gap
	 * 50, a column height of 130, an upper center at 115 and a lower center at 205.
	 */
	public static void paintHudSide(GameCanvas sc) {
		Sprite button = getSprite(131101);
		int screenW = Assets.getScreenWidth();
		int screenH = Assets.getScreenHeight();
		int btnW = button.getRightBound();
		int btnH = button.getBottomBound();
		int gap = (screenH - 3 * btnH) / 4;
		int rows = 2;
		int margin = 8;
		int columnH = rows * btnH + (rows - 1) * gap;
		int x = screenW - margin - btnW / 2;
		int y = (screenH - columnH) / 2 + btnH / 2;
		button.drawAt(x, y);
		upperIconGlow.drawAt(x, y);
		upperCounter.draw(sc, x, y);
		int lowerY = y + (button.getBottomBound() + gap);
		button.drawAt(x, lowerY);
		lowerIconGlow.drawAt(x, lowerY);
		dialCounter.draw(sc, x - dialCounter.getCached() / 2, lowerY);
	}

	/**
	 * The HUD is only shown after the tutorial; while it runs, a true argument still leaves it
	 * hidden.
	 */
	public static void setVisible(boolean flag) {
		if (flag && Tutorial.isFinished()) {
			visible = true;
		} else {
			visible = false;
		}
	}

	public static boolean isReady() {
		return ready;
	}

	/**
	 * Clears every stage flag so that the next refreshLayout calls rebuild the layout from the
	 * first stage.
	 */
	public static void resetFlags() {
		ready = false;
		initedB = false;
		initedA = false;
		initedC = false;
	}

	/**
	 * Always returns 3, the number of stages refreshLayout walks through.
	 */
	public static int getLayoutSteps() {
		int steps = 2;
		steps++;
		return steps;
	}

	public static boolean isBarShown() {
		return barShown;
	}

	public static boolean isMarkerShown() {
		return markerShown;
	}

	/**
	 * Showing the marker restarts its animation from frame 0; a null marker, before layoutBars, is
	 * skipped but the flag is still set.
	 */
	public static void setMarkerShown(boolean flag) {
		if (flag && actionMarker != null)
			actionMarker.play(0, -1, false);
		markerShown = flag;
	}

	public static MenuForm getMenuPanel() {
		return menuPanel;
	}

	public static MenuForm getMenuForm() {
		return menuForm;
	}

	public static MenuForm getMenuForm2() {
		return menuForm2;
	}

	public static MenuForm getMenuForm3() {
		return menuForm3;
	}

	public static MenuForm getMenuList() {
		return menuList;
	}

	/**
	 * Needs layoutBars to have run, since actionMarker is assigned there.
	 */
	public static void tickMarker(int i) {
		actionMarker.advance(i);
	}

	/**
	 * With the bar hidden, only the fifth cell (index 4) is drawn, dimmed, at 4 cell widths plus 4
	 * gaps from the first center; the marker above it is drawn in both cases.
	 */
	public static void paintHeader(Graphics g) {
		if (!barShown) {
			int i = barX + (cellWidth / 2);
			int j = barY + (cellHeight / 2);
			int k = i + (4 * cellWidth + 4 * barGap);
			actionIcon5.paint(g, k, j);
			cellIconDim.paint(g, k, j);
		}
		actionMarker.paint(g, barLabelX, barLabelY);
	}

	/**
	 * Spreads five cells across the width with six equal gaps and rests them on the soft-key band
	 * at the bottom. For example a 240 px screen with 40 px buttons gives spacing (240 - 200) / 6
	 * = 6 and a first cell at x = 6.
	 */
	private static void layoutBars() {
		int screenW = Assets.getScreenWidth();
		int screenH = Assets.getScreenHeight();
		int btnW = getSprite(131101).getRightBound();
		int btnH = getSprite(131101).getBottomBound();
		// Integer division leaves any remainder as extra space at the right edge.
		int spacing = (screenW - 5 * btnW) / 6;
		int startX = spacing;
		int startY = (screenH - btnH);
		actionMarker = getSprite(131104);
		startY = startY - Assets.getSoftKeyHeight();
		cellWidth = btnW;
		cellHeight = btnH;
		barX = startX;
		barY = startY;
		barGap = spacing;
		cellIcon = getSprite(131274);
		cellIconDim = getSprite(131186);
		actionIcon1 = getSprite(131247);
		actionIcon2 = getSprite(131096);
		actionIcon3 = getSprite(131262);
		actionIcon4 = getSprite(131102);
		actionIcon5 = getSprite(131196);
		actionMarker.resetTo(0);
		// Marker is centered horizontally over cell 4 and placed one part-0 height above the bar's
		// top.
		barLabelX = barX + 4 * cellWidth + 4 * barGap + ((cellWidth - actionMarker.getRightBound()) >> 1);
		barLabelY = barY - actionMarker.getPart(0).getHeight();
	}

	/**
	 * Draws the five action icons left to right, stepping one cell width plus one gap per cell.
	 */
	public static void paintActions(GameCanvas sc) {
		if (barShown) {
			Graphics g = sc.getGraphics();
			int i = barX + cellWidth / 2;
			int j = barY + cellHeight / 2;
			actionIcon1.paint(g, i, j);
			i = i + (cellWidth + barGap);
			actionIcon2.paint(g, i, j);
			i = i + (cellWidth + barGap);
			actionIcon3.paint(g, i, j);
			i = i + (cellWidth + barGap);
			actionIcon4.paint(g, i, j);
			i = i + (cellWidth + barGap);
			actionIcon5.paint(g, i, j);
		}
	}

	/**
	 * Highlights cell i by stepping i cells from the first center; i = 2 lands at barX +
	 * cellWidth/2 + 2 * (cellWidth + barGap). There is no range check on i.
	 */
	public static void paintCell(GameCanvas sc, int i) {
		Graphics g = sc.getGraphics();
		int x = barX + (cellWidth >> 1);
		int y = barY + (cellHeight >> 1);
		for (int j = 0; j < i; j++)
			x = x + (cellWidth + barGap);
		cellIcon.paint(g, x, y);
	}

	/**
	 * Dims each of the five cells except index i; a value outside 0..4 dims all of them.
	 */
	public static void paintCellsExcept(GameCanvas sc, int i) {
		Graphics g = sc.getGraphics();
		int x = barX + (cellWidth >> 1);
		int y = barY + (cellHeight >> 1);
		for (int j = 0; j < 5; j++) {
			if (i != j)
				cellIconDim.paint(g, x, y);
			x = x + (cellWidth + barGap);
		}
	}

	public static void setBarShown(boolean flag) {
		barShown = flag;
	}

	/**
	 * With flag false, each call runs the first pending stage and returns, so three calls are
	 * needed before ready is true. With flag true, every stage reruns in one call whatever the
	 * flags say.
	 */
	public static void refreshLayout(boolean flag) {
		if (!initedB || flag) {
			layoutBars();
			initedB = true;
			if (!flag)
				return;
		}
		if (!initedA || flag) {
			computeLayout();
			initedA = true;
			if (!flag)
				return;
		}
		if (!initedC || flag) {
			initedC = true;
			ready = true;
			if (!flag)
				return;
		}
	}

	public static void toggleMarker(boolean flag) {
		if (flag)
			setMarkerShown(true);
		else
			setMarkerShown(false);
	}

	/**
	 * Stores the value as an offset into the range; for example 150 in 100..200 gives barValue 50
	 * and barRange 100, which fills half the label.
	 */
	public static void setBarValue(int val, int min, int max) {
		barCounter.setImageId(val);
		barValue = val - min;
		barRange = max - min;
	}

	public static void setDialValue(int i) {
		dialCounter.setImageId(i);
	}

	/**
	 * Shows the budget as Hero reports it after the update, which need not equal the argument.
	 */
	public static void updateLevel(int level) {
		Hero.setBudget(level);
		setProgressValue(Hero.getBudget());
	}

	/**
	 * Skipped until computeLayout has created upperCounter; the renderer encoding runs before the
	 * image id is set.
	 */
	public static void setProgressValue(int val) {
		if (upperCounter != null) {
			upperCounter.getRenderer().encodeLargeNumber(val);
			upperCounter.setImageId(val);
		}
	}

	public static void activateMenuForm() {
		if (menuForm != null)
			menuForm.activate();
	}

	public static void activateMenuForm2() {
		if (menuForm2 != null)
			menuForm2.activate();
	}

	public static void prepareShop() {
		ShopScreen.advanceLoad(false);
	}

	public static void resetShop() {
		ShopScreen.reset();
	}

	public static int getLevelPanelStep() {
		return levelPanelStep;
	}

	public static int getLevelPanelSteps() {
		return levelPanelSteps;
	}

	public static boolean isLevelPanelReady() {
		return levelPanelReady;
	}

	/**
	 * A dry run of prepareLevelPanel, which returns 3.
	 */
	public static void countLevelPanelSteps() {
		levelPanelSteps = prepareLevelPanel(true);
	}

	// Loads one step per call; with flag set only counts the steps.
	public static int prepareLevelPanel(boolean flag) {
		// In load mode each call bumps levelPanelStep and does at most one item: first the loading
		// sprite, then the title text, then the level text and the ready flag. A full load
		// therefore ends with the step at 3, equal to the counted steps. Load mode always returns
		// 0, so callers poll isLevelPanelReady.
		int i = 0;
		if (!flag)
			levelPanelStep++;
		if (flag)
			i++;
		else if (loadingTextHandle == null) {
			loadingTextHandle = SpriteCache.getSprite(131264, true);
			return 0;
		}
		if (flag)
			i++;
		else if (titleText == null) {
			titleText = TextStore.getText(226);
			return 0;
		}
		if (flag) {
			i++;
			return i;
		}
		// Reached only once both earlier items are loaded.
		levelValue = Hero.getLevel();
		levelText = String.valueOf(levelValue);
		if (DCmDollars.isReady())
			DCmDollars.getHighlightLabel();
		else
			DCmDollars.getSubLabel();
		messageHeight = 0;
		levelPanelReady = true;
		return 0;
	}

	/**
	 * Drops everything the level panel loaded and zeroes its progress, so the next
	 * prepareLevelPanel call starts again at the loading sprite.
	 */
	public static void resetLevelPanel() {
		SpriteCache.release(-1);
		SpriteCache.release(-1);
		titleText = null;
		cachedSpriteB = null;
		cachedForm = null;
		cachedSpriteA = null;
		levelText = null;
		loadingTextHandle = null;
		levelPanelStep = 0;
		levelValue = 0;
		levelPanelReady = false;
		System.gc();
	}

	/**
	 * The loading sprite must already be loaded, after the first prepareLevelPanel call, because
	 * it is not null-checked.
	 */
	public static void tickLevelPanel(int dt) {
		if (cachedSpriteB != null)
			cachedSpriteB.advance(dt);
		loadingTextHandle.advance(dt);
	}

	/**
	 * Does nothing until the panel is ready. It then clears the screen to a flat color and centers
	 * the title and the level number.
	 */
	public static void paintLevelPanel(Graphics g) {
		if (!levelPanelReady)
			return;
		int i = Assets.getScreenWidth();
		int j = Assets.getScreenHeight();
		g.setColor(10667237);
		g.fillRect(0, 0, i, j);
		BitmapFont font = DCmDollars.getSubLabel();
		int k = 8;
		int l = i >> 1;
		// The title goes one line and an 8 px gap above the vertical middle, and the level number
		// sits on the middle. For example a 320 px screen with 16 px lines puts the title at 136
		// and the level at 160, with messageHeight 0.
		int i1 = (j - messageHeight) / 2 - font.getLineHeight() - k;
		font.drawString(g, titleText, l, i1, 17);
		i1 = i1 + (font.getLineHeight() + k);
		font.drawString(g, levelText, l, i1, 17);
	}

	/**
	 * Created on first use, then shared as the renderer of every badge counter.
	 */
	public static NumberLayout getPopupMenu() {
		if (popupMenu == null)
			popupMenu = new NumberLayout(131288, true);
		return popupMenu;
	}

	/**
	 * Keeps a running maximum of width and of height over thirteen icon sprites, then takes the
	 * row height from a separate sprite.
	 */
	private static void computeMaxSizes() {
		int i = 0;
		int j = 0;
		maxIconW = getSprite(131127).getRightBound();
		maxIconH = getSprite(131127).getBottomBound();
		i = getSprite(131088).getRightBound();
		j = getSprite(131088).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131188).getRightBound();
		j = getSprite(131188).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131115).getRightBound();
		j = getSprite(131115).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131285).getRightBound();
		j = getSprite(131285).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131165).getRightBound();
		j = getSprite(131165).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131258).getRightBound();
		j = getSprite(131258).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131243).getRightBound();
		j = getSprite(131243).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131172).getRightBound();
		j = getSprite(131172).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131296).getRightBound();
		j = getSprite(131296).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131122).getRightBound();
		j = getSprite(131122).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131309).getRightBound();
		j = getSprite(131309).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		i = getSprite(131198).getRightBound();
		j = getSprite(131198).getBottomBound();
		if (i > maxIconW)
			maxIconW = i;
		if (j > maxIconH)
			maxIconH = j;
		// Half the row height, rounded down by the shift.
		lineHeight = getSprite(131155).getBottomBound();
		lineHalf = lineHeight >> 1;
	}

	public static void setTimeUp() {
		timeUp = true;
	}

	/**
	 * Read-once flag: returns true a single time after setTimeUp or an expired timer, and false
	 * afterwards.
	 */
	public static boolean consumeTimeUp() {
		if (timeUp) {
			timeUp = false;
			return true;
		}
		return false;
	}

	public static Sprite getTimerBar() {
		return timerBar;
	}

	public static Sprite getTimerFill() {
		return timerFill;
	}

	public static int getTimerBarHeight() {
		return timerBar.getBottomBound();
	}

	public static Actor getCurrentScreen() {
		return currentScreen;
	}

	public static void setCurrentScreen(Actor scr) {
		currentScreen = scr;
	}

	/**
	 * Must run before any show* dialog, because buildDialog reads timerBar and setRow writes into
	 * the row arrays. It also registers the frame as the default slice that paintDialog's
	 * drawSlice call uses.
	 */
	public static void initDialogs() {
		computeMaxSizes();
		allocateRows();
		timerBar = getSprite(131303);
		timerFill = getSprite(131234);
		dialogFrame = getSprite(131199);
		registerSlice(dialogFrame, true, false, 0);
	}

	private static void allocateRows() {
		rowBackgrounds = new Sprite[6];
		rowIcons = new Sprite[6];
		rowTexts = new String[6];
		rowValues = new String[6];
		rowCounters = new NumberLabel[6];
	}

	/**
	 * Disposes each row sprite and the badge sprite, and clears every row slot; dialogRows and
	 * dialogTitle are left as they were.
	 */
	public static void clearDialog() {
		rowTexts = null;
		rowTexts = new String[6];
		for (int i = 0; i < 6; i++) {
			if (rowBackgrounds[i] != null) {
				rowBackgrounds[i].dispose();
				rowBackgrounds[i] = null;
			}
			if (rowIcons[i] != null) {
				rowIcons[i].dispose();
				rowIcons[i] = null;
			}
			rowTexts[i] = null;
			rowValues[i] = null;
			rowCounters[i] = null;
		}
		badgeCounter = null;
		if (badgeSprite != null) {
			badgeSprite.dispose();
			badgeSprite = null;
		}
	}

	/**
	 * Sums the dialog height in the same order that paintDialog draws. For example, a title with a
	 * 16 px font gives 32; a type 1 timer with a 20 px bar adds 28; five 24 px rows add 120; and
	 * 16 more brings the total to 196.
	 */
	private static void buildDialog(int type) {
		dialogType = type;
		dialogWidth = cellSizeNinety();
		dialogHeight = 0;
		if (dialogTitle != null) {
			BitmapFont font = DCmDollars.getSubLabel();
			dialogHeight += 8;
			dialogHeight += font.getLineHeight();
			dialogHeight += 8;
		} else
			dialogHeight += 8;
		dialogPending = false;
		// The timer section exists only for the timed types, and only once the tutorial is
		// finished.
		if ((Tutorial.isFinished()) && ((dialogType == 1) || (dialogType == 2) || (dialogType == 5))) {
			showTimer = true;
			dialogHeight += timerBar.getBottomBound();
			dialogHeight += 8;
		} else
			showTimer = false;
		// Text-mode types count wrapped lines up to the first null entry, plus room for the badge
		// when one is set.
		if ((dialogType == 4) || (dialogType == 5) || (dialogType == 6) || (dialogType == 8) || (dialogType == 7)) {
			showText = true;
			badgeCentered = true;
			for (int i = 0; (i < rowTexts.length) && (rowTexts[i] != null); i++)
				dialogHeight += DCmDollars.getSubLabel().getLineHeight();
			if (badgeCounter != null) {
				dialogHeight += 8;
				dialogHeight += badgeSprite.getBottomBound();
			}
		} else
			showText = false;
		// Row mode replaces rowTexts with a fresh empty array, which is why every show* method
		// calls setRow only after buildDialog.
		if (dialogRows > 0) {
			rowTexts = new String[6];
			dialogHeight += dialogRows * lineHeight;
		}
		// Bottom padding of 16 px below the content.
		dialogHeight += 16;
	}

	/**
	 * Refreshes the timer of a timed dialog from currentScreen. Types 1 and 2 take progress from
	 * an effect job found on the actor, and type 5 takes elapsed time as duration minus countdown.
	 * If no matching job exists for types 1 or 2, the timer is left unchanged.
	 */
	public static void updateDialog(int dt) {
		if (Tutorial.isFinished()) {
			Actor scr = currentScreen;
			if (((dialogType == 1) || (dialogType == 2) || (dialogType == 5)) && (scr != null)) {
				Job sm = null;
				if (dialogType == 1)
					sm = scr.findEffect(111);
				else if (dialogType == 2)
					sm = scr.findEffect(108);
				// Type 5 proceeds even without a job because its progress comes from the actor
				// itself.
				if ((sm != null) || (dialogType == 5)) {
					if (dialogType == 5)
						timerStart = scr.getDuration() - scr.getCountdown();
					else
						timerStart = sm.getProgress();
					int start = timerStart;
					// Whole seconds remaining, truncated; for example an end of 60000 and progress
					// 45500 gives 14. At zero or below it clamps to 0 and raises timeUp.
					int secs = (timerEnd - start) / 1000;
					if (secs <= 0) {
						secs = 0;
						timeUp = true;
					}
					timerSeconds = secs;
				}
			}
			// For type 5 the badge counter tracks the actor's earnings while it is not blocked;
			// badgeCounter must have been set by showBadgeDialog.
			if ((dialogType == 5) && (scr != null) && (!scr.isBlocked()))
				badgeCounter.setImageId(scr.getEarned());
		}
	}

	/**
	 * Centers the frame on screen and walks y down in the same steps buildDialog used to size it,
	 * so the content ends inside the frame.
	 */
	public static void paintDialog(GameCanvas sc) {
		Graphics g = sc.getGraphics();
		int screenW = Assets.getScreenWidth();
		int screenH = Assets.getScreenHeight();
		int x = (screenW - dialogWidth) / 2;
		int y = (screenH - dialogHeight) / 2;
		drawSlice(sc, dialogFrame, true, 0, x, y, dialogWidth, dialogHeight);
		if (dialogTitle != null) {
			BitmapFont font = DCmDollars.getTitleLabel();
			int textX = x + dialogWidth / 2;
			y += 8;
			font.drawString(sc.getGraphics(), dialogTitle, textX, y, 17);
			y += font.getLineHeight();
		}
		y += 8;
		// The timer bar is inset 8 px on each side. Its fill is clipped to timerStart / timerEnd
		// of the inner width, with 1 px padding, so timerEnd must be non-zero. The remaining
		// seconds are centered on the bar.
		if (showTimer) {
			int suby = y;
			int elapsed = timerStart;
			int max = timerEnd;
			int frameW = dialogWidth - 16;
			int clipPad = 1;
			int batteryX = (screenW - dialogWidth) / 2 + 8;
			drawNineSlice(timerBar, batteryX, y, frameW);
			drawClipped(timerFill, batteryX + clipPad, y, frameW - clipPad * 2, elapsed, max);
			int cx = batteryX + (frameW / 2);
			int cy = suby + (timerBar.getBottomBound() / 2);
			NumberLayout.drawDuration(g, timerSeconds, -1, cx, cy, 17, DCmDollars.getSubLabel());
			y = suby + timerBar.getBottomBound();
			y += 8;
		}
		if (showText) {
			BitmapFont font = DCmDollars.getSubLabel();
			int textX = (screenW - dialogWidth) / 2 + dialogWidth / 2;
			for (int i = 0; (i < rowTexts.length) && (rowTexts[i] != null); i++) {
				font.drawString(g, rowTexts[i], textX, y, 17);
				y += font.getLineHeight();
			}
			if (badgeCounter != null) {
				// Centered mode puts the sprite and counter on one point. Otherwise the group of
				// sprite, 8 px gap and counter is centered, with the sprite placed at its own
				// center and the counter after the gap.
				int badgeY = y + (8 + badgeSprite.getBottomBound() / 2);
				if (badgeCentered) {
					badgeSprite.drawAt(textX, badgeY);
					badgeCounter.draw(sc, textX, badgeY);
				} else {
					int totalW = badgeSprite.getRightBound() + badgeCounter.getCached() + 8;
					int imgX = (screenW - dialogWidth) / 2 + dialogWidth / 2 - totalW / 2
							+ badgeSprite.getRightBound() / 2;
					badgeSprite.drawAt(imgX, badgeY);
					int badgeX = (screenW - dialogWidth) / 2 + dialogWidth / 2 - totalW / 2
							+ badgeSprite.getRightBound() + 8;
					badgeCounter.draw(sc, badgeX, badgeY);
				}
			}
		} else {
			// When the highlight font is taller than a row, everything moves up by the excess and
			// each background moves down by half of it. For example a 20 px font on 16 px rows
			// raises y by 4 and offsets backgrounds by 2. A shorter font is instead pushed down by
			// half the difference.
			BitmapFont font = DCmDollars.getHighlightLabel();
			if (font.getLineHeight() > lineHeight)
				y -= font.getLineHeight() - lineHeight;
			int rowY = y;
			for (int i = 0; i < dialogRows; i++) {
				int rowX = (screenW - dialogWidth) / 2;
				int textOffset;
				if (font.getLineHeight() > lineHeight)
					textOffset = (font.getLineHeight() - lineHeight) / 2;
				else
					textOffset = (lineHeight - font.getLineHeight()) / 2;
				rowX += 4;
				int bgY = rowY;
				if (font.getLineHeight() > lineHeight)
					bgY += textOffset;
				if (rowBackgrounds[i] != null)
					drawNineSlice(rowBackgrounds[i], rowX, bgY, dialogWidth - 8);
				int valueY = bgY;
				if (dialogType == 4)
					rowX = (screenW - dialogWidth) / 2 + dialogWidth / 2 - font.stringWidth(rowTexts[i]) / 2 - 8
							- maxIconW;
				else
					rowX += 4;
				if (rowIcons[i] != null)
					rowIcons[i].drawAt(rowX, bgY + (lineHeight - rowIcons[i].getBottomBound()) / 2);
				int textX;
				if (dialogType == 4)
					textX = (screenW - dialogWidth) / 2 + dialogWidth / 2;
				else
					textX = rowX + (maxIconW + 8);
				int textY = rowY;
				int anchor;
				if (dialogType == 4)
					anchor = 17;
				else
					anchor = 20;
				if (font.getLineHeight() > lineHeight)
					font.drawString(g, rowTexts[i], textX, textY, anchor);
				else
					font.drawString(g, rowTexts[i], textX, textY + textOffset, anchor);
				// The value column is right-aligned 8 px from the frame's right edge. The order of
				// precedence is cursor duration, then counter, then plain string, and a row with
				// none of these draws no value.
				int valueX = (screenW - dialogWidth) / 2 + dialogWidth - 8;
				if ((cursorOnA) && (i == 0))
					NumberLayout.drawDuration(g, cursorXa, cursorYa, valueX, valueY + lineHalf, 24, font);
				else if ((cursorOnB) && (i == 1))
					NumberLayout.drawDuration(g, cursorXb, cursorYb, valueX, valueY + lineHalf, 24, font);
				else if (rowCounters[i] != null)
					rowCounters[i].draw(sc, valueX, valueY + (lineHeight - rowCounters[i].getFrameWidth()) / 2);
				else if (rowValues[i] != null)
					font.drawString(g, rowValues[i], valueX, valueY + (lineHeight - font.getLineHeight()) / 2, 24);
				rowY += lineHeight;
			}
		}
	}

	/**
	 * One-row dialog of type 3 (row mode, no timer) showing the value with seven digits.
	 */
	public static void showMessage(String s, int value) {
		dialogRows = 1;
		dialogTitle = s;
		buildDialog(3);
		setRow(0, getText(284), null, value, 7, null, 131115, 131155);
	}

	/**
	 * Puts the value into the body text at its first %U token and wraps the text to the dialog
	 * width minus 16, leaving 8 px on each side. Any badge is cleared before sizing.
	 */
	public static void showTextDialog(String msg, int value) {
		dialogRows = 0;
		dialogTitle = msg;
		String bodyText = replaceTokenInt(getText(283), value);
		rowTexts = null;
		rowTexts = FrameData.wrapText(bodyText, DCmDollars.getSubLabel(), cellSizeNinety() - 16);
		badgeSprite = null;
		badgeCounter = null;
		buildDialog(4);
	}

	/**
	 * Computes the starting seconds from the arguments before buildDialog, so a dialog opened at
	 * or past its end raises timeUp at once. Rows are filled only after buildDialog, which resets
	 * rowTexts.
	 */
	public static void showTimedDialog(String s, int start, int end, int income, int xp, int slots, int bonus,
			int job) {
		dialogRows = 5;
		dialogTitle = s;
		timerStart = start;
		timerEnd = end;
		int secs = (end - start) / 1000;
		if (secs <= 0) {
			secs = 0;
			timeUp = true;
		}
		timerSeconds = secs;
		buildDialog(1);
		setRow(0, getText(271), null, income, 1, null, 131127, 131155);
		setRow(1, getText(279), null, xp, 6, null, 131088, 131231);
		setRow(2, getText(280), null, slots, 0, null, 131188, 131253);
		// The bonus is shown in hundreds by integer division; for example 250 displays as 2.
		setRow(3, getText(274), null, bonus / 100, 7, null, 131115, 131231);
		setRow(4, getText(281), null, 0, -1, TrainingScreen.getLevelName(job), TrainingScreen.getLevelIcon(job), 131253);
	}

	/**
	 * Two-row timed dialog of type 2; it gets the same up-front timer computation as the five-row
	 * variant.
	 */
	public static void showCountdownDialog(String s, int start, int end, int income, int subId, int inhabitants) {
		dialogRows = 2;
		dialogTitle = s;
		timerStart = start;
		timerEnd = end;
		int secs = (end - start) / 1000;
		if (secs <= 0) {
			secs = 0;
			timeUp = true;
		}
		timerSeconds = secs;
		buildDialog(2);
		setRow(0, getText(271), null, income, 1, null, 131127, 131155);
		setRow(1, getText(276), null, inhabitants, 0, null, 131188, 131231);
	}

	/**
	 * Type 5 combines a timer, wrapped body text and a badge counter that updateDialog keeps in
	 * step with the actor's earnings.
	 */
	public static void showBadgeDialog(String s, int start, int end, int amount) {
		dialogRows = 0;
		dialogTitle = s;
		timerStart = start;
		timerEnd = end;
		int secs = (end - start) / 1000;
		if (secs <= 0) {
			secs = 0;
			timeUp = true;
		}
		timerSeconds = secs;
		rowTexts = null;
		rowTexts = FrameData.wrapText(TextStore.getText(203), DCmDollars.getSubLabel(), cellSizeNinety() - 16);
		badgeSprite = new Sprite();
		getSprite(131260).copyTo(badgeSprite);
		// Badge counters use the shared popup renderer, so all badge dialogs draw numbers the same
		// way.
		badgeCounter = new NumberLabel(amount, 1);
		badgeCounter.setRenderer(getPopupMenu());
		badgeCounter.setFlags(3);
		buildDialog(5);
	}

	/**
	 * Text-and-badge dialog of type 6, without a timer; the caller supplies both the title and the
	 * body.
	 */
	public static void showBadgeText(String s, String body, int amount) {
		dialogRows = 0;
		dialogTitle = s;
		rowTexts = null;
		rowTexts = FrameData.wrapText(body, DCmDollars.getSubLabel(), cellSizeNinety() - 16);
		badgeSprite = new Sprite();
		getSprite(131260).copyTo(badgeSprite);
		badgeCounter = new NumberLabel(amount, 1);
		badgeCounter.setRenderer(getPopupMenu());
		badgeCounter.setFlags(3);
		buildDialog(6);
	}

	/**
	 * Cost dialog of type 8: fixed title and body texts with the cost shown in the badge.
	 */
	public static void showCostDialog(int cost) {
		dialogRows = 0;
		dialogTitle = getText(233);
		String body = getText(234);
		rowTexts = null;
		rowTexts = FrameData.wrapText(body, DCmDollars.getSubLabel(), cellSizeNinety() - 16);
		badgeSprite = new Sprite();
		getSprite(131260).copyTo(badgeSprite);
		badgeCounter = new NumberLabel(cost, 1);
		badgeCounter.setRenderer(getPopupMenu());
		badgeCounter.setFlags(3);
		buildDialog(8);
	}

	/**
	 * Type 7 dialog whose body text depends on whether the item is a decoration; the refund is
	 * shown in the badge.
	 */
	public static void showChoiceDialog(String s, int refund, boolean isDecoration) {
		dialogRows = 0;
		dialogTitle = s;
		String body = null;
		if (isDecoration)
			body = getText(202);
		else
			body = getText(201);
		rowTexts = null;
		rowTexts = FrameData.wrapText(body, DCmDollars.getSubLabel(), cellSizeNinety() - 16);
		badgeSprite = new Sprite();
		getSprite(131260).copyTo(badgeSprite);
		badgeCounter = new NumberLabel(refund, 1);
		badgeCounter.setRenderer(getPopupMenu());
		badgeCounter.setFlags(3);
		buildDialog(7);
	}

	/**
	 * Fills row idx; -1 for either sprite id skips that sprite. Must be called after buildDialog,
	 * which replaces rowTexts, and idx must be below six.
	 */
	public static void setRow(int idx, String left, NumberLabel right, int progress, int numDigits, String rightStr,
			int leftSprite, int rightSprite) {
		if (leftSprite != -1) {
			rowIcons[idx] = new Sprite();
			getSprite(leftSprite).copyTo(rowIcons[idx]);
		}
		rowTexts[idx] = left;
		if (buttonList == null)
			buttonList = new NumberLayout(131174, true);
		if (rightSprite != -1) {
			rowBackgrounds[idx] = new Sprite();
			getSprite(rightSprite).copyTo(rowBackgrounds[idx]);
		}
		// A non-null rightStr always wins and is drawn as plain text. Otherwise a supplied label
		// is used, or a new counter is built unless numDigits is -1, in which case the row shows
		// no value.
		if (rightStr == null) {
			if (right != null) {
				rowCounters[idx] = right;
				rowCounters[idx].setFlags(24);
			} else if (numDigits != -1) {
				rowCounters[idx] = new NumberLabel(progress, numDigits);
				rowCounters[idx].setRenderer(buttonList);
				rowCounters[idx].setFlags(24);
			}
		} else
			rowValues[idx] = rightStr;
	}

	/**
	* Opens the reward menu with the items of the given definition, unless it is already loaded.
	*/
	public static void openMenu(MapLoader definition) {
		// Each call advances the menu's loading by one step; items are arranged on the call during
		// which loading completes, so callers keep calling until it is ready.
		if (!MenuScreen.isReady()) {
			MenuScreen.step(false);
			if (MenuScreen.isReady())
				MenuScreen.arrangeItems(definition.getSpriteManager());
		}
	}

	public static void closeMenu() {
		MenuScreen.dispose();
	}

	public static void prepareTraining() {
		if (!TrainingScreen.isReady())
			TrainingScreen.advance(false);
	}

	public static void resetTraining() {
		TrainingScreen.reset();
	}

	public static void setTrainingTarget(Actor scr) {
		if (scr != null)
			TrainingScreen.refreshLevels(scr);
	}

	/**
	 * Maps key events to the public flags. Field 3 checks the key code directly. Field 0 with diff
	 * 53 checks soft key 1 against the same confirm and OK sets. okPressed also needs the tutorial
	 * finished, and cancelPlacePressed needs GameFlow.state 2.
	 */
	public static void handleKeyFlags(int keyCode, int field, int diff) {
		if (field == 3) {
			if (((keyCode == 20) || (keyCode == 45) || (keyCode == 2) || (keyCode == 0) || (keyCode == 41)
					|| (keyCode == 49) || (keyCode == 42) || (keyCode == 43))) {
				confirmPressed = true;
			} else if ((keyCode == 1) && (Tutorial.isFinished()))
				okPressed = true;
			else if ((keyCode == 7) || (keyCode == 5)) {
				cancelPressed = true;
			} else if ((keyCode == 11) && (GameFlow.state == 2))
				cancelPlacePressed = true;
		} else if ((field == 0) && (diff == 53)) {
			// This path can raise only confirm or OK, never cancel.
			int keyCode2 = Assets.getSoftKey(1);
			if (((keyCode2 == 20) || (keyCode2 == 45) || (keyCode2 == 2) || (keyCode2 == 0) || (keyCode2 == 41)
					|| (keyCode2 == 49) || (keyCode2 == 42) || (keyCode2 == 43))) {
				confirmPressed = true;
			} else if ((keyCode2 == 1) && (Tutorial.isFinished()))
				okPressed = true;
		}
	}

	public static Sprite getSprite(int animId) {
		return SpriteCache.getSprite(animId, true);
	}

	/**
	 * Text changes alter string widths, so the caption and ribbon are measured again, and the
	 * progress counter is re-encoded from its current value. upperCounter must exist, which means
	 * computeLayout must have run.
	 */
	public static void reloadTexts() {
		NumberLayout.initUnitStrings();
		layoutCaption();
		layoutRibbon();
		MissionManager.reloadText();
		setProgressValue(upperCounter.getImageId());
	}

	public static String getText(int stringRef) {
		return TextStore.getText(stringRef);
	}

	public static boolean isFirstRun() {
		return firstRun;
	}

	public static int getCaptionWidth() {
		return captionWidth;
	}

	public static int getCaptionHeight() {
		return captionHeight;
	}

	/**
	 * The caption is as wide as its wider line plus two widths of the header's part 4; its height
	 * is the header sprite's bottom bound. Running it clears firstRun.
	 */
	public static void layoutCaption() {
		headerSprite = getSprite(131164);
		captionTop = getText(230);
		captionBottom = getText(232);
		BitmapFont labelFont = DCmDollars.getTitleLabel();
		int topWidth = labelFont.stringWidth(captionTop);
		int bottomWidth = DCmDollars.getHighlightLabel().stringWidth(captionBottom);
		int textWidth = topWidth > bottomWidth ? topWidth : bottomWidth;
		// Part 4's width serves as padding on both sides of the text.
		captionWidth = textWidth + 2 * headerSprite.getPart(4).getWidth();
		captionHeight = headerSprite.getBottomBound();
		firstRun = false;
	}

	/**
	 * Centers each line vertically on parts 2 and 3 of the header sprite, and horizontally on the
	 * caption box.
	 */
	public static void paintCaption(Graphics g, int x, int y) {
		drawNineSlice(headerSprite, x + 0, y - 0, captionWidth);
		Glyph layerTop = headerSprite.getPart(2);
		Glyph layerBottom = headerSprite.getPart(3);
		BitmapFont labelFont = DCmDollars.getTitleLabel();
		int centerX = x + captionWidth / 2;
		labelFont.drawString(g, captionTop, centerX + 0,
				y + layerTop.getY() + (layerTop.getHeight() >> 1) - (labelFont.getLineHeight() >> 1) - 0, 17);
		BitmapFont bottomFont = DCmDollars.getHighlightLabel();
		bottomFont.drawString(g, captionBottom, centerX + 0,
				y + layerBottom.getY() + (layerBottom.getHeight() >> 1) - (bottomFont.getLineHeight() >> 1) - 0, 17);
	}

	public static void layoutRibbon() {
		if (ribbonSprite == null)
			ribbonSprite = getSprite(131164);
		ribbonText = TextStore.getText(231);
		ribbonWidth = DCmDollars.getTitleLabel().stringWidth(ribbonText);
	}

	/**
	 * The box is centered on x and sized to the wider of the label text and the number, plus one
	 * part-4 width. The label is centered on part 2 and the number is flushed at the center of
	 * part 3.
	 */
	public static void drawRibbon(Graphics g, int x, int y, NumberLayout menu, int num) {
		// Dry-run mode makes encodePlain only measure the number, so it can be sized before
		// anything is drawn.
		NumberLayout.setDryRun(true);
		int numWidth = menu.encodePlain(num, 0, 0, 3);
		NumberLayout.setDryRun(false);
		int textWidth = 0;
		if (ribbonWidth > numWidth)
			textWidth = ribbonWidth;
		else
			textWidth = numWidth;
		textWidth = textWidth + ribbonSprite.getPart(4).getWidth();
		drawNineSlice(ribbonSprite, x - (textWidth >> 1), y, textWidth);
		Glyph layerTop = ribbonSprite.getPart(2);
		Glyph layerBottom = ribbonSprite.getPart(3);
		BitmapFont labelFont = DCmDollars.getTitleLabel();
		int textY = y + layerTop.getY() + (layerTop.getHeight() >> 1) - (labelFont.getLineHeight() >> 1);
		labelFont.drawString(g, ribbonText, x, textY, 17);
		menu.flushPrimary(x, y + layerBottom.getY() + (layerBottom.getHeight() >> 1), 3);
	}

	/**
	 * Builds the four wipe sprites once, then restarts each one and zeroes its timer on every
	 * call. Banner height comes from part 0 when present, and wipeDuration from the length of
	 * frame 1.
	 */
	private static void initBannerSprites() {
		if (wipeLeftA == null) {
			wipeLeftA = new Sprite();
			getSprite(131121).copyTo(wipeLeftA);
		}
		if (wipeLeftB == null) {
			wipeLeftB = new Sprite();
			getSprite(131121).copyTo(wipeLeftB);
		}
		if (wipeRightA == null) {
			wipeRightA = new Sprite();
			getSprite(131121).copyTo(wipeRightA);
		}
		if (wipeRightB == null) {
			wipeRightB = new Sprite();
			getSprite(131121).copyTo(wipeRightB);
		}
		wipeLeftA.play(0, 1, false);
		wipeLeftB.play(0, 1, false);
		wipeRightA.play(0, 1, false);
		wipeRightB.play(0, 1, false);
		wipeLeftTimerA = 0;
		wipeLeftTimerB = 0;
		wipeRightTimerA = 0;
		wipeRightTimerB = 0;
		Glyph f0 = wipeLeftA.getPart(0);
		if (f0 != null)
			bannerHeight = f0.getHeight();
		else
			bannerHeight = wipeLeftA.getBottomBound();
		// One wipe lasts as long as frame 1 of the wipe animation.
		wipeDuration = wipeLeftA.getFrameSet().getFrameLength(1);
	}

	/**
	 * Opens the arrow pair with the given count limits. Centered mode places each arrow 12 px plus
	 * half its width outside the content edges around x. Otherwise each arrow sits halfway into
	 * its side margin; a 240 px screen with a 160 px content width gives arrows at 20 and 220.
	 */
	public static void setupBanner(int x, int y, int width, int count, int max, boolean centered, boolean keep) {
		initBannerSprites();
		bannerOpen = true;
		bannerKeep = keep;
		leftCount = count;
		leftMax = max;
		if (arrowLeft == null)
			arrowLeft = getSprite(131173);
		if (arrowRight == null)
			arrowRight = getSprite(131126);
		// Both arrows use the same y, so the pair is always horizontal.
		if (centered) {
			leftBannerX = x - width / 2 - 8 - 4 - arrowLeft.getRightBound() / 2;
			rightBannerX = x + width / 2 + 8 + 4 + arrowRight.getRightBound() / 2;
		} else {
			int screenW = Assets.getScreenWidth();
			int margin = (screenW - width) / 2;
			leftBannerX = margin / 2;
			rightBannerX = (screenW - margin / 2);
		}
		bannerYTop = y;
		bannerYBottom = y;
	}

	/**
	 * Opens the icon panel pair, placed left and right when horizontal or above and below
	 * otherwise. The horizontal flag is stored in bannerCentered.
	 */
	public static void setupPanels(int x, int y, int width, int height, int count, int max, boolean centered,
			boolean keep, boolean horizontal) {
		initBannerSprites();
		bannerLeftOpen = true;
		bannerCentered = horizontal;
		bannerRightKeep = keep;
		rightCount = count;
		rightMax = max;
		if (bannerLeftIcon == null)
			bannerLeftIcon = getSprite(131109);
		if (bannerRightIcon == null)
			bannerRightIcon = getSprite(131278);
		// The vertical centered layout places each panel 4 px plus half a wipe sprite's height
		// beyond the content's top or bottom edge.
		if (horizontal) {
			leftPanelY = y;
			rightPanelY = y;
			if (centered) {
				leftPanelX = x - width / 2 - 8 - 4 - bannerLeftIcon.getRightBound() / 2;
				rightPanelX = x + width / 2 + 8 + 4 + bannerRightIcon.getRightBound() / 2;
			} else {
				int screenW = Assets.getScreenWidth();
				int margin = (screenW - width) / 2;
				leftPanelX = margin / 2;
				rightPanelX = (screenW - margin / 2);
			}
		} else {
			leftPanelX = x;
			rightPanelX = x;
			if (centered) {
				leftPanelY = y - height / 2 - 4 - wipeLeftA.getBottomBound() / 2;
				rightPanelY = y + height / 2 + 4 + wipeLeftB.getBottomBound() / 2;
			} else {
				int screenH = Assets.getScreenHeight();
				int margin = (screenH - height) / 2;
				leftPanelY = margin / 2;
				rightPanelY = (screenH - margin / 2);
			}
		}
	}

	public static void setCountLeft(int n) {
		leftCount = n;
	}

	public static void setMaxLeft(int n) {
		leftMax = n;
	}

	public static void setCountRight(int n) {
		rightCount = n;
	}

	public static void setMaxRight(int n) {
		rightMax = n;
	}

	public static void showBanner() {
		bannerOpen = true;
	}

	public static void hideBanners() {
		bannerOpen = false;
		bannerLeftOpen = false;
		bannerCentered = false;
	}

	/**
	 * A page step adjusts the count without clamping, jumps the wipe sprite to frame 1 and starts
	 * its countdown. paintBanners then hides a side whose limit is passed once its wipe ends.
	 */
	public static void prevPanel() {
		if (bannerLeftOpen) {
			rightCount--;
			wipeLeftA.resetTo(1);
			wipeLeftTimerA = wipeDuration;
		}
	}

	public static void nextPanel() {
		if (bannerLeftOpen) {
			rightCount++;
			wipeLeftB.resetTo(1);
			wipeLeftTimerB = wipeDuration;
		}
	}

	public static void prevBanner() {
		if (bannerOpen) {
			leftCount--;
			wipeRightA.resetTo(1);
			wipeRightTimerA = wipeDuration;
		}
	}

	public static void nextBanner() {
		if (bannerOpen) {
			leftCount++;
			wipeRightTimerB = wipeDuration;
			wipeRightB.resetTo(1);
		}
	}

	/**
	 * Counts each active wipe down by dt; when it reaches zero it clamps to 0 and replays the wipe
	 * sprite with the same call initBannerSprites uses.
	 */
	public static void tickBanners(int dt) {
		if (bannerOpen) {
			if (wipeRightTimerA > 0) {
				wipeRightTimerA -= dt;
				if (wipeRightTimerA <= 0) {
					wipeRightTimerA = 0;
					wipeRightA.play(0, 1, false);
				}
			}
			if (wipeRightTimerB > 0) {
				wipeRightTimerB -= dt;
				if (wipeRightTimerB <= 0) {
					wipeRightTimerB = 0;
					wipeRightB.play(0, 1, false);
				}
			}
		}
		if (bannerLeftOpen) {
			if (wipeLeftTimerA > 0) {
				wipeLeftTimerA -= dt;
				if (wipeLeftTimerA <= 0) {
					wipeLeftTimerA = 0;
					wipeLeftA.play(0, 1, false);
				}
			}
			if (wipeLeftTimerB > 0) {
				wipeLeftTimerB -= dt;
				if (wipeLeftTimerB <= 0) {
					wipeLeftTimerB = 0;
					wipeLeftB.play(0, 1, false);
				}
			}
		}
	}

	/**
	 * Each side is drawn while movement that way is still possible, while its wipe runs, or when
	 * keep is set. For example, with leftCount 0 and leftMax 3, the left arrow is hidden unless it
	 * is wiping or kept, and the right arrow is shown.
	 */
	public static void paintBanners(GameCanvas sc) {
		if ((bannerOpen) || (bannerLeftOpen)) {
			Graphics g = sc.getGraphics();
			if (bannerOpen) {
				// Each arrow sits on a nine-slice backing 8 px wider than the arrow and vertically
				// centered on the banner y.
				if ((leftCount > 0) || (wipeRightTimerA > 0) || (bannerKeep)) {
					drawNineSlice(wipeRightA, leftBannerX - arrowLeft.getRightBound() / 2 - 4,
							bannerYTop - bannerHeight / 2, 8 + arrowLeft.getRightBound());
					arrowLeft.paint(g, leftBannerX, bannerYTop);
				}
				if ((leftCount < leftMax) || (wipeRightTimerB > 0) || (bannerKeep)) {
					drawNineSlice(wipeRightB, rightBannerX - arrowRight.getRightBound() / 2 - 4,
							bannerYBottom - bannerHeight / 2, 8 + arrowRight.getRightBound());
					arrowRight.paint(g, rightBannerX, bannerYBottom);
				}
			}
			if (bannerLeftOpen) {
				if ((rightCount > 0) || (wipeLeftTimerA > 0) || (bannerRightKeep)) {
					int y = leftPanelY - bannerHeight / 2;
					if (!bannerCentered)
						y += 0;
					drawNineSlice(wipeLeftA, leftPanelX - bannerLeftIcon.getRightBound() / 2 - 4 + 0, y + 0,
							8 + bannerLeftIcon.getRightBound());
					y = leftPanelY;
					if (!bannerCentered)
						y += 0;
					bannerLeftIcon.paint(g, leftPanelX + 0, y + 0);
				}
				if ((rightCount < rightMax) || (wipeLeftTimerB > 0) || (bannerRightKeep)) {
					int y = rightPanelY - bannerHeight / 2;
					if (!bannerCentered)
						y += 0;
					drawNineSlice(wipeLeftB, rightPanelX - bannerRightIcon.getRightBound() / 2 - 4 - 0, y - 0,
							8 + bannerRightIcon.getRightBound());
					y = rightPanelY;
					if (!bannerCentered)
						y += 0;
					bannerRightIcon.paint(g, rightPanelX - 0, y - 0);
				}
			}
		}
	}

	// Draws the stretched sprite cut to the share value / max of its width.
	public static void drawClipped(Sprite anim, int x, int y, int width, int value, int max) {
		// Captures the current clip, narrows it horizontally to width * value / max starting at x,
		// draws, then puts the captured rectangle back. For example width 200, value 3 and max 4
		// shows 150 px; value 0 shows nothing, and max must be non-zero.
		GameCanvas canvas = Assets.getCanvas();
		int canvasX = canvas.getClipX();
		int canvasY = canvas.getClipY();
		int canvasW = canvas.getClipWidth();
		int canvasH = canvas.getClipHeight();
		ClipHelper.saveClip(canvas);
		// The product is computed before the division, so large widths times values can overflow
		// int.
		ClipHelper.clipHorizontal(canvas, x, width * value / max);
		drawNineSlice(anim, x, y, width);
		canvas.setClip(canvasX, canvasY, canvasW, canvasH);
	}

	// Draws the sprite stretched to the given width by tiling its middle slice.
	public static void drawNineSlice(Sprite sprite, int dx, int dy, int w) {
		// Returns early when the target rectangle falls outside the current clip. Part 1 of frame
		// 0 gives the frame bounds and part 0 the middle tile. If part 1 is missing, the whole
		// sprite bounds are used; if part 0 is missing, the middle third is used and a warning is
		// printed.
		GameCanvas canvas = Assets.getCanvas();
		ClipHelper.saveClip(canvas);
		boolean clipOk = ClipHelper.clipRect(canvas, dx, dy, w, sprite.getBottomBound());
		ClipHelper.restoreClip(canvas);
		if (!clipOk)
			return;
		// Parts are read from frame 0, and the sprite's current frame is then put back so its
		// animation state is unchanged.
		int oldIndex = sprite.getIndex();
		sprite.resetTo(0);
		Glyph frameA = sprite.getPart(0);
		Glyph frameB = sprite.getPart(1);
		sprite.resetTo(oldIndex);
		int srcX;
		int srcY;
		int frameW;
		int insetX;
		int insetW;
		// Insets are the distances from the sprite bounds to the frame bounds; the caps are
		// widened by them so that edge pixels outside the frame are still drawn.
		if (frameB == null) {
			srcX = -sprite.getLeftBound();
			srcY = -sprite.getTopBound();
			frameW = sprite.getRightBound();
			insetX = 0;
			insetW = 0;
		} else {
			frameA.getX();
			frameA.getWidth();
			srcX = frameB.getX();
			srcY = frameB.getY();
			frameW = frameB.getWidth();
			insetX = sprite.getLeftBound() + srcX;
			insetW = sprite.getRightBound() - insetX - frameW;
		}
		int collX;
		int collW;
		// When part 0 is missing, its x is derived relative to the left bound, and the remainder
		// of the width divided by 3 goes to the middle column.
		if (frameA != null) {
			collX = frameA.getX();
			collW = frameA.getWidth();
		} else {
			System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
			int colW = frameW / 3;
			collX = srcX + colW - sprite.getLeftBound();
			collW = colW + frameW % 3;
		}
		int sliceLeft = collX - srcX;
		int sliceRight = srcX + frameW - (collX + collW);
		int innerW = w - sliceLeft - sliceRight;
		// If the caps alone exceed w, w grows to the caps' total and dx moves left by half the
		// shortfall. For example 10 + 10 caps with w 12 give innerW -8, so w becomes 20 and dx
		// moves left by 4.
		if (innerW < 0) {
			w -= innerW;
			dx += innerW / 2;
			innerW = 0;
		}
		int tileX = 1;
		int tileW = innerW;
		// Counts the tiles needed to cover the middle, rounding up; for example innerW 50 and a 16
		// px tile gives 4 tiles.
		if (innerW > collW) {
			tileW = collW;
			tileX = innerW / collW + (innerW % collW > 0 ? 1 : 0);
		}
		int x = dx + sliceLeft;
		int ti = 0;
		// The last tile is also limited to the inner span, so that a partial tile does not spill
		// into the right cap.
		while (ti < tileX) {
			if (ti == tileX - 1)
				ClipHelper.clipHorizontal(canvas, dx + sliceLeft, innerW);
			ClipHelper.clipHorizontal(canvas, x, tileW);
			sprite.drawAt(x - collX, dy - srcY);
			ClipHelper.restoreClip(canvas);
			ti++;
			x += tileW;
		}
		ClipHelper.restoreClip(canvas);
		// Left cap: the sprite is drawn unshifted, clipped to the cap width plus its inset.
		if (ClipHelper.clipHorizontal(canvas, dx - insetX, sliceLeft + insetX))
			sprite.drawAt(dx - srcX, dy - srcY);
		ClipHelper.restoreClip(canvas);
		// Right cap: the sprite is shifted so that its frame's right edge meets dx + w, then
		// clipped to the cap plus its inset.
		if (ClipHelper.clipHorizontal(canvas, dx + w - sliceRight, sliceRight + insetW))
			sprite.drawAt(dx - srcX - frameW + sliceRight + w - sliceRight, dy - srcY);
		ClipHelper.restoreClip(canvas);
	}

	public static int getSliceCount() {
		return sliceIndex.length;
	}

	/**
	 * Allocates ten records as parallel short arrays; this must run before registerSlice or
	 * drawSlice is used with a slot.
	 */
	public static void initSliceArrays() {
		int numRecords = 10;
		sliceIndex = new int[numRecords];
		slotCollX = new short[numRecords];
		slotCollY = new short[numRecords];
		slotCollW = new short[numRecords];
		slotCollH = new short[numRecords];
		slotFrameX = new short[numRecords];
		slotFrameY = new short[numRecords];
		slotFrameW = new short[numRecords];
		slotFrameH = new short[numRecords];
		slotMarginL = new short[numRecords];
		slotMarginR = new short[numRecords];
		slotMarginT = new short[numRecords];
		slotMarginB = new short[numRecords];
		slotInsetL = new short[numRecords];
		slotInsetR = new short[numRecords];
		slotInsetT = new short[numRecords];
		slotInsetB = new short[numRecords];
	}

	// Measures the slice layout of a sprite and stores it as the default or in a slot.
	public static int registerSlice(Sprite sprite, boolean isDefault, boolean appendMode, int index) {
		// Resets the sprite to frame 0 before reading its parts. Missing parts fall back as in
		// drawNineSlice, applied to both axes. The default record is written when isDefault is
		// true and 0 is returned; otherwise the values are written to a slot as shorts and the
		// slot index is returned.
		sprite.resetTo(0);
		Glyph frameA = sprite.getPart(0);
		Glyph frameB = sprite.getPart(1);
		int srcX;
		int srcY;
		int srcW;
		int srcH;
		int insetX;
		int insetW;
		int insetY;
		int insetH;
		if (frameB == null) {
			srcX = -sprite.getLeftBound();
			srcY = -sprite.getTopBound();
			srcW = sprite.getRightBound();
			srcH = sprite.getBottomBound();
			insetX = 0;
			insetW = 0;
			insetY = 0;
			insetH = 0;
		} else {
			srcX = frameB.getX();
			srcY = frameB.getY();
			srcW = frameB.getWidth();
			srcH = frameB.getHeight();
			insetX = sprite.getLeftBound() + srcX;
			insetY = sprite.getTopBound() + srcY;
			insetW = sprite.getRightBound() - insetX - srcW;
			insetH = sprite.getBottomBound() - insetY - srcH;
		}
		int collX;
		int collY;
		int collW;
		int collH;
		if (frameA != null) {
			collX = frameA.getX();
			collY = frameA.getY();
			collW = frameA.getWidth();
			collH = frameA.getHeight();
		} else {
			System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
			int colW = srcW / 3;
			int colH = srcH / 3;
			collX = srcX + colW - sprite.getLeftBound();
			collY = srcY + colH - sprite.getTopBound();
			collW = colW + srcW % 3;
			collH = colH + srcH % 3;
		}
		int sliceLeft = collX - srcX;
		int sliceRight = srcX + srcW - (collX + collW);
		int sliceTop = collY - srcY;
		int sliceBot = srcY + srcH - (collY + collH);
		if (isDefault) {
			sliceCollX = collX;
			sliceCollY = collY;
			sliceCollW = collW;
			sliceCollH = collH;
			sliceFrameX = srcX;
			sliceFrameY = srcY;
			sliceFrameW = srcW;
			sliceFrameH = srcH;
			sliceMarginL = sliceLeft;
			sliceMarginR = sliceRight;
			sliceMarginT = sliceTop;
			sliceMarginB = sliceBot;
			sliceInsetL = insetX;
			sliceInsetR = insetW;
			sliceInsetT = insetY;
			sliceInsetB = insetH;
			return 0;
		}
		// Outside append mode, the slot is the first entry whose sliceIndex is 0, or slot 0 when
		// none is. In append mode the given index is used unchecked.
		int slot = 0;
		if (!appendMode) {
			for (int i = 0; i < sliceIndex.length; i++) {
				if (sliceIndex[i] == 0) {
					slot = i;
					break;
				}
				if (i == sliceIndex.length - 1)
					slot = 0;
			}
		} else
			slot = index;
		slotCollX[slot] = (short) collX;
		slotCollY[slot] = (short) collY;
		slotCollW[slot] = (short) collW;
		slotCollH[slot] = (short) collH;
		slotFrameX[slot] = (short) srcX;
		slotFrameY[slot] = (short) srcY;
		slotFrameW[slot] = (short) srcW;
		slotFrameH[slot] = (short) srcH;
		slotMarginL[slot] = (short) sliceLeft;
		slotMarginR[slot] = (short) sliceRight;
		slotMarginT[slot] = (short) sliceTop;
		slotMarginB[slot] = (short) sliceBot;
		slotInsetL[slot] = (short) insetX;
		slotInsetR[slot] = (short) insetW;
		slotInsetT[slot] = (short) insetY;
		slotInsetB[slot] = (short) insetH;
		return slot;
	}

	// Draws a box of the given size, tiling the sprite's middle slices in both directions.
	public static void drawSlice(GameCanvas canvas, Sprite sprite, boolean isDefault, int idx, int x, int y, int w,
			int h) {
		// Tiles the middle in both directions, then draws the four corners, then tiles the top and
		// bottom edges horizontally and the left and right edges vertically. Metrics come from the
		// default record or from slot idx.
		int collX;
		int collY;
		int collW;
		int collH;
		int srcX;
		int srcY;
		int srcW;
		int srcH;
		int sliceLeft;
		int sliceRight;
		int sliceTop;
		int sliceBot;
		int insetX;
		int insetW;
		int insetY;
		int insetH;
		if (isDefault) {
			collX = sliceCollX;
			collY = sliceCollY;
			collW = sliceCollW;
			collH = sliceCollH;
			srcX = sliceFrameX;
			srcY = sliceFrameY;
			srcW = sliceFrameW;
			srcH = sliceFrameH;
			sliceLeft = sliceMarginL;
			sliceRight = sliceMarginR;
			sliceTop = sliceMarginT;
			sliceBot = sliceMarginB;
			insetX = sliceInsetL;
			insetW = sliceInsetR;
			insetY = sliceInsetT;
			insetH = sliceInsetB;
		} else {
			collX = slotCollX[idx];
			collY = slotCollY[idx];
			collW = slotCollW[idx];
			collH = slotCollH[idx];
			srcX = slotFrameX[idx];
			srcY = slotFrameY[idx];
			srcW = slotFrameW[idx];
			srcH = slotFrameH[idx];
			sliceLeft = slotMarginL[idx];
			sliceRight = slotMarginR[idx];
			sliceTop = slotMarginT[idx];
			sliceBot = slotMarginB[idx];
			insetX = slotInsetL[idx];
			insetW = slotInsetR[idx];
			insetY = slotInsetT[idx];
			insetH = slotInsetB[idx];
		}
		// Nothing is drawn when the box lies outside the current clip.
		ClipHelper.saveClip(canvas);
		boolean clipOk = ClipHelper.clipRect(canvas, x, y, w, h);
		ClipHelper.restoreClip(canvas);
		if (!clipOk)
			return;
		int innerW = w - sliceLeft - sliceRight;
		int innerH = h - sliceTop - sliceBot;
		// A negative inner span is clamped to zero, without the widening that drawNineSlice
		// applies, so the caps can overlap.
		if (innerW < 0) {
			int expX = w - innerW;
			innerW = 0;
		}
		if (innerH < 0) {
			int expY = h - innerH;
			innerH = 0;
		}
		int tileX = 1;
		int tileY = 1;
		int tileW = innerW;
		int tileH = innerH;
		if (innerW > collW) {
			tileW = collW;
			tileX = innerW / collW + (innerW % collW > 0 ? 1 : 0);
		}
		if (innerH > collH) {
			tileH = collH;
			tileY = innerH / collH + (innerH % collH > 0 ? 1 : 0);
		}
		// For example w 216 with 12 px caps and a 20 px tile gives innerW 192 and 10 columns; the
		// last one is clipped to the 12 px remainder by the inner-span clip.
		int rowY = y + sliceTop;
		int ty = 0;
		while (ty < tileY) {
			int colX = x + sliceLeft;
			int tx = 0;
			while (tx < tileX) {
				if (tx == tileX - 1)
					ClipHelper.clipHorizontal(canvas, x + sliceLeft, innerW);
				if (ty == tileY - 1)
					ClipHelper.clipVertical(canvas, y + sliceTop, innerH);
				ClipHelper.clipRect(canvas, colX, rowY, tileW, tileH);
				sprite.drawAt(colX - collX, rowY - collY);
				ClipHelper.restoreClip(canvas);
				tx++;
				colX += tileW;
			}
			ClipHelper.restoreClip(canvas);
			ty++;
			rowY += tileH;
		}
		// Each corner is clipped to its cap size plus inset, and the sprite is shifted so that the
		// matching frame corner lands on the box corner.
		if (ClipHelper.clipRect(canvas, x - insetX, y - insetY, sliceLeft + insetX, sliceTop + insetY))
			sprite.drawAt(x - srcX, y - srcY);
		ClipHelper.restoreClip(canvas);
		if (ClipHelper.clipRect(canvas, x + sliceLeft + innerW, y - insetY, sliceRight + insetW, sliceTop + insetY))
			sprite.drawAt(x - srcX - srcW + sliceRight + sliceLeft + innerW, y - srcY);
		ClipHelper.restoreClip(canvas);
		if (ClipHelper.clipRect(canvas, x - insetX, y + sliceTop + innerH, sliceLeft + insetX, sliceBot + insetH))
			sprite.drawAt(x - srcX, y - srcY - srcH + sliceBot + sliceTop + innerH);
		ClipHelper.restoreClip(canvas);
		if (ClipHelper.clipRect(canvas, x + sliceLeft + innerW, y + sliceTop + innerH, sliceRight + insetW,
				sliceBot + insetH))
			sprite.drawAt(x - srcX - srcW + sliceRight + sliceLeft + innerW,
					y - srcY - srcH + sliceBot + sliceTop + innerH);
		ClipHelper.restoreClip(canvas);
		// The top edge reuses the horizontal tile width, so the edge tiles line up with the middle
		// columns.
		int topX = x + sliceLeft;
		int topEdgeY = y - insetY;
		int t1 = 0;
		while (t1 < tileX) {
			if (t1 == tileX - 1)
				ClipHelper.clipHorizontal(canvas, x + sliceLeft, innerW);
			ClipHelper.clipRect(canvas, topX, topEdgeY, tileW, sliceTop + insetY);
			sprite.drawAt(topX - collX, y - srcY);
			ClipHelper.restoreClip(canvas);
			t1++;
			topX += tileW;
		}
		ClipHelper.restoreClip(canvas);
		int bottomX = x + sliceLeft;
		int bottomEdgeY = y + sliceTop + innerH;
		int t2 = 0;
		while (t2 < tileX) {
			if (t2 == tileX - 1)
				ClipHelper.clipHorizontal(canvas, x + sliceLeft, innerW);
			ClipHelper.clipRect(canvas, bottomX, bottomEdgeY, tileW, sliceBot + insetH);
			sprite.drawAt(bottomX - collX, bottomEdgeY - srcY - srcH + sliceBot);
			ClipHelper.restoreClip(canvas);
			t2++;
			bottomX += tileW;
		}
		ClipHelper.restoreClip(canvas);
		// The left and right edges reuse the vertical tile height, so they line up with the middle
		// rows.
		int leftEdgeX = x - insetX;
		int leftY = y + sliceTop;
		int t3 = 0;
		while (t3 < tileY) {
			if (t3 == tileY - 1)
				ClipHelper.clipVertical(canvas, y + sliceTop, innerH);
			ClipHelper.clipRect(canvas, leftEdgeX, leftY, sliceLeft + insetX, tileH);
			sprite.drawAt(x - srcX, leftY - collY);
			ClipHelper.restoreClip(canvas);
			t3++;
			leftY += tileH;
		}
		ClipHelper.restoreClip(canvas);
		int rightEdgeX = x + sliceLeft + innerW;
		int rightY = y + sliceTop;
		int t4 = 0;
		while (t4 < tileY) {
			if (t4 == tileY - 1)
				ClipHelper.clipVertical(canvas, y + sliceTop, innerH);
			ClipHelper.clipRect(canvas, rightEdgeX, rightY, sliceRight + insetW, tileH);
			sprite.drawAt(rightEdgeX - srcX - srcW + sliceRight, rightY - collY);
			ClipHelper.restoreClip(canvas);
			t4++;
			rightY += tileH;
		}
		ClipHelper.restoreClip(canvas);
	}

	public static String formatText(String text, String[] args) {
		return Assets.format(text, args);
	}

	/**
	 * Replaces only the first %U; input without the token comes back unchanged. For example "Cost
	 * %U" with "5" gives "Cost 5". A null input throws NullPointerException.
	 */
	public static String replaceToken(String input, String repl) {
		int pos = input.indexOf("%U");
		if (pos >= 0)
			input = new StringBuffer().append(input.substring(0, pos)).append(repl)
					.append(input.substring(pos + "%U".length())).toString();
		return input;
	}

	/**
	 * Same first-token replacement as replaceToken, with the int appended as decimal text.
	 */
	public static String replaceTokenInt(String input, int repl) {
		int pos = input.indexOf("%U");
		if (pos >= 0)
			input = new StringBuffer().append(input.substring(0, pos)).append(repl)
					.append(input.substring(pos + "%U".length())).toString();
		return input;
	}

	/**
	 * Forces every layout stage first, because refreshScoreboard at the end writes into counters
	 * that computeLayout creates. It then closes the banners, measures the caption again and
	 * resets the level panel.
	 */
	public static void resetAll() {
		refreshLayout(true);
		hideBanners();
		layoutCaption();
		MenuScreen.reset();
		TrainingScreen.softReset();
		ShopScreen.reset();
		resetLevelPanel();
		refreshScoreboard();
	}

	/**
	 * Pushes the hero's level, budget and bar range into the HUD counters; computeLayout must have
	 * created them.
	 */
	public static void refreshScoreboard() {
		setDialValue(Hero.getLevel());
		setProgressValue(Hero.getBudget());
		setBarValue(Hero.getBarValue(), Hero.getBarMin(), Hero.getBarMax());
	}

}
