/*
 * Plays a two-part splash animation on a white screen with two ChoiceButton players that share one
 * image and one sprite definition. advance moves state 1 to 2 when the first sequence is done,
 * then to 3 and sets finished when the second is done. draw paints by the same state and advances
 * each playing animation one frame per call, so it must run between advance calls for the
 * sequences to progress. State 3 paints a fixed final pose.
 */
package game.intro;

import engine.core.ChoiceButton;
import engine.core.Frame;
import engine.core.GraphicsUtil;
import engine.core.ResourceFile;
import engine.core.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlashScreen {
    private byte state;
    private boolean finished;
 
    private ChoiceButton firstAnim, secondAnim;

    public FlashScreen() {
        loadSprites();  
        // State 1 draws only the first animation.
        state = 1;
    }

    private void loadSprites() { 
        String p = "/r0";
        ResourceLoader loader = new ResourceLoader(p, false);
        final String[] names = { "gf.png", "gf.sprite", };
        Frame sprite = null;
        Image img = null;
        // Entries come back in the order of names: the image first, then the sprite data.
        ResourceFile[] entries = loader.loadAll(names);
        img = entries[0].toImage();
        sprite = new Frame(entries[1]);  

        firstAnim  = new ChoiceButton(img, sprite);
        firstAnim.setAnimation( 0 );


        secondAnim  = new ChoiceButton(img, sprite);
        secondAnim.setAnimation( 1 );
    }

    public void advance() { 

        switch (state) {
            case 1: {
                if (firstAnim.isSequenceDone()) {
                    // After its first sequence the first player switches to animation 2, which
                    // state 2 keeps drawing beneath the second player.
                    firstAnim.setAnimation(2);  
                    this.state = 2;
                }
            }
            break;
            case 2: {
                if(secondAnim.isSequenceDone()) {
                    this.state = 3;
                    finished = true;
                }
                
            }
            break;

        } 

    }

    public boolean isFinished() {
        return finished;
    }

    public void draw(Graphics g, int x, int y) {  
          GraphicsUtil.fillScreen(g,  
                0xFFFFFF);
        switch (state) {
            case 1: {
                drawFirst( g,x,y);
            }
            break;
            case 2: {
                drawFirst( g,x,y);
                drawSecond(g,x,y);
            }
            break;
            case 3: {
                drawFinal(g,x,y);
            }
            break;

        } 
    }

    private void drawFirst(Graphics g, int x, int y) {
        int n = firstAnim.getFrame() + 1;
        
        // n is the 1-based frame number; for frames 10 to 15 an extra part is painted first, e.g.
        // getFrame 9 gives n 10 and paints part(9, 0).
        if(n>=10 && n<=15) {

            g.setColor(0x84CB29);
            firstAnim.frames.part(n-1, 0).paint(g, x, y);
        }

        firstAnim.paint(g, x, y);
        firstAnim.nextFrame();
    }

    private void drawSecond(Graphics g, int x, int y) {
        secondAnim.paint(g,  x, y);
        secondAnim.nextFrame();
    }

    public void drawFinal(Graphics g, int x, int y) {  

        // Frame 15 of the first player and frame 30 of the second are drawn without advancing, so
        // the last screen stays still.
        firstAnim.paintFrame(g, 15,0, x, y);
        secondAnim.paintFrame(g, 30,0, x, y);
         
    }


         
}
