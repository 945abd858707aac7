import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in the headless host inside the test JVM, presses keys and reads its state. */
final class Host {

    /**
     * Codes the host hands straight to the game's key handlers. Digit keys are sent as their
     * characters, such as '2', so they never clash with these negative codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** One home a test JVM: the host looks its record stores up there once. */
    private static File home;

    /** The running game's display, kept from its start: the host has none for a game that has ended. */
    private static Display display;

    /** Starts the game anew; records are files under a home of this JVM, wiped when fresh. */
    static Object start(boolean fresh, String... properties) throws Exception {
        // The home is made once per JVM and never moved, because the host looks its record stores
        // up there only once. Every later start, fresh or not, shares it.
        if (home == null) {
            // createTempFile reserves a unique name; deleting that file and making a directory in
            // its place gives a new empty home.
            home = File.createTempFile("racer3d", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        // A fresh start empties .microemulator but keeps the directory itself. A start that is not
        // fresh keeps the records, so settings and best times carry over.
        if (fresh)
            wipe(new File(home, ".microemulator"));
        File jad = new File(home, "test.jad");
        FileWriter w = new FileWriter(jad);
        // The descriptor is written anew at each start, so properties from an earlier start never
        // leak into this one. Extra properties follow, one per line.
        w.write("MIDlet-1: Racer 3D, , GameMidlet\nMIDlet-Name: Racer 3D\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0.0\n"
                + "Sound-support: Y\nVibration: Y\nNetwork-support: N\nLetterbox-view: N\nSound-default: On\n");
        for (int i = 0; i < properties.length; i++)
            w.write(properties[i] + "\n");
        w.close();
        // "--rms file" keeps record stores as files under the home, which the restart tests rely
        // on.
        Headless.main(new String[] { "--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(),
                "--propertiesjad", jad.getAbsolutePath(), "GameMidlet" });
        // A one-slot array lets the anonymous check hand the game back out.
        final Object[] midlet = new Object[1];
        waitFor("the game to start", new Check() {
            public boolean done() {
                return (midlet[0] = game()) != null;
            }
        });
        display = Display.getDisplay((MIDlet) midlet[0]);
        return midlet[0];
    }

    /** Leaves through the main menu's Exit and its confirmation. */
    static void exit(Object midlet) throws Exception {
        // UP from the main menu's first row wraps to Exit; page 8 is its confirmation, where the
        // left soft key accepts.
        waitForPage(midlet, 0);
        press(UP, FIRE);
        waitForPage(midlet, 8);
        press(SOFT_LEFT);
        waitForExit(midlet);
    }

    /**
     * Deletes depth first, since a directory must be empty before delete succeeds. listFiles gives
     * null for a plain file, which ends the recursion.
     */
    private static void wipe(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            wipe(files[i]);
        if (!f.getName().equals(".microemulator"))
            f.delete();
    }

    static void waitForExit(final Object midlet) throws Exception {
        waitFor("the game to end", new Check() {
            public boolean done() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        Thread.sleep(300);
    }

    /** Holds the key until the game thread has run a whole frame with it, then lets it go. */
    static void press(int key) throws Exception {
        // Waiting two frames past the delivered one means a frame that began after the event has
        // finished. For example, if delivered() gives 40, the wait lasts until frame 42 has begun,
        // so frame 41 ran wholly with the key down.
        hold(key);
        waitForFrame(delivered() + 2);
        release(key);
        waitForFrame(delivered() + 2);
    }

    /** Waits until the host has handed the game every key event sent so far; the frame then. */
    private static int delivered() throws Exception {
        // The empty task runs only after the key events queued before it, so the frame read
        // afterwards comes after their delivery.
        onEventThread(new Runnable() {
            public void run() {
            }
        });
        return frames();
    }

    /** Runs the task on the host's event thread and waits until it has run or the game has ended. */
    private static void onEventThread(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // If the game ends, this task may never run. The wait therefore also ends when no game is
        // left, instead of timing out after 20 s.
        display.callSerially(new Runnable() {
            public void run() {
                task.run();
                done.countDown();
            }
        });
        waitFor("the host's events", new Check() {
            public boolean done() {
                return done.getCount() == 0 || game() == null;
            }
        });
    }

    /** The running game, or null once it has ended. */
    private static Object game() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The game is told apart by class name, because its classes come through the host's own
        // class path rather than the test's.
        return midlet != null && "GameMidlet".equals(midlet.getClass().getName()) ? midlet : null;
    }

    /** Frames the game thread has begun; once the game has ended, as many as can be. */
    private static int frames() throws Exception {
        Object midlet = game();
        // Once the game has ended, MAX_VALUE lets every frame wait pass at once. Even delivered()
        // + 2 wraps to a large negative number, which the count still meets.
        return midlet == null ? Integer.MAX_VALUE : (Integer) get(midlet, "frameCount");
    }

    private static void waitForFrame(final int frame) throws Exception {
        waitFor("frame " + frame, new Check() {
            public boolean done() throws Exception {
                return frames() >= frame;
            }
        });
    }

    static void hold(int key) throws Exception {
        send(key, true);
    }

    /** Lets the key go, unless the game has ended meanwhile. */
    static void release(int key) throws Exception {
        send(key, false);
    }

    /**
     * Hands the key to the host on its event thread once the game thread waits there for its
     * frame's paint, and returns when the host has queued the key event. The event then follows that
     * paint, and the game thread sleeps after a paint before its next frame, so the key comes between
     * frames: a scene reads its key field more than once in a frame, so a key that comes in the
     * middle of one can be lost or taken as a second press.
     */
    private static void send(final int key, final boolean down) throws Exception {
        Object midlet = game();
        // Without a game or its thread there is nothing to deliver to, so the key is dropped.
        final Thread game = midlet == null ? null : (Thread) get(midlet, "gameThread");
        if (game == null)
            return;
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // Polls for at most about 1000 × 1 ms. After that, or on an interrupt, the key
                    // is sent anyway rather than stalling the event thread.
                    for (int i = 0; i < 1000 && !waitingForPaint(game); i++)
                        Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                // Either accessor may be null once the game has ended.
                if (access != null && access.getDisplayAccess() != null)
                    if (down)
                        access.getDisplayAccess().keyPressed(key);
                    else
                        access.getDisplayAccess().keyReleased(key);
            }
        });
    }

    private static boolean waitingForPaint(Thread game) {
        StackTraceElement[] trace = game.getStackTrace();
        // Starts at 1 because the frame above, i - 1, is the one the game's frame called. Only the
        // first GameMidlet frame from the top is checked.
        for (int i = 1; i < trace.length; i++)
            if (trace[i].getClassName().equals("GameMidlet"))
                return trace[i].getMethodName().equals("run") && trace[i - 1].getMethodName().equals("serviceRepaints")
                        && game.getState() == Thread.State.WAITING;
        return false;
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++)
            press(keys[i]);
    }

    /**
     * Walks up the superclasses because getDeclaredField sees only a class's own fields. A
     * subclass field shadows one of the same name above it. Primitive values come back boxed.
     */
    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ex) {
            }
        throw new NoSuchFieldException(name);
    }

    /**
     * The value must be the boxed type the field takes, such as 0.1F for a float. Otherwise
     * Field.set throws.
     */
    static void set(Object o, String name, Object value) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException ex) {
            }
        throw new NoSuchFieldException(name);
    }

    /**
     * Methods are matched by name and argument count only, and the first match found is invoked.
     * Two overloads with the same count cannot be told apart here.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    static int state(Object race) throws Exception {
        // Read through Number, so any integral field type works.
        return ((Number) get(race, "gameState")).intValue();
    }

    /** Waits for the race to load, skips the intro and counts down. */
    static Object race(final Object midlet) throws Exception {
        waitForScreen(midlet, "RaceScene");
        final Object race = screen(midlet);
        waitFor("the race to load", new Check() {
            public boolean done() throws Exception {
                return state(race) != 0;
            }
        });
        // FIRE skips the intro once the race has loaded; pressing earlier could be lost.
        press(FIRE);
        waitFor("the start", new Check() {
            public boolean done() throws Exception {
                return state(race) >= 3;
            }
        });
        return race;
    }

    /**
     * Drives the player's car as a player would, holding up and steering toward the lap line a
     * little ahead, until the race leaves the driving states or the check is met.
     */
    static void drive(Object race, Check until) throws Exception {
        // UP stays held for the whole drive, and steering keys are sent only when the wanted one
        // changes. This avoids repeated presses.
        hold(UP);
        int held = 0;
        try {
            // The check is tried about every 30 ms, and only while the race is in state 3.
            while (state(race) == 3 && !until.done()) {
                Object car = get(race, "playerCar");
                float x = (Float) get(car, "x"), z = (Float) get(car, "z"), heading = (Float) get(car, "heading");
                Object line = ((Object[]) get(car, "splines"))[7];
                float[] xs = (float[]) get(line, "xs"), zs = (float[]) get(line, "zs");
                // The target is two sectors ahead and wraps at the end of the line. For example,
                // with 10 points and sector 9, the target is point 11 % 10 = 1.
                int next = ((Integer) get(car, "sector") + 2) % xs.length;
                // atan2(dx, dz) gives the bearing measured from +z toward +x, in degrees. Heading
                // is subtracted, and the result is folded into -180 to 180 below.
                double turn = Math.toDegrees(Math.atan2(xs[next] - x, zs[next] - z)) - heading;
                while (turn > 180)
                    turn -= 360;
                while (turn < -180)
                    turn += 360;
                // A 6 degree dead band on each side keeps the car from weaving between LEFT and
                // RIGHT.
                int key = turn > 6 ? LEFT : turn < -6 ? RIGHT : 0;
                if (key != held) {
                    if (held != 0)
                        release(held);
                    if (key != 0)
                        hold(key);
                    held = key;
                }
                Thread.sleep(30);
            }
        } finally {
            if (held != 0)
                release(held);
            release(UP);
        }
    }

    /** Presses the left soft key on each panel after the race until the game leaves the race. */
    static void leaveRace(final Object midlet, final Object race) throws Exception {
        waitFor("the results", new Check() {
            public boolean done() throws Exception {
                return state(race) >= 7;
            }
        });
        // Presses only while a panel has settled (phase 1), at most 20 times about 100 ms apart.
        // If the race is still showing after that, it returns without failing.
        for (int i = 0; i < 20 && "RaceScene".equals(screenName(midlet)); i++) {
            if (((Number) get(race, "transitionPhase")).intValue() == 1)
                press(SOFT_LEFT);
            Thread.sleep(100);
        }
    }

    /** The current scene of the game's canvas. */
    static Object screen(Object midlet) throws Exception {
        return get(get(midlet, "canvas"), "currentScreen");
    }

    static String screenName(Object midlet) throws Exception {
        Object s = screen(midlet);
        return s == null ? null : s.getClass().getName();
    }

    /** A string of the game's loaded language. */
    static String text(Object midlet, int id) throws Exception {
        // The class is loaded through the game's loader, so its static state is the game's loaded
        // language and not a separate copy.
        Class c = midlet.getClass().getClassLoader().loadClass("GameResources");
        return (String) c.getMethod("getString", int.class).invoke(null, id);
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 20 s, checking every 20 ms. A check that is already met returns at once,
        // and exceptions from a check pass straight through.
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final Object midlet, final String name) throws Exception {
        waitFor(name, new Check() {
            public boolean done() throws Exception {
                return name.equals(screenName(midlet));
            }
        });
        Thread.sleep(200);
    }

    /** Starts the game in English and waits for the main menu. */
    static Object startInEnglish(boolean fresh) throws Exception {
        Object midlet = start(fresh, "UNITYFORCELANGUAGE: EN");
        waitForPage(midlet, 0);
        return midlet;
    }

    /** Starts the game in English again, with a line put first in its settings for this start. */
    static Object startInEnglishWith(String setting) throws Exception {
        Path properties = Paths.get("target/classes/properties.txt");
        byte[] settings = Files.readAllBytes(properties);
        // The game reads properties.txt from target/classes, the host's class path. The original
        // bytes are written back in the finally block, so only this start sees the extra line,
        // even if it fails.
        Files.write(properties, (setting + "\n" + new String(settings)).getBytes());
        try {
            return startInEnglish(false);
        } finally {
            Files.write(properties, settings);
        }
    }

    /** The rows of the current menu page. */
    static Object[] items(Object midlet) throws Exception {
        return (Object[]) get(screen(midlet), "items");
    }

    /** Presses the keys, then waits for the menu page. */
    static void go(Object midlet, int page, int... keys) throws Exception {
        press(keys);
        waitForPage(midlet, page);
    }

    /** From the main menu to a quick race: type row, direction row, race row, then the rival row. */
    static Object quickRace(Object midlet, int type, int direction, int race, int rival) throws Exception {
        go(midlet, 1, FIRE);
        go(midlet, 3, FIRE);
        for (int i = 0; i < type; i++)
            press(DOWN);
        go(midlet, 23, FIRE);
        for (int i = 0; i < direction; i++)
            press(DOWN);
        go(midlet, 14, FIRE);
        go(midlet, 15, FIRE);
        for (int i = 0; i < race; i++)
            press(DOWN);
        press(FIRE);
        // A negative rival skips the rival page, for races that have none.
        if (rival >= 0) {
            waitForPage(midlet, 16);
            for (int i = 0; i < rival; i++)
                press(RIGHT);
            press(FIRE);
        }
        return race(midlet);
    }

    /** Waits until a MenuScreen2 shows the page with this state number. */
    static void waitForPage(final Object midlet, final int state) throws Exception {
        waitFor("menu page " + state, new Check() {
            public boolean done() throws Exception {
                Object s = screen(midlet);
                // A page counts only once its transition has settled at phase 1, so keys pressed
                // afterward are not swallowed by the transition.
                return s != null && s.getClass().getName().equals("MenuScreen2")
                        && ((Number) get(s, "state")).intValue() == state && ((Number) get(s, "transitionPhase")).intValue() == 1;
            }
        });
        Thread.sleep(100);
    }
}
