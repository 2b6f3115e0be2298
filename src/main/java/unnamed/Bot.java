package unnamed;

/**
 * One BOX object of a level, by mode: 0 and 1 the bases of the player and enemy sides, 2 and 3
 * the flags they carry home, 4 a weapon box, 5 and 6 health boxes. update() runs the flag game: a
 * unit takes its side's flag by touching it, carries it, and scores it at its own base.
 */
public final class Bot {

    /**
     * Frames an item box stays used before it can be taken again.
     */
    private static final int REFILL_TICKS = 150;

    /**
     * Fixed per box; playAction also uses it as the animation sequence, so each mode shows its own
     * look.
     */
    public byte mode;
    /**
     * 2 at home and available; 0 while a flag is carried or an item box is used.
     */
    public byte state;
    /**
     * Whether the box is on camera; only then is it drawn.
     */
    public boolean collided;
    /**
     * Anchored at the centre of the box's feet.
     */
    public SpritePlayer sprite;
    /**
     * Home position: setMode(2) puts the sprite back here.
     */
    private int savedX;
    private int savedY;
    /**
     * Non-null only while a flag is carried, and that unit's carryingFlag stays true for the whole
     * time.
     */
    private Monster carrier;
    /**
     * Frames since an item box was used; take resets it to 0.
     */
    private int usedTicks;

    public Bot(SpriteAnimation frames) {
        sprite = new SpritePlayer(frames);
    }

    public final void setSavedX(int x) {
        savedX = x;
    }

    public final void setSavedY(int y) {
        savedY = y;
    }

    public final void playAction() {
        sprite.setSequence(mode);
        state = 2;
    }

    /**
     * A new Rect on every call, since callers keep and change it.
     */
    public final Rect getHitBox() {
        Rect rect = new Rect();
        // This box is 25 wide and 13 tall, ending at the feet. A sprite at (100, 200) covers x 88
        // to 112 and y 187 to 199.
        rect.set(sprite.offsetX - 12, sprite.offsetY - 13, 25, 13);
        return rect;
    }

    /**
     * Sets the state, not the mode. State 2 sends the box home, free to take: a carried flag is
     * dropped.
     */
    public final void setMode(byte s) {
        if (s == 2) {
            sprite.offsetX = savedX;
            sprite.offsetY = savedY;
            if (carrier != null) {
                carrier.setCarryingFlag(false);
                carrier = null;
            }
        }
        state = s;
    }

    public final void update() {
        Player2 level = GameCanvas.level;
        if (carrier != null) {
            carry(level);
        } else {
            // fall onto the floor below, at most 4 px a frame
            for (int i = 0; i < 4; i++) {
                // Any value other than 0 or -1 counts as ground and stops the fall.
                short floor = level.getCollision(this);
                if (floor != 0 && floor != -1) {
                    break;
                }
                sprite.addOffsetY(1);
            }
            // Modes 0 and 1 are bases and are never taken.
            if (state == 2 && mode > 1) {
                take();
            } else if (state == 0 && ++usedTicks > REFILL_TICKS) {
                state = 2;
            }
        }
        sprite.advanceLooping();
        // Checked after the move, so render culling uses this frame's position.
        collided = GameConstants.rectOverlap(getHitBox(), level.getCameraRect());
    }

    /**
     * The flag moves with its carrier and goes home when the carrier dies or scores it at its own
     * base.
     */
    private void carry(Player2 level) {
        // Any carrier state other than 0, or capture, counts as death here.
        if (carrier.state != 0 || carrier.captured) {
            setMode((byte) 2);
            return;
        }
        sprite.offsetX = carrier.sprite.offsetX;
        sprite.offsetY = carrier.sprite.offsetY;
        // A mode 2 flag is the player side's, so it scores at the player's base.
        Bot base = mode == 2 ? level.getPlayerBase() : level.getEnemyBase();
        if (GameConstants.rectOverlap(carrier.getBounds(), base.getHitBox())) {
            if (mode == 2) {
                GameCanvas.playerFlags++;
            } else {
                GameCanvas.enemyFlags++;
            }
            // The score is counted first. setMode(2) then clears the carrier's flag and sends this
            // flag home.
            setMode((byte) 2);
        }
    }

    /**
     * A live unit touching the box takes it: its side's flag (mode 2 for the player's side, 3 for
     * the enemy's; of the units with a brain only the runner, the one that takes a flag home), or
     * an item. The player takes a weapon only while holding Down.
     */
    private void take() {
        Monster[] units = GameCanvas.units;
        for (int i = 0; i < units.length; i++) {
            Monster unit = units[i];
            // Only live, free units that overlap the box can take it.
            if (unit == null || unit.state != 0 || unit.captured || !GameConstants.rectOverlap(unit.getBounds(), getHitBox())) {
                continue;
            }
            boolean training = unit == GameCanvas.player && GameCanvas.gameMode == 2;
            if (mode < 4) {
                // && binds tighter than ||, so a unit without a brain passes this test. A unit
                // with a brain must be of type 2.
                if (unit.carryingFlag || unit.isPlayerSide != (mode == 2) || unit.brain != null && unit.brain.type != 2) {
                    continue;
                }
                carrier = unit;
                unit.setCarryingFlag(true);
                if (training && GameCanvas.tutorialStep == 10) {
                    GameCanvas.setPendingState((byte) 11);
                }
            } else {
                if (mode == 4) {
                    // A unit with a brain always takes the weapon. The brainless player takes it
                    // only while crouching.
                    if (unit.brain == null && !unit.crouching) {
                        continue;
                    }
                    // The weapon given is picked at random.
                    unit.setAiMode((byte) GameConstants.randomRange(1, 3));
                } else if (mode == 5) {
                    unit.heal(unit.maxHp / 2);
                } else {
                    unit.heal(unit.maxHp);
                    unit.addStamina(120);
                }
                usedTicks = 0;
                if (training && GameCanvas.tutorialStep == 4) {
                    GameCanvas.setPendingState((byte) 5);
                } else if (training && mode == 4 && GameCanvas.tutorialStep == 9) {
                    GameCanvas.setPendingState((byte) 10);
                }
            }
            // Only the first qualifying unit in the array takes the box each frame.
            state = 0;
            return;
        }
    }

    public final void render() {
        if (state == 2) {
            sprite.draw(GameCanvas.screenGraphics, GameCanvas.level.cameraX, GameCanvas.level.cameraY);
        }
    }

    public final void release() {
        sprite = null;
        carrier = null;
    }
}
