package racing;

import static harness.Phone.*;
import static org.junit.Assert.*;
import static racing.Play.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1, 2, 6 and 7 (settings): start, menus, options saved and found again, exit. */
public class RacingMenuTest {

    @Test
    public void firstRunMenusOptionsAndExit() throws Exception {
        startKeepingRecords();
        launch();
        // splash, title with its loading bar, intro
        final boolean[] seen = new boolean[4];
        // The flags are OR-ed in because each early screen may last only a few polls. The wait
        // itself ends at the language choice (style 10).
        waitFor("splash, title with loading bar, intro, language choice", new Condition() {
            public boolean holds() {
                int g = getInt(canvas(), "gameState");
                seen[0] |= g == -2;
                seen[1] |= g == -1 && ((Boolean) get(canvas(), "showProgress")).booleanValue();
                seen[2] |= g == 0;
                // The intro state alone is not enough: more than two colours must be on screen
                // while in it.
                seen[3] |= g == 0 && colours() > 2;
                return style() == 10;
            }
        }, 20000);
        assertTrue("splash", seen[0]);
        assertTrue("title with loading bar", seen[1]);
        assertTrue("intro text", seen[2] && seen[3]);

        // first run: language choice, then the sound prompt; yes makes sound available
        assertFalse(((Boolean) get(type("app.menu.GMIDlet"), "soundEnabled")).booleanValue());
        // DOWN then FIRE picks the second language (index 1). Its text 29 is kept to compare after
        // switching back.
        key(DOWN);
        key(FIRE, 7);
        assertEquals(1, getInt(canvas(), "languageIndex"));
        String french = ((String[]) get(canvas(), "texts"))[29];
        key(SOFT_LEFT, 8);
        assertTrue(((Boolean) get(type("app.menu.GMIDlet"), "soundEnabled")).booleanValue());
        // The low two bits of flags hold the volume level, and 0 is off.
        assertTrue("a volume is on", (flags() & 3) != 0);

        // rows of the menus: two text lines from string ids are drawn below the main menu's
        // items, and a word with an image is as tall as the taller of the two
        Class ui = type("app.menu.UiElement");
        java.lang.reflect.Constructor row = ui.getConstructor(new Class[] {int.class, int[].class, Object.class});
        java.lang.reflect.Method height = ui.getMethod("getHeight", new Class[0]);
        java.lang.reflect.Method layout = menu().getClass().getMethod("layout", new Class[0]);
        int advance = ((Integer) type("app.menu.BitmapFont").getMethod("getAdvance", new Class[] {int.class}).invoke(null, new Object[] {Integer.valueOf(2)})).intValue();
        java.util.Vector items = (java.util.Vector) get(menu(), "items");
        // The band checked starts under the existing items and is two font advances tall.
        int below = getInt(menu(), "offsetY") + 1;
        for (int i = 0; i < items.size(); i++) {
            below += getInt(items.elementAt(i), "yPos") + ((Integer) height.invoke(items.elementAt(i), new Object[0])).intValue();
        }
        items.addElement(row.newInstance(new Object[] {Integer.valueOf(8), new int[] {28, 66}, null}));
        layout.invoke(menu(), new Object[0]);
        final int from = below, to = below + 2 * advance;
        waitFor("two lines of text", new Condition() {
            public boolean holds() {
                int[] px = screen();
                int w = getInt(canvas(), "canvasWidth"), drawn = 0;
                for (int i = from * w; i < to * w; i++) {
                    // Pixels other than 0x6B0E05 count as drawn, and more than 40 of them in the
                    // band means the lines appeared.
                    drawn += px[i] != 0x6B0E05 ? 1 : 0;
                }
                return drawn > 40;
            }
        }, 5000);
        // The extra row is removed and laid out again so later key presses meet the menu as it
        // was.
        items.removeElementAt(items.size() - 1);
        layout.invoke(menu(), new Object[0]);
        // A type 4 row with text "Go" and image 31 must be as tall as the larger of the font
        // advance and the image.
        Object word = row.newInstance(new Object[] {Integer.valueOf(4), null, new Object[] {"Go", new byte[] {31, 0}}});
        int image = ((javax.microedition.lcdui.Image[]) get(type("app.menu.GMIDlet"), "images"))[31].getHeight();
        assertEquals(Math.max(advance, image), ((Integer) height.invoke(word, new Object[0])).intValue());

        // main menu: a sound that has ended is closed when the next one plays (no audio device
        // here ends one, so stop stands in for the end)
        key(DOWN);
        // After the sound is stopped, moving the selection plays another sound, and that must
        // close this one.
        javax.microedition.media.Player ended = (javax.microedition.media.Player) get(type("app.menu.GMIDlet"), "player");
        ended.stop();
        key(UP);
        key(DOWN);
        assertEquals(javax.microedition.media.Player.CLOSED, ended.getState());

        // high scores with the five default rows
        key(FIRE, 2);
        // Rows are joined by "|".
        assertEquals(5, rows().split("\\|").length);
        key(SOFT_RIGHT, 8);

        // options: language, volume, vibration, reset (with confirmation), units
        key(DOWN);
        key(FIRE, 3);
        key(RIGHT);
        assertEquals(0, getInt(canvas(), "languageIndex"));
        assertFalse(french.equals(((String[]) get(canvas(), "texts"))[29]));
        key(DOWN);
        // At most four presses are needed to reach off from any level. The next press wraps to
        // level 1.
        for (int v = 0; v < 4; v++) {
            key(RIGHT);
            if ((flags() & 3) == 0) {
                break;
            }
        }
        assertEquals("volume off", 0, flags() & 3);
        key(RIGHT);
        assertEquals("volume level 1", 1, flags() & 3);
        key(DOWN);
        int vibration = flags() & 4;
        key(RIGHT);
        // Bit 4 toggles, so 0 becomes 4 and 4 becomes 0.
        assertEquals(4 - vibration, flags() & 4);
        // Everything is unlocked first so that the reset has something visible to undo.
        cheat("46*");
        assertEquals(getInt(canvas(), "levelCount"), getInt(current(), "unlockedLevels"));
        key(DOWN);
        key(FIRE, 16);
        key(SOFT_RIGHT, 3);
        assertEquals("no reset without confirmation", getInt(canvas(), "levelCount"), getInt(current(), "unlockedLevels"));
        key(FIRE, 16);
        key(SOFT_LEFT, 3);
        assertEquals("reset progress", 2, getInt(current(), "unlockedLevels"));
        // Four DOWNs reach the units row, where bit 64 set means mph.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(RIGHT);
        assertEquals("mph", 64, flags() & 64);
        int saved = flags();
        key(SOFT_RIGHT, 8);

        // the save record: settings, five scores, progress, upgrades, campaign, session
        RecordStore rs = store();
        assertEquals(1, rs.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // readByte sign-extends, so the flags are cast to byte before comparing.
        assertEquals((byte) saved, in.readByte());
        assertEquals(0, in.readByte());
        int[] top = (int[]) get(current(), "topScores");
        for (int i = 0; i < 5; i++) {
            assertEquals(top[i], in.readInt());
            // The names are read only to advance to the next score.
            in.readUTF();
        }
        assertEquals(0, in.readByte()); // level
        assertEquals(2, in.readByte()); // unlocked tracks
        // These fields are read unchecked to keep the stream position.
        in.readByte();
        in.readShort();
        in.readShort();
        in.readByte();
        assertEquals(0, in.readShort()); // upgrade levels, both 0
        assertEquals("no campaign yet", 0, in.readShort());
        Class store = type("app.menu.Store");
        assertEquals(((Long) get(store, "sessionKey")).longValue(), in.readLong());
        assertEquals(getInt(store, "userId"), in.readInt());
        assertEquals(getInt(store, "requestCounter"), in.readInt());
        // Nothing may follow the last field.
        assertEquals(0, in.available());
        rs.closeRecordStore();

        // about and its credits page; help with the version
        key(DOWN);
        key(FIRE, 4);
        key(FIRE, 36);
        assertTrue(rows().length() > 10);
        key(SOFT_RIGHT, 4);
        key(SOFT_RIGHT, 8);
        key(DOWN);
        key(FIRE, 5);
        assertTrue(rows(), rows().indexOf(": 1.0.0|") > 0);
        key(SOFT_RIGHT, 8);

        // exit asks first, then ends the program
        key(SOFT_RIGHT, 14);
        // The first SOFT_RIGHT after the prompt cancels it. Exit is then asked again and
        // confirmed.
        key(SOFT_RIGHT, 8);
        key(SOFT_RIGHT, 14);
        press(SOFT_LEFT);
        waitEnded();

        // next start: no language choice, settings found again
        startKeepingRecords();
        launch();
        // Styles 7 and 10 are both accepted so that a wrong language screen fails the assertion
        // instead of timing out.
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                return style() == 7 || style() == 10;
            }
        }, 20000);
        assertEquals(7, style());
        assertEquals(0, getInt(canvas(), "languageIndex"));
        assertEquals(saved, flags());

        // a broken record: the language choice comes back and the volume is the default
        toMainMenu();
        key(SOFT_RIGHT, 14);
        press(SOFT_LEFT);
        waitEnded();
        rs = store();
        // The record is cut to its first 3 bytes. Loading then brings back the language choice,
        // the volume is 2 and the units bit stays set.
        rs.setRecord(1, rs.getRecord(1), 0, 3);
        rs.closeRecordStore();
        startKeepingRecords();
        launch();
        waitStyle(10);
        assertEquals(2, flags() & 3);
        assertEquals(64, flags() & 64);
    }
}
