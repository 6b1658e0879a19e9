package app.menu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import wrapper.WrapperMIDlet;

/**
 * One race, started from the menus and run on its own thread, plus the campaign state the menu
 * screens read and write.
 */
public final class GameState implements Runnable
{
	static int[] stats = new int[3];	// [0] upgrade credits, [1] retries, [2] score
	static int creditsX;	// x of the right edge of the shop's credit counter
	static int[] bounds = new int[4];	// track map: min x, min y, max x, max y
	static byte difficulty;
	static byte[] upgradeLevels = new byte[2], upgradeBase = new byte[2];	// [0] speed, [1] acceleration
	static Car mainCar, opponentCar;
	static Car[] aiCars = new Car[5];
	static int startDirection;
	static byte[] trackBytes, pixelBytes, metaBytes;	// tile ids; per track position: curve, surface id
	static int trackLength;	// lap length in track positions
	static int mapScale = 2;	// track map scale
	static int[] points = new int[6];	// championship points by car id
	static final int[] positionPoints = { 10, 8, 6, 4, 2, 1 };
	static Score[] scores;	// the race's cars, in finishing order once the race is over
	static int activeCar = -1;
	static Score player;	// the player's car: lap and distance left in the lap
	static int lapCount;
	static GameState timer;	// the race whose clock runs
	// track map step of each tile id, as GameCanvas.loadLevel lays the tiles out
	private static final byte[] STEPS = { 1, 4, 3, 2, 1, 4, 3, 2, 1, 1, 1, 1, 1 };
	private static final byte[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 }, DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

	volatile boolean raceOver;	// the player has finished: the cars roll out before the result screen
	int trackLen, trackLenPx;	// lap length in positions and in sixteenths
	private GameCanvas canvas;
	private Thread thread;
	private boolean running;
	private volatile boolean finished;
	private int keys, frames, endFrames, place;

	GameState(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	static void init(int w, int h)
	{
		creditsX = w;
		Globals.mirrorX = w >> 1;
		Race.track = new Race();
		int horizon = h / 3;
		// Rows are evenly spaced on screen; the distance each one shows grows towards the horizon.
		for (int r = 0; r < Race.ROWS; r++)
		{
			// Row 0 sits 16 px above the bottom, and row ROWS would reach the horizon. With h =
			// 160 (horizon 53), row 39 lands at y 56.
			Race.track.rowY[r] = h - 16 - r * (h - 16 - horizon) / Race.ROWS;
			// The start distance is 8r / (ROWS - r). Rows 0 to 4 start at 0, row 20 at 8 and row
			// 39 at 312.
			Race.rowStarts[r] = 8 * r / (Race.ROWS - r);
		}
		Race.drawDistance = Race.rowStarts[Race.ROWS - 1];
	}

	/**
	 * Skips to the level's block: the file starts with u1 count and count s2 block lengths.
	 */
	static void loadLevelHeader(DataInputStream in, int level)
	{
		try
		{
			int skip = 0;
			// Every block length is read, so the stream ends up past the header before the earlier
			// blocks are skipped. The count byte is signed.
			for (int i = 0, n = in.readByte(); i < n; i++)
			{
				int len = in.readShort();
				if (i < level)
					skip += len;
			}
			in.readFully(new byte[skip]);
		} catch (IOException e)
		{
		}
	}

	/**
	 * Draws the track map outline with its top-left origin at (x, y); first also marks the start.
	 */
	static void drawMarker(int x, int y, int rgb, boolean first)
	{
		Graphics g = GMIDlet.graphics;
		g.setColor(rgb);
		if (first)
			g.fillRect(x - 2, y - 2, 5, 5);
		int[] xy = new int[2];
		int dir = startDirection;
		for (int i = 0; i < trackBytes.length; i++)
		{
			int id = trackBytes[i];
			// Parsed as (dir + turn) & 7. Ids 11 and 12 turn an eighth clockwise, 9 and 10 turn
			// anticlockwise, and the heading wraps from 7 to 0.
			dir = dir + (id > 10 ? 1 : id > 8 ? -1 : 0) & 7;
			int px = xy[0], py = xy[1];
			trackOffset(dir, xy, STEPS[id] * mapScale);
			g.drawLine(x + px, y + py, x + xy[0], y + xy[1]);
		}
	}

	/**
	 * Moves xy by step along heading dir: 0 up, then clockwise in eighths.
	 */
	static void trackOffset(int dir, int[] xy, int step)
	{
		xy[0] += DX[dir] * step;
		xy[1] += DY[dir] * step;
	}

	/**
	 * Stat 0: top speed, 1: frames to reach it; each bought level adds 8 to the speed and takes 8
	 * off the acceleration time.
	 */
	static int getStat(int stat, int car, boolean withUpgrades)
	{
		// Upgrade level 2 adds 16 to the top speed, or takes 16 frames off the acceleration time.
		return GameCanvas.carData[2 * car + stat]
				+ (withUpgrades ? (stat == 0 ? 8 : -8) * upgradeLevels[stat] : 0);
	}

	/**
	 * Layout is u1 level, three s4 stats, then six s4 points. loadState reads them back in the
	 * same order.
	 */
	static void saveState(DataOutputStream out) throws IOException
	{
		out.writeByte(GameCanvas.level);
		for (int i = 0; i < 3; i++)
			out.writeInt(stats[i]);
		for (int i = 0; i < 6; i++)
			out.writeInt(points[i]);
	}

	/**
	 * Null, when no snapshot was taken yet, gives the campaign's fresh state.
	 */
	static void loadState(DataInputStream in) throws IOException
	{
		if (in == null)
		{
			GameCanvas.level = 0;
			stats = new int[3];
			points = new int[6];
			return;
		}
		GameCanvas.level = in.readByte();
		for (int i = 0; i < 3; i++)
			stats[i] = in.readInt();
		for (int i = 0; i < 6; i++)
			points[i] = in.readInt();
	}

	/**
	 * The player's place and race time, e.g. "2/6 1:05.3".
	 */
	static String resultText()
	{
		int i = 0;
		// The player must be among scores, or the search runs off the end.
		while (scores[i] != player)
			i++;
		return (i + 1) + "/" + scores.length + " " + time(timer.frames);
	}

	private static String time(int frames)
	{
		// Each frame counts as 70 ms, the run loop's period. 936 frames give 65520 ms, shown as
		// "1:05.5".
		int ms = frames * 70;
		int s = ms / 1000 % 60;
		return ms / 60000 + (s < 10 ? ":0" : ":") + s + "." + ms / 100 % 10;
	}

	static void onSequenceEnd(Car car)
	{
		// Nothing in the race waits for a sprite sequence: Score.update restarts a car's sequence
		// once its mode is -1.
	}

	/**
	 * Loads the level's track (/trx) and its cars and obstacles (/lv), then hands over to the
	 * race. /lv block: u1 lapCount; u1 n + n obstacle types; s2 n obstacles (s2 position, u1 id,
	 * s1 lateral offset); u1 n cars, the player's first, each read by Score.readAttributes.
	 */
	void startGame()
	{
		Race t = Race.track;
		try
		{
			DataInputStream in = new DataInputStream(WrapperMIDlet.getInstance()
					.handleGetResourceAsStream(getClass(), "/a/trx"));
			loadLevelHeader(in, GameCanvas.level);
			GameCanvas.loadLevel(GameCanvas.levelTracks[GameCanvas.level], in);
			in.close();
			in = GameCanvas.openLevelStream(GameCanvas.level);
			lapCount = in.readByte();
			t.obstacleTypes = new byte[in.readByte()];
			in.readFully(t.obstacleTypes);
			t.obstacleIds = new byte[trackLength];
			t.obstacleOffsets = new short[trackLength];
			// Filled with -1 because a zeroed entry would read as obstacle id 0.
			for (int i = 0; i < trackLength; i++)
				t.obstacleIds[i] = -1;
			// A later record for the same position replaces the earlier one. Positions must be
			// below trackLength.
			for (int n = in.readShort(); --n >= 0;)
			{
				int pos = in.readShort();
				t.obstacleIds[pos] = in.readByte();
				t.obstacleOffsets[pos] = in.readByte();
			}
			// The count includes the player's car at index 0, so Race.cars holds one fewer and the
			// count must be at least 1.
			scores = new Score[in.readByte()];
			Race.cars = new Score[scores.length - 1];
			for (int i = 0; i < scores.length; i++)
			{
				Score s = scores[i] = new Score();
				s.readAttributes(in);
				s.reset();
				s.prepare();
				s.start();
				s.accelRate = 8;
				if (i > 0)
					Race.cars[i - 1] = s;
			}
			in.close();
		} catch (IOException e)
		{
		}
		player = Race.playerCar = scores[0];
		trackLen = trackLength;
		// subPos runs in sixteenths of a track position, so a lap is trackLen << 4.
		trackLenPx = trackLen << 4;
		// distance counts down from a full lap to 0.
		player.distance = trackLen;
		Race.wrapSize = trackLength;
		Race.sideSigns = pixelBytes;	// cars keep to the inside of the curves
		Race.rowAt = new byte[trackLength / 2 + 1];
		for (int d = 0, r = 0; d < Race.rowAt.length; d++)
		{
			// Each distance maps to the first row whose start is at least that distance. Distance
			// 1 maps to row 5, the first row to start past 0.
			while (r < Race.ROWS - 1 && Race.rowStarts[r] < d)
				r++;
			Race.rowAt[d] = (byte) r;
		}
		t.offset = 0;
		timer = this;
		canvas.setScreen(null);
	}

	/**
	 * Starts the race, or resumes it after a pause.
	 */
	synchronized void startLevel()
	{
		// running and thread change only under the lock. A resume that comes before the old thread
		// has seen the pause keeps that thread running and never starts a second one.
		running = true;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run()
	{
		while (true)
		{
			long start = System.currentTimeMillis();
			// The frame runs under the lock, so pause, finish and exitLevel never land mid-frame.
			// The repaint stays outside the lock.
			synchronized (this)
			{
				if (!running)
				{
					thread = null;
					return;
				}
				tick();
			}
			canvas.repaintNow();
			// Frames slower than 70 ms are not made up, so the race clock then lags real time.
			long wait = 70 - (System.currentTimeMillis() - start);
			try
			{
				if (wait > 0)
					Thread.sleep(wait);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame: the player's car follows the keys, the computer cars drive, laps are counted.
	 */
	private void tick()
	{
		Race t = Race.track;
		Score p = player;
		int car = GameCanvas.selectedCar;
		// Top speed in sixteenths, parsed as (speed * price / 30) << 4. Speed 120 at price 30
		// gives 1920.
		int top = getStat(0, car, true) * Score.prices[car] / 30 << 4;
		int slow = Race.surfaceType[metaBytes[t.offset]];
		// Surface class 1 takes 25% off the top speed, class 4 takes 40%.
		if (slow > 0)
			top -= top * (20 + 5 * slow) / 100;
		// Once the player has finished, the car coasts and loses 8 a frame.
		if (raceOver)
			keys = 0;
		// Accelerating adds top / (acceleration frames), so from rest the car reaches top speed
		// after about that many frames. That stat must stay above 0 after upgrades. Braking takes
		// 48 a frame.
		if ((keys & 4) != 0)
			p.velocity += top / getStat(1, car, true);
		else
			p.velocity -= (keys & 8) != 0 ? 48 : 8;
		// Off the road the car brakes down to a third of its top speed.
		if (Math.abs(p.offset) > Race.halfWidth && p.velocity > top / 3)
			p.velocity -= 32;
		if (p.velocity > top)
			p.velocity = top;
		if (p.velocity < 0)
			p.velocity = 0;
		// One gear per 16 of velocity. At gear 0 the car cannot steer.
		p.gear = p.velocity >> 4;
		if (p.gear > 0)
			p.offset += ((keys & 2) != 0 ? 4 : 0) - ((keys & 1) != 0 ? 4 : 0);
		// Curves push the car outwards.
		p.offset -= pixelBytes[t.offset] * p.gear >> 6;
		p.offset = Math.max(-Race.halfWidth - 8, Math.min(Race.halfWidth + 8, p.offset));
		// Four positions ahead, the same reach as Race.canHit.
		for (int d = 0; d < 4; d++)
		{
			int pos = (p.trackPos + d) % trackLength;
			byte id = t.obstacleIds[pos];
			int type = id >= 0 ? t.obstacleTypes[id] : -1;
			if ((type == 2 || type == 3 || type == 11) && t.canHit(pos, id, p))
			{
				// The same as for the computer cars: down to speed 30, and only type 3 stays.
				if (type != 3)
					t.obstacleIds[pos] = -1;
				if (p.velocity > 30 << 4)
					p.velocity = 30 << 4;
				GMIDlet.vibrate(200);
			}
		}
		int before = t.offset;
		// Gear g moves g sixteenths a frame, so gear 16 covers one track position.
		p.subPos += p.velocity >> 4;
		if (p.subPos >= trackLenPx)
			p.subPos -= trackLenPx;
		t.offset = p.subPos >> 4;
		// Adding trackLen keeps the step positive across the lap start. From 98 to 2 on a lap of
		// 100, the step is 4.
		p.distance -= (t.offset - before + trackLen) % trackLen;
		if (p.distance <= 0)
		{
			p.distance += trackLen;
			// lap counts completed laps. The race ends when it reaches lapCount.
			if (++p.lap >= lapCount)
				finish();
		}
		t.layout(GameCanvas.centerX);
		p.x = Race.cameraOffset + p.offset;
		for (int i = 0; i < Race.cars.length; i++)
			Race.cars[i].surface = metaBytes[Race.cars[i].trackPos];
		Score.updateAll(Race.cars, true);
		place = 1;
		// Only cars strictly ahead count, so a tie goes to the player.
		for (int i = 0; i < Race.cars.length; i++)
			if (progress(Race.cars[i]) > progress(p))
				place++;
		// The clock stops at the finish. 20 frames later the race ends, won only if the sort put
		// the player first.
		if (!raceOver)
			frames++;
		else if (--endFrames == 0)
			exitLevel(scores[0] == p);
	}

	private static int progress(Score s)
	{
		// The player's progress comes from the countdown distance, the other cars' from their
		// track position.
		return s.lap * trackLength + (s == player ? trackLength - s.distance : s.trackPos);
	}

	void render()
	{
		Graphics g = GMIDlet.graphics;
		Race t = Race.track;
		int w = GameCanvas.canvasWidth, h = GameCanvas.canvasHeight;
		g.setColor(0x6FA8DC);
		g.fillRect(0, 0, w, h);
		// Rows are painted from the horizon down, so nearer rows cover farther ones. Each band
		// reaches the row below it, and row 0 reaches the screen bottom.
		for (int r = Race.ROWS - 1; r >= 0; r--)
		{
			int y = t.rowY[r], pos = (t.offset + Race.rowStarts[r]) % trackLength;
			int band = (r > 0 ? t.rowY[r - 1] : h) - y, half = t.rowOffset(Race.halfWidth, r);
			// Stripe and kerb colours alternate every 8 track positions.
			int stripe = pos >> 3 & 1, kerb = half + t.rowOffset(6, r);
			g.setColor(stripe == 0 ? 0x2E8B2E : 0x267A26);
			g.fillRect(0, y, w, band);
			g.setColor(stripe == 0 ? 0xE0E0E0 : 0xC02020);
			g.fillRect(t.rowX[r] - kerb, y, 2 * kerb, band);
			g.setColor(metaBytes[pos] == 0 ? 0x707070 : 0xB08850);
			g.fillRect(t.rowX[r] - half, y, 2 * half, band);
		}
		for (int d = Math.min(Race.drawDistance, Race.rowAt.length); --d >= 0;)
		{
			int pos = (t.offset + d) % trackLength;
			if (t.obstacleIds[pos] >= 0)
			{
				int r = Race.rowAt[d], size = t.rowOffset(12, r) + 2;
				g.setColor(t.obstacleTypes[t.obstacleIds[pos]] == 3 ? 0xFFFFFF : 0xFF8000);
				g.fillRect(t.rowX[r] + t.rowOffset(t.obstacleOffsets[pos], r) - size / 2,
						t.rowY[r] - size, size, size);
			}
		}
		for (int i = 0; i < Score.queueSize; i++)
			Score.drawQueue[i].draw(0, 0);
		// rear-view mirror: the cars 12 to 100 positions behind
		g.setColor(0x202020);
		g.fillRect(Globals.mirrorX - 28, 6, 56, 16);
		for (int i = 0; i < Race.cars.length; i++)
		{
			// Negative gaps are behind the camera.
			int gap = Race.wrapDistance(Race.cars[i].trackPos, t.offset, Race.wrapSize >> 1);
			if (gap > -100 && gap <= -12)
				Race.cars[i].draw(0, 0);
		}
		// The lap shown stops at lapCount, which lap reaches on finishing.
		BitmapFont.drawString(1, Math.min(player.lap + 1, lapCount) + "/" + lapCount, 2, 2,
				Graphics.TOP | Graphics.LEFT);
		BitmapFont.drawString(1, place + "/" + scores.length, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
		BitmapFont.drawString(1, time(frames), w >> 1, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	void keyDown(int key)
	{
		keys |= keyBit(key);
	}

	void keyUp(int key)
	{
		keys &= ~keyBit(key);
	}

	// 1 left, 2 right, 4 accelerate, 8 brake
	private static int keyBit(int key)
	{
		switch (key)
		{
		case -3: case '4': return 1;
		case -4: case '6': return 2;
		case -1: case -5: case '2': case '5': return 4;
		case -2: case '8': return 8;
		}
		return 0;
	}

	synchronized void pause()
	{
		running = false;
		// Keys held at the pause are dropped so they don't stay pressed after a resume.
		keys = 0;
	}

	boolean isFinished()
	{
		return finished;
	}

	/**
	 * Stops the clock and fixes the finishing order; the cars roll on for 20 frames.
	 */
	synchronized void finish()
	{
		// Only the first call sorts. Later calls leave the order alone.
		if (raceOver)
			return;
		raceOver = true;
		endFrames = 20;
		// Insertion sort by progress, highest first. Cars with equal progress keep their order.
		for (int i = 1; i < scores.length; i++)
			for (int j = i; j > 0 && progress(scores[j]) > progress(scores[j - 1]); j--)
			{
				Score s = scores[j];
				scores[j] = scores[j - 1];
				scores[j - 1] = s;
			}
	}

	/**
	 * Ends the race (won puts the player first), awards credits and score by place and opens
	 * the result screen.
	 */
	synchronized void exitLevel(boolean won)
	{
		if (finished)
			return;
		finish();
		int i = 0;
		while (scores[i] != player)
			i++;
		// A win shifts the cars ahead of the player down one place and leaves i at 0.
		for (; won && i > 0; i--)
			scores[i] = scores[i - 1];
		if (won)
			scores[0] = player;
		// With six cars, first place earns 5 credits and 1500 score, and last place earns 0
		// credits and 250.
		stats[0] += scores.length - 1 - i;
		stats[2] += (scores.length - i) * 250;
		running = false;
		canvas.setScreen(canvas.createScreen(45, null));
		// Set last, after the result screen is in place.
		finished = true;
	}

	void release()
	{
		pause();
	}
}
