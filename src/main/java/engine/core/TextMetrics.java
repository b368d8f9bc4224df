package engine.core;

/** Measured size of a laid-out text block. */
public class TextMetrics {
    public int height;
}
