/*
 * Lays out and paints a scrolling menu frame: an optional title image and wrapped title, then rows
 * that each hold wrapped text plus either an animated Sprite icon or a list of images. Rows are
 * configured through drawAt, setItem or drawOptions and drawText, and each change resets laidWidth
 * so that the next measureHeight or drawFrame recomputes the wrapped lines and row tops. setRow
 * turns input into cursor moves, scrolling or one pending result, {0, command} or {1, value},
 * which getRow hands out once while advancing icon animations. Style 2 draws no background, bars
 * or cursor and scrolls by text lines instead. Fonts and bar sprites are static and shared by
 * every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameData implements Renderer
{
    /**
     * Outer margin, spacing below the title, and the gap between a row's icon and its text, in
     * pixels.
     */
    private static final int PAD = 4;
    /**
     * Added below each non-empty row and after each image of an image list.
     */
    private static final int ROW_GAP = 2;
    private static final int BACK_COLOR = 0x1E3C78;
    private static final int BAR_COLOR = 0x0B2850;
    private static final int CURSOR_COLOR = 0xFFE680;

    // Shared bar sprites: animation 0 = left end, 1 = right end, 2 = middle tile
    private static Sprite barSprite;
    /**
     * Drawn by drawBar under the selected row; when it is null a flat CURSOR_COLOR fill is used
     * instead.
     */
    private static Sprite cursorSprite;

    /**
     * lineHeight reads both textFont and highlightFont, so setFonts must run before any layout or
     * drawing.
     */
    private static BitmapFont titleFont;
    private static BitmapFont highlightFont;
    private static BitmapFont textFont;

    private int style;
    private String title;
    private Image titleImage;

    /**
     * A type of -1 marks a row that the cursor skips.
     */
    private int[] types;
    private String[] texts;
    /**
     * A row shows either its icon or its images; when both are set, the icon wins in sizing and
     * drawing.
     */
    private Image[][] images;
    private Sprite[] icons;
    /**
     * Queued as {1, value} when the row is activated; -1 makes the row impossible to activate.
     */
    private int[] values;

    /**
     * Soft-key commands for sides 0 and 1, with -1 meaning none; refresh puts side 0 on soft key 0
     * and side 1 on soft key 3.
     */
    private int[] commands = { -1, -1 };

    private int width;
    private int height;
    private int cursor;
    private int scroll;
    /**
     * When set, the first result handed out by getRow sets closed, and setRow then ignores input
     * until refresh.
     */
    private boolean autoClose;
    private boolean closed;
    /**
     * Holds at most one result, so a later event overwrites one that has not been read.
     */
    private int[] pending;

    // Layout for laidWidth
    private int laidWidth = -1;
    private String[] titleLines;
    private String[][] rowLines;
    /**
     * One entry per row plus a final entry for the bottom of the last row, all measured from the
     * frame top.
     */
    private int[] rowTops;
    private int rowsTop;

    /**
     * Starts in style 1 with no rows.
     */
    public FrameData()
    {
        drawAt(1, 0, 0);
    }

    /**
     * Clears the shared sprites and fonts; setFonts must follow before any instance is laid out.
     */
    public static void init()
    {
        barSprite = null;
        cursorSprite = null;
        titleFont = null;
        highlightFont = null;
        textFont = null;
    }

    public static void setSprites(Sprite bar, Sprite cursor)
    {
        barSprite = bar;
        cursorSprite = cursor;
    }

    public static void setFonts(BitmapFont title, BitmapFont highlight, BitmapFont text)
    {
        titleFont = title;
        highlightFont = highlight;
        textFont = text;
    }

    /**
     * Fills one-pixel rows, interpolating each channel linearly from topRgb on the first row to
     * bottomRgb on the last; with h = 3, span is 2, so red going from 0 to 100 gives 0, 50, 100.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int topRgb, int bottomRgb, int mode)
    {
        int r = topRgb >> 16 & 0xFF;
        int gr = topRgb >> 8 & 0xFF;
        int b = topRgb & 0xFF;
        int dr = (bottomRgb >> 16 & 0xFF) - r;
        int dg = (bottomRgb >> 8 & 0xFF) - gr;
        int db = (bottomRgb & 0xFF) - b;
        // Keeps the divisor at 1 or more when h is 1 or less.
        int span = h > 1 ? h - 1 : 1;

        for (int i = 0; i < h; i++)
        {
            g.setColor(r + dr * i / span, gr + dg * i / span, b + db * i / span);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Splits on the two-character sequence backslash then n, not on a newline character, and wraps
     * each piece separately; null text gives an empty array.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth)
    {
        Vector lines = new Vector();

        if (text != null)
        {
            int start = 0;
            while (true)
            {
                int end = text.indexOf("\\n", start);
                if (end == -1)
                {
                    wrapParagraph(text.substring(start), font, maxWidth, lines);
                    break;
                }
                wrapParagraph(text.substring(start, end), font, maxWidth, lines);
                // Skips both characters of the separator.
                start = end + 2;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Greedily adds words while the joined line fits maxWidth; a single word wider than maxWidth
     * still gets its own unbroken line, and runs of spaces give empty words that are skipped.
     */
    private static void wrapParagraph(String text, BitmapFont font, int maxWidth, Vector lines)
    {
        String line = "";
        int length = text.length();
        int pos = 0;

        // Using <= lets the word after the last space be taken with space set to length; for "ab
        // cd", "ab" leaves pos at 3, then "cd" sets pos to 6 and the loop ends.
        while (pos <= length)
        {
            int space = text.indexOf(' ', pos);
            if (space == -1)
                space = length;

            String word = text.substring(pos, space);
            pos = space + 1;

            if (word.length() == 0)
                continue;

            if (line.length() == 0)
            {
                line = word;
            }
            else
            {
                String joined = line + " " + word;
                if (font.stringWidth(joined) <= maxWidth)
                {
                    line = joined;
                }
                else
                {
                    lines.addElement(line);
                    line = word;
                }
            }
        }

        // Always appends the last line, so an empty paragraph adds one empty string.
        lines.addElement(line);
    }

    /**
     * Reallocates all row arrays, discarding earlier rows, and resets cursor and scroll; title and
     * commands are kept.
     */
    public void drawAt(int style, int itemCount, int layout)
    {
        this.style = style;
        types = new int[itemCount];
        texts = new String[itemCount];
        images = new Image[itemCount][];
        icons = new Sprite[itemCount];
        values = new int[itemCount];
        cursor = 0;
        scroll = 0;
        laidWidth = -1;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public void setAutoClose(boolean b)
    {
        autoClose = b;
    }

    public void drawText(String title, Image icon, int align)
    {
        this.title = title;
        titleImage = icon;
        laidWidth = -1;
    }

    /**
     * index must lie within the item count given to drawAt.
     */
    public void drawOptions(int index, int type, String text, Image[] images, int value)
    {
        types[index] = type;
        texts[index] = text;
        this.images[index] = images;
        values[index] = value;
        laidWidth = -1;
    }

    public void setItem(int index, int type, String text, Sprite icon, int value)
    {
        types[index] = type;
        texts[index] = text;
        icons[index] = icon;
        values[index] = value;
        laidWidth = -1;
    }

    /**
     * side must be 0 or 1.
     */
    public void setPosition(int command, int side)
    {
        commands[side] = command;
    }

    /**
     * Needs no reset of laidWidth, because layout compares the width it is given with laidWidth.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Readies the frame for showing by clearing scroll, closed and pending and installing the
     * configured soft keys.
     */
    public void refresh()
    {
        scroll = 0;
        closed = false;
        pending = null;

        Assets.clearSoftKeys();
        if (commands[0] != -1)
            Assets.setSoftKey(commands[0], 0);
        if (commands[1] != -1)
            Assets.setSoftKey(commands[1], 3);
    }

    /**
     * Clamps into the rows, then moves forward, wrapping, to a selectable row; with zero rows the
     * cursor ends at 0.
     */
    public void seek(int position)
    {
        cursor = position;
        if (cursor >= types.length)
            cursor = types.length - 1;
        if (cursor < 0)
            cursor = 0;

        if (!isSelectable(cursor))
            moveCursor(1);
    }

    public int getPosition()
    {
        return cursor;
    }

    /**
     * Ignores everything once closed; eventType 3 queues {0, key} for a configured command, and
     * eventType 0 maps the key with Assets.getKeyCode.
     */
    public void setRow(int key, int eventType)
    {
        if (closed)
            return;

        if (eventType == 3)
        {
            if (key != -1 && (key == commands[0] || key == commands[1]))
                pending = new int[] { 0, key };
        }
        else if (eventType == 0)
        {
            int code = Assets.getKeyCode(key);

            if ((code == 50 || code == 56) && style == 2)
            {
                // No cursor is shown: the keys scroll the text a line
                scroll += code == 56 ? lineHeight() : -lineHeight();
            }
            else if (code == 50)
            {
                moveCursor(-1);
            }
            else if (code == 56)
            {
                moveCursor(1);
            }
            else if (code == 53 && isSelectable(cursor) && values[cursor] != -1)
            {
                // Activation needs a selectable row whose value is not -1.
                pending = new int[] { 1, values[cursor] };
            }
        }
    }

    /**
     * Returns and clears the pending result, or returns null.
     */
    public int[] getRow(int elapsedMs)
    {
        for (int i = 0; i < icons.length; i++)
        {
            if (icons[i] != null)
                icons[i].advance(elapsedMs);
        }

        int[] result = pending;
        pending = null;

        if (result != null && autoClose)
            closed = true;

        return result;
    }

    /**
     * Drops any pending result and rewinds every icon to frame 0.
     */
    public void stop()
    {
        pending = null;

        for (int i = 0; i < icons.length; i++)
        {
            if (icons[i] != null)
                icons[i].resetTo(0);
        }
    }

    public void dispose()
    {
        for (int i = 0; i < icons.length; i++)
        {
            if (icons[i] != null)
                icons[i].dispose();
        }

        // Empties the rows while keeping style and commands.
        drawAt(style, 0, 0);
        title = null;
        titleImage = null;
        pending = null;
    }

    public void relayout()
    {
        laidWidth = -1;
        // With no width set yet, layout waits until the next measure or draw.
        if (width > 0)
            layout(width);
    }

    /**
     * Returns the bottom of the last row plus PAD, capped at maxHeight; laidWidth becomes this
     * width, so a draw at another width lays out again.
     */
    public int measureHeight(int width, int maxHeight)
    {
        layout(width);

        int needed = rowTops[types.length] + PAD;
        return needed > maxHeight ? maxHeight : needed;
    }

    private boolean isSelectable(int index)
    {
        return index >= 0 && index < types.length && types[index] != -1
                && (texts[index] != null || images[index] != null || icons[index] != null);
    }

    /**
     * Steps by dir with wraparound and stops at the first selectable row, leaving the cursor
     * unchanged after count misses; adding count keeps the index non-negative, so from 0 in four
     * rows dir -1 tries 3, 2, 1, 0.
     */
    private void moveCursor(int dir)
    {
        int count = types.length;
        int index = cursor;

        for (int i = 0; i < count; i++)
        {
            index = (index + dir + count) % count;
            if (isSelectable(index))
            {
                cursor = index;
                return;
            }
        }
    }

    /**
     * Uses the taller font, so a row keeps its height when it is highlighted.
     */
    private static int lineHeight()
    {
        int h = textFont.getLineHeight();
        int hh = highlightFont.getLineHeight();
        return hh > h ? hh : h;
    }

    /**
     * An image list counts ROW_GAP after each image, so images 10 and 12 wide give 26.
     */
    private int iconWidth(int index)
    {
        if (icons[index] != null)
            return icons[index].getRightBound();

        int w = 0;
        Image[] list = images[index];
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (list[i] != null)
                    w += list[i].getWidth() + ROW_GAP;
            }
        }
        return w;
    }

    private int iconHeight(int index)
    {
        if (icons[index] != null)
            return icons[index].getBottomBound();

        int h = 0;
        Image[] list = images[index];
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                if (list[i] != null && list[i].getHeight() > h)
                    h = list[i].getHeight();
            }
        }
        return h;
    }

    /**
     * Cached by width; stacks the title image, title lines and one PAD, then the rows, each as
     * tall as the larger of its text and its icon plus ROW_GAP, while a row with neither takes no
     * space.
     */
    private void layout(int w)
    {
        if (w == laidWidth)
            return;

        laidWidth = w;
        int inner = w - 2 * PAD;
        int y = PAD;

        titleLines = null;
        if (titleImage != null)
            y += titleImage.getHeight();
        if (title != null)
        {
            titleLines = wrapText(title, titleFont, inner);
            y += titleLines.length * titleFont.getLineHeight();
        }
        if (titleImage != null || title != null)
            y += PAD;

        rowsTop = y;
        int count = types.length;
        int lh = lineHeight();
        rowLines = new String[count][];
        rowTops = new int[count + 1];

        for (int i = 0; i < count; i++)
        {
            rowTops[i] = y;

            int iw = iconWidth(i);
            int h = 0;
            if (texts[i] != null)
            {
                // Text beside an icon wraps within the width left after the icon and a PAD gap.
                rowLines[i] = wrapText(texts[i], textFont, iw > 0 ? inner - iw - PAD : inner);
                h = rowLines[i].length * lh;
            }

            int ih = iconHeight(i);
            if (ih > h)
                h = ih;
            if (h > 0)
                y += h + ROW_GAP;
        }

        rowTops[count] = y;
    }

    /**
     * Clips to the frame, then clips again to the row area below the title, and restores the
     * caller's clip at the end.
     */
    public void drawFrame(Graphics g, int x, int y)
    {
        layout(width);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);

        if (style != 2)
        {
            g.setColor(BACK_COLOR);
            g.fillRect(x, y, width, height);
            if (rowsTop > PAD)
                drawBar(g, barSprite, BAR_COLOR, x, y, width, rowsTop - PAD / 2);
        }

        int ty = y + PAD;
        if (titleImage != null)
        {
            g.drawImage(titleImage, x + width / 2, ty, Graphics.TOP | Graphics.HCENTER);
            ty += titleImage.getHeight();
        }
        if (titleLines != null)
        {
            for (int i = 0; i < titleLines.length; i++)
            {
                titleFont.drawString(g, titleLines[i], x + width / 2, ty, Graphics.TOP | Graphics.HCENTER);
                ty += titleFont.getLineHeight();
            }
        }

        int areaTop = y + rowsTop;
        int areaHeight = height - rowsTop;
        // Runs before drawing, so the rows use the adjusted scroll.
        scrollToCursor(areaHeight);
        g.clipRect(x, areaTop, width, areaHeight);

        for (int i = 0; i < types.length; i++)
        {
            int h = rowTops[i + 1] - rowTops[i];
            if (h > 0)
                drawItem(g, i, x, areaTop + rowTops[i] - rowsTop - scroll, h - ROW_GAP);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves scroll just enough to show the cursor row, then clamps; for an area 50 high and rows
     * at 0, 20, 40 and 60, cursor 2 gives scroll 10.
     */
    private void scrollToCursor(int areaHeight)
    {
        int total = rowTops[types.length] - rowsTop;

        // The bound check is needed because cursor + 1 indexes rowTops; style 2 keeps its own line
        // scroll.
        if (style != 2 && cursor < types.length)
        {
            int top = rowTops[cursor] - rowsTop;
            int bottom = rowTops[cursor + 1] - rowsTop;
            if (bottom - scroll > areaHeight)
                scroll = bottom - areaHeight;
            if (top < scroll)
                scroll = top;
        }

        if (scroll > total - areaHeight)
            scroll = total - areaHeight;
        // This clamp runs last, so content shorter than the area scrolls to 0.
        if (scroll < 0)
            scroll = 0;
    }

    /**
     * A selected row gets the cursor bar and the highlight font, and icons of rows without text
     * are centred.
     */
    private void drawItem(Graphics g, int index, int x, int y, int h)
    {
        boolean selected = style != 2 && index == cursor && isSelectable(index);
        BitmapFont font = textFont;

        if (selected)
        {
            drawBar(g, cursorSprite, CURSOR_COLOR, x + PAD / 2, y, width - PAD, h);
            font = highlightFont;
        }

        String[] lines = rowLines[index];
        int iw = iconWidth(index);
        int lh = lineHeight();
        int cx = x + PAD;

        if (lines == null)
            cx = x + (width - iw) / 2;

        if (icons[index] != null)
        {
            Sprite icon = icons[index];
            // Adds the sprite's left and top bounds so that its box starts at (cx, y).
            icon.paint(g, cx + icon.getLeftBound(), y + icon.getTopBound());
        }
        else if (images[index] != null)
        {
            Image[] list = images[index];
            int px = cx;
            for (int i = 0; i < list.length; i++)
            {
                if (list[i] != null)
                {
                    g.drawImage(list[i], px, y, Graphics.TOP | Graphics.LEFT);
                    px += list[i].getWidth() + ROW_GAP;
                }
            }
        }

        if (lines == null)
            return;

        // Text is centred only when there is no icon and the style is not 2.
        boolean centred = iw == 0 && style != 2;
        int tx = centred ? x + width / 2 : cx + (iw > 0 ? iw + PAD : 0);
        int anchor = centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;

        for (int i = 0; i < lines.length; i++)
        {
            font.drawString(g, lines[i], tx, y + i * lh, anchor);
        }
    }

    /**
     * Draws animation 0 as the left cap and 1 flush with the right edge, then tiles 2 between
     * them, all centred in h; without a sprite, or with fewer than three entries in
     * getFrameSetSize, it fills flat.
     */
    private static void drawBar(Graphics g, Sprite bar, int color, int x, int y, int w, int h)
    {
        if (bar == null || bar.getFrameSetSize() < 3)
        {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }

        bar.play(0, -1, false);
        int left = bar.getRightBound();
        int barY = y + (h - bar.getBottomBound()) / 2;
        bar.paint(g, x + bar.getLeftBound(), barY + bar.getTopBound());

        bar.play(1, -1, false);
        int right = bar.getRightBound();
        bar.paint(g, x + w - right + bar.getLeftBound(), barY + bar.getTopBound());

        bar.play(2, -1, false);
        int step = bar.getRightBound();
        // A zero step would never advance the tiling loop.
        if (step <= 0)
            return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip stops the last tile from covering the right cap.
        g.clipRect(x + left, barY, w - left - right, bar.getBottomBound());
        for (int px = x + left; px < x + w - right; px += step)
        {
            bar.paint(g, px + bar.getLeftBound(), barY + bar.getTopBound());
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
