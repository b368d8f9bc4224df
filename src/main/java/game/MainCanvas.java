/*
 * Runs the game's screen state machine on a canvas. A single byte, screenState, selects the
 * current screen, and setScreenState both stores it and runs that screen's entry work. Each paint
 * runs updateFrame, which reads input and advances the current screen, and then paintScreen, which
 * draws it. While the paused flag is set, both switch to a pause overlay instead. Loading is
 * spread across frames. The option, help and about screens share OptionMenu's open, interactive
 * and closing states. The inGame flag decides whether those screens draw over the running game or
 * over the main menu. The help, info, intro and ending panels all share one scroller and one
 * textPainter.
 */
package game;

import billing.SmsBilling;
import engine.core.ChoiceButton;
import engine.core.Drawable;
import engine.core.Frame;
import engine.core.GraphicsUtil;
import engine.core.ImageStrip;
import engine.core.Layout;
import engine.core.Resources;
import engine.core.ResourceFile;
import engine.core.ResourceLoader;
import engine.core.TextMetrics;
import engine.input.FlagKeys;
import engine.motion.Animator;
import engine.motion.Viewport;
import engine.overlay.Overlay;
import engine.paint.Metrics;
import engine.paint.TextPanel;
import engine.text.Icon;
import engine.text.Scroller;
import engine.text.TextBlock;
import engine.text.TextItem;
import engine.text.TextList;
import engine.text.TextPainter;
import engine.text.TextWrapper;
import game.intro.ExitDialog;
import game.intro.FlashScreen;
import game.intro.IntroSequence;
import game.intro.SplashManager;
import game.intro.TitleManager;
import game.ui.DialogManager;
import game.widget.CircularWindow;
import game.widget.WidgetSlot;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends Resources
{
  /**
   * Set by the constructor. The static helpers at the end of the class call getInstance, so a
   * canvas must be constructed before any of them run.
   */
  private static MainCanvas instance;
  /**
   * Written only through setScreenState, so each screen's entry action runs. The switches in
   * updateFrame and paintScreen read it every frame.
   */
  private byte screenState;
  /**
   * The three load flags let loadMenuOnce, loadGameOnce and loadResourcesOnce skip their work when
   * loading (state 4) is entered again through returnToMenu.
   */
  private boolean menuLoaded;
  private boolean gameLoaded;
  private boolean resourcesLoaded;
  /**
   * Set in pauseGame when shouldPauseNow holds. updatePauseState clears it only on the sound-off
   * path.
   */
  private boolean pendingPause;
  /**
   * While true, updateFrame only polls the right soft key and paintScreen only draws the pause
   * overlay.
   */
  private boolean paused;
  /**
   * Shared by the help, info, intro and ending panels. The latest showPanel or setBlock decides
   * what they show.
   */
  public Scroller scroller;
  public TextPainter textPainter;
  private Scroller introScroller;
  private TextPainter subPainter;
  private TextList mainList;
  private TextWrapper mainWrapper;
  private TextBlock mainBlock;
  private TextList levelList;
  private TextWrapper levelWrapper;
  private TextBlock levelBlock;
  public TextList shopList;
  public TextWrapper shopWrapper;
  public TextBlock shopBlock;
  private TextList titleList;
  private TextWrapper titleWrapper;
  private TextBlock titleBlock;
  private TextList optionList;
  public TextWrapper optionWrapper;
  private TextList infoList;
  private TextWrapper infoWrapper;
  private TextBlock infoBlock;
  private TextPanel topPanel;
  private TextPanel bottomPanel;
  /**
   * Selected row on the options screen. handleDualNav keeps it at 0 or 1; handleSingleNav never
   * changes it.
   */
  private byte cursor;
  /**
   * vibrationEnabled and optionIndex are working copies of the saved options. saveOptionValues
   * commits them; applyOptionValues reloads them.
   */
  private boolean vibrationEnabled;
  /**
   * Volume step from 0 to 5. indexToPercent turns it into a level from 0 to 100 in steps of 20.
   */
  private byte optionIndex;
  /**
   * Index into GameConfig.helpTexts, kept between 0 and getHelpPageCount() - 1 by handleHelpNav.
   */
  private byte helpPage;
  /**
   * Viewport used by menu-side screens. getActiveViewport returns it whenever inGame is false.
   */
  private Viewport fullViewport = new Viewport(0, 0, Resources.screenWidth, Resources.screenHeight);
  private Animator animator = new Animator();
  /**
   * Counter that advanceAnimation cycles through 0 to 5. isAnimating reports any non-zero value.
   */
  private byte animTick;
  private ImageStrip buttonStrip;
  private Image openSoundImage;
  private Image openSoundGoodImage;
  private ChoiceButton menuItemButton;
  private ImageStrip menuStrip;
  private ChoiceButton leftArrow;
  private ChoiceButton rightArrow;
  private ChoiceButton sideArrowLeft;
  private ChoiceButton sideArrowRight;
  private Image helpImage;
  private Image aboutImage;
  private Image optionImage;
  private ImageStrip optionTextStrip;
  private ChoiceButton soundButton;
  private ChoiceButton optionIcon;
  private ChoiceButton optionIconActive;
  public Image shopTextImage;
  public Image shopBorderImage;
  public ChoiceButton slateButton;
  public Image[] hpIcons;
  public Image numberImage;
  public ImageStrip numberStrip;
  /**
   * Loading progress from 0 to 100 in steps of 5. It selects the work done in updateLoading and is
   * also the percent that drawLoadingBar fills.
   */
  private byte loadStep;
  /**
   * Maps each main-menu position to a menuStrip frame id. updateItemSelection also uses that id to
   * choose the action. Rebuilt by initMenuWindows.
   */
  private static byte[] buttonIds;
  private Image gameLogo;
  private Image menuBackground;
  private CircularWindow menuWindow;
  private WidgetSlot menuSlot;
  public CircularWindow gameMenuWindow;
  public WidgetSlot gameMenuSlot;
  /**
   * Set by openOptions, openHelp and openAbout. It picks the viewport, the background, whether the
   * game is suspended and resumed, and where returnFromSubscreen goes.
   */
  private boolean inGame;
  /**
   * Which confirm text and actions apply: 0 exit, 1 wipe and start, 2 continue-without-save
   * notice.
   */
  private byte confirmType;
  private boolean confirmShown;
  /**
   * False only for confirmType 2. While false, updateConfirmDialog ignores the right soft key and
   * drawConfirmDialog omits its label.
   */
  private boolean confirmCancelable;
  /**
   * Resting Y of the closing line in ending phase 2. raiseClosingLine clamps scrollY at this
   * value.
   */
  public static short minHeight = 128;
  /**
   * Ending sub-phase: 1 scrolls the story text, 2 raises the closing line. Set only through
   * setEndingPhase.
   */
  private byte phase;
  private short countdown = 60;
  /**
   * Current Y of the closing line. It starts at the screen height and decreases toward minHeight.
   */
  private short scrollY;
  private FlashScreen flashScreen;
  /**
   * Run once per call to update() when non-null.
   */
  public Updater gameUpdater;
  public ExitDialog exitDialog;
  public SmsBilling billing = new SmsBilling();

  /**
   * True for the intro sequence, sound prompt, loading and splash states (1, 2, 4, 18).
   * shouldPauseNow returns false in those states, so music there is not flagged for resumption.
   */
  private boolean isStateActive() {
    boolean active = false;
    switch (getScreenState())
    {
    case 1:
    case 2:
    case 4:
    case 18:
      active = true;
      break;
    default:
      break;
    }
    return active;
  }

  public MainCanvas() { instance = this;

    // Options are loaded here, before any screen reads SaveData.optionLevel or SaveData.vibrationOn.
    ResourceLoader.setCaching(true);
    Resources.setOrientation(Resources.displayMode);
    // initButtonStrip must run here because drawSoftKey reads buttonStrip's frame height, and the
    // first screens already draw soft keys.
    GameConfig.enterInfoScreen();
    initButtonStrip();
    SaveData.loadOptions();

    // menuState picks the first screen: 1 or 7 gives the sound prompt (2), 2 or 3 the title (32),
    // 5 or 6 the splash (18), and 8 the intro sequence (1). Other values leave screenState at 0,
    // which every switch sends to its default branch.
    switch (GameConfig.menuState)
    {
    case 1:
    case 7:
      setScreenState((byte)2);
      break;
    case 2:
    case 3:
      setScreenState((byte)32);
      break;
    case 5:
    case 6:
      setScreenState((byte)18);
      break;
    case 8:
      setScreenState((byte)1);
      break;
    default:
      break;
    }
  }

  /**
   * Called at loading step 10. It builds menuStrip, which initMenuWindows needs at step 95.
   */
  private void loadMenuOnce() {
    if (!menuLoaded) {
      loadMenuImages();
      menuLoaded = true; }
  }

  /**
   * Called at loading step 25. It prepares tiles, then units, then effects through Flow.
   */
  private void loadGameOnce() {
    if (!gameLoaded) {
      Flow.getInstance().prepareTiles();
      Flow.getInstance().prepareUnits();
      Flow.getInstance().prepareEffects();
      gameLoaded = true; }
  }

  /**
   * Called at loading step 40, after loadGameOnce. It builds sprites and text lists, then panels,
   * reads configure.cfg, initialises Character and reads the save records.
   */
  private void loadResourcesOnce() {
    if (!resourcesLoaded) {
      createSprites();
      createTiles();
      Flow.getInstance();
      loadConfiguration();
      Character.init();

      loadRecords();
      initTextState();
      resourcesLoaded = true; }
  }

  public static MainCanvas getInstance()
  {
    return instance;
  }

  /**
   * MIDP calls this when the canvas stops being shown. It routes to pauseGame.
   */
  protected void hideNotify() {
    pauseGame();
  }

  /**
   * Clears queued input so presses made before the hide are not acted on later. Audio is paused
   * before the flags are set. In the play state (8), Flow is also switched to its PAUSED phase.
   */
  private void pauseGame() {
    Resources.input.clear();
    Flow.pauseAudio();
    if (shouldPauseNow()) {
      pendingPause = true;
    }
    markPaused();
    if ((getScreenState() == 8) && (Flow.getInstance().isInPlay()))
      Flow.getInstance().changePhase(Flow.PAUSED);
  }

  /**
   * Only clears input. The paused flag stays set until the player presses the right soft key in
   * resumeFromPause.
   */
  private void resumeGame()
  {
    Resources.input.clear();
  }

  /**
   * Runs every unpaused frame and again right after unpausing. Dialog state 100 is skipped. With
   * sound on and shouldPauseNow still true, music is resumed. With sound off, pendingPause is
   * cleared. On the sound-on path the flag stays set, so it is checked again on later frames.
   */
  public void updatePauseState() {
    if (getScreenState() == 100) {
      return;
    }

    if (pendingPause)
    {
      if (Flow.isSoundOn()) {
        if (shouldPauseNow()) {
          Flow.resumeMusic(-1);
        }
      }
      else
        pendingPause = false;
    }
  }

  /**
   * True only when some music is loaded, that music is not "die.mid", the screen is not one of
   * isStateActive's states, and Flow reports it is not busy.
   */
  private boolean shouldPauseNow() {
    String s = Flow.currentMusicName();
    if ((s != null) && (!s.equals("die.mid")) && (!isStateActive()) && 
      (!Flow.getInstance().isBusy())) {
      return true;
    }
    return false;
  }

  protected void showNotify() {
    resumeGame();
  }

  public void release() {
    super.release();
  }

  /**
   * Both resetCache and clearCache drop the buffer field inherited from Resources.
   */
  public void resetCache() {
    buffer = null;
  }

  public void clearCache() {
    buffer = null;
  }

  /**
   * Dialog state 100 is never marked paused, so it keeps updating and painting after a hide.
   */
  private void markPaused() {
    if (getScreenState() == 100) {
      return;
    }
    paused = true;
  }

  /**
   * Only the right soft key ends the pause. Calling updatePauseState right away lets music resume
   * in the same frame.
   */
  private void resumeFromPause() {
    if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      paused = false;
      updatePauseState();
    }
  }

  /**
   * Shades the whole screen, then centres the pause label with anchor 65 (HCENTER | BASELINE).
   * Soft-key frame 3 is drawn on the right.
   */
  private void drawPauseScreen(Graphics graphics)
  {
    Flow.drawShade(graphics, 0, 0, Resources.screenWidth, Resources.screenHeight, 0, 60, true);
    GraphicsUtil.drawOutlinedString(graphics, "暂停", Resources.centerX, Resources.centerY, 15790136, 8402984, 65);

    drawSoftKey(graphics, (byte)2, (byte)4);
  }

  /**
   * The new value is stored before the entry switch, so entry actions that read getScreenState see
   * it. States without a case, such as 8 and 24, only change the code.
   */
  public void setScreenState(byte newState) {
    screenState = newState;

    switch (screenState)
    {
    case 1:
      IntroSequence.getInstance().setState((byte)1);
      break;
    case 2:
      loadSoundButtons();
      break;
    case 4:
      restartLoadSequence();
      break;
    case 5:
      startBackgroundMusic();
      break;
    case 7:
      showFirstTitle();
      break;
    case 9:
      startOptionsScreen();
      break;
    case 10:
      startHelp();
      break;
    case 11:
      showInfoPanel();
      break;
    case 12:
      LevelScene.getInstance().resetToStart();
      break;
    case 14:
      showNoLevelMessage();
      break;
    case 15:
      LevelScene.getInstance().setMode((byte)1);
      LevelScene.getInstance().enter();
      break;
    case 16:
      LevelScene.getInstance().startPhase(Flow.getInstance().savePhase);
      break;
    case 17:
      noop();
      break;
    case 18:
      SplashManager.getInstance().start();
      break;
    case 20:
      startEnding();
      break;
    case 23:
      showConfirmMessage();
      break;
    case 32:
      TitleManager.getInstance().start();
      break;
    case 33:
      initExitDialog();
      break;
    case 100:
      DialogManager.getInstance().openDialog();
      break;
    default:
      break;
    }
  }

  public byte getScreenState() {
    return screenState;
  }

  /**
   * Game logic advances here, once per paint. The paused check comes first so no screen handler
   * runs while paused.
   */
  protected void updateFrame()
  {
    if (paused) {
      resumeFromPause();
      return;
    }
    updatePauseState();

    switch (screenState)
    {
    case 1:
      IntroSequence.getInstance().update();
      break;
    case 2:
      handleSoundPromptInput();
      break;
    case 4:
      updateLoading();
      break;
    case 5:
      updateMainMenu();
      break;
    case 7:
      updateIntro();
      break;
    case 8:
      Flow.getInstance().update();
      break;
    case 9:
      handleOptionsMenu();
      break;
    case 10:
      handleHelpInput();
      break;
    case 11:
      handleInfoInput();
      break;
    case 12:
      LevelScene.getInstance().update();
      break;
    case 14:
      updateConfirm();
      break;
    case 15:
      LevelScene.getInstance().updateScene();
      break;
    case 16:
      LevelScene.getInstance().updateOverlay();
      break;
    case 17:
      checkAnimationDone();
      break;
    case 18:
      SplashManager.getInstance().update();
      break;
    case 20:
      updateEnding();
      break;
    case 23:
      updateConfirmDialog();
      break;
    case 24:
      handleTestNoticeInput();
      break;
    case 32:
      TitleManager.getInstance().update();
      break;
    case 33:
      updateExitPromo();
      break;
    case 100:
      DialogManager.getInstance().updateDialog();
      break;
    default:
      break;
    }
  }

  /**
   * The current font is set before updating, so any text measured during the update uses it. With
   * mode 0, each paint calls updateFrame and then paintScreen.
   */
  protected void paintFrame(Graphics graphics)
  {
    Font font = Resources.currentFont();
    if (font != null) {
      graphics.setFont(font);
    }
    int mode = 0;
    if (mode == 0) {
      updateFrame();
    }
    if (mode != 0)
      drawUnsupportedLandscape(graphics);
    else {
      paintScreen(graphics);
    }

    // menuState 5 or 6 draws the credit line on top of every screen.
    if ((GameConfig.menuState == 5) || (GameConfig.menuState == 6))
      drawPublisherMark(graphics);
  }

  /**
   * Uses the canvas's own getWidth and getHeight rather than the Resources sizes. The two lines
   * sit 2 px above and below the centre, anchored HCENTER | BOTTOM (33) and HCENTER | TOP (17),
   * leaving a 4 px gap between them.
   */
  private void drawUnsupportedLandscape(Graphics graphics)
  {
    int width = getWidth();
    int height = getHeight();
    GraphicsUtil.saveClip(graphics);
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);

    String line1 = "游戏不支持横屏";
    String line2 = "请关闭键盘竖屏游戏";
    int centerX = width >> 1;
    int centerY = height >> 1;
    int textColor = 15790136;
    int shadowColor = 8402984;

    GraphicsUtil.drawOutlinedString(graphics, line1, centerX, centerY - 2, textColor, shadowColor, 33);
    GraphicsUtil.drawOutlinedString(graphics, line2, centerX, centerY + 2, textColor, shadowColor, 17);

    GraphicsUtil.restoreClip(graphics);
  }

  /**
   * Each case draws the screen that updateFrame has just advanced. The paused overlay replaces all
   * of them.
   */
  private void paintScreen(Graphics graphics)
  {
    if (paused) {
      drawPauseScreen(graphics);
      return;
    }

    switch (screenState)
    {
    case 1:
      IntroSequence.getInstance().paint(graphics);
      break;
    case 2:
      drawSoundPrompt(graphics);
      break;
    case 4:
      drawLoading(graphics);
      break;
    case 5:
      drawMainMenu(graphics);
      break;
    case 7:
      drawIntro(graphics);
      break;
    case 8:
      Flow.getInstance().paint(graphics);
      break;
    case 9:
      drawOptionsPage(graphics);
      break;
    case 10:
      drawHelpScreen(graphics);
      break;
    case 11:
      drawAboutScreen(graphics);
      break;
    case 12:
      LevelScene.getInstance().paint(graphics);
      break;
    case 14:
      drawConfirmScreen(graphics);
      break;
    case 15:
      LevelScene.getInstance().paintShop(graphics);
      break;
    case 16:
      LevelScene.getInstance().paintMode(graphics);
      break;
    case 17:
      drawWaitingText(graphics);
      break;
    case 18:
      SplashManager.getInstance().paint(graphics);
      break;
    case 20:
      drawEnding(graphics);
      break;
    case 23:
      drawConfirmDialog(graphics);
      break;
    case 24:
      drawTestVersionNotice(graphics);
      break;
    case 32:
      TitleManager.getInstance().paint(graphics);
      break;
    case 33:
      drawExitPromo(graphics);
      break;
    case 100:
      DialogManager.getInstance().paint(graphics);
      break;
    default:
      break;
    }
  }

  /**
   * Reads configure.cfg from "/r5" into memory. Flow.readStaticConfig and then Flow's readConfig
   * read one after the other from the same stream, so that order must stay. On IOException the
   * error goes to Layout.report and the rest of the file is not read.
   */
  private void loadConfiguration()
  {
    try {
      ResourceLoader loader = new ResourceLoader("/r5", false);
      ResourceFile entry = loader.load("configure.cfg");

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getBytes()));

      Flow.readStaticConfig(in);
      Flow.getInstance().readConfig(in);
      in.close();
    } catch (IOException e) {
      Layout.report(e);
    }
  }

  public void loadRecords() {
    SaveData.getInstance().loadHasRecord();
    SaveData.getInstance().loadPlayerData();
    SaveData.getInstance().loadLevelOpen();
    // menuState 5 opens levels 1-1 and 2-1. Every other value opens 1-1. The level records and
    // save slots are read in both cases.
    if (GameConfig.menuState == 5) {
      SaveData.getInstance().unlockLevelIfLocked(1, 1);
      SaveData.getInstance().unlockLevelIfLocked(2, 1);
    } else {
      SaveData.getInstance().unlockLevelIfLocked(1, 1);
    }
    SaveData.getInstance().loadLevelOver();
    SaveData.getInstance().loadGameRecord();
  }

  public void saveOptions() {
    SaveData.saveOptions();
  }

  /**
   * The first four item images and frames become buttons and icons, named "hp", "dahp", "attackUp"
   * and "coin", filling slots 0 to 3. Five style sets follow, each built from parallel name and
   * colour arrays. Each text list is then given a wrapper using the current font.
   */
  private void createSprites()
  {
    Image[] icons = Flow.itemImages;
    Frame[] frames = Flow.itemFrames;

    ChoiceButton[] buttons = new ChoiceButton[7];
    Icon[] icons1 = new Icon[7];
    String[] names = { "hp", "dahp", "attackUp", "coin" };
    for (int i = 0; i < names.length; i++) {
      buttons[i] = new ChoiceButton(icons[i], frames[i]);
      Drawable drawable = buttons[i].frames.part(0, 0);
      icons1[i] = new Icon(names[i], i, drawable);
    }

    TextItem[] items = createTextItems(new String[] { "g1", "g2" }, new int[] { 2429440, 2490489 }, (byte)0);

    TextItem[] items1 = createTextItems(new String[] { "y1", "y2", "y3", "y4", "y5", "y6", "y7", "y8", "y9" }, new int[] { 4465932, 1536917, 554299, 7801211, 7143534, 7216128, 7216128, 31566, 1388445 }, (byte)0);

    TextItem[] items2 = createTextItems(new String[] { "j1", "j2", "j3", "j4", "j5", "j6", "j7", "j8", "j9" }, new int[] { 13817245, 8377330, 6471594, 10046159, 15925030, 16774261, 7733138, 6272208, 4503958 }, (byte)0);

    TextItem[] items3 = createTextItems(new String[] { "d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9" }, new int[] { 13817245, 8377330, 7405567, 6471594, 10046159, 16741853, 4680188, 6471594, 8060784 }, (byte)0);

    TextItem[] items4 = createTextItems(new String[] { "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8" }, new int[] { 13817245, 16773632, 49139, 11289551, 14230065, 11070934, 16224286, 3781962 }, (byte)0);

    scroller = new Scroller();
    introScroller = new Scroller();
    textPainter = new TextPainter();
    subPainter = new TextPainter();

    Font font = Resources.currentFont();

    mainList = new TextList();
    mainList.addStyles(items);
    mainWrapper = new TextWrapper(mainList, font, 0, 2);
    mainBlock = new TextBlock(mainWrapper);

    // The level, option and info lists share the same button and icon arrays, so a change to one
    // of those objects shows in all three.
    levelList = new TextList();
    levelList.buttons = buttons;
    levelList.addStyles(items1);
    levelList.addIcons(icons1);
    levelWrapper = new TextWrapper(levelList, font, 0, 2);
    levelBlock = new TextBlock(levelWrapper);

    shopList = new TextList();
    shopList.addStyles(items2);
    shopWrapper = new TextWrapper(shopList, font, 0, 2);
    shopBlock = new TextBlock(shopWrapper);

    titleList = null;
    titleWrapper = new TextWrapper(titleList, font, 0, 2);
    titleBlock = new TextBlock(titleWrapper);

    optionList = new TextList();
    optionList.buttons = buttons;
    optionList.addStyles(items3);
    optionList.addIcons(icons1);
    optionWrapper = new TextWrapper(optionList, font, 0, 2);

    infoList = new TextList();
    infoList.addStyles(items4);
    infoList.addIcons(icons1);
    infoWrapper = new TextWrapper(infoList, font, 0, 2);
    infoBlock = new TextBlock(infoWrapper);
  }

  /**
   * names and colors are parallel: item i gets names[i] and colors[i]. For example, two names and
   * two colours give two items. A colours array shorter than names throws
   * ArrayIndexOutOfBoundsException.
   */
  public static TextItem[] createTextItems(String[] names, int[] colors, byte flags) {
    int length = names.length;
    TextItem[] items = new TextItem[length];
    for (int i = 0; i < length; i++) {
      items[i] = TextList.createItem(names[i], colors[i], flags);
    }
    return items;
  }

  /**
   * The canvas's own top and bottom panels are built first, then Flow's and LevelScene's panels
   * and LevelScene's overlay.
   */
  private void createTiles() {
    createTopPanel();
    createBottomPanel();

    Flow.getInstance().initPanels();
    LevelScene.getInstance().initPanels();
    LevelScene.getInstance().initOverlay();
  }

  /**
   * Builds a 32 px panel from two bands, rows 0 to 15 and rows 16 to 31. The second band starts
   * with colorB, the first band's second colour, so the two bands meet on the same shade.
   */
  private void createTopPanel()
  {
    int size = 32;
    int colorA = Metrics.shade(100);
    int colorB = Metrics.shade(60);
    int colorC = Metrics.shade(0);

    topPanel = new TextPanel(size, false);
    topPanel.setOrigin(0, 0);
    topPanel.addBand(0, 15, colorA, colorB);
    topPanel.addBand(16, size - 1, colorB, colorC);
  }

  /**
   * Builds a 16 px panel filled with a single band between shade(40) and shade(0).
   */
  private void createBottomPanel()
  {
    int size = 16;
    int colorA = Metrics.shade(40);
    int colorB = Metrics.shade(0);

    bottomPanel = new TextPanel(size, false);
    bottomPanel.setOrigin(0, 0);
    bottomPanel.fillBand(colorA, colorB);
  }

  /**
   * In the info state, id 10 is inserted after id 1, giving 7 entries instead of 6. The menu area
   * is 112 by 177, or 112 by 100 on deviceType 12. Both slots read menuStrip's frame height, so
   * this must run after loadMenuOnce.
   */
  private void initMenuWindows()
  {
    if (GameConfig.isInfoState())
      buttonIds = new byte[] { 0, 1, 10, 3, 4, 5, 6 };
    else {
      buttonIds = new byte[] { 0, 1, 3, 4, 5, 6 };
    }
    Drawable area = new Drawable(0, 0, 112, 177);
    if (Resources.deviceType == 12)
      area = new Drawable(0, 0, 112, 100);
    menuSlot = new WidgetSlot(area, buttonIds.length, menuStrip.getFrameHeight(), 24);

    menuWindow = menuSlot.getWindow();

    Drawable area1 = createDrawable(0, 16, 0);
    gameMenuSlot = new WidgetSlot(area1, Flow.menuEntries.length, menuStrip.getFrameHeight(), 24);

    gameMenuWindow = gameMenuSlot.getWindow();

    LevelScene.getInstance().initShopGrid();
    LevelScene.getInstance().initRewardGrid();
  }

  /**
   * Full-width rect whose bottom stops getMarginHeight() above the screen edge. Example on a 240
   * by 320 screen with x 0, y 16, pad 0: width 240, y 16, height 320 - 0 - 32 - 16 = 272.
   */
  public static Drawable createDrawable(int x, int y, int pad)
  {
    Drawable drawable = new Drawable();
    drawable.x = x;
    drawable.width = (Resources.screenWidth - drawable.x * 2);
    drawable.y = (y + pad);
    drawable.height = (Resources.screenHeight - pad - getMarginHeight() - y);
    return drawable;
  }

  public static int getMarginHeight() {
    return 32;
  }

  /**
   * Loads the soft-key strip once, as 4 frames. drawSoftKey's key codes 1 to 4 map onto these
   * frames.
   */
  private void initButtonStrip() {
    if (buttonStrip == null) {
      ResourceLoader loader = new ResourceLoader("/r1", false);
      ResourceFile entry = loader.load("button.png");
      buttonStrip = ImageStrip.create(entry.toImage(), 4, 1);
    }
  }

  /**
   * Entry action for the sound prompt (state 2). loadMenuImages later builds a new soundButton in
   * place of this one.
   */
  private void loadSoundButtons() {
    ResourceLoader loader = new ResourceLoader("/r1", false);

    ResourceFile[] entries = loader.loadAll(new String[] { "openSound.png", "openSoundGood.png", "sound.png", "sound.sprite" });

    openSoundImage = entries[0].toImage();
    openSoundGoodImage = entries[1].toImage();

    Image image = entries[2].toImage();
    Frame frame = new Frame(entries[3]);
    soundButton = new ChoiceButton(image, frame);
    soundButton.setAnimation(0);
  }

  /**
   * The left soft key keeps the saved volume, or sets 60 if it was 0. The right soft key sets it
   * to 0. Both then go to loading through clearLoadingImages.
   */
  private void handleSoundPromptInput() {
    if (((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT))))
    {
      if (SaveData.optionLevel == 0) {
        SaveData.optionLevel = 60;
      }
      clearLoadingImages();
    } else if (((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT))))
    {
      SaveData.optionLevel = 0;
      clearLoadingImages();
    }
  }

  /**
   * Drops the two prompt images, then enters loading (state 4), whose entry action resets loadStep
   * to 0.
   */
  public void clearLoadingImages() {
    openSoundImage = null;
    openSoundGoodImage = null;
    setScreenState((byte)4);
  }

  /**
   * Items sit at y 140, 174 and 192, top-centred with anchor 17. On screens 240 px tall or shorter
   * all three shift up by 50, to 90, 124 and 142. Painting also advances soundButton by one frame.
   */
  private void drawSoundPrompt(Graphics graphics) {
    GraphicsUtil.clearScreen(graphics);

    int baseY = 140;

    int buttonY = 174;

    int soundY = 192;
    int offset = 0;
    if (Resources.screenHeight <= 240)
      offset = -50;
    soundButton.paint(graphics, Resources.centerX, baseY + offset);
    soundButton.nextFrame();
    graphics.drawImage(openSoundImage, Resources.centerX, buttonY + offset, 17);
    graphics.drawImage(openSoundGoodImage, Resources.centerX, soundY + offset, 17);

    drawSoftKey(graphics, (byte)1, (byte)1);
    drawSoftKey(graphics, (byte)2, (byte)2);
  }

  /**
   * Loads the saved options into the working copies. For example, optionLevel 60 gives index 3.
   */
  private void applyOptionValues() {
    setVibrationEnabled(SaveData.vibrationOn);
    setSelectedIndex(percentToIndex(SaveData.optionLevel));
  }

  /**
   * Commits the working copies. For example, index 3 is saved as level 60.
   */
  private void saveOptionValues() {
    SaveData.vibrationOn = vibrationEnabled;
    SaveData.optionLevel = (byte)indexToPercent(optionIndex);
  }

  /**
   * Loads the saved values first so the screen opens showing them. The game is suspended only when
   * the screen was opened from play.
   */
  private void startOptionsScreen() {
    applyOptionValues();
    saveIfInGame();
    OptionMenu.getInstance().open();
  }

  /**
   * OptionMenu state 1 handles input. State 2 steps the opening animation and starts the slide-in
   * once the menu reaches 1. State 3 steps the closing animation and, once it reaches 0, resumes
   * the game if needed and leaves the screen.
   */
  private void handleOptionsMenu()
  {
    OptionMenu menu = OptionMenu.getInstance();
    switch (menu.getState())
    {
    case 1:
      handleOptionsNav();
      break;
    case 2:
      menu.stepOpen(false);
      if (menu.getState() == 1) {
        slidePanelIn();
      }
      break;
    case 3:
      menu.stepClose(false);
      if (menu.getState() == 0) {
        restoreIfInGame();
        returnFromSubscreen();
      }
      break;
    default:
      break;
    }
  }

  /**
   * GameConfig.vibrateEnabled chooses the layout here and in drawOptionsPage. Both must agree
   * on which rows exist.
   */
  private void handleOptionsNav()
  {
    if (!GameConfig.vibrateEnabled) {
      handleSingleNav();
    }
    else
      handleDualNav();
  }

  /**
   * One row, volume only. Left and right wrap within 0 to 5: left from 0 gives 5, right from 5
   * gives 0. The right soft key commits the values, reapplies the saved volume and starts closing.
   */
  private void handleSingleNav()
  {
    if (Resources.input.wasPressed(FlagKeys.LEFT)) {
      switch (cursor)
      {
      case 0:
        int index = optionIndex - 1;
        if (index < 0) {
          index = 5;
        }

        setSelectedIndex(index);
      }
    }
    else if (Resources.input.wasPressed(FlagKeys.RIGHT)) {
      switch (cursor)
      {
      case 0:
        int index = optionIndex + 1;
        if (index > 5) {
          index = 0;
        }

        setSelectedIndex(index);
      }
    }
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      saveOptionValues();
      Flow.setVolume(SaveData.optionLevel);
      OptionMenu.getInstance().close();
    }
  }

  /**
   * Two rows: cursor 0 is vibration and 1 is volume. Up and down wrap between them. On the
   * vibration row, left and right both toggle the flag. The right soft key commits the values and
   * closes, as in handleSingleNav.
   */
  private void handleDualNav() {
    if (Resources.input.wasPressed(FlagKeys.UP)) {
      cursor = (byte)(cursor - 1);
      if (cursor < 0) {
        cursor = 1;
      }
    } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
      cursor = (byte)(cursor + 1);
      if (cursor > 1) {
        cursor = 0;
      }
    }
    else if (Resources.input.wasPressed(FlagKeys.LEFT)) {
      switch (cursor)
      {
      case 0:
        setVibrationEnabled(vibrationEnabled ? false : true);

        break;
      case 1:
        int index = optionIndex - 1;
        if (index < 0) {
          index = 5;
        }

        setSelectedIndex(index);
      }
    }
    else if (Resources.input.wasPressed(FlagKeys.RIGHT)) {
      switch (cursor)
      {
      case 0:
        setVibrationEnabled(vibrationEnabled ? false : true);

        break;
      case 1:
        int index = optionIndex + 1;
        if (index > 5) {
          index = 0;
        }

        setSelectedIndex(index);
      }
    }
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      saveOptionValues();
      Flow.setVolume(SaveData.optionLevel);
      OptionMenu.getInstance().close();
    }
  }

  /**
   * The flag edited here is saved to SaveData.vibrationOn. Switching it on vibrates for 500 ms as
   * feedback. Because applyOptionValues calls this on entry, opening the options screen with the
   * flag on also vibrates once.
   */
  private void setVibrationEnabled(boolean enabled) {
    if (enabled) {
      optionIconActive.setAnimation(2);
      MainMidlet.getInstance().vibrate(500);
    } else {
      optionIconActive.setAnimation(3);
    }
    vibrationEnabled = enabled;
  }

  /**
   * Previews the volume right away. For example, index 2 sets volume 40 and sound animation 3, and
   * index 5 uses animation 0. Only saveOptionValues makes the change persist.
   */
  private void setSelectedIndex(int index) {
    soundButton.setAnimation(5 - index);
    optionIndex = (byte)index;
    Flow.setVolume(indexToPercent(index));
  }

  /**
   * Integer division rounds down: 60 gives 3, 50 gives 2, 100 gives 5.
   */
  private int percentToIndex(int percent) {
    return 5 * percent / 100;
  }

  /**
   * Maps 0 to 5 onto 0, 20, 40, 60, 80 and 100. A saved 50 becomes index 2 and is saved back as
   * 40.
   */
  private int indexToPercent(int index) {
    return index * 100 / 5;
  }

  /**
   * Must use the same GameConfig.vibrateEnabled test as handleOptionsNav, so the rows drawn match
   * the rows navigated.
   */
  private void drawOptionsPage(Graphics graphics) {
    if (!GameConfig.vibrateEnabled) {
      drawSoundOptions(graphics);
    }
    else
      drawVibrationAndSoundOptions(graphics);
  }

  /**
   * left holds the menu's centre x and right its bottom edge. Rows are placed up from the bottom:
   * vibration icon at bottom - 162 with its label at bottom - 202, volume icon at bottom - 83 with
   * its label at bottom - 125. On screens 240 px tall or shorter the bottom moves down 40 first.
   * The arrows sit 33 px either side of the selected icon.
   */
  private void drawVibrationAndSoundOptions(Graphics graphics)
  {
    OptionMenu menu = OptionMenu.getInstance();
    menu.setViewport(getActiveViewport());

    int left = menu.getCenterX();
    int right = menu.getBottom();

    int y1 = 162;

    int y2 = 202;

    int y3 = 83;

    int y4 = 125;
    if (Resources.screenHeight <= 240)
      right += 40;
    int leftX = left;
    int leftY = right - y1;

    int leftArrowX = leftX;
    int leftArrowY = right - y2;

    int rightX = left;
    int rightY = right - y3;

    int rightArrowX = rightX;
    int rightArrowY = right - y4;

    int anchor = 17;
    int selectedX = 0;
    int selectedY = 0;
    switch (cursor)
    {
    case 0:
      selectedX = leftX;
      selectedY = leftY;

      break;
    case 1:
      selectedX = rightX;
      selectedY = rightY;
    }

    int arrowLeftX = selectedX - 33;
    int arrowRightX = selectedX + 33;

    drawBackground(graphics);
    menu.paintPanel(graphics);
    menu.paintTitle(graphics, optionImage);
    menu.paintSelection(graphics, 0, 1, cursor);

    optionTextStrip.drawFrame(graphics, 1, 0, leftArrowX, leftArrowY, anchor);
    optionIconActive.paint(graphics, leftX, leftY);
    optionIconActive.nextFrame();

    optionTextStrip.drawFrame(graphics, 2, 0, rightArrowX, rightArrowY, anchor);
    soundButton.paint(graphics, rightX, rightY);
    soundButton.nextFrame();

    drawLeftArrow(graphics, arrowLeftX, selectedY);
    drawRightArrow(graphics, arrowRightX, selectedY);

    // The soft key appears only once the menu is interactive, not during the open or close
    // animation.
    if (menu.getState() == 1)
      drawSoftKey(graphics, (byte)2, (byte)4);
  }

  /**
   * Single-row layout: volume icon at bottom - 140 and its label at bottom - 180. When cursor is
   * 0, the arrows sit 33 px either side of that icon.
   */
  private void drawSoundOptions(Graphics graphics)
  {
    OptionMenu menu = OptionMenu.getInstance();
    menu.setViewport(getActiveViewport());

    int left = menu.getCenterX();
    int right = menu.getBottom();

    int leftX = left;
    int leftY = right - 140;

    int textX = leftX;
    int textY = right - 180;

    int anchor = 17;
    int selectedX = 0;
    int selectedY = 0;
    switch (cursor)
    {
    case 0:
      selectedX = leftX;
      selectedY = leftY;

      break;
    }

    int arrowLeftX = selectedX - 33;
    int arrowRightX = selectedX + 33;

    drawBackground(graphics);
    menu.paintPanel(graphics);
    menu.paintTitle(graphics, optionImage);
    menu.paintSelection(graphics, 0, 1, cursor);

    optionTextStrip.drawFrame(graphics, 2, 0, textX, textY, anchor);
    soundButton.paint(graphics, leftX, leftY);
    soundButton.nextFrame();

    drawLeftArrow(graphics, arrowLeftX, selectedY);
    drawRightArrow(graphics, arrowRightX, selectedY);

    if (menu.getState() == 1)
      drawSoftKey(graphics, (byte)2, (byte)4);
  }

  /**
   * Page 0 is laid out now and again by handleHelpInput when opening finishes, because the content
   * area may differ once the menu is fully open.
   */
  private void startHelp()
  {
    saveIfInGame();
    OptionMenu.getInstance().open();
    helpPage = 0;
    showHelpPage();
    setPanelText(4465932, 3750201, (byte)0);
  }

  /**
   * Wraps the page to the content width of the active viewport and replaces levelBlock. The
   * painter is relaid and the scroller is reset, so every page starts at the scroller's initial
   * position.
   */
  private void showHelpPage() {
    String text = joinLines(GameConfig.helpTexts[helpPage]);
    Drawable area = OptionMenu.getInstance().getContentArea(getActiveViewport());
    levelBlock = levelWrapper.wrap(text, area.width);
    textPainter.setBlock(levelBlock);
    textPainter.layout();
    scroller.setArea(area);
    scroller.setBlock(levelBlock);
    scroller.reset();
  }

  /**
   * Every line is followed by "\n", including the last: {"a", "b"} gives "a\nb\n". An empty array
   * gives "".
   */
  public String joinLines(String[] lines) {
    StringBuffer buffer = new StringBuffer();
    int length = lines.length;
    for (int i = 0; i < length; i++) {
      buffer.append(new StringBuffer().append(lines[i]).append("\n").toString());
    }
    return buffer.toString();
  }

  private void handleHelpInput() {
    OptionMenu menu = OptionMenu.getInstance();
    switch (menu.getState())
    {
    case 1:
      handleHelpNav();
      break;
    case 2:
      menu.stepOpen(false);
      if (menu.getState() == 1) {
        showHelpPage();
        slidePanelIn();
      }
      break;
    case 3:
      menu.stepClose(false);
      if (menu.getState() == 0) {
        restoreIfInGame();
        returnFromSubscreen();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Scrolls every frame by a base of -2. Holding down gives -4 and holding up gives +2. A page
   * turn keeps the base -2. Left works only above page 0, forward only below the last page. The
   * right soft key check runs after the scroll, so closing still scrolls one frame.
   */
  private void handleHelpNav() {
    int delta = -2;
    if (Resources.input.wasPressed(FlagKeys.LEFT)) {
      if (helpPage > 0) {
        helpPage = (byte)(helpPage - 1);
        showHelpPage();
      }
    }
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT | FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
    {
      int count = getHelpPageCount();
      if (helpPage < count - 1) {
        helpPage = (byte)(helpPage + 1);
        showHelpPage();
      }
    }
    else if (Resources.input.isDown(FlagKeys.DOWN))
      delta -= 2;
    else if (Resources.input.isDown(FlagKeys.UP))
      delta += 4;
    scrollPanel(delta);

    if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
      OptionMenu.getInstance().close();
  }

  /**
   * The page arrows hide at each end. While the menu is interactive, "page/count" is shown, and
   * the left soft key is drawn only when more pages follow.
   */
  private void drawHelpScreen(Graphics graphics) {
    drawBackground(graphics);
    OptionMenu menu = OptionMenu.getInstance();
    Viewport viewport = getActiveViewport();
    menu.setViewport(viewport);
    menu.paintPanel(graphics);
    menu.paintTitle(graphics, helpImage);

    drawViewportPanel(graphics, viewport);

    int count = getHelpPageCount();
    menu.paintPageArrows(graphics, helpPage != 0, helpPage != count - 1);

    if (menu.getState() == 1) {
      drawPageNumber(graphics, helpPage + 1, count);

      if (helpPage + 1 != count) {
        drawSoftKey(graphics, (byte)1, (byte)3);
      }
      drawSoftKey(graphics, (byte)2, (byte)4);
    }
  }

  private int getHelpPageCount() {
    return GameConfig.helpTexts.length;
  }

  /**
   * In-game subscreens use Flow's gameViewport. Menu-side subscreens use fullViewport.
   */
  private Viewport getActiveViewport() {
    return inGame ? Flow.getInstance().gameViewport : fullViewport;
  }

  private void saveIfInGame() {
    if (inGame)
      Flow.getInstance().suspendForMenu();
  }

  private void restoreIfInGame() {
    if (inGame)
      Flow.getInstance().resumeFromMenu();
  }

  /**
   * Each draw call also advances the arrow by one animation frame, so drawing an arrow twice in
   * one paint makes it animate twice as fast.
   */
  public void drawLeftArrow(Graphics graphics, int x, int y) {
    leftArrow.paint(graphics, x, y);
    leftArrow.nextFrame();
  }

  public void drawRightArrow(Graphics graphics, int x, int y) {
    rightArrow.paint(graphics, x, y);
    rightArrow.nextFrame();
  }

  public void drawSideArrow(Graphics graphics, int x, int y) {
    sideArrowLeft.paint(graphics, x, y);
    sideArrowLeft.nextFrame();
  }

  public void drawSideArrowRight(Graphics graphics, int x, int y) {
    sideArrowRight.paint(graphics, x, y);
    sideArrowRight.nextFrame();
  }

  /**
   * Draws the scrolling panel into the content area of the active viewport through drawPanel.
   */
  private void drawViewportPanel(Graphics graphics, Viewport viewport) {
    drawPanel(graphics, OptionMenu.getInstance().getContentArea(getActiveViewport()));
  }

  /**
   * Draws text such as "2/5", centred at the screen's bottom edge with anchor 33.
   */
  private void drawPageNumber(Graphics graphics, int page, int count) {
    GraphicsUtil.setTextStyle(2);
    GraphicsUtil.setTextColor(15590526);
    GraphicsUtil.setOutlineColor(2042411);

    GraphicsUtil.drawStyledString(graphics, new StringBuffer().append(page).append("/").append(count).toString(), Resources.centerX, Resources.screenHeight, 33);
  }

  /**
   * In game, Flow's slide animator and viewport are used. Otherwise the canvas's own animator and
   * fullViewport are used, which drawMenuBase steps.
   */
  public void slidePanelIn()
  {
    if (inGame) {
      Flow.startSlide(Flow.getInstance().slideAnimator, Flow.getInstance().slideViewport, 1, false);
    }
    else
      Flow.startSlide(animator, fullViewport, 1, false);
  }

  /**
   * Fills mainBlock with GameConfig.infoLines and points the shared scroller at it before the open
   * animation starts.
   */
  private void showInfoPanel()
  {
    OptionMenu menu = OptionMenu.getInstance();
    menu.open();
    mainBlock.setLines(GameConfig.infoLines);
    setPanelText(4465932, 3750201, (byte)0);
    showPanel(mainBlock, menu.getContentArea(fullViewport));
  }

  /**
   * During opening and closing, showPanel runs every frame so the scroller follows the moving
   * content area. This resets its scroll position on each of those frames.
   */
  private void handleInfoInput()
  {
    OptionMenu menu = OptionMenu.getInstance();
    switch (menu.getState())
    {
    case 1:
      scrollAbout();
      break;
    case 2:
      menu.stepOpen(false);
      showPanel(mainBlock, menu.getContentArea(fullViewport));
      if (menu.getState() == 1)
        slidePanelIn();
      break;
    case 3:
      menu.stepClose(false);
      showPanel(mainBlock, menu.getContentArea(fullViewport));
      if (menu.getState() == 0)
        returnFromSubscreen();
      break;
    default:
      break;
    }
  }

  /**
   * Auto-scroll works as in handleHelpNav. The right soft key starts closing the panel but still
   * lets this frame's scroll happen.
   */
  private void scrollAbout() {
    int delta = -2;
    int step = -2;
    int stepBack = 4;
    if (Resources.input.isDown(FlagKeys.DOWN))
      delta += step;
    else if (Resources.input.isDown(FlagKeys.UP))
      delta += stepBack;
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      OptionMenu.getInstance().close();
    }

    scrollPanel(delta);
  }

  private void drawAboutScreen(Graphics graphics) {
    drawBackground(graphics);
    OptionMenu menu = OptionMenu.getInstance();
    menu.setViewport(fullViewport);
    menu.paintPanel(graphics);
    menu.paintTitle(graphics, aboutImage);
    menu.paintSelection(graphics, 0, 2, 1);

    drawPanel(graphics, OptionMenu.getInstance().getContentArea(getActiveViewport()));

    if (menu.getState() == 1)
      drawSoftKey(graphics, (byte)2, (byte)4);
  }

  private void showNoLevelMessage()
  {
    // Reached from a cleared level too, after resetGameState dropped the menu background.
    if (menuBackground == null)
      menuBackground = new ResourceLoader("/r1", false).load("menuBg.png").toImage();
    setTitleText("您尚未购买任何关卡，请先购买。");
  }

  /**
   * Handles state 14: the left soft key opens the level shop (state 12) and the right soft key
   * returns to the main menu.
   */
  private void updateConfirm() {
    if ((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
    {
      openLevelShop();
    } else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      enterMainScreen();
    }
  }

  /**
   * drawFooter shows the titleBlock that showNoLevelMessage set through setTitleText.
   */
  private void drawConfirmScreen(Graphics graphics)
  {
    drawMenuBase(graphics);
    drawFooter(graphics);
    drawSoftKey(graphics, (byte)1, (byte)1);
    drawSoftKey(graphics, (byte)2, (byte)2);
  }

  /**
   * Cycles 0 to 5 and wraps: after 5 the next call gives 0.
   */
  public void advanceAnimation() {
    animTick = (byte)(animTick + 1);
    if (animTick >= 6)
      animTick = 0;
  }

  public boolean isAnimating()
  {
    boolean animating = false;
    if (animTick > 0) {
      animating = true;
    }
    return animating;
  }

  /**
   * resetGameState switches to the play state (8) before Flow is set up. The new Contract gets
   * starting health, money and max health for the given stage and level, zeroed counters, and -1
   * in all three item slots.
   */
  public void startNewGame(int stage, int level) {
    resetGameState();
    Flow flow = Flow.getInstance();
    Contract contract = new Contract();
    contract.hp = flow.startHealth(stage, level);
    contract.coins = flow.startMoney(stage, level);
    contract.attributes = new short[Character.getStatCount()];
    contract.kills = 0;
    contract.score = 0;
    contract.playTime = 0;
    contract.combo = 0;
    contract.maxHp = flow.startMaxHealth(stage, level);
    contract.itemA = -1;
    contract.itemB = -1;
    contract.itemC = -1;
    contract.flags = 0;

    Flow.getInstance().startGame(contract);
    Flow.getInstance().enterStage((byte)stage, (byte)level);
  }

  /**
   * Dropping menuBackground frees the image during play. Loading step 50 and showNoLevelMessage
   * reload it when it is null.
   */
  public void resetGameState()
  {
    menuBackground = null;
    setScreenState((byte)8);
  }

  /**
   * Loads menu assets from "/r1" in four batches. menuStrip is cut 11 by 1, matching frame ids 0
   * to 10 in buttonIds. Pairs that share one image and frame set, such as the two arrows and the
   * two option icons, keep separate animation state.
   */
  private void loadMenuImages()
  {
    ResourceLoader loader = new ResourceLoader("/r1", false);

    ResourceFile[] entries = loader.loadAll(new String[] { "menuItemBorder.png", "menuItemBorder.sprite", "menu.png" });

    Image borderImage = entries[0].toImage();
    Frame borderFrame = new Frame(entries[1]);
    menuItemButton = new ChoiceButton(borderImage, borderFrame);
    menuStrip = ImageStrip.create(entries[2].toImage(), 11, 1);

    ResourceFile[] entries1 = loader.loadAll(new String[] { "smallArrow.png", "smallArrow.sprite", "bigArrow.png", "bigArrow.sprite", "slate.png", "slate.sprite", "help.png", "about.png", "option.png" });

    Image smallArrowImage = entries1[0].toImage();
    Frame smallArrowFrame = new Frame(entries1[1]);
    leftArrow = new ChoiceButton(smallArrowImage, smallArrowFrame);
    rightArrow = new ChoiceButton(smallArrowImage, smallArrowFrame);
    // Both arrows share one image and frame set. The right-hand copy is mirrored.
    rightArrow.setTransform(Sprite.TRANS_MIRROR);

    Image bigArrowImage = entries1[2].toImage();
    Frame bigArrowFrame = new Frame(entries1[3]);
    sideArrowLeft = new ChoiceButton(bigArrowImage, bigArrowFrame);
    sideArrowRight = new ChoiceButton(bigArrowImage, bigArrowFrame);
    sideArrowRight.setTransform(Sprite.TRANS_MIRROR);

    clearUpButton();
    clearDownButton();

    Image slateImage = entries1[4].toImage();
    Frame slateFrame = new Frame(entries1[5]);
    // OptionMenu.slate and slateButton share one image and frame set but are separate buttons.
    OptionMenu.slate = new ChoiceButton(slateImage, slateFrame);
    slateButton = new ChoiceButton(slateImage, slateFrame);

    helpImage = entries1[6].toImage();
    aboutImage = entries1[7].toImage();
    optionImage = entries1[8].toImage();

    ResourceFile[] entries2 = loader.loadAll(new String[] { "optionText.png", "optionIcon.png", "optionIcon.sprite", "sound.png", "sound.sprite" });

    optionTextStrip = ImageStrip.create(entries2[0].toImage(), 3, 1);

    Image optionIconImage = entries2[1].toImage();
    Frame optionIconFrame = new Frame(entries2[2]);
    optionIcon = new ChoiceButton(optionIconImage, optionIconFrame);
    optionIconActive = new ChoiceButton(optionIconImage, optionIconFrame);

    Image soundImage = entries2[3].toImage();
    Frame soundFrame = new Frame(entries2[4]);
    soundButton = new ChoiceButton(soundImage, soundFrame);
    soundButton.setAnimation(0);

    ResourceFile[] entries3 = loader.loadAll(new String[] { "shopText.png", "shopItemBorder.png", "hpDsc.png", "hp2Dsc.png", "attDsc.png", "M.png", "pNum.png" });

    shopTextImage = entries3[0].toImage();
    shopBorderImage = entries3[1].toImage();
    hpIcons = new Image[3];
    hpIcons[0] = entries3[2].toImage();
    hpIcons[1] = entries3[3].toImage();
    hpIcons[2] = entries3[4].toImage();
    numberImage = entries3[5].toImage();
    numberStrip = ImageStrip.create(entries3[6].toImage(), 1, 10);
  }

  /**
   * Entry action for state 4. loadStep 0 restarts every loading step, but the once-flags skip work
   * that is already done.
   */
  public void restartLoadSequence()
  {
    loadStep = 0;
  }

  private void updateLoading() {
    // Work is spread over frames, one case per step, so the progress bar in drawLoading can repaint
    // between them. The order is load-bearing. menuStrip is built at step 10 and read by
    // initMenuWindows at step 95. menuWindow, created at 95, is used by finishLoading at 100.
    if (loadStep != 100) {
      switch (loadStep)
      {
      case 5:
        Flow.stopMusic();
        Flow.loadMusic("/r4", "menu.mid", 1);
        Flow.setVolume(SaveData.optionLevel);
        break;
      case 10:
        loadMenuOnce();
        break;
      case 25:
        loadGameOnce();
        break;
      case 40:
        loadResourcesOnce();
        break;
      case 50:
        // Reloads the background if resetGameState dropped it. The logo is not loaded when
        // menuState is 1, and drawLogo skips it in that case too.
        ResourceLoader loader = new ResourceLoader("/r1", false);
        if (menuBackground == null)
          menuBackground = loader.load("menuBg.png").toImage();
        if ((GameConfig.menuState != 1) && (gameLogo == null)) {
          gameLogo = loader.load("gameLogo.png").toImage();
        }
        break;
      case 60:
        SaveData.getInstance().loadLastStage();
        break;
      case 70:
        SaveData.getInstance().loadPlayerData();
        break;
      case 90:
        if (GameConfig.isInfoState()) {
          initExitDialog();
        }
        break;
      case 95:
        Flow.getInstance().initMenuData();
        initMenuWindows();
        break;
      default:
        break;
      }
      // The step goes up by 5 on every frame, so only multiples of 5 can match a case. From 0,
      // step 95 runs on the 20th frame and finishLoading runs on the 21st.
      loadStep = (byte)(loadStep + 5);
    }
    else {
      finishLoading();
    }
  }

  /**
   * menuWindow must exist, so initMenuWindows at step 95 must come first. Switching to state 5
   * starts the menu music.
   */
  private void finishLoading()
  {
    menuWindow.reset();
    Flow.getInstance().onMenuReady();
    setScreenState((byte)5);
  }

  public void drawLoading(Graphics graphics) {
    GraphicsUtil.clearScreen(graphics);
    drawLoadingBar(graphics, loadStep);
  }

  // Loading progress bar.
  private void drawLoadingBar(Graphics graphics, int progress) {
    // The bar is 120 px wide, centred, 52 px above the bottom, and 2 px tall. For example,
    // progress 50 fills 120 * 50 / 100 = 60 px.
    int barWidth = 120;

    int highlightWidth = 2;
    int fillWidth = barWidth * progress / 100;
    int fillBorder = 2;

    int barX = (Resources.screenWidth - barWidth) / 2;
    int barY = Resources.screenHeight - 52;
    graphics.setColor(4146263);

    graphics.fillRect(barX, barY, barWidth, highlightWidth);
    graphics.setColor(9738145);
    graphics.fillRect(barX, barY, fillWidth, fillBorder);
  }

  /**
   * Entry action for the main menu. It clears any leftover slide offset so the background is drawn
   * unshifted.
   */
  private void startBackgroundMusic() {
    if (Flow.isSoundOn()) {
      Flow.playMusic("menu.mid", -1);
    }
    fullViewport.setOffset(0, 0);
  }

  /**
   * Left and right move the circular menu window one step. The left soft key activates the entry
   * at the current index.
   */
  private void updateMainMenu()
  {
    if (Resources.input.wasPressed(FlagKeys.LEFT)) {
      menuWindow.retreat(1);
    }
    else if (Resources.input.wasPressed(FlagKeys.RIGHT)) {
      menuWindow.advance(1);
    }
    else if ((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
    {
      updateItemSelection();
    }
  }

  public void drawMainMenu(Graphics graphics) {
    drawMenuBase(graphics);
    drawSoftKey(graphics, (byte)1, (byte)1);
  }

  /**
   * While the slide animator runs it is stepped here, and the offset is zeroed when it stops. Only
   * the selected entry is drawn: its frame 30 px above the bottom, its label 7 px lower, and
   * arrows 60 px either side of a centre shifted 20 px right.
   */
  private void drawMenuBase(Graphics graphics)
  {
    if (animator.isRunning()) {
      animator.step();
      if (!animator.isRunning()) {
        fullViewport.setOffset(0, 0);
      }

    }

    GraphicsUtil.clearScreen(graphics);

    int x = Resources.centerX;
    int y = fullViewport.offsetY(0);
    graphics.drawImage(menuBackground, x, y, 17);

    Overlay[] overlays = Flow.getInstance().overlays;
    for (int i = 0; i < overlays.length; i++) {
      Flow.getInstance().drawOverlay(graphics, overlays[i]);
    }
    if (gameLogo != null) {
      // The logo's top is placed at screenHeight - logoHeight + 30 with a top anchor, so its
      // bottom 30 rows fall below the screen edge.
      drawLogo(graphics, Resources.screenHeight - gameLogo.getHeight() + 30);
    }

    int selected = menuSlot.getWindow().getIndex();

    int top = 17;

    int centerX = Resources.centerX + 20;

    int leftX = centerX - 60;

    int rightX = centerX + 60;

    int bottomY = Resources.screenHeight - 30;

    Drawable area = menuItemButton.frames.part(0, 0);

    int buttonId = buttonIds[selected];
    graphics.setColor(getTextColor(buttonId));

    area.paint(graphics, centerX, bottomY);
    menuStrip.drawFrame(graphics, buttonId, 0, centerX, bottomY + 7, top);

    int arrowFrame = getArrowFrame(selected);
    menuItemButton.paintFrame(graphics, arrowFrame, 0, centerX, bottomY);
    int arrowY = bottomY + 13;

    drawLeftArrow(graphics, leftX, arrowY);
    drawRightArrow(graphics, rightX, arrowY);
  }

  /**
   * Maps a position to a border frame: 0, 8, 9 and 10 give 0; 2 gives 3; 6 and 7 give 2; anything
   * else gives 1. drawMenuBase passes the window index and drawItemRow passes the loop index.
   */
  private int getArrowFrame(int index) {
    int result;
    switch (index)
    {
    case 0:
    case 8:
    case 9:
    case 10:
      result = 0;
      break;
    case 2:
      result = 3;
      break;
    case 6:
    case 7:
      result = 2;
      break;
    default:
      result = 1;
      break;
    }
    return result;
  }

  /**
   * Id 10 gets a colour of its own; every other id shares one colour.
   */
  private int getTextColor(int buttonId)
  {
    if (buttonId == 10)
      return 14896402;
    return 2581695;
  }

  /**
   * Draws the visible entries from start to end inclusive, stepping down by itemHeight + itemGap.
   * Arrows are drawn only beside the selected entry, and not at all when disabled is true.
   */
  public void drawItemRow(Graphics graphics, WidgetSlot slot, byte[] ids, boolean disabled)
  {
    CircularWindow window = slot.getWindow();

    int start = window.getStart();
    int end = window.getEnd();
    int selected = window.getIndex();

    int y = slot.getY();
    int top = 17;
    int spacing = slot.itemHeight + slot.itemGap;

    int count = 0;

    int centerX = slot.getX();
    int leftX = centerX - 60;
    int rightX = centerX + 60;

    for (int i = start; i <= end; i++) {
      Drawable area = menuItemButton.frames.part(0, 0);

      byte buttonId = ids[i];
      graphics.setColor(getTextColor(buttonId));

      area.paint(graphics, centerX, y);
      menuStrip.drawFrame(graphics, buttonId, 0, centerX, y + 7, top);

      int arrowFrame = getArrowFrame(i);
      menuItemButton.paintFrame(graphics, arrowFrame, 0, centerX, y);

      if (i == selected) {
        int arrowY = y + 13;
        if (!disabled) {
          drawLeftArrow(graphics, leftX, arrowY);
          drawRightArrow(graphics, rightX, arrowY);
        }
      }
      y += spacing;

      count++;
    }
  }

  /**
   * Dispatches on the button id, not the position, so inserting id 10 does not shift the actions
   * of other entries. New game with a save asks for confirmation (type 1) first. Exit uses the
   * exit dialog (state 33) in the info state, and the exit confirmation (type 0) otherwise.
   */
  private void updateItemSelection()
  {
    int index = menuWindow.getIndex();
    switch (buttonIds[index])
    {
    case 0:
      if (SaveData.getInstance().hasRecord())
        showConfirm((byte)1);
      else
        newGameOrConfirm();
      break;
    // Continue resumes the stored stage and level. Without a save, the notice of type 2 is
    // shown instead.
    case 1:
      if (SaveData.getInstance().hasRecord())
        continueGame();
      else
        showConfirm((byte)2);
      break;
    case 3:
      openOptions(false);
      break;
    case 4:
      openHelp(false);
      break;
    case 5:
      openAbout(false);
      break;
    case 6:
      if (GameConfig.isInfoState()) {
        setScreenState((byte)33);
        exitDialog.show();
      } else {
        showConfirm((byte)0);
      }
      break;
    case 10:
      setScreenState((byte)33);
      exitDialog.showMore();
      break;
    default:
      break;
    }
  }

  private void continueGame()
  {
    startNewGame(Flow.getInstance().currentStage, Flow.getInstance().currentLevel);
  }

  /**
   * The type must be stored before the state change, because the entry action for state 23 reads
   * it.
   */
  private void showConfirm(byte value)
  {
    confirmType = value;
    setScreenState((byte)23);
  }

  /**
   * Wraps the message for this type into titleBlock. Type 2 is an information notice only, so it
   * turns off the cancel key.
   */
  private void showConfirmMessage() {
    confirmShown = true;
    confirmCancelable = true;
    switch (confirmType)
    {
    case 0:
      setTitleText("确定退出游戏吗？");
      break;
    case 1:
      setTitleText("开始游戏会清空所有记录，是否继续？");
      break;
    case 2:
      setTitleText("开始游戏后才能继续游戏。");
      confirmCancelable = false;
      break;
    default:
      break;
    }
  }

  /**
   * Left soft key: type 0 quits, type 1 wipes the records and starts a new game, type 2 returns to
   * the menu. The right soft key returns to the menu for types 0 and 1 and is ignored for type 2.
   */
  private void updateConfirmDialog()
  {
    if ((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
    {
      if (confirmShown) {
        switch (confirmType) {
        case 0:
          exitGame();
          break;
        case 1:
          wipeAndStartNewGame();
          break;
        case 2:
          enterMainScreen(); } 
      }
    }
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      if (confirmCancelable) {
        switch (confirmType) {
        case 0:
          enterMainScreen();
          break;
        case 1:
          enterMainScreen(); }
      }
    }
  }

  /**
   * Soft-key labels follow confirmShown and confirmCancelable, matching the keys that
   * updateConfirmDialog accepts.
   */
  private void drawConfirmDialog(Graphics graphics)
  {
    drawMenuBase(graphics);
    drawFooter(graphics);
    if (confirmShown) {
      drawSoftKey(graphics, (byte)1, (byte)1);
    }
    if (confirmCancelable)
      drawSoftKey(graphics, (byte)2, (byte)2);
  }

  /**
   * Reached only when no save exists, so in practice this starts level 4-1.
   */
  private void newGameOrConfirm() {
    if (SaveData.getInstance().hasRecord())
      showConfirm((byte)1);
    else
      startNewGame(4, 1);
  }

  /**
   * Switching to state 12 makes LevelScene reset to its starting view.
   */
  private void openLevelShop()
  {
    setScreenState((byte)12);
  }

  /**
   * inGame must be set before the state change, because the entry action reads it through
   * saveIfInGame. openHelp and openAbout follow the same order.
   */
  public void openOptions(boolean fromGame)
  {
    inGame = fromGame;
    setScreenState((byte)9);
  }

  public void openHelp(boolean fromGame)
  {
    inGame = fromGame;
    setScreenState((byte)10);
  }

  public void openAbout(boolean fromGame)
  {
    inGame = fromGame;
    setScreenState((byte)11);
  }

  /**
   * Options are saved before music stops and the midlet quits, so the current volume and vibration
   * settings persist.
   */
  public void exitGame()
  {
    saveOptions();
    Flow.stopMusic();
    MainMidlet.getInstance().quit();
  }

  /**
   * Goes back through loading rather than straight to the menu. The once-flags keep this quick,
   * and steps such as music and save loading run again.
   */
  public void returnToMenu() {
    setScreenState((byte)4);
  }

  public void enterMainScreen() {
    setScreenState((byte)5);
  }

  /**
   * From play, the state is set back to 8 and Flow is resumed. From the menu, it returns to the
   * main menu.
   */
  public void returnFromSubscreen() {
    if (inGame) {
      setScreenState((byte)8);
      Flow.getInstance().resume();
    } else {
      enterMainScreen();
    }
  }

  /**
   * In game, the subscreen is drawn over Flow's background. On the menu side it is drawn over the
   * full menu, including its slide step.
   */
  private void drawBackground(Graphics graphics) {
    if (inGame) {
      Flow.getInstance().paintBackground(graphics);
    }
    else
      drawMenuBase(graphics);
  }

  /**
   * Inset 8 px at each side and 24 px from the top, leaving the soft-key row clear. Example on a
   * 240 by 320 screen with a 20 px button frame: x 8, y 24, width 224, height 320 - 16 - 20 - 16 =
   * 268.
   */
  public Drawable getContentRect()
  {
    int margin = 16;

    int marginY = 16;

    int width = Resources.screenWidth - margin;
    int half = margin / 2;
    int top = 16;
    int height = Resources.screenHeight - top - buttonStrip.getFrameHeight() - marginY;
    int y = top + marginY / 2;

    return new Drawable(half, y, width, height);
  }

  /**
   * The same shopBlock field is also written by setEndingPhase and setBottomText. The last writer
   * wins.
   */
  public void showTitle(String text) {
    Drawable area = getContentRect();
    shopBlock = shopWrapper.wrap(text, area.width);

    setPanelText(13817245, 3750201, (byte)0);
    showPanel(shopBlock, area);
  }

  /**
   * Entry action for the intro (state 7): the first story text is wrapped into the content rect.
   */
  private void showFirstTitle() {
    showTitle(GameConfig.storyText[0]);
  }

  private void updateIntro()
  {
    // Same auto-scroll as help. The left soft key starts level 4-1, and the right
    // soft key goes back to the menu.
    int delta = -2;
    if (Resources.input.isDown(FlagKeys.DOWN))
      delta += -2;
    else if (Resources.input.isDown(FlagKeys.UP))
      delta += 4;
    else if ((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
    {
      startNewGame(4, 1);
    }
    else if ((Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (isKeyPressed(FlagKeys.RIGHT_SOFT)))
    {
      enterMainScreen();
    }
    scrollPanel(delta);
  }

  private void drawIntro(Graphics graphics)
  {
    GraphicsUtil.clearScreen(graphics);
    drawPanel(graphics, getContentRect());
    drawBottomBar(graphics);
    drawSoftKey(graphics, (byte)1, (byte)1);
    drawSoftKey(graphics, (byte)2, (byte)4);
  }

  /**
   * Phase 1 wraps the last story text to full text width and restarts the scroller over the whole
   * screen. Phase 2 starts the closing line at the screen bottom. phase is assigned after this
   * setup.
   */
  private void setEndingPhase(byte next) {
    switch (next)
    {
    case 1:
      String text = GameConfig.storyText[(GameConfig.storyText.length - 1)];
      int width = getTextWidthValue();
      shopBlock = shopWrapper.wrap(text, width);
      setPanelText(13817245, 3750201, (byte)0);
      Drawable area = new Drawable(0, 0, Resources.screenWidth, Resources.screenHeight);
      scroller.setArea(area);
      scroller.setBlock(shopBlock);
      scroller.restart();
      break;
    case 2:
      scrollY = (short)Resources.screenHeight;
      break;
    default:
      break;
    }
    phase = next;
  }

  private void startEnding() {
    setEndingPhase((byte)1);
  }

  /**
   * Phases other than 1 and 2 do nothing.
   */
  private void updateEnding() {
    switch (phase)
    {
    case 1:
      scrollEnding();
      break;
    case 2:
      raiseClosingLine();
      break;
    default:
      break;
    }
  }

  /**
   * Uses the same speeds as the help text. Unlike scrollPanel it does not loop: once the scroller
   * finishes, the ending moves to phase 2.
   */
  private void scrollEnding()
  {
    int delta = -2;
    if (Resources.input.isDown(FlagKeys.DOWN))
      delta += -2;
    else if (Resources.input.isDown(FlagKeys.UP))
      delta += 4;
    scroller.scroll(delta);

    if (scroller.isFinished())
      setEndingPhase((byte)2);
  }

  /**
   * Rises by 2 px a frame, 4 with down held, and falls by 2 with up held, clamping at minHeight.
   * On a 320 px screen it reaches 128 after (320 - 128) / 2 = 96 frames. After that, any key press
   * clears flashScreen and ends the game through Flow.
   */
  private void raiseClosingLine()
  {
    if (scrollY > minHeight) {
      int delta = -2;
      if (Resources.input.isDown(FlagKeys.DOWN))
        delta += -2;
      else if (Resources.input.isDown(FlagKeys.UP))
        delta += 4;
      scrollY = (short)(scrollY + delta);

      if (scrollY <= minHeight)
        scrollY = minHeight;
    }
    else {
      if ((!Resources.input.anyPressed()) && (!getInstance().isKeyPressed(100L)))
        return;
      flashScreen = null;
      Flow.getInstance().endGame();
    }
  }

  /**
   * In phase 1, drawPanel sets the scroller's area to getContentRect each frame, replacing the
   * full-screen area set in setEndingPhase. In phase 2 the line is drawn top-centred at scrollY.
   */
  private void drawEnding(Graphics graphics)
  {
    switch (phase)
    {
    case 1:
      GraphicsUtil.fillScreen(graphics, 0);
      drawPanel(graphics, getContentRect());
      break;
    case 2:
      GraphicsUtil.fillScreen(graphics, 0);
      graphics.setColor(16776960);
      graphics.drawString("祝您游戏愉快", Resources.centerX, scrollY, 17);
      break;
    default:
      break;
    }
  }

  /**
   * Side 1 draws at the left with anchor 20 (LEFT | TOP), side 2 at the right with anchor 24
   * (RIGHT | TOP), 2 px in from the edge. Keys 1 to 4 select frames 0 to 3. Any other side or key
   * draws nothing.
   */
  public void drawSoftKey(Graphics graphics, byte side, byte key) {
    int spacing = 2;
    int x;
    int anchor;
    switch (side) {
    case 1:
      x = spacing;
      anchor = 20;
      break;
    case 2:
      x = Resources.screenWidth - spacing;
      anchor = 24;
      break;
    default:
      return;
    }
    int y = Resources.screenHeight - spacing - buttonStrip.getFrameHeight();

    int frame;
    switch (key) {
    case 1:
      frame = 0;
      break;
    case 2:
      frame = 1;
      break;
    case 3:
      frame = 2;
      break;
    case 4:
      frame = 3;
      break;
    default:
      return;
    }
    buttonStrip.drawFrame(graphics, frame, 0, x, y, anchor);
  }

  /**
   * menuState 1 hides the logo even if it was loaded earlier.
   */
  public void drawLogo(Graphics graphics, int y) {
    if (GameConfig.menuState == 1)
      return;
    if (gameLogo != null)
      graphics.drawImage(gameLogo, Resources.centerX, y, 17);
  }

  /**
   * Draws the 32 px topPanel at the top of the content rect, and again at the bottom with the last
   * argument set to true.
   */
  public void drawBottomBar(Graphics graphics) {
    Drawable area = getContentRect();

    int top = area.y;
    int bottom = area.y + area.height - topPanel.getHeight();

    topPanel.paint(graphics, 0, top, Resources.screenWidth, false);
    topPanel.paint(graphics, 0, bottom, Resources.screenWidth, true);
  }

  /**
   * Branches on the current item's position: the only item, the first, the last, or one in the
   * middle. Each branch calls the clear methods according to isLeftHeld and isRightHeld.
   */
  public void drawButtonPair(Graphics graphics, int x, int y, int height, int first, int last, int current)
  {
    if (first == last) {
      if (isLeftHeld())
        clearUpButton();
      if (isRightHeld())
        clearDownButton();
    } else if (current == first) {
      if (isLeftHeld())
        clearUpButton();
      if (!isRightHeld())
        clearRightButton();
    } else if (current == last) {
      if (!isLeftHeld())
        clearLeftButton();
      if (isRightHeld())
        clearDownButton();
    } else {
      if (!isLeftHeld())
        clearLeftButton();
      if (!isRightHeld())
        clearRightButton();
    }
  }

  public boolean isLeftHeld() {
    return false;
  }

  public boolean isRightHeld() {
    return false;
  }

  public void clearLeftButton() {
  }

  public void clearUpButton() {
  }

  public void clearRightButton() {
  }

  public void clearDownButton() {
  }

  /**
   * Full width minus an 8 px margin on each side. For example, 240 gives 224.
   */
  public static int getTextWidthValue() {
    return Resources.screenWidth - 16;
  }

  /**
   * An 80 px band centred vertically above the soft-key row. Example with a 320 px screen and a 20
   * px button frame: y = (320 - 20 - 2 - 80) / 2 = 109.
   */
  public Drawable getFooterRect() {
    int y = getFooterY(80);
    return new Drawable(0, y, Resources.screenWidth, 80);
  }

  public int getFooterY(int height) {
    return (Resources.screenHeight - buttonStrip.getFrameHeight() - 2 - height) / 2;
  }

  public void setTitleText(String text) {
    int width = getTextWidthValue();
    titleBlock = titleWrapper.wrap(text, width);
  }

  public void drawFooter(Graphics graphics) {
    Drawable area = getFooterRect();
    drawFooterFrame(graphics, area.x, area.y, area.width, area.height);
    drawTitleText(graphics, area.x, area.y, area.width, area.height);
  }

  public void drawFooterFrame(Graphics graphics, int x, int y, int width, int height)
  {
    int light = 14145461;

    int dark = 5658184;
    Flow.drawShade(graphics, x, y, width, height, 0, 60, true);

    int left = x;
    int right = x + width - 1;
    int top = y;
    int bottom = y + height - 1;
    int innerTop = top + 2;
    int innerBottom = bottom - 2;
    graphics.setColor(light);
    graphics.drawLine(left, top, right, top);
    graphics.drawLine(left, bottom, right, bottom);

    graphics.setColor(dark);
    graphics.drawLine(left, innerTop, right, innerTop);
    graphics.drawLine(left, innerBottom, right, innerBottom);
  }

  /**
   * Centres titleBlock vertically in the band. The painter is shared, so its colours are set on
   * every call, but layout runs only when the painter's block changes.
   */
  public void drawTitleText(Graphics graphics, int x, int y, int width, int height)
  {
    TextMetrics metrics = titleBlock.getMetrics();

    int centerX = x + width / 2;
    int centerY = y + (height - metrics.height) / 2;

    textPainter.setColor(13817245);
    textPainter.setShadowColor(3750201);
    textPainter.setStyle(0);

    if (textPainter.getBlock() != titleBlock) {
      textPainter.setBlock(titleBlock);
      textPainter.layout();
    }

    textPainter.paint(graphics, centerX, centerY, 17);
  }

  /**
   * Writes the same shopBlock that showTitle and setEndingPhase write.
   */
  public void setBottomText(String text) {
    int width = getTextWidthValue();
    shopBlock = shopWrapper.wrap(text, width);
  }

  /**
   * Lays out again only when the shared painter currently holds another block.
   */
  public void drawBottomText(Graphics graphics, int x, int y) {
    if (textPainter.getBlock() != shopBlock) {
      textPainter.setBlock(shopBlock);
      textPainter.layout();
    }
    textPainter.paint(graphics, x, y, 17);
  }

  /**
   * Points the shared scroller at the block and area, then resets its position.
   */
  public void showPanel(TextBlock block, Drawable area) {
    scroller.setBlock(block);
    scroller.setArea(area);
    scroller.reset();
  }

  /**
   * When the scroller finishes, it restarts, so help, info and intro text loop continuously.
   */
  public void scrollPanel(int delta) {
    scroller.scroll(delta);
    if (scroller.isFinished())
      scroller.restart();
  }

  public void setPanelText(int color1, int color2, byte flags) {
    textPainter.setColor(color1);
    textPainter.setShadowColor(color2);
    textPainter.setStyle(flags);
  }

  /**
   * Draws clipped to the area, at the area's centre x and the scroller's current y. The previous
   * clip is restored afterwards. The scroller's area is updated to the passed rect every frame.
   */
  public void drawPanel(Graphics graphics, Drawable area) {
    GraphicsUtil.saveClip(graphics);
    scroller.setArea(area);
    graphics.setClip(area.x, area.y, area.width, area.height);
    int x = area.getCenterX();
    int y = scroller.getOffsetY();
    TextBlock block = scroller.getBlock();
    if (textPainter.getBlock() != block) {
      textPainter.setBlock(block);
      textPainter.layout();
    }
    textPainter.paint(graphics, x, y, 17);
    GraphicsUtil.restoreClip(graphics);
  }

  private void initTextState()
  {
  }

  public void update() {
    if (gameUpdater != null)
      gameUpdater.run();
  }

  public boolean isKeyPressed(long key) {
    return false;
  }

  /**
   * Only when pointer input is enabled: key 300 resets Flow's menuButton animation to 0, and key
   * 200 resets backButton's.
   */
  public void handleKeyEvent(long key)
  {
    if (Resources.pointer.isEnabled()) {
      Flow flow = Flow.getInstance();
      if (key == 300L)
        flow.menuButton.setAnimation(0);
      if (key == 200L)
        flow.backButton.setAnimation(0);
    }
  }

  private void noop()
  {
  }

  /**
   * State 17 waits until Flow's load percent reaches 100, then shows the sound prompt.
   */
  private void checkAnimationDone() {
    if (Flow.getInstance().getLoadPercent() >= 100)
      setScreenState((byte)2);
  }

  private void drawWaitingText(Graphics graphics) {
    GraphicsUtil.clearScreen(graphics);
    graphics.setColor(Flow.getInstance().textStyle.color());
    graphics.drawString("请等待", Resources.centerX, Resources.centerY, 65);
  }

  /**
   * Same as choosing sound off in the prompt, but the volume of 0 is also applied right away.
   */
  public void resetStateAndReturn()
  {
    SaveData.optionLevel = 0;
    Flow.setVolume(SaveData.optionLevel);
    clearLoadingImages();
  }

  /**
   * Same as choosing sound on in the prompt: a volume of 0 becomes 60 before loading starts.
   */
  public void returnToLoading() {
    if (SaveData.optionLevel == 0) {
      SaveData.optionLevel = 60;
    }
    clearLoadingImages();
  }

  /**
   * The records are deleted and has-record is saved as false before level 4-1 starts, so a later
   * continue finds no save.
   */
  public void wipeAndStartNewGame() {
    SaveData.deleteAllRecords();
    SaveData.getInstance().setHasRecord(false);
    SaveData.getInstance().saveHasRecord();
    startNewGame(4, 1);
  }

  /**
   * Built once. The dialog covers the full width and the screen height minus the 32 px margin from
   * getMarginHeight.
   */
  private void initExitDialog()
  {
    if (exitDialog == null) {
      boolean useBrowser = false;
      String url = "http://portal.example/go/home";

      Drawable area = new Drawable();
      area.x = 0;
      area.width = Resources.screenWidth;
      area.y = 0;
      area.height = (Resources.screenHeight - getMarginHeight());
      exitDialog = new ExitDialog(area, url);
      exitDialog.setBounds(Resources.screenWidth, Resources.screenHeight, useBrowser, Resources.mirrored);
    }
  }

  private void updateExitPromo() {
    exitDialog.update();
  }

  private void drawExitPromo(Graphics graphics) {
    exitDialog.paint(graphics);
  }

  /**
   * Draws a shadowed credit line centred at the screen bottom, anchored HCENTER | BOTTOM.
   */
  public void drawPublisherMark(Graphics graphics)
  {
    GraphicsUtil.drawShadowString(graphics, "青木出品", Resources.centerX, Resources.screenHeight - 2, 16766720, 0, 33);
  }

  /**
   * Handles state 24: the left soft key goes to loading.
   */
  private void handleTestNoticeInput() {
    if ((Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (isKeyPressed(FlagKeys.LEFT_SOFT)))
      setScreenState((byte)4);
  }

  /**
   * Draws four lines around the centre, two above in one colour and two below in another, leaving
   * the centre slot empty. With a 14 px lineHeight, their bottoms sit at offsets -32, -16, +16 and
   * +32.
   */
  private void drawTestVersionNotice(Graphics graphics)
  {
    GraphicsUtil.clearScreen(graphics);

    int x = Resources.centerX;

    int y = Resources.centerY;

    int lineStep = Resources.lineHeight + 2;

    int anchor = 33;
    graphics.setColor(16766720);

    graphics.drawString("此为青木测试版本", x, y - 2 * lineStep, anchor);
    graphics.drawString("只限于青木公司使用", x, y - lineStep, anchor);
    graphics.setColor(16711680);

    graphics.drawString("如您从其它渠道获得", x, y + lineStep, anchor);
    graphics.drawString("请勿转发，谢谢合作！", x, y + 2 * lineStep, anchor);
    drawSoftKey(graphics, (byte)1, (byte)1);
  }

  /**
   * Each helper combines this frame's wasPressed check with isKeyPressed for the matching soft
   * key. They read the canvas through getInstance.
   */
  public static boolean isSpecialKeyHeld()
  {
    return (Resources.input.wasPressed(FlagKeys.BACK | FlagKeys.CLEAR | FlagKeys.STAR)) || (getInstance().isKeyPressed(FlagKeys.RIGHT_SOFT));
  }

  public static boolean isActionKeyHeld()
  {
    return (Resources.input.wasPressed(FlagKeys.FIRE | FlagKeys.NUM5)) || (getInstance().isKeyPressed(FlagKeys.LEFT_SOFT));
  }

  public static boolean isConfirmKeyHeld()
  {
    return (Resources.input.wasPressed(FlagKeys.LEFT_SOFT)) || (getInstance().isKeyPressed(FlagKeys.LEFT_SOFT));
  }

  public static boolean isSelectKeyHeld()
  {
    return (Resources.input.wasPressed(FlagKeys.RIGHT_SOFT)) || (getInstance().isKeyPressed(FlagKeys.RIGHT_SOFT));
  }

  /**
   * The up and down helpers report keys held down through isDown, unlike the press checks above.
   */
  public static boolean isUpKeyDown()
  {
    return Resources.input.isDown(FlagKeys.UP);
  }

  public static boolean isDownKeyDown()
  {
    return Resources.input.isDown(FlagKeys.DOWN);
  }

  /**
   * Flow's game data is reset first, then the canvas drops the menu background and switches to the
   * play state.
   */
  public void resetSession()
  {
    Flow.getInstance().resetGame();
    resetGameState();
  }

  public void saveAndExit() {
    Flow.getInstance().endGame();
  }
}
