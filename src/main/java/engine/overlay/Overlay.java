package engine.overlay;

import engine.core.ChoiceButton;
import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite placed at a fixed point of the menu background.
 */
public class Overlay {

    public ChoiceButton button;
    public int x;
    public int y;

    public Overlay(ChoiceButton button, int x, int y) {
        this.button = button;
        this.x = x;
        this.y = y;
    }

    /** Paints the current frame at (x, y) and advances the animation. */
    public void paint(Graphics g) {
        button.paint(g, x, y);
        button.nextFrame();
    }
}
