/*
 * Runs one combat unit on a side-view tile map. It owns a body sprite, its own effect sprite and a
 * weapon object (Ship), and moves through three states: 0 alive, 1 dead, 2 returning. Each frame,
 * update calls updateFrame, which reads the actionFlags bits set by queueJump, addFlag, moveDir
 * and input, walks, runs the jump integrator, then clears the bits. takeDamage and applyHit set
 * stunTimer and attackState, and switch to state 1 when hp runs out. update then plays the death,
 * capture, respawn and transport sequences. render and drawHealthBar read the same fields, and
 * much state is shared through static fields of GameCanvas and GameConstants.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster
{
    public SpritePlayer sprite;
    public Ship ai;
    /**
     * Bit set read and cleared by updateFrame: 1 runs the aim/move step, 2 walks left, 4 walks
     * right, 8 fires a jump pulse, 0x10 asks to drop through ground, 0x20 holds the jump for extra
     * lift, 0x40 starts the hop from startDying. addFlag(0) wipes every bit.
     */
    public int actionFlags;
    /**
     * 1 turns into walk bit 2 and 0 into walk bit 4 each frame. -1 means no direction and is
     * restored on landing and when mounting an obstacle.
     */
    public byte moveDir;
    public byte hitWidth, hitHeight;
    public short tileX, tileY;
    /**
     * Acts as this unit's identity and is compared with GameConstants.runnerIndex, playerIndex and
     * rivalIndex. It is also passed to obstacles as the rider id.
     */
    public byte layer;
    public byte level;
    public boolean invulnerable;
    /**
     * Negative values rise and positive values fall. The magnitude is the number of one-pixel
     * steps taken per frame by the jump integrators.
     */
    public short verticalSpeed;
    private boolean grounded;
    public boolean isPlayerSide;
    public byte lives;
    public short hp;
    public short maxHp;
    /**
     * Kept in 0..120 by addStamina and refilled to MAX_STAMINA by setAiMode. Firing drains it by
     * ai.range every third tick.
     */
    public short stamina;
    public short detectRange;
    public short attackPower;
    public short moveSpeed;
    /**
     * Pixels moved per walk step; it is reset to moveSpeed once energyRecharge reaches 0. render
     * and the edge clamps treat moveSpeed + 4 as the boosted case.
     */
    public short moveStep;
    /**
     * Starts at -3. It is added to verticalSpeed while airTime lasts, so it strengthens the rise
     * rather than pulling down.
     */
    public byte gravity;
    public boolean hitStunned;
    public boolean knockedDown;
    public boolean carryingFlag;
    public boolean inRange;
    public boolean moving;
    /**
     * Counted down once per render call while positive, and isRecovering reports true while it is
     * above 0. applyHit sets it to 5 or 60.
     */
    public byte stateTimer;
    public short energy;
    /**
     * Starts at 30 and drops by one per frame in updateFrame. While it is positive, takeDamage
     * spends 5 energy instead of hp.
     */
    public int energyRecharge;
    /**
     * -1 means no reaction. 0 is a flinch, 1 a knockback (hit type -1), 2 a long stun (hit type 1)
     * and 3 the state after more than four type-2 hits.
     */
    public byte attackState;
    public boolean riding;
    public byte targetIndex;
    public boolean capturing;
    public boolean captured;
    private static final short MAX_STAMINA = 120;
    private static final int ENERGY_RECHARGE = 30;
    /**
     * Static, so every unit's boosted frames add to the same count.
     */
    public static int combo = 0;
    /**
     * Static and raised by every counted checkCaptureTargets call from any unit, including the
     * calls made through isOnGround.
     */
    public static int idleTicks = 0;
    /**
     * Static. Each constructor builds a new sheet and stores it here, so it holds the sheet of the
     * most recently built unit.
     */
    public static SpriteAnimation effectSheet = null;
    public SpritePlayer effectSprite;
    public byte state;
    public boolean crouching;
    public int jumpTopY;
    public int travelY;
    public int idleFrame;
    public Rect hitBox;
    public Rect boundBox;
    /**
     * Cached results of measureJump for types 1 and 2. A value of 0 means not measured yet.
     */
    public int cachedUpJump;
    public int cachedDownJump;
    /**
     * The verticalSpeed that queueJump saw on its previous call. It is used to catch the moment
     * the rise turns into a fall.
     */
    private int lastCharge;
    public PathController brain;
    /**
     * Cycles 0..97 and gates updateMovement to ticks where tick % 3 == 1.
     */
    private byte tick;
    /**
     * Jump pulses left. Landing sets it to 2, and each bit-8 pulse in updateFrame uses one.
     */
    private byte jumpPhase;
    /**
     * Frames of extra lift left while bit 0x20 is held. Landing sets it to 4.
     */
    private byte airTime;
    private boolean alerted;
    /**
     * While it is non-zero, takeDamage and applyHit ignore hits. updateFrame lowers it by one per
     * frame.
     */
    public byte stunTimer;
    /**
     * Counts type-2 hits. idleTime resets it once more than 30 frames pass without one.
     */
    private byte hitCount;
    private short idleTime;
    /**
     * Frames spent on the last capture frame before respawn. Single-player enemies need 50.
     */
    private int captureCount;
    private short defense;

    /**
     * Draws the unit for its current state. Dead and returning units show the effect sprite while
     * capturing, and living units show the body, weapon, flag icon and any recovery effect.
     */
    public final void render()
    {
        int offsetY = 0;
        byte addX = 0;
        int anchor = 0;
        Graphics g = GameCanvas.screenGraphics;
        Player2 level = GameCanvas.level;

        switch (state)
        {
            default:
                break;

            case 2:
                if (capturing)
                {
                    effectSprite.mirrorX = sprite.mirrorX;
                    effectSprite.offsetX = sprite.offsetX;
                    effectSprite.offsetY = sprite.offsetY;
                    effectSprite.draw(g, level.cameraX, level.cameraY);

                    // In state 2 the transport image is drawn centred on the effect sprite's x and
                    // 3 px above its y. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    if (state == 2)
                    {
                        SnowEffect.resetClip();
                        g.drawImage(
                            GameImages.transportImage,
                            effectSprite.offsetX - GameImages.transportImage.getWidth() / 2 - level.cameraX,
                            effectSprite.offsetY - level.cameraY - 3,
                            20);
                    }
                }
                else
                {
                    sprite.draw(g, level.cameraX, level.cameraY);
                }

                break;

            case 1:
                if (capturing)
                {
                    effectSprite.mirrorX = sprite.mirrorX;
                    effectSprite.offsetX = sprite.offsetX;
                    effectSprite.offsetY = sprite.offsetY;
                    effectSprite.draw(g, level.cameraX, level.cameraY);
                }
                else
                {
                    sprite.draw(g, level.cameraX, level.cameraY);
                }

                break;

            case 0:
                if (attackState != -1)
                {
                    renderAttack(g, level);
                }
                else
                {
                    sprite.draw(g, level.cameraX, level.cameraY);

                    // Sequence 4 is the death/knockback hop set by startDying, and the weapon is
                    // hidden while it plays.
                    if (sprite.sequenceIndex != 4)
                    {
                        ai.draw();
                    }

                    // combo grows on every frame drawn with the boosted moveStep. Past 15 such
                    // frames, while the body plays sequence 1, an effect-8 trail is drawn facing
                    // the other way, 10 px below the feet.
                    if (moveStep == moveSpeed + 4)
                    {
                        combo++;
                        if (combo > 15 && sprite.sequenceIndex == 1)
                        {
                            effectSprite.setSequence(8);
                            effectSprite.mirrorX = !sprite.mirrorX;
                            effectSprite.offsetX = sprite.offsetX;
                            effectSprite.offsetY = sprite.offsetY + 10;
                            effectSprite.draw(g, level.cameraX, level.cameraY);
                            effectSprite.advanceLooping();
                        }
                    }
                }

                // The side icon is drawn 2 tiles above the feet. Versus mode on player side 1 swaps
                // the two side icons.
                addX = -5;
                // With tileHeight 16 the icon sits 32 px above the sprite's y, shifted 5 px left
                // by addX.
                offsetY = sprite.offsetY - 2 * level.tileHeight;
                anchor = 20;

                if (carryingFlag)
                {
                    if (GameConstants.versusMode)
                    {
                        if (GameCanvas.getPlayerSide() == 0)
                        {
                            // mapIcon is cut into 5 equal cells and the cell's x is index * width
                            // / 5. With width 100, index 3 picks x 60 and width 20.
                            SnowEffect.drawImageRegion(g,GameImages.mapIcon,(isPlayerSide ? 3 : 2) * GameImages.mapIcon.getWidth() / 5, 0,GameImages.mapIcon.getWidth() / 5,
                                GameImages.mapIcon.getHeight(), 0,
                                sprite.offsetX - level.cameraX + addX, offsetY - level.cameraY, anchor);
                        }
                        else
                        {
                            SnowEffect.drawImageRegion(g,GameImages.mapIcon,(isPlayerSide ? 2 : 3) * GameImages.mapIcon.getWidth() / 5, 0,GameImages.mapIcon.getWidth() / 5,
                                GameImages.mapIcon.getHeight(), 0,
                                sprite.offsetX - level.cameraX + addX, offsetY - level.cameraY, anchor);
                        }
                    }
                    else
                    {
                        SnowEffect.drawImageRegion(g,GameImages.mapIcon,(isPlayerSide ? 3 : 2) * GameImages.mapIcon.getWidth() / 5, 0,GameImages.mapIcon.getWidth() / 5,
                            GameImages.mapIcon.getHeight(), 0,
                            sprite.offsetX - level.cameraX + addX, offsetY - level.cameraY, anchor);
                    }
                }

                // render is what counts stateTimer down, so a recovery lasts that many drawn
                // frames.
                if (stateTimer > 0)
                {
                    renderIdle(g, level);
                    stateTimer = (byte)(stateTimer - 1);
                }

                break;
        }
    }

    /**
     * Picks the effect sequence shown while stateTimer is positive. It uses 6 for a hit stun with
     * more than 5 frames left, 7 for a knock-down or the last 5 frames, and otherwise sequence 0
     * held at frame 3.
     */
    private void renderIdle(Graphics g, Player2 level)
    {
        // attackState is cleared when 2 or fewer recovery frames remain.
        if (stateTimer <= 2)
        {
            attackState = -1;
        }

        // idleFrame cycles 0..6, and each wrap also ends a hit stun.
        if (idleFrame > 5)
        {
            if (hitStunned)
            {
                hitStunned = false;
            }

            idleFrame = 0;
        }
        else
        {
            idleFrame++;
        }

        if (hitStunned && stateTimer > 5)
        {
            effectSprite.setSequence(6);
        }
        else if (knockedDown)
        {
            effectSprite.setSequence(7);

            // The knock-down ends on the last frame of sequence 7. render then lowers stateTimer
            // from 0 to -1, which isRecovering still treats as not recovering.
            if (effectSprite.isLastFrame())
            {
                knockedDown = false;
                stateTimer = 0;
            }
        }
        else if (stateTimer <= 5)
        {
            effectSprite.setSequence(7);
        }
        else
        {
            effectSprite.setSequence(0);
            effectSprite.frameIndex = 3;
        }

        // Sequence 7 keeps the position it had when it started instead of following the body.
        if (effectSprite.sequenceIndex != 7)
        {
            effectSprite.mirrorX = sprite.mirrorX;
            effectSprite.offsetX = sprite.offsetX;
            effectSprite.offsetY = sprite.offsetY;
        }

        effectSprite.draw(g, level.cameraX, level.cameraY);

        // Sequence 6 loops. Every other sequence stops on its last frame.
        switch (effectSprite.sequenceIndex)
        {
            case 6:
                effectSprite.advanceLooping();
                return;

            default:
                if (effectSprite.isLastFrame() == false)
                {
                    effectSprite.advanceLooping();
                }
                return;
        }
    }

    /**
     * Draws the hit reaction for attackState. 0 shows effect 3 for the last stun frame and then
     * the body, 1 shows the body only, and 2 loops effect 2. Any other value draws nothing.
     */
    private void renderAttack(Graphics g, Player2 level)
    {
        switch (attackState)
        {
            default:
                return;

            case 0:
                if (stunTimer < 2)
                {
                    effectSprite.setSequence(3);
                    effectSprite.mirrorX = sprite.mirrorX;
                    effectSprite.offsetX = sprite.offsetX;
                    effectSprite.offsetY = sprite.offsetY;
                    effectSprite.draw(g, level.cameraX, level.cameraY);
                    return;
                }

                sprite.draw(g, level.cameraX, level.cameraY);

                if (sprite.sequenceIndex != 4)
                {
                    ai.draw();
                    return;
                }

                return;

            case 1:
                sprite.draw(g, level.cameraX, level.cameraY);
                return;

            case 2:
                effectSprite.setSequence(2);
                effectSprite.mirrorX = sprite.mirrorX;
                effectSprite.offsetX = sprite.offsetX;
                effectSprite.offsetY = sprite.offsetY;
                effectSprite.draw(g, level.cameraX, level.cameraY);
                effectSprite.advanceLooping();
            break;
        }
    }

    /**
     * Draws the HUD panel for this unit: frame, hp bar, stamina segments, flag and lives counters,
     * and the head portrait. Screen size 320x240 is assumed by the clip reset below.
     */
    public final void drawHealthBar()
    {
        Graphics g = GameCanvas.screenGraphics;
        int offsetX = 0;
        int offsetY = 0;
        SnowEffect.resetClip();

        // The player side always uses the top-left corner, 4 px in.
        if (isPlayerSide)
        {
            offsetX = 4;
            offsetY = 4;
        }
        else
        {
            // enemy bars take turns between the remaining screen corners
            switch (GameConstants.hudSlot)
            {
                // Slot 1 is bottom-left, 2 is bottom-right and 0 is top-right, where 316 leaves a
                // 4 px margin on a 320-wide screen. Any other slot matches no case and leaves the
                // panel at 0,0.
                case 1:
                    offsetX = 4;
                    offsetY = 190;
                    break;
                case 2:
                    offsetX = 316 - GameImages.infoImages[0].getWidth();
                    offsetY = 190;
                    break;
                case 0:
                    offsetX = 316 - GameImages.infoImages[0].getWidth();
                    offsetY = 4;
                    break;
            }

            // Each enemy panel drawn moves on to the next slot.
            GameConstants.hudSlot++;
        }

        g.drawImage(GameImages.infoImages[0], offsetX, offsetY, 20);
        // The hp bar width is hpBarWidth * hp / maxHp. Example: hpBarWidth 40, hp 30, maxHp 120 gives
        // 10 pixels. maxHp must not be 0.
        SnowEffect.drawColorLine(
            offsetX + GameConstants.hpBarX, offsetY + GameConstants.hpBarY + 0,
            offsetX + GameConstants.hpBarX + GameConstants.hpBarWidth * hp / maxHp, offsetY + GameConstants.hpBarY + 0,
            2121185);
        // Four one-pixel lines in different colours stack into a bar 4 px tall, and all of them
        // use the same width.
        SnowEffect.drawColorLine(
            offsetX + GameConstants.hpBarX, offsetY + GameConstants.hpBarY + 1,
            offsetX + GameConstants.hpBarX + GameConstants.hpBarWidth * hp / maxHp, offsetY + GameConstants.hpBarY + 1,
            6402815);
        SnowEffect.drawColorLine(
            offsetX + GameConstants.hpBarX, offsetY + GameConstants.hpBarY + 2,
            offsetX + GameConstants.hpBarX + GameConstants.hpBarWidth * hp / maxHp, offsetY + GameConstants.hpBarY + 2,
            803253);
        SnowEffect.drawColorLine(
            offsetX + GameConstants.hpBarX, offsetY + GameConstants.hpBarY + 3,
            offsetX + GameConstants.hpBarX + GameConstants.hpBarWidth * hp / maxHp, offsetY + GameConstants.hpBarY + 3,
            2121185);

        int staminaSegments = 7;
        int segmentWidth = GameImages.infoImages[1].getWidth();
        // The clip shows only the filled share of 7 segments. With segment width 6 and stamina 60
        // it is 6 * 7 * 60 / 120 = 21 px, or three and a half segments. Height 500 just spans the
        // whole panel.
        g.setClip(offsetX + GameConstants.staminaX, offsetY + GameConstants.staminaY, segmentWidth * staminaSegments * stamina / MAX_STAMINA, 500);

        for (int i = 0; i < staminaSegments; i++)
        {
            g.drawImage(GameImages.infoImages[1],offsetX + GameConstants.staminaX + i * segmentWidth,offsetY + GameConstants.staminaY,20);
        }

        // Restore the full-screen clip so that later drawing is not cut.
        g.setClip(0, 0, 320, 240);
        // The second counter starts three sevenths of the icon strip width to the right of the
        // first.
        int secondaryXOffset = 3 * GameImages.mapIcon.getWidth() / 7;
        int cellW = GameImages.mapIcon.getWidth() / 5;
        int iconHeight = GameImages.mapIcon.getHeight();
        int textYOffset = offsetY + 1 + GameImages.infoImages[0].getHeight();
        // Cells 3/2 mark the flag counter and cells 0/1 the lives counter, picked by side.
        g.drawRegion(GameImages.mapIcon,(isPlayerSide ? 3 : 2) * cellW,0,cellW,iconHeight,0,offsetX,textYOffset,20);
        g.drawRegion(GameImages.mapIcon,(isPlayerSide ? 0 : 1) * cellW,0,cellW,iconHeight,0,offsetX + secondaryXOffset,textYOffset,20);
        g.setFont(GameCanvas.font);
        // 16711680 is 0xFF0000, pure red, used for both counters.
        g.setColor(16711680);
        int labelX = offsetX + GameConstants.countLabelX;
        int labelY = offsetY + GameConstants.countLabelY + 1 + GameImages.infoImages[0].getHeight();

        if (isPlayerSide)
        {
            g.drawString(String.valueOf(GameCanvas.playerFlags), labelX, labelY, 20);
            g.drawString(String.valueOf(lives), secondaryXOffset + labelX, labelY, 20);
        }
        else
        {
            g.drawString(String.valueOf(GameCanvas.enemyFlags), labelX, labelY, 20);
            g.drawString(String.valueOf(lives), secondaryXOffset + labelX, labelY, 20);
        }

        // level is 1-based, as in the constructor's unitStats lookup, so level 1 uses head image
        // 0.
        g.drawImage(GameImages.headImages[level - 1], offsetX + 5, offsetY + 5, 20);
    }

    /**
     * update drives three states: 0 is alive, 1 is dead (throw, then capture effect), 2 is
     * returning (transport effect). State 0 also delivers damage to the unit at index rivalIndex
     * when rivalDamage is 0 or more, and it is consumed once.
     */
    public final void update()
    {
        // Only state 0 runs movement and physics. States 1 and 2 only drive sequences.
        switch (state)
        {
            case 0:
                updateFrame();

                if (GameConstants.rivalDamage >= 0)
                {
                    GameCanvas.units[GameConstants.rivalIndex].takeDamage(GameConstants.rivalDamage);
                    GameConstants.rivalDamage = -1;
                    // The pending damage is delivered once and the -1 marker stops a repeat. Other
                    // units reading it this frame see nothing.
                    return;
                }
                break;

            case 1:
            {
                Player2 level = GameCanvas.level;

                switch (sprite.sequenceIndex)
                {
                    // Sequence 0 in state 1 means the death hop has landed. The capture effect 5
                    // begins and capturing switches render to the effect sprite.
                    case 0:
                        sprite.advanceLooping();
                        capturing = true;
                        effectSprite.setSequence(5);
                        break;

                    case 4:
                        if (sprite.isLastFrame())
                        {
                            if (isOnGround())
                            {
                                sprite.setSequence(0);
                                stepJumpLoop();
                                snapToTile(true);
                                attackState = -1;
                                stunTimer = 0;

                                // out of lives: hand the chase over to another enemy
                                if (--lives <= 0)
                                {
                                    captured = true;

                                    // When the dead enemy was the runner, each living enemy whose
                                    // layer differs from the current runner is given brain type 2
                                    // and made runner in turn. runnerIndex ends at the last one
                                    // visited.
                                    if (!isPlayerSide && layer == GameConstants.runnerIndex)
                                    {
                                        for (int i = 0; i < GameCanvas.units.length; i++)
                                        {
                                            if (!GameCanvas.units[i].isPlayerSide && GameCanvas.units[i].layer != GameConstants.runnerIndex && !GameCanvas.units[i].captured)
                                            {
                                                GameCanvas.units[i].brain.setType((byte)2);
                                                GameConstants.runnerIndex = GameCanvas.units[i].layer;
                                                LogForm.log("change the monster's ai to capture++" + i);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // The airborne corpse drifts moveSpeed - 3 px per frame, to the right
                            // when mirrored and to the left otherwise, unless the wall type is
                            // something other than -1 or 0. moveSpeed 5 drifts 2 px.
                            if (isOnGround() == false)
                            {
                                if (sprite.mirrorX)
                                {
                                    switch (level.getRightWallType(sprite.offsetX, sprite.offsetY, hitHeight))
                                    {
                                        case -1:
                                        case 0:
                                            sprite.addOffsetX(moveSpeed - 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    switch (level.getLeftWallType(sprite.offsetX, sprite.offsetY, hitHeight))
                                    {
                                        case -1:
                                        case 0:
                                            sprite.addOffsetX(-(moveSpeed - 3));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            sprite.advanceLooping();
                        }

                        // Gravity still runs every frame, and snapToTile(true) keeps the feet on
                        // the tile surface.
                        stepJumpLoop();
                        snapToTile(true);
                        break;

                    default:
                        break;
                }

                switch (effectSprite.sequenceIndex)
                {
                    case 5:
                        // isLastFrame stays true while the effect holds its last frame. A
                        // single-player enemy therefore waits 50 updates, raising captureCount
                        // once each, while the player side and versus units respawn at once.
                        if (effectSprite.isLastFrame())
                        {
                            hp = maxHp;

                            if (!GameConstants.versusMode && !isPlayerSide)
                            {
                                captureCount++;
                            }
                            else
                            {
                                captureCount = 50;
                            }

                            if (captureCount >= 50)
                            {
                                // A player-side unit on a finished level is not respawned, but
                                // captureCount is still cleared.
                                if (!isPlayerSide || !level.finished)
                                {
                                    hp = maxHp;
                                    respawn();
                                    // setState(2) refills hp and render switches to drawing the
                                    // transport image.
                                    setState((byte)2);
                                    effectSprite.setSequence(4);
                                }

                                captureCount = 0;
                                return;
                            }
                            break;
                        }

                        effectSprite.advanceLooping();
                        break;

                    default:
                        break;
                }
                return;
            }

            case 2:
                // Forces the transport effect. When advanceOnce returns true the unit comes back
                // alive with full hp and the idle sequence.
                if (effectSprite.sequenceIndex != 4)
                {
                    effectSprite.setSequence(4);
                }

                switch (effectSprite.sequenceIndex)
                {
                    case 4:
                        if (effectSprite.advanceOnce())
                        {
                            capturing = false;
                            setState((byte)0);
                            sprite.setSequence(0);
                            hp = maxHp;
                        }
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Moves the unit to its base, releases any carried flag, faces it toward the map centre and
     * resets its AI and timers. Single-player picks the base by side, and versus picks it by which
     * side the local player holds.
     */
    private void respawn()
    {
        Player2 level = GameCanvas.level;
        Bot[] spawns = level.buttons;

        if (!GameConstants.versusMode)
        {
            if (isPlayerSide)
            {
                sprite.offsetX = spawns[level.playerBaseIndex].sprite.offsetX;
                sprite.offsetY = spawns[level.playerBaseIndex].sprite.offsetY;
                // Single-player enemies skip level.setTarget, and only the other branches call it.
                level.setTarget(sprite.offsetX, sprite.offsetY);
                level.getPlayerCarriedFlag().setMode((byte)2);
                setCarryingFlag(false);
            }
            else
            {
                sprite.offsetX = spawns[level.enemyBaseIndex].sprite.offsetX;
                sprite.offsetY = spawns[level.enemyBaseIndex].sprite.offsetY;
                level.getEnemyCarriedFlag().setMode((byte)2);
                setCarryingFlag(false);
            }
        }
        else if (GameCanvas.getPlayerSide() == 0 && layer == GameConstants.playerIndex || GameCanvas.getPlayerSide() == 1 && layer == GameConstants.rivalIndex)
        {
            sprite.offsetX = spawns[level.playerBaseIndex].sprite.offsetX;
            sprite.offsetY = spawns[level.playerBaseIndex].sprite.offsetY;
            level.setTarget(sprite.offsetX, sprite.offsetY);
            level.getPlayerCarriedFlag().setMode((byte)2);
            setCarryingFlag(false);
        }
        else if (GameCanvas.getPlayerSide() == 1 && layer == GameConstants.playerIndex || GameCanvas.getPlayerSide() == 0 && layer == GameConstants.rivalIndex)
        {
            sprite.offsetX = spawns[level.enemyBaseIndex].sprite.offsetX;
            sprite.offsetY = spawns[level.enemyBaseIndex].sprite.offsetY;
            level.setTarget(sprite.offsetX, sprite.offsetY);
            level.getEnemyCarriedFlag().setMode((byte)2);
            setCarryingFlag(false);
        }

        // With 40 columns of 16 px the midpoint is 320, so a spawn at x 400 is mirrored.
        if (sprite.offsetX > level.tileWidth * level.columns / 2)
        {
            sprite.mirrorX = true;
        }
        else
        {
            sprite.mirrorX = false;
        }

        // Weapon mode 0 with full stamina, cleared timers and flags, then a camera update to the
        // new position.
        setAiMode((byte)0);
        resetState();
        level.updateCamera();
    }

    private void resetState()
    {
        stateTimer = 0;
        attackState = -1;
        stunTimer = 0;
        energyRecharge = 0;
        sprite.setSequence(0);
        // addFlag(0) clears every pending action bit.
        addFlag(0);
        riding = false;
    }

    /**
     * Aim step for ticks when bit 1 is set and stamina allows. The unit fires on every third tick
     * and stops and aims otherwise.
     */
    private void updateMovement()
    {
        chooseAction();
        tick = (byte)(tick + 1);
        // tick runs 0..97. Ticks 1, 4, ..., 97 act, then the wrap to 0 makes the gap from 97 to 1
        // only two frames.
        tick = (byte)(tick % 98);

        // only act on every third tick
        if (tick % 3 != 1)
        {
            return;
        }

        if (stamina > 0 && sprite.sequenceIndex != 24)
        {
            moving = true;
            ai.fire();

            // Weapon type 0, invulnerability and game mode 2 all skip the stamina cost. The result
            // is clamped at 0.
            if (ai.type != 0 && invulnerable == false && GameCanvas.gameMode != 2)
            {
                stamina -= ai.range;

                if (stamina < 0)
                {
                    stamina = 0;
                }
            }
        }
        else
        {
            moving = false;
            ai.aimAndShoot();
        }

        // travelY adds one walk step per frame while falling.
        if (verticalSpeed > 0)
        {
            travelY += moveStep;
        }
    }

    private boolean isCarryingFlag()
    {
        return carryingFlag;
    }

    /**
     * Aim step used when firing is not allowed. Enemies turn to face the player's x, and out of
     * stamina, carrying the flag or sequence 24 stops the unit and aims.
     */
    private void updateAi()
    {
        chooseAction();

        if (isPlayerSide == false)
        {
            if (GameCanvas.player.sprite.offsetX > sprite.offsetX)
            {
                sprite.mirrorX = false;
            }
            else
            {
                sprite.mirrorX = true;
            }
        }

        if (stamina <= 0 || isCarryingFlag() || sprite.sequenceIndex == 24)
        {
            moving = false;
            ai.aimAndShoot();
        }

        if (verticalSpeed > 0)
        {
            travelY += moveStep;
        }
    }

    /**
     * The upward speed of 8 is applied at once so the hop starts in this frame.
     */
    private void startDying()
    {
        sprite.setSequence(4);
        verticalSpeed = -8;
        stepJumpLoop();
    }

    /**
     * Faces the body toward ai.targetAngle, mirrored above 180 and plain below it, then picks an
     * aiming sequence from ai.angle. On the ground that is sequence 15 at 0/360 down to 9 at 180,
     * and in the air 22 down to 16.
     */
    private void chooseAction()
    {
        if (sprite.mirrorX && ai.targetAngle < 180)
        {
            sprite.mirrorX = false;
        }
        else if (sprite.mirrorX == false && ai.targetAngle > 180)
        {
            sprite.mirrorX = true;
        }

        // On the ground, no stamina, carrying the flag, team 0 or a contact alert switch to
        // sequence 24 and use up the alert. In the air the same reasons leave the sequence
        // unchanged.
        if (isOnGround())
        {
            if (stamina <= 0 || isCarryingFlag() || ai.getTeam() == 0 || alerted)
            {
                alerted = false;
                sprite.setSequence(24);
                return;
            }
        }
        else if (stamina <= 0 || isCarryingFlag() || ai.getTeam() == 0 || alerted)
        {
            return;
        }

        if (isOnGround())
        {
            // Angles equally far from 180 share a sequence, for example 30 and 330 both use 14.
            // Angles that are not multiples of 30 keep the current sequence.
            switch (ai.angle)
            {
                case 0:
                case 360:
                    sprite.setSequence(15);
                    return;

                case 30:
                case 330:
                    sprite.setSequence(14);
                    return;

                case 60:
                case 300:
                    sprite.setSequence(13);
                    return;

                case 90:
                case 270:
                    sprite.setSequence(12);
                    return;

                case 120:
                case 240:
                    sprite.setSequence(11);
                    return;

                case 150:
                case 210:
                    sprite.setSequence(10);
                    return;

                case 180:
                    sprite.setSequence(9);
                    return;

                default:
                    return;
            }
        }

        switch (ai.angle)
        {
            case 360:
            case 0:
                sprite.setSequence(22);
                break;
            case 330:
            case 30:
                sprite.setSequence(21);
                return;
            case 300:
            case 60:
                sprite.setSequence(20);
                return;
            case 270:
            case 90:
                sprite.setSequence(19);
                return;
            case 240:
            case 120:
                sprite.setSequence(18);
                return;
            case 210:
            case 150:
                sprite.setSequence(17);
                return;
            case 180:
                sprite.setSequence(16);
                return;
            default:
                break;
        }
    }

    /**
     * Generic damage path. It is blocked by stun or invulnerability and soaked by energy while
     * energyRecharge lasts. Otherwise it takes a tenth of the damage, rounded down, so 25 costs 2
     * hp.
     */
    public final void takeDamage(int damage) {
        if (stunTimer > 0) {
            return;
        }
        if (invulnerable == true) {
            return;
        }
        if (energyRecharge > 0 && energy > 0) {
            // Each soaked hit costs 5 energy, so 100 energy absorbs 20 hits while the recharge
            // window lasts.
            energy -= 5;
            return;
        }

        // A 3-frame stun with a flinch, during which further hits are ignored.
        stunTimer = 3;
        hp -= damage / 10;
        attackState = 0;

        // A unit dies when its hp reaches zero. Death refills hp,
        // then enters state 1, so the counters and message fire only on the first death.
        if (hp <= 0) {
            hp = maxHp;
            if (state != 1) {
                if (isPlayerSide) {
                    GameCanvas.deathCount++;
                    GameCanvas.showMessage("你死了", -1, (byte)1);
                }
            }
            setState((byte)1);
        }
    }

    /**
     * Direct hit path. type -1 is a knockback that uses detectRange as damage, 1 a long stun, 2 a
     * combo hit and 0 or 3 a flinch. Damage is the hit value plus ai.speed minus defense.
     */
    public final void applyHit(int type, short damage) {
        // Hits are dropped while stunned, while recovering (except type -1) and during the long
        // stun.
        if (stunTimer > 0 || (isRecovering() && type != -1) || attackState == 2)
        {
            return;
        }

        if (invulnerable != true)
        {
            // With damage 10, ai.speed 3 and defense 2 the hit costs 11 hp.
            int hitDamage = damage + ai.speed - defense;

            switch (type)
            {
                case -1:
                    // A knockback on a recovering unit restarts a 5-frame knock-down.
                    if (isRecovering())
                    {
                        stateTimer = 5;
                        knockedDown = true;
                    }
                    stunTimer = 4;
                    attackState = 1;
                    hitDamage = detectRange - defense;
                    break;

                case 1:
                    attackState = 2;
                    stunTimer = 25;
                    break;

                case 2:
                    // A hit during the combo break state still deals damage but leaves the
                    // counters alone.
                    if (attackState == 3)
                    {
                        break;
                    }

                    hitCount++;
                    idleTime = 0;

                    // The fifth hit within 30-frame gaps breaks the combo. It sets attackState 3
                    // with 60 recovery frames and starts a new count.
                    if (hitCount > 4)
                    {
                        attackState = 3;
                        stunTimer = 3;
                        stateTimer = 60;
                        hitCount = 0;
                        break;
                    }
                    attackState = 0;
                    stunTimer = 1;
                    break;

                case 0:
                case 3:
                    attackState = 0;
                    stunTimer = 1;
                    break;
            }

            switch (attackState)
            {
                // A knockback replaces pending actions with bit 0x40. updateFrame turns that into
                // the startDying hop when the unit is airborne or has no walk direction.
                case 1:
                    addFlag(0);
                    addFlag(64);
                    break;
            }

            hp -= hitDamage;

            // hp is refilled at death. The kill or death counter and message fire only on the
            // first transition into state 1.
            if (hp <= 0)
            {
                hp = maxHp;

                if (state != 1)
                {
                    if (isPlayerSide == false)
                    {
                        GameCanvas.killCount++;
                        GameCanvas.showMessage("你杀死了一个敌人", -1, (byte)1);
                    }
                    else
                    {
                        GameCanvas.deathCount++;
                        GameCanvas.showMessage("你死了", -1, (byte)1);
                    }
                }

                setState((byte)1);
            }
        }
        else
        {
            return;
        }
    }

    /**
     * Loads the shared effect image if it is absent, then gives this unit a fresh sheet and its
     * own effect sprite player.
     */
    private void loadSprites()
    {
        effectSheet = null;

        if (GameImages.effectImage == null)
        {
            GameImages.effectImage = GameImages.loadImage("res/effect");
        }

        effectSheet = SpriteAnimation.createSprite("effect", GameImages.effectImage);
        effectSprite = null;
        effectSprite = new SpritePlayer(effectSheet);
    }

    /**
     * Reuses one Rect. The box is centred on the sprite's x and rises from its y: x 100, y 200
     * with 16x16 gives 92,184.
     */
    private Rect getHitBox()
    {
        hitBox.width = hitWidth;
        hitBox.height = hitHeight;
        hitBox.x = sprite.offsetX - hitBox.width / 2;
        hitBox.y = sprite.offsetY - hitBox.height;
        return hitBox;
    }

    /**
     * Frame-relative box of the body sprite in world pixels. It reuses boundBox, so each call
     * overwrites the previous result.
     */
    public final Rect getBounds()
    {
        boundBox.x = sprite.offsetX + sprite.getX();
        boundBox.y = sprite.offsetY + sprite.getY();
        boundBox.width = sprite.getWidth();
        boundBox.height = getFootY();
        return boundBox;
    }

    private int getFootY()
    {
        return sprite.getHeight();
    }

    /**
     * The pickup animation plays only when a live unit starts carrying the flag.
     */
    public final void setCarryingFlag(boolean state)
    {
        if (carryingFlag == false && state == true && captured == false)
        {
            sprite.setSequence(23);
        }

        carryingFlag = state;
    }

    /**
     * Flag 0 clears every bit. Any other value is ORed in, so several bits can be given at once.
     */
    public final void addFlag(int flag)
    {
        if (flag == 0)
        {
            actionFlags = 0;
            return;
        }

        if ((actionFlags & flag) == 0)
        {
            actionFlags |= flag;
        }
    }

    /**
     * inRange is true while the hit box overlaps the camera rectangle. checkShot reads the
     * player's value.
     */
    private void updateTarget()
    {
        Rect screenRect = GameCanvas.level.getCameraRect();
        inRange = GameConstants.rectOverlap(getHitBox(), screenRect);
    }

    public final boolean isStunned() {
        return stunTimer != 0;
    }

    public final boolean isRecovering()
    {
        if (stateTimer > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Decides whether this enemy can hit the player right now.
     * Returns {0, player layer} or {1, 0} on a hit, null otherwise.
     */
    public final byte[] checkShot()
    {
        if (isPlayerSide)
        {
            return null;
        }

        if (GameConstants.versusMode)
        {
            return null;
        }

        if (!isOnGround())
        {
            return null;
        }

        Monster player = GameCanvas.player;

        if (player.attackState == 2)
        {
            return null;
        }

        if (player.stunTimer > 0)
        {
            return null;
        }

        Player2 level = GameCanvas.level;
        Rect playerRect = new Rect();
        byte[] result = new byte[2];

        if (!player.inRange)
        {
            return null;
        }

        // Refreshes this unit's boundBox before the player's is read.
        getBounds();
        Rect playerBounds = player.getBounds();
        // The shot starts at the weapon animation's box corner in world pixels.
        int gunX = ai.animation.offsetX + ai.animation.getBoxX();
        int gunY = ai.animation.offsetY + ai.animation.getBoxY();
        int centerX = playerBounds.x + playerBounds.width / 2;
        int centerY = playerBounds.y + playerBounds.height / 2;
        playerRect.x = player.sprite.offsetX + player.sprite.getX();
        playerRect.y = player.sprite.offsetY + player.sprite.getY();
        playerRect.width = player.sprite.getWidth();
        playerRect.height = player.sprite.getHeight();

        // point blank
        if (Math.abs(gunX - centerX) < 24 && Math.abs(gunY - centerY) < 24)
        {
            if (player.inRange)
            {
                result[0] = 0;
                result[1] = GameConstants.playerIndex;
            }
            else
            {
                result[0] = 1;
                result[1] = 0;
            }

            if (gunX > centerX)
            {
                sprite.mirrorX = true;
            }
            else
            {
                sprite.mirrorX = false;
            }

            return result;
        }

        if (carryingFlag)
        {
            // An enemy carrying the flag can hit only at melee reach: less than 2 tiles horizontally and
            // less than 1 tile vertically.
            if (Math.abs(player.sprite.offsetX - sprite.offsetX) < 2 * level.tileWidth && Math.abs(player.sprite.offsetY - sprite.offsetY) < level.tileHeight)
            {
                result[0] = 0;
                result[1] = GameConstants.playerIndex;
                return result;
            }

            return null;
        }

        // Team 0 or below never fires a ranged shot.
        if (ai.getTeam() <= 0)
        {
            return null;
        }

        // A recovering player cannot be hit by the ray.
        if (player.isRecovering())
        {
            return null;
        }

        // trace along the aim direction until a wall or the map edge
        int distance = 0;
        // sin and cos are scaled by 10000; x follows sin and y cos, as shots fly. The ray advances
        // 16 pixels per step, and a 5x5 probe box is tested against the player's sprite rectangle.
        int sin = GameConstants.sin(ai.targetAngle);
        int cos = GameConstants.cos(ai.targetAngle);

        while (true)
        {
            // The -2 centres the 5x5 probe. With sin 10000, cos 0 and distance 32 the probe is at
            // gunX + 30, gunY - 2.
            int probeX = gunX + distance * sin / 10000 - 2;
            int probeY = gunY + distance * cos / 10000 - 2;

            // Any non-zero tile flag blocks the forward ray, and the search moves on to the
            // reverse ray.
            if (level.getTileFlags(probeX, probeY) != 0)
            {
                break;
            }

            if (GameConstants.overlaps(probeX, probeY, 5, 5, playerRect.x, playerRect.y, playerRect.width, playerRect.height))
            {
                if (!player.inRange)
                {
                    result[0] = 1;
                    result[1] = 0;
                }
                else
                {
                    result[0] = 0;
                    result[1] = GameConstants.playerIndex;
                }

                return result;
            }

            if (probeX < 0 || probeX > level.columns * level.tileWidth || probeY < 0 || probeY > level.rows * level.tileHeight)
            {
                break;
            }

            distance += 16;
        }

        // trace along the mirrored direction and turn around on a hit
        int backDistance = 0;
        // 180 - (a - 180) is 360 - a, so an aim of 60 is checked again at 300.
        int backSin = GameConstants.sin(180 - (ai.targetAngle - 180));
        int backCos = GameConstants.cos(180 - (ai.targetAngle - 180));

        while (true)
        {
            int probeX = gunX + backDistance * backSin / 10000;
            int probeY = gunY + backDistance * backCos / 10000;

            // A wall on the reverse ray ends the search with no hit.
            if (level.getTileFlags(probeX, probeY) != 0)
            {
                return null;
            }

            if (GameConstants.overlaps(probeX, probeY, 5, 5, playerRect.x, playerRect.y, playerRect.width, playerRect.height))
            {
                if (!player.inRange)
                {
                    result[0] = 1;
                    result[1] = 0;
                }
                else
                {
                    result[0] = 0;
                    result[1] = GameConstants.playerIndex;
                }

                // A hit behind the enemy turns it around: targetAngle 60 becomes 240 and the body
                // mirrors.
                if (!isPlayerSide)
                {
                    if (ai.targetAngle < 180)
                    {
                        sprite.mirrorX = true;
                        ai.targetAngle = (short)(180 + ai.targetAngle);
                    }
                    else
                    {
                        sprite.mirrorX = false;
                        ai.targetAngle = (short)(ai.targetAngle - 180);
                    }
                }

                return result;
            }

            // Leaving the map sideways fails at once. Leaving it vertically breaks out and also
            // ends with null.
            if (probeX < 0 || probeX > level.columns * level.tileWidth)
            {
                return null;
            }

            if (probeY < 0 || probeY > level.rows * level.tileHeight)
            {
                break;
            }

            backDistance += 16;
        }

        return null;
    }

    /**
     * One frame of the living state. It covers timers, obstacle riding, AI, the jump pulses and
     * lift, integration, action dispatch, walking, drop-through, sequence advance, weapon update
     * and tile coordinates, in that order.
     */
    private void updateFrame()
    {
        ai.aimAtTarget();

        if (stunTimer > 0) {
            stunTimer--;

            if (attackState == 2) {
                if (isPlayerSide) {
                    // During the long stun the player-side unit picks its facing from input codes
                    // 4 and 8 and is pushed with walk bit 2 or 4.
                    if (CheatProbe.isPressed(4)) {
                        sprite.mirrorX = true;
                    } else if (CheatProbe.isPressed(8)) {
                        sprite.mirrorX = false;
                    }
                    if (sprite.mirrorX) {
                        addFlag(0);
                        addFlag(2);
                    } else {
                        addFlag(0);
                        addFlag(4);
                    }
                }
            }
        } else {
            // attackState lasts only while the stun runs.
            attackState = -1;
        }
        if (energyRecharge > 0) {
            energyRecharge--;
        } else {
            // When the recharge window ends, any boosted step returns to moveSpeed.
            moveStep = moveSpeed;
        }
        if (idleTime > 30) {
            hitCount = 0;
        } else {
            idleTime++;
        }
        // Obstacle contact is checked every frame before movement so riding is current for the
        // integrators.
        checkCaptureTargets();

        if (isPlayerSide == false) {
            // Only enemies have a brain, and it may set action bits before they are read below.
            brain.update();
        }
        Player2 level = GameCanvas.level;
        // While the pickup sequence 23 plays, nothing else runs. The early return also skips the
        // actionFlags reset, so queued bits wait.
        if (sprite.sequenceIndex == 23) {
            if (sprite.advanceOnce()) {
                sprite.setSequence(0);
            }
            return;
        }
        boolean dashed = false;
        // Each bit-8 pulse uses one jump phase. From 2 it starts the first jump at speed -16 with
        // sequence 7, and from 1 it starts the second at -20 and marks dashed. No pulse lifts a
        // unit in falling sequence 3.
        if ((jumpPhase > 0) && ((actionFlags & 0x8) != 0)) {
            jumpPhase = (byte)(jumpPhase - 1);
            switch (jumpPhase) {
                case 0:
                    if (sprite.sequenceIndex != 3) {
                        dashed = true;
                        verticalSpeed = -20;
                        // The second jump advances tutorial step 8 in game mode 2.
                        if ((GameCanvas.tutorialStep == 8) && (GameCanvas.gameMode == 2)) {
                            GameCanvas.setPendingState((byte)9);
                        }
                    }
                    break;
                case 1:
                    if (sprite.sequenceIndex != 3) {
                        sprite.setSequence(7);
                        verticalSpeed = -16;
                    }
                    break;
            }
        }
        // Holding bit 0x20 while rising adds gravity for up to 4 frames. With gravity -3, a jump
        // at -16 reaches -28 at most.
        if ((jumpPhase >= 1) && (verticalSpeed < 0) && (airTime > 0) && ((actionFlags & 0x20) != 0))
        {
            airTime = (byte)(airTime - 1);
            verticalSpeed += gravity;
        }
        stepJumpLoop();
        // Actions run when airborne or when standing with no walk direction. A walking unit on the
        // ground skips them.
        if (!isOnGround() ||
            ((moveDir != 1) && (moveDir != 0) && ((actionFlags & 2) == 0) &&
            ((actionFlags & 4) == 0))) {
            if ((actionFlags & 1) != 0) {
                // A non-zero weapon type with no stamina drops back to mode 0, which also refills
                // stamina.
                if ((stamina <= 0) &&
                    (ai.type != 0)) {
                    setAiMode((byte)0);
                }

                if ((stamina > 0) && (isCarryingFlag() == false) && (alerted == false))
                    updateMovement();
                else
                    updateAi();
            }
            else if ((actionFlags & 0x40) != 0) {
                startDying();
            } else {
                // With no action, aiming sequences fall back to idle 0 on the ground set and to 7
                // on the air set.
                tick = 0;

                switch (sprite.sequenceIndex) {
                    default:
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        sprite.setSequence(0);
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        sprite.setSequence(7);
                }
            }
        }
        // moveDir keeps the walk going each frame, because the bits are cleared below.
        if (moveDir == 1) {
            actionFlags |= 2;
        } else if (moveDir == 0) {
            actionFlags |= 4;
        }
        boolean walkLeft = true;

        boolean walkRight = true;

        if ((actionFlags & 2) != 0)
            walkAlongFloorLeft(); else {
            walkLeft = false;
        }
        if ((actionFlags & 4) != 0)
            walkAlongFloorRight(); else {
            walkRight = false;
        }
        // grounded makes the falling integrator step 1 px through floor it would stand on.
        // Tutorial step 7 in game mode 2 advances to 8.
        if (((actionFlags & 0x10) != 0) &&
            (level.hasGroundBelow(sprite.offsetX, sprite.offsetY))) {
            grounded = true;
            if ((GameCanvas.tutorialStep == 7) && (
                (GameCanvas.gameMode == 2)))
                GameCanvas.setPendingState((byte)8);
        }
        // Every bit is consumed here, so callers must set them again each frame.
        actionFlags = 0;

        switch (sprite.sequenceIndex)
        {
            default:
                sprite.advanceLooping();
                break;
            case 8:
                if (sprite.advanceOnce()) {
                    sprite.setSequence(7);
                }
                break;
            case 24:
                if (moving) {
                    sprite.advanceLooping();
                }
                else if (sprite.isLastFrame())
                {
                    sprite.setSequence(0);
                } else if (sprite.frameIndex == 2) {
                    addFlag(1);
                    sprite.advanceLooping();
                } else {
                    sprite.advanceLooping();
                }
                break;
            case 0:
                sprite.advanceLooping();
                break;
            case 1:
                if (!walkLeft && !walkRight) {
                    sprite.setSequence(0);
                } else {
                    sprite.advanceLooping();
                }
                break;
            case 4:
                if (sprite.isLastFrame())
                {
                    if (isOnGround() == true) {
                        sprite.setSequence(0);
                    }
                } else {
                    if (isOnGround() == false) {
                        if (sprite.mirrorX) {
                            switch (level.getRightWallType(sprite.offsetX, sprite.offsetY, hitHeight))
                            {
                                default:
                                    break;

                                case -1:
                                case 0:
                                    sprite.addOffsetX(moveSpeed - 3);
                                    break;
                            }
                        } else {
                            switch (level.getLeftWallType(sprite.offsetX, sprite.offsetY, hitHeight))
                            {
                                default:
                                    break;

                                case -1:
                                case 0:
                                    sprite.addOffsetX(-(moveSpeed - 3));
                                    break;
                            }
                        }
                    }
                    sprite.advanceLooping();
                }
                stepJumpLoop();
                snapToTile(true);
                break;
        }
        // Applied after the sequence advance so the dash sequence 8 is not overwritten this frame.
        if (dashed) {
            sprite.setSequence(8);
        }
        ai.update();
        checkContact();
        updateTarget();
        // With tileWidth 16, x 100 is in column 6.
        tileX = ((short)(sprite.offsetX / level.tileWidth));
        tileY = ((short)(sprite.offsetY / level.tileHeight));
    }

    /**
     * Within 35 px horizontally and 20 px vertically, both this enemy and the player are alerted.
     * chooseAction then makes each stand up through sequence 24.
     */
    private void checkContact() {
        Monster player = GameCanvas.player;
        if ((!isPlayerSide) &&
            (Math.abs(player.sprite.offsetX - sprite.offsetX) < 35) &&
            (Math.abs(player.sprite.offsetY - sprite.offsetY) < 20)) {
            alerted = true;
            player.alerted = true;
        }
    }

    public final void heal(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Same 120 cap as MAX_STAMINA.
     */
    public final void addStamina(int amount) {
        stamina = ((short)(stamina + amount));
        if (stamina > 120) {
            stamina = 120;
        }
    }

    /**
     * A left step while facing right only turns: it mirrors the body unless bit 1 is set and
     * reflects targetAngle (60 becomes 300), with no movement that frame.
     */
    private void walkAlongFloorLeft() {
        Player2 level = GameCanvas.level;

        if (sprite.mirrorX == false) {
            if ((actionFlags & 0x1) == 0) {
                sprite.mirrorX = true;
            }
            ai.targetAngle = ((short)(180 - (ai.targetAngle - 180)));
            return;
        }

        short state = level.getCollision(this);

        switch (state) {
            case 0:
            case -1:
                break;
            default:
                // Standing on any collision tile switches to the walk sequence 1 unless the unit
                // is in jump sequence 7 or 8.
                if ((sprite.sequenceIndex != 7) && (sprite.sequenceIndex != 8)) {
                    sprite.setSequence(1);
                }
                break;
        }

        // Collision types 1 and 4 use slideDown and 2 and 8 use climbUp, both from the tile under
        // the body and from the wall test.
        switch (state) {
            case 1:
            case 4:
                slideDown();
                return;
            case 2:
            case 8:
                climbUp();
                return;
            default:
                switch (level.getLeftWallType(sprite.offsetX, sprite.offsetY, hitHeight)) {
                    case 0:
                    case -1:
                        sprite.addOffsetX(-moveStep);
                        // The left edge stops the unit 16 px in, or 32 px with a boosted step.
                        if (sprite.offsetX < 16) {
                            sprite.offsetX = 16;
                        }
                        if ((moveStep == moveSpeed + 4) && (sprite.offsetX < 32)) {
                            sprite.offsetX = 32;
                        }
                        break;
                    case 1:
                    case 4:
                        slideDown();
                        return;
                    case 2:
                    case 8:
                        climbUp();
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Moves a full step left and half a step up: moveStep 4 gives -4 x, -2 y. If no collision
     * remains, the feet drop to the next tile boundary, so y 37 with tileHeight 16 becomes 48.
     */
    private void climbUp() {
        Player2 level = GameCanvas.level;
        sprite.addOffsetX(-moveStep);
        sprite.addOffsetY(-moveStep / 2);
        snapToTile(true);
        short state = level.getCollision(this);

        switch (state) {
            case -1:
            case 0:
                sprite.offsetY = ((sprite.offsetY / level.tileHeight + 1) * level.tileHeight);
        }
    }

    /**
     * Moves a full step right and half a step up, then drops the feet to the next tile boundary
     * below if no collision remains.
     */
    private void climbDown() {
        Player2 level = GameCanvas.level;
        sprite.addOffsetX(moveStep);
        sprite.addOffsetY(-moveStep / 2);
        snapToTile(true);
        short state = level.getCollision(this);

        switch (state) {
            case -1:
            case 0:
                sprite.offsetY = ((sprite.offsetY / level.tileHeight + 1) * level.tileHeight);
        }
    }

    /**
     * Moves a full step right and half a step down, then fits the feet to the tile.
     */
    private void recoil() {
        sprite.addOffsetX(moveStep);
        sprite.addOffsetY(moveStep / 2);
        snapToTile(true);
    }

    /**
     * Moves -moveStep + 2 on x and moveStep / 2 - 1 on y: moveStep 4 gives -2, +1. If no collision
     * remains, the feet lift to the boundary above, so y 37 becomes 16.
     */
    private void slideDown() {
        Player2 level = GameCanvas.level;
        sprite.addOffsetX(-moveStep + 2);
        sprite.addOffsetY(moveStep / 2 - 1);
        snapToTile(true);
        short state = level.getCollision(this);

        switch (state) {
            case -1:
            case 0:
                sprite.offsetY = ((sprite.offsetY / level.tileHeight - 1) * level.tileHeight);
        }
    }

    /**
     * Mirror of walkAlongFloorLeft. A turn reflects targetAngle to 360 - a, collision types 1/4
     * use climbDown, 2/8 use recoil, and the right edge stops 16 or 32 px from the map width.
     */
    private void walkAlongFloorRight() {
        Player2 level = GameCanvas.level;

        if (sprite.mirrorX) {
            if ((actionFlags & 0x1) == 0) {
                sprite.mirrorX = false;
            }
            ai.targetAngle = ((short)(180 + (180 - ai.targetAngle)));
            return;
        }

        short state = level.getCollision(this);

        switch (state) {
            case 0:
            case -1:
                break;
            default:
                if ((sprite.sequenceIndex != 7) && (sprite.sequenceIndex != 8)) {
                    sprite.setSequence(1);
                }
                break;
        }

        switch (state) {
            case 1:
            case 4:
                climbDown();
                return;
            case 2:
            case 8:
                recoil();
                return;
            default:
                switch (level.getRightWallType(sprite.offsetX, sprite.offsetY, hitHeight)) {
                    case 0:
                    case -1:
                        sprite.addOffsetX(moveStep);
                        if (sprite.offsetX > level.tileWidth * level.columns - 16) {
                            sprite.offsetX = (level.tileWidth * level.columns - 16);
                        }
                        if ((moveStep == moveSpeed + 4) && (sprite.offsetX > level.tileWidth * level.columns - 32)) {
                            sprite.offsetX = (level.tileWidth * level.columns - 32);
                        }
                        break;
                    case 1:
                    case 4:
                        climbDown();
                        return;
                    case 2:
                    case 8:
                        recoil();
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Entering state 1 starts the death hop. Entering state 2 refills hp, and state 0 needs
     * nothing extra.
     */
    private void setState(byte newState) {
        state = newState;
        switch (state) {
            case 1:
                startDying();
                return;
            case 2:
                hp = maxHp;
                break;
        }
    }

     /**
      * Changing the weapon mode resets the weapon and refills stamina.
      */
     public final void setAiMode(byte type)
    {
        ai.type = type;
        ai.reset();
        stamina = MAX_STAMINA;
    }

    /**
     * level is 1-based and selects a row of GameConstants.unitStats: column 0 detect range, 1
     * attack, 2 defense, 3 speed, 5 max hp. Lives come from GameConstants.lives.
     */
    public Monster(int level, SpriteAnimation body, SpriteAnimation weapon)
    {    
        sprite = null;
        ai = null;
        actionFlags = 0;
        moveDir = (byte)(-1);
        hitWidth = 16;
        hitHeight = 16;
        this.level = 0;
        invulnerable = false;
        verticalSpeed = 0;
        isPlayerSide = false;
        state = 0;
        energy = 100;
        energyRecharge = ENERGY_RECHARGE;
        targetIndex = (byte)(-1);
        crouching = false;
        jumpTopY = 0;
        travelY = -1;
        idleFrame = 0;
        hitBox = new Rect();
        boundBox = new Rect();
        cachedUpJump = 0;
        cachedDownJump = 0;
        lastCharge = 0;
        brain = null;
        jumpPhase = 0;
        airTime = 0;
        gravity = -3;
        hitStunned = false;
        knockedDown = false;
        stunTimer = 0;
        stateTimer = 0;
        hitCount = 0;
        idleTime = 0;
        captureCount = 0;
        defense = 2;
        moveSpeed = 0;
        moveStep = 0;
        this.level = (byte)level;        
        alerted = false;
        carryingFlag = false;     
        detectRange = (short)GameConstants.unitStats[level - 1][0];  
        attackPower = (short)GameConstants.unitStats[level - 1][1];     
        defense = (short)GameConstants.unitStats[level - 1][2];
        moveSpeed = (short)GameConstants.unitStats[level - 1][3];
        maxHp = (short)GameConstants.unitStats[level - 1][5];   
        hp = maxHp;
        moveStep = moveSpeed;
        lives = GameConstants.lives;   
        stamina = MAX_STAMINA;
        sprite = new SpritePlayer(body);

        if (ai != null)
        {
            ai.releaseAll();
        }

        ai = new Ship(weapon, this, (byte) 0);
        // loadSprites also rebuilds the static effectSheet, so every new unit replaces it.
        loadSprites();
        setState((byte) 0);
    }

    /**
     * attach is handed this unit so the controller can drive it.
     */
    public final void setBrain(PathController controller) {
        brain = controller;
        brain.attach(this);
    }

    public final boolean isActive() {
        return !carryingFlag;
    }

    /**
     * Also clears the static sheet and the shared effect image. The next constructor reloads the
     * image through loadSprites.
     */
    public final void dispose()
    {
        sprite = null;
        ai.releaseAll();
        ai = null;
        effectSprite = null;
        effectSheet = null;
        GameImages.effectImage = null;
        System.gc();
    }

    /**
     * Mounts and dismounts on-camera obstacles from level.turrets. It returns true only on the
     * frame the unit mounts one, and an empty list or a null first entry returns false.
     */
    private boolean checkCaptureTargets()
    {
        Obstacle[] targets = GameCanvas.level.turrets;

        if (targets != null && targets.length > 0)
        {
            if (targets[0] == null)
            {
                return false;
            }
            
            // idleTicks is shared by all units. Player-side units skip their first two counted
            // calls, which gives a short grace period at level start.
            idleTicks++;

            if (isPlayerSide && idleTicks < 3)
            {
                return false;
            }

            for (int i = 0; i < targets.length; i++)
            {
                if (targets[i].onCamera)
                {
                    boolean onTop = GameConstants.overlaps(
                        targets[i].getBounds().x, targets[i].getBounds().y,
                        targets[i].getBounds().width, targets[i].getBounds().height,
                        getBounds().x, getBounds().y,
                        getBounds().width, getBounds().height);

                    if (onTop)
                    {
                        // Feet more than 10 px above the obstacle's y mount at fall speeds 1 to 7.
                        // Feet lower than that mount only at speeds above 8.
                        if (sprite.offsetY + 10 > targets[i].sprite.offsetY)
                        {
                            if (verticalSpeed > 8)
                            {
                                riding = true;
                                // The feet are placed 1 px above the obstacle's y, the obstacle
                                // records this rider and moveDir is cancelled.
                                sprite.offsetY = targets[i].sprite.offsetY - 1;
                                targets[i].setRider(this, true, layer);
                                targetIndex = ((byte)i);
                                moveDir = (byte)(-1);
                                return true;
                            }
                        }
                        else if (verticalSpeed > 0 && verticalSpeed < 8)
                        {
                            riding = true;
                            sprite.offsetY = targets[i].sprite.offsetY - 1;
                            targets[i].setRider(this, true, layer);
                            targetIndex = ((byte)i);
                            moveDir = (byte)(-1);
                            return true;
                        }

                    }
                    else if (targetIndex == i)
                    {
                        boolean touching = GameConstants.overlaps(
                            targets[i].getBounds().x, targets[i].getBounds().y,
                            targets[i].getBounds().width, targets[i].getBounds().height,
                            getBounds().x, getBounds().y,
                            getBounds().width, getBounds().height);

                        // Once the ridden obstacle no longer overlaps the bounds, the rider is
                        // released and riding ends.
                        if (!touching)
                        {
                            targets[targetIndex].setRider(this, false, layer);
                            riding = false;
                            targetIndex = ((byte)(-1));
                            return false;
                        }
                    }
                }
            }

            return false;
        }

        return false;
    }

    public final boolean isOnGround()
    {
        // Standing on or riding an obstacle counts as ground before any tile test. Jump and
        // fall sequences (3, 7, 8) are reset to idle here, so this check has side effects and is
        // not a pure query.
        if (riding || checkCaptureTargets())
        {
            switch (sprite.sequenceIndex)
            {
                case 8:
                case 7:
                case 3:
                    sprite.setSequence(0);
                    break;
            }

            return true;
        }

        Player2 level = GameCanvas.level;
        
        switch (level.getCollision(this))
        {
            // Slope type 1 has its surface at tileTop + tileHeight - (xInTile + tileWidth) / 2.
            // For 16 px tiles, y 40 and xInTile 4, the surface is 38, so the unit moves 2 px down
            // and is not grounded.
            case 1:
                if (sprite.offsetY > sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (sprite.offsetX % level.tileWidth + level.tileWidth) / 2)
                {
                    sprite.offsetY += level.tileHeight / 6;
                    return false;
                }

                return true;

            case 2:
                if (sprite.offsetY > sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth + level.tileWidth) / 2)
                {
                    sprite.offsetY += level.tileHeight / 6;
                    return false;
                }

                return true;

            // Slope type 4 has its surface at tileTop + tileHeight - xInTile / 2. A unit above it
            // with jump phases left is snapped onto it.
            case 4:
                if (sprite.offsetY > sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - sprite.offsetX % level.tileWidth / 2)
                {
                    sprite.offsetY += level.tileHeight / 6;
                    return false;
                }

                if (jumpPhase != 0 && sprite.offsetY < sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - sprite.offsetX % level.tileWidth / 2)
                {
                    sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - sprite.offsetX % level.tileWidth / 2;
                }
                return true;

            case 8:
                if (sprite.offsetY > sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth) / 2)
                {
                    sprite.offsetY += level.tileHeight / 6;
                    return false;
                }

                // Type 8 snaps onto its surface only when exactly one jump phase is left.
                if (jumpPhase == 1 && sprite.offsetY < sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth) / 2)
                {
                    sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth) / 2;
                }

                return true;

            // Flat types count as ground only if getCollisionAhead reports something.
            case 16:
            case 64:
            case 128:
                if (level.getCollisionAhead(this) == 0)
                {                   
                    return false;
                }

                return true;
        }

        return false;
    }

    /**
     * Simulates a jump to find its height in pixels. Type 1 is a single jump from -16, and type 2
     * adds a second -20 pulse at the apex. The position and jump fields are restored afterward and
     * the result is cached.
     */
    public final int measureJump(int type)
    {

        if (type == 1 && cachedUpJump != 0)
        {
            return cachedUpJump;
        }

        if (type == 2 && cachedDownJump != 0)
        {
            return cachedDownJump;
        }

        sprite.saveState();
        short originalSpeed = verticalSpeed;
        int offsetY = sprite.offsetY;
        short originalSpeed2 = verticalSpeed;
        int flags = actionFlags;
        byte air = airTime;
        byte jump = jumpPhase;

        verticalSpeed = -16;
        airTime = 4;
        // Type 1 gives 0 extra pulses and type 2 gives 1.
        jumpPhase = ((byte)(type - 1));
        travelY = sprite.offsetX;

        // simulate the jump until the last apex is reached
        while (true)
        {
            if (airTime > 0)
            {
                airTime = (byte)(airTime - 1);
                verticalSpeed += gravity;
            }

            stepJump();

            // A change from rising to not rising marks an apex. It ends the run, or re-launches at
            // -20 while pulses remain.
            if (originalSpeed < 0 && verticalSpeed >= 0)
            {
                if (jumpPhase <= 0)
                {
                    break;
                }

                jumpPhase =(byte)(jumpPhase - 1);
                verticalSpeed = -20;
            }

            originalSpeed = verticalSpeed;
            travelY += moveStep;
        }

        jumpTopY = sprite.offsetY;
        jumpPhase = jump;
        airTime = air;
        actionFlags = flags;
        verticalSpeed = originalSpeed2;
        sprite.offsetY = offsetY;

        if (type == 1)
        {
            // Start y minus the top is a positive height. A measured 0 is simulated again on the
            // next call.
            cachedUpJump = sprite.offsetY - jumpTopY;
        }
        else
        {
            cachedDownJump = sprite.offsetY - jumpTopY;
        }

        sprite.restoreState();
        return sprite.offsetY - jumpTopY;
    }

    /**
     * Turns a jump press into action bits. Bit 8 is set on the ground, and bit 0x20 is always set
     * for lift. When held, a second pulse fires on the first call where the rise has stopped.
     */
    public final void queueJump(boolean held)
    {
        if (isOnGround())
        {
            actionFlags |= 8;
        }

        actionFlags |= 32;

        if (lastCharge < 0 && verticalSpeed >= 0 && held && jumpPhase > 0)
        {
            actionFlags |= 8;
            lastCharge = verticalSpeed;
        }

        // lastCharge is updated on every call, so the apex is seen only by consecutive calls.
        lastCharge = verticalSpeed;
    }

    /**
     * stepJump is the integrator used by measureJump's simulation. It mirrors stepJumpLoop, but it
     * ignores riding, has no phase-2 boost, and keeps iterating after a landing. Changes to one
     * should be weighed against the other.
     */
    private void stepJump()
    {
        Player2 level = GameCanvas.level;
        // One loop pass per pixel: speed -16 gives 16 one-pixel steps.
        int iterations = Math.abs(verticalSpeed);

        for (byte i = 0; i < iterations; i++)
        {
            if (verticalSpeed < 0)
            {
                if (level.canStandAt(sprite.offsetX, sprite.offsetY, hitWidth, hitHeight))
                {
                    sprite.addOffsetY(-1);
                }
                else
                {
                    verticalSpeed = 0;
                }
            }
            else if (verticalSpeed > 0)
            {
                switch (sprite.sequenceIndex)
                {
                    case 7:
                    case 8:
                        sprite.setSequence(3);
                        break;
                }

                if (isOnGround())
                {
                    if (grounded)
                    {
                        sprite.addOffsetY(1);
                        // In the simulation a drop-through keeps stepping through the rest of the
                        // frame's pixels.
                        continue;
                    }

                    switch (sprite.sequenceIndex)
                    {
                        case 3:
                        case 7:
                        case 8:
                            sprite.setSequence(0);
                            break;
                    }

                    moveDir = (byte)(-1);
                    jumpPhase = 2;
                    airTime = 4;
                    verticalSpeed = 0;
                    snapToTile(false);
                }
                else
                {
                    sprite.addOffsetY(1);
                    grounded = false;
                }
            }
        }

        if (verticalSpeed >= 0 && isOnGround())
        {
            if (grounded == false)
            {
                switch (sprite.sequenceIndex)
                {
                    case 3:
                    case 7:
                    case 8:
                        sprite.setSequence(0);
                        break;
                }

                moveDir = (byte)(-1);
                verticalSpeed = 0;
                jumpPhase = 2;
                airTime = 4;
                return;
            }

            verticalSpeed += 4;

            if (verticalSpeed >= 0)
            {
                sprite.setSequence(3);
                return;
            }
        }
        else
        {
            if (sprite.sequenceIndex == 1)
            {
                sprite.setSequence(7);
            }

            verticalSpeed += 4;
            grounded = false;
        }
    }

    /**
     * Static count of landings out of jump sequences 3, 7 and 8 in stepJumpLoop, shared by all
     * units.
     */
    public static int jumpCount = 0;

    private void stepJumpLoop()
    {
        // While riding an obstacle, vertical motion belongs to the obstacle, so this integrator
        // does nothing.
        if (riding)
        {
            return;
        }

        Player2 level = GameCanvas.level;
        // One pass per pixel of speed. Rising stops at the first blocked position and falling
        // stops at the first ground contact.
        int iterations = Math.abs(verticalSpeed);

        for (byte i = 0; i < iterations; i++)
        {
            if (verticalSpeed < 0)
            {
                if (level.canStandAt(sprite.offsetX, sprite.offsetY, hitWidth, hitHeight))
                {
                    sprite.addOffsetY(-1);
                }
                else
                {
                    verticalSpeed = 0;
                }

                // During the first jump, steps after the 16th add 2 px each. A speed of -19 adds 6
                // px over steps 16 to 18.
                if (jumpPhase == 1 && Math.abs(i) > 15)
                {
                    sprite.addOffsetY(-2);
                }
            }
            else if (verticalSpeed > 0)
            {
                switch (sprite.sequenceIndex)
                {
                    case 7:
                    case 8:
                        sprite.setSequence(3);
                        break;
                }

                // Landing restores both jump phases, airTime 4 and no walk direction, and fits the
                // feet to the tile.
                if (isOnGround())
                {
                    if (grounded)
                    {
                        sprite.addOffsetY(1);
                        // A drop-through moves only 1 px this frame.
                        break;
                    }

                    switch (sprite.sequenceIndex)
                    {
                        case 3:
                        case 7:
                        case 8:
                            sprite.setSequence(0);
                            break;
                    }

                    moveDir = (byte)(-1);
                    jumpPhase = 2;
                    airTime = 4;
                    verticalSpeed = 0;
                    snapToTile(false);
                    break;
                }
                else
                {
                    sprite.addOffsetY(1);
                    grounded = false;
                }
            }
        }

        // After the pixel steps a still-grounded fall speeds up by 4 and shows sequence 3. In the
        // air every frame adds 4, so -16 reaches 0 after four frames and a walking body switches
        // to 7.
        if (verticalSpeed >= 0 && isOnGround())
        {
            if (grounded == false)
            {
                switch (sprite.sequenceIndex)
                {
                    case 3:
                    case 7:
                    case 8:
                        sprite.setSequence(0);
                        jumpCount++;
                        break;
                }

                moveDir = (byte) (-1);
                verticalSpeed = 0;
                jumpPhase = 2;
                airTime = 4;
                return;
            }

            verticalSpeed += 4;

            if (verticalSpeed >= 0)
            {
                sprite.setSequence(3);
                return;
            }
        }
        else
        {
            if (sprite.sequenceIndex == 1)
            {
                sprite.setSequence(7);
            }

            verticalSpeed += 4;
            grounded = false;
        }
    }

    /**
     * Fits the feet to the tile at the sprite's cell using tileFlags. A grid value of -1 means no
     * tile. Flat types 16/64/128 snap to the tile top only when forward is true.
     */
    private void snapToTile(boolean forward)
    {
        Player2 level = GameCanvas.level;

        short tileType = -1;

        if (level.grid[sprite.offsetY / level.tileHeight][sprite.offsetX / level.tileWidth] != -1)
        {
            tileType = level.tileFlags[level.grid[sprite.offsetY / level.tileHeight][sprite.offsetX / level.tileWidth]];
        }

        switch (tileType)
        {
            case 16:
            case 64:
            case 128:
                if (forward)
                {
                    sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight;
                }
               break;
            case 2:
                // Type 8 fits the line tileTop + tileHeight - (tileWidth - xInTile) / 2. For 16 px
                // tiles, tileTop 32 and xInTile 6 that is 43.
                sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth + level.tileWidth) / 2;
                break;
            case 8:
                sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.offsetX % level.tileWidth) / 2;
                break;
            case 1:
                sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - (sprite.offsetX % level.tileWidth + level.tileWidth) / 2;
                break;
            case 4:
                sprite.offsetY = sprite.offsetY / level.tileHeight * level.tileHeight + level.tileHeight - sprite.offsetX % level.tileWidth / 2; 
                break;
        }
    }
}
