package engine.text;

import engine.core.Drawable;

/**
 * A picture drawn inline where its code name appears. index picks the list's animated button,
 * drawable gives its size and is drawn when there is no button.
 */
public class Icon {

    String name;
    int index;
    Drawable drawable;

    public Icon(String name, int index, Drawable drawable) {
        this.name = name;
        this.index = index;
        this.drawable = drawable;
    }
}
