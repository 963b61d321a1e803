/*
 * Drives a live MIDlet through Emu: it selects menu items by id, presses key codes, waits until
 * canvas fields reach expected values, and restarts the run to see what the records brought back.
 * Private static methods of GameCanvas and GameData (saveRecord, loadRecord, insertMenuItem,
 * removeMenuItem, exists, delete) are reached by reflection with a null receiver. A menu node is
 * an int array whose first four slots are header slots, with slot 2 holding the item count, and
 * whose item ids follow from index 4. Each test reaches its own start through Emu.toMainMenu or
 * Emu.start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The main menu (nodeTree) run by runMenu: settings rows step with the keys, the new
 * values go into the settings, the options record and come back after a restart; exit (7, 14) saves
 * and ends the MIDlet; the rules insertMenuItem/removeMenuItem and the options record round trip.
 * State is read through Emu.get, so each test may start its own run.
 */
public class MenuTest {

    @Test
    public void settingsChangedInTheMenuAreBackAfterARestart() {
        // toMainMenu leaves the run at the root node, where select(5) opens the settings node.
        Emu.toMainMenu();
        Emu.select(5); // settings
        Emu.waitUntil("the settings node", () -> Emu.getInt("currentNode") == 1);
        // The start values are captured so every later check is relative to them; each volume step
        // is 10. For a start of 80: three lefts give 50, one right gives 60, the tap gives 70, and
        // the row shows 7.
        int volume = Emu.getInt("soundVolume");
        boolean vibration = Emu.getBool("vibrationOn");

        Emu.moveTo(8); // volume: left three times, right once, then a tap on the right half
        // Key -3 is pressed three times, one volume step each.
        Emu.press(-3, 3);
        Emu.waitUntil("left lowers the volume", () -> Emu.getInt("soundVolume") == volume - 30);
        Emu.press(-4);
        Emu.waitUntil("right raises it", () -> Emu.getInt("soundVolume") == volume - 20);
        // tapRow aims at the right half of the volume row, which the test expects to act like a
        // right press.
        tapRow(8, true);
        Emu.waitUntil("a tap on the right half raises it", () -> Emu.getInt("soundVolume") == volume - 10);
        // The mainMenuItems entry for item 8 keeps the value the row shows at index 2: the volume
        // divided by ten, with integer division.
        assertEquals("the row shows the volume", (volume - 10) / 10, items()[8][2]);

        Emu.moveTo(9); // vibration: fire toggles it
        Emu.press(-5);
        Emu.waitUntil("fire toggles vibration", () -> Emu.getBool("vibrationOn") != vibration);
        // The row stores 0 for on, so after the toggle it shows 1 if vibration was on before.
        assertEquals("the row shows vibration (0 = on)", vibration ? 1 : 0, items()[9][2]);

        Emu.press(-7); // back to the root
        Emu.waitUntil("back leaves the settings", () -> Emu.getInt("currentNode") == 0);

        // After the restart, the values can only come from the options record, because the run
        // starts over. answerSound(-6) answers the start-up sound question first.
        Emu.restart();
        Emu.answerSound(-6);
        assertEquals("volume after the restart", volume - 10, Emu.getInt("soundVolume"));
        assertEquals("vibration after the restart", !vibration, Emu.getBool("vibrationOn"));
        assertEquals("the volume row after the restart", (volume - 10) / 10, items()[8][2]);
        assertEquals("the vibration row after the restart", vibration ? 1 : 0, items()[9][2]);
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        Emu.toMainMenu();
        // storeDelete returns false once the record is gone, so a record found after exit must
        // have been written by the exit path.
        assertFalse("no options record: exit must write it", storeDelete());
        Emu.select(7);
        // Item 7 opens confirm node 3. The MIDlet has to keep running until item 14 is chosen
        // there.
        Emu.waitUntil("the exit confirm node", () -> Emu.getInt("currentNode") == 3);
        assertFalse("asking does not end it", Emu.ended());
        Emu.select(14);
        Emu.waitUntil("the MIDlet ends", Emu::ended);
        assertTrue("exit saved the options record", exists("NLUNBLOCK2_opt"));
    }

    @Test
    public void resetProgressAsksThenClearsAndDeletesTheProgressRecord() throws Exception {
        Emu.toMainMenu();
        ((int[][]) Emu.get("levelScores"))[0][0] = 7;
        ((boolean[]) Emu.get("stageBought"))[0] = true;
        Emu.set("scoreSpent", 54); // the stage's price spent
        // Byte 0 writes the options record, and byte 1 writes the progress record, NLUNBLOCK2_con,
        // which the reset item depends on.
        invoke("saveRecord", new Class<?>[] { byte.class }, Byte.valueOf((byte) 0));
        invoke("saveRecord", new Class<?>[] { byte.class }, Byte.valueOf((byte) 1)); // as a pause-menu exit leaves it
        // The restart rebuilds the settings node from the saved records, and item 25 is added only
        // while the progress record exists.
        Emu.restart();
        Emu.answerSound(-6);
        Emu.select(5);
        Emu.waitUntil("the settings node", () -> Emu.getInt("currentNode") == 1);
        Emu.select(25); // offered while the progress record exists
        Emu.waitUntil("the reset confirm node", () -> Emu.getInt("currentNode") == 23);
        Emu.select(24); // no
        Emu.waitUntil("no goes back to the settings", () -> Emu.getInt("currentNode") == 1);
        assertEquals("no keeps the scores", 7, ((int[][]) Emu.get("levelScores"))[0][0]);
        assertTrue(exists("NLUNBLOCK2_con"));

        Emu.select(25);
        Emu.waitUntil("the reset confirm node", () -> Emu.getInt("currentNode") == 23);
        Emu.select(22); // yes
        Emu.waitUntil("yes goes back to the settings", () -> Emu.getInt("currentNode") == 1);
        assertEquals("scores cleared", 0, ((int[][]) Emu.get("levelScores"))[0][0]);
        assertFalse("bought stages cleared", ((boolean[]) Emu.get("stageBought"))[0]);
        assertFalse("progress record deleted", exists("NLUNBLOCK2_con"));
        // items()[1] is the settings node. Its header slots are scanned too, which does no harm
        // because none of them equals 25.
        for (int id : items()[1]) assertTrue("reset is no longer offered", id != 25);
        // The same zeros are checked in this run and again after a restart, so they must also hold
        // in what was saved.
        for (int run = 0; run < 2; run++) {
            assertEquals("the score spent comes back", 0, Emu.getInt("scoreSpent"));
            assertEquals("the grid header's total", 0, Emu.getInt("currentCount"));
            if (run == 0) { Emu.restart(); Emu.answerSound(-6); }
        }
    }

    @Test
    public void insertAndRemoveMenuItemKeepTheNodeCount() throws Exception {
        Emu.start();
        Class<?>[] ins = { int[].class, int.class, int[].class };
        // Header {0, 6, 3, 0}, then three items. Inserting 27 with anchors {20, 16} places it
        // after 16, the last anchor found, and raises the count from 3 to 4.
        int[] node = { 0, 6, 3, 0, 20, 16, 7 };
        int[] after = (int[]) invoke("insertMenuItem", ins, node, 27, new int[] { 20, 16 });
        assertArrayEquals("after the last anchor found, count + 1", new int[] { 0, 6, 4, 0, 20, 16, 27, 7 }, after);
        // assertSame requires the very same array back when the id is already in the node.
        assertSame("an item already there is not added twice", after, invoke("insertMenuItem", ins, after, 27, new int[] { 20 }));
        // No anchor is present, so 28 goes to index 4, the first item slot, in front of 20.
        assertArrayEquals("no anchor found: first row", new int[] { 0, 6, 4, 0, 28, 20, 16, 7 },
                (int[]) invoke("insertMenuItem", ins, node, 28, new int[] { 99 }));
        // A leading -1 in the anchors is expected to give the first row, even though the 16 after
        // it is present.
        assertArrayEquals("-1: first row", new int[] { 0, 6, 4, 0, 28, 20, 16, 7 },
                (int[]) invoke("insertMenuItem", ins, node, 28, new int[] { -1, 16 }));

        Class<?>[] rem = { int[].class, int.class };
        // Removing 27 from the result of the first insert has to give an array equal to the
        // original node.
        assertArrayEquals("removed, count - 1", node, (int[]) invoke("removeMenuItem", rem, after, 27));
        assertSame("an absent item leaves the node", node, invoke("removeMenuItem", rem, node, 27));
        // Id 6 sits at index 1, a header slot, so removal must leave the node untouched and return
        // the same instance.
        assertSame("the title and selection slots are not items", node, invoke("removeMenuItem", rem, node, 6));
    }

    @Test
    public void optionsRecordRoundTripAndDefaults() throws Exception {
        Emu.toMainMenu();
        Class<?>[] b = { byte.class };
        // Distinct values are saved and then overwritten with their opposites, so only a real load
        // can bring them back.
        Emu.set("controlMode", 0); Emu.set("alternateHelp", true); Emu.set("soundVolume", 30);
        Emu.set("vibrationOn", false); Emu.set("gameMusicOn", true); Emu.set("colorScheme", 1);
        invoke("saveRecord", b, Byte.valueOf((byte) 0));
        Emu.set("controlMode", 1); Emu.set("alternateHelp", false); Emu.set("soundVolume", 90);
        Emu.set("vibrationOn", true); Emu.set("gameMusicOn", false); Emu.set("colorScheme", 0);
        assertEquals("a saved record loads", Boolean.TRUE, invoke("loadRecord", b, Byte.valueOf((byte) 0)));
        assertEquals(0, Emu.getInt("controlMode"));
        assertTrue(Emu.getBool("alternateHelp"));
        assertEquals(30, Emu.getInt("soundVolume"));
        assertFalse(Emu.getBool("vibrationOn"));
        assertTrue(Emu.getBool("gameMusicOn"));
        assertEquals(1, Emu.getInt("colorScheme"));

        storeDelete();
        // With no record, loadRecord returns false and falls back to defaults. Vibration and
        // colour scheme are not checked here.
        assertEquals("a missing record gives defaults", Boolean.FALSE, invoke("loadRecord", b, Byte.valueOf((byte) 0)));
        assertEquals(1, Emu.getInt("controlMode"));
        assertFalse(Emu.getBool("alternateHelp"));
        assertFalse(Emu.getBool("gameMusicOn"));
        assertEquals(Emu.getInt("SoundPlayer.defaultVolume"), Emu.getInt("soundVolume"));
        assertTrue("and stores them at once", exists("NLUNBLOCK2_opt"));
    }

    // ---- helpers ----

    private static int[][] items() { return (int[][]) Emu.get("mainMenuItems"); }

    /** Taps the row of item id in the current node, on its right or left half. */
    private static void tapRow(int id, boolean right) {
        // If id is not in the node, slot stays 0 and the tap lands on the first row.
        int[] node = items()[Emu.getInt("currentNode")];
        int slot = 0;
        for (int i = 4; i < node.length; i++) if (node[i] == id) slot = i - 4;
        // One row pitch is itemHeight plus itemSpacing, and half an itemHeight is added to hit the
        // row's centre. For listTop 40, slot 4, scroll 0, height 20 and spacing 4: 40 + 4·24 + 10
        // = 146.
        int y = Emu.getInt("listTop") + (slot - Emu.getInt("listScroll")) * (Emu.getInt("itemHeight") + Emu.getInt("itemSpacing"))
                + Emu.getInt("itemHeight") / 2;
        // The tap lands a quarter width right or left of the list centre. For listX 10 and a half
        // width of 100, right gives 160 and left gives 60.
        int x = Emu.getInt("listX") + Emu.getInt("listHalfWidth") + (right ? 1 : -1) * Emu.getInt("listHalfWidth") / 2;
        Emu.tap(x, y);
    }

    private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod is used because it finds private methods, which setAccessible then
        // opens for the call.
        Method m = Emu.cls("GameCanvas").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static boolean exists(String store) throws Exception {
        return (Boolean) Emu.cls("GameData").getMethod("exists", String.class).invoke(null, store);
    }

    /** Deletes the options record; returns whether it still exists. */
    private static boolean storeDelete() throws Exception {
        // delete is called first, then exists reports whether the store is still there.
        Emu.cls("GameData").getMethod("delete", String.class).invoke(null, "NLUNBLOCK2_opt");
        return exists("NLUNBLOCK2_opt");
    }
}
