/*
 * Tracks playback of one SpriteAnimation: sequence, frame within it, a per-frame tick countdown,
 * offsets and mirroring. Frame geometry comes from the animation's tables via getFrame, and
 * mirrored axes reflect a box about the origin. Callers advance time with advanceLooping or
 * advanceOnce on each tick. draw passes this player to animation.copyFrom and then calls drawAt.
 * saveState and restoreState keep a single snapshot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpritePlayer {

    private short savedFrameTicks;
    private int savedOffsetX;
    private int savedFrameIndex;
    private int savedOffsetY;
    private int savedSequenceIndex;
    private boolean savedMirrorX;
    public int offsetX;
    private boolean mirrorY;
    private short frameTicks;
    public int sequenceIndex;
    public SpriteAnimation animation = null;
    public int frameIndex;
    public boolean mirrorX;
    public int offsetY;

    public SpritePlayer(SpriteAnimation sa) {
        animation = sa;
    }

    public final void addOffsetX(int offset) {
        offsetX += offset;
    }

    public final void addOffsetY(int offset) {
        offsetY += offset;
    }

    /**
     * Repeating the current sequence is ignored so playback isn't restarted; otherwise it restarts
     * at frame 0 with that frame's duration from animFrameOffsets.
     */
    public final void setSequence(int seq) {
        if (sequenceIndex == seq) {
            return;
        } else {
            sequenceIndex = seq;
            frameIndex = 0;
            frameTicks = animation.animFrameOffsets[sequenceIndex][frameIndex];
            return;
        }
    }

    public final void resetFrame() {
        frameIndex = 0;
    }

    /**
     * Mirroring reflects the span [x, x+w] to [-x-w, -x]: x 5 and width 10 give -15.
     */
    public final int getX() {
        int x;
        if (mirrorX) {
            x = -animation.frameBounds[getFrame()][0] - animation.frameBounds[getFrame()][2];
        } else {
            x = animation.frameBounds[getFrame()][0];
        }
        return x;
    }

    public final int getY() {
        int y;
        if (mirrorY) {
            y = -animation.frameBounds[getFrame()][1] - animation.frameBounds[getFrame()][3];
        } else {
            y = animation.frameBounds[getFrame()][1];
        }
        return y;
    }

    public final int getWidth() {
        return animation.frameBounds[getFrame()][2];
    }

    public final int getHeight() {
        return animation.frameBounds[getFrame()][3];
    }

    /**
     * Same reflection as getX, but over frameOffsets rather than frameBounds.
     */
    public final int getBoxX() {
        int x;
        if (mirrorX) {
            x = -animation.frameOffsets[getFrame()][0] - animation.frameOffsets[getFrame()][2];
        } else {
            x = animation.frameOffsets[getFrame()][0];
        }
        return x;
    }

    public final int getBoxY() {
        int y;
        if (mirrorY) {
            y = -animation.frameOffsets[getFrame()][1] - animation.frameOffsets[getFrame()][3];
        } else {
            y = animation.frameOffsets[getFrame()][1];
        }
        return y;
    }

    public final int getBoxWidth() {
        return animation.frameOffsets[getFrame()][2];
    }

    public final int getBoxHeight() {
        return animation.frameOffsets[getFrame()][3];
    }

    public final int getFrame() {
        return animation.animFrames[sequenceIndex][frameIndex];
    }

    public final void draw(Graphics g, int x, int y) {
        animation.copyFrom(this);
        animation.drawAt(g, x, y);
    }

    /**
     * Counts down the current frame's ticks; when they run out, it moves to the next frame and
     * reloads that frame's duration. Returns true only on the tick that wraps back to frame 0.
     */
    public final boolean advanceLooping() {
        frameTicks -= 1;
        if (frameTicks <= 0) {
            frameIndex += 1;
            if (frameIndex >= animation.animFrames[sequenceIndex].length) {
                frameIndex = 0;
                frameTicks = animation.animFrameOffsets[sequenceIndex][frameIndex];
                return true;
            } else {
                frameTicks = animation.animFrameOffsets[sequenceIndex][frameIndex];
            }
        }
        return false;
    }

    /**
     * Never wraps: once the last frame's ticks run out, it returns true on that call and every
     * later one, staying on the last frame.
     */
    public final boolean advanceOnce() {
        frameTicks -= 1;
        if (frameTicks <= 0) {
            if (frameIndex >= animation.animFrames[sequenceIndex].length - 1) {
                return true;
            } else {
                frameIndex += 1;
                frameTicks = animation.animFrameOffsets[sequenceIndex][frameIndex];
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Predicts whether the next advanceOnce reports completion: the countdown must hit zero on the
     * next tick while on the final frame.
     */
    public final boolean isLastFrame() {
        return frameTicks - 1 <= 0 && frameIndex >= animation.animFrames[sequenceIndex].length - 1;
    }

    public final int getFrameCount() {
        return animation.animFrames[sequenceIndex].length;
    }

    /**
     * Single snapshot slot; mirrorY is not saved or restored.
     */
    public final void saveState() {
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
        savedSequenceIndex = sequenceIndex;
        savedMirrorX = mirrorX;
        savedFrameTicks = frameTicks;
        savedFrameIndex = frameIndex;
    }

    public final void restoreState() {
        offsetX = savedOffsetX;
        offsetY = savedOffsetY;
        sequenceIndex = savedSequenceIndex;
        mirrorX = savedMirrorX;
        frameTicks = savedFrameTicks;
        frameIndex = savedFrameIndex;
    }
}
