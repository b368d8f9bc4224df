package engine.input;

/**
 * Key masks of Resources.input. A phone key sets every bit it covers: the arrows and 2/8/4/6 the
 * directions, the centre key, 5 and the left soft key FIRE, the right soft key and clear BACK.
 */
public class FlagKeys {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int FIRE = 16;
    public static final int BACK = 32;
    public static final int LEFT_SOFT = 64;
    public static final int RIGHT_SOFT = 128;
    public static final int CLEAR = 256;
    public static final int STAR = 512;
    public static final int NUM0 = 1 << 10;
    public static final int NUM1 = 1 << 11;
    public static final int NUM2 = 1 << 12;
    public static final int NUM3 = 1 << 13;
    public static final int NUM4 = 1 << 14;
    public static final int NUM5 = 1 << 15;
    public static final int NUM6 = 1 << 16;
    public static final int NUM7 = 1 << 17;
    public static final int NUM8 = 1 << 18;
    public static final int NUM9 = 1 << 19;
}
