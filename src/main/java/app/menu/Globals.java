package app.menu;

/**
 * Race-wide values shared by the track cars.
 */
final class Globals
{
	static int spawnDelay;	// start delay read from the level's car records
	/**
	 * Set by GameState.init to half the screen width.
	 */
	static int mirrorX;	// x of the rear-view mirror's centre
}
