/*
 * Runs a full-screen confirmation dialog as a small state machine. show() asks the first question,
 * the confirm key moves to a second question and then to a waiting screen while a new thread runs
 * the subclass's execute(), and setPaid() ends the wait with either a back screen or a retry
 * screen. Each state change rewraps that state's text to the content width and decides whether it
 * fits or must scroll. update() reads held keys once per frame, and paint() draws the text plus
 * the buttons for the current state. setBounds() must run before show(), since building a message
 * reads the layout it creates.
 */
package game.ui;

import engine.core.Drawable;
import engine.core.GraphicsUtil;
import engine.core.Resources;

import game.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Dialog implements Runnable {
    /**
     * One of the STATE_ constants. It stays 0 until show(), and 0 matches no case, so before then
     * update() ignores every key and paint() only clears the screen.
     */
    private byte state;

    private int width;
    private int height;

    /**
     * When true, left and right buttons swap screen sides in drawButton().
     */
    private boolean reversed;

    /**
     * Wrapped lines of the current state's message, rebuilt by setMessage() on each state change.
     */
    private String[] lines;

    /**
     * Top of the text block in screen pixels. initScroll() sets it, and scrollBy() moves it within
     * the content area when the text is too tall to fit.
     */
    private int textY;
    /**
     * Height of the wrapped text with 2 px between lines, e.g. 3 lines of a 16 px font give 18 * 3
     * - 2 = 52.
     */
    private int textHeight;

    /**
     * Area the text wraps into and scrolls within. buttonRect is the clip used when drawing it: it
     * starts 1 px higher, ends at the same bottom and spans the full width.
     */
    private Drawable contentRect;
    private Drawable buttonRect;

    /**
     * Cached by setMessage() from initScroll().
     */
    private boolean scrollable;

    private String okLabel;
    private String cancelLabel;
    private String backLabel;
    private String retryLabel;

    private boolean finished;

    /**
     * Stores the screen size and recomputes both rectangles. A message that is already built is
     * not rewrapped, so this has to come before show().
     */
    public void setBounds(int w, int h, boolean reversed) {
        this.width = w;
        this.height = h;
        this.reversed = reversed;

        layout();
    }

    /**
     * Labels must be set beforehand, because a null message fails inside wrapText().
     */
    public void show() {
        setState(STATE_CONFIRM);
    }

    /**
     * The texts of the first question, the second question, the paid answer and the unpaid answer.
     */
    protected void setLabels(String ok, String cancel, String back, String retry) {
        this.okLabel = ok;
        this.cancelLabel = cancel;
        this.backLabel = back;
        this.retryLabel = retry;
    }

    /**
     * Ends STATE_WAITING with the purchase's answer.
     */
    protected void setPaid(boolean paid) {
        setState(paid ? STATE_BACK : STATE_RETRY);
    }

    /**
     * Rewraps the new state's text before storing the state, so paint() and update() see lines
     * that match it. A value outside the constants keeps the old lines but is still stored.
     */
    private void setState(byte state) {
        switch (state) {
            case STATE_CONFIRM:
                setMessage(okLabel);
                break;

            case STATE_CONFIRM_ACTION:
                setMessage(cancelLabel);
                break;

            case STATE_WAITING:
                setMessage("请等待……");
                break;

            case STATE_BACK:
                setMessage(backLabel);
                break;

            case STATE_RETRY:
                setMessage(retryLabel);
                break;
        }

        this.state = state;
    }

    /**
     * Polls held keys once per frame. Confirm moves forward through CONFIRM, CONFIRM_ACTION and
     * WAITING. Select backs out: from the first question it exits, and from the second it returns
     * to the first. STATE_WAITING has no case, so keys are ignored until setPaid() moves on.
     */
    public void update() {
        switch (state) {
            case STATE_CONFIRM:
                this.autoScroll();

                if (MainCanvas.isConfirmKeyHeld()) {
                    setState(STATE_CONFIRM_ACTION);
                } else if (MainCanvas.isSelectKeyHeld()) {
                    cancel();
                }
                break;

            case STATE_CONFIRM_ACTION:
                this.autoScroll();

                if (MainCanvas.isConfirmKeyHeld()) {
                    setState(STATE_WAITING);
                    // The state becomes WAITING before the thread starts, so if execute() calls
                    // setPaid() quickly, its answer is not overwritten by this setState().
                    startThread();
                } else if (MainCanvas.isSelectKeyHeld()) {
                    setState(STATE_CONFIRM);
                }
                break;

            case STATE_BACK:
                this.autoScroll();

                if (MainCanvas.isConfirmKeyHeld()) {
                    // The paid path ends by resetting the session through MainCanvas.
                    confirm();
                }
                break;

            case STATE_RETRY:
                this.autoScroll();

                if (MainCanvas.isConfirmKeyHeld()) {
                    // Retry reruns execute() on a fresh thread, the same way as the first attempt.
                    setState(STATE_WAITING);
                    startThread();
                } else if (MainCanvas.isSelectKeyHeld()) {
                    cancel();
                }
                break;
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, so both question states draw left-aligned text. 17 is TOP|HCENTER,
     * which centres the other states' lines on the content area.
     */
    public void paint(Graphics g) {
        GraphicsUtil.clearScreen(g);

        switch (state) {
            case STATE_CONFIRM:
            case STATE_CONFIRM_ACTION:
                this.drawText(g, 20);
                this.drawButton(g, BUTTON_CONFIRM_CHECK, ALIGN_LEFT);
                this.drawButton(g, BUTTON_BACK, ALIGN_RIGHT);
                break;

            case STATE_WAITING:
                this.drawText(g, 17);
                break;

            case STATE_BACK:
                this.drawText(g, 17);
                this.drawButton(g, BUTTON_CONFIRM, ALIGN_LEFT);
                break;

            case STATE_RETRY:
                this.drawText(g, 17);
                this.drawButton(g, BUTTON_RETRY, ALIGN_LEFT);
                this.drawButton(g, BUTTON_CANCEL, ALIGN_RIGHT);
                break;
        }
    }

    /**
     * Places a button label on the bottom row, 2 px from the chosen side; anchor 36 is BOTTOM|LEFT
     * and 40 is BOTTOM|RIGHT. Reversed swaps the sides, e.g. on a 240 px wide screen a left button
     * is drawn right-anchored at x 238. Unknown align or type values draw nothing.
     */
    private void drawButton(Graphics g, byte type, byte align) {
        int x;
        int anchor;

        switch (align) {
            case ALIGN_LEFT:
                if (this.reversed) {
                    x = this.width - 2;
                    anchor = 40;
                } else {
                    x = 2;
                    anchor = 36;
                }

                break;

            case ALIGN_RIGHT:
                if (this.reversed) {
                    x = 2;
                    anchor = 36;
                } else {
                    x = this.width - 2;
                    anchor = 40;
                }

                break;

            default:
                return;
        }

        int y = this.height - 2;

        String label;

        switch (type) {
            case BUTTON_CONFIRM:
                label = "确定";
                break;

            case BUTTON_CANCEL:
                label = "取消";
                break;

            case BUTTON_CONFIRM_ACTION:
                label = "是";
                break;

            case BUTTON_CANCEL_ACTION:
                label = "否";
                break;

            case BUTTON_BACK:
                label = "返回";
                break;

            case BUTTON_RETRY:
                label = "重试";
                break;

            case BUTTON_CONFIRM_CHECK:
                label = "确认";
                break;

            default:
                return;
        }

        g.setColor(0xFFD700);
        g.drawString(label, x, y, anchor);
    }

    /**
     * Insets the content 5 px from the left, right and top. At the bottom it leaves one button row
     * (font height + 2) plus 7 px, since 5 * 3 / 2 is 7 in integers. For 240 x 320 with a 16 px
     * font this gives content (5, 5, 230, 295) and clip rect (0, 4, 240, 296).
     */
    private void layout() {
        Font font = Resources.currentFont();

        int x = 5;
        int y = 5;

        int w = this.width - x * 2;
        int h = this.height - (font.getHeight() + 2) - y * 3 / 2;

        this.contentRect = new Drawable(x, y, w, h);
        this.buttonRect = new Drawable(0, this.contentRect.y - 1, this.width, this.contentRect.height + 1);
    }

    /**
     * Wraps to the content width with no letter gap and recomputes height and scroll start, so
     * each state change also resets any scrolling.
     */
    private void setMessage(String message) {
        Font font = Resources.currentFont();

        this.lines = this.wrapText(message,
                this.contentRect.width, font,
                0);

        this.textHeight = (font.getHeight() + 2) * this.lines.length - 2;
        this.scrollable = initScroll();
    }

    /**
     * Greedily fills each line with characters until the next one would pass maxWidth or a newline
     * is reached. A newline is consumed and ends the line; an overflowing character is kept and
     * starts the next line. For example, 12 px characters in 230 px give 19 per line, since a 20th
     * would make 240.
     */
    private String[] wrapText(String text, int maxWidth, Font font, int letterGap) {
        int width = 0;
        int start = 0;
        int end = 0;

        int unconsumed = 0;

        int numChars = text.length();

        // The initial capacity estimates the line count from the total width, and the vector grows
        // by 4 as needed.
        Vector<String> tokens = new Vector<String>(font.stringWidth(text) / maxWidth, 4);

        while (end < numChars) {
            for (; end < numChars; ++end) {
                char c = text.charAt(end);

                if (c == '\n') {
                    break;
                }

                int charWidth = font.charWidth(c);

                if (width + charWidth > maxWidth) {
                    break;
                }

                width += charWidth + letterGap;
            }

            // At the end of the text there is no stopping character, so unconsumed keeps its last
            // value. Either way end reaches or passes numChars and the loop ends.
            if (end < numChars) {
                char c = text.charAt(end);

                switch (c) {
                    case '\n':
                        unconsumed = 0;
                        break;

                    default:
                        unconsumed = 1;
                        break;
                }
            }

            // Leading or consecutive newlines give empty lines. A trailing newline adds none,
            // because the loop ends once end passes the last character.
            tokens.addElement(end > start ? text.substring(start, end) : "");

            // Steps past the stopping character; the rewind below undoes this when that character
            // overflowed and must begin the next line.
            start = ++end;

            if (unconsumed != 0) {
                start--;
                end--;
                width = 0;
            } else {
                width = 0;
            }
        }

        // An empty message gives zero lines, which makes textHeight -2, so nothing is drawn.
        int count = tokens.size();
        String[] lines = new String[count];

        for (int i = 0; i < count; ++i) {
            lines[i] = tokens.elementAt(i);
        }

        return lines;
    }

    /**
     * Only works while the text is taller than the content area. Down moves the text 4 px down and
     * Up moves it 4 px up, each frame the key is held.
     */
    private void autoScroll() {
        if (this.scrollable) {
            int delta = 0;

            if (MainCanvas.isDownKeyDown()) {
                delta = 4;
            } else if (MainCanvas.isUpKeyDown()) {
                delta = -4;
            }

            if (delta != 0) {
                this.scrollBy(delta, true);
            }
        }
    }

    /**
     * Clips to buttonRect so scrolled lines outside it are hidden, then restores the saved clip.
     * Lines start at contentRect's left edge unless HCENTER is set, in which case x is its centre.
     */
    private void drawText(Graphics g, int align) {
        GraphicsUtil.saveClip(g);
        GraphicsUtil.setClipRect(g, this.buttonRect);

        g.setColor(0xFFD700);

        int x = this.contentRect.x;

        if ((align & Graphics.HCENTER) != 0) {
            x = this.contentRect.getCenterX();
        }

        int y = this.textY;

        drawLines(g, this.lines, x, y, align);

        GraphicsUtil.restoreClip(g);
    }

    /**
     * Text taller than the content starts at its top and may scroll; shorter text is centred
     * vertically on contentRect and stays fixed.
     */
    private boolean initScroll() {
        boolean scrollable = false;

        if (this.textHeight > this.contentRect.height) {
            this.textY = this.contentRect.y;
            scrollable = true;
        } else {
            this.textY = this.contentRect.getCenterY() - this.textHeight / 2;
        }

        return scrollable;
    }

    /**
     * With bound set, moving down stops when the text top reaches the content top, and moving up
     * stops when its bottom reaches the content bottom. For content y 5 and height 295 with 400 px
     * of text, textY stays between 5 + 295 - 400 = -100 and 5.
     */
    private void scrollBy(int direction, boolean bound) {
        this.textY += direction;

        if (bound) {
            if (direction > 0) {
                if (this.textY > this.contentRect.y) {
                    this.textY = this.contentRect.y;
                }
            } else if (direction < 0) {
                if (this.textY + this.textHeight < this.contentRect.y + this.contentRect.height) {
                    this.textY = this.contentRect.y + this.contentRect.height - this.textHeight;
                }
            }
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * execute() runs on a new thread instead of inside update(), so frames keep being updated and
     * painted while it runs.
     */
    private void startThread() {
        new Thread(this).start();
    }

    public void run() {
        execute();
    }

    protected abstract void execute();

    private void confirm() {
        MainCanvas.getInstance().resetSession();
    }

    private void cancel() {
        MainCanvas.getInstance().saveAndExit();
    }

    /**
     * Values start at 1, so the field's initial 0 matches none of them.
     */
    private static final byte STATE_CONFIRM = 1;
    private static final byte STATE_CONFIRM_ACTION = 2;
    private static final byte STATE_WAITING = 3;
    private static final byte STATE_BACK = 4;
    private static final byte STATE_RETRY = 5;

    private static final byte BUTTON_CONFIRM = 1;
    private static final byte BUTTON_CANCEL = 2;
    private static final byte BUTTON_CONFIRM_ACTION = 3;
    private static final byte BUTTON_CANCEL_ACTION = 4;
    private static final byte BUTTON_BACK = 5;
    private static final byte BUTTON_RETRY = 6;
    private static final byte BUTTON_CONFIRM_CHECK = 7;

    private static final byte ALIGN_LEFT = 1;
    private static final byte ALIGN_RIGHT = 2;

    private void drawLines(Graphics g, String[] lines, int x, int y, int align) {
        // Advances by the graphics font height plus 2 px per line, the same spacing textHeight
        // assumes.
        drawLinesAligned(g, lines, x, y, align, g.getFont().getHeight(), 2);
    }

    /**
     * Maps align to one horizontal and one vertical anchor. BOTTOM is turned into TOP after moving
     * y up by the block's full height, so the last line ends at the given y. Null lines are
     * skipped without taking space.
     */
    private void drawLinesAligned(Graphics g, String[] lines, int x, int y, int align, int lineHeight, int lineSpacing) {
        int i = 0;
        int len = lines.length;

        int ax = Graphics.LEFT;
        int ay = Graphics.TOP;

        if ((align & Graphics.LEFT) != 0) {
            ax = Graphics.LEFT;
        } else if ((align & Graphics.HCENTER) != 0) {
            ax = Graphics.HCENTER;
        } else if ((align & Graphics.RIGHT) != 0) {
            ax = Graphics.RIGHT;
        }
        if ((align & Graphics.TOP) != 0) {
            ay = Graphics.TOP;
        } else if ((align & Graphics.BOTTOM) != 0) {
            ay = Graphics.TOP;
            y -= totalHeight(lineHeight, lineSpacing, len);
        }

        int anchor = ay | ax;

        // align is reused from here on as the per-line advance.
        align = lineHeight + lineSpacing;

        for (i = 0; i < len; ++i) {
            if (lines[i] == null) {
                continue;
            }

            g.drawString(lines[i], x, y, anchor);
            y += align;
        }
    }

    /**
     * Height of a block of lines with no spacing after the last, e.g. (16 + 2) * 3 - 2 = 52.
     */
    private static int totalHeight(int lineHeight, int lineSpacing, int lines) {
        return (lineHeight + lineSpacing) * lines - lineSpacing;
    }
}
