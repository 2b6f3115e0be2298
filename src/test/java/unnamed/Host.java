package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import Default.MainMIDlet;

/**
 * Starts MicroEmulator's headless host in this JVM, with the system class loader so tests see the
 * game's classes and statics, and drives the game as the phone would: key events on the canvas,
 * while the game's own thread runs its frames. Each test class runs in a JVM of its own.
 */
final class Host {

    /**
     * Emulator codes for the direction and soft keys; the tests pass other keys as plain numbers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set once: later starts only wait for the canvas.
     */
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
     * Starts the MIDlet on a 320x240 screen and returns its canvas. More host arguments, such as
     * --rms file, come before the MIDlet; --propertiesjad and its file after it.
     */
    static synchronized GameCanvas startGame(String... more) {
        if (!started) {
            started = true;
            List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "320", "240", "--appclassloader", "system"));
            List<String> extra = Arrays.asList(more);
            // -1 when absent, and then all extra arguments go before the MIDlet. With
            // {"--propertiesjad", path}, jad is 0, so nothing goes before it and both go after.
            int jad = extra.indexOf("--propertiesjad");
            args.addAll(extra.subList(0, jad < 0 ? more.length : jad));
            args.add("Default.MainMIDlet");
            if (jad >= 0) {
                args.addAll(extra.subList(jad, more.length));
            }
            Headless.main(args.toArray(new String[0]));
        }
        // The MIDlet and its canvas are built on the host's thread; polls until both exist.
        while (MainMIDlet.instance == null || MainMIDlet.instance.gamecanvas == null) {
            sleep(20);
        }
        canvas = MainMIDlet.instance.gamecanvas;
        return canvas;
    }

    /**
     * An application descriptor whose "more games" page is on this machine, for --propertiesjad.
     */
    static String moreGamesJad() {
        try {
            // A new temporary file on each call.
            File jad = File.createTempFile("ctf", ".jad");
            Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            out.write("MIDlet-1: CTF MIDlet, , Default.MainMIDlet\nMIDlet-Name: CTF MIDlet\nMIDlet-Vendor: unnamed\n"
                    + "MIDlet-Version: 1.0.0\nURL_ECAP_GMG: " + MORE_GAMES + "\n");
            out.close();
            return jad.getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing need serve this address: tests only compare the text the host reports.
     */
    static final String MORE_GAMES = "http://localhost:8000/more.html";

    /**
     * The addresses the MIDlet asked the host to open: the headless host reports each as a message.
     */
    static final List<String> opened = new ArrayList<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // The address is the rest of the text after "URL:", trimmed.
                if (text != null && text.indexOf("handle the following URL:") >= 0) {
                    synchronized (opened) {
                        opened.add(text.substring(text.indexOf("URL:") + 4).trim());
                    }
                }
            }
        });
    }

    /**
     * From a fresh start to the main menu, sound off, ready for keys.
     */
    static void toMainMenu(String... more) {
        startGame(more);
        waitForState(1);
        // Answers the first screen's question with sound off.
        tap(RIGHT_SOFT);
        waitForState(0);
        tap(CENTRE);
        waitForMenu();
    }

    static void waitForMenu() {
        waitForState(6);
        // State 6 comes before the rows have settled, so this waits for both.
        waitUntil(new Condition() {
            public boolean holds() {
                return canvas.scene.itemsSettled;
            }
        });
    }

    /**
     * From play: the pause menu's Main menu, after its question, up to the main menu.
     */
    static void toMainMenuFromPlay() {
        tap(LEFT_SOFT);
        // Main menu is the fifth pause entry, four Downs from the top.
        repeat(DOWN, 4);
        tap(CENTRE);
        // Confirms the question.
        tap(LEFT_SOFT);
        waitForMenu();
    }

    /**
     * From the main menu: a quick game on the given level with its settings, up to the first
     * frame of play with the start message closed.
     */
    static void quickGame(int flags, int lives, int enemies, int level) {
        menuTo(0);
        tap(CENTRE);
        tap(CENTRE);
        // Each setting starts at 1, so a value n takes n - 1 Rights. quickGame(3, 3, 1, 4) sends
        // 3, 2, 2 and 0 Rights.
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
        // Closes the start message.
        tap(LEFT_SOFT);
    }

    /**
     * Moves the main menu's selection to the entry with this key.
     */
    static void menuTo(int key) {
        MenuNode menu = canvas.scene.buttonRegion;
        int count = menu.childCount();
        int target = 0;
        // The key must be listed.
        while (menu.getChild(target).key != key) {
            target++;
        }
        // Down steps, with wraparound, taking the shorter way round; ties go down. With count 8,
        // selected 6 and target 1, down is 3, so 3 Downs rather than 5 Ups.
        int down = (target - menu.selected + count) % count;
        for (int i = 0; i < Math.min(down, count - down); i++) {
            tap(down <= count - down ? DOWN : UP);
            // the rows scroll for a few frames, and keys wait for them
            sleep(400);
        }
    }

    /**
     * Carries the player's flag home, as test setup for what a win needs.
     */
    static void captureFlag() {
        Monster player = GameCanvas.player;
        player.invulnerable = true;
        // Counted first, so the wait ends on this capture, not an earlier one.
        final int count = GameCanvas.playerFlags;
        // 20 px left of the flag on the ground row, so the player takes it.
        place(player, box(2).sprite.offsetX - 20, 264);
        // taking the flag plays a short animation that holds the player
        sleep(1000);
        // 60 px right of home; holding Left walks in.
        place(player, box(0).sprite.offsetX + 60, 264);
        canvas.keyPressed(LEFT);
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.playerFlags > count;
            }
        });
        canvas.keyReleased(LEFT);
        // the next frame checks the outcome
        frames(2);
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
        // The level button with this mode, at the index findButtonIndex gives.
        return GameCanvas.level.buttons[GameCanvas.level.findButtonIndex(mode)];
    }

    /**
     * A key pressed and released between two frames: the game sees one press.
     */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Returns only after two more frames have started, so the caller sees the press handled.
        frames(2);
    }

    /**
     * Until the game has started this many more frames (a frame may take long, loading music
     * say), at least 100 ms, and at most 3 s in case the game has ended.
     */
    private static void frames(int count) {
        // The 3 s cap covers the whole call, not each frame.
        long end = System.currentTimeMillis() + 3000;
        sleep(100);
        for (int i = 0; i < count; i++) {
            // A changed frameStartMs marks a new frame.
            long start = canvas.frameStartMs;
            while (canvas.frameStartMs == start && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    static void hold(int keyCode, long ms) {
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
        // 200 ms for the release to be handled before the caller checks.
        sleep(200);
    }

    /**
     * Until the host has ended the MIDlet.
     */
    static void waitForEnd() {
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MainMIDlet.instance) == null;
            }
        });
    }

    /**
     * Until the MIDlet has asked the host to open an address, and that address.
     */
    static String waitForOpened() {
        waitUntil(new Condition() {
            public boolean holds() {
                synchronized (opened) {
                    return opened.size() > 0;
                }
            }
        });
        // The first address if several were opened.
        return opened.get(0);
    }

    static void waitForState(final int state) {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameConstants.gameState == state;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(Condition condition) {
        // 30 s by default.
        waitUntil(condition, 30000);
    }

    static void waitUntil(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The state in the message shows where it got stuck.
                throw new AssertionError("timed out in state " + GameConstants.gameState);
            }
            sleep(20);
        }
    }

    /**
     * Paints one frame of the current screen as the phone would and returns what the paint printed
     * to System.err: paint catches its own exceptions and only prints them.
     */
    static String paintFrame() {
        // The same size startGame gives the device.
        Image screen = Image.createImage(320, 240);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Catches what paint prints; the real stream is put back even if paint throws.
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
            // An interrupt fails the test instead of cutting a wait short.
            throw new RuntimeException(e);
        }
    }
}
