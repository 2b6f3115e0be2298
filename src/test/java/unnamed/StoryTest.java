/*
 * Plays a story game from a new game through two level wins to the last level's ending. Along the
 * way it checks the hero's name entry, the saved progress, flags and top score after a win, the
 * hero unlock after a second win, and state 12 after the final win. A progress record saved
 * beforehand makes the menu offer three entries and ask before deleting it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void newGameNamesTheHeroThenWinsSaveUnlockAndEnd() {
        Host.startGame();
        // a story game saved earlier
        GameConstants.levelStart = 5;
        // Saved progress at level 5 must exist so that the new game has something to delete.
        Viewport.inputIndices = new int[3];
        new RecordSaver().saveProgress();
        Host.toMainMenu();

        Host.menuTo(1);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        assertEquals("new game, continue, training", 3, Host.canvas.scene.buttonRegion.childCount());
        Host.tap(Host.CENTRE);
        // the question before the saved game is deleted
        Host.tap(Host.LEFT_SOFT);
        assertFalse(new RecordSaver().loadProgress());
        Host.tap(Host.CENTRE);
        // name entry: up and down change the letter, left and right the slot
        assertEquals("", Host.paintFrame());
        // Starting from 0 in each slot: Up makes slot 0 1, Down wraps slot 1 to 25, and two Ups
        // make slot 2 2, giving {1, 25, 2}. The ranking later shows this name as BZC.
        Host.tap(Host.UP);
        Host.tap(Host.RIGHT);
        Host.tap(Host.DOWN);
        Host.tap(Host.RIGHT);
        Host.tap(Host.UP);
        Host.tap(Host.UP);
        assertArrayEquals(new int[] {1, 25, 2}, Viewport.inputIndices);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.CENTRE);
        Host.waitForPlay();
        assertEquals(1, GameConstants.levelStart);
        assertEquals(3, GameConstants.flagsToWin);
        assertEquals(3, GameCanvas.player.lives);

        winLevel();
        assertEquals(150, GameCanvas.totalScore);
        Host.tap(Host.LEFT_SOFT);
        Host.waitForPlay();
        assertEquals(2, GameConstants.levelStart);
        RecordSaver saver = new RecordSaver();
        // The in-memory value is lowered first, so the 2 has to come from the store.
        GameConstants.unlockedLevels = 1;
        saver.loadFlags();
        assertEquals(2, GameConstants.unlockedLevels);
        assertTrue(saver.loadProgress());
        assertEquals(2, GameConstants.levelStart);
        saver.loadScores();
        assertEquals("BZC", RankingTable.rows[0][0]);
        assertEquals("150", RankingTable.rows[0][1]);

        // every second level unlocks a hero
        winLevel();
        Host.tap(Host.LEFT_SOFT);
        // After the second win, left soft leads to state 95 and two heroes are unlocked; a further
        // left soft starts level 3.
        assertEquals(95, GameConstants.gameState);
        assertEquals(2, GameConstants.unlockedHeroes);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.LEFT_SOFT);
        Host.waitForPlay();
        assertEquals(3, GameConstants.levelStart);

        // the last level won, the ending
        GameConstants.levelStart = 9;
        winLevel();
        Host.tap(Host.LEFT_SOFT);
        assertEquals(12, GameConstants.gameState);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
    }

    /**
     * Three captures match the three flags a story level needs; left soft then confirms the win
     * dialog into state 10.
     */
    private static void winLevel() {
        for (int i = 0; i < 3; i++) {
            Host.captureFlag();
        }
        Host.tap(Host.LEFT_SOFT);
        assertEquals(10, GameConstants.gameState);
    }
}
