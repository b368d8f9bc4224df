/*
 * Drives the level shop, item shop, save slots and revive dialog on the shared headless canvas,
 * and checks what changes in SaveData, the stored records and the player. The shown text comes
 * from MainCanvas's private titleBlock, and the scene and dialog states from private fields, all
 * read by reflection. billing(paid) installs an SmsBilling whose send records the item and count
 * in asked and returns a fixed answer; restore and the finally blocks put a plain SmsBilling back.
 * Tests that touch records snapshot them with keep, change them with put and openLevels, reread
 * them with restart and undo everything with restore, which also returns to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import billing.SmsBilling;
import engine.core.Layout;
import engine.text.TextBlock;
import game.ui.Dialog;
import game.ui.DialogManager;
import game.widget.CircularWindow;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;

/** Level shop (12), item shop (15), save slots (16), revive (100); billing paid only where set here. */
public class ShopTest {
    private static final int LEFT_SOFT = Phone.LEFT_SOFT;
    private static final int RIGHT_SOFT = Phone.RIGHT_SOFT;
    /**
     * Expected texts, compared by equality with the whole joined title.
     */
    private static final String FAILED = "很抱歉，开启关卡失败。请检查手机后重试。";
    private static final String SIGNED = "契约已成功签订，灵石会保佑您的。";
    private static final String NEEDS_2 = "开启第二大关【祭祀圣井】之后，才能开启本关【神罚之地】。";
    private static final String HEALTHY = "客官，您已经十分健康了。";
    private static final String[] STORES = { "levelOpen", "gameRecord", "hasRecord", "levelOver",
        "lastStageRecord" };

    /** item * 10 + count of the last purchase asked of the paid billing. */
    private static int asked;

    /** Leaves the shared MIDlet at the main menu. */
    @After
    public void leave() throws Exception {
        // Runs even when a test fails, so the next test starts from the menu.
        Phone.menu();
    }

    private static int key(int gameAction) throws Exception {
        // The key code the canvas maps to a game action, so no key numbers are fixed here.
        return Phone.canvas().getKeyCode(gameAction);
    }

    private static void fire() throws Exception {
        Phone.press(key(Canvas.FIRE));
    }

    private static void down() throws Exception {
        Phone.press(key(Canvas.DOWN));
    }

    private static int state() throws Exception {
        return Phone.canvas().getScreenState();
    }

    private static SaveData data() {
        return SaveData.getInstance();
    }

    /** Reflection: the title text, LevelScene's state and cursor and the dialog's state have no getter. */
    private static Object field(Class c, Object o, String name) throws Exception {
        // getDeclaredField finds private fields of exactly class c, and setAccessible lets get
        // read them.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String title() throws Exception {
        Object block = field(MainCanvas.class, Phone.canvas(), "titleBlock");
        // The lines are joined with nothing between them, so a wrapped text compares as one
        // string.
        String[] lines = (String[]) field(TextBlock.class, block, "lines");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            s.append(lines[i]);
        }
        return s.toString();
    }

    private static int sceneState() throws Exception {
        // The field is a byte, which Field.get returns boxed as a Byte.
        return ((Byte) field(LevelScene.class, LevelScene.getInstance(), "state")).intValue();
    }

    private static int dialogState() throws Exception {
        return ((Byte) field(Dialog.class, DialogManager.getInstance().getDialog(), "state")).intValue();
    }

    private static void billing(final boolean paid) throws Exception {
        Phone.canvas().billing = new SmsBilling() {
            // asked is written here; for item 5 with 2 messages it becomes 52, which keeps item
            // and count apart only while count is below 10.
            protected boolean send(int item, int count) {
                asked = item * 10 + count;
                return paid;
            }
        };
    }

    private static byte[][] keep() {
        byte[][] d = new byte[STORES.length][];
        for (int i = 0; i < d.length; i++) {
            // A missing store comes back as null, which put later turns into a delete.
            d[i] = Layout.readRecord(STORES[i]);
        }
        return d;
    }

    /** null removes the store. */
    private static void put(String name, byte[] data) {
        if (data != null) {
            Layout.writeRecord(name, data);
        } else {
            try {
                // Deleting a store that does not exist throws RecordStoreException, which is
                // ignored.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
                // none
            }
        }
    }

    /** The stored data read again as at the game's start. */
    private static void restart() throws Exception {
        // initArrays rebuilds the in-memory arrays before loadRecords fills them from the stores,
        // so what the test sees is what was stored.
        SaveData.initArrays();
        Phone.canvas().loadRecords();
    }

    private static void restore(byte[][] d) throws Exception {
        // The plain billing goes back first, so no later purchase is answered by a test's stub.
        Phone.canvas().billing = new SmsBilling();
        for (int i = 0; i < d.length; i++) {
            put(STORES[i], d[i]);
        }
        restart();
        Phone.canvas().returnToMenu();
        assertTrue(Phone.until(5, 40));
    }

    /** Stores the first n levels of levelCoords open (4: stage 1, 13: stages 1-3) and restarts. */
    private static void openLevels(int n) throws Exception {
        // One byte per levelCoords entry, 1 meaning open; n = 4 sets b[0..3] and leaves the rest
        // 0.
        byte[] b = new byte[GameConfig.levelCoords.length];
        for (int i = 0; i < n; i++) {
            b[i] = 1;
        }
        put("levelOpen", b);
        restart();
    }

    private static Character play(int stage, int level) throws Exception {
        // startNewGame jumps straight to the level; fire passes its start banner, and play must
        // have begun.
        Phone.canvas().startNewGame(stage, level);
        fire();
        assertTrue(Flow.getInstance().isInPlay());
        return Flow.getInstance().player;
    }

    /** Every enemy down: cleared, the save slots open in phase 3. */
    private static void clearLevel() throws Exception {
        Actor[] a = Flow.getInstance().actors;
        for (int i = 1; i < a.length; i++) {
            a[i].hp = 0;
        }
        assertTrue(Phone.until(16, 60));
    }

    /** Level shop cursor down to row i (0 all, 1..3 a stage). */
    private static void row(int i) throws Exception {
        // shopGrid is private; at most four downs are pressed, and the assert fails if they do not
        // reach row i.
        CircularWindow grid = (CircularWindow) field(LevelScene.class, LevelScene.getInstance(), "shopGrid");
        for (int n = 0; n < 4 && grid.getIndex() != i; n++) {
            down();
        }
        assertEquals(i, grid.getIndex());
    }

    /** Fire on row i: the text shown; fire goes back to the list. */
    private static String buy(int i) throws Exception {
        row(i);
        fire();
        // One frame lets the answer's text show before title reads it; scene state 3 is the
        // message the next fire dismisses.
        Phone.frame();
        String text = title();
        assertEquals(3, sceneState());
        fire();
        return text;
    }

    @Test
    public void levelShopUnpaidOrRefusedOpensNothingAndBackGoesToTheMenu() throws Exception {
        Phone.menu();
        byte[][] kept = keep();
        try {
            openLevels(0);
            // After 1-4, 2-1 is next; with nothing open it is locked, so the prompt (14) shows and
            // its left soft opens the level shop (12).
            play(1, 4);
            clearLevel();
            Phone.press(RIGHT_SOFT);
            assertEquals("2-1 comes next and is not bought", 14, state());
            assertEquals("您尚未购买任何关卡，请先购买。", title());
            Phone.press(LEFT_SOFT);
            assertEquals(12, state());
            // The plain billing never pays, so row 1 fails; rows 2 and 3 refuse because the stage
            // before them is closed.
            assertEquals(FAILED, buy(1));
            assertEquals("开启第一大关【玛雅神殿】之后，才能开启本关【祭祀圣井】。", buy(2));
            assertEquals(NEEDS_2, buy(3));

            // Stage 1 open: row 1 says it is already bought, row 2 now reaches the billing and
            // fails, and row 3 still needs stage 2.
            openLevels(4);
            assertEquals("您已经购买过本关，不需要再次购买。", buy(1));
            assertEquals("stage 1 bought: stage 2 asks the billing", FAILED, buy(2));
            assertEquals("3 needs stage 2", NEEDS_2, buy(3));
            assertFalse(data().isStageOpen(2));

            // Thirteen open levels cover stages 1 to 3, so row 0 says all are bought; right soft
            // leaves the shop for the main menu.
            openLevels(13);
            assertEquals("您已经购买过所有关卡，不需要再次购买。", buy(0));
            Phone.press(RIGHT_SOFT);
            assertEquals(5, state());
        } finally {
            restore(kept);
        }
    }

    @Test
    public void levelShopPaidOpensTheStageOnTheConfirmAndItStaysOpenAfterARestart() throws Exception {
        Phone.menu();
        byte[][] kept = keep();
        try {
            openLevels(0);
            // Paid billing; state 14 is set directly instead of playing to a locked level.
            billing(true);
            Phone.canvas().setScreenState((byte) 14);
            Phone.press(LEFT_SOFT);
            row(1);
            fire();
            Phone.frame();
            // A paid purchase waits in scene state 4 for a confirm, and the stage stays closed
            // until that fire.
            assertEquals("paid: waits for the confirm", 4, sceneState());
            assertEquals("item 5, 2 messages", 52, asked);
            assertFalse(data().isStageOpen(1));
            fire();
            assertEquals(2, sceneState());
            assertEquals("开启关卡成功，感谢您的支持，我们会做的更好！", title());
            fire();
            // Rereading the stores shows the bought stage was written and no other stage opened.
            restart();
            assertTrue(data().isStageOpen(1));
            assertFalse(data().isStageOpen(2));

            // With stage 1 already open, buying all asks item 4 with 4 messages; after the confirm
            // and a restart stages 1 to 4 are open.
            row(0);
            fire();
            Phone.frame();
            assertEquals("all, one stage bought: item 4, 4 messages", 44, asked);
            fire();
            restart();
            for (int s = 1; s <= 4; s++) {
                assertTrue("stage " + s, data().isStageOpen(s));
            }
        } finally {
            restore(kept);
        }
    }

    /** Right soft in play; two fires while the panel slides in, ignored; then it is open. */
    private static void openShop() throws Exception {
        // Right soft opens the item shop (15); the two fires come while the panel slides and must
        // not buy, which the coin check in the caller shows.
        Phone.press(RIGHT_SOFT);
        assertEquals(15, state());
        fire();
        fire();
        // Up to 10 frames wait for the slide to start, then six more frames let the panel open.
        for (int i = 0; i < 10 && !Flow.getInstance().slideAnimator.isRunning(); i++) {
            Phone.frame();
        }
        assertTrue("open: the game view slides", Flow.getInstance().slideAnimator.isRunning());
        Phone.frames(6);
    }

    /** Fire on the item shop's selected row; true when it asks to confirm. */
    private static boolean asks() throws Exception {
        fire();
        // Only a row that can be bought shows this confirm question; a refusal shows its own text
        // instead.
        return "客官，您确定要买这个吗？".equals(title());
    }

    @Test
    public void itemShopSellsEachItemForItsPriceInCoinsAndClosesBackToPlay() throws Exception {
        Phone.menu();
        Character p = play(4, 1);
        short[] price = GameConfig.itemPrices;
        // Two HP short, no bonus and exactly the three prices in coins, so buying rows 0, 1 and 2
        // in turn leaves 0 coins.
        p.hp = (short) (p.maxHp - 2);
        p.strength = 0;
        p.coins = (short) (price[0] + price[1] + price[2]);
        openShop();
        assertEquals("nothing bought while sliding", price[0] + price[1] + price[2], p.coins);

        // Each purchase takes three fires: one asks, one buys, one dismisses the thanks.
        assertTrue(asks());
        fire();
        assertTrue(title().indexOf("谢谢惠顾") >= 0);
        assertEquals("hp: one HP", p.maxHp - 1, p.hp);
        assertEquals(price[1] + price[2], p.coins);
        fire();

        down();
        assertTrue(asks());
        fire();
        assertEquals("dahp: full HP", p.maxHp, p.hp);
        assertEquals(price[2], p.coins);
        fire();

        down();
        assertTrue(asks());
        fire();
        assertEquals("attackUp: the bonus", 1, p.strength);
        assertEquals(0, p.coins);
        fire();

        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.until(8, 20));
        assertTrue(Flow.getInstance().isInPlay());
        // states[0].flags 1 keeps the bonus for a replay of the level.
        assertEquals("what she bought stays in a replay", 1, Flow.getInstance().states[0].flags);
    }

    @Test
    public void itemShopRefusesHealsAtFullHpASecondBonusAndTooFewCoins() throws Exception {
        Phone.menu();
        Character p = play(4, 1);
        short[] price = GameConfig.itemPrices;
        // Full HP, the bonus already held and plenty of coins, so each of the three rows refuses
        // without asking.
        p.hp = p.maxHp;
        p.strength = 1;
        p.coins = 1000;
        openShop();
        String[] refusal = { HEALTHY, HEALTHY, "客官，您已经十分强壮了。" };
        for (int i = 0; i < 3; i++) {
            assertFalse(asks());
            assertEquals(refusal[i], title());
            fire();
            down();
        }

        // One HP and one coin short of price[0]; three downs have wrapped the cursor back to row
        // 0, so the coins refusal shows.
        p.hp = 1;
        p.coins = (short) (price[0] - 1);
        assertFalse("down from attackUp wraps to hp", asks());
        assertEquals("客官，您的钱币好像不够啊。", title());
        fire();
        p.coins = price[0];
        assertTrue("the price exactly is enough", asks());
        // Right soft declines the confirm and nothing is spent; the next ask and fire buy one HP
        // for exactly price[0].
        Phone.press(RIGHT_SOFT);
        assertEquals("back: nothing bought", price[0], p.coins);
        assertTrue(asks());
        fire();
        assertEquals(0, p.coins);
        assertEquals(2, p.hp);
    }

    /** The one valid slot, checked to hold the level and coins. */
    private static int slot(int stage, int level, int coins) {
        int slot = -1;
        // Scans every slot; the assert inside fails on a second valid one, so exactly one must be
        // written.
        for (int i = 0; i < data().getGameRecordCount(); i++) {
            if (data().getGameRecord(i).isValid()) {
                assertEquals("one slot written", -1, slot);
                slot = i;
            }
        }
        Contract c = data().getGameRecord(slot);
        // Stage and level packed as stage * 10 + level, e.g. 4-1 gives 41.
        assertEquals(stage * 10 + level, c.stage * 10 + c.level);
        assertEquals(coins, c.coins);
        return slot;
    }

    @Test
    public void inGameSaveFillsASlotAsksBeforeOverwritingAndSurvivesARestart() throws Exception {
        Phone.menu();
        byte[][] kept = keep();
        try {
            // No stored game records, so the first save goes to an empty slot without the
            // overwrite question.
            put("gameRecord", null);
            restart();
            Character p = play(4, 1);
            p.coins = 77;
            Phone.press(LEFT_SOFT);
            // Four downs from the in-game menu's first entry reach entry 4, save; the next fire
            // writes the selected slot.
            for (int i = 0; i < 4; i++) {
                down();
            }
            fire();
            assertEquals("in-game menu entry 4: save", 16, state());
            fire();
            assertEquals(SIGNED, title());
            int slot = slot(4, 1, 77);
            fire();
            assertTrue("done: play goes on", state() == 8 && Flow.getInstance().isInPlay());

            p.coins = 88;
            Phone.press(LEFT_SOFT);
            for (int i = 0; i < 4; i++) {
                down();
            }
            fire();
            assertEquals(16, state());
            // Six downs in six slots come back to the written slot, so fire asks before
            // overwriting it.
            for (int i = 0; i < 6; i++) {
                down();
            }
            fire();
            assertEquals("six slots: back on the written one", "重新签订契约吗？这样会撕毁上次的契约。", title());
            // Right soft declines and the slot still holds 77; the next fire asks again and the
            // one after confirms, storing 88.
            Phone.press(RIGHT_SOFT);
            slot(4, 1, 77);
            fire();
            fire();
            assertEquals(SIGNED, title());
            slot(4, 1, 88);
            fire();
            assertTrue(Flow.getInstance().isInPlay());

            // After a restart the same slot reads back 88 from the store.
            restart();
            assertEquals(slot, slot(4, 1, 88));
        } finally {
            restore(kept);
        }
    }

    @Test
    public void clearedLevelSaveWritesTheNextLevelsStartAndGoesOnToIt() throws Exception {
        Phone.menu();
        byte[][] kept = keep();
        try {
            put("gameRecord", null);
            restart();
            Character p = play(4, 1);
            p.coins = 55;
            // Clearing opens the slots in phase 3; fire saves the next level's start, 1-1 with the
            // current coins, then play goes on at 1-1.
            clearLevel();
            fire();
            assertEquals(SIGNED, title());
            slot(1, 1, 55);
            fire();
            assertEquals(8, state());
            assertEquals(1, Flow.getInstance().currentStage);
            assertEquals(1, Flow.getInstance().currentLevel);
        } finally {
            restore(kept);
        }
    }

    private static void die() throws Exception {
        // Zero HP kills her, and the revive dialog (100) must show within 80 frames.
        play(4, 1).hp = 0;
        assertTrue(Phone.until(100, 80));
    }

    /** The dialog's state once its purchase thread has answered (4 paid, 5 retry). */
    private static int answer() throws Exception {
        // The purchase runs on its own thread, so this polls in real time, 300 sleeps of 10 ms,
        // while the dialog stays in state 3.
        for (int i = 0; i < 300 && dialogState() == 3; i++) {
            Thread.sleep(10);
        }
        return dialogState();
    }

    @Test
    public void reviveUnpaidRetriesOrEndsTheGameAndPaidReplaysWithFullHp() throws Exception {
        Phone.menu();
        try {
            die();
            // The first left soft asks again (state 2); the second starts the purchase, which the
            // plain billing leaves unpaid, so the dialog offers a retry (5).
            Phone.press(LEFT_SOFT);
            assertEquals("asks again", 2, dialogState());
            Phone.press(LEFT_SOFT);
            assertEquals("unpaid: retry", 5, answer());
            // The dialog is painted alone on a fresh black screen; lit bounds the lit pixels of
            // the top 280 rows.
            DialogManager.getInstance().paint(Phone.screen());
            int[] box = Phone.lit(280);
            int left = box[0];
            int right = box[2];
            // Centred means left + right near 240, within 24; e.g. left 40 and right 196 give 236.
            assertTrue("the answer stands centred inside the screen", left > 0 && Math.abs(left + right - 240) < 24);
            Phone.press(RIGHT_SOFT);
            assertTrue("cancel ends the game", Phone.until(5, 40));

            die();
            Phone.press(LEFT_SOFT);
            Phone.press(LEFT_SOFT);
            assertEquals(5, answer());
            // Paid billing is installed only after the unpaid answer, so the retry is the purchase
            // that succeeds, asking item 1 with 1 message.
            billing(true);
            Phone.press(LEFT_SOFT);
            assertEquals("retry, paid", 4, answer());
            assertEquals("item 1, 1 message", 11, asked);
            // Paid, left soft replays the level (state 8) with full HP, and fire passes the start
            // banner.
            Phone.press(LEFT_SOFT);
            assertEquals(8, state());
            Character p = Flow.getInstance().player;
            assertEquals(p.maxHp, p.hp);
            fire();
            assertTrue(Flow.getInstance().isInPlay());
        } finally {
            // The plain billing goes back even when an assert fails, so later tests never meet a
            // paying stub.
            Phone.canvas().billing = new SmsBilling();
        }
    }
}
