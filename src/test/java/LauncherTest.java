import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherTest {
    @Test
    public void startsAndChoosesLanguage() {
        startKeepingRecords();
        final Class menu = type("Menu");
        waitFor("splash then language choice", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 2; }
        }, 8000);
        press(DOWN);
        press(FIRE);
        waitFor("menu", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 3; }
        }, 3000);
        assertEquals(2, getInt(menu, "lang_sel"));
        startKeepingRecords();
        final Class menu2 = type("Menu");
        assertNotSame(menu, menu2);
        waitFor("straight to menu", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 3; }
        }, 8000);
        assertEquals(2, getInt(menu2, "lang_sel"));
    }
}
