/*
 * Plays levels of a live MIDlet through Emu and checks moves, the result dialog, the stored scores
 * and times, and what survives a restart. solve runs a breadth-first search over a copy of the
 * square grid (block ids, 0 for empty) and returns the fewest moves that bring block 1 onto
 * exitCell. keyMove and pointerMove replay those moves as key presses or pointer drags, and
 * waitMoved waits until the grid matches each move. Other checks call GameCanvas methods directly
 * (canPlaceAt, moveBlock, finishLevel), with fields such as heldBlock, frozen and timeMillis set
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Playing a level (keys, pointer, undo, result dialog) and progress. Moves: a search over the loaded board. */
public class PlayTest {

    /**
     * The level is solved by keys, and the test then checks that the solve, the unlocked next
     * level and the seen help all come back after a restart.
     */
    @Test
    public void customLevelSolvedWithKeysUnlocksTheNextAndIsKeptAfterRestart() {
        startLevel(true);
        // Breadth-first search counts a slide of any length as one move, so the path length should
        // equal the level's minMoves.
        List<int[]> moves = solve();
        assertEquals("the level's minMoves", Emu.getInt("minMoves"), moves.size());
        // The last move passes true, so fire is not pressed again once the level has ended.
        for (int i = 0; i < moves.size(); i++) keyMove(moves.get(i), i == moves.size() - 1);
        resultDialog(moves.size());
        assertTrue("solved", ((boolean[][]) Emu.get("customSolved"))[0][0]);
        assertEquals("fewest moves, full marks", Emu.getInt("fullScore"), ((int[][]) Emu.get("customScores"))[0][0]);
        assertTrue("a best time", ((int[][]) Emu.get("customTimes"))[0][0] > 0);
        // After the first level is solved, the grid's first itemValues entry is expected to read
        // 2.
        assertEquals("the next level opens", 2, ((int[]) Emu.get("itemValues"))[0]);
        assertTrue("both records", (Boolean) Emu.invoke("GameData", "exists", "NLUNBLOCK2_opt")
                && (Boolean) Emu.invoke("GameData", "exists", "NLUNBLOCK2_con"));

        while (Emu.getInt("menuCursor") != 2) Emu.press(-2); // menu, replay, next
        Emu.press(-5);
        Emu.waitUntil("the next level", () -> Emu.getInt("levelIndex") == 1 && !Emu.getBool("frozen")
                && Emu.getInt("screenState") == 2 && Emu.getInt("moveCount") == 0);
        // cursorTo asserts that the cursor reaches the cell. If a block were still held, direction
        // keys would move it instead.
        cursorTo(0, 0); // no block is still taken

        Emu.restart();
        toLevelGrid(true);
        assertTrue("after a restart level 1 shows solved", ((boolean[][]) Emu.get("customSolved"))[0][0]);
        assertEquals("and level 2 open", 2, ((int[]) Emu.get("itemValues"))[0]);
        // Key -4 steps the grid cursor right to level 2, and a held fire opens it.
        Emu.press(-4);
        hold(-5);
        // The recorder samples screenState while level 2 opens, so that a brief switch to the help
        // screen (13) would also be caught.
        Emu.Recorder states = Emu.record("screenState");
        Emu.waitUntil("level 2 from the grid", () -> Emu.getInt("levelIndex") == 1 && Emu.getInt("screenState") == 2
                && Emu.getInt("objectCount") > 0 && Emu.getBool("running"));
        Emu.sleep(500);
        states.finish();
        assertFalse("help seen is kept in the options record: " + states.values(), states.values().contains((byte) 13));
    }

    @Test
    public void levelSolvedWithThePointerCountsEachMoveOnce() {
        startLevel(false);
        List<int[]> moves = solve();
        for (int i = 0; i < moves.size(); i++) pointerMove(moves.get(i), i == moves.size() - 1);
        resultDialog(moves.size());
        assertTrue("solved", ((boolean[][]) Emu.get("levelSolved"))[0][0]);
        assertEquals(Emu.getInt("fullScore"), ((int[][]) Emu.get("levelScores"))[0][0]);
        // taps upwards from the dialog's foot, beside the soft keys: the lowest choice is "next"
        int x = Emu.getInt("halfWidth") + Emu.getInt("bulletWidth") / 2 - 2;
        for (int y = Emu.getInt("dialogY") + Emu.getInt("dialogHeight"); y > 0 && Emu.getBool("frozen"); y -= 4) Emu.tap(x, y);
        Emu.waitUntil("next level from a tap", () -> Emu.getInt("levelIndex") == 1 && Emu.getInt("screenState") == 2
                && Emu.getInt("objectCount") > 0 && !Emu.getBool("frozen"));
        Emu.sleep(500); // level 2 laid out
        // Marking the board as the pack's last level makes "next" lead to the pack map instead of
        // another level.
        Emu.set("levelIndex", ((int[]) Emu.get("levelCounts"))[0] - 1); // this board as the pack's last level
        moves = solve();
        for (int i = 0; i < moves.size(); i++) pointerMove(moves.get(i), i == moves.size() - 1);
        resultDialog(moves.size());
        while (Emu.getInt("menuCursor") != 2) Emu.press(-2);
        Emu.press(-5); // next: the pack map with pack 1 chosen, its pointer shown
        Emu.waitUntil("the pack map, not frozen", () -> Emu.getInt("screenState") == 11 && Emu.getInt("packIndex") == 1
                && !Emu.getBool("frozen"));
    }

    @Test
    public void blocksStopAtOtherBlocksAndWalls() {
        startLevel(false);
        int[][] g = grid();
        int ts = Emu.getInt("tileSize");
        // Each block is tried in both directions along its own axis: a horizontal block (b[2] ==
        // 0) moves by dx = d, a vertical one by dy = d.
        for (int id = 1; id <= Emu.getInt("objectCount"); id++) {
            int[] b = block(g, id);
            for (int d = -1; d <= 1; d += 2) {
                int dx = b[2] == 0 ? d : 0, dy = d - dx;
                // The cell checked is the one the block would enter: one before its head going
                // back, or head plus length going forward. A horizontal block at column 2 with
                // length 2 checks column 1 for d = -1 and column 4 for d = +1.
                int c = b[0] + (dx < 0 ? -1 : dx * b[3]), r = b[1] + (dy < 0 ? -1 : dy * b[3]);
                boolean free = c >= 0 && r >= 0 && c < g.length && r < g.length && g[r][c] == 0;
                // canPlaceAt works on heldBlock, so heldBlock is set to each block before the
                // call.
                Emu.set("heldBlock", id); // keys: canPlaceAt
                assertEquals("block " + id + " by " + dx + "," + dy, free, Emu.invoke("GameCanvas", "canPlaceAt", dx, dy));
                // Swapping dx and dy asks for a move across the block's axis, which the test
                // expects canPlaceAt to refuse.
                assertFalse("never across its axis", (Boolean) Emu.invoke("GameCanvas", "canPlaceAt", dy, dx));
                if (!free) { // pointer: a long push knocks and stops flush
                    // A push of three tiles' worth of pixels toward an occupied cell has to return
                    // true while index 4 of the block's cellData entry stays 0.
                    assertTrue("knocks", (Boolean) Emu.invoke("GameCanvas", "moveBlock", id, d * 3 * ts));
                    assertEquals("stays in its cell", 0, ((int[][]) Emu.get("cellData"))[id][4]);
                }
            }
        }
        Emu.set("heldBlock", 0);
        // The first block of the solution can move along its axis, so only the cross-axis key is
        // being tested.
        int[] b = block(g, solve().get(0)[0]);
        cursorTo(b[0], b[1]);
        Emu.press(-5);
        // Key -1 (up) for a horizontal block or -3 (left) for a vertical one pushes it across its
        // axis.
        Emu.press(b[2] == 0 ? -1 : -3); // across its axis
        assertArrayEquals(g, grid());
        assertEquals(0, Emu.getInt("moveCount"));
    }

    @Test
    public void undoTakesBackTheLastMoveAndAnEmptyUndoChangesNothing() {
        startLevel(false);
        int[][] start = grid();
        // Key 42 ('*') is undo. With no move made yet, the board must not change.
        Emu.press(42);
        assertArrayEquals("nothing to undo", start, grid());
        List<int[]> moves = solve();
        keyMove(moves.get(0), false);
        int[][] one = grid();
        keyMove(moves.get(1), false);
        assertEquals(2, Emu.getInt("moveCount"));
        Emu.press(42);
        Emu.waitUntil("undo: the board after move 1", () -> Arrays.deepEquals(one, grid()));
        Emu.press(42);
        Emu.waitUntil("undo: the start", () -> Arrays.deepEquals(start, grid()));
        // A third undo, past the start, must leave the board as it is.
        Emu.press(42);
        assertArrayEquals(start, grid());
        keyMove(moves.get(0), false);
        Emu.press(48); // '0' restarts
        Emu.waitUntil("restart", () -> Arrays.deepEquals(start, grid()) && Emu.getInt("moveCount") == 0);
    }

    @Test
    public void aWorseReplayKeepsTheBestScore() {
        startLevel(false);
        int min = Emu.getInt("minMoves"), max = Emu.getInt("fullScore");
        // Extra moves of 4, 0 and 8 should cost half of the extra, rounded up: scores of max - 2,
        // max and max - 4.
        int[] moves = { min + 4, min, min + 8 };
        long[] times = { 9000, 20000, 5000 };
        // Both pack modes are run with the same three results, each checking its own score array
        // at [0][0].
        for (boolean custom : new boolean[] { false, true }) {
            Emu.set("packMode", custom);
            int[] scores = new int[3];
            for (int i = 0; i < 3; i++) {
                // frozen is set so the clock does not overwrite timeMillis before finishLevel
                // reads it along with moveCount.
                Emu.set("frozen", true); // the clock stops
                Emu.set("moveCount", moves[i]);
                Emu.set("timeMillis", times[i]);
                Emu.invoke("GameCanvas", "finishLevel");
                scores[i] = Emu.getInt(custom ? "customScore" : "levelScore");
            }
            assertArrayEquals("half the extra moves, rounded up, off the maximum", new int[] { max - 2, max, max - 4 }, scores);
            assertEquals("best score kept", max, ((int[][]) Emu.get(custom ? "customScores" : "levelScores"))[0][0]);
        }
        // The best time, 5000, comes from the worst-scored finish, so times are kept separately
        // from scores.
        assertEquals("shortest time kept", 5000, ((int[][]) Emu.get("customTimes"))[0][0]);
    }

    /** A fresh run at level 1 of custom pack 0 (item 16, 34) or regular pack 0 (item 20), past the first-time help. */
    private static void startLevel(boolean custom) {
        Emu.start();
        toLevelGrid(custom);
        hold(-5);
        Emu.waitUntil("the first-time help", () -> Emu.getInt("screenState") == 13);
        // hold(-7) then closes the help, and play must be live with blocks laid out before the
        // test goes on.
        Emu.sleep(500); // the dialog clears keys pressed before it runs
        hold(-7);
        Emu.waitUntil("the level in play", () -> !Emu.getBool("showHelp") && Emu.getInt("screenState") == 2
                && Emu.getBool("running") && Emu.getInt("objectCount") > 0 && !Emu.getBool("frozen"));
        assertTrue("the help is seen once", ((boolean[]) Emu.get("helpSeen"))[0]);
        assertEquals(0, Emu.getInt("levelIndex"));
    }

    private static void toLevelGrid(boolean custom) {
        // The sound question is answered with -7. In a custom run the cursor goes to item 16
        // first, and fire is then pressed until the node changes.
        Emu.answerSound(-7);
        if (custom) Emu.moveTo(16);
        Emu.pressUntil(-5, custom ? "the custom packs" : "the pack list",
                () -> custom ? Emu.getInt("currentNode") != 0 : Emu.getInt("screenState") == 11);
        // Fire is pressed until the level grid (screenState 8) is up, then there is a pause before
        // the grid takes keys.
        Emu.pressUntil(-5, "the level grid", () -> Emu.getInt("screenState") == 8);
        Emu.sleep(300);
    }

    /** A press held past the soft-key delay (fire in the grids acts once armed). */
    private static void hold(int key) {
        // holdMs is shared by every press, so it is put back to 120 at once.
        Emu.holdMs = 400;
        Emu.press(key);
        Emu.holdMs = 120;
    }

    private static void cursorTo(int c, int r) {
        // At most nine presses per axis: -4/-3 step right/left and -2/-1 step down/up. Both
        // coordinates are checked in one value, col·100 + row.
        for (int i = 0; i < 9 && Emu.getInt("cursorCol") != c; i++) Emu.press(Emu.getInt("cursorCol") < c ? -4 : -3);
        for (int i = 0; i < 9 && Emu.getInt("cursorRow") != r; i++) Emu.press(Emu.getInt("cursorRow") < r ? -2 : -1);
        assertEquals("the cursor moves", c * 100 + r, Emu.getInt("cursorCol") * 100 + Emu.getInt("cursorRow"));
    }

    /** Cursor onto the block, fire takes it, a direction key per cell, fire lets go (not after the last). */
    private static void keyMove(int[] m, boolean last) {
        int[] b = block(grid(), m[0]);
        cursorTo(b[0], b[1]);
        Emu.press(-5);
        // One key per cell: right or left for a horizontal block, down or up for a vertical one,
        // chosen by the sign of m[1].
        for (int i = 0; i < Math.abs(m[1]); i++) Emu.press(b[2] == 0 ? (m[1] > 0 ? -4 : -3) : (m[1] > 0 ? -2 : -1));
        if (!last) Emu.press(-5);
        waitMoved(m, b, last);
    }

    /** A drag along the block's axis held still before the release, or a fling for the last move. */
    private static void pointerMove(int[] m, boolean last) {
        int[] b = block(grid(), m[0]);
        int ts = Emu.getInt("tileSize");
        // Screen pixels of the centre of the block's first cell.
        int x = Emu.getInt("boardX") + b[0] * ts + ts / 2, y = Emu.getInt("boardY") + b[1] * ts + ts / 2;
        // The drag covers m[1] tiles along the block's axis only, negative for left or up.
        int dx = b[2] == 0 ? m[1] * ts : 0, dy = b[2] == 0 ? 0 : m[1] * ts;
        // The time is taken before the press, so that a pressTime at or after it proves this press
        // was handled.
        long sent = System.currentTimeMillis();
        Emu.pointerPressed(x, y);
        // a tick has taken the press (and the block under it) before the drag, as a player sees it taken
        Emu.waitUntil("the press is seen", () -> Emu.getLong("pressTime") >= sent && !Emu.getBool("wasPressed"));
        // The drag goes in four quarter steps. With no pauses on the last move it arrives as a
        // fling.
        for (int i = 1; i <= 4; i++) {
            Emu.pointerDragged(x + dx * i / 4, y + dy * i / 4);
            if (!last) Emu.sleep(50);
        }
        if (!last) { // the block has followed the finger to its end, then the finger rests
            Emu.waitUntil("the drag is seen", () -> Emu.getInt("lastPointerX") == x + dx && Emu.getInt("lastPointerY") == y + dy);
            Emu.sleep(200);
        }
        Emu.pointerReleased(x + dx, y + dy);
        waitMoved(m, b, last);
    }

    private static void waitMoved(int[] m, int[] b, boolean last) {
        // For the last move, a frozen board is awaited. Otherwise the block's head must have
        // shifted m[1] cells along its axis: block {2, 1, 0, 2} with m[1] = 2 must become {4, 1,
        // 0, 2}.
        Emu.waitUntil("block " + m[0] + " moved by " + m[1], () -> last ? Emu.getBool("frozen")
                : Arrays.equals(block(grid(), m[0]), new int[] { b[0] + (1 - b[2]) * m[1], b[1] + b[2] * m[1], b[2], b[3] }));
    }

    private static void resultDialog(int moves) {
        // finishLevel freezes play, saves both records, then lays the dialog out (dialogY)
        Emu.waitUntil("the result dialog", () -> Emu.getBool("frozen") && Emu.getInt("screenState") == 2 && Emu.getInt("dialogY") > 0);
        assertEquals("each move counted once", moves, Emu.getInt("moveCount"));
        assertTrue("the timer ran", Emu.getLong("timeMillis") > 0);
        assertEquals("menu, replay, next", 3, Emu.getInt("resultButtonCount"));
    }

    private static int[][] grid() {
        // The outer array and each row are cloned, so later play cannot change the snapshot.
        int[][] g = ((int[][]) Emu.get("grid")).clone();
        for (int i = 0; i < g.length; i++) g[i] = g[i].clone();
        return g;
    }

    /** {col, row, 0 horizontal / 1 vertical, length} of block id. */
    private static int[] block(int[][] g, int id) {
        // The scan goes row by row, so the first cell found is the block's top-left head.
        for (int r = 0; r < g.length; r++)
            for (int c = 0; c < g.length; c++)
                if (g[r][c] == id) {
                    // h is 1 when the cell to the right has the same id, and n counts the cells
                    // along that axis. Cells (2,1) and (3,1) give {2, 1, 0, 2}.
                    int h = c + 1 < g.length && g[r][c + 1] == id ? 1 : 0, n = 0;
                    while (r + (1 - h) * n < g.length && c + h * n < g.length && g[r + (1 - h) * n][c + h * n] == id) n++;
                    return new int[] { c, r, 1 - h, n };
                }
        throw new AssertionError("no block " + id);
    }

    /** Fewest moves {block, cells along its axis} that bring block 1 onto the exit cell. */
    private static List<int[]> solve() {
        int[] exit = (int[]) Emu.get("exitCell");
        int blocks = Emu.getInt("objectCount");
        // Boards are keyed by deepToString. The start board maps to {null, null}, which ends the
        // path walk.
        Map<String, Object[]> seen = new HashMap<String, Object[]>(); // board -> {previous board, move}
        ArrayDeque<int[][]> queue = new ArrayDeque<int[][]>();
        queue.add(grid());
        seen.put(Arrays.deepToString(queue.peek()), new Object[2]);
        while (!queue.isEmpty()) {
            int[][] g = queue.poll();
            // A board is solved once block 1 covers the exit cell.
            if (g[exit[1]][exit[0]] == 1) {
                List<int[]> path = new ArrayList<int[]>();
                // The previous-board keys are followed back to the start, and each move is
                // prepended so the path reads first to last.
                for (Object[] s = seen.get(Arrays.deepToString(g)); s[0] != null; s = seen.get(s[0])) path.add(0, (int[]) s[1]);
                return path;
            }
            for (int id = 1; id <= blocks; id++) {
                int[] b = block(g, id);
                int v = b[2], h = 1 - v;
                for (int d = -1; d <= 1; d += 2)
                    for (int s = 1; ; s++) {
                        // Step s checks the cell being entered: head - s going back, or head +
                        // length - 1 + s going forward. The first wall or block ends that
                        // direction.
                        int c = b[0] + h * (d < 0 ? -s : b[3] - 1 + s), r = b[1] + v * (d < 0 ? -s : b[3] - 1 + s);
                        if (c < 0 || r < 0 || c >= g.length || r >= g.length || g[r][c] != 0) break;
                        int[][] n = new int[g.length][];
                        for (int i = 0; i < g.length; i++) n[i] = g[i].clone();
                        // The block is cleared from the copy and then written back shifted by d·s
                        // cells.
                        for (int i = 0; i < b[3]; i++) n[b[1] + v * i][b[0] + h * i] = 0;
                        for (int i = 0; i < b[3]; i++) n[b[1] + v * (i + d * s)][b[0] + h * (i + d * s)] = id;
                        String k = Arrays.deepToString(n);
                        // Breadth-first order means the first time a board is seen it has been
                        // reached in the fewest moves, so later routes to it are dropped.
                        if (!seen.containsKey(k)) {
                            seen.put(k, new Object[] { Arrays.deepToString(g), new int[] { id, d * s } });
                            queue.add(n);
                        }
                    }
            }
        }
        // Reached only if every reachable board has been searched without block 1 on the exit.
        throw new AssertionError("no solution");
    }

}
