/*
 * Drives the game through its menus to check two things. First, a rendered 320x240 frame of the
 * level picker has something drawn in its bottom-right corner. Second, a quick game started with
 * these settings builds three units with the player at its index, two enemy units, and level
 * buttons covering every mode from 0 to 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class QuickGameTest {

    @Test
    public void heroLevelSettingsThenPlay() {
        Host.toMainMenu();
        // the level picker's footer has its right-hand label too, drawn after the level's name
        Host.menuTo(0);
        Host.tap(Host.CENTRE);
        Host.tap(Host.CENTRE);
        Image screen = Image.createImage(320, 240);
        Host.canvas.paint(screen.getGraphics());
        int[] corner = new int[40 * 20];
        // Copies the 40x20 block whose top-left is (280, 220), the picture's bottom-right corner,
        // into corner with a row stride of 40.
        screen.getRGB(corner, 0, 40, 280, 220, 40, 20);
        boolean drawn = false;
        // A corner filled with one flat colour leaves drawn false; any pixel that differs from the
        // first sets it.
        for (int i = 0; i < corner.length; i++) {
            drawn |= corner[i] != corner[0];
        }
        assertTrue(drawn);
        Host.tap(Host.RIGHT_SOFT);
        Host.tap(Host.RIGHT_SOFT);
        Host.waitForMenu();

        Host.quickGame(1, 1, 2, 1);

        Monster[] units = GameCanvas.units;
        assertEquals(3, units.length);
        assertSame(GameCanvas.player, units[GameConstants.playerIndex]);
        int enemies = 0;
        for (int i = 0; i < units.length; i++) {
            if (!units[i].isPlayerSide) {
                enemies++;
            }
        }
        assertEquals(2, enemies);
        // Each button mode below 4 sets bit 1 << mode, and modes 4 and up are ignored. 15 is
        // binary 1111, so modes 0, 1, 2 and 3 must all appear.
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
