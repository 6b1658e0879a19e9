/*
 * Connects the MIDlet lifecycle to a GameCanvas, and provides static helpers that read images,
 * sounds and 5-byte sequence records from DataInputStreams, then draw or play them. startApp
 * creates the Display and the canvas on its first call and only resumes the canvas on later calls;
 * pauseApp pauses it. Images, their per-slot flags, the sound table and the single open Player are
 * kept in static fields shared by every helper. initImages must run before the image readers and
 * drawers, and the drawing helpers need the static graphics field to hold a Graphics.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * All state is static, so the one instance stored in midlet is used only as the lifecycle target
 * and as the listener added to each Player.
 */
public final class GMIDlet  implements Wrapped, PlayerListener
{
	public static Graphics graphics;
	private static Display display;
	private static GameCanvas canvas;
	protected static int imageLimit = Integer.MAX_VALUE;
	private static GMIDlet midlet;
	public static boolean soundEnabled = false;
	public static Image[] images;
	/**
	 * For each base slot, the low bits hold the frame count, and 0x80 is set when bit value 4 of
	 * the format byte is on.
	 */
	public static byte[] imageFlags;
	/**
	 * Indexed by volume level minus one, so levels 1..3 map to 33, 66 and 100.
	 */
	private static byte[] volumes = { 33, 66, 100 };
	/**
	 * Bits 0-1 hold the volume level 0..3, where 0 means silent, and bit value 4 enables
	 * vibration; 63 starts at level 3 with vibration on.
	 */
	protected static byte soundFlags = 63;
	private static Object[] sounds;
	/**
	 * Indexed by the last byte of each wave sound's data and prefixed with "audio/".
	 */
	private static final String[] mimeTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
	private static Player player;
	/**
	 * -1 means no sound is open.
	 */
	private static int currentSound = -1;
	static byte[] sequenceData;


	public void startApp()
	{
		midlet = this;
		// display is null only on the first start, so the canvas is created once.
		if (display == null) {


			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new GameCanvas(this);
			// The canvas shows itself in start(). A second setCurrent of the same canvas makes
			// the emulator send hideNotify after showNotify, and the canvas then waits as paused.

			canvas.start();

		}
		else
		{
			// Back from pauseApp: the host sends no showNotify, so the canvas is resumed here.
			canvas.showNotify();
		}
	}

	public void pauseApp()
	{
		if (canvas != null)
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		GameCanvas.screenState = -1;
		stopSound();
	}

	public static void quit()
	{
		GameCanvas.screenState = -1;
		stopSound();
	}

	/**
	 * Reads a short count followed by that many UTF strings; a count of 0 gives an empty array.
	 */
	public static final String[] readStrings(DataInputStream ds)
	{
		try
		{
			String[] temp = new String[ds.readShort()];
			for (int i=0; i < temp.length; i++)
			{
				temp[i] = ds.readUTF();
			}
			return temp;
		}
		catch (Throwable x)
		{
			throw rethrow(x);
		}
	}

	public static final void initImages(int limitImage, int extraImages)
	{
		// For example, initImages(40, 5) gives 45 slots, with the limit set to 40.
		imageLimit = limitImage;
		images = new Image[limitImage + extraImages];
		imageFlags = new byte[images.length];
	}

	public static final int getImageWidth(int i)
	{
		return images[i].getWidth();
	}

	public static final int getImageHeight(int i)
	{
		return images[i].getHeight();
	}

	public static final void readImageSet(DataInputStream ds, int imageIndex, int setIndex, boolean appendable)
	{
		readImageFrames(ds, images, imageFlags, imageIndex, setIndex, appendable);
	}

	// Reads a base image followed by per-frame byte patches; a negative setIndex loads every frame.
	public static final void readImageFrames(DataInputStream ds, Image[] _images, byte[] flags, int imageIndex, int setIndex, boolean appendable)
	{
		try
		{
			short flag = 0;
			Image anImage = null;
			// Format bit value 2 marks a multi-frame set, and bit value 4 sets 0x80 in the slot
			// flags.
			byte formatFlags = ds.readByte();
			short size = ds.readShort();
			boolean unique = ((formatFlags & 2) == 0);
			if (unique)
			{
				setIndex = 0;
			}

			// An empty set reads nothing more and leaves the flags unchanged.
			if (size == 0)
			{
				return;
			}

			byte[] data = new byte[size];
			ds.readFully(data);

			int count = 1;
			if (!unique)
			{
				count = ds.readShort();
			}

			if (setIndex < 0)
			{
				// Each frame starts from a fresh copy of the base data, so patches never
				// accumulate across frames.
				byte[] frame = new byte[data.length];
				int index = imageIndex;
				for (int i=0; i < count; i++)
				{
					flag |= 1 << (i + 8);

					System.arraycopy(data, 0, frame, 0, data.length);

					if (i > 0)
					{
						// A patch count of 0 means the real count follows as a short; each patch
						// is a short offset plus a byte, which is why skipped lists advance 3
						// bytes per patch.
						int replacePack = (ds.readByte() & 0xFF);
						if (replacePack == 0)
						{
							replacePack = ds.readShort();
						}
						for (int j=0; j < replacePack; j++)
						{
							int at = ds.readShort();
							byte b = ds.readByte();

							frame[at] = b;
						}
					}

					anImage = _images[index];
					// Slots that are already filled are kept, but their patches are still read so
					// the stream stays aligned.
					if (anImage == null)
					{
						_images[index] = anImage = Image.createImage(frame, 0, frame.length);
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException ex)
						{
						}
					}
					index++;
				}
			}
			else
			{
				int dataCounter = 0;
				if (setIndex > 0)
				{
					// This skips the patch lists of frames 1..setIndex-1. With setIndex 3, the
					// lists for frames 1 and 2 are skipped and frame 3's list is applied.
					while (++dataCounter < setIndex)
					{
						int skip = (ds.readByte() & 0xFF);
						if (skip == 0)
						{
							skip = ds.readShort();
						}
						ds.skipBytes((skip) * 3);
					}

					int replacePack = (ds.readByte() & 0xFF);
					if (replacePack == 0)
					{
						replacePack = ds.readShort();
					}

					for (int i=0; i < replacePack; i++)
					{
						int at = ds.readShort();
						data[at] = ds.readByte();
					}
				}

				flag = (short)(1 << (setIndex + 8));
				// An appendable set stores frame k at imageIndex+k, while a non-appendable set
				// always uses imageIndex.
				if ((appendable && _images[imageIndex + setIndex] == null) || (!appendable && _images[imageIndex] == null))
				{
					anImage = Image.createImage(data, 0, data.length);
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException ex)
					{
					}
					if (appendable)
					{
						_images[imageIndex + setIndex] = anImage;
					}
					else
					{
						_images[imageIndex] = anImage;
					}
				}

				// Skips the remaining frames' patches so the stream ends after this set; with
				// setIndex 0, frames 1..count-1 are skipped.
				while (++dataCounter < count)
				{
					int skip = (ds.readByte() & 0xFF);
					if (skip == 0)
					{
						skip = ds.readShort();
					}
					ds.skipBytes((skip) * 3);
				}

			}
			flags[imageIndex] = (byte)count;
			flags[imageIndex] |= flag;

			if ((formatFlags & 4) != 0)
			{
				flags[imageIndex] |= 0x80;
			}
		}
		catch (Throwable x)
		{
			throw rethrow(x);
		}
	}

	public static final Image readImage(DataInputStream ds, int flag)
	{
		Image img = null;
		try
		{
			int formatFlags = ds.readByte();

			short size = ds.readShort();
			// Returns null when the size is 0 or negative.
			if (size > 0)
			{
				byte[] temp = new byte[size];
				ds.readFully(temp, 0, temp.length);
				img = Image.createImage(temp, 0, temp.length);
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{
				}
			}
			return img;
		}
		catch (Throwable x)
		{
			throw rethrow(x);
		}
	}

	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static final void drawImageIndex(int index, int x, int y, int anchor)
	{
		graphics.drawImage(images[index], x, y, anchor);
	}

	public static final void drawImageRegion(int index, int x, int y, int colsCount, int rowsCount, int col, int row)
	{
		Image image = images[index];
		// The image is split into a grid. For example, a 120-pixel width with 12 columns gives
		// 10-pixel cells, and col 3 starts at x 30.
		colsCount = image.getWidth() / colsCount;
		rowsCount = image.getHeight() / rowsCount;
		graphics.drawRegion(image, col * colsCount, row * rowsCount, colsCount, rowsCount, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draws a number right-aligned at ix using the 12-glyph digit strip in image 32.
	public static final void drawNumber(int index, int number, int digitsCount, int ix, int iy, int oneOffset, boolean leadingZeros, boolean singleGlyph)
	{
		// The index argument is replaced by the glyph width; a 120-pixel strip gives 10. ix is the
		// right edge, so the first digit is drawn at ix-10.
		index = getImageWidth(32) / 12;
		ix -= index;

		if (singleGlyph)
		{
			drawImageRegion(32, ix, iy, 12 , 1, number, 0);
			return;
		}

		// Digits are drawn from right to left. Glyph 10 means a blank that is not drawn, but the
		// position still moves left. For number 45 with 4 digits and no leading zeros, the result
		// is 5, 4, blank, blank. A negative number draws only blanks.
		for (int i=0; i < digitsCount; i++)
		{
			int s = 10;

			if (number > 0)
			{
				s = number % 10;
			}
			else if (number == 0 && (leadingZeros || i == 0))
			{
				s = 0;
			}

			if (s != 10)
			{
				drawImageRegion(32, ix, iy, 12, 1, s, 0);
			}
			// Digit 1 moves the position by an extra oneOffset pixels.
			ix -= index + (s == 1 ? oneOffset : 0);
			number /= 10;
		}
	}

	public static final void drawFrameRegion(int n, int dstX, int dstY, int anchor, int srcY, int width, int height, int transform)
	{
		// The source always starts at x 0 in image 11 and is drawn anchored top-left.
		graphics.drawRegion(images[11], 0, srcY, width, height, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
	}

	public static final void setSoundFlag(int nmask, int on)
	{
		// Taken before the update, so raising the volume from silent can start sound 0 while no
		// game is running.
		boolean noSounds = (soundFlags & 0x3) == 0;
		if (nmask != 3 && on != 0)
		{
			// For single-bit masks, any nonzero on becomes -1 so that on & nmask sets every bit of
			// the mask; nmask 4 with on 1 sets bit 4.
			on = -1;
		}
		soundFlags = (byte)(soundFlags & ~nmask | on & nmask);
		if (nmask == 3)
		{
			if (on == 0)
			{
				stopSound();
				return;
			}
			VolumeControl vc;
			if (player != null && player.getState() == Player.STARTED
					&& (vc = (VolumeControl)player.getControl("VolumeControl")) != null)
			{
				// Here on is a level from 1 to 3.
				vc.setLevel(GMIDlet.volumes[on - 1]);
			}
			if (GameCanvas.game == null && noSounds)
			{
				playSound(0);
			}
		}
	}

	public static final int getSoundFlag(int nmask)
	{
		if (nmask == 3)
		{
			return (nmask & soundFlags);
		}
		else
		{
			// The volume mask returns the level, and any other mask returns 0 or 1.
			return (nmask & soundFlags) > 0 ? 1 : 0;
		}
	}

	public static final void vibrate(int len)
	{
		if ((soundFlags & 4) != 0)
		{
			display.vibrate(len);
		}
	}
	public static final void stopSound()
	{
		// currentSound is reset even when player is already null, so the state is never left
		// half-cleared.
		if (currentSound < 0 || player == null)
		{
			// currentSound is reset even when player is already null, so the state is never left
			// half-cleared.
			currentSound = -1;
			return;
		}
		// Each release step has its own try, so a failed stop still allows deallocate and close.
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
		}
		try
		{
			player.deallocate();
		}
		catch (Exception e)
		{
		}
		try
		{
			player.close();
		}
		catch (Exception e)
		{
		}
		player = null;
		currentSound = -1;
	}

	// Sounds 0 and 1 loop; a request for a missing sound 1 stops the current one.
	public static final void playSound(int id)
	{
		if ((soundFlags & 0x3) == 0 || !soundEnabled)
		{
			return;
		}
		try
		{
			if (sounds == null || id < 0 || id >= sounds.length || sounds[id] == null)
			{
				if (id == 1 && currentSound >= 0)
				{
					stopSound();
				}
				return;
			}

			// A looping sound that is already playing is not restarted. Any other request stops
			// the current player first, finished or not, so at most one player is open.
			if (currentSound >= 0 && player != null)
			{
				if (currentSound == id && (id == 0 || id == 1) && player.getState() == Player.STARTED)
				{
					return;
				}
				stopSound();
			}

			if (sounds[id] instanceof byte[])
			{
				byte[] data = (byte[])sounds[id];
				// The last byte is the MIME index, so it is excluded from the audio stream.
				InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
				Player pl = null;
				try
				{
					int loop = 1;
					if (id == 1 || id == 0)
					{
						// A loop count of -1 repeats until stopSound is called.
						loop = -1;
					}
					// The created player is stored in player only after start succeeds. If any step
					// fails, this player is closed and player stays as it was.
					pl = Manager.createPlayer(is, "audio/" + mimeTypes[data[data.length - 1]]);

					pl.realize();
					pl.prefetch();
					pl.addPlayerListener(midlet);
					pl.setLoopCount(loop);
					VolumeControl vc;
					if ((vc = (VolumeControl)pl.getControl("VolumeControl")) != null)
					{
						// The level is at least 1 here because of the check at the top of the
						// method.
						vc.setLevel(volumes[(soundFlags & 3) - 1]);
					}

					pl.start();
					currentSound = id;
					player = pl;
				}
				catch (Exception ex)
				{
					try
					{
						if (pl != null)
						{
							pl.close();
						}
					}
					catch (Exception x)
					{
					}
				}
				finally
				{
					try
					{
						is.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
			else
			{
				short[] data = (short[])sounds[id];
				try
				{
					// The three shorts are the note, the duration in milliseconds and the volume,
					// as passed to Manager.playTone.
					Manager.playTone(data[0], data[1], data[2]);
				}
				catch (Exception x)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static final void readSounds(DataInputStream ds)
	{
		try
		{
			// The table has 16 ids. Several ids can point to the same data object.
			sounds = new Object[16];
			Object snd = null;
			int count = ds.readShort();
			while (count-- > 0)
			{
				try
				{
					switch (ds.readByte())
					{
						// Type 4 is a wave: a short size, then size+1 bytes whose last byte is the
						// MIME index.
						case 4:
							short waveSize = ds.readShort();
							byte[] data = new byte[waveSize + 1];
							ds.readFully(data);
							snd = data;
							break;
						// Type 5 is a tone: a byte note, a short duration and a byte volume.
						case 5:
							short[] tone = new short[3];
							tone[0] = ds.readByte();
							tone[1] = ds.readShort();
							tone[2] = ds.readByte();
							snd = tone;
							break;
						default:
							// An unknown type stops parsing, and the remaining records stay
							// unread.
							return;
					}
					int n = ds.readShort();
					while (n-- > 0)
					{
						sounds[ds.readByte()] = snd;
					}
					// A trailing short is read and discarded after each record.
					ds.readShort();
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Throwable x)
		{
			throw rethrow(x);
		}
	}

	/**
	 * Events from the players created in playSound arrive here and are ignored; looping comes from
	 * setLoopCount.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	// Each group gives a record count and a value; every record is 4 bytes read plus that value + 43.
	public static void readFrames(DataInputStream ds)
	{
		try
		{
			// The first short is the total record count, and each record takes 5 bytes.
			sequenceData = new byte[ds.readShort() * 5];
			int pos = 0;
			for (int groups = ds.readShort(); groups > 0; groups--)
			{
				short records = ds.readShort();
				// For example, a stored byte of 7 becomes 50 and is appended to each of the
				// group's 4-byte records.
				byte value = (byte)(ds.readByte() + 43);
				for (int i = records; i > 0; i--)
				{
					ds.readFully(sequenceData, pos, 4);
					pos += 4;
					sequenceData[pos++] = value;
				}
			}
		}
		catch (Throwable x)
		{
			throw rethrow(x);
		}
	}


	// Rethrows any throwable, checked ones included, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		// The declared return type lets callers write "throw rethrow(x)" so the compiler sees the
		// path end. The method never returns normally.
		throw (T)x;
	}

}
