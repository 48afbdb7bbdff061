/*
 * Wraps an LCDUI Image with an optional Graphics and a recorded clip rectangle. Only mutable
 * images get a Graphics, so clip changes reach it only for them. A recorded clip also narrows what
 * getWidth and getHeight report.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClipCanvas
{
    private Image image;
    private Graphics graphics;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public ClipCanvas(final Image image) {
        this.image = image;
        // Immutable images cannot give a Graphics, so graphics stays null and getGraphics returns
        // null for them.
        if (image.isMutable()) {
            this.graphics = image.getGraphics();
        }
    }

    public ClipCanvas(final int width, final int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public ClipCanvas(final int id) {
        this(Assets.loadImage(id));
    }

    /**
     * Any nonzero flag loads the asset and draws it onto a fresh mutable image so it can be drawn
     * on; zero keeps the loaded image as it is.
     */
    public ClipCanvas(final int id, final byte mutable) {
        this(mutable != 0 ? mutableCopy(Assets.loadImage(id)) : Assets.loadImage(id));
    }

    // A mutable image of the same size with the given image drawn on it
    private static Image mutableCopy(final Image source) {
        final Image copy = Image.createImage(source.getWidth(), source.getHeight());
        copy.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    /**
     * A zero width or height means no clip: the zeros are still stored, but the Graphics clip
     * resets to the whole image. For example setClip(4, 4, 0, 10) stores those values yet clips to
     * the full image.
     */
    public void setClip(final int x, final int y, final int width, final int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        if (this.isMutable()) {
            if (this.hasClip()) {
                this.graphics.setClip(x, y, width, height);
            }
            else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }
    }

    public void clearClip() {
        this.setClip(0, 0, 0, 0);
    }

    public boolean hasClip() {
        return this.clipWidth != 0 && this.clipHeight != 0;
    }

    public int getClipX() {
        return this.clipX;
    }

    public int getClipY() {
        return this.clipY;
    }

    public int getClipWidth() {
        return this.clipWidth;
    }

    public int getClipHeight() {
        return this.clipHeight;
    }

    public Image getImage() {
        return this.image;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * The two sizes are checked separately: a clip of width 0 and height 10 gives getHeight 10 but
     * the full image width from getWidth, even though hasClip is false.
     */
    public int getHeight() {
        if (this.clipHeight != 0) {
            return this.clipHeight;
        }
        return this.image.getHeight();
    }

    public int getWidth() {
        if (this.clipWidth != 0) {
            return this.clipWidth;
        }
        return this.image.getWidth();
    }

    public boolean isMutable() {
        return this.image.isMutable();
    }
}
