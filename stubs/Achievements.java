import javax.microedition.lcdui.Canvas;

/**
 * STAND-IN for the outside achievements/promotion service (its pop-up layer takes keys first and
 * is started in mode 3 when a game is over). This build has no such service: nothing is recorded
 * or shown and no key is taken.
 */
public final class Achievements {

    /** The pop-up mode the game asks for; nothing shows it here. */
    public static long mode;

    private Achievements() {
    }

    public static void init(Canvas canvas, BitmapFont font) {
    }

    /** Clears the achievements and the pop-up. */
    public static void reset() {
        mode = 0L;
    }

    /** True would mean the pop-up used the key. */
    public static boolean handleKey(int key) {
        return false;
    }

    public static boolean handleKeyRelease() {
        return false;
    }
}
