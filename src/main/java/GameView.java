/*
 * Declares the calls a paged game view must answer. Many methods take a page index first, and a
 * family of add methods registers entries, images, rectangles, options and panels for a page, each
 * tied to a FrameData. Timing goes through update with elapsed milliseconds, loading is split into
 * steps through getLoadSteps and loadStep, and drawing goes through paint and the drawItem pair
 * with a Graphics context.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameView {
	
	/**
	 * Returns an int result each time it is driven with the elapsed milliseconds.
	 */
	public int update(int page, int elapsedMs);
	
	public void onPageChanged(int from, int to, FrameData page);
	
	public boolean isAvailable(int i);

	public void onEvent(int page, int event);

	public void drawItem(int page, Graphics g);

	/**
	 * Differs from drawItem only by the extra FrameData argument.
	 */
	public void drawItemWith(int page, Graphics g, FrameData f);

	public void handleKey(int page, int key, int type);
	
	public String getLabel(int page, int textId, int item);

	public boolean canPlace(int areaA, int areaB);

	public int getCount(int content);

	public int getLoadSteps(int page);

	public int getLevel(int id);

	public void setLoading(int page, boolean loading);

	public void scrollBy(int increment, int i);

	public void loadStep(int page, int step);

	public void setOrigin(int i, int profileHeight);

	public void setPosition(int from, int to);

	public boolean isLocked(int p);

	public void clearAll();
 
	public void refresh();

	public void addEntry(int p, FrameData page, int y);

	public boolean isUnlocked(int id);

	public void addPanel(int page, FrameData f, int cursorMask, int entryCount, int cursorType);

	public void addImageEntry(int p, FrameData page, String p1, Image p2,
			int bOffsetY);

	public void addRect(int page, FrameData f, int command, int side);

	/**
	 * FILL_SELECTION is an ordinary int parameter despite its constant-style name.
	 */
	public void addTextEntry(int pos, FrameData table,
			int margin, int halfMargin, String string,
			Sprite explosion, Image[] textValues,
			int FILL_SELECTION);

	/**
	 * Takes two Sprite and Image array groups plus a String array, so callers must supply both
	 * groups.
	 */
	public void addComplexEntry(int p, FrameData sprite2,
			int lNumber, String txt, Sprite diffSprites,
			Image[] diffs, String[] diffStrings,
			Sprite returnSprite, Image[] returnValues, int p2);

	public void addSmallEntry(int p, FrameData detailPint, int lNumber,
			String title, Sprite sprite, Image[] uvImages, int offitle,
			int editloc, int locOffset);

	public void addDetailedEntry(int p, FrameData detailPint,
			int lNumber, int runAway, String title,
			String editloc, Sprite sprite, Image[] uvImages, int line2ndLocX,
			int line2ndLocY);

	public void addOption(int p, FrameData page, int y);
	
	public void attach(int slot, FrameData titleArea);
	
	public void paint(Graphics g, int opt_available);

	/**
	 * Takes no page argument, so it applies to the whole view.
	 */
	public void dispose();



	
}
