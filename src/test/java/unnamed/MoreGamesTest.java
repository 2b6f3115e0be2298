/*
 * With a descriptor setting the more-games page, the entry keyed 8 keeps the MIDlet running until
 * the left soft key. That key opens the page's address and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

public class MoreGamesTest {

    @Test
    public void moreGamesAsksThenOpensThePageAndEnds() {
        Host.toMainMenu("--propertiesjad", Host.moreGamesJad());
        Host.menuTo(8);
        Host.tap(Host.CENTRE);
        assertNotNull("it asks first", MIDletBridge.getMIDletContext(MainMIDlet.instance));
        Host.tap(Host.LEFT_SOFT);
        assertEquals(Host.MORE_GAMES, Host.waitForOpened());
        Host.waitForEnd();
    }
}
