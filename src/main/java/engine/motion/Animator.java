package engine.motion;

/**
 * Slides a viewport's offset from a start value back to 0 in even steps, one step a call.
 */
public class Animator {

    private Viewport viewport;
    private int fromX;
    private int fromY;
    private int steps;
    private int left;

    /** Sets the offset of v to (fromX, fromY); the next steps calls of step() bring it to 0. */
    public void start(Viewport v, int fromX, int fromY, int steps) {
        viewport = v;
        this.fromX = fromX;
        this.fromY = fromY;
        this.steps = steps;
        left = steps;
        v.setOffset(fromX, fromY);
    }

    public boolean isRunning() {
        return left > 0;
    }

    public void step() {
        left--;
        viewport.setOffset(fromX * left / steps, fromY * left / steps);
    }
}
