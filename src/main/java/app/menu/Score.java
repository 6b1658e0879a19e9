/*
 * Represents a race car, either the player's or an opponent, loaded from a tagged data stream and
 * moved once per frame. readAttributes fills speeds, threshold and starting offsets, falling back
 * to the static prices and bonuses tables, then hands the stream on to Car. update advances
 * opponents along a looping track in sixteenth-unit steps and steers their lateral offset toward a
 * target that reacts to the player, surfaces, obstacles and other cars. It then places each
 * visible car's sprite on a screen row. updateAll resets the shared drawQueue, updates every car
 * so the visible ones append themselves, and sorts the queue by track position.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.IOException;

public final class Score extends Car
{
	/**
	 * Shared by all instances and created with six slots by the first constructor call; update
	 * appends each car drawn this frame, so at most six entries fit between resets by updateAll.
	 */
	static Score[] drawQueue;
	static int queueSize = 0;
	byte carIndex = -1;
	byte depth = 10;
	private byte[] speeds = null;
	static byte[] prices;
	static byte[] bonuses;
	static byte[] timeBonuses;
	int trackPos;
	/**
	 * Track position scaled by 16; trackPos is always recomputed as subPos >> 4.
	 */
	int subPos;
	int offset;
	private int startOffset;
	/**
	 * Lateral offset the car steers toward; offset closes in by at most 5 per update, or 3 while
	 * overtaking.
	 */
	int target;
	int surface;
	int maxLife = 100;
	/**
	 * Track distance to the player below which the car counts as near it; a value of 0 after
	 * loading is replaced from bonuses[carIndex].
	 */
	private int threshold = 0;
	int gear;
	int velocity;
	int curSpeed;
	private byte bias;
	int accelRate = 0;
	boolean overtaking = false;
	/**
	 * While above zero, the car neither advances along the track nor changes speed; it counts down
	 * once per update.
	 */
	int cooldown = 0;
	/**
	 * Lap on which the last overtake ended, so an overtake starts at most once per lap.
	 */
	int lapMark = -1;
	static byte lastTile;
	static int instances2;
	int lap;
	int distance;	// the player's distance left in the current lap

	public Score()
	{
		if (this.drawQueue == null)
			this.drawQueue = (new Score[6]);
	}

	public final void readAttributes(DataInputStream in)
			throws IOException
	{
		// Record count, then per record a tag byte and its payload; tags with no case here, such
		// as 2 or 4, read nothing further.
		int i = in.readShort();
		while (--i >= 0)
		{
			switch (in.readByte())
			{
			case 0:
				Globals.spawnDelay = in.readShort();
				break;
			case 1:
				this.threshold = in.readInt();
				break;
			case 3:
				this.speeds = new byte[in.readShort()];
				in.readFully(this.speeds, 0,
						this.speeds.length);
				if (this.speeds != null)
				{
					if (GameCanvas.selectedCar == 0)
						for (int k = 0; k < this.speeds.length; k++)
						{
							// Compound assignment narrows to byte, so a speed above 127 wraps; at
							// upgrade level 2 each speed gains 6.
							this.speeds[k] += 3 * GameState.upgradeLevels[0];
						}
					this.curSpeed = this.speeds[0];
				}
				break;
			case 6:
				this.trackPos = in.readInt();
				this.subPos = (this.trackPos << 4);
				break;
			case 5:
				this.depth = in.readByte();
				break;
			case 7:
				this.startOffset = in.readByte();
				// The byte is doubled and narrowed to short, so -5 gives a start offset of -10,
				// copied to offset and target.
				this.startOffset = ((short) (this.startOffset << 1));
				this.offset = this.startOffset;
				this.target = this.offset;
				break;
			case 8:
				this.carIndex = in.readByte();
				break;
			case 9:
				this.bias = in.readByte();
			}
		}
		// Without a speed record, three speeds are derived from prices plus bias. For b = 60
		// they are 60, 50 and 55. This needs record 8 to have set carIndex, since -1 is not a
		// valid index.
		if (this.speeds == null)
		{
			byte b = prices[this.carIndex];
			b = (byte) (b + this.bias);
			if (this.speeds == null)
				this.speeds = new byte[3];
			this.speeds[0] = b;
			this.speeds[1] = (byte) (b - b / 6);
			this.speeds[2] = (byte) (b - b / 12);
		}
		if (this.threshold == 0)
			this.threshold = bonuses[this.carIndex];
		// Lap state is cleared before Car reads the remaining data from the same stream position.
		this.lapMark = -1;
		this.lap = 0;
		super.readAttributes(in);
	}

	/**
	 * Target moves by the full amount and offset by half, so amount 10 shifts target by -10 and
	 * offset by -5.
	 */
	public final void scrollBy(int amount)
	{
		this.target -= amount;
		this.offset -= amount >> 1;
	}

	public final void update()
	{
		if (!this.running)
			return;
		super.update();
		Score player = Race.playerCar;
		// The player car is pinned to the camera row and queued for drawing, with none of the
		// steering below.
		if (this == player)
		{
			this.trackPos = (Race.track.offset + 1);
			this.offset = (this.x - Race.cameraOffset);
			this.y = Race.track.rowY[1];
			this.drawQueue[(queueSize++)] = this;
			return;
		}
		int diff;
		// Velocity is in sixteenths and gear is velocity >> 4; with accelRate 8 a velocity of 48
		// becomes 56, still gear 3. On wrap the fraction is dropped: trackLength 1000 and subPos
		// 16010 give trackPos 1000, then 0 and subPos 0, and lap rises by one.
		if (this.cooldown == 0)
		{
			if ((diff = this.curSpeed - this.gear) > 0)
			{
				this.velocity += this.accelRate;
				this.gear = (this.velocity >> 4);
			} else if (diff < 0)
			{
				this.velocity -= this.accelRate;
				this.gear = (this.velocity >> 4);
			}
			this.subPos += this.gear;
			this.trackPos = (this.subPos >> 4);
			if (this.trackPos >= GameState.trackLength)
			{
				this.trackPos -= GameState.trackLength;
				this.subPos = (this.trackPos << 4);
				this.lap += 1;
			}
		}
		// While overtaking, the target is pushed beyond the right edge and offset moves 3 per
		// update. Once offset reaches halfWidth, cooldown becomes 50 plus 10 times a value from 0
		// to randomRange[1] - 1, so 50 to 80 when that range is 4.
		if ((this.overtaking) && (this.cooldown == 0))
		{
			this.target = (Race.halfWidth - super.getBoundLeft()
					+ super.getBoundRight());
			if ((diff = this.target - this.offset) > 0)
			{
				if (diff > 3)
					this.offset += 3;
				else
					this.offset = this.target;
			} else if (diff < 0)
				if (diff < -3)
					this.offset -= 3;
				else
					this.offset = this.target;
			if (this.offset >= Race.halfWidth)
			{
				this.cooldown = (50 + Math.abs(GameCanvas.random.nextInt()
						% Race.randomRange[1]) * 10);
			}
		} else if (this.cooldown > 0)
		{
			this.cooldown -= 1;
			if (this.cooldown == 0)
			{
				this.lapMark = this.lap;
				this.overtaking = false;
				this.gear = 1;
				this.velocity = (this.gear << 4);
				this.curSpeed = this.speeds[0];
			}
		}
		// An overtake starts only past two tile widths into the lap, on the lap listed for this
		// car in lapStart, and not again on a lap that already had one.
		if ((this.lapMark != this.lap)
				&& (this.trackPos > 2 * GameCanvas.tilePixels[0].length)
				&& (this.lap == Race.lapStart[this.carIndex]))
		{
			this.overtaking = true;
		}
		if (this.cooldown == 0)
		{
			int gap;
			// Near the player, if at least 24 units apart and overlapping sideways, the target is
			// set at least 29 plus a gap to one side of the player's offset.
			if ((Math.abs(gap = Race.wrapDistance(player.trackPos,
					this.trackPos, Race.wrapSize >> 1)) < this.threshold))
			{
				this.curSpeed = Race.pickSpeed(this.speeds[1], this.speeds[0]);
				if (((gap >= 24) || (gap <= -24))
						&& ((player.offset + Race.reachFront > this.offset
								+ super.getBoundLeft()) && (player.offset
								- Race.reachBack < this.offset
								+ super.getBoundRight())))
				{
					if ((player.offset >= this.offset)
							|| (!(this.offset < Race.halfWidth - 29)))
					{
						if (this.target > player.offset - 29 - Race.gapBack)
							this.target = (player.offset - 29 - Race.gapBack);
					} else if (this.target < player.offset + 29
							+ Race.gapFront)
						this.target = (player.offset + 29 + Race.gapFront);
				}
			} else
			{
				// Far ahead of the player the car uses slower speeds, and far behind it uses faster
				// ones.
				if (gap < 0)
					this.curSpeed = Race.pickSpeed(this.speeds[2], this.speeds[1]);
				else
					this.curSpeed = Race.pickSpeed(this.speeds[1], this.speeds[0]);
			}
			// Surface types cut speed by 25 to 40 percent; curSpeed 40 on type 2 loses 12 and
			// becomes 28.
			if (Race.surfaceType[this.surface] != 0)
				switch (Race.surfaceType[this.surface])
				{
				case 1:
				case 5:
				case 10:
				case 11:
				case 12:
				case 13:
					this.curSpeed -= 25 * this.curSpeed / 100;
					break;
				case 2:
				case 6:
					this.curSpeed -= 30 * this.curSpeed / 100;
					break;
				case 3:
				case 7:
					this.curSpeed -= 35 * this.curSpeed / 100;
					break;
				case 4:
				case 8:
					this.curSpeed -= 40 * this.curSpeed / 100;
				}
		}
		// Visible span runs from the camera position for half of wrapSize and can wrap: offset
		// 900, wrapSize 400 and trackLength 1000 give end 1100, so positions 0 to 100 also count.
		int visibleEnd = Race.track.offset + (Race.wrapSize >> 1);
		if (((this.trackPos >= Race.track.offset) && (this.trackPos <= visibleEnd))
				|| ((visibleEnd > GameState.trackLength) && (this.trackPos <= visibleEnd
						- GameState.trackLength)))
		{
			super.setActive(true);
			this.drawQueue[(queueSize++)] = this;
			int distance = Math.abs(Race.wrapDistance(this.trackPos,
					Race.track.offset, Race.wrapSize >> 1));
			byte tile = Race.rowAt[(distance % Race.rowAt.length)];
			// Obstacle checks only run when 24 rows still fit inside the draw distance.
			if (distance < Race.drawDistance - 24)
			{
				for (int row = tile; row < tile + 24; row++)
				{
					int mask = Race.track.rowObstacles[row];
					int shift = 0;
					// each mask holds up to two obstacle slots of 16 bits
					while (shift < 17)
					{
						// A slot value of 0 means empty, so subtracting 1 yields the obstacle
						// index or -1.
						int obstacle = (mask >> shift & 0x7FFF) - 1;
						byte type = -1;
						if (obstacle >= 0 && Race.track.obstacleIds[obstacle] >= 0)
							type = Race.track.obstacleTypes[Race.track.obstacleIds[obstacle]];
						if (type == -1 || type != 2 && type != 11 && type != 3)
						{
							shift += 16;
							continue;
						}
						byte id = Race.track.obstacleIds[obstacle];
						int ahead;
						if ((Race.track.canHit(obstacle, id, this))
								&& ((ahead = Race.wrapDistance(this.trackPos,
										player.trackPos,
										Race.wrapSize >> 1)) > 0)
								&& (ahead < 36))
						{
							// A hit counts only when this car is ahead of the player by 1 to 35
							// units; type 3 obstacles stay on the track, the others are cleared,
							// and the car jumps to gear 30.
							if (type != 3)
								Race.track.obstacleIds[obstacle] = -1;
							this.gear = 30;
							this.velocity = (this.gear << 4);
						}
						short drift;
						// Due to operator precedence the halving applies to the sum: offset 20
						// with halfWidth 60 gives target -20.
						if ((drift = Race.track.obstacleOffsets[obstacle]) > 0 && this.offset > 0)
							this.target = (this.offset - Race.halfWidth >> 1);
						else
						{
							if ((drift < 0) && (this.offset < 0))
								this.target = (this.offset + Race.halfWidth >> 1);
						}
						int behind;
						if (((behind = Race.wrapDistance(player.trackPos,
								this.trackPos, Race.wrapSize >> 1)) > -36)
								&& (behind < 36))
						{
							if (!player.collidesWith(this))
							{
								if (player.offset < this.offset)
									this.target = (player.offset + 29);
								else
									this.target = (player.offset - 29);
							}
						}
						// Only the first matching obstacle of type 2, 3 or 11 in a row is handled.
						break;
					}
				}
			}
			// Measured before the loop: a car already at its target pushes the overlapping car
			// away, while a moving car is pushed itself.
			int move = this.target - this.offset;
			Score[] cars = Race.cars;
			for (int idx = 0; idx < cars.length; idx++)
			{
				if (cars[idx] != this)
				{
					if ((cars[idx].trackPos - 12 < this.trackPos)
							&& (this.trackPos < cars[idx].trackPos + 12)
							&& (collidesWith(cars[idx])))
					{
						if (move == 0)
							cars[idx]
									.scrollBy(this.offset - cars[idx].offset);
						else
							scrollBy(cars[idx].offset - this.offset);
					}
				}
			}
			if (this.cooldown == 0)
			{
				byte side;
				if ((this.offset > Race.halfWidth + super.getBoundLeft())
						|| (this.offset < -Race.halfWidth + super.getBoundRight()))
				{
					// Off either edge the car loses two gears per update, clamped at 0, and aims
					// back inside on the side given by sideSigns.
					this.velocity -= 32;
					this.gear = (this.velocity >> 4);
					if (this.gear <= 0)
					{
						this.velocity = 0;
						this.gear = 0;
					}
					if ((side = Race.sideSigns[(this.trackPos % Race.sideSigns.length)]) == 0)
						this.target = 0;
					else if (side > 0)
						this.target = (Race.halfWidth + super.getBoundLeft());
					else
						this.target = (-Race.halfWidth + super.getBoundRight());
				}
				// A car with no other car within half of wrapSize and the player beyond an eighth
				// of it keeps to the side of the road given by sideSigns.
				int alone = 1;
				for (int idx = 0; idx < Race.cars.length; idx++)
					if ((Race.cars[idx] != this)
							&& (Math.abs(Race.wrapDistance(this.trackPos,
									Race.cars[idx].trackPos, Race.wrapSize >> 1)) < Race.wrapSize >> 1))
					{
						alone = 0;
						break;
					}
				if (Math.abs(Race.wrapDistance(player.trackPos,
						this.trackPos, Race.wrapSize >> 1)) < Race.wrapSize >> 3)
					alone = 0;
				if (alone != 0)
					if ((side = Race.sideSigns[(this.trackPos % Race.sideSigns.length)]) == 0)
						this.target = 0;
					else if (side > 0)
						this.target = (Race.halfWidth - super.getBoundRight());
					else
						this.target = (-Race.halfWidth - super.getBoundLeft());
			}
			this.x = (Race.track.rowX[tile] + Race.track.rowOffset(this.offset, tile));
			if (tile > 12)
			{
				// Beyond row 12 x is interpolated between neighbouring rows: rise 10, rowStarts
				// 100 and 120, and distance 105 give lift 10 - 5*10/20 = 8.
				int rise = Race.track.rowX[(tile - 1)] - Race.track.rowX[tile];
				int span = Race.rowStarts[tile] - Race.rowStarts[(tile - 1)];
				int lift = rise
						- (distance - Race.rowStarts[(tile - 1)]) * rise / span;
				this.x += lift;
			}
			this.y = Race.track.rowY[tile];
			// With tile 20, depth 10 and laneSize 50 this is 199/50 = 3; the animation changes
			// only when the sequence differs.
			int sequence = (tile * this.depth - 1) / Race.laneSize;
			if (this.mode != sequence)
			{
				super.selectFrame(sequence, 0);
				super.setAction(sequence, false);
			}
		} else
		{
			// A car less than 12 units behind the camera is drawn on row 0, two pixels lower per
			// unit.
			int gap;
			if ((gap = Race.wrapDistance(this.trackPos, Race.track.offset,
					Race.wrapSize >> 1)) < 0 && (gap > -12))
			{
				super.setActive(true);
				this.x = (Race.track.rowX[0] + Race.track.rowOffset(this.offset, gap));
				this.y = (Race.track.rowY[0] - (gap << 1));
				this.drawQueue[(queueSize++)] = this;
				super.selectFrame(0, 0);
				super.setAction(0, false);
				super.update();
			} else if ((gap > -100) && (gap < 0))
			{
				super.setActive(true);
				// Offset is scaled to screen width in 14-bit fixed point: offset 30 with halfWidth
				// 60 gives 12 before mirrorX is added; this branch does not add the car to
				// drawQueue.
				this.x = ((this.offset << 14) / Race.halfWidth * 73 / 3 >> 14);
				this.y = 19;
				this.x += Globals.mirrorX;
				if (this.mode != this.sequences.length - 1)
				{
					super.setAction(this.sequences.length - 1, false);
					super.update();
				}
			} else
			{
				super.setActive(false);
			}
		}
		// Applied on every path, so offset reaches target by steps of at most 5.
		if ((diff = this.target - this.offset) > 0)
		{
			if (diff > 5)
				this.offset += 5;
			else
				this.offset = this.target;
		} else if (diff < 0)
			if (diff < -5)
				this.offset -= 5;
			else
				this.offset = this.target;
	}

	public static final void updateAll(Score[] cars,
			boolean withPlayer)
	{
		int count = cars.length;
		// The queue is rebuilt from empty each frame; the player, when included, is queued first,
		// before the other cars.
		queueSize = 0;
		if (withPlayer)
			Race.playerCar.update();
		for (int j = 0; j < count; j++)
			cars[j].update();
		// Cocktail shaker sort, alternating forward and backward passes, so higher trackPos comes
		// first until a pass makes no swap.
		int swapped = 1;
		while (swapped != 0)
		{
			swapped = 0;
			for (int m = 0; m < queueSize - 1; m++)
			{
				Score first = drawQueue[m];
				Score second = drawQueue[(m + 1)];
				if (first.trackPos < second.trackPos)
				{
					swapped = 1;
					drawQueue[m] = second;
					drawQueue[(m + 1)] = first;
				}
			}
			// With no swap on the forward pass the backward pass is skipped, and the loop ends.
			if (swapped == 0)
				continue;
			swapped = 0;
			for (int m = queueSize - 2; m >= 0; m--)
			{
				Score first = drawQueue[m];
				Score second = drawQueue[(m + 1)];
				if (first.trackPos < second.trackPos)
				{
					swapped = 1;
					drawQueue[m] = second;
					drawQueue[(m + 1)] = first;
				}
			}
		}
	}
}
