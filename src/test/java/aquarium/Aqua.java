package aquarium;

import static harness.Phone.*;

import java.lang.reflect.Method;
import java.util.Vector;

/** Starts the aquarium game from the launcher's second entry and reads its state. */
final class Aqua {
    /**
     * Both are set afresh by each launch.
     */
    static Class engine;
    static Class scene;
    /**
     * A Vector, because the watcher thread adds to it while the test reads it.
     */
    static final Vector screens = new Vector();

    private Aqua() {
    }

    /** Launcher: language (first run only), menu, RIGHT, FIRE; then waits for the game canvas. */
    static void launch(boolean keepRecords) {
        if (keepRecords) {
            startKeepingRecords();
        } else {
            start();
        }
        // With no saved language the launcher asks for one (state 2); otherwise it opens the menu
        // (state 3).
        waitFor("the launcher's language choice or menu", new Condition() {
            public boolean holds() {
                int s = getInt(current(), "state");
                return s == 2 || s == 3;
            }
        }, 8000);
        if (getInt(current(), "state") == 2) {
            press(FIRE);
        }
        waitFor("the launcher's menu", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 3; }
        }, 3000);
        // RIGHT from the first entry selects the second one, the aquarium.
        press(RIGHT);
        press(FIRE);
        waitFor("the aquarium game", new Condition() {
            public boolean holds() { return current().getClass().getName().equals("game.AquariumScene"); }
        }, 5000);
        engine = type("game.GameCanvas");
        scene = type("game.AquariumScene");
        screens.clear();
        // The watcher stops once a later launch replaces engine with another class.
        final Class mine = engine;
        Thread t = new Thread() {
            public void run() {
                // No screen can equal -100, so the first valid value is always recorded; negative
                // values are skipped.
                int last = -100;
                while (engine == mine) {
                    try {
                        int s = getInt(engine, "screen");
                        if (s != last && s >= 0) {
                            screens.add(Integer.valueOf(s));
                            last = s;
                        }
                    } catch (RuntimeException e) {
                        // When the field can no longer be read, the watcher ends quietly.
                        return;
                    }
                    // Polling every 5 ms; a screen shown for less time than that may be missed.
                    harness.Phone.sleep(5);
                }
            }
        };
        // As a daemon, the watcher never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static int scr() {
        return getInt(engine, "screen");
    }

    static void waitScreen(final int n, long ms) {
        waitFor("screen " + n + " after " + screens, new Condition() {
            public boolean holds() { return scr() == n; }
        }, ms);
        // The screen is set before its setup (updateTransition) runs: wait for its first frame.
        final int frame = getInt(engine, "frameCount");
        waitFor("a frame of screen " + n, new Condition() {
            public boolean holds() { return getInt(engine, "frameCount") != frame; }
        }, 3000);
    }

    /** Picks a menu item with its number key, then selects it with FIRE. */
    static void pick(final int item) {
        Condition ready = new Condition() {
            public boolean holds() {
                // The menu must be active and finished with its transition, or a key may be lost.
                return ((Boolean) get(scene, "menuActive")).booleanValue() && getInt(scene, "menuTransition") == 0;
            }
        };
        waitFor("an active menu", ready, 3000);
        // Item 0 is key '1', so this covers items 0 to 8.
        press('1' + item);
        waitFor("item " + item, new Condition() {
            public boolean holds() { return getInt(engine, "menuSelection") == item; }
        }, 3000);
        // Changing the selection can start a transition; FIRE waits until the menu has settled
        // again.
        waitFor("the menu to settle", ready, 3000);
        press(FIRE);
    }

    /** Closes a hint pop-up (screen 28) with FIRE once it is up. */
    static void closeHint() {
        waitScreen(28, 3000);
        waitFor("the hint", new Condition() {
            public boolean holds() { return ((Boolean) get(scene, "menuActive")).booleanValue(); }
        }, 3000);
        press(FIRE);
    }

    static int val(String field) {
        return getInt(scene, field);
    }

    static void put(String field, int value) {
        set(scene, field, Integer.valueOf(value));
    }

    static String string(int id) {
        return ((String[]) get(engine, "strings"))[id];
    }

    /** The text the engine last laid out for a text box. */
    static String text() {
        return (String) get(get(engine, "instance"), "text");
    }

    /** Calls a method by name on an object or a class (statics), as the game would. */
    static Object call(Object target, String name, Object[] args) {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // The first method with this name and argument count wins, searching the class
                // before its superclasses, so overloads of equal count cannot be told apart.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    try {
                        ms[i].setAccessible(true);
                        // Statics are invoked with a null target.
                        return ms[i].invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    static Object game() {
        return get(engine, "instance");
    }
}
