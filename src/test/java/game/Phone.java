package game;

import engine.core.Resources;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts game.MainMidlet once in MicroEmulator headless at 240x320, stops the
 * canvas's own frame thread and runs frames one at a time, as that thread does, with key presses
 * sent the way the phone sends them.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static MainCanvas canvas;
    private static Graphics graphics;
    private static Method tick;
    private static Method pressed;
    private static Method released;

    private Phone() {
    }

    static synchronized MainCanvas canvas() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", "game.MainMidlet" });
            for (int i = 0; i < 200 && MainCanvas.getInstance() == null; i++) {
                Thread.sleep(20);
            }
            canvas = MainCanvas.getInstance();
            canvas.pause();
            Thread.sleep(300);
            graphics = Image.createImage(240, 320).getGraphics();
            tick = Resources.input.getClass().getDeclaredMethod("tick", new Class[0]);
            tick.setAccessible(true);
            pressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
            released = Canvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
            pressed.setAccessible(true);
            released.setAccessible(true);
            playTitle();
        }
        return canvas;
    }

    /** Screen states seen while the title played, in order of first sight. */
    static final StringBuffer titleStates = new StringBuffer();

    /**
     * As a player: the title shows, the sound prompt gets the left soft key, then frames run until
     * the main menu.
     */
    private static void playTitle() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            step();
        }
        press(LEFT_SOFT);
        for (int i = 0; i < 1000 && canvas.getScreenState() != 5; i++) {
            step();
        }
        step();
        titleVolume = SaveData.optionLevel;
    }

    /** The volume stored once the title has played. */
    static int titleVolume;

    private static void step() throws Exception {
        String state = "," + canvas.getScreenState();
        if (titleStates.toString().indexOf(state) < 0) {
            titleStates.append(state);
        }
        frame();
        Thread.sleep(10);
    }

    /** One tick of the frame loop: keys latched, the frame updated and painted, then update(). */
    static void frame() throws Exception {
        tick.invoke(Resources.input, new Object[0]);
        canvas.paintFrame(graphics);
        canvas.update();
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void down(int key) throws Exception {
        pressed.invoke(canvas, new Object[] { new Integer(key) });
    }

    static void up(int key) throws Exception {
        released.invoke(canvas, new Object[] { new Integer(key) });
    }

    /** A key pressed and released before the next frame, which then runs. */
    static void press(int key) throws Exception {
        down(key);
        up(key);
        frame();
    }

    private static Image shot;

    /** A fresh black 240x320 screen with the game's font set, to paint one screen on. */
    static Graphics screen() {
        shot = Image.createImage(240, 320);
        Graphics g = shot.getGraphics();
        g.setFont(Resources.currentFont());
        return g;
    }

    /** Left, top, right, bottom of what is lit in the top rows of the last screen(); -1 right and bottom if nothing. */
    static int[] lit(int rows) {
        int[] px = new int[240 * rows];
        shot.getRGB(px, 0, 240, 0, 0, 240, rows);
        int[] box = { 240, rows, -1, -1 };
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        return box;
    }

    /** Runs frames until the screen state is reached, at most the given number. */
    static boolean until(int state, int max) throws Exception {
        for (int i = 0; i < max && canvas.getScreenState() != state; i++) {
            frame();
        }
        return canvas.getScreenState() == state;
    }

    /** From any screen back to the main menu, through the loading screen as returnToMenu does. */
    static void menu() throws Exception {
        canvas();
        if (canvas.getScreenState() != 5) {
            canvas.returnToMenu();
            until(5, 40);
        }
    }
}
