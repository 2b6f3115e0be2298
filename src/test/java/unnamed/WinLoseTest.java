/*
 * Plays two quick games with the same settings. In the first, a single captured flag wins: state
 * 97 holds until left soft gives state 10. In the second, the player dies, which gives state 11.
 * Each case has its own resultStats row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinLoseTest {

    @Test
    public void theFlagsToWinWinAndRunningOutOfLivesLoses() {
        Host.toMainMenu();
        Host.quickGame(1, 1, 1, 1);
        Host.captureFlag();
        // the win dialog holds the level until it is confirmed
        assertEquals(97, GameConstants.gameState);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(10, GameConstants.gameState);
        // A win is recorded as {1, 0, 0, 0, 50}, a loss further down as {0, 0, 0, 1, 0}.
        assertArrayEquals(new int[] {1, 0, 0, 0, 50}, GameCanvas.resultStats);
        assertEquals("", Host.paintFrame());

        Host.tap(Host.RIGHT_SOFT);
        Host.waitForMenu();
        Host.quickGame(1, 1, 1, 1);
        final Monster player = GameCanvas.player;
        // With no recharge and 1 hp, the 100-point hit ends the player; the test waits until the
        // player reports captured before confirming.
        player.energyRecharge = 0;
        player.hp = 1;
        player.takeDamage(100);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return player.captured;
            }
        });
        Host.sleep(300);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(11, GameConstants.gameState);
        assertArrayEquals(new int[] {0, 0, 0, 1, 0}, GameCanvas.resultStats);
    }
}
