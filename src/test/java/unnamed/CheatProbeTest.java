/*
 * Checks CheatProbe's rules the way the game drives it: key events go through GameCanvas's key
 * handlers, and one call to poll stands for one frame. A single canvas serves every test. Because
 * CheatProbe keeps all of its state in statics, each test first forgets all keys and taps, so one
 * test cannot leak into the next.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key rules as the canvas feeds them: key events between frames, then one frame's poll.
 */
public class CheatProbeTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startHost() {
        Host.start();
        // One canvas for all the tests; its key handlers feed CheatProbe's shared static state.
        canvas = new GameCanvas(null);
    }

    @Before
    public void forgetKeys() {
        // clearAll also forgets the frame of each earlier tap, so a press left over from a
        // previous test cannot pair with this test's first press into a double tap.
        CheatProbe.clearAll();
        CheatProbe.poll();
    }

    @Test
    public void pressLastsOneFrameThenHoldsUntilRelease() {
        // Code -1 sets bit 1. The first poll reports it as pressed but not held; only the next
        // poll moves it to held.
        canvas.keyPressed(-1);
        CheatProbe.poll();
        assertTrue(CheatProbe.isPressed(1));
        assertFalse(CheatProbe.isHeld(1));
        CheatProbe.poll();
        assertFalse(CheatProbe.isPressed(1));
        assertTrue(CheatProbe.isHeld(1));
        // The release clears the key's down bit, so the next poll reports it as released and no
        // longer held.
        canvas.keyReleased(-1);
        CheatProbe.poll();
        assertTrue(CheatProbe.isReleased(1));
        assertFalse(CheatProbe.isHeld(1));
        CheatProbe.poll();
        assertFalse(CheatProbe.isReleased(1));
    }

    @Test
    public void pressReleasedBeforeTheFrameIsStillSeenOnce() {
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        CheatProbe.poll();
        // Digit 5 sets bit 512 only. Bit 262144, the select bit of codes -5 and -20, stays clear.
        assertTrue(CheatProbe.isPressed(512));
        assertFalse(CheatProbe.isPressed(262144));
        CheatProbe.poll();
        assertFalse(CheatProbe.isPressed(512) || CheatProbe.isHeld(512));
    }

    @Test
    public void secondPressWithinTheWindowIsADoubleTap() {
        tap(-2);
        assertFalse(CheatProbe.isDoubleTap(2));
        CheatProbe.poll();
        // Each tap ends with a poll, so the first press and this one are two frames apart, which
        // is within the window of 6 frames.
        tap(-2);
        assertTrue(CheatProbe.isDoubleTap(2));
        // the tap that completed a double tap does not start another
        tap(-2);
        assertFalse(CheatProbe.isDoubleTap(2));
    }

    @Test
    public void pressesFarApartAreNoDoubleTap() {
        tap(-2);
        // Together with the poll inside tap, these polls put 11 frames between the presses, more
        // than the 6-frame window.
        for (int i = 0; i < 10; i++) {
            CheatProbe.poll();
        }
        tap(-2);
        assertFalse(CheatProbe.isDoubleTap(2));
    }

    @Test
    public void chordNeedsTheOtherKeyDown() {
        canvas.keyPressed(-3);
        CheatProbe.poll();
        assertFalse(CheatProbe.isComboPressed(CheatProbe.comboKeys[0]));
        canvas.keyPressed(-1);
        CheatProbe.poll();
        // Left (4) is still held and up (1) has just been pressed, so the mask 5 is complete. Mask
        // 9 would need right (8) instead.
        assertTrue(CheatProbe.isComboPressed(CheatProbe.comboKeys[0]));
        assertFalse(CheatProbe.isComboPressed(CheatProbe.comboKeys[1]));
        CheatProbe.poll();
        assertFalse("a chord acts on its press only", CheatProbe.isComboPressed(CheatProbe.comboKeys[0]));
    }

    @Test
    public void clearDropsAHeldKeyAndItsRelease() {
        canvas.keyPressed(-4);
        CheatProbe.poll();
        // clear drops the key's down bit, so the release that comes later is masked off and
        // reports nothing.
        CheatProbe.clear();
        CheatProbe.poll();
        assertFalse(CheatProbe.isHeld(8));
        canvas.keyReleased(-4);
        CheatProbe.poll();
        assertFalse(CheatProbe.isReleased(8));
    }

    @Test
    public void digitsSteerLikeTheArrows() {
        int[][] keys = {{50, 64 | 1}, {52, 256 | 4}, {54, 1024 | 8}, {56, 4096 | 2}};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i][0]);
            // The low four bits are the direction, and the rest is the digit's own bit.
            assertTrue(CheatProbe.isPressed(keys[i][1] & 15));
            assertTrue(CheatProbe.isPressed(keys[i][1] & ~15));
        }
        tap(-5);
        assertTrue(CheatProbe.isPressed(262144));
        assertFalse(CheatProbe.isPressed(512));
    }

    /**
     * The key goes down and up before a single poll, so it is seen as pressed for one frame and
     * never as held.
     */
    private static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        CheatProbe.poll();
    }
}
