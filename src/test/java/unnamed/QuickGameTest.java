package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class QuickGameTest {

    @Test
    public void heroLevelSettingsThenPlay() {
        Host.toMainMenu();
        Host.quickGame(1, 1, 2, 1);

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
