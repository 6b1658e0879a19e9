/*
 * Runs a virtual-pet aquarium game on top of the GameCanvas base class, with all game state kept
 * in static fields that the instance callbacks and the static helpers share. When the base class
 * reports a new screen, updateTransition sets up that screen by choosing a sceneFlags bitmask,
 * menu items, music and the image groups it needs. Each frame, handleScreenEvents loads one
 * pending image or data file if any remain. Otherwise it runs the menu, bubble, fish, clock and
 * mini-game updates enabled by sceneFlags, and then the key handling for the current screen.
 * renderFrame paints the same sceneFlags-selected layers, and loadSaveData and storeSaveData copy
 * pet state between the fields and the saveData byte record that saveToRecord persists.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Overrides the GameCanvas callbacks updateTransition, handleScreenEvents, renderFrame and
 * checkPendingCommand. Each override runs its own work only when the base-class version returns
 * false.
 */
public final class AquariumScene extends GameCanvas {
   /**
    * The single fish shared by every screen: scenes reposition it, queue movement and animation
    * commands on it, and draw it with drawSprite from its state and frame.
    */
   public static CharacterMover fish = new CharacterMover();
   /**
    * Shared generator, reseeded from the current time in resetScene. Every use masks nextInt()
    * with 0xff before taking a remainder, so results are never negative; for example (nextInt() &
    * 0xff) % 3 lies in 0..2.
    */
   public static Random random = new Random();
   // Each spot: amount in bits 0-3, x in bits 4-13, y in bits 14-23
   public static int[] slimeSpots = new int[20];
   /**
    * One temperature level, 0 to 4, per hour of the day. generateTemperatures refills it at
    * midnight, it is persisted in saveData[56..79], and updateTick reads the current hour's entry
    * before applying the heater offset.
    */
   public static byte[] hourlyTemperatures = new byte[24];
   // Each bubble: x 0-9, y 10-19, phase 20-21, variant 22-25, state 26-29, timer 30-37, type 38-39
   public static long[] bubbles = new long[20];
   /**
    * Sum of the amounts of all slime spots. updateSlime recomputes it and then adds or removes
    * units until it equals slime.
    */
   public static int slimeCount;
   /**
    * startTime, visitTime and sessionTime are all set to the same currentTime in resetScene.
    */
   public static long startTime;
   public static long sessionTime;
   public static long visitTime;
   /**
    * Point the fish is pulled toward: updateBubbles passes it to fish.setAnchor every call, and
    * resetScene picks it at random inside the anchorMin/anchorMax box.
    */
   public static int anchorX;
   public static int anchorY;
   /**
    * Zeroed in resetScene together with the anchor.
    */
   public static int driftX;
   public static int driftY;
   /**
    * The anchor box spans 12..108 on both axes of the 120-pixel tank, because the maximum is 120
    * minus the minimum.
    */
   public static int anchorMinX;
   public static int anchorMinY;
   public static int anchorMaxX;
   public static int anchorMaxY;
   /**
    * Time of the last clock tick. updateTick advances the clock only once more than tickInterval
    * ms have passed, and handleMainMenu resets it when play starts so that time spent in menus
    * does not produce an instant tick.
    */
   public static long lastTickTime;
   /**
    * Milliseconds between clock ticks: 1000 normally. The fast-time cheat sets it to 0, so a tick
    * runs on every call after any time has elapsed.
    */
   public static int tickInterval;
   /**
    * Minutes added per tick: 1 normally, 5 in fast mode. The cheat also zeroes minute, so fast
    * mode steps through 0, 5, ... 55 and still lands on the 0, 5, 20, 35 and 50 cases that
    * updateTick checks.
    */
   public static int tickStep;
   /**
    * Milliseconds an event icon stays shown above the fish before updateBubbles clears
    * currentEvent.
    */
   public static int eventTimeout;
   /**
    * Effective temperature level, 0 to 4, after the heater offset. It selects the thermometer
    * frame (29 + temperature) and the hourly stat changes in updateTick.
    */
   public static int temperature;
   /**
    * Set in updateTick when escapeProgress reaches 0 or 100; it is true only at 100. It chooses
    * the win or lose text, music and fish animation on the ending screens.
    */
   public static boolean escaped;
   /**
    * lastDarkness and lastSlimeLevel are recorded each updateTick call. resetScene sets both to
    * -1, a value neither can take.
    */
   public static int lastDarkness;
   public static int lastSlimeLevel;
   /**
    * currentTime when currentEvent was taken from the queue; the icon's display timeout is
    * measured from here.
    */
   public static long eventTime;
   /**
    * Event code shown above the fish, or -1 for none. Its low nibble picks the icon frame in
    * paintScene.
    */
   public static int currentEvent;
   /**
    * Queue of 4-bit event codes. queueEvent writes at nibble eventCount, and updateBubbles takes
    * nibble 0 and shifts the rest down by 4 bits.
    */
   public static long eventQueue;
   /**
    * Index of the last queued nibble; -1 means the queue is empty.
    */
   public static int eventCount;
   /**
    * 0, 1 or 2, persisted in saveData[5]. handleEvent sets 1 or 2, enterScene turns 1 into 2, and
    * updateTick sets 2 once escapeProgress passes 75.
    */
   public static int chestState;
   /**
    * Game hour 0..23, persisted in saveData[6]; resetSave starts it at 8.
    */
   public static int hour;
   public static int minute;
   /**
    * Heater setting 0..4, persisted in saveData[7]. A setting of 2 leaves the hourly temperature
    * unchanged, and each step away shifts it by one level.
    */
   public static int heaterLevel;
   /**
    * Slime amount 0..100, persisted in saveData[8]. The 20 spots of up to 5 units each hold
    * exactly 100, so updateSlime can always match it.
    */
   public static int slime;
   /**
    * Sum of the hourly points of the current day, stored as two bytes. At midnight a score of
    * 61..192 raises escapeProgress by 6 and any other score lowers it by 6.
    */
   public static int dailyScore;
   /**
    * Food type 0..2 that initDefaults picks at random; feeding this type gives a larger fullness
    * gain in updateFeeding.
    */
   public static int favoriteFood;
   /**
    * Hour of the last feeding. It is reset to 0 at midnight, and updateFeeding uses its distance
    * from hour to size the fullness gain.
    */
   public static int lastFeedHour;
   /**
    * 0..100. When the end check in updateTick is enabled, reaching 100 wins and reaching 0 loses;
    * previousEscape keeps the value from before the last change.
    */
   public static int escapeProgress;
   public static int previousEscape;
   /**
    * fullness, happiness and vitality all run 0..100, and updateTick scores each in bands of
    * 0..32, 33..65 and 66..100.
    */
   public static int fullness;
   public static int happiness;
   public static int vitality;
   /**
    * Count of midnights passed, shown in the win text.
    */
   public static int days;
   /**
    * unhappyHours, hungryHours and badTemperatureHours count the hours spent in the worst band of
    * each measure; the largest chooses the cause given in the lose text.
    */
   public static int unhappyHours;
   public static int hungryHours;
   public static int badTemperatureHours;
   /**
    * cleanLevel, simonLevel and tapLevel restart at 1 in resetScene. simonLevel seeds gameLevel
    * for Simon and receives the reached level in endMiniGame.
    */
   public static int cleanLevel;
   public static int simonLevel;
   public static int tapLevel;
   /**
    * Subtracted from world coordinates when drawing tank contents; set to 0 at startup.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * Tank size: the screen size capped at 120 by 118, set on screen 0.
    */
   public static int tankWidth;
   public static int tankHeight;
   /**
    * Progress-bar counters: setImageFlags counts the pending bits into totalLoads, and loadImage
    * and loadData each add one to loadedCount.
    */
   public static int totalLoads;
   public static int loadedCount;
   /**
    * Fish kind of the record currently being edited or swapped in; compared with saveData[4] to
    * decide whether the fish group must be reloaded.
    */
   public static int fishKind;
   /**
    * Tank background index last loaded. Entering screen 8 compares it with saveData[3] to decide
    * whether the background must be swapped.
    */
   public static int loadedTank;
   /**
    * String index for the left soft-key label, or -1. handleScreenEvents rewrites the labels only
    * when it differs from shownTitleId.
    */
   public static int titleTextId;
   public static int shownTitleId;
   /**
    * Key masks read through GameCanvas.isKeyDown, isKeyPressed and isKeyReleased. By use, 0 and 1
    * select the previous and next menu item, 2 is the menu back key, 3 confirms, 5 opens the info
    * screen, 7 and 8 pause, 9 to 12 move left, right, up and down, 13 to 16 move diagonally, and
    * 17 is the action key.
    */
   public static int[] keyCodes = new int[18];
   /**
    * Image slots that setImageFlags frees and loadNextImage fills; for example 9 is the aquarium
    * sheet, 3 the fish, 11 the common sheet, 14 the info or gauge sheet, 15 the tank background
    * and 17 the title logo.
    */
   public static Image[] images = new Image[22];
   public static TextBlock[] textBlocks = new TextBlock[2];
   /**
    * Four ints per slot written by setLayout. Slot 4 (entries 16..19) places the mark under the
    * fish, and slot 5 (entries 20..23) positions the centre text in renderFrame.
    */
   public static int[] layout = new int[24];
   /**
    * Frame tables of 8 bytes per frame, laid out as drawFrame reads them; each belongs to the
    * image sheet in the same group.
    */
   public static byte[] aquariumFrames;
   public static byte[] fishFrames;
   public static byte[] commonFrames;
   public static byte[] extraFrames;
   public static byte[] infoFrames;
   /**
    * Cleared at the start of renderFrame and set by each painter that draws.
    */
   public static boolean repaintNeeded;
   /**
    * Persistent record of 81 bytes: 0..2 are options, 3 the tank, 4 the fish kind, 5..25 pet
    * state, 56..79 hourly temperatures and 80 the language index written by saveToRecord.
    */
   public static byte[] saveData = new byte[81];
   /**
    * pendingImages, pendingFiles and pendingCleanup hold one bit per queued load. loadNextImage
    * clears one bit per call, and loading is finished when all three are 0.
    */
   public static long pendingImages;
   public static long pendingFiles;
   public static long pendingCleanup;
   /**
    * Image groups currently loaded. setImageFlags frees the groups that are no longer wanted and
    * queues the ones that are missing.
    */
   public static int loadedGroups;
   /**
    * 0 when confirming a save reset, 1 when confirming exit; it picks the confirm screen's title
    * and what choice 0 does.
    */
   public static int confirmKind;
   /**
    * One entry per hour. updateTick stores the current hour's entry in lastDarkness.
    */
   private static final byte[] darknessByHour = {100, 100, 100, 100, 75, 75, 50, 50, 25, 25, 0, 0, 0, 0, 0, 0, 25, 25, 50, 50, 75, 75, 100, 100};
   /**
    * Each entry packs one coordinate in its high 16 bits and the other in its low 16 bits.
    * computeCurvePoint mirrors these nine entries into the four quadrants.
    */
   private static final int[] curveTable = {6553650, 6488122, 6291523, 6094923, 5767250, 5374040, 4915293, 4391008, 3801187, 3276900};
   /**
    * RGB colours indexed by Simon ring variant 0..3.
    */
   public static final int[] fishColors = {16747520, 43264, 16712704, 820401};
   /**
    * Index order defines the track numbers passed to playMusic; handleScreenEvents plays track 5
    * looping and every other track once.
    */
   public static final String[] soundFiles = {"bubble.bin", "clean.bin", "eat.bin", "glass_tap.bin", "happy.bin", "nemo_title.bin", "ring_1.bin", "ring_2.bin", "ring_3.bin", "ring_4.bin", "sad.bin", "warning.bin"};
   public static final String[] paletteFiles = {"common.pal", "endscene_lose_bg.pal", "endscene_win_bg.pal", "tank_shipwreck.pal", "tank_volcano.pal"};
   /**
    * Active mini-game: 0 none, 1 cleaning slime spots, 2 feeding, 3 tapping the glass, 5 repeating
    * a sequence (Simon).
    */
   public static int miniGame;
   /**
    * The last seven tapped cells as 9-bit one-hot masks, newest in the low bits.
    */
   public static long tapHistory;
   /**
    * Per-action bits: 1 cursor animation playing, 2 fish answers a tap, 4 action consumed, 8
    * bubbles at the target, 0x10 evade, 0x20 feeding objects paused, 0x40 and 0x80 fish chases
    * food, 0x100 waiting for food to fall, 0x400 judge a Simon choice.
    */
   public static int actionFlags;
   /**
    * Mini-game bits: 1 input on, 2 objects update, 4 countdown runs, 8 sparkle cycle, 0x10 Simon
    * sequence playback, 0x20 rings drawn filled, 0x40 food spawning.
    */
   public static int gameFlags;
   /**
    * Stage bits: 1 intro, 2 play, 4 end, 8, 0x10 and 0x20 for banner slide-in, hold and slide-out,
    * and 0x40 for a stage just entered that still needs its setup.
    */
   public static int stageFlags;
   /**
    * backLayerFlags, midLayerFlags and frontLayerFlags select what drawLayer paints under the
    * fish, over the fish, and over the slime.
    */
   public static int backLayerFlags;
   public static int midLayerFlags;
   public static int frontLayerFlags;
   /**
    * Banner text: 1 the level number, 2 the win string, 3 the lose string. bannerX is its
    * horizontal centre as it slides across.
    */
   public static int bannerKind;
   public static int bannerX;
   /**
    * Set with tapTime when a tap is made in the glass-tap game while saveData[1] is 1.
    */
   public static boolean tapped;
   public static long tapTime;
   // Each object: type 0-3, x 4-13, y 14-23, variant 24-25, delay 26-29, state 30-33, counter 34-37, visible 38-39, radius 40-45
   public static long[] objects = new long[20];
   /**
    * Spawn counts and limits for spawn kinds 0..2; an object spawns only while its count is below
    * its limit. Only initMiniGame sets a limit, to 1 for kind 0 in feeding, so at most one food
    * piece falls at a time.
    */
   public static int[] objectCounts = new int[3];
   public static int[] objectLimits = new int[3];
   /**
    * Food type 0..2 chosen in the food menu; the sparkle effect cycles it.
    */
   public static int foodType;
   public static int sparkleTicks;
   /**
    * Speed value passed with the fish's move commands in mini-games; some games copy
    * fish.pendingDuration into it.
    */
   public static int cursorSpeed;
   /**
    * Point where the last action was made, copied from the cursor when the action key is released
    * or a Simon cell is chosen.
    */
   public static int targetX;
   public static int targetY;
   public static int cursorX;
   public static int cursorY;
   /**
    * Cursor animation: cursorFrame advances every cursorTickLimit updates until it reaches
    * cursorFrameCount, and then the action resolves.
    */
   public static int cursorFrame;
   public static int cursorTick;
   public static int cursorTickLimit;
   public static int cursorFrameCount;
   /**
    * Cursor size. Half of it bounds the cursor inside the tank, and a quarter of it is the
    * movement step per update while a key is held.
    */
   public static int cursorWidth;
   public static int cursorHeight;
   public static int cursorHalfWidth;
   public static int cursorHalfHeight;
   public static int cursorStepX;
   public static int cursorStepY;
   /**
    * gameLevel is the current Simon level and the number of steps to repeat. startLevel holds the
    * level the game began at, so only the first intro moves the fish to the centre.
    */
   public static int gameLevel;
   public static int startLevel;
   public static int cursorMinX;
   public static int cursorMinY;
   public static int cursorMaxX;
   public static int cursorMaxY;
   /**
    * Countdown seconds, cut by 5 for a wrong Simon choice and raised on a win up to maxTime.
    */
   public static int timeLeft;
   public static int maxTime;
   /**
    * Toggled on a timer; it drives clock blinking and the low-time flashing of the countdown.
    */
   public static boolean blinkOn;
   /**
    * hits counts correct steps or eaten food, and targetHits is the number needed to win the
    * stage.
    */
   public static int hits;
   public static int targetHits;
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Vertical point set while a Simon ring flashes and reset when it ends.
    */
   public static int focusY;
   /**
    * Time a Simon ring started flashing; the ring stays in state 7 until 1.5 s after this.
    */
   public static long flashTime;
   /**
    * Simon cell 0..3 chosen by the player.
    */
   public static int selectedObject;
   /**
    * Simon order at 2 bits per step, with step k in bits 2k and 2k+1; setupSimon fills all 32
    * steps.
    */
   public static long sequence;
   public static int sequenceStep;
   public static int resultIcon;
   /**
    * Twelve 2-bit segments per Simon ring, indexed by object slot 0..3, which is where setupSimon
    * places the rings.
    */
   public static int[] ringPatterns = new int[4];
   /**
    * Milliseconds between spawn attempts in updateFeeding.
    */
   public static int spawnInterval;
   public static long bannerTime;
   public static long spawnTime;
   public static long sparkleTime;
   public static long blinkTime;
   /**
    * Set for each screen in updateTransition. Some bits: 1 logos, 2 tank, 4 menu, 8 clock, 0x10
    * event icon, 0x20 pause view, 0x40 wipe lines, 0x80 loading view, 0x200 loading running, 0x400
    * loading done, 0x800 mini-game layers, 0x2000 slime, 0x4000 bubbles, 0x10000 menu input,
    * 0x40000 mini-game update, 0x100000 clock, 0x1000000 fish animation.
    */
   public static long sceneFlags;
   /**
    * Screen bits: 1 clears the background, 4 draws string 89, 8 resets keys next frame, 0x10
    * clears both buffers once, 0x20 shows the string 90 banner.
    */
   public static int screenFlags;
   /**
    * True while pause screens 11 or 12 are up. While it is set, updateTransition skips
    * initMiniGame, so returning from pause keeps the mini-game's state.
    */
   public static boolean overlayActive;
   // Remembered menu selections, one nibble per menu screen
   public static int menuSelections;
   /**
    * musicWanted is the requested on (1) or off (0) state and musicState the applied one;
    * handleScreenEvents acts only when they differ.
    */
   public static int musicWanted;
   public static int musicTrack;
   public static int musicDelay;
   public static int musicState;
   public static int lastTrack;
   public static int musicElapsed;
   /**
    * Screen to go back to after the fish-change screens 37 to 39.
    */
   public static int returnScreen;
   /**
    * wipeOffset moves the end-screen wipe lines down one pixel per frame. wipeStep is the gap
    * between lines, tankHeight divided by 10 and rounded up.
    */
   public static int wipeOffset;
   public static int wipeStep;
   Random localRandom = new Random();
   /**
    * Output of computeCurvePoint.
    */
   public static int curveX;
   public static int curveY;
   /**
    * Cheat menu entry 0..11, wrapping at both ends.
    */
   public int cheatIndex;
   /**
    * Animation points for the menu: index 0 is the bar, 1 the item text, 3 the title logo.
    * showDialog sets their start positions.
    */
   public static int[] menuX = new int[4];
   public static int[] menuY = new int[4];
   /**
    * Cleared by showDialog. The next updateMenu call sets it again and completes the pending
    * transition, so a transition finishes one frame after it starts.
    */
   public static boolean menuReady;
   /**
    * True once a transition that leaves the menu usable has finished; runMenuAction ignores input
    * while it is false.
    */
   public static boolean menuActive;
   /**
    * Bit set of the transition requested by showDialog, or 0 when none is running; showDialog
    * refuses to start another while it is nonzero.
    */
   public static int menuTransition;
   /**
    * Item whose text is drawn (shownItem) and the item just chosen (selectedItem); a sliding
    * transition copies selectedItem into shownItem when it completes.
    */
   public static int shownItem;
   /**
    * Bar start height at the beginning of a transition; paintMenu scales the bar width by how far
    * menuY[0] has moved from it.
    */
   public static int menuBaseY;
   public static int selectedItem;
   /**
    * 1 or 2 text lines per menu item; screen 0 uses 2 if any label would be wider than the tank.
    */
   public static int menuLines;
   /**
    * String index of a pending info page, 0 for none, consumed by showDialog. infoFlags adds image
    * groups for screen 31.
    */
   public static int infoTextId;
   public static int infoFlags;
   /**
    * Hint string shown before the next screen when hints are on; hintNextScreen stores where to go
    * after the hint.
    */
   public static int hintTextId;
   public static int shownHintId;
   public static int hintNextScreen;
   /**
    * Screen that updateMenu switches to when the transition completes: -1 goes back, 0 stays.
    */
   public static int nextScreen;
   public static int menuTitleId;
   public static long[] history = new long[256];

   /**
    * Bytes 5..10 and the temperatures are read for every fish kind, but pet stats 11..25 only when
    * saveData[4] is 0. Two-byte counters are big-endian.
    */
   public static void loadSaveData() {
      chestState = saveData[5];
      hour = saveData[6];
      heaterLevel = saveData[7];
      slime = saveData[8];
      // Masking each byte with 0xff stops sign extension: bytes 0x01 and 0x2C give 1 * 256 + 44 =
      // 300, where an unmasked byte of 0x80 or more would come out negative.
      dailyScore = (saveData[9] & 0xff) << 8 | saveData[10] & 0xff;
      switch(saveData[4]) {
      case 0:
         favoriteFood = saveData[11];
         lastFeedHour = saveData[12];
         escapeProgress = saveData[13];
         previousEscape = saveData[14];
         fullness = saveData[15];
         happiness = saveData[16];
         vitality = saveData[17];
         days = (saveData[18] & 0xff) << 8 | saveData[19] & 0xff;
         unhappyHours = (saveData[20] & 0xff) << 8 | saveData[21] & 0xff;
         hungryHours = (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
         badTemperatureHours = (saveData[24] & 0xff) << 8 | saveData[25] & 0xff;
         break;
      default:
         break;
      }

      // Temperatures are stored from byte 56 on, one per hour.
      for(int i = 0; i < 24; i++) {
         hourlyTemperatures[i] = saveData[56 + i];
      }
   }

   /**
    * Must mirror loadSaveData field for field, since each reads the other's byte positions. It
    * only fills the in-memory array; saveToRecord is what writes the record.
    */
   public static void storeSaveData() {
      saveData[5] = (byte)chestState;
      saveData[6] = (byte)hour;
      saveData[7] = (byte)heaterLevel;
      saveData[8] = (byte)slime;
      // High byte first: 300 is stored as 1 then 44.
      saveData[9] = (byte)(dailyScore >> 8 & 0xff);
      saveData[10] = (byte)(dailyScore & 0xff);
      switch(saveData[4]) {
      case 0:
         saveData[11] = (byte)favoriteFood;
         saveData[12] = (byte)lastFeedHour;
         saveData[13] = (byte)escapeProgress;
         saveData[14] = (byte)previousEscape;
         saveData[15] = (byte)fullness;
         saveData[16] = (byte)happiness;
         saveData[17] = (byte)vitality;
         saveData[18] = (byte)(days >> 8 & 0xff);
         saveData[19] = (byte)(days & 0xff);
         saveData[20] = (byte)(unhappyHours >> 8 & 0xff);
         saveData[21] = (byte)(unhappyHours & 0xff);
         saveData[22] = (byte)(hungryHours >> 8 & 0xff);
         saveData[23] = (byte)(hungryHours & 0xff);
         saveData[24] = (byte)(badTemperatureHours >> 8 & 0xff);
         saveData[25] = (byte)(badTemperatureHours & 0xff);
         break;
      default:
         break;
      }

      for(int i = 0; i < 24; i++) {
         saveData[56 + i] = hourlyTemperatures[i];
      }
   }

   /**
    * Type 0 locks and type 1 opens the chest state, types 6 and 7 clear action bits, types 8 and 9
    * set one Simon ring to state 5 or 7, and type 10 leaves the mini-game.
    */
   public static void handleEvent(int type, int index) {
      int openChest = 0;
      switch(type) {
      case 0:
         chestState = 1;
         saveOnly();
         break;
      case 1:
         openChest = 1;
         chestState = 2;
         saveOnly();
         break;
      case 6:
         actionFlags &= ~4;
         break;
      case 7:
         actionFlags &= ~0x20;
         break;
      case 8:
      case 9: {
         midLayerFlags &= ~2;
         backLayerFlags &= ~2;
         // Clears the 4-bit state field at bits 30-33 of the object; 0x140000000 is 5 << 30 and
         // 0x1c0000000 is 7 << 30.
         long cleared = objects[index] & ~0x3c0000000L;
         long updated;
         if(type == 8) {
            backLayerFlags |= 2;
            updated = cleared | 0x140000000L;
         } else {
            midLayerFlags |= 2;
            updated = cleared | 0x1c0000000L;
         }

         objects[index] = updated;
         break;
      }
      case 10:
         returnToTank();
         break;
      default:
         break;
      }

      // Opening the chest releases a type 1 bubble at 73, 102, the same point enterScene gives the
      // fish as its alternate anchor.
      if(openChest != 0) {
         addBubble(73, 102, 1);
      }
   }

   /**
    * Takes the first zero slot; if all 20 are in use, the bubble is dropped. Phase, variant, state
    * and timer start at 0, so a new bubble begins rising.
    */
   public static void addBubble(int x, int y, int type) {
      for(int i = 0; i < 20; i++) {
         if(bubbles[i] == 0L) {
            bubbles[i] = x | (long)y << 10 | (long)type << 38;
            break;
         }
      }
   }

   /**
    * Screen 3 swims at speed 100, any other screen at the current happiness. A chest state of 1 is
    * promoted to 2 on entry.
    */
   public void enterScene() {
      fish.setup(fishKind, true);
      fish.setSpeed(GameCanvas.screen == 3 ? 100 : happiness);
      fish.clearCommands();
      fish.setAutonomous(true);
      fish.setAnchor(tankWidth >> 1, tankHeight >> 1);
      fish.setAltAnchor(73, 102);
      if(chestState == 1) {
         chestState = 2;
      }
   }

   /**
    * The -1 values mark the event queue, current event and last recorded levels as empty. The tick
    * counters restart at level 1.
    */
   public void resetScene() {
      currentEvent = -1;
      eventCount = -1;
      lastDarkness = -1;
      lastSlimeLevel = -1;
      startTime = GameCanvas.currentTime;
      visitTime = GameCanvas.currentTime;
      sessionTime = GameCanvas.currentTime;
      cleanLevel = 1;
      simonLevel = 1;
      tapLevel = 1;
      random.setSeed(GameCanvas.currentTime);
      anchorMinX = 12;
      anchorMinY = 12;
      anchorMaxX = 120 - anchorMinX;
      anchorMaxY = 120 - anchorMinY;
      // The range is 12 plus 0..95: anchorMaxX - anchorMinX is 96, so (nextInt() & 0xff) % 96 + 12
      // gives 12..107.
      anchorX = anchorMinX + (random.nextInt() & 0xff) % (anchorMaxX - anchorMinX);
      anchorY = anchorMinY + (random.nextInt() & 0xff) % (anchorMaxY - anchorMinY);
      driftX = 0;
      driftY = 0;
      fish.setPosition(tankWidth >> 1, tankHeight >> 1);
   }

   /**
    * Queues the fish's win or lose dance, fills textBlocks[0] with the result text, and then
    * resets the pet stats to defaults for the fish kind and saves them.
    */
   public void buildResultText() {
      fish.clearCommands();
      fish.setAutonomous(false);
      fish.setPosition(tankWidth >> 1, tankHeight >> 2);
      fish.setSpeed(100);
      fish.enqueue(2, 1, 2, 2);
      // Animation 2 when escaped and 14 otherwise, the same pair used for win and lose elsewhere.
      fish.enqueue(2, escaped ? 2 : 14, 3, 2);
      fish.enqueue(2, 1, 0, 2);
      playMusic(escaped ? 4 : 10, 0);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append("<ac>");
      // Escaped text: strings 78 and 73, the fish name, string 75, the day count and string 76,
      // then string 77. Lose text: string 72, the fish name and string 74, then the name again
      // with the cause and its advice.
      if(escaped) {
         GameCanvas.textBuffer.append(GameCanvas.strings[78]).append("\n\n").append(GameCanvas.strings[73]);
      } else {
         GameCanvas.textBuffer.append(GameCanvas.strings[72]);
      }

      GameCanvas.textBuffer.append("\n\n");
      switch(fish.kind) {
      case 0:
         GameCanvas.textBuffer.append(GameCanvas.strings[10]);
         break;
      case 1:
         GameCanvas.textBuffer.append(GameCanvas.strings[11]);
         break;
      case 2:
         GameCanvas.textBuffer.append(GameCanvas.strings[12]);
         break;
      default:
         break;
      }

      GameCanvas.textBuffer.append(" ");
      GameCanvas.textBuffer.append(escaped ? GameCanvas.strings[75] : GameCanvas.strings[74]);
      if(escaped) {
         GameCanvas.textBuffer.append(days);
         GameCanvas.textBuffer.append(" ");
         GameCanvas.textBuffer.append(GameCanvas.strings[76]);
         GameCanvas.textBuffer.append("\n");
      }

      GameCanvas.textBuffer.append("\n");
      if(escaped) {
         GameCanvas.textBuffer.append(GameCanvas.strings[77]);
      } else {
         switch(fish.kind) {
         case 0:
            GameCanvas.textBuffer.append(GameCanvas.strings[10]);
            break;
         case 1:
            GameCanvas.textBuffer.append(GameCanvas.strings[11]);
            break;
         case 2:
            GameCanvas.textBuffer.append(GameCanvas.strings[12]);
            break;
         default:
            break;
         }

         GameCanvas.textBuffer.append(" ");
         // The cause is the largest bad-hour counter, with ties going to unhappy first and then
         // hungry; for example 5 unhappy, 5 hungry and 2 cold hours gives strings 80 and 83.
         int max = Math.max(unhappyHours, Math.max(hungryHours, badTemperatureHours));
         if(max == unhappyHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[80]);
         } else if(max == hungryHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[81]);
         } else if(max == badTemperatureHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[82]);
         }

         GameCanvas.textBuffer.append(" ");
         GameCanvas.textBuffer.append(GameCanvas.strings[79]);
         GameCanvas.textBuffer.append(" ");
         if(max == unhappyHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[83]);
         } else if(max == hungryHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[84]);
         } else if(max == badTemperatureHours) {
            GameCanvas.textBuffer.append(GameCanvas.strings[85]);
         }
      }

      showText(GameCanvas.textBuffer.toString(), textBlocks[0], tankWidth, tankHeight >> 1);
      // initDefaults writes defaults only for kinds -1 and 0, and loadSaveData then pulls them
      // back into the fields.
      initDefaults(fish.kind);
      loadSaveData();
      saveOnly();
   }

   /**
    * Paints from back to front: black fill, background, bubbles, layer 1, fish, layer 2, event
    * icon, slime, layer 3, then the clock and thermometer. All of it is clipped to the tank
    * rectangle.
    */
   public void paintScene(Graphics g) {
      GameCanvas.setClipRect(g, 0, 0, tankWidth, tankHeight);
      g.setColor(0);
      g.fillRect(0, 0, tankWidth, tankHeight);
      // Anchor 17 is HCENTER | TOP: the background is centred on the view and shifted by the
      // scroll.
      g.drawImage(images[15], (GameCanvas.viewWidth >> 1) - scrollX, -scrollY, 17);
      // Frame 12 follows the fish's x at a fixed height of 120 - layout[19] whenever the fish is
      // deeper than layout[16], or at or below 120 - layout[17].
      if(fish.y > layout[16] && fish.y < 120 - layout[17]) {
         int distance = 120 - layout[17] - fish.y;
         int fadeLevel = 5 - distance * 5 / layout[18];
         int fadeOffset = 32 - distance * 32 / layout[18];
         drawFrame(g, images[9], aquariumFrames, 12, fish.x - scrollX, 120 - layout[19] - scrollY, 3);
      } else if(fish.y >= 120 - layout[17]) {
         drawFrame(g, images[9], aquariumFrames, 12, fish.x - scrollX, 120 - layout[19] - scrollY, 3);
      }

      for(int i = 0; i < 20; i++) {
         long bubble = bubbles[i];
         if(bubble != 0L) {
            int x = (int)(bubble & 0x3ffL);
            int y = (int)(bubble >> 10 & 0x3ffL);
            int phase = (int)(bubble >> 20 & 3L);
            int type = (int)(bubble >> 38 & 3L);
            int frame = 0;
            switch(type) {
            case 0:
               frame = 11;
               break;
            case 1:
               // Type 1 bubbles take their frame from a 4-bit-per-phase packed constant indexed by
               // the 2-bit phase.
               frame = 7 + (4128 >> 4 * phase) & 0xf;
               break;
            default:
               break;
            }

            drawFrame(g, images[9], aquariumFrames, frame, x - scrollX, y - scrollY, 3);
         }
      }

      // Layers are interleaved with the fish: layer 1 is drawn under it, layer 2 over it, and
      // layer 3 over the slime.
      if((sceneFlags & 0x800L) == 2048L) {
         drawLayer(g, 1);
      }

      if(fish.wandering) {
         drawSprite(g, fish.x - scrollX, fish.y - scrollY);
      }

      if((sceneFlags & 0x800L) == 2048L) {
         drawLayer(g, 2);
      }

      // Anchor 33 is HCENTER | BOTTOM, so frame 27 and the icon sit above the fish's point. The
      // icon frame is the event code's low nibble.
      if(fish.wandering && (sceneFlags & 0x10L) == 16L && currentEvent != -1) {
         drawFrame(g, images[9], aquariumFrames, 27, fish.x - scrollX, fish.y - scrollY, 33);
         int icon = currentEvent & 0xf;
         drawFrame(g, images[9], aquariumFrames, 0 + icon, fish.x - scrollX, fish.y - scrollY, 33);
      }

      if((sceneFlags & 0x2000L) == 8192L) {
         for(int i = 0; i < 20; i++) {
            if(slimeSpots[i] != 0) {
               // Amounts 1..5 select frames 34..38.
               drawFrame(g, images[9], aquariumFrames, 34 + (slimeSpots[i] & 0xf) - 1, (slimeSpots[i] >> 4 & 0x3ff) - scrollX, (slimeSpots[i] >> 14 & 0x3ff) - scrollY, 3);
            }
         }
      }

      if((sceneFlags & 0x800L) == 2048L) {
         drawLayer(g, 3);
      }

      // The clock shows while bit 8 is set. When blinking mode (0x400000) is on, the digits show
      // only on blinkOn and the colon always; otherwise the colon shows on even minutes.
      if((sceneFlags & 8L) == 8L) {
         if((sceneFlags & 0x400000L) != 4194304L || blinkOn) {
            // Frame 25 for hours 8 to 19 and frame 26 for the rest.
            drawFrame(g, images[9], aquariumFrames, hour >= 8 && hour < 20 ? 25 : 26, 2, 2, 20);
            drawDigits(g, hour, 2, 11, 3);
            if((sceneFlags & 0x400000L) == 4194304L || minute % 2 == 0) {
               drawFrame(g, images[9], aquariumFrames, 24, 25, 3, 20);
            }

            drawDigits(g, minute, 2, 31, 3);
         }

         // Anchor 24 is TOP | RIGHT, so the thermometer hangs from the top-right corner; the level
         // frame 29 + temperature is drawn over it.
         drawFrame(g, images[9], aquariumFrames, 28, GameCanvas.viewWidth - 1, 1, 24);
         drawFrame(g, images[9], aquariumFrames, 29 + temperature, GameCanvas.viewWidth - 1, 1, 24);
      }

      GameCanvas.restoreClip(g);
      repaintNeeded = true;
   }

   /**
    * Fish and text on black, used for the pause display.
    */
   public void paintPause(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, tankWidth, tankHeight);
      drawSprite(g, fish.x, fish.y);
      drawText(g, 0, tankHeight >> 1);
      repaintNeeded = true;
   }

   /**
    * Moves bubbles, then pulls the fish to its anchor and animates it, then runs the event queue,
    * slime matching and clock blinking. With both flag 0x4000 and flag 0x1000000 set, animateFish
    * runs as well, so fish.animate is called twice in that frame.
    */
   public void updateBubbles() {
      for(int i = 0; i < 20; i++) {
         long bubble = bubbles[i];
         if(bubble != 0L) {
            int x = (int)bubble & 0x3ff;
            int y = (int)(bubble >> 10 & 0x3ffL);
            int phase = (int)(bubble >> 20 & 3L);
            int variant = (int)(bubble >> 22 & 0xfL);
            int state = (int)(bubble >> 26 & 0xfL);
            int timer = (int)(bubble >> 30 & 0xffL);
            int type = (int)(bubble >> 38 & 3L);
            int remove = 0;
            switch(state) {
            case 0:
               // State 0 rises one pixel per update and drifts one pixel left or right every 10
               // pixels, never left of 0. The phase advances every third update, so the timer
               // counts 2, 1, 0.
               if(y > 0) {
                  y--;
                  if(y % 10 == 0) {
                     x = Math.max(0, x + 2 * ((random.nextInt() & 0xff) % 2) - 1);
                  }

                  if(timer > 0) {
                     timer--;
                     break;
                  }

                  timer = 2;
                  phase = (phase + 1) % 4;
                  break;
               }

               // A bubble at the top (y 0) switches to state 1 with a 10-step timer.
               timer = 10;
               state = 1;
               break;
            case 1:
               // State 1 holds phase 3 while the timer runs 10, 9, ... 1, and the bubble is
               // removed on the update after the timer reaches 0.
               if(timer > 0) {
                  timer--;
                  phase = 3;
                  break;
               }

               remove = 1;
               break;
            default:
               break;
            }

            // A removed bubble becomes 0, which frees its slot for addBubble.
            bubbles[i] = remove != 0 ? 0L : x | (long)y << 10 | (long)phase << 20 | (long)variant << 22 | (long)state << 26 | (long)timer << 30 | (long)type << 38;
         }
      }

      fish.setAnchor(anchorX, anchorY);
      fish.animate();
      // Only one event shows at a time. For example, queueing 3 then 4 puts 3 in nibble 0 and 4 in
      // nibble 1; the first pop shows 3, shifts 4 into nibble 0 and leaves eventCount at 0.
      if((sceneFlags & 0x100000L) == 1048576L) {
         if(eventCount >= 0) {
            if(currentEvent == -1) {
               currentEvent = (int)(eventQueue & 0xfL);
               eventQueue >>= 4;
               eventCount--;
               eventTime = GameCanvas.currentTime;
            }
         } else {
            eventCount = -1;
         }

         // Math.abs makes a clock that moves backwards also end the display.
         if(currentEvent != -1 && Math.abs(GameCanvas.currentTime - eventTime) > eventTimeout) {
            currentEvent = -1;
         }
      }

      updateSlime((sceneFlags & 0x20000000L) == 536870912L);
      // blinkOn flips every 500 ms while clock blinking is enabled.
      if((sceneFlags & 0x400000L) == 4194304L && Math.abs(GameCanvas.currentTime - blinkTime) > 500L) {
         blinkTime = GameCanvas.currentTime;
         blinkOn = !blinkOn;
      }
   }

   public void animateFish() {
      fish.animate();
   }

   /**
    * A tick runs only after more than tickInterval ms. What it does depends on the minute: 0 runs
    * the hourly update and 5, 20, 35 and 50 queue mood events. If the minute is not advancing, the
    * same case runs again on each tick.
    */
   public void updateTick() {
      if(Math.abs(GameCanvas.currentTime - lastTickTime) > tickInterval) {
         if((sceneFlags & 0x200000L) == 2097152L) {
            // The minute advances only while flag 0x200000 is set.
            minute = (minute + tickStep) % 60;
         }

         // With tickStep 1 or 5, each of these minutes is reached once per hour.
         switch(minute) {
         case 0: {
            int temperaturePoints = 0;
            int happinessPoints;
            // Top band scores 2 points, middle 1, and below 33 scores 0 and counts an unhappy
            // hour; fullness below uses the same bands with hungry hours.
            if(happiness >= 66 & happiness <= 100) {
               happinessPoints = 2;
            } else if(happiness >= 33 & happiness <= 65) {
               happinessPoints = 1;
            } else {
               happinessPoints = 0;
               unhappyHours++;
            }

            int fullnessPoints;
            if(fullness >= 66 & fullness <= 100) {
               fullnessPoints = 2;
            } else if(fullness >= 33 & fullness <= 65) {
               fullnessPoints = 1;
            } else {
               fullnessPoints = 0;
               hungryHours++;
            }

            // Slime costs vitality each hour: 8 in the top band, 4 in the middle, nothing below
            // 33.
            if(slime >= 66 & slime <= 100) {
               adjustStat(2, 8);
            } else if(slime >= 33 & slime <= 65) {
               adjustStat(2, 4);
            }

            int vitalityPoints;
            // High vitality adds 1 happiness. Lower bands cost 6 or 12 happiness, and fullness
            // falls by 2, 4 or 8 depending on the band.
            if(vitality >= 66 & vitality <= 100) {
               vitalityPoints = 2;
               adjustStat(5, 1);
               adjustStat(10, 2);
            } else if(vitality >= 33 & vitality <= 65) {
               vitalityPoints = 1;
               adjustStat(6, 6);
               adjustStat(10, 4);
            } else {
               vitalityPoints = 0;
               adjustStat(6, 12);
               adjustStat(10, 8);
            }

            // Level 2 is the only one that raises vitality. Levels 0 and 4 count a bad-temperature
            // hour, and levels 0 and 1 clear slime while 3 and 4 add it.
            switch(temperature) {
            case 0:
               temperaturePoints = 0;
               badTemperatureHours++;
               adjustStat(8, 1);
               adjustStat(2, 10);
               break;
            case 1:
               temperaturePoints = 1;
               adjustStat(8, 1);
               adjustStat(2, 16);
               break;
            case 2:
               temperaturePoints = 2;
               adjustStat(1, 5);
               break;
            case 3:
               temperaturePoints = 1;
               adjustStat(7, 1);
               adjustStat(2, 14);
               break;
            case 4:
               temperaturePoints = 0;
               badTemperatureHours++;
               adjustStat(7, 2);
               adjustStat(2, 20);
               break;
            default:
               break;
            }

            // At midnight the day's score is judged before this hour's points are added. The score
            // covers 24 hourly additions of at most 8 points each, so a perfect day scores 192,
            // the top of the winning range.
            hour = (hour + 1) % 24;
            switch(hour) {
            case 0:
               if(dailyScore > 60 & dailyScore <= 192) {
                  adjustStat(3, 6);
               } else {
                  adjustStat(4, 6);
               }

               lastFeedHour = 0;
               dailyScore = 0;
               days++;
               generateTemperatures();
               break;
            default:
               break;
            }

            // Every hour costs 5 vitality on top of the band effects, and the fish's speed is
            // reset to match happiness.
            adjustStat(2, 5);
            fish.setSpeed(happiness);
            dailyScore += happinessPoints + fullnessPoints + vitalityPoints + temperaturePoints;
            saveOnly();
            break;
         }
         case 5:
            // Minute 5 queues event 5 for the coldest level and event 6 for level 3.
            if(temperature == 0) {
               queueEvent(5);
               break;
            }

            if(temperature == 3) {
               queueEvent(6);
            }
            break;
         case 20:
            if(fullness < 33) {
               queueEvent(3);
            }
            break;
         case 35:
            if(vitality < 33) {
               queueEvent(4);
            }
            break;
         case 50:
            if(happiness >= 66 & happiness <= 100) {
               queueEvent(0);
               break;
            }

            if(happiness >= 33 & happiness <= 65) {
               queueEvent(1);
               break;
            }

            queueEvent(2);
            break;
         default:
            break;
         }

         // Updated only when a tick ran, so the interval is measured from the last real tick.
         lastTickTime = GameCanvas.currentTime;
      }

      if(lastSlimeLevel == slime / 25 && lastDarkness != darknessByHour[hour]) {
      }

      lastSlimeLevel = slime / 25;
      lastDarkness = darknessByHour[hour];
      // With the end check enabled, a progress of 0 or 100 opens the ending screen 32, and escaped
      // is true only at 100. Passing 75 with the chest still locked sets it to state 2.
      if((sceneFlags & 0x40000000L) == 1073741824L) {
         if(escapeProgress % 100 == 0) {
            escaped = escapeProgress == 100;
            GameCanvas.setScreen(32);
         }

         if(escapeProgress > 75 && chestState == 0) {
            chestState = 2;
            saveOnly();
         }
      }

      // Heater 2 is neutral, and each step away shifts the level by one, clamped to 0..4; for
      // example hour level 1 with heater 0 gives max(0, 1 - 2) = 0.
      temperature = hourlyTemperatures[hour];
      if(heaterLevel < 2) {
         temperature = Math.max(0, temperature - (2 - heaterLevel));
      } else if(heaterLevel > 2) {
         temperature = Math.min(4, temperature + (heaterLevel - 2));
      }
   }

   /**
    * Each block of three hours reads a 3-bit base from a packed constant. A random 2-bit offset is
    * added, 1 is subtracted, and the result is clamped to 0..4.
    */
   private void generateTemperatures() {
      for(int i = 0; i < 24; i++) {
         hourlyTemperatures[i] = (byte)Math.max(0, Math.min((2737800 >> i / 3 * 3 & 7) + (36 >> 2 * ((random.nextInt() & 0xff) % 3) & 3) - 1, 4));
      }
   }

   /**
    * First totals all spot amounts. When adjust is true, it then picks random slots and removes or
    * adds one unit at a time until the total equals slime.
    */
   private void updateSlime(boolean adjust) {
      slimeCount = 0;
      for(int i = 0; i < 20; i++) {
         if(slimeSpots[i] != 0) {
            slimeCount += slimeSpots[i] & 0xf;
         }
      }

      while(adjust && slime != slimeCount) {
         int index = (random.nextInt() & 0xff) % 20;
         int amount = slimeSpots[index] & 0xf;
         int x = slimeSpots[index] >> 4 & 0x3ff;
         int y = slimeSpots[index] >> 14 & 0x3ff;
         // Removing from an empty slot does nothing. A spot that reaches 0 also loses its
         // position, so the whole entry becomes 0 and the slot is free.
         if(slime < slimeCount) {
            if(amount > 0) {
               amount--;
               slimeCount--;
            }

            if(amount == 0) {
               x = 0;
               y = 0;
            }
         } else if(slime > slimeCount) {
            if(slimeSpots[index] == 0) {
               amount = 1;
               x = fish.minX + (random.nextInt() & 0xff) % (fish.maxX - fish.minX);
               y = fish.minY + (random.nextInt() & 0xff) % (fish.maxY - fish.minY);
               slimeCount++;
            } else if(amount < 5) {
               amount++;
               slimeCount++;
            }
         }

         slimeSpots[index] = x << 4 | y << 14 | amount;
      }
   }

   /**
    * Holds at most 11 events, at nibbles 0..10; events queued while the queue is full are dropped.
    */
   public void queueEvent(int event) {
      if(eventCount < 10) {
         eventCount++;
         eventQueue |= (long)event << 4 * eventCount;
      }
   }

   /**
    * Stat codes: 1 and 2 raise and lower vitality, 3 and 4 escapeProgress, 5 and 6 happiness, 7
    * and 8 slime, 9 and 10 fullness. Each is clamped to 0..100, and escape changes first record
    * previousEscape. Every call ends with saveOnly.
    */
   public void adjustStat(int stat, int amount) {
      switch(stat) {
      case 1:
         vitality = Math.min(vitality + amount, 100);
         break;
      case 2:
         vitality = Math.max(0, vitality - amount);
         break;
      case 3:
         previousEscape = escapeProgress;
         escapeProgress = Math.min(escapeProgress + amount, 100);
         break;
      case 4:
         previousEscape = escapeProgress;
         escapeProgress = Math.max(0, escapeProgress - amount);
         break;
      case 5:
         happiness = Math.min(happiness + amount, 100);
         break;
      case 6:
         happiness = Math.max(0, happiness - amount);
         break;
      case 7:
         slime = Math.min(slime + amount, 100);
         break;
      case 8:
         slime = Math.max(0, slime - amount);
         break;
      case 9:
         fullness = Math.min(fullness + amount, 100);
         break;
      case 10:
         fullness = Math.max(0, fullness - amount);
         break;
      default:
         break;
      }

      saveOnly();
   }

   public void resetFishPosition() {
      fish.placeAt(30, 30, 0);
   }

   /**
    * For fish kind 0 the start x depends on fishKind (1 starts at 90, 2 at 60, others at 0). Every
    * branch then queues the same two commands.
    */
   public void startFishIntro() {
      int startX = 0;
      switch(fish.kind) {
      case 0:
         switch(fishKind) {
         case 1:
            startX = 90;
            fish.setPosition(startX, 30);
            fish.enqueue(2, 1, 300, 1);
            fish.enqueue(4, 60, 60, 10);
            return;
         case 2:
            startX = 60;
            fish.setPosition(startX, 30);
            fish.enqueue(2, 1, 300, 1);
            fish.enqueue(4, 60, 60, 10);
            return;
         default:
            fish.setPosition(startX, 30);
            fish.enqueue(2, 1, 300, 1);
            fish.enqueue(4, 60, 60, 10);
            return;
         }
      default:
         break;
      }

      fish.setPosition(startX, 30);
      fish.enqueue(2, 1, 300, 1);
      fish.enqueue(4, 60, 60, 10);
   }

   public boolean isFishIdle() {
      return !fish.isBusy();
   }

   /**
    * Restores the pet record to a new game. The three option bytes are set to 1 only when
    * resetOptions is true, the game starts at hour 8 with heater 2, and the dailyScore bytes 0 and
    * 64 read back as 64.
    */
   public static void resetSave(boolean resetOptions) {
      minute = 0;
      if(resetOptions) {
         saveData[0] = 1;
         saveData[1] = 1;
         saveData[2] = 1;
      }

      saveData[3] = 0;
      saveData[4] = 0;
      saveData[5] = 0;
      saveData[6] = 8;
      saveData[7] = 2;
      saveData[8] = 0;
      saveData[9] = 0;
      saveData[10] = 64;
      initDefaults(-1);

      // Copies the temperatures generated at startup, which is why screen 0 calls
      // generateTemperatures before loadResources.
      for(int i = 0; i < 24; i++) {
         saveData[56 + i] = hourlyTemperatures[i];
      }

      for(int i = 0; i < 20; i++) {
         slimeSpots[i] = 0;
      }
   }

   /**
    * Only kinds -1 and 0 have stat defaults; other kinds leave the bytes untouched. Escape starts
    * at 50 and the other stats at 75.
    */
   public static void initDefaults(int kind) {
      if(kind == -1 || kind == 0) {
         saveData[11] = (byte)((random.nextInt() & 0xff) % 3);
         saveData[12] = 8;
         saveData[13] = 50;
         saveData[14] = 50;
         saveData[15] = 75;
         saveData[16] = 75;
         saveData[17] = 75;
         saveData[18] = 0;
         saveData[19] = 0;
         saveData[20] = 0;
         saveData[21] = 0;
         saveData[22] = 0;
         saveData[23] = 0;
         saveData[24] = 0;
         saveData[25] = 0;
      }
   }

   public static void loadResources() {
      resetSave(true);
      GameCanvas.loadSounds(soundFiles);
   }

   /**
    * Creates the text blocks, sets the clock timing and fills the key masks used throughout the
    * class.
    */
   public void initTables() {
      textBlocks[0] = new TextBlock(0, 0, 8);
      textBlocks[1] = new TextBlock(0, 1, 8);
      tickInterval = 1000;
      tickStep = 1;
      eventTimeout = 3000;
      keyCodes[0] = 40960;
      keyCodes[1] = 20480;
      keyCodes[2] = 1024;
      keyCodes[3] = 65536;
      keyCodes[4] = 0;
      keyCodes[5] = 1;
      keyCodes[6] = 66560;
      keyCodes[7] = 1024;
      keyCodes[8] = 0;
      keyCodes[9] = 8208;
      keyCodes[10] = 16448;
      keyCodes[11] = 4100;
      keyCodes[12] = 33024;
      keyCodes[13] = 2;
      keyCodes[14] = 8;
      keyCodes[15] = 128;
      keyCodes[16] = 512;
      keyCodes[17] = 65568;
      GameCanvas.saveRecord(saveData, 80);
   }

   /**
    * First frees every loaded group not named in groups, then queues the loads for every named
    * group not yet loaded, and counts the queued bits for the progress bar. For example 6185 is
    * 0x1829, which asks for groups 8, 0x20 and 0x800 here.
    */
   public void setImageFlags(int groups) {
      shownTitleId = -1;
      // Labels are blanked during loading, and shownTitleId -1 makes handleScreenEvents write the
      // screen's label once loading ends.
      setMenuLabels(" ", " ");
      pendingImages = 0L;
      pendingFiles = 0L;
      pendingCleanup = 0L;
      // Bit 0x200 tells renderFrame that loading is in progress.
      sceneFlags |= 0x200L;
      if((groups & 4) == 0 && (loadedGroups & 4) != 0) {
         images[0] = null;
         images[1] = null;
         images[2] = null;
         loadedGroups &= ~4;
      }

      if((groups & 8) == 0 && (loadedGroups & 8) != 0) {
         images[9] = null;
         aquariumFrames = null;
         images[17] = null;
         loadedGroups &= ~8;
      }

      if((groups & 0x20) == 0 && (loadedGroups & 0x20) != 0) {
         images[3] = null;
         fishFrames = null;
         loadedGroups &= ~0x20;
      }

      if((groups & 0x40) == 0 && (loadedGroups & 0x40) != 0) {
         images[14] = null;
         infoFrames = null;
         loadedGroups &= ~0x40;
      }

      if((groups & 0x80) == 0 && (loadedGroups & 0x80) != 0) {
         images[11] = null;
         commonFrames = null;
         loadedGroups &= ~0x80;
      }

      if((groups & 0x800) == 0 && (loadedGroups & 0x800) != 0) {
         images[15] = null;
         loadedGroups &= ~0x800;
      }

      // Groups 0x40 and 0x2000 share images[14] and infoFrames, so dropping either one clears that
      // slot.
      if((groups & 0x2000) == 0 && (loadedGroups & 0x2000) != 0) {
         images[14] = null;
         infoFrames = null;
         loadedGroups &= ~0x2000;
      }

      if((groups & 4) != 0 && (loadedGroups & 4) == 0) {
         pendingImages |= 7L;
         loadedGroups |= 4;
      }

      if((groups & 8) != 0 && (loadedGroups & 8) == 0) {
         pendingImages |= 8L;
         pendingFiles |= 1L;
         pendingImages |= 0x80L;
         loadedGroups |= 8;
      }

      if((groups & 0x20) != 0 && (loadedGroups & 0x20) == 0) {
         // Requesting the fish group reloads the save data. Only fishKind 0 queues its image and
         // frame file.
         loadSaveData();
         switch(fishKind) {
         case 0:
            pendingImages |= 0x200L;
            pendingFiles |= 0x10L;
            break;
         default:
            break;
         }

         loadedGroups |= 0x20;
      }

      if((groups & 0x40) != 0 && (loadedGroups & 0x40) == 0) {
         pendingImages |= 0x8000000L;
         pendingFiles |= 0x400000L;
         loadedGroups |= 0x40;
      }

      if((groups & 0x80) != 0 && (loadedGroups & 0x80) == 0) {
         pendingImages |= 0x10000000L;
         pendingFiles |= 0x800000L;
         loadedGroups |= 0x80;
      }

      if((groups & 0x800) != 0 && (loadedGroups & 0x800) == 0) {
         // Only tank 0 queues a background image; the tank group is still marked loaded for other
         // tanks.
         switch(saveData[3]) {
         case 0:
            pendingImages |= 0x100000000L;
            break;
         default:
            break;
         }

         loadedGroups |= 0x800;
      }

      if((groups & 0x2000) != 0 && (loadedGroups & 0x2000) == 0) {
         pendingImages |= 0x1000000000L;
         pendingFiles |= 0x20000000L;
         loadedGroups |= 0x2000;
      }

      loadedCount = 0;
      totalLoads = 0;

      // Each set bit in any of the three masks is one step of the progress bar.
      for(int i = 0; i < 64; i++) {
         if((pendingImages >> i & 1L) == 1L) {
            totalLoads++;
         }

         if((pendingFiles >> i & 1L) == 1L) {
            totalLoads++;
         }

         if((pendingCleanup >> i & 1L) == 1L) {
            totalLoads++;
         }
      }
   }

   /**
    * Does one item per call so the progress bar can repaint between loads. The if-chain fixes the
    * order: cleanup bits first, then images and their frame files.
    */
   public void loadNextImage() {
      System.gc();
      if((pendingCleanup & 2L) == 2L) {
         pendingCleanup &= ~2L;
      } else if((pendingCleanup & 1L) == 1L) {
         pendingCleanup &= ~1L;
      } else if((pendingCleanup & 4L) == 4L) {
         pendingCleanup &= ~4L;
      } else if((pendingCleanup & 8L) == 8L) {
         pendingCleanup &= ~8L;
      } else if((pendingCleanup & 0x10L) == 16L) {
         pendingCleanup &= ~0x10L;
      } else if((pendingCleanup & 0x20L) == 32L) {
         pendingCleanup &= ~0x20L;
      } else if((pendingCleanup & 0x40L) == 64L) {
         pendingCleanup &= ~0x40L;
      } else if((pendingImages & 1L) == 1L) {
         images[0] = loadImage("logo_disney.png");
         pendingImages &= ~1L;
      } else if((pendingImages & 2L) == 2L) {
         images[1] = loadImage("logo_hudson.png");
         pendingImages &= ~2L;
      } else if((pendingImages & 4L) == 4L) {
         images[2] = loadImage("logo_upstart.png");
         pendingImages &= ~4L;
      } else if((pendingImages & 8L) == 8L) {
         images[9] = loadImage("aquarium.png");
         pendingImages &= ~8L;
      } else if((pendingFiles & 1L) == 1L) {
         aquariumFrames = loadData("aquarium.dat", 0);
         pendingFiles &= ~1L;
      } else if((pendingImages & 0x80L) == 128L) {
         // The language-specific title is tried first, then the other file. If both fail,
         // images[17] keeps its previous value.
         if(GameCanvas.langCodes[GameCanvas.langIndex].equals("es")) {
            try {
               String path = "/title__es.png";
               // The path already starts with "/", so the "/b" prefix makes "/b/title__es.png".
               images[17] = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
            } catch (Exception e1) {
               try {
                  String fallback = "/titlelogo.png";
                  images[17] = Image.createImage(new StringBuffer(fallback.startsWith("/") ? "/b" : "/b/").append(fallback).toString());
               } catch (Exception e2) {
               }
            }
         } else {
            try {
               String path = "/titlelogo.png";
               images[17] = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
            } catch (Exception e1) {
               try {
                  String fallback = "/title__es.png";
                  images[17] = Image.createImage(new StringBuffer(fallback.startsWith("/") ? "/b" : "/b/").append(fallback).toString());
               } catch (Exception e2) {
               }
            }
         }

         pendingImages &= ~0x80L;
      } else if((pendingImages & 0x200L) == 512L) {
         images[3] = loadImage("nemo1.png");
         pendingImages &= ~0x200L;
      } else if((pendingFiles & 0x10L) == 16L) {
         fishFrames = loadData("nemo1.dat", 21);
         pendingFiles &= ~0x10L;
      } else if((pendingImages & 0x200000L) == 2097152L) {
         images[3] = loadImage("gill1.png");
         pendingImages &= ~0x200000L;
      } else if((pendingFiles & 0x10000L) == 65536L) {
         fishFrames = loadData("gill1.dat", 22);
         pendingFiles &= ~0x10000L;
      } else if((pendingImages & 0x8000L) == 32768L) {
         images[3] = loadImage("bloat1.png");
         pendingImages &= ~0x8000L;
      } else if((pendingFiles & 0x400L) == 1024L) {
         fishFrames = loadData("bloat1.dat", 23);
         pendingFiles &= ~0x400L;
      } else if((pendingImages & 0x8000000L) == 134217728L) {
         images[14] = loadImage("information.png");
         pendingImages &= ~0x8000000L;
      } else if((pendingFiles & 0x400000L) == 4194304L) {
         infoFrames = loadData("information.dat", 1);
         pendingFiles &= ~0x400000L;
      } else if((pendingImages & 0x10000000L) == 268435456L) {
         images[11] = loadImage("game_common.png");
         pendingImages &= ~0x10000000L;
      } else if((pendingFiles & 0x800000L) == 8388608L) {
         commonFrames = loadData("game_common.dat", 2);
         pendingFiles &= ~0x800000L;
      } else if((pendingImages & 0x100000000L) == 4294967296L) {
         images[15] = loadImage("tank_volcano.png");
         pendingImages &= ~0x100000000L;
      } else if((pendingImages & 0x200000000L) == 8589934592L) {
         images[15] = loadImage("tank_shipwreck.png");
         pendingImages &= ~0x200000000L;
      } else if((pendingImages & 0x1000000000L) == 68719476736L) {
         images[14] = loadImage("gauge.png");
         pendingImages &= ~0x1000000000L;
      } else if((pendingFiles & 0x20000000L) == 536870912L) {
         infoFrames = loadData("gauge.dat", 3);
         pendingFiles &= ~0x20000000L;
      }

      // Sets the done flag only after the last pending bit clears. renderFrame waits for this flag
      // before leaving the loading display.
      if(pendingImages == 0L && pendingFiles == 0L && pendingCleanup == 0L) {
         sceneFlags |= 0x400L;
         System.gc();
      }
   }

   /**
    * When index is -1 it loads the named resource. Otherwise it ignores the name and reads entry
    * index minus skipped from dat.wad; for example index 21 gives 6+1+1+3+1+1+1+1+1+1 = 17
    * skipped, so entry 4, and indices 22 and 23 also reach entry 4.
    */
   public byte[] loadData(String name, int index) {
      loadedCount++;
      if(index != -1) {
         // Maps the resource index to its entry in dat.wad
         int skipped = 0;
         if(index >= 4) {
            skipped += 6;
         }

         if(index >= 10) {
            skipped++;
         }

         if(index >= 11) {
            skipped++;
         }

         if(index >= 12) {
            skipped += 3;
         }

         if(index >= 15) {
            skipped++;
         }

         if(index >= 16) {
            skipped++;
         }

         if(index >= 17) {
            skipped++;
         }

         if(index >= 18) {
            skipped++;
         }

         if(index >= 19) {
            skipped++;
         }

         if(index >= 20) {
            skipped++;
         }

         if(index >= 22) {
            skipped++;
         }

         if(index >= 23) {
            skipped++;
         }

         return GameCanvas.readAll(GameCanvas.openResource("dat.wad", index - skipped));
      }

      return GameCanvas.loadResource(name);
   }

   /**
    * Builds "/" + name and then adds the "/b" prefix, so "aquarium.png" is read from
    * "/b/aquarium.png". On failure it prints the stack trace and returns null, while loadedCount
    * is still counted.
    */
   public Image loadImage(String name) {
      loadedCount++;
      Image image = null;
      System.gc();

      try {
         String path = new StringBuffer().append("/").append(name).toString();
         image = Image.createImage(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString());
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.gc();
      return image;
   }

   /**
    * Draws right-aligned digits 7 pixels apart using frames 13..22, least significant digit
    * rightmost. Negative values draw as 0, and digits beyond the width are dropped: 123 with 2
    * digits draws "23".
    */
   public static void drawDigits(Graphics g, int value, int digits, int x, int y) {
      value = Math.max(value, 0);

      for(int i = 0; i < digits; i++) {
         drawFrame(g, images[9], aquariumFrames, 13 + value - value / 10 * 10, x + (digits - i - 1) * 7, y, 20);
         value /= 10;
      }
   }

   public static void drawSprite(Graphics g, int x, int y) {
      // The frame index is state * frameCount + frame, so each fish state has a block of
      // frameCount frames.
      drawFrame(g, images[3], fishFrames, fish.state * fish.frameCount + fish.frame, x, y, 3);
   }

   /**
    * Each 8-byte frame record holds source x and y, visible width and height, anchoring box width
    * and height, and the visible part's offset within the box. The anchor bits match the MIDP
    * Graphics values: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM, with left and top as the default.
    */
   public static void drawFrame(Graphics g, Image image, byte[] frames, int frame, int x, int y, int anchor) {
      int offsetX = 0;
      int offsetY = 0;
      int drawX = frames[(frame << 3) + 6] & 0xff;
      int drawY = frames[(frame << 3) + 7] & 0xff;
      int width = frames[(frame << 3) + 2] & 0xff;
      int height = frames[(frame << 3) + 3] & 0xff;
      int sourceX = frames[(frame << 3) + 0] & 0xff;
      int sourceY = frames[(frame << 3) + 1] & 0xff;
      int boxWidth = frames[(frame << 3) + 4] & 0xff;
      int boxHeight = frames[(frame << 3) + 5] & 0xff;
      if((anchor & 1) == 1) {
         offsetX -= boxWidth >> 1;
      } else if((anchor & 8) == 8) {
         offsetX -= boxWidth;
      }

      if((anchor & 2) == 2) {
         offsetY -= boxHeight >> 1;
      } else if((anchor & 0x20) == 32) {
         offsetY -= boxHeight;
      }

      int clipX = GameCanvas.getClipX();
      int clipY = GameCanvas.getClipY();
      int clipWidth = GameCanvas.getClipWidth();
      int clipHeight = GameCanvas.getClipHeight();
      // For example, anchor 3 with a 20x10 box at (50, 40) puts the box's top-left at (40, 35),
      // and the visible part is then offset by drawX and drawY.
      int left = x + drawX + offsetX;
      int top = y + drawY + offsetY;
      int clippedLeft = Math.max(clipX, left);
      int clippedRight = Math.min(clipX + clipWidth, left + width);
      int clippedTop = Math.max(clipY, top);
      // Clips to the part of the visible rectangle inside the current clip, then draws the whole
      // sheet shifted so the source region lands there. This shows one frame without copying it
      // out.
      GameCanvas.setClipRect(g, clippedLeft, clippedTop, clippedRight - clippedLeft, Math.min(clipY + clipHeight, top + height) - clippedTop);
      g.drawImage(image, x - sourceX + drawX + offsetX, y - sourceY + drawY + offsetY, 0);
      GameCanvas.restoreClip(g);
   }

   /**
    * Packs the fields first, then writes bytes 0..79 plus the language index as an 81-byte record.
    */
   public static void saveToRecord() {
      storeSaveData();
      byte[] record = new byte[saveData.length];

      for(int i = 0; i < 80; i++) {
         record[i] = saveData[i];
      }

      record[80] = (byte)GameCanvas.langIndex;
      GameCanvas.updateRecord(record, saveData.length);
   }

   /**
    * Only updates saveData in memory.
    */
   public static void saveOnly() {
      storeSaveData();
   }

   /**
    * Clears all objects and spawn counters, then sets the layer, game and stage bits for the
    * chosen game. Feeding and tapping start directly in play (stageFlags 2); Simon starts with the
    * intro stage (stageFlags 65 = 1 | 0x40).
    */
   public void initMiniGame() {
      for(int i = 0; i < 20; i++) {
         objects[i] = 0L;
      }

      for(int i = 0; i < 3; i++) {
         objectCounts[i] = 0;
         objectLimits[i] = 0;
      }

      switch(miniGame) {
      case 1:
         cursorWidth = 12;
         cursorHeight = 17;
         backLayerFlags = 0;
         midLayerFlags = 0;
         frontLayerFlags = 96;
         gameFlags = 1;
         actionFlags = 0;
         stageFlags = 2;
         cursorSpeed = fish.pendingDuration;
         break;
      case 2:
         // Feeding leaves the cursor size from whatever ran before, and it sets the spawn limit of
         // 1 for food.
         backLayerFlags = 0;
         midLayerFlags = 2;
         frontLayerFlags = 0;
         gameFlags = 66;
         actionFlags = 256;
         stageFlags = 2;
         objectLimits[0] = 1;
         cursorSpeed = 10;
         break;
      case 3:
         cursorWidth = 12;
         cursorHeight = 12;
         backLayerFlags = 0;
         midLayerFlags = 0;
         frontLayerFlags = 1;
         gameFlags = 1;
         actionFlags = 0;
         stageFlags = 2;
         cursorSpeed = fish.pendingDuration;
         break;
      case 5:
         gameLevel = simonLevel;
         cursorWidth = 12;
         cursorHeight = 12;
         backLayerFlags = 0;
         midLayerFlags = 2;
         frontLayerFlags = 136;
         gameFlags = 2;
         actionFlags = 0;
         stageFlags = 65;
         timeLeft = 90;
         maxTime = timeLeft;
         cursorSpeed = 10;
         break;
      default:
         break;
      }

      cursorFrame = 0;
      // The cursor animation has 3 frames of 6 updates each; Simon's intro later shortens this to
      // 3 updates.
      cursorTickLimit = 6;
      cursorFrameCount = 3;
      cursorTick = 0;
      cursorMinX = cursorWidth;
      cursorMinY = cursorHeight;
      // The bounds leave a full cursor size at each edge: a 12-pixel cursor gets 12..108.
      cursorMaxX = 120 - cursorMinX;
      cursorMaxY = 120 - cursorMinY;
      cursorX = 60;
      cursorY = cursorMaxY;
      // Seeded from frameCount, matching the frameCount comparison that drives the countdown in
      // updateMiniGame.
      blinkTime = GameCanvas.frameCount;
      spawnTime = GameCanvas.currentTime;
      cursorHalfWidth = cursorWidth >> 1;
      cursorHalfHeight = cursorHeight >> 1;
      cursorStepX = cursorWidth >> 2;
      cursorStepY = cursorHeight >> 2;
      startLevel = gameLevel;
      blinkOn = true;
      tapped = false;
   }

   /**
    * The flag bits are shared by all three layers: 2 objects, 0x80 Simon labels, 4 banner, 8 score
    * line, 0x40 slime gauge, 1 tap cursor (frames 9..), 0x20 cleaning cursor (frames 6..).
    */
   public void drawLayer(Graphics g, int layer) {
      if(miniGame == 0) {
         return;
      }

      int flags = 0;
      switch(layer) {
      case 1:
         flags = backLayerFlags;
         break;
      case 2:
         flags = midLayerFlags;
         break;
      case 3:
         flags = frontLayerFlags;
         break;
      default:
         break;
      }

      if((flags & 2) == 2) {
         for(int i = 0; i < 20; i++) {
            int type = (int)(objects[i] & 0xfL);
            if(type != 0) {
               int x = (int)(objects[i] >> 4 & 0x3ffL) - scrollX;
               int y = (int)(objects[i] >> 14 & 0x3ffL) - scrollY;
               int variant = (int)(objects[i] >> 24 & 3L);
               int state = (int)(objects[i] >> 30 & 0xfL);
               int visible = (int)(objects[i] >> 38 & 3L);
               int radius = (int)(objects[i] >> 40 & 0x3fL);
               if(visible != 0) {
                  switch(type) {
                  case 1: {
                     // Food variant 0..2 uses frames 0..2 while falling and 3..5 in state 3, while
                     // being eaten.
                     int frameOffset = state == 3 ? 3 : 0;
                     drawFrame(g, images[11], commonFrames, frameOffset + variant, x, y, 3);
                     break;
                  }
                  // Simon rings are filled while lit and playback is on, and always get two
                  // outlines at radius + 16 and + 17; radius 0 gives a 32-pixel circle.
                  case 5:
                     if(state != 0 && (gameFlags & 0x20) == 32) {
                        g.setColor(fishColors[variant]);
                        g.fillArc(x - (radius + 16), y - (radius + 16), 2 * (radius + 16), 2 * (radius + 16), 0, 360);
                     }

                     g.setColor(fishColors[variant]);
                     g.drawArc(x - (radius + 16), y - (radius + 16), 2 * (radius + 16), 2 * (radius + 16), 0, 360);
                     g.drawArc(x - (radius + 1 + 16), y - (radius + 1 + 16), 2 * (radius + 1 + 16), 2 * (radius + 1 + 16), 0, 360);
                     break;
                  default:
                     break;
                  }
               }
            }
         }
      }

      if((flags & 0x80) == 128) {
         for(int i = 0; i < 20; i++) {
            if((int)(objects[i] & 0xfL) == 5) {
               // Each ring's label frame comes from a 4-bit-per-variant packed constant added to
               // 13.
               drawFrame(g, images[9], aquariumFrames, 13 + (38705 >> 4 * (int)(objects[i] >> 24 & 3L) & 0xf), (int)(objects[i] >> 4 & 0x3ffL) - scrollX, (int)(objects[i] >> 14 & 0x3ffL) - scrollY, 3);
            }
         }
      }

      if((flags & 4) == 4) {
         GameCanvas.textBuffer.setLength(0);
         switch(bannerKind) {
         case 1:
            GameCanvas.textBuffer.append(GameCanvas.strings[91]);
            GameCanvas.textBuffer.append(" ");
            GameCanvas.textBuffer.append(gameLevel);
            break;
         case 2:
            GameCanvas.textBuffer.append(GameCanvas.strings[87]);
            break;
         case 3:
            GameCanvas.textBuffer.append(GameCanvas.strings[88]);
            break;
         default:
            break;
         }

         g.setColor(2506059);
         // Addition binds before the shift, so the bar's top is (tankHeight + yOffset - 4) >> 1;
         // with height 118 and offset 0 that is 57.
         g.fillRect(0, tankHeight + fish.yOffset - 4 >> 1, tankWidth, getLineHeight() + 4);
         GameCanvas.font.setPage(1);
         GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), bannerX, tankHeight + fish.yOffset >> 1, 17);
      }

      if((flags & 8) == 8) {
         drawFrame(g, images[11], commonFrames, 12, 2, 2, 20);
         int icon = -1;
         if(icon != -1) {
            drawFrame(g, images[12], extraFrames, icon, GameCanvas.viewWidth - 2, 2, 24);
         }

         if(timeLeft >= 10 || blinkOn) {
            drawDigits(g, timeLeft, 3, 11, 4);
         }

         // Shows hits, a separator frame 23 and targetHits at the right, and the level at the
         // bottom left.
         drawDigits(g, hits, 2, GameCanvas.viewWidth - 46, 4);
         drawFrame(g, images[9], aquariumFrames, 23, GameCanvas.viewWidth - 32, 4, 20);
         drawDigits(g, targetHits, 2, GameCanvas.viewWidth - 25, 4);
         drawDigits(g, gameLevel, 2, 2, GameCanvas.viewHeight - 9);
      }

      if((flags & 0x40) == 64) {
         // Ten 11-pixel cells with equal gaps: a 120-wide tank gives gap 0 and left 5. Slime 47
         // draws cells 0 to 3 full, cell 4 half (47 > 40 but not > 45) and the rest empty.
         int gap = (tankWidth - 110) / 11;
         int left = tankWidth - 9 * gap - 110 >> 1;

         for(int i = 0; i < 10; i++) {
            int frame;
            if(slime > i * 10 + 5) {
               frame = 13;
            } else if(slime > i * 10) {
               frame = 14;
            } else {
               frame = 15;
            }

            drawFrame(g, images[11], commonFrames, frame, left + i * (11 + gap), tankHeight - 1, 36);
         }
      }

      if((flags & 1) == 1) {
         drawFrame(g, images[11], commonFrames, 9 + cursorFrame, cursorX - scrollX, cursorY - scrollY, 3);
      }

      if((flags & 0x20) == 32) {
         drawFrame(g, images[11], commonFrames, 6 + cursorFrame, cursorX - scrollX, cursorY - scrollY, 3);
      }
   }

   /**
    * Runs only while gameFlags bit 2 is set. Falling items (types 1 and 2) drop, settle, blink and
    * are removed, and Simon rings (type 5) grow and shrink through their flash states while their
    * segment pattern rotates.
    */
   public void updateObjects() {
      if((gameFlags & 2) != 2) {
         return;
      }

      for(int i = 0; i < 20; i++) {
         int type = (int)(objects[i] & 0xfL);
         if(type != 0) {
            int x = (int)(objects[i] >> 4 & 0x3ffL);
            int y = (int)(objects[i] >> 14 & 0x3ffL);
            int variant = (int)(objects[i] >> 24 & 3L);
            int delay = (int)(objects[i] >> 26 & 0xfL);
            int state = (int)(objects[i] >> 30 & 0xfL);
            int counter = (int)(objects[i] >> 34 & 0xfL);
            int visible = (int)(objects[i] >> 38 & 3L);
            int radius = (int)(objects[i] >> 40 & 0x3fL);
            int remove = 0;
            int wobble = 0;
            switch(type) {
            case 1:
            case 2:
               switch(state) {
               case 0:
                  // The counter throttles movement: an object with delay 6 moves once every 7
                  // updates.
                  if(counter < delay) {
                     counter++;
                     break;
                  }

                  counter = 0;
                  // Items fall 2 pixels a step and wobble sideways by one pixel each time y hits a
                  // multiple of 10. At 113 or below they release a bubble and rest for 15 steps.
                  if(y < 113) {
                     y += 2;
                     if(y % 10 == 0) {
                        wobble = 1;
                     }
                     break;
                  }

                  addBubble(x, y, 0);
                  delay = 15;
                  counter = 0;
                  state = 1;
                  break;
               case 1:
                  if(counter < delay) {
                     counter++;
                     break;
                  }

                  counter = 0;
                  state = 2;
                  break;
               case 2:
                  // Resting items then blink, toggling visibility every 5 steps, and are removed
                  // with their spawn count given back.
                  if(counter < delay) {
                     if(counter % 5 == 0) {
                        visible = visible == 0 ? 1 : 0;
                     }

                     counter++;
                     break;
                  }

                  if(type == 1) {
                     objectCounts[0]--;
                  } else {
                     objectCounts[1]--;
                  }

                  remove = 1;
                  break;
               // State 3 is the eaten item. After its delay it hides and moves to state 4, which
               // updateFeeding counts as a hit.
               case 3:
                  if(counter < delay) {
                     counter++;
                     break;
                  }

                  visible = 0;
                  state = 4;
                  break;
               default:
                  break;
               }
               break;
            case 5: {
               switch(state) {
               case 5:
                  // Radius 0 marks the start of a flash: the ring's tone plays and the cursor
                  // jumps to it.
                  if(radius == 0) {
                     flashTime = GameCanvas.currentTime;
                     playMusic(6 + variant, 0);
                     cursorX = x;
                     cursorY = y;
                     focusY = y;
                  }

                  // The radius grows 0, 2, 4, 6, 8, 10, then the ring moves to state 6 and waits
                  // for updateMiniGame to move it to 7.
                  if(radius < 10) {
                     radius += 2;
                     break;
                  }

                  state = 6;
                  break;
               case 7:
                  if(radius > 0) {
                     radius -= 2;
                     break;
                  }

                  // A shrunk ring waits until 1.5 s after its flash began before state 8, which
                  // lets playback move to the next step.
                  if(Math.abs(flashTime - GameCanvas.currentTime) > 1500L) {
                     state = 8;
                     cursorX = 60;
                     cursorY = 60 + fish.yOffset;
                     focusY = 56;
                  }
                  break;
               default:
                  break;
               }

               if(counter < delay) {
                  counter++;
                  break;
               }

               counter = 0;
               int pattern = 0;

               // Rotates every 2-bit ring segment one step
               for(int j = 0; j < 12; j++) {
                  // Each segment value 0..3 steps to the next, and 3 wraps to 0.
                  pattern = pattern << 2 | ((ringPatterns[i] >> 2 * (11 - j) & 3) + 1) % 4;
               }

               ringPatterns[i] = pattern;
               break;
            }
            default:
               break;
            }

            if(wobble != 0) {
               x += 2 * ((random.nextInt() & 0xff) % 2) - 1;
            }

            // Repacks every field; removed objects become 0, which frees the slot for spawning.
            objects[i] = remove != 0 ? 0L : type | (long)x << 4 | (long)y << 14 | (long)variant << 24 | (long)delay << 26 | (long)state << 30 | (long)counter << 34 | (long)visible << 38 | (long)radius << 40;
         }
      }
   }

   /**
    * Runs in a fixed order each frame: input, objects, countdown, sparkle, Simon playback, cursor
    * animation and action resolution, fish scripting, the intro stage, the per-game play update,
    * and the end stage.
    */
   public void updateMiniGame() {
      if((gameFlags & 1) == 1) {
         switch(miniGame) {
         case 1:
         case 3:
            // Direction keys add up, so holding two moves diagonally. The cursor is then kept half
            // its size inside the tank.
            if(GameCanvas.isKeyDown(keyCodes[9])) {
               cursorX -= cursorStepX;
            }

            if(GameCanvas.isKeyDown(keyCodes[10])) {
               cursorX += cursorStepX;
            }

            if(GameCanvas.isKeyDown(keyCodes[11])) {
               cursorY -= cursorStepY;
            }

            if(GameCanvas.isKeyDown(keyCodes[12])) {
               cursorY += cursorStepY;
            }

            if(GameCanvas.isKeyDown(keyCodes[13])) {
               cursorX -= cursorStepX;
               cursorY -= cursorStepY;
            }

            if(GameCanvas.isKeyDown(keyCodes[14])) {
               cursorX += cursorStepX;
               cursorY -= cursorStepY;
            }

            if(GameCanvas.isKeyDown(keyCodes[15])) {
               cursorX -= cursorStepX;
               cursorY += cursorStepY;
            }

            if(GameCanvas.isKeyDown(keyCodes[16])) {
               cursorX += cursorStepX;
               cursorY += cursorStepY;
            }

            if(cursorX < cursorHalfWidth) {
               cursorX = cursorHalfWidth;
            } else if(cursorX > tankWidth - cursorHalfWidth) {
               cursorX = tankWidth - cursorHalfWidth;
            }

            if(cursorY < cursorHalfHeight) {
               cursorY = cursorHalfHeight;
            } else if(cursorY > tankHeight - cursorHalfHeight) {
               cursorY = tankHeight - cursorHalfHeight;
            }

            // Releasing the action key starts the cursor animation. The action itself resolves
            // when that animation ends.
            if(GameCanvas.isKeyReleased(keyCodes[17])) {
               targetX = cursorX;
               targetY = cursorY;
               actionFlags |= 1;
               if((frontLayerFlags & 1) == 1) {
                  playMusic(3, 0);
               } else if((frontLayerFlags & 0x20) == 32) {
                  playMusic(1, 0);
               }

               if(miniGame == 3 && saveData[1] == 1) {
                  tapped = true;
                  tapTime = GameCanvas.currentTime;
               }
            }
            break;
         // The four diagonal keys pick Simon rings 0..3 in setupSimon's grid order: top-left,
         // top-right, bottom-left, bottom-right. Choices are ignored while a previous one is still
         // unresolved (actionFlags 4).
         case 5: {
            int choice = -1;
            if(GameCanvas.isKeyDown(keyCodes[13])) {
               choice = 0;
            }

            if(GameCanvas.isKeyDown(keyCodes[14])) {
               choice = 1;
            }

            if(GameCanvas.isKeyDown(keyCodes[15])) {
               choice = 2;
            }

            if(GameCanvas.isKeyDown(keyCodes[16])) {
               choice = 3;
            }

            if(choice != -1 && (actionFlags & 4) != 4) {
               cursorX = (int)(objects[choice] >> 4 & 0x3ffL);
               cursorY = (int)(objects[choice] >> 14 & 0x3ffL);
               targetX = cursorX;
               targetY = cursorY;
               selectedObject = choice;
               actionFlags |= 1;
            }
            break;
         }
         default:
            break;
         }
      }

      updateObjects();
      // blinkOn flips each time more than 500 frameCount units pass, and a second is taken only
      // when it turns on. At 0 the end stage starts (68 is 4 | 0x40).
      if((gameFlags & 4) == 4 && Math.abs(GameCanvas.frameCount - blinkTime) > 500L) {
         blinkTime = GameCanvas.frameCount;
         blinkOn = !blinkOn;
         if(blinkOn) {
            if(timeLeft > 0) {
               timeLeft--;
            } else {
               stageFlags = 68;
               gameFlags &= ~4;
            }
         }
      }

      if((gameFlags & 8) == 8) {
         // For 1 s after a sparkle, foodType steps every 6 updates; after that the sparkle layer
         // bit and the game bit are cleared.
         if(Math.abs(GameCanvas.currentTime - sparkleTime) < 1000L) {
            sparkleTicks++;
            if(sparkleTicks % 6 == 0) {
               foodType = (foodType + 1) % 3;
            }
         } else {
            backLayerFlags &= ~0x10;
            gameFlags &= ~8;
         }
      }

      // Plays one sequence step at a time: state 0 becomes 5 (flash grows), 6 becomes 7 (shrinks),
      // and 8 returns to 0 and advances the step. After targetHits steps, input and the countdown
      // are turned on (gameFlags 5 = 1 | 4).
      if((gameFlags & 0x10) == 16) {
         if(sequenceStep < targetHits) {
            gameFlags |= 0x20;
            int index = (int)(sequence >> 2 * sequenceStep & 3L);
            int state = (int)(objects[index] >> 30 & 0xfL);
            switch(state) {
            case 0:
               state = 5;
               break;
            case 6:
               state = 7;
               break;
            case 8:
               state = 0;
               sequenceStep++;
               break;
            default:
               break;
            }

            // Replaces only the 4-bit state field at bits 30-33.
            objects[index] &= ~0x3c0000000L;
            objects[index] |= (long)state << 30;
         } else {
            gameFlags &= ~0x20;
            gameFlags &= ~0x10;
            frontLayerFlags |= 1;
            gameFlags |= 5;
            sequenceStep = 0;
         }
      }

      // With the default limit the animation lasts 3 frames of 6 updates. The action then resolves
      // once per play stage round, guarded by actionFlags 4.
      if((actionFlags & 1) == 1) {
         cursorTick++;
         if(cursorTick >= cursorTickLimit) {
            cursorTick = 0;
            cursorFrame++;
         }

         if(cursorFrame >= cursorFrameCount) {
            cursorFrame = 0;
            cursorTick = 0;
            actionFlags &= ~1;
            if((actionFlags & 4) != 4 && (stageFlags & 2) == 2) {
               switch(miniGame) {
               case 1: {
                  for(int i = 0; i < 20; i++) {
                     if(slimeSpots[i] != 0) {
                        int amount = slimeSpots[i] & 0xf;
                        int x = slimeSpots[i] >> 4 & 0x3ff;
                        int y = slimeSpots[i] >> 14 & 0x3ff;
                        // A click hits a spot inside a 12x14 box around it: x - 6 to x + 5 and y -
                        // 7 to y + 6.
                        if(targetX >= x - 6 && targetX < x + 6 && targetY >= y - 7 && targetY < y + 7) {
                           if(amount > 0) {
                              amount--;
                              adjustStat(8, 1);
                           }

                           if(amount == 0) {
                              x = 0;
                              y = 0;
                           }

                           slimeSpots[i] = x << 4 | y << 14 | amount;
                        }
                     }
                  }

                  actionFlags |= 8;
                  break;
               }
               case 3: {
                  // One bit per cell of the 3x3 glass grid; the last seven taps are kept 9 bits apart
                  int cell = 1 << targetX / 40 % 3 + 3 * (targetY / 40 % 3);
                  int repeat = -1;

                  // Stops at the first match, so repeat is the most recent matching slot (lowest
                  // i). Slots 0-3 are the four most recent taps.
                  for(int i = 0; i < 7 && repeat == -1; i++) {
                     if(cell == (int)(tapHistory >> i * 9 & 0x1ffL)) {
                        repeat = i;
                     }
                  }

                  // Shifting by 9 keeps seven 9-bit entries in 63 bits, and the oldest falls off
                  // the top.
                  tapHistory <<= 9;
                  tapHistory &= ~0x1ffL;
                  tapHistory |= (long)cell;
                  // A cell not among the last seven adds 25 happiness and 60 vitality, a repeat of
                  // one of the last four adds 50 vitality, and an older repeat adds 60.
                  if(repeat == -1) {
                     adjustStat(5, 25);
                     adjustStat(1, 60);
                  } else if(repeat >= 0 && repeat <= 3) {
                     adjustStat(1, 50);
                  } else {
                     adjustStat(1, 60);
                  }

                  actionFlags |= 2;

                  for(int i = 0; i < 2; i++) {
                     addBubble((random.nextInt() & 0xff) % 120, 110, 1);
                     addBubble((random.nextInt() & 0xff) % 120, 113, 0);
                  }
                  break;
               }
               case 5:
                  actionFlags |= 0x400;
                  break;
               default:
                  break;
               }

               // Marks the action consumed until handleEvent clears bit 4 again.
               actionFlags |= 4;
            }
         }
      }

      // Waits for the single food piece, then hands off to the chase once its on-screen y passes
      // half of fish.minY.
      if((actionFlags & 0x100) == 256 && objectCounts[0] == 1 && (int)(objects[0] >> 14 & 0x3ffL) - scrollY > fish.minY >> 1) {
         actionFlags &= ~0x100;
         actionFlags |= 0x40;
      }

      // Runs once: moves the fish to the centre and plays animation 2. From then on bit 0x80
      // queues queueEvade toward the food each time the fish is idle.
      if((actionFlags & 0x40) == 64) {
         fish.clearCommands();
         fish.enqueue(4, 60, 60, cursorSpeed);
         fish.enqueue(2, 2, 2, 2);
         actionFlags &= ~0x40;
         actionFlags |= 0x80;
      }

      if((actionFlags & 0x80) == 128 && !fish.isBusy()) {
         fish.queueEvade((int)(objects[0] >> 4 & 0x3ffL), (int)(objects[0] >> 14 & 0x3ffL), false, false);
      }

      // Rebuilds the fish's queue in answer to a tap: a lead-in animation, a swim to the tapped
      // point at cursorSpeed, a closing animation, and a final command.
      if((actionFlags & 2) == 2) {
         int alternate = 0;
         fish.clearCommands();
         if(alternate == 0 && !fish.wandering && chestState == 1) {
            fish.enqueue(2, 1, 200, 1);
            fish.enqueue(3, 4, 0, 0);
            fish.enqueue(3, 1, 0, 0);
         } else {
            fish.enqueue(2, 3, 2, 2);
            if(fish.kind == 2) {
               fish.enqueue(2, 3, 0, 2);
            }
         }

         fish.enqueue(4, targetX, targetY, cursorSpeed);
         if(alternate != 0 && fish.wandering && chestState == 2) {
            fish.enqueue(2, 0, 0, 1);
            fish.enqueue(3, 5, 0, 0);
            fish.enqueue(3, 0, 0, 0);
         } else {
            fish.enqueue(1, 1, 2, 0);
         }

         fish.enqueue(3, 6, 0, 0);
         actionFlags &= ~2;
      }

      // Bubbles mark the cleaned point. Clearing bits 4 and 8 together lets the next click act.
      if((actionFlags & 8) == 8) {
         addBubble(targetX, targetY, 1);
         addBubble(targetX, targetY - 2, 0);
         actionFlags &= ~0xc;
      }

      if((actionFlags & 0x10) == 16) {
         fish.queueEvade(targetX, targetY, miniGame == 3, true);
         fish.enqueue(3, 6, 0, 0);
         actionFlags &= ~0x10;
      }

      // The expected ring is sequence step hits. A match adds a hit, and a miss costs 5 seconds;
      // either way the fish swims to the ring and back with the matching reaction.
      if((actionFlags & 0x400) == 1024) {
         int expected = (int)(sequence >> 2 * hits & 3L);
         if(expected == selectedObject) {
            resultIcon = 12;
            hits++;
         } else {
            resultIcon = 13;
            timeLeft -= 5;
         }

         fish.enqueue(3, 8, selectedObject, 0);
         fish.enqueue(4, targetX, targetY, 5);
         fish.enqueue(3, 9, selectedObject, 0);
         fish.enqueue(4, 60, 60, 5);
         fish.enqueue(2, expected == selectedObject ? 2 : 14, 500, 1);
         fish.enqueue(2, 1, 0, 1);
         fish.enqueue(3, 6, 0, 0);
         actionFlags &= ~0x400;
      }

      // On entering the intro: resets hits, shows the level banner, restarts the cursor animation
      // timing and builds a new Simon board. The fish swims to the centre only at the starting
      // level.
      if((stageFlags & 1) == 1) {
         if((stageFlags & 0x40) == 64) {
            fish.setAutonomous(false);
            fish.clearCommands();
            if(gameLevel == startLevel) {
               fish.enqueue(4, 60, 60, cursorSpeed);
            }

            fish.enqueue(2, 1, 1, 2);
            hits = 0;
            targetHits = 0;
            bannerKind = 1;
            bannerX = 0;
            frontLayerFlags |= 4;
            stageFlags &= ~0x40;
            stageFlags |= 8;
            actionFlags = 0;
            cursorFrame = 0;
            cursorTickLimit = 3;
            cursorFrameCount = 3;
            cursorTick = 0;
            blinkOn = true;
            setupSimon();
            cursorX = 60;
            cursorY = cursorMaxY;
         }

         // The banner moves 7 pixels per update to the centre, is held for 1 s, and then moves
         // off. With width 120 it reaches 63 on the ninth update and is set to 60 on the tenth.
         if((stageFlags & 8) == 8) {
            if(bannerX < tankWidth >> 1) {
               bannerX += 7;
            } else {
               bannerX = tankWidth >> 1;
               bannerTime = GameCanvas.currentTime;
               stageFlags &= ~8;
               stageFlags |= 0x10;
            }
         }

         if((stageFlags & 0x10) == 16 && Math.abs(GameCanvas.currentTime - bannerTime) > 1000L) {
            stageFlags &= ~0x10;
            stageFlags |= 0x20;
         }

         if((stageFlags & 0x20) == 32) {
            if(bannerX < tankWidth) {
               bannerX += 7;
            } else {
               frontLayerFlags &= ~4;
               // Play starts only once the fish is idle. Simon begins with its sequence playback
               // and input off; the other games turn on input and the countdown.
               if(!fish.isBusy()) {
                  stageFlags &= ~0x21;
                  stageFlags |= 2;
                  switch(miniGame) {
                  case 5:
                     frontLayerFlags &= ~1;
                     gameFlags &= ~5;
                     gameFlags |= 0x10;
                     break;
                  default:
                     frontLayerFlags |= 1;
                     gameFlags |= 5;
                     break;
                  }
               }
            }
         }
      }

      // Feeding and Simon have per-frame play logic. Cleaning and tapping act only through the
      // cursor action.
      if((stageFlags & 2) == 2) {
         switch(miniGame) {
         case 2:
            updateFeeding();
            break;
         case 5:
            updateSimon();
            break;
         default:
            break;
         }
      }

      // Judges the stage once: matching all steps wins and adds 2 seconds per level, capped at
      // maxTime. It then queues the win or lose reaction and slides the result banner like the
      // intro.
      if((stageFlags & 4) == 4) {
         if((stageFlags & 0x40) == 64) {
            int won = 0;
            switch(miniGame) {
            case 5:
               won = hits == targetHits ? 1 : 0;
               if(hits == targetHits) {
                  timeLeft = Math.min(timeLeft + 2 * gameLevel, maxTime);
               }
               break;
            default:
               break;
            }

            bannerKind = won != 0 ? 2 : 3;
            playMusic(bannerKind == 2 ? 4 : 10, 0);
            fish.setAutonomous(false);
            fish.clearCommands();
            if(miniGame == 4) {
               fish.enqueue(4, 60, 60, cursorSpeed);
            }

            fish.enqueue(2, bannerKind == 2 ? 2 : 14, 1, 2);
            bannerX = 0;
            frontLayerFlags &= ~1;
            frontLayerFlags |= 4;
            stageFlags &= ~0x40;
            stageFlags |= 8;
            gameFlags &= ~1;
         }

         if((stageFlags & 8) == 8) {
            if(bannerX < tankWidth >> 1) {
               bannerX += 7;
            } else {
               bannerX = tankWidth >> 1;
               bannerTime = GameCanvas.currentTime;
               stageFlags &= ~8;
               stageFlags |= 0x10;
            }
         }

         if((stageFlags & 0x10) == 16 && Math.abs(GameCanvas.currentTime - bannerTime) > 1000L) {
            stageFlags &= ~0x10;
            stageFlags |= 0x20;
         }

         if((stageFlags & 0x20) == 32) {
            if(bannerX < tankWidth) {
               bannerX += 7;
            } else {
               frontLayerFlags &= ~4;
               if(!fish.isBusy()) {
                  // A win restarts the intro at the next level with a bonus, and a loss returns to
                  // the tank. Both paths also add 60 vitality.
                  if(bannerKind == 2) {
                     gameFlags = 2;
                     stageFlags = 65;
                     gameLevel++;
                     adjustStat(1, 60);
                     adjustStat(5, 50);
                  } else {
                     returnToTank();
                  }

                  adjustStat(1, 60);
               }
            }
         }
      }
   }

   /**
    * Spawns food on a timer and then checks every object against the fish. Eating food scores a
    * hit, and touching a type 2 or 3 object triggers a reaction that pauses the object updates.
    */
   public void updateFeeding() {
      if(miniGame == 4 && hits == targetHits) {
         stageFlags = 68;
         gameFlags &= ~4;
      }

      // Each attempt picks spawn kind 0..2 at random, and only kinds under their limit spawn. Food
      // starts at the top at a random x within the fish's box.
      if((gameFlags & 0x40) == 64 && Math.abs(GameCanvas.currentTime - spawnTime) > spawnInterval) {
         spawnTime = GameCanvas.currentTime;
         int kind = (random.nextInt() & 0xff) % 3;
         if(objectCounts[kind] < objectLimits[kind]) {
            int slot = -1;

            for(int i = 0; i < 20; i++) {
               if(objects[i] == 0L) {
                  slot = i;
                  break;
               }
            }

            if(slot != -1) {
               objectCounts[kind]++;
               int type = 0;
               int x = 0;
               int y = 0;
               int variant = 0;
               int delay = 0;
               int state = 0;
               int counter = 0;
               int visible = 0;
               switch(kind) {
               case 0:
                  type = 1;
                  x = fish.minX + (random.nextInt() & 0xff) % (fish.maxX - fish.minX);
                  y = 0;
                  variant = miniGame == 4 ? (random.nextInt() & 0xff) % 3 : foodType;
                  // Outside feeding, the fall delay shrinks with level: level 7 gives max(1, 3 /
                  // 3) = 1.
                  delay = miniGame == 2 ? 6 : Math.max(1, (10 - gameLevel) / 3);
                  visible = 1;
                  break;
               default:
                  break;
               }

               objects[slot] = type | (long)x << 4 | (long)y << 14 | (long)variant << 24 | (long)delay << 26 | (long)state << 30 | (long)counter << 34 | (long)visible << 38;
            }
         }
      }

      // Bit 0x20 pauses all object checks, set when the fish touches a type 2 or 3 object.
      if((actionFlags & 0x20) == 32) {
         return;
      }

      for(int i = 0; i < 20; i++) {
         int type = (int)(objects[i] & 0xfL);
         int x = (int)(objects[i] >> 4 & 0x3ffL);
         int y = (int)(objects[i] >> 14 & 0x3ffL);
         int variant = (int)(objects[i] >> 24 & 3L);
         int delay = (int)(objects[i] >> 26 & 0xfL);
         int state = (int)(objects[i] >> 30 & 0xfL);
         int counter = (int)(objects[i] >> 34 & 0xfL);
         int visible = (int)(objects[i] >> 38 & 3L);
         int bubble = 0;
         int remove = 0;
         switch(type) {
         case 1:
            // Food within 6 pixels is eaten over 10 steps. In feeding, spawning stops and fullness
            // rises more the longer since the last feed. For example hour 14 after a feed at 6 is
            // a gap of 8, giving 60 with the favourite food and 50 otherwise.
            if(fish.isNear(x, y, 6) && state == 0) {
               counter = 0;
               delay = 10;
               state = 3;
               if(miniGame == 2) {
                  gameFlags &= ~0x40;
                  fish.clearCommands();
                  fish.enqueue(1, 400, 1, 0);
                  if(favoriteFood == foodType) {
                     fish.enqueue(2, 2, 800, 1);
                  } else {
                     fish.enqueue(1, 600, 1, 0);
                  }

                  fish.enqueue(3, 10, 0, 0);
                  int gap = Math.abs(hour - lastFeedHour);
                  if(gap >= 10) {
                     adjustStat(1, 60);
                     adjustStat(9, 40);
                  } else if(gap >= 7 && gap <= 9) {
                     if(favoriteFood == foodType) {
                        adjustStat(1, 60);
                        adjustStat(9, 60);
                     } else {
                        adjustStat(1, 60);
                        adjustStat(9, 50);
                     }
                  } else if(favoriteFood == foodType) {
                     adjustStat(1, 60);
                     adjustStat(9, 50);
                  } else {
                     adjustStat(1, 60);
                     adjustStat(9, 45);
                  }

                  lastFeedHour = hour;
               }

               playMusic(2, 0);
            }

            // State 4 is set by updateObjects once the eating delay ends; the food is then counted
            // and removed.
            if(state == 4) {
               hits++;
               objectCounts[0]--;
               remove = 1;
               bubble = 1;
            }
            break;
         case 2:
            // Type 2 objects react within 9 pixels: the fish plays a reaction, the sparkle cycle
            // starts and warning sound 11 plays.
            if(fish.isNear(x, y, 9)) {
               fish.clearCommands();
               fish.enqueue(2, 3, 1, 2);
               fish.enqueue(2, 1, 0, 1);
               fish.enqueue(3, 6, 0, 0);
               fish.enqueue(3, 7, 0, 0);
               sparkleTicks = 0;
               sparkleTime = GameCanvas.currentTime;
               backLayerFlags |= 0x10;
               gameFlags |= 8;
               actionFlags &= ~0x10;
               actionFlags |= 0x20;
               counter = 0;
               delay = 0;
               state = 2;
               bubble = 1;
               playMusic(11, 0);
            }
            break;
         case 3:
            if(fish.isNear(x, y, 6)) {
               int swimX = (random.nextInt() & 0xff) % 120;
               fish.clearCommands();
               fish.enqueue(4, swimX, fish.y, 5);
               fish.enqueue(3, 6, 0, 0);
               fish.enqueue(3, 7, 0, 0);
               actionFlags &= ~0x10;
               actionFlags |= 0x20;
               counter = 0;
               delay = 0;
               state = 2;
               bubble = 1;
               playMusic(0, 0);
            }
            break;
         default:
            break;
         }

         if(bubble != 0) {
            addBubble(x, y, 0);
         }

         // Empty slots unpack to all-zero fields and are written back as 0, so they stay free.
         objects[i] = remove != 0 ? 0L : type | (long)x << 4 | (long)y << 14 | (long)variant << 24 | (long)delay << 26 | (long)state << 30 | (long)counter << 34 | (long)visible << 38;
      }
   }

   /**
    * Waits for the fish to finish its reaction before judging. All steps matched moves to the end
    * stage.
    */
   public void updateSimon() {
      if(fish.isBusy()) {
         return;
      }

      resultIcon = -1;
      if(hits == targetHits) {
         stageFlags = 68;
         gameFlags &= ~4;
      }
   }

   /**
    * Clears all layer and stage bits. Cleaning saves the state, tapping queues two fish commands
    * if the fish is not wandering, and Simon stores the reached level for next time.
    */
   public static void endMiniGame() {
      backLayerFlags = 0;
      midLayerFlags = 0;
      frontLayerFlags = 0;
      gameFlags = 0;
      stageFlags = 0;
      switch(miniGame) {
      case 1:
         saveOnly();
         break;
      case 3:
         if(!fish.wandering) {
            fish.enqueue(3, 4, 0, 0);
            fish.enqueue(3, 1, 0, 0);
         }
         break;
      case 5:
         simonLevel = gameLevel;
         break;
      default:
         break;
      }
   }

   /**
    * Clears the objects and, for Simon, places four rings on a 2x2 grid: cell size 18 puts them at
    * x and y 34 and 85 (18 + 16, then + 18 + 33).
    */
   public void setupSimon() {
      for(int i = 0; i < 20; i++) {
         objects[i] = 0L;
      }

      switch(miniGame) {
      case 5: {
         cellWidth = 18;
         cellHeight = 18;
         int index = 0;
         int y = cellHeight + 16;

         for(int row = 0; row < 2; row++) {
            int x = cellWidth + 16;

            for(int column = 0; column < 2; column++) {
               // Type 5, variant equal to the index, delay 1 (1 << 26) and visible 1 (1 << 38).
               objects[index] = 5L | (long)x << 4 | (long)y << 14 | (long)index << 24 | 0x4000000L | 0x4000000000L;
               index++;
               x += cellWidth + 33;
            }

            y += cellHeight + 33;
         }

         sequenceStep = 0;

         // 32 new 2-bit steps fill all 64 bits, so no part of the previous sequence survives.
         for(int i = 0; i < 32; i++) {
            sequence = sequence << 2 | (random.nextInt() & 0xff) % 4;
         }

         resultIcon = -1;
         // Level n must repeat the first n steps.
         targetHits = gameLevel;

         for(int i = 0; i < 4; i++) {
            int pattern = 0;

            for(int j = 0; j < 12; j++) {
               pattern = pattern << 2 | (random.nextInt() & 0xff) % 4;
            }

            ringPatterns[i] = pattern;
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Only records the request: handleScreenEvents starts the track on its next pass. Setting
    * musicState to 0 makes a new request restart even if music was already playing.
    */
   public void playMusic(int track, int delay) {
      musicState = 0;
      musicWanted = 1;
      musicTrack = track;
      musicDelay = delay;
   }

   /**
    * Runs the screen's setup once, when the base class returns false, and then starts the
    * mini-game unless a pause overlay is involved. It always returns true.
    */
   public boolean updateTransition() {
      if(!super.updateTransition()) {
         titleTextId = -1;
         switch(GameCanvas.screen) {
         case 0:
            // Startup: the temperatures must exist before resetSave copies them. The tank is
            // capped at 120x118, the wipe step is rounded up (118 gives 12), and two menu lines
            // are used if any label with a "8. " prefix is as wide as the tank.
            generateTemperatures();
            loadResources();
            initTables();
            scrollX = 0;
            scrollY = 0;
            tankWidth = Math.min(GameCanvas.screenWidth, 120);
            tankHeight = Math.min(GameCanvas.screenHeight, 118);
            wipeStep = tankHeight / 10;
            if(wipeStep * 10 < tankHeight) {
               wipeStep++;
            }

            menuLines = 1;

            for(int i = 0; i < 55; i++) {
               if(i != 33 && i != 34) {
                  GameCanvas.textBuffer.setLength(0);
                  GameCanvas.textBuffer.append("8. ").append(GameCanvas.strings[i]);
                  if(GameCanvas.font.stringWidth(GameCanvas.textBuffer.toString()) >= tankWidth) {
                     menuLines = 2;
                     break;
                  }
               }
            }

            setFullScreenMode(true);
            loadSaveData();
            break;
         case 1:
            setLayout(5, 90, 50, 0, 0);
            sceneFlags = 129L;
            screenFlags = 5;
            setImageFlags(5);
            titleTextId = 29;
            break;
         case 2:
            // setImageFlags(0) first frees every group, so the following call reloads the game's
            // groups.
            setLayout(4, 80, 50, 50, 10);
            sceneFlags = 128L;
            screenFlags = 5;
            setImageFlags(0);
            setImageFlags(6185);
            resetScene();
            break;
         case 3:
            GameCanvas.resetScreenStack();
            sceneFlags = 128L;
            screenFlags |= 8;
            musicWanted = 1;
            // Track 5 loops, and the saved menu positions are cleared.
            musicTrack = 5;
            menuSelections = 0;
            setImageFlags(6185);
            enterScene();
            break;
         case 4: {
            miniGame = 0;
            sceneFlags = 7113662598L;
            musicWanted = 1;
            musicTrack = 5;
            menuTitleId = -1;
            int count = 0;
            // Main menu item strings; the selection is restored from menuSelections nibble 0.
            GameCanvas.stateArray[count++] = 0;
            GameCanvas.stateArray[count++] = 1;
            GameCanvas.stateArray[count++] = 13;
            GameCanvas.stateArray[count++] = 21;
            GameCanvas.stateArray[count++] = 22;
            GameCanvas.stateArray[count++] = 23;
            GameCanvas.menuItemCount = count;
            GameCanvas.menuSelection = menuSelections >> 0 & 0xf;
            setImageFlags(6185);
            showDialog(17, 0);
            titleTextId = 27;
            break;
         }
         case 5:
         case 27: {
            miniGame = 0;
            sceneFlags = 2818793606L;
            // Screen 5 is the options menu from the title with looping music. Screen 27 is the
            // same menu in game, with the clock bits set and no music.
            if(GameCanvas.screen == 5) {
               musicWanted = 1;
               musicTrack = 5;
               sceneFlags |= 0x8000L;
            } else {
               musicWanted = 0;
               musicTrack = -1;
               sceneFlags |= 0x300018L;
            }

            menuTitleId = 1;
            int count = 0;
            GameCanvas.stateArray[count++] = 2;
            GameCanvas.stateArray[count++] = 3;
            GameCanvas.stateArray[count++] = 5;
            // The language item appears only with more than one language, which is why option
            // handlers shift later indices when there is one.
            if(GameCanvas.langCount > 1) {
               GameCanvas.stateArray[count++] = 96;
            }

            GameCanvas.stateArray[count++] = 8;
            GameCanvas.menuItemCount = count;
            GameCanvas.menuSelection = menuSelections >> 4 & 0xf;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         }
         case 6:
            miniGame = 0;
            sceneFlags = 2818826374L;
            musicWanted = 1;
            musicTrack = 5;
            menuTitleId = 9;
            GameCanvas.stateArray[0] = 10;
            GameCanvas.stateArray[1] = 11;
            GameCanvas.stateArray[2] = 12;
            GameCanvas.stateArray[3] = 8;
            GameCanvas.menuItemCount = 4;
            GameCanvas.menuSelection = menuSelections >> 12 & 0xf;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         case 7: {
            miniGame = 0;
            sceneFlags = 2818826374L;
            musicWanted = 0;
            musicTrack = -1;
            menuTitleId = 13;
            int count = 0;
            GameCanvas.stateArray[count++] = 14;
            GameCanvas.stateArray[count++] = 15;
            GameCanvas.stateArray[count++] = 16;
            GameCanvas.stateArray[count++] = 18;
            GameCanvas.stateArray[count++] = 20;
            GameCanvas.stateArray[count++] = 8;
            GameCanvas.menuItemCount = count;
            GameCanvas.menuSelection = menuSelections >> 8 & 0xf;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         }
         case 8:
            GameCanvas.resetScreenStack();
            miniGame = 0;
            sceneFlags = 128L;
            screenFlags |= 8;
            musicWanted = 0;
            musicTrack = -1;
            menuSelections = 0;
            // When the tank changed, the current groups minus the background group are requested,
            // which frees the old background before 6185 reloads it.
            if(loadedTank != saveData[3] && loadedGroups != 0) {
               setImageFlags(loadedGroups & ~0x1801);
            }

            loadedTank = saveData[3];
            setImageFlags(6185);
            enterScene();
            fish.setAutonomous(true);
            break;
         case 9:
            menuSelections = 0;
            miniGame = 0;
            sceneFlags = 1781559450L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6185);
            titleTextId = 30;
            break;
         // Exit: stops sound, writes the record and hands screen -9 to GameCanvas.setScreen.
         case 10:
            GameCanvas.stopSound();
            saveToRecord();
            GameCanvas.setScreen(-9);
            break;
         case 11:
            sceneFlags = 2147680390L;
            // The pause menu keeps slime visible for the cleaning, feeding and tapping games.
            if(miniGame == 1 || miniGame == 2 || miniGame == 3) {
               sceneFlags |= 0x2000L;
            }

            musicWanted = 0;
            musicTrack = -1;
            overlayActive = true;
            menuTitleId = 30;
            GameCanvas.stateArray[0] = 35;
            GameCanvas.stateArray[1] = 0;
            GameCanvas.menuItemCount = 2;
            GameCanvas.menuSelection = 0;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         case 12:
            GameCanvas.requestStopSound();
            sceneFlags = 768L;
            screenFlags = 1;
            musicWanted = 0;
            musicTrack = -1;
            overlayActive = true;
            setMenuLabels(GameCanvas.strings[35], " ");
            break;
         case 13:
            miniGame = 0;
            sceneFlags = 2821943454L;
            musicWanted = 0;
            musicTrack = -1;
            menuTitleId = 24;
            GameCanvas.stateArray[0] = 37;
            GameCanvas.stateArray[1] = 47;
            GameCanvas.stateArray[2] = 38;
            GameCanvas.stateArray[3] = 36;
            GameCanvas.stateArray[4] = 8;
            GameCanvas.menuItemCount = 5;
            GameCanvas.menuSelection = menuSelections >> 20 & 0xf;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         case 14:
            // Screen 14's layout on the 180-unit grid: slot 0 positions, slot 1 bar columns, slot
            // 2 bar base and the escape line's start, slot 3 its end.
            setLayout(0, 28, 28, 152, 28);
            setLayout(1, 40, 150, 90, 150);
            setLayout(2, 140, 150, 0, 145);
            setLayout(3, 47, 27, 132, 27);
            miniGame = 0;
            sceneFlags = 17887682718L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6249);
            titleTextId = 8;
            break;
         case 15: {
            miniGame = 0;
            sceneFlags = 2821943454L;
            musicWanted = 0;
            musicTrack = -1;
            menuTitleId = 30;
            int count = 0;
            GameCanvas.stateArray[count++] = 24;
            GameCanvas.stateArray[count++] = 25;
            GameCanvas.stateArray[count++] = 26;
            GameCanvas.stateArray[count++] = 1;
            GameCanvas.stateArray[count++] = 51;
            GameCanvas.stateArray[count++] = 8;
            GameCanvas.menuItemCount = count;
            GameCanvas.menuSelection = menuSelections >> 16 & 0xf;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         }
         case 16:
            miniGame = 3;
            sceneFlags = 1882486938L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6313);
            titleTextId = 8;
            break;
         case 17:
            miniGame = 2;
            sceneFlags = 2821943454L;
            musicWanted = 0;
            musicTrack = -1;
            menuTitleId = 48;
            GameCanvas.stateArray[0] = 52;
            GameCanvas.stateArray[1] = 53;
            GameCanvas.stateArray[2] = 54;
            GameCanvas.stateArray[3] = 8;
            GameCanvas.menuItemCount = 4;
            GameCanvas.menuSelection = 0;
            setImageFlags(6313);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         case 18:
            miniGame = 2;
            sceneFlags = 1748269210L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6313);
            titleTextId = 8;
            break;
         case 19:
            miniGame = 1;
            sceneFlags = 1349810330L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6313);
            titleTextId = 8;
            break;
         case 20:
            miniGame = 0;
            sceneFlags = 69393932446L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(14377);
            showDialog(256, 0);
            titleTextId = 8;
            break;
         case 21: {
            miniGame = 0;
            sceneFlags = 2821943454L;
            musicWanted = 0;
            musicTrack = -1;
            int count = 0;
            menuTitleId = 25;
            GameCanvas.stateArray[count++] = 18;
            GameCanvas.stateArray[count++] = 8;
            GameCanvas.menuItemCount = count;
            GameCanvas.menuSelection = 0;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         }
         case 23:
            miniGame = 5;
            sceneFlags = 1342462082L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(7337);
            titleTextId = 8;
            break;
         case 28:
            miniGame = 0;
            sceneFlags = 34494570630L;
            musicWanted = 0;
            musicTrack = -1;
            setImageFlags(6201);
            showDialog(128, 0);
            titleTextId = 28;
            break;
         case 30:
            setMenuLabels(" ", " ");
            shownTitleId = 0;
            break;
         case 31:
            miniGame = 0;
            sceneFlags = 8590459012L;
            // infoFlags adds groups for the page: 73 (0x49) adds the info group and 8201 (0x2009)
            // adds the gauge group.
            setImageFlags(0x1829 | infoFlags);
            titleTextId = 8;
            break;
         case 32:
            miniGame = 0;
            sceneFlags = 1207976066L;
            musicWanted = 0;
            musicTrack = -1;
            fish.clearCommands();
            fish.setAutonomous(false);
            // Ending: the fish swims to the centre, reacts, then leaves through the top if escaped
            // or the bottom if not.
            fish.enqueue(4, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 10);
            fish.enqueue(2, escaped ? 2 : 14, 1, 2);
            fish.enqueue(4, GameCanvas.viewWidth >> 1, escaped ? 0 : GameCanvas.viewHeight, fish.pendingDuration);
            wipeOffset = 0;
            titleTextId = 28;
            break;
         case 33:
            miniGame = 0;
            sceneFlags = 1225261216L;
            musicWanted = 0;
            musicTrack = -1;
            buildResultText();
            titleTextId = 28;
            break;
         case 34:
            sceneFlags = 128L;
            musicWanted = 0;
            musicTrack = -1;
            // Starts a new pet: the fish record is written out, reset to defaults for its kind,
            // read back and saved, and fishKind returns to 0.
            fish.setPosition(GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1);
            storeSaveData();
            initDefaults(fishKind);
            loadSaveData();
            saveOnly();
            fishKind = 0;
            break;
         case 35:
         case 36:
            miniGame = 0;
            sceneFlags = 2818793606L;
            if(GameCanvas.screen == 35) {
               musicWanted = 1;
               musicTrack = 5;
               sceneFlags |= 0x8000L;
            } else {
               musicWanted = 0;
               musicTrack = -1;
               sceneFlags |= 0x300018L;
            }

            menuTitleId = confirmKind == 0 ? 5 : 23;
            GameCanvas.stateArray[0] = 6;
            GameCanvas.stateArray[1] = 7;
            GameCanvas.menuItemCount = 2;
            GameCanvas.menuSelection = 0;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 27;
            break;
         case 37:
            miniGame = 0;
            sceneFlags = 134242434L;
            musicWanted = 0;
            musicTrack = -1;
            // While a different fish is being switched in, banner bit 0x20 shows and the fish
            // returns to its start point.
            if(returnScreen == 3) {
               if(saveData[4] != 0) {
                  screenFlags |= 0x20;
                  resetFishPosition();
               }
            } else if(fishKind != saveData[4]) {
               screenFlags |= 0x20;
               resetFishPosition();
            }

            setImageFlags(6185);
            break;
         case 38:
            sceneFlags = 128L;
            // When the fish kind changes, the fish group is freed so that 6185 reloads it for the
            // new kind.
            if(fishKind != saveData[4] && loadedGroups != 0) {
               setImageFlags(loadedGroups & ~0x20);
            }

            if(returnScreen != 3) {
               fishKind = saveData[4];
            }

            setImageFlags(6185);
            break;
         case 39:
            sceneFlags = 134242434L;
            startFishIntro();
            setImageFlags(6185);
            break;
         case 50:
            miniGame = 0;
            sceneFlags = 7113662598L;
            menuTitleId = 96;

            for(int i = 0; i < GameCanvas.langCount; i++) {
               // Language entries are stored as -100 + index; buildMenuItemText adds 100 back to
               // read langNames.
               GameCanvas.stateArray[i] = -100 + i;
            }

            GameCanvas.menuItemCount = GameCanvas.langCount;
            GameCanvas.menuSelection = GameCanvas.langIndex;
            setImageFlags(6185);
            showDialog(1, 0);
            titleTextId = 97;
            break;
         default:
            break;
         }

         // Leaving the pause screens clears the overlay flag. A mini-game is started only on
         // screens that are not the pause screens and are not entered straight after them.
         if(overlayActive) {
            if(GameCanvas.screen != 11 && GameCanvas.screen != 12) {
               overlayActive = false;
            }
         } else if(miniGame != 0) {
            initMiniGame();
         }
      }

      return true;
   }

   /**
    * While anything is queued, it loads one item per frame and does nothing else. Then it updates
    * the labels, runs the updates enabled by sceneFlags, applies music changes, and handles the
    * current screen's keys. It always returns true.
    */
   public boolean handleScreenEvents() {
      if(!super.handleScreenEvents()) {
         if(pendingImages != 0L || pendingFiles != 0L || pendingCleanup != 0L) {
            loadNextImage();
            return true;
         }

         // Bit 8 clears key state once on entering the tank, so a key held through the transition
         // does not act.
         if((screenFlags & 8) == 8) {
            GameCanvas.resetKeys();
            screenFlags &= ~8;
         }

         String rightLabel = " ";
         if(isMenuScreen()) {
            rightLabel = GameCanvas.strings[8];
         }

         if(GameCanvas.screen == 9) {
            rightLabel = GameCanvas.strings[98];
         }

         if(titleTextId != -1 && shownTitleId != titleTextId) {
            setMenuLabels(GameCanvas.strings[titleTextId], rightLabel);
            shownTitleId = titleTextId;
         } else if(rightLabel.length() > 1) {
            setMenuLabel(2, rightLabel);
         }

         if((sceneFlags & 0x10000L) == 65536L) {
            updateMenu();
         }

         if((sceneFlags & 0x4000L) == 16384L) {
            updateBubbles();
         }

         if((sceneFlags & 0x1000000L) == 16777216L) {
            animateFish();
         }

         if((sceneFlags & 0x100000L) == 1048576L) {
            updateTick();
         }

         if((sceneFlags & 0x40000L) == 262144L) {
            updateMiniGame();
         }

         if((sceneFlags & 0x4000000L) == 67108864L) {
            wipeOffset++;
         }

         if((sceneFlags & 0x80000L) == 524288L) {
            if(GameCanvas.isKeyPressed(keyCodes[11])) {
               scrollUp();
               repaintPending = true;
            } else if(GameCanvas.isKeyPressed(keyCodes[12])) {
               scrollDown();
               repaintPending = true;
            }

            repaintPending = repaintPending || GameCanvas.fullRepaint;
         }

         // The music option saveData[2] set to 0 forces music off. Track 5 is passed true and
         // loops; other tracks play once.
         if(musicState != musicWanted) {
            if(saveData[2] == 0) {
               musicWanted = 0;
            }

            if(musicState == 0 && musicWanted == 1) {
               GameCanvas.resetState();
               GameCanvas.playSound(musicTrack, musicTrack == 5);
            }

            if(musicState == 1 && musicWanted == 1 && (lastTrack == musicTrack || musicElapsed <= musicDelay)) {
               GameCanvas.resetState();
               GameCanvas.playSound(musicTrack, musicTrack == 5);
            }

            if(musicState == 1 && musicWanted == 0) {
               GameCanvas.stopSound();
            }

            musicState = musicWanted;
            lastTrack = musicTrack;
         }

         switch(GameCanvas.screen) {
         case 0:
            GameCanvas.setScreen(1);
            break;
         case 1:
            // Logos end on the confirm key or once frameCount passes 4000; renderFrame switches
            // logos at 2000 and 3000.
            if(!GameCanvas.isKeyPressed(keyCodes[3]) && GameCanvas.frameCount <= 4000) {
               break;
            }

            sceneFlags &= ~1L;
            GameCanvas.setScreen(2);
            break;
         case 2:
            GameCanvas.setScreen(3);
            break;
         case 3:
            // A first run with no save and several languages opens the language menu first.
            if(GameCanvas.noSave && GameCanvas.langCount > 1) {
               GameCanvas.setScreen(50);
               GameCanvas.noSave = false;
               break;
            }

            GameCanvas.setScreen(4);
            break;
         case 4:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(4);
            }
            break;
         case 5:
         case 27:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(1);
            }
            break;
         case 6:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(12);
            }
            break;
         case 7:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(11);
            }
            break;
         case 8:
            GameCanvas.setScreen(9);
            break;
         case 9:
            if(GameCanvas.isKeyPressed(1024)) {
               if(GameCanvas.cheatOn) {
                  GameCanvas.setScreen(30);
               } else {
                  GameCanvas.setScreen(12);
               }
            }

            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               GameCanvas.setScreen(15);
            }

            if(GameCanvas.isKeyPressed(keyCodes[11])) {
               GameCanvas.setScreen(20);
            }

            if(GameCanvas.isKeyPressed(keyCodes[5])) {
               GameCanvas.setScreen(14);
            }
            break;
         case 11:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(2);
            }
            break;
         case 12:
            if(!GameCanvas.isKeyPressed(keyCodes[7]) && !GameCanvas.isKeyPressed(keyCodes[3])) {
               break;
            }

            sceneFlags &= ~0x300L;
            GameCanvas.goBack();
            break;
         case 13:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(9);
            }
            break;
         case 14:
            if(GameCanvas.isKeyPressed(keyCodes[3] | keyCodes[5])) {
               returnToTank();
            }
            break;
         case 15:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(8);
            }
            break;
         case 16:
         case 18:
         case 19:
         case 23:
            // Releasing the pause key opens the pause menu, and the other key opens screen 12.
            if(GameCanvas.isKeyReleased(keyCodes[7])) {
               GameCanvas.setScreen(11);
               break;
            }

            if(GameCanvas.isKeyPressed(keyCodes[8])) {
               GameCanvas.setScreen(12);
            }
            break;
         case 17:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(5);
            }
            break;
         case 20:
            // Heater changes are clamped to 0..4 and saved at once.
            if(GameCanvas.isKeyPressed(keyCodes[10])) {
               heaterLevel = Math.min(heaterLevel + 1, 4);
               saveOnly();
            }

            if(GameCanvas.isKeyPressed(keyCodes[9])) {
               heaterLevel = Math.max(0, heaterLevel - 1);
               saveOnly();
            }

            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               handleHeaterScreen();
            }
            break;
         case 21:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(3);
            }
            break;
         case 28:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(10);
            }
            break;
         case 30:
            updateCheatMenu();
            break;
         case 31:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               GameCanvas.goBack();
            }
            break;
         case 32:
            if(!fish.isBusy()) {
               // When the fish is idle with the wipe not started, bubbles and the tank paint are
               // turned off and the wipe is turned on. After wipeStep frames, each line has moved
               // one full gap and the screen is covered, so the result screen follows.
               if(wipeOffset == 0) {
                  sceneFlags &= ~0x4002L;
                  sceneFlags |= 0x4000040L;
               } else if(wipeOffset == wipeStep) {
                  GameCanvas.setScreen(33);
               }
            }

            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               GameCanvas.setScreen(33);
            }
            break;
         case 33:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               GameCanvas.setScreen(34);
            }
            break;
         case 34:
            GameCanvas.setScreen(3);
            break;
         case 35:
         case 36:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(13);
            }
            break;
         case 37:
            // Waits for the fish to be idle before switching the fish kind.
            if(fishKind != saveData[4]) {
               if(isFishIdle()) {
                  GameCanvas.setScreen(38);
               }
               break;
            }

            GameCanvas.setScreen(returnScreen);
            break;
         case 38:
            GameCanvas.setScreen(39);
            break;
         case 39:
            if(isFishIdle()) {
               screenFlags &= ~0x20;
               GameCanvas.setScreen(returnScreen);
            }
            break;
         case 50:
            if(GameCanvas.isKeyPressed(keyCodes[3])) {
               runMenuAction(50);
            }
            break;
         default:
            break;
         }
      }

      return true;
   }

   /**
    * Paints in order: one-off clears, border, base class, then the loading view or the scene,
    * pause, menu, wipe and logos, the banner, and per-screen pages. The loading view returns
    * early, so nothing else draws while loading.
    */
   public boolean renderFrame(Graphics screenGraphics, Graphics g) {
      repaintNeeded = false;
      if((screenFlags & 0x10) == 16) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
         screenFlags &= ~0x10;
         repaintNeeded = true;
      }

      // Fills the areas outside the view with black on all four sides.
      if(GameCanvas.softKeysWereDirty) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(-GameCanvas.offsetX, -GameCanvas.offsetY, getWidth(), GameCanvas.offsetY);
         screenGraphics.fillRect(-GameCanvas.offsetX, GameCanvas.viewHeight, getWidth(), GameCanvas.screenHeight - (GameCanvas.offsetY + GameCanvas.viewHeight));
         screenGraphics.fillRect(-GameCanvas.offsetX, 0, GameCanvas.offsetX, GameCanvas.viewHeight);
         screenGraphics.fillRect(GameCanvas.viewWidth, 0, GameCanvas.offsetX, GameCanvas.viewHeight);
      }

      if(!super.renderFrame(screenGraphics, g)) {
         if((screenFlags & 1) == 1) {
            // Screen 12 clears only the text line above layout[21]; other screens clear the whole
            // view.
            if(GameCanvas.screen == 12) {
               int lineHeight = getLineHeight();
               int top = layout[21] - lineHeight;
               g.setColor(0);
               g.fillRect(0, top, GameCanvas.viewWidth, lineHeight);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            }
         }

         if((screenFlags & 4) == 4) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(GameCanvas.strings[89]);
            GameCanvas.font.setPage(1);
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), layout[20], layout[21], 33);
         }

         if((sceneFlags & 0x100L) == 256L) {
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(GameCanvas.strings[31]);
            GameCanvas.font.setPage(1);
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), layout[20], layout[21], 33);
            return true;
         }

         // The bar shows loadedCount of totalLoads: 3 of 6 on a 177-pixel view fills 3 * 176 / 6 =
         // 88 pixels. Loading ends when nothing was queued or the done bit 0x400 is set, which
         // also clears the one-off screen bits.
         if((sceneFlags & 0x80L) == 128L && (sceneFlags & 0x200L) == 512L) {
            if(totalLoads > 1) {
               int barHeight = Math.min(4, 10 * (GameCanvas.viewHeight - 1) / 180);
               g.setColor(2506059);
               g.fillRect(0, GameCanvas.viewHeight - barHeight - 1, GameCanvas.viewWidth - 1, barHeight);
               g.setColor(12443639);
               g.fillRect(0, GameCanvas.viewHeight - barHeight - 1, loadedCount * (GameCanvas.viewWidth - 1) / totalLoads, barHeight);
               g.setColor(0);
               g.drawRect(0, GameCanvas.viewHeight - barHeight - 1, GameCanvas.viewWidth - 1, barHeight);
            }

            if(totalLoads == 0 || (sceneFlags & 0x400L) == 1024L) {
               sceneFlags &= ~0x600L;
               screenFlags &= ~0x17;
            }

            return true;
         }

         if((sceneFlags & 2L) == 2L) {
            paintScene(g);
         }

         if((sceneFlags & 0x20L) == 32L) {
            paintPause(g);
         }

         if((sceneFlags & 4L) == 4L) {
            paintMenu(g);
         }

         if((sceneFlags & 0x40L) == 64L) {
            g.setColor(0);

            for(int i = 0; i < tankHeight; i += wipeStep) {
               g.drawLine(0, wipeOffset + i, GameCanvas.viewWidth, wipeOffset + i);
            }

            repaintNeeded = true;
         }

         // frameCount below 2000 shows the first logo on black, 2000..2999 the second on white,
         // and 3000 on the third on black.
         if((sceneFlags & 1L) == 1L) {
            if(GameCanvas.frameCount < 2000) {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
               g.drawImage(images[0], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
            } else if(GameCanvas.frameCount >= 2000 && GameCanvas.frameCount < 3000) {
               g.setColor(16777215);
               g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
               g.drawImage(images[1], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
            } else if(GameCanvas.frameCount >= 3000) {
               g.setColor(0);
               g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
               g.drawImage(images[2], GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 3);
            }

            repaintNeeded = true;
         }

         if((screenFlags & 0x20) == 32) {
            g.setColor(2506059);
            g.fillRect(0, tankHeight - 4 >> 1, tankWidth, getLineHeight() + 4);
            GameCanvas.textBuffer.setLength(0);
            GameCanvas.textBuffer.append(GameCanvas.strings[90]);
            GameCanvas.font.setPage(1);
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), tankWidth >> 1, tankHeight >> 1, 17);
         }

         switch(GameCanvas.screen) {
         case 0:
            g.setColor(-16777216);
            g.fillRect(0, 0, getWidth(), getHeight());
            break;
         case 14:
            drawFrame(g, images[14], infoFrames, 0, layout[0], layout[1], 3);
            drawFrame(g, images[14], infoFrames, 1, layout[2], layout[3], 3);
            drawFrame(g, images[14], infoFrames, 2, layout[4], layout[5], 17);
            drawFrame(g, images[14], infoFrames, 3, layout[6], layout[7], 17);
            drawFrame(g, images[14], infoFrames, 4, layout[8], layout[9], 17);

            // Ten 6-pixel cells per bar, filled while the stat exceeds the cell's tens value.
            for(int i = 0; i < 10; i++) {
               drawFrame(g, images[14], infoFrames, happiness > i * 10 ? 8 : 7, layout[4], layout[11] - i * 6, 33);
               drawFrame(g, images[14], infoFrames, slime > i * 10 ? 9 : 7, layout[6], layout[11] - i * 6, 33);
               drawFrame(g, images[14], infoFrames, fullness > i * 10 ? 10 : 7, layout[8], layout[11] - i * 6, 33);
            }

            g.setColor(0);
            g.drawLine(layout[12], layout[13], layout[14], layout[15]);
            // The marker moves along the line inset by 4 pixels: a span of 100 at progress 50
            // gives layout[12] + 4 + 46. Frame 6 shows when progress rose or held, frame 5 when it
            // fell.
            drawFrame(g, images[14], infoFrames, escapeProgress >= previousEscape ? 6 : 5, layout[12] + 4 + escapeProgress * (layout[14] - layout[12] - 8) / 100, layout[13], 3);
            repaintNeeded = true;
            break;
         case 30:
            paintCheatMenu(g);
            repaintNeeded = true;
            break;
         default:
            break;
         }
      }

      if(repaintNeeded) {
      }

      return true;
   }

   /**
    * Falls back to 12 before the font exists.
    */
   public int getLineHeight() {
      int height = 12;
      if(GameCanvas.font != null) {
         height = GameCanvas.font.getLineHeight();
      }

      return height;
   }

   /**
    * Handles soft-key commands for each screen. Labels are compared with == to entries of the
    * strings table, so a match needs the same String object, not just equal text. Consumed
    * commands are cleared.
    */
   public boolean checkPendingCommand() {
      int handled = 0;
      if(!super.checkPendingCommand()) {
         switch(GameCanvas.screen) {
         case 0:
            handled = 1;
            break;
         case 1:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[29]) {
               GameCanvas.setScreen(2);
            }

            handled = 1;
            break;
         case 2:
            handled = 1;
            break;
         case 4:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(4);
            }

            handled = 1;
            break;
         case 5:
         case 27:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(1);
            }

            handled = 1;
            break;
         case 6:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(12);
            }

            handled = 1;
            break;
         case 7:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(11);
            }

            handled = 1;
            break;
         case 9:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[30]) {
               GameCanvas.setScreen(15);
            }

            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[98]) {
               GameCanvas.setScreen(12);
            }

            handled = 1;
            break;
         case 11:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(2);
            }

            handled = 1;
            break;
         case 12:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[35]) {
               sceneFlags &= ~0x300L;
               screenFlags |= 5;
               GameCanvas.goBack();
            }

            handled = 1;
            break;
         case 13:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(9);
            }

            handled = 1;
            break;
         case 14:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[8]) {
               returnToTank();
            }

            handled = 1;
            break;
         case 15:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(8);
            }

            handled = 1;
            break;
         case 16:
         case 18:
         case 19:
         case 23:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[8]) {
               returnToTank();
            }

            handled = 1;
            break;
         case 17:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(5);
            }

            handled = 1;
            break;
         case 20:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[8]) {
               handleHeaterScreen();
            }

            handled = 1;
            break;
         case 21:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(3);
            }

            handled = 1;
            break;
         case 28:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[28]) {
               runMenuAction(10);
            }

            handled = 1;
            break;
         case 31:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[8]) {
               GameCanvas.goBack();
            }

            handled = 1;
            break;
         case 32:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[28]) {
               GameCanvas.setScreen(33);
            }

            handled = 1;
            break;
         case 33:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[28]) {
               GameCanvas.setScreen(34);
            }

            handled = 1;
            break;
         case 35:
         case 36:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[27]) {
               runMenuAction(13);
            }

            handled = 1;
            break;
         case 50:
            if(GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[97]) {
               runMenuAction(50);
            }

            handled = 1;
            break;
         default:
            break;
         }

         // On menu screens the back label starts a back transition.
         if(isMenuScreen() && GameCanvas.pendingCommand.getLabel() == GameCanvas.strings[8]) {
            showDialog(2, -1);
            handled = 1;
         }

         if(handled != 0) {
            GameCanvas.pendingCommand = null;
            GameCanvas.pendingDisplay = null;
         }
      }

      return true;
   }

   /**
    * Sends every screen except 12 to screen 12 and turns music off.
    */
   public void onFrame() {
      if(GameCanvas.screen == 12) {
         return;
      }

      musicWanted = 0;
      musicTrack = -1;
      GameCanvas.setScreen(12);
   }

   public boolean isMenuScreen() {
      switch(GameCanvas.screen) {
      case 5:
      case 6:
      case 7:
      case 13:
      case 15:
      case 17:
      case 21:
      case 25:
      case 26:
      case 27:
         return true;
      default:
         return false;
      }
   }

   /**
    * Menu choices are ignored until the opening transition finishes and menuActive is set.
    */
   public void runMenuAction(int menu) {
      if(!menuActive) {
         return;
      }

      switch(menu) {
      case 1:
         handleOptionsMenu();
         break;
      case 2:
         handlePauseMenu();
         break;
      case 3:
         handleSimonMenu();
         break;
      case 4:
         handleMainMenu();
         break;
      case 5:
         handleFoodMenu();
         break;
      case 8:
         handleTankMenu();
         break;
      case 9:
         handleCareMenu();
         break;
      case 10:
         handleHintScreen();
         break;
      case 11:
         handleHelpMenu();
         break;
      case 13:
         handleConfirmMenu();
         break;
      case 50:
         handleLanguageMenu();
         break;
      default:
         break;
      }
   }

   /**
    * With one language the language row is missing, so indices above 2 shift up by one: selection
    * 3 becomes 4.
    */
   public void handleOptionsMenu() {
      int selection = GameCanvas.menuSelection;
      if(GameCanvas.langCount == 1) {
         selection += selection > 2 ? 1 : 0;
      }

      switch(selection) {
      case 0:
         saveData[0] = saveData[0] == 1 ? (byte)0 : (byte)1;
         saveOnly();
         break;
      case 1:
         saveData[2] = saveData[2] == 1 ? (byte)0 : (byte)1;
         saveOnly();
         if(saveData[2] == 1) {
            musicWanted = 1;
            break;
         }

         musicWanted = 0;
         break;
      case 2:
         confirmKind = 0;
         // Confirms a reset. The confirm screen is 35 from the title options and 36 from in-game
         // options.
         showDialog(34, GameCanvas.screen == 5 ? 35 : 36);
         break;
      case 3:
         // Steps to the next language, reloads the text and stores the choice.
         if(++GameCanvas.langIndex >= GameCanvas.langCount) {
            GameCanvas.langIndex = 0;
         }

         loadText(GameCanvas.langIndex);
         saveValue(GameCanvas.langIndex);
         setMenuLabels(GameCanvas.strings[titleTextId], " ");
         break;
      case 4:
         showDialog(34, -1);
         saveToRecord();
         break;
      default:
         break;
      }
   }

   public void handleLanguageMenu() {
      GameCanvas.langIndex = GameCanvas.menuSelection;
      loadText(GameCanvas.langIndex);
      saveValue(GameCanvas.langIndex);
      GameCanvas.setScreen(4);
   }

   public void handlePauseMenu() {
      switch(GameCanvas.menuSelection) {
      case 0:
         showDialog(2, -1);
         break;
      case 1:
         if(miniGame != 0) {
            endMiniGame();
         }

         showDialog(2, 8);
         break;
      default:
         break;
      }
   }

   /**
    * The menu has two items: selection 0 maps to 1 (hint, then Simon) and selection 1 maps to 3
    * (back).
    */
   public void handleSimonMenu() {
      int selection = GameCanvas.menuSelection;
      int adjusted = selection + (selection < 0 ? 0 : 1);
      switch(adjusted + (adjusted < 2 ? 0 : 1)) {
      case 1:
         hintTextId = 95;
         showDialog(2, 23);
         break;
      case 3:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   /**
    * Items above 1 shift by one: 2 is help, 3 and 4 are info pages 69 and 70, and 5 is the exit
    * confirm. Starting play resets the clock timers so no tick is owed, and picks hint 55..60 at
    * random.
    */
   public void handleMainMenu() {
      infoFlags = 0;
      int selection = GameCanvas.menuSelection;
      switch(selection + (selection < 2 ? 0 : 1)) {
      case 0:
         lastTickTime = GameCanvas.currentTime;
         eventTime = GameCanvas.currentTime;
         hintTextId = 55 + (random.nextInt() & 0xff) % 6;
         returnScreen = 8;
         showDialog(34, 37);
         break;
      case 1:
         showDialog(34, 5);
         break;
      case 3:
         showDialog(34, 7);
         break;
      case 4:
         menuTitleId = 21;
         infoTextId = 69;
         showDialog(34, 31);
         break;
      case 5:
         menuTitleId = 22;
         infoTextId = 70;
         showDialog(34, 31);
         break;
      case 6:
         confirmKind = 1;
         showDialog(34, 35);
         break;
      default:
         break;
      }
   }

   /**
    * Items 0..2 choose the food type and open feeding behind hint 62.
    */
   public void handleFoodMenu() {
      switch(GameCanvas.menuSelection) {
      case 0:
      case 1:
      case 2:
         hintTextId = 62;
         foodType = GameCanvas.menuSelection;
         showDialog(2, 18);
         break;
      case 3:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   /**
    * Six items map to cases 0, 1, 2, 5, 6 and 7. For example selection 4 becomes 5 and then 6,
    * which starts the fish change back to screen 3.
    */
   public void handleTankMenu() {
      int selection = GameCanvas.menuSelection;
      int adjusted = selection + (selection < 3 ? 0 : 1);
      switch(adjusted + (adjusted < 4 ? 0 : 1)) {
      case 0:
         showDialog(2, 13);
         break;
      case 1:
         showDialog(2, 21);
         break;
      case 2:
         showDialog(2, 14);
         break;
      case 5:
         showDialog(2, 27);
         break;
      case 6:
         fishKind = 0;
         returnScreen = 3;
         showDialog(2, 37);
         break;
      case 7:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   /**
    * Items open feeding, heater, cleaning and tapping, each with its hint except feeding.
    */
   public void handleCareMenu() {
      switch(GameCanvas.menuSelection) {
      case 0:
         showDialog(2, 17);
         break;
      case 1:
         hintTextId = 64;
         showDialog(2, 20);
         break;
      case 2:
         hintTextId = 63;
         showDialog(2, 19);
         break;
      case 3:
         hintTextId = 61;
         showDialog(2, 16);
         break;
      case 4:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   public void handleHintScreen() {
      showDialog(64, 29);
   }

   /**
    * Six items map to cases 0, 1, 2, 4, 6 and 7. Pages 1 and 6 also load the image groups their
    * pictures need.
    */
   public void handleHelpMenu() {
      infoFlags = 0;
      int selection = GameCanvas.menuSelection;
      int adjusted = selection + (selection < 3 ? 0 : 1);
      switch(adjusted + (adjusted < 5 ? 0 : 1)) {
      case 0:
         menuTitleId = 14;
         infoTextId = 66;
         showDialog(2, 31);
         break;
      case 1:
         infoFlags = 73;
         menuTitleId = 15;
         infoTextId = 67;
         showDialog(2, 31);
         break;
      case 2:
         menuTitleId = 16;
         infoTextId = 92;
         showDialog(2, 31);
         break;
      case 4:
         menuTitleId = 18;
         infoTextId = 95;
         showDialog(2, 31);
         break;
      case 6:
         infoFlags = 8201;
         menuTitleId = 20;
         infoTextId = 68;
         showDialog(2, 31);
         break;
      case 7:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   public void handleHeaterScreen() {
      showDialog(512, 8);
   }

   /**
    * Choice 0 either resets the save, keeping the options and stopping the clock first, or exits
    * the game, depending on confirmKind.
    */
   public void handleConfirmMenu() {
      switch(GameCanvas.menuSelection) {
      case 0:
         if(confirmKind == 0) {
            sceneFlags &= ~0x100000L;
            resetSave(false);
            loadSaveData();
            saveOnly();
            returnScreen = GameCanvas.screen == 35 ? 3 : 8;
            showDialog(2, 37);
            break;
         }

         showDialog(2, 10);
         break;
      case 1:
         showDialog(2, -1);
         break;
      default:
         break;
      }
   }

   /**
    * Ends any mini-game, lets the fish wander again, opens the tank and saves.
    */
   public static void returnToTank() {
      endMiniGame();
      fish.setAutonomous(true);
      GameCanvas.setScreen(8);
      saveOnly();
   }

   /**
    * Sets the inline icon size for an icon tag, plus 2 pixels of padding on each axis.
    */
   public void onTag(int icon) {
      iconHeight = 0;
      iconWidth = 0;
      switch(icon) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         iconWidth = 9;
         iconHeight = 9;
         break;
      case 7:
      case 8:
         iconWidth = 21;
         iconHeight = 21;
         break;
      case 9:
      case 10:
      case 11:
         iconWidth = 15;
         iconHeight = 15;
         break;
      case 12:
      case 13:
         iconWidth = 9;
         iconHeight = 9;
         break;
      case 14:
      case 15:
      case 16:
         iconWidth = 7;
         iconHeight = 21;
         break;
      default:
         break;
      }

      iconWidth += 2;
      iconHeight += 2;
   }

   /**
    * Icons 0..6 and 12..16 come from the aquarium sheet, and 7..11 from the info sheet. Icons
    * 14..16 draw frame 28 and then a second frame over it.
    */
   public void drawOverlay(Graphics g, int icon, int x, int y) {
      int frame = -1;
      int overlay = -1;
      switch(icon) {
      case 0:
         frame = 0;
         break;
      case 1:
         frame = 1;
         break;
      case 2:
         frame = 2;
         break;
      case 3:
         frame = 3;
         break;
      case 4:
         frame = 4;
         break;
      case 5:
         frame = 5;
         break;
      case 6:
         frame = 6;
         break;
      case 7:
         frame = 1;
         break;
      case 8:
         frame = 0;
         break;
      case 9:
         frame = 2;
         break;
      case 10:
         frame = 3;
         break;
      case 11:
         frame = 4;
         break;
      case 12:
         frame = 25;
         break;
      case 13:
         frame = 26;
         break;
      case 14:
         frame = 28;
         overlay = 29;
         break;
      case 15:
         frame = 28;
         overlay = 31;
         break;
      case 16:
         frame = 28;
         overlay = 33;
         break;
      default:
         break;
      }

      switch(icon) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
         drawFrame(g, images[9], aquariumFrames, frame, x, y, 20);
         if(overlay != -1) {
            drawFrame(g, images[9], aquariumFrames, overlay, x, y, 20);
         }
         break;
      default:
         drawFrame(g, images[14], infoFrames, frame, x, y, 20);
         break;
      }
   }

   /**
    * Scales design coordinates from a 180-unit grid to the view: on a 120-pixel-wide view, x 90
    * becomes 60.
    */
   public void setLayout(int slot, int x1, int y1, int x2, int y2) {
      layout[4 * slot + 0] = x1 * GameCanvas.viewWidth / 180;
      layout[4 * slot + 1] = y1 * GameCanvas.viewHeight / 180;
      layout[4 * slot + 2] = x2 * GameCanvas.viewWidth / 180;
      layout[4 * slot + 3] = y2 * GameCanvas.viewHeight / 180;
   }

   /**
    * Valid steps are 0..36. Nine table entries per quadrant are mirrored around 50, and the 0..100
    * result is scaled so 50 maps to the centre: a component of 100 with radiusX 20 lands at
    * centerX + 20.
    */
   public static void computeCurvePoint(int centerX, int centerY, int radiusX, int radiusY, int step) {
      if(step >= 0 && step < 9) {
         curveX = curveTable[step] >> 16 & 0xffff;
         curveY = curveTable[step] & 0xffff;
      } else if(step >= 9 && step < 18) {
         curveX = 100 - (curveTable[18 - step] >> 16 & 0xffff);
         curveY = curveTable[18 - step] & 0xffff;
      } else if(step >= 18 && step < 27) {
         curveX = 100 - (curveTable[step - 18] >> 16 & 0xffff);
         curveY = 100 - (curveTable[step - 18] & 0xffff);
      } else {
         curveX = curveTable[36 - step] >> 16 & 0xffff;
         curveY = 100 - (curveTable[36 - step] & 0xffff);
      }

      curveX = centerX + (curveX - 50) * radiusX / 50;
      curveY = centerY + (curveY - 50) * radiusY / 50;
   }

   /**
    * Key 2048 leaves. The action key applies the chosen entry and leaves. Left and right move
    * through entries 0..11, wrapping at both ends.
    */
   public void updateCheatMenu() {
      if(GameCanvas.isKeyPressed(2048)) {
         GameCanvas.goBack();
      }

      if(GameCanvas.isKeyPressed(keyCodes[17])) {
         switch(cheatIndex) {
         case 0:
            chestState = 0;
            saveOnly();
            break;
         case 1:
            chestState = 2;
            saveOnly();
            break;
         case 2:
            happiness = Math.min(happiness + 10, 100);
            break;
         case 3:
            happiness = Math.max(0, happiness - 10);
            break;
         case 4:
            fullness = Math.min(fullness + 10, 100);
            break;
         case 5:
            fullness = Math.max(0, fullness - 10);
            break;
         case 6:
            previousEscape = escapeProgress;
            escapeProgress = Math.min(escapeProgress + 10, 100);
            break;
         case 7:
            previousEscape = escapeProgress;
            escapeProgress = Math.max(0, escapeProgress - 10);
            break;
         case 8:
            slime = Math.min(slime + 10, 100);
            saveOnly();
            break;
         case 9:
            slime = Math.max(0, slime - 10);
            saveOnly();
            break;
         case 10:
            tickInterval = 0;
            tickStep = 5;
            minute = 0;
            break;
         case 11:
            tickInterval = 1000;
            tickStep = 1;
            minute = 0;
            break;
         default:
            break;
         }

         GameCanvas.goBack();
      }

      if(GameCanvas.isKeyPressed(keyCodes[9])) {
         cheatIndex--;
         if(cheatIndex < 0) {
            cheatIndex = 11;
         }
      }

      if(GameCanvas.isKeyPressed(keyCodes[10])) {
         cheatIndex++;
         if(cheatIndex >= 12) {
            cheatIndex = 0;
         }
      }
   }

   public void paintCheatMenu(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
      g.setColor(16777215);
      g.drawString("CHEAT", GameCanvas.viewWidth >> 1, 0, 17);
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append("<");
      switch(cheatIndex) {
      case 0:
         GameCanvas.textBuffer.append("TR CH LOCK");
         break;
      case 1:
         GameCanvas.textBuffer.append("TR CH OPEN");
         break;
      case 2:
         GameCanvas.textBuffer.append("HAPP + 10");
         break;
      case 3:
         GameCanvas.textBuffer.append("HAPP - 10");
         break;
      case 4:
         GameCanvas.textBuffer.append("TUMM + 10");
         break;
      case 5:
         GameCanvas.textBuffer.append("TUMM - 10");
         break;
      case 6:
         GameCanvas.textBuffer.append("ESC + 10");
         break;
      case 7:
         GameCanvas.textBuffer.append("ESC - 10");
         break;
      case 8:
         GameCanvas.textBuffer.append("SLIME + 10");
         break;
      case 9:
         GameCanvas.textBuffer.append("SLIME - 10");
         break;
      case 10:
         GameCanvas.textBuffer.append("TIME: FAST");
         break;
      case 11:
         GameCanvas.textBuffer.append("TIME: NORMAL");
         break;
      default:
         break;
      }

      GameCanvas.textBuffer.append(">");
      g.drawString(GameCanvas.textBuffer.toString(), GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, 17);
   }

   /**
    * Starts a menu transition unless one is running. It builds any pending info or hint text, sets
    * the elements' start positions, and records the menu selection for the screen. A hint (with
    * hints on) goes to screen 28 first; the hint screen then passes 29, which resolves to the
    * stored target.
    */
   public void showDialog(int transition, int next) {
      if(menuTransition != 0) {
         return;
      }

      menuActive = false;
      menuTransition = transition;
      if(infoTextId != 0) {
         GameCanvas.textBuffer.setLength(0);
         // The angle-bracket tags in the text are markup that showText reads, and the info page
         // starts with its title.
         GameCanvas.textBuffer.append("<c000000><ac>").append(GameCanvas.strings[menuTitleId]).append("\n\n<al>");
         if(infoTextId == 70) {
            NemoMidlet.instance();
            String nameKey = "MIDlet-Name";
            String name = WrapperMIDlet.getInstance().handleGetAppProperty(nameKey);
            if(name.equals("Nemos Aquarium")) {
               name = "Nemo's Aquarium";
            }

            GameCanvas.textBuffer.append(name);
            GameCanvas.textBuffer.append("\n");
            GameCanvas.textBuffer.append(GameCanvas.strings[71]);
            GameCanvas.textBuffer.append(" ");
            NemoMidlet.instance();
            String versionKey = "MIDlet-Version";
            String version = WrapperMIDlet.getInstance().handleGetAppProperty(versionKey);
            if(version != null) {
               GameCanvas.textBuffer.append(version);
            }

            GameCanvas.textBuffer.append("\n\n");
         }

         GameCanvas.textBuffer.append(GameCanvas.strings[infoTextId]);
         showText(GameCanvas.textBuffer.toString(), textBlocks[0], GameCanvas.viewWidth - 4, GameCanvas.viewHeight - 4);
         infoTextId = 0;
      }

      if(hintTextId != 0 && saveData[0] == 1) {
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append("<c000000>").append(GameCanvas.strings[hintTextId]);
         setLayout(0, 10, 10, 160, 160);
         showText(GameCanvas.textBuffer.toString(), textBlocks[0], layout[2] - 4, layout[3] - 4);
         hintNextScreen = next;
         nextScreen = 28;
         shownHintId = hintTextId;
      } else {
         // Screen 29 stands for the target saved when the hint was shown.
         nextScreen = next == 29 ? hintNextScreen : next;
      }

      hintTextId = 0;
      if((menuTransition & 1) == 1) {
         shownItem = GameCanvas.menuSelection;
         menuX[0] = GameCanvas.viewWidth >> 1;
         menuY[0] = GameCanvas.viewHeight - 14;
         menuX[1] = menuX[0];
         menuY[1] = menuY[0];
         menuBaseY = menuY[0];
      }

      if((menuTransition & 2) == 2) {
         menuX[0] = GameCanvas.viewWidth >> 1;
         menuY[0] = GameCanvas.viewHeight;
         menuX[1] = menuX[0];
         menuY[1] = menuY[0];
         menuBaseY = menuY[0];
      }

      if((menuTransition & 4) == 4) {
         menuX[1] = GameCanvas.viewWidth >> 1;
         menuY[1] = GameCanvas.viewHeight - 14;
         menuX[2] = GameCanvas.viewWidth >> 1;
         menuY[2] = GameCanvas.viewHeight - 14;
      }

      if((menuTransition & 8) == 8) {
         menuX[1] = GameCanvas.viewWidth >> 1;
         menuY[1] = GameCanvas.viewHeight - 14;
         menuX[2] = GameCanvas.viewWidth >> 1;
         menuY[2] = GameCanvas.viewHeight - 14;
      }

      if((menuTransition & 0x10) == 16) {
         menuX[3] = 0;
         menuY[3] = 0;
      }

      if((menuTransition & 0x20) == 32) {
         menuX[3] = 0;
         menuY[3] = -40;
      }

      if((menuTransition & 0x40) == 64) {
         menuX[3] = GameCanvas.viewWidth;
         menuY[3] = GameCanvas.viewHeight - 40;
      }

      if((menuTransition & 0x80) == 128) {
         menuX[3] = GameCanvas.viewWidth - 40;
         menuY[3] = GameCanvas.viewHeight - 40;
      }

      if((menuTransition & 0x100) == 256) {
         menuX[0] = 0;
         menuY[0] = GameCanvas.viewHeight >> 1;
      }

      if((menuTransition & 0x200) == 512) {
         menuX[0] = 0;
         menuY[0] = GameCanvas.viewHeight + 14;
      }

      // The screen's nibble is cleared on every transition, and it is refilled with the current
      // selection only when moving to another screen.
      switch(GameCanvas.screen) {
      case 4:
         menuSelections &= ~0xf;
         break;
      case 5:
      case 27:
         menuSelections &= ~0xf0;
         break;
      case 6:
         menuSelections &= ~0xf000;
         break;
      case 7:
         menuSelections &= ~0xf00;
         break;
      case 13:
         menuSelections &= ~0xf00000;
         break;
      case 15:
         menuSelections &= ~0xf0000;
         break;
      default:
         break;
      }

      if(next != -1) {
         switch(GameCanvas.screen) {
         case 4:
            menuSelections |= GameCanvas.menuSelection << 0;
            break;
         case 5:
         case 27:
            menuSelections |= GameCanvas.menuSelection << 4;
            break;
         case 6:
            menuSelections |= GameCanvas.menuSelection << 12;
            break;
         case 7:
            menuSelections |= GameCanvas.menuSelection << 8;
            break;
         case 13:
            menuSelections |= GameCanvas.menuSelection << 20;
            break;
         case 15:
            menuSelections |= GameCanvas.menuSelection << 16;
            break;
         default:
            break;
         }
      }

      menuReady = false;
   }

   /**
    * Builds "N. label" for the item. Language items are stored as negative values. On the options
    * screen, on/off states and the current language name are appended after a colon.
    */
   private static void buildMenuItemText(int item) {
      GameCanvas.textBuffer.setLength(0);
      GameCanvas.textBuffer.append(1 + item);
      GameCanvas.textBuffer.append(". ");
      String label;
      if(GameCanvas.stateArray[item] < 0) {
         label = GameCanvas.langNames[GameCanvas.stateArray[item] + 100];
      } else {
         label = GameCanvas.strings[GameCanvas.stateArray[item]];
      }

      switch(GameCanvas.screen) {
      case 5:
      case 27: {
         GameCanvas.textBuffer.append(label);
         // The same one-language shift as handleOptionsMenu, so item 3 always means the language
         // row.
         if(GameCanvas.langCount == 1) {
            item += item > 2 ? 1 : 0;
         }

         if(item == 0) {
            GameCanvas.textBuffer.append(": ");
            GameCanvas.textBuffer.append(saveData[0] == 1 ? GameCanvas.strings[39] : GameCanvas.strings[40]);
            break;
         }

         if(item == 1) {
            GameCanvas.textBuffer.append(": ");
            GameCanvas.textBuffer.append(saveData[2] == 1 ? GameCanvas.strings[39] : GameCanvas.strings[40]);
            break;
         }

         if(item == 2 || item != 3) {
            break;
         }

         GameCanvas.textBuffer.append(": ");
         GameCanvas.textBuffer.append(GameCanvas.langNames[GameCanvas.langIndex]);
         break;
      }
      default:
         GameCanvas.textBuffer.append(label);
         break;
      }
   }

   public static void fillBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(12443639);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawRect(x, y, width, height);
   }

   /**
    * Paints the title bar, the current item with < and > arrows, and then the logo, text box,
    * heater gauge and full-screen boxes selected by sceneFlags.
    */
   public void paintMenu(Graphics g) {
      if((sceneFlags & 0x40000000L) == 1073741824L) {
         return;
      }

      if((sceneFlags & 0x80000000L) == 2147483648L) {
         if(menuTitleId != -1) {
            g.setColor(2506059);
            int barX = 0;
            int barWidth = GameCanvas.viewWidth;
            int barHeight = getLineHeight() + 3;
            int barY = GameCanvas.viewHeight - (menuLines * 14 + barHeight);
            int textY = barY + 1;
            int sliding = (menuTransition & 0xc) != 0 ? 1 : 0;
            // Transition 1 grows the bar from the left as menuY[0] moves up from menuBaseY, and
            // transition 2 shrinks it from the left.
            if((menuTransition & 1) == 1) {
               barX = 0;
               barWidth = (menuBaseY - menuY[0]) * GameCanvas.viewWidth / menuBaseY;
               sliding = 1;
            }

            if((menuTransition & 2) == 2) {
               barX = (menuY[0] - menuBaseY) * GameCanvas.viewWidth / -menuBaseY;
               barWidth = GameCanvas.viewWidth - barX;
               sliding = 1;
            }

            if((menuActive || sliding != 0) && GameCanvas.screen != 4) {
               g.fillRect(barX, barY, barWidth, barHeight);
            }

            if((menuTransition & 3) == 0) {
               GameCanvas.textBuffer.setLength(0);
               GameCanvas.textBuffer.append(GameCanvas.strings[menuTitleId]);
               GameCanvas.font.setPage(1);
               GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), GameCanvas.viewWidth >> 1, textY, 17);
               if(GameCanvas.screen == 17 && GameCanvas.menuSelection < 3) {
                  g.setColor(2506059);
                  g.fillRect(GameCanvas.viewWidth - 13 - 2 >> 1, barY - 16, 15, 16);
                  drawFrame(g, images[11], commonFrames, 0 + GameCanvas.menuSelection, GameCanvas.viewWidth >> 1, barY - 15, 17);
               }
            }
         }

         // Centres the font vertically in a 14-pixel row.
         int textOffset = 14 - getLineHeight() >> 1;
         g.setColor(12443639);
         g.fillRect(0, menuY[0] - (menuLines - 1) * 14, GameCanvas.viewWidth, menuLines * 14);
         buildMenuItemText(shownItem);
         GameCanvas.font.setPage(0);
         if(menuLines == 1) {
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), menuX[1], menuY[1] + textOffset, 17);
         } else {
            // Splits a wide label at the first space after its "N. " prefix, or at index 3 if
            // there is none. The appended space keeps the second substring's end index, length -
            // 1, from cutting the last letter.
            int split = 3;
            if(GameCanvas.font.stringWidth(GameCanvas.textBuffer.toString()) >= tankWidth) {
               split = GameCanvas.textBuffer.toString().indexOf(32, 3);
               if(split == -1) {
                  split = 3;
               }
            }

            GameCanvas.textBuffer.append(" ");
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString().substring(0, split), menuX[1], menuY[1] + textOffset - (menuLines - 1) * 14, 17);
            GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString().substring(split, GameCanvas.textBuffer.toString().length() - 1), menuX[1], menuY[1] + textOffset, 17);
         }

         int leftX = 1;
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append("<");
         GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), leftX, menuY[0] + textOffset - (menuLines - 1) * 7, 20);
         int rightX = GameCanvas.viewWidth;
         GameCanvas.textBuffer.setLength(0);
         GameCanvas.textBuffer.append(">");
         GameCanvas.font.drawString(g, GameCanvas.textBuffer.toString(), rightX, menuY[0] + textOffset - (menuLines - 1) * 7, 24);
      }

      if((sceneFlags & 0x100000000L) == 4294967296L) {
         g.drawImage(images[17], GameCanvas.viewWidth >> 1, menuY[3], 17);
      }

      if((sceneFlags & 0x800000000L) == 34359738368L && menuActive) {
         fillBox(g, layout[0], layout[1], layout[2], layout[3]);
         drawText(g, layout[0] + 2, layout[1] + 2);
      }

      if((sceneFlags & 0x1000000000L) == 68719476736L) {
         drawFrame(g, images[14], infoFrames, 0, GameCanvas.viewWidth >> 1, menuY[0], 3);
         drawFrame(g, images[14], infoFrames, 1 + heaterLevel, GameCanvas.viewWidth >> 1, menuY[0], 3);
      }

      if((sceneFlags & 0x200000000L) == 8589934592L && repaintPending) {
         fillBox(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
         drawText(g, 2, 2);
      }

      if((sceneFlags & 0x400000000L) == 17179869184L) {
         fillBox(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
      }

      repaintNeeded = true;
   }

   /**
    * While ready it reads menu keys and starts sliding transitions. Otherwise it completes the
    * pending transition on this call and moves to nextScreen.
    */
   public void updateMenu() {
      if(menuReady) {
         if((sceneFlags & 0x80000000L) == 2147483648L) {
            int direction = 0;
            // Previous and next wrap around, so moving up from item 0 selects the last item.
            if(GameCanvas.isKeyPressed(keyCodes[0])) {
               shownItem = GameCanvas.menuSelection;
               if(GameCanvas.menuSelection > 0) {
                  GameCanvas.menuSelection--;
               } else {
                  GameCanvas.menuSelection = GameCanvas.menuItemCount - 1;
               }

               selectedItem = GameCanvas.menuSelection;
               GameCanvas.fullRepaint = true;
               direction = 1;
               showDialog(4, 0);
            } else if(GameCanvas.isKeyPressed(keyCodes[1])) {
               shownItem = GameCanvas.menuSelection;
               if(GameCanvas.menuSelection < GameCanvas.menuItemCount - 1) {
                  GameCanvas.menuSelection++;
               } else {
                  GameCanvas.menuSelection = 0;
               }

               selectedItem = GameCanvas.menuSelection;
               GameCanvas.fullRepaint = true;
               direction = 2;
               showDialog(8, 0);
            } else {
               int item = -1;
               // Number keys choose items 0..8, clamped to the last item: with 5 items, the key
               // for item 8 selects 4.
               if(GameCanvas.isKeyPressed(2)) {
                  item = 0;
               } else if(GameCanvas.isKeyPressed(4)) {
                  item = 1;
               } else if(GameCanvas.isKeyPressed(8)) {
                  item = 2;
               } else if(GameCanvas.isKeyPressed(16)) {
                  item = 3;
               } else if(GameCanvas.isKeyPressed(32)) {
                  item = 4;
               } else if(GameCanvas.isKeyPressed(64)) {
                  item = 5;
               } else if(GameCanvas.isKeyPressed(128)) {
                  item = 6;
               } else if(GameCanvas.isKeyPressed(256)) {
                  item = 7;
               } else if(GameCanvas.isKeyPressed(512)) {
                  item = 8;
               } else if(GameCanvas.isKeyReleased(keyCodes[2]) && (sceneFlags & 0x20000L) == 131072L) {
                  int flags = 0;
                  if((sceneFlags & 0x80000000L) == 2147483648L) {
                     flags |= 2;
                  }

                  if((sceneFlags & 0x100000000L) == 4294967296L) {
                     flags |= 0x20;
                  }

                  showDialog(flags, -1);
                  return;
               }

               int clamped = Math.min(item, GameCanvas.menuItemCount - 1);
               if(clamped != -1) {
                  GameCanvas.menuSelection = clamped;
                  selectedItem = clamped;
                  GameCanvas.fullRepaint = true;
                  if(clamped < shownItem) {
                     direction = 2;
                     showDialog(4, 0);
                  } else if(clamped > shownItem) {
                     direction = 1;
                     showDialog(8, 0);
                  }
               }
            }

            // On screens with bit 0x8000, the fish swims out to the side in the direction of the
            // change and back to the centre.
            if((sceneFlags & 0x8000L) == 32768L) {
               switch(direction) {
               case 1:
                  fish.clearCommands();
                  fish.enqueue(4, 0, GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                  fish.enqueue(4, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                  break;
               case 2:
                  fish.clearCommands();
                  fish.enqueue(4, GameCanvas.viewWidth, GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                  fish.enqueue(4, GameCanvas.viewWidth >> 1, GameCanvas.viewHeight - (2 + menuLines - 1) * 14, 5);
                  break;
               default:
                  break;
               }
            }
         }

         return;
      }

      menuReady = true;
      if(menuReady) {
         if((menuTransition & 0xc) != 0) {
            shownItem = selectedItem;
         }

         // Only transitions 1, 4, 8 and 0x80 leave the menu usable. Target -1 goes back, 0 stays,
         // and any other screen number is opened, hiding the menu bar bits first.
         menuActive = (menuTransition & 1) == 1 || (menuTransition & 4) == 4 || (menuTransition & 8) == 8 || (menuTransition & 0x80) == 128;
         menuTransition = 0;
         switch(nextScreen) {
         case -1:
            shownItem = 0;
            selectedItem = 0;
            sceneFlags &= ~0xf80000000L;
            sceneFlags |= 0x40000000L;
            GameCanvas.goBack();
            break;
         case 0:
            break;
         default:
            shownItem = 0;
            selectedItem = 0;
            sceneFlags &= ~0xf80000000L;
            sceneFlags |= 0x40000000L;
            GameCanvas.setScreen(nextScreen);
            break;
         }
      }
   }
}
