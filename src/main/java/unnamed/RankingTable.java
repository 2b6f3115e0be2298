package unnamed;

/**
 * High score rows as RecordSaver loads them: name and score text, best first.
 */
public final class RankingTable {

    /**
     * Name-entry alphabet; a name is three letters of it.
     */
    public static String[] names = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    public static int count;
    /**
     * Five rows at most, each holding the name and the score as decimal text.
     */
    public static String[][] rows = new String[5][2];

    public RankingTable() {
    }

    public static void reset() {
        // Only clamps count to the five rows; the rows themselves are kept.
        if (count > rows.length) {
            count = rows.length;
        }
    }
}
