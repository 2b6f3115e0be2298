/*
 * Projectile that travels in a straight line from its launch point, advanced in substeps and
 * stopped by units, the player, pickups, hazards, terrain or leaving the screen. setSpawnInfo must
 * run before launch and update, since it builds the sprite and impact sprite they use.
 * spawnInfo.type then picks the movement routine, the sprite set and how render chooses frames.
 * Each substep recomputes the position from the start point, traveled distance and angle, so
 * rounding does not accumulate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a projectile or other launchable entity fired by the player or an enemy.
 */
public final class Slot {
    public byte height = 4;   // sprite height hint
    public Ship spawnInfo; // ship config used for this projectile
    // mover / state
    public boolean moving;     // projectile currently moving
    public int startX;  // spawn position (world coordinate)
    public int startY;  // spawn position (world coordinate)
    // animation / presentation
    public SpriteAnimation frameSet = null;  // frame set used for rendering
    public short distance;   // distance traveled from the spawn position
    public byte width = 4;    // sprite width hint
    public short angle = 0;    // firing angle in degrees
    /**
     * Set when a shot stops on terrain, and also on a hazard in stepAndCollide; launch does not
     * reset it.
     */
    public boolean collided = false;
    public SpritePlayer sprite = null;  // active sprite player for rendering
    /**
     * Placed at the launch point by launch and moved to the impact point when the shot stops on
     * terrain or a hazard.
     */
    public SpritePlayer impactSprite;
    public byte type;
    public int[] data;
    public Rect bounds;
    public Slot() {
        moving = false;
    }

    /**
     * Bind the ship config and load the sprites for this projectile.
     */
    public final void setSpawnInfo(Ship spawnInfo) {
        // Ship.impactFrames is static, so each call replaces the impact frame set for every Slot.
        // The impactSprite built below uses whatever set this call stores there.
        this.spawnInfo = spawnInfo;
        if (frameSet != null) frameSet = null;
        // type indexes both enemySprites and effectSprites, so it must be valid for both arrays.
        frameSet = GameCanvas.enemySprites[this.spawnInfo.type];
        if (sprite != null) sprite = null;
        sprite = new SpritePlayer(frameSet);

        Ship.impactFrames = GameCanvas.effectSprites[this.spawnInfo.type];
        impactSprite = new SpritePlayer(Ship.impactFrames);
    }

    /**
     * Resets the traveled distance and arms the shot from the given point along angle dir2.
     */
    public final void launch(byte dir, int startX, int startY, byte targetKind, short dir2) {
        this.distance = 0;
        this.moving = true;
        this.startX = startX;
        this.startY = startY;
        this.angle = dir2;

        impactSprite.offsetX = this.startX;
        impactSprite.offsetY = this.startY;

    }

    /**
     * Advance projectile state and resolve collisions or expiration.
     * Performs sprite animation updates and places the impact effect when hit.
     */
    public final void update() {
        // Types 0 and 2 take reloadTime substeps per update, type 1 exactly one and type 3
        // reloadTime substeps on the angle path; other types do not move. Substeps test collisions
        // at each intermediate position rather than only at the end of the update.
        if (this.spawnInfo.type == 0 || this.spawnInfo.type == 2) {
            for (int dist = 0; dist < this.spawnInfo.reloadTime; dist++) {
                this.stepAndCollide();
            }
        } else if (this.spawnInfo.type == 1) {
            stepAndCollide();
        } else if (this.spawnInfo.type == 3) {
            for (int dist = 0; dist < this.spawnInfo.reloadTime; dist++) {
                this.stepAndCollideBy(this.angle);
            }
        }
    }

    private void stepAndCollide() {

        Player2 currentLevel = GameCanvas.level;
        Monster[] enemies = GameCanvas.units;
        Monster playerRef = GameCanvas.player;

        int absScrollX = currentLevel.cameraX;
        int absScrollY = currentLevel.cameraY;

        // Integer division: fireDelay 12 and reloadTime 3 add 4 per substep, so types 0 and 2 gain
        // 12 per update while type 1 gains only 4. reloadTime must be nonzero.
        this.distance += this.spawnInfo.fireDelay / this.spawnInfo.reloadTime;
        final int relX = GameConstants.sin(this.angle);
        final int relY = GameConstants.cos(this.angle);

        // The division by 10000 treats sin and cos as fixed-point; x follows sin and y follows
        // cos. Half the size is subtracted to center the box: startX 100, distance 20 and sin 5000
        // give 100 + 10 - 2 = 108.
        int worldX = this.startX + (this.distance * relX) / 10000 - this.width / 2;
        int worldY = this.startY + (this.distance * relY) / 10000 - this.height / 2;

        this.sprite.offsetX = worldX;
        this.sprite.offsetY = worldY;

        if (this.moving) {
            // Player-side shots test every unit except the one at playerIndex, skipping captured
            // units and those in state 1, with target height padded by 10 px. The loop continues
            // after a hit, so one substep can damage several units.
            if (this.spawnInfo.owner.isPlayerSide) {
                for (int i = 0; i < GameCanvas.units.length; i++) {
                    if (!GameCanvas.units[i].captured && GameCanvas.units[i].state != 1) {
                        // The unit at index GameConstants.playerIndex is never hit.
                        if (i != GameConstants.playerIndex) {
                            if (GameConstants.overlaps(worldX, worldY, this.width, this.height, enemies[i].sprite.offsetX + enemies[i].sprite.getX(), enemies[i].sprite.offsetY + enemies[i].sprite.getY(), enemies[i].sprite.getWidth(), enemies[i].sprite.getHeight() + 10)) {
                                enemies[i].applyHit(this.spawnInfo.type, this.spawnInfo.speed);
                                this.moving = false;
                            }
                        }
                    }
                }
            } else if (GameConstants.overlaps(worldX, worldY, this.width, this.height, playerRef.sprite.offsetX + playerRef.sprite.getX(), playerRef.sprite.offsetY + playerRef.sprite.getY(), playerRef.sprite.getWidth(), playerRef.sprite.getHeight() + 10)) {
                // An overlap while the player is in any other state lets the shot pass through.
                if (playerRef.state == 0) {
                    playerRef.applyHit(this.spawnInfo.type, this.spawnInfo.speed);
                    this.moving = false;
                }
            }

            Enemy[] entities;
            // Pickups are tested for every owner. This block checked moving only once before the
            // unit test, so a shot that hit a unit in this substep can still hit a pickup.
            if ((entities = currentLevel.pickups) != null) {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null && !entities[i].inActive && GameConstants.overlaps(worldX, worldY, this.width, this.height, entities[i].sprite.offsetX + entities[i].sprite.getX(), entities[i].sprite.offsetY + entities[i].sprite.getY(), entities[i].sprite.getWidth(), entities[i].sprite.getHeight())) {
                        entities[i].hit();
                        this.moving = false;
                    }
                }
            }

            // Only player-side shots trigger hazards, and only hazards in state 1; the impact goes
            // to the hazard's x and the shot's y.
            if (this.spawnInfo.owner.isPlayerSide) {
                BonusController[] items = currentLevel.getHazards();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].state == 1) {
                        if (GameConstants.overlaps(worldX, worldY, this.width, this.height, items[i].bonusPanel.offsetX + items[i].bonusPanel.getX(), items[i].bonusPanel.offsetY + items[i].bonusPanel.getY(), items[i].bonusPanel.getWidth(), items[i].bonusPanel.getHeight())) {
                            items[i].tick();
                            this.impactSprite.offsetX = items[i].bonusPanel.offsetX;
                            this.impactSprite.offsetY = this.sprite.offsetY;
                            this.moving = false;
                            this.collided = true;
                        }
                    }
                }
            }
        }

        if (this.moving) {
            // Leaving the 320x240 view stops the shot: cameraX 100 and worldX 430 give screenX
            // 330.
            int screenX = -absScrollX + worldX;
            int screenY = -absScrollY + worldY;
            if (screenX < 0 || screenX > 320 || screenY < 0 || screenY > 240) {
                this.moving = false;
            }
        }

        if (this.moving) {
            // Codes 1, 2, 4, 8 and any unlisted nonzero code stop the shot. Code 64 stops it
            // except at angles 90 and 270 but always marks collided. The impact x snaps to the
            // tile's left edge: worldX 37 with 16-px tiles gives 32.
            switch (currentLevel.getTileFlags(worldX, worldY)) {
                case 0:
                    break;
                case 1:
                case 2:
                case 4:
                case 8:
                    this.moving = false;
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;

                    this.collided = true;
                    break;
                case 64:
                    if (this.angle != 90 && this.angle != 270) {
                        this.moving = false;
                    }
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;
                    this.collided = true;
                    break;
                default:
                    this.moving = false;
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;
                    this.collided = true;
                    break;
            }

            // Only terrain stops reach here, since this block runs only when the shot was still
            // moving before the tile test.
            if (!this.moving) {
                impactSprite.offsetY = this.sprite.offsetY;
            }
        }

        // Type 1 plays its animation once and expires on the last frame even without a hit; other
        // types do not animate in this routine.
        switch (this.spawnInfo.type) {
            case 1:
                if (!this.sprite.isLastFrame()) {
                    this.sprite.advanceLooping();
                } else {
                    this.moving = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same path and tests as stepAndCollide, with four differences: each test is skipped once
     * moving is false, and target boxes get no 10-px padding. Hazard hits do not set collided, and
     * the sprite animation loops on every substep.
     */
    private void stepAndCollideBy(int stepAngle) {
        Player2 currentLevel = GameCanvas.level;
        Monster[] enemies = GameCanvas.units;
        Monster playerRef = GameCanvas.player;
        int absoluteScrollX = currentLevel.cameraX;
        int absoluteScrollY = currentLevel.cameraY;
        this.distance += this.spawnInfo.fireDelay / this.spawnInfo.reloadTime;
        final int sinX = GameConstants.sin(stepAngle);
        final int cosY = GameConstants.cos(stepAngle);
        int worldX = this.startX + (this.distance * sinX) / 10000 - this.width / 2;
        int worldY = this.startY + (this.distance * cosY) / 10000 - this.height / 2;

        this.sprite.offsetX = worldX;
        this.sprite.offsetY = worldY;

        if (this.moving) {
            if (!this.spawnInfo.owner.isPlayerSide) {
                if (GameConstants.overlaps(worldX, worldY, this.width, this.height,
                        playerRef.sprite.offsetX + playerRef.sprite.getX(), playerRef.sprite.offsetY + playerRef.sprite.getY(),
                        playerRef.sprite.getWidth(), playerRef.sprite.getHeight())
                        && playerRef.state == 0) {
                    playerRef.applyHit(this.spawnInfo.type, this.spawnInfo.speed);
                    this.moving = false;
                }
            } else {
                for (int i = 0; i < GameCanvas.units.length; i++) {
                    if (!GameCanvas.units[i].captured && GameCanvas.units[i].state != 1) {
                        if (i != GameConstants.playerIndex) {
                            if (GameConstants.overlaps(worldX, worldY, this.width, this.height,
                                    enemies[i].sprite.offsetX + enemies[i].sprite.getX(), enemies[i].sprite.offsetY + enemies[i].sprite.getY(),
                                    enemies[i].sprite.getWidth(), enemies[i].sprite.getHeight())) {
                                enemies[i].applyHit(this.spawnInfo.type, this.spawnInfo.speed);
                                this.moving = false;
                            }
                        }
                    }
                }
            }
        }

        Enemy[] entities;
        if (this.moving && (entities = currentLevel.pickups) != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null && !entities[i].inActive
                        && GameConstants.overlaps(worldX, worldY, this.width, this.height,
                        entities[i].sprite.offsetX + entities[i].sprite.getX(), entities[i].sprite.offsetY + entities[i].sprite.getY(),
                        entities[i].sprite.getWidth(), entities[i].sprite.getHeight())) {
                    entities[i].hit();
                    this.moving = false;
                }
            }
        }

        if (this.moving && this.spawnInfo.owner.isPlayerSide) {
            BonusController[] bonusItems = currentLevel.getHazards();
            for (int i = 0; i < bonusItems.length; i++) {
                if (bonusItems[i] != null && bonusItems[i].state == 1) {
                    if (GameConstants.overlaps(worldX, worldY, this.width, this.height,
                            bonusItems[i].bonusPanel.offsetX + bonusItems[i].bonusPanel.getX(), bonusItems[i].bonusPanel.offsetY + bonusItems[i].bonusPanel.getY(),
                            bonusItems[i].bonusPanel.getWidth(), bonusItems[i].bonusPanel.getHeight())) {
                        this.impactSprite.offsetX = bonusItems[i].bonusPanel.offsetX;
                        this.impactSprite.offsetY = this.sprite.offsetY;
                        bonusItems[i].tick();
                        this.moving = false;
                    }
                }
            }
        }

        if (this.moving) {
            final int rx = -absoluteScrollX + worldX;
            final int ry = -absoluteScrollY + worldY;
            if (rx < 0 || rx > 320 || ry < 0 || ry > 240) {
                this.moving = false;
            }
        }

        if (this.moving) {
            short tileFlag = currentLevel.getTileFlags(worldX, worldY);
            switch (tileFlag) {
                case 0:
                    break;
                case 1:
                case 2:
                case 4:
                case 8:
                    this.moving = false;
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    this.impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;
                    this.collided = true;
                    break;
                case 64:
                    if (this.angle != 90 && this.angle != 270) {
                        this.moving = false;
                    }
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    this.impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;
                    this.collided = true;
                    break;
                default:
                    this.moving = false;
                    if (this.spawnInfo.owner.sprite.mirrorX) {}
                    this.impactSprite.offsetX = worldX / currentLevel.tileWidth * currentLevel.tileWidth;
                    this.collided = true;
                    break;
            }
            if (!this.moving) {
                this.impactSprite.offsetY = this.sprite.offsetY;
            }
        }

        this.sprite.advanceLooping();
    }

    /**
     * Render the projectile sprite using its current sequence and orientation.
     */
    public final void render(Graphics g, short cameraX, short cameraY) {
        // Types 1 and 3 always use sequence 0. Other types choose among seven sequences by angle
        // in 30-degree steps, giving angles mirrored about 180 the same sequence (150 and 210 both
        // use 1) and flipping horizontally above 180. An angle off that grid keeps the previous
        // sequence.
        switch (this.spawnInfo.type) {
            case 1:
            case 3:
                sprite.setSequence(0);
                break;
            default:
                switch (angle) {
                    case 180:
                        sprite.setSequence(0);
                        break;
                    case 150:
                    case 210:
                        sprite.setSequence(1);
                        break;
                    case 120:
                    case 240:
                        sprite.setSequence(2);
                        break;
                    case 90:
                    case 270:
                        sprite.setSequence(3);
                        break;
                    case 60:
                    case 300:
                        sprite.setSequence(4);
                        break;
                    case 30:
                    case 330:
                        sprite.setSequence(5);
                        break;
                    case 0:
                    case 360:
                        sprite.setSequence(6);
                        break;
                    default:

                }
                if (angle > 180) {
                    sprite.mirrorX = true;
                } else {
                    sprite.mirrorX = false;
                }
                break;
        }

        sprite.draw(g, cameraX, cameraY);

    }


}
