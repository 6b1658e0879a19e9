package app.menu;

/**
 * The road as the track cars see it: the visible rows, the obstacles near the camera and the
 * constants of the road. The instance is the current track (Race.track).
 */
final class Race
{
	static Score playerCar;
	static Score[] cars;
	static Race track;
	static int cameraOffset, halfWidth, wrapSize, lapDistance, laneSize;
	static int reachFront, reachBack, gapFront, gapBack;
	static int[] randomRange;
	static byte[] lapStart, surfaceType, tileIdx, sideSigns;
	static int[] tileStarts;

	int offset;
	int[] tileY, tileColors, tileMask;
	byte[] tileIds, tileTypes;
	short[] accelTable;

	static int wrapDistance(int a, int b, int half)
	{
		return 0;
	}

	static int pickSpeed(int lo, int hi)
	{
		return lo;
	}

	boolean canHit(int obstacle, byte id, Score car)
	{
		return false;
	}

	int tileOffset(int lateral, int row)
	{
		return lateral;
	}
}
