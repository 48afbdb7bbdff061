/*
 * Drawing contract: draw values, text and option lists at positions, draw a frame into a Graphics,
 * set size and position, refresh, and read or write int data per row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer
{
    void drawAt(final int x, final int y, final int value);

    void setSize(final int width, final int height);

    void refresh();

    void setPosition(final int x, final int y);

    void drawText(final String text, final Image image, final int value);

    void drawOptions(final int x, final int y, final String text, final Image[] images, final int selected);

    void drawFrame(final Graphics g, final int x, final int y);

    int[] getRow(final int row);

    void setRow(final int row, final int value);
}
