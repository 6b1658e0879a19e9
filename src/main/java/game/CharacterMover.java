/*
 * Moves and animates one tank character by running a queue of packed commands, one step per tick.
 * Each animate call advances the sprite frame and then runCommand. runCommand pops the front
 * command when none is in flight, starts it, and polls it on later ticks until it clears
 * currentCommand. planMove splits a move into arc or straight pieces, or into a turn sequence, and
 * pushes these onto the front of the queue. When the queue is empty and the character is
 * autonomous and wandering, randomIdle refills it with a random drift, wait, anchor visit or bob.
 */
package game;

class CharacterMover {
    /**
     * Points that randomIdle sends the character back to. setup starts both at the current
     * position.
     */
    public int anchorX;
    public int anchorY;
    public int altAnchorX;
    public int altAnchorY;
    /**
     * Queue of up to 20 packed commands. commandCount is the index of the last entry, so -1 means
     * empty.
     */
    public long[] commands = new long[20];
    public int commandCount;
    /**
     * The command being run, or 0 when none is in flight. commandType and cmdArg1-3 hold its
     * decoded fields.
     */
    public long currentCommand;
    public int commandType;
    public int cmdArg1;
    public int cmdArg2;
    public int cmdArg3;
    /**
     * Start time and length of the running wait or state command, in the units of
     * GameCanvas.currentTime.
     */
    public long startTime;
    public long timeout;
    /**
     * Action commands 4 and 5 set and clear this flag. randomIdle only adds work while it is true.
     */
    public boolean wandering;
    public boolean large;
    public int kind;
    /**
     * States 4 to 11 are movement directions whose bits set flipX and flipY. planMove uses 12 and
     * 13 while turning.
     */
    public int state;
    public boolean flipX;
    public boolean flipY;
    /**
     * Facing from before the current move was planned, compared crosswise with the new facing to
     * detect a turn.
     */
    public boolean prevFlipX;
    public boolean prevFlipY;
    public int frame;
    public int frameTimer;
    /**
     * Start minus target of the running move, so interpolation subtracts a fraction of it from the
     * start.
     */
    public int deltaX;
    public int deltaY;
    public int x;
    public int y;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    /**
     * Point compared by isNear. updateFacing sets it to the position plus the state's probeOffsets
     * pair.
     */
    public int probeX;
    public int probeY;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    /**
     * Bounds that move targets are clamped to. setup derives them from the frame size and the tank
     * size.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Ticks elapsed in the running move. The move ends once this reaches moveDuration.
     */
    public int stepIndex;
    /**
     * moveDuration is the tick count of the running move, and pendingDuration is the length given
     * to random and relative moves. nextDuration, when it is not -1, replaces both once the
     * running move finishes.
     */
    public int moveDuration;
    public int baseDuration;
    public int pendingDuration;
    public int nextDuration;
    public int speed;
    public boolean autonomous;
    public int yOffset;
    /**
     * Width and height pairs per kind, indexed by 2 * kind, one table for large and one for small
     * characters.
     */
    public static final int[] sizesWide = { 33, 23, 33, 29, 39, 23 };
    public static final int[] sizesNarrow = { 12, 9, 13, 11, 15, 9 };
    /**
     * Indexed by 2 * state, giving an x,y pair per state for every kind; only read for large
     * characters.
     */
    public static final int[] probeOffsets = {-4, 6, -4, 6, -4, 6, -4, 6, -15, -5, -16, 7, -12, 7, -12, 10, 13, -5, 14, 6, 10, 7, 11, 9, 0, 0, 0, 0, 0, 0};

    /**
     * Empties the queue, sets state 1, takes the frame size from the kind's pair and derives the
     * bounds. Example: a large kind 0 is 33 by 23, so minX is 2 + 16 = 18, minY is 23, maxX is
     * tankWidth - 18 and maxY is tankHeight - 23. Small characters keep to the top third of the
     * tank. Both anchors copy the position set before this call. Move durations come only from
     * setSpeed.
     */
    public void setup(int character, boolean isLarge) {
        this.commandCount = -1;
        this.state = 1;
        this.kind = character;
        this.large = isLarge;
        this.frameCount = isLarge ? 3 : 2;
        this.frameWidth = isLarge ? sizesWide[2 * character] : sizesNarrow[2 * character];
        this.frameHeight = isLarge ? sizesWide[2 * character + 1] : sizesNarrow[2 * character + 1];
        this.baseDuration = isLarge ? 30 : 50;
        this.minX = 2 + (this.frameWidth >> 1);
        this.minY = this.frameHeight;
        this.maxX = AquariumScene.tankWidth - this.minX;
        this.maxY = isLarge ? AquariumScene.tankHeight - this.minY : AquariumScene.tankHeight / 3;
        this.anchorX = this.x;
        this.anchorY = this.y;
        this.altAnchorX = this.x;
        this.altAnchorY = this.y;
        this.wandering = true;
        this.frame = 0;
        this.frameTimer = 0;
        this.nextDuration = -1;
        updateFacing();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Derives a move length from speed. For a large character at speed 70 this is 30 + (100 - 70)
     * / 3 = 40 ticks. Types 4 to 6 all have the 4 bit set, so during a move the value waits in
     * nextDuration and the running interpolation keeps its divisor.
     */
    public void setSpeed(int newSpeed) {
        this.speed = newSpeed;
        if ((this.commandType & 4) == 4) {
            this.nextDuration = this.baseDuration + (100 - this.speed) / 3;
        } else {
            this.moveDuration = this.baseDuration + (100 - this.speed) / 3;
            this.pendingDuration = this.moveDuration;
        }
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public void setAltAnchor(int x, int y) {
        this.altAnchorX = x;
        this.altAnchorY = y;
    }

    /**
     * Replaces all queued work with a move to the target over 10 ticks, followed by the given
     * state with a zero timeout. That state ends once the clock passes its start time. Autonomy is
     * switched off, so no random commands follow.
     */
    public void placeAt(int targetX, int targetY, int state) {
        clearCommands();
        setAutonomous(false);
        enqueue(4, targetX, targetY, 10);
        enqueue(2, state, 0, 1);
    }

    /**
     * Only the queue is touched, so a running move stops where it is and the state stays as it
     * was.
     */
    public void clearCommands() {
        this.commandCount = -1;
        this.currentCommand = 0L;
        this.commandType = 0;
    }

    /**
     * Appends a move to a point half a frame beside the target, followed by a state picked from
     * the side and from aggressive. The point is normally on the character's own side of the
     * target, and on the other side when the character is within a frame width of the view's edge.
     * Example: frameWidth 33, x 50 and targetX 100 give state 9 (10 if aggressive) and target 100
     * - 16 = 84.
     */
    public void queueEvade(int targetX, int targetY, boolean relative, boolean aggressive) {
        int state;
        if (this.x >= targetX) {
            if (this.x > GameCanvas.viewWidth - this.frameWidth) {
                state = aggressive ? 10 : 9;
                targetX -= this.frameWidth >> 1;
            } else {
                state = aggressive ? 6 : 5;
                targetX += this.frameWidth >> 1;
            }
        } else if (this.x < this.frameWidth) {
            state = aggressive ? 6 : 5;
            targetX += this.frameWidth >> 1;
        } else {
            state = aggressive ? 10 : 9;
            targetX -= this.frameWidth >> 1;
        }
        enqueue(4, targetX, targetY, relative ? this.pendingDuration : 10);
        enqueue(2, state, 0, 1);
    }

    /**
     * Commands beyond 20 are dropped silently. Move targets are clamped to the bounds before
     * packing.
     */
    public void enqueue(int type, int a, int b, int c) {
        if (this.commandCount < 19) {
            switch (type) {
                case 4:
                case 5:
                case 6:
                    a = Math.max(this.minX, Math.min(a, this.maxX));
                    b = Math.max(this.minY, Math.min(b, this.maxY));
                    break;
            }
            // packed as: type in bits 0-2, a in bits 3-12, b in bits 13-22, c from bit 23
            this.commands[++this.commandCount] = type | a << 3 | b << 13 | c << 23;
        }
    }

    /**
     * Pushes a command onto the front so that it runs next. The shift overwrites the last slot,
     * and commandCount grows by one in every case.
     */
    private void insertFirst(int type, int a, int b, int c) {
        shiftCommands(this.commands, 0, 1, 19);
        switch (type) {
            case 4:
            case 5:
            case 6:
                a = Math.max(this.minX, Math.min(a, this.maxX));
                b = Math.max(this.minY, Math.min(b, this.maxY));
                break;
        }
        this.commands[0] = type | a << 3 | b << 13 | c << 23;
        this.commandCount++;
    }

    /**
     * With start < end, this sets buffer[i] = buffer[i - 1] for i from limit down to 1, opening
     * slot 0. Otherwise it sets buffer[i] = buffer[i + 1] for i from 0 up to limit - 1, closing
     * slot 0. These formulas hold for the (0, 1) and (1, 0) calls made here.
     */
    private void shiftCommands(long[] buffer, int start, int end, int limit) {
        int i;
        if (start < end) {
            i = limit;
            while (i > 0) {
                buffer[i + start] = buffer[i - end];
                i--;
            }
        } else {
            i = 0;
            while (i < limit) {
                buffer[i + end] = buffer[i + start];
                i++;
            }
        }
    }

    /**
     * Removes the front command. The last slot keeps a stale copy, which lies past the new end.
     */
    private long popCommand() {
        long command = this.commands[0];
        shiftCommands(this.commands, 1, 0, 19);
        this.commandCount--;
        return command;
    }

    /**
     * Runs once per tick. With nothing in flight it starts the front command, or calls randomIdle
     * and returns when the queue is empty. The type is then re-read because starting may clear
     * currentCommand. A split move and any action leave type 0, so nothing is polled this tick and
     * the next tick pops the inserted work.
     */
    private void runCommand() {
        if (this.commandCount == -1 || this.currentCommand != 0L) {
            if (this.currentCommand == 0L) {
                randomIdle();
                return;
            }
        } else {
            this.currentCommand = popCommand();
            // Fields mirror the packing in enqueue: 3, 10, 10 and 8 bits.
            this.commandType = (int)(this.currentCommand & 7L);
            this.cmdArg1 = (int)(this.currentCommand >> 3) & 1023;
            this.cmdArg2 = (int)(this.currentCommand >> 13) & 1023;
            this.cmdArg3 = (int)(this.currentCommand >> 23) & 255;
            switch (this.commandType) {
                case 1:
                    beginWait();
                    break;
                case 2:
                    beginState();
                    break;
                case 3:
                    applyAction();
                    break;
                case 4:
                case 5:
                case 6:
                    planMove();
                    break;
            }
        }
        this.commandType = (int)(this.currentCommand & 7L);
        switch (this.commandType) {
            case 1:
                checkWait();
                break;
            case 2:
                checkPause();
                break;
            case 4:
            case 5:
            case 6:
                advanceMove();
                break;
        }
    }

    private void planMove() {
        this.stepIndex = 0;
        this.startX = this.x;
        this.startY = this.y;
        this.targetX = this.cmdArg1;
        this.targetY = this.cmdArg2;
        this.moveDuration = this.cmdArg3;
        this.deltaX = this.startX - this.targetX;
        this.deltaY = this.startY - this.targetY;
        // Count of frame-sized pieces along the path; 0 means the move is run directly. Example:
        // dx 60 and dy 20 on a 33 by 23 frame give 1 + 0 = 1.
        int segments = Math.abs(this.deltaY) / this.frameHeight + Math.abs(this.deltaX) / this.frameWidth;
        // Horizontal distance per 100 of vertical distance, so values of 180 and up mean mostly
        // horizontal movement and values below 20 mostly vertical.
        int slope = this.deltaY == 0 ? 0 : Math.abs(this.deltaX) * 100 / Math.abs(this.deltaY);
        this.prevFlipX = this.flipX;
        this.prevFlipY = this.flipY;
        // Example: moving from (100, 50) to (160, 70) gives deltaX -60, deltaY -20 and slope 300,
        // so this branch picks state 9.
        if (this.startX < this.targetX && this.startY < this.targetY) {
            if (slope < 20) {
                this.state = 11;
            } else if (slope >= 20 && slope < 180) {
                this.state = 11;
            } else if (slope >= 180) {
                this.state = 9;
            }
        } else if (this.startX < this.targetX && this.startY >= this.targetY) {
            if (slope < 20) {
                this.state = 9;
            } else if (slope >= 20 && slope < 180) {
                this.state = 8;
            } else if (slope >= 180) {
                this.state = 9;
            }
        } else if (this.startX == this.targetX && this.startY < this.targetY) {
            if (slope < 20) {
                this.state = this.flipX ? 7 : 11;
            } else if (slope >= 20 && slope < 180) {
                this.state = this.flipX ? 7 : 11;
            } else if (slope >= 180) {
                this.state = this.flipX ? 5 : 9;
            }
        } else if (this.startX == this.targetX && this.startY >= this.targetY) {
            if (slope < 20) {
                this.state = this.flipX ? 5 : 9;
            } else if (slope >= 20 && slope < 180) {
                this.state = this.flipX ? 4 : 8;
            } else if (slope >= 180) {
                this.state = this.flipX ? 5 : 9;
            }
        } else if (this.startX > this.targetX && this.startY < this.targetY) {
            if (slope < 20) {
                this.state = 7;
            } else if (slope >= 20 && slope < 180) {
                this.state = 7;
            } else if (slope >= 180) {
                this.state = 5;
            }
        } else if (this.startX > this.targetX && this.startY >= this.targetY) {
            if (slope < 20) {
                this.state = 5;
            } else if (slope >= 20 && slope < 180) {
                this.state = 4;
            } else if (slope >= 180) {
                this.state = 5;
            }
        }

        updateFacing();
        // Every branch above sets a state in 4..11, so exactly one of flipX and flipY is now true.
        // The crosswise test is false only when facing switched from one flag to the other, and
        // that case is handled as a turn. Type 5, queued after a turn, always skips this.
        if (this.commandType == 5 || this.flipX != this.prevFlipY || this.flipY != this.prevFlipX) {
            // Type 6 pieces and moves shorter than one frame are not split. They keep
            // currentCommand and run in advanceMove.
            if (this.commandType != 6 && segments > 0) {
                int startAngle;
                int endAngle;
                int direction;
                // Moves at least a frame wide follow an arc; shorter ones become straight pieces.
                if (Math.abs(this.deltaX) >= this.frameWidth) {
                    if (this.startX < this.targetX) {
                        if (this.startY < this.targetY) {
                            startAngle = 360;
                            endAngle = 270;
                            direction = -20;
                        } else {
                            startAngle = 0;
                            endAngle = 90;
                            direction = 20;
                        }
                    } else if (this.startY < this.targetY) {
                        startAngle = 180;
                        endAngle = 270;
                        direction = 20;
                    } else {
                        startAngle = 180;
                        endAngle = 90;
                        direction = -20;
                    }

                    // The arc is centred on (startX, targetY) with radii |dx| and |dy|, spanning
                    // 90 in steps of 20.
                    walkArc(this.startX, this.targetY, Math.abs(this.deltaX), Math.abs(this.deltaY), startAngle, endAngle, direction);
                } else {
                    // Example: 3 segments from x 100 to 160 run 120, then 140, then 160, each for
                    // moveDuration / 3 ticks. Inserting from the far end back leaves them in
                    // order.
                    insertFirst(6, this.targetX, this.targetY, this.moveDuration / segments);
                    for (int i = segments - 1; i >= 1; i--) {
                        insertFirst(6, this.startX - this.deltaX * i / segments, this.startY - this.deltaY * i / segments, this.moveDuration / segments);
                    }
                }
                // Dropping the original move lets the next tick start the first inserted piece.
                this.currentCommand = 0L;
            }
        } else {
            // Turn sequence, in run order: state 12 or 13 held for 50, state 0 held for 50, then
            // this same move again as type 5.
            this.frame = 0;
            this.state = this.flipX ? 12 : 13;
            updateFacing();
            insertFirst(5, this.cmdArg1, this.cmdArg2, this.cmdArg3);
            insertFirst(2, 0, 50, 1);
            if (this.flipX) {
                insertFirst(2, 12, 50, 1);
            } else {
                insertFirst(2, 13, 50, 1);
            }
            this.currentCommand = 0L;
        }
    }

    /**
     * Queues the arc as type 6 pieces ahead of everything else. The target goes in first, then one
     * computeCurvePoint result per step, each inserted at the front. Example: a span of 90 with
     * step 20 gives 4 steps, each lasting moveDuration / 4 ticks with a floor of 5. The target
     * piece has no floor.
     */
    private void walkArc(int centerX, int centerY, int width, int height, int startAngle, int endAngle, int direction) {
        int segments = Math.abs(startAngle - endAngle) / Math.abs(direction);
        insertFirst(6, this.targetX, this.targetY, this.moveDuration / segments);
        do {
            startAngle += direction;
            AquariumScene.computeCurvePoint(centerX, centerY, width, height, startAngle / 10);
            insertFirst(6, AquariumScene.curveX, AquariumScene.curveY, Math.max(5, this.moveDuration / segments));
        } while (Math.abs(startAngle - endAngle) > Math.abs(direction));
    }

    /**
     * Holds for cmdArg1, which counts in seconds when cmdArg2 is 2.
     */
    private void beginWait() {
        this.startTime = GameCanvas.currentTime;
        setTimeout(this.cmdArg1, this.cmdArg2);
    }

    private void beginState() {
        this.startTime = GameCanvas.currentTime;
        this.state = this.cmdArg1;
        this.frame = 0;
        setTimeout(this.cmdArg2, this.cmdArg3);
    }

    /**
     * Unit 2 multiplies by 1000, so randomIdle's wait of 3 becomes 3000. Any other unit keeps the
     * value as given.
     */
    private void setTimeout(int value, int unit) {
        if (unit == 2) {
            this.timeout = value * 1000;
        } else {
            this.timeout = value;
        }
    }

    /**
     * Any value other than 4 or 5 goes to AquariumScene.handleEvent along with cmdArg2, including
     * the 2 and 3 queued by randomIdle. The command finishes at once.
     */
    private void applyAction() {
        switch (this.cmdArg1) {
            case 4:
                this.wandering = true;
                break;
            case 5:
                this.wandering = false;
                break;
            default:
                AquariumScene.handleEvent(this.cmdArg1, this.cmdArg2);
                break;
        }
        this.currentCommand = 0L;
    }

    /**
     * Linear steps from start toward target, one per tick. With start x 100, target 160 and
     * moveDuration 30, step 15 gives 100 - (-60 * 15 / 30) = 130. Reaching moveDuration snaps to
     * the target, so a move takes moveDuration + 1 ticks and a zero length never divides.
     */
    private void advanceMove() {
        if (this.stepIndex < this.moveDuration) {
            this.x = this.startX - this.deltaX * this.stepIndex / this.moveDuration;
            this.y = this.startY - this.deltaY * this.stepIndex / this.moveDuration;
            this.stepIndex++;
        } else {
            this.x = this.targetX;
            this.y = this.targetY;
            this.currentCommand = 0L;
            // A speed change made during the move takes effect only here.
            if (this.nextDuration != -1) {
                this.moveDuration = this.nextDuration;
                this.pendingDuration = this.nextDuration;
                this.nextDuration = -1;
            }
        }
        updateFacing();
    }

    private void checkWait() {
        // Math.abs also ends the wait if the clock value falls back by more than the timeout.
        if (Math.abs(GameCanvas.currentTime - this.startTime) > this.timeout) {
            this.currentCommand = 0L;
        }
    }

    private void checkPause() {
        updateFacing();
        if (Math.abs(GameCanvas.currentTime - this.startTime) > this.timeout) {
            // Clearing every flag makes the next planned move count as a change of facing, so it
            // takes the move path rather than a turn.
            if (this.state >= 1 && this.state <= 3) {
                this.flipX = false;
                this.flipY = false;
                this.prevFlipX = false;
                this.prevFlipY = false;
            }
            this.currentCommand = 0L;
        }
    }

    /**
     * Adds one random behaviour, and only when the character is autonomous, wandering and has an
     * empty queue. spread is 1 to 3.
     */
    private void randomIdle() {
        if (this.autonomous && this.wandering && this.commandCount <= -1) {
            int spread = 1 + (AquariumScene.random.nextInt() & 255) % 3;
            switch ((AquariumScene.random.nextInt() & 255) % 5) {
                case 0:
                    // Small drift: offsets of -19 to 20 are scaled by (10 + speed) / 110, so at
                    // speed 45 an offset of 20 becomes 10. enqueue then clamps the target to the
                    // bounds.
                    enqueue(4, this.x + (20 - Math.abs(AquariumScene.random.nextInt()) % 40) * (10 + this.speed) / 110, this.y + (20 - Math.abs(AquariumScene.random.nextInt()) % 40) * (10 + this.speed) / 110, this.pendingDuration);
                    break;
                case 1:
                    // Wide drift: offsets run up to about half the allowed range either way,
                    // scaled the same way.
                    enqueue(4, this.x + ((this.maxX - this.minX >> 1) - Math.abs(AquariumScene.random.nextInt()) % (this.maxX - this.minX)) * (10 + this.speed) / 110, this.y + ((this.maxY - this.minY >> 1) - Math.abs(AquariumScene.random.nextInt()) % (this.maxY - this.minY)) * (10 + this.speed) / 110, this.pendingDuration);
                    break;
                case 2:
                    // Pause for spread seconds.
                    enqueue(1, spread, 2, 0);
                    break;
                case 3:
                    // Anchor visits happen only at speed 50 or more. A large character picks
                    // either anchor with equal odds and then raises event 3 or 2. Event 2 is
                    // skipped while AquariumScene.chestState is 2.
                    if (this.speed < 50) {
                        break;
                    }
                    if (!this.large) {
                        enqueue(4, this.anchorX, this.anchorY, this.pendingDuration);
                        break;
                    }
                    if ((AquariumScene.random.nextInt() & 255) % 2 == 0) {
                        enqueue(4, this.anchorX, this.anchorY, this.pendingDuration);
                        enqueue(3, 3, 0, 0);
                    } else {
                        enqueue(4, this.altAnchorX, this.altAnchorY, this.pendingDuration);
                        if (AquariumScene.chestState != 2) {
                            enqueue(3, 2, 0, 0);
                        }
                    }
                    break;
                case 4:
                    // Bob: spread moves that alternate between y - 2 and y + 2, all measured from
                    // the same starting y.
                    int i = 0;
                    while (i < spread) {
                        int offset = i % 2 == 0 ? -2 : 2;
                        enqueue(4, this.x, this.y + offset, this.pendingDuration);
                        i++;
                    }
                    break;
            }
        }
    }

    /**
     * The frame advances once frameTimer passes 3 + (100 - speed) / 20, which is every 4 ticks at
     * speed 100 and every 9 at speed 0. The command queue then runs, so this is the per-tick entry
     * point.
     */
    public void animate() {
        if (this.frameTimer > 3 + (100 - this.speed) / 20) {
            switch (this.state) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    this.frame = (this.frame + 1) % this.frameCount;
                    break;
                // Kind 2 in state 3 skips frame 0. With 3 frames it alternates 1 and 2; with 2
                // frames it stays on 1.
                case 3:
                    if (this.kind == 2) {
                        this.frame = 1 + this.frame % (this.frameCount - 1);
                    } else {
                        this.frame = (this.frame + 1) % this.frameCount;
                    }
                    break;

                // All other states, including the turn states 12 and 13, hold frame 0.
                default:
                    this.frame = 0;
                    break;
            }
            this.frameTimer = 0;
        }
        this.frameTimer++;
        runCommand();
    }

    public boolean isBusy() {
        return this.commandCount >= 0 || this.currentCommand != 0L;
    }

    /**
     * Turning autonomy on refills an empty queue at once instead of on the next tick.
     */
    public void setAutonomous(boolean value) {
        this.autonomous = value;
        if (value) {
            randomIdle();
        }
    }

    /**
     * Square test around the probe with strict bounds: radius 5 accepts offsets up to 6 on each
     * axis.
     */
    public boolean isNear(int x, int y, int radius) {
        return Math.abs(this.probeX - x) < 2 + radius && Math.abs(this.probeY - y) < 2 + radius;
    }

    public void updateFacing() {
        if (this.large) {
            this.probeX = this.x + probeOffsets[2 * this.state];
            this.probeY = this.y + probeOffsets[2 * this.state + 1];
        }
        // The 4 bit sets flipX and the 8 bit sets flipY, so states 4 to 7 give flipX and 8 to 11
        // give flipY. Other states leave both flags unchanged.
        if (this.state >= 4 && this.state <= 11) {
            this.flipX = (this.state & 4) != 0;
            this.flipY = (this.state & 8) != 0;
        }
    }
}
