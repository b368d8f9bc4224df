/*
 * MIDlet entry point that keeps a static reference to itself and creates the canvas as its
 * Resources object. It forwards the platform's start, pause and destroy calls to that object.
 * startApp starts the canvas before making it the current screen. quit calls destroyApp itself,
 * since the platform does not call destroyApp after notifyDestroyed.
 */
package game;

import engine.core.Resources;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏启动主类
 */
public final class MainMidlet extends MIDlet {

    private static MainMidlet instance = null;
    protected Display display;
    protected Resources gameManager;

    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        gameManager = new MainCanvas();
    }

    protected void startApp() {
        try {
            gameManager.start();
            setScreen(gameManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        gameManager.pause();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void destroyApp(boolean b) {gameManager.destroy();}

    public static MainMidlet getInstance() {return instance;}

    public void setScreen(Displayable disp) {display.setCurrent(disp);}

    /**
     * Returns false without vibrating when GameConfig.vibrateEnabled is off. Otherwise it returns
     * the result of Display.vibrate.
     */
    public boolean vibrate(int duration) {
        return GameConfig.vibrateEnabled ? display.vibrate(duration) : false;
    }
}
