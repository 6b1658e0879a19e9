/*
 * Animates a sprite from frame and step-sequence data and draws it part by part. read() fills a
 * template's frames and sequences, and copyFrom() or the Car(int) constructor builds copies from
 * the templates in cars. Copies share frames and masks, and all but the first copy get their own
 * sequence arrays. Each update() runs the current and linked sequences, which set frameIndex and
 * speed, then moves the car and ages it. draw() chooses a facing from the speed and renders each
 * unmasked part of the current frame. setDetailLevel() and releaseFrames() load and free the
 * images those parts use.
 */
package app.menu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Animated sprite driven by frame data and step sequences; cars holds one template per type,
 * and copies share frames and masks with it.
 */
public class Car {
	/**
	 * Each sequence keeps its state in slots 0 to 8: [0] cursor (0 ended, -1 never started, 9
	 * first step), [1] countdown of the current step, [2] loop count, [3] loop limit, [4] type,
	 * [5] end flags. Steps follow from slot 9.
	 */
	protected short[][] sequences; //紀錄特效所需的動作序列
	protected short[] currentSequence;    	
	/**
	 * Advanced in every update after currentSequence. A sequence ending with flag 0x10 puts its
	 * cursor to -1, which halts it.
	 */
	private short[] linkedSequence;
	private int frameIndex; //目前使用的幀(frames的索引)
	private int direction; //特效方向
	protected int forcedDirection = -1; //強制!!!特效方向
	public int x; //顯示位置
	public int y;
	public int speedX;
	private int speedY;
	private int initialSpeedX = 0; //初速度
	private int initialSpeedY = 0;
	private int maxSpeedX = 200; //最大速度
	private int maxSpeedY = 5;
	private int lifetime = -1; //特效生命值
	public int waitTime = 0; //特效當前壽命
	public boolean active = true; //是否啟動
	private int scale; //縮放值(-1=永不縮放)
	protected short startX; //起始X座標
	protected short startY; //起始Y座標
	private int duration = 100; //持續時間
	protected boolean running = false; //是否正在執行
	public int index; //特效種類
	/**
	 * Per frame: byte 0 is the facing type, bytes 1 to 4 are left, top, right and exclusive
	 * bottom, then 4 bytes per part: x, y and a big-endian part number.
	 */
	private byte[][] frames; //特效幀
	public int variant; //變體
	private boolean rendered = false;
	public int mode = -1;
	public int lane; // image variant level loaded by prepare() (-1 = all)
	public int speedLevel;
	public int screenX; // x on screen: the origin given to setPosition plus x
	public boolean preview;
	public int assignedId = -1;
	public int copyCount = 0;
	private int defaultMask = -1; //繪製時幀所選的圖像部件
	private int[][] frameMasks; //各幀的圖像部件掩碼組
	public int maskIndex = -1; //圖像部件掩碼的索引(-1=使用預設defaultMask)
	private static int[] pixelBuffer; //縮放用的RGB像素快取
	private static int[] scaledBuffer;
	public static Car[] cars; //所有特效的插槽，用來複製對應的新物件
	private static byte[] resourceData; //sx檔案的byte[]資料

	public final void setDetailLevel(int level) {
		//預載入指定層級的圖像部件，請配合releaseFrames()使用
		short levelMask = (short)(1 << level + 8);
		if(copyCount > 0) {
			Class cls = getClass();
			// The resource is read once and kept in resourceData for openFrameStream(). The name
			// starts with "/", so the path is "/a/sx". A failed read leaves it null.
			if(resourceData == null) {
				try {
					String name = "/sx";
					String path = new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString();
					DataInputStream dataInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(cls, path));
					if((resourceData = new byte[dataInputStream.readInt()]).length > 0)
						dataInputStream.readFully(resourceData);
					dataInputStream.close();
				} catch (Exception exception) { }
			}
			for(int i = 0; i < frames.length; i++) {
				byte dataFrame[] = frames[i];
				int k = 5;
				while(k < dataFrame.length) {
					k += 2; // 跳過部件座標
					// Each part number indexes a 5-byte record in sequenceData: x, y, width,
					// height, image id.
					int part = (short)((short)(dataFrame[k++] & 0xFF) << 8) | (short)(dataFrame[k++] & 0xFF);
					int imageId = GMIDlet.sequenceData[part * 5 + 4] & 0xFF;
					// The low 7 bits of an image's flags count its levels, and bits 8 and up mark
					// levels already loaded.
					int count = GMIDlet.imageFlags[imageId] & 0x7F;
					int loadLevel;
					int mask;
					if(level < 0) {
						// 載入所有層級
						loadLevel = level;
						mask = 0;
						for(int j = 0; j < count; j++)
							mask |= (short)(1 << j + 8);
					} else if(count - 1 < level) {
						loadLevel = count > 0 ? count - 1 : level;
						mask = (short)(1 << loadLevel + 8);
					} else {
						loadLevel = level;
						mask = levelMask;
					}
					// Loads only when none of the tested level bits is set. With count 0 and level
					// below 0 the mask is 0, so loading is always tried.
					if ((GMIDlet.imageFlags[imageId] & mask) == 0) {
						try {
							// Image ids at or above imageLimit map to entries of the resource
							// table, counted from zero.
							DataInputStream dataInputStream = openFrameStream(imageId - GMIDlet.imageLimit);
							GMIDlet.readImageSet(dataInputStream, imageId, loadLevel, true);
							dataInputStream.close();
						} catch (Exception exception) { }
					}
				}
			}
		}
	}

	/**
	 * Frees the images behind every part of every frame. Clearing the flags makes the next
	 * setDetailLevel() load them again.
	 */
	public final void releaseFrames() {
		for (int i = 0; i < frames.length; i++) {
			byte dataFrame[] = frames[i];
			int j = 5;
			while (j < dataFrame.length) {
				j += 2; // 跳過部件座標
				int part = (short)((short)(dataFrame[j++] & 0xFF) << 8) | (short)(dataFrame[j++] & 0xFF);
				int imageId = GMIDlet.sequenceData[part * 5 + 4] & 0xFF;
				int count = GMIDlet.imageFlags[imageId] & 0x7F;
				if(count < 2)
					GMIDlet.images[imageId] = null;
				else {
					// A multi-level image holds one slot per level, so slots imageId to imageId +
					// count - 1 are cleared.
					for(int k = 0; k < count; k++)
						GMIDlet.images[imageId + k * 1] = null;
				}
				GMIDlet.imageFlags[imageId] = 0;
			}
		}
	}

	public Car() {
		// -1 keeps draw() on the unscaled path.
		scale = -1;
	}

	public Car(Car car) {
		scale = -1;
		copyFrom(car);
	}

	public Car(int type) {
		scale = -1;
		// cars[type] must already hold a template, or this throws.
		copyFrom(cars[type]);
	}

	/**
	 * Reads a template index, copies that template, then applies key/value overrides that start
	 * from the template's values.
	 */
	public void readAttributes(DataInputStream dataInputStream) throws IOException {
		index = dataInputStream.readByte();
		copyFrom(cars[index]);
		variant = 0; 
		int i = dataInputStream.readShort();
		while (--i >= 0) {
			switch (dataInputStream.readByte()) {
			case 0:
				lifetime = dataInputStream.readShort();
				break;

			case 1:
				startX = dataInputStream.readShort();
				break;

			case 2:
				startY = dataInputStream.readShort();
				break;

			case 3:
				initialSpeedX = dataInputStream.readByte();
				break;

			case 4:
				initialSpeedY = dataInputStream.readByte();
				break;

			case 5:
				active = dataInputStream.readBoolean();
				break;

			case 8:
				maxSpeedX = dataInputStream.readByte();
				break;

			case 9:
				// The stored byte counts hundreds, so 3 becomes 300.
				duration = dataInputStream.readByte() * 100;
				break;

			case 10:
				maxSpeedY = dataInputStream.readByte();
				break;

			case 11:
				variant = dataInputStream.readByte();
				break;

			case 12:	//決定特效的起始動作
				mode = dataInputStream.readByte();
				break;
			}
		}

	}

	public final void read(DataInputStream dataInputStream) throws IOException {
		dataInputStream.readShort();
		dataInputStream.readShort();
		// Bit 0 of the flags says each frame carries a list of part masks between its header and
		// its parts.
		long flags = dataInputStream.readLong();
		boolean hasMasks = (flags & 1L) != 0L;
		short frameCount = dataInputStream.readShort();
		frames = new byte[frameCount][];
		for (int i = 0; i < frameCount; i++) {
			// A frame with 3 parts takes 5 + 12 = 17 bytes.
			byte dataFrame[] = new byte[5 + (dataInputStream.readShort() << 2)];
			if (hasMasks) {
				dataInputStream.readFully(dataFrame, 0, 5);
				short maskCount;
				if ((maskCount = dataInputStream.readShort()) > 0) {
					// Allocated on the first frame that has masks. Frames without masks stay null,
					// and draw() then uses defaultMask.
					if (frameMasks == null)
						frameMasks = new int[frameCount][];
					frameMasks[i] = new int[maskCount];
					for (int j = 0; j < maskCount; j++)
						frameMasks[i][j] = dataInputStream.readInt();

				}
				dataInputStream.readFully(dataFrame, 5, dataFrame.length - 5);
			} else {
				dataInputStream.readFully(dataFrame);
			}
			frames[i] = dataFrame;
		}

		sequences = new short[dataInputStream.readShort()][];
		for (int k = 0; k < sequences.length; k++) {
			short stepCount = dataInputStream.readShort();
			byte type = dataInputStream.readByte();
			// Type 4 steps hold duration and frame. Other types hold duration, dx, dy and frame.
			// Three type-0 steps make 9 + 12 = 21 shorts.
			short sequence[] = new short[9 + (type != 4 ? 4 : 2) * stepCount];
			sequence[4] = type;
			sequence[3] = dataInputStream.readByte();
			sequence[5] = dataInputStream.readByte();
			// Marks the sequence as never started, so advanceSequence() skips it until
			// setAction().
			sequence[0] = -1;
			sequence[1] = -1;
			//依順序讀取每步的動作(持續幀數,speedX,speedY,幀號)
			for (int j = 9; j < sequence.length; j++)
				sequence[j] = dataInputStream.readShort();

			sequence[6] = 32767;
			sequences[k] = sequence;
		}
	}

	public final void prepare() {
		setDetailLevel(lane);
	}

	public final void setLane(int lane) {
		this.lane = lane;
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	public final void setPosition(int originX, int originY) {
		// x is added now, so later changes to x do not move screenX until this is called again.
		screenX = originX + x;
		y = originY;
	}

	public final void assign(int id, boolean flag) {
		assignedId = id;
		setAction(id, flag);
	}

	public final int getOffsetY() {
		return getTop();
	}

	public final int getHeight() {
		// getBottom() already subtracts one, so a top of -10 and a stored bottom of 10 give a
		// height of 20.
		return getBottom() - getTop() + 1;
	}

	public final void start() {
		running = true;
		waitTime = 0;
	}

	public final boolean collidesWith(Car effect) {
		// Boxes overlap with edges inclusive on both axes. Each car's left and right bounds follow
		// its facing.
		return x + getBoundRight() >= effect.x + effect.getBoundLeft() && x + getBoundLeft() <= effect.x + effect.getBoundRight() && y + getBottom() >= effect.y + effect.getTop() && y + getTop() <= effect.y + effect.getBottom();
	}

	public static final void drawScaled(Graphics gc, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int dstX, int dstY) {
		// Skips sources that lie wholly left of or right of the screen. Both buffers hold 800
		// pixels, so source and target areas must fit in that.
		if (dstX + dstWidth < 0)
			return;
		if (dstX > GameCanvas.screenWidth)
			return;
		// Copies the source region into pixelBuffer, one row per srcWidth entries.
		image.getRGB(pixelBuffer, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
		for (int row = 0; row < srcHeight; row++) {
			// Each source pixel lands on one target pixel, and when shrinking, later pixels
			// overwrite earlier ones. For a width of 20 scaled to 10, columns 0 and 1 go to 0 and
			// column 19 goes to 9.
			int dstRow = row * dstHeight / srcHeight;
			int src = row * srcWidth;
			int dst = dstRow * dstWidth;
			for (int col = 0; col < srcWidth; col++) {
				int dstCol = col * dstWidth / srcWidth;
				scaledBuffer[dst + dstCol] = pixelBuffer[src++];
			}

		}

		try {
			// Drawn with alpha, and drawing errors are ignored.
			gc.drawRGB(scaledBuffer, 0, dstWidth, dstX, dstY, dstWidth, dstHeight, true);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true only when the scaled path drew. That path returns after the first unmasked
	 * part.
	 */
	public final boolean draw(int offsetX, int offsetY) {
		if(!running || !active)
			return false;	// 如果特效當前為不執行
		offsetX += x;	// 紀錄顯示座標
		offsetY += y;
		direction = computeDirection();
		int transform = 0;	// drawRegion的變換
		byte[] dataFrame = frames[frameIndex];	// 繪畫選定的特效幀
		byte type = dataFrame[0];
		// Directions are 0 up, 1 right, 2 down, 3 left; type 4 turns its upward frame by
		// Sprite.TRANS_ROT90 (5), TRANS_ROT180 (3) or TRANS_ROT270 (6).
		switch(direction) {
			case 1:
				if(type == 4)
					transform = 5;
				break;
			case 2:
				if(type == 3)
					transform = 1;
				else
				if(type == 4)
					transform = 3;
				break;
			case 3:
				if(type == 2)
					transform = 2;
				else
				if(type == 4)
					transform = 6;
				break;
		}
		int mask;	// 判斷物件圖像部件掩碼
		// Bit i of a mask shows part i. The default of -1 has every bit set, so all parts are
		// drawn.
		if(maskIndex >= 0 && frameMasks != null && frameMasks[frameIndex] != null)
			mask = frameMasks[frameIndex][maskIndex];
		else
			mask = defaultMask;
		int partBit = 1;
		int pos = 5;	// 定義起始游標至特效的第5位
		while(pos < dataFrame.length) {	// 開始繪圖
			if((mask & partBit) == 0) {	// 被掩碼的圖像部件
				pos += 4;	// 圖像部件跳到下一項
				partBit <<= 1;	// 移動游標
				continue;
			}
			partBit <<= 1;
			int nx = dataFrame[pos++];	// 部件座標X
			int ny = dataFrame[pos++];	// 部件座標Y
			int part = (short)((short)(dataFrame[pos++] & 0xFF) << 8) | (short)(dataFrame[pos++] & 0xFF);
			int dataIndex = part * 5;	// 圖像索引
			short rx;	// 圖像矩陣
			// The stored x and y are unsigned bytes, so negative reads get 256 added. Width and
			// height stay signed.
			if ((rx = GMIDlet.sequenceData[dataIndex++]) < 0) {   
				rx += 256;
			}
			short ry;	// 圖像矩陣
			if ((ry = GMIDlet.sequenceData[dataIndex++]) < 0) {  
				ry += 256;
			}
			byte rw = GMIDlet.sequenceData[dataIndex++];	// 圖像矩陣
			byte rh = GMIDlet.sequenceData[dataIndex++];	// 圖像矩陣
			short imageId;	// 抓取圖像部件
			if ((imageId = GMIDlet.sequenceData[dataIndex]) < 0) {
				imageId += 256;
			}
			short imageFlag = GMIDlet.imageFlags[imageId];	// 圖像旗標
			// Uses the car's variant only if the image has that many versions, otherwise version
			// 0.
			int imageVariant = variant < (imageFlag & 0x7F) ? variant : 0;	//圖像變化體
			Image image = GMIDlet.images[imageId + imageVariant];
			if(type == 2 || type == 4 || type == 8) {
				switch(direction) {
					case 2: // 往下時鏡射Y
						// Mirrors the part about the origin. With nx 5 and rw 10, the part moves
						// from 5..15 to -15..-5.
						ny = -ny - rh;
						break;
					case 3: // 往左時鏡射X
						nx = -nx - rw;
						break;
				}
			}
			int drawX = nx + offsetX;
			int drawY = ny + offsetY;
			if(scale > -1) { //縮放有關
				int scaledWidth;
				int scaledHeight;
				// The scaled path expects this object to be a Score. Bytes 7 and 8 of the next
				// frame name its first part, and +2 reaches that part's width and height.
				if(this.frameIndex < ((Score)this).depth - 1) {
					byte nextFrame[] = frames[frameIndex + 1];	// 以下一幀第一個部件的大小為目標
					int nextPart = (short)((short)(nextFrame[7] & 0xff) << 8) | (short)(nextFrame[8] & 0xff);
					int nextIndex = nextPart * 5 + 2;
					scaledWidth = GMIDlet.sequenceData[nextIndex++];
					scaledHeight = GMIDlet.sequenceData[nextIndex];
				} else {
					scaledWidth = rw >> 1;	// 縮放值
					scaledHeight = rh >> 1;	// 縮放值
				}
				// scale counts tenths of the way from the current size to the target. With rw 20,
				// target 10 and scale 5: 20 + (-45 / 10) = 16. The result is then centred
				// horizontally and kept bottom-aligned.
				scaledWidth = rw + ((scaledWidth - rw) * scale + 5) / 10;
				scaledHeight = rh + ((scaledHeight - rh) * scale + 5) / 10;
				drawScaled(GMIDlet.graphics, image, rx, ry, rw, rh, scaledWidth, scaledHeight, drawX - (scaledWidth - rw) / 2, drawY - (scaledHeight - rh));
				return true;
			}
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			GMIDlet.graphics.drawRegion(image, rx, ry, rw, rh, transform, drawX, drawY, 20);	//繪製特效
		}
		rendered = false;
		return false;
	}

	/**
	 * A forced direction wins and is stored. Otherwise the frame type decides which axes the speed
	 * may turn the car to.
	 */
	public final int computeDirection() {
		if (forcedDirection >= 0)
			return direction = forcedDirection;
		int i = direction;
		switch (frames[frameIndex][0]) {

		case 1: // 只有左右方向
		case 2:
			if (speedX != 0)
				return speedX >= 0 ? 1 : 3;
			// A stopped car keeps its previous facing if that facing is horizontal, otherwise it
			// faces left.
			if (i != 1 && i != 3)
				i = 3;
			return i;

		case 3: // 只有上下方向
			if (speedY != 0)
				return speedY >= 0 ? 2 : 0;
			if (i != 2 && i != 0)
				i = 0;
			return i;

		case 4: // 四個方向
			// Ties go to the vertical axis. Speeds (3, -3) give 0, up.
			if (Math.abs(speedY) >= Math.abs(speedX)) {
				if (speedY != 0)
					i = speedY >= 0 ? 2 : 0;
				return i;
			}
			if (speedX != 0)
				i = speedX >= 0 ? 1 : 3;
			return i;
		}
		return i;
	}

	public void update() {
		if(!running)
			return;
		advanceSequence(currentSequence);	//執行動作
		advanceSequence(linkedSequence);
		x += speedX;	// 座標X
		y += speedY;	// 座標Y
		waitTime++;
		// A lifetime of 0 or less never expires; lifetime 10 stops at waitTime 11.
		if(lifetime > 0 && waitTime > lifetime) {
			active = false;
			running = false;
		}
	}

	/**
	 * Cursor 9 and countdown 0 make the next advanceSequence() load the first step at once, and
	 * the loop count restarts.
	 */
	public final void setAction(int i, boolean flag) {
		short sequence[] = sequences[i];
		sequence[0] = 9;
		sequence[2] = 0;
		sequence[1] = 0;
		currentSequence = sequence;
		mode = i;
	}

	public final void selectFrame(int index, int offset) {
		short sequence[];
		// Only sequences whose steps carry frames qualify: type bit 0x10 or type 4.
		if ((((sequence = sequences[index])[4] & 0x10) > 0 || sequence[4] == 4)) {
			// Takes the first step's frame, at slot 12 for 4-short steps or slot 10 for type 4.
			frameIndex = sequence[(offset = sequence[4] != 4 ? 3 : 1) + 9];
		}
	}

	private void advanceSequence(short sequence[]) {
		// Cursor 0 means ended and -1 never started, so both do nothing.
		if (sequence == null || sequence[0] <= 0)
			return;
		// A step loaded with duration d is decremented in the same call, so it lasts d updates. A
		// step with duration 2 loads at update 0 and hands over at update 2. Duration 0 steps
		// apply and pass within one call.
		while (--sequence[1] == -1) {
			if (sequence[0] == sequence.length) {
				// A loop limit of 0 or less repeats the sequence without end.
				if (++sequence[2] >= sequence[3] && sequence[3] > 0) {
					sequence[0] = 0;
					// The end flags in slot 5: 2 deactivates, 4 stops, 0x10 halts the linked
					// sequence, 8 reports to GameState.
					if ((sequence[5] & 2) > 0)
						active = false;
					if ((sequence[5] & 4) > 0)
						running = false;
					if ((sequence[5] & 0x10) > 0 && linkedSequence != null)
						linkedSequence[0] = -1;
					if ((sequence[5] & 8) > 0)
						GameState.onSequenceEnd(this);
					speedX = 0;
					speedY = 0;
					currentSequence = null;
					mode = -1;
					return;
				}
				sequence[0] = 9;
				// For types other than 2 and 3 the first step reloads in the same update, for 2
				// and 3 in the next one.
				if (sequence[4] != 2 && sequence[4] != 3)
					sequence[1] = 0;
				else
					sequence[1] = 1;
				continue;
			}
			sequence[1] = sequence[sequence[0]++];
			int dx;
			dx = 0;
			int dy = 0;
			if (sequence[4] != 4) {
				dx = sequence[sequence[0]++];
				dy = sequence[sequence[0]++];
			}
			if ((sequence[4] & 0x10) > 0 || sequence[4] == 4)
				frameIndex = sequence[sequence[0]++];
			else
				sequence[0]++; // the step's unused frame slot
			// Type-2 frames facing left reverse the step's dx, so a sequence written for moving
			// right also works when facing left.
			if (frames[frameIndex][0] == 2 && computeDirection() == 3)
				dx = -dx;
			// Low nibble 0 sets the speed and 1 adds to it. Other values leave the speed
			// unchanged.
			switch (sequence[4] & 0xf) {
			case 0:
				speedX = dx;
				speedY = dy;
				break;

			case 1:
				speedX += dx;
				speedY += dy;
				break;
			}
		}
	}

	/**
	 * Clamps each axis to its maximum. With maxSpeedY 5, dy -9 becomes -5.
	 */
	public final void setSpeed(int dx, int dy) {
		speedX = dx;
		if (speedX > maxSpeedX)
			speedX = maxSpeedX;
		else   
		if (speedX < -maxSpeedX)
			speedX = -maxSpeedX;
		speedY = dy;
		if (speedY > maxSpeedY)
			speedY = maxSpeedY;
		else
		if (speedY < -maxSpeedY)
			speedY = -maxSpeedY;
	}

	/**
	 * Puts the car back to its start position and start speeds and sets every sequence's cursor to
	 * 0, so none runs until setAction().
	 */
	public final void reset() {
		x = startX;
		y = startY;
		speedX = initialSpeedX;
		speedY = initialSpeedY;
		if (sequences != null) {
			for (int i = 0; i < sequences.length; i++) {
				short sequence[];
				(sequence = sequences[i])[0] = 0;
				sequence[1] = 0;
			}

			mode = -1;
		}
		forcedDirection = -1;
		direction = computeDirection();
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final int getBoundLeft() {
		// Facing left mirrors the horizontal extent. Bounds -4..10 become -10..4.
		int i = forcedDirection != -1 ? forcedDirection : direction;
		if (i == 3)
			return -frames[frameIndex][3];
		else
			return frames[frameIndex][1];
	}

	public final int getTop() {
		return frames[frameIndex][2];
	}

	public final int getBoundRight() {
		int i = forcedDirection != -1 ? forcedDirection : direction;
		if (i == 3)
			return -frames[frameIndex][1];
		else
			return frames[frameIndex][3];
	}

	public final int getBottom() {
		return frames[frameIndex][4] - 1;
	}

	public static void createCars(int count) {
		cars = new Car[count];
	}

	/**
	 * Shares frames and frameMasks with the source. copyCount counts on the template cars[index],
	 * so that slot must be filled.
	 */
	public final void copyFrom(Car car) {
		index = car.index;
		variant = car.variant;
		frames = car.frames;
		active = car.active;
		x = car.x;
		y = car.y;
		speedX = car.speedX;
		speedY = car.speedY;
		startX = car.startX;
		startY = car.startY;
		initialSpeedX = car.initialSpeedX;
		initialSpeedY = car.initialSpeedY;
		maxSpeedX = car.maxSpeedX;
		maxSpeedY = car.maxSpeedY;
		duration = car.duration;
		lifetime = car.lifetime;
		frameMasks = car.frameMasks;
		copyCount = ++cars[index].copyCount;
		// The first copy shares the template's sequence arrays, and later copies get their own.
		// This matters because the arrays hold each run's cursor and countdown.
		if (copyCount > 1) {
			sequences = new short[car.sequences.length][];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new short[car.sequences[i].length];
				System.arraycopy(car.sequences[i], 0, sequences[i], 0, sequences[i].length);

			}

		} else {
			sequences = car.sequences;
		}
		direction = computeDirection();
	}

	private static DataInputStream openFrameStream(int index) throws IOException {
		// Layout: a short N, N int lengths, then the entries. The read position ends at 2 + 4 *
		// index, and the remaining bytes are skipped.
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(resourceData));
		int offset = 2 + (dataInputStream.readShort() << 2);
		int position = 2;
		for (int i = 0; i < index; i++) {
			position += 4;
			// With N 3, index 2 and lengths 100 and 50, offset becomes 14 + 150 = 164 and position
			// 10, so 154 bytes are skipped.
			offset += dataInputStream.readInt();
		}

		for (int skipLength = offset - position; skipLength > 0; ) {
			skipLength -= dataInputStream.skipBytes(skipLength);
		}
		return dataInputStream;
	}

	static {
		// Size limit for drawScaled(): 800 pixels per source or target area.
		pixelBuffer = new int[800];
		scaledBuffer = new int[800];
		new Random(System.currentTimeMillis());
	}
}
