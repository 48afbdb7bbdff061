/*
 * Declares the drawing surface used for rendering. It holds an LCDUI Graphics and a current
 * ClipCanvas target, and lets callers draw images, fill rectangles and set colors. It also keeps
 * transform state (origin, blend color, rotation, scale), which has getters so callers can read it
 * back. A clip rectangle can be set or narrowed and read back. State can be saved and restored,
 * and a ClipCanvas can be attached at a position.
 */
import javax.microedition.lcdui.Graphics;

public interface GameCanvas {
    public abstract void setGraphics(Graphics graphics);

    public abstract void setTarget(ClipCanvas clipCanvas);

    public abstract Graphics getGraphics();

    public abstract void drawImage(ClipCanvas clipCanvas, int x, int y, int transform, int anchor);

    public abstract void setOrigin(int x, int y);

    public abstract int getOriginX();

    public abstract int getOriginY();

    public abstract void setBlendColor(int color);

    public abstract void setRotation(int angle);

    public abstract void setScale(int scaleX, int scaleY);

    public abstract void flush();

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void setFillColor(int color);

    public abstract void setColor(int color);

    public abstract int getScaleY();

    public abstract int getScaleX();

    public abstract int getBlendColor();

    public abstract int getRotation();

    public abstract boolean contains(ClipCanvas clipCanvas);

    public abstract int getIndex();

    public abstract void setPriority(int priority);

    public abstract void saveState();

    public abstract void restoreState();

    public abstract void setClip(int x, int y, int w, int h);

    public abstract void clipRect(int x, int y, int w, int h);

    public abstract int getClipX();

    public abstract int getClipY();

    public abstract int getClipWidth();

    public abstract int getClipHeight();

    public abstract void setPosition(int x, int y);

    public abstract int getLength();

    public abstract int getTime();

    public abstract void attachAt(ClipCanvas clipCanvas, int x, int y);
}
