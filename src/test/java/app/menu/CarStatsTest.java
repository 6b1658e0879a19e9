package app.menu;

import static org.junit.Assert.*;

import org.junit.Test;

/** The car screen's stats: raw values per car from /a/l, moved by the levels bought in the shop. */
public class CarStatsTest {

    @Test
    public void upgradesRaiseTopSpeedAndShortenAcceleration() {
        GameCanvas.carData = new byte[] {100, 90, 104, 96};
        GameState.upgradeLevels = new byte[] {2, 1};
        assertEquals(100, GameState.getStat(0, 0, false));
        assertEquals(90, GameState.getStat(1, 0, false));
        assertEquals(104, GameState.getStat(0, 1, false));
        assertEquals(96, GameState.getStat(1, 1, false));
        assertEquals(116, GameState.getStat(0, 0, true));
        assertEquals(82, GameState.getStat(1, 0, true));
    }
}
