import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound and vibration: the "Enable sound?" answer, the settings (volume, game music, vibration)
 * and play driving SoundPlayer's players (observed by which Player is STARTED and SoundPlayer.volume,
 * the level it gives each player's VolumeControl), and Display.vibrate observed at MicroEmulator's
 * device (Display.vibrate calls DeviceFactory.getDevice().vibrate). The test JVMs play into a null
 * ALSA device (pom.xml, src/test/alsa.conf), so players open a line and effects end as on a phone.
 */
public class SoundTest {

    @Test
    public void soundSettingsDriveThePlayers() {
        Emu.start();
        Set<Integer> heard = hear();
        Emu.answerSound(-6); // yes
        int menuTrack = Emu.getInt("soundCount");
        assertEquals("the menu track is /mm0.mid", "/mm0.mid", names()[menuTrack]);
        Emu.waitUntil("menu music plays", () -> playing().equals(list(menuTrack)));
        assertEquals("the volume reaches the players", Emu.getInt("soundVolume"), Emu.getInt("SoundPlayer.volume"));

        Emu.press(-2, 2);
        Emu.press(-5); // Settings: volume, game music, vibration
        Emu.waitUntil("settings", () -> Emu.getInt("currentNode") == 1);
        Emu.press(-3); // volume down one step
        Emu.waitUntil("volume 40 reaches the player", () -> Emu.getInt("SoundPlayer.volume") == 40);
        Emu.press(-3, 4);
        Emu.waitUntil("volume 0: sound off, music stopped", () -> !Emu.getBool("soundOn") && playing().isEmpty());
        Emu.press(-4, 2);
        Emu.waitUntil("volume 20: menu music again", () -> playing().equals(list(menuTrack)));
        assertEquals(20, Emu.getInt("SoundPlayer.volume"));

        hide(true);
        Emu.waitUntil("hidden: music stopped", () -> playing().isEmpty());
        hide(false);
        Emu.waitUntil("shown again: menu music", () -> playing().equals(list(menuTrack)));

        Emu.press(-2);
        Emu.press(-5); // game music on
        Emu.waitUntil("game music on", () -> Emu.getBool("gameMusicOn"));
        Emu.press(-2);
        Emu.press(-5, 2); // vibration off and on again: that stops the sound
        Emu.sleep(300);
        Emu.waitUntil("vibration on, menu music again", () -> Emu.getBool("vibrationOn") && playing().equals(list(menuTrack)));
        Emu.press(-7); // back to the root
        enterPlay();
        Emu.waitUntil("a game track plays", () -> playing().size() == 1
                && playing().get(0) >= Emu.getInt("firstTrack") && playing().get(0) <= Emu.getInt("lastTrack"));
        int track = playing().get(0);
        assertTrue("game tracks are /0.mid and /1.mid", names()[track].matches("/[01]\\.mid"));

        int moves = Emu.getInt("moveCount");
        heard.clear();
        for (int i = 0; i < 3 && Emu.getInt("heldBlock") == 0; i++) Emu.press(-5); // take the block under the cursor
        for (int key : new int[] { -3, -4, -1, -2 }) { // and move it whichever way is free
            if (Emu.getInt("moveCount") == moves) Emu.press(key);
        }
        Emu.waitUntil("a move", () -> Emu.getInt("moveCount") > moves);
        Emu.waitUntil("the move effect over the music", () -> heard.contains(1) && playing().contains(track));
        // a player stopped by another sound is PREFETCHED; one that played to its end closes itself
        Emu.waitUntil("the effect is not cut by the music", () -> player(1).getState() == Player.CLOSED);
        heard.clear();
        Emu.press(42, 2); // '*' undoes the move, then finds nothing to undo
        Emu.waitUntil("the empty undo's effect", () -> heard.contains(6) && playing().contains(track));
    }

    @Test
    public void anEffectStartsEachTimeItIsPlayed() {
        Emu.start();
        Emu.answerSound(-7); // no music: the effect alone
        for (int i = 1; i <= 3; i++) {
            Emu.invoke("SoundPlayer", "play", 1, false);
            assertEquals("the effect starts, time " + i, Player.STARTED, player(1).getState());
            Emu.waitUntil("it plays to its end, and its player closes itself", () -> player(1).getState() == Player.CLOSED);
        }
    }

    @Test
    public void soundOffAtTheQuestionPlaysNothingAndExitReleases() {
        Emu.start();
        Emu.answerSound(-7); // no
        Emu.sleep(500);
        assertFalse(Emu.getBool("soundOn"));
        assertEquals("nothing plays", list(), playing());
        assertEquals("volume 0 at the players", 0, Emu.getInt("SoundPlayer.volume"));

        Object[] players = (Object[]) Emu.get("SoundPlayer.players");
        Emu.press(-1); // the last root row: Exit
        Emu.press(-5);
        Emu.press(-5); // yes
        Emu.waitUntil("the MIDlet ends", Emu::ended);
        assertNull("exit releases the players", Emu.get("SoundPlayer.players"));
        for (Object p : players) assertEquals("closed", Player.CLOSED, ((Player) p).getState());
    }

    @Test
    public void vibrationFollowsItsSetting() {
        Emu.start();
        final List<Integer> vibrations = new ArrayList<Integer>();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) synchronized (vibrations) { vibrations.add((Integer) args[0]); }
                    return m.invoke(device, args);
                }));
        try {
            Emu.answerSound(-7);
            Emu.press(-2, 2);
            Emu.press(-5);
            Emu.waitUntil("settings", () -> Emu.getInt("currentNode") == 1);
            assertTrue("vibration is on by default", Emu.getBool("vibrationOn"));
            Emu.sleep(300);
            synchronized (vibrations) { vibrations.clear(); }

            tapRow(1); // game music: a tap
            Emu.waitUntil("a tap vibrates 77 ms", () -> count(vibrations) == 1);
            assertEquals(Integer.valueOf(77), vibrations.get(0));

            tapRow(2); // vibration off
            Emu.waitUntil("vibration off", () -> !Emu.getBool("vibrationOn"));
            Emu.sleep(300);
            int before = count(vibrations);
            tapRow(1);
            Emu.waitUntil("the tap is taken", () -> !Emu.getBool("gameMusicOn"));
            Emu.sleep(300);
            assertEquals("no vibration while off", before, count(vibrations));

            tapRow(2); // vibration on again
            Emu.waitUntil("vibration on", () -> Emu.getBool("vibrationOn"));
            Emu.press(-7);
            enterPlay();
            Emu.sleep(300);
            synchronized (vibrations) { vibrations.clear(); }
            int[] b = ((int[][]) Emu.get("cellData"))[1];
            int x = Emu.getInt("boardX") + (b[2] >> 8) + (Emu.getInt("tileSize") >> 1);
            int y = Emu.getInt("boardY") + (b[3] >> 8) + (Emu.getInt("tileSize") >> 1);
            // block 1 dragged far along its axis knocks on a wall or a block: one vibration for the gesture
            Emu.drag(x, y, b[6] == 0 ? x - 300 : x, b[6] == 0 ? y : y - 300, 10, 50);
            Emu.waitUntil("a knock vibrates", () -> count(vibrations) > 0);
            Emu.sleep(300);
            assertEquals("once per gesture", 1, count(vibrations));
        } finally {
            DeviceFactory.setDevice(device);
        }
    }

    /** From the main menu's settings or root: Play, the stage list (11), its levels (8), the first level, past its help. */
    private static void enterPlay() {
        Emu.waitUntil("the root", () -> Emu.getInt("currentNode") == 0);
        while (Emu.getInt("menuItemIndex") != 0) Emu.press(-1);
        Emu.pressUntil(-5, "the stage list", () -> Emu.getInt("screenState") == 11);
        Emu.pressUntil(-5, "the level grid", () -> Emu.getInt("screenState") == 8);
        Emu.pressUntil(-5, "the level runs", () -> Emu.getBool("running"));
        Emu.sleep(500);
        Emu.pressUntil(-5, "play, past the first-time help", () -> !Emu.getBool("showHelp") && Emu.getInt("screenState") == 2);
    }

    /** Taps the right half of visible menu row i, where drawMenuRow lays it out. */
    private static void tapRow(int i) {
        int x = Emu.getInt("listX") + Emu.getInt("listHalfWidth") + 4;
        int y = Emu.getInt("listTop") + i * (Emu.getInt("itemHeight") + Emu.getInt("itemSpacing")) + (Emu.getInt("itemHeight") >> 1);
        Emu.tap(x, y);
    }

    private static void hide(boolean hidden) {
        try {
            Method m = Emu.cls("GameCanvas").getMethod(hidden ? "hideNotify" : "showNotify");
            m.invoke(Emu.canvas());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static Player player(int index) { return ((Player[]) Emu.get("SoundPlayer.players"))[index]; }

    /** From now on, every sound index whose Player is seen STARTED (sampled every 2 ms): effects are short. */
    private static Set<Integer> hear() {
        final Set<Integer> heard = Collections.synchronizedSet(new HashSet<Integer>());
        Thread t = new Thread(() -> {
            while (true) {
                try { heard.addAll(playing()); } catch (RuntimeException e) { } // a run starting again
                Emu.sleep(2);
            }
        }, "sound-sampler");
        t.setDaemon(true);
        t.start();
        return heard;
    }

    private static String[] names() { return (String[]) Emu.get("SoundPlayer.names"); }

    /** The sound indices whose Player is STARTED. */
    private static List<Integer> playing() {
        Object[] ps = (Object[]) Emu.get("SoundPlayer.players");
        List<Integer> on = new ArrayList<Integer>();
        for (int i = 0; ps != null && i < ps.length; i++) {
            if (ps[i] != null && ((Player) ps[i]).getState() == Player.STARTED) on.add(i);
        }
        return on;
    }

    private static List<Integer> list(int... a) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i : a) l.add(i);
        return l;
    }

    private static int count(List<Integer> l) { synchronized (l) { return l.size(); } }
}
