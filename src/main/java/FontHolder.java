/**
 * A Slider that holds the font from ClipHelper and a mode; changing the mode calls invalidate, and
 * getExtentX returns count.
 */
public class FontHolder extends Slider {
   private BitmapFont font = ClipHelper.getRenderer();
   private int mode;
   private int count;

   public BitmapFont getFont() {
      return font;
   }

   public void setMode(int newMode) {
      if (mode != newMode) {
         mode = newMode;
         invalidate();
      }
   }

   public int getExtentX() {
      return count;
   }
}
