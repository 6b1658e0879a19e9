package aquarium;

import static aquarium.Aqua.*;
import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3 and 9: the options (hints, sound, reset, language, back) and progress kept across starts. */
public class OptionsSaveTest {

    static byte[] save() {
        return (byte[]) get(scene, "saveData");
    }

    @Test
    public void optionsAreSavedAndFoundAgain() {
        launch(true);
        // Records are kept, so the second launch below reads what this run saved.
        waitScreen(50, 15000);
        pick(0);
        waitScreen(4, 3000);
        pick(1);
        waitScreen(5, 3000);
        // Hints and sound toggle; the sound option stops the title music.
        assertEquals(1, save()[0]);
        pick(0);
        assertEquals(0, save()[0]);
        assertEquals(1, val("musicState"));
        pick(1);
        assertEquals(0, save()[2]);
        assertEquals(0, val("musicState"));
        // Language switches the texts at once and writes the choice.
        String english = string(8);
        pick(3);
        assertEquals(1, getInt(engine, "langIndex"));
        assertFalse(english.equals(string(8)));
        // Reset asks first, then starts a new pet but keeps the options.
        put("escapeProgress", 80);
        pick(2);
        waitScreen(35, 3000);
        pick(0);
        waitScreen(4, 5000);
        assertEquals(50, val("escapeProgress"));
        // The reset left the hints option at 0.
        assertEquals(0, save()[0]);
        pick(1);
        waitScreen(5, 3000);
        pick(4);
        waitScreen(4, 3000);

        // Play; the heater level set on the tank is saved by Options > Back in the game.
        pick(0);
        waitScreen(9, 8000);
        press('2');
        waitScreen(20, 3000);
        press(RIGHT);
        press(RIGHT);
        // Two RIGHTs raise the heater to level 4.
        assertEquals(4, val("heaterLevel"));
        press(FIRE);
        waitScreen(9, 3000);
        put("happiness", 42);
        press(FIRE);
        waitScreen(15, 3000);
        pick(3);
        waitScreen(27, 3000);
        pick(4);
        waitScreen(15, 3000);

        // Job 9: a new start of the program finds all of it in the record store.
        launch(true);
        waitScreen(4, 15000);
        // On this start the watcher saw screens 0 to 4, each once, in order.
        assertEquals("[0, 1, 2, 3, 4]", screens.toString());
        assertEquals(1, getInt(engine, "langIndex"));
        assertEquals(0, save()[0]);
        assertEquals(0, save()[2]);
        assertEquals(4, val("heaterLevel"));
        assertEquals(42, val("happiness"));
    }
}
