import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pause and interruption: the pause key (-7) in play opens the pause menu over the game
 * (showPauseMenu, pause root items 2 resume, 3 restart, 15 help, 12 settings, 7 main menu, 9 exit);
 * MicroEmulator's pause of the MIDlet (pauseApp/startApp, as its window does) hides and shows the canvas
 * (hideNotify/showNotify), which holds play, the level timer and the music.
 * State is read through Emu.get, so each test may start its own run.
 */
public class PauseTest {

    @Test
    public void pauseMenuHoldsTheTimerThenResumesAndRestarts() {
        toPlay();
        int[][] start = grid();
        moveABlock();
        Emu.sleep(300);
        Emu.press(-7);
        pauseMenuIsOpen();
        long held = time();
        Emu.sleep(1200);
        assertEquals("the timer stands still in the pause menu", held, time());
        assertFalse("no play while paused", Emu.getBool("running"));
        assertTrue("the pause menu is drawn over the game, not on the menu backdrop", backdropShare(Emu.screen()) < 0.1);

        Emu.select(2); // resume
        Emu.waitUntil("play again", () -> Emu.getBool("running") && Emu.getInt("screenState") == 2);
        long now = time();
        assertTrue("the timer goes on from " + held + " without the pause: " + now, now >= held && now < held + 800);
        assertEquals("the move is kept", 1, Emu.getInt("moveCount"));
        assertFalse(Emu.getBool("pauseMenuActive"));

        Emu.press(-7);
        pauseMenuIsOpen();
        Emu.select(3); // restart
        Emu.waitUntil("the level starts again", () -> Emu.getBool("running") && Emu.getInt("moveCount") == 0
                && Arrays.deepEquals(start, grid()));
        assertTrue("the timer starts again", time() < held);
        assertFalse(Emu.getBool("pauseMenuActive"));

        Emu.press(-7);
        pauseMenuIsOpen();
        Emu.select(15); // the help again, over the game
        Emu.waitUntil("the help", () -> Emu.getInt("screenState") == 13 && Emu.getBool("running"));
    }

    @Test
    public void hidingThePausedMidletHoldsPlayTimerAndMusic() {
        Emu.toMainMenu();
        Emu.select(5); // settings: game music on
        Emu.waitUntil("the settings node", () -> Emu.getInt("currentNode") == 1);
        Emu.select(33);
        Emu.waitUntil("game music on", () -> Emu.getBool("gameMusicOn"));
        Emu.press(-7);
        Emu.waitUntil("back at the root", () -> Emu.getInt("currentNode") == 0);
        fromMenuToPlay();
        Emu.waitUntil("the game music plays", () -> Emu.getInt("playingSound") == Emu.getInt("currentTrack"));
        Emu.sleep(300);

        MIDletAccess emulator = MIDletBridge.getMIDletAccess((MIDlet) Emu.midlet());
        emulator.pauseApp();
        Emu.waitUntil("play stops", () -> Emu.getBool("hidden") && !Emu.getBool("running"));
        long held = time();
        assertEquals("the music stops", -1, Emu.getInt("playingSound"));
        Emu.sleep(1200);
        assertEquals("the timer stands still while hidden", held, time());
        assertEquals("no music while hidden", -1, Emu.getInt("playingSound"));

        try {
            emulator.startApp();
        } catch (Exception e) { throw new RuntimeException(e); }
        // the game comes back paused, in the pause menu
        Emu.waitUntil("shown again", () -> !Emu.getBool("hidden"));
        pauseMenuIsOpen();
        Emu.waitUntil("the music comes back", () -> Emu.getInt("playingSound") == Emu.getInt("currentTrack"));
        assertEquals("the timer still holds", held, time());

        Emu.select(2); // resume
        Emu.waitUntil("play again", () -> Emu.getBool("running") && Emu.getInt("screenState") == 2);
        long now = time();
        assertTrue("the timer goes on from " + held + " without the hidden time: " + now, now >= held && now < held + 800);
    }

    @Test
    public void confirmsGoBackOrLeaveAndExitSavesBothRecords() {
        toPlay(); // the first level's help has been seen: helpSeen is not saved yet
        assertTrue(((boolean[]) Emu.get("helpSeen"))[0]);
        Emu.press(-7);
        pauseMenuIsOpen();
        Emu.select(7); // main menu?
        Emu.waitUntil("its confirm", () -> Emu.getInt("currentNode") == 6);
        Emu.select(22); // no
        Emu.waitUntil("back at the pause menu's root", () -> Emu.getInt("currentNode") == 0);
        Emu.select(9); // exit?
        Emu.waitUntil("its confirm", () -> Emu.getInt("currentNode") == 8);
        Emu.select(22); // no
        Emu.waitUntil("back at the pause menu's root", () -> Emu.getInt("currentNode") == 0);
        assertTrue("still paused", Emu.getBool("pauseMenuActive") && !Emu.ended());
        Emu.select(9);
        Emu.waitUntil("its confirm", () -> Emu.getInt("currentNode") == 8);
        Emu.select(5); // yes
        Emu.waitUntil("the MIDlet ends", Emu::ended);
        assertTrue("the progress record is saved",
                Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("NLUNBLOCK2_con"));

        Emu.restart();
        Emu.answerSound(-6);
        assertTrue("the options record kept the help seen", ((boolean[]) Emu.get("helpSeen"))[0]);
        fromMenuToPlay();
        Emu.press(-7);
        pauseMenuIsOpen();
        Emu.select(12); // settings: the volume, the same setting as the main menu's
        Emu.waitUntil("the pause settings", () -> Emu.getInt("currentNode") == 13);
        int volume = Emu.getInt("soundVolume");
        Emu.moveTo(1);
        Emu.press(-3);
        Emu.waitUntil("left lowers the volume", () -> Emu.getInt("soundVolume") == volume - 10);
        Emu.press(-7);
        Emu.waitUntil("back at the pause menu's root", () -> Emu.getInt("currentNode") == 0);
        Emu.select(7);
        Emu.waitUntil("its confirm", () -> Emu.getInt("currentNode") == 6);
        Emu.select(4); // yes
        Emu.waitUntil("the main menu", () -> Emu.getBool("mainMenuActive") && Emu.getInt("screenState") == 1
                && Emu.get("menuTable") == Emu.get("mainMenuItems"));
        assertFalse(Emu.getBool("running") || Emu.getBool("pauseMenuActive"));
        assertEquals("its settings show the volume set in the pause menu", (volume - 10) / 10,
                ((int[][]) Emu.get("mainMenuItems"))[8][2]);
    }

    // ---- helpers ----

    /** Main menu item 16 (packs), the first pack, its first level; the first time help is closed. */
    private static void toPlay() {
        Emu.toMainMenu();
        fromMenuToPlay();
    }

    private static void fromMenuToPlay() {
        Emu.select(16);
        Emu.waitUntil("the pack list", () -> Emu.getInt("currentNode") == 17);
        Emu.select(34);
        Emu.waitUntil("the level grid", () -> Emu.getInt("screenState") == 8);
        // the grid takes keys once its screen is up
        for (int i = 0; i < 5 && Emu.getInt("screenState") == 8; i++) {
            Emu.press(-5);
            for (int t = 0; t < 40 && Emu.getInt("screenState") == 8; t++) Emu.sleep(50);
        }
        // the first frames show the mode's help (screenState 13) until it has been seen, else the clock runs
        Emu.waitUntil("the level", () -> Emu.getBool("running") && (Emu.getInt("screenState") == 13
                || Emu.getInt("screenState") == 2 && time() > 0 && ((boolean[]) Emu.get("helpSeen"))[0]));
        if (Emu.getInt("screenState") == 13) {
            Emu.sleep(300);
            Emu.press(-5);
        }
        Emu.waitUntil("play, the help done with", () -> Emu.getInt("screenState") == 2 && Emu.getBool("running")
                && !Emu.getBool("showHelp"));
    }

    private static void pauseMenuIsOpen() {
        Emu.waitUntil("the pause menu", () -> Emu.getBool("pauseMenuActive") && Emu.getInt("screenState") == 1
                && Emu.get("menuTable") == Emu.get("pauseMenuItems") && Emu.getInt("currentNode") == 0);
    }

    /** Takes the block under the cursor (fire) and tries the four directions until one moves it. */
    private static void moveABlock() {
        Emu.press(-5);
        for (int key : new int[] { -4, -3, -1, -2 }) {
            Emu.press(key);
            Emu.sleep(200);
            if (Emu.getInt("moveCount") > 0) return;
        }
        assertEquals("a block moved", 1, Emu.getInt("moveCount"));
    }

    /** The share of the screen in drawMenuBackground's fill colour 0x1F3F7A. */
    private static double backdropShare(java.awt.image.BufferedImage img) {
        int n = 0, all = 0;
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2, all++) if ((img.getRGB(x, y) & 0xffffff) == 0x1f3f7a) n++;
        }
        return (double) n / all;
    }

    private static long time() { return Emu.getLong("timeMillis"); }

    private static int[][] grid() {
        int[][] g = (int[][]) Emu.get("grid");
        int[][] copy = new int[g.length][];
        for (int i = 0; i < g.length; i++) copy[i] = g[i].clone();
        return copy;
    }
}
