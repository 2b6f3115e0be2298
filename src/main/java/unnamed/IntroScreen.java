package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Startup picture (state 100), the sound prompt drawn over it (state 1) and the intro frames shown
 * while the first loading (state 98 towards the splash) runs.
 */
public final class IntroScreen {

    /**
     * The last IntroScreen made. The static loadNext works on it, so one must be built first.
     */
    private static IntroScreen current;
    /**
     * Intro frame shown by the loading screen; paint moves it on before each draw.
     */
    public static int frameIndex = -1;
    /**
     * Stays null: the frames come from images, not from a packed stream.
     */
    public static InputStream stream;
    public int tickCount;
    /**
     * Each entry is the index into images of the picture shown for one frame, about 2 s in all.
     */
    public int[] frames = new int[20];
    /**
     * Every entry of frames is 0, so every frame shows this one picture.
     */
    public Image[] images = new Image[1];

    public IntroScreen() {
        current = this;
        images[0] = GameImages.loadImage("res/ui/intro");
    }

    public final void drawIntro(Graphics g) {
        drawPicture(g, images[0]);
    }

    /**
     * The sound question with its answers on the soft keys: left (or 5, centre) on, right off.
     */
    public static void drawLogo(Graphics g) {
        String question = "开启声音?";
        // Minus binds tighter than >>, so this is the centring offset. Text 80 px wide starts at x
        // 120.
        GameCanvas.drawOutlinedText(g, question, GameCanvas.font, 0xCBCBCB, 0, 320 - GameCanvas.measureText(question) >> 1, 200, 0);
        Viewport.drawBottomLabels(g, "是", "否");
    }

    /**
     * Sound was switched on by the caller; the music itself is made and started by the loading
     * steps, so nothing is left to do here.
     */
    public final void enableSound() {
    }

    public static void loadNext() {
        int next = frameIndex + 1;
        // Loads only into an empty slot, so each picture is read once.
        if (next < current.frames.length && current.images[current.frames[next]] == null) {
            current.images[current.frames[next]] = GameImages.loadImage("res/ui/intro");
        }
    }

    public final void drawFrame(Graphics g) {
        drawPicture(g, images[frames[frameIndex]]);
        loadNext();
    }

    private static void drawPicture(Graphics g, Image image) {
        // The clip and the black fill cover the whole 320 by 240 screen, so nothing from earlier
        // screens shows.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if (image != null) {
            g.drawImage(image, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
