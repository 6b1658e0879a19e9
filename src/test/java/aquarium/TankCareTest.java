package aquarium;

import static aquarium.Aqua.*;
import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 (hints), 5, 7, 8 and 10 (sound queue): the tank, its keys, care, mini-games, pause. */
public class TankCareTest {

    /**
     * Read anew on every call, so a waiting condition always sees the scene's current fish.
     */
    static Object fish() {
        return get(scene, "fish");
    }

    /**
     * The message holds the value seen when the wait began, not the value at the timeout.
     */
    static void waitVal(final String field, final int value, long ms) {
        waitFor(field + " = " + value + " (now " + val(field) + ")", new Condition() {
            public boolean holds() { return val(field) == value; }
        }, ms);
    }

    static void waitSound(final int track) {
        waitFor("sound " + track + " requested", new Condition() {
            // Passes only while this track is the current request; a later sound that replaces it
            // before a poll makes the wait time out.
            public boolean holds() { return getInt(engine, "currentId") == track; }
        }, 8000);
    }

    /**
     * Callers start on screen 9: FIRE leads to screen 15, its first entry to screen 13, then the
     * item is chosen.
     */
    static void careMenu(int item) {
        press(FIRE);
        waitScreen(15, 3000);
        pick(0);
        waitScreen(13, 3000);
        pick(item);
    }

    @Test
    public void tankCareAndGames() throws Exception {
        launch(false);
        waitScreen(50, 15000);
        pick(0);
        waitScreen(4, 3000);
        pick(0);
        // Job 4: with hints on, a play hint pops up first.
        waitScreen(28, 3000);
        int hint = val("shownHintId");
        // Any of strings 55 to 60 passes; the text check then ties what is shown to the id that
        // was read.
        assertTrue(hint >= 55 && hint <= 60);
        assertEquals("<c000000>" + string(hint), text());
        closeHint();
        waitScreen(9, 5000);

        // Job 5: the clock runs, the fish swims, slime shows as spots; keys open status, heater, menu, pause.
        int minute = val("minute");
        // 1.5 s must cover at least one clock tick at the starting interval.
        sleep(1500);
        assertTrue(val("minute") > minute);
        // From here game time stands still, so no hourly change mixes into the care checks.
        put("tickInterval", 1000000);
        // Taken before the pause and resume below, so the swim check compares with a position read
        // well before it.
        int x = getInt(fish(), "x"), y = getInt(fish(), "y");
        put("slime", 7);
        // Gives the scene time to spread the new slime into spots before they are counted.
        sleep(300);
        int spots = 0;
        int[] slime = (int[]) get(scene, "slimeSpots");
        // The low 4 bits of each spot hold its units, so the sum must equal the slime value: for
        // example, spots of 3 and 4 for slime 7.
        for (int i = 0; i < slime.length; i++) {
            spots += slime[i] & 0xf;
        }
        assertEquals(7, spots);
        press('0');
        waitScreen(14, 3000);
        press(FIRE);
        waitScreen(9, 3000);
        press('2');
        waitScreen(20, 3000);
        press(LEFT);
        assertEquals(1, val("heaterLevel"));
        press(FIRE);
        waitScreen(9, 3000);
        press(SOFT_RIGHT);
        waitScreen(12, 3000);
        press('*');
        waitScreen(9, 3000);
        final int x0 = x, y0 = y;
        waitFor("the fish to swim", new Condition() {
            public boolean holds() { return getInt(fish(), "x") != x0 || getInt(fish(), "y") != y0; }
        }, 10000);
        // A straight move over several fish heights goes in legs of equal time: top to bottom of
        // the tank (72 px, three legs) in 30 steps gives the last leg 10 steps too.
        press(SOFT_RIGHT);
        waitScreen(12, 3000);
        // Set while paused, so the fish cannot move between placing it and queueing the move.
        final Object fish = fish();
        set(fish, "x", Integer.valueOf(60));
        set(fish, "y", Integer.valueOf(23));
        // Empties the queue so the straight move is the only command run.
        call(fish, "clearCommands", new Object[0]);
        // Command 4 to (60, 95) over 30 steps; from y 23 that is the 72 px of the note above.
        call(fish, "enqueue", new Object[] {Integer.valueOf(4), Integer.valueOf(60), Integer.valueOf(95), Integer.valueOf(30)});
        press('*');
        waitFor("the last leg", new Condition() {
            public boolean holds() {
                // A step index above 0 means the last leg has started, so its duration is already
                // set.
                return getInt(fish, "commandType") == 6 && getInt(fish, "targetY") == 95 && getInt(fish, "stepIndex") > 0;
            }
        }, 5000);
        assertEquals(10, getInt(fish, "moveDuration"));
        // A large fish of kind 1 or 2, which setup allows, finds its probe point.
        java.lang.reflect.Constructor make = type("game.CharacterMover").getDeclaredConstructor(new Class[0]);
        make.setAccessible(true);
        call(make.newInstance(new Object[0]), "setup", new Object[] {Integer.valueOf(2), Boolean.TRUE});

        // Job 7: feeding: choose a food; the fish eats it by itself (sound 2) and the tank returns.
        put("fullness", 20);
        careMenu(0);
        waitScreen(17, 3000);
        pick(1);
        closeHint();
        waitScreen(18, 3000);
        waitSound(2);
        // Starting from 20, one meal must add at least 45.
        assertTrue(val("fullness") >= 65);
        // Holds because the clock is frozen, so the hour cannot turn between feeding and this
        // check.
        assertEquals(val("hour"), val("lastFeedHour"));
        waitScreen(9, 10000);

        // Cleaning: the sponge wipes one unit off a slime spot.
        careMenu(2);
        closeHint();
        waitScreen(19, 3000);
        // The clock runs on while cleaning, a minute a tick.
        put("minute", 10);
        // 200 ms ticks for 1 s give about five minutes, and the bounds 10 to 20 leave room for
        // timing.
        put("tickInterval", 200);
        sleep(1000);
        put("tickInterval", 1000000);
        assertTrue("minute " + val("minute"), val("minute") > 10 && val("minute") < 20);
        int spot = 0;
        // Takes the last non-zero spot; bits 4 to 13 hold its x and bits 14 to 23 its y.
        for (int i = 0; i < slime.length; i++) {
            if (slime[i] != 0) {
                spot = slime[i];
            }
        }
        put("cursorX", spot >> 4 & 0x3ff);
        put("cursorY", spot >> 14 & 0x3ff);
        press('5');
        // One sponge press removes one unit, so 7 becomes 6.
        waitVal("slime", 6, 3000);
        waitSound(1);
        // The mini-game menu: resume, then leave to the tank.
        press('*');
        waitScreen(11, 3000);
        pick(0);
        waitScreen(19, 3000);
        press('*');
        waitScreen(11, 3000);
        pick(1);
        waitScreen(9, 3000);

        // Tapping the glass pleases the fish (sound 3) and makes bubbles.
        put("happiness", 10);
        careMenu(3);
        closeHint();
        waitScreen(16, 3000);
        press('5');
        // One tap adds 25, so 10 becomes 35.
        waitVal("happiness", 35, 3000);
        waitSound(3);
        long bubbles = 0;
        long[] b = (long[]) get(scene, "bubbles");
        // The OR of all words is non-zero once any bubble bit is set.
        for (int i = 0; i < b.length; i++) {
            bubbles |= b[i];
        }
        assertTrue(bubbles != 0);
        press(SOFT_RIGHT);
        waitScreen(9, 3000);

        // Job 8: the memory game from the games menu; its timer runs; the right ring wins a level.
        press(FIRE);
        waitScreen(15, 3000);
        pick(1);
        waitScreen(21, 3000);
        pick(0);
        closeHint();
        waitScreen(23, 3000);
        waitFor("the player's turn", new Condition() {
            // Bit 0 of gameFlags is set while it is the player's turn.
            public boolean holds() { return (val("gameFlags") & 1) == 1; }
        }, 10000);
        int time = val("timeLeft");
        sleep(1200);
        assertTrue(val("timeLeft") < time);
        long sequence = ((Long) get(scene, "sequence")).longValue();
        // The low two bits of sequence give the first ring, mapped in order to keys 1, 3, 7 and 9.
        press(new int[] {'1', '3', '7', '9'}[(int) (sequence & 3)]);
        waitVal("gameLevel", 2, 8000);
        press('*');
        waitScreen(11, 3000);
        pick(1);
        waitScreen(9, 3000);
        // The level won in the game stays in simonLevel after leaving it.
        assertEquals(2, val("simonLevel"));

        // Minimised, the game pauses; shown again, it waits on the pause screen for a key.
        minimise(1000);
        waitScreen(12, 3000);
        press(FIRE);
        waitScreen(9, 3000);
    }
}
