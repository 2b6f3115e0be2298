/*
 * Runs the game on a MIDP canvas. A loop on its own thread updates one frame, asks for a repaint
 * and sleeps to hold a fixed frame rate, while paint draws whatever screen the shared
 * GameConstants.gameState selects. Each frame, updateFrame polls keys through CheatProbe and lets
 * an open on-screen message take the keys first. Only then does it dispatch input and the
 * per-state update, so a visible message can freeze the level. setState changes screens and sends
 * the splash, later menu visits and levels through loading state 98, where advanceLoading frees
 * and loads resources over many frames. Most data is static and shared with other classes, and
 * hideNotify and showNotify park the game in pause state 101 until a resume key.
 */
package unnamed;

import Default.MainMIDlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Only read in this class: it gates the confirm and arrow sounds in handleCheatInput and the
     * music reset when setState enters state 6.
     */
    public static boolean gameStarted = false;
    /**
     * True until the first setState(6). That first call reaches the menu without passing through
     * loading state 98, and each later call loads through 98.
     */
    private boolean skipFirstFade = true;
    private MainMIDlet midlet;
    private Thread gameThread;
	/**
	 * Set only by loadAppUrl and not read in this class. The exit paths in processMessage and
	 * handleInput test appUrl against null instead.
	 */
	public static boolean hasAppUrl = true;
	/**
	 * Chooses the path out of intro state 100: when set, state 1 is shown for the sound choice;
	 * when clear, setState(0) goes straight to the splash. It also gates the automatic music
	 * restart in updateFrame and the player creation and restart on resume.
	 */
	public static boolean musicEnabled = true;
	/**
	 * Assigned at the top of each paint call. Every draw helper here reads it, so they are only
	 * meaningful while paint is running.
	 */
	public static Graphics screenGraphics;
	public Viewport scene = new Viewport();
	public static TextRenderer textRenderer;
	public static Font font;
    /**
     * Minimum frame period for run. 90 ms caps the loop near 11 frames per second, and the
     * frame-count timers below (10 intro frames, about 21 message frames) are measured in these
     * frames.
     */
    public static int frameDelayMs = 90;
    /**
     * Setting this ends the loop in run, after which run calls midlet.exit. While it is set,
     * hideNotify and showNotify do nothing.
     */
    public boolean exiting = false;
    private boolean paused = false;
    /**
     * When true, updateLevel points the camera at units[0] instead of units[playerIndex].
     */
    private boolean pausedFlag = false;
    /**
     * Rolled at loading step 15, where a randomRange result below 40 sets it. playHintCue reads it
     * to draw the level's weather effect, and versus mode clears it there.
     */
    private boolean meteorActive = false;
    /**
     * Flag counts per side, compared with GameConstants.flagsToWin by the outcome checks.
     * clearLevelData and resetCounters zero both.
     */
    public static int playerFlags = 0;
    public static int enemyFlags = 0;
    /**
     * Per-level tallies read by computeResults. clearLevelData zeroes them at loading step 5, so
     * each level scores on its own.
     */
    public static int killCount = 0;
    public static int deathCount = 0;
    public static byte fragmentCount = 0;
    /**
     * Running score: computeResults adds a level's score only on a win, and the new-game
     * confirmation (message command 0) resets it to 0. handleWinInput enters it in the ranking.
     */
    public static int totalScore = 0;
    public static SpriteAnimation propSprite;
    public static SpriteAnimation[] propSprites;
    public static SpriteAnimation[] enemySprites;
    public static SpriteAnimation[] effectSprites;
    public static SpriteAnimation bonusSprite;
    /**
     * checkStageOutcome and checkBattleEnd treat a null player as an ended level, which skips the
     * rest of updateLevel.
     */
    public static Monster player;
    /**
     * Every actor in the level. playerIndex and rivalIndex index into it, and units whose captured
     * flag is set are skipped for update, drawing, minimap markers and health bars.
     */
    public static Monster[] units;
    /**
     * Built at loading step 15 from the level number and released by clearLevelData. Nearly every
     * in-level draw and update goes through it.
     */
    public static Player2 level;
    /**
     * Text scrolled on the state-12 screen; setState(12) fills it.
     */
    public String menuText;
    /**
     * Mode 1 advances levels on wins, shows totalScore and unlocks roles. Mode 2 walks through
     * GameText.helpTexts one step at a time and filters type-3 messages in showMessage.
     */
    public static byte gameMode;
    /**
     * One-based index into GameText.helpTexts. processMessage sets it to 1 when the level-start
     * message ends, and drawMessage later copies pendingState into it.
     */
    public static byte tutorialStep;
    public static byte startupFlag;
    /**
     * Shared player for every track. It is created at loading step 20 of a splash or menu load, or
     * on resume from pause, and most paths here null-check it first.
     */
    public static SoundPlayer music;
    /**
     * These three are reset to 0, true and false whenever handleGameInput opens the pause menu
     * from play.
     */
    public static int levelLimit;
    public static int minLevel;
    public static boolean scoreUnlocked;
    public static boolean resultLocked;
    public static int spriteSheetSize;
    /**
     * Indices into trackPaths, trackParams and trackLoops; all three arrays list tracks in this
     * same order.
     */
    public static byte trackSplash = 0;
    public static byte trackLevel1 = 1;
    public static byte trackLevel2 = 2;
    public static byte trackLevel3 = 3;
    public static byte trackLevel4 = 4;
    public static byte trackArrowMove = 5;
    public static byte trackConfirm = 6;
    public static byte trackLevelComplete = 7;
    public static byte trackMissionFailed = 8;
    /**
     * Passed together to the SoundPlayer constructor; entry i of each array describes track i.
     */
    public static String[] trackPaths;
    public static int[][] trackParams;
    public static boolean[] trackLoops;
    public IntroScreen intro;
    public static String appUrl;
    public boolean firstShowPending;
    private int ftpCount;
    private long paintTimeMs;
    private long procTimeMs;
    public long frameStartMs;
    public long frameTimeMs;
    /**
     * Help step that drawMessage copies into tutorialStep once the current help text has finished
     * flashing.
     */
    public static byte pendingState;
    /**
     * Last pointer press position. pointerReleased chooses its key from these stored values, not
     * from its own arguments.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Loading-screen animation phase (0 to 7) and the position it selects for the fourth image
     * draw in drawLoadingBar.
     */
    private int animStep;
    private int drawX;
    private int drawY;
    /**
     * A single message slot, where null text means no message. showMessage fills it,
     * processMessage handles keys and timers for it, and drawMessage draws it by type.
     */
    private static String messageText;
    /**
     * Message kinds as used here: 2 shows two soft labels and runs messageCommand on confirm, and
     * 3 reports an outcome that needs a confirm key. 4 is help text that keys do not dismiss, 1
     * closes by timer, and 0 leads to the menu on confirm.
     */
    public static byte messageType;
    /**
     * Frame counter for timed dismissal in processMessage.
     */
    private static short messageTimer;
    private static boolean actionsAllowed;
    /**
     * Action code run when a type-2 or type-3 message is confirmed. For any type but 1, command 2
     * also makes the message close by itself after about 31 frames.
     */
    private static byte messageCommand;
    /**
     * Counts the frames a help message has flashed; at 21 the next help step is shown.
     */
    public int blinkCounter;
    public static boolean messageFlash;
    /**
     * Last level's results as {flags, kills, fragments, deaths, score}. The win and lose screens
     * draw no figures until computeResults fills it.
     */
    public static int[] resultStats;
    /**
     * Scroll state for the state-12 text. It is created on the first draw, and handleMenuInput
     * drops it so a later visit builds a new one.
     */
    private Stamina creditsScroll;
    /**
     * Which count belongs to the player in a battle: 0 means playerFlags and 1 means enemyFlags.
     * At the start value of −1 neither matches, so checkBattleEnd reports any flag count reaching
     * flagsToWin as a loss, and computeResults uses enemyFlags.
     */
    private static byte playerSide;
    /**
     * Meteor drawn by updateMeteor. meteorTick counts frames since the current drop began, and
     * meteorX is its random start column.
     */
    public SpriteAnimation meteorSprite;
    public SpritePlayer meteorActor;
    public int meteorTick;
    public int meteorX;
    /**
     * Fill colour lists for drawFrame's inner area, picked by style bits 0x200 to 0x80000. Every
     * entry but the last is drawn as a 1 px rectangle with the top byte masked off. The last fills
     * the rest through fillRectColor, which treats its top byte as alpha.
     */
    public static final int[] borderMint;
    public static final int[] borderAmber;
    public static final int[] borderPeach;
    public static final int[] borderViolet;
    public static final int[] borderRose;
    public static final int[] borderOlive;
    public static final int[] borderCyan;
    public static final int[] borderPlum;
    public static final int[] borderSand;
    /**
     * Ring colours for drawFrame's rounded border, outermost first. gradientWarm and gradientCool
     * give four rings, and fillBlue and fillRed give three.
     */
    public static final int[] gradientWarm;
    public static final int[] gradientCool;
    /**
     * Two- and three-colour rectangular frames for drawFrame style bits 0x4, 0x8 and 0x10.
     */
    public static final int[] frameGreen;
    public static final int[] frameBlue;
    public static final int[] frameMono;
    public static final int[] fillBlue;
    public static final int[] fillRed;
    /**
     * One row of fillRectColor's colour, reused while the width and the colour stay the same.
     */
    private static int[] rowBuffer;
    
    static {
        gameMode = 1;
        tutorialStep = 0;
        startupFlag = 1;
        music = null;
        levelLimit = 0;
        minLevel = 0;
        scoreUnlocked = true;
        resultLocked = false;
        spriteSheetSize = 137;
        // Track paths in the order of the track index fields above; SoundPlayer receives them when
        // it is created.
        trackPaths = new String[] { "/res/sound/splash.MID", "/res/sound/level1.MID", "/res/sound/level2.MID", "/res/sound/level3.MID", "/res/sound/level4.MID", "/res/sound/arrow_move.mid", "/res/sound/confirm.mid", "/res/sound/level_complete.mid", "/res/sound/mission_failed.mid" };
        // Each row holds the track's index followed by two zeros. The index fields are static, so
        // the null-typed access reads them without any instance.
        trackParams = new int[][] { { ((GameCanvas) null).trackSplash, 0, 0 }, { ((GameCanvas) null).trackLevel1, 0, 0 }, { ((GameCanvas) null).trackLevel2, 0, 0 }, { ((GameCanvas) null).trackLevel3, 0, 0 }, { ((GameCanvas) null).trackLevel4, 0, 0 }, { ((GameCanvas) null).trackArrowMove, 0, 0 }, { ((GameCanvas) null).trackConfirm, 0, 0 }, { ((GameCanvas) null).trackLevelComplete, 0, 0 }, { ((GameCanvas) null).trackMissionFailed, 0, 0 } };
        trackLoops = new boolean[] { true, true, true, true, true, true, true, true, true };
        textRenderer = new TextRenderer(2, 2, 5);
        // Font.getFont(0, 0, 8) requests the system face, plain style and small size. This font
        // draws outlined text and messages, while measureText uses the TextRenderer's font.
        font = Font.getFont(0, 0, 8);
        propSprite = null;
        units = null;
        pendingState = 0;
        messageTimer = 0;
        actionsAllowed = true;
        messageFlash = false;
        resultStats = null;
        playerSide = -1;
        borderMint = new int[]{-1721106721};
        borderAmber = new int[]{-11820306, -1721106721};
        borderPeach = new int[]{-27280, -13649};
        borderViolet = new int[]{-863568661};
        borderRose = new int[]{-671641};
        borderOlive = new int[]{-8854420, -8854420, -5640031};
        borderCyan = new int[]{-1473172179};
        borderPlum = new int[]{-2131798320};
        borderSand = new int[]{-11820306, -1065222159};
        gradientWarm = new int[]{10502920, 14061601, 15717718, 8860168};
        gradientCool = new int[]{481140, 2210006, 5682415, 1543578};
        frameGreen = new int[]{6897681, 12552498, 16245900};
        frameBlue = new int[]{1332008, 3646011, 11137185};
        frameMono = new int[]{0, 16777215};
        fillBlue = new int[]{0, 5693679, 1546881};
        fillRed = new int[]{0, 15685328, 9312154};
    }
    
    /**
     * Starts the track that fits the state just entered after loading, and does nothing when
     * SoundPlayer.enabled is false. Level tracks go by (levelStart − 1) / 3, so levels 1–3, 4–6,
     * 7–9 and 10–12 use trackLevel1 to trackLevel4. For example, levelStart 8 gives 7 / 3 = 2 and
     * trackLevel3, while levels above 12 start nothing.
     */
    private static void playStageMusic() {
        if (!SoundPlayer.enabled) {
            return;
        }
        switch (GameConstants.gameState) {
            case 0: {
                GameCanvas.music.play(GameCanvas.trackSplash, -1);
                GameCanvas.music.play(GameCanvas.trackSplash, -1);
                return;
            }
            case 6: {
                music.play(trackSplash, -1);
                return;
            }
            // States 11 and 12 only call replay and start no new track.
            case 11: {
                music.replay();
                return;
            }
            case 12: {
                music.replay();
                break;
            }
            case 97: {
                switch ((GameConstants.levelStart - 1) / 3) {
                    case 0: {
                        music.play(trackLevel1, -1);
                        return;
                    }
                    case 1: {
                        music.play(trackLevel2, -1);
                        return;
                    }
                    case 2: {
                        music.play(trackLevel3, -1);
                        return;
                    }
                    case 3: {
                        music.play(trackLevel4, -1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts in full-screen mode, builds the intro screen and loads the stage images for 100, the
     * intro state, before any frame runs. The loop itself starts only when startThread is called.
     */
    public GameCanvas(final MainMIDlet midlet) {
        intro = null;
        firstShowPending = true;
        frameStartMs = 0L;
        frameTimeMs = 0L;
        animStep = 0;
        blinkCounter = 0;
        meteorTick = 0;
        meteorX = 0;
        this.midlet = midlet;
        this.setFullScreenMode(true);
        intro = new IntroScreen();
        GameImages.loadStageImages((byte)100);
        this.loadAppUrl();
    }
    
    // Reads the download link from the application descriptor.
    private void loadAppUrl() {
        try {
            if (this.midlet != null) {
                GameCanvas.appUrl = this.midlet.getAppProperty("URL_ECAP_GMG");
            }
            // A missing value, "0", "null" and the empty string all clear hasAppUrl, while appUrl
            // keeps whatever value was read.
            if (GameCanvas.appUrl == null) {
                GameCanvas.hasAppUrl = false;
            }
            else if (GameCanvas.appUrl.equals("0") || GameCanvas.appUrl.equals("null") || GameCanvas.appUrl.equals("")) {
                GameCanvas.hasAppUrl = false;
            }
            else {
                GameCanvas.hasAppUrl = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            GameCanvas.hasAppUrl = false;
        }
    }
    
    /**
     * Runs run on a new thread and keeps the reference in gameThread.
     */
    public final void startThread() {
        (this.gameThread = new Thread(this)).start();
    }
    
    /**
     * Ignored during exit. Otherwise CheatProbe.clear drops the recorded keys, so nothing held
     * while hidden acts later, and the game is parked in pause state 101.
     */
    public final void hideNotify() {
        if (this.exiting) {
            return;
        }
        CheatProbe.clear();
        enterPauseState();
    }
    
    /**
     * Remembers the interrupted state in GameConstants.interruptedState and switches to state 101. From
     * there, the handler for state 101 restores it.
     */
    private static void enterPauseState() {
        // This skips states 98 and 102, and also 101 itself. A second hide or show while already
        // paused therefore cannot overwrite interruptedState with 101 and lose the state to return to.
        if (GameConstants.gameState != 98 && GameConstants.gameState != 102) {
            if (GameConstants.gameState != 101) {
                GameConstants.interruptedState = GameConstants.gameState;
                GameConstants.gameState = 101;
                if (GameCanvas.music != null && SoundPlayer.enabled) {
                    GameCanvas.music.replay();
                }
            }
        }
    }
    
    /**
     * The first call, made when the canvas first appears, only clears firstShowPending so start-up
     * does not open the pause screen. Later calls clear keys and pause, as hideNotify does.
     */
    public final void showNotify() {
        if (this.exiting) {
            return;
        }
        if (this.firstShowPending) {
            this.firstShowPending = false;
            return;
        }
        CheatProbe.clear();
        enterPauseState();
    }
    
    /**
     * Draws whichever screen gameState selects. Exceptions are caught so one bad frame does not
     * stop later repaints.
     */
    public final void paint(final Graphics graphics) {
        // Stored so the static helpers can draw without a Graphics argument.
        GameCanvas.screenGraphics = graphics;
        try {
            switch (GameConstants.gameState) {
                case 0: {
                    this.drawSplash();
                    break;
                }
                case 1: {
                    this.intro.drawIntro(graphics);
                    IntroScreen.drawLogo(GameCanvas.screenGraphics);
                    break;
                }
                case 6: {
                    this.scene.paint(GameCanvas.screenGraphics);
                    break;
                }
                case 7: {
                    this.scene.drawHelpScreen(GameCanvas.screenGraphics);
                    break;
                }
                case 9:
                case 96:
                case 97: {
                    // States 9, 96 and 97 all draw the level first. State 96 then covers it with
                    // the minimap, and state 9 adds the pause menu plus any type-2 confirmation,
                    // because the general message overlay below skips state 9.
                    this.drawGame();
                    if (GameConstants.gameState == 96) {
                        drawBattleView();
                        break;
                    }
                    if (GameConstants.gameState == 9) {
                        this.scene.paintPauseMenu(GameCanvas.screenGraphics);
                        if (GameCanvas.messageType == 2) {
                            this.drawMessage();
                        }
                    }
                    break;
                }
                case 10: {
                    this.drawWinScreen();
                    break;
                }
                case 11: {
                    this.drawLoseScreen();
                    break;
                }
                case 12: {
                    this.drawMenuScreen();
                    break;
                }
                case 13: {
                    // Exit screen: the image is centred with (320 − width) >> 1, which halves
                    // after subtracting because >> binds more loosely than −. An image 200 px wide
                    // lands at x = 60.
                    final Image image = GameImages.loadImage("res/ui/exit");
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.drawImage(image, 320 - image.getWidth() >> 1, 240 - image.getHeight() >> 1, 0);
                    final String[] array = { "更多精彩游戏", "尽在游戏频道", "wap.example" };
                    int j = 0;
                    while (j < 3) {
                        // The three lines, each font height plus 5 px, are centred as one block.
                        // With a 12 px font the block is 51 px and starts at (240 − 51) / 2 = 94,
                        // and each line sits 17 px below the previous one.
                        drawOutlinedText(graphics, array[j], GameCanvas.font, 13355979, 0, 320 - GameCanvas.font.stringWidth(array[j]) >> 1, (240 - 3 * (GameCanvas.font.getHeight() + 5)) / 2 + j * (GameCanvas.font.getHeight() + 5), 0);
                        ++j;
                    }
                    Viewport.drawBottomLabels(graphics, "确定", "退出");
                    break;
                }
                case 95: {
                    this.drawNewRole();
                    break;
                }
                case 98: {
                    // When loading toward the splash, paint itself advances the intro frames, one
                    // per repaint. Once they run out, the stream is closed and the frame images
                    // dropped, and updateFrame then lets advanceLoading run.
                    if (GameConstants.nextState == 0) {
                        if (++IntroScreen.frameIndex >= this.intro.frames.length) {
                            this.drawLoadingBar();
                            if (IntroScreen.stream != null) {
                                IntroScreen.stream.close();
                                IntroScreen.stream = null;
                            }
                            for (int i = 0; i < this.intro.images.length; ++i) {
                                if (this.intro.images[i] != null) {
                                    this.intro.images[i] = null;
                                }
                            }
                            return;
                        }
                        this.intro.drawFrame(GameCanvas.screenGraphics);
                        return;
                    }
                    this.drawLoadingBar();
                    return;
                }
                case 99: {
                    drawErrorInfo();
                    break;
                }
                case 100: {
                    this.intro.drawIntro(graphics);
                    return;
                }
                case 101: {
                    Viewport.clearScreen(GameCanvas.screenGraphics);
                    // The pause prompt is centred horizontally with measureText at y = 144.
                    drawOutlinedText(GameCanvas.screenGraphics, "按中心键或5键继续", GameCanvas.font, 13355979, 0, 320 - measureText("按中心键或5键继续") >> 1, 144, 0);
                    break;
                }
                default: {
                    break;
                }
            }
            if (GameConstants.cheatDetected) {
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, "CHEAT", 2, 2, 20);
            }
            // The message overlay is drawn last so it sits over any screen. State 9 draws its own,
            // and states 101, 96 and 102 show none.
            if (GameConstants.gameState != 9 && GameConstants.gameState != 101 && GameConstants.gameState != 96 && GameConstants.gameState != 102) {
                this.drawMessage();
            }
            if (GameConstants.showDebugInfo) {
                this.drawDebugInfo();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Frame loop timing: an update taking 30 ms sleeps 60 ms, and one taking 120 ms does not sleep
     * at all. repaint only queues a paint for the UI thread, so frameTimeMs covers the update and
     * the request, not the drawing.
     */
    public final void run() {
        try {
            while (!this.exiting) {
                this.frameStartMs = System.currentTimeMillis();
                this.updateFrame();
                this.repaint();
                this.frameTimeMs = System.currentTimeMillis() - this.frameStartMs;
                if (this.frameTimeMs < GameCanvas.frameDelayMs) {
                    Thread.sleep(GameCanvas.frameDelayMs - this.frameTimeMs);
                }
            }
        }
        catch (Exception ex) {
            LogForm.log("run e1:" + ex.toString());
            LogForm.log("run e2:" + GameConstants.errorCode);
            LogForm.log("state:" + GameConstants.gameState);
            // errorState and errorText are reused here to carry the failing state and the
            // exception text for drawErrorInfo.
            GameConstants.errorState = "" + GameConstants.gameState;
            GameConstants.errorText = "" + ex;
            GameConstants.gameState = 99;
            ex.printStackTrace();
        }
        // Reached both after exiting is set and after an exception.
        this.midlet.exit();
    }
    
    /**
     * Order matters: keys are polled first, then an open message may claim them and end the frame.
     * Only after that do handleInput and the per-state update see the keys.
     */
    private void updateFrame() {
        if (this.paused) {
            return;
        }
        CheatProbe.poll();
        if (this.processMessage()) {
            return;
        }
        // Restarts a looping track in the splash, play, intro and menu states whenever the player
        // reports a state other than 400.
        if (GameCanvas.musicEnabled && SoundPlayer.enabled && GameCanvas.music != null && (GameConstants.gameState == 0 || GameConstants.gameState == 97 || GameConstants.gameState == 100 || GameConstants.gameState == 6) && GameCanvas.music.getState() != 400) {
            GameCanvas.music.restartIfLooping();
            LogForm.log("resume music");
        }
        this.handleInput();
        switch (GameConstants.gameState) {
            case 0: {
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                this.scene.scrollItems();
                return;
            }
            case 97: {
                this.updateLevel();
                return;
            }
            case 98: {
                // While paint is still drawing intro frames for a splash load, the loading steps
                // wait.
                if (GameConstants.nextState == 0 && IntroScreen.frameIndex < this.intro.frames.length) {
                    break;
                }
                this.advanceLoading();
                break;
            }
            case 100: {
                // About 11 frames after the intro starts, state 1 offers the sound choice when
                // musicEnabled is set. Otherwise the splash is loaded with the sound setting left
                // as it is.
                if (this.intro.tickCount++ >= 10) {
                    if (GameCanvas.musicEnabled) {
                        GameConstants.gameState = 1;
                        return;
                    }
                    this.setState((byte)0);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Loading runs in steps keyed on loadingStep, which counts up once per frame while in state 98.
     * For a level (target 97): step 5 clears data, 10 loads images, 15 builds the level, 20 runs
     * it until it stops, and 30 enters play. For the splash (0) and the menu (6): step 5 clears,
     * 10 loads images, 20 creates music, and 30 enters the target state. At about 90 ms per frame
     * plus the built-in sleeps, this takes roughly 5 s.
     */
    private void advanceLoading() {
        // Each frame spent in state 98 calls replay on any existing player.
        if (GameCanvas.music != null && GameConstants.gameState == 98) {
            GameCanvas.music.replay();
        }
        // Steps between the listed values are idle frames, so the bar keeps moving while nothing
        // is loaded.
        GameConstants.loadingStep++;
        // GameConstants.nextState holds the state that loading will switch to. It is set by
        // setState just before state 98 is entered.
        if (GameConstants.nextState == 97) {
            if (GameConstants.loadingStep == 5) {
                // Step 5 stalls the loop for about 2 s, because clearLevelData and clearAssets
                // each sleep 1 s after freeing memory.
                this.clearLevelData();
                this.clearAssets();
            }
            else if (GameConstants.loadingStep == 10) {
                GameImages.loadStageImages(GameConstants.nextState);
            }
            else if (GameConstants.loadingStep == 15) {
                CheatProbe.clearAll();
                // The level objects are built in one frame: the prop sprite, the weather roll, the
                // level from levelStart as text, its entities (by another method in versus mode)
                // and the bonus sprite.
                GameCanvas.propSprite = SpriteAnimation.createSprite("prop", GameImages.propImage);
                final int randomRange;
                // Values below 40 turn the weather effect on. The meteor sprite is only loaded for
                // levels 10–12, the only range in which playHintCue calls updateMeteor.
                if ((randomRange = GameConstants.randomRange(0, 100)) < 40) {
                    this.meteorActive = true;
                    if (GameConstants.levelStart > 9 && GameConstants.levelStart < 13) {
                        this.loadMeteor();
                    }
                }
                else {
                    this.meteorActive = false;
                }
                GameCanvas.level = new Player2(GameConstants.levelStart + "");
                if (!GameConstants.versusMode) {
                    GameCanvas.level.createEntities();
                }
                else {
                    GameCanvas.level.createEntitiesAlt();
                }
                this.loadBonus();
            }
            else if (GameConstants.loadingStep == 20) {
                this.updateLevel();
                // The camera is stepped in a tight loop until cameraMoving clears, so the first
                // play frame starts with the camera already in place.
                for (GameCanvas.level.cameraMoving = true; GameCanvas.level.cameraMoving; GameCanvas.level.updateCamera()) {}
            }
            else if (GameConstants.loadingStep == 30) {
                // loadingStep is left at 30 here; leaving state 98 is enough to stop further
                // steps.
                GameConstants.gameState = GameConstants.nextState;
                if (GameCanvas.music != null) {
                    playStageMusic();
                }
                if (GameCanvas.gameMode == 2) {
                    showMessage(GameText.mainMenuItems[11] + " ! " + "任务开始", 2, (byte)3);
                }
                else {
                    // The start message is the stage name plus the sub-level. levelStart 5 gives
                    // stageNames[(5 − 1) / 3] = stageNames[1] and 1 + 4 % 3 = 2. Command 2 makes
                    // processMessage close it after about 31 frames.
                    showMessage(GameText.stageNames[(GameConstants.levelStart - 1) / 3] + " " + (1 + (GameConstants.levelStart - 1) % 3) + " ! " + "任务开始", 2, (byte)3);
                }
            }
        }
        else if (GameConstants.nextState == 0 || GameConstants.nextState == 6) {
            if (GameConstants.loadingStep == 5) {
                this.clearLevelData();
                if (GameConstants.nextState == 0) {
                    // Only a splash load reads the saved flags at this step; menu loads read them
                    // earlier, in setState(6).
                    new RecordSaver().loadFlags();
                }
            }
            else if (GameConstants.loadingStep == 10) {
                GameImages.loadStageImages(GameConstants.nextState);
                this.scene.onResume();
            }
            else if (GameConstants.loadingStep == 20) {
                if (GameCanvas.music == null) {
                    // The shared music player is created once, on the first splash or menu load
                    // that finds none.
                    GameCanvas.music = new SoundPlayer(GameCanvas.trackPaths, GameCanvas.trackParams, GameCanvas.trackLoops, false);
                }
            }
            else if (GameConstants.loadingStep == 30) {
                // loadingStep is pushed past every step value so that no later step matches again.
                GameConstants.loadingStep = 100;
                GameConstants.gameState = GameConstants.nextState;
                if (GameCanvas.music != null) {
                    playStageMusic();
                }
                if (GameConstants.nextState != 0) {
                    // A menu load ends by opening the main menu, while a splash load leaves state
                    // 0 to draw the splash.
                    this.scene.enterMenu();
                    this.scene.showMainMenu();
                }
            }
        }
    }
    
    /**
     * Returns true when the frame should stop after message handling: on a confirm or cancel that
     * closed a message, and on every frame that a blocking message stays up. Nothing happens in
     * pause state 101, so a message survives the pause unchanged.
     */
    private boolean processMessage() {
        if (GameConstants.gameState == 101) {
            return false;
        }
        if (GameCanvas.messageText != null) {
            // Keys 65536 and 262144 confirm; key 131072, checked below, cancels.
            if (CheatProbe.isPressed(65536) || CheatProbe.isPressed(262144)) {
                if (GameCanvas.messageType == 0) {
                    this.setState((byte)6);
                }
                if (GameCanvas.messageType == 2) {
                    switch (GameCanvas.messageCommand) {
                        // Command 0 starts a new game: stored progress is loaded, prepareGame then
                        // deletes the progress record, the scene switches to screen 1 and
                        // totalScore returns to 0.
                        case 0: {
                            if (GameCanvas.actionsAllowed) {
                                new RecordSaver().loadProgress();
                                prepareGame();
                                System.gc();
                                this.scene.setScreen((byte)1);
                                this.scene.setScreen((byte)1);
                                GameCanvas.totalScore = 0;
                            }
                            break;
                        }
                        // Command 3 exits at once when appUrl is null. With exitPending set, it
                        // opens the link through platformRequest before exiting; otherwise it
                        // shows the exit screen, state 13.
                        case 3: {
                            if (GameCanvas.appUrl == null) {
                                this.exiting = true;
                                return true;
                            }
                            if (this.scene.exitPending) {
                                if (GameCanvas.appUrl != null) {
                                    try {
                                        MainMIDlet.instance.platformRequest(GameCanvas.appUrl);
                                    }
                                    catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    this.exiting = true;
                                }
                                break;
                            }
                            this.setState((byte)13);
                            break;
                        }
                        // Command 5 clears exitPending and returns to the menu, but not in versus
                        // mode. Command 6 reloads the current level through setState(97).
                        case 5: {
                            this.scene.exitPending = false;
                            if (GameCanvas.actionsAllowed && !GameConstants.versusMode) {
                                MainMIDlet.instance.gamecanvas.setState((byte)6);
                            }
                            break;
                        }
                        case 6: {
                            MainMIDlet.instance.gamecanvas.setState((byte)97);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (GameCanvas.messageType == 3) {
                    // Type-3 outcomes lead to their result screen only when confirmed. Command 1
                    // repeats checkStageOutcome's order of checks, and command 2 in mode 2 starts
                    // help step 1 instead of closing.
                    switch (GameCanvas.messageCommand) {
                        case 1: {
                            if (GameCanvas.playerFlags >= GameConstants.flagsToWin) {
                                this.setState((byte)10);
                                break;
                            }
                            if (GameCanvas.enemyFlags >= GameConstants.flagsToWin) {
                                this.setState((byte)11);
                                break;
                            }
                            if (GameCanvas.player.hp <= 0 || GameCanvas.player.captured) {
                                this.setState((byte)11);
                            }
                            break;
                        }
                        // Help starts with stamina, combo and jumpCount at zero, so the step
                        // checks in checkStageTimers count only new input.
                        case 2: {
                            if (GameCanvas.gameMode == 2) {
                                GameCanvas.messageText = null;
                                GameCanvas.tutorialStep = 1;
                                showMessage(GameText.helpTexts[GameCanvas.tutorialStep - 1], -1, (byte)4);
                                GameCanvas.player.stamina = 0;
                                Monster.combo = 0;
                                Monster.jumpCount = 0;
                                CheatProbe.clear();
                                return false;
                            }
                            break;
                        }
                        case 7: {
                            // The same checks, in the same order, as checkBattleEnd.
                            if (GameCanvas.playerFlags >= GameConstants.flagsToWin) {
                                this.setState((byte)(getPlayerSide() == 0 ? 10 : 11));
                                break;
                            }
                            if (GameCanvas.enemyFlags >= GameConstants.flagsToWin) {
                                this.setState((byte)(getPlayerSide() == 1 ? 10 : 11));
                                break;
                            }
                            if (GameCanvas.player.hp <= 0) {
                                this.setState((byte)11);
                                break;
                            }
                            if (GameCanvas.units[GameConstants.rivalIndex].hp <= 0) {
                                this.setState((byte)10);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Type-4 help text stays up through confirm keys. Every other type is cleared
                // together with the key state, so the same press does not reach play.
                if (GameCanvas.messageType != 4) {
                    GameCanvas.messageText = null;
                    CheatProbe.clear();
                    return true;
                }
            }
            else if (CheatProbe.isPressed(131072)) {
                if (GameCanvas.messageType == 0 || GameCanvas.messageType == 3) {
                    return true;
                }
                if (GameCanvas.messageType != 4) {
                    GameCanvas.messageText = null;
                    CheatProbe.clear();
                    return true;
                }
            }
            // A type-1 message clears itself after about 21 frames, roughly 2 s at 90 ms per
            // frame.
            if (GameCanvas.messageType == 1) {
                if (GameCanvas.messageTimer > 20) {
                    GameCanvas.messageText = null;
                    GameCanvas.messageTimer = 0;
                }
                ++GameCanvas.messageTimer;
            }
            else if (GameCanvas.messageCommand == 2) {
                if (GameCanvas.messageTimer > 30) {
                    GameCanvas.messageText = null;
                    GameCanvas.messageTimer = 0;
                    if (GameCanvas.gameMode == 2) {
                        GameCanvas.messageText = null;
                        GameCanvas.tutorialStep = 1;
                        showMessage(GameText.helpTexts[GameCanvas.tutorialStep - 1], -1, (byte)4);
                        GameCanvas.player.stamina = 0;
                        Monster.combo = 0;
                        Monster.jumpCount = 0;
                        CheatProbe.clear();
                        return false;
                    }
                }
                ++GameCanvas.messageTimer;
            }
            // Types 1 and 4 let play continue underneath. Any other open message freezes the
            // level, because handleInput and updateLevel are skipped.
            if (GameCanvas.messageType != 1 && GameCanvas.messageType != 4) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Frees the current level and its sprites, resets every per-level count, then frees the shared
     * level images. It runs at loading step 5 for every load target.
     */
    private void clearLevelData() {
        GameCanvas.playerFlags = 0;
        GameCanvas.enemyFlags = 0;
        GameCanvas.deathCount = 0;
        GameCanvas.killCount = 0;
        GameCanvas.fragmentCount = 0;
        if (GameCanvas.level != null) {
            GameCanvas.level.release();
        }
        GameCanvas.level = null;
        GameCanvas.propSprite = null;
        GameCanvas.propSprites = null;
        GameCanvas.enemySprites = null;
        GameCanvas.effectSprites = null;
        GameCanvas.bonusSprite = null;
        System.gc();
        clearSharedAssets();
        try {
            // Sleeps 1 s on the game thread, so the loop stalls for that long.
            Thread.sleep(1000L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the scene and the stage images before a level load; like clearLevelData, it ends with
     * a 1 s sleep.
     */
    private void clearAssets() {
        try {
            this.scene.release();
            GameImages.stageImages = null;
            GameImages.stateImages = null;
            GameImages.stateAltImages = null;
            GameImages.gunImages = null;
            GameImages.gunAltImages = null;
            GameImages.stateImages = null;
            GameImages.stateAltImages = null;
            GameImages.upButton = null;
            GameImages.logoAnimImage = null;
            GameImages.flowerImage = null;
            for (int i = 0; i < GameImages.bodyImages.length; ++i) {
                GameImages.bodyImages[i] = null;
            }
            GameImages.lockImage = null;
            GameImages.smallChainImage = null;
            GameImages.arrowLeft = null;
            GameImages.arrowLeftIcon = null;
            GameImages.smallMap = null;
            GameImages.logoImage = null;
            GameImages.bottomButton = null;
            System.gc();
            Thread.sleep(1000L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Releases images used inside a level, including panelImage, which loadMeteor reuses for the
     * meteor.
     */
    private static void clearSharedAssets() {
        GameImages.propImage = null;
        GameImages.effectImage = null;
        GameImages.weaponImages = null;
        GameImages.shotImages = null;
        GameImages.infoImages = null;
        GameImages.shotBombImages = null;
        GameImages.transportImage = null;
        GameImages.mapIcon = null;
        GameImages.panelImage = null;
        GameImages.bonusImage = null;
        GameImages.spareImage = null;
        GameImages.spareImage2 = null;
        System.gc();
    }
    
    /**
     * The outcome checks run before anything moves, so once a level ends its units stop updating
     * on that same frame.
     */
    private void updateLevel() {
        if (GameCanvas.gameMode == 2) {
            checkStageTimers();
        }
        if (!GameConstants.versusMode) {
            if (checkStageOutcome()) {
                return;
            }
        }
        else if (checkBattleEnd()) {
            return;
        }
        if (this.pausedFlag) {
            GameCanvas.level.setTarget(GameCanvas.units[0].sprite.offsetX, GameCanvas.units[0].sprite.offsetY);
        }
        else {
            GameCanvas.level.setTarget(GameCanvas.units[GameConstants.playerIndex].sprite.offsetX, GameCanvas.units[GameConstants.playerIndex].sprite.offsetY);
        }
        updateUnits();
        updateMap();
        updateMapTick();
    }
    
    /**
     * Help steps advance on player input. Step 1 waits for the map key in handleGameInput, step 2
     * for a combo above 10 built while a direction key is pressed or held, and step 3 for
     * jumpCount above 1. Step 5 waits for the action key in handleUnitInput.
     */
    private static void checkStageTimers() {
        if (GameCanvas.tutorialStep == 1) {
            return;
        }
        if (GameCanvas.tutorialStep == 2) {
            if (Monster.combo > 10) {
                setPendingState((byte)3);
            }
        }
        else if (GameCanvas.tutorialStep == 3 && Monster.jumpCount > 1) {
            setPendingState((byte)4);
            Monster.jumpCount = 0;
        }
    }
    
    /**
     * Schedules the next help step; 12 is ignored. messageFlash makes drawMessage flash the
     * current text before switching.
     */
    public static void setPendingState(final byte pendingState) {
        if (pendingState != 12) {
            GameCanvas.pendingState = pendingState;
            GameCanvas.messageFlash = true;
        }
    }
    
    /**
     * Ends a normal level. The win count is checked before the loss count and before the player's
     * HP and lives (a player out of lives is captured). If both counts reach flagsToWin in the same
     * frame, the result is a win.
     */
    private static boolean checkStageOutcome() {
        if (GameCanvas.player == null) {
            return true;
        }
        if (GameCanvas.playerFlags >= GameConstants.flagsToWin) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackLevelComplete, 1);
            showMessage("任务完成", 1, (byte)3);
            return true;
        }
        if (GameCanvas.enemyFlags >= GameConstants.flagsToWin) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackMissionFailed, 1);
            showMessage("任务失败", 1, (byte)3);
            return true;
        }
        if (GameCanvas.player.hp <= 0 || GameCanvas.player.captured) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackMissionFailed, 1);
            showMessage("任务失败", 1, (byte)3);
            return true;
        }
        return false;
    }
    
    /**
     * Ends a battle. The player side decides which count is the player's. On side 0,
     * playerFlags reaching flagsToWin is a win. On side 1, enemyFlags is. The opposite
     * side reaching it is a loss.
     */
    private static boolean checkBattleEnd() {
        if (GameCanvas.player == null) {
            return true;
        }
        if (GameCanvas.playerFlags >= GameConstants.flagsToWin) {
            GameCanvas.music.replay();
            if (getPlayerSide() == 0) {
                showMessage("任务完成", 7, (byte)3);
                GameCanvas.music.play(GameCanvas.trackLevelComplete, 1);
            }
            else {
                showMessage("任务失败", 7, (byte)3);
                GameCanvas.music.play(GameCanvas.trackMissionFailed, 1);
            }
            return true;
        }
        if (GameCanvas.enemyFlags >= GameConstants.flagsToWin) {
            GameCanvas.music.replay();
            if (getPlayerSide() == 1) {
                showMessage("任务完成", 7, (byte)3);
                GameCanvas.music.play(GameCanvas.trackLevelComplete, 1);
            }
            else {
                showMessage("任务失败", 7, (byte)3);
                GameCanvas.music.play(GameCanvas.trackMissionFailed, 1);
            }
            return true;
        }
        // In battle the player's HP is checked before the rival's, so if both reach 0 in the same
        // frame the result is a loss.
        if (GameCanvas.player.hp <= 0) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackMissionFailed, 1);
            showMessage("任务失败", 7, (byte)3);
            return true;
        }
        if (GameCanvas.units[GameConstants.rivalIndex].hp <= 0) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackLevelComplete, 1);
            showMessage("任务完成", 7, (byte)3);
            return true;
        }
        return false;
    }
    
    /**
     * Per-frame world update after the units move: buttons, camera, pickups and hazards, followed
     * by turrets in updateMapTick.
     */
    private static void updateMap() {
        GameCanvas.level.updateButtons();
        GameCanvas.level.updateCamera();
        GameCanvas.level.updatePickups();
        GameCanvas.level.updateHazards();
    }
    
    private static void updateMapTick() {
        GameCanvas.level.updateTurrets();
    }
    
    /**
     * Mirrors pointerPressed's 24 px columns. The stored press position picks the key code to
     * release, so a release always matches its press even if the pointer moved.
     */
    public final void pointerReleased(final int x, final int y) {
        if (GameCanvas.pointerY <= 240) {
            return;
        }
        if (GameCanvas.pointerY > 240) {
            if (GameCanvas.pointerX > 0 && GameCanvas.pointerX <= 24) {
                CheatProbe.release(48);
                return;
            }
            if (GameCanvas.pointerX > 24 && GameCanvas.pointerX <= 48) {
                CheatProbe.release(49);
                return;
            }
            if (GameCanvas.pointerX > 48 && GameCanvas.pointerX <= 72) {
                CheatProbe.release(50);
                return;
            }
            if (GameCanvas.pointerX > 72 && GameCanvas.pointerX <= 96) {
                CheatProbe.release(51);
                return;
            }
            if (GameCanvas.pointerX > 96 && GameCanvas.pointerX <= 120) {
                CheatProbe.release(52);
                return;
            }
            if (GameCanvas.pointerX > 120 && GameCanvas.pointerX <= 144) {
                CheatProbe.release(53);
                return;
            }
            if (GameCanvas.pointerX > 144 && GameCanvas.pointerX <= 168) {
                CheatProbe.release(54);
                return;
            }
            if (GameCanvas.pointerX > 168 && GameCanvas.pointerX <= 192) {
                CheatProbe.release(55);
                return;
            }
            if (GameCanvas.pointerX > 192 && GameCanvas.pointerX <= 216) {
                CheatProbe.release(56);
                return;
            }
            if (GameCanvas.pointerX > 216 && GameCanvas.pointerX <= 240) {
                CheatProbe.release(57);
            }
        }
    }
    
    /**
     * Taps below y = 240 are a strip of 24 px columns that act as key codes 48 to 57. Taps at or
     * above 240 are ignored.
     */
    public final void pointerPressed(final int pointerX, final int pointerY) {
        GameCanvas.pointerX = pointerX;
        GameCanvas.pointerY = pointerY;
        if (GameCanvas.pointerY <= 240) {
            return;
        }
        // Columns are open on the left and closed on the right: x = 100 lies in (96, 120] and
        // gives 52, while x = 0 or any x above 240 gives no key.
        if (GameCanvas.pointerX > 0 && GameCanvas.pointerX <= 24) {
            CheatProbe.press(48);
            return;
        }
        if (GameCanvas.pointerX > 24 && GameCanvas.pointerX <= 48) {
            CheatProbe.press(49);
            return;
        }
        if (GameCanvas.pointerX > 48 && GameCanvas.pointerX <= 72) {
            CheatProbe.press(50);
            return;
        }
        if (GameCanvas.pointerX > 72 && GameCanvas.pointerX <= 96) {
            CheatProbe.press(51);
            return;
        }
        if (GameCanvas.pointerX > 96 && GameCanvas.pointerX <= 120) {
            CheatProbe.press(52);
            return;
        }
        if (GameCanvas.pointerX > 120 && GameCanvas.pointerX <= 144) {
            CheatProbe.press(53);
            return;
        }
        if (GameCanvas.pointerX > 144 && GameCanvas.pointerX <= 168) {
            CheatProbe.press(54);
            return;
        }
        if (GameCanvas.pointerX > 168 && GameCanvas.pointerX <= 192) {
            CheatProbe.press(55);
            return;
        }
        if (GameCanvas.pointerX > 192 && GameCanvas.pointerX <= 216) {
            CheatProbe.press(56);
            return;
        }
        if (GameCanvas.pointerX > 216 && GameCanvas.pointerX <= 240) {
            CheatProbe.press(57);
        }
    }
    
    /**
     * Raw key codes go to CheatProbe, which keeps the key state that the game thread polls each
     * frame.
     */
    public final void keyPressed(final int keyCode) {
        CheatProbe.press(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        CheatProbe.release(keyCode);
    }
    
    /**
     * Each state reads only its own keys. With cheatDetected set, the debug keys are checked first
     * in every state.
     */
    private final void handleInput() {
        if (GameConstants.cheatDetected) {
            this.handleDebugKeys();
        }
        switch (GameConstants.gameState) {
            case 0: {
                // On the splash, a confirm key leads to the menu. setState(6) does not itself set
                // gameState to 6: it either starts a load or, on its first call, only resets the
                // menu picks. The menu is opened here.
                if (!CheatProbe.isPressed(262144) && !CheatProbe.isPressed(65536)) {
                    break;
                }
                this.setState((byte)6);
                GameImages.cursorImage = null;
                this.scene.enterMenu();
                this.scene.showMainMenu();
                return;
            }
            case 1: {
                // In state 1, the confirm keys turn sound on and cancel turns it off; either way
                // the splash is loaded next. IntroScreen.loadNext is called first if intro frames
                // remain.
                if (CheatProbe.isPressed(65536) || CheatProbe.isPressed(512) || CheatProbe.isPressed(262144)) {
                    SoundPlayer.enabled = true;
                    this.intro.enableSound();
                    if (IntroScreen.frameIndex < this.intro.frames.length) {
                        IntroScreen.loadNext();
                    }
                    this.setState((byte)0);
                    return;
                }
                if (CheatProbe.isPressed(131072)) {
                    SoundPlayer.enabled = false;
                    this.setState((byte)0);
                    return;
                }
                break;
            }
            case 5: {
                return;
            }
            case 6: {
                this.scene.handleKeyPressed();
                GameConstants.checkCheat();
                return;
            }
            case 7: {
                this.scene.handleKeyPressed();
                return;
            }
            case 9: {
                this.scene.handleStateKeys();
                return;
            }
            case 10: {
                this.handleWinInput();
                return;
            }
            case 11: {
                handleConfirmInput();
                return;
            }
            case 12: {
                this.handleMenuInput();
                return;
            }
            case 13: {
                // Exit screen: confirm opens appUrl and ends the game when appUrl is set, and
                // otherwise does nothing. Cancel ends the game.
                if (CheatProbe.isPressed(65536) || CheatProbe.isPressed(512) || CheatProbe.isPressed(262144)) {
                    if (GameCanvas.appUrl != null) {
                        try {
                            MainMIDlet.instance.platformRequest(GameCanvas.appUrl);
                        }
                        catch (ConnectionNotFoundException ex2) {
                            ex2.printStackTrace();
                        }
                        this.exiting = true;
                        return;
                    }
                }
                else if (CheatProbe.isPressed(131072)) {
                    this.exiting = true;
                    return;
                }
                break;
            }
            case 95: {
                this.handleLoseInput();
                return;
            }
            case 96: {
                // Key 16 leaves the minimap straight back to play without reloading. In help step
                // 1 it also schedules step 2.
                if (CheatProbe.isPressed(16)) {
                    GameConstants.gameState = 97;
                    if (GameCanvas.gameMode == 2 && GameCanvas.tutorialStep == 1) {
                        setPendingState((byte)2);
                        return;
                    }
                }
                break;
            }
            case 97: {
                this.handleGameInput();
                // The logo image is freed on the first play frame that finds it loaded.
                if (GameImages.logoImage != null) {
                    GameImages.logoImage = null;
                    return;
                }
                break;
            }
            // Any of the resume keys returns to the state saved in interruptedState. The music player is
            // created if needed, and the track is restarted only for the play, intro and menu
            // states.
            case 101: {
                if (CheatProbe.isPressed(262144) || CheatProbe.isPressed(65536) || CheatProbe.isPressed(512)) {
                    GameConstants.gameState = GameConstants.interruptedState;
                    if (GameConstants.gameState == 97 || GameConstants.gameState == 100 || GameConstants.gameState == 6 || GameConstants.gameState == 0) {
                        if (GameCanvas.musicEnabled && GameCanvas.music == null) {
                            GameCanvas.music = new SoundPlayer(GameCanvas.trackPaths, GameCanvas.trackParams, GameCanvas.trackLoops, false);
                        }
                        if (GameCanvas.musicEnabled && SoundPlayer.enabled && GameCanvas.music != null && (GameConstants.gameState == 97 || GameConstants.gameState == 100 || GameConstants.gameState == 6) && GameConstants.gameState != 9) {
                            GameCanvas.music.restartIfLooping();
                        }
                    }
                }
                // Keys are cleared on every paused frame, so the resume key does not also act in
                // the restored state.
                CheatProbe.clear();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Plays the confirm sound once for confirm keys and the arrow sound once for keys 64, 256, 1
     * and 2. It does nothing until gameStarted is set.
     */
    public static void handleCheatInput() {
        if (!GameCanvas.gameStarted) {
            return;
        }
        if (CheatProbe.isPressed(262144) || CheatProbe.isPressed(512) || CheatProbe.isPressed(65536)) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackConfirm, 1);
        }
        else if (CheatProbe.isPressed(64) || CheatProbe.isPressed(256) || CheatProbe.isPressed(1) || CheatProbe.isPressed(2)) {
            GameCanvas.music.replay();
            GameCanvas.music.play(GameCanvas.trackArrowMove, 1);
        }
    }
    
    /**
     * Draws text with a 1 px outline. The text is drawn four times, offset left, right, up and
     * down, in colour outlineColor. It is then drawn once more in colour color on top.
     */
    public static void drawOutlinedText(final Graphics graphics, final String lineInfo, final Font font, final int color, final int outlineColor, final int x, final int y, final int anchor) {
        // Text no wider than 308 px is drawn as one line at the given position. The width comes
        // from measureText, which uses the TextRenderer's font rather than the font argument.
        if (measureText(lineInfo) <= 308) {
            graphics.setFont(font);
            graphics.setColor(outlineColor);
            graphics.drawString(lineInfo, x - 1, y, anchor);
            graphics.drawString(lineInfo, x + 1, y, anchor);
            graphics.drawString(lineInfo, x, y - 1, anchor);
            graphics.drawString(lineInfo, x, y + 1, anchor);
            graphics.setColor(color);
            graphics.drawString(lineInfo, x, y, anchor);
            return;
        }
        int lineStart = 0;
        int lineWidth = 0;
        final char[] charArray = lineInfo.toCharArray();
        Vector vector = new Vector<String>();
        for (int j = 0; j < charArray.length; ++j) {
            // A line is cut before the character that brings the running width to at least 312
            // minus that character's width. With 12 px characters the first cut comes at the 25th
            // character, so the first line holds 24.
            if ((lineWidth += font.charWidth(charArray[j])) >= 312 - font.charWidth(charArray[j])) {
                lineWidth = 0;
                vector.addElement(lineInfo.substring(lineStart, j));
                lineStart = j;
            }
        }
        if (lineStart != charArray.length) {
            vector.addElement(lineInfo.substring(lineStart, charArray.length));
        }
        int lineX;
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so wrapped centred text keeps x; any other
        // anchor puts every wrapped line at x = 4.
        if (anchor == 17) {
            lineX = x;
        }
        else {
            lineX = 4;
        }
        String line = null;
        for (int j = 0; j < vector.size(); ++j) {
            line = (String)vector.elementAt(j);
            graphics.setFont(font);
            graphics.setColor(outlineColor);
            // Wrapped lines are spaced font height plus 3 px apart, and each gets the same four
            // outline passes.
            graphics.drawString(line, lineX - 1, y + j * (font.getHeight() + 3), anchor);
            graphics.drawString(line, lineX + 1, y + j * (font.getHeight() + 3), anchor);
            graphics.drawString(line, lineX, y - 1 + j * (font.getHeight() + 3), anchor);
            graphics.drawString(line, lineX, y + 1 + j * (font.getHeight() + 3), anchor);
            graphics.setColor(color);
            graphics.drawString(line, lineX, y + j * (font.getHeight() + 3), anchor);
        }
    }
    
    /**
     * Sums per-character widths from the TextRenderer's font. Callers centre text with (320 −
     * width) >> 1 or with / 2.
     */
    public static int measureText(final String s) {
        int width = 0;
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            width += GameCanvas.textRenderer.font.charWidth(charArray[i]);
        }
        return width;
    }
    
    /**
     * Draw order sets the layering: the level, then the active turrets, pickups, hazards and
     * buttons, then the units. Last comes the HUD image, anchored TOP | LEFT (20) at 240 minus its
     * height so it sits flush with the bottom edge.
     */
    private void drawGame() {
        GameConstants.hudSlot = 0;
        GameCanvas.level.paint(GameCanvas.screenGraphics);
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        GameCanvas.level.updateActiveTurrets();
        GameCanvas.level.updateActivePickups();
        GameCanvas.level.updateActiveHazards();
        GameCanvas.level.updateActiveButtons();
        this.drawUnits();
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        GameCanvas.screenGraphics.drawImage(GameImages.cursorBigImage, 0, 240 - GameImages.cursorBigImage.getHeight(), 20);
    }
    
    /**
     * Weather by level range: levels 1–3 draw stars, 7–9 snow and 10–12 a meteor. Levels 4–6 and
     * levels above 12 draw nothing.
     */
    public final void playHintCue() {
        if (GameConstants.versusMode) {
            this.meteorActive = false;
        }
        if (this.meteorActive) {
            if (GameConstants.levelStart > 0 && GameConstants.levelStart < 4) {
                SnowEffect.drawStars(10);
            }
            else if (GameConstants.levelStart > 6 && GameConstants.levelStart < 10) {
                SnowEffect.drawSnow(GameCanvas.screenGraphics, 320, 240);
            }
            else if (GameConstants.levelStart > 9 && GameConstants.levelStart < 13) {
                this.updateMeteor();
            }
        }
    }
    
    /**
     * The bar is 320 × loadingStep / 20 px wide. It is half full at step 10 and reaches the full
     * width at step 20. At step 30 the computed 480 px runs past the screen edge.
     */
    private void drawLoadingBar() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);
        GameCanvas.screenGraphics.setColor(16711680);
        // The bar is drawn as two overlapping fills from x = 0, one 5 px tall at y = 180 and one 6
        // px tall at y = 179.
        GameCanvas.screenGraphics.fillRect(0, 180, GameConstants.loadingStep * 320 / 20, 5);
        GameCanvas.screenGraphics.fillRect(0, 179, GameConstants.loadingStep * 320 / 20, 6);
        GameCanvas.screenGraphics.setColor(13421772);
        GameCanvas.screenGraphics.drawRect(-1, 179, 321, 6);
        if (GameConstants.nextState == 97) {
            if (GameCanvas.gameMode == 2) {
                // Caption above the bar for a level load. Mode 2 shows menu item 11; other modes
                // show the stage name and sub-level, using the same formula as advanceLoading.
                drawOutlinedText(GameCanvas.screenGraphics, GameText.mainMenuItems[11], GameCanvas.font, 13355979, 0, 320 - measureText(GameText.mainMenuItems[11]) >> 1, 60, 0);
            }
            else {
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.stageNames[(GameConstants.levelStart - 1) / 3] + " " + (1 + (GameConstants.levelStart - 1) % 3), 160, 60, 17);
            }
        }
        final int left = 160 - GameImages.loadingImage.getWidth() / 2;
        final int quarterLeft = 160 - GameImages.loadingImage.getWidth() / 4;
        final int top = 120 - GameImages.loadingImage.getHeight();
        // animStep runs through 1–2, 3–4 and 5–6, then 7 resets it to 0 while keeping the last
        // position. Over each seven-frame cycle the fourth copy visits quarterLeft/top, the
        // centre, and left at y = 120.
        ++this.animStep;
        if (this.animStep <= 2) {
            this.drawX = quarterLeft;
            this.drawY = top;
        }
        else if (this.animStep <= 4) {
            this.drawX = 160;
            this.drawY = 120;
        }
        else if (this.animStep <= 6) {
            this.drawX = left;
            this.drawY = 120;
        }
        else {
            this.animStep = 0;
        }
        // Each draw is clipped to half the image width. The first three copies therefore show the
        // image's left half, and the fourth, drawn half a width to the left of drawX, shows its
        // right half.
        GameCanvas.screenGraphics.setClip(left, 120, GameImages.loadingImage.getWidth() / 2, GameImages.loadingImage.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.loadingImage, left, 120, 20);
        GameCanvas.screenGraphics.setClip(160, 120, GameImages.loadingImage.getWidth() / 2, GameImages.loadingImage.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.loadingImage, 160, 120, 20);
        GameCanvas.screenGraphics.setClip(quarterLeft, top, GameImages.loadingImage.getWidth() / 2, GameImages.loadingImage.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.loadingImage, quarterLeft, top, 20);
        GameCanvas.screenGraphics.setClip(this.drawX, this.drawY, GameImages.loadingImage.getWidth() / 2, GameImages.loadingImage.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.loadingImage, this.drawX - GameImages.loadingImage.getWidth() / 2, this.drawY, 20);
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
    }
    
    /**
     * The minimap uses 4 px per tile: a level of 60 columns and 40 rows is 240 × 160 px and
     * centres at (40, 40).
     */
    private static void drawBattleView() {
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        fillRectColor(GameCanvas.screenGraphics, -1473172179, 0, 0, 320, 240);
        int mapX = (320 - GameCanvas.level.columns * 4) / 2;
        final int mapY = (240 - GameCanvas.level.rows * 4) / 2;
        // A map wider than 320 px follows the player once the player is past 160 px and more than
        // 40 tiles remain to the right. With 100 columns, mapX starts at −40; a player at tileX 50
        // shifts it by 200 − 160 = 40, to −80.
        if (320 < GameCanvas.level.columns * 4 && GameCanvas.player.tileX * 4 > 160 && (GameCanvas.level.columns - GameCanvas.player.tileX) * GameCanvas.level.tileWidth > GameCanvas.level.tileWidth * 40) {
            mapX -= GameCanvas.player.tileX * 4 - 160;
        }
        for (int i = 0; i < GameCanvas.level.rows; ++i) {
            for (int j = 0; j < GameCanvas.level.columns; ++j) {
                final byte tile;
                // Only tiles whose kind is 1, 2, 4, 8, 64 or 128 are drawn. Empty tiles (−1) are
                // skipped before the lookup, so tileFlags is never indexed with −1.
                if ((tile = GameCanvas.level.grid[i][j]) != -1 && (GameCanvas.level.tileFlags[tile] == 64 || GameCanvas.level.tileFlags[tile] == 128 || GameCanvas.level.tileFlags[tile] == 4 || GameCanvas.level.tileFlags[tile] == 1 || GameCanvas.level.tileFlags[tile] == 2 || GameCanvas.level.tileFlags[tile] == 8)) {
                    SnowEffect.fillColorRect(mapX + j * 4, mapY + i * 4, 4, 4, 65280);
                }
            }
        }
        // mapIcon holds five frames side by side, each a fifth of its width, and each marker is
        // clipped to one frame. Bases use frame 4, the player frame 0, other units frame 1, the
        // enemy flag frame 2 and the player flag frame 3.
        final int baseX = GameCanvas.level.getPlayerBase().getHitBox().x;
        final int baseY = GameCanvas.level.getPlayerBase().getHitBox().y;
        // Markers are raised above their tile: bases by two tiles, units by three and flags by
        // one.
        GameCanvas.screenGraphics.setClip(mapX + 4 * baseX / GameCanvas.level.tileWidth, mapY + (baseY / GameCanvas.level.tileHeight - 2) * 4, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.mapIcon, mapX + 4 * baseX / GameCanvas.level.tileWidth - GameImages.mapIcon.getWidth() * 4 / 5, mapY + 4 * (baseY / GameCanvas.level.tileHeight - 2), 20);
        SnowEffect.drawImageRegion(GameCanvas.screenGraphics, GameImages.mapIcon, 4 * GameImages.mapIcon.getWidth() / 5, 0, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight(), 0, mapX + 4 * GameCanvas.level.getEnemyBase().getHitBox().x / GameCanvas.level.tileWidth, mapY + 4 * (GameCanvas.level.getEnemyBase().getHitBox().y / GameCanvas.level.tileHeight - 2), 20);
        for (int unitIndex = 0; unitIndex < GameCanvas.units.length; ++unitIndex) {
            if (unitIndex == GameConstants.playerIndex) {
                if (!GameCanvas.units[unitIndex].captured) {
                    GameCanvas.screenGraphics.setClip(mapX + GameCanvas.units[unitIndex].tileX * 4, mapY + (GameCanvas.units[unitIndex].tileY - 3) * 4, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight());
                    GameCanvas.screenGraphics.drawImage(GameImages.mapIcon, mapX + GameCanvas.units[unitIndex].tileX * 4, mapY + (GameCanvas.units[unitIndex].tileY - 3) * 4, 20);
                    GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
                }
            }
            else if (!GameCanvas.units[unitIndex].captured) {
                GameCanvas.screenGraphics.setClip(mapX + GameCanvas.units[unitIndex].tileX * 4, mapY + (GameCanvas.units[unitIndex].tileY - 3) * 4, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight());
                GameCanvas.screenGraphics.drawImage(GameImages.mapIcon, mapX + GameCanvas.units[unitIndex].tileX * 4 - GameImages.mapIcon.getWidth() / 5, mapY + (GameCanvas.units[unitIndex].tileY - 3) * 4, 20);
                GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
            }
        }
        final int enemyFlagX = GameCanvas.level.getEnemyCarriedFlag().getHitBox().x;
        final int enemyFlagY = GameCanvas.level.getEnemyCarriedFlag().getHitBox().y;
        final int playerFlagX = GameCanvas.level.getPlayerCarriedFlag().getHitBox().x;
        final int playerFlagY = GameCanvas.level.getPlayerCarriedFlag().getHitBox().y;
        GameCanvas.screenGraphics.setClip(mapX + enemyFlagX / GameCanvas.level.tileWidth * 4, mapY + (enemyFlagY / GameCanvas.level.tileHeight - 1) * 4, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.mapIcon, mapX + enemyFlagX / GameCanvas.level.tileWidth * 4 - GameImages.mapIcon.getWidth() * 2 / 5, mapY + (enemyFlagY / GameCanvas.level.tileHeight - 1) * 4, 20);
        GameCanvas.screenGraphics.setClip(mapX + playerFlagX / GameCanvas.level.tileWidth * 4, mapY + (playerFlagY / GameCanvas.level.tileHeight - 1) * 4, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight());
        GameCanvas.screenGraphics.drawImage(GameImages.mapIcon, mapX + playerFlagX / GameCanvas.level.tileWidth * 4 - GameImages.mapIcon.getWidth() * 3 / 5, mapY + (playerFlagY / GameCanvas.level.tileHeight - 1) * 4, 20);
    }
    
    /**
     * Draws the single message in a framed box near the bottom. Style 262145 is 0x40001: four warm
     * gradient rings around a borderCyan fill.
     */
    private void drawMessage() {
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        if (GameCanvas.messageText != null) {
            if (GameCanvas.messageType == 2) {
                drawFrame(GameCanvas.screenGraphics, 0, 140, 320, 100, 262145);
                drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.font, 13355979, 0, 160, 145, 17);
                Viewport.drawBottomLabelsAlt(GameCanvas.screenGraphics, GameText.confirmItems[0], GameText.confirmItems[1]);
            }
            else if (GameCanvas.messageType == 4) {
                drawFrame(GameCanvas.screenGraphics, 0, 130, 320, 110, 262145);
                GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
                drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.font, 13355979, 0, 160, 135, 17);
                if (GameCanvas.messageFlash) {
                    // Flashing swaps colours every two frames (blinkCounter % 4 < 2). blinkCounter
                    // advances in paint, so the 21-frame flash is counted in repaints.
                    if (this.blinkCounter % 4 < 2) {
                        drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.font, 16745505, 8455706, 160, 135, 17);
                    }
                    else {
                        drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.font, 13355979, 0, 160, 135, 17);
                    }
                    ++this.blinkCounter;
                    if (this.blinkCounter > 20) {
                        // Switching the help step reuses showMessage, which replaces an open
                        // type-4 message in place.
                        GameCanvas.tutorialStep = GameCanvas.pendingState;
                        showMessage(GameText.helpTexts[GameCanvas.tutorialStep - 1], -1, (byte)4);
                        this.blinkCounter = 0;
                        GameCanvas.messageFlash = false;
                    }
                }
            }
            else {
                drawFrame(GameCanvas.screenGraphics, 0, 160, 320, 80, 262145);
                drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.font, 13355979, 0, 160, 166, 17);
                Viewport.drawBottomLabelsAlt(GameCanvas.screenGraphics, GameText.confirmItems[0], null);
            }
        }
    }
    
    /**
     * Only one message exists at a time. An open type-1 or type-4 message is replaced, but while
     * any other type is open the new message is dropped. In mode 2, type-3 messages are kept only
     * for commands 1, 2 and 7.
     */
    public static void showMessage(final String str, final int command, final byte messageType) {
        if (GameCanvas.gameMode == 2 && messageType == 3 && command != 2 && command != 1 && command != 7) {
            return;
        }
        if (GameCanvas.messageText != null) {
            if (GameCanvas.messageType != 1 && GameCanvas.messageType != 4) {
                return;
            }
            GameCanvas.messageText = null;
        }
        GameCanvas.messageType = messageType;
        GameCanvas.messageText = str;
        GameCanvas.messageCommand = (byte)command;
        LogForm.log("Create a message{messageType ==" + GameCanvas.messageType + "messageInfo ==" + GameCanvas.messageText + "messageComand ==" + GameCanvas.messageCommand);
    }
    
    /**
     * The score is 50 per flag, 10 per kill, 25 per fragment and −10 per death,
     * floored at 0. For example, 3, 2, 1 and 4 give 150+20+25−40 = 155. Only a win (state 10) adds
     * the score to totalScore.
     */
    private static void computeResults(final byte state) {
        if (!GameConstants.versusMode) {
            GameCanvas.resultStats = new int[] { GameCanvas.playerFlags, GameCanvas.killCount, GameCanvas.fragmentCount, GameCanvas.deathCount, 0 };
        }
        else if (getPlayerSide() == 0) {
            GameCanvas.resultStats = new int[] { GameCanvas.playerFlags, GameCanvas.killCount, GameCanvas.fragmentCount, GameCanvas.deathCount, 0 };
        }
        else {
            GameCanvas.resultStats = new int[] { GameCanvas.enemyFlags, GameCanvas.killCount, GameCanvas.fragmentCount, GameCanvas.deathCount, 0 };
        }
        GameCanvas.resultStats[4] = GameCanvas.resultStats[0] * 50 + GameCanvas.resultStats[1] * 10 + GameCanvas.resultStats[2] * 25 + GameCanvas.resultStats[3] * -10;
        if (GameCanvas.resultStats[4] < 0) {
            GameCanvas.resultStats[4] = 0;
        }
        if (state == 10) {
            GameCanvas.totalScore += GameCanvas.resultStats[4];
        }
    }
    
    /**
     * The footer choice follows handleWinInput. Past the last level it shows "通关", a pending role
     * unlock shows "角色解封", and otherwise it shows "下一关"; mode 2 has no second label. This screen
     * is drawn after setState(10) has already advanced levelStart.
     */
    private void drawWinScreen() {
        SnowEffect.fillColorRect(0, 0, 320, 240, 0);
        Viewport.clearScreen(GameCanvas.screenGraphics);
        if (GameCanvas.gameMode == 1) {
            if (GameConstants.levelStart > GameConstants.levelCount) {
                SnowEffect.drawFooter("玩家胜利", "通关", GameText.confirmItems[1], 2, 10);
            }
            else if (GameConstants.unlockedHeroes < (GameConstants.unlockedLevels - 1) / 2 + 1) {
                if (GameConstants.unlockedHeroes < GameConstants.characterCount) {
                    SnowEffect.drawFooter("玩家胜利", "角色解封", GameText.confirmItems[1], 2, 10);
                }
                else {
                    SnowEffect.drawFooter("玩家胜利", "下一关", GameText.confirmItems[1], 2, 10);
                }
            }
            else {
                SnowEffect.drawFooter("玩家胜利", "下一关", GameText.confirmItems[1], 2, 10);
            }
        }
        else {
            SnowEffect.drawFooter("玩家胜利", null, GameText.confirmItems[1], 2, 10);
        }
        // Rows sit at topMargin + k × lineHeight. With a renderer line height of 12 the margin is
        // 24 and rows step 17 px, so row 1 is at 41 and the total-score row 6 at 126. Labels are
        // anchored TOP | LEFT (20) at x = 20, and values TOP | RIGHT (24) at x = 300.
        final int topMargin = GameCanvas.textRenderer.lineHeight * 2;
        final int lineHeight = GameCanvas.textRenderer.lineHeight + 5;
        if (GameCanvas.resultStats != null) {
            this.scene.colors[0] = 16777215;
            this.scene.colors[1] = 0;
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[0], 20, lineHeight + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[1], 20, lineHeight * 2 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[0] + " X 50", 300, lineHeight + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[1] + " X 10", 300, lineHeight * 2 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[2], 20, lineHeight * 3 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[2] + " X 25", 300, lineHeight * 3 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[3], 20, lineHeight * 4 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[3] + " X -10", 300, lineHeight * 4 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[4], 20, lineHeight * 5 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[4] + "", 300, lineHeight * 5 + topMargin, 24);
            if (GameCanvas.gameMode == 1) {
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[5], 20, lineHeight * (5 + 1) + topMargin, 20);
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.totalScore + "", 300, lineHeight * (5 + 1) + topMargin, 24);
            }
        }
    }
    
    /**
     * handleWinInput raises unlockedHeroes right after setState(95), and this screen uses
     * unlockedHeroes − 1 as the new role's index. The body image is loaded on first use and kept
     * in bodyImages.
     */
    private void drawNewRole() {
        Viewport.clearScreen(GameCanvas.screenGraphics);
        SnowEffect.drawFooter("恭喜", "下一关", GameText.confirmItems[1], 10, 95);
        if (GameImages.bodyImages[GameConstants.unlockedHeroes - 1] == null) {
            GameImages.bodyImages[GameConstants.unlockedHeroes - 1] = GameImages.loadImage("res/ui/body" + GameConstants.unlockedHeroes);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        // Anchor 3 is HCENTER | VCENTER, which centres the body on the screen; the name is drawn
        // one image height above the centre line.
        GameCanvas.screenGraphics.drawImage(GameImages.bodyImages[GameConstants.unlockedHeroes - 1], 160, 120, 3);
        GameCanvas.textRenderer.drawWrappedText(GameCanvas.screenGraphics, "新角色被打开", 20, 160, 280, 60, 3);
        GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.heroNames[GameConstants.unlockedHeroes - 1], (320 - measureText(GameText.heroNames[GameConstants.unlockedHeroes - 1])) / 2, 120 - GameImages.bodyImages[GameConstants.unlockedHeroes - 1].getHeight(), 20);
    }
    
    /**
     * A versus defeat offers no second label, while a story defeat offers the menu label. The
     * figures are laid out as on the win screen.
     */
    private void drawLoseScreen() {
        SnowEffect.fillColorRect(0, 0, 320, 240, 0);
        Viewport.clearScreen(GameCanvas.screenGraphics);
        if (GameConstants.versusMode) {
            SnowEffect.drawFooter("玩家失败", null, GameText.confirmItems[1], 5, 11);
        }
        else {
            SnowEffect.drawFooter("玩家失败", "主菜单", GameText.pauseMenuItems[1], 5, 11);
        }
        final int topMargin = GameCanvas.textRenderer.lineHeight * 2;
        final int lineHeight = GameCanvas.textRenderer.lineHeight + 5;
        if (GameCanvas.resultStats != null) {
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[0], 20, lineHeight + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[1], 20, lineHeight * 2 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[0] + " X 50", 300, lineHeight + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[1] + " X 10", 300, lineHeight * 2 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[2], 20, lineHeight * 3 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[2] + " X 25", 300, lineHeight * 3 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[3], 20, lineHeight * 4 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[3] + " X -10", 300, lineHeight * 4 + topMargin, 24);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[4], 20, lineHeight * 5 + topMargin, 20);
            GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.resultStats[4] + "", 300, lineHeight * 5 + topMargin, 24);
            if (GameCanvas.gameMode == 1) {
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameText.scoreLabels[5], 20, lineHeight * (5 + 1) + topMargin, 20);
                GameCanvas.textRenderer.drawText(GameCanvas.screenGraphics, GameCanvas.totalScore + "", 300, lineHeight * (5 + 1) + topMargin, 24);
            }
        }
    }
    
    /**
     * Scrolls menuText through a band between the arrows. clipTop is the two arrow heights plus
     * 10, the band is 240 − 2 × clipTop tall, and the text starts at clipTop × 3 plus the scroll
     * value.
     */
    private void drawMenuScreen() {
        Viewport.clearScreen(GameCanvas.screenGraphics);
        SnowEffect.drawFooter("恭喜", "主菜单", null, 10, 12);
        final short[][] wrapLines = GameCanvas.textRenderer.wrapLines(this.menuText, 280);
        final int lineStep = GameCanvas.textRenderer.lineHeight + 4;
        final int clipTop = GameImages.upArrow.getHeight() + GameImages.downArrow.getHeight() + 10;
        final int clipHeight = 240 - clipTop * 2;
        if (this.creditsScroll == null) {
            (this.creditsScroll = new Stamina()).max = -(wrapLines.length * lineStep) + 30;
        }
        this.creditsScroll.drain();
        GameCanvas.textRenderer.setClip(true, 20, clipTop, 280, clipHeight);
        GameCanvas.textRenderer.drawWrappedText(GameCanvas.screenGraphics, this.menuText, 20, clipTop * 3 + this.creditsScroll.value, 280, wrapLines.length * lineStep, 3);
        GameCanvas.textRenderer.setClip(false, 0, 0, 0, 0);
    }
    
    /**
     * Two passes, so every health bar is drawn over all units. A unit that is not inRange gets an
     * edge marker instead of its sprite.
     */
    private void drawUnits() {
        for (int i = 0; i < GameCanvas.units.length; ++i) {
            if (!GameCanvas.units[i].captured) {
                if (GameCanvas.units[i].inRange) {
                    GameCanvas.units[i].render();
                }
                else {
                    drawOffscreenIndicator(i);
                }
                // When showGrid is set, each unit's anchor and hit box are outlined in solid
                // colour over the scene.
                if (GameConstants.showGrid) {
                    GameCanvas.screenGraphics.setClip(0, 0, 500, 500);
                    SnowEffect.fillColorRect(GameCanvas.units[i].sprite.offsetX - GameCanvas.level.cameraX, GameCanvas.units[i].sprite.offsetY - GameCanvas.level.cameraY, 5, 5, 255);
                    SnowEffect.fillColorRect(-GameCanvas.level.cameraX + GameCanvas.units[i].sprite.offsetX - GameCanvas.units[i].hitWidth / 2, -GameCanvas.level.cameraY + GameCanvas.units[i].sprite.offsetY - GameCanvas.units[i].hitHeight, GameCanvas.units[i].hitWidth, GameCanvas.units[i].hitHeight, 16711935);
                }
                if (GameCanvas.units[i].brain != null) {
                    GameCanvas.units[i].brain.paint(GameCanvas.screenGraphics, GameCanvas.level.cameraX, GameCanvas.level.cameraY);
                }
            }
        }
        for (int j = 0; j < GameCanvas.units.length; ++j) {
            if (!GameCanvas.units[j].captured) {
                GameCanvas.units[j].drawHealthBar();
            }
        }
    }
    
    /**
     * 99999 means no marker, for a unit inside the view. Otherwise the marker is clamped to the
     * nearest screen edge or corner: with the camera at (100, 50), a unit at (500, 120) is marked
     * at the right edge at y = 70.
     */
    private static void drawOffscreenIndicator(final int unitIndex) {
        final int x = GameCanvas.units[unitIndex].sprite.offsetX;
        final int y = GameCanvas.units[unitIndex].sprite.offsetY;
        int markerX = 99999;
        int markerY = 99999;
        if (x > GameCanvas.level.cameraX + 320) {
            if (y < GameCanvas.level.cameraY) {
                markerX = 320 - GameImages.mapIcon.getWidth() / 5;
                markerY = 0;
            }
            else if (y > GameCanvas.level.cameraY + 240) {
                markerX = 320 - GameImages.mapIcon.getWidth() / 5;
                markerY = 240;
            }
            else {
                markerX = 320 - GameImages.mapIcon.getWidth() / 5;
                markerY = y - GameCanvas.level.cameraY;
            }
        }
        else if (x < GameCanvas.level.cameraX) {
            if (y < GameCanvas.level.cameraY) {
                markerX = 0;
                markerY = 0;
            }
            else if (y > GameCanvas.level.cameraY + 240) {
                markerX = 0;
                markerY = 240;
            }
            else {
                markerX = 0;
                markerY = y - GameCanvas.level.cameraY;
            }
        }
        else if (y < GameCanvas.level.cameraY) {
            markerX = x - GameCanvas.level.cameraX;
            markerY = 0;
        }
        else if (y > GameCanvas.level.cameraY + 240) {
            markerX = x - GameCanvas.level.cameraX;
            markerY = 240 - GameImages.mapIcon.getHeight();
        }
        if (markerX != 99999 && markerY != 99999) {
            SnowEffect.drawImageRegion(GameCanvas.screenGraphics, GameImages.mapIcon, (GameCanvas.units[unitIndex].isPlayerSide ? 0 : 1) * GameImages.mapIcon.getWidth() / 5, 0, GameImages.mapIcon.getWidth() / 5, GameImages.mapIcon.getHeight(), 0, markerX, markerY, 20);
        }
    }
    
    /**
     * loadingStep is reused as a frame counter here. The prompt shows on 6 of every 15 frames, a
     * count that wraps after 14.
     */
    private void drawSplash() {
        if (GameImages.cursorImage == null) {
            // The splash image is loaded on first draw; handleInput drops it when the menu opens.
            GameImages.cursorImage = GameImages.loadImage("res/ui/flash");
        }
        GameCanvas.screenGraphics.drawImage(GameImages.cursorImage, 0, 0, 20);
        if (++GameConstants.loadingStep < 7) {
            drawOutlinedText(GameCanvas.screenGraphics, "按中心键或5键继续", GameCanvas.font, 16745505, 8455706, 320 - measureText("按中心键或5键继续") >> 1, 192, 0);
        }
        if (GameConstants.loadingStep > 14) {
            GameConstants.loadingStep = 0;
        }
    }
    
    private static void updateUnits() {
        for (int i = 0; i < GameCanvas.units.length; ++i) {
            if (!GameCanvas.units[i].captured) {
                GameCanvas.units[i].update();
            }
        }
    }
    
    /**
     * In mode 2 before step 2, only the map key works, and whenever no message is open the current
     * help text is shown again.
     */
    private void handleGameInput() {
        if (GameCanvas.gameMode != 2) {
            this.handleUnitInput();
        }
        else {
            if (GameCanvas.tutorialStep > 1) {
                this.handleUnitInput();
            }
            else if (CheatProbe.isPressed(16)) {
                if (GameConstants.gameState != 96) {
                    this.setState((byte)96);
                }
                else {
                    this.setState((byte)97);
                }
            }
            if (GameCanvas.messageText == null) {
                showMessage(GameText.helpTexts[GameCanvas.tutorialStep - 1], -1, (byte)4);
            }
        }
        // Key 65536 pauses into state 9 directly, without setState, so images stay loaded, and the
        // pause menu's cursor and scroll go back to the top.
        if (CheatProbe.isPressed(65536)) {
            GameConstants.gameState = 9;
            GameCanvas.resultLocked = false;
            GameCanvas.scoreUnlocked = true;
            GameCanvas.levelLimit = 0;
            this.scene.cursorIndex = 0;
            this.scene.scrollOffset = 0;
            if (this.scene.pauseMenu != null) {
                this.scene.pauseMenu.select(0);
            }
            if (GameCanvas.music != null) {
                GameCanvas.music.replay();
            }
        }
    }
    
    /**
     * Enters play at once, without loading, and starts the level track with the same (levelStart −
     * 1) / 3 grouping as playStageMusic. The state changes even when there is no music player.
     */
    public static void startPlaying() {
        GameConstants.gameState = 97;
        if (GameCanvas.music == null) {
            return;
        }
        switch ((GameConstants.levelStart - 1) / 3) {
            case 0: {
                GameCanvas.music.play(GameCanvas.trackLevel1, -1);
                return;
            }
            case 1: {
                GameCanvas.music.play(GameCanvas.trackLevel2, -1);
                return;
            }
            case 2: {
                GameCanvas.music.play(GameCanvas.trackLevel3, -1);
                return;
            }
            case 3: {
                GameCanvas.music.play(GameCanvas.trackLevel4, -1);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Debug keys, checked only while cheatDetected is set. Key 8192 sets unlockedLevels to 9 and
     * unlockedHeroes to 4, and 2048 toggles invulnerability and shows the log. Key 16384 enters
     * state 10 and 32768 state 11.
     */
    private void handleDebugKeys() {
        if (CheatProbe.isPressed(8192)) {
            GameConstants.unlockedLevels = 9;
            GameConstants.unlockedHeroes = 4;
        }
        if (CheatProbe.isPressed(2048)) {
            if (GameCanvas.player != null) {
                GameCanvas.player.invulnerable = !GameCanvas.player.invulnerable;
            }
            if (CheatProbe.isPressed(2048)) {
                LogForm.log("current state ===" + GameConstants.gameState);
                LogForm.show(this.midlet);
            }
        }
        else if (CheatProbe.isPressed(16384)) {
            this.setState((byte)10);
            if (GameCanvas.music != null) {
                GameCanvas.music.replay();
            }
        }
        else if (CheatProbe.isPressed(32768)) {
            this.setState((byte)11);
        }
    }
    
    private void handleUnitInput() {
        // While the player is stunned, only the action keys matter. Each frame with a press or
        // hold while stunTimer is above 5 takes 2 off, so 10 goes to 8, then 6, then 4, where it
        // stops.
        if (GameCanvas.player.isStunned()) {
            final byte stunTimer;
            if ((CheatProbe.isPressed(512) || CheatProbe.isPressed(262144) || CheatProbe.isHeld(512) || CheatProbe.isHeld(262144)) && (stunTimer = GameCanvas.player.stunTimer) > 5) {
                GameCanvas.player.stunTimer = (byte)(stunTimer - 2);
                GameCanvas.player.hitStunned = true;
            }
            return;
        }
        // All other input waits while player.state or attackState is 1.
        if (GameCanvas.player.state != 1 && GameCanvas.player.attackState != 1) {
            if (CheatProbe.isDoubleTap(2) && !GameCanvas.player.carryingFlag) {
                GameCanvas.player.addFlag(16);
            }
            // Direction keys 4 and 8 add a movement flag and raise combo on each frame they are
            // pressed or held. Releasing either resets combo, so help step 2 needs an unbroken
            // run. Key 2 sets crouching when neither is active, and releasing it clears crouching.
            if (!CheatProbe.isPressed(4) && !CheatProbe.isHeld(4)) {
                if (!CheatProbe.isPressed(8) && !CheatProbe.isHeld(8)) {
                    if (CheatProbe.isPressed(2) || CheatProbe.isHeld(2)) {
                        GameCanvas.player.crouching = true;
                    }
                }
                else {
                    GameCanvas.player.addFlag(4);
                    Monster.combo++;
                }
            }
            else {
                GameCanvas.player.addFlag(2);
                Monster.combo++;
            }
            if (CheatProbe.isReleased(2)) {
                GameCanvas.player.crouching = false;
            }
            else if (CheatProbe.isReleased(8) || CheatProbe.isReleased(4)) {
                Monster.combo = 0;
            }
            // The key combinations in CheatProbe.comboKeys add flag 8 with a direction flag and
            // end riding.
            if (CheatProbe.isComboPressed(CheatProbe.comboKeys[0])) {
                GameCanvas.player.addFlag(8);
                GameCanvas.player.addFlag(2);
                if (GameCanvas.player.riding) {
                    GameCanvas.player.riding = false;
                }
            }
            else if (CheatProbe.isComboPressed(CheatProbe.comboKeys[1])) {
                GameCanvas.player.addFlag(8);
                GameCanvas.player.addFlag(4);
                if (GameCanvas.player.riding) {
                    GameCanvas.player.riding = false;
                }
            }
            // Keys 1, 32 and 128 raise jumpCount and zero idleTicks both on press and while held,
            // which feeds help step 3.
            if (CheatProbe.isPressed(1)) {
                GameCanvas.player.addFlag(8);
                if (GameCanvas.player.riding) {
                    GameCanvas.player.riding = false;
                }
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            if (CheatProbe.isHeld(1)) {
                GameCanvas.player.addFlag(32);
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            if (CheatProbe.isHeld(32)) {
                GameCanvas.player.addFlag(32);
                GameCanvas.player.addFlag(2);
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            else if (CheatProbe.isHeld(128)) {
                GameCanvas.player.addFlag(32);
                GameCanvas.player.addFlag(4);
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            if (CheatProbe.isPressed(32)) {
                GameCanvas.player.addFlag(8);
                GameCanvas.player.addFlag(2);
                GameCanvas.player.moveDir = 1;
                if (GameCanvas.player.riding) {
                    GameCanvas.player.riding = false;
                }
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            else if (CheatProbe.isPressed(128)) {
                GameCanvas.player.addFlag(8);
                GameCanvas.player.addFlag(4);
                GameCanvas.player.moveDir = 0;
                GameCanvas.player.riding = false;
                Monster.jumpCount++;
                Monster.idleTicks = 0;
            }
            // The action keys add flag 1, both on press and while held; during help step 5 in mode
            // 2 they schedule step 6.
            if (CheatProbe.isPressed(512) || CheatProbe.isPressed(262144) || CheatProbe.isHeld(512) || CheatProbe.isHeld(262144)) {
                GameCanvas.player.addFlag(1);
                if (GameCanvas.tutorialStep == 5 && GameCanvas.gameMode == 2) {
                    setPendingState((byte)6);
                }
            }
            // Key 16 opens the minimap (96). setState keeps images for that state, and
            // handleInput's case 96 returns to play.
            if (CheatProbe.isPressed(16)) {
                if (GameConstants.gameState != 96) {
                    this.setState((byte)96);
                    return;
                }
                this.setState((byte)97);
            }
        }
    }
    
    /**
     * After a story win: if the highest level reached unlocks a role not yet unlocked, and the
     * characterCount limit allows it, the new-role screen (95) is shown. Otherwise play continues. Roles
     * unlock one per two levels: unlockedLevels 5 gives (5−1)/2+1 = 3.
     */
    private void handleWinInput() {
        if (CheatProbe.isPressed(65536)) {
            if (GameCanvas.gameMode == 1) {
                if (GameConstants.levelStart <= GameConstants.levelCount) {
                    if (GameConstants.unlockedHeroes < (GameConstants.unlockedLevels - 1) / 2 + 1) {
                        if (GameConstants.unlockedHeroes < GameConstants.characterCount) {
                            this.setState((byte)95);
                            GameConstants.unlockedHeroes = (byte)((GameConstants.unlockedLevels - 1) / 2 + 1);
                        }
                        else {
                            this.setState((byte)97);
                        }
                    }
                    else {
                        this.setState((byte)97);
                    }
                    // On each confirmed story win while levelStart is still within levelCount,
                    // flags and progress are saved and the score is entered in the ranking.
                    final RecordSaver recordSaver;
                    (recordSaver = new RecordSaver()).saveFlags();
                    recordSaver.saveProgress();
                    recordSaver.addScore(Viewport.ranking, GameCanvas.totalScore);
                }
                else {
                    // After the last level, the score is ranked and the ending text (state 12)
                    // follows. Cancel on the win screen returns to the menu, and in mode 2 confirm
                    // does nothing.
                    final RecordSaver recordSaver2;
                    (recordSaver2 = new RecordSaver()).addScore(Viewport.ranking, GameCanvas.totalScore);
                    this.setState((byte)12);
                }
            }
        }
        else if (CheatProbe.isPressed(131072)) {
            MainMIDlet.instance.gamecanvas.setState((byte)6);
        }
    }
    
    /**
     * Handles keys in state 95: confirm continues to the next level, or to state 12 after the last
     * one, and cancel returns to the menu.
     */
    private void handleLoseInput() {
        if (CheatProbe.isPressed(65536)) {
            if (GameCanvas.gameMode == 1) {
                if (GameConstants.levelStart <= GameConstants.levelCount) {
                    this.setState((byte)97);
                }
                else {
                    this.setState((byte)12);
                }
            }
        }
        else if (CheatProbe.isPressed(131072)) {
            MainMIDlet.instance.gamecanvas.setState((byte)6);
        }
    }
    
    private void handleMenuInput() {
        if (CheatProbe.isPressed(65536) || CheatProbe.isPressed(262144)) {
            this.creditsScroll = null;
            MainMIDlet.instance.gamecanvas.setState((byte)6);
            this.creditsScroll = null;
        }
    }
    
    /**
     * Handles keys in state 11. Confirm asks about returning to the menu (command 5). Cancel
     * returns to the menu at once in versus mode and otherwise asks about a restart (command 6).
     */
    private static void handleConfirmInput() {
        if (CheatProbe.isPressed(65536)) {
            showMessage("你确定返回主菜单?", 5, (byte)2);
        }
        else if (CheatProbe.isPressed(131072)) {
            if (GameConstants.versusMode) {
                MainMIDlet.instance.gamecanvas.setState((byte)6);
            }
            else {
                showMessage("你要重新开始么？", 6, (byte)2);
            }
        }
    }
    
    /**
     * When the display is larger than 320 × 240, the extra area is filled and memory and timing
     * figures are printed at the top left.
     */
    private void drawDebugInfo() {
        final int width = this.getWidth();
        final int height = this.getHeight();
        GameCanvas.screenGraphics.setClip(0, 0, 500, 500);
        SnowEffect.fillColorRect(320, 0, width - 320, 240, 255);
        SnowEffect.fillColorRect(0, 240, width, height - 240, 255);
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        GameCanvas.screenGraphics.setColor(16711680);
        GameCanvas.screenGraphics.drawString("totalMemory:" + String.valueOf(Runtime.getRuntime().totalMemory() / 1024L) + "K", 4, 4, 0);
        GameCanvas.screenGraphics.drawString("freeMemory:" + String.valueOf(Runtime.getRuntime().freeMemory() / 1024L) + "K", 4, 24, 0);
        GameCanvas.screenGraphics.drawString("useMemory:" + String.valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L) + "K", 4, 44, 0);
        GameCanvas.screenGraphics.drawString("FTP:" + String.valueOf(this.ftpCount), 4, 64, 0);
        GameCanvas.screenGraphics.drawString("paint time:" + String.valueOf(this.paintTimeMs), 4, 84, 0);
        GameCanvas.screenGraphics.drawString("proc time:" + String.valueOf(this.procTimeMs), 4, 104, 0);
    }
    
    /**
     * Shows the values stored by run's exception handler.
     */
    private static void drawErrorInfo() {
        SnowEffect.fillColorRect(0, 0, 320, 80, 16777215);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.drawString("err1:" + GameConstants.errorCode, 0, 20, 20);
        GameCanvas.screenGraphics.drawString("err2:" + GameConstants.errorText, 0, 40, 20);
        GameCanvas.screenGraphics.drawString("game_state:" + GameConstants.errorState, 0, 60, 20);
    }
    
    /**
     * Every transition clears the key state first, so the key that caused it cannot act again in
     * the new state.
     */
    public final void setState(final byte state) {
        CheatProbe.clear();
        // States 2, 3, 4, 7, 8, 9 and 96 keep the loaded images; every other target calls
        // releaseImages first.
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 96: {
                break;
            }
            default: {
                GameImages.releaseImages();
                break;
            }
        }
        switch (state) {
            // States 0, 6 (after the first time) and 97 are not entered directly. They go through
            // loading (98) with the target in GameConstants.nextState, and they return before
            // gameState would be overwritten with state.
            case 0: {
                GameConstants.nextState = state;
                GameConstants.gameState = 98;
                GameConstants.loadingStep = 0;
                return;
            }
            case 6: {
                if (this.skipFirstFade) {
                    this.skipFirstFade = false;
                }
                else {
                    final RecordSaver recordSaver;
                    (recordSaver = new RecordSaver()).loadFlags();
                    GameConstants.nextState = state;
                    GameConstants.gameState = 98;
                    GameConstants.loadingStep = 0;
                }
                // Each menu entry resets the five menu picks to 1.
                Viewport.heroPick = 1;
                Viewport.levelPick = 1;
                Viewport.enemyCountPick = 1;
                Viewport.flagCountPick = 1;
                Viewport.livesPick = 1;
                if (GameCanvas.gameStarted) {
                    GameCanvas.music.replay();
                }
                return;
            }
            case 9: {
                GameCanvas.music.replay();
                break;
            }
            case 10:
            case 11: {
                // Results are computed before levelStart advances. Any message still open is
                // cleared so it cannot sit over the result screen.
                computeResults(state);
                if (GameCanvas.messageText != null) {
                    GameCanvas.messageText = null;
                }
                // A win in story mode advances the level by one until finalLevel is passed.
                // unlockedLevels records the highest level reached.
                if (state == 10 && GameCanvas.gameMode == 1) {
                    if (GameConstants.levelStart <= GameConstants.levelCount) {
                        GameConstants.levelStart++;
                    }
                    if (GameConstants.unlockedLevels < GameConstants.levelStart) {
                        GameConstants.unlockedLevels = GameConstants.levelStart;
                    }
                }
                break;
            }
            case 12: {
                this.menuText = new String();
                this.menuText = "恭喜您通关啦";
                break;
            }
            case 40: {
                // Target 40 only switches on versus mode; gameState then becomes 40 below.
                this.setVersusMode();
                break;
            }
            case 97: {
                GameConstants.nextState = state;
                GameConstants.gameState = 98;
                GameConstants.loadingStep = 0;
                this.scene.pauseMenu = null;
                this.scene.cursorIndex = 0;
                if (this.scene.pauseMenu != null) {
                    this.scene.pauseMenu.select(0);
                }
                this.scene.scrollOffset = 0;
                return;
            }
            default: {
                break;
            }
        }
        System.gc();
        // Targets not routed through loading take effect here, after a garbage collection request.
        GameConstants.gameState = state;
        LogForm.log("Goto state:" + state);
    }
    
    /**
     * Builds the bonus sprite from bonusImage at loading step 15.
     */
    private void loadBonus() {
        GameCanvas.bonusSprite = SpriteAnimation.createSprite("bonus", GameImages.bonusImage);
        new SpritePlayer(GameCanvas.bonusSprite);
    }
    
    /**
     * Zeroes only the two flag counts; the kill, death and fragment tallies keep their values.
     */
    public static void resetCounters() {
        GameCanvas.playerFlags = 0;
        GameCanvas.enemyFlags = 0;
    }
    
    /**
     * Nothing in this class sets versusMode back to false.
     */
    private void setVersusMode() {
        GameConstants.versusMode = true;
    }
    
    public static byte getPlayerSide() {
        return GameCanvas.playerSide;
    }
    
    public static void setPlayerSide(final byte side) {
        GameCanvas.playerSide = side;
    }
    
    /**
     * The meteor image goes into GameImages.panelImage, so clearSharedAssets frees it with the
     * other level images.
     */
    private void loadMeteor() {
        GameImages.panelImage = GameImages.loadImage("res/meteor");
        this.meteorSprite = SpriteAnimation.createSprite("meteor", GameImages.panelImage);
        (this.meteorActor = new SpritePlayer(this.meteorSprite)).setSequence(0);
    }
    
    /**
     * Each frame the meteor moves 10 px right and 20 px down from its random start, with offsets
     * built on the camera position; by tick 12 it is 120 px right of meteorX and 240 px below the
     * camera top. A new drop starts only after the animation reaches its last frame and more than
     * 30 ticks have passed.
     */
    private void updateMeteor() {
        ++this.meteorTick;
        if (this.meteorActor.isLastFrame()) {
            if (this.meteorTick > 30) {
                this.meteorTick = 0;
                this.meteorX = GameConstants.randomRange(10, 320);
                this.meteorActor.resetFrame();
            }
        }
        else {
            this.meteorActor.advanceLooping();
        }
        this.meteorActor.offsetX = GameCanvas.level.cameraX + this.meteorX + this.meteorTick * 10;
        this.meteorActor.offsetY = GameCanvas.level.cameraY + 0 + this.meteorTick * 20;
        this.meteorActor.draw(GameCanvas.screenGraphics, GameCanvas.level.cameraX, GameCanvas.level.cameraY);
    }
    
    /**
     * Draws a framed box from style bits in two layers, each chosen by first match. The border is
     * rings for 0x1, 0x2, 0x10000 or 0x20000, or else a plain frame for 0x4, 0x8 or 0x10. The fill
     * comes from bits 0x200 to 0x80000. The clip is left on the frame rectangle.
     */
    private static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        graphics.setClip(x, y, width, height);
        int innerX = x;
        int innerY = y;
        int innerWidth = width;
        int innerHeight = height;
        // One of the four ring bits is set whenever this branch runs, so ringColors is assigned
        // before the loop.
        if ((style & 0x1) != 0x0 || (style & 0x2) != 0x0 || (style & 0x10000) != 0x0 || (style & 0x20000) != 0x0) {
            int[] ringColors = null;
            if ((style & 0x1) != 0x0) {
                ringColors = GameCanvas.gradientWarm;
            }
            else if ((style & 0x2) != 0x0) {
                ringColors = GameCanvas.gradientCool;
            }
            else if ((style & 0x10000) != 0x0) {
                ringColors = GameCanvas.fillBlue;
            }
            else if ((style & 0x20000) != 0x0) {
                ringColors = GameCanvas.fillRed;
            }
            // Each pass draws one ring 1 px further in. The corner cut (cornerCut) shrinks towards the
            // inside, which rounds the corners. With the 4-entry gradient, ring 0 cuts 3 px at
            // each corner and ring 3 cuts none.
            for (int i = 0; i < ringColors.length; ++i) {
                graphics.setColor(ringColors[i]);
                final int ringX = x + i;
                final int ringY = y + i;
                // Ring sizes for width 320: ring 0 spans x to x + 319 and ring 1 spans x + 1 to x
                // + 318.
                final int ringWidth = width - 1 - (i << 1);
                final int ringHeight = height - 1 - (i << 1);
                final int cornerCut = ringColors.length - i - 1;
                graphics.drawLine(ringX + cornerCut, ringY, ringX + ringWidth - cornerCut, ringY);
                graphics.drawLine(ringX + ringWidth, ringY + cornerCut, ringX + ringWidth, ringY + ringHeight - cornerCut);
                graphics.drawLine(ringX, ringY + cornerCut, ringX, ringY + ringHeight - cornerCut);
                graphics.drawLine(ringX + cornerCut, ringY + ringHeight, ringX + ringWidth - cornerCut, ringY + ringHeight);
            }
            // The inner area shrinks by the ring count on every side: style 262145 at (0, 140,
            // 320, 100) has four rings and leaves (4, 144, 312, 92) for the fill.
            innerX += ringColors.length;
            innerY += ringColors.length;
            innerWidth -= ringColors.length << 1;
            innerHeight -= ringColors.length << 1;
        }
        else if ((style & 0x4) != 0x0) {
            graphics.setColor(GameCanvas.frameGreen[0]);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(GameCanvas.frameGreen[1]);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.setColor(GameCanvas.frameGreen[2]);
            graphics.drawLine(x + 2, y + 2, x + width - 3, y + 2);
            innerX += 2;
            innerY += 3;
            innerWidth -= 4;
            innerHeight -= 5;
        }
        else if ((style & 0x8) != 0x0) {
            graphics.setColor(GameCanvas.frameBlue[0]);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(GameCanvas.frameBlue[1]);
            graphics.drawRect(x + 1, y, width - 3, height - 2);
            graphics.setColor(GameCanvas.frameBlue[2]);
            graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
            innerX += 2;
            innerY += 2;
            innerWidth -= 4;
            innerHeight -= 4;
        }
        else if ((style & 0x10) != 0x0) {
            graphics.setColor(GameCanvas.frameMono[0]);
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(GameCanvas.frameMono[1]);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            innerX += 2;
            innerY += 2;
            innerWidth -= 4;
            innerHeight -= 4;
        }
        // When no fill bit is set, the empty list leaves the inside unfilled.
        int[] borderColors = new int[0];
        if ((style & 0x200) != 0x0) {
            borderColors = GameCanvas.borderMint;
        }
        else if ((style & 0x400) != 0x0) {
            borderColors = GameCanvas.borderAmber;
        }
        else if ((style & 0x800) != 0x0) {
            borderColors = GameCanvas.borderPeach;
        }
        else if ((style & 0x1000) != 0x0) {
            borderColors = GameCanvas.borderViolet;
        }
        else if ((style & 0x2000) != 0x0) {
            borderColors = GameCanvas.borderRose;
        }
        else if ((style & 0x4000) != 0x0) {
            borderColors = GameCanvas.borderOlive;
        }
        else if ((style & 0x8000) != 0x0) {
            borderColors = GameCanvas.borderSand;
        }
        else if ((style & 0x40000) != 0x0) {
            borderColors = GameCanvas.borderCyan;
        }
        else if ((style & 0x80000) != 0x0) {
            borderColors = GameCanvas.borderPlum;
        }
        for (int j = 0; j < borderColors.length; ++j) {
            // The last colour fills the remaining area, and each earlier one draws a 1 px
            // rectangle and moves one pixel inward.
            if (j == borderColors.length - 1) {
                fillRectColor(graphics, borderColors[j], innerX, innerY, innerWidth, innerHeight);
            }
            else {
                graphics.setColor(borderColors[j] & 0xFFFFFF);
                graphics.drawRect(innerX, innerY, innerWidth - 1, innerHeight - 1);
            }
            ++innerX;
            ++innerY;
            innerWidth -= 2;
            innerHeight -= 2;
        }
    }
    
    /**
     * The top byte of color is alpha: 0 draws nothing, and 0xFF (−16777216 as a signed int) draws
     * a plain fillRect. Any value between goes through drawRGB with alpha processing, so the scene
     * shows through.
     */
    public static void fillRectColor(final Graphics graphics, final int color, final int x, final int y, final int width, final int height) {
        final int alpha;
        if ((alpha = (color & 0xFF000000)) == 0) {
            return;
        }
        if (alpha == -16777216) {
            graphics.setColor(color & 0xFFFFFF);
            graphics.fillRect(x, y, width, height);
            return;
        }
        boolean rebuild = false;
        // The cached row is rebuilt when it is missing, or when the width or the colour differs
        // from the cached one.
        if (GameCanvas.rowBuffer == null || width != GameCanvas.rowBuffer.length || color != GameCanvas.rowBuffer[0]) {
            rebuild = true;
        }
        if (rebuild) {
            GameCanvas.rowBuffer = new int[width];
            for (int i = 0; i < width; ++i) {
                GameCanvas.rowBuffer[i] = color;
            }
        }
        // A scan length of 0 makes every one of the height rows read the same width-long buffer. For
        // example, a 320×240 fill needs a buffer of only 320 ints, not 76800.
        graphics.drawRGB(GameCanvas.rowBuffer, 0, 0, x, y, width, height, true);
    }
    
    /**
     * Deletes the stored progress record. The new-game confirmation calls it right after loading
     * progress.
     */
    private static void prepareGame() {
        final RecordSaver recordSaver;
        (recordSaver = new RecordSaver()).deleteProgress();
    }
}
