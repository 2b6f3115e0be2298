package unnamed;

/**
 * Key state shared by every screen. keyPressed and keyReleased (and the touch strip) feed press
 * and release on the event thread; the game thread calls poll once per frame and then asks with
 * bit masks. A press is seen for exactly one frame, then the key counts as held until released.
 * Digits 2, 4, 6 and 8 also set the direction bit, so they steer like the arrows.
 */
public final class CheatProbe {

    /**
     * Chords tested by isComboPressed: up+left and up+right.
     */
    public static int[] comboKeys = {5, 9};

    private static final Object lock = new Object();
    /**
     * Bits 0 to 18 cover every mask that bitsOf returns. The highest is 262144, which is 1 << 18.
     */
    private static final int BIT_COUNT = 19;
    // Frames within which a second press of a key counts as a double tap.
    private static final int DOUBLE_TAP_FRAMES = 6;

    private static int pendingDown;
    private static int pendingUp;
    private static int pendingDouble;
    private static int down;
    private static int pressed;
    private static int held;
    private static int released;
    private static int doubleTap;
    /**
     * Starts at 1 so that 0 in tapFrames can mean no press.
     */
    private static int frame = 1;
    // Frame of the last press of each bit, 0 when forgotten.
    private static int[] tapFrames = new int[BIT_COUNT];

    /**
     * Direction bits are 1 up, 2 down, 4 left and 8 right. Key codes not listed give 0 and are
     * ignored.
     */
    private static int bitsOf(int keyCode) {
        switch (keyCode) {
            case 48: return 16;
            case 49: return 32;
            case 50: return 64 | 1;
            case 51: return 128;
            case 52: return 256 | 4;
            case 53: return 512;
            case 54: return 1024 | 8;
            case 55: return 2048;
            case 56: return 4096 | 2;
            case 57: return 8192;
            case 42: return 16384;
            case 35: return 32768;
            case -1: return 1;
            case -2: return 2;
            case -3: return 4;
            case -4: return 8;
            // Each pair of codes shares one bit, so either code acts the same.
            case -5:
            case -20: return 262144;
            case -6:
            case -21: return 65536;
            case -7:
            case -22: return 131072;
            default: return 0;
        }
    }

    public static void press(int keyCode) {
        int bits = bitsOf(keyCode);
        synchronized (lock) {
            pendingDown |= bits;
            // down is set at once, so a key released before the next poll is still seen as pressed
            // for one frame.
            down |= bits;
            for (int i = 0; i < BIT_COUNT; i++) {
                if ((bits & (1 << i)) == 0) {
                    continue;
                }
                // Example: a press at frame 10 followed by one at frame 16 is a double tap, but
                // one at frame 17 is not. Zeroing the slot makes a third press start a new window.
                if (tapFrames[i] != 0 && frame - tapFrames[i] <= DOUBLE_TAP_FRAMES) {
                    pendingDouble |= 1 << i;
                    tapFrames[i] = 0;
                } else {
                    tapFrames[i] = frame;
                }
            }
        }
    }

    /**
     * A key that is not down, for example after clear, is ignored.
     */
    public static void release(int keyCode) {
        synchronized (lock) {
            // Masking with down drops a release whose press was cleared.
            int bits = bitsOf(keyCode) & down;
            pendingUp |= bits;
            down &= ~bits;
        }
    }

    public static void poll() {
        synchronized (lock) {
            pressed = pendingDown;
            released = pendingUp;
            doubleTap = pendingDouble;
            // Each key is either pressed or held in a frame, never both.
            held = down & ~pressed;
            pendingDown = 0;
            pendingUp = 0;
            pendingDouble = 0;
            frame++;
        }
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    public static boolean isDoubleTap(int mask) {
        return (doubleTap & mask) != 0;
    }

    /**
     * Same as isPressed: an edge, so a key sequence advances one key at a time.
     */
    public static boolean check(int mask) {
        return isPressed(mask);
    }

    /**
     * True on the frame the last key of the chord goes down while the others are still down.
     */
    public static boolean isComboPressed(int mask) {
        // For comboKeys[0] (5), up held plus left pressed gives true. On the next frame both are
        // only held, so it gives false.
        return ((held | pressed) & mask) == mask && (pressed & mask) != 0;
    }

    /**
     * Forgets every key, down or pending, so a key held across a state change does not act later.
     */
    public static void clear() {
        synchronized (lock) {
            pendingDown = 0;
            pendingUp = 0;
            pendingDouble = 0;
            down = 0;
            pressed = 0;
            held = 0;
            released = 0;
            doubleTap = 0;
        }
    }

    public static void clearAll() {
        synchronized (lock) {
            clear();
            // Also forgets the press times, so an earlier tap cannot complete a double tap.
            tapFrames = new int[BIT_COUNT];
        }
    }
}
