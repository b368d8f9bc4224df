/*
 * Singleton that builds a full TitleScreen sized to the current screen and forwards update and
 * paint to it. Completion is checked after each paint, so the last frame is drawn before control
 * moves on. When the title is done, MainCanvas returns to loading if sound was chosen, otherwise
 * it resets state and returns; the screen is then dropped.
 */
package game.intro;

import engine.core.Resources;
import game.MainCanvas;

import javax.microedition.lcdui.Graphics;

public class TitleManager {
    
    private TitleScreen titleScreen ;
    
    private static TitleManager instance;


    private TitleManager() {
       
    }


    public static TitleManager getInstance() {
        if(instance == null) {
            instance  = new TitleManager();
        }

        return instance;
    }

    public void start() { 
        
         titleScreen = new TitleScreen(true);

         titleScreen.setScreenSize(Resources.screenWidth, Resources.screenHeight, Resources.mirrored);
    }


    public void update() {
         titleScreen.update();
    }


    public void paint(Graphics g) {   

        titleScreen.paint(g);
        if(titleScreen.isFinished()) { 
            if(titleScreen.isSoundOn()) { 
                MainCanvas.getInstance().returnToLoading();
            }else {
                MainCanvas.getInstance().resetStateAndReturn(); 
            }
             
            titleScreen=null;
        }
    }

    
}
