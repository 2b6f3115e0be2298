package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest {

    @Test
    public void heroLevelSettingsThenPlay() {
        Host.toMainMenu();
        Host.tap(Host.UP);
        // the rows scroll for a few frames, and keys wait for them
        Host.sleep(600);
        Host.tap(Host.CENTRE);
        Host.tap(Host.CENTRE);
        Host.tap(Host.CENTRE);
        // settings: the enemies row is the third; two enemies
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        Host.tap(Host.RIGHT);
        Host.tap(Host.CENTRE);
        Host.waitForState(98);
        Host.waitForState(97);

        Monster[] units = GameCanvas.units;
        assertEquals(3, units.length);
        assertSame(GameCanvas.player, units[GameConstants.hitCount]);
        int enemies = 0;
        for (int i = 0; i < units.length; i++) {
            if (!units[i].isPlayerSide) {
                enemies++;
            }
        }
        assertEquals(2, enemies);
        int modes = 0;
        for (int i = 0; i < GameCanvas.level.buttons.length; i++) {
            if (GameCanvas.level.buttons[i].mode < 4) {
                modes |= 1 << GameCanvas.level.buttons[i].mode;
            }
        }
        assertEquals(15, modes);
        assertEquals("", Host.paintFrame());
    }
}
