/*
 * Runs one pickup sprite through a small state machine stepped by update(). In state 1 it loops
 * sequence 6, and tick() moves it to state 2. State 2 plays sequence 7 until its last frame and
 * then enters state 3. State 3 loops sequence 8 until the player's bounds overlap the pickup box,
 * which counts a fragment and returns to state 0, where render() draws nothing. Each update also
 * recomputes visible from that box and the camera rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 场景奖励管理。
 */
public final class BonusController {
    public SpritePlayer bonusPanel = null;
    /**
     * Static, so each new controller replaces the sprite shared by every instance.
     */
    public static SpriteAnimation bonusSprite = null;
    public byte state = 0;
    public boolean visible = true;
    private int idleTicks = 0;

    public BonusController() {
        bonusSprite = SpriteAnimation.createSprite("bonus" ,GameImages.bonusImage );
        bonusPanel = new SpritePlayer(bonusSprite);

        int offY = 10;
        bonusPanel.addOffsetY(offY);
    }
    
    public final void update() {
    	Monster m = GameCanvas.player;
        switch (state) {
            case 3 :
                Rect pr = m.getBounds();
                Rect br = buildTargetRect();
                if (GameConstants.rectOverlap(pr, br)) {
                    GameCanvas.fragmentCount++;
                    setState((byte) 0);
                    // In tutorial step 6 of game mode 2, a pickup also queues canvas state 7.
                    if (GameCanvas.tutorialStep == 6 && GameCanvas.gameMode == 2) {
                        GameCanvas.setPendingState((byte) 7);
                    }
                    // The hint is shown only the first time, because bonusHintPending is cleared right
                    // after it.
                    if (GameConstants.bonusHintPending) {
                        GameCanvas.showMessage("得到奖励,按5键收藏", -1, (byte) 3);
                        GameConstants.bonusHintPending = false;
                    }
                } else {
                    bonusPanel.advanceLooping();
                }
                break;
            case 2 :
                if (bonusPanel.isLastFrame()) {
                    setState((byte) 3);
                } else {
                    bonusPanel.advanceLooping();
                }
                break;
            case 1 :
                bonusPanel.advanceLooping();
                break;
        }
        this.updateVisibility();
    }
    
    /**
     * State 0 selects no sequence, so the last animation stays set while render() hides it.
     */
    public final void setState(byte b) {
        switch (b) {
            case 3 :
                bonusPanel.setSequence(8);
                break;
            case 2 :
                bonusPanel.setSequence(7);
                break;
            case 1 :
                bonusPanel.setSequence(6);
                break;
        }
        state = b;
    }
    
    
    /**
     * The box is 25 wide and 13 high and sits just above the anchor: with offsetX 100 and offsetY
     * 50 it starts at (88, 37).
     */
    private Rect buildTargetRect() {
        Rect rect = new Rect();
        rect.x = bonusPanel.offsetX - 12;
        rect.y = bonusPanel.offsetY - 13;
        rect.width = 25;
        rect.height = 13;
        return rect;
    }
    
    
    public final void tick() {
        idleTicks++;
        // The counter resets here, so state 2 is entered on every seventh call.
        if (idleTicks > 6) {
            setState((byte) 2);
            idleTicks = 0;
        }
    }
    
    /**
     * Gives the same box as buildTargetRect, since 25 / 2 is 12 in integer division.
     */
    private Rect buildSpawnRect() {
        Rect rect = new Rect();
        rect.width = 25;
        rect.height = 13;
        rect.x = bonusPanel.offsetX - rect.width / 2;
        rect.y = bonusPanel.offsetY - rect.height;
        return rect;
    }
    
    public final void render() {
        if (state != 0) {
            Graphics g = GameCanvas.screenGraphics;
            Player2 level = GameCanvas.level;
            bonusPanel.draw(g, level.cameraX, level.cameraY);
        }
    }
    
    private void updateVisibility() {
        Player2 level = GameCanvas.level;
        Rect vRect = level.getCameraRect();
        visible = GameConstants.rectOverlap(buildSpawnRect(), vRect);
    }


}
