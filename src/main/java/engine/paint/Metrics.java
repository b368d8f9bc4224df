package engine.paint;

import engine.core.Resources;

/**
 * Colour and size helpers for the painted panels.
 */
public class Metrics {

    /** A grey that is percent of white (0 black, 100 white). */
    public static int shade(int percent) {
        int v = percent * 255 / 100;
        return (v << 16) | (v << 8) | v;
    }

    /** A length laid out for a 240 px wide screen, scaled to this screen's width. */
    public static int scale(int v) {
        return v * Resources.screenWidth / 240;
    }
}
