/*
 * Draws a string character by character, each shifted down by its animator progress, inside a clip
 * box 2 px around the text. The characters therefore drop in from above, rest in place and drop
 * out below. setText() configures the animator from the font and must precede drawText().
 */
package game.widget;

import engine.core.GraphicsUtil;
import engine.core.Layout;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    private ProgressAnimator animator;
    private String text;

    public TextRenderer(ProgressAnimator animator) {
        this.animator = animator;
    }

    public void setText(String text, Font font) {
        this.text = text;

        int width = font.stringWidth(text);
        int height = font.getHeight();

        this.animator.setRange(width, height);

        int len = text.length();
        int[] charWidths = new int[len];

        for (int i = 0; i < len; ++i) {
            charWidths[i] = font.charWidth(text.charAt(i));
        }

        // The offset equals the height, so the fall ends once the last character has dropped a
        // full height below its resting place.
        this.animator.setWidths(charWidths, height, 0);
    }

    public void drawText(Graphics g, int x, int y, int align) {
        int width = this.animator.getWidth();
        int height = this.animator.getTarget();
        int len = this.animator.getCount();

        x = Layout.alignX(x, width, align);
        y = Layout.alignY(y, height, align, g.getFont());

        GraphicsUtil.saveClip(g);
        g.setClip(x - 2, y - 2,
                width + 4, height + 4);

        // 36 is BOTTOM|LEFT, so progress equal to the font height puts a character's bottom on the
        // text box's bottom. Progress 0 leaves it almost entirely above the clip, and twice the
        // height leaves it below.
        align = 36;

        for (int i = 0; i < len; ++i) {
            int charX = x + this.animator.getPrefix(i);
            int charY = y + this.animator.getProgress(i);

            g.drawChar(this.text.charAt(i), charX, charY, align);
        }

        GraphicsUtil.restoreClip(g);
    }
}
