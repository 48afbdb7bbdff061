/**
 * Immutable rectangle with an id: position and size fixed at construction, read through getters,
 * with getBottom giving y plus height.
 */
public class Glyph {
    private int x;
    private int y;
    private int width;
    private int height;
    private int id;

    public Glyph(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public int getBottom() {
        return y + height;
    }
}
