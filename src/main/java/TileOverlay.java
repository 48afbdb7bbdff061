/**
 * Tile layer that marks each cell where building is not blocked under the block mask with the
 * first frame of the secondary image; when onlyListed is set, only cells in the tile lists are
 * marked. Images load through repeated loadImages calls before loaded turns true.
 */
public class TileOverlay extends TileLayerRenderer {
	private static Sprite primaryImage;
    private static Sprite secondaryImage;
    private static boolean loaded = false;

    private int blockMask;
    private int[] tileX = new int[10];
    private int[] tileY = new int[10];
    private boolean onlyListed = false;

    public TileOverlay(int width, int height) {
        // The parent receives height before width.
        super(height, width);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getTypeId() {
        return 3;
    }

    public static void loadImages() {
        // Each call loads at most one image, so three calls are needed: primary, then secondary,
        // then the loaded flag.
        if (loaded) {
            return;
        }

        if (primaryImage == null) {
            primaryImage = SpriteCache.getSprite(131226, false);
        } else if (secondaryImage == null) {
            secondaryImage = SpriteCache.getSprite(131142, false);
        } else {
            loaded = true;
        }
    }

    public void setBlockMask(int mask) {
        blockMask = mask;
    }

    public void setOnlyListed(boolean only) {
        onlyListed = only;
    }

    public boolean getOnlyListed() {
        return onlyListed;
    }

    public void setTiles(int[] xs, int[] ys) {
        tileX = xs;
        tileY = ys;
    }

    public boolean containsTile(int x, int y) {
        // tileY must be at least as long as tileX; a null tileX matches no tile.
        if (tileX == null) {
            return false;
        }

        int len = tileX.length;

        for (int i = 0; i < len; i++) {
            if (tileX[i] == x && tileY[i] == y) {
                return true;
            }
        }

        return false;
    }

    protected void drawCell(GameCanvas canvas, int col, int row, int cellX, int cellY, int blockId, int flags) {
        if (!CityMap.isBuildBlocked(cellX, cellY, blockMask)) {
            if (onlyListed) {
                if (containsTile(cellX, cellY)) {
                    secondaryImage.resetTo(0);
                    secondaryImage.drawAt(col, row);
                }
            } else {
                secondaryImage.resetTo(0);
                secondaryImage.drawAt(col, row);
            }
        }
    }
}
