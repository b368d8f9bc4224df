package game;

import engine.core.ChoiceButton;
import engine.core.Drawable;
import engine.core.Resources;
import engine.motion.Viewport;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sliding panel behind the options, help and about screens and the item shop. State 0 is closed,
 * 2 slides it up into place, 1 is open and takes keys, 3 slides it back down.
 */
public class OptionMenu {
    private static OptionMenu instance;

    /**
     * Title plate drawn behind the title image; set by MainCanvas once the menu art is loaded.
     */
    public static ChoiceButton slate;

    private static final int STEP = 48;

    private byte state;
    private int offset;
    private int x;
    private int width;
    private Viewport viewport;

    public OptionMenu() {
        setBounds(8, Resources.screenWidth - 16);
    }

    public static OptionMenu getInstance() {
        if (instance == null) {
            instance = new OptionMenu();
        }
        return instance;
    }

    public void setBounds(int x, int width) {
        this.x = x;
        this.width = width;
    }

    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
    }

    public byte getState() {
        return state;
    }

    public void open() {
        offset = Resources.screenHeight;
        state = 2;
    }

    public void close() {
        state = 3;
    }

    /**
     * Moves the panel one step up; instant puts it in place at once. Reaching the top opens it.
     */
    public void stepOpen(boolean instant) {
        offset = instant ? 0 : Math.max(0, offset - STEP);
        if (offset == 0) {
            state = 1;
        }
    }

    /**
     * Moves the panel one step down; once it has left the screen it is closed.
     */
    public void stepClose(boolean instant) {
        offset = instant ? Resources.screenHeight : Math.min(Resources.screenHeight, offset + STEP);
        if (offset == Resources.screenHeight) {
            state = 0;
        }
    }

    public int getCenterX() {
        return x + width / 2;
    }

    /**
     * The bottom edge of the panel, 20 px above the screen bottom once it is in place.
     */
    public int getBottom() {
        return Resources.screenHeight - 20 + offset;
    }

    private int getTop() {
        return 28 + offset;
    }

    /**
     * The text area below the title, moved by the viewport's offset.
     */
    public Drawable getContentArea(Viewport viewport) {
        int top = getTop() + 36;
        return new Drawable(viewport.offsetX(x + 8), viewport.offsetY(top), width - 16, getBottom() - 8 - top);
    }

    public void paintPanel(Graphics g) {
        int left = viewport.offsetX(x);
        int top = viewport.offsetY(getTop());
        int height = getBottom() - getTop();
        g.setColor(0xE8D8B0);
        g.fillRect(left, top, width, height);
        g.setColor(0x6A4A20);
        g.drawRect(left, top, width - 1, height - 1);
        g.drawRect(left + 2, top + 2, width - 5, height - 5);
    }

    public void paintTitle(Graphics g, Image title) {
        int centerX = viewport.offsetX(getCenterX());
        int y = viewport.offsetY(getTop() + 18);
        slate.paintFrame(g, 0, 0, centerX, y);
        g.drawImage(title, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The rows first..last share the text area evenly; row index gets a frame.
     */
    public void paintSelection(Graphics g, int first, int last, int index) {
        Drawable area = getContentArea(viewport);
        int rowHeight = area.height / (last - first + 1);
        g.setColor(0xA07030);
        g.drawRect(area.x, area.y + (index - first) * rowHeight, area.width - 1, rowHeight - 1);
    }

    /**
     * Page arrows at the panel's sides; a page end hides the arrow on its side.
     */
    public void paintPageArrows(Graphics g, boolean left, boolean right) {
        MainCanvas mc = MainCanvas.getInstance();
        int y = viewport.offsetY((getTop() + getBottom()) / 2);
        if (left) {
            mc.drawSideArrow(g, viewport.offsetX(x + 6), y);
        }
        if (right) {
            mc.drawSideArrowRight(g, viewport.offsetX(x + width - 6), y);
        }
    }
}
