import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game the way the README does, in MicroEmulator's Headless host on the 240x320
 * device, and reaches its state by reflection through the MIDlet's own class loader.
 */
public class GameDriver {
    /**
     * Negative key codes, as the canvas's keyPressed and keyReleased receive them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final ClassLoader loader;
    public final Object canvas;

    public GameDriver(String... extraArgs) throws Exception {
        // The caller's arguments go first; the device file and then the MIDlet class name always
        // come last.
        String[] args = new String[extraArgs.length + 3];
        System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
        args[extraArgs.length] = "--device";
        args[extraArgs.length + 1] = "org/microemu/device/large/device.xml";
        args[extraArgs.length + 2] = "CMIDlet";
        Headless.main(args);
        // Classes are loaded through this loader so that get and set reach the same classes the
        // running MIDlet uses.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object screen = null;
        // Polls every 20 ms for up to 10 s; if the MIDlet never sets its screen, canvas stays
        // null.
        for (long end = System.currentTimeMillis() + 10000; screen == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            screen = get("CMIDlet", "screen");
        }
        canvas = screen;
    }

    /** Ends the game's loop, as its own screen -2 does. */
    public void stop() throws Exception {
        set("GameCanvas", "screenId", -2);
        // Gives the loop time to see screen -2 and end before the next test starts a game.
        Thread.sleep(200);
    }

    // ---------------------------------------------------------------- state

    public Object get(String className, String field) throws Exception {
        // Only static fields: the receiver passed is null.
        return field(loader.loadClass(className), field).get(null);
    }

    public void set(String className, String field, Object value) throws Exception {
        field(loader.loadClass(className), field).set(null, value);
    }

    public int getInt(String className, String field) throws Exception {
        // The cast to Number accepts byte, short, int and long fields alike.
        return ((Number) get(className, field)).intValue();
    }

    public Object hero() throws Exception {
        return get("World", "hero");
    }

    public int heroInt(String field) throws Exception {
        return intOf(hero(), field);
    }

    /** The active actor of the class nearest to the hero, or null. */
    public Object find(int classId) throws Exception {
        Object[] actors = (Object[]) get("World", "actors");
        int[] next = (int[]) get("World", "nextActive");
        Object best = null;
        // The active actors form a list of indexes: it starts at activeHead, next[i] leads on, and
        // a negative index ends it.
        for (int i = getInt("World", "activeHead"); i >= 0; i = next[i]) {
            // The distance has to be strictly smaller, so on a tie the actor met first stays.
            if (intOf(actors[i], "classId") == classId && (best == null
                    || Math.abs(intOf(actors[i], "x") - heroInt("x")) < Math.abs(intOf(best, "x") - heroInt("x")))) {
                best = actors[i];
            }
        }
        return best;
    }

    /** An active actor of the class in the action, or null. */
    public Object find(int classId, int action) throws Exception {
        Object[] actors = (Object[]) get("World", "actors");
        int[] next = (int[]) get("World", "nextActive");
        for (int i = getInt("World", "activeHead"); i >= 0; i = next[i]) {
            if (intOf(actors[i], "classId") == classId && intOf(actors[i], "actionId") == action) {
                return actors[i];
            }
        }
        return null;
    }

    public static Object of(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public static int intOf(Object target, String field) throws Exception {
        return ((Number) of(target, field)).intValue();
    }

    public static void put(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    public Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, which is invoked with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, searched from the class
                // upwards; parameter types are not compared.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Boxed arguments such as an Integer key are unboxed by reflection to match
                    // int parameters.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object callStatic(String className, String name, Object... args) throws Exception {
        return call(loader.loadClass(className), name, args);
    }

    static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Lets private fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** What the phone's screen shows now. */
    public BufferedImage display() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Saves the screen as a PNG when the system property "shots" names a folder. */
    public void shot(String name) throws Exception {
        String folder = System.getProperty("shots");
        if (folder != null) {
            // Creates the folder and any missing parents on the first shot.
            new File(folder).mkdirs();
            ImageIO.write(display(), "png", new File(folder, name + ".png"));
        }
    }

    public int screen() throws Exception {
        return getInt("GameCanvas", "screenId");
    }

    // ---------------------------------------------------------------- time and keys

    /** Waits for the game to paint n more frames (its loop paints one every 80 ms). */
    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // frameStart changes once per painted frame, so waiting for a new value waits exactly
            // one frame.
            Object start = get("GameCanvas", "frameStart");
            for (long end = System.currentTimeMillis() + 10000; start.equals(get("GameCanvas", "frameStart")); Thread.sleep(2)) {
                if (System.currentTimeMillis() > end) {
                    // Fails after 10 s without a new frame instead of hanging the test.
                    throw new AssertionError("the game stopped painting");
                }
            }
            Thread.sleep(20);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to the given number of frames for the check to hold; false if it never did. */
    public boolean until(int maxFrames, Check check) throws Exception {
        // The check runs before each frame, and once more after the last, so maxFrames 0 still
        // checks once.
        for (int i = 0; i < maxFrames; i++) {
            if (check.ok()) {
                return true;
            }
            frames(1);
        }
        return check.ok();
    }

    public void down(int key) throws Exception {
        call(canvas, "keyPressed", key);
    }

    public void up(int key) throws Exception {
        call(canvas, "keyReleased", key);
    }

    /** Presses and releases the key, then lets two frames pass. */
    public void tap(int key) throws Exception {
        down(key);
        // A tap takes three frames in all: one held, two after the release.
        frames(1);
        up(key);
        frames(2);
    }

    /** Holds the key for n frames. */
    public void hold(int key, int n) throws Exception {
        down(key);
        frames(n);
        up(key);
    }

    /** Main menu, new game, the story skipped: waits for play (screen 6) in level 1. */
    public void newGame() throws Exception {
        toMenu();
        tap(FIRE);
        // The first fire on the main menu opens the story, screen 1.
        until(5, () -> screen() == 1);
        tap(FIRE);
        if (!until(40, () -> screen() == 6)) {
            throw new AssertionError("level 1 did not start");
        }
    }

    /**
     * Main menu, new game or (for a later level) Continue with that level unlocked; while the
     * level loads, its hero record is moved to (x, y), so that play starts there. Waits for play.
     */
    public void startLevel(int level, int x, int y) throws Exception {
        toMenu();
        if (level > 0) {
            // after the logo, which reads the saved progress again on each of its first frames
            set("GameCanvas", "unlockedLevels", level + 1);
            callStatic("GameCanvas", "saveProgress");
            // One press moves the main menu cursor to Continue, which is selectable once progress
            // is saved.
            tap(DOWN);
            tap(FIRE);
            // Each press moves the Continue list down by one level from the first.
            for (int i = 0; i < level; i++) {
                tap(DOWN);
            }
        }
        tap(FIRE);
        if (level == 0) {
            until(5, () -> screen() == 1);
            tap(FIRE);
        }
        // The hero record is rewritten only once loading has reached 40 percent and before play
        // begins.
        if (!until(40, () -> screen() == 5 && getInt("GameCanvas", "loadPercent") >= 40)) {
            throw new AssertionError("the level did not load");
        }
        short[] slots = (short[]) get("World", "records");
        // Slots 8 and 9 hold the hero's x and y in whole units; the short cast needs both to lie
        // within -32768..32767.
        slots[8] = (short) x;
        slots[9] = (short) y;
        if (!until(40, () -> screen() == 6)) {
            throw new AssertionError("the level did not start");
        }
        // Two more frames so that the hero is placed before the test reads him.
        frames(2);
    }

    /** Starts the game and plays level (0-4) from x, the hero dropped onto the ground below y 300. */
    public static GameDriver play(int level, int x) throws Exception {
        return play(level, x, 300);
    }

    /** Starts the game and plays level (0-4) from x, the hero dropped onto the ground below y. */
    public static GameDriver play(int level, int x, int y) throws Exception {
        GameDriver game = new GameDriver();
        game.startLevel(level, x, y);
        return game;
    }

    /** The record flags of the actor record. */
    public int recordFlags(int index) throws Exception {
        // recordStart gives the offset of each record in records; its flags sit 2 slots in.
        return ((short[]) get("World", "records"))[((short[]) get("World", "recordStart"))[index] + 2];
    }

    /** Presses fire while the nearest actor of the class has health left, then waits for it to go. */
    public boolean fireUntilGone(int classId, int presses) throws Exception {
        // The nearest actor is found afresh on each press; the loop stops once none is left, its
        // health is gone, or the presses run out.
        for (int i = 0; i < presses && find(classId) != null && intOf(find(classId), "health") > 0; i++) {
            tap(FIRE);
        }
        return until(60, () -> find(classId) == null);
    }

    /** From the start: past the logo, answers the sound question, waits for the main menu. */
    public void toMenu() throws Exception {
        // The sound question can be answered on screen 0 only after frame 21.
        if (!until(100, () -> screen() == 0 && getInt("GameCanvas", "frame") > 21)) {
            throw new AssertionError("no sound question");
        }
        // The right soft key answers no, so music stays off.
        tap(RIGHT_SOFT);
        if (!until(50, () -> screen() == 3)) {
            throw new AssertionError("no main menu");
        }
    }
}
