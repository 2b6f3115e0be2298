package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagTest {

    @Test
    public void flagsAreCarriedHomeAndScoredBySide() {
        Host.toMainMenu();
        // on level 1 the enemy only chases: it has no way home with a flag, so it leaves the flag be
        Host.quickGame(1, 3, 1, 1);
        Monster chaser = Host.enemy();
        Bot enemyFlag = Host.box(3);
        // The chaser sits on the flag for about a second. Afterwards the flag is still in state 2,
        // the state it has at home.
        for (int i = 0; i < 20; i++) {
            Host.place(chaser, enemyFlag.sprite.offsetX, enemyFlag.sprite.offsetY);
            Host.sleep(50);
        }
        assertEquals(2, enemyFlag.state);
        assertFalse(chaser.carryingFlag);
        Host.toMainMenuFromPlay();

        // level 4 has a flag runner; its levels are unlocked as a story win would
        GameConstants.unlockedLevels = 9;
        Host.quickGame(3, 3, 1, 4);
        final Monster player = GameCanvas.player;
        player.invulnerable = true;
        final Bot flag = Host.box(2);
        Bot base = Host.box(0);
        int home = flag.sprite.offsetX;

        // 20 px left of the flag on the ground row, so the player touches it.
        Host.place(player, home - 20, 264);
        waitCarrying(player, true);
        // State 0 while carried.
        assertEquals(0, flag.state);
        // 60 px right of the base; the 800 ms walk left reaches it.
        Host.place(player, base.sprite.offsetX + 60, 264);
        Host.hold(Host.LEFT, 800);
        assertEquals(1, GameCanvas.playerFlags);
        assertFalse(player.carryingFlag);
        assertEquals(2, flag.state);
        assertEquals(home, flag.sprite.offsetX);

        // a carrier that dies drops the flag, which goes home
        Host.place(player, home - 20, 264);
        waitCarrying(player, true);
        player.invulnerable = false;
        player.energyRecharge = 0;
        // 1 hp, so the 100-point hit kills.
        player.hp = 1;
        player.takeDamage(100);
        waitCarrying(player, false);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return flag.state == 2;
            }
        });
        assertEquals(home, flag.sprite.offsetX);

        // the enemy's flag runner scores for its side while the player keeps out of its sight
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return player.state == 0;
            }
        });
        player.invulnerable = true;
        // Away from the ground row at 264.
        Host.place(player, 440, 120);
        // The runner needs far longer than the default 30 s.
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.enemyFlags == 1;
            }
        }, 120000);
        assertEquals(2, Host.box(3).state);
    }

    /**
     * Waits until carryingFlag equals the given value, then for the pickup animation.
     */
    private static void waitCarrying(final Monster player, final boolean carrying) {
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return player.carryingFlag == carrying;
            }
        });
        // taking the flag plays a short animation that holds the player
        Host.sleep(800);
    }
}
