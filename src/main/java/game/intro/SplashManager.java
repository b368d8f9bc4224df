/*
 * Singleton that runs only the flash animation: start builds a FlashScreen, update advances it
 * and, once finished, drops it and switches MainCanvas to screen state 2, and paint draws it at
 * the screen centre. start must be called before update or paint.
 */
package game.intro;

import engine.core.Resources;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

public class SplashManager  {

    private FlashScreen flash ;

    private static SplashManager instance;

    private SplashManager() {
        
    }

    public static SplashManager getInstance() {
        if(instance== null) {
            instance = new SplashManager();
        }
        return instance;
    }

    public void start() { 
         flash = new FlashScreen();
    } 

    public void update() { 
        flash.advance();

        if(flash.isFinished()) {
            flash = null;
            MainCanvas.getInstance().setScreenState((byte) 2);
        }
        
        
    }

    public void paint(Graphics g) {  
        flash.draw(g, Resources.centerX, Resources.centerY);
    } 
}
