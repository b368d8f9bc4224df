package engine.core;

/** Touch input of Resources.pointer. The phone has no touch screen. */
public class Pointer {
    public boolean isEnabled() {
        return false;
    }
}
