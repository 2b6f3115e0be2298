package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saves to the phone's record stores, one record each: "flags" (heroes and levels unlocked),
 * "progress" (the story game to continue) and "scores" (the high score table). Failures are only
 * printed.
 */
public final class RecordSaver {

    private static final String FLAGS = "flags";
    private static final String PROGRESS = "progress";
    private static final String SCORES = "scores";

    /**
     * Without a saved record the unlocks stay as they are.
     */
    public final void loadFlags() {
        try {
            DataInputStream in = read(FLAGS);
            if (in != null) {
                // Must read in the order saveFlags writes: heroes, then levels.
                GameConstants.unlockedHeroes = in.readByte();
                GameConstants.unlockedLevels = in.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveFlags() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameConstants.unlockedHeroes);
            out.writeByte(GameConstants.unlockedLevels);
            write(FLAGS, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a story game is saved, and if so restores its level, total score, hero and
     * name.
     */
    public final boolean loadProgress() {
        try {
            DataInputStream in = read(PROGRESS);
            if (in == null) {
                return false;
            }
            // Record layout is one level byte, a four-byte score, one hero byte and three name
            // bytes, 9 in all, in saveProgress order.
            GameConstants.levelStart = in.readByte();
            GameCanvas.totalScore = in.readInt();
            GameConstants.playerCharacter = in.readByte();
            // A fresh array replaces any name being entered.
            Viewport.inputIndices = new int[3];
            for (int i = 0; i < 3; i++) {
                Viewport.inputIndices[i] = in.readByte();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameConstants.levelStart);
            out.writeInt(GameCanvas.totalScore);
            out.writeByte(GameConstants.playerCharacter);
            for (int i = 0; i < 3; i++) {
                out.writeByte(Viewport.inputIndices[i]);
            }
            write(PROGRESS, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void deleteProgress() {
        try {
            // Deleting a store that does not exist throws, which is ignored here.
            RecordStore.deleteRecordStore(PROGRESS);
        } catch (Exception e) {
            // nothing saved
        }
    }

    /**
     * Enters the score under the current three-letter name: one row per name, kept only if higher,
     * best first, five rows at most. The rows live in RankingTable's statics, so table may be null.
     */
    public final void addScore(RankingTable table, int score) {
        String name = "";
        for (int i = 0; i < 3; i++) {
            // The three letter indices {0, 1, 2} give "ABC".
            name += RankingTable.names[Viewport.inputIndices[i]];
        }
        // Reloads first, so the table matches the store and not any rows changed in memory.
        loadScores();
        String[][] rows = RankingTable.rows;
        int count = RankingTable.count;
        for (int i = 0; i < count; i++) {
            if (rows[i][0].equals(name)) {
                // An equal or lower score leaves the old row unchanged.
                if (Integer.parseInt(rows[i][1]) >= score) {
                    return;
                }
                // drop the old row; the new one is placed below
                for (int j = i; j < count - 1; j++) {
                    rows[j] = rows[j + 1];
                }
                // Clears the vacated last slot.
                rows[--count] = new String[2];
                break;
            }
        }
        int at = count;
        // Moves up past lower scores only, so a tie stays below the older row. With 900, 500, 300
        // and a new 500, at ends as 2.
        while (at > 0 && Integer.parseInt(rows[at - 1][1]) < score) {
            at--;
        }
        // With a full table and no higher score, nothing changes and nothing is written.
        if (at >= rows.length) {
            return;
        }
        // When the table is full, the last row falls off.
        for (int j = Math.min(count, rows.length - 1); j > at; j--) {
            rows[j] = rows[j - 1];
        }
        rows[at] = new String[] {name, String.valueOf(score)};
        RankingTable.count = Math.min(count + 1, rows.length);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // At most 5, so the count fits in one byte.
            out.writeByte(RankingTable.count);
            for (int i = 0; i < RankingTable.count; i++) {
                out.writeUTF(rows[i][0]);
                out.writeInt(Integer.parseInt(rows[i][1]));
            }
            write(SCORES, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadScores() {
        // Zeroed first, so a missing or unreadable store leaves an empty table.
        RankingTable.count = 0;
        try {
            DataInputStream in = read(SCORES);
            if (in == null) {
                return;
            }
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                RankingTable.rows[i] = new String[] {in.readUTF(), String.valueOf(in.readInt())};
            }
            RankingTable.count = count;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the store's record, or null when the store does not exist.
     */
    private static DataInputStream read(String name) throws Exception {
        RecordStore store;
        try {
            // Opening without create throws when the store is missing.
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
        try {
            // Record ID 1 is the first record added to a store, and write only ever keeps that
            // one.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            // getRecord returns its own byte array, so the stream still works after the close.
            store.closeRecordStore();
        }
    }

    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1; later writes overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
