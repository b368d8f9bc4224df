/*
 * Drives the main menu as a player would: moving the selection, opening options, help, about, the
 * exit dialog, more games and the save prompts, then reading the screen state, the sliding panel
 * state and the stored settings. The helpers chain together: fresh returns to the menu through the
 * loading screen so the selection starts at entry 0, walk moves right to an entry, and panel runs
 * frames until OptionMenu reaches a given state. Tests that change SaveData keep the old values
 * and put them back in finally, since every test shares one canvas and the same statics.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.core.Drawable;
import engine.text.TextBlock;
import game.intro.ExitDialog;
import game.widget.CircularWindow;
import game.widget.WidgetSlot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The main menu and its screens, as a player reaches them. In the info state the entries are
 * new game, continue, more games, options, help, about, exit (indexes 0..6).
 */
public class MenuTest {
    private static final int LEFT_SOFT = Phone.LEFT_SOFT;
    private static final int RIGHT_SOFT = Phone.RIGHT_SOFT;
    private static final int NUM5 = Canvas.KEY_NUM5;

    private static int key(int gameAction) throws Exception {
        // Turns a game action into the canvas's own key code, so the directions are pressed the
        // way the device maps them.
        return Phone.canvas().getKeyCode(gameAction);
    }

    private static int state() throws Exception {
        return Phone.canvas().getScreenState();
    }

    /** From the main menu, through loading again so the selection starts at entry 0. */
    private static void fresh() throws Exception {
        Phone.menu();
        Phone.canvas().returnToMenu();
        // Passes once Phone.until reports the menu state 5 reached within 40 frames, that is, once
        // loading has finished.
        assertTrue(Phone.until(5, 40));
    }

    /** A fresh menu with entry index selected by walking right. */
    private static void walk(int index) throws Exception {
        fresh();
        for (int i = 0; i < index; i++) {
            Phone.press(key(Canvas.RIGHT));
        }
    }

    /** Runs frames until the sliding panel reaches the state. */
    private static void panel(int s) throws Exception {
        // Gives up after 20 frames. The assertion that follows then reports the state the panel
        // was left in.
        for (int i = 0; i < 20 && OptionMenu.getInstance().getState() != s; i++) {
            Phone.frame();
        }
        assertEquals(s, OptionMenu.getInstance().getState());
    }

    /** Opens the options (entry 3) with the given stored volume, panel slid open. */
    private static void openOptions(int level) throws Exception {
        walk(3);
        // The level is set after walking but before the entry is taken, so the options screen
        // reads it as it opens.
        SaveData.optionLevel = (byte) level;
        Phone.press(LEFT_SOFT);
        assertEquals(9, state());
        // Right after the press the panel is still sliding up (state 2). It only takes keys once
        // panel(1) sees state 1.
        assertEquals("the panel slides in", 2, OptionMenu.getInstance().getState());
        panel(1);
    }

    @Test
    public void arrowsWalkTheMainMenuRoundAndLeftSoftTakesTheEntry() throws Exception {
        Phone.menu();
        fresh();
        Phone.press(key(Canvas.LEFT));
        Phone.press(LEFT_SOFT);
        // Entry 0 moved left wraps to entry 6, exit, and taking it shows screen 33.
        assertEquals("left from the first entry wraps to exit", 33, state());

        fresh();
        Phone.press(key(Canvas.LEFT));
        for (int i = 0; i < 4; i++) {
            Phone.press(key(Canvas.RIGHT));
        }
        Phone.press(LEFT_SOFT);
        // From exit (6) four right presses pass 0, 1 and 2 and land on 3, options, which leads to
        // screen 9.
        assertEquals("right from exit wraps to new game, then on to options", 9, state());

        CircularWindow window = new CircularWindow(6, 3);
        window.retreat(6);
        // Going back 6 places in a window made with 6 returns to index 0, and the window then ends
        // at 2.
        assertEquals("a whole round back comes to the same entry", 0, window.getIndex());
        assertEquals(2, window.getEnd());
        WidgetSlot slot = new WidgetSlot(new Drawable(10, 0, 100, 177), 6, 20, 24);
        // The x comes out at the area's centre: 10 + 100 / 2 = 60.
        assertEquals("the rows stand at the centre of their area", 60, slot.getX());
    }

    @Test
    public void optionsEditBothRowsStoreOnRightSoftAndSlideBackToTheMenu() throws Exception {
        Phone.menu();
        byte level = SaveData.optionLevel;
        boolean vibration = SaveData.vibrationOn;
        try {
            // A stored level of 100 is the top volume step, 5, so one press right wraps it to 0.
            openOptions(100);
            // Whichever row the cursor starts on, each row is changed once.
            Phone.press(key(Canvas.DOWN));
            Phone.press(key(Canvas.RIGHT));
            Phone.press(key(Canvas.UP));
            Phone.press(key(Canvas.RIGHT));
            // Right soft stores both rows and starts the panel sliding down (state 3). Only after
            // that slide ends does the menu return, with the panel at state 0.
            Phone.press(RIGHT_SOFT);
            assertEquals("volume 5 -> 0 wraps", 0, SaveData.optionLevel);
            assertEquals(!vibration, SaveData.vibrationOn);
            assertEquals(3, OptionMenu.getInstance().getState());
            assertTrue(Phone.until(5, 20));
            assertEquals(0, OptionMenu.getInstance().getState());
        } finally {
            SaveData.optionLevel = level;
            SaveData.vibrationOn = vibration;
        }
    }

    @Test
    public void volumeIsKeptInTwentyPercentStepsAndWrapsLeft() throws Exception {
        Phone.menu();
        byte level = SaveData.optionLevel;
        boolean vibration = SaveData.vibrationOn;
        try {
            openOptions(50);
            Phone.press(RIGHT_SOFT);
            // The level becomes an index by integer division, 50 / 20 = 2, and is written back as
            // 2 * 20 = 40.
            assertEquals("50 is index 2, stored back as 40", 40, SaveData.optionLevel);

            openOptions(0);
            Phone.press(key(Canvas.DOWN));
            Phone.press(key(Canvas.LEFT));
            Phone.press(key(Canvas.UP));
            // Left from step 0 wraps to step 5. The other row is changed too, and finally puts its
            // value back.
            Phone.press(key(Canvas.LEFT));
            Phone.press(RIGHT_SOFT);
            assertEquals("volume 0 -> 5 wraps", 100, SaveData.optionLevel);
        } finally {
            SaveData.optionLevel = level;
            SaveData.vibrationOn = vibration;
        }
    }

    @Test
    public void quittingSavesTheOptionsForTheNextStart() throws Exception {
        Phone.menu();
        byte level = SaveData.optionLevel;
        boolean vibration = SaveData.vibrationOn;
        try {
            SaveData.optionLevel = 20;
            SaveData.vibrationOn = false;
            // The canvas writes the options to storage, then the statics are overwritten so that
            // loadOptions can only pass by reading the stored record.
            Phone.canvas().saveOptions();
            SaveData.optionLevel = 80;
            SaveData.vibrationOn = true;
            SaveData.loadOptions();
            assertEquals(20, SaveData.optionLevel);
            assertEquals(false, SaveData.vibrationOn);
        } finally {
            SaveData.optionLevel = level;
            SaveData.vibrationOn = vibration;
            // Writes the original values back to storage as well, so the next start of the game is
            // not left with 20 and off.
            SaveData.saveOptions();
        }
    }

    @Test
    public void helpTurnsItsSevenPagesWithoutPassingTheEndsAndClosesOnRightSoft() throws Exception {
        Phone.menu();
        walk(4);
        Phone.press(LEFT_SOFT);
        assertEquals(10, state());
        panel(1);
        MainCanvas canvas = Phone.canvas();
        TextBlock page = canvas.scroller.getBlock();
        Phone.press(key(Canvas.LEFT));
        // Left on the first page keeps the very same block, so no page is built before it.
        assertSame("no page before the first", page, canvas.scroller.getBlock());
        int[] turns = { key(Canvas.RIGHT), key(Canvas.LEFT) };
        for (int t = 0; t < 2; t++) {
            // Six turns to the right reach the seventh page, and six to the left come back to the
            // first. Each turn has to swap the scroller's block.
            for (int i = 1; i < GameConfig.helpTexts.length; i++) {
                Phone.press(turns[t]);
                assertNotSame("page turn " + i, page, canvas.scroller.getBlock());
                page = canvas.scroller.getBlock();
            }
            // One more press at either end has to leave the block unchanged.
            Phone.press(turns[t]);
            assertSame("no page past the end", page, canvas.scroller.getBlock());
        }
        assertEquals(7, GameConfig.helpTexts.length);
        Phone.press(RIGHT_SOFT);
        assertEquals(3, OptionMenu.getInstance().getState());
        assertTrue(Phone.until(5, 20));
    }

    @Test
    public void aboutClosesOnRightSoft() throws Exception {
        Phone.menu();
        walk(5);
        Phone.press(LEFT_SOFT);
        assertEquals(11, state());
        panel(1);
        Phone.press(RIGHT_SOFT);
        assertEquals(3, OptionMenu.getInstance().getState());
        assertTrue(Phone.until(5, 20));
    }

    private static byte dialogState() throws Exception {
        // The exit dialog keeps its state private, so reflection reads the byte straight from the
        // canvas's dialog.
        Field f = ExitDialog.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getByte(Phone.canvas().exitDialog);
    }

    /** Stops at the "more games" screen: its keys quit the MIDlet that all tests share. */
    @Test
    public void exitConfirmationGoesBackOnFireOrMovesOnToMoreGames() throws Exception {
        Phone.menu();
        int[] back = { key(Canvas.FIRE), NUM5, LEFT_SOFT };
        for (int i = 0; i < back.length; i++) {
            walk(6);
            Phone.press(LEFT_SOFT);
            assertEquals(33, state());
            assertEquals("exit confirmation", 6, dialogState());
            if (i == 0) {
                // Its question stands centred in the area above the 32 px bottom margin.
                Phone.canvas().exitDialog.paint(Phone.screen());
                // Phone.lit gives the lit area as a box, whose entries 1 and 3 are its top and
                // bottom rows. top + bottom near 288 puts the text's middle within 6 rows of row
                // 144, half of 288.
                int[] box = Phone.lit(288);
                int top = box[1];
                int bottom = box[3];
                assertTrue("question at rows " + top + ".." + bottom, bottom >= 0 && Math.abs(top + bottom - 288) < 12);
            }
            Phone.press(back[i]);
            assertEquals("key " + back[i] + " goes back", 5, state());
        }
        walk(6);
        Phone.press(LEFT_SOFT);
        // Right soft does not close the dialog: it moves it on to state 7 while the screen stays
        // at 33.
        Phone.press(RIGHT_SOFT);
        assertEquals(33, state());
        assertEquals("more games, then quit", 7, dialogState());
        Phone.press(NUM5);
        assertEquals(33, state());
    }

    @Test
    public void moreGamesPromoGoesBackOnRightSoft() throws Exception {
        Phone.menu();
        walk(2);
        Phone.press(LEFT_SOFT);
        assertEquals(33, state());
        Phone.press(NUM5);
        // NUM5 does nothing here, while on the exit confirmation it goes back to the menu.
        assertEquals("5 answers only the exit confirmation", 33, state());
        Phone.press(RIGHT_SOFT);
        assertEquals(5, state());
    }

    @Test
    public void newGameOverASaveAsksFirstAndRightSoftCancels() throws Exception {
        Phone.menu();
        boolean had = SaveData.getInstance().hasRecord();
        try {
            walk(0);
            // The save flag is forced on so that new game asks before starting. The old flag is
            // put back in finally.
            SaveData.getInstance().setHasRecord(true);
            Phone.press(LEFT_SOFT);
            assertEquals(23, state());
            Phone.press(RIGHT_SOFT);
            assertEquals(5, state());
        } finally {
            SaveData.getInstance().setHasRecord(had);
        }
    }

    @Test
    public void continueWithoutASaveIsANoticeThatOnlyLeftSoftCloses() throws Exception {
        Phone.menu();
        boolean had = SaveData.getInstance().hasRecord();
        try {
            walk(1);
            SaveData.getInstance().setHasRecord(false);
            Phone.press(LEFT_SOFT);
            assertEquals(23, state());
            Phone.press(RIGHT_SOFT);
            // Right soft leaves the notice open. Only left soft closes it.
            assertEquals("the notice has no cancel", 23, state());
            Phone.press(LEFT_SOFT);
            assertEquals(5, state());
        } finally {
            SaveData.getInstance().setHasRecord(had);
        }
    }

    @Test
    public void hiddenCanvasPausesUntilRightSoft() throws Exception {
        Phone.menu();
        walk(5);
        Method hide = MainCanvas.class.getDeclaredMethod("hideNotify", new Class[0]);
        hide.setAccessible(true);
        // Calls the canvas's private hideNotify the way the platform does when the screen is
        // hidden, which pauses the game.
        hide.invoke(Phone.canvas(), new Object[0]);
        Phone.press(key(Canvas.LEFT));
        Phone.press(LEFT_SOFT);
        assertEquals("keys are ignored while paused", 5, state());
        Phone.press(RIGHT_SOFT);
        Phone.press(LEFT_SOFT);
        // Screen 11 (about) opens, so the left press made during the pause did not move the
        // selection off entry 5.
        assertEquals("about, as selected before the pause", 11, state());
    }
}
