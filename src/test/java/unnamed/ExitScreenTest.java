/*
 * With a descriptor naming a more-games page, Exit and then the left soft key reach state 13,
 * which paints with nothing printed. The 5 key then opens the page and the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitScreenTest {

    @Test
    public void withAMoreGamesPageExitShowsTheExitScreenThenOpensThePage() {
        Host.toMainMenu("--propertiesjad", Host.moreGamesJad());
        Host.menuTo(7);
        Host.tap(Host.CENTRE);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(13, GameConstants.gameState);
        assertEquals("", Host.paintFrame());
        Host.tap(53);
        assertEquals(Host.MORE_GAMES, Host.waitForOpened());
        Host.waitForEnd();
    }
}
