package racing;

import static harness.Phone.*;
import static org.junit.Assert.*;
import static racing.Play.*;

import org.junit.Test;

/**
 * Job 3 outside the campaign: single race (track map, locks, animated car screen) and quick race;
 * then the portal link of job 2.
 */
public class RacingSingleRaceTest {

    /**
     * Any 0xFFDB00 pixel on screen counts as the map being drawn.
     */
    private static boolean mapShown() {
        int[] px = screen();
        for (int i = 0; i < px.length; i++) {
            if (px[i] == 0xFFDB00) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void singleRaceAndQuickRace() {
        start();
        launch();
        waitStyle(10);
        key(FIRE, 7);
        toMainMenu();
        // The scores are cloned so the later comparison uses the values from before the race.
        int[] scores = (int[]) ((int[]) get(current(), "topScores")).clone();

        // track select: the map of each track, go only on unlocked tracks
        key(FIRE, 0);
        key(DOWN);
        key(FIRE, 20);
        waitFor("the track map", new Condition() {
            public boolean holds() {
                return mapShown();
            }
        }, 3000);
        // A left command means go is offered, and it is absent on locked tracks.
        assertNotNull(get(menu(), "leftCommand"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, getInt(canvas(), "level"));
        assertNotNull("track 3 is unlocked", get(menu(), "leftCommand"));
        key(RIGHT);
        assertNull("track 4 is locked", get(menu(), "leftCommand"));
        key(SOFT_LEFT);
        // SOFT_LEFT on a locked track leaves the screen unchanged.
        assertEquals(20, style());
        key(LEFT);

        // car screen: the car drives in, stops at the centre and idles
        key(SOFT_LEFT, 18);
        final Object car = ((Object[]) get(type("app.menu.Car"), "cars"))[0];
        final int width = getInt(canvas(), "canvasWidth");
        // The largest x seen must pass centre plus 20 before the car settles at or left of centre
        // in mode 2.
        final int[] maxX = {getInt(car, "x")};
        waitFor("the car to drive in and idle", new Condition() {
            public boolean holds() {
                maxX[0] = Math.max(maxX[0], getInt(car, "x"));
                return getInt(car, "mode") == 2;
            }
        }, 8000);
        assertTrue(maxX[0] > width / 2 + 20);
        assertTrue(getInt(car, "x") <= width / 2);
        // The wait lets an idle frame be drawn before the screen is read.
        sleep(300);
        int[] px = screen();
        int drawn = 0, cx = getInt(car, "x"), cy = getInt(car, "y");
        for (int y = cy - 5; y < cy; y++) {
            for (int x = cx - 5; x <= cx + 5; x++) {
                drawn += px[y * width + x] != 0x6B0E05 ? 1 : 0;
            }
        }
        assertTrue("the car is drawn", drawn > 10);
        // A four-way frame (type 4) facing right, down or left is drawn turned: it reaches below y.
        byte[] frame = ((byte[][]) get(car, "frames"))[0];
        // The frame type and forced direction are changed only for this check and restored
        // afterwards.
        frame[0] = 4;
        for (int d = 1; d <= 3; d++) {
            set(car, "forcedDirection", Integer.valueOf(d));
            sleep(300);
            px = screen();
            drawn = 0;
            for (int y = cy + 1; y < cy + 8; y++) {
                for (int x = cx - 10; x <= cx; x++) {
                    drawn += px[y * width + x] != 0x6B0E05 ? 1 : 0;
                }
            }
            assertTrue("the car is drawn turned to " + d, drawn > 10);
        }
        frame[0] = 1;
        set(car, "forcedDirection", Integer.valueOf(-1));

        // the race on track 3, won; a single race keeps the saved progress as it was
        key(SOFT_LEFT);
        waitRace();
        assertEquals(2, getInt(canvas(), "level"));
        assertFalse(((Boolean) get(canvas(), "inGame")).booleanValue());
        raceCheat("52*");
        waitStyle(45);
        key(SOFT_LEFT, 8);
        // A single race leaves both the scores and the unlocked count untouched.
        assertTrue(java.util.Arrays.equals(scores, (int[]) get(current(), "topScores")));
        assertEquals(2, getInt(current(), "unlockedLevels"));

        // quick race: straight into a race on an unlocked track with the first car
        key(FIRE, 0);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitRace();
        // Quick race only picks one of the two unlocked tracks.
        assertTrue(getInt(canvas(), "level") < 2);
        assertEquals(0, getInt(canvas(), "selectedCar"));
        raceCheat("52*");
        waitStyle(45);
        key(SOFT_LEFT, 8);

        // portal: the link goes to the phone, and the program closes
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(FIRE, 6);
        press(SOFT_LEFT);
        waitEnded();
        // requests holds the URLs handed to the platform.
        assertEquals("[http://127.0.0.1:8080/more?from=launcher&url=http://127.0.0.1/portal]", requests.toString());
    }
}
