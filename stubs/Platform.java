import javax.microedition.lcdui.Canvas;

/**
 * STAND-IN for the outside platform layer (the vendor portal overlay with its own menu, "more
 * games" link, share item, offers and interruptions). This build has none of it: nothing to
 * show, no menu, no link, no share, no offer, never interrupting or suspending play, never
 * asking to exit, taking no keys and never busy.
 * It does the real arithmetic the canvas asks of it (rgb). A test may switch the menu, link,
 * share or offer on through the static setters before the canvas starts; all are off by default.
 */
public final class Platform {

    /** The canvas's layout type, handed over after start-up. */
    public static int layout;

    /** The palette the canvas gives the overlay. */
    public static int frameColor;
    public static int textColor;
    public static int buttonColor;
    public static int highlightTextColor;
    public static int accentColor;
    public static int selectColor;
    public static int shadowColor;

    /** 1 while the overlay runs; it never runs here. */
    public static int state;

    private static boolean menuEnabled;
    private static String linkText;
    private static boolean shareAvailable;
    private static boolean offerAvailable;

    private Platform() {
    }

    // nothing to set up: there is no overlay to draw
    public static void init(Canvas canvas, BitmapFont font) {
    }

    public static boolean isMenuEnabled() {
        return menuEnabled;
    }

    public static boolean shouldExit() {
        return false;
    }

    /** Packs red, green and blue (0 to 255 each) into 0xRRGGBB. */
    public static int rgb(int red, int green, int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** The "more games" item text, or null for no item. */
    public static String getLinkText() {
        return linkText;
    }

    public static boolean isShareAvailable() {
        return shareAvailable;
    }

    public static boolean isOfferAvailable() {
        return offerAvailable;
    }

    /** Opens the overlay's own menu: there is none to show here. */
    public static void openMenu() {
    }

    /** Shows the offer: there is no offer page to show here. */
    public static void showOffer() {
    }

    /** Grants the offer's bonus once, and only when a test made an offer; else unpaid. */
    public static boolean claimOffer() {
        boolean granted = offerAvailable;
        offerAvailable = false;
        return granted;
    }

    /** One overlay tick; true would mean the overlay took over the screen. */
    public static boolean update(boolean inMainMenu) {
        return false;
    }

    public static boolean isInterrupted() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    /** True would mean the overlay used the key. */
    public static boolean handleKey(int key) {
        return false;
    }

    public static boolean handleKeyRelease() {
        return false;
    }

    public static void resume() {
    }

    // for tests: what the platform offers
    public static void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
    }

    public static void setLinkText(String text) {
        linkText = text;
    }

    public static void setShareAvailable(boolean available) {
        shareAvailable = available;
    }

    public static void setOfferAvailable(boolean available) {
        offerAvailable = available;
    }
}
