package engine.core;

import engine.input.FlagKeys;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with the game's frame loop. Each tick latches the keys, repaints (paint runs
 * paintFrame, which updates and draws) and then calls update.
 */
public abstract class Resources extends Canvas implements Runnable {
    /** Time of one frame in ms, about 16 frames a second. */
    private static final int FRAME_MS = 60;
    /** Masks of the keys 0 to 9. */
    private static final int[] DIGIT_KEYS = { FlagKeys.NUM0, FlagKeys.NUM1, FlagKeys.NUM2 | FlagKeys.UP,
            FlagKeys.NUM3, FlagKeys.NUM4 | FlagKeys.LEFT, FlagKeys.NUM5 | FlagKeys.FIRE,
            FlagKeys.NUM6 | FlagKeys.RIGHT, FlagKeys.NUM7, FlagKeys.NUM8 | FlagKeys.DOWN, FlagKeys.NUM9 };
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int lineHeight = font.getHeight();
    /** x of the list panel. */
    public static int listX = 8;
    public static int deviceType;
    public static int displayMode;
    /** True on phones whose soft keys are swapped. */
    public static boolean mirrored;
    /** Music volume in percent. */
    public static int volume = 100;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static KeyState input = new KeyState();
    public static Pointer pointer = new Pointer();
    public static FrameTimer timer = new FrameTimer();

    /** Off-screen image, used only when the canvas is not double-buffered. */
    protected Image buffer;
    private volatile Thread thread;

    protected Resources() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    public static Font currentFont() {
        return font;
    }

    public static void setOrientation(int mode) {
        displayMode = mode;
    }

    /** The logic of one frame; paintFrame calls it before drawing. */
    protected abstract void updateFrame();

    protected abstract void paintFrame(Graphics g);

    /** Runs after each painted frame. */
    public void update() {
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        thread = null;
    }

    public void destroy() {
        pause();
        release();
    }

    /** Drops the off-screen image. */
    public void release() {
        buffer = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            timer.reset();
            input.tick();
            repaint();
            serviceRepaints();
            update();
            long wait = timer.start + FRAME_MS - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        if (isDoubleBuffered()) {
            paintFrame(g);
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, screenHeight);
        }
        paintFrame(buffer.getGraphics());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        input.press(keyMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        input.release(keyMask(keyCode));
    }

    /** The FlagKeys bits a key code covers: -6/-7 are the soft keys, -8 is clear. */
    private int keyMask(int keyCode) {
        switch (keyCode) {
        case -6:
            return FlagKeys.LEFT_SOFT | FlagKeys.FIRE;
        case -7:
            return FlagKeys.RIGHT_SOFT | FlagKeys.BACK;
        case -8:
            return FlagKeys.CLEAR | FlagKeys.BACK;
        case KEY_STAR:
            return FlagKeys.STAR;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return DIGIT_KEYS[keyCode - KEY_NUM0];
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return FlagKeys.UP;
        case DOWN:
            return FlagKeys.DOWN;
        case LEFT:
            return FlagKeys.LEFT;
        case RIGHT:
            return FlagKeys.RIGHT;
        case FIRE:
            return FlagKeys.FIRE;
        }
        return 0;
    }
}
