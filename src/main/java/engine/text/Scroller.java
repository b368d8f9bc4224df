package engine.text;

import engine.core.Drawable;

/**
 * Scrolls a TextBlock through an area: the offset is where the text top is, from the area top.
 */
public class Scroller {

    private Drawable area;
    private TextBlock block;
    private int offset;

    /** Keeps the offset, so the area may be set again each frame. */
    public void setArea(Drawable area) {
        this.area = area;
    }

    public void setBlock(TextBlock block) {
        this.block = block;
    }

    public TextBlock getBlock() {
        return block;
    }

    /** Text top at the area top. */
    public void reset() {
        offset = 0;
    }

    /** Text top just below the area. */
    public void restart() {
        offset = area.height;
    }

    /** Moves the text d px (negative: up), no lower than just below the area. */
    public void scroll(int d) {
        offset = Math.min(offset + d, area.height);
    }

    /** True once the text has scrolled fully past the area top. */
    public boolean isFinished() {
        return offset + block.getMetrics().height <= 0;
    }

    /** Screen y of the text top. */
    public int getOffsetY() {
        return area.y + offset;
    }
}
