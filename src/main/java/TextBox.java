/*
 * Holds static message box state: up to five messages, title and body text, visibility, start
 * time, display duration, a small monospace font and a page index.
 */
import javax.microedition.lcdui.Font;

/**
 * Simple message box state.
 */
public class TextBox {

	private static String[] messages = new String[5];
	private static int messageCount = 0;
	private static String titleText = "";
	private static String bodyText = "";
	private static boolean visible = false;
	private static long startTime = 0;
	/**
	 * 10 * 1000 milliseconds gives ten seconds.
	 */
	private static long duration = 10 * 1000;
	private static Font font = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int page = 0;

	/**
	 * Does nothing.
	 * 
	 * @param b
	 *            unused
	 * @param messageText
	 *            unused
	 */
	public static void show(boolean b, String messageText) {
	}
	

}
