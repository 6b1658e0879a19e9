/*
 * Renders and measures text with bitmap fonts whose images and glyph metrics live in static arrays
 * indexed by font slot. loadFont must run first. It picks the letter code ranges for the current
 * language, reads the images and a tagged metrics record for each slot, and copies metrics into
 * slots that share an image block. drawString, stringWidth, charWidth and getAdvance then read
 * those arrays, and each returns -1 or draws nothing when the arrays are missing or the slot is
 * out of range. Drawing and measuring both resolve a character to a glyph index through the letter
 * ranges, a substitution table and each font's list of extra characters.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Number of font slots read from the stream; every per-slot array below is sized to it, and
     * fontIndex values must stay below it.
     */
    private static int glyphCount;
    private static Image[] images;
    /**
     * Per slot, the number of consecutive slots that one image read covers; loadFont steps through
     * slots by these counts and copies metrics across each block.
     */
    private static byte[] imageSlots;

    /**
     * Letter code ranges are inclusive, so each count below is one less than the number of
     * letters: 90 - 65 gives 25 for A to Z. Capitals take glyph indices 0 to upperCount, and small
     * letters follow from upperCount + 1.
     */
    static int upperStart = 65;
    private static int upperEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    private static int upperCount = (upperEnd - upperStart);
    private static int lowerCount = (lowerEnd - lowerStart);

    /**
     * With the Latin defaults this is 50; alphabetLength + 2 = 52 is the first glyph index after
     * the last small letter, where extra characters begin.
     */
    private static int alphabetLength = upperCount + lowerCount;

    /**
     * Substitution table: a character found in sourceChars is replaced by the char at the same
     * index of targetChars, and drawString takes the matching altFlags byte as the mark type drawn
     * over it.
     */
    private static char[] sourceChars;
    private static char[] targetChars;
    private static byte[] altFlags;
    /**
     * Per slot, the extra characters the font has glyphs for, in the order their glyphs follow the
     * letters.
     */
    private static char[][] glyphChars;
    private static byte[] spacing;
    private static byte[] advances;
    private static byte[] offsetX;
    private static byte[] offsetY;
    private static byte[] trailing;

    /**
     * Per slot, five bytes per glyph: source x, source y, width, height and vertical offset in the
     * font image.
     */
    private static byte[][] glyphRegions;
    /**
     * Composite fonts have no separate glyphs for small letters; those letters are shifted onto
     * the capital range before lookup.
     */
    private static boolean[] composite;
    private static boolean[] flagged;

    private static byte[] spaceWidth;
    private static byte[] charSpacing;

    /**
     * Path chosen by the last load; only a change of path makes loadFont null out the entries of
     * the previous image array.
     */
    private static String fontPath;

    /**
     * Scratch buffer shared by every drawString call; it only grows, to the longest string drawn
     * so far.
     */
    private static char[] charBuffer = new char[64];
    /**
     * @throws IOException
     */
    public static void loadFont(DataInputStream stream) throws IOException {
        String languageCode;
        String basePath;
        // The language code picks the resource path and the inclusive code ranges of capital and
        // small letters: Greek for "el", Cyrillic for "ru", Latin otherwise.
        if ((languageCode = GameCanvas.languageCodes[GameCanvas.languageIndex].toLowerCase())
                .equals("el")) {
            basePath = "/font__el";

            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (languageCode.equals("ru")) {
            basePath = "/font__ru";

            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            basePath = "/font";

            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }

        // Recomputed because the ranges above may have changed, while the static initializers hold
        // only the Latin values; for "ru", 1071 - 1040 gives 31 for 32 letters.
        upperCount = upperEnd - upperStart;
        lowerCount = lowerEnd - lowerStart;
        alphabetLength = upperCount + lowerCount;

        boolean cacheCleared = false;
        if ((cacheCleared = !basePath.equals(fontPath)) && images != null && images.length > 0) {
            for (int fontImgIdx = images.length - 1; fontImgIdx > -1; images[fontImgIdx--] = null)
                ;
        }
        fontPath = basePath;

        int fontImgIdx = 0;
        // The stream starts with the slot count, followed by the image data.
        images = new Image[glyphCount = stream.readShort()];
        imageSlots = new byte[glyphCount];

        // Steps by the block size stored for the current slot, so an image block covering several
        // slots is read once; each step depends on that count being at least 1.
        for (fontImgIdx = 0; fontImgIdx < glyphCount; fontImgIdx += imageSlots[fontImgIdx]) {
            GMIDlet.readImageFrames(stream, images, imageSlots, fontImgIdx, -1, false);
        }

        sourceChars = stream.readUTF().toCharArray();
        targetChars = stream.readUTF().toCharArray();
        altFlags = new byte[stream.readShort()];

        if (altFlags.length > 0) {
            stream.readFully(altFlags, 0, altFlags.length);
        }
        // This short and the one read just before the slot loop are skipped.
        stream.readShort();

        glyphChars = new char[glyphCount][];
        advances = new byte[glyphCount];
        spacing = new byte[glyphCount];
        offsetX = new byte[glyphCount];
        offsetY = new byte[glyphCount];
        trailing = new byte[glyphCount];
        composite = new boolean[glyphCount];
        flagged = new boolean[glyphCount];
        glyphRegions = new byte[glyphCount][];
        charSpacing = new byte[glyphCount];
        spaceWidth = new byte[glyphCount];

        String currentString;
        int tagCount;
        byte blockSize;
        byte[] region;

        stream.readShort();
        // Records in a slot may come in any order, but a tag 4 advance only survives if no tag 1
        // record follows it, because tag 1 recomputes the advance.
        for (int slot = 0; slot < glyphCount; slot++) {
            blockSize = imageSlots[slot];
            currentString = stream.readUTF();

            glyphChars[slot] = currentString.toCharArray();
            composite[slot] = false;
            glyphRegions[slot] = null;
            charSpacing[slot] = 0;

            tagCount = stream.readShort();

            while (--tagCount >= 0) {
                switch (stream.readByte()) {
                case 0: {
                    composite[slot] = stream.readBoolean();
                    break;
                }
                case 1: {
                    int regionLength;
                    if ((regionLength = stream.readShort()) > 0) {
                        glyphRegions[slot] = region = new byte[regionLength];
                        stream.readFully(region);
                    } else {
                        glyphRegions[slot] = new byte[regionLength];
                    }

                    // Default line advance is the height plus the vertical offset of the first
                    // glyph entry; height 12 and offset 2 give 14.
                    advances[slot] = (byte) (glyphRegions[slot][3] + glyphRegions[slot][4]);
                    break;
                }
                case 2: {
                    charSpacing[slot] = stream.readByte();
                    break;
                }
                case 3: {
                    trailing[slot] = stream.readByte();
                    break;
                }
                case 4: {
                    advances[slot] = stream.readByte();
                    break;
                }
                case 5: {
                    offsetX[slot] = stream.readByte();
                    break;
                }
                case 6: {
                    offsetY[slot] = stream.readByte();
                    break;
                }
                case 7: {
                    flagged[slot] = stream.readByte() != 0;
                    break;
                }
                case 8: {
                    spaceWidth[slot] = stream.readByte();
                }
                }
            }

            // Without a positive tag 8 value, the space is as wide as the first glyph entry's
            // width byte.
            if (spaceWidth[slot] <= 0) {
                spaceWidth[slot] = glyphRegions[slot][2];
            }

            // Fonts sharing several image slots reuse the same metrics
            while (blockSize > 1) {
                blockSize--;
                slot++;

                // slot is advanced here, so the outer loop skips the copied slots.
                glyphChars[slot] = glyphChars[slot - 1];
                advances[slot] = advances[slot - 1];
                spacing[slot] = spacing[slot - 1];
                composite[slot] = composite[slot - 1];
                // The region table and extra character list are shared by reference, so every slot
                // of a block reads the same arrays.
                glyphRegions[slot] = glyphRegions[slot - 1];
                charSpacing[slot] = charSpacing[slot - 1];
                spaceWidth[slot] = spaceWidth[slot - 1];
                offsetX[slot] = offsetX[slot - 1];
                offsetY[slot] = offsetY[slot - 1];
                trailing[slot] = trailing[slot - 1];
                flagged[slot] = flagged[slot - 1];
            }
        }
    }

    /**
     * Draws text in a font slot at x, y, placed according to the MIDP Graphics anchor bits. Each
     * glyph is drawn through GMIDlet.graphics.drawRegion with TOP|LEFT (20). For each character,
     * the method maps letters to capitals in composite fonts and applies the substitution table to
     * codes outside the letter ranges. It then finds the glyph index, draws the glyph and any
     * mark, and advances x. Nothing is drawn when fonts are not loaded or fontIndex is out of
     * range.
     */
    public static void drawString(int fontIndex, String text, int x, int y, int anchor) {
        int strLen;
        if (charBuffer.length < (strLen = text.length())) {
            charBuffer = new char[strLen];
        }

        text.getChars(0, strLen, charBuffer, 0);
        char[] mappedString = charBuffer;

        if (glyphRegions != null && fontIndex < glyphRegions.length) {
            Image fontImage = images[fontIndex];
            byte xOffset = offsetX[fontIndex];
            byte yOffset = offsetY[fontIndex];
            byte trailingValue = trailing[fontIndex];
            boolean isComposite = composite[fontIndex];
            // Entries from regionCount - 10 onward are addressed by mark type rather than by
            // character.
            int regionCount = (glyphRegions[fontIndex].length / 5);

            // RIGHT (8) and HCENTER (1) shift x left by the full or half measured width; that
            // width already excludes the final character spacing.
            if ((anchor & 8) != 0) {
                x -= measureChars(fontIndex, mappedString, 0, strLen);
            } else if ((anchor & 1) != 0) {
                x -= measureChars(fontIndex, mappedString, 0, strLen) >> 1;
            }

            // BOTTOM (32) lifts y by the advance, and VCENTER (2) lifts it by half. VCENTER and
            // TOP (16) then add the height of the last region entry minus trailing: ((regionCount
            // - 10) + 9) * 5 + 3 is the height byte of entry regionCount - 1, byte 348 with 70
            // entries.
            if ((anchor & 32) != 0) {
                y -= advances[fontIndex];
            } else if ((anchor & 2) != 0) {
                y -= advances[fontIndex] >> 1;
                y += glyphRegions[fontIndex][(((regionCount - 10) + 9) * 5) + 3] - trailingValue;
            } else if ((anchor & 16) != 0) {
                y += glyphRegions[fontIndex][(((regionCount - 10) + 9) * 5) + 3] - trailingValue;
            }

            byte localSpaceWidth = spaceWidth[fontIndex];
            int glyphIndex = 0;
            byte localCharSpacing = charSpacing[fontIndex];
            // Extra characters follow the small-letter glyphs, at index 52 for Latin; in composite
            // fonts, which have no small-letter block, they follow the capitals at lowerCount + 1,
            // which is 26 for Latin.
            int extraGlyphOffset = (alphabetLength + 2);

            if (isComposite) {
                extraGlyphOffset = (lowerCount + 1);
            }

            for (int charIndex = 0; charIndex < strLen; charIndex++) {
                int currentChar = mappedString[charIndex];

                // In composite fonts, letters of either case go through mapChar before lookup, and
                // so do a to z when the language is not Latin. For Russian, 'a' (97) becomes 97 +
                // 1040 - 1072 = 65, 'A'.
                if (isComposite && (((currentChar >= upperStart && currentChar <= upperEnd)
                        || (currentChar >= lowerStart && currentChar <= lowerEnd))
                        || (lowerStart != 97 && currentChar >= 97 && currentChar <= 122))) {
                    currentChar = mapChar((char) currentChar);
                }

                // Type of the diacritic mark drawn over the glyph, 0 for none
                byte markType = 0;
                // isLower stays false in composite fonts, so any small-letter code left unmapped
                // is looked up among the extra characters.
                boolean isUpper = currentChar >= upperStart && currentChar <= upperEnd;
                boolean isLower = false;

                if (!isUpper && !isComposite) {
                    isLower = currentChar >= lowerStart && currentChar <= lowerEnd;
                }

                if (!isUpper && !isLower) {
                    // Characters outside the letter ranges go through the substitution table; a
                    // match also sets the mark type, and the range tests are redone on the
                    // replacement.
                    char[] extraPattern = sourceChars;
                    int extraLength = extraPattern.length;

                    for (int mapIndex = 0; mapIndex < extraLength; mapIndex++) {
                        if (extraPattern[mapIndex] == currentChar) {
                            currentChar = targetChars[mapIndex];
                            markType = altFlags[mapIndex];

                            if (isComposite) {
                                currentChar = mapChar((char) currentChar);
                            }
                            break;
                        }
                    }

                    isUpper = currentChar >= upperStart && currentChar <= upperEnd;
                    isLower = false;

                    if (!isUpper && !isComposite) {
                        isLower = currentChar >= lowerStart && currentChar <= lowerEnd;
                    }
                }

                if (isUpper) {
                    glyphIndex = (currentChar - upperStart);
                } else if (!isLower) {
                    // Space (32) and no-break space (160) draw nothing.
                    if (currentChar == 32 || currentChar == 160) {
                        x += localSpaceWidth + localCharSpacing; // Space advance
                        continue;
                    }

                    char[] specialCharPattern = glyphChars[fontIndex];
                    int patternLength = specialCharPattern.length;

                    // In composite fonts, a few small-letter codes also match their capital's
                    // entry in the extra list through altChar.
                    int altChar = currentChar;
                    if (isComposite) {
                        if (currentChar == 231) { // ç
                            altChar = 199;
                        } else if (currentChar == 261) { // ą
                            altChar = 260;
                        } else if (currentChar == 281) { // ę
                            altChar = 280;
                        } else if (currentChar == 322) { // ł
                            altChar = 321;
                        }
                    }

                    // An unmatched character leaves glyphIndex at its value from the previous
                    // character, or 0 for the first, and that glyph is drawn.
                    for (int patternIndex = 0; patternIndex < patternLength; patternIndex++) {
                        char patternChar;
                        if ((patternChar = specialCharPattern[patternIndex]) == currentChar
                                || isComposite && patternChar == altChar) {
                            glyphIndex = patternIndex + extraGlyphOffset;
                            break;
                        }
                    }
                } else {
                    // Small letters follow the capitals: for Latin, 'a' maps to 0 + 25 + 1 = 26.
                    glyphIndex = (currentChar - lowerStart + upperCount + 1);
                    // A small 'i' without a mark of its own gets mark type 10, the last region
                    // entry.
                    if (currentChar == 105 && markType == 0) {
                        markType = 10;
                    }
                }

                int regionOffset = glyphIndex * 5;
                // Source coordinates are masked to 0 to 255, while width, height and offset stay
                // signed bytes.
                int srcX = glyphRegions[fontIndex][regionOffset++] & 255;
                int srcY = glyphRegions[fontIndex][regionOffset++] & 255;
                byte glyphWidth = glyphRegions[fontIndex][regionOffset++];
                byte glyphHeight = glyphRegions[fontIndex][regionOffset++];
                byte glyphYOffset = glyphRegions[fontIndex][regionOffset];

                // Whole glyph
                GMIDlet.graphics.drawRegion(fontImage, srcX, srcY, glyphWidth, glyphHeight,
                        0, x, y + glyphYOffset, 20);

                if (markType > 0) {
                    // Mark regions are stored after the glyphs
                    int markOffset = (regionCount - 10 + (markType > 1 ? markType - 1 : 1)) * 5;
                    int markX = glyphRegions[fontIndex][markOffset++] & 255;
                    int markY = glyphRegions[fontIndex][markOffset++] & 255;
                    byte markWidth = glyphRegions[fontIndex][markOffset++];
                    byte markHeight = glyphRegions[fontIndex][markOffset];

                    // Horizontal placement of the mark over the glyph
                    int markDx;
                    // The shift binds looser than the sums, so type 1 computes (glyphWidth -
                    // markWidth + 2) >> 1. With width 7 and mark 3, type 1 gives 3, type 2
                    // right-aligns at 4, and other types give (7 - 3 + 1) >> 1 = 2.
                    if (markType == 1) {
                        markDx = glyphWidth - markWidth + 2 >> 1;
                    } else if (markType == 2) {
                        markDx = glyphWidth - markWidth;
                    } else {
                        markDx = glyphWidth - markWidth + 1 >> 1;
                    }
                    markDx += xOffset;

                    int markDy;
                    // The mark's bottom edge sits markDy below y: small letters use the font's
                    // offsetY, and all other glyphs use its trailing value.
                    if (isLower) {
                        markDy = glyphYOffset + yOffset;
                    } else {
                        markDy = glyphYOffset + trailingValue;
                    }

                    GMIDlet.graphics.drawRegion(fontImage, markX, markY, markWidth, markHeight, 0, x + markDx,
                            y + markDy - markHeight, 20);
                }
                // Each glyph advances by its own width plus the font's spacing, matching
                // charWidth; marks add no width.
                x += glyphWidth + localCharSpacing;
            }
            return;
        }
    }

    /**
     * Sums charWidth over the text and drops the last character's spacing, since no glyph follows
     * it: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. An empty string yields minus the
     * spacing, and -1 means fonts are not loaded or the slot is out of range.
     */
    public static int stringWidth(int fontIndex, String text) {
        if (glyphRegions != null && fontIndex < glyphRegions.length) {
            int currentWidth = 0;
            for (int character = 0, max = text.length(); character < max; character++) {
                currentWidth += charWidth(fontIndex, text.charAt(character));
            }
            return currentWidth - charSpacing[fontIndex];
        }
        return -1;
    }

    /**
     * Same sum as stringWidth over the first numChars entries of a char array, so drawString can
     * measure its reused buffer. The loop starts at index 0 whatever startIndex is passed, and it
     * is only called after drawString's slot check.
     */
    private static int measureChars(int fontIndex, char[] text, int startIndex, int numChars) {
        int currentWidth = 0;
        if (0 > text.length) {
            return currentWidth;
        }

        for (currentWidth = 0, startIndex = 0, startIndex = 0; startIndex < numChars; startIndex++) {
            currentWidth += charWidth(fontIndex, text[startIndex]);
        }
        return currentWidth - charSpacing[fontIndex];
    }

    /**
     * Gets character width from the cached font data for the current language
     *
     * @param fontIndex
     * @param character
     * @return Character width
     */
    public static int charWidth(int fontIndex, char character) {

        if (glyphRegions != null && fontIndex < glyphRegions.length) {
            boolean isComposite = composite[fontIndex];
            int glyphIndex = 0;
            boolean isUpper = (character >= upperStart && character <= upperEnd);
            boolean isLower = false;

            if (!isUpper && !isComposite) {
                isLower = (character >= lowerStart && character <= lowerEnd);
            }
            // Substitution here happens before folding to capitals and sets no mark, since marks
            // do not change the width.
            if (!isUpper && !isLower) {
                char[] mappedChars = sourceChars;

                for (int mapIndex = 0, length = mappedChars.length; mapIndex < length; mapIndex++) {
                    if (mappedChars[mapIndex] == character) {
                        character = targetChars[mapIndex];
                        break;
                    }
                }
            }

            // Composite fonts fold letters onto the capitals, and fonts for non-Latin languages
            // still fold a to z: under Greek, 'a' (97) becomes 97 + 913 - 945 = 65.
            if (isComposite
                    && ((character >= upperStart && character <= upperEnd)
                    || (character >= lowerStart && character <= lowerEnd) || ((lowerStart != 'a')
                    && (character >= 'a') && (character <= 'z')))) {
                character = mapChar(character);

            } else if (lowerStart != 'a') {
                if (character >= 'a' && character <= 'z') {
                    character = mapChar(character);
                }
            }

            if (character >= upperStart && character <= upperEnd) {
                glyphIndex = (character - upperStart);

            } else if (character >= lowerStart && character <= lowerEnd) {
                glyphIndex = (character - lowerStart + upperCount + 1);

                if (isComposite) { // If is composite character
                    glyphIndex -= upperCount + 1; // Remove uppercase
                }
                // chars from the total

            } else {
                if (character == ' ' || character == '\u00A0') {
                    // Space width
                    return spaceWidth[fontIndex] + charSpacing[fontIndex];
                }

                char[] charExtraPattern = glyphChars[fontIndex];
                int specialCharLength = charExtraPattern.length;

                for (int specialCharIndex = 0; specialCharIndex < specialCharLength; specialCharIndex++) {
                    if (charExtraPattern[specialCharIndex] == character) {
                        // The composite offset alphabetLength - lowerCount + 1 equals upperCount +
                        // 1, which is 26 for Latin, as in drawString.
                        if (isComposite) {
                            // Composite sets have no separate lowercase glyphs
                            glyphIndex = (specialCharIndex + alphabetLength
                                    - lowerCount + 1);
                        } else {
                            glyphIndex = (specialCharIndex + alphabetLength + 2);
                        }
                        break;
                    }
                }
            }
            // Width byte of the glyph's entry plus spacing; an unmatched character measures as
            // glyph 0.
            return glyphRegions[fontIndex][(glyphIndex * 5) + 2] + charSpacing[fontIndex];
        }
        return -1;
    }

    /**
     * Folds a code onto the capitals by the distance between the two ranges and leaves capitals
     * unchanged. Code 962 maps to 931 directly, since the shift would give 962 + 913 - 945 = 930.
     */
    private static char mapChar(char character) {
        if (character >= upperStart && character <= upperEnd) {
            return character;
        } else {
            return (character == 962) ? 931 : ((char) (character + upperStart - lowerStart));
        }
    }

    /**
     * Line height of a slot as set by tag 1 or tag 4; -1 before loading or for an out-of-range
     * slot. UiElement uses it for heights and line steps.
     */
    public static int getAdvance(int fontIndex) {
        if (advances == null || fontIndex >= advances.length) {
            return -1;
        }
        return advances[fontIndex];
    }
}
