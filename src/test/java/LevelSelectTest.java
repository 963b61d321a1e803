/*
 * Three tests drive a fresh run of the program through Emu, press keys until a read field shows
 * the expected state, and then check the fields that the game code sets. In the first, fire on
 * menu row 1 opens node 17 and then the level grid of custom pack 0, where a locked cell is
 * refused, pages turn by key and by swipe, and a free cell starts a level. In the second, a stage
 * is bought in the shop with the saved score, and it stays bought across restarts. In the third,
 * clampScroll, applyScrollFling, updateFirstLocked, computeTotalScore and selectedStageIndex are
 * called directly on fields set by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * Pack play (item 16: packs 34-36, the level grid of runLevelSelect/drawLevelSelectScreen in screenState 8) and stage
 * play (item 20: the pack list of runPackSelect in state 11, the stage list of runStageSelect in state 9, the shop of
 * runShop in state 17), then the lock and paging rules they rest on. State is read through Emu.get (fresh runs).
 */
public class LevelSelectTest {

    @Test
    public void packPlayOpensTheGridRefusesALockedLevelAndStartsAFreeOne() {
        // Answering the sound question with -7 brings up the main menu with row 0 selected.
        Emu.start();
        Emu.answerSound(-7);
        Emu.pressUntil(-2, "row 1", () -> Emu.getInt("menuItemIndex") == 1);
        Emu.pressUntil(-5, "item 16: the pack list node", () -> Emu.getInt("currentNode") == 17);
        // Each menuTable row is a node: columns 4 to 6 of node 17 hold the item numbers of the
        // three pack entries, and column 1 of each item's own row indexes the labels in texts[1].
        int[][] table = (int[][]) Emu.get("menuTable");
        assertArrayEquals("the pack list holds 34, 35, 36", new int[] { 34, 35, 36 }, new int[] { table[17][4], table[17][5], table[17][6] });
        String[] labels = ((String[][]) Emu.get("texts"))[1];
        for (int i = 0; i < 3; i++) assertTrue("pack " + i + " is named by text " + (47 + i), labels[table[table[17][4 + i]][1]].trim().length() > 0);

        Emu.pressUntil(-5, "34: custom pack 0's level grid (state 8)", () -> Emu.getInt("screenState") == 8);
        assertTrue(Emu.getBool("packMode"));
        assertEquals(0, Emu.getInt("packIndex"));
        int perPage = Emu.getInt("pageCellCount");
        int levels = ((int[]) Emu.get("customLevelCounts"))[0];
        // The page count is a ceiling division: 20 levels at 9 cells a page gives (20 + 8) / 9 = 3
        // pages.
        assertEquals("pages follow the pack's level count", (levels + perPage - 1) / perPage, Emu.getInt("gridPageCount"));
        assertTrue("the pack fills more than one page", Emu.getInt("gridPageCount") > 1);
        assertEquals("at a fresh start only level 1 is free", 1, ((int[]) Emu.get("itemValues"))[0]);

        // level 2 is locked: fire leaves the grid up and shakes its lock
        Emu.pressUntil(-4, "cell 1 selected", () -> Emu.getInt("pageRow") == 1);
        // Fire on a locked cell only sets targetPos and starts lockShakeFrames, so both are
        // awaited together as the sign of a refusal.
        Emu.pressUntil(-5, "the lock of level 2 shakes", () -> Emu.getInt("targetPos") == 1 && Emu.getInt("lockShakeFrames") > 0);
        // The pause gives the loop time to leave the grid if it were going to; state 8 and running
        // false after it show that no level began.
        Emu.sleep(300);
        assertEquals("a locked level is refused", 8, Emu.getInt("screenState"));
        assertFalse(Emu.getBool("running"));

        // keys turn the page at the row's end; a swipe turns it back
        Emu.pressUntil(-4, "cell 2", () -> Emu.getInt("pageRow") == 2);
        // The cells run three to a row, so right from cell 2 wraps onto the next page at cell 0 of
        // that row rather than moving down.
        Emu.pressUntil(-4, "right from the last column turns the page", () -> Emu.getInt("gridPage") == 1);
        assertEquals("the same row on the next page", 0, Emu.getInt("pageRow"));
        // The pointer is dragged rightwards across the grid at a fixed height, which is the swipe
        // back.
        Emu.drag(30, 110, 160, 110, 6, 30);
        Emu.waitUntil("a right swipe goes back to page 0", () -> Emu.getInt("gridPage") == 0);
        // a drag made while the page still slides is not taken, as on the phone
        Emu.waitUntil("the slide settles", () -> Emu.getInt("slideProgress") == 0 && Emu.getInt("slideReturn") == 0
                && Emu.getInt("inertia") == 0);
        // This drag waits for slideProgress, slideReturn and inertia to reach zero, because
        // otherwise the grid would ignore it.
        Emu.drag(160, 110, 30, 110, 6, 30);
        Emu.waitUntil("a left swipe turns to page 1", () -> Emu.getInt("gridPage") == 1);
        // pageRow below 3 means that the cursor is in the first row of three cells.
        Emu.pressUntil(-1, "the top row", () -> Emu.getInt("pageRow") < 3);
        Emu.pressUntil(-3, "left from the first column goes back a page", () -> Emu.getInt("gridPage") == 0);
        assertEquals("the same row's last cell", 2, Emu.getInt("pageRow"));
        Emu.pressUntil(-3, "cell 1", () -> Emu.getInt("pageRow") == 1);
        Emu.pressUntil(-3, "cell 0", () -> Emu.getInt("pageRow") == 0);

        // Only cell 0 is free after a fresh start, so fire here has to start level 0 in pack mode.
        Emu.pressUntil(-5, "level 1 is free: it starts", () -> Emu.getBool("running") && !Emu.getBool("mainMenuActive"));
        assertEquals(0, Emu.getInt("levelIndex"));
        assertTrue(Emu.getBool("packMode"));
        Emu.waitUntil("the board is laid out", () -> Emu.getInt("objectCount") > 0);
    }

    @Test
    public void stagePlayBuysAStageWithTheScoreAndPlaysItsPack() throws Exception {
        Emu.start();
        Emu.answerSound(-7);
        // The selection starts on row 0, so fire opens item 20 straight away.
        Emu.pressUntil(-5, "item 20: the pack list (state 11)", () -> Emu.getInt("screenState") == 11);
        assertEquals("only pack 0 is open", 1, Emu.getInt("firstLockedIndex"));
        Emu.pressUntil(-4, "pack 1 selected", () -> Emu.getInt("packIndex") == 1);
        // The corner and the middle of the pack map are sampled before the notice opens, so the
        // panel can be seen appearing over an unchanged background.
        int midX = Emu.getInt("halfWidth"), midY = Emu.getInt("screenHeight") / 2;
        int corner = Emu.screen().getRGB(4, 4), middle = Emu.screen().getRGB(midX, midY);
        // With altMode at 2, the check is that the notice still draws over the pack map and not
        // over the screen that altMode would otherwise give.
        Emu.set("altMode", (byte) 2); // the screen a level's first-time help leaves in altMode
        Emu.pressUntil(-5, "the locked-pack notice", () -> Emu.getInt("screenState") == 6 && Emu.getBool("dialogOpen"));
        Emu.waitUntil("the notice's panel is drawn", () -> Emu.screen().getRGB(midX, midY) != middle);
        assertEquals("the pack map it was opened from lies under it", corner, Emu.screen().getRGB(4, 4));
        Emu.pressUntil(-5, "then the stage list (state 9)", () -> Emu.getInt("screenState") == 9);
        Emu.pressUntil(-5, "the shop (state 17), stage 0 not bought", () -> Emu.getInt("screenState") == 17);
        Emu.pressUntil(-5, "score 0 < 54: the not-enough notice", () -> Emu.getInt("screenState") == 6 && Emu.getBool("dialogOpen"));
        // a tap on its OK button, drawn under the text, closes it
        Emu.tap(midX, Emu.getInt("textY") + Emu.getInt("totalHeight") + Emu.getInt("textPad") + 2);
        Emu.waitUntil("back in the pack list", () -> Emu.getInt("screenState") == 11);
        assertFalse("nothing bought", ((boolean[]) Emu.get("stageBought"))[0]);

        // pack 0 solved at par: the program's own options record holds the scores (saveRecord) over a restart
        int[][] scores = (int[][]) Emu.get("levelScores");
        boolean[][] solved = (boolean[][]) Emu.get("levelSolved");
        for (int i = 0; i < scores[0].length; i++) { scores[0][i] = Emu.getInt("fullScore"); solved[0][i] = true; }
        Emu.invoke("GameCanvas", "saveRecord", (byte) 0);
        Emu.restart();
        Emu.answerSound(-7);
        // For example, 9 levels at a fullScore of 3 give a total of 27, and after the restart
        // computeTotalScore has to rebuild that figure from the saved record alone.
        int total = scores[0].length * Emu.getInt("fullScore");
        assertEquals("the score came back", total, (int) (Integer) Emu.invoke("GameCanvas", "computeTotalScore", false));
        assertEquals("the grid header's total, before any stage list", total, Emu.getInt("currentCount"));

        Emu.pressUntil(-5, "item 20: the pack list", () -> Emu.getInt("screenState") == 11);
        // The soft key -7 leaves the pack list for the stage list rather than for the menu.
        Emu.pressUntil(-7, "leaving the pack list opens the stage list", () -> Emu.getInt("screenState") == 9);
        Emu.pressUntil(-5, "the shop", () -> Emu.getInt("screenState") == 17);
        // Now that the score covers the price, fire in the shop buys stage 0, takes 54 into
        // scoreSpent and moves firstLockedIndex from 1 to 2.
        Emu.pressUntil(-5, "stage 0 bought", () -> ((boolean[]) Emu.get("stageBought"))[0]);
        assertEquals("its price is spent", 54, Emu.getInt("scoreSpent"));
        assertEquals("pack 1 opens", 2, Emu.getInt("firstLockedIndex"));
        Emu.waitUntil("back in the pack list", () -> Emu.getInt("screenState") == 11);
        Emu.pressUntil(-4, "pack 1 selected", () -> Emu.getInt("packIndex") == 1);
        Emu.pressUntil(-5, "pack 1's level grid", () -> Emu.getInt("screenState") == 8);
        // Stage play runs the level grid with packMode off, unlike the custom packs of item 16.
        assertFalse(Emu.getBool("packMode"));
        Emu.pressUntil(-5, "its first level starts", () -> Emu.getBool("running") && !Emu.getBool("mainMenuActive"));
        assertEquals(1, Emu.getInt("packIndex"));
        assertEquals(0, Emu.getInt("levelIndex"));

        Emu.restart(); // the purchase was saved with the options
        Emu.answerSound(-7);
        assertTrue(((boolean[]) Emu.get("stageBought"))[0]);
        assertEquals(2, Emu.getInt("firstLockedIndex"));
        // The header total after the restart is the saved score less scoreSpent, which shows that
        // the purchase was saved together with it.
        assertEquals("the header's total less what was spent", total - 54, Emu.getInt("currentCount"));
    }

    @Test
    public void lockAndPagingRules() throws Exception {
        Emu.start();
        Emu.answerSound(-7);
        // clampScroll: the last page stops at the pack's last level, in either mode
        Emu.set("packMode", false); Emu.set("packIndex", 0); Emu.set("pageCellCount", 9); Emu.set("gridPage", 1); Emu.set("pageRow", 8);
        int levels = ((int[]) Emu.get("levelCounts"))[0];
        Emu.invoke("GameCanvas", "clampScroll");
        assertEquals(levels - 1 - 9, Emu.getInt("pageRow"));
        Emu.set("pageRow", 1);
        Emu.invoke("GameCanvas", "clampScroll");
        assertEquals("a cell holding a level stays", 1, Emu.getInt("pageRow"));
        // In pack mode the same clamp reads customLevelCounts at packIndex instead of levelCounts.
        Emu.set("packMode", true); Emu.set("packIndex", 2); Emu.set("pageRow", 8);
        Emu.invoke("GameCanvas", "clampScroll");
        assertEquals(((int[]) Emu.get("customLevelCounts"))[2] - 1 - 9, Emu.getInt("pageRow"));

        // applyScrollFling: a drag of a sixteenth of the width turns the page, not past either end
        Emu.set("swipeEnabled", true); Emu.set("gridPageCount", 2); Emu.set("pageRow", 0);
        // A drag of 30 px clears the turn threshold and 5 px does not, and the page number stays
        // within 0 to gridPageCount - 1.
        Emu.set("gridPage", 0); fling(-30);
        assertEquals("a left drag goes to the next page", 1, Emu.getInt("gridPage"));
        fling(-30);
        assertEquals("not past the last page", 1, Emu.getInt("gridPage"));
        fling(30);
        assertEquals("a right drag goes back", 0, Emu.getInt("gridPage"));
        fling(30);
        assertEquals("not before the first page", 0, Emu.getInt("gridPage"));
        Emu.set("gridPage", 0); fling(-5);
        assertEquals("a short drag does not turn", 0, Emu.getInt("gridPage"));

        // stages: firstLockedIndex is one past the leading bought stages; a purchase's price leaves the total
        boolean[] bought = (boolean[]) Emu.get("stageBought");
        // Only stage 0 leads the run of bought stages, so firstLockedIndex becomes 1 + 1 = 2, and
        // stage 2, which is bought after a gap, opens nothing.
        bought[0] = true; bought[1] = false; bought[2] = true;
        Emu.invoke("GameCanvas", "updateFirstLocked");
        assertEquals("stage 2 bought out of order does not open pack 3", 2, Emu.getInt("firstLockedIndex"));
        int total = (Integer) Emu.invoke("GameCanvas", "computeTotalScore", false);
        // computeTotalScore subtracts scoreSpent: a total of 100 becomes 46.
        Emu.set("scoreSpent", 54);
        assertEquals(total - 54, (int) (Integer) Emu.invoke("GameCanvas", "computeTotalScore", false));
        // Page 1, place 2 gives 1 * 3 + 2 = 5.
        Emu.set("stagePage", 1); Emu.set("stageSlot", 2);
        assertEquals("the stage list index is page * 3 + place", 5, (int) (Integer) Emu.invoke("GameCanvas", "selectedStageIndex"));
    }

    /** One drag of dx px, released, then the frames that finish the slide (applyScrollFling as drawLevelSelectScreen runs it). */
    private static void fling(int dx) throws Exception {
        Emu.set("slideProgress", 0); Emu.set("slideReturn", 0); Emu.set("inertia", 0); Emu.set("dragDelta", 0);
        // The press is at x 80 with the pointer now at 80 + dx and lastX still at 80, so the first
        // call sees a drag of dx that is still held.
        Emu.set("pressX", 80); Emu.set("mouseX", 80 + dx); Emu.set("lastX", 80); Emu.set("pressY", 100); Emu.set("mouseY", 100);
        // pointerActive without wasPressed or wasReleased puts the call in the middle of a drag,
        // not at its start or end.
        Emu.set("pointerActive", true); Emu.set("wasPressed", false); Emu.set("wasReleased", false);
        Emu.invoke("GameCanvas", "applyScrollFling");
        // Lifting the pointer makes the next frame treat the drag as released, and the 20 further
        // calls let the slide finish and settle the page.
        Emu.set("pointerActive", false); Emu.set("wasReleased", false);
        for (int i = 0; i < 20; i++) Emu.invoke("GameCanvas", "applyScrollFling");
    }

}
