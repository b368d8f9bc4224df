package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** An image cut into a grid of equal frames. */
public class ImageStrip {
    private Image image;
    private int frameWidth;
    private int frameHeight;

    public static ImageStrip create(Image img, int cols, int rows) {
        ImageStrip strip = new ImageStrip();
        strip.image = img;
        strip.frameWidth = img.getWidth() / cols;
        strip.frameHeight = img.getHeight() / rows;
        return strip;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void drawFrame(Graphics g, int col, int row, int x, int y, int anchor) {
        g.drawRegion(image, col * frameWidth, row * frameHeight, frameWidth, frameHeight,
                Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Draws frame row d for each digit d, side by side gap px apart, the run anchored at x, y. */
    public void drawDigits(Graphics g, int[] digits, int x, int y, int gap, int anchor) {
        x = Layout.alignX(x, TextMeasure.measure(this, digits.length, gap), anchor);
        y = Layout.alignY(y, frameHeight, anchor, null);
        for (int i = 0; i < digits.length; i++) {
            drawFrame(g, 0, digits[i], x + i * (frameWidth + gap), y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
