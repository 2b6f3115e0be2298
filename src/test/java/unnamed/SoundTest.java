/*
 * Plays through the sound prompt, the main menu, the pause menu and a won flag. At each point it
 * asserts both the SoundPlayer.enabled switch and which track the music object holds. The playing
 * check also requires the single player to exist and to report state 400.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tests' silent audio line (SilentAudio) lets the host's MIDI player run.
 */
public class SoundTest {

    @Test
    public void promptAndMenusSwitchSoundAndEachScreenStartsItsTrack() {
        Host.startGame();
        Host.waitForState(1);
        // Key 53 at the sound prompt turns sound on.
        Host.tap(53);
        assertTrue(SoundPlayer.enabled);
        Host.waitForState(0);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        assertPlaying(GameCanvas.trackSplash);

        // the main menu's Sound entry
        Host.menuTo(5);
        // The entry toggles: the first tap turns sound off and stops playback, and the second
        // turns it back on and restarts the splash track.
        Host.tap(Host.CENTRE);
        assertFalse(SoundPlayer.enabled);
        assertFalse(playing());
        Host.tap(Host.CENTRE);
        assertTrue(SoundPlayer.enabled);
        assertPlaying(GameCanvas.trackSplash);

        Host.quickGame(1, 3, 1, 1);
        assertPlaying(GameCanvas.trackLevel1);

        // the pause menu's Sound entry, third
        Host.tap(Host.LEFT_SOFT);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        assertFalse(SoundPlayer.enabled);
        // Right soft after the toggle; with sound off nothing may play.
        Host.tap(Host.RIGHT_SOFT);
        assertFalse("with sound off nothing plays", playing());
        Host.tap(Host.LEFT_SOFT);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        // Sound is switched back on the same way, and the level track must be playing again after
        // right soft.
        Host.tap(Host.RIGHT_SOFT);
        assertPlaying(GameCanvas.trackLevel1);

        Host.captureFlag();
        // Only the current track is checked here, not playback.
        assertEquals(GameCanvas.trackLevelComplete, GameCanvas.music.currentTrack);
    }

    private static boolean playing() {
        return GameCanvas.music.singlePlayer != null && GameCanvas.music.singlePlayer.getState() == 400;
    }

    private static void assertPlaying(int track) {
        assertEquals(track, GameCanvas.music.currentTrack);
        assertTrue(playing());
    }
}
