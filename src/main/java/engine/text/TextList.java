package engine.text;

import engine.core.ChoiceButton;
import java.util.Hashtable;

/**
 * The codes a text may use: styles and icons, by name. In a text a backslash starts a code, and
 * the longest registered name that follows is taken.
 */
public class TextList {

    /** Animated buttons for the icons, by Icon index (may be null, or hold nulls). */
    public ChoiceButton[] buttons;

    private Hashtable codes = new Hashtable();
    private int longest;

    /** A style named name in color; every style is drawn alike, so flags are not used. */
    public static TextItem createItem(String name, int color, byte flags) {
        return new TextItem(name, color);
    }

    public void addStyles(TextItem[] items) {
        for (int i = 0; i < items.length; i++) {
            add(items[i].name, items[i]);
        }
    }

    /** Null entries are skipped. */
    public void addIcons(Icon[] icons) {
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                add(icons[i].name, icons[i]);
            }
        }
    }

    private void add(String name, Object code) {
        codes.put(name, code);
        longest = Math.max(longest, name.length());
    }

    /** The TextItem or Icon whose name is the longest one starting at s[i], or null. */
    Object find(String s, int i) {
        for (int n = Math.min(longest, s.length() - i); n > 0; n--) {
            Object code = codes.get(s.substring(i, i + n));
            if (code != null) {
                return code;
            }
        }
        return null;
    }
}
