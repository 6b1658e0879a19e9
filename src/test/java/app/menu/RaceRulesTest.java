/*
 * Runs the race rules without a thread or a screen. straightTrack builds a straight 192-position
 * lap with three cars read from attribute records, the player's car first. Tests step
 * GameState.tick through reflection, or call Score.updateAll on the computer cars alone. The race
 * state is static and shared, so the setup rewrites all of it before each test, and tests that
 * swap Race.cars do so afterwards.
 */
package app.menu;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the race rests on, on a straight 192-position track with the camera at the start:
 * laps and finishing order, the computer cars' speeds, surfaces, obstacles, off-road braking and
 * distances across the finish line.
 */
public class RaceRulesTest {

    /**
     * Lap length; rowAt gets L / 2 + 1 = 97 entries.
     */
    private static final int L = 192;
    private GameState game;
    private Score player;

    // One frame 24 x 12 anchored at its bottom centre, three looping sequences.
    private static Car template() throws Exception {
        return template(0x10, 0, 0);
    }

    // The same with the sequences' type, loop limit and end flags given.
    private static Car template(int type, int loops, int ends) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeLong(0);
        out.writeShort(1);
        out.writeShort(0);
        out.write(new byte[] {1, -12, -12, 12, 1});
        out.writeShort(3);
        for (int i = 0; i < 3; i++) {
            out.writeShort(1);
            out.write(new byte[] {(byte) type, (byte) loops, (byte) ends});
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
        }
        Car car = new Car();
        car.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return car;
    }

    // A track car as /a/lv describes it: car id, position, lateral offset, speeds.
    private static Score car(int id, int pos, int lateral, int[] speeds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(speeds == null ? 3 : 4);
        out.writeByte(8);
        out.writeByte(id);
        out.writeByte(6);
        out.writeInt(pos);
        out.writeByte(7);
        // The record holds half the lateral offset, so the tests pass even offsets such as 40 and
        // 100.
        out.writeByte(lateral / 2);
        if (speeds != null) {
            out.writeByte(3);
            out.writeShort(speeds.length);
            for (int i = 0; i < speeds.length; i++) {
                out.writeByte(speeds[i]);
            }
        }
        out.writeByte(0);
        out.writeShort(0);
        Score s = new Score();
        s.readAttributes(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Only start is called here; startGame also calls reset and prepare and sets accelRate to
        // 8.
        s.start();
        return s;
    }

    @Before
    public void straightTrack() throws Exception {
        // A fixed seed makes the computer cars' random speeds repeat across runs.
        GameCanvas.random = new Random(1);
        GMIDlet.soundFlags = 0;
        GameCanvas.tilePixels = new byte[][] {new byte[16]};
        // Speed and acceleration of 100 for every car give the player a top of 100 * 10 / 30 = 33,
        // shifted to 528, gained at 528 / 100 = 5 a frame.
        GameCanvas.carData = new byte[] {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        GameCanvas.selectedCar = 0;
        Score.prices = new byte[] {10, 10, 10, 10, 10, 10};
        Score.bonuses = new byte[] {60, 60, 60, 60, 60, 60};
        GameState.upgradeLevels = new byte[2];
        GameState.trackLength = L;
        GameState.pixelBytes = new byte[L];
        GameState.metaBytes = new byte[L];
        GameState.init(176, 208);
        Car.cars = new Car[] {template()};
        Race t = Race.track;
        t.obstacleIds = new byte[L];
        java.util.Arrays.fill(t.obstacleIds, (byte) -1);
        // Obstacle id 0 has type 2, which is knocked away when hit; id 1 has type 3, which stays.
        t.obstacleTypes = new byte[] {2, 3};
        t.obstacleOffsets = new short[L];
        Race.wrapSize = L;
        Race.sideSigns = GameState.pixelBytes;
        // distance -> row, as startGame lays it out
        Race.rowAt = new byte[L / 2 + 1];
        for (int d = 0, r = 0; d < Race.rowAt.length; d++) {
            while (r < Race.ROWS - 1 && Race.rowStarts[r] < d) {
                r++;
            }
            Race.rowAt[d] = (byte) r;
        }
        GameState.lapCount = 2;
        GameState.scores = new Score[] {car(0, 0, 0, null), car(2, 30, 0, null), car(3, 60, 0, null)};
        player = GameState.player = Race.playerCar = GameState.scores[0];
        Race.cars = new Score[] {GameState.scores[1], GameState.scores[2]};
        // With no canvas, tests must not run out the 20 roll-out frames after a finish, since
        // exitLevel opens the result screen through it.
        game = GameState.timer = new GameState(null);
        game.trackLen = L;
        game.trackLenPx = L << 4;
        player.distance = L;
    }

    private void tick(int frames) throws Exception {
        // tick is private; each invoke runs one frame without the thread's 70 ms wait.
        Method m = GameState.class.getDeclaredMethod("tick");
        m.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            m.invoke(game);
        }
    }

    @Test
    public void wrapAroundDistanceAndLapOfAComputerCar() throws Exception {
        // A computer car crossing the line starts its next lap at the start of the track.
        Score ai = Race.cars[0];
        // From subPos 191 * 16 = 3056, a step of 40 gives 3096, which is position 193 and wraps to
        // 1 on the next lap.
        ai.trackPos = L - 1;
        ai.subPos = (L - 1) << 4;
        ai.velocity = 40 << 4;
        ai.gear = 40;
        ai.curSpeed = 40;
        Score.updateAll(Race.cars, false);
        assertEquals(1, ai.lap);
        assertEquals(1, ai.trackPos);
    }

    @Test
    public void lapsAreCountedAndTheLastOneFixesTheFinishingOrder() throws Exception {
        game.keyDown(Phone_UP);
        // At 5 a frame the car reaches 528 after about 106 frames and covers about 198 positions
        // in 150 frames: it crosses the line once, not twice.
        tick(150);
        assertEquals("one lap driven", 1, player.lap);
        // Distance lost L plus the offset past the line, then gained L back, leaving L - offset.
        assertEquals(L - Race.track.offset, player.distance);
        assertFalse(game.raceOver);
        // Car 2 is already past the finish, car 3 is still on the last lap.
        Race.cars[0].lap = 2;
        Race.cars[0].trackPos = 5;
        Race.cars[0].subPos = 5 << 4;
        Race.cars[1].lap = 1;
        Race.cars[1].trackPos = 20;
        Race.cars[1].subPos = 20 << 4;
        Race.cars[0].velocity = Race.cars[1].velocity = 0;
        // With two positions left at about two a frame, the line is crossed within two ticks.
        // finish then ranks car 2 (2 * 192 + 5 = 389) ahead of the player (384 plus a few) and car
        // 3 (192 + 20 = 212).
        player.distance = 2;
        tick(2);
        assertEquals(2, player.lap);
        assertTrue("the race is over", game.raceOver);
        assertEquals(2, GameState.scores[0].carIndex);
        assertSame(player, GameState.scores[1]);
        assertEquals(3, GameState.scores[2].carIndex);
        assertTrue(GameState.resultText().startsWith("2/3 "));
    }

    private static final int Phone_UP = -1;

    @Test
    public void computerCarsRunFasterNearThePlayerThanFarAhead() throws Exception {
        // Both cars share one speed list, so only their distance from the player at 0 differs: 20
        // positions against 80.
        int[] speeds = {40, 30, 35};
        Score near = car(2, 20, 0, speeds);
        Score far = car(2, 80, 0, speeds);
        Race.cars = new Score[] {near, far};
        Score.updateAll(Race.cars, true);
        int nearMax = 0, farMax = 0, min = 99;
        for (int i = 0; i < 60; i++) {
            Score.updateAll(Race.cars, false);
            nearMax = Math.max(nearMax, near.curSpeed);
            farMax = Math.max(farMax, far.curSpeed);
            min = Math.min(min, Math.min(near.curSpeed, far.curSpeed));
        }
        assertTrue("near the player up to the top speed", nearMax > 35 && nearMax <= 40);
        assertTrue("far ahead at most the middle speed", farMax <= 35);
        assertEquals(30, min);
    }

    @Test
    public void surfacesSlowTheCars() throws Exception {
        int[] flat = {40, 40, 40};
        int[] expected = {40, 30, 28, 26, 24};
        for (int surface = 0; surface < expected.length; surface++) {
            Score ai = car(2, 20, 0, flat);
            Race.cars = new Score[] {ai};
            ai.surface = surface;
            Score.updateAll(Race.cars, false);
            assertEquals("surface " + surface, expected[surface], ai.curSpeed);
        }
        // The player's top speed drops by 40 % on surface 4.
        java.util.Arrays.fill(GameState.metaBytes, (byte) 4);
        game.keyDown(Phone_UP);
        tick(150);
        // 528 loses 528 * (20 + 5 * 4) / 100 = 211, leaving 317, which the car reaches within 150
        // frames and then holds.
        int top = 100 * 10 / 30 << 4;
        assertEquals(top - top * 40 / 100, player.velocity);
    }

    @Test
    public void obstaclesSlowTheCarsThatHitThem() throws Exception {
        Race t = Race.track;
        // The car at 10 and the obstacle at 12 share offset 40: 2 positions ahead and 0 apart,
        // inside canHit's limits of 4 and 20.
        Score ai = car(2, 10, 40, new int[] {40, 40, 40});
        Race.cars = new Score[] {ai};
        t.obstacleIds[12] = 0; // knocked away
        t.obstacleOffsets[12] = 40;
        // Position 3 lies within the four positions tick checks ahead of the player at 0, so 500
        // is cut to 480 and the type 3 obstacle stays.
        t.obstacleIds[3] = 1; // stays
        t.obstacleOffsets[3] = 0;
        ai.velocity = 40 << 4;
        ai.gear = 40;
        player.velocity = 500;
        tick(1);
        assertEquals(30, ai.gear);
        assertEquals(-1, t.obstacleIds[12]);
        assertEquals(30 << 4, player.velocity);
        assertEquals(1, t.obstacleIds[3]);
        // Beside an obstacle nothing happens.
        ai.velocity = 40 << 4;
        ai.gear = 40;
        ai.trackPos = 25;
        ai.subPos = 25 << 4;
        t.obstacleIds[27] = 0;
        // Offsets 40 and -40 are 80 apart, beyond canHit's limit of 20.
        t.obstacleOffsets[27] = -40;
        // No tick runs here, so layout is called to enter the obstacles ahead of the camera into
        // the row masks.
        t.layout(0);
        Score.updateAll(Race.cars, false);
        assertEquals(27, ai.trackPos);
        assertEquals(40, ai.gear);
        assertEquals(0, t.obstacleIds[27]);
    }

    @Test
    public void offTheRoadCarsBrake() throws Exception {
        Score ai = car(2, 20, 100, new int[] {40, 40, 40});
        Race.cars = new Score[] {ai};
        ai.velocity = 40 << 4;
        ai.gear = 40;
        Score.updateAll(Race.cars, false);
        // One update takes 32 off, the same amount tick brakes the player by off the road.
        assertEquals(40 * 16 - 32, ai.velocity);
        assertEquals("steered back to the road", 0, ai.target);
        // The player's car, held at full throttle beside the road, falls to a third of its top.
        int top = 100 * 10 / 30 << 4;
        player.velocity = top;
        player.offset = 80;
        // -4 sets the right bit and -1 the accelerate bit; steering 4 a frame stops at the clamp
        // of 72 + 8 = 80.
        game.keyDown(-4);
        game.keyDown(Phone_UP);
        // Above 176 = 528 / 3, each frame nets 5 - 32 = -27; below it only 5 is added, so the
        // speed hovers around a third of the top.
        tick(40);
        assertEquals(Race.halfWidth + 8, player.offset);
        assertTrue(player.velocity <= top / 3 + 16 && player.velocity > top / 3 - 32);
    }

    @Test
    public void spritesMoveAndAnimateAsTheirDataSays() throws Exception {
        // setSpeed keeps the vertical speed, up to its limit of 5 either way.
        Car car = template();
        car.start();
        car.setSpeed(0, 2);
        car.update();
        assertEquals(2, car.y);
        // -9 is held to -5, so y goes from 2 to -3.
        car.setSpeed(0, -9);
        car.update();
        assertEquals(-3, car.y);
        // A timer sequence (type 2: ticks only) of one 1-tick step, run twice, then the car is
        // switched off (end flag 2).
        car = template(2, 2, 2);
        car.start();
        car.setAction(0, false);
        for (int i = 0; i < 3; i++) {
            car.update();
        }
        assertTrue(car.active);
        car.update();
        assertFalse("the second run ended", car.active);
    }
}
