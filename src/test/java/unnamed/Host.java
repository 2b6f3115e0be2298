package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import Default.MainMIDlet;

/**
 * Starts MicroEmulator's headless host in this JVM, with the system class loader so tests see the
 * game's classes and statics, and drives the game as the phone would: key events on the canvas,
 * while the game's own thread runs its frames. Each test class runs in a JVM of its own.
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;
    static GameCanvas canvas;

    /**
     * Without a MIDlet: for tests that build and drive game objects themselves.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system"});
        }
    }

    /**
     * Starts the MIDlet on a 320x240 screen and returns its canvas.
     */
    static synchronized GameCanvas startGame() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system", "Default.MainMIDlet"});
        }
        while (MainMIDlet.instance == null || MainMIDlet.instance.gamecanvas == null) {
            sleep(20);
        }
        canvas = MainMIDlet.instance.gamecanvas;
        return canvas;
    }

    /**
     * From a fresh start to the main menu, sound off, ready for keys.
     */
    static void toMainMenu() {
        startGame();
        waitForState(1);
        tap(RIGHT_SOFT);
        waitForState(0);
        tap(CENTRE);
        waitForMenu();
    }

    static void waitForMenu() {
        waitForState(6);
        waitUntil(new Condition() {
            public boolean holds() {
                return canvas.scene.itemsSettled;
            }
        });
    }

    /**
     * From the main menu: a quick game on the given level with its settings, up to the first
     * frame of play with the start message closed.
     */
    static void quickGame(int flags, int lives, int enemies, int level) {
        tap(UP);
        // the rows scroll for a few frames, and keys wait for them
        sleep(600);
        tap(CENTRE);
        tap(CENTRE);
        repeat(RIGHT, level - 1);
        tap(CENTRE);
        repeat(RIGHT, flags - 1);
        tap(DOWN);
        repeat(RIGHT, lives - 1);
        tap(DOWN);
        repeat(RIGHT, enemies - 1);
        tap(CENTRE);
        waitForPlay();
    }

    /**
     * Until a level is loaded and its start message closed.
     */
    static void waitForPlay() {
        waitForState(97);
        tap(LEFT_SOFT);
    }

    static void repeat(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    /**
     * Puts a unit somewhere else on the map, as test setup.
     */
    static void place(Monster unit, int x, int y) {
        unit.sprite.offsetX = x;
        unit.sprite.offsetY = y;
    }

    static Monster enemy() {
        for (int i = 0; i < GameCanvas.units.length; i++) {
            if (!GameCanvas.units[i].isPlayerSide) {
                return GameCanvas.units[i];
            }
        }
        throw new AssertionError("no enemy");
    }

    static Bot box(int mode) {
        return GameCanvas.level.buttons[GameCanvas.level.findButtonIndex(mode)];
    }

    /**
     * A key pressed and released between two frames: the game sees one press.
     */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        sleep(250);
    }

    static void hold(int keyCode, long ms) {
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
        sleep(200);
    }

    static void waitForState(final int state) {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameConstants.maxHealth == state;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(Condition condition) {
        waitUntil(condition, 30000);
    }

    static void waitUntil(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameConstants.maxHealth);
            }
            sleep(20);
        }
    }

    /**
     * Paints one frame of the current screen as the phone would and returns what the paint printed
     * to System.err: paint catches its own exceptions and only prints them.
     */
    static String paintFrame() {
        Image screen = Image.createImage(320, 240);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            canvas.paint(screen.getGraphics());
        } finally {
            System.setErr(err);
        }
        return errors.toString();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
