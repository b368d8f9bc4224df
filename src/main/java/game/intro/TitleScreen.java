/*
 * Runs the title sequence. State 1 shows the game logo for 1500 ms, state 2 (full intro only) asks
 * yes or no for sound, state 3 plays a scripted animation in three columns, and state 4 means
 * finished. The constructor loads the logo, plus the button and line images for the full intro,
 * and enters state 1; setScreenSize must follow before painting, since it picks the screen class,
 * places the animation box and computes the button rows. paint drives the step out of state 1,
 * while update handles the sound choice and the script. Both delays share one waitElapsed timer.
 */
package game.intro;

import engine.core.Drawable;
import engine.core.GraphicsUtil;
import engine.core.ResourceFile;
import engine.core.ResourceLoader;
import engine.core.Resources;

import game.MainCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class TitleScreen  {

    /**
     * Vertical pixel offsets added to a column's y when its image index is not 5.
     */
    private short[] offsets = {16, 14, 5, 1, -3, -2, 2}; 
    /**
     * Markers for columns whose image index is 5; only the first three select an image in
     * paintScript, so a column marked indices[3] (0) draws nothing.
     */
    private short[] indices = {18, 15, -2, 0};

    /**
     * Each row is one step: three pairs of (image index, offset or marker) for the left, middle
     * and right columns, then the hold time in ms at index 6; -1 hides a column. The static
     * volumeLevel is already 40 when this array is built, so most rows hold 40 ms, the first 500
     * ms and the last 1000 ms.
     */
    private short[][] script = {
         
        {2, offsets[6], 0, offsets[6], 1, offsets[6], 500 },
        {2, offsets[2], 0, offsets[2], 1, offsets[2],  volumeLevel},
        {2, offsets[1], 0, offsets[1], 1, offsets[1], volumeLevel},
        {2, offsets[0], 0, offsets[0], 1, offsets[0], volumeLevel, 2},
        
        {-1, indices[0], -1, indices[0], -1, indices[0], volumeLevel},
        {-1, indices[0], 5, indices[0], -1, indices[0], volumeLevel},
        {-1, indices[0], 5, indices[1], -1, indices[0],volumeLevel},
        {-1, indices[0], 5, indices[2], -1, indices[0], volumeLevel},   
        {-1, indices[0], 5, indices[3], -1, indices[0],volumeLevel},
        {-1, indices[0], 5, indices[0], -1, indices[0],volumeLevel},
         
        {-1, indices[0], 5, indices[1], 5, indices[0],  volumeLevel, 1},
        {-1, indices[0], 5, indices[2], 5, indices[1], volumeLevel},
        {5, indices[0], 5, indices[3], 5, indices[2], volumeLevel},
        
        {5, indices[1], 5, indices[0], 5, indices[3], volumeLevel},
        {5, indices[2], 5, indices[1], 5, indices[0],volumeLevel},
        {5, indices[3], 5, indices[2], 5, indices[1], volumeLevel},

        {5, indices[0], 5, indices[3], 5, indices[2], volumeLevel},
        {5, indices[1], 5, indices[0], 5, indices[3], volumeLevel},

        {5, indices[2], 2, offsets[0], 5, indices[0], volumeLevel},
        {5, indices[3], 2, offsets[1], 5, indices[1], volumeLevel}, 
        {5, indices[0], 2, offsets[2], 5, indices[2], volumeLevel},
        
        {5, indices[1], 2, offsets[3], 5, indices[3], volumeLevel}, 

        {5, indices[2], 2, offsets[4], 5, indices[0], volumeLevel},
        {5, indices[3], 2, offsets[5], 5, indices[1], volumeLevel},  
         
        {3, offsets[0], 2, offsets[6], 5, indices[2], volumeLevel},  
        {3, offsets[1], 2, offsets[6], 5, indices[3], volumeLevel},
        {3, offsets[2], 2, offsets[6], 5, indices[0], volumeLevel},  
        {3, offsets[3], 2, offsets[6], 5, indices[1], volumeLevel},
        {3, offsets[4], 2, offsets[6], 5, indices[2], volumeLevel},  
        {3, offsets[5], 2, offsets[6], 5, indices[3], volumeLevel}, 

        {3, offsets[6], 2, offsets[6], 4, offsets[0], volumeLevel}, 
        {3, offsets[6], 2, offsets[6], 4, offsets[1], volumeLevel}, 
        {3, offsets[6], 2, offsets[6], 4, offsets[2], volumeLevel}, 


          {3, offsets[6], 2, offsets[6], 4, offsets[6] , 1000}
   
    };
    /****** assets ******/
    private Image logoImage;//游戏标题
    private Image yesImage;//确认按钮
    private Image noImage;//取消按钮 
    private Image yesOrNoImage;//‘是否’按钮
    private Image lineImage;//横线
    private Image logo51Image;//背景中的游戏LOGO
    private Image logo52Image;//背景中的游戏LOGO 
    private Image bgImage;//背景图片  
    /**
     * logo0.png to logo5.png, indexed directly by a script row's image index.
     */
    private Image[] logoImages;


    private byte state;

    /**
     * When false, there is no sound prompt and only the game logo is loaded at construction.
     */
    private boolean fullIntro;

    /**
     * Set by the sound choice and read by TitleManager to pick where to go next.
     */
    private boolean soundEnabled = false;
    public  boolean isSoundOn(){
        return soundEnabled;
    }

     
    private Player player;
    private int savedVolume;
    /**
     * Written into Resources.volume while the script plays, and also the hold time of most script
     * rows.
     */
    private static short volumeLevel =  40;

 

    /**
     * One timer shared by the state 1 delay and the script steps: waiting marks it armed,
     * waitStart and waitMillis hold its start and length.
     */
    private boolean waiting = false;
    private long waitStart;
    private int waitMillis;

    /**
     * Current script row; reaching script.length ends state 3.
     */
    private int scriptIndex = 0;

    /**
     *  内容区布局 
     */
    private Drawable layout;
     
    /** 屏幕大小分类-------------- */
    private static final short[][] screenSizes = {
            {128, 128}, //1 
            {128, 149}, //2  
            {128, 160}, //3  
            {176, 204}, //4  
            {176, 205}, //5  
            {176, 206}, //6 
            {176, 208}, //7 
            {208, 208}, //8
            {176, 220}, //9
            {240, 304}, //10 
            {240, 320}, //11 
            {320, 240}, //12 
            {360, 360}, //13 
    };
    /**
     * 1-based row of screenSizes matching both width and height exactly, or 0 if none matches;
     * static, so shared by all instances.
     */
    public static byte screenIndex;
    /** 屏幕大小-------------- */
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    
    private boolean mirrored;//镜像

    private boolean imagesLoaded;
    private boolean extraLoaded;

      /** button layout */
    private int titleTop;
    /**
     * Distance of the yes and no images from the side edges.
     */
    private int leftMargin = 2;
    private int rightMargin = 2;
    private int gap1 = 4;
    private int gap2 = 4;
    private int lineTop;
    private int buttonRow;
    private int buttonY; 


    /**
     * The images must load before setScreenSize, because computeButtons reads their heights.
     */
    public TitleScreen(boolean full) {
        this.fullIntro = full;
        loadTitleImages();  
        setState( (byte)1   );
    }

        
    public void setScreenSize (int w, int h, boolean mirrored) {
        screenWidth = w;
        screenHeight = h;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;   
        this.mirrored=mirrored;

        // Reset first so an unmatched size falls to the centred default layout.
        screenIndex = 0;
        
        for (int i = 0; i < screenSizes.length; i++) {
            // For example 240x320 matches row index 10, so screenIndex becomes 11.
            if ( w == screenSizes[i][0] && h == screenSizes[i][1] ) {
                screenIndex = (byte) ( i + 1);
                break;
            }
        }
        
        // computeLayout depends on the centre and screenIndex set above.
        computeLayout(); 


        computeButtons();
    }

    //根据屏幕的尺寸决定动画区域的位置。
    private void computeLayout() {
        int x, y; 
        int deltaX30 = 26;
        int deltaY30 = 36;  
        int deltaX3   = 9;
        int deltaY3   = 58;
        int deltaX2   = 42;
        int deltaY2   = 95; 
        int deltaX2x   = 82;
        int deltaY2x   = 58; 

        int dw = 156 ;
        int dh = 112;
        
        // Each case offsets the 156x112 box from the top-left of a reference size shifted to the
        // real centre. For 240x320: x = 42+120-120 = 42, y = 95+160-160 = 95. Indices 1 to 3 and 0
        // use the default, e.g. 128x128 gives x = (128-156)>>1 = -14, y = 8.
        switch ( screenIndex ) {
          
         
            case 4: // 176x204
            case 5: // 176x205
            case 6: // 176x206
            case 7: // 176x208
            case 9: // 176x220
                x = deltaX3 + centerX - 88;
                y = deltaY3 + centerY - 110;
              
                break;
            case 8: // 208x208
                x = deltaX30 + centerX - 104;
                y = deltaY30 + centerY - 104;
              
                break;
            case 10: // 240x304
            case 11: // 240x320
            case 13: // 360x360
                x = deltaX2 + centerX - 120;
                y = deltaY2 + centerY - 160;
               
                break;
            case 12: // 320x240
                x = deltaX2x + centerX - 160;
                y = deltaY2x + centerY - 120;
               
                break;
            default:
                x = (screenWidth-dw) >> 1;
                y = (screenHeight-dh) >> 1;
               
               
        }
       
        // Width and height are the same in every case; only the position changes.
        layout = new Drawable(x, y, dw, dh);
    }
 

    private void loadTitleImages() {

        // Guarded so repeated calls do not reload.
        if(!imagesLoaded) {
            String path = "/r0";
        
            ResourceLoader loader = new ResourceLoader(path, false);

            ResourceFile[] entries;
            String[] names;
            // The full intro loads five images in names order; otherwise the button images stay
            // null, and they are only used by the full intro's sound prompt and button layout.
            if(fullIntro) {
                names = new String[] { "gameLogo.png", "yes.png", "no.png", "yesorno.png",
                "line.png", };
  
                entries = loader.loadAll(names); 
                logoImage = entries[0].toImage();
                yesImage = entries[1].toImage();
                noImage = entries[2].toImage();
                yesOrNoImage = entries[3].toImage();
                lineImage = entries[4].toImage();
            }else {
                names = new String[] { "gameLogo.png" };
  
                entries = loader.loadAll(names); 
                logoImage = entries[0].toImage();
            }
    
            imagesLoaded = true;
        }
    }

    private void loadLogoImages() { 
        if(!extraLoaded) { 

            String path = "/r0";
            ResourceLoader loader = new ResourceLoader(path, false);

            final int N = 6;
            String[] names = new String[N];
            logoImages = new Image[N];
            for(int i = 0; i < names.length; ++i) {
                names[i] = "logo"+i + ".png";
            }

            ResourceFile[] entries;
            entries = loader.loadAll(names); 
            for(int i =0; i < entries.length; ++i) {
                logoImages[i] = entries[i].toImage(); 
            }

            entries = loader.loadAll(new String[]{
                "bg.png", "logo51.png", "logo52.png",
            });
            
            bgImage = entries[0].toImage();
            logo51Image = entries[1].toImage();
            logo52Image = entries[2].toImage();

            // Runs once because of extraLoaded: saves the global volume and sets it to volumeLevel
            // until restoreVolume at the end of the script.
            applyVolume();

            extraLoaded = true;
        }

    }

    


    /**
     * Drops the animation images and closes the player, which ends the music; the button and line
     * images are kept.
     */
    private void unloadImages() {
        logoImage = null;
        bgImage = null;
        logoImages = null;
        logo51Image = null;
        logo52Image= null;
       
        if (player !=null) {
            player.close();
            player = null;
        }
    }

 
    private void loadMusic() {
        try {
        
            String path = "/r0";
   
            ResourceLoader loader = new ResourceLoader(path, false);

            // The player is realized and prefetched here so that start in playMusic has less to
            // do; if any step throws, the error is printed and the player may stay null.
            player = loader.load("sound.mid").createPlayer();
              
            player.realize();
            player.prefetch();
            
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            // The VolumeControl may be absent, in which case the level is left unchanged.
            if( vc != null){
                vc.setLevel(60);
            }


        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playMusic() {
        try {
            // Null when music was not chosen or failed to load.
            if(player != null) {
                player.start();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

     
    private void applyVolume() {
        savedVolume = Resources.volume;
        Resources.volume = volumeLevel;
    }

    private void restoreVolume() {
        Resources.volume = savedVolume;
    }

     
     
    /**
     * The first call arms the timer and returns false; later calls return true once at least
     * waitMillis has passed and disarm it, so the next call starts a new wait. millis is used only
     * when arming: with 40 ms, one call arms and any call 40 ms or more later returns true.
     */
    private boolean waitElapsed(int millis) {
        if(!waiting) {
          waitStart = System.currentTimeMillis();
          waitMillis = millis;
         
          waiting = true;
        }else {
            if (System.currentTimeMillis() - waitStart >= waitMillis) { 
                waiting = false;
                return true;
            } 
        }

        return false;
    }

     
    private void drawLogo(Graphics g) {  
       final int top = 0;

       int h = logoImage.getHeight() + top;

       // Centres the logo in the height above titleTop: screen 320, titleTop 50, logo 60 gives y =
       // (320-50-60)/2 = 105.
       int y = (screenHeight - titleTop - h) / 2 ;

        g.drawImage(logoImage, centerX, y, Graphics.HCENTER | Graphics.TOP);
    }
 
    private void setState(byte newState) { 

        // The switch has no cases, so any value is stored directly.
        switch (newState) {
            
        }
 
        state = newState;
    }
 
    private void advanceAfterDelay() {
            // Called from paint on every frame in state 1, so the 1500 ms start with the first
            // painted frame.
            if (waitElapsed( 1500   ) ) {
                if(fullIntro) {
                    setState(  (byte)2 );
                }else {
                    // The short intro has no sound prompt, so the column images are loaded here
                    // before state 3 draws them.
                    loadLogoImages();
                    setState( (byte)3 );
                }
            }
    }

    private void paintTitle(Graphics g) {

        GraphicsUtil.clearScreen(g);
        drawLogo(g);  
    }

    private void paintBackground(Graphics g) {

        GraphicsUtil.clearScreen(g);
        g.drawImage(bgImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        paintScript(g);
    }

    private void paintButtons(Graphics g) {
        int left = leftMargin;
        // The right edge also uses leftMargin, so both images sit 2 px from their side.
        int right = (screenWidth - leftMargin); //yes/no buttons

        if (mirrored) { 
            g.drawImage(yesImage, right, buttonY, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawImage(noImage, left, buttonY, Graphics.LEFT | Graphics.BOTTOM); 
        } else {
            g.drawImage(yesImage, left, buttonY, Graphics.LEFT | Graphics.BOTTOM); 
            g.drawImage(noImage, right, buttonY, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Tiles the line image across the width: width 240 with a 100 px image draws at x 0, 100
        // and 200.
        for(int i=0; i * lineImage.getWidth() < screenWidth; i++) { 
            g.drawImage(   lineImage,  i*lineImage.getWidth(), buttonRow,   Graphics.LEFT | Graphics.BOTTOM );  
        }


 

        g.drawImage(yesOrNoImage, centerX, lineTop, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void paintPrompt(Graphics g) {
        GraphicsUtil.clearScreen(g);
        paintButtons(g);
        drawLogo(g);
    } 

    private void paintScript(Graphics g) {

        int y = layout.y;
        final int anchor = Graphics.HCENTER | Graphics.VCENTER;

     

        for( int i = 0; i < 3; ++i) {

            // Column centres at 1/6, 1/2 and 5/6 of the box width: for width 156 that is layout.x
            // + 26, 78 and 130.
            int x = layout.x + layout.width / 6 + (i * (layout.width / 3));

            // -1 hides the column, 5 picks an image by marker, and any other index draws
            // logoImages[index] shifted down by the row's offset.
            if(script[scriptIndex][i* 2] != -1 ) { 
                if(script[scriptIndex][i* 2] ==5) {
                    int[] dx = new int[] {0,0,0};

                    
                    if( script[scriptIndex][i*2+1] == indices[0] ) { 
                        g.drawImage(logo51Image, x+dx[i], y, anchor);
                    }else if ( script[scriptIndex][i*2+1] ==indices[1] ) { 
                        // The image index is 5 in this branch, so the indices[1] marker draws
                        // logo5.png.
                        g.drawImage(logoImages[script[scriptIndex][i*2]], x, y,   anchor);  
                    }else if(script[scriptIndex][i*2+1] ==indices[2] ) { 
                        g.drawImage(logo52Image, x+dx[i], y, anchor);
                    }
                }else {
                     
                    g.drawImage(logoImages[script[scriptIndex][i*2]], x, y+script[scriptIndex][i*2+1],   anchor);
                   
                }
            }
            
        } 

    }

    private void handleSoundChoice() {

        // Confirm is tested first: it turns sound on, loads and starts the music; select skips the
        // music. Both load the column images and enter state 3.
        if (MainCanvas.isConfirmKeyHeld()) {
            soundEnabled = true;

            loadLogoImages();
            loadMusic();
            playMusic();
            setState( (byte)3 );
        } else if (MainCanvas.isSelectKeyHeld() ) {
            soundEnabled = false;
            
            loadLogoImages();
            setState( (byte)3 );
        }
    }

    public void update() {
        switch (state) {
 
            case 2: {
                handleSoundChoice();
            }
            break;
            case 3: { 
               updateScript();
            }
            break;
        }
    }

    private void updateScript() {

        // After a row advances, the next call arms a new wait with the new row's hold time.
        if (waitElapsed( script[scriptIndex][6]   ) ) {
            scriptIndex++;
        }

        // Reached after the last row's 1000 ms; state 4 has no case in update, so restoring and
        // unloading happen only once.
        if( scriptIndex >= script.length ) {
            setState( (byte)4 );

            restoreVolume();
            unloadImages();
        }
    }

    /**
     * State 4 draws nothing; TitleManager checks isFinished right after this call.
     */
    public void paint(Graphics g) {

        switch (state) {
            case 1: {
                paintTitle(g);
                advanceAfterDelay();
            }
            break; 
            case 2: {
                paintPrompt(g);
            }
            break;
            case 3: {
                paintBackground(g);
            }
            break;
              
        }

        
        
    }

    public boolean isFinished() {
         
        if(state == 4) {
            return true;
        } 

        return false;
    }

     

     
    private void computeButtons() {
        if(fullIntro) {
            buttonY = screenHeight - rightMargin;
            buttonRow = buttonY - noImage.getHeight() - gap1;
            lineTop = buttonRow - lineImage.getHeight() - gap2;
            titleTop = screenHeight - lineTop + yesOrNoImage.getHeight(); 
        }else {
            titleTop = 0;
        }
        
    }
}
