package game.widget;

import engine.core.Drawable;
import engine.core.Layout;

public class WidgetSlot {
    public CircularWindow window;

    public int width;
    public int height;

    public int x;
    public int y;

    private int cellSize;

    public WidgetSlot(Drawable region, int size, int offset, int padding) {
        this.width = offset;
        this.height = padding;

        // Counts how many cells of offset plus padding fit, allowing for no padding after the last
        // cell. Height 100, offset 20 and padding 5 give 105 / 25 = 4, capped at size.
        int dimension = Math.min((region.height + this.height) /
                (this.width + this.height), size);
        this.cellSize = Layout.cellSize(this.width, this.height, dimension);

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
