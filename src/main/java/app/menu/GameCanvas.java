/*
 * Runs everything outside the race itself on one full-screen canvas. run() is a state machine
 * driven by screenState: it loads every resource behind a splash, title and intro sequence with a
 * progress bar, then runs the menu loop, starts races and waits for them to end. Outside a race,
 * keyPressed queues keys in pendingKey for the worker thread, which passes them to handleInput and
 * the current MenuPanel; menu choices come back through onMenuAction, which builds screens with
 * createScreen and switches them with setScreen. paint only draws after repaintNow has cleared
 * repaintDone. Options, scores and championship progress live in one record store record, written
 * by saveRecord and read back in the same field order by loadSaveRecord; vector sprites and track
 * tiles are also decoded here.
 */
package app.menu;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

/**
 * Runnable because run() serves twice: called from start() it only shows the canvas and starts a
 * worker thread, which calls run() again to do the loading and the menu and race loops.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	
	/**
	 * Set once in start() and used by paint to center the progress bar horizontally.
	 */
	public static int screenWidth;
	public static String[] texts;
	/**
	 * Static so static helpers can reach it: openLevelStream uses its class for resource lookup
	 * and openUrl calls destroyApp on it.
	 */
	public static GMIDlet midlet;
	/**
	 * The race in progress, or null between races. It is created by the btnStartRace action and
	 * released when a race is quit, restarted or finished.
	 */
	public static GameState game;
	private Display display;

	private UiElement btnContinue, btnExitConfirm, btnPlay, btnQuickStart, btnFinalContinue, btnNextRace, btnDecline, btnRace;
	private UiElement btnExit, btnRestart, btnAbout, btnHelp, btnHighScores, btnQuitRace;
	protected UiElement backButton;
	private UiElement btnResumeGame, btnUpgrades, btnResults, btnNewGame, btnChampionship;
	private static UiElement btnResetData, btnRetryCar;
	private UiElement btnOptions;
	/**
	 * Saved and loaded as a short in the record; reset to -1 whenever progress is wiped.
	 */
	private static int saveLevel = -1;
	private UiElement btnUnits;
	private long timerDue = Long.MAX_VALUE;	// time at which the menu music is restarted
	private UiElement btnUnlockGo, btnStartRace, btnShareMenu, btnShare, btnQuitRaceConfirm, btnVolume, btnSound, btnOptionsBack,
	          btnLanguageDone, btnLangSelect;
	
	/**
	 * -1 until loadLanguages has run, then the number of languages whose text file exists.
	 * Language choices are offered only when this is above 1.
	 */
	private static int languageCount = -1;
	/**
	 * Index into languageCodes, saved as one byte. A value below 0 at start means no language was
	 * ever chosen, which makes the loader show the language menu.
	 */
	public static int languageIndex = -1;
	
	public static String[] languageCodes;
	
	/**
	 * Suffix of the font resource last loaded: null before the first load, "" for the default
	 * font, "__ru" or "__el" otherwise. loadStrings uses its length to decide whether the default
	 * font must be reloaded.
	 */
	private static String languageSuffix;

	/**
	 * The worker thread started in run() case 1; it runs loading, menu and race states until
	 * screenState becomes -1.
	 */
	private static Thread runner;
	/**
	 * One-slot key queue written by keyPressed on the UI thread and emptied by the worker thread.
	 * A key that arrives before the previous one was handled replaces it; 0 means empty.
	 */
	private int pendingKey;
	/**
	 * Set by showNotify and cleared to 0 by hideNotify; checkPause polls it until it is positive
	 * again.
	 */
	private long showTime;
	/**
	 * Set by hideNotify; a non-zero value tells checkPause that the system hid the canvas, and
	 * case 4 of run() plays no race music while it is set.
	 */
	private long hideTime;
	
	/**
	 * carLock serializes the car-select car between its update and draw in paint and the painting
	 * of menus flagged with 16. waitLock is used only as a timed wait object for frame pacing and
	 * pause polling.
	 */
	private final Object carLock = new Object(), waitLock = new Object();
	
	/**
	 * Serialized GameState saved after each won championship race; restored by Restart and Play.
	 * Stored in the record behind a short length, so it must stay under 32768 bytes.
	 */
	private byte[] saveData;
	
	private UiElement btnResetPrompt, btnResetConfirm;
	/// GUI ////////////////////////////////////////////////////////////////////////////////////////
	MenuPanel mainMenu, 
	                   scoreMenu,
			           currentScreen, 
			           languageMenu;
	private static int gameState = -1;	// -2:title logo, -1:title image, 0:intro, 1:game, 2:menu
	private MenuPanel lastMenu, lastGameMenu, confirmMenu;
	private UiElement btnSoundOn, btnSoundOff;
	public static int level;
	private Image splashImage;
	private Image langImage;
	public static Image titleImage;
	public static int screenState = 1;	// 1 - start loading, 2 - loading, 3 - menu, 4 - start game, 5 - running, -1 - exit
	public static String[] textLines;
	/**
	 * Set to 1 when loading starts; openLevelStream returns null until then.
	 */
	private static int resourcesReady;
	public static Random random;
	public static long lastTime;
	
	/**
	 * Number of levels, read from the level resource. Level indices run 0 to levelCount - 1;
	 * reaching levelCount means the championship is complete.
	 */
	private static int levelCount = 1;
	/**
	 * Pixel bytes of each track tile, indexed by tile id; loadLevel concatenates them in track
	 * order.
	 */
	public static byte[][] tilePixels;
	/**
	 * Per-tile data parallel to tilePixels. loadLevel copies tilePixels[id].length bytes from
	 * each, so each entry must be at least that long.
	 */
	private static byte[][] tileMeta;
		
	/**
	 * Five high scores in descending order; a 0 entry ends the visible list in createMenu.
	 */
	private int[] topScores;
	private String[] topNames;

	/**
	 * Seed for resetScores; entries pair by index with defaultScores.
	 */
	private static final String[] defaultNames =
	{
		"McQueen", "Piston", "Gasket", "Sparky", "Nitro"
	};
	private static final int[] defaultScores =
	{
		8000,      5000,       3000,    2000,        1000
	};

	/**
	 * Index into Car.cars and carNames of the car shown on the car select screen.
	 */
	static int selectedCar = 0;
	private MenuPanel carSelectMenu;
	public static String[] carNames;
	
	public static byte[] levelData;
	private int animTicks;
	private boolean waitingSound;

	/**
	 * Saved as a short. When it is 0 or below, cars above bestLevel are drawn locked even outside
	 * a championship.
	 */
	private static short unlockCount;
	/**
	 * Highest level index that may be chosen: level select offers the go command only when level
	 * <= unlockedLevels. Reset to 2, raised by saveProgress outside demo mode.
	 */
	private int unlockedLevels = 2;
	/**
	 * Cars with an index above this are drawn with the lock icon on car select.
	 */
	private static byte bestLevel = 0;
	/**
	 * The level select screen while it is shown; handleInput gives it Left/Right level cycling.
	 * Cleared when leaving it.
	 */
	private MenuPanel storeMenu;
	/**
	 * The locked-level text, taken from texts[37] after each text load; texts[37] is blanked for
	 * unlocked levels and restored from here for locked ones.
	 */
	private String backupText;
	/**
	 * True while a championship run is active (Play, Next race, final Continue); false for quick
	 * races. It decides whether progress is saved and which result commands appear.
	 */
	public static boolean inGame;

	public static byte[] carData, trackData;
	static byte[] levelTracks, levelExtras;
	public static byte[] ghostData;
	public static short lastCarId;
	/**
	 * Start heading of each track, read by loadLevel for the track id.
	 */
	static byte[] trackStartDirs;

	/**
	 * 0 means the canvas size is not known yet; the first serviced paint fills these four fields.
	 */
	public static int canvasWidth = 0, 
						canvasHeight, 
						centerX, 
						centerY; 
 /**
   * The last three characters typed by the player after '#'.
   */
	private StringBuffer keyBuffer = new StringBuffer(3);
/**
  * Boolean used to indicate that '#' was pressed by player in order to activate the cheats;
  * 
  */
	private boolean cheatMode;
	/**
	 * Flipped by the "33*" cheat code.
	 */
	private static boolean cheatToggle = false;
	
    private int selectedCol = 0, 
                selectedRow = 0;

    private int[][] carUpgrades = new int[2][3*2]; // selected shown as 2, unselected as 1.

	private static String portalUrl = null;
	private UiElement btnPortal;
	private MenuPanel portalMenu;

	/**
	 * Set when the language resource holds a "demo" entry. It hides the sound toggle, stops
	 * unlocking levels and sends play beyond level 3 or a quick start to the demo screen.
	 */
	private static boolean demoMode;

	private static String demoMsg;
	private UiElement btnDemoUrl;
	private static String demoUrl;
	/**
	 * Read from the level resource, one short per level, sized by a leading short count.
	 */
	static int[] levelLengths;
	/**
	 * Width of image 41 and the y of the upper tile row; both set after the image sets load.
	 * horizonY is the title image height minus the tile width.
	 */
	private int tileWidth, horizonY;
	
	private long startTime;
	/**
	 * Loading percentage, 0 to 100. addLoadProgress clamps it at 100, and drawProgressBar draws
	 * nothing at exactly 100.
	 */
	private static int loadProgress = 0;
	static boolean showProgress = false;

	/**
	 * One colour per one-pixel row of the four-row progress bar, used for the part not yet filled;
	 * progressColors gives the filled part.
	 */
	private static int[] progressBgColors = new int[]
	{
		0x000000, 0x000000, 0x404040, 0x808080	
	};
	private static int[] progressColors = new int[]
	{
		0xE53938, 0xE53938, 0xC61515, 0xB01414
	};
	private String[] introLines;
	/**
	 * True when the language code contains "bp"; such languages get a shorter minimum load time
	 * and no intro screen.
	 */
	private boolean isBpLanguage = false;

	/**
	 * Decoded vector sprites from loadSprites: frame index, then one short array per drawing
	 * primitive, as described at drawSprite.
	 */
	static short[][][] spriteFrames;
 
	/**
	 * Type 6 lines drawn since the last flushPending, so their stored previous position can be
	 * reset. Holds 16 entries.
	 */
	private static short[][] pendingLines;
	private static short pendingCount;
	/**
	 * Target colour that drawSprite blends into sprite colours; its weight grows with the scale
	 * argument.
	 */
	static int tintR = 10, tintG = 10, tintB = 10;
	/**
	 * true means no paint is pending. repaintNow clears it and paint sets it again, so
	 * system-triggered paints draw nothing.
	 */
	private static boolean repaintDone = true;

	public GameCanvas(GMIDlet midlet)
	{
		// Kept static so static helpers and other classes reach the MIDlet through this field.
		GameCanvas.midlet = midlet;
        display = Display.getDisplay(WrapperMIDlet.getInstance());
		random = new Random( System.currentTimeMillis() );
		// Starts the session key from the clock; loadSaveRecord replaces it with the saved key
		// when a readable record exists.
		Store.sessionKey = System.currentTimeMillis();
	}

	/**
	 * Draws the screen for gameState: the race, the splash, the title, the intro or a menu over a
	 * shared backdrop, and the loading bar last on top. Returns at once unless repaintNow
	 * requested the paint.
	 */
	public final void paint(Graphics graphicsObj)
	{
		// Published before the early return because the GMIDlet and BitmapFont drawing helpers
		// draw through this static field.
		GMIDlet.graphics = graphicsObj;
		// only paint when a repaint was requested through repaintNow()
		if (repaintDone) 
			return;
		repaintDone = true;
		
		// The size is read on the first serviced paint; center values are halves, e.g. 176 x 208
		// gives 88, 104.
		if (canvasWidth == 0)
		{
			canvasWidth = getWidth();
			canvasHeight =  getHeight();
			centerX = canvasWidth >> 1;
			centerY = canvasHeight >> 1;
		}

		// Cancels any translation left on the Graphics so that all coordinates below are absolute
		// canvas positions.
		GMIDlet.graphics.translate( 0 - GMIDlet.graphics.getTranslateX(), 0 - GMIDlet.graphics.getTranslateY() );
		GMIDlet.graphics.setClip( 0, 0, canvasWidth, canvasHeight );
		
		if ( gameState == 1 ) // GAME
		{
			game.render();
		}
		else if ( gameState == -2 )
		{
			if ( splashImage != null )
			{
				GMIDlet.graphics.setColor( 0xFFFFFF );
				GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
				GMIDlet.drawImage( splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
		else if ( gameState == -1 && GMIDlet.images != null && GMIDlet.images[1] != null )
		{
			GMIDlet.graphics.setColor( 0x6D1919 );
			GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
			GMIDlet.drawImageIndex( 1, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
			
			GMIDlet.drawImage( titleImage, centerX, centerY - 47, Graphics.HCENTER | Graphics.TOP );
			GMIDlet.graphics.drawImage( langImage, centerX, centerY + 21, Graphics.HCENTER | Graphics.TOP );
		}
		else if ( gameState == 0 ) // INTRO
		{							
			GMIDlet.graphics.setColor( 0x0 );
			GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );
			
			// Intro text: each wrapped line of introLines advances by one line height of font 2,
			// then textLines[67] follows in font 1.
			int y = 5;
			for ( int i = 0; i < introLines.length; i++ )
			{
				BitmapFont.drawString( 2, introLines[i], centerX, y, Graphics.HCENTER | Graphics.TOP );				
				y += BitmapFont.getAdvance( 2 );
			}
			
			BitmapFont.drawString( 1, textLines[67], centerX, y, Graphics.HCENTER | Graphics.TOP );

			// the copyright line is split into two lines after "xar"
			final int splitChar	= Math.max( textLines[68].indexOf( "xar" ), textLines[68].indexOf( "XAR" ) ) + 3;
			// The character at splitChar is skipped between the two halves. If neither marker is
			// found, max gives -1 and splitChar is 2, so "ABCDE" shows "AB" and "DE".
			BitmapFont.drawString( 2, textLines[68].substring( 0, splitChar ), centerX, centerY + 10 , Graphics.HCENTER | Graphics.TOP );
			BitmapFont.drawString( 2, textLines[68].substring( splitChar + 1 ), centerX, centerY + 10 + BitmapFont.getAdvance( 2 ), Graphics.HCENTER | Graphics.TOP );

			GMIDlet.drawImageIndex( 2, 10 , centerY + 36, Graphics.LEFT | Graphics.TOP );
			GMIDlet.drawImageIndex( 3, canvasWidth - 10, centerY + 36, Graphics.RIGHT | Graphics.TOP );						
		}
		else if (currentScreen != null) // menu screen
		{
			GMIDlet.graphics.setColor( 0x0 );
			GMIDlet.graphics.fillRect( 0, 0, canvasWidth, canvasHeight );

			GMIDlet.graphics.setColor( 0x6B0E05 );
			// Dark red band between the upper tile row at horizonY and the lower row 15 pixels
			// above the bottom edge.
			GMIDlet.graphics.fillRect( 0, horizonY, canvasWidth, canvasHeight - 15 - horizonY );

			// Repeats tile image 41 across the width along both rows, bottom-anchored at horizonY
			// and at canvasHeight - 15.
			for (int i = 0; i < canvasWidth; i += tileWidth)
			{
				GMIDlet.drawImageIndex( 41, i, canvasHeight - 15, Graphics.BOTTOM | Graphics.LEFT );
				GMIDlet.drawImageIndex( 41, i, horizonY, Graphics.BOTTOM | Graphics.LEFT );
			}
			GMIDlet.drawImage( titleImage, centerX, 0, Graphics.HCENTER | Graphics.TOP );

			// Styles 18 and 30 are the car screens drawn in the else branch; every other style
			// gets the optional extras below.
			if ( currentScreen.style != 18 && currentScreen.style != 30 )
			{
				if ( currentScreen.style == 17 )
				{
					// Upgrade screen: credits counter at the top right, then two rows of six
					// upgrade boxes from carUpgrades, with arrows beside the row under
					// selectedRow.
					int y = currentScreen.offsetY + 10;
					GMIDlet.drawImageRegion( 7, GameState.creditsX - 5 - GMIDlet.getImageWidth( 7 ) / 4, 2, 4, 1, 1, 0 );
					GMIDlet.drawNumber( 32, GameState.stats[0], 2, GameState.creditsX - 5, 2 + GMIDlet.getImageHeight( 7 ), 0, true, false );

					// Image 4 holds two box frames side by side, so frameW is one box; the six
					// boxes span 6 * frameW, hence minX = centerX - 3 * frameW.
					final int arrowH = GMIDlet.getImageHeight(4) + 1, frameW = GMIDlet.getImageWidth(4) / 2;
					int minX = centerX - frameW * 3;
					
					for (int i = 0; i < 2; ++i)
					{
						BitmapFont.drawString( 2, i == 0 ? textLines[2] : textLines[3], centerX, y, Graphics.HCENTER | Graphics.BOTTOM );

						for (int j = 0; j < carUpgrades[i].length; ++j )
						{
							// Bought boxes (value above 0) and empty boxes are drawn with
							// different regions of image 4.
							if ( carUpgrades[i][j] > 0 )
							{
								GMIDlet.drawImageRegion( 4, minX + j * frameW, y, 2, 1, 0, 0 );
							}
							else
							{
								GMIDlet.drawImageRegion( 4, minX + j * frameW, y, 2, 1, 1, 0 );
							}
						}
						if ( i == selectedRow )
						{
							// Arrow images sit 4 pixels outside the row on each side and are
							// centered vertically on the box height arrowH.
							GMIDlet.drawImageRegion( 31, minX - (GMIDlet.getImageWidth(31) / 2) - 4, y + (arrowH - (GMIDlet.getImageHeight(31))) / 2, 2, 1, 0, 0 );
							GMIDlet.drawImageRegion( 31, minX + 6 * frameW + 4, y + (arrowH - (GMIDlet.getImageHeight(31))) / 2, 2, 1, 1, 0 );
						}
						y += BitmapFont.getAdvance( 2 ) + (GMIDlet.getImageHeight( 4 )) +8;
					}
				}
				else if ( (currentScreen.flags & 256) != 0 )
				{
					String levelStr = texts[36] + " " + (level + 1);

					int y = currentScreen.offsetY + 30;
					BitmapFont.drawString( 2, levelStr, centerX, y, Graphics.HCENTER | Graphics.TOP );

					y += 10;
					if ( level > unlockedLevels ) 
					{
						GMIDlet.drawImageIndex( 8, centerX, y + 5, Graphics.HCENTER | Graphics.TOP );
					}				

					y += 10;
					// Height left for the map between y and the lower tile row.
					int h = canvasHeight - 15 - GMIDlet.getImageHeight( 41 ) - y;
	
					// Centers the map on its bounds: with bounds[0] = -20 and bounds[2] = 60, the
					// map midpoint 20 lands on centerX, so x = centerX - 20.
					int x = centerX - (GameState.bounds[2] + GameState.bounds[0]) / 2;
					// Vertical centering within h, clamped to 0 when the map is taller; adding y -
					// bounds[1] then moves the map top to that spot.
					int y1 = (h - (GameState.bounds[3] - GameState.bounds[1])) / 2;
					if ( y1 < 0 )
					{
						y1 = 0;
					}
					y1 = y - GameState.bounds[1] + y1;
	
					// track map with a dark shadow
					GameState.drawMarker( x + 1, y1, 0x0, false );
					GameState.drawMarker( x, y1 + 1, 0x0, false );
					
					// Four yellow passes one pixel apart horizontally and vertically thicken the
					// map line over the shadow drawn just before.
					for ( int j = 0; j < 2; ++j )
					{
						GameState.drawMarker( x - 1 + j, y1, 0xFFDB00, j == 0 );
						GameState.drawMarker( x, y1 - 1 + j, 0xFFDB00 , false);
					}
					// On level select, arrows left and right of the map show that Left/Right cycle
					// through levels.
					if( currentScreen == storeMenu ) 
					{
						final int w = GMIDlet.getImageWidth( 31 );
						final int halfW = w >> 1;
						final int margin = w * 2;
						GMIDlet.drawImageRegion( 31, margin, y + ( h >> 1 ) - halfW, 2, 1, 0, 0 );
						GMIDlet.drawImageRegion( 31, canvasWidth - margin, y + ( h >> 1 ) - halfW, 2, 1, 1, 0 );
					}	
				}
				else if ( currentScreen.style == 35 && GMIDlet.images[30] != null ) 
				{
					GMIDlet.drawImageIndex( 30, (canvasWidth - GMIDlet.getImageWidth( 30 )) / 2 + 20, currentScreen.offsetY + 13, Graphics.LEFT | Graphics.TOP );
				}
			}
			else // CAR SELECT
			{
				// Car height from its top and bottom extents; the car is placed that far below the
				// menu start so it sits above the stat lines.
				int carHeight = -Car.cars[selectedCar].getTop() + Car.cars[selectedCar].getBottom();
				int carY = currentScreen.startY + carHeight - 5;
				
				BitmapFont.drawString( 0, carNames[selectedCar], centerX, canvasHeight - 15, Graphics.HCENTER | Graphics.TOP );

				// Update and draw happen under carLock so a car that is being reset elsewhere is
				// not drawn half changed.
				synchronized( carLock )
				{									
					Car.cars[selectedCar].setPosition( 0, carY );
					
					// The car starts at the right edge (see initCarSelect); once it reaches the
					// center its mode selects the next action: mode 0 gets action 1 with waitTime
					// cleared, mode -1 gets action 2.
					if ( Car.cars[selectedCar].screenX <= centerX )
					{
						if ( Car.cars[selectedCar].mode == 0 )
						{
							Car.cars[selectedCar].waitTime = 0;
							Car.cars[selectedCar].setAction( 1, false );
						}
						else if ( Car.cars[selectedCar].mode == -1 )
						{
							Car.cars[selectedCar].setAction( 2, false );
						}
					}

					Car.cars[selectedCar].update(); 
					Car.cars[selectedCar].draw( 0, 0 );
				}
				
				if ( currentScreen == carSelectMenu )
				{
					// The lock icon shows for cars above bestLevel during a championship, or in
					// any mode when unlockCount is 0 or below.
					if ( selectedCar > bestLevel && ( inGame || unlockCount <= 0 ) )
					{
						GMIDlet.drawImageIndex( 8, centerX, carY, Graphics.HCENTER | Graphics.BOTTOM );
					}
					
					// Subtraction binds tighter than the shift, so this is (canvasWidth - 109) /
					// 2: on a 176-pixel screen x is 33, centering a 109-pixel column.
					int x = canvasWidth - 109 >> 1;
					int y = carY + (BitmapFont.getAdvance( 2 ) + 3);
					
					++animTicks;
					String units = texts[77];
					// Sound flag 64 holds the units option; a non-zero value switches the postfix
					// to texts[76], which drawStatLine also checks to rescale the value.
					if (GMIDlet.getSoundFlag(64) != 0)
					{
						units = texts[76];
					}
					// The inner call draws stat 0 and returns the y below it, which positions stat
					// 1 with its "s" postfix.
					drawStatLine( x, drawStatLine( x, y, 2, 0, units ), 3, 1, "s" );
				}
			}
			// Menus flagged 16 paint under carLock too, so they never overlap a car update.
			if ( (currentScreen.flags & 16 ) != 0 )
			{
				synchronized( carLock )
				{
					currentScreen.paint(GMIDlet.graphics);
				}
			} 
			else
			{
				currentScreen.paint(GMIDlet.graphics);	
			}			
		}
		// Clears any translation the menu painting left before the progress bar is drawn in
		// absolute coordinates.
		GMIDlet.graphics.translate( - GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY() );
		if ( screenState == 4 || showProgress )
		{
			// While loading (screenState 2) the bar sits on the lower tile row; when a race is
			// being prepared it is centered vertically.
			drawProgressBar( screenWidth / 2, screenState != 2 ? centerY : canvasHeight - 15 );
		}
	}

	// returns new y
	private static int drawStatLine( final int x, final int y, final int textI, final int statI, final String postfix )
	{
		// Reads the stat through GameState.getStat with the final flag set to true; stat 0
		// re-reads it with false below and derives its shown value from that.
		final int raw = GameState.getStat( statI, selectedCar, true );
		int stat = raw;
		if ( statI == 0 )
		{
			final int base = GameState.getStat( statI, selectedCar, false );
			// Stat 0 is the base value plus 15 %, times the car's price byte over 10: base 100
			// with price 20 gives 115 * 20 / 10 = 230.
			stat = (base + base * 15 / 100) * Score.prices[selectedCar] / 10;
			if ( postfix.equals( texts[76] ) )
			{
				// With the texts[76] postfix the value is scaled by 1000 / 1609: 230 becomes 142
				// with integer division.
				stat = stat * 1000 / 1609;
			}
		}
		else if ( statI == 1 )
		{
			// Stat 1 is scaled to 84 % and shown in tenths truncated to a whole number: raw 250
			// gives 210, shown as 21.
			final int scaled = raw * 84 / 100;
			new StringBuffer().append(".").append(scaled % 10).append(" ").toString();
			stat = scaled / 10;
		}
		
		BitmapFont.drawString( 2, textLines[ textI ], x, y, Graphics.BOTTOM | Graphics.LEFT );
		BitmapFont.drawString( 2, postfix != null ? (stat + " " + postfix) : Integer.toString(stat), centerX, y + 8, Graphics.BOTTOM | Graphics.HCENTER );
		
		// The returned y is one font-2 line plus 8 pixels lower, matching the value drawn 8 pixels
		// below the label.
		return y + BitmapFont.getAdvance( 2 ) + 8;
	}

	public final void start()
	{
		// Only the width is kept; the worker thread reads the full size again in GameState.init
		// and paint.
		screenWidth = getWidth();
		getHeight();

		// With screenState 1 this call only shows the canvas and starts the worker thread, then
		// returns.
		run();
	}
	public final void showNotify()
	{
		// A positive showTime ends the wait loop in checkPause and sets when the menu music timer
		// fires.
		showTime = System.currentTimeMillis();
	}

	public final void hideNotify()
	{
		// Recording hideTime makes the worker thread enter checkPause, which blocks until
		// showNotify runs again.
		hideTime = System.currentTimeMillis();
		showTime = 0;
		// Cancels any pending music restart so nothing plays while hidden.
		timerDue = Long.MAX_VALUE;
		GMIDlet.stopSound();

		if (game != null)
		{
			game.pause();
		}
	}

	/**
	 * Reads the options, scores and progress record into fields. Returns true when the record
	 * store could not be opened and read (it is then deleted), false when a record was found; any
	 * read failure falls back to defaults.
	 */
	private final boolean loadSaveRecord()	
	{
		final String saveId = "Cars2_op";
		DataInputStream dis = null;
		RecordStore rs = null;
		boolean res = true;

		try
		{
			// Opens without creating, so a first run lands in the catch block.
			rs = RecordStore.openRecordStore("a_" + saveId, false);
			dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
			// Reached only when record 1 was read, so false means an existing save.
			res = false;
		}
		catch (Exception e)
		{
			// Any failure to open or read leaves dis null; the store is closed and deleted so the
			// next saveRecord starts fresh.
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception exc)
			{
			}
			
			// unreadable record store: remove it
			try
			{
				RecordStore.deleteRecordStore("a_" + saveId);
			}
			catch (Exception exc)
			{
			}
			rs = null;
		}

		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception exc)
		{
		}

		// Fills topScores and topNames with the defaults first; the reads below overwrite them
		// entry by entry.
		resetScores();

		try
		{
			// Field order must match saveRecord exactly. With dis still null the first read throws
			// and the catch block applies defaults.
			GMIDlet.soundFlags = dis.readByte();
			languageIndex = dis.readByte();

			for ( int i = 0; i < 5; ++i )
			{
				topScores[i] = dis.readInt();
				topNames[i] = dis.readUTF();
			}

			level = dis.readByte();
			unlockedLevels = dis.readByte();
			bestLevel = dis.readByte();
			unlockCount = dis.readShort();
			saveLevel = dis.readShort();
			GameState.difficulty = dis.readByte();
			// Two upgrade rows are assumed here; upgradeBase is refilled from upgradeLevels by
			// initCarSelect.
			GameState.upgradeLevels = new byte[2];
			GameState.upgradeBase = new byte[2];
			dis.read(GameState.upgradeLevels);
			
			// A zero length means no championship state was saved and saveData keeps its previous
			// value.
			short len = dis.readShort();
			if (len > 0)
			{
				saveData = new byte[len];
				dis.readFully( saveData );
			}

			// The session and user fields sit last, after the variable-length championship state.
			Store.sessionKey = dis.readLong();
			Store.userId = dis.readInt();
			Store.requestCounter = dis.readInt();
		}
		catch (Exception e)
		{
			// A truncated or missing record falls back to default scores, no chosen language, two
			// unlocked levels and sound flag 3 set to 2.
			resetScores();

			languageIndex = -1;
			unlockedLevels = 2;
			GMIDlet.setSoundFlag( 3, 2 );
		}
		finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
			}
			catch ( IOException e )
			{
			}
		}
		return res;
	}
	/**
	 * Serializes options, scores, progress and the championship state in the order loadSaveRecord
	 * reads them, and writes them as record 1 of the store.
	 */
	private void saveRecord()
	{
		try {
			/*
			 * Create the record with the save data
			 */
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
					150);
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);

			dataOutputStream.writeByte(GMIDlet.soundFlags);
			dataOutputStream.writeByte(languageIndex);

			for (int i = 0; i < 5; ++i) {
				dataOutputStream.writeInt(topScores[i]);

				if (topNames[i] != null)
					dataOutputStream.writeUTF(topNames[i]);
				else
					dataOutputStream.writeUTF("");
			}

			// unlocked levels
			dataOutputStream.writeByte(level);
			dataOutputStream.writeByte(unlockedLevels);
			dataOutputStream.writeByte(bestLevel);
			dataOutputStream.writeShort(unlockCount);
			dataOutputStream.writeShort(saveLevel);
			dataOutputStream.writeByte(GameState.difficulty);

			dataOutputStream.write(GameState.upgradeLevels);

			// The short length prefix lets loadSaveRecord tell a missing championship state (0)
			// from a saved one.
			if ( saveData != null )
			{
				dataOutputStream.writeShort( saveData.length );
				dataOutputStream.write( saveData );
			}
			else
			{
				dataOutputStream.writeShort( 0 );
			}
			
			dataOutputStream.writeLong(Store.sessionKey);
			dataOutputStream.writeInt(Store.userId);
			dataOutputStream.writeInt(Store.requestCounter);

			// Both streams are memory only; the bytes are still readable after close.
			byteArrayOutputStream.close();
			dataOutputStream.close();

			byte[] data = byteArrayOutputStream.toByteArray();

			/*
			 * Open the record store (create if it does not exist) and write the
			 * information
			 */
			final String saveId = "Cars2_op";
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("a_" + saveId, true);

				// The first record added to a new store gets id 1, the id that loadSaveRecord
				// reads and setRecord overwrites.
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				// A failed write deletes the whole store so a half-written record is never read
				// back.
				try {
					if (rs != null)
						rs.closeRecordStore();
					RecordStore.deleteRecordStore("a_" + saveId);
				} catch (RecordStoreException e1) {
				}
				return;
			}
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		} catch (IOException exc) {
		}
	}

	// advances to the next level after a won race and stores the progress
	private void saveProgress()
	{
		// Only championship races advance; quick races leave level and saves alone.
		if ( inGame )
		{
			level++;
			if ( !demoMode )
			{
				// Demo mode advances level but never unlocks more levels.
				unlockedLevels = Math.max( unlockedLevels, level );
			}
			
			// The state is saved only up to levelCount, so it is still kept after winning the last
			// race, when level equals levelCount.
			if ( level <= levelCount )	
			{
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream( byteArrayOutputStream );
				
				try
				{
					GameState.saveState( dos );
					saveData = byteArrayOutputStream.toByteArray();
				}
				catch ( IOException e )
				{
				}
				finally
				{
					try
					{
						dos.close();
					}
					catch ( IOException e )
					{
					}
				}
			}
			// The race total in stats[2] enters the high score table before the record is written.
			addScore(GameState.stats[2]);

			saveRecord();
		}
	}

	// resets the remembered positions of the line segments drawn by drawSprite()
	static final void flushPending()
	{
		short[] sl;
		// 32001 is the marker drawSprite treats as no previous position, so each type 6 line
		// starts a fresh segment on its next draw.
		for ( int i = 0; i < pendingCount; ++i )
		{
			sl = pendingLines[i];
			sl[5] = 32001;
		}
		pendingCount = 0;
	}

	/**
	 * Draws sprite sid at (x, y) with all stored coordinates divided by scale. Each primitive is a
	 * short array [type, colour low 16 bits, colour high bits, coordinates...]: 1 filled rect, 4
	 * outlined rect, 2 line, 3 triangle, 5 box with a shaded side towards (xa, xb), 6 line from
	 * the last drawn position, 7 quadrilateral.
	 */
	static final void drawSprite(Graphics g, int sid, int x, int y, int scale, int xa , int xb)
	{
		final short[][] lines = spriteFrames[sid];
		final int lineCount = lines.length;
		
		// A scale of 0 would divide by zero below, so it is treated as 1.
		if (scale == 0)
		{
			scale = 1;
		}
		int lastColor = -1, clr = 0x404040;
		// tintWeight grows with scale; colorWeight = 170 - tintWeight is the weight of the
		// original colour. The sum is divided by 160, so colours get about 6 % brighter at small
		// scales, and the result is clamped to 255.
		final int tintWeight = scale / 6, colorWeight = 170 - tintWeight;
		
		for (int l = 0; l < lineCount; ++l)
		{
			final short[] line = lines[l];
			
			// The low half was sign extended when stored, so it is masked back to 16 bits:
			// 0x12A0B0 stored as 0xA0B0 and 0x12 rebuilds to 0x120000 + 0xA0B0.
			final int color = (line[2] << 16) + (0xFFFF & line[1]);

			// Consecutive primitives of the same colour skip the blend and setColor.
			if (lastColor != color)
			{
				// blend the color with the tint depending on the distance
				int red = (0xFF0000 & color) >> 16;
				int green = (0xFF00 & color) >> 8;
				int blue = 0xFF & color;
				
				// With scale 6 the tint weight is 1 and the colour weight 169: red 200 and tintR
				// 10 give (33800 + 10) / 160 = 211. With scale 60 the weights are 10 and 160, so
				// red stays at 200.
				red = (red * colorWeight + tintR * tintWeight) / 160;
				
				if (red > 255)
				{
					red = 255;
				}
				
				green = (green * colorWeight + tintG * tintWeight) / 160;
				
				if (green > 255)
				{
					green = 255;
				}
				
				blue = (blue * colorWeight + tintB * tintWeight) / 160;
				
				if (blue > 255)
				{
					blue = 255;
				}
				
				clr = ((red << 16) & 0xFF0000);
				clr |= ((green << 8) & 0xFF00);
				clr |= blue & 0xFF;
				
				g.setColor(clr);
				lastColor = color;
			}

			int x1, y1, x0, y0, width, height, px1, py1, px2, py2;
			final short type;
			
			switch (type = line[0])
			{
				case 1:
				case 4:
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					width = x0 - line[5] / scale;
					height = y0 - line[6] / scale;
					// Width and height are stored negated and clamped to at most -1, so a box is
					// at least one pixel: x0 = 10, x1 = 30 gives -20, drawn 20 wide; x1 <= x0
					// gives 1 pixel.
					if (width > -1)
					{
						width = -1;
					}
					if (height > -1)
					{
						height = -1;
					}
					
					if (type == 0x1)
					{
						g.fillRect(x + x0, y + y0, -width, -height);
					}
					else
					{
						g.drawRect(x + x0, y + y0, -width, -height);
					}
					break;
				
				case 2:
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					x1 = line[5] / scale;
					y1 = line[6] / scale;
					g.drawLine(x + x0, y + y0, x + x1, y + y1);
					break;
				
				case 3:					
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					x1 = line[5] / scale;
					y1 = line[6] / scale;
					px1 = line[7] / scale;
					py1 = line[8] / scale;
					g.fillTriangle(x + x0, y + y0, x + x1, y + y1, x + px1, y + py1);
					break;
				
				case 5:
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					width = line[5] / scale;
					height = line[6] / scale;
					final int depth = line[7] / scale;
					g.fillRect(x + x0, y + y0, width, height);
					
					// darker side face pointing towards (xa, xb)
					g.setColor(((clr >> 16) & 0xFF) * 128 / 255, ((clr >> 8) & 0xFF) * 128 / 255,
							   (clr & 0xFF) * 128 / 255);
					// Negative when (xa, xb) lies right of the box center, in which case the side
					// face is drawn from the right edge.
					px2 = x + x0 + (width >> 1) - xa;
						
					// The clip is saved because the side triangle is clipped to a strip depth / 4
					// wide beside the box and must not affect later primitives.
					final int localClipX = g.getClipX();
					final int localClipY = g.getClipY();
					final int localClipW = g.getClipWidth();
					final int localClipH = g.getClipHeight();
						
					if ( px2 < 0 )
					{
						// The triangle runs from the right edge to the point (xa, xb), which is an
						// absolute screen position not offset by x, y.
						g.setClip( x + x0 + width, y + y0, depth >> 2, height);
						g.fillTriangle( x + (x0 + width), y + y0, x + x0 + width, y + y0 + height, xa, xb );
					}
					else
					{
						g.setClip( x + x0 - (depth >> 2), y + y0, depth >> 2, height);
						g.fillTriangle( x + x0, y + y0, x + x0, y + y0 + height, xa, xb );
					}	
					// Restores the caller's clip for the remaining primitives.
					g.setClip( localClipX, localClipY, localClipW, localClipH );
					break;
				
				case 6:
					// line from the previous frame's position to the current one
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					final short prevX = line[5];
					// 32001 means no previous position: the line is only recorded for flushPending
					// and nothing is drawn this time.
					if ( prevX == 32001 ) 
					{
						// pendingLines holds 16 entries, so at most 16 type 6 lines may start
						// between two flushPending calls.
						pendingLines[pendingCount] = line;
						++pendingCount;
					}
					else
						g.drawLine(x + x0, y + y0, prevX, line[6]);
					// The absolute position is stored back into the shared sprite data, so the
					// next draw of this primitive connects to it.
					line[5] = (short) (x + x0);
					line[6] = (short) (y + y0);
					break;
				
				// A quadrilateral drawn as two triangles that share the first and third points.
				case 7:
					x0 = line[3] / scale;
					y0 = line[4] / scale;
					x1 = line[5] / scale;
					y1 = line[6] / scale;
					px1 = line[7] / scale;
					py1 = line[8] / scale;
					px2 = line[9] / scale;
					py2 = line[10] / scale;
					g.fillTriangle(x + x0, y + y0, x + x1, y + y1, x + px1, y + py1);
					g.fillTriangle(x + x0, y + y0, x + px1, y + py1, x + px2, y + py2);
					break;
						
				default:
					break;
			}
		}
	}
	/**
	 * Decodes the vector sprite file into spriteFrames. Per sprite it reads a line count and a
	 * scale; per line a type byte, an int colour, an origin (px, py), a value count and the
	 * values. Point pairs are moved by the origin and multiplied by the scale.
	 */
	private void loadSprites()
	{
		try
		{
			DataInputStream dis;
			final Class cls1 = getClass();
			String res = "/vo";
			// A name starting with "/" gets "/a" in front, any other "/a/", so "/vo" becomes
			// "/a/vo".
			String name = (res.startsWith("/") ? "/a" : "/a/") + res;

			dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name) );
			
			int sprnum = dis.readShort();
			
			// The buffer for type 6 lines awaiting a flush; its 16 slots bound how many can be
			// pending.
			pendingLines = new short[16][];
			spriteFrames = new short[sprnum][][];

			for (int s = 0; s < sprnum; ++s)
			{
				final int line_cnt = dis.readShort();
				spriteFrames[s] = new short[line_cnt][];
				final int scale = dis.readShort();

				for (int i = 0; i < line_cnt; ++i)
				{
					final short line_type = dis.readByte();
					final int color = dis.readInt();
					int px = dis.readShort();
					int py = dis.readShort();
					final int points = dis.readShort();
					final short nums[] = new short[points];

					for (int pi = 0; pi < points; ++pi)
					{
						nums[pi] = dis.readShort();
					}

					int extraCount = 0;

					if (line_type == 6)
					{
						extraCount = 2;
					}
					
					// Three header slots precede the values; type 6 lines get two more to hold the
					// last drawn position.
					final short lvs[] = new short[points + 3 + extraCount];
					
					lvs[0] = line_type;
					// The colour is split into two shorts; drawSprite masks the low one when
					// rebuilding it.
					lvs[1] = (short) color;
					lvs[2] = (short) (color >> 16);

					int j;

					switch (line_type)
					{
						// Types 5 and 6 have one point, moved and scaled, followed by sizes that
						// are only scaled, e.g. a type 5 box point (2, 3) with origin (1, 1) and
						// scale 4 stores (12, 16).
						case 5:
						case 6:
							// one point, followed by plain sizes
							for (j = 0; j < 1; ++j)
							{
								lvs[(j << 1) + 3] = (short) ((nums[j << 1] + px) * scale);
								lvs[((j << 1) + 3) + 1] = (short) ((nums[(j << 1) + 1] + py) * scale);
							}
							for (j = 2; j < points; ++j)
							{
								lvs[j + 3] = (short) (nums[j] * scale);
							}
							if (line_type == 6)
							{
								// The slot after the values starts as the no-previous-position
								// marker.
								lvs[points + 3] = 32001;
							}
							break;
						
						default:
							// Other types hold points only, e.g. six values give three moved and
							// scaled points.
							final int point_total = points / 2;
							for (j = 0; j < point_total; ++j)
							{
								lvs[(j << 1) + 3] = (short) ((nums[j << 1] + px) * scale);
								lvs[((j << 1) + 3) + 1] = (short) ((nums[(j << 1) + 1] + py) * scale);
							}
							break;
					}
					
					// For type 8 the fifth raw value is kept unscaled in slot 7.
					if (line_type == 8 && points > 4)
					{
						lvs[7] = nums[4];
					}

					spriteFrames[s][i] = lvs;
				}
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * State machine on screenState: 1 shows the canvas and starts the worker thread, 2 loads, 3
	 * runs the menu loop, 4 starts a race, 5 waits for it. When screenState reaches -1 the loop
	 * ends and the MIDlet is destroyed.
	 */
	public final void run()
	{
		long loadStopTime = 0;
		startTime = System.currentTimeMillis();

		while ( screenState != -1 )
		{
			switch ( screenState )
			{
				case 1:
					// Start thread.

					if ( display.getCurrent() != this )
					{
						display.setCurrent( this );
					}		
					screenState = 2;
					// The new thread calls this same method and finds screenState 2, while the
					// calling thread returns at once.
					runner = new Thread( this );
					runner.start();
					return;

				case 2:
				{
		            // Set before any loading so openLevelStream works as soon as the data below is
		            // in place.
		            resourcesReady = 1;       
		            boolean languageSelectRequired = true;
					try
					{
						// -2 shows the splash image; addLoadProgress and the wait loop below move
						// on to the title after 2 seconds.
						gameState = -2;
						try
						{
							// splash screen
							final Class cls1 = getClass();
							String res = "/br";
							String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
							DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
							splashImage = GMIDlet.readImage( dis, -1 );
							dis.close();
						}
						catch (Exception e)
						{
						}
						
						repaintNow();
						// The saved language is needed before the language list is read and the
						// title images are chosen.
						loadSaveRecord();
						
						addLoadProgress( 7 );
						loadLanguages();

						// The language menu appears only if no language was saved and more than
						// one is present.
						languageSelectRequired = languageIndex < 0 && languageCount > 1;
						addLoadProgress( 7 );

						try						
						{
							// Defaults to the first language for choosing the title images; the
							// saved index stays below 0 only as the languageSelectRequired
							// decision above.
							if ( languageIndex < 0 )
							{
								languageIndex = 0;
							}
	                             
							final String language = languageCodes[languageIndex];
							String imageName = "sp_en";

							// Listed codes get their own title image, e.g. "pl" becomes "sp__pl";
							// any other code uses "sp_en".
							if ( "BP;CZ;EL;PL;PT;RU;SN".indexOf( language.toUpperCase() ) != -1 )
							{
								imageName = "sp__" + language;
							}

							{
								final Class cls1 = getClass();
								String res = imageName;
								String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
								DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
								langImage = GMIDlet.readImage( dis, -1 );
								dis.close();
							} 
							loadTitle();
						}
						catch (Exception e)
						{
						}
						addLoadProgress( 7 );
						
						// The loading screens last at least 10 seconds from start, split into the
						// splash, the title and the intro.
						loadStopTime = startTime + 3000 + 2000 + 5000;

						MenuPanel.display = this;		

						{
							final Class cls1 = getClass();
							String res = "/fr";
							String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
							DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
							GMIDlet.readFrames( dis );
							dis.close();
						}						
						
						addLoadProgress( 7 );
						
						// level and resource data
						{
							final Class cls1 = getClass();
							String res = "/l";
							String name = (res.startsWith("/") ? "/a" : "/a/") + res;
							DataInputStream lis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
							// The level resource is one stream read strictly in order: level
							// lengths, image sets, counts, level data, tiles, car and track
							// tables, options, then sounds.
							levelLengths = new int[lis.readShort()];
							
							for (int i = 0; i < levelLengths.length; ++i )
							{
								levelLengths[i] = lis.readShort();
							}
                            
							// The mode byte comes first in the stream even though it is the second
							// argument.
							final byte imageMode = lis.readByte();
							GMIDlet.initImages( lis.readByte(), imageMode);
																												
							addLoadProgress( 7 );
							for ( int i = 0; i < GMIDlet.imageLimit; )
							{
								GMIDlet.readImageSet( lis, i++, -1, false );
								// Each image set adds i * 14 / imageLimit: with 4 sets that is 3,
								// 7, 10 and 14, 34 points in all.
								addLoadProgress( ( i * 14 ) / GMIDlet.imageLimit );
							}
							
							tileWidth = GMIDlet.getImageWidth( 41 );
							horizonY = ( titleImage.getHeight() ) - tileWidth;
							levelCount = lis.readByte();
							// One byte read here is not kept.
							lis.readByte();
							
							byte opponentCarId = -1;
						 
							levelData = new byte[lis.readShort()];
							lis.readFully( levelData );
							
							// A short read here is not kept.
							lis.readShort();
							
							tilePixels = new byte[ lis.readShort() ][];
							for(int i = 0; i < tilePixels.length; ++i)
							{
								tilePixels[i] = new byte[lis.readShort()];
								lis.readFully(tilePixels[i]);
							}
							
							// A short read here is not kept.
							lis.readShort();
							
							tileMeta = new byte[ lis.readShort() ][];
						 	for ( int i = 0; i < tileMeta.length; ++i )
							{
								tileMeta[i] = new byte[lis.readShort()];
								lis.readFully(tileMeta[i]);
							}							
							
                            carData = new byte[ lis.readShort() ];
							lis.readFully( carData );
                                                        
							trackData = new byte[lis.readShort()];
							lis.readFully( trackData );
                                                        
							levelTracks = new byte[lis.readShort()];
							lis.readFully( levelTracks );
                                                        
							Score.prices = new byte[lis.readShort()];
							lis.readFully( Score.prices );

							Score.bonuses = new byte[lis.readShort()];
							lis.readFully( Score.bonuses );

							Score.timeBonuses = new byte[lis.readShort()];
							lis.readFully( Score.timeBonuses );

							trackStartDirs = new byte[lis.readShort()];
							lis.readFully( trackStartDirs );

							levelExtras = new byte[lis.readShort()];
							lis.readFully( levelExtras );

							lastCarId = lis.readShort();
							ghostData = new byte[ lis.readShort() ];
							lis.readFully( ghostData );

							final byte aiCarId = lis.readByte();
							final byte playerCarId = lis.readByte();
							int optionCount = lis.readShort();

							// tagged options
							while ( --optionCount >= 0 )
							{
								switch ( lis.readByte() ) 
								{
									case 0:
										opponentCarId = lis.readByte();
										break;
									case 1:
										lis.readByte();
										break;
									default:
										break;
								}
							}
							
							addLoadProgress( 7 );
							GMIDlet.readSounds( lis );
							lis.close();
						
							// car sprites
							{
								final Class cls2 = getClass();
								String res2 = "/spr";
								String name2 = (res2.startsWith("/") ? "/a" : "/a/") + res2;
								DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls2, name2 ) );
								final short carCount = dis.readShort();
								Car.createCars( carCount );
								
								for (int i = 0; i < carCount; ++i)
								{
									final Car car = new Car();
									car.read( dis );
									car.index = i;
									
									Car.cars[i] = car;
									// Same cumulative pattern as the image sets, one step per car.
									addLoadProgress((i * 14) / carCount);
								}			
								dis.close();
							}
							
							addLoadProgress( 7 );
							
							// player car, ai cars and the opponent car
							GameState.mainCar = new Car( Car.cars[playerCarId] );
							GameState.mainCar.setLane(-1);
							for ( int i = 0; i < GameState.aiCars.length; ++i )
							{
								GameState.aiCars[i] = new Car( Car.cars[aiCarId] );
							}
							
							GameState.opponentCar = new Car( Car.cars[opponentCarId] );
							GameState.opponentCar.setLane(-1);
							GameState.opponentCar.prepare();
							GameState.opponentCar.setRunning( false );
							GameState.opponentCar.setAction( 0, false );
						}
							
						GameState.init( getWidth(), getHeight() );
						MenuPanel.display = this;		
						
						loadSprites();
					}
					catch ( IOException eio )
					{
					}
					
					addLoadProgress( 7 );

					loadStrings( true );
					
					// The intro text is wrapped to the screen width once, for font 2.
					introLines = MenuPanel.wrapText( textLines[66], getWidth(), 2 );
					addLoadProgress( 7 );
					getWidth();
					
					// pre-create small menus
					mainMenu = createScreen(8, null);
					scoreMenu = createScreen(9, null);
					confirmMenu = createScreen(7, null);
					
					// Minimum load time
					long remainingTime = loadStopTime - System.currentTimeMillis();
					if ( isBpLanguage )
					{
						remainingTime -= 5000;
					}
					if ( remainingTime <= 0 && !isBpLanguage && gameState != 0 )
					{
						remainingTime = 5000;
					}
					
					// Example: loading ends at 3 s, leaving 7 s; the intro appears at 7 s and the
					// menu at about 10 s. For a BP language only 2 s remain and the title stays
					// until about 5 s.
					while ( remainingTime > 0 ) 
					{
						try
						{
							long currentFrameTime = System.currentTimeMillis() - startTime;

							if ( gameState == -2 && currentFrameTime > 2000 )
							{				
								gameState = -1;
								showProgress = true;
								
								splashImage = null;								
								
								repaintNow();
							}
							else if ( gameState == -1 && !isBpLanguage && currentFrameTime > 7000 )
							{				
								gameState = 0;
								// Show intro
								repaintNow();
								
								langImage = null;
								GMIDlet.images[1] = null;
							}
							
							Thread.sleep( 50L );
							remainingTime -= 50L;
						}
						catch (InterruptedException e)
						{
						}
					}
					
					// Keys pressed during loading are dropped.
					pendingKey = 0;					
					addLoadProgress( 7 );
					showProgress = false;
					
					// Menu mode; the title and intro states no longer apply.
					gameState = 2;

					// Select Language
					if (languageSelectRequired)
					{
						languageMenu = createScreen(10 ,confirmMenu);
						setScreen(languageMenu);
					}
					else
					{
						setScreen(confirmMenu);
					}

					// image references are no longer needed
					GMIDlet.images[2] = null;
					GMIDlet.images[3] = null;
					GMIDlet.images[1] = null;
					langImage = null;
					
					screenState = 3;
					break;
				}

				case 3: // menu
					// Menu loop: one queued key per frame, a repaint, then a wait that stretches
					// each frame to about 70 ms.
					while (screenState == 3)
					{
						checkPause();

						final long frameStart = System.currentTimeMillis();

						// Restarts the menu music that checkPause scheduled after a return from
						// being hidden.
						if ( System.currentTimeMillis() > timerDue )
						{
							timerDue = Long.MAX_VALUE;
							
							if ( !waitingSound )
							{
								GMIDlet.playSound( 0 );
							}
						}

						// Taken and cleared before handling so a key that arrives meanwhile is
						// kept for the next frame.
						int key = pendingKey;
						pendingKey = 0;
						if ( key != 0 )
						{
							handleInput( key );
						}

						repaintNow();

						// keep a steady frame rate
						final long frameTime = System.currentTimeMillis() - frameStart;

						Thread.yield();

						// A frame that took 20 ms waits 50 ms; one that took 70 ms or more does
						// not wait.
						if ( frameTime < 70 )
						{
							synchronized ( waitLock )
							{
								try
								{
									waitLock.wait( 70 - frameTime );
								}
								catch (InterruptedException e)
								{

								}
							}
						}						
					}
					break;
					
				////////////////////////////////////////////////////////////////////////////////////////////
				// MENU -> GAME TRANSITION
				case 4: // start game
					// Case 4 is entered after btnStartRace sets it; the race is set up on this
					// thread and then watched in case 5.
					game.startGame();

					screenState = 5;
					pendingKey = 0;

					// Race music starts only when the canvas is not hidden.
					if ( hideTime == 0 )
					{
						GMIDlet.playSound( 1 );
					}
					break;

				////////////////////////////////////////////////////////////////////////////////////////////
				case 5: // game
					// Watch loop for the race: it leaves for the menu on a pause, on a quit key,
					// or once the game reports it has finished.
					while (screenState == 5)
					{
						boolean paused;
						// A system pause, or key -6 before the race is over, leaves the race for
						// the pause menu.
						if ( (paused = checkPause()) || pendingKey == -0x06 && !game.raceOver )
						{
							pendingKey = 0;								
							screenState = 3;
							game.pause();
							// The pause screen is laid out again before it is shown.
							scoreMenu.layout();
							setScreen(scoreMenu);
							
							// keep the music running after a system pause
							if ( !paused )
							{
								GMIDlet.stopSound();
							}	
							break;
						}
					
						if (game != null)
						{
							// A finished race is released and the menu loop takes over; the result
							// screens were set elsewhere.
							if (game.isFinished())
							{
								game.release();
								game = null;					
								screenState = 3;
								break;
							}
						}
						else
						{
							screenState = 3;
							break;
						}
					}
					break;

				default:
					break;
			}
		}
 
		// Reached only when some action sets screenState to -1.
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}
	/**
	 * Returns true after blocking while the canvas is hidden, false if it was not hidden. During
	 * loading or intro it sets waitingSound so the music starts with the next key; in a plain menu
	 * it schedules the music one second after showing.
	 */
	private boolean checkPause()
	{
		if (hideTime > 0)
		{// system paused
			hideTime = 0;
			if (gameState != 1 && gameState != 2)
			{
				waitingSound = true;
			}
			// Polls every 100 ms until showNotify sets a positive showTime.
			while (showTime <= 0)
			{
				synchronized (waitLock)
				{
					try
					{
						waitLock.wait(100);
					}
					catch (InterruptedException e)
					{

					}
				}
			}
			if (gameState == 2)
			{
				// in menu mode - activate sound timer with 1s interval
				if (game == null)
				{
					timerDue = showTime + 1000;
				}
			}
			return true;
		}
		return false;
	}
	
	// builds the track from its tiles and computes the bounds of the track map
	public static void loadLevel( final int trackId, DataInputStream dis)
	{
		try
		{
			// The header must already have been read from dis by GameState.loadLevelHeader; the
			// stream is then positioned at the tile list.
			GameState.startDirection = trackStartDirs[trackId];
			// trackLength first holds the tile count read here and is replaced below by the total
			// byte count of all tiles.
			GameState.trackBytes = new byte[GameState.trackLength = dis.readShort()];
			dis.readFully( GameState.trackBytes, 0, GameState.trackLength );

			int size = 0;
			// First pass only sizes the pixel and meta buffers.
			for (int i = 0; i < GameState.trackBytes.length; ++i)
			{
				byte tileId = GameState.trackBytes[i];
				size += tilePixels[tileId].length ;
			}

			GameState.trackLength = size;
			GameState.pixelBytes = new byte[size];
			GameState.metaBytes = new byte[size];
			GameState.bounds = new int[4];
			// offset is the running map position from the start at (0, 0); bounds start at zero,
			// so the start point is always inside them.
			int[] offset = new int[2];
			int step = 0;
			int dir = GameState.startDirection;
			size = 0;

			for (int i = 0; i < GameState.trackBytes.length; ++i)
			{
				final byte tileId = GameState.trackBytes[i];
				final int tileLen = tilePixels[ tileId ].length;

				System.arraycopy(tilePixels[tileId], 0, GameState.pixelBytes, size, tileLen);
				System.arraycopy(tileMeta[tileId], 0, GameState.metaBytes, size, tileLen);

				// The tile id selects the step length for this tile, as a multiple of
				// GameState.mapScale. Ids 9 to 12 also turn the heading by one step.
				switch (tileId)
				{
					case 0: case 4: case 8:	step = GameState.mapScale; break;
					case 1: step = 4 * GameState.mapScale; break;
					case 2: step = 3 * GameState.mapScale; break;
					case 3: step = 2 * GameState.mapScale; break;
					case 5: step = 4 * GameState.mapScale; break;
					case 6: step = 3 * GameState.mapScale; break;
					case 7: step = 2 * GameState.mapScale; break;
					case 9: case 10: step = GameState.mapScale; --dir; break;
					case 11: case 12: step = GameState.mapScale; ++dir; break;
					default: break;
				}

				// Wraps the heading to 0..7: heading 0 turned by tile 9 becomes -1 & 7 = 7.
				dir &= 7;
				// Advances offset by step in the current heading.
				GameState.trackOffset(dir, offset, step);

				// Only positive positions can raise the maxima and others the minima: x positions
				// 4, 12 and -6 give bounds[2] = 12 and bounds[0] = -6.
				if (offset[0] > 0)
				{
					if (offset[0] > GameState.bounds[2])
					{
						GameState.bounds[2] = offset[0];
					}
				}
				else if (offset[0] < GameState.bounds[0])
				{
					GameState.bounds[0] = offset[0];
				}

				if (offset[1] > 0)
				{
					if (offset[1] > GameState.bounds[3])
					{
						GameState.bounds[3] = offset[1];
					}
				}
				else if (offset[1] < GameState.bounds[1])
				{
					GameState.bounds[1] = offset[1];
				}

				size += tileLen;
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Outside a race, and for -6 before the race is over, the key is queued for the worker
		// thread. During a race, keys go straight to the game.
		if ( gameState != 1 || ( keyCode == -0x6 && !game.raceOver ) )
		{
			pendingKey = keyCode;
			return;
		}
		
		// The race gets the key before a cheat can end it: once it has ended, the worker thread
		// may drop the game at any moment.
		game.keyDown(keyCode);
		// The key is also fed to the cheat code buffer, which may end or change the race.
		handleCheatCode(keyCode);
	}
	
	public final void keyReleased(int keyCode)
	{
		// Outside a race, key releases are ignored.
		if ( gameState != 1 || game == null )
		{
			return;
		}
		
		game.keyUp( keyCode );
	}

	/**
	 * Runs on the worker thread for each queued key: it first sets up the session id and deferred
	 * music, checks cheat codes, then handles level cycling on level select and the upgrade grid
	 * itself, passing every other key to the current menu.
	 */
	private synchronized void handleInput(final int keyCode)
	{
	  // A user id of 0 means none yet; it is made from the clock on the first key.
	  if (Store.userId == 0)
	  {
	    Store.userId = (int)System.currentTimeMillis();
	    Store.requestCounter = Store.nextRandom(32);
	  }
		
		// Music held back while hidden during loading starts with the first key in the menus.
		if ( waitingSound && game == null )
		{
			waitingSound = false;
			GMIDlet.playSound( 0 );
		}
		handleCheatCode(keyCode);
		
		if ( currentScreen != null )
		{
			boolean repaintFlag = false;
			if ( currentScreen == storeMenu)
			{
				if (keyCode == -3 || keyCode == -4 || keyCode == 52 || keyCode == 54) //Left & Right - level select
				{
					// -4 and 54 step forward and -3 and 52 step back, wrapping: with 5 levels,
					// forward from 4 gives 0 and back from 0 gives 4.
					if ( keyCode != -3 && keyCode != 52 )
					{
						if ( ++level >= levelCount )
						{
							level = 0;
						}
					}
					else if (--level < 0)
					{
						level = levelCount - 1;
					}
																			
					try
					{
						final Class cls1 = getClass();
						String res = "/trx";
						String name = (res.startsWith("/") ? "/a" : "/a/") + res;
						DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
						
						GameState.loadLevelHeader(dis, level);
						
						// The map is drawn at scale 2, or 1 on screens under 131 pixels high.
						GameState.mapScale = 2;
						
						if ( canvasHeight < 131 )
						{
							--GameState.mapScale;
						}
						
						loadLevel( levelTracks[level], dis );
						dis.close();
					}
					catch (Exception e) {}
						
					// Unlocked levels blank the locked text and offer the go command; locked ones
					// restore the text and drop it.
					if ( level <= unlockedLevels ) 
					{									    
						texts[37] = "";
						storeMenu.leftCommand = btnUnlockGo;
					}
					else
					{
						//Locked
						texts[37] = backupText;
						storeMenu.leftCommand = null;
					}						
						
					// The layout is redone for the changed text.
					storeMenu.layout();
					repaintFlag = true;
				}
				else
				{
					currentScreen.handleKey(keyCode);
				}
				
			}
 			// Car upgrades menu 
			else if (currentScreen.style == 17 )
			{
				if (keyCode == -4 || keyCode == 54 || keyCode == 53) //Right 
				{
					// Buying a box needs at least 3 credits in stats[0]; each buy moves 3 credits
					// and adds 30 to stats[2].
					if ( GameState.stats[0]  >= 3 ) 
					{
						selectedCol++;
						// At the last box the column is clamped and nothing is bought.
						if (  selectedCol >= carUpgrades[selectedRow].length ) 
						{
							selectedCol =  carUpgrades[selectedRow].length -1;
						} 
						else 
						{
							carUpgrades[selectedRow][selectedCol] = 2;
							GameState.stats[0] -= 3;
							GameState.stats[2] += 30;   
							++GameState.upgradeLevels[selectedRow]; 
						}
					}
				} 				
				else if (keyCode == -3 || keyCode == 52) //Left
				{
					selectedCol--;
					
					// Boxes held when the screen opened (upgradeBase) cannot be sold: with base 1
					// and column 3, Left sells box 3 and stops at column 1.
					if (  selectedCol < GameState.upgradeBase[selectedRow] ) 
					{
						selectedCol = GameState.upgradeBase[selectedRow];
					}   
				    else 
				    {
				    	carUpgrades[selectedRow][selectedCol +1] = 0;
				    	GameState.stats[0] += 3;
				    	GameState.stats[2] -=30;
				    	--GameState.upgradeLevels[selectedRow];
				    }   	
				} 
				else if (keyCode == -1 || keyCode == 50) //Up
				{
					selectedRow--;
					if ( selectedRow < 0 ) 
					{
						selectedRow = 0;
					}
					
					// Changing row puts the column on the last bought box of that row.
					for ( int i = 0; i < carUpgrades[selectedRow].length ; ++ i) {
						
						if ( carUpgrades[selectedRow][i]  >0 ) 
						{
							selectedCol = i;
						}
					}
									
				} 
				else if (keyCode == -2 || keyCode == 56) //Down
				{
					selectedRow++;
					if ( selectedRow >= carUpgrades.length ) 
					{
						selectedRow = carUpgrades.length -1;
					}
					
					for ( int i = 0; i < carUpgrades[selectedRow].length ; ++ i) {
						
						if ( carUpgrades[selectedRow][i]  >0 ) 
						{
							selectedCol = i;
						}
					}					
				} 
				else 
				{ // fire 
					currentScreen.handleKey(keyCode);  
				}
			}
			else
			{
				currentScreen.handleKey( keyCode );  
			}
			
			// Level cycling asks for an extra repaint; the menu loop also repaints every frame.
			if ( repaintFlag )
				repaint();				
		}			           
	} 	
        
	/**
	 * After '#', the next three keys form a code that is matched against a fixed list and then
	 * cleared; any other key outside that mode does nothing here.
	 */
	private final void handleCheatCode(final int keyCode)
	{
		if ( cheatMode )
		{	
			// Digit, '*' and '#' key codes equal their characters, so keys 5, 6 and * give "56*".
			keyBuffer.append( (char)keyCode );
			
			if ( keyBuffer.length() == 3 )
			{	
				String input = keyBuffer.toString();
				
				if ( input.equals("56*") && game != null ) // jump to the last lap
				{	
					// Puts the player at the end of the last lap with the game's track length in
					// sync.
					GameState.player.lap = GameState.lapCount - 1;
					GameState.player.distance = GameState.trackLength;
					
					game.trackLen = GameState.trackLength;
					game.trackLenPx = game.trackLen << 4;
				}
				else if ( input.equals("52*") ) // win level
				{	
					game.exitLevel( true );
				}	
				else if ( input.equals("46*") ) // unlocks all levels
				{
					unlockedLevels = levelCount;
				}
				else if ( input.equals("65*") )
				{
					bestLevel = 0;
				}
				else if ( input.equals("51*") && game != null )
				{
					GameState.player.lap = 99;
					GameState.player.distance = GameState.trackLength;
					
					game.trackLen = GameState.trackLength;
					game.trackLenPx = game.trackLen << 4;
					
					GameState.timer.finish();	
				}				
				else if ( input.equals("57*") ) // wipes data
				{  
					deleteSave(); 
				}
				else if ( input.equals("58*") ) // wipes data
				{
					deleteSave();
				}
				else if ( input.equals("66*") ) // win the last level
				{
					if ( game != null && inGame ) {
						level = levelCount - 1;
						game.exitLevel( true );
					}
				}
				else if ( input.equals("33*") )
				{
					cheatToggle = !cheatToggle;
				}
				else if ( input.equals("61*") ) 
				{
					GameState.stats[2] += 1000;
				}
				else if ( input.equals("62*") )
				{		
					GameState.stats[0] += 30;
				}
				else if ( input.equals("63*") )
				{
					GameState.stats[1]++;
				}

				// The buffer empties after three keys whether or not the code matched.
				keyBuffer.setLength( 0 );
				cheatMode = false;
			}
		}
		else
		{
			if ( (keyCode == '#') )
			{
				cheatMode = true;
			}
		}
	}

	/**
	 * Dispatches a menu selection. Most items open a screen and return; Race and Restart reset the
	 * car and start a race through btnStartRace; Play, Continue, Quick Start, final Continue and
	 * Next race share the path at the end that sets level, inGame and the saved state.
	 */
	public final void onMenuAction( final UiElement menuItem, MenuPanel menu)
	{ 
		// Any menu choice cancels music that was waiting for a key.
		waitingSound = false;
		
		if ( menuItem == null )
		{
			return;
		}
		
		if ( menuItem == btnPortal )
		{
			if ( portalMenu == null )
			{
				portalMenu = createScreen(6, mainMenu);
			}
			setScreen( portalMenu );
			return;
		}
		// The portal confirmation's left command opens the portal address and then ends the
		// MIDlet.
		if (portalMenu != null && menu == portalMenu && menuItem == portalMenu.leftCommand) 
		{
			openUrl( portalUrl );
			return;
		}
		if ( menuItem == btnDemoUrl )
		{
			openUrl( demoUrl );
			return;
		}
		if ( menuItem == btnUpgrades )
		{
			setScreen(createScreen(17, null));
			return;
		}
		// Points for this race are added by finishing order: the car in place j gets
		// positionPoints[j].
		if ( menuItem == btnResults ) 
		{
			// award the points of this race
			for (int j = 0; j < GameState.scores.length; ++j)
			{
				GameState.points[GameState.scores[j].carIndex] += GameState.positionPoints[j];
			}            
            setScreen( createScreen(35, null ));
			return;
		}
		// Items other than the five start buttons are handled inside this block.
		if ( menuItem != btnContinue && menuItem != btnQuickStart && menuItem != btnPlay
				&& menuItem != btnFinalContinue && menuItem != btnNextRace )
		{
			if ( menuItem == btnUnlockGo )
			{
				// Leaving level select drops storeMenu so its arrow keys stop cycling levels.
				storeMenu = null;
				carSelectMenu = createScreen(18, mainMenu);
				setScreen( carSelectMenu );
				return;
			}
			// Race and Restart skip to the race start code after this block.
			if ( menuItem != btnRace && menuItem != btnRestart )
			{
				if ( menuItem == btnStartRace )
				{
					// A new GameState is created here; the loading screen (style 22) resets the
					// progress bar and case 4 of run() starts the race.
					game = new GameState(this);
					setScreen(createScreen(22, null));
					screenState = 4;
					return;
				}
				if ( menuItem == btnResumeGame )
				{
					// setScreen(null) switches painting to the game and resumes the level.
					setScreen(null);
					screenState = 5;
					GMIDlet.playSound(1);
					return;
				}
				if ( menuItem == btnHelp )
				{
					setScreen(createScreen(5, menu));
					return;
				}
				if ( menuItem == btnAbout )
				{
					setScreen(createScreen(4, menu));
					return;
				}
				// Credits items open help pages 36 + selected index.
				if ( menu.style == 4 )
				{
					setScreen(createScreen(36 + menu.selectedIndex, menu));
					return;
				}
				if ( menuItem == btnShareMenu )
				{
					setScreen(createScreen(13, mainMenu));
					return;
				}
				if ( menuItem == btnShare )
				{
					setScreen(Store.createShareMenu(topScores[0], languageCodes[languageIndex]));
					return;
				}
				if ( menuItem == btnHighScores )
				{
					final MenuPanel scores = createMenu(-1);
					scores.rightCommand = new UiElement(3, 5, mainMenu);
					// Sharing is offered only when the best score beats the best default score and
					// a community address was configured.
					if ( topScores[0] > defaultScores[0] && Store.communityUrl != null )
					{
						scores.leftCommand = btnShareMenu;
					}
					setScreen(scores);
					return;
				}
				if ( menuItem == btnExit )
				{
					setScreen(createScreen(14, mainMenu));
					return;
				}
				if ( menuItem == btnExitConfirm )
				{
					GMIDlet.quit();
					return;
				}
				if ( menuItem == btnQuitRace )
				{
					setScreen(createScreen(15, scoreMenu));
					return;
				}
				if ( menuItem == btnQuitRaceConfirm )
				{
					// Quitting releases the race so the menus see no game.
					if ( game != null )
					{
						game.release();
						game = null;
					}
					setScreen(mainMenu);
					return;
				}
				if ( menuItem == btnOptions )
				{
					setScreen(createScreen(3, menu));
					return;
				}
				if ( menuItem == btnResetPrompt )
				{
					setScreen(createScreen(16, menu));
					return;
				}
				if ( menuItem == btnResetConfirm )
				{
					// reset the game progress
					saveData = null;
					GameState.points = new int[6];
					GameState.stats = new int[3];
					GameState.stats[1] = 3;
					unlockedLevels = 2;
					bestLevel = 0;
					unlockCount = 0;
					saveLevel = -1;
					level = 0;
					GameState.difficulty = 0;
					GameState.upgradeLevels = new byte[2];
					GameState.upgradeBase = new byte[2];
					onMenuAction(btnOptions, mainMenu);
					return;
				}
				if ( menuItem == btnSoundOn )
				{
					GMIDlet.soundEnabled = true;
					if ( GMIDlet.getSoundFlag(3) == 0 )
					{
						GMIDlet.setSoundFlag(3, 2);
					}
					else
					{
						GMIDlet.setSoundFlag(3, GMIDlet.getSoundFlag(3));
					}
					setScreen(mainMenu);
					return;
				}
				if ( menuItem == btnSoundOff )
				{
					GMIDlet.soundEnabled = true;
					GMIDlet.setSoundFlag(3, 0);
					setScreen(mainMenu);
					return;
				}
				if ( menuItem == btnVolume )
				{
					// Choice items store their index straight into sound flags: 3 volume, 4 sound,
					// 64 units.
					GMIDlet.setSoundFlag(3, btnVolume.getIndex());
					return;
				}
				if ( menuItem == btnSound )
				{
					GMIDlet.setSoundFlag(4, btnSound.getIndex());
					return;
				}
				if ( menuItem == btnUnits )
				{
					GMIDlet.setSoundFlag(64, btnUnits.getIndex());
					return;
				}
				if ( languageCount > 1 && menuItem == btnLangSelect )
				{
					// Changing language reloads fonts and texts at once and refreshes the soft
					// keys.
					languageIndex = (byte) btnLangSelect.getIndex();
					loadStrings(true);
					currentScreen.updateSoftKeys();
					return;
				}
				if ( menuItem == btnOptionsBack )
				{
					// Leaving options writes all options in one save.
					btnOptionsBack = null;
					if ( btnLangSelect != null )
					{
						btnLangSelect.yPos = 0;
					}
					saveRecord();
					return;
				}
				// Language menu: the tapped image's languageIndex picks the language; after
				// saving, the sound question is rebuilt in the new language and shown.
				if ( menu.style == 10 )
				{
					// language selected
					if ( languageCodes.length > 1 )
					{
						// For style 10, the item's languageIndex holds its index in languageCodes, set
						// in createScreen.
						languageIndex = (byte) menuItem.languageIndex;
						loadStrings(true);
						saveRecord();
						mainMenu.layout();
						if ( confirmMenu != null )
						{
							confirmMenu.items.removeAllElements();
							confirmMenu.addLabel(2, texts[53]);
						}
						setScreen(confirmMenu);
						languageMenu = null;
						return;
					}
				}
				else
				{
					if ( menuItem == btnNewGame )
					{
						setScreen(createScreen(0, mainMenu));
						return;
					}
					if ( menuItem == btnResetData )
					{
						// Starting over after a finished championship clears the progress, saves
						// it and starts a fresh run through Play.
						btnResetData = null;
						saveData = null;
						unlockCount = 0;
						saveLevel = -1;
						level = 0;
						GameState.points = new int[6];
						GameState.stats = new int[3];
						GameState.stats[1] = 3;
						GameState.upgradeLevels = new byte[2];
						GameState.upgradeBase = new byte[2];
						saveRecord();
						onMenuAction(btnPlay, mainMenu);
						return;
					}
					if ( menuItem == btnChampionship )
					{
						GMIDlet.images[30] = null;
						saveProgress();
						setScreen(createScreen(40, null));
					}
				}
				return;
			}
			// Race and Restart path: the menu car is reset and music stopped before the race is
			// started again.
			carSelectMenu = null;
			GMIDlet.stopSound();
			Car.cars[ selectedCar ].reset();
			// A championship restart rewinds to the state saved after the last won race; without
			// one, loadState gets null.
			if ( inGame && menuItem == btnRestart )
			{
				DataInputStream dis = null;
				if ( saveData != null )
				{
					dis = new DataInputStream( new ByteArrayInputStream( saveData ) );
				}
				try
				{
					GameState.loadState( dis );
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if ( dis != null )
						{
							dis.close();
						}
					}
					catch (IOException e)
					{
					}
				}
			}
			// Each race starts with stats[1] at 3.
			GameState.stats[1] = 3;
			onMenuAction(btnStartRace, menu);
			return;
		}

		// The next race resets the active car and advances level through saveProgress before the
		// shared path below.
		if (menuItem == btnNextRace)
		{
			Car car;
			if (GameState.activeCar != -1 && (car = Car.cars[GameState.activeCar]) != null)
			{
				car.reset();
			}
			saveProgress();
		}
		
		// Only Play, final Continue and Next race count as a championship run.
		inGame = ( menuItem == btnPlay || 
		           menuItem == btnFinalContinue || menuItem == btnNextRace );
		
		if (game != null)
		{
			game.release();
			game = null;
		}

		// Fresh starts go back to level 0 and car 0 with empty stats, then a championship restores
		// the saved state.
		if (menuItem != btnFinalContinue && menuItem != btnNextRace)
		{
			level = 0;
			selectedCar = 0;

			GameState.stats = new int[3];

			if ( inGame && saveData != null )
			{
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( saveData ) );
				try
				{
					GameState.loadState( dis );
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						dis.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			GameState.stats[1] = 3;
		}
		// In demo mode a championship past level 3, or any quick start, ends at the demo screen.
		if ( demoMode && (level > 3 && inGame || menuItem == btnQuickStart))
		{
			setScreen( createScreen(39, null));	// landing page for the demo version
			return;
		}
		// A championship that has passed the last level offers to start over (screen 29).
		if ( inGame && level >= levelCount )
		{
			setScreen( createScreen(29, mainMenu));
			return;
		}
		if ( menuItem == btnQuickStart )
		{
			// random unlocked level
			selectedCar = 0;
			// The remainder of nextInt can be negative, hence abs: with 3 unlocked levels the
			// level is 0, 1 or 2.
			level = unlockedLevels > 0 ? Math.abs( random.nextInt() % unlockedLevels) : 0;
			
			GameState.stats = new int[3];
			GameState.stats[1] = 3;
			
			onMenuAction(btnRace, currentScreen);
			return;
		}
		if ( menuItem == btnContinue )
		{
			setScreen( createScreen(20, mainMenu) );		// level select
			return;
		}
		// Play, final Continue and Next race show the track preview for the current level.
		setScreen( createScreen(19, mainMenu) );
	}

	/**
	 * A non-null menu becomes the current screen and leaves game painting; null hands the screen
	 * to the race and resumes its level.
	 */
	public final void setScreen(MenuPanel newMenu)
	{
		if ( newMenu != null )
		{
			currentScreen = newMenu;
			
			// A menu set while the title is still shown ends the loading screens.
			if (gameState == -1 && (newMenu == mainMenu || newMenu == languageMenu))
			{
				gameState = 2;	// started from menu
			}
			if (gameState == 1)
			{
				gameState = 2;
			}

			currentScreen.updateSoftKeys();

			if ( newMenu != null )
			{
				lastMenu = null;
			}
			else
			if ( newMenu != null )
			{
				lastGameMenu = null;
			}

			// Back on the main menu, the menu car is reset, two image slots are freed, level
			// select is forgotten and the music restarts unless it is waiting for a key.
			if ( newMenu == mainMenu )
			{
				Car.cars[selectedCar].reset();
				GMIDlet.images[27] = null;
				GMIDlet.images[28] = null;

				storeMenu = null;
				animTicks = 0;

				if (!waitingSound)
				{
					GMIDlet.playSound(0);
					return;
				}
			}
		}
		else
		{								
			MenuPanel.repaintThread = null;
			// Painting switches to game.render, and the menu repaint thread reference is cleared.
			gameState = 1;
			game.startLevel();
		}
	}

	private final void resetScores()
	{
		// Fresh arrays, so defaults never share storage with the seed tables.
		topScores = new int[5];
		topNames = new String[5];

		System.arraycopy( defaultNames, 0, topNames, 0, 5 );
		System.arraycopy( defaultScores, 0, topScores, 0, 5 );
	}
	/**
	 * Inserts score into the descending table by swapping down: with 8000, 5000, 3000, 2000, 1000
	 * a score of 4000 takes place 3, each lower entry moves down and 1000 drops out. The new entry
	 * gets an empty name.
	 */
	private void addScore(int score)
	{
		// Scores of 0 or less, or not above the fifth, are ignored unless the fifth place is
		// empty.
		if ( score > 0 && ( score > topScores[ 4 ] || topScores[ 4 ] == 0 ) )
		{
			String name = "";

			for ( int i = 0; i < 5; ++i )
			{
				if ( score > topScores[i] )
				{
					int temp = topScores[i];
					topScores[i] = score;
					score = temp;

					String temps = topNames[i];
					topNames[i] = name;
					name = temps;
				}
			}
		}
	}
	private MenuPanel createMenu( int menuId )
	{
		final MenuPanel menuCtr = new MenuPanel( canvasWidth - 23, canvasHeight, -1, -1 );
		
		menuCtr.style = 2;
		menuCtr.flags = 522;
 
		// An empty table shows one centered entry instead of the list.
		if (topScores[0] == 0) // no items
		{
			menuCtr.offsetX = menuCtr.width >> 1;
			menuCtr.itemAnchor = 17;

			menuCtr.addEntry(1, 33, null);
		}
		else
		{
			menuCtr.offsetX = 7;
			menuCtr.itemAnchor = 20;

			// Entries stop at the first zero score.
			for ( int i = 0; i < 5 && topScores[i] != 0; ++i )
			{
				String name = topNames[i];

				// Empty names are shown as texts[15].
				if ( name != null && name.equals("") )
				{
					name = texts[15];
				}

				final UiElement label = new UiElement( 7, ( i + 1 ) + ": ", (name != null ? name : "") + " " + Long.toString(topScores[i]), 110 );

				if ( -1 == i )
				{
					label.fontIndex = 1;
				}
				else
				{
					label.fontIndex = 0;
				}
				menuCtr.addItem(label);
			}
		}
		// The list stops above the lower tile row, 15 pixels from the bottom minus the tile
		// height.
		menuCtr.fixedHeight = menuCtr.height - menuCtr.offsetY - 15 - GMIDlet.getImageHeight( 41 );
		menuCtr.layout();
		menuCtr.listener = this;

		return menuCtr;
	}

	/**
	 * Removes the whole save store; the fields in memory are unchanged, so a later saveRecord
	 * writes them again.
	 */
	private static void deleteSave()
	{
		try
		{
			final String saveId = "Cars2_op";
			RecordStore.deleteRecordStore("a_" + saveId);
		}
		catch ( RecordStoreException e )
		{
		}
	}
	
	/**
	 * Opens the level resource and reads the header of the given level; the stream is left
	 * positioned after it and the caller must close it. Returns null before loading has begun or
	 * for a negative level.
	 */
	public static final DataInputStream openLevelStream( final int level )
	{
		if ( resourcesReady == 1 && level >= 0 )
		{
			final Class cls1 = midlet.getClass();
			String res = "/lv";
			String name = (res.startsWith("/") ? "/a" : "/a/") + res;
			DataInputStream lis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

			GameState.loadLevelHeader(lis, level);
			return lis;
		}

		return null;
	}
	
	// reads the language list and the portal, community and demo settings
	private final void loadLanguages()
	{
		final Class cls1 = getClass();
		String res = "/lang";
		String name = (res.startsWith("/") ? "/a" : "/a/") + res;
		DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

		try						
		{
			languageCodes = GMIDlet.readStrings( dis );

			// keep only the languages whose text files are on board
			languageCount = 0;

			// Compacts in place: the first languageCount entries are the present languages in
			// their original order, while the array keeps its length.
			for ( int i = 0; i < languageCodes.length; ++i )
			{
				try
				{
				    final Class cls2 = getClass();
					final String res2 = "/text__" + languageCodes[i] + ".txt";
					final String name2 = (res2.startsWith("/") ? "/a" : "/a/") + res2;
					DataInputStream lis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls2, name2 ) );
					lis.close();
					System.gc();
				}
				catch (Exception e)
				{
					languageCodes[i] = null;
					continue;
				}
				languageCodes[languageCount++] = languageCodes[i];				
			}
			
			String entry;
			// Loops until a read fails at the end of the stream, which the catch block absorbs.
			while ( true )
			{
				entry = dis.readUTF();
				
				// The value is read only after a matching name, so unknown names are not skipped
				// with a value.
				if ( "portalJadURL".equals( entry ) || "portalURL".equals( entry ) ) 
				{
					portalUrl = resolveUrl( dis.readUTF() );
				}
				
				if ( "communityURL".equals( entry ) )
				{
					Store.communityUrl = resolveUrl( dis.readUTF() );
				}	
				
				if ( "demo".equals( entry ) )
				{
					demoMode = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Loads the font for the language (when reload is true) and the two string tables of its text
	 * file, then refreshes derived strings. If that fails for any language but the first, it
	 * retries with language 0.
	 */
	private final synchronized void loadStrings(boolean reload)
	{
		if ( languageIndex < 0 )
		{
			languageIndex = 0;
		}
		String languageCode = languageCodes[languageIndex];

		// get extended or normal font
		if ( reload )
		{
			boolean fontLoaded;
	            
			if ( languageCode.equals( "ru" ) )
			{
				languageSuffix = "__ru";
				fontLoaded = false;
			}
			else if ( languageCode.equals( "el" ) )
			{
				languageSuffix = "__el";
				fontLoaded = false;
			}
			else if ( languageSuffix != null && languageSuffix.length() <= 3 )
			{
				fontLoaded = true;
			}
			else 
			{
				languageSuffix = "";
				fontLoaded = false;
			}

			if ( !fontLoaded )
			{
				try
				{
					final Class cls1 = getClass();
					String res = "/font" + languageSuffix;
					String name = (res.startsWith("/") ? "/a" : "/a/") + res;
					BitmapFont.loadFont(new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) ) );
				}
				catch (Exception e)
				{
				}
			}
		}
		
		try
		{
			loadTitle();
		
			final Class cls1 = getClass();
			String res = "/text__" + languageCode + ".txt";
			String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
			DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

			// release the old texts before reading the new ones
			texts = null;
			// The file holds several string tables; texts is the first, textLines the second, and
			// help pages follow.
			texts = GMIDlet.readStrings( dis );
			textLines = null;
			textLines = GMIDlet.readStrings( dis );
			// Car names are textLines 14 to 19 in car index order.
			carNames = new String[6];
			carNames[0] = textLines[14];
			carNames[1] = textLines[15];
			carNames[2] = textLines[16];
			carNames[3] = textLines[17];
			carNames[4] = textLines[18];
			carNames[5] = textLines[19];
			// Saves the locked text so level screens can blank and restore texts[37].
			backupText = texts[37];
			dis.close();
			
			isBpLanguage = languageCode.indexOf("bp") != -1;

			portalMenu = null;
			// The volume labels exist only once options have been opened.
			if ( btnVolume == null )
			{
				return;
			}

			// Greek fonts use the Greek capital iota for the volume bars
			if (BitmapFont.upperStart != 913)
			{
				btnVolume.content = new String[]
				{
					texts[25], "II", "IIII", "IIIIII"
				};
				return;
			}
			btnVolume.content = new String[]
			{
			    texts[25],"\u0399\u0399", "\u0399\u0399\u0399\u0399","\u0399\u0399\u0399\u0399\u0399\u0399"
			};
		}
		catch (Exception e)
		{
			// Language 0 is the fallback; once at 0 the retry stops.
			if ( languageIndex != 0 )
			{
				languageIndex = 0;
				loadStrings( reload );
			}
		}
	}

	/**
	 * Loads the title image for the current language, falling back to the English one for unlisted
	 * codes; load errors keep the previous image.
	 */
	private final void loadTitle()
	{
		try
		{
			String name = "title_en";

			if ( "BP;CZ;EL;PL;PT;RU".indexOf( languageCodes[ languageIndex ].toUpperCase() ) != -1 )
			{
				name = "title__" + languageCodes[ languageIndex ];
			}
			{
				final Class cls1 = getClass();
				final String res = name;
				name = (res.startsWith("/") ? "/a" : "/a/") + res;
				DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
				titleImage = GMIDlet.readImage( dis, -1 );
				dis.close();
			}
		}
		catch (Exception e)
		{
		}

	}
	/**
	 * Re-reads the language resource, skips the language list and scans the name and value entries
	 * for the demo message and address of the current language until the stream ends.
	 */
	private void loadDemoInfo()
	{
		final Class cls1 = getClass();
		String res = "/lang";
		String name = (res.startsWith("/") ? "/a" : "/a/") + res;
		InputStream inp = WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name );
		try
		{
			DataInputStream dis = new DataInputStream( inp );
			// skip the language list
			GMIDlet.readStrings( dis );

			// Names are matched in lower case, e.g. "demoMsg__pl".
			final String msgLabel = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
			final String urlLabel = "demoURL__" + languageCodes[languageIndex].toLowerCase();
			demoMsg = null;
			demoUrl = null;
			String label;
			
			while ( true )
			{
				label = dis.readUTF();
				
				if (msgLabel.equals( label ))
				{
					demoMsg = dis.readUTF();
				}
				if ( urlLabel.equals( label ) )
				{
					demoUrl = resolveUrl( dis.readUTF() );
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if ( inp != null )
				{
					inp.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sets up the car select car and the upgrade grid. The car starts at the right edge, and paint
	 * moves it in. Boxes up to the current upgrade level are marked bought: level 2 marks boxes 0
	 * to 2 and clears 3 to 5.
	 */
	private void initCarSelect() 
	{
		Car car = Car.cars[selectedCar];
		car.lane = 0;
		car.speedLevel = 1;
		car.setLane(car.lane);
		car.prepare();
		car.setRunning( true );
		car.setAction(0, false);
		car.x = canvasWidth;
		selectedRow = 0;		
		selectedCol = GameState.upgradeLevels[ 0 ];
		
        // The levels at entry become the floor that Left cannot sell below.
        System.arraycopy( GameState.upgradeLevels, 0, GameState.upgradeBase, 0,GameState.upgradeLevels.length);
		
		for (int i = 0; i < carUpgrades.length ; i++ ) 
	     { 
	    	for ( int j = 0; j < carUpgrades[i].length ; j++ )
	    	{ 	    		
		     if (j <= GameState.upgradeLevels[i]) 
			    {
			     carUpgrades[i][j] = 1;	
			    } else { 
				carUpgrades[i][j] = 0;
			  }
	    	}
	     }
	}

	/**
	 * Orders GameState.scores by points, highest first, loads the trophy image for the last level
	 * and adds a heading and one row per car to the menu.
	 */
	private void populateRanking(  MenuPanel menu )
	{
		boolean sorted;
		
		// Bubble sort over the first six scores; each pass compares one pair fewer, and it stops
		// after a pass with no swap.
		int n = 6;
		
		// sort the cars by their points
		do					
		{
			sorted = false; 
			
			--n;
			for ( int i = 0; i < n; ++i )
			{
				if ( GameState.points[ GameState.scores[i].carIndex ] < GameState.points[ GameState.scores[i+1].carIndex ] )
				{
					Score temp = GameState.scores[i];
					GameState.scores[i] = GameState.scores[i+1];
					GameState.scores[i+1] = temp;
					
					sorted = true;
				}
			}
		} 
		while ( sorted );
		
		// On the last level the results screen also shows image 30.
		if ( level >= levelCount-1 )
		{
			try
			{
				final Class cls1 = getClass();
				final String res = "/wi";
				final String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
				DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

				GMIDlet.readImageSet( dis, 30, -1, false );
				Thread.yield();
			}
			catch (Exception e) {}
		}
		
		UiElement label = menu.addEntry( 1, 40, null );
		label.yPos = -2;		
		label.fontIndex = 1;
		
		for ( int i = 0; i < GameState.scores.length; ++i )
		{
            UiElement rankLine = new UiElement( 7, carNames[GameState.scores[i].carIndex],Integer.toString(GameState.points[GameState.scores[i].carIndex]),canvasWidth-23) ;
			rankLine.fontIndex = 2;
			menu.addItem( rankLine );
		}
	}

	/**
	 * Builds the screen for menuId (stored as its style), creates the buttons that onMenuAction
	 * compares against, and lays it out above the lower tile row. Unknown ids give an empty
	 * screen.
	 */
	public final MenuPanel createScreen(final int menuId, MenuPanel backMenu)
	{
		final MenuPanel menu = new MenuPanel(getWidth() - 23, getHeight(), -1, -1);
		
		menu.style = menuId;
		menu.flags = 0;
			
		switch (menuId)
		{
			case 0: // MAIN MENU
			btnContinue = new UiElement( 0, 38);
			btnPlay = new UiElement( 0, 16);
			btnQuickStart = new UiElement( 0, 55);
			
			menu.addItem( btnPlay );
			menu.addItem( btnContinue );
			menu.addItem( btnQuickStart );
			
			menu.rightCommand = new UiElement(3, 5, backMenu);
			break;	
			
			case 3: // options
			{
				menu.flags = 25;
				int[] labels = new int[]
				{
					25, 24
				};

				if (BitmapFont.upperStart == 913)
				{
					btnVolume = new UiElement( 0, -1, new String[]
					{
					    texts[25], "\u0399\u0399", "\u0399\u0399\u0399\u0399","\u0399\u0399\u0399\u0399\u0399\u0399"
					} );
				}
				else
				{
					btnVolume = new UiElement( 0, -1, new String[]
						{
						    texts[25], "II", "IIII", "IIIIII"
					    } );
				}
				
				btnVolume.headingId = 62;
				btnSound = new UiElement( 0, labels, null);
				btnSound.headingId = 22;
				btnSound.yPos = 4;

				btnUnits = new UiElement( 0, new int[] { 77, 76 }, null);
				btnUnits.headingId = 75;
				btnUnits.yPos = 4;
				
				btnResetPrompt = new UiElement( 0, 27 );
				// Language choice only outside a race and with more than one language.
				if ( languageCount > 1 && game == null)
				{
					int[] langLabels = new int[ languageCount ];
					for (int i = 0; i < languageCount; i++)
					{
						langLabels[i] = 18;
					}

					btnLangSelect = new UiElement( 0, langLabels, null);
					btnLangSelect.headingId = 17;
					btnLangSelect.setIndex( languageIndex );
					menu.addItem( btnLangSelect );

					btnVolume.yPos = 4;		
				}			
				
				btnVolume.setIndex( GMIDlet.getSoundFlag( 3 ) );
				menu.addItem(btnVolume);
				
				btnSound.setIndex( GMIDlet.getSoundFlag( 4 ) );
				// Demo mode hides the sound toggle, and a race in progress hides the reset prompt.
				if ( !demoMode )
				{
					menu.addItem(btnSound);
				}	
				if ( game == null )
                {
					menu.addItem(btnResetPrompt);
				}
				
				btnUnits.setIndex( GMIDlet.getSoundFlag( 64 ) );
				menu.addItem(btnUnits);
				
				// Kept so onMenuAction can save the options when this back command is chosen.
				btnOptionsBack = new UiElement(3, 5, backMenu);
				menu.rightCommand = btnOptionsBack;
			}				
			break;
			
			case 4: // credits
			{
				for (int i = 0; i < 2; i++)
				{
					menu.addItem(new UiElement(0,-1, textLines[i+52]));
				}
				menu.rightCommand = new UiElement(3, 5, backMenu );
			}
			break;

			case 5: // help
			case 36:
			case 37:
			case 38:
				menu.flags = 11;
				menu.itemAnchor = 20;
				menu.offsetX = 11;
				try
				{
					final Class cls1 = getClass();
					final String res = "/text__" + languageCodes[languageIndex] + ".txt";
					final String name = ( res.startsWith( "/" ) ? "/a" : "/a/" ) + res;
					DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

					menu.rightCommand = new UiElement(3, 5, backMenu);
					
					// Help pages skip whole string tables first: style 5 skips 6, styles 36 to 38
					// skip 2 to 4.
					final int pages = menuId == 5 ? 6 : 2 + (menuId - 36);
					
					// skip the preceding string tables
					for ( int i = 0; i < pages; ++i )
					{
						// Each table is a short count followed by UTF strings, each skipped by its
						// short length.
						for ( int n = dis.readShort(); n > 0; --n )
						{
							dis.skipBytes( dis.readShort() );
						}
					}
					
					if (demoMode && menuId == 5)
					{
						menu.addLabel(2, "DEMO");
					}
					
					for ( int n = dis.readShort(); n > 0; --n )
					{
						menu.addLabel(2, dis.readUTF());
					}

					dis.close();
					// The help screen ends with the MIDlet version from the application
					// properties.
					if ( menuId == 5 ) // help screen: append the version info
					{
						menu.addLabel( 2, texts[26] + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version") );		
					}
				}
				catch (Exception e) {}				
				break;

			case 6: // portal
			{
				menu.flags = 10;
				menu.addLabel(2, texts[52]);

				menu.leftCommand = new UiElement(0, 0, mainMenu);
				menu.rightCommand = new UiElement(3, 1, backMenu);
			}
			break;

			case 7: // sound yes / no
				menu.flags = 2;				
				menu.addLabel( 2, texts[53]);
				
				btnSoundOn = new UiElement(0, 0);
				btnSoundOff = new UiElement(0, 1);
				menu.leftCommand = btnSoundOn;
				menu.rightCommand = btnSoundOff;
				
				break;
			
			case 8: // main menu
			{
				btnNewGame = new UiElement( 0, 29);
				btnAbout = new UiElement( 0, 65 );					
				btnHelp = new UiElement( 0, 14);
				btnExit = new UiElement( 0, 3);
				btnHighScores = new UiElement( 0, 28);
				btnUnlockGo = new UiElement( 0, 4 );
				btnStartRace = new UiElement( 0, 4);  
				btnShareMenu = new UiElement( 0, 9);
				
				menu.addItem( btnNewGame );
				menu.addItem( btnHighScores );
				btnOptions = new UiElement( 0, 66 );
				menu.addItem( btnOptions );
				menu.addItem( btnAbout );
				menu.addItem( btnHelp );
				if ( portalUrl != null )
				{
					btnPortal = new UiElement( 0, 51);
					menu.addItem( btnPortal );
				}
				menu.rightCommand = btnExit;
			}
			break;
			
			// The pause screen also creates the race buttons that later result and car screens
			// reuse, so it is built before them.
			case 9: // pause menu
			{
				btnResumeGame = new UiElement(0, 20 );
				btnRestart = new UiElement(0, 11);
				btnQuitRace = new UiElement(0, 12);
				btnFinalContinue = new UiElement(0, 4 );
				btnNextRace = new UiElement(0, 4);
				btnDecline = new UiElement(0, 1);
				btnRace = new UiElement(0, 4);
				
				backButton = new UiElement(3, 6,mainMenu);
				menu.addItem( btnResumeGame );
				menu.addItem( btnRestart );
				menu.addItem( btnOptions );
				menu.addItem( btnAbout );
				menu.addItem( btnQuitRace );	
			}
			break;
			
			case 10: // language select
				// The language index is reset to 0. Each image item keeps its language index in
				// languageIndex, which onMenuAction reads.
				languageIndex = 0;
				for (int i = 0; i < languageCodes.length; i++)
				{
					try
					{
						final Class cls1 = getClass();
						final String res = "/lp__" + languageCodes[i];
						final String name = (res.startsWith("/") ? "/a" : "/a/") + res;
						DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );

						// Each language image is a short length followed by its encoded bytes; a
						// missing one is left out.
						final byte data[] = new byte[dis.readShort()];
						dis.readFully( data );
						dis.close();

						UiElement item = menu.addLabel( 0, Image.createImage( data, 0, data.length ) );
						item.languageIndex = (byte)i;
					} 
					catch (Exception xx) {}
				}
               
				btnLanguageDone = new UiElement(0, 2);
				menu.leftCommand = btnLanguageDone;
				break;
			
			case 13: // share
			{
				menu.flags = 10;
				menu.addEntry(2, 30, null);

				if ( btnShare == null )
				{
					btnShare = new UiElement(0, 0);
				}
				menu.leftCommand = btnShare;
				menu.rightCommand = new UiElement(3, 1, backMenu );
			}
			break;

			case 14: // exit confirmation
			{
				menu.flags = 10;
				menu.addLabel(2, texts[56]);
				if ( btnExitConfirm == null )
				{
					btnExitConfirm = new UiElement(0, 0);
				}
				menu.leftCommand = btnExitConfirm;
				menu.rightCommand = new UiElement(3, 1, backMenu);
			}
			break;

			case 15: // quit race confirmation
			{
				menu.flags = 10;
				menu.addLabel(2, texts[50]);
				if ( btnQuitRaceConfirm == null )
				{
					btnQuitRaceConfirm = new UiElement(0, 0, mainMenu);
				}
				menu.leftCommand = btnQuitRaceConfirm;
				menu.rightCommand = new UiElement(3, 1, backMenu);
			}
			break;

			case 16: // reset confirmation
			{
				menu.flags = 10;
				menu.addLabel(2, " ");
				menu.addLabel(2, texts[67]);
				btnResetConfirm = new UiElement(0, 0);
				menu.leftCommand = btnResetConfirm;
				menu.rightCommand = new UiElement(3, 1, backMenu);
			}
			break;

			// Upgrade screen: the grid is drawn by paint and driven by handleInput; its only
			// command is Next race.
			case 17: // car upgrades
				menu.flags = 10;
				menu.itemAnchor = 20;
				menu.offsetX = 11;
				initCarSelect();
				menu.leftCommand = btnNextRace;
				menu.rightCommand = null;
				break;

			case 18: // car select
			{
				// Always true here, so every car select screen gets Race and a back command.
				if (menuId == 18)
				{
					initCarSelect();
					menu.leftCommand = btnRace;
					menu.rightCommand = new UiElement(3, 6, mainMenu);
					break;
				}
				menu.addLines(textLines[23 + GameState.activeCar - 1], 2, menu.width, 0);
				btnRetryCar = new UiElement(0, 4);
				menu.leftCommand = btnRetryCar;
				break;
			}		
				
			// Both load and size the current level's track map; the level select (20) adds locking
			// and arrow keys, the preview (19) just offers Race.
			case 19: // track preview
			case 20: // level select
				
				menu.flags = 282;
				menu.flags |= 1024;
				menu.offsetY = 12;
				menu.startY = 12;
																									
				try
				{
					final Class cls1 = getClass();
					final String res = "/trx";
					final String name = (res.startsWith("/") ? "/a" : "/a/") + res;
					
					DataInputStream dis = new DataInputStream( WrapperMIDlet.getInstance().handleGetResourceAsStream(cls1, name ) );
					GameState.loadLevelHeader(dis, level);
					
			    	GameState.mapScale = 2;
					
				    if ( canvasHeight < 131 )
				    {
				    	--GameState.mapScale;
					}
					
					loadLevel( levelTracks[level], dis );	
					dis.close();
				}
				catch (Exception e) {}					
				
				menu.rightCommand = new UiElement(3, 6, mainMenu);
				
				if ( menuId == 20 )
				{					
					if ( level <= unlockedLevels )
					{		
				   	   texts[37] = "";
						menu.leftCommand = btnUnlockGo;
					}
					else
					{
						//Locked
						texts[37] = this.backupText;
						menu.leftCommand = null;
					}

					storeMenu = menu;
					break;
				}
				menu.leftCommand = btnRace;
				break;
				
			case 21: 	
			case 28:
			{
				menu.flags = 2;
				menu.addLabel(2, textLines[21]);
				if ( menuId == 28 )
				{
					btnResults = new UiElement(0, 1);
					menu.rightCommand = btnResults;
				}
				else
				{
					menu.rightCommand = btnDecline;
				}
				menu.leftCommand = btnRestart;
				break;
			}

			// The race loading screen restarts the progress bar from 0.
			case 22:
				menu.flags = 2;
				loadProgress = 0;
				break; 		

			case 29:
			{
				menu.flags = 2;
				menu.addLabel( 2, textLines[20] );

				btnResetData = new UiElement( 0, 0 );
				menu.leftCommand = btnResetData;
				menu.rightCommand = new UiElement( 3, 1, backMenu );

				break;
			}
			
			case 35: // Race Results
				menu.flags = 10;
				menu.itemAnchor = 20;
				menu.offsetX = 11;
				populateRanking(menu);				

				// After the last level the results lead to the championship end; otherwise
				// straight to the next race unless at least 3 credits allow upgrades.
				if ( level >= levelCount - 1 )
				{
					btnChampionship = new UiElement( 0, 4 );
					menu.leftCommand = btnChampionship;
					break;
				}
				if ( GameState.stats[0] < 3 )
				{
					menu.leftCommand = btnNextRace;
					break;
				}
				btnUpgrades = new UiElement(0, 4);
				menu.leftCommand = btnUpgrades;
				break;	
			
			case 39: // demo info
			{
				menu.flags = 10;
				
				loadDemoInfo();
				menu.addLabel( 2, demoMsg );
				
				if ( demoUrl != null )
				{
					btnDemoUrl = new UiElement(0, 0);
					menu.leftCommand = btnDemoUrl;
				}
				menu.rightCommand = new UiElement(3, 1,  mainMenu);
			}
			break;
			
			case 40: // final standings
			{
				menu.flags = 10;
				menu.leftCommand = btnFinalContinue;
			
				UiElement statLine = menu.addEntry( 1, -1, "1. " + textLines[ 14 + GameState.scores[0].carIndex ] ); 
				statLine.fontIndex = 1;
				statLine = menu.addEntry( 1, -1, "2. " + textLines[ 14 + GameState.scores[1].carIndex ] ); 
				statLine.fontIndex = 1; 
				statLine = menu.addEntry( 1, -1, "3. " + textLines[ 14 + GameState.scores[2].carIndex ] ); 
				statLine.fontIndex = 1; 
			}
			break; 

			case 45: // race result
			{
				menu.flags = 10;
				menu.itemAnchor = 20;
				menu.offsetX = 11;
				menu.addEntry( 1, inGame ? 39 : 78, null ).fontIndex = 1;
				menu.addLabel( 2, GameState.resultText() );
				if ( inGame )
				{
					// Car 0 winning leads to the points screen; any other result leads to screen
					// 28 with Restart and Results.
					if ( GameState.scores[0].carIndex == 0 )
					{
						btnResults = new UiElement(0, 4);
						menu.leftCommand = btnResults;
						break;
					}
					menu.leftCommand = new UiElement(3, 4, createScreen(28, null));
					break;
				}
				if ( demoMode )
				{
					menu.leftCommand = new UiElement(3, 4, createScreen(39, null));
					break;
				}
				menu.leftCommand = new UiElement(3, 4, mainMenu);
				break;
			}

			default: break;
		}

		// Every screen stops above the lower tile row.
		menu.fixedHeight = menu.height - menu.offsetY - 15 - GMIDlet.getImageHeight( 41 );
		menu.listener = this;
		menu.layout();

		return menu;
	}

	/**
	 * Adds to the progress bar while loading or preparing a race, clamps it at 100, and repaints
	 * at once. While loading it also ends the splash after 2 seconds.
	 */
	public final void addLoadProgress(final int amount)
	{
		if (screenState == 2) // loading resources
		{
			final long currentFrameTime = System.currentTimeMillis() - startTime;
			if (gameState == -2 && currentFrameTime > 2000)
			{				
				gameState = -1;
				showProgress = true;
		
				splashImage = null;
			}
		}
		if (screenState == 2 || screenState == 4 || showProgress)
		{
			loadProgress += amount;
			// Reaching 100 hides the bar.
			if (loadProgress > 100)
			{
				loadProgress = 100;
				showProgress = false;
			}
			
			repaintNow();
		}
	}

	/**
	 * Reset the progress of the loading.
	 */
	public static void resetProgress() { loadProgress = 0; }

	/**
	 * Draw a progress bar of the loading process.
	 */
	private static void drawProgressBar(int x, int y)
	{
		if (loadProgress == 100)
		{
			return;
		}
		// Outside the initial loading, a label is drawn above the bar.
		if ( screenState != 2 )
		{
			BitmapFont.drawString( 2, texts[31], x, y - 5, Graphics.HCENTER | Graphics.BOTTOM );
		}
		// The bar is 100 pixels wide and centered on x.
		x -= 50;

		// One pixel per percent: 40 % fills 40 pixels.
		final int width = (100 * loadProgress) / 100;
		// The frame of the progress bar
		GMIDlet.graphics.setColor( 0x0 );
		// Black frame, one pixel around four bar rows.
		GMIDlet.graphics.fillRect( x - 1, y - 1, 100 + 2, 6 );
		int ci = 0;

		// Four one-pixel rows, each with its own fill and background colour.
		for (int cs = 0; cs < 4; ++cs)
		{
			// filled part
			if (width > 1)
			{
				GMIDlet.graphics.setColor( progressColors[ci++] );
				GMIDlet.graphics.drawLine(x, y, x + width - 1, y);
			}
			// remaining part
			if (width < 100)
			{
				GMIDlet.graphics.setColor( progressBgColors[cs] );
				GMIDlet.graphics.drawLine(x + width, y, x + 100 - 1, y);
			}

			++y;
		}
	}

	/**
	 * Asks the platform to open the address and then destroys the MIDlet; a null address does
	 * nothing.
	 */
	private static void openUrl( String url )
	{
		if ( url == null )
		{
			return;
		}
		GMIDlet.stopSound();

        try
		{
			WrapperMIDlet.getInstance().handlePlatformRequest( url );
		}
		catch (Exception e)
		{
		}
		
		midlet.destroyApp( true );
	}
		
	// resolves "jad:NAME" and "jad:NAME|URL" references to application properties
	private static String resolveUrl( String url )
	{
		// Plain addresses are returned unchanged.
		if ( !url.startsWith("jad:") ) 
		{
			return url;
		}
		url = url.substring(4);
		
		int i = url.lastIndexOf( '|' );
		
		// "jad:KEY|BASE" with a non-blank BASE returns BASE followed by "&url=" and the encoded
		// value of property KEY, or null when KEY is not defined.
		if ( i != -1 && url.substring( i + 1 ).trim().length() != 0 )
		{
			final String name = url.substring(0, i );
			url = url.substring( i + 1 );
			
			final String appUrl;
			if ( (appUrl = WrapperMIDlet.getInstance().handleGetAppProperty( name )) == null )
			{
				return null; // undefined name
			}
			
			url = url.concat("&url=").concat( urlEncode(appUrl) );
			
			// If the result exceeds 128 characters the property value is returned alone.
			if ( url.length() > 128 )
			{
				// too long, use the property value only
				return appUrl;
			}
			
			return url;
		}
		// "jad:KEY" or "jad:KEY|" with nothing after the bar returns the property value itself.
		String name = i == -1 ? url : url.substring(0, i );
	
		return WrapperMIDlet.getInstance().handleGetAppProperty( name );
	}
	/**
	 * Form-encodes a string: spaces become '+', letters, digits, '-', '_' and '.' stay, other
	 * characters become '%' and upper-case hex, e.g. "a b/c" gives "a+b%2Fc".
	 */
	private static String urlEncode( String in )
	{
		final StringBuffer out = new StringBuffer();
		char c;
		for ( int i = 0; i < in.length(); ++i )
		{
			c = in.charAt( i );
			if ( c == ' ' )
			{
				out.append("+");
			}
			else
			if ( ( c >= '0' && c <= '9' ) ||
			  	 ( c >= 'A' && c <= 'Z' ) ||
				 ( c >= 'a' && c <= 'z' ) )
			{
				out.append(c);
			}
			else if (c == '-' || c == '_' || c == '.')
			{
				out.append(c);
			}
			else
			{
				out.append("%");
				out.append( Integer.toHexString( c ).toUpperCase());
			}
		}
		return out.toString();
	}

	/**
	 * Requests a repaint and waits until it has been serviced.
	 */
	public final void repaintNow()
	{
		// Clearing the flag lets the next paint draw, and serviceRepaints blocks until it has run.
		repaintDone = false;
		repaint();
		serviceRepaints();
	}
}
