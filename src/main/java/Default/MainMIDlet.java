/*
 * Starts the game: the constructor stores itself in the static instance, reads the MIDlet-Version
 * property, makes a new GameCanvas current and starts its thread; exit() clears the display before
 * destroyApp reports destruction to the platform.
 */
package Default;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MainMIDlet extends MIDlet {
    private boolean started = true;
    public GameCanvas gamecanvas;
    public static MainMIDlet instance;
    public static boolean isCanUpLoad = true;
    public static String verison = null;

    public MainMIDlet() {
        instance = this;
        verison = instance.getAppProperty("MIDlet-Version");
        gamecanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gamecanvas);
        gamecanvas.startThread();
    }

    public final void pauseApp() {}

    public final void startApp() {
        // Only the first startApp call does anything: it clears the flag, and later resumes change
        // nothing.
        if (started) {
           started = false;
        }
    }

    public final void exit() {
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
