/*
 * Without a descriptor, the main menu has no entry keyed 8, and Exit keeps the MIDlet running
 * until the left soft key ends it.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

public class ExitTest {

    @Test
    public void withoutAMoreGamesPageExitAsksThenEnds() {
        Host.toMainMenu();
        MenuNode menu = Host.canvas.scene.buttonRegion;
        for (int i = 0; i < menu.childCount(); i++) {
            // Key 8 is the entry that MoreGamesTest selects once a descriptor names the page.
            assertFalse("no More games", menu.getChild(i).key == 8);
        }
        Host.menuTo(7);
        Host.tap(Host.CENTRE);
        assertNotNull("it asks first", MIDletBridge.getMIDletContext(MainMIDlet.instance));
        Host.tap(Host.LEFT_SOFT);
        Host.waitForEnd();
    }
}
