package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A rectangle. As one part of a sprite, x and y are its offset from the sprite's anchor, and an
 * image part draws the region at srcX, srcY of its image.
 */
public class Drawable {
    public int x;
    public int y;
    public int width;
    public int height;
    /** True for an image part; the image is bound by ChoiceButton. */
    boolean region;
    Image image;
    int srcX;
    int srcY;

    public Drawable() {
    }

    public Drawable(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public Drawable(Drawable d) {
        this(d.x, d.y, d.width, d.height);
    }

    public int getCenterX() {
        return x + width / 2;
    }

    public int getCenterY() {
        return y + height / 2;
    }

    public int getRight() {
        return x + width;
    }

    /** Draws the image region, or fills the rectangle in g's colour, offset by x, y. */
    public void paint(Graphics g, int x, int y) {
        paint(g, x, y, Sprite.TRANS_NONE);
    }

    /** transform TRANS_MIRROR mirrors the part about x. */
    void paint(Graphics g, int x, int y, int transform) {
        int left = transform == Sprite.TRANS_MIRROR ? x - this.x - width : x + this.x;
        if (image == null) {
            g.fillRect(left, y + this.y, width, height);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, left, y + this.y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
