/*
 * Runs four menu screens from one lazily created instance: a four-row stage-unlock menu, a
 * three-row shop overlay, a list of contract slots for loading or saving a run, and a two-card
 * preview list. Each screen has its own update and paint pair (update/paint,
 * updateScene/paintShop, updateOverlay/paintMode, handleGeneralTap/paintPreview), and both halves
 * of a pair switch on the same byte state, so paint always reflects the last step. Each screen
 * keeps its selection in a CircularWindow, and the index of that window picks the action, the
 * animation frame and the highlight. Stage purchases go through the canvas billing object and are
 * polled each frame, while shop buys and contract writes go through Flow, SaveData and the player.
 */
package game;

import engine.core.ChoiceButton;
import engine.core.Drawable;
import engine.core.Frame;
import engine.core.GraphicsUtil;
import engine.core.Layout;
import engine.core.ResourceLoader;
import engine.core.Resources;
import engine.core.TextMeasure;
import engine.input.FlagKeys;
import engine.paint.Metrics;
import engine.paint.TextPanel;
import engine.motion.Viewport;
import game.widget.CircularWindow;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LevelScene {
    /**
     * Set on the first getInstance call. The constructor is private, so this is the only instance.
     */
    private static LevelScene instance;

    /**
     * Animated shop list. updateScene reads getState: 2 while opening, 1 while open and taking
     * commands, 3 while closing, and 0 once closed.
     */
    private OptionMenu itemList;

    // 选中框四角的装饰
    private ChoiceButton buttonA;
    /**
     * buttonB and buttonD are mirrored in initOverlay, so the right-hand corners face the opposite
     * way from buttonA and buttonC.
     */
    private ChoiceButton buttonB;
    private ChoiceButton buttonC;
    private ChoiceButton buttonD;

    // 文本背景/标题框
    private TextPanel panelBack;
    private TextPanel panelTitle;

    // 关卡选项按钮的帧：未选中 / 选中
    public static final byte[] ROW_SELECT_FRAMES = new byte[] { 1, 3, 5, 7 };
    /**
     * Both arrays are indexed by row, and each row uses a neighbouring pair of frames. For
     * example, row 2 shows frame 5 normally and frame 4 when focused. Each array needs at least as
     * many entries as shopGrid's capacity.
     */
    public static final byte[] ROW_FOCUS_FRAMES = new byte[] { 0, 2, 4, 6 };
    /**
     * One button per stage row, built in initShopGrid. All of them share the same slate image and
     * frame set.
     */
    public ChoiceButton[] optionFrames;

    /**
     * Created only by initShopGrid, which must run before resetToStart, update or paint, because
     * all three read this field.
     */
    private CircularWindow shopGrid;    // 关卡菜单焦点：0=全部 1~3=各大关

    /**
     * Stage-menu state. 1 is choosing a row, 2 is the success message, 3 is a message that waits
     * for FIRE, 4 means payment is reported and the menu waits for FIRE to open the stage, and 5
     * means it is waiting for the billing answer. update does nothing for the initial 0.
     */
    private byte state;

    private int requiredCount;

    /**
     * Set by the caller. Mode 1 draws the shop over the Flow background and saves progress when
     * the shop closes. Mode 2 draws it over the running HUD and returns to play when it closes.
     */
    private byte mode;

    /**
     * Shop sub-state. 1 is choosing an item, 2 is the thank-you message, 3 is a refusal message,
     * and 4 is waiting for purchase confirmation. handleCommand and paintShop both switch on it.
     */
    private byte subState;

    /**
     * Rebuilt on every enter call, so the shop opens with a fresh selection each time.
     */
    private CircularWindow choiceGrid;

    private ChoiceButton[] choiceButtons;

    /**
     * Which contract screen is active. 1 lists saved records for loading, 2 saves from the running
     * game, and 3 saves with the run counters zeroed and then opens the next level.
     */
    private byte phase;

    /**
     * Step inside the save screens. 1 is browsing, 2 is confirming an overwrite, and 3 shows the
     * saved message. startPhase resets it to 1.
     */
    private byte overlayPhase;

    private Image cardIcon;

    /**
     * One row per saved record. It must be rebuilt by initRewardGrid if the record count changes,
     * because getSelectedContract uses its index directly.
     */
    private CircularWindow rewardGrid;

    private TextPanel cardPanelBack;
    private TextPanel cardPanelFront;

    /**
     * Two entries for the preview list. Unlike the other grids, it is created with the instance
     * rather than in an init method.
     */
    private CircularWindow levelGrid = new CircularWindow(2, 2);

    /**
     * Only the shop list is built here. The other widgets stay null until initPanels,
     * initShopGrid, initOverlay, initRewardGrid or enter runs.
     */
    private LevelScene() {
        itemList = new OptionMenu();
        itemList.setBounds(Resources.listX, Resources.screenWidth - 16);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. The null check
     * is not synchronized.
     */
    public static LevelScene getInstance() {
        if (instance == null) {
            instance = new LevelScene();
        }
        return instance;
    }

    /**
     * Title band uses width 13 and a white fill, and is placed at a scaled origin. The back panel
     * takes a corner value of 8 and the dark fill and frame colours.
     */
    public void initPanels() {
        int panelWidth = 13;
        int panelX = Metrics.scale(50);
        int panelY = Metrics.scale(0);

        panelTitle = new TextPanel(panelWidth, false);
        panelTitle.fillBand(0xFFFFFF, 0xFFFFFF);
        panelTitle.setOrigin(panelX, panelY);

        int cornerRadius = 8;
        int bgColor = 0x070806;
        int frameColor = 0x3F403F;
        panelBack = new TextPanel(cornerRadius, true);
        panelBack.fillBand(bgColor, frameColor);
    }

    /**
     * Loads the slate image and its frame data from "/r1" once and gives the same pair to all four
     * row buttons. refreshOptionFrames then sets each button to its own frame.
     */
    public void initShopGrid() {
        shopGrid = new CircularWindow(4, 4);
        ResourceLoader loader = new ResourceLoader("/r1", false);
        Image image = loader.load("slate.png").toImage();
        Frame frame = new Frame(loader.load("slate.sprite"));
        optionFrames = new ChoiceButton[4];
        for (int i = 0; i < optionFrames.length; i++) {
            optionFrames[i] = new ChoiceButton(image, frame);
        }
    }

    private void setState(byte newState) {
        state = newState;
    }

    /**
     * Applies the row frames before entering state 1, so the first painted frame already shows the
     * focus. The shopGrid index is not reset, so the row chosen last time stays selected.
     */
    public void resetToStart() {
        refreshOptionFrames();
        setState((byte) 1);
    }

    /**
     * Advances the stage menu by one frame. Exactly one handler runs for states 1 to 5.
     */
    public void update() {
        switch (state) {
            case 1:
                handleSelection();
                break;
            case 2:
                advanceState();
                break;
            case 3:
                waitForTap();
                break;
            case 4:
                tryOpenLevel();
                break;
            case 5:
                // Polled every frame. A paid result takes precedence over a merely answered one
                // and moves to state 4, where FIRE opens the stage. An answer without payment
                // shows the failure text and waits in state 3. With neither flag set, the menu
                // stays in state 5.
                if (MainCanvas.getInstance().billing.isPaid()) {
                    setState((byte) 4);
                } else if (MainCanvas.getInstance().billing.isAnswered()) {
                    MainCanvas.getInstance().setTitleText("很抱歉，开启关卡失败。请检查手机后重试。");
                    setState((byte) 3);
                }
                break;
            default:
                break;
        }
    }


    // 选择功能区
    private void handleSelection() {
        // Only one key is handled per frame because of the else-if chain, checked in the order UP,
        // DOWN, FIRE, BACK. UP and DOWN move the wrapping window and restyle the row frames to
        // match.
        if (Resources.input.wasPressed(FlagKeys.UP)) {
            shopGrid.retreat(1);
            refreshOptionFrames();
        } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
            shopGrid.advance(1);
            refreshOptionFrames();
        } else if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            switch (shopGrid.getIndex()) {
                case 0: tryBuyAllLevels(); break;
                case 1: tryBuyLevel1(); break;
                case 2: tryBuyLevel2(); break;
                case 3: tryBuyLevel3(); break;
            }
        } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
            MainCanvas.getInstance().enterMainScreen();
        }
    }

    // 购买所有关卡
    private void tryBuyAllLevels() {
        boolean level1 = SaveData.getInstance().isStageOpen(1);
        boolean level2 = SaveData.getInstance().isStageOpen(2);
        boolean level3 = SaveData.getInstance().isStageOpen(3);
        
        // Counts stages that are already open, so the price depends on how many remain.
        int count = 0;
        if (level1) count++;
        if (level2) count++;
        if (level3) count++;
        
        if (count == 3) {
            MainCanvas.getInstance().setTitleText("您已经购买过所有关卡，不需要再次购买。");
            setState((byte) 3);
        } else {
            // Purchase code 4, with a second argument of 4, or 2 when exactly two stages are open.
            // For example, only stage 1 open gives count 1 and needed 4, while stages 1 and 2 open
            // give count 2 and needed 2.
            int needed = 4;
            if (count == 2) needed = 2;
            MainCanvas.getInstance().setTitleText("请等待……");
            // The state moves to 5 before the purchase starts, so the next update polls its
            // result.
            setState((byte) 5);
            MainCanvas.getInstance().billing.startPurchase(4, needed);
        }
    }

    // 购买第一关卡
    private void tryBuyLevel1() {
        // The already-owned check comes first. Stage 1 has no prerequisite and uses purchase code
        // 5.
        if (SaveData.getInstance().isStageOpen(1)) {
            MainCanvas.getInstance().setTitleText("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else {
            MainCanvas.getInstance().setTitleText("请等待……");
            setState((byte) 5);
            MainCanvas.getInstance().billing.startPurchase(5, 2);
        }
    }

    // 购买第二关卡
    private void tryBuyLevel2() {
        if (SaveData.getInstance().isStageOpen(2)) {
            MainCanvas.getInstance().setTitleText("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else if (!SaveData.getInstance().isStageOpen(1)) {
            MainCanvas.getInstance().setTitleText("开启第一大关【玛雅神殿】之后，才能开启本关【祭祀圣井】。");
            setState((byte) 3);
        } else {
            MainCanvas.getInstance().setTitleText("请等待……");
            setState((byte) 5);
            MainCanvas.getInstance().billing.startPurchase(6, 2);
        }
    }

    // 购买第三关卡
    private void tryBuyLevel3() {
        if (SaveData.getInstance().isStageOpen(3)) {
            MainCanvas.getInstance().setTitleText("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else if (!SaveData.getInstance().isStageOpen(2)) {
            MainCanvas.getInstance().setTitleText("开启第二大关【祭祀圣井】之后，才能开启本关【神罚之地】。");
            setState((byte) 3);
        } else {
            MainCanvas.getInstance().setTitleText("请等待……");
            setState((byte) 5);
            MainCanvas.getInstance().billing.startPurchase(7, 2);
        }
    }

    // 尝试打开关卡
    private void tryOpenLevel() {
        // Runs in state 4. The shopGrid index still names the row that started the purchase,
        // because states 5 and 4 ignore UP and DOWN.
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            if (canOpenLevel(requiredCount)) {
                // Row 0 unlocks everything through unlockAll, and rows 1 to 3 open the matching
                // stage number.
                switch (shopGrid.getIndex()) {
                    case 0: 
                        SaveData.getInstance().unlockAll();
                        break;
                    case 1: 
                        SaveData.getInstance().openStage(1);
                        break;
                    case 2: 
                        SaveData.getInstance().openStage(2);
                        break;
                    case 3: 
                        SaveData.getInstance().openStage(3);
                        break;
                }
                MainCanvas.getInstance().setTitleText("开启关卡成功，感谢您的支持，我们会做的更好！");
                // State 2 shows the success text until FIRE returns to the menu.
                setState((byte) 2);
            } else {
                MainCanvas.getInstance().setTitleText("很抱歉，开启关卡失败。请检查手机后重试。");
                setState((byte) 3);
            }
        } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
            // BACK returns to row selection without opening any stage.
            setState((byte) 1);
        }
    }

    // 对话框
    private void waitForTap() {
        // Used by state 3. FIRE dismisses whichever message was set and returns to selection.
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            setState((byte) 1);
        }
    }

    private void advanceState() {
        // Used by state 2 after a successful unlock. It reacts to FIRE exactly as waitForTap does.
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            setState((byte) 1);
        }
    }

    private void refreshOptionFrames() {
        // Loops over the grid capacity, so optionFrames and both frame arrays must have at least
        // that many entries. For example, with row 2 selected the rows get frames 1, 3, 4 and 7.
        int selected = shopGrid.getIndex();
        int total = shopGrid.getCapacity();
        for (int i = 0; i < total; i++) {
            byte frame = (i == selected) ? ROW_FOCUS_FRAMES[i] : ROW_SELECT_FRAMES[i];
            optionFrames[i].setAnimation(frame);
        }
    }

    // 绘制关卡购买界面
    public void paint(Graphics g) {
        // Clears the screen and draws the rows first, then adds the footer and soft keys for the
        // current state.
        GraphicsUtil.clearScreen(g);
        paintEntries(g);

        switch (state) {
            case 1:
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 2:
                MainCanvas.getInstance().drawFooter(g);
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                break;
            case 3:
                MainCanvas.getInstance().drawFooter(g);
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                break;
            case 4:
                MainCanvas.getInstance().drawFooter(g);
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 5:
                // While waiting for billing, only the footer is drawn and no soft keys appear,
                // since update ignores keys in state 5.
                MainCanvas.getInstance().drawFooter(g);
                break;
        }
    }


    // 四个关卡选项，选中项用焦点帧标出
    private void paintEntries(Graphics g) {
        // Rows are centred horizontally at y = 72 + 44 * i, which gives 72, 116, 160 and 204.
        for (int i = 0; i < optionFrames.length; i++) {
            int y = 72 + i * 44;
            optionFrames[i].paint(g, Resources.centerX, y);
            // Each paint advances the row's animation by one frame after drawing it.
            optionFrames[i].nextFrame();
            // The selected row's label is drawn yellow and the others pale. Each label starts half
            // a line above the row centre.
            g.setColor(i == shopGrid.getIndex() ? 0xFFF65E : 0xDEDEBB);
            g.drawString(GameConfig.achievementNames[i], Resources.centerX, y - Resources.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void paintPanels(Graphics g, int x1, int y1, int x2, int y2) {
        // A goes at the top-left (x1, y1), B at the top-right (x2, y1), C at the bottom-left (x1,
        // y2) and D at the bottom-right (x2, y2). All four are drawn before any of them is
        // advanced.
        buttonA.paint(g, x1, y1);
        buttonB.paint(g, x2, y1);
        buttonC.paint(g, x1, y2);
        buttonD.paint(g, x2, y2);
        
        buttonA.nextFrame();
        buttonB.nextFrame();
        buttonC.nextFrame();
        buttonD.nextFrame();
    }

    public void setMode(byte newMode) {
        mode = newMode;
    }

    private void setSubState(byte newSubState) {
        subState = newSubState;
    }

    public void enter() {
        // Builds the three shop rows from the first three entries of Flow's item images and
        // frames. refreshButtons then runs before any paint, sub-state 1 is set, and the list
        // starts opening.
        choiceGrid = new CircularWindow(3, 3);
        Image[] cardImages = Flow.itemImages;
        Frame[] framesCache = Flow.itemFrames;
        
        choiceButtons = new ChoiceButton[3];
        choiceButtons[0] = new ChoiceButton(cardImages[0], framesCache[0]);
        choiceButtons[1] = new ChoiceButton(cardImages[1], framesCache[1]);
        choiceButtons[2] = new ChoiceButton(cardImages[2], framesCache[2]);
        
        refreshButtons();
        Flow.getInstance().refresh();
        setSubState((byte) 1);
        itemList.open();
    }

    public void updateScene() {
        // Sprites and the view are stepped every frame, whatever the list is doing.
        Flow.getInstance().stepSprites();
        Flow.getInstance().updateView();

        switch (itemList.getState()) {
            case 1:
                handleCommand();
                break;
            case 2:
                // Once opening reaches state 1, the slide starts. That happens exactly once,
                // because the next frame takes the case 1 branch instead.
                itemList.stepOpen(false);
                if (itemList.getState() == 1) {
                    Flow.startSlide(Flow.getInstance().slideAnimator, Flow.getInstance().slideViewport, 1, false);
                }
                break;
            case 3:
                itemList.stepClose(false);
                // When closing reaches 0, the buy result is shown and finishSession acts according
                // to the mode.
                if (itemList.getState() == 0) {
                    Flow.getInstance().showBuyResult();
                    finishSession();
                }
                break;
        }
    }


    private void handleCommand() {
        // Runs only while the list is fully open, so commands wait until the opening animation has
        // finished.
        switch (subState) {
            case 1:
                handleBuyChoice();
                break;
            case 2:
                handleBack();
                break;
            case 3:
                handleRetry();
                break;
            case 4:
                buyItem();
                break;
        }
    }

    // 处理购买选择
    private void handleBuyChoice() {
        if (Resources.input.wasPressed(FlagKeys.UP)) {
            choiceGrid.retreat(1);
            refreshButtons();
        } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
            choiceGrid.advance(1);
            refreshButtons();
        } else if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            switch (choiceGrid.getIndex()) {
                case 0:
                    tryBuyHealth();
                    break;
                case 1:
                    tryBuyStamina();
                    break;
                case 2:
                    tryBuyStrength();
                    break;
            }
        } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
            // BACK only starts the closing animation. The session ends when updateScene sees the
            // list reach state 0.
            itemList.close();
        }
    }


    private void finishSession() {
        // Mode 1 saves progress and mode 2 returns to play. Any other mode leaves the flow
        // unchanged.
        switch (mode) {
            case 1:
                Flow.getInstance().saveProgress();
                break;
            case 2:
                Flow.getInstance().backToPlay();
                break;
        }
    }


    private void refreshButtons() {
        int selected = choiceGrid.getIndex();
        int total = choiceGrid.getCapacity();
        for (int i = 0; i < total; i++) {
            // The selected row uses frame 0 and all other rows use frame 1.
            int frame = (i == selected) ? 0 : 1;
            choiceButtons[i].setAnimation(frame);
        }
    }


    private void confirmPurchase() {
        // Sub-state 4 leaves confirmation to buyItem, which waits for FIRE or BACK.
        MainCanvas.getInstance().setTitleText("客官，您确定要买这个吗？");
        setSubState((byte) 4);
    }


    private boolean canAfford(int cost) {
        // Integer division gives a result of at least 1 exactly when coins reach the cost for a
        // positive cost. For example, 150 / 100 = 1 is affordable, while 99 / 100 = 0 is not.
        return Flow.getInstance().player.getCoins() / cost >= 1;
    }

    private void showMessageAndReturn(String message) {
        // Sub-state 3 is dismissed by handleRetry, which returns to choosing on FIRE.
        MainCanvas.getInstance().setTitleText(message);
        setSubState((byte) 3);
    }

    private void showNotEnoughMoney() {
        MainCanvas.getInstance().setTitleText("客官，您的钱币好像不够啊。");
        setSubState((byte) 3);
    }

    private void tryBuyHealth() {
        Actor player = Flow.getInstance().player;
        
        // A full-HP refusal is checked before price, so the not-enough-money text never appears
        // for a refused item.
        if (player.getHp() >= player.getMaxHp()) {
            showMessageAndReturn("客官，您已经十分健康了。");
        } else if (canAfford(GameConfig.itemPrices[0])) {
            confirmPurchase();
        } else {
            showNotEnoughMoney();
        }
    }

    private void tryBuyStamina() {
        // Same order of checks as tryBuyHealth, using the price at index 1.
        Actor player = Flow.getInstance().player;
        
        if (player.getHp() >= player.getMaxHp()) {
            showMessageAndReturn("客官，您已经十分健康了。");
        } else if (canAfford(GameConfig.itemPrices[1])) {
            confirmPurchase();
        } else {
            showNotEnoughMoney();
        }
    }

    private void tryBuyStrength() {
        // A strength level of 1 counts as already strong and is refused before the price check.
        if (Flow.getInstance().player.getStrengthLevel() == 1) {
            showMessageAndReturn("客官，您已经十分强壮了。");
        } else if (canAfford(GameConfig.itemPrices[2])) {
            confirmPurchase();
        } else {
            showNotEnoughMoney();
        }
    }

    private void buyItem() {
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            Character player = Flow.getInstance().player;
            
            // The index is the confirmed row, because sub-state 4 ignores UP and DOWN. Each case
            // consumes the matching item kind and passes that row's price to player.addItem.
            switch (choiceGrid.getIndex()) {
                case 0:
                    Flow.itemOf(ItemType.HEALTH).consume();
                    player.addItem(GameConfig.itemPrices[0]);
                    break;
                case 1:
                    Flow.itemOf(ItemType.STAMINA).consume();
                    player.addItem(GameConfig.itemPrices[1]);
                    break;
                case 2:
                    Flow.itemOf(ItemType.POWER).consume();
                    player.addItem(GameConfig.itemPrices[2]);
                    break;
            }
            
            MainCanvas.getInstance().setTitleText(" 客官，谢谢惠顾！欢迎下次光临。");
            // The thank-you text stays up in sub-state 2 until handleBack sees FIRE.
            setSubState((byte) 2);
        } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
            // BACK cancels the confirmation and returns to choosing without buying.
            setSubState((byte) 1);
        }
    }

    public void paintShop(Graphics g) {
        // In mode 2 the slide is stepped here, so it advances once per paint rather than once per
        // update.
        switch (mode) {
            case 1:
                Flow.getInstance().paintBackground(g);
                break;
            case 2:
                Flow.getInstance().stepSlide();
                Flow.getInstance().drawHud(g);
                break;
        }

        // The panel is anchored at the list's centre x and bottom, converted through the game
        // viewport, and raised by 20 pixels.
        int column = itemList.getCenterX();
        int row = itemList.getBottom();
        Viewport viewport = Flow.getInstance().gameViewport;
        int panelX = viewport.offsetX(column);
        int panelY = viewport.offsetY(row) - 20;
        paintItemPanel(g, panelX, panelY);
        Flow.getInstance().drawFlowOverlay(g);

        MainCanvas mc = MainCanvas.getInstance();
        switch (subState) {
            case 1:
                mc.drawSoftKey(g, (byte)1, (byte)1);
                mc.drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 2:
                mc.drawFooter(g);
                mc.drawSoftKey(g, (byte)1, (byte)1);
                break;
            case 3:
                mc.drawFooter(g);
                mc.drawSoftKey(g, (byte)1, (byte)1);
                break;
            case 4:
                mc.drawFooter(g);
                mc.drawSoftKey(g, (byte)1, (byte)1);
                mc.drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 5:
                MainCanvas.getInstance().drawFooter(g);
                break;
        }
    }


    private void paintItemPanel(Graphics g, int x, int y) {
        MainCanvas mc = MainCanvas.getInstance();
        Drawable bg = mc.slateButton.frames.part(1, 0);
        
        // The colour is chosen by screen height, either 320 pixels and taller or anything shorter,
        // before the background and frame are drawn.
        if (Resources.screenHeight >= 320) {
            g.setColor(0xA09F88);
        } else {
            g.setColor(0x8D88A0);
        }
        
        // On 240-wide screens the whole panel is lifted by 40 pixels.
        if (Resources.screenWidth == 240) {
            y -= 40;
        }
        
        bg.paint(g, x, y);
        
        mc.slateButton.paintFrame(g, 1, 0, x, y);
        
        // The title offset and the distance to the first row default to 190 and 145, become 120
        // and 85 at width 240, and 220 and 160 at width 360. For example, at width 240 with y =
        // 300, y becomes 260, the title sits at 140 and the first row at 175.
        int arrowY = y - 190, arrowSpacing = 145;
        
        if (Resources.screenWidth == 240) {
            arrowY = y - 120;
            arrowSpacing = 85;
        } else if (Resources.screenWidth == 360) {
            arrowY = y - 220;
            arrowSpacing = 160;
        }
        
        g.drawImage(mc.shopTextImage, x, arrowY, Graphics.TOP | Graphics.HCENTER);
        
        int selectedIndex = choiceGrid.getIndex();
        // The button pair covers indexes 0 to capacity - 1 and marks the current selection.
        mc.drawButtonPair(g, x, y - 16, y - 17, 0, choiceGrid.getCapacity() - 1, selectedIndex);
        
        int lineSpacing = 42;
        int startIndex = choiceGrid.getStart();
        int endIndex = choiceGrid.getEnd();
        
        // Only the visible rows from start to end are drawn, each 42 pixels below the previous
        // one, measured from the first visible row.
        for (int i = startIndex; i <= endIndex; i++) {
            int itemX = x - 70;
            int itemY = y - arrowSpacing + (i - startIndex) * lineSpacing;

            g.drawImage(mc.shopBorderImage, itemX - 5, itemY - 3, Graphics.LEFT | Graphics.TOP);

            choiceButtons[i].paint(g, itemX + 17, itemY + 27);
            choiceButtons[i].nextFrame();

            g.drawImage(MainCanvas.getInstance().hpIcons[i], 
                itemX + 38, itemY + 3, Graphics.LEFT | Graphics.TOP);

            // 价格右对齐，钱币图标放在数字左侧
            int priceX = itemX + 140;
            int priceY = itemY + 30;
            // The price is right-aligned at priceX. Its measured width sets startX, so the coin
            // image's right edge sits one pixel left of the digits.
            int[] digits = Layout.digits(GameConfig.itemPrices[i]);
            int totalWidth = TextMeasure.measure(mc.numberStrip, digits.length, 0);
            int startX = priceX - totalWidth - 1;

            mc.numberStrip.drawDigits(g, digits, priceX, priceY, 0, Graphics.BOTTOM | Graphics.RIGHT);

            g.drawImage(mc.numberImage, startX, priceY, Graphics.BOTTOM | Graphics.RIGHT);

            // The selected-card overlay is drawn last, over that row.
            if (i == selectedIndex) {
                Flow.getInstance().drawSelectedCard(g, itemX, itemY);
            }
        }
    }


    private void setOverlayPhase(byte newPhase) {
        overlayPhase = newPhase;
    }

    public void initRewardGrid() {
        // One slot per saved record. This must run before any contract screen is updated or
        // painted.
        int slotCount = SaveData.getInstance().getGameRecordCount();
        rewardGrid = new CircularWindow(slotCount, 3);
    }

    public void initOverlay() {
        // Same layout as initPanels, but with a wider title band of 19, a corner value of 12 and a
        // black fill. It also loads the card icon and the corner arrows that paintPanels uses.
        int panelWidth = 19;
        int panelX = Metrics.scale(50);
        int panelY = Metrics.scale(0);
        cardPanelFront = new TextPanel(panelWidth, false);
        cardPanelFront.fillBand(0xFFFFFF, 0xFFFFFF);
        cardPanelFront.setOrigin(panelX, panelY);
        
        int cornerRadius = 12;
        int bgColor = 0x000000;
        int frameColor = 0x373536;
        cardPanelBack = new TextPanel(cornerRadius, true);
        cardPanelBack.fillBand(bgColor, frameColor);

        ResourceLoader loader = new ResourceLoader("/r1", false);
        cardIcon = loader.load("card.png").toImage();
        Image image = loader.load("smallArrow.png").toImage();
        Frame frame = new Frame(loader.load("smallArrow.sprite"));
        // All four corners share one image and frame pair. Only B and D are mirrored.
        buttonA = new ChoiceButton(image, frame);
        buttonB = new ChoiceButton(image, frame);
        buttonC = new ChoiceButton(image, frame);
        buttonD = new ChoiceButton(image, frame);
        buttonB.setTransform(Sprite.TRANS_MIRROR);
        buttonD.setTransform(Sprite.TRANS_MIRROR);
    }

    public void startPhase(byte newPhase) {
        // Starting a contract screen always returns the save steps to browsing. The rewardGrid
        // index is kept.
        phase = newPhase;
        setOverlayPhase((byte) 1);
    }

    public void updateOverlay() {
        switch (phase) {
            case 1:
                handleLoadSlot();
                break;
            case 2:
            case 3:
                handleSaveSlot();
                break;
        }
    }

    private void handleLoadSlot() {
        // Load list. FIRE on a slot whose record is not valid does nothing, and BACK returns to
        // the main screen.
        if (Resources.input.wasPressed(FlagKeys.UP)) {
            rewardGrid.retreat(1);
        } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
            rewardGrid.advance(1);
        } else if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            Contract contract = getSelectedContract();
            if (contract.isValid()) {
                applyContract(contract);
            }
        } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
            MainCanvas.getInstance().enterMainScreen();
        }
    }

    private void handleSaveSlot() {
        switch (overlayPhase) {
            case 1:
                if (Resources.input.wasPressed(FlagKeys.UP)) {
                    rewardGrid.retreat(1);
                } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
                    rewardGrid.advance(1);
                } else if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
                    Contract contract = getSelectedContract();
                    // An occupied slot asks before overwriting and moves to step 2. An empty slot
                    // is written at once and moves to the saved message.
                    if (contract.isValid()) {
                        MainCanvas.getInstance().setTitleText("重新签订契约吗？这样会撕毁上次的契约。");
                        setOverlayPhase((byte) 2);
                    } else {
                        commitContract(contract);
                        MainCanvas.getInstance().setTitleText("契约已成功签订，灵石会保佑您的。");
                        setOverlayPhase((byte) 3);
                    }
                } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
                    // BACK leaves without saving. In phase 2 play is resumed and then returned to,
                    // while phase 3 goes to the next level.
                    switch (phase) {
                        case 2:
                            Flow.getInstance().resume();
                            Flow.getInstance().backToPlay();
                            break;
                        case 3:
                            Flow.getInstance().openNextLevel();
                            break;
                    }
                }
                break;
            case 2:
                if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
                    // The record is fetched again. It is the same slot, because step 2 ignores UP
                    // and DOWN.
                    commitContract(getSelectedContract());
                    MainCanvas.getInstance().setTitleText("契约已成功签订，灵石会保佑您的。");
                    setOverlayPhase((byte) 3);
                } else if (Resources.input.wasPressed(FlagKeys.BACK) || MainCanvas.getInstance().isKeyPressed(FlagKeys.BACK)) {
                    setOverlayPhase((byte) 1);
                }
                break;
            case 3:
                if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
                    // FIRE leaves the saved message the same way BACK leaves browsing, except that
                    // phase 2 does not call resume here.
                    switch (phase) {
                        case 2:
                            Flow.getInstance().backToPlay();
                            break;
                        case 3:
                            Flow.getInstance().openNextLevel();
                            break;
                    }
                }
                break;
        }
    }

    private Contract getSelectedContract() {
        // The grid index is used directly as the record index, so the grid capacity must match the
        // record count.
        int index = rewardGrid.getIndex();
        return SaveData.getInstance().getGameRecord(index);
    }

    private void applyContract(Contract contract) {
        // The game state is reset first. Two new Contract objects are then built from the record,
        // one set as the preview and one as the active contract, before the record's stage and
        // level are entered.
        MainCanvas.getInstance().resetGameState();
        Contract previewContract = new Contract(contract);
        Flow.getInstance().setPreviewContract(previewContract);
        Contract activeContract = new Contract(contract);
        
        Flow.getInstance().setContract(activeContract);
        Flow.getInstance().enterStage(contract.stage, contract.level);
    }

    private void commitContract(Contract contract) {
        // Phase 2 takes a live snapshot and then calls applyChanges on the player. Phase 3 writes
        // a snapshot with the run counters zeroed.
        switch (phase) {
            case 2:
                saveSnapshot(contract);
                Flow.getInstance().player.applyChanges();
                break;
            case 3:
                saveClearSnapshot(contract);
                break;
        }
    }

    public void saveSnapshot(Contract contract) {
        // Fills the given record from the player, the current inventory and Flow's stage, level
        // and flags. It then clears the inventory, makes the record the active contract and calls
        // saveGameRecord.
        Character player = Flow.getInstance().player;
        contract.maxHp = player.getMaxHp();
        contract.hp = player.getHp();
        
        int statCount = Character.getStatCount();
        // The attribute array is rebuilt at the current stat count, so records follow any change
        // in that count.
        contract.attributes = new short[statCount];
        for (int i = 0; i < statCount; i++) {
            contract.attributes[i] = player.getStat(i);
        }

        contract.kills = player.getKills();
        contract.score = player.getScore();
        contract.playTime = player.getPlayTime();
        contract.combo = player.getCombo();
        contract.coins = player.getCoins();

        Inventory inventory = Flow.getInstance().getInventory();
        contract.itemA = inventory.getCountA();
        contract.itemC = inventory.getCountC();
        contract.itemB = inventory.getCountB();

        contract.stage = Flow.getInstance().currentStage;
        contract.level = Flow.getInstance().currentLevel;
        // The cast to short keeps only the low 16 bits of the flags.
        contract.flags = (short) Flow.getInstance().getFlags();

        // The counts are copied above before the inventory is cleared. Reversing that order would
        // store zeros.
        inventory.clear();
        Flow.getInstance().setContract(contract);
        SaveData.getInstance().saveGameRecord();
    }

    private void saveClearSnapshot(Contract contract) {
        // Unlike saveSnapshot, this zeroes kills, score, time and combo, takes items, stage and
        // level from the saved inventory, sets the flags to 0, and neither clears the inventory
        // nor sets the active contract.
        Character player = Flow.getInstance().player;
        contract.maxHp = player.getMaxHp();
        contract.hp = player.getHp();
        int statCount = Character.getStatCount();
        contract.attributes = new short[statCount];
        
        for (int i = 0; i < statCount; i++) {
            contract.attributes[i] = player.getStat(i);
        }
        
        contract.kills = 0;
        contract.score = 0;
        contract.playTime = 0;
        contract.combo = 0;

        contract.coins = player.getCoins();

        Inventory inventory = Flow.getInstance().getSavedInventory();
        contract.itemA = inventory.getCountA();
        contract.itemC = inventory.getCountC();
        contract.itemB = inventory.getCountB();

        contract.stage = inventory.getStage();
        contract.level = inventory.getLevel();
        contract.flags = 0;

        SaveData.getInstance().saveGameRecord();
    }

    public void paintMode(Graphics g) {
        // Phases 2 and 3 share the save-list drawing, and phase 1 has its own load-list drawing.
        switch (phase) {
            case 1:
                paintLoadSlots(g);
                break;
            case 2:
            case 3:
                paintSaveSlots(g);
                break;
        }
    }

    private void paintLoadSlots(Graphics g) {
        GraphicsUtil.clearScreen(g);
        paintSlots(g);
        int selected = rewardGrid.getIndex();
        int total = rewardGrid.getCapacity() - 1;
        // Scroll markers span y 109 to 293 for indexes 0 to capacity - 1. The load list always
        // shows both soft keys.
        MainCanvas.getInstance().drawButtonPair(g, Resources.listX, 109, 293, 0, total, selected);
        MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
        MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
    }

    private void paintSaveSlots(Graphics g) {
        GraphicsUtil.clearScreen(g);
        paintSlots(g);
        
        int selected = rewardGrid.getIndex();
        int total = rewardGrid.getCapacity() - 1;
        MainCanvas.getInstance().drawButtonPair(g, Resources.listX, 109, 293, 0, total, selected);

        // Soft keys follow the save step. The footer appears once a message is set, and the second
        // soft key disappears after saving.
        switch (overlayPhase) {
            case 1:
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 2:
                MainCanvas.getInstance().drawFooter(g);
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
                break;
            case 3:
                MainCanvas.getInstance().drawFooter(g);
                MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
                break;
        }
    }

    private void paintSlots(Graphics g) {
        // Cards are 50 pixels tall and 64 apart, starting at y 112. For example, with start 2,
        // index 3 is drawn at 112 + 64 = 176, and slot numbers shown on screen start at 1.
        int cardX = 18;
        int cardY = 112;
        int cardWidth = Resources.screenWidth - 36;
        int cardHeight = 50;
        int spacing = cardHeight + 14;
        int startIndex = rewardGrid.getStart();
        int endIndex = rewardGrid.getEnd();
        int selected = rewardGrid.getIndex();
        int index = startIndex;
        for (; index <= endIndex; index++) {
            paintCard(g, cardX, cardY + (index - startIndex) * spacing, cardWidth, cardHeight, SaveData.getInstance().getGameRecord(index), index + 1);
        }

        int panelX = 16;
        int panelWidth = cardX + cardWidth + 2;
        // Corner marks frame the selected card 2 pixels outside it. The value named panelWidth is
        // passed as the right x, for example 224 on a 240-wide screen, where the card width is
        // 204.
        int panelTop = cardY + (selected - startIndex) * spacing;
        paintPanels(g, panelX, panelTop - 2, panelWidth, panelTop + cardHeight + 2);
    }

    private void paintCard(Graphics g, int x, int y, int w, int h, Contract contract, int index) {
        // Tabs 28 pixels tall are centred on the left and right edges. The inner area height
        // leaves room for the back panel drawn beneath it.
        int tabH = 28;
        int tabX = x - 1;
        int divX = x + w;
        int tabY = y + (h - tabH) / 2;
        int tabY2 = tabY + tabH - 1;
        int innerX = x + 2;
        int innerW = w - 4;
        int topY = y + 2;
        int innerH = h - 4 - cardPanelBack.getHeight();
        int iconX = x + 2;
        int iconY = y + h / 2;
        int titleX = x + 47;
        int titleY = y + 4;
        int stageX = x + w - 37;
        int stageY = titleY;
        int hpLabelX = x + 47;
        int hpLabelY = y + 19;
        int hpX = x + 68;
        int hpY = hpLabelY;
        int spLabelX = hpLabelX;
        int spLabelY = y + 32;
        int spX = hpX;
        int spY = spLabelY;
        int coinLabelX = x + w - 5;
        int coinLabelY = y + h - 2;
        int coinX = x + w - 16;
        int coinY = coinLabelY;
        g.setColor(0xB0B0B0);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawLine(tabX, tabY, tabX, tabY2);
        g.drawLine(divX, tabY, divX, tabY2);
        g.setColor(0x000000);
        g.fillRect(innerX, topY, innerW, innerH);
        cardPanelBack.paint(g, innerX, topY + innerH, innerW, false);
        
        String title = "----";
        String levelText = "--";
        String hpText = "-/-";
        String spText = "-";
        String coinText = "----";
        
        boolean hasContract = false;
        
        // An invalid record keeps the dash placeholders and gets no icon. For a valid one, SP
        // shows the attribute at the ItemType.POWER index.
        if (contract.isValid()) {
            title = Flow.getRegionName(contract.stage);
            levelText = Flow.getLevelName(contract.stage, contract.level);
            hpText = contract.hp + "/" + contract.maxHp;
            spText = "" + contract.attributes[ItemType.POWER];
            coinText = "" + contract.coins;
            hasContract = true;
        }
        
        if (hasContract) {
            g.drawImage(cardIcon, iconX, iconY, Graphics.VCENTER | Graphics.LEFT);
        }
        
        GraphicsUtil.drawShadowString(g, "" + index, x + 4, y + 4, 0xFFF65E, 0x000000, Graphics.TOP | Graphics.LEFT);

        g.setFont(Resources.smallFont);

        g.setColor(0xDEDEBB);
        g.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        g.drawString(levelText, stageX, stageY, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFA03A);
        g.drawString("HP", hpLabelX, hpLabelY, Graphics.TOP | Graphics.LEFT);
        g.drawString("SP", spLabelX, spLabelY, Graphics.TOP | Graphics.LEFT);
        g.drawString("G", coinLabelX, coinLabelY, Graphics.BOTTOM | Graphics.RIGHT);

        g.setColor(0x7CFFFA);
        g.drawString(hpText, hpX, hpY, Graphics.TOP | Graphics.LEFT);
        g.drawString(spText, spX, spY, Graphics.TOP | Graphics.LEFT);
        g.drawString(coinText, coinX, coinY, Graphics.BOTTOM | Graphics.RIGHT);

        // The font is switched back after the small-font text, before the front band is drawn over
        // the top of the card.
        g.setFont(Resources.currentFont());
        cardPanelFront.paint(g, innerX, topY, innerW, false);
    }

    public boolean canOpenLevel(int cost) {
        return true;
    }


    private void handleBack() {
        // Sub-state 2, the thank-you message. FIRE returns to choosing.
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            setSubState((byte) 1);
        }
    }

    private void handleRetry() {
        // Sub-state 3, a refusal message. FIRE returns to choosing.
        if (Resources.input.wasPressed(FlagKeys.FIRE) || MainCanvas.getInstance().isKeyPressed(FlagKeys.FIRE)) {
            setSubState((byte) 1);
        }
    }

    public void updateLevelSelect() {
        // Resets the preview selection before the list is shown.
        levelGrid.reset();
    }

    public void handleGeneralTap() {
        // Only input wasPressed is checked here, not the canvas key state. FIRE on entry 0 goes to
        // 1 and on entry 1 goes to 2, both with true.
        if (Resources.input.wasPressed(FlagKeys.UP)) {
            levelGrid.retreat(1);
        } else if (Resources.input.wasPressed(FlagKeys.DOWN)) {
            levelGrid.advance(1);
        } else if (Resources.input.wasPressed(FlagKeys.FIRE)) {
            int selected = levelGrid.getIndex();
            if (selected == 0) {
                Flow.getInstance().goTo(1, true);
            } else if (selected == 1) {
                Flow.getInstance().goTo(2, true);
            }
        } else if (Resources.input.wasPressed(FlagKeys.BACK)) {
            MainCanvas.getInstance().enterMainScreen();
        }
    }

    public void paintPreview(Graphics g) {
        GraphicsUtil.clearScreen(g);
        paintPreviewCards(g);

        MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
        // The second soft key uses id 4 here instead of 2.
        MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)4);
    }

    private void paintPreviewCards(Graphics g) {
        int cardX = 18;
        // Same layout as paintSlots, but starting 25 pixels lower at y 137.
        int cardY = 137;
        int cardWidth = Resources.screenWidth - 36;
        int cardHeight = 50;
        int spacing = cardHeight + 14;
        int startIndex = levelGrid.getStart();
        int endIndex = levelGrid.getEnd();
        int selected = levelGrid.getIndex();
        int index = startIndex;
        for (; index <= endIndex; index++) {
            paintPreviewCard(g, cardX, cardY + (index - startIndex) * spacing, cardWidth, cardHeight, index + 1);
        }
        int panelX = 16;
        int panelWidth = cardX + cardWidth + 2;
        int panelTop = cardY + (selected - startIndex) * spacing;
        paintPanels(g, panelX, panelTop - 2, panelWidth, panelTop + cardHeight + 2);
    }

    private void paintPreviewCard(Graphics g, int x, int y, int w, int h, int index) {
        int tabH = 28;
        int tabX = x - 1;
        int divX = x + w;
        int tabY = y + (h - tabH) / 2;
        int tabY2 = tabY + tabH - 1;
        int innerX = x + 2;
        int innerW = w - 4;
        int topY = y + 2;
        int innerH = h - 4 - cardPanelBack.getHeight();
        int iconX = x + 2;
        int iconY = y + h / 2;
        // The title is centred between the icon's right edge and the right border. For example,
        // with x = 18, w = 204 and a 40-pixel icon, (20 + 40 + 222) / 2 = 141.
        int titleX = (iconX + cardIcon.getWidth() + divX) / 2;
        int titleY = y + (h - Resources.lineHeight) / 2;
        
        g.setColor(0xB0B0B0);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawLine(tabX, tabY, tabX, tabY2);
        g.drawLine(divX, tabY, divX, tabY2);
        
        g.setColor(0x000000);
        g.fillRect(innerX, topY, innerW, innerH);
        cardPanelBack.paint(g, innerX, topY + innerH, innerW, false);
        
        g.drawImage(cardIcon, iconX, iconY, Graphics.VCENTER | Graphics.LEFT);
        
        GraphicsUtil.drawShadowString(g, "" + index, x + 4, y + 4, 0xFFF65E, 0x000000, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xDEDEBB);
        // The label is a fixed text followed by the 1-based entry number.
        g.drawString("精彩视频" + index, titleX, titleY, Graphics.TOP | Graphics.HCENTER);
        
        cardPanelFront.paint(g, innerX, topY, innerW, false);
    }
}
