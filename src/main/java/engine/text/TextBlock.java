package engine.text;

import engine.core.TextMetrics;

/**
 * Lines of text (with their codes) as the painter draws them, one under another.
 */
public class TextBlock {

    TextWrapper wrapper;
    String[] lines = new String[0];
    private TextMetrics metrics = new TextMetrics();

    public TextBlock(TextWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** Takes the lines as they are, without wrapping. */
    public void setLines(String[] lines) {
        this.lines = lines;
        metrics.height = lines.length * (wrapper.font.getHeight() + wrapper.lineGap) - wrapper.lineGap;
    }

    /** height: the lines' font heights plus the gaps between them. */
    public TextMetrics getMetrics() {
        return metrics;
    }
}
