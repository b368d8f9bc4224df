package engine.text;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines that fit a width. '\n' ends a line; a line is broken before the word
 * (a run of Latin letters or digits) that would overflow it, or anywhere between CJK characters.
 * With a list, backslash codes are read as styles (no width) and icons (their width).
 */
public class TextWrapper {

    TextList list;
    Font font;
    int letterGap;
    int lineGap;
    /** Length in chars of the piece last read by next(). */
    int step;

    public TextWrapper(TextList list, Font font, int letterGap, int lineGap) {
        this.list = list;
        this.font = font;
        this.letterGap = letterGap;
        this.lineGap = lineGap;
    }

    public TextBlock wrap(String text, int width) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        int wordStart = 0;
        int lineWidth = 0;
        boolean inWord = false;
        for (int i = 0; i < length; ) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                inWord = false;
                i++;
                continue;
            }
            Object piece = next(text, i);
            int n = step;
            boolean word = piece == null && c > ' ' && c < 0x2E80;
            if (!word || !inWord) {
                wordStart = i;
            }
            inWord = word;
            int w = width(piece, c);
            if (lineWidth + w > width && i > start && c != ' ') {
                int cut = wordStart > start ? wordStart : i;
                lines.addElement(text.substring(start, cut));
                start = cut;
                lineWidth = measure(text, start, i);
            }
            lineWidth += w;
            i += n;
        }
        if (start < length) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        TextBlock block = new TextBlock(this);
        block.setLines(result);
        return block;
    }

    /**
     * Reads the piece of s at i and sets step to its length: a code gives its TextItem or Icon,
     * a plain char gives null.
     */
    Object next(String s, int i) {
        step = 1;
        if (list != null && s.charAt(i) == '\\') {
            Object code = list.find(s, i + 1);
            if (code != null) {
                step = 1 + (code instanceof Icon ? ((Icon) code).name : ((TextItem) code).name).length();
                return code;
            }
        }
        return null;
    }

    /** Width of a piece read by next(); c is the char it starts with. */
    int width(Object piece, char c) {
        if (piece == null) {
            return font.charWidth(c) + letterGap;
        }
        return piece instanceof Icon ? ((Icon) piece).drawable.width : 0;
    }

    /** Width of s from start to end. */
    int measure(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i += step) {
            w += width(next(s, i), s.charAt(i));
        }
        return w;
    }
}
