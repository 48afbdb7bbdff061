/** Utility methods for bounding canvases. */
public class ClipHelper {
    private static BitmapFont renderer;
    private static NumberLayout palette;
    private static int defaultLimit = 20;
    private static int clipFlag;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;

    /** Saves the canvas current clip region. */
    public static void saveClip(GameCanvas canvas) {
        savedClipX = canvas.getTop();
        savedClipY = canvas.getRight();
        savedClipW = canvas.getBottom();
        savedClipH = canvas.getPadding();
    }

    /** Restores the canvas clip region. */
    public static void restoreClip(GameCanvas canvas) {
        canvas.setBounds(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /** Clips the width of the canvas to valid bounds; returns false when no drawing is possible. */
    public static boolean clipHorizontal(GameCanvas canvas, int x, int width) {
        int originX = canvas.getTop();
        int maxRight = originX + canvas.getBottom();
        int requestedRight = x + width;
        if (requestedRight > maxRight) {
            width -= requestedRight - maxRight;
        }
        if (x < originX) {
            width -= originX - x;
            x = originX;
        }
        if (width > 0) {
            canvas.setBounds(x, canvas.getRight(), width, canvas.getPadding());
            return true;
        }
        canvas.setBounds(x, canvas.getRight(), 0, canvas.getPadding());
        return false;
    }

    /** Clips the height of the canvas to valid bounds; returns false when no drawing is possible. */
    public static boolean clipVertical(GameCanvas canvas, int y, int height) {
        int originY = canvas.getRight();
        int maxBottom = originY + canvas.getPadding();
        int requestedBottom = y + height;
        if (requestedBottom > maxBottom) {
            height -= requestedBottom - maxBottom;
        }
        if (y < originY) {
            height -= originY - y;
            y = originY;
        }
        if (height > 0) {
            canvas.setBounds(canvas.getTop(), y, canvas.getBottom(), height);
            return true;
        }
        canvas.setBounds(canvas.getTop(), y, canvas.getBottom(), 0);
        return false;
    }

    /** Clips the canvas bounds to the provided width and height; returns false when invalid. */
    public static boolean clipRect(GameCanvas canvas, int x, int y, int width, int height) {
        int originX = canvas.getTop();
        int maxRight = originX + canvas.getBottom();
        int requestedRight = x + width;
        if (requestedRight > maxRight) {
            width -= requestedRight - maxRight;
        }
        if (x < originX) {
            width -= originX - x;
            x = originX;
        }
        int originY = canvas.getRight();
        int maxBottom = originY + canvas.getPadding();
        int requestedBottom = y + height;
        if (requestedBottom > maxBottom) {
            height -= requestedBottom - maxBottom;
        }
        if (y < originY) {
            height -= originY - y;
            y = originY;
        }
        if (width > 0 && height > 0) {
            canvas.setBounds(x, y, width, height);
            return true;
        }
        canvas.setBounds(x, canvas.getRight(), 0, 0);
        return false;
    }

    /** @return the global BitmapFont renderer. */
    public static BitmapFont getRenderer() {
        return renderer;
    }

    /** Sets the global BitmapFont renderer. */
    public static void setRenderer(BitmapFont renderer) {
        ClipHelper.renderer = renderer;
    }

    /** @return the global NumberLayout. */
    public static NumberLayout getPalette() {
        return palette;
    }

    /** Sets the global NumberLayout. */
    public static void setPalette(NumberLayout palette) {
        ClipHelper.palette = palette;
    }

    /** Sets the global clip flag. */
    public static void setClipFlag(int flag) {
        ClipHelper.clipFlag = flag;
    }
}
