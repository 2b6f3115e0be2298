package unnamed;

/**
 * The second start of the MIDlet for ContinueTest, in a JVM of its own on the record store the
 * first start left: continues the saved story game and prints what it restored.
 */
public final class ContinueAfterRestart {

    /**
     * Only the record store files under user.home carry over from the first start; every static in
     * this JVM starts fresh.
     */
    public static void main(String[] args) {
        Host.toMainMenu("--rms", "file");
        Host.menuTo(1);
        Host.tap(Host.CENTRE);
        Host.waitForMenu();
        // ContinueTest expects 3 here, which is what makes the one Down below land on the saved
        // game.
        System.out.println("entries " + Host.canvas.scene.buttonRegion.childCount());
        Host.tap(Host.DOWN);
        Host.tap(Host.CENTRE);
        Host.waitForPlay();
        int[] name = Viewport.inputIndices;
        System.out.println("restored level " + GameConstants.levelStart + " total " + GameCanvas.totalScore + " hero "
                + GameConstants.playerCharacter + " name " + name[0] + "," + name[1] + "," + name[2]);
        System.exit(0);
    }
}
