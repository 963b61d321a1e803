import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The main menu's platform items (27 platform menu, 28 link, 43 share, 15/31 offer) follow the
 * Platform stand-in, which the canvas reads once at the top of run() (switched on through
 * Emu.beforeLaunch). The link item asks the MIDlet's platformRequest for linkUrl (named by urlCode);
 * a failed request shows the address in the text dialog (screenState 13, texts[8][0] + linkUrl).
 * The offer is claimed once; the root then offers 31 in place of 15 (updateMenuTexts).
 */
public class PlatformTest {

    private static final int[] PLATFORM_ITEMS = { 27, 28, 43, 15, 31, 38, 39 };

    @After
    public void noHook() {
        Emu.beforeLaunch = null;
    }

    @Test
    public void defaultStartShowsNoPlatformItem() {
        Emu.beforeLaunch = null;
        Emu.toMainMenu();
        for (int id : PLATFORM_ITEMS) assertFalse("item " + id + " is not offered", inRoot(id));
    }

    @Test
    public void linkItemAsksPlatformRequestAndAFailureShowsTheAddress() {
        Emu.beforeLaunch = () -> {
            platform("setMenuEnabled", true);
            platform("setLinkText", "Games online");
            platform("setShareAvailable", true);
        };
        Emu.toMainMenu();
        int[] root = items()[0];
        assertEquals("27, 28 and 43 follow item 16", "[20, 16, 27, 28, 43]", rootHead(root, 5));
        assertEquals("the link item shows the platform's text", "Games online", texts()[1][40]);

        Emu.select(27); // the platform menu: nothing to show, the menu goes on
        Emu.sleep(300);
        assertTrue(Emu.getBool("mainMenuActive"));
        assertEquals(1, Emu.getInt("screenState"));

        String url = (String) Emu.get("linkUrl");
        assertEquals("the address is the one urlCode names", decode((int[]) Emu.get("urlCode")), url);

        // the emulator takes the request: no message, the launch time is stamped
        Emu.select(28);
        Emu.waitUntil("launchTime stamped", () -> Emu.getLong("launchTime") != 0L);
        assertEquals("no message after a granted request", 1, Emu.getInt("screenState"));

        // the request fails: the address is shown in the message until a key closes it
        List<String> asked = new ArrayList<String>();
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(failing(real, asked));
        try {
            Emu.press(-5);
            Emu.waitUntil("the address message", () -> Emu.getInt("screenState") == 13 && Emu.get("menuLabels") != null);
            assertEquals("platformRequest was asked for the address", "[" + url + "]", asked.toString());
            String shown = String.join(" ", (String[]) Emu.get("menuLabels")).replaceAll("\\s+", " ").trim();
            assertEquals("the message: texts[8][0] then the address",
                    (texts()[8][0] + url).replaceAll("\\s+", " ").trim(), shown);
            Emu.press(-7);
            Emu.waitUntil("the message closes back to the menu", () -> Emu.getInt("screenState") == 1);
            assertTrue(Emu.getBool("mainMenuActive"));
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
    }

    @Test
    public void offerIsClaimedOnceAndTheMenuFollows() {
        Emu.beforeLaunch = () -> platform("setOfferAvailable", true);
        Emu.toMainMenu();
        assertTrue("the offer item 15 is shown", inRoot(15));
        assertFalse(inRoot(31));

        Emu.select(15);
        Emu.waitUntil("the bonus is claimed", () -> Emu.getBool("bonusClaimed"));
        Emu.waitUntil("31 replaces 15", () -> inRoot(31) && !inRoot(15));

        Emu.select(31); // claiming again: the platform grants nothing more, the claim stays
        Emu.sleep(300);
        assertTrue(Emu.getBool("bonusClaimed"));
        assertTrue(inRoot(31));
        assertFalse(inRoot(15));
        assertTrue(Emu.getBool("mainMenuActive"));
    }

    // ---- helpers ----

    private static int[][] items() { return (int[][]) Emu.get("mainMenuItems"); }

    private static String[][] texts() { return (String[][]) Emu.get("texts"); }

    private static boolean inRoot(int id) {
        int[] root = items()[0];
        for (int i = 4; i < root.length; i++) if (root[i] == id) return true;
        return false;
    }

    private static String rootHead(int[] root, int n) {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 4; i < 4 + n && i < root.length; i++) l.add(root[i]);
        return l.toString();
    }

    private static String decode(int[] codes) {
        try {
            return (String) Emu.cls("GameData").getMethod("decode", int[].class).invoke(null, (Object) codes);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Calls a static method of this run's Platform stand-in. */
    private static Object platform(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : Emu.cls("Platform").getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
        throw new RuntimeException("no Platform." + name);
    }

    /** The emulator, except that platformRequest notes the URL and fails as for an unknown address. */
    private static MicroEmulator failing(final MicroEmulator real, final List<String> asked) {
        return new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
            public Launcher getLauncher() { return real.getLauncher(); }
            public String getAppProperty(String key) { return real.getAppProperty(key); }
            public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { real.notifyDestroyed(c); }
            public void destroyMIDletContext(MIDletContext c) { real.destroyMIDletContext(c); }
            public int checkPermission(String permission) { return real.checkPermission(permission); }
            public boolean platformRequest(String url) {
                asked.add(url);
                PlatformTest.<RuntimeException>sneaky(new ConnectionNotFoundException(url));
                return false;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable t) throws T { throw (T) t; }
}
