/*
 * Opens the pause menu from play with the left soft key, and the right soft key resumes. The third
 * entry toggles SoundPlayer.enabled, and the fourth shows help in place. Restart loads a new level
 * after its question, Main menu returns to the menu, and Quit ends the MIDlet after its question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Default.MainMIDlet;

public class PauseTest {

    @Test
    public void pauseMenuEntries() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(9, GameConstants.gameState);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(97, GameConstants.gameState);

        // Sound, third entry
        Host.tap(Host.LEFT_SOFT);
        boolean sound = SoundPlayer.enabled;
        // Two Downs from the first entry reach the third.
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        assertNotEquals(sound, SoundPlayer.enabled);
        // Help, shown in place until the right soft key
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        // inputState is 1 while help is shown over the pause menu.
        assertEquals(1, Host.canvas.scene.inputState);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.RIGHT_SOFT);
        assertEquals(0, Host.canvas.scene.inputState);
        assertEquals(9, GameConstants.gameState);
        // Restart, after its question
        Player2 level = GameCanvas.level;
        // Two Ups from Help, the fourth entry, reach Restart, the second.
        Host.tap(Host.UP);
        Host.tap(Host.UP);
        Host.tap(Host.CENTRE);
        Host.tap(Host.LEFT_SOFT);
        Host.waitForPlay();
        // A restart replaces GameCanvas.level, so the old reference must differ.
        assertNotEquals(level, GameCanvas.level);

        // Main menu, after its question
        Host.toMainMenuFromPlay();

        // Quit, after its question, ends the MIDlet
        Host.quickGame(1, 3, 1, 1);
        Host.tap(Host.LEFT_SOFT);
        Host.repeat(Host.DOWN, 5);
        Host.tap(Host.CENTRE);
        // The MIDlet keeps its context while the question shows.
        assertSame(MainMIDlet.instance, MIDletBridge.getMIDletContext(MainMIDlet.instance).getMIDlet());
        Host.tap(Host.LEFT_SOFT);
        Host.waitForEnd();
    }
}
