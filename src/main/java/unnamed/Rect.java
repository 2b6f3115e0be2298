package unnamed;

/**
 * Axis-aligned box in pixels: x, y is the top-left corner.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Sets all four fields, so a reused Rect keeps nothing from before.
     */
    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
