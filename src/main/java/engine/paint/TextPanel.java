package engine.paint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of vertical gradient bands, one colour a row, painted across a width. An opaque strip
 * covers what is under it; a translucent one is blended over it at half strength.
 */
public class TextPanel {

    private int[] rows;
    private int alpha;
    private int originX;
    private int originY;
    /** The strip as last painted (its width), made again when the width or a band changes. */
    private Image strip;

    public TextPanel(int height, boolean opaque) {
        rows = new int[height];
        alpha = opaque ? 0xFF000000 : 0x80000000;
    }

    /** Rows fromRow to toRow (both included) fade from colorTop to colorBottom. */
    public void addBand(int fromRow, int toRow, int colorTop, int colorBottom) {
        int n = toRow - fromRow;
        for (int r = fromRow; r <= toRow; r++) {
            int c = alpha;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = (colorTop >> shift) & 0xFF;
                int b = (colorBottom >> shift) & 0xFF;
                c |= (n == 0 ? a : a + (b - a) * (r - fromRow) / n) << shift;
            }
            rows[r] = c;
        }
        strip = null;
    }

    /** One band over the whole height. */
    public void fillBand(int colorTop, int colorBottom) {
        addBand(0, rows.length - 1, colorTop, colorBottom);
    }

    /** Where the strip starts inside the span it is painted on (x from the left, y from the top). */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getHeight() {
        return rows.length;
    }

    /** Paints the strip from x + originX to x + width at y + originY; flipped puts the last row on top. */
    public void paint(Graphics g, int x, int y, int width, boolean flipped) {
        width -= originX;
        int height = rows.length;
        if (strip == null || strip.getWidth() != width) {
            int[] rgb = new int[width * height];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = rows[i / width];
            }
            strip = Image.createRGBImage(rgb, width, height, true);
        }
        g.drawRegion(strip, 0, 0, width, height, flipped ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE,
                x + originX, y + originY, Graphics.TOP | Graphics.LEFT);
    }
}
