/*
 * Singleton that runs the startup intro in two stages, a logo slideshow in state 1 and then the
 * flash animation in state 18, after which MainCanvas is switched to screen state 2. setState
 * builds the stage object and then records the state; update and paint dispatch on it. The initial
 * state 0 matches no case, so the caller must call setState((byte) 1) to start.
 */
package game.intro;

import engine.core.Resources;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

public class IntroSequence {

    private static IntroSequence instance;

    private byte state;

    private LogoSlideshow logoSlideshow;
    private FlashScreen flashScreen;

    private IntroSequence() {

    }

    public static IntroSequence getInstance() {
        if (instance == null) {
            instance = new IntroSequence();
        }
        return instance;
    }

    public void setState(byte state) {
        // The stage object is created before the state is stored, so update and paint never see
        // the new state without it.
        switch (state) {
            case 1: {
                startLogo();
            }
            break;

            case 18: {
                startFlash();
            }
            break;
        }

        this.state = state;
    }

    public void update() {

        switch (state) {
            case 1: {
                updateLogo();
            }
            break;

            case 18: {
                updateFlash();
            }
            break;
        }
    }

    public void paint(Graphics g) {

        switch (state) {
            case 1: {
                paintLogo(g);
            }
            break;

            case 18: {
                paintFlash(g);
            }
            break;
        }
    }

    private void startLogo() {
        // Two logos, 2000 ms each, on a white background.
        logoSlideshow = new LogoSlideshow(2, 2000, 0x00FFFFFF);
        logoSlideshow.start();
    }

    private void updateLogo() {
        logoSlideshow.update();

        if (logoSlideshow.isDone()) {
            // The slideshow is released and the flash stage built in the same update.
            logoSlideshow = null;
            setState((byte) 18);
        }

    }

    private void paintLogo(Graphics g) {
        logoSlideshow.paint(g);
    }

    private void startFlash() {
        flashScreen = new FlashScreen();
    }

    private void updateFlash() {
        flashScreen.advance();

        if (flashScreen.isFinished()) {
            // The flash screen is released once finished, and the canvas moves to screen state 2.
            flashScreen = null;
            MainCanvas.getInstance().setScreenState((byte) 2);
        }
        
        
    }

    private void paintFlash(Graphics g) {  
        flashScreen.draw(g, Resources.centerX, Resources.centerY);
    }

}
