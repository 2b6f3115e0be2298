package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

public class ExitScreenTest {

    @Test
    public void withAMoreGamesPageExitShowsTheExitScreenThenOpensThePage() {
        Host.toMainMenu("--propertiesjad", Host.moreGamesJad());
        Host.menuTo(7);
        Host.tap(Host.CENTRE);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(13, GameConstants.maxHealth);
        assertEquals("", Host.paintFrame());
        Host.tap(53);
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MainMIDlet.instance) == null && Host.opened.size() == 1;
            }
        });
        assertEquals(Host.MORE_GAMES, Host.opened.get(0));
    }
}
