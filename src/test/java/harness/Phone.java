package harness;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.MutableImage;

/**
 * Runs the suite's launcher in MicroEmulator without a window, in this JVM, and lets a test
 * press keys, look at the screen and read the program's own state, as a player and a tester would.
 * Each test class runs in a fresh JVM (see pom.xml), since the MIDlets keep static state.
 */
public final class Phone {

    /**
     * Negative codes for the soft and arrow keys; digits, '*' and '#' are pressed by their
     * character codes.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts MainMIDlet with the suite's descriptor and an RMS kept in memory. */
    public static MIDlet start() {
        return start("memory");
    }

    /**
     * Starts MainMIDlet with record stores kept in files under a home folder of this JVM's own;
     * called again, it starts the program anew (fresh classes) on the same records.
     */
    public static MIDlet startKeepingRecords() {
        // Created once per JVM, so every later start reuses the same folder and therefore the same
        // records.
        if (home == null) {
            try {
                home = java.nio.file.Files.createTempDirectory("phone").toString();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            // user.home points at the new folder before the emulator is first started with file
            // records.
            System.setProperty("user.home", home);
        }
        MIDlet before = midlet();
        // Only a launcher that is still running is cleaned; once it has ended there is nothing to
        // clean.
        if (before != null && !ended()) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().clean();
        }
        return start("file");
    }

    private static String home;

    /** The URLs the program handed to the phone (platformRequest), oldest first. */
    public static final java.util.List requests = new java.util.Vector();

    private static boolean listening;

    private static MIDlet start(String rms) {
        final MIDlet before = midlet();
        // Added once per JVM; adding it on every start would record each URL once per listener.
        if (!listening) {
            listening = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    // Only messages with this exact prefix are taken as URLs; all other emulator
                    // messages are ignored.
                    String prefix = "MIDlet requests that the device handle the following URL: ";
                    if (text != null && text.startsWith(prefix)) {
                        requests.add(text.substring(prefix.length()));
                    }
                }
            });
        }
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", "src/main/jad/launcher.jad", "MainMIDlet"});
        waitFor("the launcher to start", new Condition() {
            public boolean holds() {
                // Only a new MainMIDlet counts, so the instance left from before a restart cannot
                // satisfy the wait.
                return midlet() != null && midlet() != before && midlet().getClass().getName().equals("MainMIDlet");
            }
        }, 10000);
        return midlet();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the launcher has ended and the emulator shows its own list again. */
    public static boolean ended() {
        MIDlet m = midlet();
        // No MIDlet at all, or any other MIDlet, both count as ended.
        return m == null || !m.getClass().getName().equals("MainMIDlet");
    }

    /** Waits until the program has ended. */
    public static void waitEnded() {
        waitFor("the program to end", new Condition() {
            public boolean holds() {
                return ended();
            }
        }, 5000);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then lets the program's threads react. */
    public static void press(int key) {
        DisplayAccess d = display(); // taken once: a key that ends the program leaves no display
        d.keyPressed(key);
        // The pauses after the press and after the release give the program's threads time to see
        // each of the two events.
        sleep(120);
        d.keyReleased(key);
        sleep(150);
    }

    /** Holds a key down for the given time. */
    public static void hold(int key, long ms) {
        DisplayAccess d = display();
        d.keyPressed(key);
        sleep(ms);
        d.keyReleased(key);
        sleep(150);
    }

    /** The phone hides the program for a while, then shows it again, as minimising its window does. */
    public static void minimise(long ms) throws Exception {
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        // The same access object is used for both calls, so the same MIDlet is paused and started
        // again.
        access.pauseApp();
        sleep(ms);
        access.startApp();
    }

    /** The pixels (0xRRGGBB) of the phone's screen as last painted by the program. */
    public static int[] screen() {
        Object context = get(get(Common.class, "instance"), "emulatorContext");
        MutableImage img = ((EmulatorContext) context).getDisplayComponent().getDisplayImage();
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is cleared so pixels compare directly with plain 0xRRGGBB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** How many distinct colours the current screen shows. */
    public static int colours() {
        int[] rgb = screen();
        java.util.HashSet seen = new java.util.HashSet();
        for (int i = 0; i < rgb.length; i++) {
            seen.add(Integer.valueOf(rgb[i]));
        }
        return seen.size();
    }

    /** Reads a field, static (target a Class) or of an instance, by name, up the class chain. */
    public static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            // A Class target means a static field, read with no instance.
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object target, String name) {
        // Any Number field reads as an int; a long is cut to its low 32 bits.
        return ((Number) get(target, name)).intValue();
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // The search runs from the class upward, so the first match wins and a field in a subclass
        // hides one of the same name above it.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A class of the suite, as the emulator loaded it. */
    public static Class type(String name) {
        try {
            // Loaded through the launcher's class loader, so the test gets the classes the running
            // program uses.
            return Class.forName(name, true, midletLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static ClassLoader loader;

    private static ClassLoader midletLoader() {
        // Refreshed while MainMIDlet runs; once another MIDlet or none is current, the last
        // launcher's loader is kept. The first call needs a running MIDlet.
        if (loader == null || (midlet() != null && midlet().getClass().getName().equals("MainMIDlet"))) {
            loader = midlet().getClass().getClassLoader();
        }
        return loader;
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails the test with the reason if it does not in time. */
    public static void waitFor(String what, Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                // Runtime exceptions while checking count as not yet, for example a field read
                // before its object exists. An AssertionError is not caught and ends the wait at
                // once.
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early instead of failing.
            Thread.currentThread().interrupt();
        }
    }
}
