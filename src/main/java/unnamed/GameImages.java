/*
 * Loads the game's pictures into static fields that the other screens read directly, one set per
 * screen state, so a screen can draw only after its set has been loaded. loadImage turns a short
 * name into a resource path and returns null on any failure, so any field here can be null after a
 * load and drawing code has to allow for it. loadStageImages picks the set from the state byte:
 * 100 gives the startup pair, 0 and 6 the menu set, and 97 the play set. Any other state loads
 * nothing. The play set also builds three SpriteAnimation arrays in GameCanvas from the weapon
 * pictures. releaseImages clears only cursorImage, and every other field keeps its picture.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Every image the game draws, loaded by screen: the startup pair (state 100), the menu set (states
 * 0 and 6) and the play set (state 97). Some are loaded later by the code that uses them.
 */
public final class GameImages {

    // startup
    public static Image loadingImage;
    public static Image titleBarImage;
    // menus
    public static Image logoImage;
    public static Image logoAnimImage;
    public static Image bottomButton;
    public static Image bgImage;
    public static Image chainImage;
    public static Image lightImage;
    public static Image menuFrame;
    public static Image selectButton;
    public static Image smallChainImage;
    public static Image arrowLeft;
    public static Image arrowLeftIcon;
    public static Image arrowRightIcon;
    public static Image lockImage;
    public static Image flowerImage;
    public static Image upArrow;
    public static Image downArrow;
    public static Image bulletLightImage;
    public static Image bulletDarkImage;
    public static Image titleTile;
    public static Image titleCorner;
    public static Image footerCorner;
    public static Image buttonImage;
    public static Image cursorUpImage;
    public static Image smallMap;
    /**
     * One body per hero; the array itself is never null.
     */
    public static Image[] bodyImages = new Image[4];
    // play
    public static Image propImage;
    public static Image bonusImage;
    public static Image mapIcon;
    public static Image transportImage;
    public static Image cursorBigImage;
    public static Image[] infoImages;
    public static Image[] headImages;
    public static Image[] gunImages;
    public static Image[] weaponImages;
    public static Image[] shotImages;
    public static Image[] shotBombImages;
    // loaded by their users
    public static Image cursorImage;
    public static Image effectImage;
    public static Image panelImage;
    public static Image spareImage;
    public static Image spareImage2;
    // only released
    public static Image[] stageImages;
    public static Image[] stateImages;
    public static Image[] stateAltImages;
    public static Image[] gunAltImages;
    public static Image upButton;

    /**
     * name is a path without the leading slash and the extension, such as "res/ui/logo". Returns
     * null when the image cannot be read.
     */
    public static Image loadImage(String name) {
        try {
            // The name gains a leading slash and the png extension, so "res/ui/logo" becomes
            // "/res/ui/logo.png", which is looked up from the root of the application's resources.
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            // A failure is printed and then turned into null, so one missing picture does not stop
            // the rest of its set from loading.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every call assigns all the fields of its set anew, so calling it again for the same state
     * reloads those pictures and replaces the earlier objects.
     */
    public static void loadStageImages(byte state) {
        switch (state) {
            case 100:
                loadingImage = loadImage("res/ui/loading");
                titleBarImage = loadImage("res/ui/title_bar");
                break;
            case 0:
            case 6:
                logoImage = loadImage("res/ui/logo");
                logoAnimImage = loadImage("res/ui/logo_ani");
                bottomButton = loadImage("res/ui/bottom_bt2");
                bgImage = loadImage("res/ui/bg");
                chainImage = loadImage("res/ui/chain");
                lightImage = loadImage("res/ui/light");
                menuFrame = loadImage("res/ui/menu_frame");
                selectButton = loadImage("res/ui/select_bt");
                smallChainImage = loadImage("res/ui/chain_small");
                // The field named arrowLeft is given the footer picture, not an arrow file;
                // arrowLeftIcon and arrowRightIcon hold the arrow pictures.
                arrowLeft = loadImage("res/ui/footer");
                arrowLeftIcon = loadImage("res/ui/arrow_left");
                arrowRightIcon = loadImage("res/ui/arrow_right");
                lockImage = loadImage("res/ui/lock");
                flowerImage = loadImage("res/ui/flower");
                upArrow = loadImage("res/ui/up");
                downArrow = loadImage("res/ui/down");
                // The two bullet fields are filled from the light and dark cloud pictures.
                bulletLightImage = loadImage("res/ui/cloud_light");
                bulletDarkImage = loadImage("res/ui/cloud_dark");
                titleTile = loadImage("res/ui/title_tile");
                titleCorner = loadImage("res/ui/title_corner");
                footerCorner = loadImage("res/ui/footer_corner");
                buttonImage = loadImage("res/ui/button_bar");
                cursorUpImage = loadImage("res/ui/cursor_up");
                smallMap = loadImage("res/ui/small_map");
                // The loop runs over the fixed length of 4 and counts from 1, so the files read
                // are body1 to body4.
                for (int i = 0; i < bodyImages.length; i++) {
                    bodyImages[i] = loadImage("res/ui/body" + (i + 1));
                }
                break;
            case 97:
                propImage = loadImage("res/prop");
                bonusImage = loadImage("res/bonus");
                mapIcon = loadImage("res/map_icon");
                transportImage = loadImage("res/transport");
                cursorBigImage = loadImage("res/hud_bar");
                // Index 0 holds the panel picture and index 1 the stamina picture.
                infoImages = new Image[] {loadImage("res/hud_panel"), loadImage("res/hud_stamina")};
                // There are six heads, read from the files head1 to head6.
                headImages = new Image[6];
                for (int i = 0; i < headImages.length; i++) {
                    headImages[i] = loadImage("res/head" + (i + 1));
                }
                // Weapon types 0 to 3: the gun sprite, its shot and the shot's impact.
                gunImages = new Image[4];
                weaponImages = new Image[4];
                shotImages = new Image[4];
                shotBombImages = new Image[4];
                // These GameCanvas arrays are created only here, so they stay unset until the play
                // set has loaded.
                GameCanvas.propSprites = new SpriteAnimation[4];
                GameCanvas.enemySprites = new SpriteAnimation[4];
                GameCanvas.effectSprites = new SpriteAnimation[4];
                // In each pass the picture is loaded before the sprite that is built from it. For
                // example, pass 2 loads res/gun2 and then builds the sprite named gun2 from that
                // picture.
                for (int i = 0; i < 4; i++) {
                    weaponImages[i] = loadImage("res/gun" + i);
                    shotImages[i] = loadImage("res/shot" + i);
                    shotBombImages[i] = loadImage("res/shot_bomb" + i);
                    GameCanvas.propSprites[i] = SpriteAnimation.createSprite("gun" + i, weaponImages[i]);
                    GameCanvas.enemySprites[i] = SpriteAnimation.createSprite("shot" + i, shotImages[i]);
                    GameCanvas.effectSprites[i] = SpriteAnimation.createSprite("shot_bomb" + i, shotBombImages[i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called on every change to a full screen. Only the splash or name-entry cursor is dropped,
     * since its users load it again when it is null.
     */
    public static void releaseImages() {
        cursorImage = null;
    }
}
