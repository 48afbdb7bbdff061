/*
 * Static helpers used while painting a tile map one cell at a time. clipOutside fills cells
 * outside the GameData map bounds and reports that it did, so a caller can skip further drawing
 * for them. The plot methods draw a CityMap plot only when its kind matches. drawCellOverlay marks
 * a block's rectangular area with either a repeated sprite or an outline, and drawTile picks which
 * of three sprites paints a cell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 地图贴图图层渲染器。
 * <p>
 * 负责将 {@link MapData} 中的瓦片图像绘制到屏幕上。
 */
public class MapLayer extends TileLayerRenderer {

	public MapLayer(int x, int y) {
		super(x, y);
	}

	public static boolean clipOutside(GameCanvas canvas, int screenX, int screenY, int currentX, int currentY, int mapX, int mapY) {
		int limitX = GameData.mapWidth;
		int limitY = GameData.mapHeight;
		// Any coordinate outside 0..mapWidth-1 or 0..mapHeight-1 counts as outside; the canvas
		// scale is saved and restored around the fill so the caller's scale is left unchanged.
		if (currentX < 0 || currentX >= limitX || currentY < 0 || currentY >= limitY) {
			int oldY = canvas.getScaleX();
			int oldX = canvas.getScaleY();
			canvas.setScale(1024, 1024);
			canvas.setFillColor(0);
			canvas.fillRect(screenX, screenY, mapX, mapY);
			canvas.setScale(oldY, oldX);
			return true;
		}
		return false;
	}

	public static void drawFieldPlot(GameCanvas canvas, int screenX, int screenY, int x, int y) {
		MacroInfo[][] plots = CityMap.getPlots();

		// Only plots of kind 2 are drawn here, kind 1 in drawRoadPlot; x and y index the plot
		// array directly and are not range-checked.
		if (plots != null && plots[x][y] != null && plots[x][y].getKind() == 2) {
			plots[x][y].write(screenX, screenY, x, y, false);
		}
	}

	public static void drawRoadPlot(GameCanvas canvas, int screenX, int screenY, int x, int y) {
		MacroInfo[][] plots = CityMap.getPlots();
		if (plots != null && plots[x][y] != null && plots[x][y].getKind() == 1) {
			plots[x][y].write(screenX, screenY, x, y, false);
		}

	}

	public static void drawCellOverlay(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int scrollX, int scrollY,
			int cellWidth, int cellHeight, int blockId, boolean useSprite) {
		// Ids 40 to 63 select rows 0 to 23 of buttonRects, so blockId 45 reads row 5; any other
		// id, or one SignBoard reports as signed, draws nothing.
		if (blockId >= 40 && blockId <= 63 && !SignBoard.isSigned(blockId)) {
			int block = blockId - 40;
			byte blockX = GameData.buttonRects[block][0];
			byte blockY = GameData.buttonRects[block][1];
			byte blockColumns = GameData.buttonRects[block][2];
			byte blockRows = GameData.buttonRects[block][3];
			int cellX = blockX - GameData.originX;
			int cellY = blockY - GameData.originY;
			int areaWidth = blockColumns * cellWidth;
			int areaHeight = blockRows * cellHeight;
			// Cell coordinates relative to the origin become pixels minus scroll: blockX 12,
			// originX 10, cellWidth 16 and scrollX 8 give startX 2 * 16 - 8 = 24.
			int startX = cellX * cellWidth - scrollX;
			int startY = cellY * cellHeight - scrollY;
			if (useSprite) {
				Sprite sprite = SpriteCache.getSprite(131113, true);
				for (int y = startY; y < startY + areaHeight; y += cellHeight) {
					// Rows and columns stop once they pass the bottom or right edge of the clip;
					// cells above or left of it are still drawn.
					if (y > clipY + clipHeight) {
						break;
					}
					for (int x = startX; x < startX + areaWidth && x <= clipX + clipWidth; x += cellWidth) {
						sprite.drawAt(x, y);
					}
				}
			} else {
				g.setColor(2245666);
				g.drawRect(startX, startY, areaWidth, areaHeight);
			}

		}
	}

	public static void drawTile(GameCanvas canvas, int xOffset, int yOffset, int x, int y, Sprite groundTile, Sprite groundTile1, Sprite treeTile
 ) {
		Graphics g = canvas.getGraphics();
		// The tile map is indexed row first; ground, detail and tree frames are tried in that
		// order, the first one that is not -1 is painted, and nothing is drawn if all three are
		// -1.
		byte by = GameData.tileMap[y][x];
		int groundId = GameData.getGroundFrame(by);
		if (groundId != -1) {
			groundTile.resetTo(groundId);
			groundTile.paint(g, xOffset, yOffset);
			return;
		}
		groundId = GameData.getDetailFrame(by);
		if (groundId != -1) {
			groundTile1.resetTo(groundId);
			groundTile1.paint(g, xOffset, yOffset);
			return;
		}
		groundId = GameData.getTreeFrame(by);
		if (groundId != -1) {
			treeTile.resetTo(groundId);
			treeTile.paint(g, xOffset, yOffset);
			return;
		}

	}

}
