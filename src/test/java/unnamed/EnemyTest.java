package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void enemiesShootFromAfarDieAndRespawnAsThePlayerDoes() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        final Monster player = GameCanvas.player;
        final Monster enemy = Host.enemy();
        // Its start x: it must be left of this when it opens fire.
        int spawn = enemy.sprite.offsetX;

        // the enemy walks in along the open ground and opens fire before it is close
        Host.place(player, 380, 264);
        final int hp = player.hp;
        // An array so the condition can keep the gap at the moment of the hit.
        final int[] distance = {0};
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                distance[0] = Math.abs(enemy.sprite.offsetX - player.sprite.offsetX);
                return player.hp < hp;
            }
        });
        // A gap of more than 96 px counts as firing from afar.
        assertTrue("shot from " + distance[0] + " px", distance[0] > 96);
        assertTrue(enemy.sprite.offsetX < spawn);

        // shot down, it loses a life and comes back at its base
        player.invulnerable = true;
        // Fire is held until the enemy leaves state 0; invulnerability keeps its return fire from
        // ending the player first.
        Host.canvas.keyPressed(53);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return enemy.state != 0;
            }
        });
        Host.canvas.keyReleased(53);
        assertEquals(1, GameCanvas.killCount);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return enemy.state == 0;
            }
        });
        assertEquals(2, enemy.lives);
        assertTrue(enemy.sprite.offsetX > 800);

        // so does the player, with the lives chosen, from a hit that leaves exactly 0 hp; play goes on
        player.invulnerable = false;
        // With 10 hp, a 100-point hit leaves the player dead at once. Death is counted, and hp is
        // back to maxHp before the respawn ends.
        player.energyRecharge = 0;
        player.stunTimer = 0;
        player.hp = 10;
        player.takeDamage(100);
        assertEquals(1, GameCanvas.deathCount);
        assertEquals(player.maxHp, player.hp);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return player.state == 0;
            }
        });
        assertEquals(2, player.lives);
        assertTrue(player.sprite.offsetX < 100);
        // The state that waitForPlay waits for is kept: losing one of three lives does not end the
        // game.
        assertEquals(97, GameConstants.gameState);
        assertTrue(GameCanvas.messageType != 3);
    }
}
