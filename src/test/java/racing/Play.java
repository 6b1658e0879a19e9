package racing;

import static harness.Phone.*;

import java.util.Vector;

/** Steps through the racing game's screens as a player, with the game's own state at hand. */
final class Play {

    private Play() {
    }

    static Class canvas() {
        return type("app.menu.GameCanvas");
    }

    static Class state() {
        return type("app.menu.GameState");
    }

    static Object menu() {
        return get(current(), "currentScreen");
    }

    static int style() {
        Object m = menu();
        // Returns -99 when there is no current screen.
        return m == null ? -99 : getInt(m, "style");
    }

    static int stat(int i) {
        return ((int[]) get(state(), "stats"))[i];
    }

    static int flags() {
        return getInt(type("app.menu.GMIDlet"), "soundFlags");
    }

    /** The texts of the current screen's rows. */
    static String rows() {
        StringBuffer b = new StringBuffer();
        Vector items = (Vector) get(menu(), "items");
        for (int i = 0; i < items.size(); i++) {
            Object c = get(items.elementAt(i), "content");
            if (c instanceof Object[]) {
                Object[] a = (Object[]) c;
                for (int j = 0; j < a.length; j++) {
                    b.append(j > 0 ? " " : "").append(a[j]);
                }
            } else {
                b.append(c);
            }
            b.append('|');
        }
        return b.toString();
    }

    static void waitStyle(final int s) {
        waitFor("screen " + s + " (now " + safeStyle() + ")", new Condition() {
            public boolean holds() {
                // gameState must also be 2, so a style read during another game state does not
                // count.
                return style() == s && getInt(canvas(), "gameState") == 2;
            }
        }, 20000);
    }

    private static int safeStyle() {
        try {
            return style();
        } catch (RuntimeException e) {
            // -100 means the style could not be read at all, distinct from -99 for no screen.
            return -100;
        }
    }

    /** Presses a menu key once the game has taken the previous one, and waits until it is taken. */
    static void key(int k) {
        // The key is pressed only once pendingKey is 0, and the method returns only after the game
        // has taken it, so keys sent one after another arrive one at a time.
        waitFor("the game to take a key", new Condition() {
            public boolean holds() {
                return getInt(current(), "pendingKey") == 0;
            }
        }, 8000);
        press(k);
        waitFor("the game to take key", new Condition() {
            public boolean holds() {
                return getInt(current(), "pendingKey") == 0;
            }
        }, 8000);
    }

    static void key(int k, int expectStyle) {
        key(k);
        waitStyle(expectStyle);
    }

    static void cheat(String code) {
        // Each key of the code goes through key(), so none is sent while another is still pending.
        key('#');
        for (int i = 0; i < code.length(); i++) {
            key(code.charAt(i));
        }
    }

    /** From the launcher's menu (choosing its language first if asked) into the racing game. */
    static void launch() {
        waitFor("the launcher menu", new Condition() {
            public boolean holds() {
                // FIRE is pressed on every poll that sees state 2, so a language prompt is passed
                // before state 3 is reached.
                int s = getInt(current(), "state");
                if (s == 2) {
                    press(FIRE);
                }
                return s == 3;
            }
        }, 10000);
        press(FIRE);
        waitFor("the racing game", new Condition() {
            public boolean holds() {
                return current().getClass().getName().equals("app.menu.GameCanvas");
            }
        }, 5000);
    }

    /** The game's record store (the one whose name starts with "a_"). */
    static javax.microedition.rms.RecordStore store() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // Returns the first matching store, opened without creating it.
            if (names[i].startsWith("a_")) {
                return javax.microedition.rms.RecordStore.openRecordStore(names[i], false);
            }
        }
        throw new AssertionError("no record store of the game");
    }

    /** Waits until a race is running. */
    static void waitRace() {
        waitFor("a running race", new Condition() {
            public boolean holds() {
                return getInt(canvas(), "gameState") == 1 && getInt(canvas(), "screenState") == 5;
            }
        }, 10000);
    }

    /** A cheat typed during the race, where keys go straight to the game. */
    static void raceCheat(String code) {
        press('#');
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
    }

    /** After the loading, answers the sound prompt with yes and waits for the main menu. */
    static void toMainMenu() {
        waitStyle(7);
        key(SOFT_LEFT, 8);
    }
}
