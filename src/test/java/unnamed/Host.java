package unnamed;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless host in this JVM, with the system class loader so tests see the
 * game's classes and statics. Each test class runs in a JVM of its own.
 */
final class Host {

    private static boolean started;

    /**
     * Without a MIDlet: for tests that build and drive game objects themselves.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system"});
        }
    }
}
