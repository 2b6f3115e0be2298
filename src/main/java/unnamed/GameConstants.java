/*
 * Holds the game's shared mutable state as public static fields that other code reads and writes,
 * plus small helpers. The helpers are a stepwise key-sequence detector, an inclusive
 * rectangle-overlap test, a bounded random integer, and integer trigonometry. The trig functions
 * return values scaled by 10000 and fold any angle into the 0..90 degree sineTable. cos is built
 * on sin, and tan on both. checkCheat has to be polled repeatedly, since each call inspects only
 * the next expected entry of cheatKeys.
 */
package unnamed;

import java.util.Random;

public final class GameConstants {

    public static byte levelStart = 0;
    public static byte unlockedLevels = 1;
    public static byte unlockedHeroes = 1;
    public static byte playerCharacter = 2;
    public static byte enemyCount = 1;
    public static short loadingStep = 0;
    public static byte nextState = 0;
    public static byte levelCount = 9;
    public static byte characterCount = 4;
    public static byte maxEnemyCount = 3;
    public static boolean soundEnabled = true;
    public static boolean bonusHintPending = true;
    public static boolean vibrationEnabled = true;
    public static byte gameState = 100;
    public static byte interruptedState = 0;
    public static boolean versusMode = false;
    public static byte rivalDamage = -1;
    public static byte titleSequence = 0;
    public static byte subtitleSequence = 1;
    public static byte arrowSequence = 2;
    public static byte menuRowSequence = 3;
    public static byte runnerIndex = 0;
    public static byte playerIndex = 0;
    public static byte rivalIndex = 1;
    public static byte lives = 3;
    public static byte flagsToWin = 3;
    /**
     * Entry i is the enemy count for level i; its nine entries line up with levelCount.
     */
    public static final byte[] levelEnemyCounts = new byte[]{
        1, 1, 1, 2, 2, 2, 3, 3, 3
    };
    public static byte hudSlot = 0;

    public static byte[][] unitStats = new byte[][]{
        {10, 2, 2, 8, -17, 40},
        {13, 2, 2, 8, -18, 32},
        {8, 3, 2, 7, -16, 30},
        {12, 4, 2, 8, -15, 45},
        {11, 1, 1, 7, -16, 35},
        {11, 1, 1, 7, -16, 35},};
    public static byte errorCode;
    public static String errorState;
    public static String errorText;
    public static boolean showDebugInfo = false;
    public static boolean showGrid = false;
    public static boolean cheatDetected = false;
    /**
     * Sequence that checkCheat must see in order, one entry matched per call; cheatIndex is the
     * position of the next expected entry.
     */
    public static int[] cheatKeys = new int[]{
        32, 128, 128, 8192, 8192
    };
    public static byte cheatIndex = 0;
    /**
     * Counts consecutive calls without a match; once it exceeds 30, the partial sequence is thrown
     * away.
     */
    public static byte cheatTimeout = 0;
    public static Random random = new Random();
    public static byte hpBarX = 34;
    public static byte hpBarY = 4;
    public static byte hpBarWidth = 48;
    public static byte staminaX = 33;
    public static byte staminaY = 14;
    public static byte countLabelX = 16;
    public static byte countLabelY = 5;
    // Sine of 0..90 degrees, scaled by 10000.
    public static final int[] sineTable = new int[]{
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
    };

    /**
     * Returns true only on calls after the whole sequence has been matched; the call that
     * completes it sets cheatDetected but still returns false. Each miss bumps cheatTimeout, so
     * the entries must arrive without a long gap. Example: a miss with cheatTimeout at 31 resets
     * index and timeout to 0, then the increment leaves the timeout at 1.
     */
    public static boolean checkCheat() {
        if (cheatDetected) {
            return true;
        }
        if (CheatProbe.check(cheatKeys[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex == cheatKeys.length) {
                cheatIndex = 0;
                cheatDetected = true;
                cheatTimeout = 0;
                System.out.println((new StringBuffer()).append("isCheat:").append(cheatDetected).toString());
                return false;
            }
        } else {
            if (cheatTimeout > 30) {
                cheatIndex = 0;
                cheatTimeout = 0;
            }
            cheatTimeout++;
        }
        return false;
    }

    /**
     * Every comparison is inclusive, so touching edges count as overlap: x 0 width 10 and x 10
     * width 5 overlap because 10 <= 0 + 10.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean rectOverlap(Rect rect1, Rect rect2) {
        if (overlaps(rect1.x, rect1.y, rect1.width, rect1.height, rect2.x, rect2.y, rect2.width, rect2.height)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bounds given in reverse are swapped, so randomRange(5, 2) draws from 2..5. The remainder of
     * nextInt lies in -(span-1)..span-1, and Math.abs folds it into 0..span-1 before the minimum
     * is added. Any exception yields -1.
     */
    public static int randomRange(int minInclusive, int maxInclusive) {
        try {
            if (maxInclusive == minInclusive) {
                return minInclusive;
            }
            if (maxInclusive < minInclusive) {
                int t = maxInclusive;
                maxInclusive = minInclusive;
                minInclusive = t;
            }
            return Math.abs(random.nextInt() % (maxInclusive - minInclusive + 1)) + minInclusive;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Negative angles use sin(-a) = -sin(a). Angles above 360 are reduced modulo 360, then each
     * quadrant maps back into the 0..90 table. Example: 200 degrees takes table entry 20 (3420)
     * and negates it to -3420.
     */
    public static int sin(int degrees) {
        int signMultiplier = 1;
        if (degrees < 0) {
            degrees *= -1;
            signMultiplier = -1;
        }
        if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees <= 90) {
            return sineTable[degrees] * signMultiplier;
        } else if (degrees > 90 && degrees <= 180) {
            return sineTable[90 - (degrees - 90)] * signMultiplier;
        } else if (degrees > 180 && degrees <= 270) {
            return -sineTable[degrees - 180] * signMultiplier;
        } else {
            return -sineTable[360 - degrees] * signMultiplier;
        }
    }

    /**
     * Uses cos(-a) = cos(a), then maps each quadrant onto sin. Example: 120 degrees returns
     * -sin(30) = -5000.
     */
    public static int cos(int degrees) {
        degrees = Math.abs(degrees);
        if (degrees >= 360) {
            degrees %= 360;
        }
        if (degrees <= 90) {
            return sin(90 - degrees);
        } else if (degrees > 90 && degrees <= 180) {
            return -sin(degrees - 90);
        } else if (degrees > 180 && degrees <= 270) {
            return sin(270 - (degrees - 180));
        } else {
            return -sin(360 - (degrees - 270));
        }
    }

    /**
     * Scaled by 10000 like sin and cos: tan(45) = 10000 * 7071 / 7071 = 10000.
     */
    public static int tan(int degrees) {
        return (10000 * sin(degrees)) / cos(degrees);
    }
}
