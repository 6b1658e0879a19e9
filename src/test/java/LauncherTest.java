import static harness.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The launcher's jobs, played through MainMIDlet as a player would, across three starts. */
public class LauncherTest {

    /**
     * The launcher's state, selection and texts are all read from whatever screen is current.
     */
    private static Object menu() {
        return current();
    }

    /**
     * Polls until the current screen's state equals the given value, or fails after ms
     * milliseconds.
     */
    private static void waitForState(final int state, long ms) {
        waitFor("launcher state " + state, new Condition() {
            public boolean holds() {
                return getInt(menu(), "state") == state;
            }
        }, ms);
    }

    private static int selected() {
        return getInt(menu(), "selected");
    }

    @Test
    public void languageMenuAboutExitAndMoreGames() throws Exception {
        startKeepingRecords();
        final Class menuClass = type("Menu");
        // First start: the splash, then the language choice, since none is saved yet.
        waitForState(1, 3000);
        waitForState(2, 8000);
        press(UP); // wraps from the first language to the last
        press(FIRE);
        waitForState(3, 3000);
        // lang_sel is static, so it is read from the class. Index 2 is where UP from the first
        // language wraps to.
        assertEquals(2, getInt(menuClass, "lang_sel"));
        assertEquals("Course", ((String[]) get(menu(), "names"))[0]);
        // The launcher's own font is loaded and has a glyph for every character of its texts.
        Object font = get(menu(), "font");
        assertEquals(Boolean.TRUE, get(font, "isXFont"));
        // Space, '|' and '%' count as covered even when the font's character list lacks them.
        String glyphs = (String) get(font, "characters") + " |%";
        StringBuffer all = new StringBuffer(((String[]) get(menu(), "portals"))[0]);
        String[][] texts = (String[][]) get(menu(), "texts");
        for (int i = 0; i < texts.length; i++) {
            all.append(String.join("", texts[i]));
        }
        for (int i = 0; i < all.length(); i++) {
            assertTrue("glyph for " + all.charAt(i), glyphs.indexOf(all.charAt(i)) >= 0);
        }
        // A font's conditional text keeps the operator characters inside its quotes.
        XFont system = new XFont();
        // $1 reads element 1 of the array, here "1", so the condition holds. The '?', ':' and '!'
        // inside the quotes must stay in the text.
        assertEquals("Won: 1st!", system.replace("($1 == 1 ? \"Won: 1st!\" : \"Lost?\")", new String[] {"", "1"}));
        // With no bitmap font loaded, text anchored at its baseline stands on it.
        Image img = Image.createImage(40, 40);
        system.drawString(img.getGraphics(), "H", 2, 20, Graphics.BASELINE | Graphics.LEFT);
        int[] rgb = new int[40 * 40];
        img.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        int lowest = -1;
        for (int i = 0; i < rgb.length; i++) {
            // The image starts white, so any non-white pixel is ink. The scan is row by row, so
            // the last hit gives the lowest inked row.
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                lowest = i / 40;
            }
        }
        // Drawn at baseline y = 20, the letter must end on or at most 5 rows above it, never below
        // it.
        assertTrue("lowest ink row " + lowest, lowest >= 15 && lowest <= 20);

        // Left and right move through the entries and wrap round.
        assertEquals(0, selected());
        press(LEFT);
        // There are four entries, 0 to 3: LEFT from the first wraps to the last.
        assertEquals(3, selected());
        press(RIGHT);
        assertEquals(0, selected());
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // Three RIGHTs from 0 land on entry 3, the About entry checked below.
        assertEquals(3, selected());

        // About: the text carries the suite's version and scrolls while down is held.
        String[] about = (String[]) get(menu(), "txtAbout");
        assertTrue(java.util.Arrays.asList(about).toString().indexOf("1.0.0") >= 0);
        hold(DOWN, 800);
        int scrolled = getInt(menu(), "scrollingPosition");
        assertTrue("about scrolls down", scrolled > 0);
        hold(UP, 800);
        assertEquals(0, getInt(menu(), "scrollingPosition"));
        press(FIRE); // select does nothing on about
        assertEquals(3, getInt(menu(), "state"));

        // Exit question: back returns to the menu.
        press(SOFT_RIGHT);
        waitForState(6, 2000);
        press(SOFT_RIGHT);
        waitForState(3, 2000);

        // More games hands the portal URL, with the jad value appended, to the phone; the
        // launcher then ends.
        press(LEFT);
        // LEFT from About (3) reaches More games (2).
        assertEquals(2, selected());
        press(FIRE);
        waitEnded();
        waitFor("the portal request", new Condition() {
            public boolean holds() {
                return requests.size() == 1;
            }
        }, 3000);
        assertEquals("http://127.0.0.1:8080/more?from=launcher&url=http://127.0.0.1/portal", requests.get(0));

        // Second start: the saved language skips the choice; exit ends the program.
        startKeepingRecords();
        waitForState(3, 8000);
        // The saved choice is read back from the record store kept since the first start.
        assertEquals(2, getInt(type("Menu"), "lang_sel"));
        press(SOFT_RIGHT);
        waitForState(6, 2000);
        press(FIRE);
        waitEnded();

        // Third start: a launch that fails shows its error and does not hold up the next launch.
        startKeepingRecords();
        waitForState(3, 8000);
        Object launcher = midlet();
        String[] games = (String[]) get(launcher, "midletDefs");
        set(launcher, "midletDefs", new String[] {games[0], "Broken|/b/icon.png|/b/game.jad|NoSuchGame"});
        press(RIGHT);
        press(FIRE);
        // Keep the screen shown right after FIRE; its type turning 1 is taken as the error being
        // up.
        final Object stopped = menu();
        waitFor("the launch error", new Condition() {
            public boolean holds() {
                return getInt(stopped, "type") == 1;
            }
        }, 5000);
        // Launch entry 0 directly while the error is still shown; it must still reach the game.
        launcher.getClass().getMethod("executeMIDlet", int.class).invoke(launcher, Integer.valueOf(0));
        waitFor("the racing game", new Condition() {
            public boolean holds() {
                return current().getClass().getName().equals("app.menu.GameCanvas");
            }
        }, 10000);
    }
}
