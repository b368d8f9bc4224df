package game.widget;

import engine.core.Drawable;
import engine.core.Layout;

public class WidgetSlot {
    public CircularWindow window;

    public int itemHeight;
    public int itemGap;

    public int x;
    public int y;

    private int cellSize;

    public WidgetSlot(Drawable region, int size, int itemHeight, int itemGap) {
        this.itemHeight = itemHeight;
        this.itemGap = itemGap;

        // Counts how many cells of item height plus gap fit, allowing for no gap after the last
        // cell. Height 100, item height 20 and gap 5 give 105 / 25 = 4, capped at size.
        int dimension = Math.min((region.height + this.itemGap) /
                (this.itemHeight + this.itemGap), size);
        this.cellSize = Layout.cellSize(this.itemHeight, this.itemGap, dimension);

        this.x = region.x + region.width / 2;
        this.y = region.y + (region.height - this.cellSize) / 2;

        // The window covers all size items and shows dimension of them at a time.
        this.window = new CircularWindow(size, dimension);
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public CircularWindow getWindow() {
        return this.window;
    }
}
