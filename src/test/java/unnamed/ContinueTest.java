/*
 * Plays story mode through to a saved level in this JVM, with the record store kept as files under
 * a temporary home. It then starts ContinueAfterRestart in a fresh JVM on the same home and checks
 * what that JVM prints. The menu taps before the first waitForPlay choose the hero and the name
 * that the restart must report. The three captureFlag calls win the level, and the next level
 * saves the game.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueResumesTheSavedGameAfterARestart() throws Exception {
        // the record store lives in files under this home, for both starts
        File home = Files.createTempDirectory("rms").toFile();
        // This is set before startGame, so the file record store of this host and the child JVM,
        // given the same -Duser.home, both use this directory.
        System.setProperty("user.home", home.getPath());
        Host.startGame("--rms", "file");
        // the second hero, unlocked earlier
        GameConstants.unlockedHeroes = 2;
        Host.toMainMenu("--rms", "file");
        Host.menuTo(1);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        Host.tap(Host.CENTRE);
        Host.tap(Host.RIGHT);
        Host.tap(Host.CENTRE);
        Host.tap(Host.UP);
        Host.tap(Host.RIGHT);
        Host.tap(Host.RIGHT);
        Host.tap(Host.UP);
        Host.tap(Host.UP);
        Host.tap(Host.CENTRE);
        Host.waitForPlay();
        for (int i = 0; i < 3; i++) {
            Host.captureFlag();
        }
        Host.tap(Host.LEFT_SOFT);
        // next level: the game is saved
        Host.tap(Host.LEFT_SOFT);
        Host.waitForPlay();

        // quit from the pause menu
        Host.tap(Host.LEFT_SOFT);
        // Five Downs select Quit, one past the Main menu entry that toMainMenuFromPlay reaches
        // with four.
        Host.repeat(Host.DOWN, 5);
        Host.tap(Host.CENTRE);
        Host.tap(Host.LEFT_SOFT);
        Host.waitForEnd();

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The child gets this JVM's own options, then the same home and class path, so it loads
        // the same game classes on the saved files.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Duser.home=" + home.getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ContinueAfterRestart.class.getName());
        Process restart = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        // Reading ends only when the child closes its output.
        String output = read(restart.getInputStream());
        // waitFor returns false if the child is still running after 60 s.
        assertTrue(restart.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output, output.contains("entries 3"));
        // These values come from the first part: level 2 after winning level 1, and the hero and
        // name chosen by the taps.
        assertTrue(output, output.contains("restored level 2 total 150 hero 2 name 1,0,2"));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops at end of stream (-1). read returns 0 only for an empty buffer, and this
        // 4096-byte buffer is never empty.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }
}
