package engine.text;

/**
 * A text style: the code name that selects it and the colour it switches to.
 */
public class TextItem {

    String name;
    private int color;

    TextItem(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public int color() {
        return color;
    }
}
