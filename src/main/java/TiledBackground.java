/**
 * Fills the clip rectangle at (offsetX, offsetY) with repeated copies of one sprite, shifted by
 * the scroll position. The clip is saved before drawing and restored after, so the caller's clip
 * is left as it was.
 */
public class TiledBackground
{
    private Sprite tile;
    private int offsetX;
    private int offsetY;
    private int clipWidth;
    private int clipHeight;
    private int scrollX;
    private int scrollY;

    public void setClip(int w, int h) {
        clipWidth = w;
        clipHeight = h;
    }

    public TiledBackground(Sprite tile) {
        this.tile = tile;
    }

    protected void paintTiles(GameCanvas screen) {
        if (tile == null) {
            return;
        }
        ClipHelper.saveClip(screen);
        ClipHelper.clipRect(screen, offsetX, offsetY, clipWidth, clipHeight);
        int tileW = tile.getRightBound();
        int tileH = tile.getBottomBound();
        int drawOffsetX = tile.getLeftBound();
        int drawOffsetY = tile.getTopBound();
        // The start is pulled back into (-tile, 0], so the first tile covers the left and top
        // edges; for example, tileW 32 with scrollX 40 gives 8, which becomes -24.
        int startX = scrollX % tileW;
        int startY = scrollY % tileH;
        if (startX > 0) {
            startX -= tileW;
        }
        if (startY > 0) {
            startY -= tileH;
        }
        int y = (startY + (offsetY - offsetY % tileH));
        for (; y < offsetY + clipHeight; y += tileH) {
            int x = (startX + (offsetX - offsetX % tileW));
            for (; x < offsetX + clipWidth; x += tileW) {
                tile.drawAt(x + drawOffsetX, y + drawOffsetY);
            }
        }
        ClipHelper.restoreClip(screen);
    }

    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }
}
