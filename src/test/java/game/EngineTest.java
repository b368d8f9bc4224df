/*
 * Exercises the engine pieces the game's screens are built on: markup and word wrapping in text
 * blocks, the scroller, key flags, sprite animations and stored records. Text checks build a
 * wrapper with helpWrapper, paint the result into a 120 by 40 image with paint, and read that
 * image back through right and count. Key and animation checks run on the shared canvas from
 * Phone. Every test that enters the menu first calls Phone.menu, so each one starts from the same
 * screen whatever ran before it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.ChoiceButton;
import engine.core.Drawable;
import engine.core.Frame;
import engine.core.Layout;
import engine.core.ResourceFile;
import engine.core.ResourceLoader;
import engine.core.Resources;
import engine.input.FlagKeys;
import engine.text.Icon;
import engine.text.Scroller;
import engine.text.TextBlock;
import engine.text.TextList;
import engine.text.TextPainter;
import engine.text.TextWrapper;
import game.widget.ProgressAnimator;
import game.widget.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine rules the game's screens rest on, driven as the game drives them. */
public class EngineTest {
    /** Colours of the help text styles y5, y9 (MainCanvas.createSprites). */
    private static final int Y5 = 7143534, Y9 = 1388445;
    /**
     * Size of the offscreen image that paint draws into; right and count index its pixel array as
     * row * W + column.
     */
    private static final int W = 120, H = 40;

    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.canvas();
    }

    /** The help text wrapper as createSprites builds it: styles y1..y9, icons with their buttons. */
    private static TextWrapper helpWrapper() {
        TextList list = new TextList();
        String[] names = { "hp", "dahp", "attackUp" };
        Icon[] icons = new Icon[names.length];
        list.buttons = new ChoiceButton[names.length];
        // Each icon takes frame part 0,0 of its button, so an icon is as wide as that frame; the
        // width checks in the markup test rest on this.
        for (int i = 0; i < names.length; i++) {
            list.buttons[i] = new ChoiceButton(Flow.itemImages[i], Flow.itemFrames[i]);
            icons[i] = new Icon(names[i], i, list.buttons[i].frames.part(0, 0));
        }
        list.addStyles(MainCanvas.createTextItems(new String[] { "y1", "y2", "y3", "y4", "y5", "y6",
                "y7", "y8", "y9" }, new int[] { 4465932, 1536917, 554299, 7801211, Y5, 7216128,
                7216128, 31566, Y9 }, (byte) 0));
        list.addIcons(icons);
        return new TextWrapper(list, Resources.currentFont(), 0, 2);
    }

    private static int lines(TextBlock b) {
        // Turns a block's pixel height into a row count, with rows assumed 2 px apart. With a font
        // height of 14, three rows are 14 * 3 + 2 * 2 = 46 high, and (46 + 2) / 16 = 3.
        return (b.getMetrics().height + 2) / (Resources.currentFont().getHeight() + 2);
    }

    /** The block painted at 0,0 (top left) on white in black, as ARGB pixels. */
    private static int[] paint(TextBlock b) {
        Image img = Image.createImage(W, H);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, W, H);
        TextPainter p = new TextPainter();
        p.setBlock(b);
        p.layout();
        // The block is laid out before it is painted, so the wrapped rows are in place when paint
        // draws them.
        p.paint(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] px = new int[W * H];
        img.getRGB(px, 0, W, 0, 0, W, H);
        return px;
    }

    /** Rightmost painted column in rows top..bottom-1, -1 if none. */
    private static int right(int[] px, int top, int bottom) {
        int r = -1;
        for (int i = top * W; i < bottom * W; i++) {
            // The mask drops the alpha byte that getRGB returns, so only the colour is compared
            // with white.
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                r = Math.max(r, i % W);
            }
        }
        return r;
    }

    /** Pixels of exactly color in columns x0..x1-1. */
    private static int count(int[] px, int color, int x0, int x1) {
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // This scans every row, so the count is the total over columns x0 to x1-1. A colour of
            // 0 counts black pixels, which is the colour text takes before any code has set one.
            n += (px[i] & 0xFFFFFF) == color && i % W >= x0 && i % W < x1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void markupCodesSwitchColourTakeNoRoomAndIconsTakeTheirWidth() {
        TextWrapper w = helpWrapper();
        // "\y52" is the code y5 then a visible 2 (longest registered name, not the longest run).
        int[] px = paint(w.wrap("\\y52\\y91", 200));
        assertTrue("2 in y5", count(px, Y5, 0, 8) > 0);
        assertTrue("1 in y9", count(px, Y9, 8, 16) > 0);
        // Any black pixel would mean a character was drawn in the default colour ahead of the y5
        // code.
        assertEquals("no char drawn before a code set the colour", 0, count(px, 0, 0, W));
        assertTrue("codes are not drawn as text", right(px, 0, H) < 16);
        // attackUp (8 letters) is 12 px wide, y8/y1 nothing, "2" 8 px.
        assertEquals(1, lines(w.wrap("\\y8\\attackUp\\y12", 20)));
        // The codes take no width, so the icon plus "2" is exactly 20 px. A width of 19 pushes the
        // "2" onto a second row.
        assertEquals(2, lines(w.wrap("\\y8\\attackUp\\y12", 19)));
        // Without a list a backslash is plain text.
        TextWrapper plain = new TextWrapper(null, Resources.currentFont(), 0, 2);
        // Drawn as three plain characters, "\y1" reaches at least column 10, well past what a
        // single glyph would cover.
        assertTrue(right(paint(plain.wrap("\\y1", 200)), 0, H) >= 10);
    }

    @Test
    public void wrappingKeepsWordsWholeInsideTheWidthAndBreaksAtNewlines() {
        TextWrapper w = helpWrapper();
        // a, b, c, d are 8 px and a space 4: "ab c" would fit 28, but "cd" moves down whole.
        TextBlock b = w.wrap("\\y9ab cd", 28);
        int[] px = paint(b);
        assertEquals(2, lines(b));
        // Rows 0 to 15 belong to the first line. A rightmost column below 16 means only the two 8
        // px letters a and b were drawn there.
        assertTrue("line 1 holds ab only", right(px, 0, 16) < 16);
        assertTrue("line 2 holds cd", right(px, 17, 32) >= 8 && right(px, 17, 32) < 16);
        // Y9 shows up in columns 0 to 15 and no black pixel appears anywhere, so cd on the second
        // line is still coloured by the code set on the first line.
        assertTrue("the colour goes on into the next line", count(px, Y9, 0, 16) > 0
                && count(px, 0, 0, W) == 0);
        // CJK chars (12 px) break anywhere, even right after a leading code: 3 + 2.
        assertEquals(2, lines(w.wrap("\\y1本游戏讲述", 40)));
        // An explicit newline splits the text even though the width of 200 has room for both
        // words.
        assertEquals(2, lines(w.wrap("ab\ncd", 200)));
    }

    @Test
    public void scrollerStartsAtTheTopFinishesPastItAndRestartsBelow() {
        TextBlock b = canvas.shopWrapper.wrap("ab\ncd", 200);
        int height = b.getMetrics().height;
        Scroller s = new Scroller();
        s.setArea(new Drawable(0, 40, 240, 100));
        s.setBlock(b);
        // After reset the block's top stands at the area's top, which is 40.
        s.reset();
        assertEquals(40, s.getOffsetY());
        // This moves the block up by height - 1, which leaves the bottom pixel row of the last
        // line at y 41, still inside the area.
        s.scroll(1 - height);
        assertFalse("last row still in the area", s.isFinished());
        s.scroll(-1);
        assertTrue(s.isFinished());
        s.restart();
        // Restart puts the block just below the area, at 40 + 100 = 140.
        assertEquals(140, s.getOffsetY());
        assertFalse(s.isFinished());
        s.scroll(4);
        assertEquals("never lower than just below the area", 140, s.getOffsetY());
    }

    @Test
    public void keysArePressedForOneFrameHeldWhileDownAndMapToTheirMasks() throws Exception {
        Phone.menu();
        // The loop at the end of this test presses soft keys that would otherwise open other
        // screens from the menu.
        canvas.returnToMenu(); // the loading screen reads no keys
        Phone.down('5');
        Phone.up('5');
        Phone.frame();
        // The key went down and came back up between two frames, yet the frame still reports it as
        // pressed once.
        assertTrue("a press released before the frame still counts", Resources.input.wasPressed(FlagKeys.FIRE));
        assertFalse(Resources.input.isDown(FlagKeys.FIRE));
        Phone.frame();
        assertFalse(Resources.input.wasPressed(FlagKeys.FIRE));
        Phone.down('5');
        Phone.frame();
        Phone.frame();
        assertFalse("only the first frame of a hold", Resources.input.wasPressed(FlagKeys.FIRE));
        assertTrue(Resources.input.isDown(FlagKeys.FIRE));
        Phone.up('5');
        // isDown follows the release at once, with no frame run in between.
        assertFalse(Resources.input.isDown(FlagKeys.FIRE));
        int dirs = FlagKeys.UP | FlagKeys.DOWN | FlagKeys.LEFT | FlagKeys.RIGHT | FlagKeys.FIRE;
        // Each row holds a key code, every flag bit that key must set, and bits it must not set.
        // The numeric keys must set none of the other four directions or FIRE.
        int[][] map = { { -6, FlagKeys.FIRE | FlagKeys.LEFT_SOFT, FlagKeys.BACK | FlagKeys.RIGHT_SOFT },
                { -7, FlagKeys.BACK | FlagKeys.RIGHT_SOFT, FlagKeys.FIRE | FlagKeys.LEFT_SOFT },
                { '5', FlagKeys.FIRE | FlagKeys.NUM5, FlagKeys.BACK | FlagKeys.LEFT_SOFT },
                { '2', FlagKeys.UP | FlagKeys.NUM2, dirs & ~FlagKeys.UP },
                { '4', FlagKeys.LEFT | FlagKeys.NUM4, dirs & ~FlagKeys.LEFT },
                { '6', FlagKeys.RIGHT | FlagKeys.NUM6, dirs & ~FlagKeys.RIGHT },
                { '8', FlagKeys.DOWN | FlagKeys.NUM8, dirs & ~FlagKeys.DOWN } };
        for (int k = 0; k < map.length; k++) {
            Phone.press(map[k][0]);
            // Walks all 32 bits: after 1 << 31 one more shift makes the value 0, which ends the
            // loop.
            for (int bit = 1; bit != 0; bit <<= 1) {
                if ((map[k][1] & bit) != 0) {
                    assertTrue(map[k][0] + " sets " + bit, Resources.input.wasPressed(bit));
                }
            }
            assertFalse(map[k][0] + " sets no other", Resources.input.wasPressed(map[k][2]));
        }
        // All seven presses landed on the screen in state 4, which this message names the loading
        // screen, so none of them took the game to another screen.
        assertEquals("keys fell on the loading screen", 4, canvas.getScreenState());
        Phone.menu();
    }

    @Test
    public void playOnceAnimationEndsAfterItsLastFrameLoopingNever() {
        ResourceFile[] gf = new ResourceLoader("/r0", false).loadAll(new String[] { "gf.png", "gf.sprite" });
        ChoiceButton once = new ChoiceButton(gf[0].toImage(), new Frame(gf[1]));
        once.setAnimation(0); // 32 steps, frames 0,0,1,1 .. 15,15
        for (int i = 0; i < 31; i++) {
            // Thirty-one steps from step 0 end on step 31, the second showing of frame 15.
            once.nextFrame();
        }
        assertEquals(15, once.getFrame());
        assertFalse("last frame shown, not yet passed", once.isSequenceDone());
        once.nextFrame();
        // The sequence counts as done only on the step after its last frame, and the frame stays
        // at 15.
        assertTrue(once.isSequenceDone());
        assertEquals(15, once.getFrame());
        // Setting the same animation again clears the done flag and goes back to frame 0.
        once.setAnimation(0);
        assertFalse(once.isSequenceDone());
        assertEquals(0, once.getFrame());

        ResourceFile[] arrow = new ResourceLoader("/r1", false).loadAll(new String[] { "smallArrow.png",
                "smallArrow.sprite" });
        ChoiceButton loop = new ChoiceButton(arrow[0].toImage(), new Frame(arrow[1]));
        loop.setAnimation(0); // loops 0,0,0,1,1,1
        for (int i = 0; i < 6; i++) {
            assertFalse(loop.isSequenceDone());
            // Six steps cover 0,0,0,1,1,1 once and wrap back to the start. A looping sequence
            // never reports done, before or after the wrap.
            loop.nextFrame();
        }
        assertEquals("wrapped to the start", 0, loop.getFrame());
        assertFalse(loop.isSequenceDone());

        ProgressAnimator falling = new ProgressAnimator();
        new TextRenderer(falling).setText("", Resources.currentFont());
        falling.start();
        for (int i = 0; i < 20; i++) {
            falling.tick();
        }
        // Twenty ticks are enough for an empty text to pass through every phase and stop running.
        assertFalse("an empty text reveals, pauses and falls with no character", falling.isRunning());
    }

    @Test
    public void recordIsNullUntilWrittenAndReplacedOnRewrite() throws Exception {
        String name = "engineTestRecord";
        try {
            // Before any write the record reads as null, not as an empty array.
            assertNull(Layout.readRecord(name));
            Layout.writeRecord(name, new byte[] { 1, 2, 3 });
            assertArrayEquals(new byte[] { 1, 2, 3 }, Layout.readRecord(name));
            Layout.writeRecord(name, new byte[] { 9 });
            assertArrayEquals(new byte[] { 9 }, Layout.readRecord(name));
        } finally {
            // The store is deleted even when an assertion fails, so the next run starts again with
            // no record.
            RecordStore.deleteRecordStore(name);
        }
    }
}
