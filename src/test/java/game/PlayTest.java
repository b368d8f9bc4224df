/*
 * Drives the shared headless MIDlet from Phone through whole play sessions, pressing keys and
 * stepping frames as a player would. After each step it checks the screen state, the stage, the
 * player's numbers and the stored records. Tests reach play through walk and newGame, which go via
 * the main menu, and skip ahead with killAll, clearAndGoOn and Phone.until. All tests share one
 * canvas and one record store, so keep snapshots five stores, the hasRecord flag and Flow.random
 * before each test, and putBack writes them back and reloads them afterwards; tests may therefore
 * wipe or write records freely.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.Layout;
import engine.core.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The game (state 8) as a player plays it: new game, moves and strikes, clear, death, continue,
 * the in-game menu, the pause; then the rules they rest on. Every test starts at the main menu
 * and the stored records are put back after it.
 */
public class PlayTest {
    private static final int LEFT_SOFT = Phone.LEFT_SOFT;
    private static final int RIGHT_SOFT = Phone.RIGHT_SOFT;
    /**
     * The stores a test may change; keep and putBack walk this array by index, so kept[i] belongs
     * to STORES[i].
     */
    private static final String[] STORES = { "hasRecord", "lastStageRecord", "levelOver", "gameRecord", "levelOpen" };

    /**
     * A null entry means readRecord found no store, and putBack then deletes that store instead of
     * writing it.
     */
    private final byte[][] kept = new byte[STORES.length][];
    /**
     * The in-memory hasRecord flag, which tests change through setHasRecord without touching the
     * stores.
     */
    private boolean had;
    /**
     * Flow.random as found, since the drop test swaps in a Random with a fixed roll.
     */
    private Random random;

    @Before
    public void keep() throws Exception {
        // Phone.menu also starts the emulator on first use, so the snapshot is taken from a
        // running game at the main menu.
        Phone.menu();
        for (int i = 0; i < STORES.length; i++) {
            kept[i] = Layout.readRecord(STORES[i]);
        }
        had = SaveData.getInstance().hasRecord();
        random = Flow.random;
    }

    @After
    public void putBack() throws Exception {
        for (int i = 0; i < STORES.length; i++) {
            if (kept[i] != null) {
                Layout.writeRecord(STORES[i], kept[i]);
            } else {
                try {
                    // Deleting a store that is still absent throws, and that is ignored here.
                    RecordStore.deleteRecordStore(STORES[i]);
                } catch (Exception e) {
                }
            }
        }
        SaveData d = SaveData.getInstance();
        // Writing the stores alone leaves SaveData's arrays as the test left them; initArrays and
        // the load calls read them back from the stores, and setHasRecord(had) restores a flag a
        // test may have set only in memory.
        SaveData.initArrays();
        d.loadLevelOpen();
        d.loadLevelOver();
        d.loadGameRecord();
        d.loadLastStage();
        d.setHasRecord(had);
        Flow.random = random;
    }

    private static int state() throws Exception {
        return Phone.canvas().getScreenState();
    }

    private static String stage() {
        // The stage as "stage-level", for example "4-1" for stage 4 level 1, to compare with
        // string literals.
        return Flow.getInstance().currentStage + "-" + Flow.getInstance().currentLevel;
    }

    /** A fresh main menu (through loading) with entry i selected. */
    private static void walk(int i) throws Exception {
        // returnToMenu goes through the loading screen, and until gives up after 40 frames; each
        // RIGHT game-action press then moves one entry, so walk(1) selects the second entry.
        Phone.canvas().returnToMenu();
        assertTrue(Phone.until(5, 40));
        for (; i > 0; i--) {
            Phone.press(Phone.canvas().getKeyCode(Canvas.RIGHT));
        }
    }

    private static void toPlay() throws Exception {
        // A new stage first shows a start banner, so up to 40 frames run until isInPlay, and the
        // assert fails the test if play never starts.
        for (int i = 0; i < 40 && !Flow.getInstance().isInPlay(); i++) {
            Phone.frame();
        }
        assertTrue(Flow.getInstance().isInPlay());
    }

    /** New game (entry 0) with no save, run past its banner. */
    private static Character newGame() throws Exception {
        // Clearing the flag makes entry 0 start at once instead of opening the wipe confirm (state
        // 23) that appears when a record exists.
        SaveData.getInstance().setHasRecord(false);
        walk(0);
        Phone.press(LEFT_SOFT);
        toPlay();
        return Flow.getInstance().player;
    }

    /** Every enemy down, so the next frame clears the level. */
    private static void killAll() {
        Actor[] a = Flow.getInstance().actors;
        // Index 0 is left alone; these tests treat only the entries from 1 on as enemies.
        for (int i = 1; i < a.length; i++) {
            a[i].hp = 0;
        }
    }

    /** Clears the level, waits for the save slots and takes their back key (openNextLevel). */
    private static void clearAndGoOn() throws Exception {
        killAll();
        // A clear opens the save slots (state 16) within 60 frames; their right soft key is the
        // back key and goes on to the next level without saving.
        assertTrue(Phone.until(16, 60));
        Phone.press(RIGHT_SOFT);
    }

    private static void panelOpen() throws Exception {
        // Waits at most 20 frames for OptionMenu state 1; if it never comes the loop just ends and
        // the caller's asserts catch it.
        for (int i = 0; i < 20 && OptionMenu.getInstance().getState() != 1; i++) {
            Phone.frame();
        }
    }

    @Test
    public void newGameWithoutASaveStarts4_1WithABannerThenPlay() throws Exception {
        SaveData.getInstance().setHasRecord(false);
        walk(0);
        Phone.press(LEFT_SOFT);
        assertEquals(8, state());
        assertEquals("4-1", stage());
        assertFalse("the start banner shows first", Flow.getInstance().isInPlay());
        toPlay();
        // Once play begins, the player has exactly the start health Flow gives for 4-1.
        assertEquals(Flow.getInstance().startHealth(4, 1), Flow.getInstance().player.getHp());
    }

    @Test
    public void newGameOverASaveWipesTheRecordsOnLeftSoftThenStarts4_1() throws Exception {
        SaveData d = SaveData.getInstance();
        newGame();
        // Clearing a level stores a record, so the next new game meets the wipe confirm.
        killAll();
        assertTrue(Phone.until(16, 60));
        walk(0);
        Phone.press(LEFT_SOFT);
        assertEquals(23, state());
        // The second left soft is the confirm's yes.
        Phone.press(LEFT_SOFT);
        assertEquals(8, state());
        assertEquals("4-1", stage());
        // loadHasRecord rereads the stored flag, so the check is on the store and not only on
        // memory.
        d.loadHasRecord();
        assertFalse(d.hasRecord());
        assertNull("stage reached wiped", Layout.readRecord("lastStageRecord"));
        assertFalse("level records wiped", d.getLevelRecord(4, 1).isValid());
    }

    @Test
    public void helpKeysWalkDashJumpAndStrikeAndTheViewFollowsHer() throws Exception {
        Character p = newGame();
        int x = p.x;
        Phone.down(Canvas.KEY_NUM6);
        Phone.frames(5);
        Phone.up(Canvas.KEY_NUM6);
        // The walk speed per frame, averaged over the five held frames.
        int walk = (p.x - x) / 5;
        assertTrue("6 held walks right", walk > 0);
        Phone.frames(10);
        Phone.press(Canvas.KEY_NUM6);
        x = p.x;
        Phone.press(Canvas.KEY_NUM6);
        // Two taps of 6 in a row must move her further than one walking frame does, which is the
        // dash.
        assertTrue("6+6 dashes", p.x - x > walk);
        Phone.frames(10);
        Phone.press(Canvas.KEY_NUM2);
        assertTrue("2 leaves the ground", p.y > 0);
        // Up to 30 frames are allowed for the jump to land, y being 0 on the ground.
        for (int i = 0; i < 30 && p.y > 0; i++) {
            Phone.frame();
        }
        assertEquals("and comes back", 0, p.y);
        assertTrue(p.x > Resources.centerX);
        // viewX is private and read by reflection; with x past centerX the view starts centerX
        // left of her, e.g. centerX 120 and x 300 would give viewX 180.
        Field view = Flow.class.getDeclaredField("viewX");
        view.setAccessible(true);
        assertEquals("she is in the view's middle", p.x - Resources.centerX, view.getInt(Flow.getInstance()));
        Actor e = Flow.getInstance().actors[1];
        // The enemy is put 16 px ahead with 2 hp, so one strike leaves 2 minus Flow.damage.
        e.x = p.x + 16;
        e.hp = 2;
        Phone.press(Canvas.KEY_NUM5);
        assertEquals("5 hits the enemy in front", 2 - Flow.damage, e.getHp());
        Phone.frames(10);
        newGame();
        x = p.x;
        Phone.down(Canvas.KEY_NUM6);
        // One frame of held 6 must move exactly walkSpeed; a tap left over from the last level
        // would turn it into a dash.
        Phone.frame();
        Phone.up(Canvas.KEY_NUM6);
        assertEquals("a new level keeps no tap of the last: 6 walks", x + Flow.walkSpeed, p.x);
    }

    @Test
    public void clearKeepsTheRecordThenSaveSlotsBackGoesToTheNextLevel() throws Exception {
        SaveData d = SaveData.getInstance();
        newGame();
        killAll();
        // One frame after every enemy is down, play has already stopped.
        Phone.frame();
        assertFalse(Flow.getInstance().isInPlay());
        Contract r = d.getLevelRecord(4, 1);
        assertEquals("4-1", r.stage + "-" + r.level);
        assertTrue(d.hasRecord());
        // The stored stage reached is the next level's stage and level, 1-1 following 4-1.
        assertArrayEquals("the next level is the stage reached", new byte[] { 1, 1 }, Layout.readRecord("lastStageRecord"));
        assertTrue(Phone.until(16, 60));
        // savePhase 3 marks the slots opened after a clear; the in-game menu opens them with 2.
        assertEquals(3, Flow.getInstance().savePhase);
        Phone.press(RIGHT_SOFT);
        assertEquals(8, state());
        assertEquals("1-1", stage());
        // Reloading from the store shows the level record was written, not only kept in memory.
        SaveData.initArrays();
        d.loadLevelOver();
        assertTrue("the level record is stored", d.getLevelRecord(4, 1).isValid());
    }

    @Test
    public void lockedNextLevelAsksToBuyLeftSoftLevelShopRightSoftMenu() throws Exception {
        assertFalse(SaveData.getInstance().isLevelOpen(1, 2));
        int[] keys = { LEFT_SOFT, RIGHT_SOFT };
        int[] states = { 12, 5 };
        // Each pass clears 4-1 and then 1-1; 1-2 is locked, so state 14 asks, and the pass's key
        // leads to the level shop (12) or the main menu (5).
        for (int i = 0; i < keys.length; i++) {
            newGame();
            clearAndGoOn();
            toPlay();
            clearAndGoOn();
            assertEquals("1-2 is not bought", 14, state());
            Phone.press(keys[i]);
            assertEquals(states[i], state());
        }
        // Reloading shows the locked level was not stored as reached.
        SaveData.getInstance().loadLastStage();
        assertEquals("the stage reached stays on the last open level", "1-1", stage());
    }

    @Test
    public void levelsFollowLevelCoordsFrom4_1To3_5ThenTheEndingWhoseLastKeyIsTheMenu() throws Exception {
        // unlockAll lets every level pass without the locked prompt (state 14).
        SaveData.getInstance().unlockAll();
        newGame();
        byte[][] c = GameConfig.levelCoords;
        // The i-th clear lands on levelCoords[i]; the clear after levelCoords[length - 2] leads to
        // the ending instead.
        for (int i = 0; i < c.length - 1; i++) {
            clearAndGoOn();
            assertEquals(c[i][0] + "-" + c[i][1], stage());
            toPlay();
        }
        clearAndGoOn();
        assertEquals("after 3-5 the ending", 20, state());
        // 8 stays held while 5 is pressed every frame; n counts presses until the state leaves 20,
        // and more than 50 shows early keys did nothing.
        Phone.down(Canvas.KEY_NUM8);
        int n = 0;
        for (; n < 3000 && state() == 20; n++) {
            Phone.press(Canvas.KEY_NUM5);
        }
        Phone.up(Canvas.KEY_NUM8);
        assertTrue("keys before its end are ignored", n > 50);
        assertTrue(Phone.until(5, 40));
    }

    @Test
    public void deathOpensTheReviveDialogWhoseRightSoftEndsTheGame() throws Exception {
        Character p = newGame();
        // With 1 hp and an enemy 10 px ahead, one frame is enough to kill her; the revive dialog
        // (state 100) must then show within 60 frames.
        p.hp = 1;
        Flow.getInstance().actors[1].x = p.x + 10;
        Phone.frame();
        assertEquals(0, p.getHp());
        assertFalse(Flow.getInstance().isInPlay());
        assertTrue(Phone.until(100, 60));
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.until(5, 40));
    }

    @Test
    public void continueReplaysTheStageReachedAlsoAfterARestart() throws Exception {
        SaveData d = SaveData.getInstance();
        Flow f = Flow.getInstance();
        newGame();
        killAll();
        assertTrue(Phone.until(16, 60));
        // The first pass continues with memory intact, the second after the restart lines at the
        // loop's end; both must replay 1-1 with that level's start health.
        for (int i = 0; i < 2; i++) {
            walk(1);
            Phone.press(LEFT_SOFT);
            assertEquals(8, state());
            assertEquals("1-1", stage());
            assertEquals(f.startHealth(1, 1), f.player.getHp());
            // The restart: memory forgets, the stored flag and (on loading) the stage come back.
            f.currentStage = f.currentLevel = 0;
            d.setHasRecord(false);
            d.loadHasRecord();
        }
    }

    @Test
    public void inGameMenuGoesBackOpensPagesOverTheGameSavesAndEndsTheGame() throws Exception {
        Flow f = Flow.getInstance();
        MainCanvas c = Phone.canvas();
        // The key code the canvas maps to the DOWN game action.
        int down = c.getKeyCode(Canvas.DOWN);
        newGame();
        Phone.press(LEFT_SOFT);
        assertTrue("phase 4", f.isBusy());
        // Moving the cursor first shows that right soft returns to play whatever entry is
        // selected.
        Phone.press(down);
        Phone.press(RIGHT_SOFT);
        assertTrue("right soft: back to the game", f.isInPlay());
        Phone.press(LEFT_SOFT);
        // getIndex is mapped through Flow.menuEntries, where 2 is the first entry.
        assertEquals("it opens at its first entry", 2, Flow.menuEntries[c.gameMenuWindow.getIndex()]);
        Phone.press(LEFT_SOFT);
        assertTrue("which goes back to the game", f.isInPlay());
        Phone.press(LEFT_SOFT);
        int[] pages = { 9, 10, 11 };
        // After each page closes, the menu is up again at the same entry, so each further down
        // reaches the next page: 9, 10, then 11.
        for (int i = 0; i < pages.length; i++) {
            Phone.press(down);
            Phone.press(LEFT_SOFT);
            assertEquals(pages[i], state());
            panelOpen();
            Phone.press(RIGHT_SOFT);
            assertTrue(Phone.until(8, 30));
            assertTrue("the in-game menu again", f.isBusy());
        }
        // The entry after the pages opens the save slots in phase 2, whose back returns to play.
        Phone.press(down);
        Phone.press(LEFT_SOFT);
        assertEquals(16, state());
        assertEquals(2, f.savePhase);
        Phone.press(RIGHT_SOFT);
        assertTrue("back from the slots: play goes on", state() == 8 && f.isInPlay());
        Phone.press(LEFT_SOFT);
        // Reopened after play resumes, the menu starts at its first entry, so five downs select
        // the sixth entry, which leads to the main menu.
        for (int i = 0; i < 5; i++) {
            Phone.press(down);
        }
        Phone.press(LEFT_SOFT);
        assertTrue("main menu", Phone.until(5, 40));
    }

    @Test
    public void hiddenGameMovesToTheMenuUnderAPauseThatOnlyRightSoftEnds() throws Exception {
        Flow f = Flow.getInstance();
        newGame();
        // hideNotify is protected, so it is called by reflection, as the platform would call it
        // when the game is hidden.
        Method hide = MainCanvas.class.getDeclaredMethod("hideNotify", new Class[0]);
        hide.setAccessible(true);
        hide.invoke(Phone.canvas(), new Object[0]);
        assertTrue("phase 4", f.isBusy());
        Phone.press(LEFT_SOFT);
        // Left soft is ignored while paused; right soft ends the pause, and left soft then picks
        // the menu's entry 0, back to play.
        assertTrue("the pause takes no other key", f.isBusy());
        Phone.press(RIGHT_SOFT);
        Phone.press(LEFT_SOFT);
        assertTrue("entry 0 of the menu under it", f.isInPlay());
    }

    @Test
    public void enemyStrikesTakeItsAttackButMissHerCrouching() throws Exception {
        Character p = newGame();
        Actor e = Flow.getInstance().actors[1];
        int hp = p.hp;
        // An enemy 10 px ahead strikes in the first frame, taking exactly its attack.
        e.x = p.x + 10;
        Phone.frame();
        assertEquals(hp - e.attack, p.hp);
        Phone.down(Canvas.KEY_NUM8);
        // Each 31-frame run is taken to hold one more enemy strike: crouched it misses, standing
        // it takes attack again.
        Phone.frames(31);
        Phone.up(Canvas.KEY_NUM8);
        assertEquals("8 held: its next strike misses", hp - e.attack, p.hp);
        Phone.frames(31);
        assertEquals("standing: the one after hits", hp - 2 * e.attack, p.hp);
    }

    @Test
    public void defeatedEnemiesCountKillsAndDropByTheRollItemsSheTakesByTouch() throws Exception {
        Character p = newGame();
        Actor[] a = Flow.getInstance().actors;
        final int[] roll = new int[1];
        // nextInt returns roll[0] whatever bound is asked, so each kill's drop is chosen by the
        // test.
        Flow.random = new Random() {
            public int nextInt(int n) {
                return roll[0];
            }
        };
        int[] rolls = { ItemType.POWER, Actor.COIN, 7 };
        // Enemies 1 to 3 are killed in turn with rolls POWER, COIN and 7, each placed 16 px ahead
        // with 1 hp so a single strike kills it and kills counts up to i.
        for (int i = 1; i <= 3; i++) {
            roll[0] = rolls[i - 1];
            a[i].x = p.x + 16;
            a[i].hp = 1;
            Phone.press(Canvas.KEY_NUM5);
            assertEquals(i, p.kills);
            Phone.down(Canvas.KEY_NUM6);
            // She walks right, at most 30 frames, until the actor's hp is no longer positive; a
            // positive hp after the kill is taken as a drop still lying there.
            for (int j = 0; j < 30 && a[i].hp > 0; j++) {
                Phone.frame();
            }
            Phone.up(Canvas.KEY_NUM6);
            Phone.frames(10);
            assertTrue("its drop is taken, or none was left", a[i].getHp() <= 0);
            if (i == 1) {
                assertEquals("attackUp", 1, p.getStrengthLevel());
                a[2].hp = 4;
                a[2].x = p.x + 16;
                Phone.press(Canvas.KEY_NUM5);
                // After POWER her strikes remove 2 times Flow.damage, so an enemy with 4 hp keeps
                // 4 minus twice the damage.
                assertEquals("her strikes hit twice as hard", 4 - 2 * Flow.damage, a[2].getHp());
            }
        }
        // Only the COIN roll added money: the start money for 4-1 plus one coinValue.
        assertEquals("the coin", Flow.getInstance().startMoney(4, 1) + Flow.coinValue, p.getCoins());
        assertFalse("roll 7 drops nothing", a[3].item);
    }
}
