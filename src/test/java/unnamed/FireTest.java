package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest {

    @Test
    public void shotsFlyAlongTheAimAndDamage() {
        Host.toMainMenu();
        Host.quickGame(1, 1, 1, 1);
        Monster player = GameCanvas.player;
        Monster enemy = Host.enemy();
        player.invulnerable = true;

        // the bonus diamond, up and to the right, is aimed at up and to the right, not straight up
        Host.place(player, 150, 264);
        // This gives the aim time to turn towards the diamond.
        Host.sleep(500);
        assertTrue("aim " + player.ai.targetAngle, player.ai.targetAngle > 90 && player.ai.targetAngle < 180);

        // along the open ground, towards the enemy coming from its base
        Host.place(player, 380, 264);
        int hp = enemy.hp;
        boolean flying = false;
        Host.canvas.keyPressed(53);
        // Polls for about 2.5 s, 100 times 25 ms; any shot slot moving at any poll counts.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < player.ai.shots.length; j++) {
                flying |= player.ai.shots[j].moving;
            }
            Host.sleep(25);
        }
        Host.canvas.keyReleased(53);
        assertTrue(flying);
        // Either the enemy was hit, or it is already out of state 0.
        assertTrue(enemy.hp < hp || enemy.state != 0);

        // with its one life gone the enemy is out of play: the flag carrier's blows pass where it fell
        Host.canvas.keyPressed(53);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return enemy.captured;
            }
        });
        Host.canvas.keyReleased(53);
        Host.place(player, Host.box(2).sprite.offsetX - 20, 264);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return player.carryingFlag;
            }
        });
        // This waits out the pickup animation.
        Host.sleep(800);
        Host.place(player, enemy.sprite.offsetX, enemy.sprite.offsetY);
        Host.hold(53, 1000);
        // Full hp and still one kill: the blows hit nothing.
        assertEquals(enemy.maxHp, enemy.hp);
        assertEquals(1, GameCanvas.killCount);
    }
}
