/*
 * Moving platform that shuttles along one axis in a four-phase cycle and carries up to four riders
 * with it. The image and frame set are static, loaded by the first constructor and shared by all
 * platforms until release clears them. Each update refreshes the camera flag, moves 3 px through
 * phases 0 to 3, and shifts the sprite and riders together in moveBy. Both ranges start at 0, in
 * which case each phase makes a single 3-px move.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Obstacle {
    /**
     * Pixel lengths for phases 0-1 and phases 2-3 respectively, derived from tile counts by the
     * setters.
     */
    private short horizontalRange = 0;
    private short verticalRange = 0;
    /**
     * Pixels moved in the current phase; reset to 0 at each phase change.
     */
    public int progress = 0;
    public byte phase;
    /**
     * 0 moves along Y and 1 along X; any other value keeps the platform still while the phases
     * still cycle.
     */
    public byte orientation;
    /**
     * Refreshed each update; render draws without consulting it.
     */
    public boolean onCamera = true;
    public SpritePlayer sprite = null;

    public static SpriteAnimation frameSet = null;
    // objects carried along by the platform
    private Monster[] riders;
    private Player2 level;
    public static Image image;

    /**
     * Platform state, geometry, collision bookkeeping and rendering.
     * Wraps a `SpritePlayer` for the platform sprite and implements movement
     * along horizontal or vertical axes with boundary tracking.
     */
    public Obstacle() {

        if (Obstacle.image == null) {
            Obstacle.image = GameImages.loadImage("res/platform");
        }
        if (Obstacle.frameSet == null) {
            Obstacle.frameSet = SpriteAnimation.createSprite("platform", Obstacle.image);
        }
        this.sprite = new SpritePlayer(Obstacle.frameSet);
        this.phase = 0;
        // The level is captured here and used by the range setters. render and updateOnCamera read
        // GameCanvas.level on each call.
        this.level = GameCanvas.level;
        this.riders = new Monster[4];
    }

    public final void setHorizontalRange(byte n) {
        // Tile count times tileHeight, e.g. 2 tiles of 16 px give 32; the vertical setter
        // multiplies by tileWidth instead.
        this.horizontalRange = (short) (n * this.level.tileHeight);
    }

    public final void setVerticalRange(byte n) {
        this.verticalRange = (short) (n * this.level.tileWidth);
    }

    public final void update() {
        this.updateOnCamera();
        // Phases 0 and 1 move -3 then +3 over horizontalRange, and phases 2 and 3 move +3 then -3
        // over verticalRange, all on the same axis. A phase ends only once progress exceeds its
        // range: range 32 takes 11 moves (33 px) plus one update to switch. Each pair moves
        // equally both ways, so it returns to its start.
        switch (this.phase) {
            case 0:
                if (this.progress > this.horizontalRange) {
                    this.progress = 0;
                    this.phase = 1;
                    break;
                }
                this.moveBy(-3);
                this.progress += 3;
                break;
            case 1:
                if (this.progress > this.horizontalRange) {
                    this.progress = 0;
                    this.phase = 2;
                    break;
                }
                this.moveBy(3);
                this.progress += 3;
                break;
            case 2:
                if (this.progress > this.verticalRange) {
                    this.progress = 0;
                    this.phase = 3;
                    break;
                }
                this.moveBy(3);
                this.progress += 3;
                break;
            case 3:
                if (this.progress > this.verticalRange) {
                    this.progress = 0;
                    this.phase = 0;
                    break;
                }
                this.moveBy(-3);
                this.progress += 3;
                break;
            default:
                break;
        }
        // Animation advances on every update, including the ones that only switch phase.
        this.sprite.advanceLooping();
    }

    /**
     * Draw the sprite using the camera coordinates from the current level.
     */
    public final void render() {
        Graphics screenGraphics = GameCanvas.screenGraphics;
        final Player2 level = GameCanvas.level;
        this.sprite.draw(screenGraphics, level.cameraX, level.cameraY);
    }

    /**
     * Update cached visibility flag by testing against the camera rectangle.
     */
    private void updateOnCamera() {
        final Player2 level = GameCanvas.level;
        final Rect cameraRect = level.getCameraRect();
        this.onCamera = GameConstants.rectOverlap(getViewRect(), cameraRect);
    }

    private Rect getViewRect() {
        Rect rect;
        (rect = new Rect()).width = 15;
        rect.height = 13;
        rect.x = this.sprite.offsetX - rect.width / 2;
        rect.y = this.sprite.offsetY - rect.height;
        return rect;
    }

    /**
     * Return a collision/visual bounding rectangle for the platform.
     */
    public final Rect getBounds() {
        Rect rect = new Rect();
        rect.x = this.sprite.offsetX + this.sprite.getX();
        rect.y = this.sprite.offsetY + this.sprite.getY();
        rect.width = this.sprite.getWidth();
        rect.height = this.sprite.getHeight();
        return rect;
    }


    /**
     * Adding fills the slot only if empty, so an occupied index keeps its rider; removing clears
     * it only when the slot holds an object equal to obj. index must be 0-3.
     */
    public final void setRider(Monster obj, boolean add, byte index) {
        if (add) {
            if (this.riders[index] == null) {
                this.riders[index] = obj;
            }
        } else if (this.riders[index] != null && this.riders[index].equals(obj)) {
            this.riders[index] = null;
        }
    }

    /**
     * Save current bounds as the old bounding rect.
     */
    public final void saveOldBounds(Rect a) {
        // Copies the fields into a lazily created Rect, so later changes to a do not alter the
        // saved bounds.
        if (this.oldBounds == null) {
            this.oldBounds = new Rect();
        }
        this.oldBounds.x = a.x;
        this.oldBounds.y = a.y;
        this.oldBounds.width = a.width;
        this.oldBounds.height = a.height;

    }

    /**
     * Save a recomputed bounds rectangle.
     */
    public final void saveNewBounds(Rect a) {
        if (this.newBounds == null) {
            this.newBounds = new Rect();
        }
        this.newBounds.x = a.x;
        this.newBounds.y = a.y;
        this.newBounds.width = a.width;
        this.newBounds.height = a.height;
    }

    /**
     * Move the platform by a numeric delta along the configured orientation axis.
     * Also moves any attached riders accordingly.
     */
    private void moveBy(int delta) {
        byte i;
        if (this.orientation == 0) {
            this.sprite.addOffsetY(delta);
            for (i = 0; i < this.riders.length; ++i) {
                if (this.riders[i] != null) {
                    // A rider in state 1 is dropped from the platform instead of being moved.
                    if (this.riders[i].state == 1) {
                        this.riders[i] = null;
                    } else {
                        this.riders[i].sprite.addOffsetY(delta);
                    }
                }
            }
        } else if (this.orientation == 1) {
            this.sprite.addOffsetX(delta);
            for (i = 0; i < this.riders.length; ++i) {
                if (this.riders[i] != null) {
                    if (this.riders[i].state == 1) {
                        this.riders[i] = null;
                    } else {
                        this.riders[i].sprite.addOffsetX(delta);
                    }
                }
            }
        }
    }

    /**
     * Also clears the shared statics, so the next platform constructed reloads them; riders and
     * level stay as they are.
     */
    public final void release() {
        this.sprite = null;
        Obstacle.frameSet = null;
        Obstacle.image = null;
    }



    private Rect oldBounds;
    private Rect newBounds;

}
