/*
 * Draws text from a font image whose glyphs sit side by side in one strip, and falls back to a
 * bold small system font for characters the metrics do not map. The constructor sizes the page
 * table and load reads the image and metrics into static tables. Only after that can charWidth,
 * stringWidth and drawString run, since they read those tables. Extra pages are colour variants
 * made by splicing per-page palette bytes into the PNG; setPage picks one. The tables are static,
 * so every instance shares the font loaded last.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public class BitmapFont {

    final boolean scaled = false;
    final boolean mirrored = false;

    /**
     * Set by every constructor call: one page per entry of the byte table, or 1 when none is
     * given.
     */
    static int pageCount;
    private int currentPage = 0;
    /**
     * Entry i holds the palette bytes spliced into the base PNG for page i; load never reads entry
     * 0, since page 0 is the file as loaded.
     */
    private static byte[][] pageData;

    private static Image[] pageImages;
    private static int lineHeight;
    /**
     * One row per mapped character: the character code, then one or more 0-based glyph indexes;
     * later indexes of 1000 or more mark parts drawn raised.
     */
    private static int[][] glyphMap;
    private static int[] glyphWidths;
    /**
     * Left x of each glyph in the font image, which is the running sum of the widths before it.
     */
    private static int[] glyphOffsets;
    /**
     * Replaced in load by half the average glyph width.
     */
    private int spaceWidth = 4;
    private int yOffset = 0;
    private int charSpacing = 0;

    private Font font;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public BitmapFont() {
        this(null);
    }

    /**
     * A null table gives a single page, the unmodified image.
     */
    public BitmapFont(byte[][] bytes) {
        if (bytes == null) {
            pageCount = 1;
        } else {
            pageCount = bytes.length;
        }
        pageData = bytes;
        pageImages = new Image[pageCount];

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    public void setYOffset(int offset) {
        yOffset = offset;
    }

    /**
     * Any page past the last one falls back to page 0.
     */
    public void setPage(int page) {
        if (page > pageCount - 1) {
            page = 0;
        }

        currentPage = page;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Each charWidth already adds charSpacing, so the trailing gap is removed and one pixel is
     * added: widths 5 and 6 with spacing 1 give 6 + 7 - 1 + 1 = 13. An empty string gives 1 -
     * charSpacing.
     */
    public int stringWidth(String text) {
        int chW = 0;
        for (int i = 0; i < text.length(); i++) {
            chW += charWidth(text.charAt(i));
        }
        return chW - charSpacing + 1;
    }

    /**
     * Searches glyphMap linearly and takes the width of the character's first glyph part only.
     * Unmapped characters use the system font width and a space uses spaceWidth, each plus
     * charSpacing. Needs load to have filled glyphMap.
     */
    public int charWidth(char ch) {
        int width = 0;
        if (ch != ' ') {
            int i;
            for (i = 0; i < glyphMap.length; i++) {
                if (glyphMap[i][0] != ch) {
                    continue;
                }
                width = glyphWidths[glyphMap[i][1]];
                break;
            }
            if (i == glyphMap.length) {
                width = font.charWidth(ch);
            }
        } else {
            width = spaceWidth;
        }

        width += charSpacing;

        return width;
    }


    /**
     * Draws each glyph part by narrowing the clip to the glyph's cell and drawing the whole font
     * image shifted left by the glyph's offset, so only that strip shows. The clip is saved once
     * and restored after every part, because clipRect only ever shrinks the current clip.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {

        if (currentPage == 1) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0x000000);
        }

        int gY = 0;
        int gX = 0;
        int w = 0;

        // start from the baseline position; the anchor flags below move it
        int height = lineHeight;
        y += yOffset - height;

        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= stringWidth(text) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(text);
            }
        }

        // Since height equals lineHeight, TOP undoes the earlier subtraction (y 100, lineHeight
        // 12, yOffset 0 gives 100 - 12 + 12 = 100), BOTTOM moves nothing and VCENTER moves down
        // half a line.
        if ((anchor & Graphics.BASELINE) == 0) {
            if ((anchor & Graphics.TOP) != 0) {
                y += height;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= (lineHeight - height);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                // vcenter
                y += (lineHeight / 2);
            }
        }

        saveClip(g);

        try {

            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch != ' ') {
                    int j;
                    for (j = 0; j < glyphMap.length; j++) {
                        if (glyphMap[j][0] != ch) {
                            continue;
                        }
                        for (int k = 1; k < glyphMap[j].length; k++) {
                            // multipart glyph
                            int indexShift = 0;
                            gY = 0;

                            if (k > 1 && glyphMap[j][k] >= 1000) {
                                // extra parts indexed from 1000 are drawn 3 pixels higher
                                indexShift = -1000;
                                gY = -3;
                            }

                            gX = glyphOffsets[glyphMap[j][k] + indexShift];
                            w = glyphWidths[glyphMap[j][k] + indexShift];


                            g.clipRect(x, y + gY, w, lineHeight - gY);
                            g.drawImage(pageImages[currentPage], x - gX, y - 0 + gY, 0 | Graphics.TOP | Graphics.LEFT);
                            restoreClip(g);
                        }

                        // The pen advances by the first part's width only, so later parts overlay
                        // that cell.
                        x += glyphWidths[glyphMap[j][1]] + charSpacing;
                        break;
                    }

                    // The search found no match, so the character is drawn with drawChar and the
                    // pen advances by the system font width.
                    if (j == glyphMap.length) {
                        w = font.charWidth(ch);
                        g.clipRect(x, y, w, font.getHeight());
                        g.drawChar(ch, x, y, 0 | Graphics.TOP | Graphics.LEFT);
                        x += w + charSpacing;
                        restoreClip(g);
                    }

                } else {
                    x += spaceWidth + charSpacing;
                }
            }
        } catch (RuntimeException e) {
        }
        // A RuntimeException, such as an index past the tables or tables never loaded, stops
        // drawing at that character; the clip is restored either way.
        restoreClip(g);

    }

    public void load(String image, String metrics) {

        try {
            byte[] bytes = readResource(image);
            // Page 0 is the image as stored, and its height becomes the line height.
            pageImages[0] = Image.createImage(bytes, 0, bytes.length);
            lineHeight = pageImages[0].getHeight();

            // Only reached with more than one page; a failure here, including a missing resource,
            // leaves the remaining pages null.
            for (int i = 1; i < pageCount; i++) {
                pageImages[i] = patchImage(bytes, pageData[i]);
            }

        } catch (Exception e) {
        }

        try {
            SectionFile sf = new SectionFile(metrics);
            String[] glyphs = sf.getLines("char");
            // Only the first width line is used.
            glyphWidths = parseWidths(sf.getLines("width")[0]);

            // release the metrics file data before building the tables
            sf.sections.clear();
            sf = null;
            System.gc();

            glyphOffsets = new int[glyphWidths.length];
            int ofs = 0;
            // Prefix sums: widths 3, 5, 4 give offsets 0, 3, 8 and a total of 12, so spaceWidth is
            // 12 / 3 / 2 = 2.
            for (int i = 0; i < glyphOffsets.length; i++) {
                glyphOffsets[i] = ofs;
                ofs += glyphWidths[i];
            }
            spaceWidth = ofs / glyphWidths.length / 2;

            glyphMap = new int[glyphs.length][];
            for (int i = 0; i < glyphs.length; i++) {
                glyphMap[i] = parseGlyphMap(glyphs[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads up to 256 integers, each read up to the next comma, so "3,5,4," gives {3, 5, 4}.
     * Returns null if a value is not a number.
     */
    private final int[] parseWidths(String text) {
        int[] parsed = new int[256];
        int[] result = null;

        int start = 0;
        int count = 0;
        int end = 0;
        try {
            for (int i = 0; i < parsed.length; i++) {
                end = text.indexOf(',', start);
                parsed[i] = Integer.parseInt(text.substring(start, end), 10);
                start = end + 1;
                count++;

                if (text.length() <= start) {
                    break;
                }
            }

            result = new int[count];
            System.arraycopy(parsed, 0, result, 0, count);
        } catch (NumberFormatException e) {
        }

        return result;
    }

    /**
     * Splits on single spaces, keeps the first character of the first token and turns later tokens
     * from 1-based to 0-based, up to 8 entries. "A 5 1012" gives {65, 4, 1011}, which drawString
     * reads as glyph 4 plus raised glyph 11. Returns null if a number fails to parse.
     */
    public final int[] parseGlyphMap(String text) {
        int[] parsed = new int[8];
        int[] result = null;

        int start = 0;
        int count = 0;
        int end = 0;
        try {
            for (int i = 0; i < parsed.length; i++) {
                end = text.indexOf(' ', start);
                if (-1 == end) {
                    end = text.length();
                }

                if (0 == i) {
                    // letter
                    parsed[i] = text.substring(start, end).charAt(0);
                } else {
                    // glyph index
                    parsed[i] = Integer.parseInt(text.substring(start, end), 10) - (1 << 0);
                }

                start = end + 1;
                count++;

                if (text.length() <= start) {
                    break;
                }
            }

            result = new int[count];
            System.arraycopy(parsed, 0, result, 0, count);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Treats the bytes as a PNG and replaces everything between the end of the PLTE chunk type and
     * the start of the tRNS chunk type with the patch. That span is the palette data, its CRC and
     * the tRNS length field. Returns null if the image cannot be built.
     */
    public Image patchImage(byte[] baseRes, byte[] patch) {
        int insertAt = 0;
        int cutAt = 0;

        try {
            for (int i = 16; i < baseRes.length; i++) {
                // find 'PLTE' and 'tRNS' headers
                if (baseRes[i - 3] == 'P' && baseRes[i - 2] == 'L' && baseRes[i - 1] == 'T' && baseRes[i - 0] == 'E') {
                    insertAt = i + 1;
                }
                if (baseRes[i - 3] == 't' && baseRes[i - 2] == 'R' && baseRes[i - 1] == 'N' && baseRes[i - 0] == 'S') {
                    cutAt = i - 3;
                    break;
                }
            }


            byte[] newRes = new byte[insertAt + patch.length + baseRes.length - cutAt];
            for (int i = 0; i < insertAt; i++) {
                newRes[i] = baseRes[i];
            }
            for (int i = 0; i < patch.length; i++) {
                newRes[insertAt + i] = patch[i];
            }
            for (int i = 0; i < baseRes.length - cutAt; i++) {
                newRes[insertAt + patch.length + i] = baseRes[cutAt + i];
            }

            return Image.createImage(newRes, 0, newRes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only one clip is stored, so a second saveClip before restoreClip loses the first.
     */
    public void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private byte[] readResource(String name) throws IOException {
        // Resources live under /b: "font.png" and "/font.png" both become "/b/font.png".
        name = (name.startsWith("/") ? "/b" : "/b/") + name;
        // Loads through the running wrapper, so a WrapperMIDlet must have been constructed first.
        InputStream in = WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = -1;
        while ((count = in.read(buffer)) != -1) {
            bos.write(buffer, 0, count);
        }
        in.close();
        return bos.toByteArray();
    }
}
