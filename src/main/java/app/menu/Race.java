package app.menu;

/**
 * The road as the track cars see it: the screen rows ahead of the camera, the obstacles near it
 * and the constants of the road. The instance is the current track (Race.track).
 */
final class Race
{
	static final int ROWS = 40;	// road rows from the camera (row 0, bottom) to the horizon
	static Score playerCar;
	static Score[] cars;	// the computer-driven cars
	static Race track;
	static int cameraOffset;	// screen x of the road centre on the player's row
	static int wrapSize;	// the lap length: distances wrap at half of it
	static int drawDistance;	// draw distance: where the horizon row starts
	static int halfWidth = 72, laneSize = 200;	// road half width; rows * depth per sprite sequence
	static int reachFront = 20, reachBack = 20, gapFront = 4, gapBack = 4;
	static int[] randomRange = { 0, 5 };	// [1]: a car off the road waits 50 + 10 * (0 .. [1] - 1) frames
	static byte[] lapStart = { 9, 0, 1, 0, 1, 1 };	// by car id: the lap on which the car pulls off the road for a while
	static final byte[] surfaceType = { 0, 1, 2, 3, 4 };	// slowdown class of each surface id
	static byte[] rowAt;	// distance ahead of the camera -> row
	static byte[] sideSigns;	// by track position: the side of the road cars keep to
	static int[] rowStarts = new int[ROWS];	// distance ahead of the camera at which each row starts

	int offset;	// camera position on the track
	int[] rowX = new int[ROWS];	// screen x of the road centre on each row
	int[] rowY = new int[ROWS];	// screen y of each row
	int[] rowObstacles = new int[ROWS + 24];	// per row: up to two obstacles (track position + 1), 16 bits each
	byte[] obstacleIds;	// by track position: obstacle id, -1 = none
	byte[] obstacleTypes;	// by obstacle id: 2 and 11 are knocked away when hit, 3 stays
	short[] obstacleOffsets;	// by track position: the obstacle's lateral offset (> 0 right of the centre)

	/**
	 * Signed distance from b to a on the lap, taking the shorter way round: half is half the lap.
	 */
	static int wrapDistance(int a, int b, int half)
	{
		// a and b must lie within one lap. On a lap of 100 with half 50, from 98 to 2 gives 4, and
		// from 2 to 98 gives -4.
		int d = a - b;
		if (d > half)
			d -= GameState.trackLength;
		else if (d < -half)
			d += GameState.trackLength;
		return d;
	}

	/**
	 * A random speed between lo and hi (either may be the larger).
	 */
	static int pickSpeed(int lo, int hi)
	{
		// The remainder lies in -100..100, so its absolute value is a percentage from 0 to 100. lo
		// 100 and hi 200 at 50 give 150.
		return lo + (hi - lo) * Math.abs(GameCanvas.random.nextInt() % 101) / 100;
	}

	/**
	 * Whether the car touches the obstacle at track position obstacle: at most 4 positions before
	 * it and overlapping it sideways.
	 */
	boolean canHit(int obstacle, byte id, Score car)
	{
		int d = wrapDistance(obstacle, car.trackPos, wrapSize >> 1);
		return d >= 0 && d < 4 && Math.abs(car.offset - obstacleOffsets[obstacle]) < 20;
	}

	/**
	 * Screen x offset of a lateral road offset on a row; rows behind the camera (< 0) are wider.
	 */
	int rowOffset(int lateral, int row)
	{
		// Row 0 shows the full offset and row 20 shows half of it, so 72 there gives 36.
		return lateral * (ROWS - row) / ROWS;
	}

	/**
	 * Lays out the rows for the camera position: the road centre follows the curves ahead, and
	 * the obstacles ahead are entered into the rows' masks.
	 */
	void layout(int centerX)
	{
		int bend = 0, shift = 0;
		for (int r = 0; r < ROWS; r++)
		{
			// The curve is summed twice, into bend and then into shift, so the centre line bends
			// away more with each row.
			bend += GameState.pixelBytes[(offset + rowStarts[r]) % GameState.trackLength];
			shift += bend;
			rowX[r] = centerX + (shift >> 5);
		}
		cameraOffset = rowX[1];
		for (int r = 0; r < rowObstacles.length; r++)
			rowObstacles[r] = 0;
		for (int d = Math.min(drawDistance, rowAt.length); --d >= 0;)
		{
			int pos = (offset + d) % GameState.trackLength;
			if (obstacleIds[pos] >= 0)
			{
				int r = rowAt[d];
				// The low half holds the first obstacle entered, which is the farthest, and the
				// high half holds the second. A third obstacle on the row is dropped. Storing
				// position + 1 keeps 0 for an empty slot.
				if ((rowObstacles[r] & 0x7FFF) == 0)
					rowObstacles[r] |= pos + 1;
				else if (rowObstacles[r] >> 16 == 0)
					rowObstacles[r] |= pos + 1 << 16;
			}
		}
	}
}
