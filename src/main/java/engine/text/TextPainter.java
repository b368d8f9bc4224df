/*
 * Paints a wrapped TextBlock line by line, using its TextWrapper both to split each line into
 * plain chars, style codes and icons and to give each piece's width. paint reads the per-line
 * widths cached by layout, so layout has to run after setBlock and again whenever the block's
 * lines change. Colour, shadow colour and style persist between paints. Each paint ends by
 * advancing every list button one frame.
 */
package engine.text;

import engine.core.ChoiceButton;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a TextBlock: each line aligned by the anchor, style codes switching the colour, icons
 * drawn inline. With a shadow colour set, each char gets a 1 px shadow (style 0: below right)
 * or outline (other styles: all four sides) in that colour.
 */
public class TextPainter {

    private static final int[] SHADOW = { 1, 1 };
    /**
     * Pairs of dx, dy: left, right, up and down by one pixel.
     */
    private static final int[] OUTLINE = { -1, 0, 1, 0, 0, -1, 0, 1 };

    private TextBlock block;
    private int[] widths;
    private int color;
    private int shadowColor = -1;
    private int style;

    public void setBlock(TextBlock block) {
        this.block = block;
    }

    public TextBlock getBlock() {
        return block;
    }

    /** Measures the lines of the block, for the alignment. */
    public void layout() {
        String[] lines = block.lines;
        widths = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Covers the whole line, so style codes add nothing and icons add their width,
            // matching how paint advances.
            widths[i] = block.wrapper.measure(lines[i], 0, lines[i].length());
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** -1: no shadow. */
    public void setShadowColor(int color) {
        shadowColor = color;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** Draws the laid-out block, anchored at (x, y) with Graphics anchor bits. */
    public void paint(Graphics g, int x, int y, int anchor) {
        TextWrapper wrapper = block.wrapper;
        String[] lines = block.lines;
        int lineHeight = wrapper.font.getHeight();
        int height = block.getMetrics().height;
        // With VCENTER and a block 40 px high, y moves up 20; other vertical anchors leave y as
        // the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        int[] offsets = style == 0 ? SHADOW : OUTLINE;
        ChoiceButton[] buttons = wrapper.list == null ? null : wrapper.list.buttons;
        // Starts from the base colour each paint; a style code then holds across later lines, as
        // it is not reset per line.
        int current = color;
        g.setFont(wrapper.font);
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            int px = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                px -= widths[l];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                px -= widths[l] / 2;
            }
            for (int i = 0; i < line.length(); ) {
                char c = line.charAt(i);
                Object piece = wrapper.next(line, i);
                // Skips the whole code so its name is never drawn as text.
                i += wrapper.step;
                if (piece instanceof TextItem) {
                    current = ((TextItem) piece).color();
                } else if (piece instanceof Icon) {
                    Icon icon = (Icon) piece;
                    int ix = px - icon.drawable.x;
                    // Centres the icon in the line: lineHeight 16 and icon height 10 place it 3 px
                    // down, less its own origin offset.
                    int iy = y + (lineHeight - icon.drawable.height) / 2 - icon.drawable.y;
                    g.setColor(current);
                    // A button at the icon's index replaces the still drawable.
                    if (buttons != null && buttons[icon.index] != null) {
                        buttons[icon.index].paint(g, ix, iy);
                    } else {
                        icon.drawable.paint(g, ix, iy);
                    }
                } else if (shadowColor != -1) {
                    g.setColor(shadowColor);
                    for (int k = 0; k < offsets.length; k += 2) {
                        g.drawChar(c, px + offsets[k], y + offsets[k + 1], Graphics.LEFT | Graphics.TOP);
                    }
                }
                if (piece == null) {
                    g.setColor(current);
                    g.drawChar(c, px, y, Graphics.LEFT | Graphics.TOP);
                }
                // Style codes add no width.
                px += wrapper.width(piece, c);
            }
            y += lineHeight + wrapper.lineGap;
        }
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) {
                    buttons[i].nextFrame();
                }
            }
        }
    }
}
