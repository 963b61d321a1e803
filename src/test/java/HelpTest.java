import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Help and About: main-menu items 12 and 13 run showTextScreen, which shows "h" / "cr" in the
 * scrolling text dialog (showDialog, runTextDialog; screenState 13) with its slider; up/down and a
 * drag scroll it, a soft key or a tap closes it, and the main menu is back with its selection.
 * State is read through Emu.get, so each test may start its own run.
 */
public class HelpTest {

    @Test
    public void helpOpensScrollsByKeyAndDragAndClosesBackToTheMenu() throws Exception {
        Emu.toMainMenu();
        Emu.moveTo(12);
        final int selection = Emu.getInt("menuItemIndex");
        Emu.press(-5);
        textShown("h");
        assertTrue("the help is longer than its panel", Emu.getInt("totalHeight") > Emu.getInt("panelInnerHeight"));
        sliderDrawn();

        // down speeds the roll up to 5 px a frame, up rolls it back
        int before = Emu.getInt("scrollPos");
        hold(-2, 600);
        int down = Emu.getInt("scrollPos");
        assertTrue("down scrolls the text on (" + before + " -> " + down + ")", down - before > 40 << 8);
        Emu.waitUntil("the key speed dies away", () -> Emu.getInt("scrollVelocity") == 0);
        down = Emu.getInt("scrollPos");
        hold(-1, 500);
        assertTrue("up scrolls it back", Emu.getInt("scrollPos") < down);
        Emu.waitUntil("the key speed dies away", () -> Emu.getInt("scrollVelocity") == 0);

        // a drag moves the text with the finger and is kept when the finger is lifted
        int x = Emu.getInt("panelX") + 40, y = Emu.getInt("panelY") + Emu.getInt("panelHeight") - 20;
        int start = Emu.getInt("scrollPos");
        Emu.pointerPressed(x, y);
        for (int i = 1; i <= 6; i++) { Emu.pointerDragged(x, y - 10 * i); Emu.sleep(40); }
        Emu.waitUntil("the drag follows the finger", () -> Emu.getInt("scrollDelta") == 60 << 8);
        Emu.pointerReleased(x, y - 60);
        Emu.waitUntil("the release keeps the drag", () -> Emu.getInt("scrollDelta") == 0);
        assertTrue("the text moved on by the drag", Emu.getInt("scrollPos") - start >= 60 << 8);
        assertEquals("a drag does not close the text", 13, Emu.getInt("screenState"));

        // dragged back past its start, the text goes back to the start
        Emu.drag(x, Emu.getInt("panelY") + 10, x, y, 8, 30);
        Emu.waitUntil("back at the start", () -> Emu.getInt("scrollPos") < Emu.getInt("scrollMin") + (20 << 8));
        assertTrue(Emu.getInt("scrollPos") >= Emu.getInt("scrollMin") << 8);

        Emu.press(-7);
        menuBack(selection);
        Emu.press(-2); // the menu runs again
        Emu.waitUntil("down moves the highlight on", () -> Emu.getInt("menuItemIndex") == selection + 1);
    }

    @Test
    public void aboutShowsItsTextAndATapClosesIt() throws Exception {
        Emu.toMainMenu();
        Emu.moveTo(13);
        final int selection = Emu.getInt("menuItemIndex");
        Emu.press(-5);
        textShown("cr");
        sliderDrawn();
        Emu.tap(Emu.getInt("panelX") + 40, Emu.getInt("panelY") + 40);
        menuBack(selection);
    }

    /** The dialog is up (screenState 13) with the lines of the text name wrapped into menuLabels, its first line as title. */
    private static void textShown(String name) throws Exception {
        // the dialog loop runs once the text rolls (runTextDialog drops keys pressed before it)
        Emu.waitUntil("the text screen", () -> Emu.getInt("screenState") == 13 && Emu.getBool("isScrollable")
                && Emu.getInt("scrollPos") > 0);
        String text = resource("/" + name + ".txt");
        String[] lines = (String[]) Emu.get("menuLabels");
        assertNotNull(lines);
        assertEquals("the title is the text's first line", text.substring(0, text.indexOf('\n')).trim(), lines[0].trim());
        assertEquals("all of " + name + " is wrapped into the dialog", text.replaceAll("\\s+", ""), String.join("", lines).replaceAll("\\s+", ""));
        int width = Emu.getInt("textWidth");
        for (String line : lines) {
            assertTrue("wrapped to the panel: " + line, ((Integer) fontWidth(line)) <= width);
        }
    }

    /** The slider image (begunok) is drawn on the track at thumbY. */
    private static void sliderDrawn() {
        assertNotNull("the slider image is loaded", Emu.get("sliderImage"));
        assertNotNull("the track image is loaded", Emu.get("scrollImage"));
        Emu.waitUntil("the slider is drawn on the track", 5000, () -> {
            BufferedImage s = Emu.screen();
            int cx = Emu.getInt("scrollBarX") + (Emu.getInt("scrollBarWidth") >> 1);
            int top = Emu.getInt("thumbY");
            if (s == null) return false;
            for (int yy = Math.max(0, top - 6); yy < Math.min(s.getHeight(), top + 22); yy++) {
                if ((s.getRGB(cx, yy) & 0xFFFFFF) == 0xF0C040) return true;
            }
            return false;
        });
    }

    private static void menuBack(int selection) {
        Emu.waitUntil("the main menu is back", () -> Emu.getInt("screenState") == 1 && Emu.getBool("mainMenuActive"));
        assertEquals("at the root node", 0, Emu.getInt("currentNode"));
        assertEquals("with its selection", selection, Emu.getInt("menuItemIndex"));
    }

    private static Object fontWidth(String line) throws Exception {
        Object[] fonts = (Object[]) Emu.get("fonts");
        Object font = fonts[((Number) Emu.get("mainFontSlot")).intValue()];
        return font.getClass().getMethod("stringWidth", String.class).invoke(font, line);
    }

    private static String resource(String path) throws Exception {
        InputStream in = Emu.cls("GameCanvas").getResourceAsStream(path);
        assertNotNull(path + " ships", in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return new String(out.toByteArray(), "UTF-8");
    }

    private static void hold(int key, long ms) {
        Emu.keyPressed(key);
        Emu.sleep(ms);
        Emu.keyReleased(key);
        Emu.sleep(60);
    }

}
