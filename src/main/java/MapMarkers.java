/**
 * Spawns effect animations on map cells of TILE_SIZE pixels. init must run first: it stores the
 * scene and looks up one Job per entry of RAW_TILE_IDS. placeSprite creates a scene object, times
 * it to the effect's sequence length, centres it in the cell and attaches the effect.
 * markTileWithSprite and markArea both go through placeSprite with the job at index 2.
 */
public class MapMarkers {
	private static final short[] RAW_TILE_IDS = { 126, 128, 127, 132 };
	private static final int TILE_SIZE = 16; // 单个地图格子边长(像素)
	private static Job[] SPRITES;
	private static MapLoader scene;
	private static int[][] ids;

	public static void init(MapLoader game) {
		scene = game;
		MapMarkers.SPRITES = new Job[RAW_TILE_IDS.length];
		for (int i = 0; i < RAW_TILE_IDS.length; i++) {
			SPRITES[i] = BuffManager.findBuff(RAW_TILE_IDS[i]);
		}
		ids = new int[][] { { 131240 } };
	}

	public static void renderSprite(int index, Actor actor) {
		SPRITES[index].setLimit((SPRITES[index]).getStream().getSequenceLength());
		actor.addEffect(SPRITES[index]);
	}

	/**
	 * 在指定格子中央播放 {@link #SPRITES} 中下标为 2 的效果。
	 *
	 * @param col      格子所在列
	 * @param row      格子所在行
	 */
	public static void markTileWithSprite(int col, int row) {
		placeSprite(col, row, MapMarkers.SPRITES[2]);
	}

	/**
	 * 从角色位置所在的格子起，按其尺寸逐格播放效果。
	 */
	public static void markArea(Actor actor) {

		if (actor != null) {
			int w = TILE_SIZE;
			int h = TILE_SIZE;
			int ow = actor.getWidth();
			int oh = actor.getHeight();
			// The position is divided by the cell size and truncated, while width and height are
			// used as counts of cells; posX 40 gives column 2.
			int x = (int) (actor.getPosX() / w);
			int y = (int) (actor.getPosY() / h);

			for (int i = 0; i < ow; i++) {
				for (int j = 0; j < oh; j++) {
					placeSprite(x + i, y + j, MapMarkers.SPRITES[2]);
				}
			}
		}
	}

	/** 指定格子中央播放动画的实现。 */
	public static void placeSprite(int col, int row, Job effect) {
		Actor actor = scene.getSpriteManager().createObject((byte) 3,
				ids, scene, true);
		actor.setTimer(effect.getStream().getSequenceLength());
		// 设置位置：让动画中心落在格子中央
		float cx = col * TILE_SIZE + TILE_SIZE / 2;
		float cy = row * TILE_SIZE + TILE_SIZE / 2;
		// The centre is half a cell past the cell's corner: column 3 gives 3 * 16 + 8 = 56.
		actor.setPosition(cx, cy);
		// 激活并挂上效果
		actor.setActive(true);
		actor.addEffect(effect);
	}
}
