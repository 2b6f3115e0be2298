/*
 * Drives the running game from the main menu, types the debug code, and then checks what the
 * digit, star and hash keys do once the code is on. Key events and sleeps run in real time, so
 * each step waits for the game thread to poll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import Default.MainMIDlet;

public class CheatTest {

    @Test
    public void theCodeEnablesTheDebugKeys() throws Exception {
        Host.toMainMenu();
        // Pressing 9 before the code leaves the unlocked levels at 1.
        Host.tap(57);
        assertEquals("not before the code", 1, GameConstants.unlockedLevels);
        // the code has to fit in one of the game's windows of 31 frames: tried again if it did not
        int[] code = {49, 51, 51, 57, 57};
        for (int attempt = 0; attempt < 5 && !GameConstants.cheatDetected; attempt++) {
            for (int i = 0; i < code.length; i++) {
                Host.canvas.keyPressed(code[i]);
                Host.canvas.keyReleased(code[i]);
                Host.sleep(150);
            }
            Host.sleep(300);
        }
        assertTrue(GameConstants.cheatDetected);
        assertEquals("", Host.paintFrame());
        // 9 unlocks every hero and level
        Host.tap(57);
        assertEquals(9, GameConstants.unlockedLevels);
        assertEquals(4, GameConstants.unlockedHeroes);
        Host.quickGame(1, 3, 1, 9);
        assertEquals(9, GameConstants.levelStart);

        // 7 makes the player invincible and shows the log, whose Back returns to the game
        Display display = Display.getDisplay(MainMIDlet.instance);
        Host.tap(55);
        assertTrue(GameCanvas.player.invulnerable);
        Displayable log = display.getCurrent();
        assertTrue(log instanceof LogForm);
        // The back command is private, so reflection fetches it to fire the same command a user
        // would.
        Field back = LogForm.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        ((LogForm) log).commandAction((Command) back.get(log), log);
        // The wait lets the display switch back to the canvas before it is checked.
        Host.sleep(300);
        assertSame(Host.canvas, display.getCurrent());
        Host.tap(53);
        assertEquals(97, GameConstants.gameState);

        // * wins, # loses
        Host.tap(42);
        assertEquals(10, GameConstants.gameState);
        Host.tap(Host.RIGHT_SOFT);
        Host.waitForMenu();
        Host.quickGame(1, 3, 1, 1);
        Host.tap(35);
        assertEquals(11, GameConstants.gameState);
    }
}
