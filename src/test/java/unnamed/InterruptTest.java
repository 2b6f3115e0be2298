/*
 * Hides and shows the canvas three times during play. Each hide moves the game to state 101, and
 * showing keeps it there. Then, in turn, the 5 key, centre and left soft each return to play state
 * 97.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hidingPausesAndAResumeKeyReturns() {
        Host.toMainMenu();
        Host.quickGame(1, 3, 1, 1);
        int[] resumeKeys = {53, Host.CENTRE, Host.LEFT_SOFT};
        for (int i = 0; i < resumeKeys.length; i++) {
            Host.canvas.hideNotify();
            Host.sleep(200);
            assertEquals(101, GameConstants.gameState);
            Host.canvas.showNotify();
            Host.sleep(300);
            assertEquals("showing alone does not resume", 101, GameConstants.gameState);
            assertEquals("", Host.paintFrame());
            Host.tap(resumeKeys[i]);
            assertEquals(97, GameConstants.gameState);
        }
    }
}
