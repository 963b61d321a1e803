import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet NET_Lizard headless in MicroEmulator and lets a test drive its canvas as the emulator does.
 *
 * start() runs org.microemu.app.Headless --rms memory --appclassloader system NET_Lizard on a thread, so
 * in that first run the test's own GameCanvas/NET_Lizard classes are the game's: GameCanvas.screenState can be read
 * directly. restart() stops the run (a hard stop: no destroyApp, the game thread is stopped) and starts NET_Lizard
 * again in the same emulator, on the same in-memory record store, with the game classes loaded afresh (new static
 * state, as after a real restart). After a restart read the game only through get()/getInt()/getBool() and drive it
 * through Emu, never through the GameCanvas class compiled into the test (that is the first run's). A second start()
 * in the same JVM (a second @Test in one class; surefire forks one JVM per class) is such a fresh run too, on an
 * emptied record store and with the first start's device; so tests that may share a JVM use get() throughout.
 * restart() after the game ended itself (NET_Lizard.quit, see ended()) starts it again the same way.
 */
public final class Emu {
    public static final String MIDLET = "NET_Lizard";
    /** Default wait for waitUntil, ms. */
    public static long timeout = 20000;
    /** How long a key or a tap is held, ms (a player's press spans a few 33-50 ms frames). */
    public static long holdMs = 120;

    private static ClassLoader loader;
    /**
     * Runs at each start()/restart() just before the MIDlet is launched, with the run's classes already reachable
     * through cls(): e.g. to switch a stand-in's offers on (the canvas reads them once, at the top of run()).
     */
    public static Runnable beforeLaunch;
    private static Object midlet, canvas;
    private static Thread gameThread;
    private static final List<Throwable> crashes = new ArrayList<Throwable>();
    private static final List<Thread> crashedThreads = new ArrayList<Thread>();

    private Emu() { }

    /**
     * Starts NET_Lizard on an empty record store and waits until NET_Lizard.canvas exists. extraArgs go to Headless
     * before the MIDlet name, e.g. "--resizableDevice", "240", "320" (used by the first start in a JVM only).
     */
    public static synchronized void start(final String... extraArgs) {
        if (loader != null) { // a later start in the same JVM: fresh classes, empty record store
            stopRun();
            MIDletBridge.getRecordStoreManager().deleteStores(); // the memory store: drops every record store
            launchFresh();
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (e instanceof ThreadDeath) return; // our own stop of an old run
            synchronized (crashes) { crashes.add(e); crashedThreads.add(t); }
            System.err.println("Uncaught in " + t.getName() + ":");
            e.printStackTrace();
        });
        final List<String> args = new ArrayList<String>();
        for (String a : extraArgs) args.add(a);
        args.add("--rms"); args.add("memory"); args.add("--appclassloader"); args.add("system"); args.add(MIDLET);
        loader = Common.class.getClassLoader();
        if (beforeLaunch != null) beforeLaunch.run();
        Thread t = new Thread(() -> Headless.main(args.toArray(new String[0])), "emu-headless");
        t.setDaemon(true);
        t.start();
        awaitCanvas();
    }

    /** Hard-stops the running MIDlet and starts it again on the same memory record store, with fresh classes. */
    public static synchronized void restart() {
        stopRun();
        launchFresh();
    }

    private static void launchFresh() {
        URL where = cls(MIDLET).getProtectionDomain().getCodeSource().getLocation();
        loader = new FreshLoader(where, Common.class.getClassLoader());
        if (beforeLaunch != null) beforeLaunch.run();
        final Class<?> midletClass = cls(MIDLET);
        Thread t = new Thread(() -> {
            try {
                Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
                m.setAccessible(true);
                m.invoke(MIDletBridge.getMicroEmulator(), midletClass, null);
            } catch (Exception e) { throw new RuntimeException(e); }
        }, "emu-restart");
        t.setDaemon(true);
        t.start();
        awaitCanvas();
    }

    private static void stopRun() {
        Thread t = gameThread;
        midlet = canvas = null;
        gameThread = null;
        if (t != null && t.isAlive()) {
            // stop it only while it sleeps in a game loop: a stop inside a class initialiser
            // (the JDK's resource loading) would leave that class broken for the whole JVM; a loaded machine may
            // take long to reach such a sleep, and a run left going would paint the next run's screen
            long end = System.currentTimeMillis() + 30000;
            while (t.isAlive() && System.currentTimeMillis() < end) {
                StackTraceElement[] st = t.getStackTrace();
                if (st.length > 1 && st[0].getMethodName().startsWith("sleep") && !st[1].getClassName().startsWith("java.")) {
                    try { Thread.class.getMethod("stop").invoke(t); } catch (Throwable e) { t.interrupt(); }
                    break;
                }
                Thread.yield();
            }
            try { t.join(3000); } catch (InterruptedException e) { }
        }
        synchronized (crashes) { crashes.clear(); crashedThreads.clear(); }
        try { // forget the old run's last frame, so screen() shows only the new run's
            Object ctx = field(Common.class, "emulatorContext").get(MIDletBridge.getMicroEmulator());
            Object dc = ((org.microemu.EmulatorContext) ctx).getDisplayComponent();
            field(dc.getClass(), "displayImage").set(dc, null);
        } catch (Exception e) { }
    }

    private static void awaitCanvas() {
        waitUntil("NET_Lizard.canvas exists", 30000, () -> get(MIDLET + ".canvas") != null);
        canvas = get(MIDLET + ".canvas");
        Object inst = getOr(MIDLET + ".instance");
        midlet = inst != null ? inst : MIDletBridge.getCurrentMIDlet();
        try { gameThread = (Thread) field(canvas.getClass(), "gameThread").get(canvas); } catch (Exception e) { gameThread = null; }
        // showAndStart makes the MIDlet's Display before it starts the thread; a Display.getDisplay here before that
        // would race it (MicroEmulator's is not synchronized) and make a second Display that the canvas is never on
        if (gameThread != null) waitUntil("the canvas is handed to the display", 30000, () -> gameThread.getState() != Thread.State.NEW);
    }

    /** The current run's canvas (NET_Lizard.canvas). */
    public static Object canvas() { return canvas; }

    /** The current run's MIDlet. */
    public static Object midlet() { return midlet; }

    /** A class of the current run by name, e.g. "GameCanvas", "GameData". */
    public static Class<?> cls(String name) {
        try { return Class.forName(name, false, loader); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    /** A static field of the current run: "name" is a GameCanvas field, "Class.name" a field of that class. */
    public static Object get(String name) {
        int dot = name.indexOf('.');
        Class<?> c = cls(dot < 0 ? "GameCanvas" : name.substring(0, dot));
        try { return field(c, name.substring(dot + 1)).get(null); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    public static int getInt(String name) { return ((Number) get(name)).intValue(); }

    public static boolean getBool(String name) { return ((Boolean) get(name)).booleanValue(); }

    public static long getLong(String name) { return ((Number) get(name)).longValue(); }

    private static Object getOr(String name) {
        try { return get(name); } catch (RuntimeException e) { return null; }
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Field f = k.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
        }
        throw new RuntimeException("no field " + name + " in " + c.getName());
    }

    private static void call(String method, int... a) {
        Class<?>[] types = new Class<?>[a.length];
        Object[] vals = new Object[a.length];
        for (int i = 0; i < a.length; i++) { types[i] = int.class; vals[i] = Integer.valueOf(a[i]); }
        try {
            for (Class<?> k = canvas.getClass(); ; k = k.getSuperclass()) {
                try {
                    Method m = k.getDeclaredMethod(method, types);
                    m.setAccessible(true);
                    m.invoke(canvas, vals);
                    return;
                } catch (NoSuchMethodException e) { if (k.getSuperclass() == null) throw e; }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(method + " threw", e.getCause());
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static void keyPressed(int key) { call("keyPressed", key); }
    public static void keyReleased(int key) { call("keyReleased", key); }
    /** Pointer events go to the display as the emulator's window sends them: queued on its event thread with the paints. */
    public static void pointerPressed(int x, int y) { display().pointerPressed(x, y); }
    public static void pointerDragged(int x, int y) { display().pointerDragged(x, y); }
    public static void pointerReleased(int x, int y) { display().pointerReleased(x, y); }

    private static org.microemu.DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key as a player does: held for holdMs, then waits (up to a second) until the game has
     * taken it, as a player waits to see a press answered: a screen reads pendingKey once a frame, so a next press made
     * before that would overwrite this one. Soft keys -6/-7 pass the game's press delay (keyTimers) by themselves.
     */
    public static void press(int key) {
        keyPressed(key);
        sleep(holdMs);
        keyReleased(key);
        awaitTaken(() -> true);
    }

    /** Waits (up to a second) until seen holds and the game has taken any key it was given, then a moment more. */
    private static void awaitTaken(BooleanSupplier seen) {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end && (!seen.getAsBoolean() || getInt("pendingKey") != 0 || keyDelayed())) sleep(10);
        sleep(40);
    }

    private static boolean keyDelayed() {
        int[] timers = (int[]) get("keyTimers");
        return timers != null && (timers[0] > 0 || timers[1] > 0);
    }

    /** Presses key count times, each a full press. */
    public static void press(int key, int count) { for (int i = 0; i < count; i++) press(key); }

    /**
     * A tap: press, hold, release at one point. One that a loaded machine stretched past the game's limit for a tap
     * (410 ms from press to release, as the game saw them) is made again, as a player taps again.
     */
    public static void tap(int x, int y) {
        do {
            pointerPressed(x, y);
            sleep(holdMs);
            release(x, y);
        } while (getLong("releaseTime") - getLong("pressTime") > 410);
    }

    /**
     * Releases the pointer, then waits (up to a second), as press does, until the game has seen the release, used it
     * up in a frame and taken any key it gave, so the next tap cannot change what this one chose.
     */
    private static void release(int x, int y) {
        long sent = System.currentTimeMillis();
        pointerReleased(x, y);
        awaitTaken(() -> getLong("releaseTime") >= sent && !getBool("wasReleased"));
    }

    /** A drag from (x1,y1) to (x2,y2) in steps moves, stepMs apart (small stepMs makes a fling). */
    public static void drag(int x1, int y1, int x2, int y2, int steps, long stepMs) {
        pointerPressed(x1, y1);
        sleep(stepMs);
        for (int i = 1; i <= steps; i++) {
            pointerDragged(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            sleep(stepMs);
        }
        release(x2, y2);
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public static void waitUntil(String what, BooleanSupplier cond) { waitUntil(what, timeout, cond); }

    /** Polls cond every 10 ms until true; fails with the game's state and its thread's stack after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (true) {
            try {
                if (cond.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e; // e.g. a field still null during start-up
            }
            Throwable crash = gameCrash();
            if (crash != null) throw new AssertionError("game thread died while waiting for: " + what + "\n" + state(), crash);
            if (System.currentTimeMillis() > end) {
                AssertionError err = new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what + "\n" + state());
                if (last != null) err.initCause(last);
                throw err;
            }
            sleep(10);
        }
    }

    /** Waits until the static field name equals value (compared as numbers when both are numbers). */
    public static void waitFor(final String name, final Object value) {
        waitUntil(name + " == " + value, () -> {
            Object v = get(name);
            if (v instanceof Number && value instanceof Number) return ((Number) v).longValue() == ((Number) value).longValue();
            return value == null ? v == null : value.equals(v);
        });
    }

    private static Throwable gameCrash() {
        synchronized (crashes) {
            for (int i = 0; i < crashes.size(); i++) {
                if (crashedThreads.get(i) == gameThread) return crashes.get(i);
            }
        }
        return null;
    }

    /** True once the MIDlet has ended (notifyDestroyed): the emulator no longer runs it. */
    public static boolean ended() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** The last frame the emulator drew for the device screen, or null before the first paint. */
    public static BufferedImage screen() {
        try {
            Object ctx = field(Common.class, "emulatorContext").get(MIDletBridge.getMicroEmulator());
            Object img = ((org.microemu.EmulatorContext) ctx).getDisplayComponent().getDisplayImage();
            return img == null ? null : (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** A one-line dump of the game's main state fields and the game thread's stack, for failure messages. */
    public static String state() {
        StringBuilder sb = new StringBuilder("state:");
        String[] names = { "screenState", "mainMenuActive", "pauseMenuActive", "running", "quitRequested",
                "pendingKey", "currentNode", "menuItemIndex", "soundOn", "soundVolume", "levelIndex", "frozen" };
        for (String n : names) {
            try { Object v = get(n); sb.append(' ').append(n).append('=').append(v); } catch (RuntimeException e) { }
        }
        Thread t = gameThread;
        if (t != null) {
            sb.append("\ngame thread ").append(t.isAlive() ? "alive" : "ended").append(':');
            for (StackTraceElement e : t.getStackTrace()) sb.append("\n    at ").append(e);
        }
        synchronized (crashes) {
            for (int i = 0; i < crashes.size(); i++) sb.append("\nuncaught in ").append(crashedThreads.get(i).getName()).append(": ").append(crashes.get(i));
        }
        return sb.toString();
    }

    // ---- the way into the game that every test takes ----

    /** Presses key (again every 0.5 s, up to 8 times: a screen drops a key that comes before its loop runs) until cond. */
    public static void pressUntil(int key, String what, BooleanSupplier cond) {
        for (int i = 0; i < 8 && !cond.getAsBoolean(); i++) {
            press(key);
            for (int t = 0; t < 10 && !cond.getAsBoolean(); t++) sleep(50);
        }
        waitUntil(what, cond);
    }

    /** Answers the "Enable sound?" question (screenState 3) with key and waits for the main menu at its root. */
    public static void answerSound(int key) {
        waitUntil("the sound question", 60000, () -> getInt("screenState") == 3);
        pressUntil(key, "the question answered", () -> getInt("screenState") != 3);
        waitUntil("the main menu", 30000, () -> getBool("mainMenuActive") && getInt("screenState") == 1
                && get("menuTable") != null && getInt("currentNode") == 0 && getInt("visibleRows") > 0);
        sleep(300); // runMenu drops a key pressed before its loop runs
    }

    /** Starts a run and answers the sound question yes. */
    public static void toMainMenu() {
        start();
        answerSound(-6);
    }

    /** Moves the highlight to item id of the shown menu's current node with up/down. */
    public static void moveTo(int id) {
        int[] node = ((int[][]) get("menuTable"))[getInt("currentNode")];
        int row = -1;
        for (int i = 4; i < node.length; i++) if (node[i] == id) row = i - 4;
        org.junit.Assert.assertTrue("item " + id + " in " + java.util.Arrays.toString(node), row >= 0);
        for (int i = 0; i < 20 && getInt("menuItemIndex") != row; i++) press(getInt("menuItemIndex") < row ? -2 : -1);
        org.junit.Assert.assertEquals("the highlight reached item " + id, row, getInt("menuItemIndex"));
    }

    /** Moves to item id and takes it with fire. */
    public static void select(int id) {
        moveTo(id);
        press(-5);
    }

    /** Sets a static field of the run's GameCanvas. */
    public static void set(String name, Object value) {
        try { field(cls("GameCanvas"), name).set(null, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    /** Calls the static method name of the run's class cls that takes args.length arguments. */
    public static Object invoke(String cls, String name, Object... args) {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) try {
                m.setAccessible(true);
                return m.invoke(null, args);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("no " + cls + "." + name);
    }

    /** Starts sampling a static field every 2 ms; values() lists each new value in order (e.g. screenState 16, 3, 0). */
    public static Recorder record(String name) { return new Recorder(name); }

    public static final class Recorder extends Thread {
        private final String name;
        private final List<Object> values = new ArrayList<Object>();
        private volatile boolean on = true;

        Recorder(String name) { super("emu-record-" + name); this.name = name; setDaemon(true); start(); }

        public void run() {
            while (on) {
                Object v;
                try { v = get(name); } catch (RuntimeException e) { v = null; }
                synchronized (values) {
                    if (v != null && (values.isEmpty() || !v.equals(values.get(values.size() - 1)))) values.add(v);
                }
                try { Thread.sleep(2); } catch (InterruptedException e) { return; }
            }
        }

        /** The values seen so far, each change once. */
        public List<Object> values() { synchronized (values) { return new ArrayList<Object>(values); } }

        public void finish() { on = false; }
    }

    /** Loads the game's own (default-package) classes itself, so each restarted run has fresh static state. */
    private static final class FreshLoader extends URLClassLoader {
        FreshLoader(URL url, ClassLoader parent) { super(new URL[] { url }, parent); }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.indexOf('.') < 0) {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try { c = findClass(name); } catch (ClassNotFoundException e) { c = null; }
                    }
                    if (c != null) {
                        if (resolve) resolveClass(c);
                        return c;
                    }
                }
            }
            return super.loadClass(name, resolve);
        }
    }
}
