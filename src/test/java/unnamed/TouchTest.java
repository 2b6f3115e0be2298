package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchTest {

    @Test
    public void theStripBelowTheGameActsAsDigitKeys() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        Monster player = GameCanvas.player;
        // Invulnerability keeps enemies from ending the game during the touches.
        player.invulnerable = true;

        // the first 24-pixel column is 0: the map and back
        touch(10, 250);
        assertEquals(96, GameConstants.gameState);
        touch(10, 250);
        assertEquals(97, GameConstants.gameState);
        // above the strip is the game's own screen
        touch(10, 200);
        assertEquals(97, GameConstants.gameState);

        // 6, held down, walks right until it is let go
        int x = player.sprite.offsetX;
        // x 150 is column 6, since 150 / 24 = 6.
        Host.canvas.pointerPressed(150, 250);
        Host.sleep(1000);
        assertTrue(player.sprite.offsetX > x + 40);
        Host.canvas.pointerReleased(150, 250);
        // This waits out the movement that is already under way before the position must stay
        // still.
        Host.sleep(300);
        x = player.sprite.offsetX;
        Host.sleep(500);
        assertEquals(x, player.sprite.offsetX);

        // the last column is 9, which with the cheat code entered unlocks every level
        GameConstants.cheatDetected = true;
        // x 230 is column 9, since 230 / 24 = 9.58.
        touch(230, 250);
        assertEquals(9, GameConstants.unlockedLevels);
    }

    private static void touch(int x, int y) {
        Host.canvas.pointerPressed(x, y);
        Host.canvas.pointerReleased(x, y);
        // This gives the game loop time to handle the touch before the state is read.
        Host.sleep(250);
    }
}
