package engine.motion;

import engine.core.Drawable;

/**
 * A screen rectangle whose content can be shifted by an offset (for slides).
 */
public class Viewport extends Drawable {

    private int dx;
    private int dy;

    public Viewport(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setOffset(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    /** x as drawn: x plus the current offset. */
    public int offsetX(int x) {
        return x + dx;
    }

    /** y as drawn: y plus the current offset. */
    public int offsetY(int y) {
        return y + dy;
    }
}
