package engine.core;

/**
 * Key state of the frame loop, in FlagKeys masks. Presses are latched between ticks, so a key
 * pressed and released between two frames still counts as pressed for one frame.
 */
public class KeyState {
    private int down;
    private int latched;
    private int pressed;

    synchronized void press(int mask) {
        down |= mask;
        latched |= mask;
    }

    synchronized void release(int mask) {
        down &= ~mask;
    }

    /** Called once a tick: the presses since the last tick become this frame's presses. */
    synchronized void tick() {
        pressed = latched;
        latched = 0;
    }

    /** True in the one frame after a key of the mask was pressed. */
    public boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True while a key of the mask is held. */
    public boolean isDown(int mask) {
        return (down & mask) != 0;
    }

    public boolean anyPressed() {
        return pressed != 0;
    }

    public synchronized void clear() {
        down = latched = pressed = 0;
    }
}
