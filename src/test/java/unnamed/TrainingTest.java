package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    private static Monster player;

    @Test
    public void elevenStepsEachDoneByTheActionItNames() {
        Host.toMainMenu();
        Host.menuTo(1);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        Host.waitForPlay();
        // Mode 2 is where the numbered tutorial steps run.
        assertEquals(2, GameCanvas.gameMode);
        player = GameCanvas.player;
        step(1);
        // the hero's feet are above the step's message box, whose top is at y 130
        int feet = player.sprite.offsetY - GameCanvas.level.cameraY;
        assertTrue("feet at " + feet, feet < 130);

        // 1 map: 0 shows it and takes it away
        Host.tap(48);
        // 48 is Canvas.KEY_NUM0. The first press opens the map and the second closes it.
        Host.tap(48);
        step(2);
        // 2 move
        Host.hold(Host.RIGHT, 1500);
        step(3);
        // 3 jump
        Host.tap(Host.UP);
        // The first jump lands before the second, unlike the double jump below.
        Host.sleep(1000);
        Host.tap(Host.UP);
        step(4);
        // 4 touch an item box: health, on the left platform
        Host.place(player, Host.box(5).sprite.offsetX - 18, Host.box(5).sprite.offsetY);
        step(5);
        // 5 fire
        Host.tap(53);
        step(6);
        // 6 the diamond: hit it (up close, without a weapon yet), then touch it
        BonusController bonus = GameCanvas.level.getHazards()[0];
        Host.place(player, bonus.bonusPanel.offsetX - 23, 264);
        // The player is placed left of the diamond, so it must face right for the hits to land.
        player.sprite.mirrorX = false;
        Host.hold(53, 1500);
        Host.hold(Host.RIGHT, 600);
        step(7);
        // 7 drop through the platform
        Host.place(player, 250, 216);
        // This lets the hero land on the platform before Down is pressed.
        Host.sleep(500);
        Host.tap(Host.DOWN);
        Host.tap(Host.DOWN);
        step(8);
        // 8 double jump
        Host.tap(Host.UP);
        // The Ups have no pause between them, so the second comes while the hero is still in the
        // air.
        Host.tap(Host.UP);
        step(9);
        // 9 change weapon: Down at the weapon box, on the right platform
        Host.sleep(1000);
        Host.place(player, Host.box(4).sprite.offsetX + 14, Host.box(4).sprite.offsetY);
        Host.hold(Host.DOWN, 500);
        step(10);
        // 10 take the flag
        Host.place(player, Host.box(2).sprite.offsetX - 20, 264);
        step(11);
        // 11 bring it home: the first capture wins
        Host.sleep(800);
        Host.place(player, Host.box(0).sprite.offsetX + 60, 264);
        // Walking left carries the flag home. The left soft key then confirms the win.
        Host.hold(Host.LEFT, 1000);
        Host.tap(Host.LEFT_SOFT);
        assertEquals(10, GameConstants.gameState);
    }

    /**
     * The step is shown once the one before it has blinked out.
     */
    private static void step(final int step) {
        Host.waitUntil(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.tutorialStep == step;
            }
        });
        // Input sent while the previous step blinks out could be lost, so the test waits here too.
        Host.sleep(300);
    }
}
