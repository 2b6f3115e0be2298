package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinLoseTest {

    @Test
    public void theFlagsToWinWinAndRunningOutOfLivesLoses() {
        Host.toMainMenu();
        Host.quickGame(1, 1, 1, 1);
        Monster player = GameCanvas.player;
        player.invulnerable = true;
        Host.place(player, Host.box(2).sprite.offsetX - 20, 264);
        // taking the flag plays a short animation that holds the player
        Host.sleep(1000);
        Host.place(player, Host.box(0).sprite.offsetX + 60, 264);
        Host.hold(Host.LEFT, 800);
        // the win dialog holds the level until it is confirmed
        assertEquals(97, GameConstants.maxHealth);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(10, GameConstants.maxHealth);
        assertArrayEquals(new int[] {1, 0, 0, 0, 50}, GameCanvas.resultStats);
        assertEquals("", Host.paintFrame());

        Host.tap(Host.RIGHT_SOFT);
        Host.waitForMenu();
        Host.quickGame(1, 1, 1, 1);
        player = GameCanvas.player;
        player.energyRecharge = 0;
        player.hp = 1;
        player.takeDamage(100);
        final Monster dead = player;
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return dead.captured;
            }
        });
        Host.sleep(300);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(11, GameConstants.maxHealth);
        assertArrayEquals(new int[] {0, 0, 0, 1, 0}, GameCanvas.resultStats);
    }
}
