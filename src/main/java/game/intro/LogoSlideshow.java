/*
 * Shows logo images one after another, each over its own background colour for its own delay.
 * start loads the first logo. The delay for a logo starts only when paint has drawn it, and after
 * the delay update loads the next logo or, after the last one, marks the sequence done. Images are
 * read as logo1.png, logo2.png and so on as the index advances.
 */
package game.intro;

import engine.core.GraphicsUtil;
import engine.core.Resources;
import engine.core.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoSlideshow {

    private byte frameCount;
    private short[] delays;
    private int[] colors;
 
    private boolean running;
    private long lastTime;
    private short currentDelay;
    private Image currentImage;
    private boolean done;
 
    private byte index;

    /**
     * delays gets the per-logo delay in ms, cast to short, and colors gets the background
     * colour, one entry per logo.
     */
    public LogoSlideshow(int frameCount, int logoDelay, int color) {
        
        this.frameCount = (byte)frameCount;
        delays = new short[frameCount];
        colors = new int[frameCount];
        
        for (int i = 0; i < frameCount; i++) {
            // The delay is cast to short, so values above 32767 do not keep their value.
            delays[i] = (short) logoDelay;
            colors[i] = color;
        }
        
       
    }
 
    public void start() { 
        // -1 makes the increment in nextLogo land on 0 and load logo1.png.
        index = -1;  
        done = false;
        nextLogo();
        Resources.timer.reset();
    }

    public void update() { 
        if (!running) {
            return;
        }  
         
        // running stays false until paint calls beginDelay, so time spent loading is not counted
        // toward the delay.
        if (System.currentTimeMillis() - lastTime >= currentDelay) { 
            stopDelay();

            // With two logos: at index 0 the second logo loads; at index 1 the sequence is marked
            // done.
            if (index >= frameCount - 1) {
                finish();
            } else {
                nextLogo();
            }
        }
    }

    public void paint(Graphics g) {  
        GraphicsUtil.fillScreen(g,     
                 colors[index]);

        if (currentImage != null) {
            g.drawImage(currentImage, Resources.centerX, Resources.centerY, Graphics.VCENTER
                    | Graphics.HCENTER);
            if (!running) {
                beginDelay();
            }
        }
    }

    private void beginDelay() {
        lastTime = System.currentTimeMillis();
        currentDelay = delays[index];
        running = true;
    }

    private void stopDelay() {
        running = false;
    }

    private void nextLogo() { 
        index++;
        String p = "/r0";
         
        ResourceLoader loader = new ResourceLoader(p, false);
        // Index 0 loads logo1.png, index 1 loads logo2.png.
        currentImage = loader.load("logo" + (index + 1) + ".png").toImage();
    }

    private void finish() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }
}
