package engine.core;

/** Start time of the current frame; the loop waits out the rest of the frame from it. */
public class FrameTimer {
    long start;

    /** Restarts the frame time from now, e.g. after a slow load. */
    public void reset() {
        start = System.currentTimeMillis();
    }
}
