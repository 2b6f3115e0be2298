/*
 * Saves two scores straight through RecordSaver, naming each by the three indices in
 * Viewport.inputIndices. It then opens the entry keyed 18 and checks that RankingTable holds them,
 * highest score first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void thePageListsTheSavedScoresBestFirst() {
        Host.startGame();
        // scores saved by story wins of two players
        RecordSaver saver = new RecordSaver();
        // As the asserts show, 3,3,3 reads as DDD and 0,1,2 as ABC.
        Viewport.inputIndices = new int[] {3, 3, 3};
        saver.addScore(null, 200);
        Viewport.inputIndices = new int[] {0, 1, 2};
        saver.addScore(null, 350);
        // Zeroing count first means the 2 asserted below comes from the page loading the saved
        // rows.
        RankingTable.count = 0;
        Host.toMainMenu();

        Host.menuTo(18);
        Host.tap(Host.CENTRE);
        assertEquals(2, RankingTable.count);
        assertEquals("ABC", RankingTable.rows[0][0]);
        assertEquals("350", RankingTable.rows[0][1]);
        assertEquals("DDD", RankingTable.rows[1][0]);
        assertEquals("200", RankingTable.rows[1][1]);
        assertEquals("", Host.paintFrame());
        Host.tap(Host.RIGHT_SOFT);
        Host.waitForMenu();
    }
}
