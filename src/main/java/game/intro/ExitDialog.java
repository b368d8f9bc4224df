/*
 * Shows one of three exit screens and turns soft-key presses into navigation or exit: a plain
 * yes/no quit prompt, a promo prompt offering to visit a link before leaving, and a further "more"
 * screen. The host calls setBounds before painting, then show or showMore to pick a screen, then
 * paint and update each frame. The byte state picks both the painter and the key handler. Every
 * path through onConfirm hands url to the midlet's platformRequest, inline or on a new thread, and
 * then asks MainCanvas to exit.
 */
package game.intro;

import engine.core.Drawable;
import engine.core.GraphicsUtil;
import engine.core.Resources;
import engine.core.ResourceLoader;

import game.MainCanvas;
import game.MainMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExitDialog implements Runnable {
    /**
     * Set only in the constructor, from a new Drawable built from the caller's; drawCentered reads
     * its y, height and centre X to place the text block.
     */
    private Drawable layout;
    /**
     * May be null; openLink then skips the platform request but still exits the game.
     */
    private String url;
    private boolean useBrowser;

  
    /**
     * These four stay zero until setBounds runs, so painting earlier would put the image at the
     * top-left corner and the buttons above the screen.
     */
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;

    private boolean buttonsSwapped;

    /**
     * Each array entry is one centred text row; the number of entries sets the height of the text
     * block in drawCentered.
     */
    private static final String[] promoLines = {"你确定要访问", "游戏频道", "并退出游戏吗？"};
    private static final String[] exitConfirmLines = {"确认退出"};

    private static final String[] moreLines = {"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};

    /**
     * Loaded once in the constructor; paintLastImage skips it while it is null.
     */
    private Image lastImage;


   

 

    public ExitDialog(Drawable layout, String url) {
        setLayout(layout);   
        this.url = url;



        // The image is loaded here so that paint never has to load it.
        loadLastImage();
    }

    
    /**
     * useBrowser decides whether the link is opened on a separate thread; swapped mirrors the two
     * soft-key labels.
     */
    public void setBounds(int w, int h, boolean useBrowser, boolean swapped) {  

        this.screenWidth = w;
        this.screenHeight = h;
        // Integer halving rounds down: a width of 177 gives centerX 88, the same as 176.
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;   
        this.useBrowser = useBrowser;

        this.buttonsSwapped = swapped;
    }


    private void setLayout(Drawable layout) { 
        this.layout = new Drawable(layout);  
    }

    public void show() { 
        // Picks the yes/no quit screen; paint and update follow it from the next call on.
        setState(EXIT_CONFIRM);
    }

    /**
     * Opens the promo screen: visit the game channel, then exit.
     */
    public void showMore() {
        setState(EXIT_PROMO);
    }

    /**
     * "确认/返回" 按钮的逻辑处理
     */
    private void handleConfirm() {

        // Confirm is tested first, so if both keys are held the link-and-exit path wins; select
        // goes back to the main screen without exiting.
        if (MainCanvas.isConfirmKeyHeld()) {
            onConfirm();
        } else if (MainCanvas.isSelectKeyHeld()) {
            MainCanvas.getInstance().enterMainScreen();
        }

    }

  
    /**
     * "是/否" 按钮的逻辑处理
     */
    private void handleMain() {

        // Neither key exits from here: the action key returns to the main screen and the special
        // key moves on to the more screen, which offers its own exit.
        if (MainCanvas.isActionKeyHeld()) {
            MainCanvas.getInstance().enterMainScreen();
        } else if (MainCanvas.isSpecialKeyHeld()) {
            setState(EXIT_MORE);
        }

    }

    
    /**
     * "确认/退出" 按钮的逻辑处理
     */
    private void handleExit() {

        // Confirm opens the link and then exits; select exits through MainCanvas without opening
        // the link.
        if (MainCanvas.isConfirmKeyHeld()) {
            onConfirm();
        } else if (MainCanvas.isSelectKeyHeld()  ) {
            MainCanvas.getInstance().exitGame();
        }
    }

 

    /**
     * 绘制图片
     * @param g
     */
    private void paintLastImage(Graphics g) {
        if (lastImage != null) {
            g.drawImage(lastImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * 绘制提示信息
     * @param g
     * @param lines
     */
    private void drawLines(Graphics g, String[] lines) {

        // Rows are spaced by the global line height plus the stroke width of 2 passed to
        // drawCentered.
        int lineSpace = Resources.lineHeight;

        GraphicsUtil.setTextStyle(2);

        GraphicsUtil.setTextColor(0xf0f038);
        GraphicsUtil.setOutlineColor(0x803828);

        drawCentered(g, lines, layout, lineSpace, 2);

        // Style 2 is set only for these rows and put back to 0 afterwards, so text drawn later is
        // not outlined.
        GraphicsUtil.setTextStyle(0);
    }

    private void drawButtons(Graphics g, String left, String right) {

    final int x1;
    final int anchor1;
    final int x2;
    final int anchor2;

    // When swapped, the left label sits at the right edge and the right label at the left; both
    // sit 2 px in from their edge and 2 px above the bottom.
    if(buttonsSwapped) {
         x1 = screenWidth - 2;
         anchor1 = Graphics.RIGHT | Graphics.BOTTOM;
         x2 = 2;
         anchor2 = Graphics.LEFT | Graphics.BOTTOM;
    }else {
         x1 = 2;
         anchor1 = Graphics.LEFT | Graphics.BOTTOM;
         x2 =  screenWidth - 2;
         anchor2 = Graphics.RIGHT | Graphics.BOTTOM;
    }
    

        
        GraphicsUtil.drawShadowString(g, right, x2, screenHeight - 2, 0xf0f038, 0x803828,
                ( anchor2));
        GraphicsUtil.drawShadowString(g, left, x1, screenHeight - 2, 0xf0f038, 0x803828,
                 ( anchor1));

    }

    private static void drawCentered(Graphics g, String[] lines, Drawable r, int lineSpace,
            int strokeWidth) {
        int n = lines.length;

        // The subtraction binds tighter than the shift, so the spare height is halved. With
        // lineHeight 16, stroke 2, three rows and height 112: block = 18*3-2 = 52, y = r.y +
        // (112-52)/2 = r.y + 30.
        int y = r.y + (r.height - ((lineSpace + strokeWidth) * n - strokeWidth) >> 1);

        int x = r.getCenterX();

        for (int i = 0; i < n; ++i) {
            GraphicsUtil.drawStyledString(g, lines[i], x, y, Graphics.HCENTER | Graphics.TOP);
            // Each step adds the gap after a row, which is why the block height subtracts one
            // stroke for the last row.
            y += (lineSpace + strokeWidth);
        }
    }

    /**
     * 绘制"退出游戏重定向"UI.
     * @param g
     */
    private void paintPromo(Graphics g) {
        // Every paint clears and redraws the whole screen, so no earlier frame shows through.
        GraphicsUtil.clearScreen(g);
        paintLastImage(g);
        drawLines(g, promoLines);
        drawButtons(g, "确认", "返回");
    }

    /**
     * 绘制"退出游戏"提示UI.
     * @param g
     */
    private void paintConfirm(Graphics g) {
        GraphicsUtil.clearScreen(g);
        drawLines(g, exitConfirmLines);
        drawButtons(g, "否", "是");
    }

    private void paintMore(Graphics g) {
        GraphicsUtil.clearScreen(g);
        paintLastImage(g);
        drawLines(g, moreLines);
        drawButtons(g, "确认", "退出");
    }

    /**
     * 游戏退出提示 UI
     * @param g
     */
    public void paint(Graphics g) {
        // State starts at 0, which matches no case, so nothing is drawn until show or showMore has
        // been called.
        switch (state) {  
            case EXIT_PROMO: {
                paintPromo(g);
            }
            break;
            case EXIT_CONFIRM: {
                paintConfirm(g);
            }
            break;
            case EXIT_MORE: {
                paintMore(g);
            }
            break;
        }
    }

    public void update() {
        // Each screen has its own key handler; any other state ignores input.
        switch (state) {  
            case EXIT_PROMO: {
                handleConfirm();
            }
            break;

            case EXIT_CONFIRM: {
                handleMain();
            }
            break;

            case EXIT_MORE: { 
                handleExit();
            }
            break;

        }
    }


    /**
     * Only 5, 6 and 7 are handled by paint and update.
     */
    private byte state;
    private static final byte EXIT_PROMO = 5;
    private static final byte EXIT_CONFIRM = 6;
    private static final byte EXIT_MORE = 7;


    /**
     * 切换状态
     */
    public void setState(byte s) {

        // Any byte is accepted; a value outside the three constants leaves paint and update doing
        // nothing.
        state = s;
    }

    /**
     * 在通知游戏退出前的准备动作。
     */
    public void onConfirm() {
          
            exitGame();
    }

    /**
     * 通知游戏退出。
     */
    private void exitGame() {
        // With useBrowser the request and the exit run in run() on a new thread, so this call
        // returns at once.
        if (useBrowser) { // 在新线程中打开链接
            new Thread(this).start();
        } else { // 直接打开链接
            openLink();
        }
    }

//URL-thread
    public void run() {
        openLink();
    }
    /**
     * 打开指定链接
     */   
    private void openLink() {
        // Exceptions from the request are printed and swallowed so that the exit below still
        // happens.
        try {
            if (url != null) {
                MainMidlet.getInstance().platformRequest(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exit is requested whether url was null or the request failed.
        MainCanvas.getInstance().exitGame();
    }

 
    private void loadLastImage() {
           
            // Only loads while the field is null, so later calls keep the image already loaded.
            if(lastImage == null) {
                String p = "/r0";
        
                ResourceLoader loader = new ResourceLoader(p, false);
                lastImage = loader.load("last.png").toImage();
            }
    }

 
    
}
