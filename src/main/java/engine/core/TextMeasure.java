package engine.core;

/** Widths of runs of strip frames. */
public class TextMeasure {
    /** Width of count frames of the strip with gap px between them. */
    public static int measure(ImageStrip strip, int count, int gap) {
        return Layout.cellSize(strip.getFrameWidth(), gap, count);
    }
}
