/*
 * Plays MIDI sounds by index through a single MMAPI player, with play state kept in the static
 * states array. setSources must run first, since it creates states and stores the names that
 * openResource turns into paths. play plays once, and playLoop repeats without end. A new request
 * for another sound closes the old player and creates a new one, while the listener marks a
 * one-shot sound as stopped when its media ends.
 */
package game;

import javax.microedition.media.Player;

import wrapper.WrapperMIDlet;

public class SoundPlayer implements javax.microedition.media.PlayerListener{

    public static String logTag = "";
    private static SoundPlayer instance = null;
    /**
     * Static, so all instances share one once-or-loop flag that the end-of-media handler reads.
     */
    private static boolean playingOnce = true;
    public static int stateNone = 0;
    /**
     * Slot 1 of states holds the load marker and slot 2 holds the play state: 0 for none, 300 for
     * stopped, 400 for playing.
     */
    public static int indexLoaded = 1;
    public static int indexState = 2;
    public int currentSource = -1;
    public static int[] states;
    private int loopSound = 0;
    private String[] sources = null;
    private Player player;


    public SoundPlayer() {
    }

    public SoundPlayer(String[] sounds) {
        setSources(sounds);
    }

    /**
     * Rewrites the caller's array in place, so "intro" becomes "/intro"; a null array or entry
     * throws inside the try and returns false. Each call also replaces states with a fresh zeroed
     * array.
     */
    public synchronized boolean setSources(String[] sources) {
        try {
            for (int i = 0; i < sources.length; ++i) {
				if (sources[i].indexOf('/') != 0) // add a leading slash if it's missing
					sources[i] = "/" + sources[i];
                logObject("sound player: " + sources[i]);
            }
            SoundPlayer.states = new int[3];
            this.sources = sources;

            return true;
        }
        catch (Exception e) {
            logObject("Error: SoundPlayer, no sources: " + e);
        }

        return false;
    }

    /**
     * realize, prefetch and listener registration each swallow their own failure, so a player can
     * be kept even when a step failed; only opening or creating the player makes this return
     * false.
     */
    private synchronized boolean createPlayer(int sound) {
        java.io.InputStream stream = null;
        try {
            stream = openResource(sound);
            player = javax.microedition.media.Manager.createPlayer(stream, "audio/midi");

            try {
				player.realize();
	        }
            catch (Exception e) {
            }

            try {
                player.prefetch();
            }
            catch (Exception e) {
            }

            try {
                player.addPlayerListener(this);
            }
            catch (Exception e) {
            }

            states[indexLoaded] = 100;

            try {
                stream.close();
            }
            catch (Exception e) {
            }

            logObject("createPlayer");
            return true;
        }
        catch (Exception e) {
            try {
                stream.close();
            }
            catch (Exception e2) {
            }
            logObject("Error: playerAllocate(" + sound + "), no sources: " + e);
        }

        return false;
    }

    /**
     * The first argument is ignored.
     */
    private boolean playAt(int unusedPlayerNr, int sound, int loop) {
        return startPlayer(sound, loop);
    }

    private synchronized boolean startPlayer(int sound, int loop) {
        logObject("------ sound player: play");
        try {
            // A request made while playing is refused, even for a different sound, until stop
            // runs.
            if (getState() == 400)
                return false;

            // A different sound closes the old player; the same sound in state 300 reuses the
            // existing player without reloading.
            if (currentSource != sound)
                closePlayer();

            // A player is created only when none exists or its state is neither playing nor
            // stopped.
            if ((null == player || (400 != getState() && 300 != getState())) && !createPlayer(sound)) {
                return false;
			}

            // Loop count 1 plays once and -1 repeats until stopped.
            player.setLoopCount(loop);
			player.start(); // play
			states[indexState] = 400; // playing
            currentSource = sound;
            logObject("sound player: played");

            return true;
        }
        catch (Exception e) {
            // Any failure while starting releases the player entirely.
            closePlayer();
            logObject("Error: play(): " + e);
        }

        return false;
    }

    public synchronized void stop() {
        logObject("sound player: stop");

        // Only a playing player is stopped, and it stays allocated in state 300 for reuse by the
        // same sound.
        if (null == player || 400 != getState()) // not playing
            return;

        try {
            try {
                player.stop();
            }
            catch (Exception e) {
            }

            states[indexState] = 300; // stopped
            logObject("sound player: stopped");
        }
        catch (Exception e) {
            logObject("Error: stop(int playerNr): " + e);
        }
    }

    /**
     * Releases in order: stop if playing, remove listener, deallocate, close; each step swallows
     * its own failure so the later ones still run.
     */
    public synchronized void closePlayer() {
        logObject("sound player: close");

        try {
            if (null == player)
                return;

            if (400 == getState()) { // playing
                try {
                    player.stop();
                }
                catch (Exception e) {
                }
            }

            try {
                player.removePlayerListener(this);
            }
            catch (Exception e) {
            }

            try {
                player.deallocate();
            }
            catch (Exception e) {
            }

            try {
                player.close();
            }
            catch (Exception e) {
            }

            player = null;
            states[indexState] = stateNone;
        }
        catch (Exception e) {
            logObject("Error: close(int playerNr): " + e);
        }
    }

    private int currentState(int unusedPlayerNr) {
        return getState();
    }

    /**
     * Without a player this reports stateNone whatever states holds.
     */
    public int getState() {
        if (null == player)
            return stateNone;
        else
            return states[indexState];
    }

    public boolean play(int sound) {
        playingOnce = true;
        return playAt(1, sound, 1);
    }

    public boolean playLoop(int sound) {
        // The sound index is kept in loopSound.
        loopSound = sound;
        playingOnce = false;
        return playAt(0, loopSound, -1);
    }

    public int getStatus() {
        return currentState(0);
    }

    public void playerUpdate(javax.microedition.media.Player p, String event, Object eventData) {
        try {
            // In loop mode end of media leaves the state at playing.
            if (event == javax.microedition.media.PlayerListener.END_OF_MEDIA) {
				if (playingOnce){
					states[indexState] = 300; // stopped
				}
				logObject("sound player: ISSTOPPED");
            }

            if (event == javax.microedition.media.PlayerListener.DEVICE_UNAVAILABLE) {
                try {
					closePlayer();
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
            logObject("Error: playerUpdate()");
        }
    }

    private void logObject(Object debug) {
    }

    private java.io.InputStream openResource(int index) {
		// Since setSources adds a leading slash, "intro" resolves to "/b/intro.mid".
		String resName = this.sources[index] + ".mid";
		if (!resName.startsWith("/")) resName = "/b/" + resName;
		else resName = "/b" + resName;

		return WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), resName);
    }
}
