/*
 * In play, the 0 key (MIDP code 48) switches to state 96, which paints without errors, and
 * pressing it again returns to state 97.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

    @Test
    public void zeroShowsTheMapAndGoesBack() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        Host.tap(48);
        assertEquals(96, GameConstants.gameState);
        assertEquals("", Host.paintFrame());
        Host.tap(48);
        assertEquals(97, GameConstants.gameState);
    }
}
