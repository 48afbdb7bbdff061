/*
 * Runs a set of link screens, one panel per configured URL plus two full-screen message panels,
 * and opens the chosen URL through GameMidlet. init reads a four-row table from a resource and
 * builds the URLs from an app property with per-index overrides. It hands both to setupPanels,
 * which drops null links and creates the panels. Each frame the caller runs advanceLinks, paint
 * and onKey: onKey moves focusIndex, advanceLinks switches to the requested panel on one call and
 * reads the user's choice on later calls, and paint draws whatever selectedIndex names. All state
 * is static, and a nonzero result from advanceLinks drops the panels and images, so init must run
 * again before the screens are reused.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdLinks implements Runnable
{
	
	private static Renderer currentPanel;
	private static Renderer[] panels;
	private static String currentUrl;
	/**
	 * focusIndex is the panel asked for, by key presses or by advanceLinks, and selectedIndex
	 * follows it only when advanceLinks switches panels. Negative values are GOTOPANEL or
	 * BACKLINK, and lastIndex keeps the link panel to return to from BACKLINK.
	 */
	private static int selectedIndex, focusIndex, lastIndex;
	private static boolean busy;
	/**
	 * Sum of every delta passed to advanceLinks; paint derives the arrow animation phase from it.
	 */
	public static int tickCounter;
	
	/**
	 * After setupPanels this holds only the non-null links, so urls[i] belongs to panels[i].
	 */
	private static String[] urls;
	
	private static Renderer leftPanel, rightPanel;
	
	private static Image leftArrow, rightArrow;
	/**
	 * Negative focus values that select leftPanel and rightPanel instead of a link panel.
	 */
	private final static int GOTOPANEL = -1, BACKLINK = -2;
	private final static String NOLINK = "nolink";
	
	/**
	 * Compared with the second element of a chosen row to tell opening a link from leaving;
	 * setupPanels also hands it to every link panel through setPosition.
	 */
	private static int menuId;
	/**
	 * Four rows by entry count: init uses row 1 as title text ids, row 3 as title image ids, row 0
	 * as label text ids and row 2 as label image ids.
	 */
	private static int[][] linkTable;
	private static int linkCount;
	
	/**
	 * Advance the link screens.
	 * 
	 * @return 0 while running, 1 after a link was opened, 2 when leaving
	 */
	public static int advanceLinks(int delta)
	{
		GameMidlet.requestTimerReset();
		int result = 0;
		tickCounter += delta;
		
		// With no links at all the screens end at once.
		if (urls.length == 0)
			return 2;
		
		if (panels == null)
		{
		}
		
		Renderer panel = null;
		
		if (focusIndex >= 0)
		{
			panel = panels[focusIndex];
		}
		else if (focusIndex == GOTOPANEL)
		{
			panel = leftPanel;
		}
		else if (focusIndex == BACKLINK)
		{
			panel = rightPanel;
		}
		
		// A panel change takes a whole call: the new panel is refreshed, and no choice is read
		// until the next call.
		if (currentPanel == null || currentPanel != panel)
		{
			selectedIndex = focusIndex;
			currentPanel = panel;
			currentPanel.refresh();
		}
		else
		{
			// A non-null row means the user made a choice on the current panel.
			int[] row = currentPanel.getRow(delta);
			
			if (row != null)
			{
				// On a message panel, BACKLINK goes back to the link panel saved in lastIndex and
				// GOTOPANEL leaves with 2.
				if (selectedIndex < 0)
				{
					if (selectedIndex == BACKLINK)
					{
						// Is going back
						focusIndex = lastIndex;
					}
					else
					{
						result = 2;
					}
				}
				else if (row[1] == menuId)
				{
					currentUrl = urls[selectedIndex];
					
					// A NOLINK entry shows the BACKLINK panel and remembers which link panel to
					// come back to.
					if (currentUrl.equals(NOLINK))
					{
						lastIndex = selectedIndex;
						focusIndex = BACKLINK;
					}
					else
					{
						// On failure the GOTOPANEL panel is shown, and leaving that panel then
						// returns 2.
						boolean success = GameMidlet.openUrl(currentUrl);
						
						if (success)
						{
							result = 1;
						}
						else
							focusIndex = GOTOPANEL;
					}
				}
				else
				{
					result = 2;
				}
			}
		}
		
		// Leaving resets the indices and releases the panels and arrow images, so init must run
		// again before the next use.
		if (result != 0)
		{
			selectedIndex = 0;
			focusIndex = 0;
			
			Assets.releaseResources();
			currentPanel = null;
			panels = null;
			leftPanel = null;
			rightPanel = null;
			leftArrow = null;
			rightArrow = null;
		}
		
		return result;
	}
	
	public static void paint(Graphics g)
	{
		// While a message panel is selected it fills the screen and no arrows are drawn.
		if (selectedIndex < 0)
		{
			if (selectedIndex == GOTOPANEL)
			{
				leftPanel.drawFrame(g, 0, 0);
			}
			if (selectedIndex == BACKLINK)
			{
				rightPanel.drawFrame(g, 0, 0);
			}
			
			return;
		}
		
		if (currentPanel != null)
		{
			int shift = 0;
			
			// With several links the panel moves right by the right arrow's width plus 5, inside
			// the margin setupPanels reserved; two 8-pixel arrows give a shift of 13 within a
			// 26-pixel margin.
			if (linkCount > 1)
			{
				shift = rightArrow.getWidth() + 5;
			}
			
			currentPanel.drawFrame(g, shift, 0);
			
			if (selectedIndex > GOTOPANEL && linkCount > 1)
			{
				// Arrows move back and forth over 5 positions
				int phase = tickCounter / 120 % 5;
				
				// Example: a tickCounter of 840 gives 840 / 120 = 7 and 7 % 5 = 2, so the left
				// arrow sits at x 3 and the right arrow 2 pixels past its base position.
				g.drawImage(leftArrow, 5 - phase, Assets.getScreenHeight() / 2, Graphics.LEFT
						| Graphics.VCENTER);
				g.drawImage(rightArrow, Assets.getScreenWidth() - 5 + phase, Assets.getScreenHeight() / 2,
						Graphics.RIGHT | Graphics.VCENTER);
			}
		}
	}
	
	public static void onKey(int key, int event)
	{
		if (currentPanel != null)
		{
			// Focus keys act only when link panels exist; code stays 0 for any event other than 0,
			// so only event 0 can move focus.
			if (panels != null)
			{
				int code = 0;
				
				if (event == 0)
				{
					code = Assets.getKeyCode(key);
				}
				
				if (selectedIndex >= 0)
				{
					// One code steps focus to the previous panel, wrapping to the last, and the
					// other steps to the next, wrapping to the first; advanceLinks picks up the
					// change on its next call.
					if (code == 52)
					{
						focusIndex--;
						
						if (focusIndex < 0)
							focusIndex = panels.length - 1;
					}
					else if (code == 54)
					{
						focusIndex++;
						
						if (focusIndex > panels.length - 1)
							focusIndex = 0;
					}
				}
			}
			
			// Every key is still passed on to the shown panel.
			currentPanel.setRow(key, event);
		}
	}
	
	/**
	 * Opens currentUrl when run as a Runnable and shows the GOTOPANEL panel on failure; busy is
	 * false during the call and true once it returns.
	 */
	public void run()
	{
		busy = false;
		boolean success = GameMidlet.openUrl(currentUrl);
		
		if (!success)
		{
			focusIndex = GOTOPANEL;
		}
		
		busy = true;
	}
	
	public static String[] loadUrls()
	{
		// Property 5 holds the URLs separated by "!.!"; without it, a one-element array is
		// returned.
		String raw = Assets.getAppProperty(5);
		
		if (raw == null)
			return new String[] { "none" };
		
		int count = 0;
		
		// Counts the segments. For "a!.!b" the separator is found at 1, the search resumes at 4
		// and the count ends at 2; a trailing separator adds no segment.
		for (int pos = 0; pos < raw.length(); pos += "!.!".length())
		{
			count++;
			pos = raw.indexOf("!.!", pos);
			if (pos == -1)
				break;
		}
		
		String[] result = new String[count];
		int start = 0;
		String lang = TextStore.getText(300);
		
		for (int idx = 0; idx < count; idx++)
		{
			int end = raw.indexOf("!.!", start);
			if (end == -1)
				end = raw.length();
			
			// An empty segment becomes NOLINK, "none" becomes null so that no panel is made for
			// it, and any other text gets each missing query key appended.
			if (start < end)
			{
				String part = raw.substring(start, end);
				if ("none".equals(part))
				{
					result[idx] = null;
				}
				else if (!NOLINK.equals(part))
				{
					// Each key is appended only when it is absent, so a part with none of them
					// gains all four, in the order aid, clk, car, lng.
					if (part.indexOf("aid=") == -1)
						part += "&aid=4";
					if (part.indexOf("clk=") == -1)
						part += "&clk=0";
					if (part.indexOf("car=") == -1)
						part += "&car=" + Assets.getAppProperty(2);
					if (part.indexOf("lng") == -1)
						part += "&lng=" + lang;
					result[idx] = part;
				}
				else
				{
					result[idx] = NOLINK;
				}
			}
			else
			{
				result[idx] = NOLINK;
			}
			
			// A non-empty per-index property replaces the segment; if it trims to "none" or equals
			// property 25, it becomes null and the link is dropped.
			String override = Assets.getAppProperty(new StringBuffer().append("DCHOC-GMG-")
					.append(idx).toString());
			if (override != null && !override.equals(""))
			{
				String trimmed = override.trim();
				if (trimmed.equals("none") || trimmed.equals(Assets.getAppProperty(25)))
					trimmed = null;
				result[idx] = trimmed;
			}
			
			start = end + "!.!".length();
		}
		
		return result;
	}
	
	private static void loadLinkTable()
	{
		byte[] bytes = Assets.loadResource(65548);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		DataInputStream dataStream = new DataInputStream(byteStream);
		
		try
		{
			// The first byte is the entry count, read signed, followed by four ints per entry,
			// stored field-major as linkTable[field][entry].
			byte count = dataStream.readByte();
			linkTable = new int[4][count];
			
			for (int index = 0; index < count; index++)
			{
				for (int field = 0; field < 4; field++)
				{
					linkTable[field][index] = dataStream.readInt();
				}
			}
			
			dataStream.close();
			byteStream.close();
		}
		catch (IOException ex)
		{
		}
	}
	
	public static void init()
	{
		// loadLinkTable must run first because buildPanels reads its rows; 34 goes both to
		// prepareMenu and to buildPanels as menuId.
		loadLinkTable();
		Assets.prepareMenu(34, 299, null, 0);
		String[] links = loadUrls();
		buildPanels(linkTable[1], linkTable[3], linkTable[0], linkTable[2],
				links, 34, 5);
	}
	
	public static void buildPanels(int[] titleIds, int[] titleImageIds,
			int[] labelIds, int[] labelImageIds, String[] links, int menuId,
			int row)
	{
		// The entry count comes from titleIds, so the three other id arrays must be at least as
		// long; index i of each output array describes the same link.
		int length = titleIds.length;
		String[] titles = new String[length];
		Image[] titleImages = new Image[length];
		String[] labels = new String[length];
		Image[] labelImages = new Image[length];
		
		for (int index = 0; index < length; index++)
		{
			titles[index] = TextStore.getText(titleIds[index]);
			titleImages[index] = Assets.loadImage(titleImageIds[index]);
			labels[index] = TextStore.getText(labelIds[index]);
			labelImages[index] = Assets.loadImage(labelImageIds[index]);
		}
		
		setupPanels(titles, titleImages, labels, labelImages, links, menuId,
				row);
	}
	
	public static void setupPanels(String[] titles, Image[] titleImages,
			String[] labels, Image[] labelImages, String[] links, int menuId,
			int row)
	{
		urls = links;
		linkCount = 0;
		
		int widthToSubs;
		
		// Only non-null links get a panel, and linkCount sizes both urls and panels.
		for (int idx = 0; idx < links.length; idx++)
			if (links[idx] != null)
				linkCount++;
		
		AdLinks.menuId = menuId;
		
		// Room for the arrows when there is more than one link
		widthToSubs = 0;
		// The arrows and their margin exist only with more than one link; two 8-pixel arrows
		// reserve 8 + 8 + 10 = 26 pixels.
		if (linkCount > 1)
		{
			leftArrow = Assets.loadImage(65546);
			rightArrow = Assets.loadImage(65547);
			widthToSubs = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}
		
		// urls is replaced with the shortened list, so urls[panelIndex] and panels[panelIndex]
		// match while the input arrays stay indexed by li.
		urls = new String[linkCount];
		panels = new Renderer[linkCount];
		int panelIndex = 0;
		
		for (int li = 0; li < links.length; li++)
		{
			if (links[li] == null)
				continue;
			
			urls[panelIndex] = links[li];
			int layout = 0;
			
			Image titleImage = null;
			if (titleImages != null && titleImages[li] != null)
				titleImage = titleImages[li];
			
			String title = null;
			if (titles != null && titles[li] != null)
				title = titles[li];
			
			Image labelImage = null;
			if (labelImages != null && labelImages[li] != null)
			{
				labelImage = labelImages[li];
				// layout 1 marks panels that show a label image.
				layout = 1;
			}
			
			String label = null;
			if (labels != null && labels[li] != null)
			{
				String text = labels[li];
				label = new StringBuffer().append(text)
						.append(Assets.getTextSuffix(2)).toString();
			}
			
			Renderer panel = GameMidlet.getInstance().createScene();
			panel.drawAt(1, 4, layout);
			panel.drawText(title, titleImage, 1);
			
			// With an image, rows 0, 1 and 3 hold the image, the label and text 293; without one,
			// the label goes to row 0, rows 1 and 2 get empty text, and row 3 holds text 293.
			if (labelImage != null)
			{
				panel.drawOptions(0, 1, null,
						new Image[] { labelImage }, 0);
				panel.drawOptions(1, 1, label, null,
						0);
				panel.drawOptions(3, 1,
						TextStore.getText(293), null, 0);
			}
			else
			{
				panel.drawOptions(0, 1, label, null,
						0);
				panel.drawOptions(1, -1,
						"", null, 0);
				panel.drawOptions(2, -1, "", null,
						0);
				
				panel.drawOptions(3, 1,
						TextStore.getText(293), null, 0);
			}
			
			panel.setPosition(menuId, 0);
			panel.setPosition(row, 1);
			// Link panels are narrower by widthToSubs to leave room for the arrows.
			panel.setSize(Assets.getScreenWidth() - widthToSubs, Assets.getScreenHeight());
			
			panels[panelIndex] = panel;
			panelIndex++;
		}
		
		// Both message panels share title text 46, differ only in their single option text and
		// take the full screen.
		String more = TextStore.getText(46);
		
		rightPanel = GameMidlet.getInstance().createScene();
		rightPanel.drawAt(1, 1, 0);
		rightPanel.drawText(more, null, 1);
		rightPanel.drawOptions(0, 1, TextStore.getText(301), null, 0);
		rightPanel.setPosition(1, 0);
		rightPanel.setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
		
		leftPanel = GameMidlet.getInstance().createScene();
		leftPanel.drawAt(1, 1, 0);
		leftPanel.drawText(more, null, 1);
		leftPanel.drawOptions(0, 1, TextStore.getText(302), null, 0);
		leftPanel.setPosition(1, 0);
		leftPanel.setSize(Assets.getScreenWidth(), Assets.getScreenHeight());
	}
	
}
