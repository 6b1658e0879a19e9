package aquarium;

import static aquarium.Aqua.*;
import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1, 2 and 4 from the launcher's second entry: boot, title menu, help, quit; the saved language. */
public class TitleMenuTest {

    @Test
    public void bootsToTitleAndQuits() throws Exception {
        launch(false);
        // Job 1: the logos are drawn, then loading and title, then the first-run language menu.
        waitScreen(1, 5000);
        // More than one colour means more than a blank fill has been drawn.
        waitFor("a logo on screen", new Condition() {
            public boolean holds() { return colours() > 1; }
        }, 3000);
        waitScreen(50, 15000);
        // Loading (screen 0) can end before the watcher's first poll; its setup sized the tank.
        String seen = screens.toString();
        assertTrue(seen, seen.equals("[0, 1, 2, 3, 50]") || seen.equals("[1, 2, 3, 50]"));
        assertEquals(120, val("tankWidth"));
        pick(1);
        waitScreen(4, 3000);
        assertEquals(1, getInt(engine, "langIndex"));
        // Byte 80 of the save data already holds the chosen language index.
        assertEquals(1, ((byte[]) get(engine, "saveData"))[80]);
        // Job 10: the title music (track 5, looping) was requested through the engine's queue.
        assertEquals(5, getInt(engine, "currentId"));
        assertTrue(((Boolean) get(engine, "currentLoop")).booleanValue());

        // Job 2: about shows the name and the version, the info item its text; FIRE goes back.
        Object wrapper = call(type("wrapper.WrapperMIDlet"), "getInstance", new Object[0]);
        String name = (String) call(wrapper, "handleGetAppProperty", new Object[] {"MIDlet-Name"});
        String version = (String) call(wrapper, "handleGetAppProperty", new Object[] {"MIDlet-Version"});
        pick(4);
        waitScreen(31, 3000);
        // The check is greater than 0 rather than at least 0, so the name must not be at the very
        // start of the text.
        assertTrue(text(), text().indexOf(name + "\n" + string(71) + " " + version) > 0);
        assertTrue(text().endsWith(string(70)));
        press(FIRE);
        waitScreen(4, 3000);
        pick(3);
        waitScreen(31, 3000);
        assertTrue(text().endsWith(string(69)));
        press(FIRE);
        waitScreen(4, 3000);

        // Job 4: a help topic shows its text, which scrolls with 8 and 2; Back returns to the topics.
        pick(2);
        waitScreen(7, 3000);
        pick(0);
        waitScreen(31, 3000);
        assertTrue(text().endsWith(string(66)));
        Object game = game();
        press('8');
        // firstLine counts from 0, so one press each way returns to the top.
        assertEquals(1, getInt(game, "firstLine"));
        press('2');
        assertEquals(0, getInt(game, "firstLine"));
        press(SOFT_RIGHT);
        waitScreen(7, 3000);
        press(SOFT_RIGHT);
        waitScreen(4, 3000);
        // A text that starts with a space lays out like any other.
        Object blocks = get(scene, "textBlocks");
        // Looked up on the engine class with the runtime class of the blocks, because that
        // parameter type is only known through reflection here.
        engine.getMethod("showText", new Class[] {String.class, blocks.getClass(), int.class, int.class})
            .invoke(game, new Object[] {" " + string(66), blocks, Integer.valueOf(100), Integer.valueOf(100)});
        assertTrue(((Boolean) get(game, "layoutReady")).booleanValue());

        // Quit asks first: No stays on the title, Yes ends the program.
        pick(5);
        waitScreen(35, 3000);
        // Item 1 is No, item 0 is Yes.
        pick(1);
        waitScreen(4, 3000);
        pick(5);
        waitScreen(35, 3000);
        pick(0);
        waitEnded();
    }
}
