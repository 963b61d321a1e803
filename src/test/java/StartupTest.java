/*
 * Each test starts a fresh emulator run, waits through loading and the splash to the sound
 * question, answers it with one key (-6 or -5 for yes, -7 for no), checks soundOn, then checks the
 * main menu's tables, labels and drawing. The helpers poll emulator state with Emu.waitUntil, so
 * they must run in the order the game reaches those states: soundQuestionIsAsked before the
 * answer, mainMenuIsShown after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start-up: MicroEmulator starts NET_Lizard; loading and splash; the "Enable sound?" question
 * (runSoundQuestion, screenState 3: -6/-5 answer on, -7 off); then the main menu (showMainMenu:
 * mainMenuActive, screenState 1, the nodeTree root node set up by setupMenu).
 * State is read through Emu.get, so each test may start its own run.
 */
public class StartupTest {

    /** The main menu's root rows, in this order (others may be inserted: 27, 28, 43, 15/31). */
    private static final int[] ROOT_ITEMS = { 20, 16, 5, 12, 13, 7 };

    @Test
    public void soundQuestionAnsweredYesLeadsToMainMenu() {
        Emu.start();
        midletShowsItsCanvas();
        soundQuestionIsAsked();

        Emu.press(-6); // left soft key: yes
        Emu.waitUntil("the sound question closes", () -> Emu.getInt("screenState") != 3);
        assertTrue("sound is on after answering yes", Emu.getBool("soundOn"));

        mainMenuIsShown();
        int[][] items = (int[][]) Emu.get("mainMenuItems");
        // Yes gives a nonzero volume in slot 2 of item 8, while the no test expects exactly 0
        // there.
        assertTrue("the settings show a volume above 0 (item 8 slot 2 = " + items[8][2] + ")", items[8][2] > 0);

        // the menu is live: down moves the highlight to the second row
        Emu.press(-2);
        Emu.waitUntil("down selects row 1", () -> Emu.getInt("menuItemIndex") == 1);
        assertEquals("still the main menu's root", 0, Emu.getInt("currentNode"));
        assertTrue(Emu.getBool("mainMenuActive"));
    }

    @Test
    public void soundQuestionAnsweredNoLeadsToMainMenuWithSoundOff() {
        Emu.start();
        soundQuestionIsAsked();

        Emu.press(-7); // right soft key: no
        Emu.waitUntil("the sound question closes", () -> Emu.getInt("screenState") != 3);
        assertFalse("sound is off after answering no", Emu.getBool("soundOn"));

        mainMenuIsShown();
        assertFalse("sound stays off in the menu", Emu.getBool("soundOn"));
        int[][] items = (int[][]) Emu.get("mainMenuItems");
        assertEquals("the settings show volume 0", 0, items[8][2]);
    }

    @Test
    public void fireAlsoAnswersYes() {
        Emu.start();
        soundQuestionIsAsked();
        Emu.press(-5);
        Emu.waitUntil("the sound question closes", () -> Emu.getInt("screenState") != 3);
        assertTrue("fire answers yes", Emu.getBool("soundOn"));
        mainMenuIsShown();
    }

    private static void midletShowsItsCanvas() {
        Object canvas = Emu.canvas();
        assertNotNull("startApp made NET_Lizard.canvas", canvas);
        // The static instance the game keeps must be the very MIDlet object the emulator launched,
        // not a second one.
        assertSame("NET_Lizard.instance is the MIDlet the emulator runs", MIDletBridge.getCurrentMIDlet(), Emu.get("NET_Lizard.instance"));
        Emu.waitUntil("the canvas is on the display", 10000,
                () -> Display.getDisplay((MIDlet) Emu.midlet()).getCurrent() == canvas);
    }

    private static void soundQuestionIsAsked() {
        // loading, the splash with its fades, then the question
        Emu.waitUntil("the sound question (screenState 3)", 60000, () -> Emu.getInt("screenState") == 3);
        String question = ((String[][]) Emu.get("texts"))[0][12];
        assertNotNull("texts[0][12], the question", question);
        assertTrue("the question is about sound: " + question, question.toLowerCase().contains("sound"));
        // runSoundQuestion sets screenState 3 first and wraps the text into menuLabels just after
        final String expected = question.replaceAll("\\s+", "");
        // If the wait times out for a normal reason, the assertEquals below reports the expected
        // and the wrapped text side by side.
        try {
            Emu.waitUntil("the question wrapped into menuLabels", 5000, () -> expected.equals(joined()));
        } catch (AssertionError e) {
            // A dead game thread is a different failure, so its message is passed on unchanged.
            if (e.getMessage().startsWith("game thread died")) throw e;
            assertEquals("the wrapped lines (menuLabels) hold the question", expected, joined());
        }
        screenShowsSomething("the question");
    }

    private static void mainMenuIsShown() {
        Emu.waitUntil("the main menu", 30000, () -> Emu.getBool("mainMenuActive") && Emu.getInt("screenState") == 1
                && Emu.get("menuTable") != null && Emu.getInt("visibleRows") > 0);
        int[][] table = (int[][]) Emu.get("menuTable");
        int[][] items = (int[][]) Emu.get("mainMenuItems");
        assertTrue("the menu shown is the main menu table", Arrays.equals(items[0], table[0]));
        assertEquals("at the root node", 0, Emu.getInt("currentNode"));
        assertEquals("the first row is highlighted", 0, Emu.getInt("menuItemIndex"));
        assertFalse("no game is running", Emu.getBool("running"));

        int[] root = table[0];
        // Slot 2 of a node holds its row count and the item ids start at slot 4, so six rows make
        // a node of length 10.
        assertEquals("row count matches the root's items", root.length - 4, root[2]);
        int next = 0;
        // Walks the root's ids while advancing next on each match, so extra inserted items are
        // skipped; next reaches 6 only if all six expected ids appear in this order.
        for (int i = 4; i < root.length && next < ROOT_ITEMS.length; i++) {
            if (root[i] == ROOT_ITEMS[next]) next++;
        }
        assertEquals("root rows in order " + Arrays.toString(ROOT_ITEMS) + " in " + Arrays.toString(root), ROOT_ITEMS.length, next);

        String[] labels = ((String[][]) Emu.get("texts"))[1];
        for (int i = 4; i < root.length; i++) {
            int[] entry = table[root[i]];
            // An entry of type 2 takes its text id from the slot that entry[2] points to past the
            // header (entry[2] = 1 reads entry[5]); any other type keeps it in entry[1].
            int textId = entry[0] == 2 ? entry[entry[2] + 4] : entry[1];
            String label = labels[textId];
            assertTrue("row " + (i - 4) + " (item " + root[i] + ") has a readable label: " + label,
                    label != null && label.trim().length() > 0);
        }
        screenShowsSomething("the main menu");
    }

    /** The wrapped lines now in menuLabels, without spaces, or null. */
    private static String joined() {
        String[] lines = (String[]) Emu.get("menuLabels");
        // Null until menuLabels is set, which keeps the waitUntil condition false until the
        // wrapping has happened.
        return lines == null ? null : String.join("", lines).replaceAll("\\s+", "");
    }

    /** The emulator's screen shows more than a plain fill. */
    private static void screenShowsSomething(String what) {
        // More than two colours rules out a screen with only a fill colour and one other.
        Emu.waitUntil(what + " is drawn", 10000, () -> colours(Emu.screen()) > 2);
    }

    private static int colours(BufferedImage img) {
        // A screen not yet available counts as zero colours, so the wait keeps polling rather than
        // failing.
        if (img == null) return 0;
        Set<Integer> seen = new HashSet<Integer>();
        // Every second pixel in each direction is sampled, and the scan stops as soon as a third
        // colour is seen.
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                seen.add(img.getRGB(x, y));
                if (seen.size() > 2) return seen.size();
            }
        }
        return seen.size();
    }
}
