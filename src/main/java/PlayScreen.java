/*
 * Runs one stage of a layered tile-matching game on a MIDP canvas, from loading through play to
 * the result and reward screens. runPhase builds the stage in ordered steps: it picks and loads a
 * layout, paints the static backdrop into a shared offscreen buffer, builds the PointMap board,
 * then sets the mode's rules, timer and targets. After that, handleInput, updateLogic and render
 * are each called per frame, and the integer state, switched through changeState, decides what
 * each of them does. changeState also pauses and resumes the timer, resets HUD flags and soft-key
 * icons, and sets the frame rate. Scoring, combo, chain and energy counters change through
 * registerMatch, addScoreAt and addScore; checkStageEnd, checkChallengeEnd and checkWinCondition
 * record a pending result, forceEnd turns it into the end slide or result screen, and
 * handleStageEnd and finishStage report the outcome through GameScreen flags and GameData.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen
implements GameCallbacks
{
    public static boolean debugFlag = false;
    /**
     * When set, drawCursor draws crosshair lines through the cursor, and useShuffle queues a
     * shuffle even when shufflesLeft is zero or less.
     */
    public static boolean showGrid = false;
    /**
     * Pixel shift per layer used by the hit test in handleInput: for layer L the sampled point
     * moves by layerOffset*L, so with the default 3 a tile on layer 2 is looked up 6 pixels
     * further right and down.
     */
    public static int layerOffset = 3;
    /** vertical step of the diagonal pan intro; with dx 1 it moves along the diagonal */
    public static int speedY = 1;
    /** no option sets it: when on, the result screen's first confirm opens the product prompt */
    public static boolean resultPromptEnabled;
    /**
     * Passed to Engine.setFrameRate at the end of every changeState; it is 100 unless the new
     * state sets it: 50 for states 6 and 7, 70 for state 8.
     */
    public int stateDelay;
    public boolean touchEnabled;
    /**
     * Height of sprite 50, set in phase 0; phase 1 uses it for the play area and offsetY, and
     * setHudPositions centres the two HUD text rows within it.
     */
    public int topBarHeight;
    /**
     * A third of the screen width; drawPanel uses it as the full length of the energy bar, and
     * render scales the fill from it.
     */
    public final int sideBarWidth;
    public final int gap;
    /**
     * Starts at 13 and is replaced in phase 1 by the bottom bar sprite's height when that sprite
     * exists; being static, it keeps the last loaded value across stages.
     */
    private static int bottomBarHeight = 13;
    /**
     * Set by the constructor and cleared by releaseResources; showStageStart reaches the screen
     * through it.
     */
    public static PlayScreen instance;
    /**
     * Values 0, 1 and 2 are what isEndlessMode, isTimedMode and isSurvivalMode test;
     * isChallengeMode is true for any value other than 0.
     */
    public static int gameMode;
    /**
     * Read only in mode 2 to pick the rule set: 0 runs a fixed number of stages, 1 wins when the
     * timer runs out, 2 counts combos of length comboStage, 3 counts removed type-42 tiles, 4
     * needs targetScore points.
     */
    public static int modeVariant;
    /**
     * Incremented by every updateLogic call and wrapped to 0 before it reaches Integer.MAX_VALUE;
     * the play states sparkle a tile when it is 49 modulo 50, and decayEnergy drains only on even
     * values.
     */
    public static int tickCounter;
    /**
     * Together with mode 2 and GameData.hasSavedRun, makes canContinue true, so runPhase resumes
     * the saved level and calls GameData.loadRun.
     */
    public static boolean canResume;
    /**
     * In mode 0, a value of 0 or more replaces the random layout choice. As a static int it starts
     * at 0, so until setForcedLayout stores a negative value mode 0 loads layout 0.
     */
    private static int forcedLayout;
    /**
     * Drives all per-frame switches. -1 is live play, 1 and 13 are end slides, 4, 6 and 17 play
     * board animations, 5 is a short wait, 7 is a shuffle, 8 a popup, 10 to 12 are menus or
     * messages, 14 the stage title, 15 results and 16 rewards.
     */
    public int state;
    /**
     * State that state 5 enters once the combo display window has run out; set by queueState.
     */
    private int nextState;
    private int screenWidth;
    private int screenHeight;
    private PointSelector selector;
    /**
     * Zero-based stage number shared with other classes; titles and stat rows show level + 1 where
     * they count from one.
     */
    public static int level;
    private static int totalScore;
    /**
     * Set by computeStageScore in timed mode when stageScore reaches targetScore; getResultInfo,
     * tryShowRewards, finishStage and handleStageEnd treat a timed stage with goalReached false as
     * lost.
     */
    public boolean goalReached;
    protected boolean failed;
    private boolean won;
    /**
     * Set by setResult; while true, checkChallengeEnd and checkWinCondition return at once, so the
     * first recorded result sticks, and forceEnd acts only when it is true.
     */
    private boolean resultPending;
    /**
     * Set by markForced when a survival run cannot go on; computeStageScore saves instead of
     * storing the run, and finishStage reports GameScreen.runEnded.
     */
    private boolean runOver;
    protected PointMap board;
    /**
     * Indexed as layout[layer][column][row]; the dimension fields layers, cols and rows are copied
     * from its lengths after each load.
     */
    private byte[][][] layout;
    /**
     * cursorX and cursorY are screen pixels; handleInput maps them to grid cells with the 11 by 13
     * pixel cell size and offsetX and offsetY.
     */
    protected int cursorX;
    protected int cursorY;
    protected byte cols;
    protected byte rows;
    protected byte layers;
    protected int offsetX;
    protected int offsetY;
    /**
     * Index into board.getTiles(), or -1 for no selection; hasSelection checks both bounds, and
     * changeState resets it to -1 unless keepSelection stays true.
     */
    protected short selectedTile;
    protected static Image tilesImage;
    public static Sprite[] sprites;
    private Sprite sideBar;
    private Sprite topDecor;
    private Sprite bottomBar;
    public static int backgroundIndex;
    private static Image backgroundImage;
    /**
     * The backdrop drawn once in phase 1 and blitted first by every render; created once and
     * reused for later stages until releaseResources clears it.
     */
    public static Image bufferImage;
    private static Graphics bufferGraphics;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    private int backgroundY;
    private int playAreaHeight;
    private int backgroundHeight;
    protected CountdownTimer timer;
    private int score;
    protected int stageScore;
    protected int accumulatedScore;
    /**
     * Stage score multiplier in tenths: 10 means x1 and 25 means x2.5; computeStageScore divides
     * by 10 after multiplying.
     */
    private int multiplier;
    /**
     * Kept between 0 and 100; addEnergy adds 20 per chain step and decayEnergy drains it while
     * boosted.
     */
    protected int energy;
    protected int combo;
    protected int maxCombo;
    protected int maxChain;
    protected int chain;
    /**
     * Board steps since the last match. registerMatch sets it to 0, tickBoard counts it up, and 50
     * or more means the combo window has closed; resetStageCounters starts it at 50 so no combo is
     * open at stage start.
     */
    private int stageTicks;
    /**
     * While true, addScoreAt doubles the points and decayEnergy drains the bar; it turns on only
     * when energy is 100 and turns off when energy runs out.
     */
    protected boolean boosted;
    /**
     * When true, the stage title (state 14) leads to the goal message (state 12) before the intro,
     * and the flag is cleared on that step.
     */
    public boolean bonusPending;
    protected int quarterHeight;
    /**
     * Starts at 60 and is replaced by the count read from the layout file's first byte on each
     * loadLayout call.
     */
    private int layoutCount;
    protected int layoutIndex;
    /**
     * Layout chosen in phase 0. loadRandomLayout changes layoutIndex but not this field, and
     * tryShowRewards and finishStage unlock this one.
     */
    public int stageLayout;
    private OptionMenu optionMenu;
    private OptionMenu debugMenu;
    /**
     * The two HUD kinds shown in the first two HUD rows, passed to getHudText: 0 is time, 1 score,
     * 2 combo progress and 3 target hits.
     */
    private int[] hudState;
    private int shufflesLeft;
    private int hintsLeft;
    /**
     * Last zero-based stage index of a run with a fixed length, or -1; the stage title shows
     * "n/total" only when it is 0 or more, and reaching it ends the run.
     */
    private int maxStage;
    private int comboStage;
    /**
     * Number of combos of length comboStage needed in variant 2; comboProgress counts them, and
     * comboArmed allows one count per combo run.
     */
    private int comboGoal;
    private int comboProgress;
    private boolean comboArmed;
    private int targetScore;
    /**
     * targetHits is the number of type-42 tiles to remove in variant 3, and hitCount is
     * incremented by onTileRemoved.
     */
    private int targetHits;
    private int hitCount;
    protected int timeLimit;
    /**
     * A standalone type-42 tile drawn as the icon beside the target count in drawMenuText.
     */
    private MapPoint targetTile;
    /**
     * Four x,y pairs for the HUD rows: the two left rows hold the hudState kinds and the two right
     * rows hold tiles left and free moves.
     */
    private int[][] hudPositions;
    private boolean showStats;
    private boolean showEnergyBar;
    private String bonusText;
    /**
     * Integer award indices found by tryShowRewards; state 16 shows one per page after the summary
     * page.
     */
    private Vector unlockedItems;
    private String firstMessage;
    private String secondMessage;
    /**
     * Reward page: 0 is the summary of unlock messages, and page p of 1 or more shows award
     * unlockedItems[p-1].
     */
    private int itemIndex;
    protected boolean[] levelsDone;
    private int waitTicks;
    /**
     * MenuPainter font index used to draw the combo number, chosen each step by tickBoard; -1
     * hides the number.
     */
    private int iconIndex;
    public final TextFont textFont;
    private String stageName;
    protected String menuTitle;
    protected Sprite menuIcon;
    /**
     * Ten floating "+points" slots; floatPositions[i] holds the age in ticks, then x and y.
     */
    private String[] floatTexts;
    private int[][] floatPositions;
    public int progress;
    /**
     * Set by finishStage or handleStageEnd when play should go on to the next stage;
     * GameScreen.stageFailed and GameScreen.runEnded carry the other outcomes.
     */
    public boolean levelFinished;
    private boolean hasPopup;
    private Popup popup;
    private PathAnimator resultView;
    /**
     * When false at the end of changeState, the selection is cleared; changeState sets it true for
     * every new state except 5, and most state setups then set it false again.
     */
    protected boolean keepSelection;
    private String overlayText;
    /**
     * shuffleTicks counts frames in state 7, idleTicks counts frames in state 9, and
     * shufflePending holds a spent shuffle until the board stops.
     */
    private int shuffleTicks;
    private int idleTicks;
    private boolean shufflePending;
    private int killerIndex;
    
    /**
     * Registers this object as the static instance. The width, height and a few sizes are read
     * from Engine here, so Engine's screen size must be known before construction.
     */
    public PlayScreen(boolean touchEnabled) {
        Font.getFont(0, 0, 8);
        this.state = 0;
        this.quarterHeight = Engine.screenHeight >> 2;
        this.layoutCount = 60;
        this.textFont = MenuPainter.getFont(2);
        this.shufflePending = false;
        this.killerIndex = 0;
        this.screenWidth = Engine.screenWidth;
        this.screenHeight = Engine.screenHeight;
        this.sideBarWidth = this.screenWidth / 3;
        this.gap = 6;
        PlayScreen.instance = this;
        this.state = 0;
        this.touchEnabled = touchEnabled;
    }
    
    /**
     * Each phase relies on fields set by the earlier ones: phase 1 needs cols and rows from phase
     * 0 and creates the board, phase 2 builds it, phase 3 reads its tiles and sets up the mode.
     * Run them as 0, 1, 2, 3; phase 4 only returns true. Any exception in a phase is swallowed,
     * and that call returns false like a normal phase.
     */
    public final boolean runPhase(int level, int phase) {
        try {
            switch (phase) {
                case 0: {
                    this.timer = null;
                    this.score = 0;
                    this.accumulatedScore = 0;
                    this.iconIndex = -1;
                    this.boosted = false;
                    // Starts stageTicks at 50 and zeroes combo, chain and energy, so the first
                    // match of the stage opens a new combo.
                    this.resetStageCounters();
                    // Measured here because phase 1 and setHudPositions in phase 3 both size
                    // things from the top bar.
                    this.topBarHeight = spriteHeight(PlayScreen.sprites[50]);
                    SlideLabel.instance = new SlideLabel(0);
                    this.floatTexts = new String[10];
                    this.floatPositions = new int[10][3];
                    this.levelFinished = false;
                    this.stageTicks = 50;
                    PlayScreen.sprites[69].setFrame(0);
                    PlayScreen.sprites[69].setLooping(false);
                    // A resumed survival run takes the saved level; a fresh survival run resets
                    // the profile's progress first.
                    if (canContinue()) {
                        PlayScreen.level = GameData.getSavedLevel();
                    }
                    else {
                        PlayScreen.level = level;
                        if (isSurvivalMode()) {
                            GameData.currentProfile().resetProgress();
                        }
                    }
                    this.progress = 0;
                    int index;
                    // Mode 0 takes a forced or random unlocked layout, mode 1 the layout tied to
                    // the level, and mode 2 a layout stored on the profile, drawing and storing a
                    // new one when none is stored.
                    if (PlayScreen.gameMode == 0) {
                        if (PlayScreen.forcedLayout >= 0) {
                            index = PlayScreen.forcedLayout;
                        }
                        else {
                            Math.abs(PointMap.random.nextInt() % this.layoutCount);
                            int candidate;
                            // Draws again until the candidate differs from the previous
                            // layoutIndex and GameData.layoutUnlocked marks it unlocked.
                            while ((candidate = Math.abs(PointMap.random.nextInt() % this.layoutCount)) == this.layoutIndex || !GameData.layoutUnlocked[candidate]) {}
                            index = candidate;
                        }
                    }
                    else if (PlayScreen.gameMode == 1) {
                        // Looks up the layout named "DP" plus the level in GameData.layoutInfo;
                        // see findLayoutIndex.
                        index = findLayoutIndex(PlayScreen.level);
                    }
                    else if (GameData.currentProfile().getLayout() == Integer.MIN_VALUE) {
                        // The tier comes from level % 10 (0 to 2 gives 0, 3 to 5 gives 1, 6 to 9
                        // gives 2), but variant 0 uses level % 3 instead, so level 4 gives tier 1
                        // there.
                        int tier = getDifficultyTier();
                        if (PlayScreen.modeVariant == 0) {
                            tier = PlayScreen.level % 3;
                        }
                        // pick a random layout whose tile count fits the difficulty tier
                        while (true) {
                            int candidate;
                            if ((candidate = Math.abs(PointMap.random.nextInt() % this.layoutCount)) != this.layoutIndex) {
                                // layoutInfo[candidate][0] is the layout's tile count as text.
                                int tileCount = Integer.parseInt(GameData.layoutInfo[candidate][0]);
                                // Tier 0 accepts up to 60 tiles; tiers 1 and 2 both accept 61 to
                                // 80. Any other tier value matches nothing.
                                if (tier == 0 ? tileCount <= 60
                                        : tier == 1 ? tileCount > 60 && tileCount <= 80
                                        : tier == 2 && tileCount > 60 && tileCount <= 80) {
                                    GameData.currentProfile().setLayout(candidate);
                                    index = candidate;
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        index = GameData.currentProfile().getLayout();
                    }
                    // layoutIndex also serves as the previous layout that the next random draw
                    // excludes.
                    this.layoutIndex = index;
                    this.stageLayout = this.layoutIndex;
                    this.layout = this.loadLayout(index);
                    this.layers = (byte)this.layout.length;
                    this.cols = (byte)this.layout[0].length;
                    this.rows = (byte)this.layout[0][0].length;
                    break;
                }
                case 1: {
                    // Both full-screen images are created only when missing, so later stages
                    // redraw into the same buffers.
                    if (PlayScreen.bufferImage == null || PlayScreen.bufferGraphics == null) {
                        PlayScreen.bufferImage = Image.createImage(Engine.screenWidth, Engine.screenHeight);
                        PlayScreen.bufferGraphics = PlayScreen.bufferImage.getGraphics();
                    }
                    if (PlayScreen.overlayImage == null || PlayScreen.overlayGraphics == null) {
                        PlayScreen.overlayImage = Image.createImage(Engine.screenWidth, Engine.screenHeight);
                        PlayScreen.overlayGraphics = PlayScreen.overlayImage.getGraphics();
                    }
                    // Entries 1, 2 and 3 of this row are the top decoration, bottom bar and side
                    // bar sprites; any of them may be null, which spriteHeight and the null checks
                    // below allow.
                    short[] spriteIds = MenuIds.backgroundSprites[PlayScreen.backgroundIndex];
                    this.topDecor = PlayScreen.sprites[spriteIds[1]];
                    this.bottomBar = PlayScreen.sprites[spriteIds[2]];
                    if (this.bottomBar != null) {
                        PlayScreen.bottomBarHeight = this.bottomBar.getHeight();
                    }
                    this.sideBar = PlayScreen.sprites[spriteIds[3]];
                    PlayScreen.backgroundImage = Engine.loadImage(new StringBuffer().append("/bg").append(PlayScreen.backgroundIndex).append(".png").toString());
                    // The play area is the screen height less the top bar, side bar and bottom
                    // bar; a missing sprite counts as 0 through spriteHeight.
                    this.playAreaHeight = this.screenHeight - this.topBarHeight - spriteHeight(this.sideBar) - spriteHeight(this.bottomBar);
                    this.backgroundHeight = this.playAreaHeight;
                    if (PlayScreen.backgroundImage != null) {
                        this.backgroundHeight = PlayScreen.backgroundImage.getHeight();
                    }
                    // Centres the background image in the play area below the top bar. Subtraction
                    // binds tighter than the shift, so with a play area of 200 and an image of 160
                    // the image starts 20 pixels below topBarHeight.
                    this.backgroundY = (this.playAreaHeight - this.backgroundHeight >> 1) + this.topBarHeight;
                    Graphics graphics = PlayScreen.bufferGraphics;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                    // Black is filled first, then a vertical gradient between the two colours
                    // listed for this background.
                    Painter.fillGradient(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight, GameCallbacks.backgroundColors[PlayScreen.backgroundIndex][1], GameCallbacks.backgroundColors[PlayScreen.backgroundIndex][0]);
                    this.drawBackground(graphics);
                    if (PlayScreen.backgroundImage != null) {
                        PlayScreen.backgroundImage.getWidth();
                        PlayScreen.backgroundImage.getHeight();
                        PlayScreen.backgroundImage.getWidth();
                    }
                    if (PlayScreen.backgroundImage != null) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image hangs centred
                        // from backgroundY.
                        graphics.drawImage(PlayScreen.backgroundImage, this.screenWidth >> 1, this.backgroundY, 17);
                    }
                    if (this.sideBar != null) {
                        // The side bar strip sits directly above the bottom bar.
                        this.drawBorder(graphics, this.screenHeight - spriteHeight(this.sideBar) - spriteHeight(this.bottomBar), this.sideBar);
                    }
                    // The bottom strip is filled with the background's colour first, so a missing
                    // or narrow bar sprite still leaves a solid footer.
                    int barY = this.screenHeight - PlayScreen.bottomBarHeight;
                    graphics.setColor(GameCallbacks.bottomBarColors[PlayScreen.backgroundIndex]);
                    graphics.fillRect(0, barY, this.screenWidth, PlayScreen.bottomBarHeight);
                    if (this.bottomBar != null) {
                        this.bottomBar.draw(graphics, this.screenWidth >> 1, barY);
                    }
                    // Centres a grid of 11-pixel columns; with a width of 176 and 14 columns,
                    // offsetX is (176 - 154) >> 1 = 11.
                    this.offsetX = this.screenWidth - this.cols * 11 >> 1;
                    // offsetY is the larger of topBarHeight - 13 and the vertical centring of rows
                    // 13-pixel rows; with a height of 208, 12 rows and a top bar of 20, it is
                    // max(7, 26) = 26.
                    this.offsetY = this.topBarHeight - 13;
                    this.offsetY = Math.max(this.offsetY, this.screenHeight - this.rows * 13 >> 1);
                    // A fresh board is created for every stage; phase 2 fills it from layout.
                    this.board = new PointMap();
                    break;
                }
                case 2: {
                    this.board.build(this.layout);
                    break;
                }
                case 3: {
                    this.selector = new PointSelector(this.board.getTiles()[0]);
                    this.maxStage = -1;
                    this.resultPending = false;
                    // Default HUD rows show time and score; variants 2 and 3 switch the first row
                    // to combo or target progress.
                    this.setHudPositions(0, 1);
                    this.score = 0;
                    switch (PlayScreen.gameMode) {
                        case 0: {
                            // Mode 0 gets a time limit by tier, 3 shuffles and 5 hints, and skips
                            // the goal message.
                            this.setTimeLimit();
                            this.timer = new CountdownTimer();
                            this.shufflesLeft = 3;
                            this.hintsLeft = 5;
                            this.bonusPending = false;
                            this.accumulatedScore = 0;
                            break;
                        }
                        case 1: {
                            this.setTimeLimit();
                            this.bonusPending = true;
                            this.timer = new CountdownTimer();
                            // Timed mode is a fixed run: maxStage is the last zero-based stage.
                            this.maxStage = GameCallbacks.challengeStageCounts[1] - 1;
                            this.accumulatedScore = 0;
                            // The goal is 100 points per initial pair, times 1.5 at tier 1 and 2
                            // at tier 2; with 36 pairs that is 3600, 5400 or 7200.
                            int difficultyTier = getDifficultyTier();
                            if (difficultyTier == 0) {
                                this.targetScore = this.board.initialPairs * 100;
                                break;
                            }
                            if (difficultyTier == 1) {
                                this.targetScore = this.board.initialPairs * 100 * 3 / 2;
                                break;
                            }
                            if (difficultyTier == 2) {
                                this.targetScore = this.board.initialPairs * 100 << 1;
                            }
                            break;
                        }
                        case 2: {
                            // timer is reset to null first, so the null checks in variants 0, 1
                            // and 3 below always pass and each stage gets a new timer.
                            this.timer = null;
                            switch (PlayScreen.modeVariant) {
                                case 0: {
                                    this.bonusPending = true;
                                    if (this.timer == null) {
                                        this.timer = new CountdownTimer();
                                    }
                                    this.maxStage = GameCallbacks.challengeStageCounts[2] - 1;
                                    break;
                                }
                                case 1: {
                                    this.bonusPending = true;
                                    if (this.timer == null) {
                                        this.timeLimit = GameCallbacks.timeAttackSettings[0];
                                        this.timer = new CountdownTimer(this.timeLimit);
                                    }
                                    break;
                                }
                                case 2: {
                                    this.bonusPending = true;
                                    // comboStage grows with the difficulty tier and comboGoal by
                                    // one every 10 levels; the time limit shrinks by
                                    // comboSettings[1] every 10 levels but never falls below
                                    // comboSettings[2].
                                    this.comboStage = GameCallbacks.comboSettings[3] + getDifficultyTier();
                                    this.comboGoal = GameCallbacks.comboSettings[4] + PlayScreen.level / 10;
                                    this.comboProgress = 0;
                                    this.timeLimit = GameCallbacks.comboSettings[0] - PlayScreen.level / 10 * GameCallbacks.comboSettings[1];
                                    this.timeLimit = Math.max(GameCallbacks.comboSettings[2], this.timeLimit);
                                    this.timer = new CountdownTimer(this.timeLimit);
                                    this.setHudPositions(2, 0);
                                    break;
                                }
                                case 3: {
                                    this.bonusPending = true;
                                    if (this.timer == null) {
                                        this.timeLimit = GameCallbacks.collectSettings[0];
                                        this.timer = new CountdownTimer(this.timeLimit);
                                    }
                                    this.hitCount = 0;
                                    // targetHits is twice collectSettings[5], and placeTargets
                                    // receives that count.
                                    this.targetHits = GameCallbacks.collectSettings[5] << 1;
                                    this.targetTile = PointMap.createTile(42);
                                    this.board.placeTargets(this.targetHits);
                                    this.setHudPositions(3, 0);
                                    break;
                                }
                                case 4: {
                                    this.bonusPending = true;
                                    // The target grows by 1000 per level and the time limit
                                    // shrinks by 60 every 10 levels, down to at least 60; at level
                                    // 23 the target is scoreSettings[1] + 23000 and the limit
                                    // scoreSettings[0] - 120.
                                    this.targetScore = GameCallbacks.scoreSettings[1] + PlayScreen.level * 1000;
                                    this.timeLimit = GameCallbacks.scoreSettings[0] - PlayScreen.level / 10 * 60;
                                    this.timeLimit = Math.max(this.timeLimit, 60);
                                    this.timer = new CountdownTimer(this.timeLimit);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // GameData.loadRun runs after the variant values above are set.
                            if (canContinue()) {
                                GameData.loadRun();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Endless mode goes straight to the intro animation (state 6); the other modes
                    // show the stage title (state 14) first.
                    if (isEndlessMode()) {
                        this.changeState(6);
                        break;
                    }
                    this.changeState(14);
                    break;
                }
                case 4: {
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Paints in layers: the buffered backdrop, then the HUD and energy bar, the soft-key icons,
     * the content of the current state, floating score texts, the overlay message and finally the
     * debug menu. State 13 returns before the last three.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the backdrop on the screen.
        graphics.drawImage(PlayScreen.bufferImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        if (this.showStats) {
            // Row texts come from the two hudState kinds plus tiles left and free moves, and are
            // drawn at hudPositions with the same index; a null from getHudText leaves that row
            // empty.
            String[] array = { this.getHudText(this.hudState[0]), this.getHudText(this.hudState[1]), new StringBuffer().append("Tiles:").append(this.board.tilesLeft).toString(), new StringBuffer().append("Free:").append(this.board.freeMoves).toString() };
            for (int i = array.length - 1; i >= 0; --i) {
                int x = this.hudPositions[i][0];
                int y = this.hudPositions[i][1];
                if (array[i] != null) {
                    this.textFont.drawString(graphics, array[i], x, y);
                }
            }
            // The combo badge, sprite 69, sits in the middle of the top bar; tickBoard sets its
            // frame.
            int centerY = this.topBarHeight >> 1;
            PlayScreen.sprites[69].draw(graphics, Engine.screenWidth >> 1, centerY);
            // The combo number shows only while tickBoard has set a font index and the 50-step
            // combo window is still open.
            if (this.combo > 0 && this.iconIndex >= 0 && this.stageTicks > 0) {
                MenuPainter.getFont(this.iconIndex).drawCentered(graphics, new StringBuffer().append("").append(this.combo).toString(), centerY - 1);
            }
            // The chain graphics draw and advance only while chain is above 0; registerMatch
            // restarts sprite 63 on each chain step, and it is drawn until it finishes.
            if (this.chain > 0) {
                PlayScreen.sprites[70].draw(graphics, Engine.screenWidth >> 1, centerY);
                if (!PlayScreen.sprites[63].isFinished()) {
                    PlayScreen.sprites[63].draw(graphics, Engine.screenWidth >> 1, centerY);
                }
                PlayScreen.sprites[70].update();
                PlayScreen.sprites[63].update();
            }
        }
        // The energy bar is shown only in modes other than 0. The fill is sideBarWidth * energy /
        // 100, so a 58-pixel bar at energy 60 fills 34 pixels.
        if (this.showEnergyBar && isChallengeMode()) {
            int barWidth = this.sideBarWidth;
            int labelHeight = spriteHeight(PlayScreen.sprites[59]);
            int iconWidth = PlayScreen.sprites[68].getWidth();
            int barX = this.screenWidth - barWidth >> 1;
            int footerHeight = spriteHeight(this.bottomBar);
            this.drawPanel(graphics, barX + (iconWidth >> 1), this.screenHeight - (labelHeight + footerHeight >> 1) + 1, barWidth * this.energy / 100);
        }
        GameScreen.drawSoftKeyIcons(graphics, false);
        switch (this.state) {
            case -1:
            case 5: {
                this.drawBoard(graphics);
                break;
            }
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("Cuttent tiles:").append(this.board.tilesLeft).toString(), Engine.screenWidth >> 1, (Engine.screenHeight >> 1) - 20, 17);
                graphics.drawString("Erro.", Engine.screenWidth >> 1, Engine.screenHeight >> 1, 17);
                break;
            }
            case 1: {
                this.drawBoard(graphics);
                // drawSlide returns true once the slide has finished; handleInput lets the action
                // key end it early through the same handleStageEnd call.
                if (SlideLabel.instance.drawSlide(graphics, this.menuTitle, this.menuIcon)) {
                    this.handleStageEnd();
                }
                break;
            }
            case 4: {
                this.board.animation.paint(graphics);
                break;
            }
            case 6:
            case 17: {
                this.board.animation.paint(graphics);
                break;
            }
            case 7:
            case 9: {
                this.drawBoard(graphics);
                break;
            }
            case 8: {
                this.drawBoard(graphics);
                this.popup.draw(graphics);
                break;
            }
            case 10:
            case 11: {
                this.drawBoard(graphics);
                this.optionMenu.paint(graphics);
                break;
            }
            // The goal message is drawn over nothing else; drawMenuText with null lines adds only
            // the collect-variant target icon and count.
            case 12: {
                this.optionMenu.paint(graphics);
                this.drawMenuText(graphics, null);
                break;
            }
            case 13: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(16777215);
                String text;
                if (this.won) {
                    text = GameText.allStrings[14];
                }
                else {
                    text = GameText.allStrings[15];
                }
                // When the final slide finishes, the level is added to totalScore and
                // GameScreen.stageFailed is set, the same as a key press in handleInput.
                if (SlideLabel.instance.drawSlide(graphics, text, null)) {
                    PlayScreen.totalScore += PlayScreen.level;
                    GameScreen.stageFailed = true;
                }
                return;
            }
            // Shows level + 1. With maxStage set it draws "STAGE " and "n/total" on two lines, so
            // level 2 of 10 shows "3/10"; timed mode moves up half a line and adds stageName
            // below.
            case 14: {
                int halfHeight = MenuPainter.getFont(0).getHeight() >> 1;
                int y = this.screenHeight >> 1;
                if (PlayScreen.gameMode == 1) {
                    y -= halfHeight;
                }
                String string = new StringBuffer().append("").append(PlayScreen.level + 1).toString();
                if (this.maxStage >= 0) {
                    String string2 = new StringBuffer().append(string).append("/").append(this.maxStage + 1).toString();
                    MenuPainter.getFont(0).drawCentered(graphics, "STAGE ", y - halfHeight);
                    y += halfHeight;
                    MenuPainter.getFont(0).drawCentered(graphics, string2, y);
                }
                else {
                    MenuPainter.getFont(0).drawCentered(graphics, new StringBuffer().append("STAGE ").append(string).toString(), y);
                }
                if (PlayScreen.gameMode == 1) {
                    MenuPainter.getFont(0).drawCentered(graphics, this.stageName, y + (halfHeight << 1));
                }
                break;
            }
            case 15: {
                MainController.drawBackground(graphics);
                GameScreen.drawMessage(graphics, GameText.allStrings[10]);
                this.resultView.paint(graphics);
                break;
            }
            case 16: {
                MainController.drawBackground(graphics);
                GameScreen.drawMessage(graphics, GameText.allStrings[10]);
                // Page 0 lists up to three unlock lines under a title; later pages each show one
                // award icon and name.
                int page = this.itemIndex;
                int lineHeight = MenuPainter.getFont(2).getHeight() + 5;
                if (page == 0) {
                    // The title is placed so that five text lines are centred, and the first
                    // unlock line starts two lines below it.
                    int titleY = Engine.screenHeight - lineHeight * 5 >> 1;
                    this.textFont.drawHighlighted(graphics, GameText.allStrings[11], titleY);
                    int lineY = titleY + lineHeight + lineHeight;
                    if (this.firstMessage != null) {
                        this.textFont.drawCentered(graphics, new StringBuffer().append(GameText.unlockLabels[0]).append(this.firstMessage).toString(), lineY);
                        lineY += lineHeight;
                    }
                    if (this.bonusText != null) {
                        this.textFont.drawCentered(graphics, new StringBuffer().append(GameText.unlockLabels[1]).append(this.bonusText).toString(), lineY);
                        lineY += lineHeight;
                    }
                    if (this.secondMessage != null) {
                        this.textFont.drawCentered(graphics, new StringBuffer().append(GameText.unlockLabels[2]).append(this.secondMessage).toString(), lineY);
                    }
                    break;
                }
                // Centres a block of two text lines plus the height of an award icon.
                int titleY = Engine.screenHeight - lineHeight * 2 - GameScreen.awardIcons[0].getHeight() >> 1;
                int index;
                if ((index = page - 1) < this.unlockedItems.size()) {
                    MenuPainter.getFont(2).drawHighlighted(graphics, GameText.allStrings[12], titleY);
                    int iconY = titleY + lineHeight;
                    int award = ((Integer)this.unlockedItems.elementAt(index)).intValue();
                    Engine.setFullClip(graphics);
                    Sprite sprite = GameScreen.awardIcons[award];
                    sprite.draw(graphics, Engine.screenWidth >> 1, iconY + (sprite.getHeight() >> 1));
                    int nameY = iconY + sprite.getHeight();
                    MenuPainter.getFont(2).drawHighlighted(graphics, GameText.awardNames[award], nameY);
                }
                break;
            }
            default: {
                break;
            }
        }
        this.drawFloatTexts(graphics);
        String text = this.overlayText;
        if (text != null && text.length() > 0) {
            // The bar is sized to the text plus the width of "10", since StringBuffer.append(int)
            // appends the digits, leaving a margin around the message.
            drawLoadingBar(graphics, MenuPainter.getFont(2).stringWidth(new StringBuffer().append(text).append(10).toString()));
            MenuPainter.getFont(2).drawCentered(graphics, text, Engine.screenHeight >> 1);
        }
        // The debug menu is painted last so it covers everything else.
        if (this.debugMenu != null) {
            this.debugMenu.paint(graphics);
        }
    }
    
    /**
     * Key masks are tested with Engine.isKeyHeld and cleared after use, so one press acts once.
     * The debug menu, when open, handles its own choice first, but the state switch below still
     * runs in the same call.
     */
    public final void handleInput() {
        // In cheat mode the 16384 key opens or closes the debug menu.
        if (Engine.cheatMode && Engine.isKeyHeld(16384)) {
            if (this.debugMenu == null) {
                this.debugMenu = createMenu(new String[] { "Stage clear", "Game over", "Shuffle", "EarthQuake", "Clear tiles", "hint", "tile bringer", "suit-killer", "Lock bringer", "Lock st", "Lock timeRe" });
            }
            else {
                this.debugMenu = null;
            }
            Engine.clearKeys();
        }
        else if (this.debugMenu != null) {
            int choice;
            // processInput returns -1 while nothing is chosen; any other value closes the menu
            // after acting.
            switch (choice = this.debugMenu.processInput()) {
                case 0: {
                    // A timed stage counts as won only if stageScore reaches targetScore, so
                    // 100000 points are added before the result is set.
                    if (isTimedMode()) {
                        this.addScore(100000);
                    }
                    this.setResult(true);
                    break;
                }
                case 1: {
                    // With free moves at 0, checkStageEnd records a failure unless the mode's own
                    // check ends the stage first.
                    this.board.freeMoves = 0;
                    this.checkStageEnd();
                    break;
                }
                case 2: {
                    this.changeState(7);
                    break;
                }
                case 3: {
                    // The loop keeps the last tile of the wanted type; if none exists one is
                    // spawned, and either way it is activated. Choices 4, 6, 7 and 8 follow the
                    // same pattern with other types.
                    MapPoint mapPoint = null;
                    for (int i = 0; i < this.board.getTiles().length; ++i) {
                        if (this.board.getTiles()[i].type == 108) {
                            mapPoint = this.board.getTiles()[i];
                        }
                    }
                    if (mapPoint == null) {
                        mapPoint = this.board.spawnSpecial(108);
                    }
                    if (mapPoint != null) {
                        this.board.activate(mapPoint);
                    }
                    break;
                }
                case 4: {
                    // Any selection is dropped before the tile of type 102 is activated.
                    this.board.deselect();
                    MapPoint mapPoint2 = null;
                    for (int j = 0; j < this.board.getTiles().length; ++j) {
                        if (this.board.getTiles()[j].type == 102) {
                            mapPoint2 = this.board.getTiles()[j];
                        }
                    }
                    if (mapPoint2 == null) {
                        mapPoint2 = this.board.spawnSpecial(102);
                    }
                    if (mapPoint2 != null) {
                        this.board.activate(mapPoint2);
                    }
                    break;
                }
                case 5: {
                    this.board.showHint();
                    break;
                }
                case 6: {
                    MapPoint mapPoint3 = null;
                    for (int k = 0; k < this.board.getTiles().length; ++k) {
                        if (this.board.getTiles()[k].type == 112) {
                            mapPoint3 = this.board.getTiles()[k];
                        }
                    }
                    if (mapPoint3 == null) {
                        mapPoint3 = this.board.spawnSpecial(112);
                    }
                    if (mapPoint3 != null) {
                        this.board.activate(mapPoint3);
                    }
                    break;
                }
                case 7: {
                    // Cycles the spawned type through 103 to 108 over successive presses;
                    // killerIndex runs 0 to 5 and then wraps to 0.
                    int type = 103 + this.killerIndex;
                    if (this.killerIndex++ >= 5) {
                        this.killerIndex = 0;
                    }
                    MapPoint mapPoint4 = null;
                    for (int l = 0; l < this.board.getTiles().length; ++l) {
                        if (this.board.getTiles()[l].type == type) {
                            mapPoint4 = this.board.getTiles()[l];
                        }
                    }
                    if (mapPoint4 == null) {
                        mapPoint4 = this.board.spawnSpecial(type);
                    }
                    if (mapPoint4 != null) {
                        this.board.activate(mapPoint4);
                    }
                    break;
                }
                case 8: {
                    MapPoint mapPoint5 = null;
                    for (int i = 0; i < this.board.getTiles().length; ++i) {
                        if (this.board.getTiles()[i].type == 113) {
                            mapPoint5 = this.board.getTiles()[i];
                        }
                    }
                    if (mapPoint5 == null) {
                        mapPoint5 = this.board.spawnSpecial(113);
                    }
                    if (mapPoint5 != null) {
                        this.board.activate(mapPoint5);
                    }
                    break;
                }
                case 9: {
                    // Turns the first two marked tiles into type 102; nothing changes unless two
                    // are found.
                    MapPoint[] array = new MapPoint[2];
                    int found = 0;
                    for (int i = 0; i < this.board.getTiles().length; ++i) {
                        MapPoint mapPoint6 = this.board.getTiles()[i];
                        if (mapPoint6.marked) {
                            array[found++] = mapPoint6;
                            if (found >= array.length) {
                                break;
                            }
                        }
                    }
                    if (array[0] != null && array[1] != null) {
                        array[0].type = 102;
                        array[1].type = 102;
                    }
                    break;
                }
                case 10: {
                    // With exactly two tiles left, a pair is turned into type 101; otherwise lock
                    // mode is switched on and applied.
                    if (this.board.tilesLeft == 2) {
                        MapPoint[] pair;
                        if ((pair = this.board.findPair(true)) != null) {
                            pair[0].type = 101;
                            pair[1].type = 101;
                            break;
                        }
                        System.err.println("shuffle change ....erro...");
                        break;
                    }
                    this.board.lockActive = true;
                    this.board.applyLock();
                    break;
                }
                default: {
                    break;
                }
            }
            if (choice != -1) {
                this.debugMenu = null;
            }
        }
        switch (this.state) {
            case -1:
            case 5: {
                // Endless mode maps 8192 to a hint, 4096 to a shuffle and 1024 to the pause menu,
                // and swallows 16384; the other modes use 1024 to start the boost when the energy
                // bar is full.
                if (isEndlessMode()) {
                    if (Engine.isKeyHeld(8192)) {
                        this.useHint();
                        Engine.clearKeys();
                        return;
                    }
                    if (Engine.isKeyHeld(4096)) {
                        this.useShuffle();
                        Engine.clearKeys();
                    }
                    else if (Engine.isKeyHeld(1024)) {
                        this.changeState(10);
                        Engine.clearKeys();
                    }
                    else if (Engine.isKeyHeld(16384)) {
                        Engine.clearKeys();
                    }
                }
                else if (Engine.isKeyHeld(1024)) {
                    // The boost needs a full bar; the left soft-key icon is cleared while it runs.
                    if (this.energy >= 100) {
                        this.boosted = true;
                        setSoftKeyIcons(-1, Integer.MAX_VALUE);
                    }
                    Engine.clearKeys();
                }
                // Only state -1 selects the tile under the cursor; in state 5 the key is
                // swallowed. Without the key the selector moves the cursor.
                if (Engine.isKeyHeld(256)) {
                    if (this.state == -1 || this.state == 9) {
                        this.board.select(this.selectedTile);
                    }
                    Engine.clearKeys();
                }
                else {
                    this.selector.moveCursor();
                }
                // The selection is resolved again whenever nothing is selected or the selected
                // tile can no longer be picked.
                if (!this.hasSelection() || !PointMap.getTile(this.selectedTile).isSelectable()) {
                    // look for the topmost tile under the cursor, shifting by the layer offset
                    int pixelX = this.cursorX - this.offsetX + 5;
                    int pixelY = this.cursorY - this.offsetY + 6;
                    int layer = this.layers - 1;
                    short hit;
                    while (true) {
                        if (layer < 0) {
                            hit = -1;
                            break;
                        }
                        int column = (pixelX + PlayScreen.layerOffset * layer) / 11;
                        int row = (pixelY + PlayScreen.layerOffset * layer) / 13;
                        short found;
                        if (this.isInBounds(column, row, layer) && (found = this.board.tileAt(column, row, layer)) >= 0) {
                            hit = found;
                            break;
                        }
                        --layer;
                    }
                    if (hit >= 0 && PointMap.getTile(hit).isSelectable()) {
                        this.selectedTile = hit;
                    }
                    else {
                        // otherwise take the nearest selectable tile
                        int column = (this.cursorX - this.offsetX) / 11;
                        int row = (this.cursorY - this.offsetY) / 13;
                        int best = Integer.MAX_VALUE;
                        int bestIndex = -1;
                        MapPoint[] tiles = this.board.getTiles();
                        for (int i = tiles.length - 1; i >= 0; --i) {
                            MapPoint tile = tiles[i];
                            int distance;
                            if (tile.isSelectable() && tile.visible && (distance = Math.abs(tile.column - column) + Math.abs(tile.row - row)) < best) {
                                best = distance;
                                bestIndex = i;
                            }
                        }
                        this.selectedTile = (short)bestIndex;
                    }
                    // The cursor snaps to the chosen tile's home position.
                    if (this.hasSelection()) {
                        this.cursorX = PointMap.getTile(this.selectedTile).homeX;
                        this.cursorY = PointMap.getTile(this.selectedTile).homeY;
                    }
                }
                return;
            }
            case 1: {
                if (Engine.isActionPressed()) {
                    this.handleStageEnd();
                    Engine.clearKeys();
                    return;
                }
                break;
            }
            case 6: {
                // The selection key skips the intro animation by running it to the end.
                if (Engine.isKeyHeld(256)) {
                    this.board.animation.runToCompletion();
                    Engine.clearKeys();
                }
                break;
            }
            case 8: {
                if (Engine.isActionPressed()) {
                    // The key only clears hasPopup; updateLogic leaves state 8 once the popup
                    // reports it is done.
                    this.hasPopup = false;
                    Engine.clearKeys();
                    return;
                }
                break;
            }
            case 10: {
                int choice;
                // Any choice first returns to play; choice 1 or 2 then spends a shuffle or hint,
                // and Integer.MIN_VALUE or 0 just resumes.
                if ((choice = this.optionMenu.processInput()) != -1) {
                    this.changeState(-1);
                }
                switch (choice) {
                    case Integer.MIN_VALUE:
                    case 0: {
                        this.changeState(-1);
                        break;
                    }
                    case 1: {
                        this.useShuffle();
                        break;
                    }
                    case 2: {
                        this.useHint();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Engine.clearKeys();
                return;
            }
            case 11: {
                // Integer.MIN_VALUE returns to play, while Integer.MIN_VALUE + 1 queues a shuffle;
                // updateLogic then moves from state 11 to the shuffle state once the board is
                // idle.
                switch (this.optionMenu.processInput()) {
                    case Integer.MIN_VALUE: {
                        this.changeState(-1);
                        break;
                    }
                    case Integer.MIN_VALUE + 1: {
                        this.useShuffle();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Engine.clearKeys();
                return;
            }
            case 12: {
                // Any key dismisses the goal message and starts the intro animation.
                if (Engine.anyKeyHeld()) {
                    this.changeState(6);
                    return;
                }
                break;
            }
            case 13: {
                if (Engine.anyKeyHeld()) {
                    PlayScreen.totalScore += PlayScreen.level;
                    GameScreen.stageFailed = true;
                    Engine.clearKeys();
                    return;
                }
                break;
            }
            case 14: {
                // waitTicks advances only while no key is held, so the title stays until a key is
                // pressed or 17 idle frames have passed.
                if (!Engine.anyKeyHeld() && ++this.waitTicks <= 16) {
                    break;
                }
                // bonusPending is cleared here, so the goal message appears once per stage.
                if (this.bonusPending) {
                    this.changeState(12);
                    this.bonusPending = false;
                }
                else {
                    this.changeState(6);
                }
                Engine.clearKeys();
                return;
            }
            case 15: {
                // Input counts only while resultView.begin() returns false. Once the view has
                // finished, the action key opens the reward pages or, if there are none, finishes
                // the stage.
                if (!this.resultView.begin() && Engine.isActionPressed()) {
                    if (PlayScreen.resultPromptEnabled && Engine.instance.isShown()) {
                        PromptManager.showProductOrActivate();
                        Engine.clearKeys();
                        return;
                    }
                    if (this.resultView.isFinished() && !this.tryShowRewards()) {
                        this.finishStage();
                    }
                    Engine.clearKeys();
                }
                // Keys are cleared on every frame of the result screen, so a held key does not
                // carry over.
                Engine.clearKeys();
                return;
            }
            case 16: {
                // Each confirm moves one page. With two awards the pages go 0, 1, 2, and the next
                // press makes itemIndex 3, which is past the list, so finishStage runs.
                if (Engine.isActionPressed()) {
                    ++this.itemIndex;
                    if (!(this.unlockedItems.size() > 0 && this.itemIndex - 1 < this.unlockedItems.size())) {
                        this.finishStage();
                    }
                }
                Engine.clearKeys();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs the current state's work, ages the floating texts, and then, in the play states, checks
     * for timer expiry and ends the stage once a pending result and a closed combo window allow
     * it.
     */
    public final void updateLogic() {
        // The counter wraps to 0 instead of overflowing, which keeps the modulo 50 and modulo 2
        // tests defined.
        PlayScreen.tickCounter = (++PlayScreen.tickCounter >= Integer.MAX_VALUE) ? 0 : PlayScreen.tickCounter;
        int previousState = this.state;
        switch (this.state) {
            case -1: {
                // Live play waits while the board is busy, matching or has tiles falling; only
                // then do the board, combo clock and energy advance.
                if (this.board.isBusy()) {
                    return;
                }
                if (this.board.isMatching()) {
                    return;
                }
                if (this.board.isFalling(-1)) {
                    return;
                }
                this.tickBoard();
                this.board.updateTiles();
                this.decayEnergy();
                // Once every 50 ticks a random tile sparkles if it can be selected; otherwise that
                // tick passes without one.
                if (PlayScreen.tickCounter % 50 == 49) {
                    int index = Math.abs(PointMap.random.nextInt() % this.board.getTiles().length);
                    if (this.board.getTiles()[index].isSelectable()) {
                        this.board.getTiles()[index].sparkle();
                    }
                }
                // A shuffle queued by useShuffle starts only once the board is idle.
                if (this.shufflePending && !this.board.isBusy()) {
                    this.changeState(7);
                    this.shufflePending = false;
                }
                break;
            }
            case 4: {
                // When the effect animation ends, the cursor is resynced, the board finishes the
                // effect and the end check runs before play resumes; tickBoard keeps running every
                // frame meanwhile.
                if (this.board.animation.update()) {
                    this.syncCursor();
                    this.board.finishEffect();
                    this.checkStageEnd();
                    this.changeState(-1);
                }
                this.tickBoard();
                break;
            }
            case 5: {
                this.tickBoard();
                this.board.updateTiles();
                this.decayEnergy();
                if (PlayScreen.tickCounter % 50 == 49) {
                    int index = Math.abs(PointMap.random.nextInt() % this.board.getTiles().length);
                    if (this.board.getTiles()[index].isSelectable()) {
                        this.board.getTiles()[index].sparkle();
                    }
                }
                // State 5 keeps the board running and leaves for nextState once stageTicks passes
                // the length of GameCallbacks.comboStartFonts.
                if (this.stageTicks > GameCallbacks.comboStartFonts.length) {
                    this.changeState(this.nextState);
                }
                break;
            }
            case 6: {
                setSoftKeyIcons(-1, 5);
                if (this.board.animation.update()) {
                    this.checkStageEnd();
                    this.changeState(-1);
                }
                break;
            }
            case 7: {
                // The first four frames of a shuffle only wait, setting the setup mode on frame 2;
                // from frame 5 the animation runs, and at its end the timer is adjusted by 20 and
                // the end check runs.
                if (++this.shuffleTicks <= 4) {
                    if (this.shuffleTicks == 2) {
                        this.board.animation.setMode(StageScene.MODE_SETUP);
                    }
                    break;
                }
                if (this.board.animation.update()) {
                    this.timer.adjust(20);
                    this.checkStageEnd();
                    this.changeState(-1);
                }
                break;
            }
            case 8: {
                // The board resumes only after the popup reports it is done and is dropped.
                if (this.popup.isDone()) {
                    this.hasPopup = false;
                    this.popup = null;
                    this.board.resume();
                }
                break;
            }
            case 9: {
                this.board.tick();
                // idleTicks is tested before it is incremented, so the earliest return to play is
                // on the 12th frame, and only when the board is idle.
                if (this.idleTicks++ > 10 && !this.board.isBusy()) {
                    this.changeState(-1);
                }
                break;
            }
            case 11: {
                if (this.shufflePending && !this.board.isBusy()) {
                    this.changeState(7);
                    this.shufflePending = false;
                }
                break;
            }
            case 15: {
                this.resultView.update();
                break;
            }
            case 17: {
                // The end check and the combo-window end check run only on the frame the animation
                // finishes.
                if (this.board.animation.update()) {
                    this.checkWinCondition();
                    if (this.stageTicks > GameCallbacks.comboStartFonts.length) {
                        this.forceEnd();
                    }
                    this.tickBoard();
                }
                break;
            }
            default: {
                break;
            }
        }
        // A text is dropped when its age before the increment exceeds 5, so it lives 7 ticks and
        // rises 5 pixels per tick in drawFloatTexts.
        for (int i = 0; i < 10; ++i) {
            if (this.floatTexts[i] != null && this.floatPositions[i][0]++ > 5) {
                this.floatTexts[i] = null;
            }
        }
        // forceEnd runs only if no transition happened during this tick and the combo display has
        // run out, so the last combo shows before the stage ends.
        if (this.isPlaying()) {
            this.checkWinCondition();
            if (previousState == this.state && this.stageTicks > GameCallbacks.comboStartFonts.length) {
                this.forceEnd();
            }
        }
    }
    
    /**
     * State 5 lets the board run until the combo display window ends, then enters nextState.
     */
    public final void queueState(int nextState) {
        this.nextState = nextState;
        this.changeState(5);
    }
    
    /**
     * Does nothing if the state is unchanged. It first tidies up the old state (pausing the timer
     * when leaving play, clearing the overlay, dropping reward data), then resets the shared HUD
     * and menu fields, sets up the new state, and finally stores it and applies stateDelay.
     */
    protected final void changeState(int newState) {
        if (newState == this.state) {
            return;
        }
        this.stateDelay = 100;
        switch (this.state) {
            case -1: {
                this.timer.pause();
                break;
            }
            case 4:
            case 7:
            case 9: {
                this.overlayText = null;
                break;
            }
            case 16: {
                this.unlockedItems = null;
                this.bonusText = null;
                this.firstMessage = null;
                this.secondMessage = null;
                break;
            }
            default: {
                break;
            }
        }
        this.optionMenu = null;
        this.showEnergyBar = true;
        this.showStats = true;
        this.hasPopup = false;
        // Entering state 5 keeps keepSelection as it was; every other target sets it true, and
        // most target states below set it false again.
        if (newState != 5) {
            this.keepSelection = true;
        }
        // Mode 0 shows icons 4 and 5. Other modes show -1 and 5, and show icon 3 on the left when
        // the energy bar is full and not yet in use.
        if (PlayScreen.gameMode == 0) {
            setSoftKeyIcons(4, 5);
        }
        else {
            setSoftKeyIcons(-1, 5);
            // In the other modes, a full energy bar that is not yet in use sets
            // GameScreen.leftSoftKeyIcon to 3.
            if (this.energy >= 100 && !this.boosted) {
                setSoftKeyIcons(3, Integer.MAX_VALUE);
            }
        }
        GameScreen.showOverlay = false;
        switch (newState) {
            case -1: {
                // The timer runs only in state -1: it is resumed here and paused when leaving -1,
                // so menus, animations and screens do not use up time.
                this.timer.resume();
                break;
            }
            case 1:
            case 13: {
                SlideLabel.instance.reset();
                this.waitTicks = 0;
                this.keepSelection = false;
                break;
            }
            case 4: {
                this.keepSelection = false;
                break;
            }
            case 6: {
                setSoftKeyIcons(-1, 5);
                this.keepSelection = false;
                this.stateDelay = 50;
                // The intro animation cycles through six kinds by level: level 7 uses MODE_SLIDE_UP + 1, MODE_SLIDE_DOWN.
                this.board.animation.setMode(StageScene.MODE_SLIDE_UP + PlayScreen.level % 6);
                break;
            }
            case 7: {
                this.keepSelection = false;
                this.stateDelay = 50;
                this.shuffleTicks = 0;
                // The shuffle shows the hint text for type 101; leaving states 4, 7 or 9 clears
                // it.
                this.overlayText = getHintMessage(101);
                break;
            }
            case 8: {
                this.keepSelection = false;
                this.popup = new Popup();
                this.stateDelay = 70;
                break;
            }
            case 9: {
                this.idleTicks = 0;
                this.keepSelection = false;
                // State 9 shows a fixed overlay message and plays the appearing sound.
                this.overlayText = GameText.allStrings[57];
                playSfx(Engine.SOUND_ST_APPEAR);
                break;
            }
            case 10: {
                this.keepSelection = false;
                setSoftKeyIcons(0, 1);
                String[] pauseMenu = GameText.pauseMenuLabels;
                // Entries past index 2 of GameText.pauseMenuLabels stay null. Entries 1 and 2 carry the
                // remaining skill and hint counts.
                String[] array = new String[pauseMenu.length];
                for (int i = 0; i < pauseMenu.length; ++i) {
                    if (i == 0) {
                        array[i] = pauseMenu[i];
                    }
                    else if (i == 1) {
                        array[i] = new StringBuffer().append(pauseMenu[i]).append(" x ").append(this.shufflesLeft).append(" (*)").toString();
                    }
                    else if (i == 2) {
                        array[i] = new StringBuffer().append(pauseMenu[i]).append(" x ").append(this.hintsLeft).append(" (#)").toString();
                    }
                }
                this.optionMenu = createMenu(array);
                break;
            }
            case 11: {
                this.keepSelection = false;
                setSoftKeyIcons(0, 1);
                this.optionMenu = createMessage(GameText.allStrings[17]);
                break;
            }
            case 12: {
                this.keepSelection = false;
                this.optionMenu = createMessage(this.getGoalText());
                break;
            }
            case 14: {
                this.waitTicks = 0;
                this.keepSelection = false;
                // Timed mode names the stage by level and survival mode by layout; endless mode
                // keeps whatever stageName held.
                if (isTimedMode()) {
                    this.stageName = GameData.getStageName(PlayScreen.level);
                    break;
                }
                if (isSurvivalMode()) {
                    this.stageName = GameData.getLayoutName(this.layoutIndex);
                }
                break;
            }
            case 15: {
                // The result title and icon are recomputed here because goalReached may have
                // changed since setResult ran.
                this.levelsDone = GameData.takeNewRecords();
                Object[] resultInfo = this.getResultInfo();
                this.menuTitle = (String)resultInfo[0];
                this.menuIcon = (Sprite)resultInfo[1];
                this.resultView = new PathAnimator();
                // falls through: the result screen hides the HUD as well
            }
            case 16: {
                this.showEnergyBar = false;
                this.showStats = false;
                GameScreen.showOverlay = true;
                setSoftKeyIcons(0, -1);
                break;
            }
            case 17: {
                this.keepSelection = false;
                break;
            }
            default: {
                break;
            }
        }
        // The selection is cleared unless the new state kept keepSelection true.
        if (!this.keepSelection) {
            this.selectedTile = -1;
        }
        this.state = newState;
        Engine.setFrameRate(this.stateDelay);
    }
    
    private void drawBoard(Graphics graphics) {
        this.board.draw(graphics, true);
    }
    
    /**
     * The cursor sprite shows the board state: sprite 3 when the board is locked, 121 when the
     * selected tile reports state 4, otherwise 1. The sprite advances one frame per draw.
     */
    protected final void drawCursor(Graphics graphics) {
        int cursorX = this.cursorX;
        int cursorY = this.cursorY;
        if (PlayScreen.showGrid) {
            graphics.setColor(255);
            graphics.drawLine(0, cursorY, this.screenWidth, cursorY);
            graphics.drawLine(cursorX, 0, cursorX, this.screenHeight);
        }
        Sprite sprite;
        if (this.board.locked) {
            sprite = PlayScreen.sprites[3];
        }
        else if (this.hasSelection() && PointMap.getTile(this.selectedTile).getState() == 4) {
            sprite = PlayScreen.sprites[121];
        }
        else {
            sprite = PlayScreen.sprites[1];
        }
        sprite.draw(graphics, cursorX, cursorY);
        sprite.update();
    }
    
    /**
     * Returns the index of the nearest selectable, visible tile in Manhattan cell distance that
     * lies in the given direction: 0 smaller row, 1 larger row, 2 smaller column, 3 larger column,
     * 4 to 7 the diagonal quadrants. Other direction values filter nothing, and -1 means nothing
     * matched.
     */
    protected final short findNearestTile(int direction, int column, int row) {
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        MapPoint[] tiles;
        for (int i = (tiles = this.board.getTiles()).length - 1; i >= 0; --i) {
            MapPoint mapPoint;
            if ((mapPoint = tiles[i]).isSelectable() && mapPoint.visible) {
                switch (direction) {
                    case 0: {
                        if (mapPoint.row >= row) {
                            continue;
                        }
                        break;
                    }
                    case 1: {
                        if (mapPoint.row <= row) {
                            continue;
                        }
                        break;
                    }
                    case 2: {
                        if (mapPoint.column >= column) {
                            continue;
                        }
                        break;
                    }
                    case 3: {
                        if (mapPoint.column <= column) {
                            continue;
                        }
                        break;
                    }
                    case 4: {
                        if (mapPoint.row < row && mapPoint.column < column) {
                            break;
                        }
                        continue;
                    }
                    case 5: {
                        if (mapPoint.row < row && mapPoint.column > column) {
                            break;
                        }
                        continue;
                    }
                    case 6: {
                        if (mapPoint.column < column && mapPoint.row > row) {
                            break;
                        }
                        continue;
                    }
                    case 7: {
                        if (mapPoint.column > column && mapPoint.row > row) {
                            break;
                        }
                        continue;
                    }
                    default: {
                        break;
                    }
                }
                int distance;
                if ((distance = Math.abs(mapPoint.column - column) + Math.abs(mapPoint.row - row)) < best) {
                    best = distance;
                    bestIndex = i;
                }
            }
        }
        return (short)bestIndex;
    }
    
    /**
     * If board.tick() returns true, nothing else advances this frame. Otherwise the board steps,
     * and outside state 9 the combo clock and badge advance.
     */
    private final void tickBoard() {
        if (this.board.tick()) {
            return;
        }
        this.board.step();
        if (this.state != 9) {
            // The combo and chain reset once the window has reached 50, which is checked before
            // the count goes up.
            if (this.stageTicks >= 50) {
                this.chain = 0;
                this.combo = 0;
            }
            ++this.stageTicks;
            Sprite sprite = PlayScreen.sprites[69];
            int elapsed;
            // elapsed is the number of steps since the last match. At 0 the badge restarts on
            // frame 1 with font 4, then it takes fonts from comboStartFonts, then from
            // comboEndFonts counted back from the last frame, and font 5 in between.
            if ((elapsed = this.stageTicks - 1) >= 50) {
                sprite.setFrame(0);
                this.iconIndex = -1;
                return;
            }
            if (this.combo > 0) {
                if (elapsed <= 0) {
                    sprite.setFrame(1);
                    sprite.setLooping(false);
                    this.iconIndex = 4;
                    return;
                }
                sprite.update();
                int frameCount = sprite.getFrameCount();
                int frame = sprite.getFrame();
                if (sprite.isFinished()) {
                    this.iconIndex = -1;
                    return;
                }
                if (elapsed < GameCallbacks.comboStartFonts.length) {
                    this.iconIndex = GameCallbacks.comboStartFonts[elapsed];
                    return;
                }
                if (frame >= frameCount - GameCallbacks.comboEndFonts.length) {
                    this.iconIndex = GameCallbacks.comboEndFonts[frameCount - frame - 1];
                    return;
                }
                this.iconIndex = 5;
            }
        }
    }
    
    /**
     * The arguments index the layout as layout[layer][column][row].
     */
    protected final boolean isInBounds(int column, int row, int layer) {
        return column >= 0 && row >= 0 && layer >= 0 && column < this.layout[0].length && row < this.layout[0][0].length && layer < this.layout.length;
    }
    
    /**
     * Makes up to layoutCount random draws for an unlocked layout, other than the current one,
     * with at least minTiles tiles, and falls back to the current layout if none is found. It
     * loads the layout and updates the dimensions, but stageLayout keeps its value.
     */
    protected final byte[][][] loadRandomLayout(int minTiles) {
        int chosen = -1;
        int count = this.layoutCount;
        for (int i = 0; i < count; ++i) {
            int candidate;
            if ((candidate = Math.abs(PointMap.random.nextInt() % count)) != this.layoutIndex && GameData.layoutUnlocked[candidate]
                    && Integer.parseInt(GameData.layoutInfo[candidate][0]) >= minTiles) {
                chosen = candidate;
                break;
            }
        }
        if (chosen < 0) {
            chosen = this.layoutIndex;
        }
        this.layoutIndex = chosen;
        this.layout = this.loadLayout(chosen);
        this.layers = (byte)this.layout.length;
        this.cols = (byte)this.layout[0].length;
        this.rows = (byte)this.layout[0][0].length;
        return this.layout;
    }
    
    /**
     * The file holds a layout count, cols and rows, then for each layout a layer count byte
     * followed by layers * cols * rows bytes in [layer][column][row] order. Reading it also
     * overwrites layoutCount, cols and rows. On an IOException the trace is printed and the result
     * may be null.
     */
    private final byte[][][] loadLayout(int index) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/data/layout.dat"));
        byte[][][] array = null;
        try {
            this.layoutCount = dataInputStream.readByte();
            this.cols = dataInputStream.readByte();
            this.rows = dataInputStream.readByte();
            // skip the preceding layouts, each prefixed by its layer count
            for (int i = 0; i < index; ++i) {
                // Skipping a layout of 4 layers on a 16 by 9 grid moves past 576 bytes.
                dataInputStream.skipBytes(dataInputStream.readByte() * this.cols * this.rows);
            }
            array = new byte[dataInputStream.readByte()][this.cols][this.rows];
            for (int i = 0; i < array.length; ++i) {
                for (int j = 0; j < array[i].length; ++j) {
                    for (int k = 0; k < array[i][j].length; ++k) {
                        array[i][j][k] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return array;
    }
    
    /**
     * Reads a single layout whose header gives layers, cols and rows, then sets the dimension
     * fields. An IOException is swallowed, which can leave the array null or only partly read.
     */
    protected final byte[][][] loadLayoutFile(String s) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
        byte[][][] array = null;
        try {
            array = new byte[dataInputStream.readByte()][dataInputStream.readByte()][dataInputStream.readByte()];
            for (int i = 0; i < array.length; ++i) {
                for (int j = 0; j < array[i].length; ++j) {
                    for (int k = 0; k < array[i][j].length; ++k) {
                        array[i][j][k] = dataInputStream.readByte();
                    }
                }
            }
            this.layers = (byte)array.length;
            this.cols = (byte)array[0].length;
            this.rows = (byte)array[0][0].length;
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
        }
        return array;
    }
    
    /**
     * Returns true once a result has been recorded. Mode 2 uses its variant's rules, and the other
     * modes win when the board is cleared; if neither check ends the stage, no free moves means a
     * loss.
     */
    protected final boolean checkStageEnd() {
        if (PlayScreen.gameMode == 2) {
            if (this.checkChallengeEnd(PlayScreen.modeVariant)) {
                return true;
            }
        }
        else if (this.board.isCleared()) {
            this.setResult(true);
            return true;
        }
        if (this.board.freeMoves <= 0) {
            this.setResult(false);
            return true;
        }
        return false;
    }
    
    /**
     * Turns a pending result into what the player sees. An endless-mode loss by running out of
     * moves becomes the shuffle offer while shuffles remain. A timed win goes to scoring and the
     * result screen, a timed loss ends the goal and plays the game-over sound, and every other
     * case plays a sound and shows the end slide.
     */
    private final void forceEnd() {
        if (this.resultPending) {
            if (this.failed && PlayScreen.gameMode == 0 && this.board.freeMoves <= 0 && this.shufflesLeft > 0) {
                this.resultPending = false;
                this.changeState(11);
                return;
            }
            if (isTimedMode()) {
                if (!this.failed) {
                    this.computeStageScore();
                    if (!this.tryShowResult()) {
                        this.finishStage();
                        return;
                    }
                    return;
                }
                this.goalReached = false;
                playSfx(Engine.SOUND_GAME_OVER);
            }
            else if (this.failed) {
                playSfx(Engine.SOUND_GAME_OVER);
            }
            else {
                playSfx(Engine.SOUND_STAGE_CLEAR);
            }
            this.changeState(1);
        }
    }
    
    /**
     * Records the outcome and prepares the slide title and icon that render shows in state 1.
     */
    private void setResult(boolean success) {
        this.failed = !success;
        this.resultPending = true;
        Object[] resultInfo = this.getResultInfo();
        this.menuTitle = (String)resultInfo[0];
        this.menuIcon = (Sprite)resultInfo[1];
    }
    
    /**
     * Sets runOver so computeStageScore and finishStage end the run, and clears won.
     */
    private void markForced(boolean b) {
        this.won = false;
        this.runOver = true;
    }
    
    public static final void showStageStart(String s) {
        PlayScreen.instance.changeState(3);
    }
    
    /**
     * Creates the tile image and sprite table once. It releases the common sprites and the sprites
     * of every other background, stores the current background's sprites, then loads each game
     * sprite slot still empty before loading images and closing the store; backgroundIndex must be
     * chosen first.
     */
    public static void loadResources() {
        if (PlayScreen.tilesImage == null) {
            PlayScreen.tilesImage = Engine.loadImage("/tiles_front_end.png");
        }
        if (PlayScreen.sprites == null) {
            PlayScreen.sprites = new Sprite[122];
        }
        SpriteStore store = MainController.getSprites();
        for (int i = 0; i < MenuIds.commonSprites.length; ++i) {
            try {
                store.release(MenuIds.commonSprites[i]);
            }
            catch (Exception ex) {
            }
        }
        if (MenuIds.backgroundSprites != null) {
            for (int j = 0; j < MenuIds.backgroundSprites.length; ++j) {
                for (int k = 0; k < MenuIds.backgroundSprites[j].length; ++k) {
                    short id = MenuIds.backgroundSprites[j][k];
                    if (j == PlayScreen.backgroundIndex) {
                        PlayScreen.sprites[id] = store.getSprite(id);
                    }
                    else {
                        try {
                            store.release(id);
                        }
                        catch (Exception ex2) {
                        }
                    }
                }
            }
        }
        System.gc();
        for (int l = 0; l < PlayScreen.sprites.length; ++l) {
            if (MenuIds.isGameSprite(l) && PlayScreen.sprites[l] == null) {
                PlayScreen.sprites[l] = store.getSprite(l);
            }
        }
        store.loadImages();
        store.close();
    }
    
    public static final Sprite loadSprite(short id) {
        return MainController.getSprites().getSprite(id);
    }
    
    /**
     * Called at the start of each stage from phase 0.
     */
    protected final void resetStageCounters() {
        this.stageTicks = 50;
        this.combo = 0;
        this.maxCombo = 0;
        this.maxChain = 0;
        this.chain = 0;
        this.energy = 0;
    }
    
    /**
     * A match within 50 steps of the previous one extends the combo; a later one resets combo and
     * chain to 0. The chain grows only in challenge modes or when chained, and then only on a
     * chain match or chained. Every third combo (3, 6, 9...) gives the board's combo bonus, except in
     * state 4.
     */
    protected final void registerMatch(boolean chained) {
        if (this.stageTicks < 50) {
            ++this.combo;
            if ((isChallengeMode() || chained) && this.combo > 0) {
                if (!this.board.isChainMatch() && !chained) {
                    this.chain = 0;
                }
                else {
                    ++this.chain;
                    this.addEnergy();
                    this.maxChain = Math.max(this.maxChain, this.chain);
                    PlayScreen.sprites[63].setFrame(0);
                    PlayScreen.sprites[63].setLooping(false);
                }
            }
        }
        else {
            this.chain = 0;
            this.combo = 0;
        }
        this.stageTicks = 0;
        if (this.combo >= 3 && this.combo % 3 == 0 && this.state != 4) {
            this.board.comboBonus();
        }
        this.maxCombo = Math.max(this.combo, this.maxCombo);
        // After a match outside the window, combo is 0 and the counter is armed again. With
        // comboStage 3, three quick matches give combos 1, 2 and 3, and checkChallengeEnd counts
        // the third once before disarming.
        if (this.combo <= 0) {
            this.comboArmed = true;
        }
    }
    
    /**
     * Each chain step adds 20, so five fill the bar. At 100 the value is capped and, unless the
     * boost is running, leftSoftKeyIcon goes to 3.
     */
    protected final void addEnergy() {
        this.energy += 20;
        if (this.energy >= 100) {
            this.energy = 100;
            if (!this.boosted) {
                setSoftKeyIcons(3, Integer.MAX_VALUE);
            }
        }
    }
    
    /**
     * While boosted, energy drops by 1 every other tick, so a full bar lasts about 200 ticks. At
     * empty the boost ends and leftSoftKeyIcon returns to -1.
     */
    protected final void decayEnergy() {
        if (this.boosted && PlayScreen.tickCounter % 2 == 0 && --this.energy < 0) {
            this.energy = 0;
            this.boosted = false;
            setSoftKeyIcons(-1, Integer.MAX_VALUE);
        }
    }
    
    /**
     * Draws the empty bar (sprites 57 and 58) at full length, then the filled bar (59 and 60) cut
     * to fillWidth, with icon 68 placed 5 pixels to its left.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int fillWidth) {
        Engine.setFullClip(graphics);
        int sideBarWidth = this.sideBarWidth;
        drawTiledBar(graphics, x, y, sideBarWidth, sideBarWidth, PlayScreen.sprites[57], PlayScreen.sprites[58]);
        drawTiledBar(graphics, x, y, sideBarWidth, fillWidth, PlayScreen.sprites[59], PlayScreen.sprites[60]);
        Sprite sprite = PlayScreen.sprites[68];
        sprite.draw(graphics, x - sprite.getWidth() - 5, y);
    }
    
    /**
     * Adds flat points with a floating text at the screen centre and checks the score-target
     * variant immediately.
     */
    protected final void addScore(int points) {
        this.score += points;
        this.addFloatText(points, this.screenWidth >> 1, this.screenHeight >> 1);
        this.checkChallengeEnd(4);
    }
    
    /**
     * Points are 100*(combo+1)*pairs, plus 200*(chain+1)*pairs during a chain, all doubled when
     * boosted. Combo 2, chain 1 and pairs 1 give 300 + 400 = 700, or 1400 boosted.
     */
    protected final void addScoreAt(int pairs, MapPoint mapPoint) {
        int factor = this.boosted ? 2 : 1;
        int base = factor * pairs;
        int gained;
        if (this.chain > 0) {
            gained = (100 * (this.combo + 1) + (100 * (this.chain + 1) << 1)) * base;
        }
        else {
            gained = 100 * (this.combo + 1) * base;
        }
        this.score += gained;
        // State 17 shows the text at the tile's animated draw position; the other states use its
        // home position.
        if (this.state == 17) {
            this.addFloatText(gained, mapPoint.drawX + 13, mapPoint.drawY);
            return;
        }
        this.addFloatText(gained, mapPoint.homeX + 13, mapPoint.homeY);
    }
    
    /**
     * A shuffle is spent at once, but it waits in shufflePending until the board stops. A
     * second use in the meantime is ignored.
     */
    private final void useShuffle() {
        if (this.shufflesLeft <= 0 && !PlayScreen.showGrid) {
            this.changeState(-1);
        }
        else if (!this.shufflePending) {
            --this.shufflesLeft;
            this.shufflePending = true;
        }
    }
    
    /**
     * A hint is spent only if one remains, and play resumes either way.
     */
    private final void useHint() {
        if (this.hintsLeft > 0) {
            --this.hintsLeft;
            this.board.showHint();
        }
        this.changeState(-1);
    }
    
    /**
     * Tier 0 gets 180, tier 1 240 and tier 2 300, in the unit of CountdownTimer.getSeconds, which
     * computeStageScore compares it with.
     */
    private void setTimeLimit() {
        int difficultyTier = getDifficultyTier();
        if (difficultyTier == 2) {
            this.timeLimit = 300;
            return;
        }
        if (difficultyTier == 1) {
            this.timeLimit = 240;
            return;
        }
        this.timeLimit = 180;
    }
    
    public final String getTargetText() {
        return new StringBuffer().append(GameText.allStrings[30]).append(this.targetScore).toString();
    }
    
    /**
     * Starts from the common goal heading and appends the variant's text; variant 2 adds a line
     * such as "3 combo x 2", and variant 4 adds targetScore.
     */
    public final String getGoalText() {
        StringBuffer sb = new StringBuffer(GameText.allStrings[48]);
        switch (PlayScreen.modeVariant) {
            case 0: {
                sb.append(GameText.goalTexts[PlayScreen.modeVariant]);
                break;
            }
            case 1: {
                sb.append(GameText.goalTexts[PlayScreen.modeVariant]);
                break;
            }
            case 2: {
                sb.append(new StringBuffer().append(GameText.goalTexts[PlayScreen.modeVariant]).append("\n").append(this.comboStage).append(" combo x ").append(this.comboGoal).toString());
                break;
            }
            case 3: {
                sb.append(GameText.goalTexts[PlayScreen.modeVariant]);
                break;
            }
            case 4: {
                sb.append(new StringBuffer().append(GameText.goalTexts[PlayScreen.modeVariant]).append(this.targetScore).toString());
                break;
            }
            default: {
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Draws the given lines centred as a block; in the collect variant the target icon and "x
     * targetHits" follow below it. With null lines the icon row sits at mid-screen, and the count
     * text is centred in a 30-pixel band beside it.
     */
    public final void drawMenuText(Graphics graphics, String[] lines) {
        TextFont font = MenuPainter.getFont(2);
        if (lines != null) {
            int top = Engine.screenHeight - lines.length * font.getHeight() >> 1;
            for (int i = 0; i < lines.length; ++i) {
                font.drawCentered(graphics, lines[i], top + i * font.getHeight());
            }
        }
        if (isSurvivalMode()) {
            switch (PlayScreen.modeVariant) {
                case 3: {
                    int textHeight;
                    if (lines == null) {
                        textHeight = 0;
                    }
                    else {
                        textHeight = lines.length * this.textFont.getHeight();
                    }
                    int y = (this.screenHeight - textHeight >> 1) + textHeight;
                    int x = (this.screenWidth >> 1) - 26;
                    this.targetTile.drawAt(graphics, (this.screenWidth >> 1) - 26, y);
                    font.drawString(graphics, new StringBuffer().append(" x ").append(this.targetHits).toString(), x + 26, y + (30 - font.getHeight() >> 1));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Returns true while a result is pending, so a result is set at most once. variant must match the
     * active variant or nothing is checked.
     */
    private boolean checkChallengeEnd(int variant) {
        if (this.resultPending) {
            return true;
        }
        if (variant == PlayScreen.modeVariant && PlayScreen.gameMode == 2) {
            switch (variant) {
                case 0: {
                    if (this.board.isCleared()) {
                        this.setResult(true);
                        // Clearing the last stage of the run also ends the run.
                        if (PlayScreen.level >= this.maxStage) {
                            this.markForced(true);
                        }
                        return true;
                    }
                    break;
                }
                case 1: {
                    if (this.board.isCleared()) {
                        this.setResult(true);
                        return true;
                    }
                    if (this.board.freeMoves <= 0) {
                        this.setResult(false);
                        this.markForced(true);
                        return true;
                    }
                    break;
                }
                case 2: {
                    // Only the first time combo reaches comboStage after an arming counts;
                    // reaching comboGoal wins.
                    if (this.comboArmed && this.combo == this.comboStage) {
                        this.comboArmed = false;
                        if (++this.comboProgress >= this.comboGoal) {
                            this.comboProgress = this.comboGoal;
                            this.setResult(true);
                            return true;
                        }
                    }
                    // In variants 2 to 4 clearing the board before the goal is met is a loss.
                    if (this.board.isCleared()) {
                        this.setResult(false);
                        return true;
                    }
                    if (this.board.freeMoves <= 0) {
                        this.setResult(false);
                        this.markForced(true);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.hitCount >= this.targetHits) {
                        this.setResult(true);
                        return true;
                    }
                    if (this.board.isCleared()) {
                        this.setResult(false);
                        return true;
                    }
                    if (this.board.freeMoves <= 0) {
                        this.setResult(false);
                        this.markForced(true);
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.score >= this.targetScore) {
                        this.setResult(true);
                        return true;
                    }
                    if (this.board.isCleared()) {
                        this.setResult(false);
                        return true;
                    }
                    if (this.board.freeMoves <= 0) {
                        this.setResult(false);
                        this.markForced(true);
                        return true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Checks only mode 2 timer expiry: in variant 1 running out of time is a win, in variants 2 to
     * 4 it is a loss, and both end the run with the time-up title.
     */
    private boolean checkWinCondition() {
        if (this.resultPending) {
            return true;
        }
        if (PlayScreen.gameMode != 2) {
            return false;
        }
        switch (PlayScreen.modeVariant) {
            case 1: {
                if (this.timer.isExpired()) {
                    this.setResult(true);
                    this.menuTitle = GameText.allStrings[16];
                    this.markForced(true);
                    return true;
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                if (this.timer.isExpired()) {
                    this.setResult(false);
                    this.markForced(true);
                    this.menuTitle = GameText.allStrings[16];
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }
    
    protected static boolean isChallengeMode() {
        return PlayScreen.gameMode != 0;
    }
    
    /**
     * Sized from the text width of items[1] plus two arrow widths and 10, so it needs at least two
     * items; width and height are at least half the screen, and the box is centred. Type 0 makes
     * it a selectable list.
     */
    private static OptionMenu createMenu(String[] items) {
        int contentWidth = MenuPainter.getFont(2).stringWidth(items[1]) + (MenuPainter.leftArrowSprite.getWidth() << 1) + 10;
        int menuWidth = Math.max(Engine.screenWidth >> 1, contentWidth);
        int menuHeight = Math.max(Engine.screenHeight >> 1, items.length * MenuPainter.getFont(2).getHeight() + 10);
        int x = Engine.screenWidth - menuWidth >> 1;
        int y = Engine.screenHeight - menuHeight >> 1;
        return new OptionMenu(0, x, y, menuWidth, menuHeight, items);
    }
    
    /**
     * A centred half-screen box holding the text wrapped to its width, built as type 1.
     */
    private static OptionMenu createMessage(String text) {
        int width = Engine.screenWidth >> 1;
        int height = Engine.screenHeight >> 1;
        int x = Engine.screenWidth - width >> 1;
        int y = Engine.screenHeight - height >> 1;
        String[] lines = TextPager.wrapText(text, MenuPainter.getFont(2), width);
        return new OptionMenu(1, x, y, width, height, lines);
    }
    
    /**
     * In the collect variant each removed type-42 tile counts as a hit, except while the popup
     * state is shown.
     */
    protected final void onTileRemoved(MapPoint mapPoint) {
        if (isCollectMode(3) && this.state != 8 && mapPoint.type == 42) {
            ++this.hitCount;
        }
    }
    
    private static boolean isCollectMode(int n) {
        return PlayScreen.gameMode == 2 && PlayScreen.modeVariant == 3;
    }
    
    protected final boolean isPlaying() {
        return this.state == -1 || this.state == 4 || this.state == 5;
    }
    
    /**
     * Rows 0 and 1 end 21 pixels left of centre, leaving room for GameText.widestValue; rows 2 and
     * 3 start 22 pixels right of centre. The two text lines are centred in the top bar, and
     * negative positions are clamped to 0.
     */
    private final void setHudPositions(int firstKind, int secondKind) {
        if (this.hudState == null) {
            this.hudState = new int[] { firstKind, secondKind };
        }
        else {
            this.hudState[0] = firstKind;
            this.hudState[1] = secondKind;
        }
        int leftX = Engine.screenWidth / 2 - 21 - this.textFont.stringWidth(GameText.widestValue) - 2;
        int top = this.topBarHeight - (this.textFont.getHeight() << 1) >> 1;
        System.out.println(new StringBuffer().append("Font height : ").append(this.textFont.getHeight()).toString());
        int y = (top < 0) ? 0 : top;
        int x = (leftX < 0) ? 0 : leftX;
        this.hudPositions = new int[][] { { x, y }, { x, y + this.textFont.getHeight() }, { Engine.screenWidth / 2 + 21 + 1, y }, { Engine.screenWidth / 2 + 21 + 1, y + MenuPainter.getFont(2).getHeight() } };
    }
    
    /**
     * Unknown kinds return null, and render skips null rows.
     */
    private final String getHudText(int kind) {
        String s = null;
        switch (kind) {
            case 0: {
                s = new StringBuffer().append("T:").append(this.timer.getText()).toString();
                break;
            }
            case 1: {
                s = new StringBuffer().append("S:").append(this.score).toString();
                break;
            }
            case 2: {
                s = new StringBuffer().append("Combo:").append(this.comboProgress).append("/").append(this.comboGoal).toString();
                break;
            }
            case 3: {
                s = new StringBuffer().append("Target: ").append(this.hitCount).append("/").append(this.targetHits).toString();
                break;
            }
            default: {
                break;
            }
        }
        return s;
    }
    
    protected final boolean isTargetTile(MapPoint mapPoint) {
        return isCollectMode(3) && mapPoint.type == 42;
    }
    
    /**
     * Snaps the cursor to the selected tile only while it can still be selected.
     */
    protected final void syncCursor() {
        if (this.hasSelection() && PointMap.getTile(this.selectedTile).isSelectable()) {
            this.cursorX = PointMap.getTile(this.selectedTile).homeX;
            this.cursorY = PointMap.getTile(this.selectedTile).homeY;
        }
    }
    
    /**
     * A missing optional sprite counts as zero height.
     */
    private static int spriteHeight(Sprite sprite) {
        if (sprite == null) {
            return 0;
        }
        return sprite.getHeight();
    }
    
    /**
     * Draws a frame around the rectangle at n, n2 of size n3 by n4: the area plus the border
     * margins is filled with a fixed colour, edges and sides are tiled one piece past the length
     * and cut by the clip, and the four corners go last. The clip stays set to the frame area on
     * return.
     */
    public static void drawFrame(Graphics graphics, int n, int n2, int n3, int n4) {
        Sprite corner = PlayScreen.sprites[54];
        Sprite side = PlayScreen.sprites[55];
        Sprite edge = PlayScreen.sprites[56];
        int sideWidth = side.getWidth();
        int sideHeight = spriteHeight(side);
        int edgeHeight = spriteHeight(edge);
        int edgeWidth = edge.getWidth();
        graphics.setClip(n - sideWidth, n2 - edgeHeight, n3 + (sideWidth << 1), n4 + (edgeHeight << 1));
        graphics.setColor(22354);
        graphics.fillRect(n - sideWidth, n2 - edgeHeight, n3 + (sideWidth << 1), n4 + (edgeHeight << 1));
        int columns = n3 / edgeWidth + 1;
        for (int i = 0; i < columns; ++i) {
            edge.draw(graphics, n + i * edgeWidth, n2);
            edge.draw(graphics, n + i * edgeWidth, n2 + n4, 2);
        }
        int lines = n4 / sideHeight + 1;
        for (int j = 0; j < lines; ++j) {
            side.draw(graphics, n, n2 + j * sideHeight);
            side.draw(graphics, n + n3, n2 + j * sideHeight, 1);
        }
        corner.draw(graphics, n, n2);
        corner.draw(graphics, n + n3, n2, 1);
        corner.draw(graphics, n, n2 + n4, 2);
        corner.draw(graphics, n + n3, n2 + n4, 3);
    }
    
    /**
     * Searches from the end, so the highest matching index wins; level 4 looks for "DP4", and -1
     * means no match.
     */
    public static final int findLayoutIndex(int level) {
        for (int i = GameData.layoutInfo.length - 1; i >= 0; --i) {
            if (GameData.layoutInfo[i][1].equals(new StringBuffer().append("DP").append(level).toString())) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * n picks the row and n2 supplies its value. A negative n2 makes the row read the live field
     * instead, which is how the -1 from getStatValue for rows 1, 8 and 9 is handled. The value is
     * right-aligned in a column as wide as GameText.widestValue, after a label column as wide as
     * GameText.statLabels[1]. Returns the x where the value column starts.
     */
    protected final int drawStatRow(Graphics graphics, int n, int n2, int n3) {
        if (n2 < 0) {
            String s;
            switch (n) {
                case 0: {
                    s = this.timer.getText();
                    break;
                }
                case 1: {
                    s = CountdownTimer.format(this.timeLimit);
                    break;
                }
                case 2: {
                    s = new StringBuffer().append("").append(this.score).toString();
                    break;
                }
                case 3: {
                    s = new StringBuffer().append("").append(this.stageScore).toString();
                    break;
                }
                case 4: {
                    s = new StringBuffer().append("").append(this.accumulatedScore).toString();
                    break;
                }
                case 5: {
                    s = new StringBuffer().append("").append(this.maxCombo).toString();
                    break;
                }
                case 6: {
                    s = new StringBuffer().append("").append(this.maxChain).toString();
                    break;
                }
                case 7: {
                    s = new StringBuffer().append("").append(PlayScreen.level).toString();
                    break;
                }
                case 8: {
                    // multiplier is in tenths: 25 shows "x 2.5", 20 shows "x 2", and 10 or less
                    // shows "NONE".
                    if (this.multiplier > 10) {
                        int whole = this.multiplier / 10;
                        int fraction;
                        if ((fraction = this.multiplier % 10) > 0) {
                            s = new StringBuffer().append("x ").append(whole).append(".").append(fraction).toString();
                            break;
                        }
                        s = new StringBuffer().append("x ").append(whole).toString();
                        break;
                    }
                    s = "NONE";
                    break;
                }
                case 9: {
                    s = new StringBuffer().append("").append(this.targetScore).toString();
                    break;
                }
                default: {
                    s = "unknow";
                    break;
                }
            }
            // With the label column as wide as statLabels[1] and the value column as wide as
            // widestValue, the pair is centred and the value is right-aligned.
            int labelWidth = this.textFont.stringWidth(GameText.statLabels[1]);
            int valueWidth = this.textFont.stringWidth(GameText.widestValue);
            int x = Engine.screenWidth - labelWidth - valueWidth >> 1;
            this.textFont.drawString(graphics, GameText.statLabels[n], x, n3);
            this.textFont.drawString(graphics, s, x + labelWidth + valueWidth - this.textFont.stringWidth(s), n3);
            return x + labelWidth;
        }
        String s;
        switch (n) {
            case 0: {
                s = CountdownTimer.format(n2);
                break;
            }
            case 1: {
                s = CountdownTimer.format(n2);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9: {
                s = new StringBuffer().append("").append(n2).toString();
                break;
            }
            case 8: {
                // Here any value above 1 is formatted: 10 shows "x 1" and 15 shows "x 1.5".
                if (n2 > 1) {
                    int whole = n2 / 10;
                    int fraction;
                    if ((fraction = n2 % 10) > 0) {
                        s = new StringBuffer().append("x ").append(whole).append(".").append(fraction).toString();
                        break;
                    }
                    s = new StringBuffer().append("x ").append(whole).toString();
                    break;
                }
                s = "NONE";
                break;
            }
            default: {
                s = "unknow";
                break;
            }
        }
        int labelWidth = this.textFont.stringWidth(GameText.statLabels[1]);
        int valueWidth = this.textFont.stringWidth(GameText.widestValue);
        int x = Engine.screenWidth - labelWidth - valueWidth >> 1;
        this.textFont.drawString(graphics, GameText.statLabels[n], x, n3);
        this.textFont.drawString(graphics, s, x + labelWidth + valueWidth - this.textFont.stringWidth(s), n3);
        return x + labelWidth;
    }
    
    /**
     * Gives the stored value for each stat row, to be passed back to drawStatRow; rows 1, 8 and 9
     * and unknown ids return -1 so drawStatRow reads the live field instead.
     */
    protected final int getStatValue(int statId) {
        switch (statId) {
            case 0: {
                return this.timer.getSeconds();
            }
            case 1: {
                return -1;
            }
            case 2: {
                return this.score;
            }
            case 3: {
                return this.stageScore;
            }
            case 4: {
                return this.accumulatedScore;
            }
            case 5: {
                return this.maxCombo;
            }
            case 6: {
                return this.maxChain;
            }
            case 7: {
                return PlayScreen.level;
            }
            case 8: {
                return -1;
            }
            case 9: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Survival mode keeps the raw score, adds it to the run total and saves: a finished or failed
     * run saves the profile, and otherwise the run in progress is saved. The other modes apply the
     * speed multiplier; a loss keeps x1 and saves, and a win updates records.
     */
    private final void computeStageScore() {
        if (isSurvivalMode()) {
            this.stageScore = this.score;
            this.accumulatedScore += this.score;
            switch (PlayScreen.modeVariant) {
                case 0: {
                    if (this.runOver) {
                        GameData.updateRecords();
                        GameData.save();
                        return;
                    }
                    if (this.failed) {
                        GameData.save();
                        return;
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    GameData.updateRecords();
                    if (!this.failed && !this.runOver) {
                        break;
                    }
                    GameData.save();
                    return;
                }
                default: {
                    return;
                }
            }
            GameData.saveRun();
            return;
        }
        this.multiplier = 10;
        if (this.failed) {
            this.stageScore = this.score * this.multiplier / 10;
            this.accumulatedScore = this.stageScore;
            GameData.save();
            return;
        }
        // the faster the stage was cleared, the higher the multiplier (in tenths)
        if (this.timer.getSeconds() < this.timeLimit / 3) {
            this.multiplier = 25;
        }
        else if (this.timer.getSeconds() < this.timeLimit / 2) {
            this.multiplier = 20;
        }
        else if (this.timer.getSeconds() <= this.timeLimit) {
            this.multiplier = 15;
        }
        else {
            this.multiplier = 10;
        }
        this.stageScore = this.score * this.multiplier / 10;
        this.accumulatedScore = this.stageScore;
        if (isTimedMode()) {
            this.goalReached = (this.stageScore >= this.targetScore);
        }
        GameData.updateRecords();
    }
    
    /**
     * Endless and timed modes show the result screen after a win; survival mode shows it after a
     * loss or when the run is over.
     */
    private final boolean tryShowResult() {
        boolean show;
        if (!isTimedMode() && !isEndlessMode()) {
            show = this.failed || this.runOver;
        }
        else {
            show = !this.failed;
        }
        if (show) {
            this.changeState(15);
            return true;
        }
        return false;
    }
    
    /**
     * Runs only after a win, and in timed mode only if the goal was reached. It gathers
     * background, item, layout and award unlocks; with no summary message it skips to page 1 and
     * opens the screen only if awards were unlocked.
     */
    private final boolean tryShowRewards() {
        boolean show;
        if (!this.failed && (!isTimedMode() || this.goalReached)) {
            this.unlockedItems = new Vector();
            this.firstMessage = null;
            this.bonusText = null;
            this.secondMessage = null;
            this.itemIndex = 0;
            if (isTimedMode()) {
                int i = 0;
                while (i < GameCallbacks.backgroundUnlockLevels.length) {
                    // backgroundUnlockLevels holds 1-based levels. Entry i unlocks background i+1, so
                    // background 0 is never unlocked here, and at most one entry matches.
                    if (PlayScreen.level != GameCallbacks.backgroundUnlockLevels[i] - 1) {
                        ++i;
                        continue;
                    }
                    int unlocked = i + 1;
                    if (GameData.backgroundLocked[unlocked]) {
                        GameData.backgroundLocked[unlocked] = false;
                        this.firstMessage = GameText.backgroundNames[unlocked];
                    }
                    break;
                }
                for (int j = 0; j < GameCallbacks.itemUnlockLevels.length; ++j) {
                    // Each row is {level, item ids...} with a 1-based level. Item names are
                    // indexed from 100, so item 103 uses tileNames[3]. When several items unlock,
                    // bonusText names the last one.
                    if (PlayScreen.level == GameCallbacks.itemUnlockLevels[j][0] - 1) {
                        for (int k = 1; k < GameCallbacks.itemUnlockLevels[j].length; ++k) {
                            int item;
                            if (GameData.unlockItem(item = GameCallbacks.itemUnlockLevels[j][k])) {
                                this.bonusText = GameText.tileNames[item - 100];
                            }
                        }
                        break;
                    }
                }
            }
            if (!GameData.layoutUnlocked[this.stageLayout]) {
                GameData.layoutUnlocked[this.stageLayout] = true;
                this.secondMessage = GameData.getLayoutName(this.stageLayout);
            }
            // An award is listed only when meetsRequirements holds for its definition and
            // GameData.unlockAward(i) returns true.
            for (int i = 0; i < GameText.awardDefinitions.length; ++i) {
                if (this.meetsRequirements(GameText.awardDefinitions[i]) && GameData.unlockAward(i)) {
                    this.unlockedItems.addElement(new Integer(i));
                }
            }
            if (this.bonusText != null || this.firstMessage != null || this.secondMessage != null) {
                show = true;
            }
            else {
                ++this.itemIndex;
                show = this.unlockedItems.size() > 0;
            }
        }
        else {
            show = false;
        }
        if (show) {
            playSfx(Engine.SOUND_UNLOCK);
            this.changeState(16);
            return true;
        }
        return false;
    }
    
    /**
     * Turns the outcome into one of GameScreen.stageFailed, GameScreen.runEnded or levelFinished.
     * A timed win with the goal missed counts as failed, and the last timed stage ends the run; in
     * survival mode a loss in variants 2 to 4 ends the run, and the stage layout is unlocked.
     */
    private final void finishStage() {
        switch (PlayScreen.gameMode) {
            case 0: {
                if (this.failed) {
                    GameScreen.stageFailed = true;
                    return;
                }
                this.levelFinished = true;
                return;
            }
            case 1: {
                if (this.failed) {
                    GameScreen.stageFailed = true;
                    return;
                }
                if (this.goalReached) {
                    if (PlayScreen.level >= this.maxStage) {
                        GameScreen.runEnded = true;
                        return;
                    }
                    this.levelFinished = true;
                    return;
                }
                GameScreen.stageFailed = true;
                return;
            }
            case 2: {
                if (this.runOver) {
                    GameScreen.runEnded = true;
                }
                else {
                    switch (PlayScreen.modeVariant) {
                        case 0:
                        case 1: {
                            if (this.failed) {
                                GameScreen.stageFailed = true;
                                break;
                            }
                            this.levelFinished = true;
                            break;
                        }
                        default: {
                            if (this.failed) {
                                this.markForced(true);
                                GameScreen.runEnded = true;
                                break;
                            }
                            this.levelFinished = true;
                            break;
                        }
                    }
                }
                if (!GameData.layoutUnlocked[this.stageLayout]) {
                    GameData.layoutUnlocked[this.stageLayout] = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * n is the full bar length and n2 the filled length, capped at n; nothing is drawn for n2 of 0
     * or less. Pieces cover n, rounded up (58 with 8-pixel pieces gives 8), and are cut to n2; the
     * right cap appears only when full, and the caller's clip is restored.
     */
    public static final void drawTiledBar(Graphics graphics, int x, int y, int n, int n2, Sprite sprite, Sprite sprite2) {
        if (n2 <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int pieceWidth = sprite2.getWidth();
        int pieces = n % pieceWidth == 0 ? n / pieceWidth : n / pieceWidth + 1;
        if (n2 >= n) {
            n2 = n;
        }
        graphics.setClip(x, y, n2, spriteHeight(sprite2));
        for (int i = 0; i < pieces; ++i) {
            sprite2.draw(graphics, x + pieceWidth * i, y);
        }
        graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        sprite.draw(graphics, x, y);
        if (n2 >= n) {
            sprite.draw(graphics, x + n, y, 1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Field k means: 0 the mode code QP, DP or SDP, 1 stages cleared, 2 stageScore, 3 highestLevel
     * of at least the value minus 1, 4 maxCombo, 5 maxChain, 6 unlocked backgrounds, 7 unlocked
     * awards. A field of "0" is skipped; every other field must hold, and a non-zero field past
     * index 7 fails.
     */
    private final boolean meetsRequirements(String s) {
        // requirements are written as bracketed fields, e.g. [mode][stages][score]...
        int count = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '[') {
                ++count;
            }
        }
        String[] array = new String[count];
        int found = 0;
        int start = 0;
        for (int j = 0; j < s.length(); ++j) {
            char c;
            if ((c = s.charAt(j)) == '[') {
                start = j + 1;
            }
            else if (c == ']') {
                array[found++] = s.substring(start, j);
            }
        }
        String[] fields = found == array.length ? array : null;
        for (int k = 0; k < fields.length; ++k) {
            if (!fields[k].toUpperCase().equals("0")) {
                String upperCase = fields[k].toUpperCase();
                boolean met = false;
                switch (k) {
                    case 0: {
                        if (upperCase.equals("QP")) {
                            if (PlayScreen.gameMode == 0) {
                                met = true;
                            }
                            break;
                        }
                        if (upperCase.equals("DP")) {
                            if (PlayScreen.gameMode == 1) {
                                met = true;
                            }
                            break;
                        }
                        if (upperCase.equals("SDP") && PlayScreen.gameMode == 2) {
                            met = true;
                        }
                        break;
                    }
                    case 1: {
                        int required = Integer.parseInt(upperCase);
                        int total = 0;
                        // Survival sums stagesCleared over all challenge profiles, timed mode uses
                        // the current profile's bestStage + 1, and endless mode uses the current
                        // profile's stagesCleared.
                        if (isSurvivalMode()) {
                            for (int l = GameData.firstChallengeProfile; l <= GameData.lastChallengeProfile; ++l) {
                                total += GameData.profiles[l].stagesCleared;
                            }
                        }
                        else if (isTimedMode()) {
                            total = GameData.profiles[GameData.currentProfileIndex].bestStage + 1;
                        }
                        else {
                            total = GameData.currentProfile().stagesCleared;
                        }
                        if (total >= required) {
                            met = true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.stageScore >= Integer.parseInt(upperCase)) {
                            met = true;
                        }
                        break;
                    }
                    case 3: {
                        int required = Integer.parseInt(upperCase) - 1;
                        if (GameData.highestLevel >= required) {
                            met = true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.maxCombo >= Integer.parseInt(upperCase)) {
                            met = true;
                        }
                        break;
                    }
                    case 5: {
                        if (this.maxChain >= Integer.parseInt(upperCase)) {
                            met = true;
                        }
                        break;
                    }
                    case 6: {
                        int required = Integer.parseInt(upperCase);
                        int unlocked = 0;
                        for (int n = 0; n < GameData.backgroundLocked.length; ++n) {
                            if (!GameData.backgroundLocked[n]) {
                                ++unlocked;
                            }
                        }
                        if (unlocked >= required) {
                            met = true;
                        }
                        break;
                    }
                    case 7: {
                        int required = Integer.parseInt(upperCase);
                        int earned = 0;
                        for (int n = 0; n < GameData.awardsUnlocked.length; ++n) {
                            if (GameData.awardsUnlocked[n]) {
                                ++earned;
                            }
                        }
                        if (earned >= required) {
                            met = true;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (!met) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Tiles sprite 50 across the top, rounding up to cover the width, then draws the top
     * decoration at both ends, passing argument 1 for the right end; a failure is logged with the
     * background index.
     */
    private final void drawBackground(Graphics graphics) {
        Sprite sprite = PlayScreen.sprites[50];
        int pieceWidth = sprite.getWidth();
        int pieces = this.screenWidth % pieceWidth == 0 ? this.screenWidth / pieceWidth : this.screenWidth / pieceWidth + 1;
        for (int i = 0; i < pieces; ++i) {
            PlayScreen.sprites[50].draw(graphics, i * pieceWidth, 0);
        }
        try {
            if (this.topDecor != null) {
                this.topDecor.draw(graphics, 0, 0);
                this.topDecor.draw(graphics, this.screenWidth, 0, 1);
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("backgroundIndex").append(PlayScreen.backgroundIndex).toString());
            ex.printStackTrace();
        }
    }
    
    /**
     * Tiles the strip from the centre outward in both directions, using half the width divided by
     * the piece width plus one pieces per side, with argument 1 for the left half.
     */
    private final void drawBorder(Graphics graphics, int y, Sprite sprite) {
        int pieceWidth = sprite.getWidth();
        int pieces = (this.screenWidth >> 1) / pieceWidth + 1;
        for (int i = 0; i < pieces; ++i) {
            sprite.draw(graphics, (this.screenWidth >> 1) + i * pieceWidth, y);
            sprite.draw(graphics, (this.screenWidth >> 1) - i * pieceWidth, y, 1);
        }
    }
    
    /**
     * Uses the first free slot of ten; when all are taken the text is dropped.
     */
    public final void addFloatText(int points, int x, int y) {
        for (int i = 0; i < 10; ++i) {
            if (this.floatTexts[i] == null) {
                this.floatPositions[i][0] = 0;
                this.floatPositions[i][1] = x;
                this.floatPositions[i][2] = y;
                this.floatTexts[i] = new StringBuffer().append("+").append(points).toString();
                return;
            }
        }
    }
    
    private final void drawFloatTexts(Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            if (this.floatTexts[i] != null) {
                this.textFont.drawCentered(graphics, this.floatTexts[i], this.floatPositions[i][1], this.floatPositions[i][2] - this.floatPositions[i][0] * 5);
            }
        }
    }
    
    /**
     * Integer.MAX_VALUE means leave that icon unchanged; any other value, including -1, is stored
     * in GameScreen.
     */
    private static void setSoftKeyIcons(int leftSoftKeyIcon, int rightSoftKeyIcon) {
        if (leftSoftKeyIcon != Integer.MAX_VALUE) {
            GameScreen.leftSoftKeyIcon = leftSoftKeyIcon;
        }
        if (rightSoftKeyIcon != Integer.MAX_VALUE) {
            GameScreen.rightSoftKeyIcon = rightSoftKeyIcon;
        }
    }
    
    /**
     * Uses level % 10, so level 17 gives 7 and tier 2, and level 23 gives 3 and tier 1.
     */
    private static int getDifficultyTier() {
        int n = PlayScreen.level % 10;
        if (n > 5) {
            return 2;
        }
        if (n > 2) {
            return 1;
        }
        return 0;
    }
    
    private static boolean canContinue() {
        return PlayScreen.gameMode == 2 && GameData.hasSavedRun() && PlayScreen.canResume;
    }
    
    /**
     * The random setting steps to the next unlocked background, wrapping to 0 after the last;
     * otherwise the selected background is used.
     */
    public static final void advanceBackground() {
        if (GameData.selectedBackground == GameData.randomBackground) {
            do {
                if (++PlayScreen.backgroundIndex >= MenuIds.backgroundCount) {
                    PlayScreen.backgroundIndex = 0;
                }
            } while (GameData.backgroundLocked[PlayScreen.backgroundIndex]);
            return;
        }
        PlayScreen.backgroundIndex = GameData.selectedBackground;
    }
    
    public static final void setForcedLayout(int forcedLayout) {
        PlayScreen.forcedLayout = forcedLayout;
    }
    
    public final void pauseTimer() {
        this.timer.pause();
    }
    
    /**
     * Resumes only in live play, so a timer paused under a menu or animation stays paused.
     */
    public final void resumeTimer() {
        if (this.state == -1) {
            this.timer.resume();
        }
    }
    
    public static final boolean isTimedMode() {
        return PlayScreen.gameMode == 1;
    }
    
    public static final boolean isEndlessMode() {
        return PlayScreen.gameMode == 0;
    }
    
    public static final boolean isSurvivalMode() {
        return PlayScreen.gameMode == 2;
    }
    
    /**
     * Timed mode was already scored in forceEnd, so here it only sets the outcome flags. The other
     * modes score the stage, then show the result screen, the rewards or finish, whichever comes
     * first.
     */
    private final void handleStageEnd() {
        if (isTimedMode()) {
            if (this.goalReached) {
                if (PlayScreen.level >= this.maxStage) {
                    GameScreen.runEnded = true;
                    return;
                }
                this.levelFinished = true;
                return;
            }
            GameScreen.stageFailed = true;
            return;
        }
        this.computeStageScore();
        if (this.tryShowResult()) {
            return;
        }
        if (this.tryShowRewards()) {
            return;
        }
        this.finishStage();
    }
    
    /**
     * A timed win with the goal missed counts as a failure. Both outcomes use sprite 119, and only
     * the title differs.
     */
    private final Object[] getResultInfo() {
        boolean failure = this.failed;
        if (isTimedMode() && !this.failed) {
            failure = !this.goalReached;
        }
        Sprite sprite;
        String title;
        if (failure) {
            sprite = PlayScreen.sprites[119];
            title = GameText.allStrings[14];
        }
        else {
            sprite = PlayScreen.sprites[119];
            title = GameText.allStrings[15];
        }
        return new Object[] { title, sprite };
    }
    
    /**
     * Releases every game and background sprite and clears the static images, buffers and
     * instance; loadResources and runPhase phase 1 build them again.
     */
    public static void releaseResources() {
        if (PlayScreen.sprites != null) {
            for (int i = 0; i < PlayScreen.sprites.length; ++i) {
                if (MenuIds.isGameSprite(i)) {
                    try {
                        MainController.getSprites().release(i);
                    }
                    catch (Exception ex) {
                    }
                    PlayScreen.sprites[i] = null;
                }
            }
        }
        if (MenuIds.backgroundSprites != null) {
            for (int j = 0; j < MenuIds.backgroundSprites.length; ++j) {
                for (int k = 0; k < MenuIds.backgroundSprites[j].length; ++k) {
                    short id = MenuIds.backgroundSprites[j][k];
                    try {
                        MainController.getSprites().release(id);
                    }
                    catch (Exception ex2) {
                    }
                }
            }
        }
        System.gc();
        System.gc();
        PlayScreen.instance = null;
        PlayScreen.tilesImage = null;
        PlayScreen.sprites = null;
        PlayScreen.backgroundImage = null;
        PlayScreen.bufferImage = null;
        PlayScreen.overlayImage = null;
        PlayScreen.overlayGraphics = null;
        PlayScreen.bufferGraphics = null;
        System.gc();
    }
    
    protected static void playSfx(int sound) {
        Engine.instance.playSound(sound, 1);
        Engine.instance.resumeSound();
    }
    
    /**
     * Checks both bounds, so -1 and stale indices beyond the tile array count as no selection.
     */
    protected final boolean hasSelection() {
        return this.selectedTile >= 0 && this.selectedTile < this.board.getTiles().length;
    }
    
    public final void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }
    
    /**
     * Types 103 to 107 share one message, and unlisted types give an empty string, which render
     * treats as no overlay.
     */
    protected static String getHintMessage(int type) {
        switch (type) {
            case 101: {
                return GameText.allStrings[49];
            }
            case 102: {
                return GameText.allStrings[50];
            }
            case 103:
            case 104:
            case 105:
            case 106:
            case 107: {
                return GameText.allStrings[51];
            }
            case 108: {
                return GameText.allStrings[52];
            }
            case 111: {
                return GameText.allStrings[53];
            }
            case 112: {
                return GameText.allStrings[54];
            }
            case 113: {
                return GameText.allStrings[55];
            }
            case 114: {
                return GameText.allStrings[56];
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Frame 1 is the end cap and frame 0 the repeated middle piece; getFrameData()[2] is used as
     * the piece width. The middle pieces are clipped to the given width.
     */
    private static void drawLoadingBar(Graphics graphics, int width) {
        Sprite sprite = PlayScreen.sprites[120];
        int x = Engine.screenWidth - width >> 1;
        int y = Engine.screenHeight - sprite.getHeight() >> 1;
        short pieceWidth = sprite.getFrameData()[2];
        sprite.setFrame(1);
        sprite.draw(graphics, x, y);
        int pieces = width / pieceWidth + 1;
        graphics.setClip(x, y, width, sprite.getHeight());
        for (int i = 0; i < pieces; ++i) {
            sprite.setFrame(0);
            sprite.draw(graphics, x + i * pieceWidth, y);
        }
        Engine.setFullClip(graphics);
        sprite.setFrame(1);
        sprite.draw(graphics, x + width, y, 1);
    }
    
    /**
     * Input is refused on the result and reward screens.
     */
    public final boolean isInputAllowed() {
        return this.state != 15 && this.state != 16;
    }
}
