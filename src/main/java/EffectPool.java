/**
 * Singleton pool of up to three sprites, each paired with a cell index, that are drawn and
 * advanced together. count tracks live slots, so render and tick do nothing while it is zero, and
 * tick frees each slot whose sprite reports it has finished; tick returns -1 on every path.
 */
public class EffectPool {
    private static final int[] noSlot = { -1 };
    private static EffectPool instance = null;
    private int count = 0;
    private Sprite[] sprites = new Sprite[3];
    private int[] cellIndices = new int[3];

    private EffectPool() {}

    public static EffectPool getInstance() {
        if (instance == null) {
            instance = new EffectPool();
        }

        return instance;
    }

    public void render(GameCanvas canvas) {
        if (count == 0) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
            	// The cell index is split by screen width into column and row: with width 10,
            	// index 23 draws at (3, 2).
            	sprites[i].drawAt(cellIndices[i] % Assets.getScreenWidth(), cellIndices[i] / Assets.getScreenWidth());
            }
        }
    }

    public int tick(int delay) {
        if (count == 0) {
            return -1;
        }

        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
            	sprites[i].advance(delay);

                if (sprites[i].isFinished()) {
                    sprites[i] = null;
                    count--;
                }
            }
        }

        return -1;
    }

    public void clear() {
        for (int i = 0; i < 3; i++) {
            sprites[i] = null;
        }
        count = 0;
    }
}
