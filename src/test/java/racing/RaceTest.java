package racing;

import static harness.Phone.*;
import static org.junit.Assert.*;
import static racing.Play.*;

import org.junit.Test;

/**
 * The racing game's race, played through the launcher as a player does: a campaign race started
 * from the menus, paused, resumed, left, started again and driven to the finish.
 */
public class RaceTest {

    private static Object game() {
        return get(canvas(), "game");
    }

    private static int offset() {
        return getInt(get(type("app.menu.Race"), "track"), "offset");
    }

    private static Object player() {
        return get(state(), "player");
    }

    private static void waitForStyle(final int style) {
        waitForStyle(style, 8000);
    }

    private static void waitForStyle(final int style, long ms) {
        waitFor("screen " + style, new Condition() {
            public boolean holds() {
                return getInt(canvas(), "gameState") == 2 && style() == style;
            }
        }, ms);
    }

    private static void startCampaignRace() {
        press(FIRE); // New game
        waitForStyle(0);
        press(FIRE); // Play
        waitForStyle(19);
        press(SOFT_LEFT); // Race
        waitFor("the race", new Condition() {
            public boolean holds() {
                // offset 0 marks a race that has only just started, not one left over from before.
                return game() != null && getInt(canvas(), "gameState") == 1 && offset() == 0;
            }
        }, 8000);
    }

    private static boolean shows(int rgb) {
        int[] px = screen();
        for (int i = 0; i < px.length; i++) {
            if (px[i] == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void campaignRaceFromStartToResult() throws Exception {
        start();
        launch();
        waitForStyle(10, 20000); // after the title and intro
        press(FIRE); // English
        waitForStyle(7);
        press(FIRE); // sound on
        waitForStyle(8);
        startCampaignRace();

        // The car speeds up while up is held and the road is drawn around it.
        hold(UP, 2000);
        int driven = offset();
        assertTrue("the car moved", driven > 0);
        // screen() has cleared the alpha, so an exact match is possible.
        assertTrue("the road is drawn", shows(0x707070));

        // The pause menu stops the race; Resume goes on from the same place.
        press(SOFT_LEFT);
        waitForStyle(9);
        int paused = offset();
        // Half a second with no change shows the race is frozen.
        sleep(500);
        assertEquals(paused, offset());
        Object race = game();
        press(FIRE); // Resume
        hold(UP, 1000);
        // The same game object shows that Resume kept the race rather than starting a new one.
        assertSame(race, game());
        assertTrue("resumed, not restarted", offset() > paused);

        // Quit leaves the race for the main menu.
        press(SOFT_LEFT);
        waitForStyle(9);
        // Quit is four rows below the first row.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE); // Quit
        waitForStyle(15);
        press(SOFT_LEFT);
        waitForStyle(8);
        assertNull(game());

        // Started again, the cheat '#56*' jumps to the last lap, which the car then drives.
        startCampaignRace();
        // Plain presses, because during the race keys go straight to the game.
        press('#');
        press('5');
        press('6');
        press('*');
        final Class state = state();
        final int laps = getInt(state, "lapCount");
        assertEquals(laps - 1, getInt(player(), "lap"));
        assertEquals(getInt(state, "trackLength"), getInt(player(), "distance"));
        long end = System.currentTimeMillis() + 30000;
        // UP is held in one-second bursts until the race is released or 30 s pass; the style wait
        // below then fails if the race has not ended.
        while (game() != null && System.currentTimeMillis() < end) {
            hold(UP, 1000);
        }
        waitForStyle(45);
        assertNull("the race is over and released", game());
        assertEquals(laps, getInt(player(), "lap"));

        // The result line gives the player's place in the finishing order.
        Object[] scores = (Object[]) get(state, "scores");
        assertEquals(6, scores.length);
        int place = 0;
        // The player must be among the six, and scores holds the same object that player()
        // returns.
        while (scores[place] != player()) {
            place++;
        }
        java.lang.reflect.Method text = state.getDeclaredMethod("resultText");
        text.setAccessible(true);
        // Places count from 1, so index 0 gives "1/6 ".
        assertTrue(((String) text.invoke(null)).startsWith((place + 1) + "/6 "));
        int[] stats = (int[]) get(state, "stats");
        // First place gives 5 credits and 1500 score; sixth place gives 0 credits and 250 score.
        assertEquals("credits by place", 5 - place, stats[0]);
        assertEquals("score by place", (6 - place) * 250, stats[2]);

        // A win goes on to the standings, any other place to the retry offer.
        press(SOFT_LEFT);
        waitForStyle(place == 0 ? 35 : 28);
    }
}
