package app.menu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One race, started from the menus, plus the campaign state the menu screens read and write.
 */
public final class GameState implements Runnable
{
	static int[] stats = new int[3];
	static int hudY;
	static int[] bounds = new int[4];
	static byte difficulty;
	static byte[] upgradeLevels = new byte[2], upgradeBase = new byte[2];
	static Car mainCar, opponentCar;
	static Car[] aiCars = new Car[5];
	static int startDirection;
	static byte[] trackBytes, pixelBytes, metaBytes;
	static int trackLength;
	static int speed = 2;
	static int[] points = new int[6];
	static final int[] positionPoints = { 10, 8, 6, 4, 2, 1 };
	static Score[] scores;
	static int activeCar = -1;
	static Score player;
	static int lapCount;
	static GameState timer;

	boolean inGame;
	int trackLen, trackLenPx;
	private GameCanvas canvas;

	GameState(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	static void init(int w, int h)
	{
		hudY = w;
	}

	static void loadLevelHeader(DataInputStream in, int level)
	{
	}

	static void drawMarker(int x, int y, int rgb, boolean first)
	{
	}

	static void trackOffset(int dir, int[] xy, int step)
	{
	}

	static int getStat(int stat, int car, boolean withUpgrades)
	{
		return 0;
	}

	static void saveState(DataOutputStream out) throws IOException
	{
	}

	static void loadState(DataInputStream in) throws IOException
	{
	}

	static String resultText()
	{
		return "";
	}

	static void onSequenceEnd(Car car)
	{
	}

	void startGame()
	{
		canvas.setScreen(null);
	}

	void startLevel()
	{
	}

	public void run()
	{
	}

	void render()
	{
	}

	void keyDown(int key)
	{
	}

	void keyUp(int key)
	{
	}

	void pause()
	{
	}

	boolean isFinished()
	{
		return false;
	}

	void exitLevel(boolean won)
	{
	}

	void finish()
	{
	}

	void release()
	{
	}
}
