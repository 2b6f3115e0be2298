/*
 * Opens the main-menu entries keyed 4 and 6 in turn. Each page must paint without printing errors
 * and lay out lines. Down must move GameCanvas.levelLimit below zero and Up bring it back to zero,
 * and the right soft key empties the lines and returns to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpAndAboutOpenScrollAndGoBack() {
        Host.toMainMenu();
        int[] pages = {4, 6};
        for (int i = 0; i < pages.length; i++) {
            Host.menuTo(pages[i]);
            Host.tap(Host.CENTRE);
            assertEquals("", Host.paintFrame());
            assertTrue("the page's lines are laid out", MessageBox.lines.size() > 0);
            assertEquals(0, GameCanvas.levelLimit);
            // both are longer than the screen: down scrolls, up comes back
            Host.tap(Host.DOWN);
            // A negative levelLimit is the offset after scrolling down.
            assertTrue(GameCanvas.levelLimit < 0);
            Host.tap(Host.UP);
            assertEquals(0, GameCanvas.levelLimit);
            Host.tap(Host.RIGHT_SOFT);
            assertEquals(0, MessageBox.lines.size());
            Host.waitForMenu();
        }
    }
}
