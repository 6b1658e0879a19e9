/*
 * Runs the game loop on its own thread and provides the shared services the game's screens use:
 * key state, tagged text layout with scrolling, queued sound requests, a clip stack, a screen
 * stack, soft-key commands, record-store saves and per-language text. Key events from the event
 * thread only set bits in keyBits, and run() snapshots them once per frame so that isKeyPressed,
 * isKeyReleased and isKeyDown give stable answers for the whole frame. Each frame, run() handles
 * any pending screen switch, calls repaint and serviceRepaints so paint and renderFrame finish,
 * services sound requests in updateScreen, and then sleeps in limitFrameRate. Almost all state is
 * static, so startGame must run first: run() builds the font, clip stack, screen stack and
 * instance before any other helper can work.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * The name list that loadSounds hands to the SoundPlayer constructor.
     */
    public static final String[] SOUND_NAMES = {
        "bubble",
        "clean",
        "eat",
        "glass_tap",
        "happy",
        "nemo_title",
        "ring_1",
        "ring_2",
        "ring_3",
        "ring_4",
        "sad",
        "warning"
    };
    /**
     * Stays null until loadSounds runs, and stopSound and updateScreen dereference it.
     */
    static SoundPlayer sound;
    /**
     * Only the key handlers write keyBits; keyBitsPrev and keyBitsOld hold its value as
     * snapshotted on this frame and on the previous frame.
     */
    public static int keyBits = 0;
    public static int keyBitsPrev = 0;
    public static int keyBitsOld = 0;
    public static void resetKeys() { keyBitsOld = keyBitsPrev = keyBits = 0x0; }
    /**
     * Digit keys 0 to 9 (MIDP codes 48 to 57) map in order to bits 1 to 512, star (42) to 1024 and
     * pound (35) to 2048, so key 53 sets 32. Codes 6 and 7, positive or negative, choose a
     * soft-key command and set no bit. Any other code goes through getGameAction, whose UP, LEFT,
     * RIGHT, DOWN and FIRE values (1, 2, 5, 6, 8) set 4096, 8192, 16384, 32768 and 65536.
     */
    public void handleKeyPress(int keyCode) {
        switch (keyCode) {
        case 56:
            pressKeys(256);
            break;
        case 57:
            pressKeys(512);
            break;
        case 50:
            pressKeys(4);
            break;
        case 52:
            pressKeys(16);
            break;
        case 54:
            pressKeys(64);
            break;
        case 48:
            pressKeys(1);
            break;
        case 55:
            pressKeys(128);
            break;
        case 51:
            pressKeys(8);
            break;
        case 53:
            pressKeys(32);
            break;
        case 49:
            pressKeys(2);
            break;
        case -6:
        case 6:
            selectLeftSoftKey();
            break;
        case -7:
        case 7:
            selectRightSoftKey();
            break;
        case 35:
            pressKeys(2048);
            break;
        case 42:
            pressKeys(1024);
            break;
        // getGameAction can throw on a code the device does not know; that exception is swallowed
        // and the key is ignored.
        default:
            try {
                switch (getGameAction(keyCode)) {
                case 2:
                    pressKeys(8192);
                    break;
                case 5:
                    pressKeys(16384);
                    break;
                case 6:
                    pressKeys(32768);
                    break;
                case 1:
                    pressKeys(4096);
                    break;
                case 8:
                    pressKeys(65536);
                    break;
                }
            } catch (Exception exception) {
            }
        }
    }
    /**
     * Mirrors handleKeyPress bit for bit. Soft keys set no bit on press, so they have no case
     * here.
     */
    public void handleKeyRelease(int keyCode) {
        switch (keyCode) {
        case 56:
            releaseKeys(256);
            break;
        case 57:
            releaseKeys(512);
            break;
        case 50:
            releaseKeys(4);
            break;
        case 52:
            releaseKeys(16);
            break;
        case 54:
            releaseKeys(64);
            break;
        case 48:
            releaseKeys(1);
            break;
        case 55:
            releaseKeys(128);
            break;
        case 51:
            releaseKeys(8);
            break;
        case 53:
            releaseKeys(32);
            break;
        case 49:
            releaseKeys(2);
            break;
        case 35:
            releaseKeys(2048);
            break;
        case 42:
            releaseKeys(1024);
            break;
        default:
            try {
                switch (getGameAction(keyCode)) {
                case 1:
                    releaseKeys(4096);
                    break;
                case 8:
                    releaseKeys(65536);
                    break;
                case 5:
                    releaseKeys(16384);
                    break;
                case 6:
                    releaseKeys(32768);
                    break;
                case 2:
                    releaseKeys(8192);
                    break;
                }
            } catch (Exception exception) {
            }
        }
    }
    public static void pressKeys(int bits) { keyBits |= bits; }
    /**
     * XOR with all ones is the complement of bits, so only those bits are cleared; for example,
     * keyBits 0x24 with bits 4 gives 0x20.
     */
    public static void releaseKeys(int bits) { keyBits &= 0xffffffff ^ bits; }
    /**
     * Call this once at the start of each frame, before any is* query. Changes to keyBits during
     * the frame are only seen on the next frame.
     */
    public void updateKeyState() {
        keyBitsOld = keyBitsPrev;
        keyBitsPrev = keyBits;
    }
    /**
     * True on the single frame when any bit in mask goes from clear in keyBitsOld to set in
     * keyBitsPrev. With Old 0, Prev 32 and mask 32 this is true; on the next frame Old is also 32,
     * so it is false.
     */
    public static boolean isKeyPressed(int mask) {
        if ((keyBitsPrev & (keyBitsOld ^ 0xffffffff) & mask) != 0) return true;
        return false;
    }
    public static boolean isKeyReleased(int mask) {
        // This mirrors isKeyPressed: the bit was set in the older snapshot and is clear in the
        // newer one.
        if (((keyBitsPrev ^ 0xffffffff) & keyBitsOld & mask) != 0) return true;
        return false;
    }
    /**
     * Tests only the latest snapshot, so a press and release that both fall between two snapshots
     * is never seen.
     */
    public static boolean isKeyDown(int mask) {
        if ((keyBitsPrev & mask) != 0) return true;
        return false;
    }
    private boolean layoutReady;
    /**
     * One row per segment: start index in text, kind (0 newline, 1 word, 2 tag), length in
     * characters, tag type and tag value.
     */
    private int[][] segments;
    /**
     * One row per laid-out line: start index, end index, pixel height, kind (1 for an empty line),
     * and from column 4 the pixel widths of the runs between align tags.
     */
    private int[][] lines;
    private String text;
    private TextBlock[] blocks;
    private int maxSegments;
    private int maxLines;
    private int segmentCount;
    private int lineCount;
    private int charIndex;
    /**
     * Index of the top visible line. scrollUp and scrollDown move it, and drawText sets
     * hasMoreLines when lines remain below the visible area.
     */
    private int firstLine;
    private boolean hasMoreLines;
    private int arrowSize;
    private int alignment;
    private int colorValue;
    private int blockIndex;
    private int currentSegment;
    private int searchFrom;
    private long lastFrameTime;
    private int tagType;
    private int tagValue;
    private int iconId;
    private int entryCount;
    public int iconWidth;
    public int iconHeight;
    public int textColor;
    /**
     * Zero capacities make the next showText choose its default sizes again. Until then, grown
     * capacities carry over from one call to the next.
     */
    private void resetLayout() {
        layoutReady = false;
        maxSegments = 0;
        maxLines = 0;
        lastFrameTime = -1L;
    }
    /**
     * Set when the text changes or scrolls, and cleared once drawText has finished drawing.
     */
    public boolean repaintPending;
    public int width;
    public int height;
    public static int screenState;
    /**
     * requestType is 1 to play and 5 to stop; updateScreen serves it and then clears it.
     * screenState values 7, 8 and 9 take priority over any request.
     */
    public static int requestType;
    public static int requestId;
    public static boolean requestLoop;
    public static int currentId;
    public static boolean currentLoop;
    public static boolean noMusic;
    public static boolean playing;
    public static boolean pendingStop;
    private static boolean resetFlag;
    protected static Command pendingCommand;
    protected static Displayable pendingDisplay;
    public static int[] stateArray;
    public static int menuSelection;
    public static int menuItemCount;
    public static StringBuffer textBuffer;
    public static boolean softKeysDirty;
    public static boolean softKeysWereDirty;
    public static boolean prevDirty;
    public static boolean fullRepaint;
    public static boolean nextFullRepaint;
    public static boolean saveCreated;
    public static Graphics currentGraphics;
    boolean painting;
    protected static String[] strings;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Sixteen rows of x, y, width and height. Row 0 is the full screen area set by resetClip, and
     * clipDepth indexes the clip that is in force.
     */
    private static int[][] clipStack;
    private static int clipDepth;
    final int maxDelay;
    /**
     * Wraps a single block in an array for the main overload.
     */
    public void showText(String newText, TextBlock textblock, int width, int height) {
        showText(newText, new TextBlock[]{textblock}, width, height);
    }
    // Splits the text into word, newline and tag segments (tags: <a?> align, <w?> wrap, <c..> <d..> <f..> values), then into lines
    public void showText(String newText, TextBlock[] textblocks, int width, int height) {
        // layoutReady stays false until the very end, so drawText draws nothing from a layout that
        // is only half built.
        clearText();
        // Falls back to defaults of 200 segments and 50 lines; either array doubles on demand.
        if (maxSegments == 0 && maxLines == 0) {
            maxSegments = 200;
            maxLines = 50;
        }
        repaintPending = true;
        this.height = height;
        this.width = width;
        blocks = textblocks;
        segments = new int[maxSegments][5];
        lines = new int[maxLines][8];
        segmentCount = 0;
        lineCount = 0;
        currentSegment = 0;
        iconWidth = 0;
        iconHeight = 0;
        blockIndex = 0;
        iconId = 0;
        tagType = 0;
        tagValue = 0;
        entryCount = 0;
        charIndex = 0;
        firstLine = 0;
        hasMoreLines = false;
        // 0xFF0000, which is red in the RGB format that Graphics.setColor uses; drawText uses it
        // for the scroll arrows.
        textColor = 16711680;
        // Arrow size is half the first block's height, so a height of 14 gives 7.
        arrowSize = textblocks[0].getHeight();
        arrowSize /= 2;
        text = newText;
        int textLength = text.length();
        int segmentLength = 0;
        charIndex = 0;
        boolean inWord = false;
        // First pass: split the text into segments. setSegmentWidth closes the open row and
        // advances segmentCount, so each addSegment must be followed by exactly one
        // setSegmentWidth before the next one.
        do {
            if (charIndex >= textLength) break;
            char c = text.charAt(charIndex);
            // A newline closes any open word and becomes its own kind-0 segment of length 1.
            if (c == '\n') {
                if (inWord) {
                    inWord = false;
                    setSegmentWidth(segmentLength);
                    segmentLength = 0;
                }
                if (!addSegment(charIndex, 0)) return;
                setSegmentWidth(1);
            } else if (c == '<') {
                if (inWord) {
                    inWord = false;
                    setSegmentWidth(segmentLength);
                    segmentLength = 0;
                }
                if (!addSegment(charIndex, 2)) {
                    return;
                }
                segmentLength = 1;
                charIndex++;
                char tagChar = text.charAt(charIndex);
                if (tagChar == 'a') {
                    char alignChar = text.charAt(++charIndex);
                    tagType = 2;
                    // The three alignment values match the Graphics anchors LEFT (4), RIGHT (8)
                    // and HCENTER (1). Any other letter keeps the previous tagValue.
                    if (alignChar == 'l') {
                        tagValue = 4;
                    } else if (alignChar == 'r') {
                        tagValue = 8;
                    } else if (alignChar == 'c') {
                        tagValue = 1;
                    }
                    setTag(tagType, tagValue);
                    segmentLength += 3;
                } else if (tagChar == 'w') {
                    // Only 'l' turns wrapping off (value 0); any other letter turns it on.
                    char wrapChar = text.charAt(++charIndex);
                    tagType = 5;
                    if (wrapChar == 'l') {
                        tagValue = 0;
                    } else {
                        tagValue = 1;
                    }
                    setTag(tagType, tagValue);
                    segmentLength += 3;
                } else if (tagChar != 'c' && tagChar != 'f' && tagChar != 'd') {
                    // An unknown tag is scanned up to its closing bracket and stored as type 6,
                    // which layout and applyTag both ignore. For a four-character tag such as
                    // "<xy>", the length ends at 4. A tag with no closing bracket makes charAt
                    // throw out of this method.
                    segmentLength = 2;
                    while (text.charAt(charIndex) != '>') {
                        charIndex++;
                        segmentLength++;
                    }
                    charIndex--;
                    setTag(6, 0);
                } else {
                    // A 'c' tag holds a hex colour (type 1), a 'd' tag an icon id (type 4) and an
                    // 'f' tag a block index (type 3). For a 'c' tag with digits 00ff00, the value
                    // is 65280 and the length is 1 + 2 + 6 = 9.
                    if (tagChar == 'c') {
                        tagType = 1;
                    } else if (tagChar == 'd') {
                        tagType = 4;
                    } else {
                        tagType = 3;
                    }
                    charIndex++;
                    int digitCount = 0;
                    while (text.charAt(charIndex + digitCount) != '>') {
                        digitCount++;
                    }
                    tagValue = Integer.parseInt(text.substring(charIndex, charIndex + digitCount), tagChar == 'c' ? 16 : 10);
                    // Leaves charIndex on the last digit; the increments below then step over the
                    // closing bracket.
                    charIndex += digitCount - 1;
                    setTag(tagType, tagValue);
                    segmentLength += 2 + digitCount;
                }
                charIndex++;
                setSegmentWidth(segmentLength);
                segmentLength = 0;
            } else if (c <= ' ' && (c != ' ' || charIndex == 0 || text.charAt(charIndex - 1) != ' ')) {
                if (segmentLength > 0) {
                    inWord = false;
                    if (c == ' ') {
                        segmentLength++;
                    }
                    setSegmentWidth(segmentLength);
                    segmentLength = 0;
                }
            } else if (c == '\\' && charIndex + 1 < textLength && text.charAt(charIndex + 1) == 'n') {
                if (inWord) {
                    inWord = false;
                    setSegmentWidth(segmentLength);
                    segmentLength = 0;
                }
                if (!addSegment(charIndex, 0)) {
                    return;
                }
                setSegmentWidth(2);
                charIndex++;
            } else if (inWord) {
                segmentLength++;
            } else {
                inWord = true;
                segmentLength = 1;
                if (!addSegment(charIndex, 1)) {
                    return;
                }
            }
            charIndex++;
        } while (true);
        // Closes a word that runs to the end of the text.
        if (inWord) {
            setSegmentWidth(segmentLength);
        }
        // The wrap mode is 1 by default. lineWidth is the width so far on the current line and
        // lineHeight is its height, which starts at font height + 5 and grows to the tallest tag or
        // block on the line.
        int wrapMode = 1;
        int wordWidth = 0;
        lines[lineCount][0] = 0;
        lines[lineCount][3] = 0;
        int lineWidth = 0;
        int lineHeight = getFontHeight() + 5;
        boolean lineHasTag = false;
        int segment = 0;
        // Second pass: walk the segments, add up pixel widths and emit lines through addLine. Each
        // addLine seeds the next row's start.
        for (; segment < segmentCount; segment++) {
            int kind = segments[segment][1];
            int start = segments[segment][0];
            int length = segments[segment][2];
            if (kind == 2) {
                int tag = segments[segment][3];
                int value = segments[segment][4];
                if (tag == 5) {
                    // With wrapping off (value 0), a word that does not fit in the space left on
                    // the line goes to the character-splitting branch instead of moving whole to a
                    // new line.
                    wrapMode = value == 1 ? 1 : 0;
                } else if (tag == 4) {
                    // onTag is a hook that does nothing here; layout reads iconWidth and
                    // iconHeight right after it, so an override must set them for the icon id.
                    onTag(value);
                    lineWidth += iconWidth;
                    lineHeight = iconHeight > lineHeight ? iconHeight : lineHeight;
                } else if (tag == 2) {
                    // Stores the width of the run since the previous align tag. For example, with
                    // lineWidth 50 and an earlier run of 20, this stores 30. Rows have 8 columns,
                    // so a line holds at most three align tags plus its final run.
                    int runWidth = lineWidth;
                    for (int run = 0; run < entryCount; run++) {
                        runWidth -= lines[lineCount][4 + run];
                    }
                    lines[lineCount][4 + entryCount] = runWidth;
                    entryCount++;
                } else if (tag == 3) {
                    blockIndex = value;
                    // A block tag switches blocks and raises the line height to at least that
                    // block's height.
                    lineHeight = blocks[blockIndex].getHeight() > lineHeight ? blocks[blockIndex].getHeight() : lineHeight;
                }
                // Marks the line as non-empty, so a newline after a line holding only tags still
                // closes a normal line.
                lineHasTag = true;
            } else {
                if (kind == 1) {
                    wordWidth = font.stringWidth(text.substring(start, start + segments[segment][2]));
                }
                // Leaves a 1-pixel margin on each side, which matches the left inset of 1 in
                // drawText.
                int maxWidth = width - 2;
                if (kind == 0) {
                    // For "hi\nyo", the line closes at index 2 (the end of "hi") and the next one
                    // starts at 3, just after the newline. A newline on a line with nothing on it
                    // makes an empty kind-1 line that is one font height tall.
                    if (lineWidth > 0 || lineHasTag) {
                        if (!addLine(0, lineWidth, lineHeight, segments[segment - 1][0] + segments[segment - 1][2], start + length)) return;
                    } else {
                        lines[lineCount][0] = start;
                        if (!addLine(1, 0, getFontHeight(), start + length, start + length)) return;
                    }
                    lineHasTag = false;
                    lineWidth = 0;
                    lineHeight = getFontHeight() + 5;
                } else if ((wrapMode != 0 || lineWidth + wordWidth < maxWidth) && !(wordWidth >= maxWidth)) {
                    // The test uses the width of the word without its trailing space. This lets a
                    // word fit flush at the edge, while lineWidth still advances by the width
                    // including the space.
                    if (lineWidth + font.stringWidth(text.substring(start, length + start).trim()) < maxWidth) lineWidth += wordWidth;
                    else {
                        if (!addLine(0, lineWidth, lineHeight, start, start)) return;
                        // The word that did not fit opens the new line, and its width here
                        // includes its trailing space.
                        lineWidth = font.stringWidth(text.substring(start, length + start));
                        lineHasTag = false;
                        lineHeight = getFontHeight() + 5;
                    }
                } else {
                    // word does not fit: break it character by character
                    int pieceStart = start;
                    for (int offset = 0; offset < length; offset++) {
                        int charWidth = font.charWidth(text.charAt(pieceStart + offset));
                        // Each character that would cross maxWidth starts a new line at that
                        // character.
                        if (lineWidth + charWidth > maxWidth) {
                            if (!addLine(0, lineWidth, lineHeight, start + offset, start + offset)) return;
                            pieceStart = start + offset;
                            lineHasTag = false;
                            lineWidth = charWidth;
                            lineHeight = getFontHeight() + 5;
                        } else lineWidth += charWidth;
                    }
                }
            }
            // The last segment flushes the final line. If that segment is a newline, a trailing
            // empty line is added at the first block's height.
            if (segment == segmentCount - 1) {
                if (kind == 0) {
                    if (lineWidth > 0 || lineHasTag) {
                        if (!addLine(0, lineWidth, lineHeight, segments[segment - 1][0] + segments[segment - 1][2], start + length)) return;
                    } else {
                        lines[lineCount][0] = start;
                        if (!addLine(1, 0, blocks[0].getHeight(), start + length, start + length)) return;
                    }
                } else if (!addLine(0, lineWidth, lineHeight, start + length, start + length)) return;
            }
        }
        layoutReady = true;
    }
    /**
     * When full, doubles the capacity (200 becomes 400) and copies the filled rows across. Only
     * columns 0 and 1 are written here; setTag and setSegmentWidth fill the rest.
     */
    private boolean addSegment(int start, int kind) {
        if (segmentCount == maxSegments) {
            maxSegments *= 2;
            int[][] grown = new int[maxSegments][5];
            for (int row = 0; row < segmentCount; row++) {
                for (int column = 0; column < 5; column++) grown[row][column] = segments[row][column];
            }
            segments = null;
            System.gc();
            segments = grown;
        }
        segments[segmentCount][0] = start;
        segments[segmentCount][1] = kind;
        return true;
    }
    /**
     * Writes into the row that addSegment opened and setSegmentWidth has not yet closed.
     */
    private void setTag(int type, int value) {
        segments[segmentCount][3] = type;
        segments[segmentCount][4] = value;
    }
    private void setSegmentWidth(int length) { segments[segmentCount++][2] = length; }
    /**
     * Closes the current row: its final run width is lineWidth minus the runs already recorded by
     * align tags. It then advances lineCount and grows the array before seeding the next row's
     * start. Because of that order, row lineCount always exists, and drawText relies on this.
     */
    private boolean addLine(int kind, int lineWidth, int lineHeight, int end, int nextStart) {
        lines[lineCount][3] = kind;
        int lastRun = lineWidth;
        for (int run = 0; run < entryCount; run++) lastRun -= lines[lineCount][4 + run];
        lines[lineCount][4 + entryCount] = lastRun;
        lines[lineCount][2] = lineHeight;
        lines[lineCount++][1] = end;
        if (lineCount == maxLines) {
            maxLines *= 2;
            int[][] grown = new int[maxLines][8];
            for (int row = 0; row < lineCount; row++) {
                for (int column = 0; column < 8; column++) grown[row][column] = lines[row][column];
            }
            lines = null;
            System.gc();
            lines = grown;
        }
        lines[lineCount][0] = nextStart;
        entryCount = 0;
        return true;
    }
    public void clearText() {
        segments = null;
        lines = null;
        blocks = null;
        layoutReady = false;
    }
    /**
     * Hook for subclasses; layout and drawText both read iconWidth and iconHeight right after
     * calling it.
     */
    public void onTag(int icon) {
    }
    public void drawOverlay(Graphics graphics, int icon, int x, int y) {
    }
    /**
     * Replays every tag that lies before the first visible line so that alignment, colour, block
     * and icon state match, then draws lines while their heights fit between the arrow areas. An
     * up arrow appears when the view is scrolled, and a down arrow when lines remain below.
     */
    public void drawText(Graphics graphics, int left, int top) {
        if (layoutReady) {
            blockIndex = 0;
            font.setPage(1);
            int tagStart = 0;
            alignment = 4;
            searchFrom = 0;
            currentSegment = -1;
            boolean tagPending;
            // Stops with currentSegment on the first tag at or after the first visible line; that
            // tag is pending and has not been applied yet.
            for (tagPending = findNextTag(); (tagPending
                                               && (segments[currentSegment][0] < (lines
                                                                               [firstLine][0])));
                 tagPending = findNextTag()) applyTag();
            if (firstLine != 0) drawArrow(graphics, left + width / 2, top + 1, 2, arrowSize, textColor);
            // Height left after two arrow heights and 4 pixels of padding: a height of 100 with
            // arrowSize 7 leaves 82.
            int spaceLeft = height - (arrowSize << 1) - 4;
            int drawX = left + 1;
            int drawY = top + arrowSize + 2;
            if (screenHeight > 130) drawY += 4;
            int rowHeight = lines[firstLine][2];
            int drawn = 0;
            while (spaceLeft >= rowHeight) {
                int lineStart = lines[firstLine + drawn][0];
                int lineEnd = lines[firstLine + drawn][1];
                // The row at index lineCount is always allocated by addLine, so the reads above
                // stay in bounds even when this break is taken.
                if (firstLine + drawn == lineCount) break;
                if (currentSegment > -1) tagStart = segments[currentSegment][0];
                // Starting at 0 selects column 4, the width of the run before the line's first
                // align tag; each align tag applied on this line moves to the next column.
                entryCount = 0;
                // A centred run starts at width/2 minus half the run width: width 120 and a run of
                // 40 give 40.
                if (alignment == 1) drawX = (width / 2
                                          - lines[firstLine + drawn][4 + entryCount] / 2);
                else if (alignment == 8) drawX = (width - 1
                                               - lines[firstLine + drawn][4 + entryCount]);
                else if (alignment == 4) drawX = 1;
                drawX += left;
                // No pending tag falls inside this line, so the whole substring is drawn at once,
                // unless the line is empty.
                if (!tagPending || tagStart >= lineEnd || tagStart < lineStart) {
                    if (lines[firstLine + drawn][3] == 0) font.drawString(graphics, text.substring(lineStart, lineEnd), drawX, drawY, 20);
                } else {
                    int pos = lineStart;
                    while (pos < lineEnd) {
                        // Inside the loop pos is below lineEnd, so this holds exactly when the
                        // pending tag starts at pos.
                        if ((lineEnd <= pos || tagStart >= pos) && tagStart <= pos) {
                            applyTag();
                            if (segments[currentSegment][3] == 4) {
                                drawOverlay(graphics, iconId, drawX, drawY);
                                onTag(iconId);
                                drawX += iconWidth;
                            } else if (segments[currentSegment][3] == 2) {
                                if (alignment == 1) drawX = (width / 2 - (lines
                                                                        [firstLine + drawn][4 + entryCount]) / 2);
                                else if (alignment == 8) drawX = (width - 1 - (lines
                                                                             [firstLine + drawn][4 + entryCount]));
                                else if (alignment == 4)
                                    drawX = 1;
                                drawX += left;
                            }
                            // Skips the tag's own characters using its segment length. When no
                            // tags remain, currentSegment stays on the last tag, whose start is
                            // behind pos, so only text is drawn from here on.
                            pos = tagStart + segments[currentSegment][2];
                            tagPending = findNextTag();
                            tagStart = segments[currentSegment][0];
                        } else {
                            int runEnd = lineEnd;
                            // A text run stops at the next tag when that tag lies inside this
                            // line.
                            if (tagStart < lineEnd && tagStart > pos) runEnd = tagStart;
                            font.drawString(graphics, text.substring(pos, runEnd), drawX, drawY, 20);
                            drawX += font.stringWidth(text.substring(pos, runEnd));
                            pos = runEnd;
                        }
                    }
                }
                spaceLeft -= rowHeight;
                drawY += rowHeight;
                // Loads the next row's height for the fit test at the top of the loop.
                if ((firstLine + drawn + 1 < lineCount)) rowHeight = lines[firstLine + drawn + 1][2];
                drawn++;
            }
            if (firstLine + drawn == lineCount) hasMoreLines = false;
            else hasMoreLines = true;
            if (hasMoreLines) drawArrow(graphics, left + width / 2, top + height - (arrowSize * 2 + 2) + arrowSize, 0, arrowSize, textColor);
            repaintPending = false;
        }
    }
    /**
     * Alignment values are Graphics anchors. A colour value of 0 selects font page 0, and any
     * other value selects page 1. A block tag picks the page again from the last colour.
     */
    private void applyTag() {
        int type = segments[currentSegment][3];
        int value = segments[currentSegment][4];
        if (type == 2) {
            alignment = value;
            entryCount++;
        } else if (type == 1) {
            colorValue = value;
            if (colorValue == 0) font.setPage(0);
            else font.setPage(1);
        } else if (type == 3) {
            blockIndex = value;
            if (colorValue == 0) font.setPage(0);
            else font.setPage(1);
        } else if (type == 4) iconId = value;
    }
    /**
     * Scans from the index after the last tag found. When none is left, it returns false and
     * leaves currentSegment unchanged.
     */
    private boolean findNextTag() {
        if (currentSegment >= segmentCount) return false;
        for (int index = searchFrom; index < segmentCount; index++) {
            if (segments[index][1] == 2) {
                currentSegment = index;
                searchFrom = currentSegment + 1;
                return true;
            }
        }
        return false;
    }
    /**
     * Draws a filled triangle one line at a time. Direction 0 points down with its wide edge at y,
     * direction 2 points up with its tip at y, and directions 1 and 3 point left and right at half
     * size. For direction 2 with size 7 at (60, 11), the base spans x 53 to 67 at y 18 and the tip
     * is at y 11.
     */
    public void drawArrow(Graphics graphics, int x, int y, int direction, int size, int color) {
        graphics.setColor(color);
        if (direction == 0) y -= size;
        else if (direction == 1) {
            x -= size;
            size /= 2;
        } else if (direction == 3) {
            x += size;
            size /= 2;
        }
        for (int step = 0; step <= size; step++)
            if (direction == 0)
                graphics.drawLine(x - size + step, y + size + step, x + size - step, y + size + step);
            else if (direction == 2)
                graphics.drawLine((x - size) + step, (y + size) - step, x + size - step, (y + size) - step);
            else if (direction == 1)
                graphics.drawLine(x + step, y + size / 2 + step, x
                                                                          + step, y + size / 2 - step);
            else if (direction == 3) graphics.drawLine(x - step, y
                                                                  + size / 2 + step, x - step, y
                                                                                                      + size / 2 - step);
    }
    public void scrollUp() {
        if (firstLine > 0) firstLine--;
        repaintPending = true;
    }
    public void scrollDown() {
        if (hasMoreLines) firstLine++;
        repaintPending = true;
    }
    static void resetState() {
        requestType = 0;
        screenState = 0;
        requestId = -1;
        requestLoop = false;
        currentId = -1;
        currentLoop = false;
        playing = false;
        resetFlag = false;
    }
    /**
     * Only records the request; updateScreen starts it on the loop thread. A second request in the
     * same frame overwrites the first.
     */
    public static void playSound(int id, boolean loop) {
        requestType = 1;
        requestId = id;
        requestLoop = loop;
    }
    public static void requestStopSound() {
        requestType = 5;
        requestId = -1;
    }
    public static void updateScreen() {
        // Screen states 7, 8 and 9 take priority; any pending sound request is kept and served on
        // a later frame.
        if (screenState == 7) {
            onScreenChange(true);
            screenState = 0;
        } else if (screenState == 8) {
            onScreenChange(false);
            screenState = 0;
        } else if (screenState == 9) {
            stopSound();
            resetState();
            screenState = 0;
        } else {
            switch (requestType) {
            case 1: {
                // 400 is the player's started state
                if (sound.getState() == 400) {
                    if (playing && (requestId == currentId) && currentLoop) break;
                    stopSound();
                }
                startSound(true);
                playing = true;
                break;
            }
            case 5: {
                stopSound();
                playing = false;
                break;
            }
            }
            // The request is cleared even when it was skipped.
            requestType = 0;
            requestId = -1;
        }
    }
    /**
     * Resets all request state and builds a new player from SOUND_NAMES.
     */
    public static void loadSounds(String[] fileNames) {
        resetState();
        sound = new SoundPlayer(SOUND_NAMES);
    }
    /**
     * fromRequest copies the requested id and loop flag. With noMusic set, the current id still
     * changes but nothing plays. Player exceptions are swallowed.
     */
    private static void startSound(boolean fromRequest) {
        pendingStop = false;
        try {
            if (fromRequest) {
                currentId = requestId;
                currentLoop = requestLoop;
            }
            if (!noMusic) {
                if (currentLoop) sound.playLoop(currentId);
                else sound.play(currentId);
            }
        } catch (Exception e) {
        }
    }
    public static void stopSound() { sound.stop(); }
    private static void onScreenChange(boolean state) {}
    /**
     * If the store has no records, this writes data as record 1 and sets saveCreated. Otherwise it
     * reads record 1 into data, overwriting the buffer, which must be large enough. Any failure is
     * silent.
     */
    public static void saveRecord(byte[] data, int length) {
        try {
            RecordStore recordstore
                = (RecordStore.openRecordStore
                   (new StringBuffer().append("b_")
                        .append("nemos").toString(),
                    true));
            if (recordstore.getNumRecords() == 0) {
                saveCreated = true;
                recordstore.addRecord(data, 0, length);
            } else {
                saveCreated = false;
                recordstore.getRecord(1, data, 0);
            }
            recordstore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    /**
     * Overwrites record 1, which therefore must already exist; saveValue calls saveRecord first
     * for this reason.
     */
    public static void updateRecord(byte[] data, int length) {
        try {
            RecordStore recordstore
                = (RecordStore.openRecordStore
                   (new StringBuffer().append("b_")
                        .append("nemos").toString(),
                    true));
            recordstore.setRecord(1, data, 0, length);
            recordstore.closeRecordStore();
        } catch (Exception e) {
        }
    }
    public void paint(Graphics graphics) {
        // Nothing is drawn while screen is 0 or negative. The dirty flags are copied and cleared
        // before the null and reentry checks.
        if (screen > 0) {
            softKeysWereDirty = fullRepaint;
            fullRepaint = false;
            prevDirty = nextFullRepaint;
            nextFullRepaint = false;
            if (graphics == null) return;
            if (painting) return;
            painting = true;
            try {
                currentGraphics = graphics;
                // Moves the origin to the centred view offset for renderFrame, then back to 0,0
                // for the soft-key bar.
                graphics.translate(offsetX - graphics.getTranslateX(),
                                   offsetY - graphics.getTranslateY());
                renderFrame(currentGraphics, graphics);
                graphics.translate(-graphics.getTranslateX(),
                                   -graphics.getTranslateY());
                // The soft-key strip lies below screenHeight, which is the bottom font-height band
                // reserved in layoutScreen. The left label sits 2 pixels from the left edge, and
                // the right label is right-aligned 2 pixels from the right edge.
                if (softKeysWereDirty || softKeysDirty) {
                    graphics.setClip(0, 0, getWidth(),
                                     getHeight() + 2);
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight, getWidth(),
                                      getHeight() - screenHeight + 2);
                    font.setPage(1);
                    if (softKeys[0] != null)
                        font.drawString(graphics, softKeys[0].getLabel(), 2, screenHeight, 20);
                    if (softKeys[1] != null) {
                        int labelWidth
                            = font.stringWidth(softKeys[1].getLabel());
                        font.drawString(graphics, softKeys[1].getLabel(),
                                        getWidth() - labelWidth - 2,
                                        screenHeight, 20);
                    }
                    softKeysDirty = false;
                }
                softKeysWereDirty = false;
                prevDirty = false;
                // After the cheat sequence completes, one frame is painted white and a full
                // repaint is forced for the next frame.
                if (cheatTriggered) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(),
                                      getHeight());
                    cheatTriggered = false;
                    fullRepaint = true;
                    nextFullRepaint = false;
                }
            } catch (Exception exception) {
            }
            painting = false;
        }
    }
    public int getFontHeight() {
        // Falls back to 12 until the font has loaded.
        int fontHeight = 12;
        if (font != null) fontHeight = font.getLineHeight();
        return fontHeight;
    }
    protected void keyPressed(int keyCode) {
        // The cheat sequence is tracked before the key is mapped, so cheat keys still reach the
        // game.
        checkCheat(keyCode);
        handleKeyPress(keyCode);
    }
    protected void keyReleased(int keyCode) { handleKeyRelease(keyCode); }
    protected void onVisibilityChange(boolean visible) {}
    public static void pushClip(int clip_x, int clip_y, int clip_width, int clip_height) {
        // Depth is capped at 15 above the base slot, and a push beyond that is dropped.
        if (clipDepth < 15) {
            clipDepth++;
            clipStack[clipDepth][0] = clip_x;
            clipStack[clipDepth][1] = clip_y;
            clipStack[clipDepth][2] = clip_width;
            clipStack[clipDepth][3] = clip_height;
        }
    }
    public static void setClipRect(Graphics graphics, int clip_x, int clip_y, int clip_width, int clip_height) {
        graphics.setClip(clip_x, clip_y, clip_width, clip_height);
        pushClip(clip_x, clip_y, clip_width, clip_height);
    }
    /**
     * Pops one level and applies the clip beneath it, so each call should pair with one
     * setClipRect.
     */
    public static void restoreClip(Graphics graphics) {
        clipDepth--;
        graphics.setClip(clipStack[clipDepth][0],
                         clipStack[clipDepth][1],
                         clipStack[clipDepth][2],
                         clipStack[clipDepth][3]);
    }
    public static void resetClip(Graphics graphics) {
        // Resets the stack to the base slot, which covers the full screen area above the soft-key
        // strip.
        clipDepth = 0;
        clipStack[clipDepth][0] = 0;
        clipStack[clipDepth][1] = 0;
        clipStack[clipDepth][2] = screenWidth;
        clipStack[clipDepth][3] = screenHeight;
        if (graphics != null) graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    public static int getClipX() { return clipStack[clipDepth][0]; }
    public static int getClipY() { return clipStack[clipDepth][1]; }
    public static int getClipWidth() { return clipStack[clipDepth][2]; }
    public static int getClipHeight() { return clipStack[clipDepth][3]; }
    public void layoutScreen() {
        screenWidth = getWidth();
        // Reserves one font height at the bottom for soft keys, caps the view at 120 by 118 and
        // centres it. For a 176 by 208 canvas with a 12-pixel font, the view is 120 by 118 at
        // offset 28, 39.
        screenHeight = getHeight() - getFontHeight();
        viewWidth = screenWidth > 120 ? 120 : screenWidth;
        viewHeight = screenHeight > 118 ? 118 : screenHeight;
        offsetX = screenWidth - viewWidth >> 1;
        offsetY = screenHeight - viewHeight >> 1;
        // Screens shorter than 118 pixels shift the view up by 2.
        if (screenHeight < 118) offsetY -= 2;
        resetClip(null);
        fullRepaint = true;
    }
    public void hideNotify() {
        // A pending restart takes priority over the hide handling.
        if (!restartRequested) hideRequested = true;
    }
    public void showNotify() {
    }
    /**
     * At 25 fps the period is 40 ms, or 100 ms when targetFps is 0. elapsed counts from lastTime,
     * which handleScreenEvents sets early in each frame, so 15 ms of work gives a 25 ms sleep. The
     * spin loop covers a sleep that wakes early.
     */
    private synchronized void limitFrameRate() {
        now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        long period;
        if (0L != targetFps) period = 1000L / targetFps;
        else period = 100L;
        long delay;
        if (0L + elapsed < period) delay = period - elapsed;
        else delay = 0L;
        if (delay > 0L) {
            try {
                Thread.sleep(delay);
            } catch (Exception exception) {
            }
            while (System.currentTimeMillis() - now < delay) {
            }
        }
    }
    public GameCanvas() { maxDelay = 120; }
    private static boolean initialized;
    public static int nextScreen;
    public static int screen;
    public static int previousScreen;
    public static int transitionFlag;
    public static int frameCount;
    public static int[] screenStack;
    public static int stackDepth;
    public Command[] menuCommands;
    /**
     * Passed as is to the BitmapFont constructor in run().
     */
    static final byte[][] fontData;
    public static BitmapFont font;
    protected static Command[] softKeys;
    /**
     * Set by openResource to the selected entry's offset and length.
     */
    public static int entryOffset;
    public static int entryLength;
    /**
     * Key codes that must arrive in order; cheatIndex counts how many have matched so far.
     */
    private static final int[] cheatCode;
    private boolean cheatTriggered;
    private int cheatIndex;
    public static boolean cheatOn;
    public static boolean hideRequested;
    public boolean restartRequested;
    public boolean running;
    public static long currentTime;
    private static long lastTime;
    private static long now;
    private static long targetFps;
    /**
     * The new thread runs run(), which performs all initialisation before the first frame.
     */
    public void startGame() {
        setFullScreenMode(true);
        new Thread(this).start();
    }
    public void run() {
        // One-time setup guarded by a static flag. clipStack and font must exist before
        // layoutScreen, because it calls getFontHeight and resetClip. screenStack must exist
        // before setScreen.
        if (!initialized) {
            try {
                Thread.sleep(0L);
            } catch (Exception exception) {
            }
            targetFps = 25L;
            instance = this;
            textBuffer.ensureCapacity(2048);
            softKeysWereDirty = true;
            clipStack = new int[16][4];
            screenStack = new int[16];
            nextScreen = 0;
            screen = -1;
            previousScreen = -1;
            running = true;
            menuCommands = new Command[2];
            softKeysWereDirty = true;
            prevDirty = true;
            softKeysDirty = true;
            resetLayout();
            font = new BitmapFont(fontData);
            font.load("xfont.png", "xfont.txt");
            font.setCharSpacing(1);
            font.setYOffset(1);
            resetKeys();
            layoutScreen();
            stackDepth = 0;
            loadLanguage();
            setScreen(0);
            lastTime = now = System.currentTimeMillis();
            initialized = true;
        }
        // Per-frame order: snapshot the keys, handle soft-key commands, switch screens, update,
        // handle restart or hide, paint synchronously, serve sounds, then wait.
        while (running) {
            updateKeyState();
            checkPendingCommand();
            // A screen switch runs checkTransition against the old screen and updateTransition
            // against the new one, and forces a full repaint.
            if (nextScreen != -1) {
                checkTransition();
                previousScreen = screen;
                screen = nextScreen;
                nextScreen = -1;
                updateTransition();
                fullRepaint = true;
                nextFullRepaint = false;
            }
            handleScreenEvents();
            if (restartRequested) {
                resetKeys();
                stopSound();
                onFrame();
                resetKeys();
                fullRepaint = true;
                restartRequested = false;
            }
            // After the canvas has been hidden, sound stops, keys reset and everything, including
            // the soft keys, is marked for repainting.
            if (hideRequested) {
                stopSound();
                onFrame();
                resetKeys();
                fullRepaint = true;
                repaintPending = true;
                nextFullRepaint = true;
                softKeysDirty = true;
                hideRequested = false;
            }
            repaint();
            // serviceRepaints waits until paint has finished, so drawing never overlaps the sound
            // and timing steps.
            serviceRepaints();
            updateScreen();
            limitFrameRate();
            // Advances 40 per frame, matching the 40 ms period, so frameCount roughly tracks
            // milliseconds since the last setScreen.
            frameCount += 40;
        }
        // The loop ends when screen -9 clears running; then the midlet's exit hook runs and the
        // MIDlet is destroyed.
        if (!running) {
            NemoMidlet.onExit();
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
        }
    }
    public static void resetScreenStack() { stackDepth = 0; }
    /**
     * Slot 0 of the stack is never used. Above depth 15 the screen is not stored, but nextScreen
     * still changes.
     */
    public static void pushScreen(int newState) {
        if (stackDepth < 15) {
            stackDepth++;
            screenStack[stackDepth] = newState;
        }
        nextScreen = newState;
    }
    public static void goBack() {
        // Never pops below depth 1. With screens 0 and 3 at depths 1 and 2, the depth drops to 1
        // and nextScreen becomes 0.
        if (stackDepth > 1) stackDepth--;
        nextScreen = screenStack[stackDepth];
    }
    public static void setScreen(int newState) {
        frameCount = 0;
        pushScreen(newState);
    }
    public boolean updateTransition() {
        boolean handled = false;
        switch (screen) {
        case -9:
        default:
            transitionFlag = 0;
            return handled;
        }
    }
    public boolean handleScreenEvents() {
        boolean handled = false;
        lastTime = System.currentTimeMillis();
        currentTime = lastTime;
        switch (screen) {
        case -9:
            // Screen -9 is the only case with behaviour: it stops sound and ends the loop.
            stopSound();
            running = false;
            return handled;
        default:
            return handled;
        }
    }
    public boolean checkTransition() {
        boolean handled = false;
        switch (screen) {
        case -9:
        default:
            return handled;
        }
    }
    public boolean renderFrame(Graphics screenGraphics, Graphics g) {
        boolean handled = false;
        switch (screen) {
        case -9:
        default:
            return handled;
        }
    }
    public boolean checkPendingCommand() {
        boolean handled = false;
        // No screen has a case, so handled stays false and a pending command stays set; the method
        // returns true only when nothing is pending.
        if (pendingCommand != null) {
            switch (screen) {
            default:
                break;
            }
            if (handled) {
                pendingCommand = null;
                pendingDisplay = null;
            }
        } else handled = true;
        return handled;
    }
    void setMenuLabels(String left, String right) {
        // When the left label equals strings[8], the two labels swap sides.
        if (left.equals(strings[8])) {
            String swap = left;
            left = right;
            right = swap;
        }
        setMenuLabel(1, left);
        setMenuLabel(2, right);
    }
    public void setMenuLabel(int slot, String label) {
        // Slot 1 becomes an OK command (type 4), which addCommand puts on the left key; slot 2
        // becomes a CANCEL command (type 3), which goes on the right. A label that has not changed
        // is kept as it is.
        slot--;
        if (menuCommands[slot] == null || !menuCommands[slot].getLabel().equals(label)) {
            if (menuCommands[slot] != null) removeCommand(menuCommands[slot]);
            menuCommands[slot]
                = new Command(label, slot != 0 ? 3 : 4, 1);
            addCommand(menuCommands[slot]);
        }
    }
    public void addCommand(Command command) {
        if (command != null) {
            // SCREEN, OK and ITEM commands (1, 4, 8) go to the left soft key; BACK, CANCEL, HELP,
            // STOP and EXIT (2, 3, 5, 6, 7) go to the right. Any other type is ignored, but the
            // soft keys are still marked dirty.
            switch (command.getCommandType()) {
            case 1:
            case 4:
            case 8:
                softKeys[0] = command;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                softKeys[1] = command;
                break;
            }
        }
        softKeysDirty = true;
    }
    public void removeCommand(Command command) {
        if (command == softKeys[0]) softKeys[0] = null;
        else if (command == softKeys[1]) softKeys[1] = null;
        softKeysDirty = true;
    }
    public static void selectLeftSoftKey() {
        // Only records the command, which may be null; checkPendingCommand consumes it on the loop
        // thread.
        pendingCommand = softKeys[0];
        pendingDisplay = null;
    }
    public static void selectRightSoftKey() {
        pendingCommand = softKeys[1];
        pendingDisplay = null;
    }
    public void onFrame() {
    }
    public static byte[] loadResource(String name) {
        // Needs instance, which run() sets. The prefix always becomes "/b", so "x.bin" resolves to
        // "/b/x.bin".
        Class resourceClass = instance.getClass();
        String path = new StringBuffer().append("/").append(name).toString();
        path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
        return readAll(WrapperMIDlet.getInstance().handleGetResourceAsStream(resourceClass, path));
    }
    public static byte[] readAll(InputStream inputstream) {
        byte[] data = null;
        try {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // The first two bytes give a big-endian count of 8-byte units: bytes 1 and 2 give 258
            // * 8 = 2064 bytes.
            data = new byte[((datainputstream.read() << 8) + datainputstream.read()) * 8];
            readFully(datainputstream, data, data.length);
            datainputstream.close();
            datainputstream = null;
            System.gc();
            return data;
        } catch (Exception exception) {
            return data;
        }
    }
    public static void readFully(InputStream inputstream, byte[] buffer, int length) {
        try {
            int total = 0;
            int count;
            do {
                // Loops because a single read may return fewer bytes than asked for; it stops at
                // the end of the stream or once length bytes are in.
                count = inputstream.read(buffer, total, length - total);
                total += count;
            } while (count != -1 && total < length);
        } catch (Exception exception) {
        }
    }
    // Opens a packed resource and positions the stream at the start of entry index
    public static InputStream openResource(String name, int index) {
        try {
            Class resourceClass = instance.getClass();
            String path = new StringBuffer().append("/").append(name).toString();
            path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
            InputStream inputstream = WrapperMIDlet.getInstance().handleGetResourceAsStream(resourceClass, path);
            // The header is a 4-byte big-endian entry count, followed by a table of 8-byte
            // (offset, length) pairs and then the data.
            int entries = (((inputstream.read() & 0xff) << 24)
                         | ((inputstream.read() & 0xff) << 16)
                         | ((inputstream.read() & 0xff) << 8)
                         | inputstream.read() & 0xff);
            entryOffset = -1;
            entryLength = -1;
            // Reads the table pairs up to and including index, leaving entryOffset and entryLength
            // set to that entry.
            for (int entry = 0; entry <= index; entry++) {
                entryOffset = (((inputstream.read() & 0xff) << 24)
                               | ((inputstream.read() & 0xff) << 16)
                               | ((inputstream.read() & 0xff) << 8)
                               | inputstream.read() & 0xff);
                entryLength = (((inputstream.read() & 0xff) << 24)
                               | ((inputstream.read() & 0xff) << 16)
                               | ((inputstream.read() & 0xff) << 8)
                               | inputstream.read() & 0xff);
            }
            // Skips the rest of the table and then offset bytes, so offsets count from the end of
            // the table. With 3 entries, index 0 and offset 100, the skip is 100 + 2 * 8 = 116.
            int toSkip = entryOffset + (entries - index - 1) * 2 * 4;
            while (toSkip > 0) {
                long skipped = inputstream.skip(toSkip);
                toSkip = (int) (toSkip - skipped);
            }
            return inputstream;
        } catch (Exception exception) {
            return null;
        }
    }
    // Tracks the key sequence in cheatCode; completing it toggles cheatOn
    private void checkCheat(int keyCode) {
        // A wrong key sends the count back to 0, and that key is not tested again as a possible
        // first key. Completing the sequence toggles cheatOn and starts the white flash in paint.
        if (cheatCode[cheatIndex] == keyCode) {
            if (cheatIndex == cheatCode.length - 1) {
                cheatOn = !cheatOn;
                cheatTriggered = true;
                cheatIndex = 0;
            } else cheatIndex++;
        } else cheatIndex = 0;
    }
    public void loadLanguage() {
        noSave = isSaveEmpty();
        loadLanguageList();
        // Priority: a single language wins outright, then the saved choice, then the first code
        // that prefixes the device locale (for example "de" for "de-DE"), and finally index 0.
        if (langCount == 1) {
            langIndex = 0;
        } else if (!noSave) {
            langIndex = loadSavedLanguage();
        } else {
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                langIndex = 0;
            } else {
                langIndex = 0;
                while (langIndex < langCount && !locale.startsWith(langCodes[langIndex])) {
                    langIndex++;
                }
                if (langIndex >= langCount) {
                    langIndex = 0;
                }
            }
        }
        loadText(langIndex);
    }
    public void loadLanguageList() {
        try {
            resourceReader = new SectionFile("lang.txt");
        } catch (Exception exception) {
        }
        // Each line of the "lang" section has the form code,name.
        String[] entries = resourceReader.getLines("lang");
        resourceReader.sections.clear();
        resourceReader = null;
        langCodes = new String[entries.length];
        langNames = new String[entries.length];
        int found = 0;
        for (int i = 0; i < entries.length; i++) {
            int comma = entries[i].indexOf(",");
            langCodes[found] = entries[i].substring(0, comma);
            langNames[found] = entries[i].substring(comma + 1, entries[i].length());
            // a language only counts when its text file can be opened
            try {
                Class resourceClass = this.getClass();
                String path = new StringBuffer().append("/text__").append(langCodes[found]).append(".txt").toString();
                path = new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString();
                new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(resourceClass, path)).close();
                System.gc();
                found++;
            } catch (Exception exception) {
            }
        }
        langCount = found;
        System.gc();
    }
    public void loadText(int index) {
        // The text file name is "/text" + "__" + code + ".txt", and strings comes from its "game"
        // section.
        String suffix = new StringBuffer().append("__").append(langCodes[index]).toString();
        try {
            // strings is cleared first, so if loading fails it stays null rather than keeping the
            // old language.
            if (strings != null) {
                strings = null;
                System.gc();
            }
            resourceReader = new SectionFile(new StringBuffer().append("/text").append(suffix).append(".txt").toString());
            strings = resourceReader.getLines("game");
            resourceReader.sections.clear();
            resourceReader = null;
            System.gc();
        } catch (Exception exception) {
        }
    }
    public boolean isSaveEmpty() {
        // Counts as empty when the store has no records or when anything fails, including reading
        // record 1.
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(new StringBuffer().append("b_").append("nemos").toString(), true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.closeRecordStore();
                return true;
            }
            recordstore.getRecord(1);
            recordstore.closeRecordStore();
            return false;
        } catch (Exception exception) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception exception1) {
            }
            return true;
        }
    }
    public void saveValue(int index) {
        // saveRecord first loads the current record into saveData, or creates it; the index is
        // then stored in the last byte, 80, and written back.
        saveRecord(saveData, saveData.length);
        saveData[80] = (byte) index;
        updateRecord(saveData, saveData.length);
    }
    public int loadSavedLanguage() {
        // Reads byte 80 after loading; the byte is signed, so values above 127 come back negative.
        saveRecord(saveData, saveData.length);
        return saveData[80];
    }
    public static GameCanvas instance;
    public static byte[] saveData;
    static boolean noSave;
    static int langIndex;
    static int langCount;
    static String[] langCodes;
    static String[] langNames;
    SectionFile resourceReader;
    static {
        entryLength = 0;
        entryOffset = 0;
        textBuffer = new StringBuffer();
        stateArray = new int[16];
        clipDepth = 0;
        screenState = 0;
        requestType = 0;
        requestLoop = false;
        playing = false;
        currentLoop = false;
        noMusic = false;
        pendingStop = false;
        menuSelection = 0;
        menuItemCount = 0;
        resetFlag = false;
        pendingCommand = null;
        pendingDisplay = null;
        softKeysDirty = false;
        softKeysWereDirty = false;
        prevDirty = false;
        fullRepaint = false;
        nextFullRepaint = false;
        saveCreated = false;
        screenWidth = 0;
        screenHeight = 0;
        offsetY = 0;
        offsetX = 0;
        viewHeight = 0;
        viewWidth = 0;
        initialized = false;
        frameCount = 0;
        fontData
            = (new byte[][] { { 0, 0, 0, -1, -1, -1, -91, -39, -97, -35, 0, 0, 0, 2 }, { -1, -1, -1, -1, -1, -1, 85, 124, -11, 108, 0, 0, 0, 2 } });
        // Three slots are allocated; the shown code uses slots 0 and 1.
        softKeys = new Command[3];
        currentTime = 0L;
        cheatCode = new int[] { 42, 42, 54, 52, 50, 54, 53, 51, 42, 42 };
        cheatOn = false;
        langIndex = 0;
        // 81 bytes, whose last byte, 80, holds the language index.
        saveData = new byte[81];
    }
}
