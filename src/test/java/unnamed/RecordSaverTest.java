/*
 * Checks that values written through RecordSaver come back after the in-memory copies are
 * overwritten. It covers unlock flags, story progress and the ranking table. Progress is cleared
 * at the start and end of its test so that no saved game is left behind. The scores test checks
 * that one row is kept per name, with the best score, sorted best first and capped at five.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves and loads through the host's record store.
 */
public class RecordSaverTest {

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @Test
    public void flagsRoundTrip() {
        GameConstants.unlockedHeroes = 3;
        GameConstants.unlockedLevels = 7;
        // The in-memory flags are set to other values before loading, so the asserted 3 and 7 can
        // only come from the store.
        new RecordSaver().saveFlags();
        GameConstants.unlockedHeroes = 1;
        GameConstants.unlockedLevels = 1;
        new RecordSaver().loadFlags();
        assertEquals(3, GameConstants.unlockedHeroes);
        assertEquals(7, GameConstants.unlockedLevels);
    }

    @Test
    public void progressIsPresentUntilDeleted() {
        RecordSaver saver = new RecordSaver();
        // Deleting first makes the result independent of progress left by other tests. With
        // nothing saved, loadProgress returns false.
        saver.deleteProgress();
        assertFalse(saver.loadProgress());
        GameConstants.levelStart = 5;
        GameConstants.playerCharacter = 2;
        GameCanvas.totalScore = 1234;
        // The hero's three name indices are part of the saved progress as well.
        Viewport.inputIndices = new int[] {1, 2, 25};
        saver.saveProgress();
        GameConstants.levelStart = 1;
        GameConstants.playerCharacter = 1;
        GameCanvas.totalScore = 0;
        Viewport.inputIndices = null;
        assertTrue(saver.loadProgress());
        assertEquals(5, GameConstants.levelStart);
        assertEquals(2, GameConstants.playerCharacter);
        assertEquals(1234, GameCanvas.totalScore);
        assertArrayEquals(new int[] {1, 2, 25}, Viewport.inputIndices);
        saver.deleteProgress();
        assertFalse(saver.loadProgress());
    }

    @Test
    public void scoresKeepOneRowPerNameBestFirstFiveAtMost() {
        RecordSaver saver = new RecordSaver();
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
        int[] scores = {300, 100, 500, 200, 400, 50};
        for (int i = 0; i < names.length; i++) {
            add(saver, i, scores[i]);
        }
        add(saver, 1, 600);
        add(saver, 0, 10);
        // The count is reset so that only rows read by loadScores are counted.
        RankingTable.count = 0;
        saver.loadScores();
        assertEquals(5, RankingTable.count);
        String[] expected = {"BBB", "CCC", "EEE", "AAA", "DDD"};
        String[] points = {"600", "500", "400", "300", "200"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], RankingTable.rows[i][0]);
            assertEquals(points[i], RankingTable.rows[i][1]);
        }
    }

    private static void add(RecordSaver saver, int letter, int score) {
        // The same letter index in all three slots gives the names in the array: 0 gives AAA, 1
        // gives BBB, and so on.
        Viewport.inputIndices = new int[] {letter, letter, letter};
        saver.addScore(null, score);
    }
}
