/*
 * Checks the start-up order: state 100 first, then state 1 for the sound prompt. There, right soft
 * leaves sound off and gives state 98, and centre on state 0 leads to a menu that paints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenSoundPromptThenLoadingThenSplashThenMenu() {
        Host.startGame();
        assertEquals(100, GameConstants.gameState);
        Host.waitForState(1);
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(98, GameConstants.gameState);
        assertFalse(SoundPlayer.enabled);
        Host.waitForState(0);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        assertEquals("", Host.paintFrame());
    }
}
