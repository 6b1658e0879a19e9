import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LauncherTest {
    @Test
    public void startsAndChoosesLanguage() {
        start();
        final Class menu = type("Menu");
        waitFor("splash then language choice", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 2; }
        }, 8000);
        System.out.println("colours " + colours());
        press(DOWN);
        press(FIRE);
        waitFor("menu", new Condition() {
            public boolean holds() { return getInt(current(), "state") == 3; }
        }, 3000);
        assertEquals(2, getInt(menu, "lang_sel"));
    }
}
