package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    @Test
    public void bonusBoxesAndTheMovingPlatform() {
        Host.toMainMenu();
        // level 3 has a moving platform; its levels are unlocked as a story win would
        GameConstants.unlockedLevels = 9;
        Host.quickGame(1, 3, 1, 3);
        final Monster player = GameCanvas.player;
        player.invulnerable = true;

        // the diamond opens after seven hits and gives a fragment when touched
        final BonusController bonus = GameCanvas.level.getHazards()[0];
        // 50 px left of it on the platform row, facing right, so the shots hit it.
        Host.place(player, bonus.bonusPanel.offsetX - 50, 216);
        player.sprite.mirrorX = false;
        Host.canvas.keyPressed(53);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                // State 3 is the diamond once open.
                return bonus.state == 3;
            }
        });
        Host.canvas.keyReleased(53);
        // Walks right into it to take the fragment.
        Host.hold(Host.RIGHT, 800);
        assertEquals(1, GameCanvas.fragmentCount);
        // the first fragment shows a hint that holds the game until it is confirmed
        Host.tap(Host.CENTRE);

        // a weapon box gives a weapon while Down is held
        Bot weapon = Host.box(4);
        available(weapon);
        // 10 px into the box: standing there alone gives nothing until Down is held.
        Host.place(player, weapon.sprite.offsetX + 10, weapon.sprite.offsetY);
        Host.sleep(300);
        // Type 0 before any weapon.
        assertEquals(0, player.ai.type);
        Host.hold(Host.DOWN, 500);
        assertTrue(player.ai.type != 0);
        assertEquals(0, weapon.state);

        // a health box heals
        Bot health = Host.box(5);
        available(health);
        // Low hp, so the heal shows.
        player.hp = 10;
        Host.place(player, health.sprite.offsetX - 10, health.sprite.offsetY);
        Host.sleep(300);
        assertTrue(player.hp > 10);

        // the moving platform carries who stands on it
        Obstacle platform = GameCanvas.level.turrets[0];
        // 16 px above the platform's y, so the player stands on it.
        Host.place(player, platform.sprite.offsetX, platform.sprite.offsetY - 16);
        Host.sleep(300);
        assertTrue(player.riding);
        // The gap to the platform must stay the same while it moves.
        int offset = player.sprite.offsetX - platform.sprite.offsetX;
        int x = platform.sprite.offsetX;
        Host.sleep(500);
        assertTrue(platform.sprite.offsetX != x);
        assertEquals(offset, player.sprite.offsetX - platform.sprite.offsetX);
    }

    /**
     * The enemy may have used the box just before.
     */
    private static void available(final Bot box) {
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return box.state == 2;
            }
        });
    }
}
