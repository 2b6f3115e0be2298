/*
 * Runs the front end on a fixed 320x240 screen: the title menu tree, the pre-game pickers and
 * settings, help, about, ranking, three-slot name entry and the in-game pause menu. The menus are
 * MenuNode trees built from arrays of integer keys, and the selected child's key decides what a
 * confirm press does. paint and handleKeyPressed both branch on screenMode and the current
 * buttonRegion, while scrollItems must be called once per frame to slide rows while a scroll is
 * running. The static picks persist across pages and are copied into GameConstants by
 * loadSaveSettings just before setState(97) starts play. handleStateKeys and paintPauseMenu drive
 * the pause menu, switching between its list and help page through inputState. onResume
 * (computeLayout) must run before the menu pages are painted, because it builds the menus, sprites
 * and layout those pages read.
 */
package unnamed;

import Default.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the title menus, the pre-game pickers, help, about, ranking, name entry and the pause
 * menu. screenMode picks the page: 0 menu tree, 1 heroPick picker, 2 levelPick picker, 3 settings
 * page, 4 help, 5 about, 8 ranking, 9 name entry. Pages 10 and 11 are stored, but paint draws only
 * the black fill for them.
 */
public final class Viewport {

    /**
     * Colour pair passed to drawOutlinedText as fill then outline: 0xFF8421/0x81061A marks the
     * focused entry and 0xCBCBCB/0 the others. The draw methods overwrite it as they go, which is
     * why setScreen puts the normal pair back.
     */
    public int[] colors = new int[2];
    /**
     * Pause-menu row with focus, from 0 to menuItems.length - 1. handleStateKeys moves it together
     * with pauseMenu's selection so the two stay in step.
     */
    public byte cursorIndex;
    /**
     * Pause-menu rows shown at once. drawMenuList draws this many button images and labels
     * starting at scrollOffset.
     */
    private byte visibleRows;
    /**
     * First pause-menu row drawn. With cursorIndex 5 and visibleRows 4 it is 5 - 4 + 1 = 2, so
     * rows 2..5 are shown and the cursor sits on the last one.
     */
    public byte scrollOffset;
    /**
     * 0 shows the pause list and 1 the help text inside the pause menu. handleStateKeys and
     * paintPauseMenu both branch on it.
     */
    public byte inputState;
    /**
     * Settings row with focus. Row 1 edits flagCountPick, row 2 livesPick and row 3 enemyCountPick. Only rows
     * 1 and 2 exist when gameMode is 3 or maxEnemyCount is 1.
     */
    private byte focusColumn;
    private byte screenMode;
    /**
     * MenuNode whose children are the rows on screen. Confirm replaces it with the selected child,
     * back replaces it with its parent, and drawMenuList points it at pauseMenu.
     */
    public MenuNode buttonRegion;
    /**
     * Rebuilt by buildMenus every time enterMainMenu runs, so the level submenu is refreshed from
     * the save each time.
     */
    private MenuNode menuRoot;
    /**
     * Built once, on the first drawMenuList call. Its keys depend on musicEnabled and gameMode at
     * that moment.
     */
    public MenuNode pauseMenu;
    /**
     * Replaced with a new RankingTable each time enterMainMenu runs. drawRanking draws nothing
     * while this is null, and release clears it.
     */
    public static RankingTable ranking;
    /**
     * Both fonts are set to GameCanvas.textRenderer in the constructor, so choosing bigFont or
     * smallFont picks the same renderer unless one is reassigned.
     */
    private TextRenderer smallFont;
    private TextRenderer bigFont;
    /**
     * Animation shared by every SpritePlayer created here. computeLayout creates it once, before
     * any player is made from it.
     */
    private SpriteAnimation buttonSprite;
    /**
     * Number of rows laid out and animated: 2 or 3 on the menu tree and 3 on settings. setScreen
     * zeroes it, and only page 0 rebuilds it (through enterMenu).
     */
    private byte itemCount;
    /**
     * One player per visible row, indexed from the top. During a scroll they shift by one slot and
     * transSprite fills the gap.
     */
    private SpritePlayer[] itemSprites;
    /**
     * Extra row that slides in during a scroll at transitionY. rotateUpItems and rotateDownItems
     * move it into the row array and null this field.
     */
    private SpritePlayer transSprite;
    private int transitionY;
    private SpritePlayer arrowSprite;
    private SpritePlayer titleSprite;
    private SpritePlayer titleSprite2;
    /**
     * Set once the row entry animation has finished. handleKeyPressed ignores presses until it is
     * true.
     */
    public boolean itemsSettled;
    /**
     * Set by the key that starts a scroll and cleared by the matching rotate method, which runs
     * when scrollItems reaches the end of the move.
     */
    private boolean scrollingUp;
    private boolean scrollingDown;
    /**
     * Static, so picks survive a new Viewport. Wrap ranges: heroPick within
     * 1..GameConstants.characterCount, levelPick within 1..unlockedLevels, enemyCountPick within 1..maxEnemyCount,
     * flagCountPick and livesPick within 1..9.
     */
    public static byte heroPick = 1;
    public static byte levelPick = 1;
    public static byte enemyCountPick = 1;
    public static byte flagCountPick = 1;
    public static byte livesPick = 1;

    /**
     * itemOrder[col] is the index into itemLabels and buttonRegion's children shown in screen row
     * col. It starts at 0,1,2 and shifts by one, wrapping, after each scroll.
     */
    private int[] itemOrder;
    /**
     * One label per child of buttonRegion, taken from GameText.mainMenuItems at the child's key.
     */
    private String[] itemLabels;
    /**
     * On or off suffix for the music row (key 5), chosen from SoundPlayer.enabled.
     */
    private String musicLabel;
    /**
     * Labels for pause-menu rows, rebuilt on every drawMenuList call from menuIds and the sound
     * state.
     */
    private String[] menuItems;
    /**
     * Created on first draw and kept afterwards, so setScreen(4) and setScreen(5) skip their
     * breaks once the boxes exist.
     */
    private MessageBox helpBox;
    private MessageBox aboutBox;
    /**
     * True until drawClouds has placed the cloud images the first time.
     */
    private boolean firstLayout;
    /**
     * Number of each cloud image drawn. It also sizes the four cloud position arrays.
     */
    private byte visibleCount;
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudX2;
    private int[] cloudY2;
    /**
     * Top-left of the chain image. drawTitleBackground changes logoY on every frame to make the
     * chain move.
     */
    private int logoX;
    private int logoY;
    /**
     * Top of the bgImage band: logo height minus 20. Row positions and the snow fill below the
     * band are measured from it.
     */
    private int bottomY;
    /**
     * Resting y of each row, recomputed by layoutItems. scrollItems moves these values 10 px per
     * call.
     */
    private int[] itemY;
    /**
     * Copy of itemY taken when a scroll starts. Only allocated for three or more rows, since only
     * those menus scroll.
     */
    private int[] scrollLimits;
    private int arrowLeftX;
    private int arrowRightX;
    private int menuY;
    /**
     * Left edge of the centred stage frame on the level picker. initScreen derives it from
     * smallMap's width.
     */
    private int iconX;
    private int iconY;
    /**
     * A y coordinate despite its name: the top of the footer frame drawn by drawFooterFrame, and
     * the base for the picker text line.
     */
    private int smallFontHeight;
    /**
     * x of the footer frame's left image. Its mirrored partner is placed at 320 - textX - width.
     */
    private int textX;

    /**
     * Entry stagger flags: row 1 starts its animation only after row 0 is done, and row 2 only
     * after row 1.
     */
    private boolean item0Done = false, item1Done = false, item2Done = false;

    /**
     * Set when the main-menu key 8 confirmation is shown.
     */
    public boolean exitPending;

    /**
     * Keys of the pause rows, used both as MenuNode keys and as indices into
     * GameText.pauseMenuItems.
     */
    private int[] menuIds;

    // 姓名输入
    public static int[] inputIndices;
    /**
     * Text shown in each slot, refreshed from inputIndices on every drawNameEntry call.
     */
    public String[] inputChars;
    /**
     * Slot being edited, kept in 0..2 by handleNameInput.
     */
    public byte nameCursor;

    /**
     * Sets only flags and counters. The menus, layout and sprites are built later by onResume
     * through computeLayout.
     */
    public Viewport() {
        firstLayout = true;
        exitPending = false;
        itemsSettled = false;
        scrollingUp = false;
        scrollingDown = false;
        // Two clouds of each kind. This must be set before the cloud arrays below are allocated.
        visibleCount = 2;
        cloudX = new int[visibleCount];
        cloudY = new int[visibleCount];
        cloudX2 = new int[visibleCount];
        cloudY2 = new int[visibleCount];
        visibleRows = 4;
        scrollOffset = 0;
        inputState = 0;
        focusColumn = 1;
        screenMode = 0;
        smallFont = GameCanvas.textRenderer;
        bigFont = GameCanvas.textRenderer;
    }

    /**
     * Copies the picks into GameConstants for the mode about to start; it is called before each
     * changeState(97). Mode 1 pins levelStart to 1 and lives and flagsToWin to 3. Mode 2
     * sets only flagsToWin and playerCharacter, both to 1. Any other mode leaves GameConstants untouched.
     */
    private static void loadSaveSettings() {
        // In mode 1 enemyCountPick is copied even though that flow goes from the hero picker
        // straight to name entry without the settings page, so it carries whatever the last
        // settings visit left.
        switch (GameCanvas.gameMode) {
            case 0: // '\0'
                GameConstants.playerCharacter = heroPick;
                GameConstants.levelStart = levelPick;
                GameConstants.enemyCount = enemyCountPick;
                GameConstants.lives = livesPick;
                GameConstants.flagsToWin = flagCountPick;
                return;

            case 1: // '\001'
                GameConstants.playerCharacter = heroPick;
                GameConstants.levelStart = 1;
                GameConstants.enemyCount = enemyCountPick;
                GameConstants.lives = 3;
                GameConstants.flagsToWin = 3;
                return;

            case 2: // '\002'
                GameConstants.flagsToWin = 1;
                GameConstants.playerCharacter = 1;
                return;
        }
    }

    /**
     * handleKeyPressed drops every press unless gameState is 6, so this value re-enables menu
     * input.
     */
    public final void showMainMenu() {
        GameConstants.gameState = 6;
        // Page 0 resets buttonRegion to menuRoot, so this always returns to the top of the tree.
        setScreen((byte) 0);
    }

    /**
     * Builds the title tree. Keys index GameText.mainMenuItems and drive handleKeyPressed. Key 5,
     * the music toggle, appears only when music is enabled, and key 8 only when hasAppUrl is set.
     * Every variant begins 0, 1, 18, so key 1 is always the second row.
     */
    private void buildMenus() {
        menuRoot = new MenuNode(null, -1);
        int[] mainChildren;
        if (GameCanvas.hasAppUrl && GameCanvas.musicEnabled) {
            mainChildren = (new int[] {
                0, 1, 18, 5, 4, 8, 6, 7
            });
        } else
        if (GameCanvas.hasAppUrl && !GameCanvas.musicEnabled) {
            mainChildren = (new int[] {
                0, 1, 18, 4, 8, 6, 7
            });
        } else
        if (!GameCanvas.hasAppUrl && GameCanvas.musicEnabled) {
            mainChildren = (new int[] {
                0, 1, 18, 5, 4, 6, 7
            });
        } else {
            mainChildren = (new int[] {
                0, 1, 18, 4, 6, 7
            });
        }
        int[] singlePlayerChildren = {
            15, 16
        };
        int[] levelChildren;
        // Key 10 is added to the level submenu only when a saved game loads, so that menu has
        // either 2 or 3 rows.
        RecordSaver saver = new RecordSaver();
        if(saver.loadProgress()){
            levelChildren = (new int[] {
                9, 10, 11
            });
        }else{
            levelChildren = (new int[] {
                9, 11
            });
        }

        menuRoot.setChildren(mainChildren);
        // Key 1 exists in all four variants, so the lookup always finds a node.
        menuRoot.findChildByKey(1).setChildren(levelChildren);

        buttonRegion = menuRoot;
    }

    /**
     * Lays out the rows and replaces every row player with a new one at x 160 and its resting y.
     * This also drops any half-finished scroll sprites.
     */
    private void buildItemSprites() {
        layoutItems(itemCount);
        if (itemSprites != null) itemSprites = null;
        itemSprites = new SpritePlayer[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemSprites[i] = new SpritePlayer(buttonSprite);
            itemSprites[i].setSequence(GameConstants.menuRowSequence);
            itemSprites[i].offsetX = 160;
            itemSprites[i].offsetY = itemY[i];
        }
    }

    /**
     * Computes resting row positions as percentages of the bgImage height below bottomY. With
     * bottomY 40 and a 100 px band, three rows sit at 80, 103 and 126, and two rows at 90 and 120.
     * Any other count leaves every y at 0.
     */
    private void layoutItems(byte count) {
        itemCount = count;
        if (itemY != null) itemY = null;
        itemY = new int[count];
        if (count >= 3) {
            if (scrollLimits != null) scrollLimits = null;
            scrollLimits = new int[count];
        }
        switch (count) {
            case 2: // '\002'
                for (int i = 0; i < count; i++) {
                    itemY[i] = bottomY + (GameImages.bgImage.getHeight() * (50 + 30 * i)) / 100;
                }
                break;

            case 3: // '\003'
                for (int i = 0; i < count; i++) {
                    itemY[i] = bottomY + (GameImages.bgImage.getHeight() * (40 + 23 * i)) / 100;
                }
                break;
        }
    }

    /**
     * Rebuilds the whole title layout, menus and sprites from the current images and save state.
     */
    public final void onResume() {
        computeLayout();
    }

    /**
     * Builds one label per child of buttonRegion. The key 5 row gets ": " plus the on or off word
     * for the current sound state.
     */
    private void buildLabels() {
        musicLabel = SoundPlayer.enabled ? GameText.toggleItems[0] : GameText.toggleItems[1];
        itemLabels = new String[buttonRegion.childCount()];
        for (int i = 0; i < buttonRegion.childCount(); i++) {
            if (buttonRegion.getChild(i).key == 5) {
                itemLabels[i] = (new StringBuffer()).append(GameText.mainMenuItems[buttonRegion.getChild(i).key]).append(": ").append(musicLabel).toString();
            } else {
                itemLabels[i] = GameText.mainMenuItems[buttonRegion.getChild(i).key];
            }
        }
    }

    /**
     * Order matters here. initScreen sets iconX before enterMainMenu derives textX from it.
     * buttonSprite must exist before initArrow, initTitles and ensureSprites make players from it.
     * buildLabels reads the buttonRegion that enterMainMenu just set.
     */
    private void computeLayout() {
        initScreen();
        enterMainMenu();
        layoutItems(itemCount);
        if (buttonSprite == null) {
            buttonSprite = SpriteAnimation.createSprite("ui/button", GameImages.logoAnimImage);
        }
        initArrow();
        initTitles();
        ensureSprites();
        buildLabels();
        itemOrder = new int[itemCount];
        for (int i = 0; i < itemCount; i++)
            itemOrder[i] = i;

    }

    /**
     * Switches page. A negative value is ignored and leaves the current page unchanged. Pages 1,
     * 2, 3, 6, 8, 10, 11 and the default case return straight after their setup.
     */
    public final void setScreen(byte screen) {
        colors[0] = 0xCBCBCB;
        colors[1] = 0;
        if (screen < 0) {
            return;
        }
        screenMode = screen;
        // Zeroed here so that only page 0, through enterMenu, sets up animated rows again.
        itemCount = 0;
        switch (screen) {
            case 0: // '\0'
                // Returning to page 0 always goes to the root, so any submenu position is lost.
                buttonRegion = menuRoot;
                enterMenu();
                break;

            case 1: // '\001'
                resetSetting1();
                return;
            case 2: // '\002'
                resetSideX();
                return;
            case 3: // '\003'
                resetSettings();
                return;
            case 4: // '\004'
                if (helpBox != null)
                    return;
                break;
            case 5: // '\005'
                if (aboutBox != null)
                    return;
                break;
            case 6: // '\006'
                return;
            case 8: // '\b'
                saveAndReset();
                return;
            case 9: // '\t'
                initNameEntry();
                break;
            // Pages 10 and 11 restart the music and set playerIndex/rivalIndex, to 0/1 and 1/0
            // respectively.
            case 10: // '\n'
                if (GameCanvas.music != null)
                    GameCanvas.music.replay();
                GameConstants.playerIndex = 0;
                GameConstants.rivalIndex = 1;
                return;
            case 11: // '\013'
                if (GameCanvas.music != null)
                    GameCanvas.music.replay();
                GameConstants.playerIndex = 1;
                GameConstants.rivalIndex = 0;
                return;
            default:
                return;
        }
    }

   /**
    * Prepares the rows for whatever node buttonRegion now points at. The root rebuilds the tree,
    * key 1 sets up level select, and key 2 sets a two-row menu with gameMode 3. New row sprites
    * are then made and itemOrder is reset to 0,1,2.
    */
   public final void enterMenu() {
    buildLabels();
    switch (buttonRegion.key) {
        case -1:
            enterMainMenu();
            break;
        case 0:
            GameCanvas.gameMode = (byte) 0;
            break;
        case 1:
            enterLevelSelect();
            break;
        case 2:
            itemsSettled = false;
            itemCount = 2;
            buttonRegion.select(0);
            GameCanvas.gameMode = (byte) 3;
            break;
        default:
    }
    buildItemSprites();
    itemOrder = new int[itemCount];
    for (int i = 0; i < itemCount; i++)
        itemOrder[i] = i;
}

    /**
     * iconX centres one frame of smallMap, which holds levelCount/3 frames side by side. With
     * levelCount 9 and a 360 px map, frames are 120 px wide and iconX = 160 - 360/6 = 100.
     */
    private void initScreen() {
        bottomY = GameImages.logoImage.getHeight() - 20;
        iconX = 160 - GameImages.smallMap.getWidth() / (2 * GameConstants.levelCount / 3);
        iconY = GameImages.logoImage.getHeight() + GameImages.selectButton.getHeight() + GameImages.smallChainImage.getHeight() / 2 - 18;
        smallFontHeight = bottomY + GameImages.bgImage.getHeight() - GameImages.arrowLeft.getHeight() - 8;
        logoX = 14;
        logoY = GameImages.logoImage.getHeight();
    }

    /**
     * Each entry makes a new RankingTable and rebuilds the tree. Selection starts at index 1
     * because, at rest, the scrolling layout highlights the middle of its three rows, and
     * itemOrder 0,1,2 puts child 1 there.
     */
    private void enterMainMenu() {
    ranking = new RankingTable();
    buildMenus();
    itemsSettled = false;
    item0Done = false;
    item1Done = false;
    item2Done = false;
    itemCount = 3;
    buttonRegion.select(1);
    textX = iconX - GameImages.arrowLeft.getWidth() - 2;
}

/**
 * Level select uses three rows when the save added key 10, otherwise two. The first row starts
 * selected.
 */
private void enterLevelSelect() {
    GameCanvas.gameMode = (byte) 1;
    itemsSettled = false;
    item1Done = false;
    item2Done = false;
    item0Done = false;
    itemCount = buttonRegion.childCount() >= 3 ? (byte) 3 : (byte) 2;
    buttonRegion.select(0);
}

    /**
     * The hero picker always reopens on the first hero.
     */
    private void resetSetting1() {
    heroPick = 1;
    textX = iconX - GameImages.arrowLeft.getWidth() - 2;
}

private void resetSideX() {
    textX = iconX - GameImages.arrowLeft.getWidth() - 2;
}

/**
 * Each visit to settings resets all three values to 1, lays out three rows and puts focus on row
 * 1.
 */
private void resetSettings() {
    enemyCountPick = 1;
    flagCountPick = 1;
    livesPick = 1;
    layoutItems((byte) 3);
    focusColumn = 1;
}

    /**
     * The arrows flank the row centre at x 160: 68 px to the left and 70 px to the right.
     */
    private void initArrow() {
    arrowSprite = new SpritePlayer(buttonSprite);
    arrowSprite.setSequence(GameConstants.arrowSequence);
    arrowLeftX  = 92;
    arrowRightX = 230;
}

/**
 * Loads the animation image if it is missing. Row players are created only when none exist yet,
 * and these get no sequence or offsets; enterMenu's buildItemSprites replaces them.
 */
private void ensureSprites() {
    if (GameImages.logoAnimImage == null)
        GameImages.logoAnimImage = GameImages.loadImage("res/ui/logo_ani");
    if (itemSprites == null) {
        itemSprites = new SpritePlayer[itemCount];
        for (int i = 0; i < itemCount; i++)
            itemSprites[i] = new SpritePlayer(buttonSprite);
    }
}

/**
 * Places both title players at 6/7 of the logo height (a 70 px logo gives 60). The final x values
 * are 82 and 240, because the last two assignments override the earlier ones.
 */
private void initTitles() {
    menuY = (GameImages.logoImage.getHeight() * 6) / 7;
    titleSprite  = new SpritePlayer(buttonSprite);
    titleSprite.setSequence(GameConstants.titleSequence);
    titleSprite2 = new SpritePlayer(buttonSprite);
    titleSprite2.setSequence(GameConstants.subtitleSequence);
    titleSprite.offsetX  = arrowLeftX;
    titleSprite.offsetY  = menuY;
    titleSprite2.offsetX = arrowRightX;
    titleSprite2.offsetY = menuY;
    titleSprite2.offsetX = arrowRightX  + 10;
    titleSprite.offsetX  = arrowLeftX   - 10;
}


   /**
    * Clears the whole screen to black first, so any page without a branch below (6, 7, 10, 11)
    * stays black. The three menu-tree cases differ only in that the root also draws the snow band
    * below the bg image and the bottom bar.
    */
   public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    if (screenMode == 0) {
        switch (buttonRegion.key) {
            case -1:
                drawTitleBackground(g);
                drawClouds(g);
                drawItemsLayout(g);
                drawCenteredImage(g, GameImages.menuFrame);
                SnowEffect.fillColorRect(0, bottomY + GameImages.bgImage.getHeight(), 320, 240 - bottomY - GameImages.bgImage.getHeight(), 20);
                drawBottomBar(g);
                drawBottomBars(g);
                drawLogo(g);
                break;
            case 1:
                drawTitleBackground(g);
                drawClouds(g);
                drawItemsLayout(g);
                drawCenteredImage(g, GameImages.menuFrame);
                drawBottomBars(g);
                drawLogo(g);
                break;
            case 2:
                drawTitleBackground(g);
                drawClouds(g);
                drawItemsLayout(g);
                drawCenteredImage(g, GameImages.menuFrame);
                drawBottomBars(g);
                drawLogo(g);
                break;
            default:
        }
        // Submenus show the back label on the right, and nodes with children show the confirm
        // label on the left.
        if (buttonRegion.hasParent())
            drawBottomLabels(g, "", GameText.confirmItems[1]);
        if (buttonRegion.hasChildren())
            drawBottomLabels(g, GameText.confirmItems[0], "");
    } else if (screenMode == 1) {
        drawTitleBackground(g);
        drawCenteredImage(g, GameImages.selectButton);
        drawLogo(g);
        drawHeader(g);
        drawFooterFrame(g, textX, smallFontHeight);
        drawLevelPicture(g);
    } else if (screenMode == 2) {
        drawTitleBackground(g);
        drawSeparators(g);
        drawCenteredImage(g, GameImages.selectButton);
        drawLogo(g);
        drawLevelName(g);
        drawFooterFrame(g, textX, smallFontHeight);
        bigFont.drawText(g, GameText.mainMenuItems[13],
            160,
            GameImages.logoImage.getHeight() + GameImages.selectButton.getHeight() / 2 - 2, 3);
        drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
    } else if (screenMode == 3) {
        drawTitleBackground(g);
        drawCenteredImage(g, GameImages.selectButton);
        drawLogo(g);
        drawSettingValues(g);
        bigFont.drawText(g, GameText.mainMenuItems[14],
            160,
            GameImages.logoImage.getHeight() + GameImages.selectButton.getHeight() / 2 - 2, 3);
        drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
    } else if (screenMode == 4) {
        drawHelpScreen(g);
    } else if (screenMode == 5) {
        drawAboutScreen(g);
    } else if (screenMode == 8) {
        drawRanking(g);
    } else if (screenMode == 9) {
        drawNameEntry(g);
    }
}

/**
 * Places two small chain images 10 px below the logo, spaced by half the smallMap height on each
 * side of centre.
 */
private static void drawSeparators(Graphics g) {
    if (GameImages.smallChainImage != null) {
        g.drawImage(GameImages.smallChainImage, 160 - GameImages.smallMap.getHeight() / 2, GameImages.logoImage.getHeight() + 10, 20);
        g.drawImage(GameImages.smallChainImage, 160 + GameImages.smallMap.getHeight() / 2 - GameImages.smallChainImage.getWidth(), GameImages.logoImage.getHeight() + 10, 20);
    }
}

    /**
     * Draws the settings rows: arrow icons at x 178 and at rightIconX, with the value centred
     * between them. If "0" is 8 px wide, rightIconX is 198 and values are drawn at x 188. The
     * third row is drawn under the same condition that handleKeyPressed uses to allow focus row 3.
     */
    private void drawSettingValues(Graphics g) {
    if (GameImages.arrowLeftIcon == null)
        return;
    int rightIconX = 190 + GameCanvas.font.stringWidth("0");
    g.drawImage(GameImages.arrowLeftIcon, 178,        itemY[0], 6);
    g.drawImage(GameImages.arrowLeftIcon, 178,        itemY[1], 6);
    if (GameCanvas.gameMode != 3 && GameConstants.maxEnemyCount != 1)
        g.drawImage(GameImages.arrowLeftIcon, 178,    itemY[2], 6);
    g.drawImage(GameImages.arrowRightIcon, rightIconX, itemY[0], 6);
    g.drawImage(GameImages.arrowRightIcon, rightIconX, itemY[1], 6);
    if (GameCanvas.gameMode != 3 && GameConstants.maxEnemyCount != 1)
        g.drawImage(GameImages.arrowRightIcon, rightIconX, itemY[2], 6);

    if (focusColumn == 1) {
        colors[0] = 0xFF8421;
        colors[1] = 0x81061A;
    } else {
        colors[0] = 0xCBCBCB;
        colors[1] = 0;
    }
    GameCanvas.drawOutlinedText(g, (new StringBuffer()).append(GameText.statLabels[0]).append(" :").toString(), GameCanvas.font,
        colors[0], colors[1], 106, itemY[0] - 10, 0);
    GameCanvas.drawOutlinedText(g, (new StringBuffer()).append("").append(flagCountPick).toString(), GameCanvas.font,
        colors[0], colors[1], 178 + (rightIconX - 178) / 2, itemY[0] - 10, 0);

    if (focusColumn == 2) {
        colors[0] = 0xFF8421;
        colors[1] = 0x81061A;
    } else {
        colors[0] = 0xCBCBCB;
        colors[1] = 0;
    }
    GameCanvas.drawOutlinedText(g, (new StringBuffer()).append(GameText.statLabels[1]).append(" :").toString(), GameCanvas.font,
        colors[0], colors[1], 106, itemY[1] - 10, 0);
    GameCanvas.drawOutlinedText(g, (new StringBuffer()).append("").append(livesPick).toString(), GameCanvas.font,
        colors[0], colors[1], 178 + (rightIconX - 178) / 2, itemY[1] - 10, 0);

    if (GameCanvas.gameMode != 3 && GameConstants.maxEnemyCount != 1) {
        if (focusColumn == 3) {
            colors = (new int[] { 0xFF8421, 0x81061A });
        } else {
            colors = (new int[] { 0xCBCBCB, 0 });
        }
        GameCanvas.drawOutlinedText(g, (new StringBuffer()).append(GameText.statLabels[2]).append(" :").toString(), GameCanvas.font,
            colors[0], colors[1], 106, itemY[2] - 10, 0);
        GameCanvas.drawOutlinedText(g, (new StringBuffer()).append("").append(enemyCountPick).toString(), GameCanvas.font,
            colors[0], colors[1], 178 + (rightIconX - 178) / 2, itemY[2] - 10, 0);
    }
    // Leaves the normal colour pair behind for the next drawing code.
    colors = (new int[] { 0xCBCBCB, 0 });
}

    /**
     * Draws arrowLeft at x and a copy drawn with transform 2 at the same distance from the right
     * edge, so the frame is placed symmetrically about the centre.
     */
    private static void drawFooterFrame(Graphics g, int x, int y) {
    g.setClip(0, 0, 320, 240);
    g.drawImage(GameImages.arrowLeft, x, y, 20);
    SnowEffect.drawImageRegion(g, GameImages.arrowLeft, 0, 0, GameImages.arrowLeft.getWidth(),
        GameImages.arrowLeft.getHeight(), 2,
        320 - x - GameImages.arrowLeft.getWidth(), y, 20);
}

    /**
     * smallMap holds levelCount/3 stage frames, and levels come three per stage. Frames are counted
     * from the right. With levelCount 9 and levelPick 4: stage (4-1)/3 = 1, frame 3-1-1 = 1, and the
     * sub-level shown is 1 + (4-1)%3 = 1. A name wider than the frame minus 3 px scrolls instead
     * of being centred.
     */
    private void drawLevelName(Graphics g) {
    int step = GameConstants.levelCount / 3;
    int textW;
    // With three or fewer levels there is only one stage, so the first frame and the first stage
    // name are used.
    if (GameConstants.levelCount <= 3) {
        SnowEffect.drawImageRegion(g, GameImages.smallMap, 0, 0,
            GameImages.smallMap.getWidth() / step, GameImages.smallMap.getHeight(),
            0, iconX, iconY + 1, 20);
        textW = smallFont.measure(GameText.stageNames[0].toCharArray());
    } else {
        SnowEffect.drawImageRegion(g, GameImages.smallMap,
            (step - 1 - (levelPick - 1) / 3) * GameImages.smallMap.getWidth() / step, 0,
            GameImages.smallMap.getWidth() / step, GameImages.smallMap.getHeight(), 0,
            iconX, iconY + 1, 20);
        textW = smallFont.measure(GameText.stageNames[(levelPick - 1) / 3].toCharArray());
    }
    // Text width allowed in one frame, less 3 px. With a 360 px map and 9 levels this is 120 - 3 =
    // 117.
    int frameW = GameImages.smallMap.getWidth() / (GameConstants.levelCount / 3) - 3;
    if (textW > frameW) {
        String levelName;
        if (GameConstants.levelCount <= 3) {
            levelName = GameText.stageNames[0];
        } else {
            levelName = GameText.stageNames[(levelPick - 1) / 3];
        }
        smallFont.drawScrollingText(0, g, levelName, 160 - frameW / 2, smallFontHeight + smallFont.lineHeight, frameW - 9, 17);
        // The sub-level number sits near the right edge of the frame, 15 px in from it.
        bigFont.drawText(g, (new StringBuffer()).append(" ").append(1 + (levelPick - 1) % 3).toString(), iconX + GameImages.smallMap.getWidth() / (GameConstants.levelCount / 3) - 15, iconY + 5, 20);
    } else if (GameConstants.levelCount <= 3) {
        smallFont.drawText(g, GameText.stageNames[0], 160, smallFontHeight + GameImages.arrowLeft.getHeight() / 2, 3);
        bigFont.drawText(g, (new StringBuffer()).append(" ").append(1 + (levelPick - 1) % 3).toString(), iconX + GameImages.smallMap.getWidth() / (GameConstants.levelCount / 3) - 15, iconY + 5, 20);
    } else {
        smallFont.drawText(g, GameText.stageNames[(levelPick - 1) / 3], 160, smallFontHeight + GameImages.arrowLeft.getHeight() / 2, 3);
        bigFont.drawText(g, (new StringBuffer()).append(" ").append(1 + (levelPick - 1) % 3).toString(), iconX + GameImages.smallMap.getWidth() / (GameConstants.levelCount / 3) - 15, iconY + 5, 20);
    }
}

    /**
     * heroPick is a 1-based index into bodyImages and heroNames. Above unlockedHeroes the pick is
     * locked: it shows the lock image and no confirm label. This matches handleKeyPressed, which
     * advances only when heroPick <= unlockedHeroes.
     */
    private void drawLevelPicture(Graphics g) {
    // The lock image is centred at the top-left anchor, while unlocked heroes are drawn with a
    // top-centre anchor at x 160.
    int imgX = (320 - GameImages.lockImage.getWidth()) / 2;
    int imgY = GameImages.logoImage.getHeight() + GameImages.selectButton.getHeight() + 3;
    if (heroPick > GameConstants.unlockedHeroes) {
        g.drawImage(GameImages.lockImage, imgX, imgY, 20);
        drawBottomLabels(g, null, GameText.confirmItems[1]);
    } else {
        g.drawImage(GameImages.bodyImages[heroPick - 1], 160, imgY, 17);
        drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
    }
    smallFont.drawText(g, GameText.heroNames[heroPick - 1],
        160, smallFontHeight + GameImages.arrowLeft.getHeight() / 2, 3);
}

    /**
     * Draws the hero picker's title centred in the select button area.
     */
    private void drawHeader(Graphics g) {
    bigFont.drawText(g, GameText.mainMenuItems[12],
        160,
        GameImages.logoImage.getHeight() + GameImages.selectButton.getHeight() / 2 - 2, 3);
}

    /**
     * Draws the up arrow just below the logo and the down arrow near the bottom bar. With a 57 px
     * bottom button its y is 240 - 37 + 4 = 207.
     */
    private static void drawBottomBars(Graphics g) {
    if (GameImages.upArrow != null) {
        g.drawImage(GameImages.upArrow, (320 - GameImages.upArrow.getWidth()) / 2,
            GameImages.logoImage.getHeight(), 20);
    }
    if (GameImages.downArrow != null)
        g.drawImage(GameImages.downArrow, (320 - GameImages.downArrow.getWidth()) / 2,
            240 - (GameImages.bottomButton.getHeight() * 37) / 57 + 4, 20);
}

    /**
     * Draws img with its right edge at x 160 and a transform 2 copy starting at 160, so the pair
     * is 2 * width wide and centred.
     */
    private static void drawCenteredImage(Graphics g, Image img) {
    if (img != null) {
        g.drawImage(img, 160 - img.getWidth(), GameImages.logoImage.getHeight(), 20);
        SnowEffect.drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 2, 160,
            GameImages.logoImage.getHeight(), 20);
    }
}

    /**
     * Loads the logo if it is missing. Each title player moves one frame per paint, so its speed
     * follows the paint rate.
     */
    private void drawLogo(Graphics g) {
        if (GameImages.logoImage == null) {
            GameImages.logoImage = GameImages.loadImage("res/ui/logo");
        }
        if (GameImages.logoImage != null) {
            g.drawImage(GameImages.logoImage, 163, 0, 17);
        }

        if (titleSprite != null) {
            titleSprite.advanceLooping();
            titleSprite.draw(g, 0, 0);
        }
        if (titleSprite2 != null) {
            titleSprite2.advanceLooping();
            titleSprite2.draw(g, 0, 0);
        }
    }

    /**
     * Picks cloud positions at random once. x keeps a margin of a third of the bgImage width from
     * each side. Light clouds go in the lower band and dark clouds just below the logo.
     */
    private void drawClouds(Graphics g) {
        if (firstLayout) {
            for (int i = 0; i < visibleCount; i++) {
                cloudX[i] = GameConstants.randomRange(GameImages.bgImage.getWidth() / 3, 320 - GameImages.bulletLightImage.getWidth() - GameImages.bgImage.getWidth() / 3);
                cloudX2[i] = GameConstants.randomRange(GameImages.bgImage.getWidth() / 3, 320 - GameImages.bulletLightImage.getWidth() - GameImages.bgImage.getWidth() / 3);
                cloudY[i] = GameConstants.randomRange(GameImages.logoImage.getHeight() + GameImages.bgImage.getHeight() / 2 - 20, 240 - GameImages.bottomButton.getHeight());
                cloudY2[i] = GameConstants.randomRange(GameImages.logoImage.getHeight() + 5, GameImages.logoImage.getHeight() + GameImages.bgImage.getHeight() / 2 - 20);
            }

            firstLayout = false;
        }
        for (int i = 0; i < visibleCount; i++) {
            g.drawImage(GameImages.bulletLightImage, cloudX[i], cloudY[i], 20);
            g.drawImage(GameImages.bulletDarkImage, cloudX2[i], cloudY2[i], 20);
        }

    }

    /**
     * Draws the label for screen row col. When there are more than three labels and music is
     * enabled, index 3 is the key 5 row in both music variants, so its text is refreshed with the
     * current musicLabel. Labels wider than 141 px scroll inside a 92 px box; others are centred
     * on the row.
     */
    private void drawItem(Graphics g, TextRenderer font, int col) {
        String[] items = new String[itemLabels.length];
        for (int i = 0; i < itemLabels.length; i++) {
            items[i] = itemLabels[i];
        }
        if (items.length > 3 && GameCanvas.musicEnabled) {
            items[3] = (new StringBuffer()).append(GameText.mainMenuItems[5]).append(": ").append(musicLabel).toString();
        }
        if (font.measure(items[itemOrder[col]].toCharArray()) > 141) {
            font.drawScrollingText(0, g, items[itemOrder[col]], 86 + itemSprites[col].getX(), itemY[col] + itemSprites[col].getY() - -4, 92, 17);
        } else {
            font.drawText(g, items[itemOrder[col]], 160 + itemSprites[col].getX(), itemY[col] + itemSprites[col].getY() - -4, 3);
        }
    }

    /**
     * Picks bigFont for the highlighted row. With exactly three children the highlight follows the
     * selection. Otherwise it sits on row 2 while scrolling down, on row 0 while scrolling up, and
     * on the middle row at rest. Labels follow the entry stagger: row 0 always, row 1 once
     * item0Done is set, row 2 once item1Done is set.
     */
    private void drawItems(Graphics g) {

        if (smallFont != null) {
            TextRenderer font = null;
            for (int col = 0; col < itemCount; col++) {
                if (buttonRegion.childCount() == 3) {
                    font = col == buttonRegion.selected ? bigFont : smallFont;
                    if (col == buttonRegion.selected) {
                        colors[0] = 0xFF8421;
                        colors[1] = 0x81061A;
                    } else {
                        colors[0] = 0xCBCBCB;
                        colors[1] = 0;
                    }
                } else {
                    if (scrollingDown) {
                        font = col == 2 ? bigFont : smallFont;
                        if (col == 2) {
                            colors[0] = 0xFF8421;
                            colors[1] = 0x81061A;
                        } else {
                            colors[0] = 0xCBCBCB;
                            colors[1] = 0;
                        }
                    } else {
                        if (scrollingUp) {
                            font = col == 0 ? bigFont : smallFont;
                            if (col == 0) {
                                colors[0] = 0xFF8421;
                                colors[1] = 0x81061A;
                            } else {
                                colors[0] = 0xCBCBCB;
                                colors[1] = 0;
                            }
                        } else {

                            font = col == 1 ? bigFont : smallFont;
                            if (col == 1) {
                                colors[0] = 0xFF8421;
                                colors[1] = 0x81061A;
                            } else {
                                if (buttonRegion.getChild(itemOrder[col]).key == 8) {
                                    colors[0] = 0xff;
                                    colors[1] = 0xffffff;
                                } else {
                                    colors[0] = 0xCBCBCB;
                                    colors[1] = 0;
                                }
                            }

                        }
                    }

                }
                if (col == 1 && item0Done) {
                    drawItem(g, font, col);
                } else if (col == 2 && item1Done) {
                    drawItem(g, font, col);
                }

                else if (col == 0) {
                    drawItem(g, font, col);
                }
            }

        }
        g.setClip(0, 0, 320, 240);
    }
 /**
  * Runs the two-row entry: row 1 animates only after row 0 reaches its last frame, and the rows
  * count as settled once row 1 does. The selected row gets the animated arrow on both sides; the
  * other row gets the flower image.
  */
 private void drawPairItems(Graphics g) {
    g.setClip(0, 0, 320, 240);
    if (itemSprites != null) {
        if (itemSprites[1].isLastFrame())
            itemsSettled = true;
        if (itemSprites[0].isLastFrame()) {
            if (!itemSprites[1].isLastFrame())
                itemSprites[1].advanceLooping();
            itemSprites[1].draw(g, 0, 0);
        }
        if (!itemSprites[0].isLastFrame())
            itemSprites[0].advanceLooping();
        itemSprites[0].draw(g, 0, 0);
    }
    g.setClip(0, 0, 320, 240);
    // Key 1 is level select, so its two labels come from mainMenuItems 9 and 11. Any other two-row
    // node shows 15 and 16.
    if (buttonRegion.key == 1) {
        drawDualLabels(g, GameText.mainMenuItems[9], GameText.mainMenuItems[11]);
    } else {
        drawDualLabels(g, GameText.mainMenuItems[15], GameText.mainMenuItems[16]);
    }
    if (itemSprites[0].isLastFrame()) {
        if (buttonRegion.selected == 0) {
            arrowSprite.advanceLooping();
            arrowSprite.offsetY = itemY[0];
            arrowSprite.offsetX = arrowLeftX;
            arrowSprite.draw(g, 0, 0);
            arrowSprite.offsetX = arrowRightX;
            arrowSprite.draw(g, 0, 0);
        } else {
            g.drawImage(GameImages.flowerImage, arrowLeftX,  itemY[0], 3);
            g.drawImage(GameImages.flowerImage, arrowRightX, itemY[0], 3);
        }
    }
    if (itemSprites[1].isLastFrame()) {
        if (buttonRegion.selected == 1) {
            arrowSprite.advanceLooping();
            arrowSprite.offsetY = itemY[1];
            arrowSprite.offsetX = arrowLeftX;
            arrowSprite.draw(g, 0, 0);
            arrowSprite.offsetX = arrowRightX;
            arrowSprite.draw(g, 0, 0);
        } else {
            g.drawImage(GameImages.flowerImage, arrowLeftX,  itemY[1], 3);
            g.drawImage(GameImages.flowerImage, arrowRightX, itemY[1], 3);
        }
    }
}

    /**
     * Labels wider than 106 px scroll inside a 99 px box at x 107; others are centred on the row's
     * sprite. The second label waits until row 0 has finished entering.
     */
    private void drawDualLabels(Graphics g, String label0, String label1) {
    if (label0 != null) {
        TextRenderer font = buttonRegion.selected == 0 ? bigFont : smallFont;
        if (font.measure(label0.toCharArray()) > 106) {
            font.drawScrollingText(0, g, label0, 107, itemY[0] + itemSprites[0].getY(),
                99, 17);
        } else {
            if (buttonRegion.selected == 0) {
                colors[0] = 0xFF8421;
                colors[1] = 0x81061A;
            } else {
                colors[0] = 0xCBCBCB;
                colors[1] = 0;
            }
            font.drawText(g, label0, itemSprites[0].getX() + 160,
                itemY[0] + itemSprites[0].getY() + 4, 3);
        }
    }
    if (itemSprites[0].isLastFrame() && label1 != null) {
        TextRenderer font = buttonRegion.selected == 1 ? bigFont : smallFont;
        if (smallFont.measure(label1.toCharArray()) > 106) {
            font.drawScrollingText(0, g, label1, 107, itemY[1] + itemSprites[1].getY(),
                99, 17);
        } else {
            if (buttonRegion.selected == 1) {
                colors[0] = 0xFF8421;
                colors[1] = 0x81061A;
            } else {
                colors[0] = 0xCBCBCB;
                colors[1] = 0;
            }
            font.drawText(g, label1, itemSprites[1].getX() + 160,
                itemY[1] + itemSprites[1].getY() + 4, 3);
        }
    }
    g.setClip(0, 0, 320, 240);
}

/**
 * Staggered entry for three rows. A row advances one frame per paint until its last frame, which
 * marks it done and releases the next row. Finished rows are pinned to frame count - 2, the
 * resting look; count - 1 is used for the highlighted row. The menu counts as settled once row 2
 * is done.
 */
private void drawThreeItems(Graphics g) {
    if (!itemSprites[2].isLastFrame() && item1Done) {
        itemSprites[2].advanceLooping();
        itemSprites[2].draw(g, 0, 0);
    } else if (itemSprites[2].getFrame() >= itemSprites[2].getFrameCount() - 2) {
        item2Done = true;
    }
    if (!itemSprites[1].isLastFrame() && item0Done) {
        itemSprites[1].advanceLooping();
        itemSprites[1].draw(g, 0, 0);
    } else if (itemSprites[1].getFrame() >= itemSprites[1].getFrameCount() - 2) {
        item1Done = true;
    }
    if (!itemSprites[0].isLastFrame()) {
        itemSprites[0].advanceLooping();
        itemSprites[0].draw(g, 0, 0);
    } else if (itemSprites[0].getFrame() >= itemSprites[0].getFrameCount() - 2) {
        item0Done = true;
    }
    if (item2Done) {
        itemSprites[2].frameIndex = itemSprites[2].getFrameCount() - 2;
        itemSprites[2].draw(g, 0, 0);
        itemsSettled = true;
    }
    if (item1Done) {
        itemSprites[1].frameIndex = itemSprites[1].getFrameCount() - 2;
        itemSprites[1].draw(g, 0, 0);
    }
    if (item0Done) {
        itemSprites[0].frameIndex = itemSprites[0].getFrameCount() - 2;
        itemSprites[0].draw(g, 0, 0);
    }
}

/**
 * Menus with three or more children use the scrolling three-row layout, and smaller menus use the
 * two-row layout.
 */
private void drawItemsLayout(Graphics g) {
    if (buttonRegion.childCount() >= 3) {
        drawScrollingItems(g);
    } else {
        drawPairItems(g);
    }
}

/**
 * After entry, a menu with more than three children always highlights the middle row (frame count
 * - 1, with arrows) and rests the other two. Exactly three children highlight the selected row.
 * The entering row is drawn before the rows when scrolling down and after them when scrolling up.
 */
private void drawScrollingItems(Graphics g) {
    if (!itemsSettled) {
        drawThreeItems(g);
    } else {
        if (scrollingDown) {
            transSprite.draw(g, 0, 0);
        }
        if (buttonRegion.childCount() > 3) {
            itemSprites[2].frameIndex = itemSprites[2].getFrameCount() - 2;
            itemSprites[2].draw(g, 0, 0);
            itemSprites[1].frameIndex = itemSprites[1].getFrameCount() - 1;
            itemSprites[1].draw(g, 0, 0);
            arrowSprite.advanceLooping();
            arrowSprite.offsetY = itemSprites[1].offsetY;
            arrowSprite.offsetX = arrowLeftX;
            arrowSprite.draw(g, 0, 0);
            arrowSprite.offsetX = arrowRightX;
            arrowSprite.draw(g, 0, 0);
            itemSprites[0].frameIndex = itemSprites[0].getFrameCount() - 2;
            itemSprites[0].draw(g, 0, 0);
        } else if (buttonRegion.childCount() == 3) {
            for (int i = 2; i >= 0; i--) {
                if (i == buttonRegion.selected) {
                    itemSprites[i].frameIndex = itemSprites[i].getFrameCount() - 1;
                    itemSprites[i].draw(g, 0, 0);
                    arrowSprite.advanceLooping();
                    arrowSprite.offsetY = itemSprites[i].offsetY;
                    arrowSprite.offsetX = arrowLeftX;
                    arrowSprite.draw(g, 0, 0);
                    arrowSprite.offsetX = arrowRightX;
                    arrowSprite.draw(g, 0, 0);
                } else {
                    itemSprites[i].frameIndex = itemSprites[i].getFrameCount() - 2;
                    itemSprites[i].draw(g, 0, 0);
                }
            }
        }
        if (scrollingUp) {
            transSprite.draw(g, 0, 0);
        }
    }
    drawItems(g);
}

    /**
     * Draws the soft-key labels. The left one is anchored bottom-left at (0, 238) and the right
     * one bottom-right at (320, 238). A null label is skipped.
     */
    public static void drawBottomLabels(Graphics g, String label0, String label1) {
        TextRenderer font = GameCanvas.textRenderer;
        if (label0 != null) {
            GameCanvas.drawOutlinedText(g, label0, font.font, 0xCBCBCB, 0, 0, 238, 36);
        }
        if (label1 != null) {
            GameCanvas.drawOutlinedText(g, label1, font.font, 0xCBCBCB, 0, 320, 238, 40);
        }
    }

    /**
     * Same as drawBottomLabels but inset 5 px from each side and 2 px higher.
     */
    public static void drawBottomLabelsAlt(Graphics g, String label0, String label1) {
        TextRenderer font = GameCanvas.textRenderer;
        if (label0 != null) {
            GameCanvas.drawOutlinedText(g, label0, font.font, 0xCBCBCB, 0, 5, 236, 36);
        }
        if (label1 != null) {
            GameCanvas.drawOutlinedText(g, label1, font.font, 0xCBCBCB, 0, 315, 236, 40);
        }
    }

    /**
     * Completes an upward scroll. Rows shift down one slot, the entering sprite becomes the top
     * row, y positions go back to rest, and every itemOrder entry drops by one, wrapping below
     * zero to the last child. With 8 children, 0,1,2 becomes 7,0,1.
     */
    private void rotateUpItems() {
        itemSprites[2] = null;
        itemSprites[2] = itemSprites[1];
        itemSprites[1] = itemSprites[0];
        itemSprites[0] = transSprite;
        transSprite = null;
        layoutItems(itemCount);
        scrollingUp = false;
        for (int i = 0; i < itemCount; i++) {
            itemOrder[i]--;
            if (itemOrder[i] < 0) {
                itemOrder[i] = buttonRegion.childCount() - 1;
            } else if (itemOrder[i] > buttonRegion.childCount()) {
                itemOrder[i] = 0;
            }
        }

    }

    /**
     * Completes a downward scroll, the mirror of rotateUpItems. Every itemOrder entry rises by one
     * and wraps past the last child to 0. With 8 children, 6,7,0 becomes 7,0,1.
     */
    private void rotateDownItems() {
        itemSprites[0] = null;
        itemSprites[0] = itemSprites[1];
        itemSprites[1] = itemSprites[2];
        itemSprites[2] = transSprite;
        transSprite = null;
        layoutItems(itemCount);
        scrollingDown = false;
        for (int i = 0; i < itemCount; i++) {
            itemOrder[i]++;
            if (itemOrder[i] < 0) {
                itemOrder[i] = buttonRegion.childCount() - 1;
            } else if (itemOrder[i] > buttonRegion.childCount() - 1) {
                itemOrder[i] = 0;
            }
        }
    }

    /**
     * Advances a running scroll by 10 px per call. Going down it ends once the middle row reaches
     * the old top row's y. With rest positions 80, 103 and 126, the middle row goes 93, 83, 73, so
     * the third call rotates. Going up it ends when the middle row reaches the old bottom y, also
     * after three steps. Menus with fewer than three rows never scroll.
     */
    public final void scrollItems() {
        if (itemCount < 3) {
            return;
        }
        if (scrollingDown) {
            for (int i = 0; i < itemCount; i++) {
                itemY[i] -= 10;
            }
            transitionY -= 10;
            if (itemY[1] <= scrollLimits[0]) {
                rotateDownItems();
            }
            // Row players are moved to the updated y after each step, or to the rest positions
            // after a rotate.
            for (int i = 0; i < itemCount; i++) {
                if (itemCount > itemSprites.length) {
                    continue;
                }
                itemSprites[i].offsetX = 160;
                itemSprites[i].offsetY = itemY[i];
                itemSprites[i].setSequence(GameConstants.menuRowSequence);
            }
            if (transSprite != null) {
                transSprite.offsetY = transitionY;
            }
        }
        if (scrollingUp) {
            for (int i = 0; i < itemCount; i++) {
                itemY[i] += 10;
            }
            transitionY += 10;
            if (itemY[1] >= scrollLimits[2]) {
                rotateUpItems();
            }
            for (int i = 0; i < itemCount; i++) {
                itemSprites[i].setSequence(GameConstants.menuRowSequence);
                itemSprites[i].offsetX = 160;
                itemSprites[i].offsetY = itemY[i];
            }

            if (transSprite != null) {
                transSprite.offsetY = transitionY;
            }
        }
    }

    /**
     * The entering row starts on the resting frame count - 2 at x 160 and transitionY.
     */
    private void createTransitionSprite() {
        transSprite = new SpritePlayer(buttonSprite);
        transSprite.setSequence(GameConstants.menuRowSequence);
        transSprite.frameIndex = transSprite.getFrameCount() - 2;
        transSprite.offsetX = 160;
        transSprite.offsetY = transitionY;
    }

    /**
     * Presses are dropped while rows are entering or scrolling, except on page 7. handleCheatInput
     * runs first, and if it leaves gameState at anything but 6 the press is dropped. Bits
     * 0x40000/0x10000 advance and 0x20000 steps back. Bit 2 selects next and bit 1 previous; bits
     * 4 and 8 lower and raise values.
     */
    public final void handleKeyPressed() {
        if (screenMode != 7 && (!itemsSettled || scrollingDown || scrollingUp)) {
            return;
        }
        // Runs before any page handling, so a press that handleCheatInput consumes by changing
        // gameState never reaches the menus.
        GameCanvas.handleCheatInput();
        if (GameConstants.gameState != 6) {
            return;
        }
        // Name entry has its own key handling and ignores the branches below.
        if (screenMode == 9) {
            handleNameInput();
            return;
        }
        if (CheatProbe.isPressed(0x40000) || CheatProbe.isPressed(0x10000)) {
            switch (screenMode) {
                case 0: // '\0'
                    // The selected child's key decides what happens. Keys 1 and 2 descend into
                    // their submenu. Keys 4 and 6 open help and about with the text scrolled to
                    // the top.
                    switch ((byte) buttonRegion.getSelected().key) {
                        case 0: // '\0'
                            GameCanvas.gameMode = 0;
                            setScreen((byte) 1);
                            GameConstants.versusMode = false;
                            break;
                        case 1: // '\001'
                            buttonRegion = buttonRegion.getSelected();
                            enterMenu();
                            GameConstants.versusMode = false;
                            break;
                        case 2: // '\002'
                            buttonRegion = buttonRegion.getSelected();
                            enterMenu();
                            GameConstants.versusMode = false;
                            break;
                        case 4: // '\004'
                            setScreen((byte) 4);
                            // levelLimit 0 is the top of the text. scoreUnlocked hides the up
                            // arrow and resultLocked false shows the down arrow.
                            GameCanvas.levelLimit = 0;
                            GameCanvas.resultLocked = false;
                            GameCanvas.scoreUnlocked = true;
                            break;
                        case 5: // '\005'
                            // Toggles sound and its label. The splash track is started or replayed
                            // only while no game has started.
                            if (!SoundPlayer.enabled) {
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                musicLabel = GameText.toggleItems[0];
                                if (!GameCanvas.gameStarted && GameCanvas.music != null) {
                                    GameCanvas.music.play(GameCanvas.trackSplash, -1);
                                }
                            } else {
                                musicLabel = GameText.toggleItems[1];
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                if (!GameCanvas.gameStarted) {
                                    GameCanvas.music.replay();
                                }
                            }
                            break;
                        case 6: // '\006'
                            setScreen((byte) 5);
                            GameCanvas.levelLimit = 0;
                            GameCanvas.resultLocked = false;
                            GameCanvas.scoreUnlocked = true;
                            break;
                        case 7: // '\007'
                            // Shows a confirmation with code 3, the same code the pause menu's key
                            // 5 passes.
                            GameCanvas.showMessage("\u4F60\u786E\u5B9A\u9000\u51FA\u6E38\u620F?", 3, (byte) 2);
                            break;
                        case 8: // '\b'
                            GameCanvas.showMessage("\u662F\u5426\u9000\u51FA\u6E38\u620F\uFF0C\u8BBF\u95EE\u66F4\u591A\u6E38\u620F\uFF1F", 3, (byte) 2);
                            exitPending = true;
                            return;
                        case 9: // '\t'
                            RecordSaver saver = new RecordSaver();
                            // When a save exists a confirmation is shown; otherwise the hero
                            // picker opens directly. totalScore is zeroed either way.
                            if (saver.loadProgress()) {
                                GameCanvas.showMessage("\u4F60\u8981\u5220\u9664\u6E38\u620F\u8BB0\u5F55\u4E48", 0, (byte) 2);
                            } else {
                                setScreen((byte) 1);
                            }

                            GameCanvas.totalScore = 0;

                            break;
                        case 10: // '\n'
                            // gameMode is still 1 here, set by enterLevelSelect. The game starts
                            // only if the saved progress loads again.
                            loadSaveSettings();
                            RecordSaver saver2 = new RecordSaver();
                            if (saver2.loadProgress()) {
                                MainMIDlet.instance.gamecanvas.setState((byte) 97);
                            }
                            break;

                        case 11: // '\013'
                            // Mode 2 overrides the hero pick with 1 and sets flagsToWin to 1 in
                            // loadSaveSettings.
                            GameCanvas.gameMode = 2;
                            loadSaveSettings();
                            MainMIDlet.instance.gamecanvas.setState((byte) 97);
                            break;

                        case 15: // '\017'
                            // Keys 15 and 16 choose player side 0 or 1 and then open the hero
                            // picker.
                            GameCanvas.setPlayerSide((byte) 0);
                            setScreen((byte) 1);
                            break;
                        case 16: // '\020'
                            GameCanvas.setPlayerSide((byte) 1);
                            setScreen((byte) 1);
                            break;

                        case 18: // '\022'
                            setScreen((byte) 8);
                            break;
                    }
                    break;

                // Advances only for an unlocked pick. gameMode 0 goes to page 2 and gameMode 1 to
                // page 9. gameMode 3 goes to page 2 at player side 0, otherwise to page 11.
                case 1: // '\001'
                    switch (GameCanvas.gameMode) {
                        case 0: // '\0'
                            if (heroPick <= GameConstants.unlockedHeroes) {
                               setScreen((byte)2);
                            }
                            break;

                        case 1: // '\001'
                            if (heroPick <= GameConstants.unlockedHeroes) {
                                setScreen((byte) 9);
                            }
                            break;

                        case 3: // '\003'
                            if (GameCanvas.getPlayerSide() == 0) {
                                if (heroPick <= GameConstants.unlockedHeroes) {
                                    setScreen((byte) 2);
                                }
                            } else {
                                if (heroPick <= GameConstants.unlockedHeroes) {
                                    setScreen((byte) 11);
                                }
                            }
                            break;
                    }
                    break;

                case 2: // '\002'
                    setScreen((byte) 3);
                    break;

                // Confirming settings in gameMode 3 goes to page 10; any other mode starts the
                // game.
                case 3: // '\003'
                    if (GameCanvas.gameMode == 3) {
                        setScreen((byte) 10);
                    } else {
                        loadSaveSettings();
                        MainMIDlet.instance.gamecanvas.setState((byte) 97);
                    }
                    break;
                case 7: // '\007'
                    break;
            }
            return;
        }
        // Back walks the page chain in reverse: settings to level picker to hero picker to the
        // menu tree. On page 0 it climbs one level, and does nothing at the root.
        if (CheatProbe.isPressed(0x20000)) {
            switch (screenMode) {
                case 0: // '\0'
                    if (buttonRegion.parent != null) {
                        buttonRegion = buttonRegion.parent;
                        enterMenu();
                    }
                    break;

                case 1: // '\001'
                    setScreen((byte) 0);
                    break;

                case 2: // '\002'
                    setScreen((byte) 1);
                    break;

                case 3: // '\003'
                    setScreen((byte) 2);
                    break;

                case 4: // '\004'
                case 5: // '\005'
                case 8: // '\b'
                    // The MessageBox line list is static, so it is emptied before going back to
                    // the menu.
                    MessageBox.lines.removeAllElements();
                    setScreen((byte) 0);
                    break;

                case 10: // '\n'
                    setScreen((byte) 3);
                    break;

                case 11: // '\013'
                    setScreen((byte) 1);
                    break;
            }
            return;
        }
        if (CheatProbe.isPressed(2)) {
            switch (screenMode) {
                case 0: // '\0'
                    // Starts a downward scroll. Rest positions are saved, and the entering row is
                    // placed one row spacing below the last row. With bottomY 40, a 100 px band
                    // and rows at 80, 103 and 126, transitionY is 40 + 109 = 149, that is 126 +
                    // 23.
                    if (buttonRegion.childCount() > 3) {

                        for (int i = 0; i < itemCount; i++) {
                            scrollLimits[i] = itemY[i];
                        }
                        transitionY = (itemY[0] - bottomY) + (GameImages.bgImage.getHeight() * 109) / 100;
                        createTransitionSprite();
                        System.out.println("=========");
                        scrollingDown = true;
                        buttonRegion.selectNext(true);
                        break;
                    }

                    // Menus with three or fewer rows only move the selection, without animation.
                    buttonRegion.selectNext(true);
                    return;

                case 3: // '\003'
                    focusColumn++;
                    if (GameCanvas.gameMode != 3 && GameConstants.maxEnemyCount != 1) {
                        // Focus wraps over rows 1..3, or over 1..2 when the third row is hidden.
                        focusColumn = focusColumn <= 3 ? focusColumn : 1;
                    } else {
                        focusColumn = focusColumn <= 2 ? focusColumn : 1;
                    }
                    return;

                case 4: // '\004'
                case 5: // '\005'
                    // Each press scrolls the text one line (font height + 3) down until levelLimit
                    // reaches -(minLevel - spriteSheetSize). There resultLocked is set and the
                    // down arrow disappears.
                    if (GameCanvas.levelLimit <= -(GameCanvas.minLevel - GameCanvas.spriteSheetSize)) {
                        GameCanvas.resultLocked = true;
                        break;
                    }
                    GameCanvas.resultLocked = false;
                    GameCanvas.scoreUnlocked = false;
                    GameCanvas.levelLimit -= GameCanvas.font.getHeight() + 3;
                    return;

                case 9: // '\t'
                case 11: // '\013'
                    break;
            }
            return;
        }
        if (CheatProbe.isPressed(1)) {
            switch (screenMode) {
                case 0: // '\0'
                    if (buttonRegion.childCount() > 3) {

                        for (int i = 0; i < itemCount; i++)
                            scrollLimits[i] = itemY[i];

                        // Upward counterpart: the entering row is one spacing above the top row.
                        // In the same example that is 40 + 17 = 57, that is 80 - 23.
                        transitionY = (itemY[0] - bottomY) + (GameImages.bgImage.getHeight() * 17) / 100;
                        createTransitionSprite();
                        scrollingUp = true;
                        buttonRegion.selectPrevious(true);
                        break;
                    }
                    buttonRegion.selectPrevious(true);
                    return;

                case 3: // '\003'
                    focusColumn--;
                    if (GameCanvas.gameMode != 3 && GameConstants.maxEnemyCount != 1) {
                        focusColumn = focusColumn >= 1 ? focusColumn : 3;
                    } else {
                        focusColumn = focusColumn >= 1 ? focusColumn : 2;
                    }
                    return;

                case 4: // '\004'
                case 5: // '\005'
                    // Scrolling back stops at 0, where scoreUnlocked hides the up arrow.
                    if (GameCanvas.levelLimit >= 0) {
                        GameCanvas.scoreUnlocked = true;
                        break;
                    }
                    GameCanvas.levelLimit += GameCanvas.font.getHeight() + 3;
                    GameCanvas.scoreUnlocked = false;
                    GameCanvas.resultLocked = false;
                    return;

                case 9: // '\t'
                case 11: // '\013'
                    break;
            }
            return;
        }
        if (CheatProbe.isPressed(4)) {
            switch (screenMode) {
                case 1: // '\001'
                    heroPick--;
                    // Wraps from 1 to characterCount. Locked heroes stay reachable and are only
                    // blocked on confirm.
                    heroPick = heroPick >= 1 ? heroPick : GameConstants.characterCount;
                    return;

                case 2: // '\002'
                    levelPick--;
                    // Wraps over the unlocked levels only.
                    levelPick = levelPick >= 1 ? levelPick : GameConstants.unlockedLevels;
                    return;

                case 3: // '\003'
                    switch (focusColumn) {
                        case 1:
                            flagCountPick--;
                            flagCountPick = flagCountPick >= 1 ? flagCountPick : (byte) 9;
                            return;

                        case 2:
                            livesPick--;
                            livesPick = livesPick >= 1 ? livesPick : (byte) 9;
                            return;

                        case 3:
                            // In gameMode 3 enemyCountPick is held at 1.
                            if (GameCanvas.gameMode == 3) {
                                enemyCountPick = 1;
                            } else {
                                enemyCountPick--;
                                enemyCountPick = enemyCountPick >= 1 ? enemyCountPick : GameConstants.maxEnemyCount;
                            }
                            return;
                    }
                    break;
            }
            return;
        }
        if (CheatProbe.isPressed(8)) {
            switch (screenMode) {
                case 1: // '\001'
                    heroPick++;
                    heroPick = heroPick <= GameConstants.characterCount ? heroPick : (byte) 1;
                    return;

                case 2: // '\002'
                    levelPick++;
                    // Upper wrap back to 1. The other picks below follow the same pattern with
                    // their own limits.
                    levelPick = levelPick <= GameConstants.unlockedLevels ? levelPick : (byte) 1;
                    return;

                case 3: // '\003'
                    switch (focusColumn) {
                        case 1:
                            flagCountPick++;
                            flagCountPick = flagCountPick <= 9 ? flagCountPick : (byte) 1;
                            return;

                        case 2:
                            livesPick++;
                            livesPick = livesPick <= 9 ? livesPick : (byte) 1;
                            return;

                        case 3:
                            if (GameCanvas.gameMode == 3) {
                                enemyCountPick = 1;
                            } else {
                                enemyCountPick++;
                                enemyCountPick = enemyCountPick <= GameConstants.maxEnemyCount ? enemyCountPick : (byte) 1;
                            }
                            return;
                    }
                    break;
            }
        }
    }

    /**
     * Handles keys on the pause list. Confirm accepts bit 512 as well as the usual bits. The keys
     * here are pauseMenu keys: 0 resume, 1 restart prompt, 2 sound toggle, 3 help, 4
     * return-to-menu prompt, 5 exit prompt. Back resumes play directly.
     */
    public final void handleStateKeys() {
        if (GameConstants.versusMode) {
            System.out.println((new StringBuffer()).append("Menu index =").append(buttonRegion.getSelected().key).toString());
            System.out.println((new StringBuffer()).append(" index =").append(cursorIndex).toString());
        }
        label0:
        switch (inputState) {
            case 0: // '\0'
                if (CheatProbe.isPressed(0x40000) || CheatProbe.isPressed(512) || CheatProbe.isPressed(0x10000)) {
                    switch ((byte) buttonRegion.getSelected().key) {
                        case 0: // '\0'
                            GameCanvas.startPlaying();
                            break label0;

                        case 1: // '\001'
                            GameCanvas.showMessage("\u4F60\u8981\u91CD\u65B0\u5F00\u59CB\u4E48\uFF1F", 6, (byte) 2);
                            break label0;

                        case 2: // '\002'
                            // When enabling sound, the music is replayed and the confirm track
                            // plays after a 100 ms pause.
                            if (!SoundPlayer.enabled) {
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                GameCanvas.music.replay();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException interruptedexception) {
                                }
                                GameCanvas.music.play(GameCanvas.trackConfirm, 1);
                            } else {
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                            }
                            break label0;

                        case 3: // '\003'
                            // Switches to the help page with its text scrolled to the top.
                            inputState = 1;
                            GameCanvas.resultLocked = false;
                            GameCanvas.scoreUnlocked = true;
                            GameCanvas.levelLimit = 0;
                            if (helpBox != null) {
                                break label0;
                            }
                            break;

                        case 4: // '\004'
                            GameCanvas.showMessage("\u4F60\u786E\u5B9A\u8FD4\u56DE\u4E3B\u83DC\u5355?", 5, (byte) 2);
                            break label0;

                        case 5: // '\005'
                            GameCanvas.showMessage("\u4F60\u786E\u5B9A\u9000\u51FA\u6E38\u620F?", 3, (byte) 2);
                            break;
                    }
                    break label0;
                }
                if (CheatProbe.isPressed(0x20000)) {
                    GameCanvas.startPlaying();
                    break;
                }
                if (CheatProbe.isPressed(1)) {
                    // Moves up only when not on the first row, then recomputes scrollOffset so the
                    // cursor stays among the visibleRows rows shown.
                    if (cursorIndex > 0) {
                        buttonRegion.selectPrevious(false);
                        cursorIndex--;
                    }
                    if (cursorIndex < visibleRows) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = (byte) ((cursorIndex - visibleRows) + 1);
                    }
                    break;
                }
                if (CheatProbe.isPressed(2)) {
                    if (cursorIndex < menuItems.length - 1) {
                        buttonRegion.selectNext(false);
                        cursorIndex++;
                    }
                    if (cursorIndex - visibleRows >= 0) {
                        scrollOffset = (byte) ((cursorIndex - visibleRows) + 1);
                    } else {
                        scrollOffset = 0;
                    }
                }
                break;

            case 1: // '\001'
                // Back from help clears the shared message lines and returns to the list.
                if (CheatProbe.isPressed(0x20000)) {
                    inputState = 0;
                    MessageBox.lines.removeAllElements();
                }
                break;
        }
    }

    /**
     * Covers the whole screen with one colour fill before the pause menu is drawn over it.
     */
    static void clearScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        GameCanvas.fillRectColor(g, 0xA8312D2D, 0, 0, 320, 240);
    }

    /**
     * Draws the pause list on visibleRows stacked button images. The list is built once: key 2
     * (sound) appears only when musicEnabled, and key 1 is dropped in gameMode 3. Every variant
     * has at least four keys, and scrollOffset never exceeds length - visibleRows, so each drawn
     * row falls inside menuItems.
     */
    private void drawMenuList(Graphics g) {
        int boxX = (320 - GameImages.buttonImage.getWidth()) / 2;
        int boxY = GameImages.logoImage.getHeight() - 3;
        // Rows overlap, spaced by the button height minus 17 px.
        int boxHeight = (GameImages.buttonImage.getHeight() - 2) - 20 + 5;

        for (int i = visibleRows; i > 0; i--) {
            g.drawImage(GameImages.buttonImage, boxX, boxY + (i - 1) * boxHeight + 1, 20);
        }

        if (pauseMenu == null) {
            pauseMenu = new MenuNode(null, -1);
            if (GameCanvas.musicEnabled && GameCanvas.gameMode != 3) {
                menuIds = (new int[]{0, 1, 2, 3, 4, 5});
            } else if (GameCanvas.musicEnabled && GameCanvas.gameMode == 3) {
                menuIds = (new int[]{0, 2, 3, 4, 5});
            } else if (!GameCanvas.musicEnabled && GameCanvas.gameMode != 3) {
                menuIds = (new int[]{0, 1, 3, 4, 5});
            } else {
                menuIds = (new int[]{0, 3, 4, 5});
            }

            pauseMenu.setChildren(menuIds);
            pauseMenu.select(0);
            buttonRegion = pauseMenu;
            menuItems = null;
            if (menuItems == null) {
                menuItems = new String[menuIds.length];
            }
        }
        if (menuIds != null && menuItems != null) {
            for (int i = 0; i < menuIds.length; i++) {
                // The sound row gets its on or off suffix, refreshed on every paint.
                if (buttonRegion.getChild(i).key == 2) {
                    if (SoundPlayer.enabled) {
                        menuItems[i] = (new StringBuffer()).append(GameText.pauseMenuItems[menuIds[i]]).append(": ").append(GameText.toggleItems[0]).toString();
                    } else {
                        menuItems[i] = (new StringBuffer()).append(GameText.pauseMenuItems[menuIds[i]]).append(": ").append(GameText.toggleItems[1]).toString();
                    }
                } else {
                    menuItems[i] = GameText.pauseMenuItems[menuIds[i]];
                }
            }

        }
        for (int i = 0; i < visibleRows; i++) {
            if (i + scrollOffset == cursorIndex) {

                colors[0] = 0xFF8421;
                colors[1] = 0x81061A;
            } else {
                colors[0] = 0xCBCBCB;
                colors[1] = 0;
            }
            GameCanvas.drawOutlinedText(g, menuItems[i + scrollOffset], GameCanvas.font, colors[0], colors[1], (320 - GameCanvas.measureText(menuItems[i + scrollOffset])) >> 1, boxY + boxHeight * i + GameImages.buttonImage.getHeight() - GameCanvas.font.getHeight() - 4, 0);

        }

        // The up arrow shows unless the first row has focus, and the down arrow unless the last
        // row does.
        if (cursorIndex != 0) {
            g.drawImage(GameImages.upArrow, (320 - GameImages.upArrow.getWidth()) >> 1, boxY + 5, 20);
        }
        if (cursorIndex != menuItems.length - 1) {
            g.drawImage(GameImages.downArrow, (320 - GameImages.upArrow.getWidth()) >> 1, 240 - GameImages.downArrow.getHeight() - GameImages.bottomButton.getHeight() / 2 + 3, 20);
        }
        drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
    }

    /**
     * Each entry to page 9 resets all three slots to the first name and the cursor to slot 0.
     */
    private void initNameEntry() {
        inputIndices = new int[3];
        inputIndices[0] = 0;
        inputIndices[1] = 0;
        inputIndices[2] = 0;
        inputChars = new String[3];
        nameCursor = 0;
    }

    /**
     * Draws three slots spaced by "W" width + 15. With a 10 px "W" the slots sit at x 145, 170 and
     * 195. The edited slot uses bigFont, with one cursor image below it and another above it.
     */
    private void drawNameEntry(Graphics g) {
        drawTitleBackground(g);
        drawLogo(g);
        int startX = (160 - smallFont.measure("W".toCharArray()) / 2) - smallFont.measure("W".toCharArray());
        int spacing = smallFont.measure("W".toCharArray()) + 15;
        // The cursor below the slot uses the splash's image slot, freed when the splash was left.
        if (GameImages.cursorImage == null) {
            GameImages.cursorImage = GameImages.loadImage("res/ui/cursor_down");
        }
        for (int i = 0; i < 3; i++) {
            inputChars[i] = RankingTable.names[inputIndices[i]];
            if (i == nameCursor) {
                bigFont.drawText(g, inputChars[i], startX + i * spacing, 161, 3);
                g.setClip(0, 0, 320, 240);
                g.drawImage(GameImages.cursorImage, startX + nameCursor * spacing, 161 + smallFont.lineHeight + 5, 3);
                g.drawImage(GameImages.cursorUpImage, startX + nameCursor * spacing, 161 - (smallFont.lineHeight + 5), 3);
            } else {
                smallFont.drawText(g, inputChars[i], startX + i * spacing, 161, 3);
            }

        }

        // Prompt centred horizontally, 10 px below the logo.
        smallFont.drawText(g, "\u8F93\u5165\u59D3\u540D", (320 - GameCanvas.measureText("\u8F93\u5165\u59D3\u540D")) / 2, GameImages.logoImage.getHeight() + 10, 20);
        g.setClip(0, 0, 320, 240);

        drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
    }

    /**
     * Confirm starts the game with the current picks, and back returns to the menu root. Left and
     * right move between slots, clamped to 0..2. Up steps the slot's name index forward and down
     * steps it back, both wrapping over RankingTable.names.
     */
    private void handleNameInput() {
        if (CheatProbe.isPressed(0x40000) || CheatProbe.isPressed(512) || CheatProbe.isPressed(0x10000)) {
            loadSaveSettings();
            MainMIDlet.instance.gamecanvas.setState((byte) 97);
            return;
        }
        if (CheatProbe.isPressed(0x20000)) {
            setScreen((byte) 0);
            return;
        }
        if (CheatProbe.isPressed(4)) {
            if (nameCursor > 0) {
                nameCursor--;
            }
        } else if (CheatProbe.isPressed(8)) {
            if (nameCursor < 2) {
                nameCursor++;
            }
        } else if (CheatProbe.isPressed(1)) {
            inputIndices[nameCursor]++;
            inputIndices[nameCursor] = inputIndices[nameCursor] > RankingTable.names.length - 1 ? 0 : inputIndices[nameCursor];
        } else if (CheatProbe.isPressed(2)) {
            inputIndices[nameCursor]--;
            inputIndices[nameCursor] = inputIndices[nameCursor] >= 0 ? inputIndices[nameCursor] : (byte) (RankingTable.names.length - 1);

        }
    }

    /**
     * Loads stored scores through RecordSaver, then calls RankingTable.reset before drawRanking
     * reads the table.
     */
    private static void saveAndReset() {
        RecordSaver saver = new RecordSaver();
        saver.loadScores();
        RankingTable.reset();
    }

    /**
     * Draws one row per entry: rank number at x 45 and the two columns at x 145 and 260, each row
     * a line height + 5 px apart.
     */
    private void drawRanking(Graphics g) {
        if (ranking == null) {
            return;
        }
        drawBackground(g);
        bigFont.drawText(g, GameText.mainMenuItems[18], 160, GameImages.selectButton.getHeight() / 2, 3);
        int rowHeight = smallFont.lineHeight + 5;
        int startY = GameImages.selectButton.getHeight() + 5;
        for (int i = 0; i < RankingTable.count; i++) {
            smallFont.drawText(g, (new StringBuffer()).append(i + 1).append(".").toString(), 45, startY + i * rowHeight, 20);
            smallFont.drawText(g, RankingTable.rows[i][0], 145, startY + i * rowHeight, 18);
            smallFont.drawText(g, RankingTable.rows[i][1], 260, startY + i * rowHeight, 18);
        }
        g.setClip(0, 0, 320, 240);
        drawBottomLabels(g, null, GameText.confirmItems[1]);
    }

    /**
     * Loads the images the pause menu needs if they are missing. While the help page is open, the
     * scroll keys are checked on every paint, so the text keeps scrolling while a key is held.
     */
    public final void paintPauseMenu(Graphics g) {
        if (GameImages.bottomButton == null) {
            GameImages.bottomButton = GameImages.loadImage("res/ui/bottom_bt2");
        }
        if (GameImages.logoImage == null) {
            GameImages.logoImage = GameImages.loadImage("res/ui/logo");
        }
        clearScreen(g);
        switch (inputState) {
            case 0: // '\0'
                drawMenuList(g);
                drawBottomBar(g);
                drawBottomLabels(g, GameText.confirmItems[0], GameText.confirmItems[1]);
                drawLogo(g);
                break;
            case 1: // '\001'
                drawHelpScreen(g);
                // help text scrolls while the key is held
                if (CheatProbe.isPressed(1)) {
                    if (GameCanvas.levelLimit >= 0) {
                        GameCanvas.scoreUnlocked = true;
                        return;
                    }
                    GameCanvas.resultLocked = false;
                    GameCanvas.scoreUnlocked = false;
                    GameCanvas.levelLimit += GameCanvas.font.getHeight() + 3;
                }
                if (CheatProbe.isPressed(2)) {
                    if (GameCanvas.levelLimit <= -(GameCanvas.minLevel - GameCanvas.spriteSheetSize)) {
                        GameCanvas.resultLocked = true;
                        return;
                    }
                    GameCanvas.scoreUnlocked = false;
                    GameCanvas.resultLocked = false;
                    GameCanvas.levelLimit -= GameCanvas.font.getHeight() + 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tiles titleTile across the top after the left corner, 320 / tile width times. The corners
     * are drawn at each side, with a transform 2 copy on the right, and the select button is
     * centred.
     */
    public static void drawBackground(Graphics g) {
        if (GameImages.titleTile != null) {
            for (int i = 0; i < 320 / GameImages.titleTile.getWidth(); i++) {
                g.drawImage(GameImages.titleTile, GameImages.titleCorner.getWidth() + i * GameImages.titleTile.getWidth(), 0, 20);
            }
        }
        g.drawImage(GameImages.titleCorner, 0, 0, 20);
        SnowEffect.drawImageRegion(g, GameImages.titleCorner, 0, 0, GameImages.titleCorner.getWidth(), GameImages.titleCorner.getHeight(), 2, 320 - GameImages.titleCorner.getWidth(), 0, 20);
        g.drawImage(GameImages.footerCorner, 0, 240 - GameImages.footerCorner.getHeight(), 20);
        SnowEffect.drawImageRegion(g, GameImages.footerCorner, 0, 0, GameImages.footerCorner.getWidth(), GameImages.footerCorner.getHeight(), 2, 320 - GameImages.footerCorner.getWidth(), 240 - GameImages.footerCorner.getHeight(), 20);
        if (GameImages.selectButton != null) {
            g.drawImage(GameImages.selectButton, 160 - GameImages.selectButton.getWidth(), 0, 20);
            SnowEffect.drawImageRegion(g, GameImages.selectButton, 0, 0, GameImages.selectButton.getWidth(), GameImages.selectButton.getHeight(), 2, 160, 0, 20);
        }
    }

    /**
     * Lays out a scroll area below the title and up arrow, with equal margins top and bottom. With
     * a 30 px select button and a 10 px arrow, titleHeight is 32, the area starts at 45 and is 150
     * px tall. The arrows follow the same levelLimit flags as help.
     */
    private void drawAboutScreen(Graphics g) {
        int titleHeight;
        drawBackground(g);
        bigFont.drawText(g, GameText.mainMenuItems[6], 160, GameImages.selectButton.getHeight() / 2, 3);
        int scrollAreaTop = (titleHeight = (GameImages.selectButton.getHeight() + 2)) + GameImages.upArrow.getHeight() + 3;
        int scrollAreaHeight = 240 - scrollAreaTop * 2;
        if (aboutBox == null) {
            aboutBox = new MessageBox("\u53CD\u6050\u608D\u5C06-\u5149\u8F89\u6218\u7EE9\u3002\u7248\u672Cv1.0\u3002    \u3002\u8FD0\u8425\u5546\uFF1A\u3002Example Operator Co.\u3002    \u3002\u5BA2\u670D\u7535\u8BDD\uFF1A\u300200000000\u3002    \u3002\u5BA2\u670D\u90AE\u7BB1\uFF1A\u3002support@mail.example\u3002    \u3002\u5185\u5BB9\u63D0\u4F9B\u5546\uFF1A\u3002Example Studio Co.", GameCanvas.textRenderer);
            aboutBox.layout(20, scrollAreaTop, 280, scrollAreaHeight);
            aboutBox.headerY = (240 - smallFont.lineHeight) - 3;
            aboutBox.show();
        }
        aboutBox.paintScrolling(g, 0);
        if (!GameCanvas.scoreUnlocked && GameImages.upArrow != null) {
            g.drawImage(GameImages.upArrow, (320 / 2) - (GameImages.upArrow.getWidth() / 2), titleHeight, 20);
        }
        if (!GameCanvas.resultLocked && GameImages.downArrow != null) {
            g.drawImage(GameImages.downArrow, (320 / 2) - (GameImages.upArrow.getWidth() / 2), scrollAreaTop + scrollAreaHeight + 3, 20);
        }
        drawBottomLabels(g, null, GameText.confirmItems[1]);
    }

    /**
     * Same layout as the about page, with the text box inset a further 18 px on each side. The box
     * is created once and then only painted.
     */
    public final void drawHelpScreen(Graphics g) {
        drawBackground(g);
        GameCanvas.drawOutlinedText(g, GameText.mainMenuItems[4], GameCanvas.font, 0xCBCBCB, 0, (160 - GameCanvas.measureText(GameText.mainMenuItems[4]) / 2), 2, 0);
        int titleHeight = GameImages.selectButton.getHeight() + 2;
        int scrollAreaTop = titleHeight + GameImages.upArrow.getHeight() + 3;
        int scrollAreaHeight = 240 - scrollAreaTop * 2;
        if (helpBox == null) {
            helpBox = new MessageBox("\u64CD\u4F5C\u8BF4\u660E:\u65B9\u5411\u952E\u5DE6\u3001\u53F3\u6216\u6570\u5B574\u30016\u63A7\u5236\u4EBA\u7269\u5DE6\u53F3\u79FB\u52A8\u3002\u65B9\u5411\u952E\u4E0A\u6216\u6570\u5B572\u8DF3\u8DC3\u3002\u4E2D\u5FC3\u952E\u6216\u6570\u5B575\u53D1\u52A8\u653B\u51FB\u3002\u5F53\u811A\u4E0B\u6709\u6B66\u5668\u7684\u65F6\u5019\u6309\u65B9\u5411\u952E\u4E0B\u6216\u6570\u5B578\u62FE\u53D6\u6B66\u5668\u3002\u53CC\u51FB\u65B9\u5411\u952E\u4E0B\u6216\u6570\u5B578\u8DF3\u4E0B\u8DF3\u53F0\u3002\u6CE8\u610F\u5728\u8EAB\u4E0A\u625B\u6709\u65D7\u5E1C\u7684\u60C5\u51B5\u4E0B\u4E0D\u53EF\u8DF3\u4E0B\u8DF3\u53F0\u3002\u6E38\u620F\u89C4\u5219:\u4F60\u4EEC\u7684\u76EE\u7684\u662F\u8981\u62A2\u593A\u5730\u56FE\u4E0A\u7684\u65D7\u5E1C\uFF0C\u5E76\u628A\u5B83\u5E26\u56DE\u4E3B\u57FA\u5730\uFF0C\u9996\u5148\u62A2\u593A\u591F\u4E00\u5B9A\u6570\u91CF\u65D7\u5E1C\u7684\u4E00\u65B9\u83B7\u5F97\u80DC\u5229\uFF0C\u671F\u95F4\u4F1A\u6709\u5BF9\u624B\u6765\u4E0D\u65AD\u5E72\u6270\uFF0C\u5F53\u4F60\u6B7B\u4EA1\u4E4B\u540E\uFF0C\u4F1A\u6709\u4E00\u5B9A\u6B21\u6570\u7684\u590D\u6D3B\u673A\u4F1A\uFF0C\u9700\u8981\u6CE8\u610F\u7684\u662F\uFF0C\u5F53\u4F60\u7684\u590D\u6D3B\u673A\u4F1A\u4F7F\u7528\u5B8C\u4E4B\u540E\uFF0C\u6E38\u620F\u4E5F\u4F1A\u5931\u8D25\u3002", GameCanvas.textRenderer);
            helpBox.layout(20 + 18, scrollAreaTop, 280 - 36, scrollAreaHeight);
            helpBox.headerY = (240 - smallFont.lineHeight) - 3;
            helpBox.show();
        }
        helpBox.paint(g, 0);
        if (!GameCanvas.scoreUnlocked && GameImages.upArrow != null) {
            g.drawImage(GameImages.upArrow, (320 / 2) - (GameImages.upArrow.getWidth() / 2), titleHeight, 20);
        }
        if (!GameCanvas.resultLocked && GameImages.downArrow != null) {
            g.drawImage(GameImages.downArrow, (320 / 2) - (GameImages.upArrow.getWidth() / 2), scrollAreaTop + scrollAreaHeight + 3, 20);
        }
        drawBottomLabels(g, null, GameText.confirmItems[1]);
    }

    /**
     * Moves the chain in a loop. With a 70 px logo and a 50 px chain the step is 10: logoY falls
     * by 1 per frame from 70 to 61, then jumps back to 70. Drawing is clipped to the chain's
     * bounds, and a transform 2 copy is drawn at the mirrored x.
     */
    private void drawTitleBackground(Graphics g) {
        if (buttonRegion == null) {
            return;
        }
        SnowEffect.fillColorRect(0, 0, 320, 240, 0x171B27);
        if (logoY + GameImages.chainImage.getHeight() / 5 <= GameImages.logoImage.getHeight()) {
            logoY += GameImages.chainImage.getHeight() / 5;
        }
        if (GameImages.chainImage != null) {
            g.setClip(logoX, logoY, GameImages.chainImage.getWidth(), GameImages.chainImage.getHeight());
            g.drawImage(GameImages.chainImage, logoX, logoY, 20);
            SnowEffect.drawImageRegion(g, GameImages.chainImage, 0, 0, GameImages.chainImage.getWidth(), GameImages.chainImage.getHeight(), 2, 320 - logoX - GameImages.chainImage.getWidth(), logoY, 20);
            g.setClip(0, 0, 320, 240);
            logoY--;
        }
        if (GameImages.lightImage != null) {
            g.drawImage(GameImages.lightImage, 0, 10, 20);
            g.drawImage(GameImages.lightImage, 320 - GameImages.lightImage.getWidth(), 10, 20);
        }
        if (GameImages.bgImage != null) {
            g.drawImage(GameImages.bgImage, 0, bottomY, 20);
            SnowEffect.drawImageRegion(g, GameImages.bgImage, 0, 0, GameImages.bgImage.getWidth(), GameImages.bgImage.getHeight(), 2, 160, bottomY, 20);
        }
        drawBottomBar(g);
    }

    /**
     * Draws the bottom bar's left half at x 0 and a transform 2 copy from x 160, across the full
     * width.
     */
    private static void drawBottomBar(Graphics g) {
        int bottomBarY = 240 - GameImages.bottomButton.getHeight();
        if (GameImages.bottomButton != null) {
            g.drawImage(GameImages.bottomButton, 0, 240 - GameImages.bottomButton.getHeight(), 20);
            SnowEffect.drawImageRegion(g, GameImages.bottomButton, 0, 0, GameImages.bottomButton.getWidth(), GameImages.bottomButton.getHeight(), 2, 160, bottomBarY, 20);
        }
    }

   /**
    * Drops the sprites, the ranking and the menu tree. The pause menu and message boxes are kept,
    * and onResume must run again before the menu pages are painted.
    */
   public final void release() {
    buttonSprite    = null;
    itemSprites     = null;
    transSprite     = null;
    arrowSprite     = null;
    ranking         = null;

    if (menuRoot != null)
        menuRoot.detach();
    menuRoot       = null;
}

}
