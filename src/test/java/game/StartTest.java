/*
 * Checks that starting through the phone's canvas records the expected title states, leaves title
 * volume above zero and sets up the game menu's slot and window.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleSoundPromptAndLoadingReachTheMainMenu() throws Exception {
        MainCanvas canvas = Phone.canvas();
        // The expected text is compared whole, so any extra, missing or reordered state or
        // separator fails the test.
        assertEquals(",32,4,5", Phone.titleStates.toString());
        assertTrue("left soft on the prompt turns the sound on", Phone.titleVolume > 0);
        assertTrue(canvas.gameMenuSlot != null && canvas.gameMenuWindow != null);
    }
}
