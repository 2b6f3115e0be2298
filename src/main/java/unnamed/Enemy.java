/*
 * Patrolling ground enemy that walks back and forth, turns at ledges, takes hits and plays a bomb
 * animation when destroyed. The image and frame data are static and loaded by the first
 * constructor, so all instances share them, and releaseAssets drops them for all. Each update runs
 * the state machine (0 walking, 1 damaged, 2 dying) and applies vertical velocity. It damages
 * overlapping units only while the enemy's view box meets the camera. Update and render both do
 * nothing while inActive is true, and the dying state sets it when the bomb animation ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {

    /**
     * Shared by every enemy; null until a constructor loads it, and cleared again by
     * releaseAssets.
     */
    public static Image npcImage;
    public static SpriteAnimation npcFrames = null;
    public static Image bombImage;
    public static SpriteAnimation bombFrames = null;

    // enemy state: 0=walking, 1=damaged, 2=dying
    public byte state;
    /**
     * Normalized type: sequence kind*2 is its walk animation and kind*2+1 its damaged pose, so
     * kind must index an existing pair in the npc frame set.
     */
    public byte kind;

    /**
     * Starts true, so a new enemy neither updates nor renders until this is cleared; the dying
     * state sets it back once the bomb animation finishes.
     */
    public boolean inActive = true;
    public short health;
    /**
     * Passed whole to takeDamage on touching units, and divided by 10 as the health lost per hit.
     */
    public short damage;

    public SpritePlayer sprite = null;
    public SpritePlayer bombSprite = null;

    /**
     * Recomputed at the start of each active update; only while true does the enemy damage units.
     */
    public boolean inView = false;
    /**
     * Damage countdown: hit sets it to 1 and each damaged update decrements it; renderFlashing
     * also reads it to pick the flash pose.
     */
    private byte frameTimer = 0;
    private short velocity;  // vertical velocity
    public byte speed = 2;  // movement step per update
    public Enemy(byte kind) {
        this.kind = kind;
        // adjust enemy type for special indices
        if (this.kind > 7 && this.kind < 10) {
            this.kind -= 8;
        }
        if (this.kind == 14 || this.kind == 15) {
            this.kind -= 12;
        }
        // Lazy load: only the first enemy built at startup or after releaseAssets loads images and
        // frames; later ones just wrap them in their own SpritePlayer.
        if (npcImage == null) {
            npcImage = GameImages.loadImage("res/npc");
        }
        if (Enemy.npcFrames == null) {
            Enemy.npcFrames = SpriteAnimation.createSprite("npc", Enemy.npcImage);
        }
        this.sprite = new SpritePlayer(Enemy.npcFrames);
        if (Enemy.bombImage == null) {
            Enemy.bombImage = GameImages.loadImage("res/npc_bomb");
        }
        if (Enemy.bombFrames == null) {
            Enemy.bombFrames = SpriteAnimation.createSprite("npc_bomb", Enemy.bombImage);
        }
        this.bombSprite = new SpritePlayer(Enemy.bombFrames);
    }

    public final void update() {
        if (this.inActive) {
            return;
        }
        updateInView();
        int dx = this.sprite.offsetX;
        boolean mirrored = this.sprite.mirrorX;
        switch (this.state) {
            case 0:
            case 1:
                // Direction 0 means unmirrored and moving by +speed, 1 mirrored and moving by
                // -speed; tryTurn probes on the same side.
                final byte mirrorDir = mirrored ? (byte) 1 : (byte) 0;
                if (tryTurn(mirrorDir)) {
                    mirrored = !mirrored;
                    this.sprite.mirrorX = mirrored;
                }
                // With speed 2, an unmirrored enemy at x 100 moves to 102 and a mirrored one to
                // 98.
                dx = (mirrored ? dx - this.speed : dx + this.speed);
                this.sprite.offsetX = dx;
                if (this.state == 0) {
                    this.sprite.setSequence(this.kind * 2);
                } else {
                    this.sprite.setSequence(this.kind * 2 + 1);
                    // hit sets the timer to 1, so on successive damaged updates it reads 1, 0 and
                    // then -1. The enemy returns to walking on the third update and the timer
                    // stays at -2 until the next hit.
                    if (this.frameTimer < 0) {
                        this.state = 0;
                    }
                    this.frameTimer--;
                }
                this.sprite.advanceLooping();
                break;
            case 2:
                // The bomb sprite is pinned to the enemy's position and facing and played once;
                // reaching its last frame deactivates the enemy instead of advancing.
                this.bombSprite.setSequence(0);
                this.bombSprite.mirrorX = this.sprite.mirrorX;
                this.bombSprite.offsetX = this.sprite.offsetX;
                this.bombSprite.offsetY = this.sprite.offsetY;
                if (!this.bombSprite.isLastFrame()) {
                    this.bombSprite.advanceLooping();
                } else {
                    this.inActive = true;
                }
                break;
            default:
                break;
        }
        // Vertical motion runs in every state, including dying.
        moveHorizontally();
        if (inView) {
            attackUnits();
        }
    }

    private void renderFlashing(Graphics g) {
        final Player2 level = GameCanvas.level;
        // Java's % keeps the sign, so the negative timer values seen after a hit never equal 1 and
        // show the damaged pose; only a timer of 1 shows the walk pose.
        if (this.frameTimer % 3 == 1) {
            this.sprite.setSequence(this.kind * 2);
        } else {
            this.sprite.setSequence(this.kind * 2 + 1);
        }
        this.sprite.draw(g, level.cameraX, level.cameraY);
    }

    /**
     * Returns true when the enemy should reverse: it must be grounded, and a probe 12*speed pixels
     * ahead (24 px at speed 2) must find no ground at its height or speed/2 pixels lower. At the
     * same position only codes 64 and 128 reach the probe, since code 0 is not grounded and codes
     * 1-16 return below. Offsets are restored before every return, so probing never moves the
     * enemy.
     */
    private boolean tryTurn(byte favoredDirection) {
        Player2 level = GameCanvas.level;
        if (!isGrounded()) {
            return false;
        }
        short collision = level.getCollision(this);
        switch (collision) {
            case 0:
                break;
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                return false;
        }
        int savedX = this.sprite.offsetX;
        int savedY = this.sprite.offsetY;
        switch (favoredDirection) {
            case 0:
                this.sprite.addOffsetX(12 * this.speed);
                if (!isGrounded()) {
                    // The extra speed/2 drop (1 px at speed 2) lets a slight step down still count
                    // as ground, so only a real ledge turns the enemy.
                    this.sprite.addOffsetY(this.speed / 2);
                    if (!isGrounded()) {
                        this.sprite.offsetY = savedY;
                        this.sprite.offsetX = savedX;
                        return true;
                    }
                }
                this.sprite.offsetY = savedY;
                break;
            case 1:
                this.sprite.addOffsetX(-12 * this.speed);
                if (!isGrounded()) {
                    this.sprite.addOffsetY(this.speed / 2);
                    if (!isGrounded()) {
                        this.sprite.offsetY = savedY;
                        this.sprite.offsetX = savedX;
                        return true;
                    }
                }
                this.sprite.offsetY = savedY;
                break;
        }
        this.sprite.offsetX = savedX;
        return false;
    }

    /**
     * Code 0 and unlisted codes mean air, while 16, 64 and 128 always count as ground. Slope codes
     * 1, 2, 4 and 8 compare offsetY with the slope surface height at offsetX within the current
     * tile.
     */
    private boolean isGrounded() {
        Player2 level = GameCanvas.level;
        short collision = level.getCollision(this);
        switch (collision) {
            case 0:
                break;
            case 1:
                // The surface is the tile bottom minus ((x mod tileWidth)+tileWidth)/2. With 16-px
                // tiles, offsetX 36 gives 48 - (4+16)/2 = 38 for a tile spanning 32-48, so offsetY
                // 40 is grounded and 36 is not.
                if (this.sprite.offsetY < ((this.sprite.offsetY / level.tileHeight) * level.tileHeight) + level.tileHeight
                        - ((this.sprite.offsetX % level.tileWidth) + level.tileWidth) / 2) {
                    return false;
                }
                return true;
            case 2:
                // Mirror of code 1, measuring from the tile's right edge instead of its left.
                if (this.sprite.offsetY < ((this.sprite.offsetY / level.tileHeight) * level.tileHeight) + level.tileHeight
                        - ((level.tileWidth - (this.sprite.offsetX % level.tileWidth)) + level.tileWidth) / 2) {
                    return false;
                }
                return true;
            case 4:
                if (this.sprite.offsetY < ((this.sprite.offsetY / level.tileHeight) * level.tileHeight) + level.tileHeight
                        - (this.sprite.offsetX % level.tileWidth) / 2) {
                    return false;
                }
                return true;
            case 8:
                if (this.sprite.offsetY < ((this.sprite.offsetY / level.tileHeight) * level.tileHeight) + level.tileHeight
                        - (level.tileWidth - (this.sprite.offsetX % level.tileWidth)) / 2) {
                    return false;
                }
                return true;
            case 16:
                return true;
            default:
                switch (collision) {
                    case 64:
                    case 128:
                        return true;
                }
        }
        return false;
    }

    public final Rect getBounds() {
        Rect rect;
        (rect = new Rect()).x = this.sprite.offsetX + this.sprite.getX();
        rect.y = this.sprite.offsetY + this.sprite.getY();
        rect.width = this.sprite.getWidth();
        rect.height = this.sprite.getHeight();
        return rect;
    }

    private void onLanded() {
    }

    /**
     * Ignored while frameTimer is positive, i.e. until the first damaged update after a hit.
     * Damage 25 removes 2 health, and only a result below zero starts dying, so health exactly 0
     * survives.
     */
    public final void hit() {
        if (this.frameTimer > 0) {
            return;
        }
        this.frameTimer = 1;
        this.health -= this.damage / 10;
        this.state = 1;
        if (health < 0) {
            this.state = 2;
        }
    }

    /**
     * Uses the sprite's collision box rather than its frame bounds, and damages every overlapping
     * unit, not just the first.
     */
    private void attackUnits() {
        Monster[] enemies = GameCanvas.units;
        int absCurX = this.sprite.offsetX;
        int absCurY = this.sprite.offsetY;
        int ox = this.sprite.getBoxX();
        int oy = this.sprite.getBoxY();
        int w1 = this.sprite.getBoxWidth();
        int h1 = this.sprite.getBoxHeight();
        Rect r = null;
        for (int i = 0; i < enemies.length; i++) {
            r = enemies[i].getBounds();
            if (GameConstants.overlaps(absCurX + ox, absCurY + oy, w1, h1, r.x, r.y, r.width, r.height)) {
                enemies[i].takeDamage(this.damage);
            }
        }
    }

    /**
     * Also nulls the static frames and images, which affects every enemy; the next enemy
     * constructed reloads them.
     */
    public final void releaseAssets() {
        this.sprite = null;
        npcFrames = null;
        bombFrames = null;
        bombSprite = null;
        bombImage = null;
        npcImage = null;
    }

    /**
     * Moves one pixel per unit of velocity. Negative values rise while canStandAt allows and zero
     * the velocity when blocked, and positive values fall while the collision code is -1 or 0.
     * Then 4 is added when airborne or rising: velocity -8 climbs 8 px, then -4 climbs 4, then 0
     * and 4 begin the fall.
     */
    private void moveHorizontally() {
        int remaining = Math.abs(this.velocity);
        int guard = 0;
        while (guard < remaining) {
            if (this.velocity < 0) {
                if (GameCanvas.level.canStandAt(this.sprite.offsetX, this.sprite.offsetY, 15, 13)) {
                    this.sprite.addOffsetY(-1);
                } else {
                    this.velocity = 0;
                }
            } else {
                short collision = GameCanvas.level.getCollision(this);
                switch (collision) {
                    case -1:
                    case 0:
                        this.sprite.addOffsetY(1);
                        break;
                    default:
                        this.velocity = 0;
                        onLanded();
                        break;
                }
            }
            guard++;
        }
        short collision = GameCanvas.level.getCollision(this);
        if (this.velocity < 0) {
            // While rising, the current tile is ignored so gravity keeps slowing the climb.
            collision = -1;
        }
        switch (collision) {
            case -1:
            case 0:
                this.velocity += 4;
                break;
            default:
                if (this.velocity < 0) {
                    return;
                }
                this.velocity = 0;
                onLanded();
                break;
        }
    }

    public final void render() {
        if (inActive) {
            return;
        }
        final Graphics g = GameCanvas.screenGraphics;
        final Player2 level = GameCanvas.level;
        if (this.state == 1) {
            renderFlashing(g);
        } else if (this.state == 2) {
            this.bombSprite.offsetX = this.sprite.offsetX;
            this.bombSprite.offsetY = this.sprite.offsetY;
            this.bombSprite.draw(g, level.cameraX, level.cameraY);
        } else {
            this.sprite.draw(g, level.cameraX, level.cameraY);
        }
    }

    private static final int getViewWidth() {
        return 15;
    }

    private static final int getViewHeight() {
        return 13;
    }

    /**
     * A 15x13 box centered on offsetX with its bottom at offsetY; offsets (100, 80) give x 93, y
     * 67.
     */
    private Rect getViewRect() {
        Rect view = new Rect();
        view.width = getViewWidth();
        view.height = getViewHeight();
        view.x = this.sprite.offsetX - view.width / 2;
        view.y = this.sprite.offsetY - view.height;
        return view;
    }

    private void updateInView() {
        final Player2 level = GameCanvas.level;
        final Rect cameraRect = level.getCameraRect();
        this.inView = GameConstants.rectOverlap(getViewRect(), cameraRect);
    }

}
