package engine.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Screen fills, clip save and restore, and strings drawn with a shadow or an outline. */
public class GraphicsUtil {
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int textStyle;
    private static int textColor;
    private static int outlineColor;

    /** Fills the whole screen black. */
    public static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
    }

    public static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void setClipRect(Graphics g, Drawable r) {
        g.setClip(r.x, r.y, r.width, r.height);
    }

    /** Font style (Font.STYLE_*) of drawStyledString; 0 is the game's plain font. */
    public static void setTextStyle(int style) {
        textStyle = style;
    }

    public static void setTextColor(int c) {
        textColor = c;
    }

    public static void setOutlineColor(int c) {
        outlineColor = c;
    }

    /** The string in the set style and colour, outlined in the set outline colour. */
    public static void drawStyledString(Graphics g, String s, int x, int y, int anchor) {
        Font font = g.getFont();
        Font base = Resources.currentFont();
        g.setFont(Font.getFont(base.getFace(), textStyle, base.getSize()));
        drawOutlinedString(g, s, x, y, textColor, outlineColor, anchor);
        g.setFont(font);
    }

    /** The string with a copy in the shadow colour 1 px down and right. */
    public static void drawShadowString(Graphics g, String s, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** The string over copies in the outline colour 1 px left, right, up and down. */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
