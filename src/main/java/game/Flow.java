package game;

import engine.core.ChoiceButton;
import engine.core.Frame;
import engine.core.GraphicsUtil;
import engine.core.ResourceLoader;
import engine.core.Resources;
import engine.input.FlagKeys;
import engine.motion.Animator;
import engine.motion.Viewport;
import engine.overlay.Overlay;
import engine.text.TextItem;
import engine.text.TextList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game itself (screen state 8): a ground strip a few screens long with its enemies, seen
 * through a view that follows the player. Also the helpers every screen calls: music, the shade,
 * the slide, the stage table and the stage reached.
 *
 * /r5/configure.cfg (DataInputStream, big-endian, all shorts): readStaticConfig reads 5 values:
 * strike damage, coins a coin gives, walk, dash and jump speed (px a frame); readConfig then reads
 * 8 for each level in GameConfig.levelCoords order: strip length (px), enemy count, enemy HP, enemy
 * attack, enemy speed, start HP, start max HP, start coins.
 */
public class Flow {
    /** Phases: the start banner, in play, cleared, paused (the in-game menu), dead. */
    static final byte BANNER = 1;
    static final byte PLAY = 2;
    static final byte CLEARED = 3;
    static final byte PAUSED = 4;
    static final byte DEAD = 5;

    private static Flow instance;
    static Random random = new Random();
    public static Image[] itemImages;
    public static Frame[] itemFrames;
    /**
     * The in-game menu's entries, frames of menu.png: 2 back to the game, 3 options, 4 help,
     * 5 about, 7 save, 8 main menu.
     */
    public static byte[] menuEntries;
    static short damage;
    static short coinValue;
    static short walkSpeed;
    static short dashSpeed;
    static short jumpSpeed;
    private static Player music;
    private static String musicName;
    private static Image shade;
    private static int shadeColor;

    public Character player;
    public Actor[] actors = new Actor[1];
    /** 0: the running game, each level starts from it; 1: the preview. */
    public Contract[] states = new Contract[2];
    public byte currentStage;
    public byte currentLevel;
    /** The phase LevelScene opens the save slots in: 2 from the in-game menu, 3 after a clear. */
    public byte savePhase;
    /** Where panels over the game are drawn; the slide moves it. */
    public Viewport gameViewport = new Viewport(0, 0, Resources.screenWidth, Resources.screenHeight);
    public Viewport slideViewport = gameViewport;
    public Animator slideAnimator = new Animator();
    /** Sprites placed on the menu background: the heroine, standing above the logo. */
    public Overlay[] overlays;
    public TextItem textStyle;
    public ChoiceButton menuButton;
    public ChoiceButton backButton;
    Image[] unitImages = new Image[2];
    Frame[] unitFrames = new Frame[2];
    /** The strip's length in px. */
    int length;
    private Image ground;
    private short[][] levels;
    private Inventory inventory = new Inventory();
    private Inventory savedInventory = new Inventory();
    private byte phase;
    private int timer;
    private int viewX;
    private int groundY = Resources.screenHeight - 80;
    /** The levelCoords index of the level after the one cleared, -1 after the last. */
    private int nextLevel;
    private int loaded;
    private String message;
    private int messageTime;
    private short coinsAtOpen;

    public static Flow getInstance() {
        if (instance == null) {
            instance = new Flow();
        }
        return instance;
    }

    public static void readStaticConfig(DataInputStream in) throws IOException {
        damage = in.readShort();
        coinValue = in.readShort();
        walkSpeed = in.readShort();
        dashSpeed = in.readShort();
        jumpSpeed = in.readShort();
    }

    public void readConfig(DataInputStream in) throws IOException {
        levels = new short[GameConfig.levelCoords.length][8];
        for (int i = 0; i < levels.length; i++) {
            for (int j = 0; j < 8; j++) {
                levels[i][j] = in.readShort();
            }
        }
    }

    public static int getStageCount() {
        return GameConfig.battleNames.length;
    }

    public static int getLevelCount(int stage) {
        return GameConfig.battleNames[stage - 1].length;
    }

    private static int indexOf(int stage, int level) {
        int i = 0;
        while (GameConfig.levelCoords[i][0] != stage || GameConfig.levelCoords[i][1] != level) {
            i++;
        }
        return i;
    }

    public short startHealth(int stage, int level) {
        return levels[indexOf(stage, level)][5];
    }

    public short startMaxHealth(int stage, int level) {
        return levels[indexOf(stage, level)][6];
    }

    public short startMoney(int stage, int level) {
        return levels[indexOf(stage, level)][7];
    }

    public static String getRegionName(int stage) {
        return GameConfig.regionNames[stage - 1];
    }

    public static String getLevelName(int stage, int level) {
        return stage + "-" + level;
    }

    /** Loads name.png and name.sprite of each name from /r2. */
    private static void loadArt(String[] names, Image[] images, Frame[] frames) {
        ResourceLoader loader = new ResourceLoader("/r2", false);
        for (int i = 0; i < names.length; i++) {
            images[i] = loader.load(names[i] + ".png").toImage();
            frames[i] = new Frame(loader.load(names[i] + ".sprite"));
        }
    }

    public void prepareTiles() {
        ground = new ResourceLoader("/r2", false).load("ground.png").toImage();
        loaded++;
    }

    public void prepareUnits() {
        loadArt(new String[] { "player", "enemy" }, unitImages, unitFrames);
        loaded++;
    }

    /** The items, in ItemType order, then the coin. */
    public void prepareEffects() {
        itemImages = new Image[4];
        itemFrames = new Frame[4];
        loadArt(new String[] { "hp", "dahp", "attackUp", "coin" }, itemImages, itemFrames);
        loaded++;
    }

    public int getLoadPercent() {
        return loaded * 100 / 3;
    }

    /** The HUD's text style and the soft-key buttons drawn in play. */
    public void initPanels() {
        textStyle = TextList.createItem("hud", 0xFFFFFF, (byte) 0);
        Image[] images = new Image[1];
        Frame[] frames = new Frame[1];
        loadArt(new String[] { "key" }, images, frames);
        menuButton = new ChoiceButton(images[0], frames[0]);
        backButton = new ChoiceButton(images[0], frames[0]);
        backButton.setTransform(Sprite.TRANS_MIRROR);
    }

    public void initMenuData() {
        menuEntries = new byte[] { 2, 3, 4, 5, 7, 8 };
        overlays = new Overlay[] { new Overlay(new ChoiceButton(unitImages[0], unitFrames[0]), Resources.centerX, 200) };
    }

    /** No game runs while the menu shows. */
    public void onMenuReady() {
        phase = 0;
    }

    public void drawOverlay(Graphics g, Overlay o) {
        o.paint(g);
    }

    public void startGame(Contract c) {
        states[0] = c;
        inventory.clear();
    }

    public void setContract(Contract c) {
        states[0] = new Contract(c);
    }

    public void setPreviewContract(Contract c) {
        states[1] = c;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The counts kept when the level was cleared, with the level that comes next. */
    public Inventory getSavedInventory() {
        return savedInventory;
    }

    public int getFlags() {
        return player.getStrengthLevel();
    }

    /** Builds the level from configure.cfg and puts the player at its start with states[0]. */
    public void enterStage(byte stage, byte level) {
        currentStage = stage;
        currentLevel = level;
        short[] l = levels[indexOf(stage, level)];
        length = l[0];
        actors = new Actor[1 + l[1]];
        actors[0] = player;
        player.load(states[0]);
        for (int i = 1; i < actors.length; i++) {
            Actor a = new Actor();
            a.hp = a.maxHp = l[2];
            a.attack = l[3];
            a.speed = l[4];
            a.points = (short) (10 * l[2]);
            a.x = 120 + (length - 160) * i / l[1];
            a.sprite = new ChoiceButton(unitImages[1], unitFrames[1]);
            actors[i] = a;
        }
        updateView();
        loadMusic("/r4", "game.mid", -1);
        if (isSoundOn()) {
            playMusic("game.mid", -1);
        }
        say(getLevelName(stage, level) + " " + GameConfig.battleNames[stage - 1][level - 1]);
        changePhase(BANNER);
    }

    /** Replays the level with full HP (the revive dialog's confirm). */
    public void resetGame() {
        states[0].hp = states[0].maxHp;
        enterStage(currentStage, currentLevel);
    }

    public void endGame() {
        MainCanvas.getInstance().returnToMenu();
    }

    public boolean isInPlay() {
        return phase == PLAY;
    }

    /** While the game is paused its music is not resumed on its own. */
    public boolean isBusy() {
        return phase == PAUSED;
    }

    public void changePhase(byte p) {
        phase = p;
        timer = 0;
        switch (p) {
        case PLAY:
            resume();
            break;
        case CLEARED:
            keepRecords();
            say("过关");
            break;
        case PAUSED:
            MainCanvas.getInstance().gameMenuWindow.reset();
            break;
        case DEAD:
            loadMusic("/r4", "die.mid", 1);
            if (isSoundOn()) {
                playMusic("die.mid", 1);
            }
            say("失败");
            break;
        }
    }

    /**
     * The level record and the stage reached are saved; the next level is the next pair of
     * levelCoords (after the last, 4-1, comes the first), none after 3-5. The stage reached moves
     * on only to a level that is open.
     */
    private void keepRecords() {
        SaveData data = SaveData.getInstance();
        player.store(data.getLevelRecord(currentStage, currentLevel));
        data.saveLevelOver();
        int i = indexOf(currentStage, currentLevel);
        int n = GameConfig.levelCoords.length;
        nextLevel = i == n - 2 ? -1 : (i + 1) % n;
        if (nextLevel >= 0 && isNextOpen()) {
            currentStage = GameConfig.levelCoords[nextLevel][0];
            currentLevel = GameConfig.levelCoords[nextLevel][1];
        }
        savedInventory.counts = inventory.counts;
        savedInventory.stage = currentStage;
        savedInventory.level = currentLevel;
        data.saveLastStage();
        data.setHasRecord(true);
        data.saveHasRecord();
    }

    private boolean isNextOpen() {
        byte[] next = GameConfig.levelCoords[nextLevel];
        return SaveData.getInstance().isLevelOpen(next[0], next[1]);
    }

    /**
     * After the save slots of a clear: the next level, the ending, or the buy-first notice (which
     * leads to the menus, so the menu tune is made current).
     */
    public void openNextLevel() {
        MainCanvas mc = MainCanvas.getInstance();
        if (nextLevel < 0) {
            mc.setScreenState((byte) 20);
        } else if (!isNextOpen()) {
            loadMusic("/r4", "menu.mid", 1);
            mc.setScreenState((byte) 14);
        } else {
            player.applyChanges();
            mc.setScreenState((byte) 8);
            enterStage(currentStage, currentLevel);
        }
    }

    public void update() {
        timer++;
        switch (phase) {
        case BANNER:
            if (timer > 30 || Resources.input.wasPressed(FlagKeys.FIRE)) {
                changePhase(PLAY);
            }
            break;
        case PLAY:
            if (Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) {
                changePhase(PAUSED);
            } else if (Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) {
                MainCanvas.getInstance().setScreenState((byte) 15);
            } else if (move() == 0) {
                changePhase(CLEARED);
            } else if (player.hp <= 0) {
                changePhase(DEAD);
            }
            break;
        case CLEARED:
            move();
            if (timer > 45) {
                savePhase = 3;
                MainCanvas.getInstance().setScreenState((byte) 16);
            }
            break;
        case PAUSED:
            updateMenu();
            break;
        case DEAD:
            if (timer > 40) {
                MainCanvas.getInstance().setScreenState((byte) 100);
            }
            break;
        }
        stepSprites();
    }

    /** Moves the player and everything on the strip; returns how many enemies are still up. */
    private int move() {
        player.control();
        int enemies = 0;
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.hp > 0) {
                a.update(player);
                if (!a.item) {
                    enemies++;
                }
            }
        }
        updateView();
        return enemies;
    }

    private void updateMenu() {
        MainCanvas mc = MainCanvas.getInstance();
        if (Resources.input.wasPressed(FlagKeys.UP)) {
            mc.gameMenuWindow.retreat(1);
        } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
            mc.gameMenuWindow.advance(1);
        } else if (Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) {
            changePhase(PLAY);
        } else if (Resources.input.wasPressed(FlagKeys.FIRE)) {
            switch (menuEntries[mc.gameMenuWindow.getIndex()]) {
            case 2:
                changePhase(PLAY);
                break;
            case 3:
                mc.openOptions(true);
                break;
            case 4:
                mc.openHelp(true);
                break;
            case 5:
                mc.openAbout(true);
                break;
            case 7:
                savePhase = 2;
                mc.setScreenState((byte) 16);
                break;
            default:
                endGame();
                break;
            }
        }
    }

    /** Steps every sprite on the strip. */
    public void stepSprites() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].hp > 0) {
                actors[i].sprite.nextFrame();
            }
        }
    }

    /** The view follows the player, within the strip. */
    public void updateView() {
        viewX = Math.max(0, Math.min(player.x - Resources.centerX, length - Resources.screenWidth));
    }

    /** Steps the slide of the panels over the game. */
    public void stepSlide() {
        if (slideAnimator.isRunning()) {
            slideAnimator.step();
        }
    }

    /** The strip as the view shows it, without the HUD. */
    public void paintBackground(Graphics g) {
        stepSlide();
        GraphicsUtil.fillScreen(g, 0x5C7C9C);
        for (int x = -(viewX % ground.getWidth()); x < Resources.screenWidth; x += ground.getWidth()) {
            g.drawImage(ground, x, groundY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xFFFFFF);
        for (int i = actors.length - 1; i >= 0; i--) {
            actors[i].paint(g, viewX, groundY);
        }
    }

    public void paint(Graphics g) {
        paintBackground(g);
        drawFlowOverlay(g);
        MainCanvas mc = MainCanvas.getInstance();
        if (phase == PLAY) {
            menuButton.paint(g, 0, Resources.screenHeight);
            backButton.paint(g, Resources.screenWidth, Resources.screenHeight);
            g.setColor(textStyle.color());
            g.drawString("菜单", 2, Resources.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("商店", Resources.screenWidth - 2, Resources.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (phase == PAUSED) {
            drawShade(g, 0, 0, Resources.screenWidth, Resources.screenHeight, 0, 60, true);
            mc.drawItemRow(g, mc.gameMenuSlot, menuEntries, false);
            mc.drawSoftKey(g, (byte) 1, (byte) 1);
            mc.drawSoftKey(g, (byte) 2, (byte) 2);
        }
    }

    /** HUD: HP, coins and kills. */
    public void drawHud(Graphics g) {
        g.drawImage(itemImages[ItemType.HEALTH], 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(itemImages[Actor.COIN], 76, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(textStyle.color());
        g.drawString(player.hp + "/" + player.maxHp, 20, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(player.coins), 92, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("击杀 " + player.kills, Resources.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /** The HUD and the current message over the game. */
    public void drawFlowOverlay(Graphics g) {
        drawHud(g);
        if (messageTime > 0) {
            messageTime--;
            GraphicsUtil.drawOutlinedString(g, message, Resources.centerX, Resources.centerY, 15790136, 8402984, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private void say(String s) {
        message = s;
        messageTime = 40;
    }

    /** Frames the selected row of the item shop. */
    public void drawSelectedCard(Graphics g, int x, int y) {
        g.setColor(0xFFF65E);
        g.drawRect(x - 6, y - 4, 152, 40);
    }

    /** The shop opens: its purchases are counted from the coins she has now. */
    public void refresh() {
        coinsAtOpen = player.coins;
    }

    /** The shop closed: what it cost is shown over the game. */
    public void showBuyResult() {
        if (coinsAtOpen > player.coins) {
            say("-" + (coinsAtOpen - player.coins));
        }
    }

    /** After the shop: what she bought stays hers in a replay, and the game shows again. */
    public void saveProgress() {
        player.applyChanges();
        backToPlay();
    }

    /** Back to the game screen, and play goes on (after the item shop or an in-game save). */
    public void backToPlay() {
        MainCanvas.getInstance().setScreenState((byte) 8);
        changePhase(PLAY);
    }

    /** The game's music plays again (after a menu page, the in-game menu or a pause). */
    public void resume() {
        if (isSoundOn()) {
            resumeMusic(-1);
        }
    }

    /** A menu page opens over the game: its music stops. */
    public void suspendForMenu() {
        pauseAudio();
    }

    /** The menu page closed: a slide it left running is run to its end. */
    public void resumeFromMenu() {
        while (slideAnimator.isRunning()) {
            slideAnimator.step();
        }
    }

    /** Opens the portal's video page n in the phone's browser; with exit set, the game quits. */
    public void goTo(int n, boolean exit) {
        try {
            MainMidlet.getInstance().platformRequest("http://" + GameConfig.channelNames[2] + "/video" + n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (exit) {
            MainCanvas.getInstance().exitGame();
        }
    }

    public static Actor itemOf(int type) {
        Actor a = new Actor();
        a.type = (byte) type;
        return a;
    }

    /** Keys still held from the fight don't answer the revive dialog. */
    public static void clearKeys() {
        Resources.input.clear();
    }

    public void readStageState(DataInputStream in) throws IOException {
        currentStage = in.readByte();
        currentLevel = in.readByte();
    }

    public void writeStageState(DataOutputStream out) throws IOException {
        out.writeByte(currentStage);
        out.writeByte(currentLevel);
    }

    /** No stage reached yet: the game starts at the training level. */
    public void resetStageState() {
        currentStage = 4;
        currentLevel = 1;
    }

    /**
     * Sets a sliding the offset of v back to 0 from 24 px away: d 1 from below (or the right when
     * horizontal), -1 from above (or the left).
     */
    public static void startSlide(Animator a, Viewport v, int d, boolean horizontal) {
        a.start(v, horizontal ? 24 * d : 0, horizontal ? 0 : 24 * d, 6);
    }

    /**
     * Shades the rectangle with color at percent opacity; without alpha the fill is opaque.
     */
    public static void drawShade(Graphics g, int x, int y, int w, int h, int color, int percent, boolean alpha) {
        int argb = (alpha ? percent * 255 / 100 << 24 : 0xFF000000) | color & 0xFFFFFF;
        if (shade == null || shade.getWidth() != w || shade.getHeight() != h || shadeColor != argb) {
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = argb;
            }
            shade = Image.createRGBImage(rgb, w, h, true);
            shadeColor = argb;
        }
        g.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean isSoundOn() {
        return SaveData.optionLevel > 0;
    }

    public static String currentMusicName() {
        return musicName;
    }

    /** Makes the player of path/name the current tune, set to play loops times (-1: forever). */
    public static void loadMusic(String path, String name, int loops) {
        stopMusic();
        musicName = name;
        try {
            music = new ResourceLoader(path, false).load(name).createPlayer();
            music.realize();
            music.prefetch();
            music.setLoopCount(loops);
            setVolume(SaveData.optionLevel);
        } catch (Exception e) {
            e.printStackTrace();
            music = null;
        }
    }

    /** Plays the current tune from its start, when it is the one named. */
    public static void playMusic(String name, int loops) {
        if (music != null && name.equals(musicName)) {
            try {
                music.stop();
                music.setMediaTime(0);
                music.setLoopCount(loops);
                music.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
        musicName = null;
    }

    public static void pauseAudio() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Starts the current tune again where it stopped, unless it is playing. */
    public static void resumeMusic(int loops) {
        if (music != null && music.getState() != Player.STARTED) {
            try {
                music.setLoopCount(loops);
                music.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setVolume(int percent) {
        if (music != null) {
            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(percent);
            }
        }
    }
}
