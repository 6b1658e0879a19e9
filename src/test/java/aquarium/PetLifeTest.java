package aquarium;

import static aquarium.Aqua.*;
import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6 and the rules under the jobs: a new game's temperatures, the hourly stat changes, events,
 * the midnight score, the save layout, the screen stack, win and loss with a new game after; the
 * cheat screen (job 10).
 */
public class PetLifeTest {

    static byte[] save() {
        return (byte[]) get(scene, "saveData");
    }

    /** Pauses the tank, sets fields while time stands still, then resumes. */
    static void pauseAndSet(String[] fields, int[] values) {
        // '*' pauses (screen 12) and a second '*' resumes.
        press('*');
        waitScreen(12, 3000);
        for (int i = 0; i < fields.length; i++) {
            put(fields[i], values[i]);
        }
        press('*');
        waitFor("the game to resume", new Condition() {
            public boolean holds() { return scr() != 12; }
        }, 3000);
    }

    static void waitHour(final int hour) {
        waitFor("hour " + hour, new Condition() {
            public boolean holds() { return val("hour") == hour && val("minute") == 0; }
        }, 4000);
        // Lets the hour's changes and their save finish after the clock turns.
        sleep(100);
    }

    @Test
    public void petLivesByTheHourAndTheGameEnds() {
        launch(false);
        waitScreen(50, 15000);
        pick(0);
        waitScreen(4, 3000);
        // A new game has its hourly temperatures made before they are saved: base level per three
        // hours (0 1 2 3 4 3 2 1) plus -1..1, kept in bytes 56-79.
        byte[] temps = (byte[]) get(scene, "hourlyTemperatures");
        for (int i = 0; i < 24; i++) {
            // The index i / 3 gives one base level per three hours.
            int base = new int[] {0, 1, 2, 3, 4, 3, 2, 1}[i / 3];
            // Base plus -1..1, clamped to 0..4.
            assertTrue(temps[i] >= Math.max(0, base - 1) && temps[i] <= Math.min(4, base + 1));
            assertEquals(temps[i], save()[56 + i]);
        }
        // Save byte 0 is the hints flag; clearing it keeps hint pop-ups away during play.
        save()[0] = 0;
        pick(0);
        waitScreen(9, 8000);
        assertEquals(8, val("hour"));
        assertEquals(temps[8], val("temperature"));
        assertTrue(val("temperature") > 0);

        // Good conditions for an hour: 2 points each, and the changes in their order.
        temps[8] = 2;
        temps[9] = 0;
        pauseAndSet(new String[] {"happiness", "fullness", "vitality", "slime", "minute", "dailyScore", "days"},
                    new int[] {80, 80, 80, 50, 59, 300, 300});
        waitHour(9);
        assertEquals(81, val("happiness"));
        assertEquals(78, val("fullness"));
        // 80 - 4 + 5 - 5 = 76.
        assertEquals(80 - 4 + 5 - 5, val("vitality"));
        // Four stats at 2 points each: 300 + 8 = 308.
        assertEquals(308, val("dailyScore"));
        // The save buffer holds the pet at fixed places (big-endian pairs).
        byte[] s = save();
        assertEquals(9, s[6]);
        assertEquals(2, s[7]);
        assertEquals(50, s[8]);
        // Pairs are high byte first: 308 = 1 << 8 | 52.
        assertEquals(308, (s[9] & 0xff) << 8 | s[10] & 0xff);
        assertEquals(50, s[13]);
        assertEquals(78, s[15]);
        assertEquals(81, s[16]);
        assertEquals(76, s[17]);
        assertEquals(300, (s[18] & 0xff) << 8 | s[19] & 0xff);

        // Bad conditions: no points, the bad-hour counters count, cold water eats slime.
        pauseAndSet(new String[] {"happiness", "fullness", "vitality", "slime", "minute", "dailyScore"},
                    new int[] {20, 20, 20, 80, 59, 0});
        waitHour(10);
        // From 20: happiness 8, fullness 12, vitality 0, and slime drops 80 to 79.
        assertEquals(8, val("happiness"));
        assertEquals(12, val("fullness"));
        assertEquals(0, val("vitality"));
        assertEquals(79, val("slime"));
        assertEquals(0, val("dailyScore"));
        assertEquals(1, val("unhappyHours"));
        assertEquals(1, val("hungryHours"));
        assertEquals(1, val("badTemperatureHours"));
        s = save();
        assertEquals(1, (s[20] & 0xff) << 8 | s[21] & 0xff);
        assertEquals(1, (s[22] & 0xff) << 8 | s[23] & 0xff);
        assertEquals(1, (s[24] & 0xff) << 8 | s[25] & 0xff);

        // A hungry fish shows the hungry event at minute 20.
        pauseAndSet(new String[] {"minute"}, new int[] {19});
        waitFor("the hungry icon", new Condition() {
            public boolean holds() { return val("currentEvent") == 3; }
        }, 4000);

        // Midnight scores the day: 61-192 points move the escape up by 6, more or less move it down.
        pauseAndSet(new String[] {"hour", "minute", "dailyScore", "escapeProgress", "days", "happiness", "fullness", "vitality"},
                    new int[] {23, 59, 100, 50, 0, 80, 80, 80});
        waitHour(0);
        // 100 lies within 61..192: 50 + 6 = 56, and the day count rises.
        assertEquals(56, val("escapeProgress"));
        assertEquals(1, val("days"));
        pauseAndSet(new String[] {"hour", "minute", "dailyScore"}, new int[] {23, 59, 193});
        // 193 is above 192: 56 - 6 = 50.
        waitHour(0);
        assertEquals(50, val("escapeProgress"));
        assertEquals(2, val("days"));

        // The screen stack unwinds: after many trips to the status screen, Back and resume still
        // return to the screen before.
        for (int i = 0; i < 8; i++) {
            press('0');
            waitScreen(14, 3000);
            press(FIRE);
            waitScreen(9, 3000);
        }
        press('*');
        waitScreen(12, 3000);
        press('*');
        waitScreen(9, 3000);
        press(FIRE);
        waitScreen(15, 3000);
        pick(0);
        waitScreen(13, 3000);
        press(SOFT_RIGHT);
        waitScreen(15, 3000);
        press(SOFT_RIGHT);
        waitScreen(9, 3000);

        // Job 10: after the cheat code, * opens the cheat screen; an entry applies and goes back.
        set(engine, "cheatOn", Boolean.TRUE);
        press('*');
        waitScreen(30, 3000);
        // Two RIGHTs select the entry that adds 10 happiness.
        press(RIGHT);
        press(RIGHT);
        int happiness = val("happiness");
        press(FIRE);
        waitScreen(9, 3000);
        assertEquals(happiness + 10, val("happiness"));
        set(engine, "cheatOn", Boolean.FALSE);

        // Win: the escape reaches 100; the result tells the days, then a new pet starts at the title.
        pauseAndSet(new String[] {"escapeProgress", "days"}, new int[] {100, 12});
        waitScreen(32, 3000);
        waitScreen(33, 15000);
        // The result holds text 78 and the day count between texts 75 and 76: "... 12 ...".
        assertTrue(text().indexOf(string(78)) > 0 && text().indexOf(string(75).trim() + " 12 " + string(76)) > 0);
        press(FIRE);
        waitScreen(4, 5000);
        assertEquals(50, val("escapeProgress"));
        assertEquals(0, val("days"));
        // A new pet starts at escape 50, day 0 and fullness 75.
        assertEquals(75, val("fullness"));

        // Loss: the escape falls to 0; the result names the main cause.
        pick(0);
        waitScreen(9, 8000);
        // hungryHours is the largest of the three counters, which the result is expected to
        // reflect.
        pauseAndSet(new String[] {"escapeProgress", "unhappyHours", "hungryHours", "badTemperatureHours"}, new int[] {0, 2, 7, 3});
        waitScreen(32, 3000);
        press(FIRE);
        waitScreen(33, 3000);
        assertTrue(text().indexOf(string(72)) > 0 && text().indexOf(string(81)) > 0 && text().indexOf(string(84)) > 0);
        press(FIRE);
        waitScreen(4, 5000);
        assertEquals(50, val("escapeProgress"));
        assertEquals(0, val("hungryHours"));
    }
}
