/** Utility methods for bounding canvases. */
public class ClipHelper {
    private static BitmapFont renderer;
    private static NumberLayout numberLayout;
    private static int defaultLimit = 20;
    private static int clipFlag;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;

    /** Saves the canvas current clip region. */
    public static void saveClip(GameCanvas canvas) {
        // Only one region is stored, so saves do not nest: a second saveClip before restoreClip
        // overwrites the first.
        savedClipX = canvas.getClipX();
        savedClipY = canvas.getClipY();
        savedClipW = canvas.getClipWidth();
        savedClipH = canvas.getClipHeight();
    }

    /** Restores the canvas clip region. */
    public static void restoreClip(GameCanvas canvas) {
        canvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /** Clips the width of the canvas to valid bounds; returns false when no drawing is possible. */
    public static boolean clipHorizontal(GameCanvas canvas, int x, int width) {
        // Intersects the span x..x+width with the current horizontal clip, so the clip can only
        // shrink. Example: clip x 10, width 100, request x 0, width 50 gives x 10, width 40.
        int originX = canvas.getClipX();
        int maxRight = originX + canvas.getClipWidth();
        int requestedRight = x + width;
        if (requestedRight > maxRight) {
            width -= requestedRight - maxRight;
        }
        if (x < originX) {
            width -= originX - x;
            x = originX;
        }
        if (width > 0) {
            canvas.setClip(x, canvas.getClipY(), width, canvas.getClipHeight());
            return true;
        }
        // On failure the clip is still set, with zero width, so later drawing shows nothing until
        // restoreClip.
        canvas.setClip(x, canvas.getClipY(), 0, canvas.getClipHeight());
        return false;
    }

    /** Clips the height of the canvas to valid bounds; returns false when no drawing is possible. */
    public static boolean clipVertical(GameCanvas canvas, int y, int height) {
        // Vertical counterpart of clipHorizontal: intersects y..y+height with the current clip and
        // only ever shrinks it.
        int originY = canvas.getClipY();
        int maxBottom = originY + canvas.getClipHeight();
        int requestedBottom = y + height;
        if (requestedBottom > maxBottom) {
            height -= requestedBottom - maxBottom;
        }
        if (y < originY) {
            height -= originY - y;
            y = originY;
        }
        if (height > 0) {
            canvas.setClip(canvas.getClipX(), y, canvas.getClipWidth(), height);
            return true;
        }
        // On failure the clip gets zero height, so nothing draws until the clip is restored.
        canvas.setClip(canvas.getClipX(), y, canvas.getClipWidth(), 0);
        return false;
    }

    /** Clips the canvas bounds to the provided width and height; returns false when invalid. */
    public static boolean clipRect(GameCanvas canvas, int x, int y, int width, int height) {
        // Trims both axes exactly as clipHorizontal and clipVertical do. Success needs both sizes
        // positive.
        int originX = canvas.getClipX();
        int maxRight = originX + canvas.getClipWidth();
        int requestedRight = x + width;
        if (requestedRight > maxRight) {
            width -= requestedRight - maxRight;
        }
        if (x < originX) {
            width -= originX - x;
            x = originX;
        }
        int originY = canvas.getClipY();
        int maxBottom = originY + canvas.getClipHeight();
        int requestedBottom = y + height;
        if (requestedBottom > maxBottom) {
            height -= requestedBottom - maxBottom;
        }
        if (y < originY) {
            height -= originY - y;
            y = originY;
        }
        if (width > 0 && height > 0) {
            canvas.setClip(x, y, width, height);
            return true;
        }
        // On failure the clip becomes zero-sized at the trimmed x and the current clip y.
        canvas.setClip(x, canvas.getClipY(), 0, 0);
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
    public static NumberLayout getNumberLayout() {
        return numberLayout;
    }

    /** Sets the global NumberLayout. */
    public static void setNumberLayout(NumberLayout numberLayout) {
        ClipHelper.numberLayout = numberLayout;
    }

    /** Sets the global clip flag. */
    public static void setClipFlag(int flag) {
        ClipHelper.clipFlag = flag;
    }
}
