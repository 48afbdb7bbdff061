/*
 * Draws the visible part of the tile map cell by cell. The screen region is mapped through the
 * camera to a range of cells, widened by two cells on each side. Each cell's screen rectangle
 * comes from projecting its own edges, the canvas is clipped to that rectangle, and drawCell
 * paints it. Button ids found on visited cells are recorded in a static table shared by all
 * instances. Overlays for them are drawn in two passes after the clip and scale are restored.
 */
import javax.microedition.lcdui.Graphics;

public abstract class TileLayerRenderer {
   private int cellWidth;
   private int cellHeight;
   private int viewWidth;
   private int viewHeight;
   private boolean dirty;
   private int lastX;
   private int lastY;
   /**
    * Holds one flag per button, indexed by button id minus 40, so ids must fall in 40..63; it is
    * cleared at the start of every region render.
    */
   private static int[] visited;

   /**
    * The parameters are in height, width order.
    */
   public TileLayerRenderer(int cellHeight, int cellWidth) {
      if (visited == null) {
         visited = new int[24];
      }

      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      this.viewWidth = Assets.getScreenWidth();
      this.viewHeight = Assets.getScreenHeight();
   }

   public void render(GameCanvas canvas, WorldCamera camera, boolean overlays) {
      this.renderRegion(canvas, camera, 0, 0, Assets.getScreenWidth(), Assets.getScreenHeight(), overlays);
   }

   public void reset() {
      this.dirty = false;
      this.lastX = -1;
      this.lastY = -1;
   }

   private void renderRegion(GameCanvas canvas, WorldCamera camera, int x, int y, int w, int h, boolean overlays) {
      int margin = 2;
      float cellW = (float)this.cellWidth;
      float cellH = (float)this.cellHeight;
      float worldX = camera.toWorldX(x);
      float worldY = camera.toWorldY(y);
      float worldW = camera.toFloatX(w);
      float worldH = camera.toFloatY(h);
      // Example: cell width 16 and world x 100 give column 6, minus the margin of 2, so drawing
      // starts at column 4.
      int firstCol = (int)(worldX / cellW) - margin;
      int firstRow = (int)(worldY / cellH) - margin;
      int cols = (int)(worldW / cellW) + 2 * margin;
      int rows = (int)(worldH / cellH) + 2 * margin;
      int clipTop = canvas.getClipX();
      int clipRight = canvas.getClipY();
      int clipBottom = canvas.getClipWidth();
      int clipPadding = canvas.getClipHeight();
      int sizeY = canvas.getScaleX();
      int sizeX = canvas.getScaleY();
      // Scale values below 1024 are raised by 15 while cells are drawn, and the saved values are
      // restored after the loop.
      if (sizeY < 1024) {
         canvas.setScale(sizeY + 15, canvas.getScaleY());
      }

      if (sizeX < 1024) {
         canvas.setScale(canvas.getScaleX(), sizeX + 15);
      }

      int screenX = camera.toScreenX(firstCol * cellW);
      int screenY;
      float cellWorldX = firstCol * cellW;

      for(int i = 0; i < visited.length; ++i) {
         visited[i] = 0;
      }

      for(int col = 0; col < cols; ++col) {
         int tileX = firstCol + col;
         int left = screenX;
         cellWorldX += cellW;
         // Each right and bottom edge is projected from its world coordinate and becomes the next
         // cell's left or top edge. Adjacent cells therefore share exact pixel edges and rounding
         // errors do not build up.
         screenX = camera.toScreenX(cellWorldX);
         float cellWorldY = firstRow * cellH;
         screenY = camera.toScreenY(cellWorldY);

         for(int row = 0; row < rows; ++row) {
            int tileY = firstRow + row;
            int top = screenY;
            cellWorldY += cellH;
            screenY = camera.toScreenY(cellWorldY);
            // Cells outside the map are skipped, but the edge positions still advance so later
            // cells stay aligned.
            if (0 <= tileX && tileX < GameData.mapWidth && 0 <= tileY && tileY < GameData.mapHeight) {
               canvas.setClip(left, top, screenX - left, screenY - top);
               int button = CityMap.findButtonAt(tileX, tileY);
               if (button != -1) {
                  visited[button - 40] = 1;
               }

               this.drawCell(canvas, left, top, tileX, tileY, this.cellWidth, this.cellHeight);
            }
         }
      }

      canvas.setClip(clipTop, clipRight, clipBottom, clipPadding);
      canvas.setScale(sizeY, sizeX);
      if (overlays) {
         Graphics graphics = canvas.getGraphics();
         int offsetX = camera.getOffsetX() - Assets.getScreenWidth() / 2;
         int offsetY = camera.getOffsetY() - Assets.getScreenHeight() / 2;

         // Every overlay with the true flag is drawn before any with the false flag, so the second
         // pass lands on top.
         for(int i = 0; i < visited.length; ++i) {
            if (visited[i] == 1) {
               MapLayer.drawCellOverlay(graphics, x, y, w, h, offsetX, offsetY, this.cellWidth, this.cellHeight, 40 + i, true);
            }
         }

         for(int i = 0; i < visited.length; ++i) {
            if (visited[i] == 1) {
               MapLayer.drawCellOverlay(graphics, x, y, w, h, offsetX, offsetY, this.cellWidth, this.cellHeight, 40 + i, false);
            }
         }
      }
   }

   /**
    * Nothing is drawn when clipOutside returns true; otherwise field, road and tile sprites are
    * drawn in that order, each over the previous one.
    */
   protected void drawCell(GameCanvas canvas, int x, int y, int tileX, int tileY, int width, int height) {
      if (!MapLayer.clipOutside(canvas, x, y, tileX, tileY, width, height)) {
         MapLayer.drawFieldPlot(canvas, x, y, tileX, tileY);
         MapLayer.drawRoadPlot(canvas, x, y, tileX, tileY);
         MapLayer.drawTile(canvas, x, y, tileX, tileY, CityMap.getOverlaySprite(), CityMap.getIconSprite(), CityMap.getGrassSprite());
      }
   }
}
