/*
 * Drives the player with keys in a level-1 quick game, invulnerable so the enemy cannot interfere.
 * Walking right moves the player and the camera. rise measures the height of a tap, a hold, a
 * double tap and the 3 key. Two Down taps drop the player through a one-way platform to the
 * ground.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    /**
     * This is the offsetY of a unit standing on this level's ground, the same 264 that other tests
     * place units at.
     */
    private static final int GROUND = 264;

    @Test
    public void walksJumpsAndDropsThroughAPlatform() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        final Monster player = GameCanvas.player;
        player.invulnerable = true;

        int x = player.sprite.offsetX;
        Host.hold(Host.RIGHT, 1500);
        assertTrue(player.sprite.offsetX > x + 100);
        assertTrue("the camera follows", GameCanvas.level.cameraX > 0);

        // Every rise call starts and ends on the ground, so the three heights are measured from
        // the same offsetY.
        int single = rise(player, new Runnable() {
            public void run() {
                Host.tap(Host.UP);
            }
        });
        int longer = rise(player, new Runnable() {
            public void run() {
                // 50 is the MIDP code of the 2 key, held for 700 ms.
                Host.hold(50, 700);
            }
        });
        int twice = rise(player, new Runnable() {
            public void run() {
                Host.tap(Host.UP);
                Host.tap(Host.UP);
            }
        });
        assertTrue(single > 20);
        assertTrue("holding jumps higher", longer > single + 20);
        assertTrue("pressing twice jumps again", twice > single + 20);

        x = player.sprite.offsetX;
        assertTrue(rise(player, new Runnable() {
            public void run() {
                // 51 is the MIDP code of the 3 key.
                Host.tap(51);
            }
        }) > 20);
        assertTrue("3 jumps up-right", player.sprite.offsetX > x);

        // a one-way platform two rows above the ground
        Host.place(player, 300, 216);
        Host.sleep(300);
        assertEquals(216, player.sprite.offsetY);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.sleep(800);
        assertEquals(GROUND, player.sprite.offsetY);
    }

    /**
     * How high the player rises while the keys act, back on the ground after.
     */
    private static int rise(final Monster player, Runnable keys) {
        // The pause lets the previous move settle, so start is the resting height.
        Host.sleep(300);
        final int start = player.sprite.offsetY;
        final int[] top = {start};
        // Sampling runs on its own thread because keys.run blocks while taps and holds sleep. The
        // smallest offsetY seen is the peak, since y grows downward.
        Thread watch = new Thread() {
            public void run() {
                // 2.5 s covers the keys and the fall back down.
                long end = System.currentTimeMillis() + 2500;
                while (System.currentTimeMillis() < end) {
                    top[0] = Math.min(top[0], player.sprite.offsetY);
                    Host.sleep(5);
                }
            }
        };
        watch.start();
        keys.run();
        try {
            watch.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals("back on the ground", start, player.sprite.offsetY);
        // For example, a start of 264 and a lowest sample of 230 give a rise of 34.
        return start - top[0];
    }
}
