package racing;

import static harness.Phone.*;
import static org.junit.Assert.*;
import static racing.Play.*;

import org.junit.Test;

/**
 * Jobs 3 (campaign: preview, race), 4 (after a race), 5 (high scores, share) and 7
 * (progress saved and found again, cheats), with the rules they rest on: points by place, shop
 * credits and refunds, unlocking.
 */
public class RacingCampaignTest {

    private static int[] points() {
        return (int[]) get(state(), "points");
    }

    private static byte upgrade(int row) {
        return ((byte[]) get(state(), "upgradeLevels"))[row];
    }

    private static void startCampaign() {
        key(FIRE, 0);
        key(FIRE, 19);
        // A positive third bound shows the track map has been set up before the race.
        assertTrue("track map", ((int[]) get(state(), "bounds"))[2] > 0);
        key(SOFT_LEFT);
        waitRace();
    }

    @Test
    public void campaignFromFirstRaceToStartOver() throws Exception {
        startKeepingRecords();
        launch();
        waitStyle(10);
        key(FIRE, 7);
        toMainMenu();

        // campaign race 1, lost: result, then the retry offer
        startCampaign();
        assertTrue(((Boolean) get(canvas(), "inGame")).booleanValue());
        final Object race = get(canvas(), "game");
        // No key is held, so the other cars pass the player.
        waitFor("the others to pass the idle player", new Condition() {
            public boolean holds() {
                return getInt(race, "place") > 1;
            }
        }, 10000);
        java.lang.reflect.Method exit = race.getClass().getDeclaredMethod("exitLevel", new Class[] {boolean.class});
        exit.setAccessible(true);
        // Called directly with false to end the race at once, with the player still behind.
        exit.invoke(race, new Object[] {Boolean.FALSE}); // the race ends with the player behind
        waitStyle(45);
        key(SOFT_LEFT, 28);
        key(SOFT_LEFT); // try again
        waitRace();

        // race 1 again, won, with the score cheat seven times
        for (int i = 0; i < 7; i++) {
            // Each "61*" adds score, and seven of them bring it to at least 7000.
            raceCheat("61*");
        }
        assertTrue(stat(2) >= 7000);
        raceCheat("52*");
        waitStyle(45);
        int credits = stat(0), score = stat(2);
        // The retry starts from the campaign's fresh state: only the won race counts.
        assertEquals("credits for a win", 5, credits);
        // 7000 from the cheats plus 6 × 250 = 1500 for first place.
        assertEquals("score for a win", 7000 + 6 * 250, score);

        // championship table: points by finishing place
        key(SOFT_LEFT, 35);
        Object[] order = (Object[]) get(state(), "scores");
        int[] byPlace = (int[]) get(state(), "positionPoints");
        int sum = 0, expected = 0;
        // Each car's points come from the place table, so the points of all cars together equal
        // the table's total; car 0 won and holds the top entry.
        for (int j = 0; j < order.length; j++) {
            sum += points()[getInt(order[j], "carIndex")];
            expected += byPlace[j];
            assertTrue("sorted by points", j == 0 || points()[getInt(order[j], "carIndex")] <= points()[getInt(order[j - 1], "carIndex")]);
        }
        assertEquals(expected, sum);
        assertEquals(byPlace[0], points()[0]);

        // upgrade shop: 3 credits and +30 score a step; refunds only down to the owned level
        key(SOFT_LEFT, 17);
        // One step costs 3 credits and adds 30 score; LEFT refunds it, and a second LEFT at level
        // 0 changes nothing.
        key(RIGHT);
        assertEquals(1, upgrade(0));
        assertEquals(credits - 3, stat(0));
        assertEquals(score + 30, stat(2));
        key(LEFT);
        key(LEFT);
        assertEquals("no refund below what was owned", 0, upgrade(0));
        assertEquals(credits, stat(0));
        assertEquals(score, stat(2));
        // Buys until fewer than 3 credits remain, at most five times: with 5 credits that is one
        // step, leaving 2.
        for (int i = 0; i < 5 && stat(0) >= 3; i++) {
            key(RIGHT);
        }
        int owned = upgrade(0);
        assertTrue(owned > 0 && stat(0) < 3);
        // With fewer than 3 credits, RIGHT on row 0 and then on row 1 buys nothing.
        key(RIGHT);
        key(DOWN);
        key(RIGHT);
        assertEquals("nothing bought without credits", owned, upgrade(0));
        assertEquals(0, upgrade(1));

        // next race: progress saved, the unlocked tracks never drop
        key(SOFT_LEFT, 19);
        // After race 1 the level is 1, and two tracks are unlocked.
        assertEquals(1, getInt(canvas(), "level"));
        assertEquals(2, getInt(current(), "unlockedLevels"));
        int best = stat(2);

        // high scores hold the campaign score, and the best one can be shared
        key(SOFT_RIGHT, 8);
        key(DOWN);
        key(FIRE, 2);
        assertTrue(rows(), rows().indexOf(" " + best + "|") > 0);
        key(SOFT_LEFT, 13);
        key(SOFT_LEFT, 13);
        Class store = type("app.menu.Store");
        // 16 hex digits of sessionKey, then 8 each of userId and requestCounter.
        String session = String.format("%016x%08x%08x", get(store, "sessionKey"), get(store, "userId"), get(store, "requestCounter"));
        // requests lives for the whole JVM, so this is the only URL handed over in this class.
        assertEquals(1, requests.size());
        assertTrue((String) requests.get(0), ((String) requests.get(0)).startsWith(
            "http://127.0.0.1:8080/community?GID=12&sid=" + session + "&l=en&s="));
        key(SOFT_RIGHT, 8);

        // next start: the campaign goes on where it was, upgrades included
        int[] pointsBefore = (int[]) points().clone();
        key(SOFT_RIGHT, 14);
        press(SOFT_LEFT);
        waitEnded();
        // Started anew on the same record files, so only the saved records carry the campaign
        // forward.
        startKeepingRecords();
        launch();
        toMainMenu();
        minimise(1000); // in the menus, keys work again on return
        key(DOWN);
        key(UP);
        assertEquals(owned, upgrade(0));
        startCampaign();
        assertEquals(1, getInt(canvas(), "level"));
        assertTrue(java.util.Arrays.equals(pointsBefore, points()));

        // minimised in a race: the pause menu on return, then resume
        minimise(1000);
        waitStyle(9);
        key(FIRE);
        waitRace();

        // the last race won: final standings, campaign finished, start over
        raceCheat("66*");
        waitStyle(45);
        key(SOFT_LEFT, 35);
        key(SOFT_LEFT, 40);
        assertTrue(rows(), rows().startsWith("1. "));
        key(SOFT_LEFT, 29);
        key(SOFT_LEFT, 19);
        // Starting over resets the level, the points and the upgrades to 0.
        assertEquals(0, getInt(canvas(), "level"));
        assertEquals(0, points()[0]);
        assertEquals(0, upgrade(0));
    }
}
