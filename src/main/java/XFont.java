import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class XFont {
    final boolean debugColor = true;

    public static final char WHITE_SPACE = ' ';
    public static final char LINE_BREAK = '|';
    public static final char PAGE_BREAK = '\u00B6';

    int numCol;

    // color
    private int color = COL_WHITE;
    public static final int COL_WHITE = 0;
    public static final int COL_BLACK = 1;

    private byte[][] col_palette;


    // font style
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;

    private int style;

    // image
    private Image[] xfontImg;
    // characters
    private String characters;
    // arrangement
    private int[][] xfontPosition;
    // rectangles data
    private int[][] xfontRectangles;
    // widths
    private int[] xfontWidth;
    // height
    private int xfontHeight;
    // baseline
    private int xfontBaseline;
    // wordspace size
    private int xfontWordspace;
    // tracking distance
    private int xfontTracking;

    private Font systemFont;

    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    private boolean isXFont = false;

    ///////////////////////////////////////////////////////////////////////////
    /**
     * constructor
     */
    ///////////////////////////////////////////////////////////////////////////
    public XFont() {
        this(null);
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * constructor
     */
    ///////////////////////////////////////////////////////////////////////////
    public XFont(byte[][] pallet) {
        if (pallet == null) {
            numCol = 1;
        } else {
            numCol = pallet.length;
        }

        col_palette = pallet;

        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);

        style = STYLE_PLAIN;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * set tracking distance
     *
     * @param dist tracking distance (plus or minus)
     */
    ///////////////////////////////////////////////////////////////////////////
    public void setTracking(int dist) {
        xfontTracking = dist;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * get tracking distance
     *
     * @return tracking distance
     */
    ///////////////////////////////////////////////////////////////////////////
    public int getTracking() {
        return xfontTracking;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * set the font style
     *
     * @param style the font style
     */
    ///////////////////////////////////////////////////////////////////////////
    public void setStyle(int style) {
        // Bold draws each glyph a second time one pixel right, so tracking grows by one while bold
        // is on and shrinks back when returning to plain.
        if (style == STYLE_BOLD && this.style == STYLE_PLAIN) {
            xfontTracking++;
        }
        if (style == STYLE_PLAIN && this.style == STYLE_BOLD) {
            xfontTracking--;
        }

        this.style = style;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * set the font color. The default color is WHITE; an index outside the
     * palette falls back to WHITE.
     *
     * @param color one of following: <BR> <UL> <LI>COL_WHITE
     *              <LI>COL_BLACK
     *              </UL>
     */
    ///////////////////////////////////////////////////////////////////////////
    public void setColor(int color) {
        // Indexes past the palette fall back to WHITE; negative values are not checked and would
        // fail when indexing the image array.
        if (color > numCol - 1) {
            color = COL_WHITE;
        }

        this.color = color;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * gets the height of bitmap font
     *
     * @return the entire height of characters
     */
    ///////////////////////////////////////////////////////////////////////////
    public int getHeight() {
        if (isXFont) {
            return xfontHeight;
        } else {
            return systemFont.getHeight();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * gets the baseline of bitmap font
     *
     * @return the baseline of characters
     */
    ///////////////////////////////////////////////////////////////////////////
    public int getBaseline() {
        if (isXFont) {
            return xfontBaseline;
        } else {
            return systemFont.getBaselinePosition();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * gets the width of string
     *
     * @param str target string
     * @return the width of string
     */
    ///////////////////////////////////////////////////////////////////////////
    public int stringWidth(String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }

        if (isXFont) {
            int width = 0;

            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                int charWidth = charWidth(ch);

                // Tracking is added after every character and the last one is removed at the end,
                // so "ab" with widths 5 and 6 and tracking 1 measures 12.
                width += charWidth + xfontTracking;
            }

            if (style == STYLE_BOLD) {
                // Accounts for the second, one-pixel-offset copy drawn in bold.
                width += 1;
            }

            return width - xfontTracking;
        } else {
            return systemFont.stringWidth(str);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * gets the width of a character
     *
     * @param ch character to be measured
     * @return the width of character
     */
    ///////////////////////////////////////////////////////////////////////////
    public int charWidth(char ch) {
        if (isXFont) {
            int width = 0;
            int index = -1;

            if (ch == WHITE_SPACE) {
                width = xfontWordspace;
            } else {
                index = characters.indexOf(ch);
                if (-1 != index) {
                    width = xfontWidth[index];
                } else {
                    width = systemFont.charWidth(ch);
                }
            }

            return width;
        } else {
            return systemFont.charWidth(ch);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * draws string
     *
     * @param g      Graphics class
     * @param str    target string
     * @param x      x-coordinate of anchor point
     * @param y      y-coordinate of anchor point
     * @param anchor anchor point for text positioning
     */
    ///////////////////////////////////////////////////////////////////////////
    public void drawString(Graphics g, String str, int x, int y,
                           int anchor) {
        if (str == null || str.length() == 0) {
            return;
        }

        if (isXFont) {
            // The fallback glyphs below are drawn with this color and with systemFont.
            g.setColor(0x00ffffff);

            int index = 0;

            int index_img = 0;
            int baseLine = xfontBaseline;
            int width = 0;
            int dx = x;
            int dy = y;

            // Width is measured with stringWidth, so the anchor math includes tracking and the
            // bold extra pixel.
            if ((anchor & Graphics.LEFT) == 0) {
                if ((anchor & Graphics.HCENTER) != 0) {
                    dx -= stringWidth(str) / 2;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    dx -= stringWidth(str);
                }
            }

            if ((anchor & Graphics.BASELINE) == 0) {
                if ((anchor & Graphics.TOP) != 0) {
                    dy += baseLine;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    // y is moved to the baseline, which is where glyph offsets are measured from;
                    // e.g. height 12, baseline 9 with BOTTOM moves up 3.
                    dy += -(xfontHeight - baseLine);
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    dy += (xfontHeight / 2 - (xfontHeight - baseLine));
                }
            }

            // setClip narrows the clip per glyph part, so the caller's clip is saved here and
            // restored after the loop.
            this.saveClip(g);

            char ch = 0;

            try {
                for (int i = 0; i < str.length(); i++) {
                    ch = str.charAt(i);
                    index = characters.indexOf(ch);

                    if (ch == WHITE_SPACE) {
                        width = xfontWordspace + xfontTracking;

                        dx += width;
                    } else {
                        if (-1 != index &&
                                null != xfontPosition[index]) {
                            // draw each part of char
                            for (int j = 0; j < xfontPosition[index].length / 3; j++) {
                                // draw each section of character from position info
                                index_img = xfontPosition[index][j * 3];

                                int xd = xfontPosition[index][1 + j * 3];
                                int yd = xfontPosition[index][2 + j * 3];

                                // set image position
                                int xs = xfontRectangles[index_img][0];
                                int ys = xfontRectangles[index_img][1];

                                // set image size
                                int width_s = xfontRectangles[index_img][2];
                                int height_s = xfontRectangles[index_img][3];

                                // draw image
                                this.drawImage(g, xfontImg[color],
                                        dx + xd, dy + yd, xs, ys,
                                        width_s, height_s);

                                if (style == STYLE_BOLD) {
                                    this.drawImage(g, xfontImg[color],
                                            dx + xd + 1, dy + yd, xs, ys,
                                            width_s, height_s);
                                }
                            }

                            width = xfontWidth[index] + xfontTracking;

                            dx += width;

                        } else {
                            // character not in the bitmap font: use the system font
                            width = charWidth(ch);
                            getHeight();

                            // Fallback characters sit on the same baseline as bitmap glyphs.
                            g.setFont(systemFont);
                            g.drawChar(ch, dx, dy, Graphics.BASELINE
                                    | Graphics.LEFT);

                            dx += width + xfontTracking;
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("ex drawString: " + ex.getMessage());
            }

            this.restoreClip(g);
        } else {
            g.setFont(systemFont);

            // The system font path converts BASELINE to BOTTOM by shifting down by the part of the
            // height below the baseline.
            if ((anchor & Graphics.BASELINE) != 0) {
                anchor &= ~Graphics.BASELINE;
                anchor |= Graphics.BOTTOM;
                y += getHeight() - getBaseline();
            } else if ((anchor & Graphics.VCENTER) != 0) {
                anchor &= ~Graphics.VCENTER;
                anchor |= Graphics.TOP;
                y -= (systemFont.getHeight() / 2 - 2);
            }

            if (color == XFont.COL_WHITE) {
                g.setColor(0xff9c00);
            } else {
                g.setColor(0x777777);
            }

            g.drawString(str, x, y, anchor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * sets clip rectangle in first and then draw image
     *
     * @param g      Graphics class
     * @param img    image instance
     * @param x      x-coordinate of destination image
     * @param y      y-coordinate of destination image
     * @param clipX  x-coordinate of clip position
     * @param clipY  y-coordinate of clip position
     * @param width  clip rectangle width
     * @param height clip rectangle height
     */
    ///////////////////////////////////////////////////////////////////////////
    private void drawImage(Graphics g, Image img, int x, int y, int clipX,
                           int clipY, int width, int height) {
        if (this.setClip(g, x, y, width, height)) {
            // The whole atlas is drawn offset so that the wanted rectangle lands at (x, y); the
            // clip set just before hides the rest.
            g.drawImage(img, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * loads font data from data file and font image file
     *
     * @param imgURL  image url
     * @param dataURL data url
     */
    ///////////////////////////////////////////////////////////////////////////
    public void load(String imgURL, String dataURL) {
        try {
            if (null == imgURL || null == dataURL) {
                isXFont = false;
                return;
            }

            // One image per palette entry: index 0 (COL_WHITE) is the image file as stored, every
            // other index is a recolored copy, so col_palette[0] is never read.
            xfontImg = new Image[numCol];

            byte[] image_data = readResource(imgURL);

            xfontImg[COL_WHITE] = Image.createImage(image_data, 0,
                    image_data.length);

            for (int i = 1; i < numCol; i++) {
                xfontImg[i] = createModifiedImage(image_data,
                        col_palette[i]);
                if (null == xfontImg[i]) {
                    throw new IOException("no image for color " + i);
                }
            }

            // cnt = data count
            int cnt = 0;
            int indexLen = 0;

            DataInputStream input = new DataInputStream(getClass().
                    getResourceAsStream(dataURL));

            input.readInt(); // version

            characters = input.readUTF();

            // Data file layout after a version int and the UTF character list: per-character part
            // lists, then rectangles, then widths, then four single-byte metrics. The order of
            // reads must match this exactly.
            cnt = input.readShort();
            xfontPosition = new int[cnt][];

            for (int i = 0; i < cnt; i++) {
                // A part count of -1 marks a character with no glyph; its entry stays null and
                // drawString falls back to the system font for it.
                indexLen = input.readByte();
                if (indexLen != -1) {
                    xfontPosition[i] = new int[indexLen * 3];
                    for (int j = 0; j < indexLen; j++) {
                        // Each part is three ints: rectangle index, then signed x and y offsets
                        // from the pen position.
                        xfontPosition[i][0 + j * 3] = input.readShort();
                        xfontPosition[i][1 + j * 3] = input.readByte();
                        xfontPosition[i][2 + j * 3] = input.readByte();
                    }
                }
            }

            cnt = input.readShort();
            xfontRectangles = new int[cnt][];

            for (int i = 0; i < cnt; i++) {
                xfontRectangles[i] = new int[4];

                for (int j = 0; j < 4; j++) {
                    // Rectangle values are unsigned bytes, so each of x, y, width, height is
                    // limited to 0..255.
                    xfontRectangles[i][j] = 0xff & input.readByte();
                }
            }

            cnt = input.readShort();
            xfontWidth = new int[cnt];

            for (int i = 0; i < cnt; i++) {
                xfontWidth[i] = input.readByte();
            }

            xfontHeight = input.readByte();
            xfontBaseline = input.readByte();
            xfontWordspace = input.readByte();
            // Tracking from the file replaces any value set earlier, including the extra pixel
            // added by setStyle(STYLE_BOLD), so set the style after loading.
            xfontTracking = input.readByte();

            input.close();
            System.gc();

            // Set only after every read succeeds; any exception leaves the instance using the
            // system font.
            isXFont = true;
        } catch (Exception ex) {
            System.out.println("ex loading font data");
            ex.printStackTrace();
            isXFont = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * unload for free memory
     */
    ///////////////////////////////////////////////////////////////////////////
    public void unload() {
        // After this, size and draw calls use the system font until load is called again.
        xfontImg = null;
        characters = null;
        xfontPosition = null;
        xfontRectangles = null;
        xfontWidth = null;
        isXFont = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * create modifed image from byte-array-data.
     *
     * @param data        image data
     * @param paletteData the PLTE data
     * @return newly created immutable image, which PLTE data is replaced
     */
    ///////////////////////////////////////////////////////////////////////////
    public Image createModifiedImage(byte[] data, byte[] paletteData) {
        int iPalette = 0;

        try {
            // Scans for the ASCII chunk type "PLTE"; i starts at 16 so that i - 3 stays past the
            // fixed PNG signature and header start. If no match is found iPalette stays 0 and the
            // signature bytes get overwritten.
            for (int i = 16; i < data.length; i++) {
                if (data[i - 3] == 'P' &&
                        data[i - 2] == 'L' &&
                        data[i - 1] == 'T' &&
                        data[i - 0] == 'E') {
                    iPalette = i + 1;
                    break;
                }
            }

            byte[] data2 = new byte[data.length];

            // copy data
            System.arraycopy(data, 0, data2, 0, data.length);

            // overwrite color palette
            System.arraycopy(paletteData, 0, data2, iPalette,
                    paletteData.length);

            // fix crc
            int crc = crc32(data2, iPalette - 4, paletteData.length + 4);
            int iCRC = iPalette + paletteData.length;

            // crc32 returns the register before the final inversion, so it is complemented here
            // and written big-endian as PNG requires.
            crc = ~crc;
            data2[iCRC++] = (byte) (crc >> 24);
            data2[iCRC++] = (byte) (crc >> 16);
            data2[iCRC++] = (byte) (crc >> 8);
            data2[iCRC] = (byte) (crc);

            return Image.createImage(data2, 0, data2.length);
        } catch (Exception ex) {
            System.out.println("ex createModifiedImage: " +
                    ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * save the current clip region
     *
     * @param g Graphics class
     */
    ///////////////////////////////////////////////////////////////////////////
    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * restore the previous clip region
     *
     * @param g Graphics class
     */
    ///////////////////////////////////////////////////////////////////////////
    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * checks clip region against new region
     *
     * @param g      Graphics class
     * @param dx     x-coordinate of destination
     * @param dy     y-coordinate of destination
     * @param width  clip region width
     * @param height clip region height
     */
    ///////////////////////////////////////////////////////////////////////////
    private boolean setClip(Graphics g, int dx, int dy,
                            int width, int height) {
        // Intersects the glyph rectangle with the caller's saved clip so glyphs never draw outside
        // it; an empty intersection skips the draw.
        int minX = Math.max(dx, clipX);
        int maxX = Math.min(dx + width, clipX + clipW);
        int minY = Math.max(dy, clipY);
        int maxY = Math.min(dy + height, clipY + clipH);

        int w = maxX - minX;
        int h = maxY - minY;

        // A zero width or height still counts as visible and sets an empty clip.
        if (w < 0 || h < 0) {
            return false;
        } else {
            g.setClip(minX, minY, w, h);
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * read resource as byte array
     *
     * @param location location of resource to be read
     * @return data as byte array
     * @throws IOException
     */
    ///////////////////////////////////////////////////////////////////////////
    private byte[] readResource(String location) throws IOException {
        InputStream is = this.getClass().getResourceAsStream(location);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // read buffer size
        int bufferSize = 2048;

        int readcnt = -1;
        byte[] temp = new byte[bufferSize];

        while ((readcnt = is.read(temp)) != -1) {
            out.write(temp, 0, readcnt);
        }

        is.close();

        return out.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * wrap
     *
     * @param src   string to be wrapped
     * @param width wrapping width
     * @return string wrapped
     */
    ///////////////////////////////////////////////////////////////////////////
    private char[] wrap(String src, int width) {
        // Works on a copy of the characters; spaces that would push the next word past width are
        // turned into LINE_BREAK, and no other character changes.
        int size = src.length();
        int copy = 0;
        int len_line = 0;
        int len_temp = 0;
        int len_word = 0;
        int len_space = charWidth(WHITE_SPACE);
        char target[] = src.toCharArray();

        for (int i = 0; i < size; i++) {
            if (target[i] == WHITE_SPACE) {
                copy = i + 1;
                for (len_word = 0; copy < size; copy++) {
                    if (target[copy] == WHITE_SPACE || target[copy] ==
                            LINE_BREAK ||
                            target[copy] == PAGE_BREAK ||
                            len_line + len_word > width) {
                        break;
                    }
                    len_word += charWidth(target[copy]) + xfontTracking;
                }
                len_temp = len_line + len_word + len_space;
                if (len_temp > width)
                    target[i] = LINE_BREAK;
                else
                    len_line += len_space;
            }

            if (target[i] == LINE_BREAK || target[i] == PAGE_BREAK ||
                    target[i] == WHITE_SPACE) {
                if (target[i] == LINE_BREAK || target[i] == PAGE_BREAK)
                    len_line = 0;

                continue;
            } else
                len_line += charWidth(target[i]) + xfontTracking;
        }
        return target;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * break target string to fit into set page width and height (line break)
     *
     * @param src        string to be wrapped
     * @param pageWidth
     * @param pageHeight
     * @return string (page * line)
     */
    ///////////////////////////////////////////////////////////////////////////
    public String[][] breakPages(String src, int pageWidth, int pageHeight) {
        // A non-positive height means effectively no paging; 10000 pixels acts as a large limit.
        if (pageHeight <= 0) {
            pageHeight = 10000;
        }

        Vector pages = new Vector();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Number of lines per page by integer division; if getHeight() exceeds pageHeight this is
        // 0 and every character that follows ends a page.
        int lineLen = pageHeight / getHeight();
        char[] string = wrap(src, pageWidth);
        int len = string.length;

        for (int i = 0; i < len; i++) {
            if (string[i] == LINE_BREAK || string[i] == PAGE_BREAK) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineLen--;
            } else {
                line.append(string[i]);
            }

            // A page is closed either when its line budget reaches zero or at an explicit
            // PAGE_BREAK; the text after the last break always forms a final line and page.
            if (lineLen <= 0 || string[i] == PAGE_BREAK) {
                pages.addElement(lines);
                lines = new Vector();

                // calculate each page line number again
                lineLen = pageHeight / getHeight();
            }
        }

        // add current line to current page
        lines.addElement(line.toString());

        // add current page to last
        pages.addElement(lines);

        // convert from vector to array
        String[][] texts = new String[pages.size()][];

        for (int i = 0; i < texts.length; i++) {
            Vector v = (Vector) pages.elementAt(i);
            texts[i] = new String[v.size()];

            for (int j = 0; j < texts[i].length; j++) {
                texts[i][j] = (String) v.elementAt(j);
            }
        }

        return texts;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * crc32
     *
     * @param buffer the buffer for crc
     * @param start  start position
     * @param count  byte count for crc32
     * @return crc32
     */
    ///////////////////////////////////////////////////////////////////////////
    private static int[] CRCTable = null;

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320; the table is built lazily on first use
     * and shared by all instances.
     */
    private static int crc32(byte[] buffer, int start, int count) {
        if (CRCTable == null) {
            CRCTable = new int[256];

            for (int i = 0; i < 256; i++) {
                int crc = i;

                for (int j = 8; j > 0; j--) {
                    if ((crc & 1) == 1) {
                        crc = (crc >>> 1) ^ 0xEDB88320;
                    } else {
                        crc = crc >>> 1;
                    }
                }

                CRCTable[i] = crc;
            }
        }

        int i = start;
        int crc = 0xFFFFFFFF;

        for (int n = count; n-- != 0; ) {
            crc = CRCTable[(crc ^ buffer[i++]) & 0xFF] ^ (crc >>> 8);
        }

        return crc;
    }


    ///////////////////////////////////////////////////////////////////////////
    /**
     * converts a number to a string padded with leading zeros
     *
     * @param i      number to be converted
     * @param length minimum number of digits
     * @return zero-padded string
     */
    ///////////////////////////////////////////////////////////////////////////
    public static String valueOf(int i, int length) {
        String value = String.valueOf(i);

        if (length <= value.length()) {
            return value;
        }

        // Prepends 16 zeros and keeps the last length characters, so valueOf(42, 5) gives "00042";
        // lengths above 16 plus the digit count throw.
        String zeros = (new StringBuffer("0000000000000000")).append(value).toString();
        return zeros.substring(value.length() + 16 - length,
                value.length() + 16);
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * replaces the first '%' in str with rpl
     *
     * @param rpl replacement string
     * @param str source string
     * @return replaced string, or str if it contains no '%'
     */
    ///////////////////////////////////////////////////////////////////////////
    public static String replace(String rpl, String str) {
        try {
            String aft;
            String bfe;

            String index = "%";
            // When str has no '%', indexOf returns -1 and substring throws, which is caught and
            // returns str unchanged.
            bfe = str.substring(0, str.indexOf(index));
            aft = str.substring(str.indexOf(index) + 1, str.length());

            return (new StringBuffer(bfe)).append(rpl).append(aft).toString();
        } catch (Exception ex) {
            return str;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * replace dollar string by command
     *
     * @param src  dollar string(eg. "... ($1 == 1 ? "a" : "b") ...")
     * @param args arguments
     * @return string in which each parenthesized expression is replaced
     * by its result
     */
    ///////////////////////////////////////////////////////////////////////////
    public String replace(String src, String[] args) {
        StringBuffer buff = new StringBuffer(src);
        int index = 0;

        buff = replace(buff, index, args);

        return buff.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * replaces each parenthesized expression starting at index in place
     *
     * @param src   buffer to be modified
     * @param index position just after the opening '('
     * @param args  arguments
     * @return result of the expression, or src at the end of the buffer
     */
    ///////////////////////////////////////////////////////////////////////////
    private StringBuffer replace(StringBuffer src, int index, String[] args) {
        StringBuffer result = new StringBuffer();

        for (int i = index; i < src.length(); i++) {
            // A nested '(' is replaced in place first; the recursive call shrinks the buffer, and
            // i is stepped back so the loop re-reads the same position after the increment.
            if ('(' == src.charAt(i)) {
                // 入れ子になった"("節を先に置換する
                replace(src, i + 1, args);

                i--;  // 置換後の同じ位置から再度調べる
            } else {
                if (')' == src.charAt(i)) {
                    StringBuffer replaced = replace(result, args);
                    // index points just after the opening '(', so index - 1 is the '(' itself; the
                    // whole "(...)" span is deleted and replaced by the evaluated text.
                    src.delete(index - 1, i + 1);
                    src.insert(index - 1, replaced.toString());

                    return replaced;
                } else {
                    result.append(src.charAt(i));                }
            }
        }

        // Reaching the end without a ')' returns the buffer unchanged, so an unbalanced '(' leaves
        // the text as it is.
        return src;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * evaluates a conditional expression ("left op right ? a : b")
     *
     * @param src  expression
     * @param args arguments referenced by $n
     * @return result of the expression
     */
    ///////////////////////////////////////////////////////////////////////////
    private StringBuffer replace(StringBuffer src, String[] args) {
        StringBuffer result = new StringBuffer();
        StringBuffer left = new StringBuffer();
        StringBuffer right = new StringBuffer();
        int sign = 0;
        boolean qestion = false;
        boolean comment = false;
        int assing = 0;

        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            // Double quotes toggle literal mode; inside quotes spaces and operator characters are
            // kept as text, outside spaces are skipped, and the quote characters themselves are
            // never copied.
            if ('\"' == ch) {
                // "なら直前がなんであれコメントの境界線
                comment = !comment;
            } else if (comment || ' ' != ch) { // ' 'はスルー
                if ('$' == ch) {
                    // $なら引数を参照
                    i++;
                    // Only one digit follows '$', so $0 to $9 are supported; a non-digit gives -1
                    // and indexing args with it throws.
                    int number = "0123456789".indexOf(src.charAt(i)); // 数字は二桁以上はありえない
                    switch (assing) {
                        case 0: // 変数に代入
                            if (0 == sign) {
                                left.append(args[number]);
                            } else {
                                right.append(args[number]);
                            }
                            break;
                        case 1: // ?参照
                            if (qestion) {
                                result.append(args[number]);
                            }
                            break;
                        case 2: // :参照
                            if (!qestion) {
                                result.append(args[number]);
                            }
                            break;
                    }
                } else if (!comment && '!' == ch) {
                    sign |= 1 << 0;
                } else if (!comment && '=' == ch) {
                    sign |= 1 << 1;
                } else if (!comment && '<' == ch) {
                    sign |= 1 << 2;
                } else if (!comment && '>' == ch) {
                    sign |= 1 << 3;
                } else if (!comment && '?' == ch) {
                    // sign is a bit set built from '!'=1, '='=2, '<'=4, '>'=8, so "!=" is 0x03,
                    // "<=" is 0x06 and ">=" is 0x0a; any other combination, including plain "=="
                    // (0x02), falls to the equality test.
                    switch (sign) {
                        case 0x03:
                            // Comparisons are on strings, not numbers, and are written as right
                            // compared to left, so "9" against "10" follows character order rather
                            // than numeric order.
                            if (0 != right.toString().compareTo(left.toString())) {
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                        case 0x04:
                            if (0 < right.toString().compareTo(left.toString())) {
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                        case 0x06:
                            if (0 <= right.toString().compareTo(left.toString())) {
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                        case 0x08:
                            if (0 > right.toString().compareTo(left.toString())) {
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                        case 0x0a:
                            if (0 >= right.toString().compareTo(left.toString())) {
                                // 判定する
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                        default:
                            if (0 == right.toString().compareTo(left.toString())) {
                                // 判定する
                                qestion = true;
                            } else {
                                qestion = false;
                            }
                            break;
                    }
                    // After '?', text goes to the result only while the condition holds; after ':'
                    // only while it fails, so exactly one branch survives.
                    assing = 1;
                } else if (!comment && ':' == ch) {
                    assing = 2;
                } else {
                    switch (assing) {
                        case 0: // 変数に代入
                            if (0 == sign) {
                                left.append(ch);
                            } else {
                                right.append(ch);
                            }
                            break;
                        case 1: // ?参照
                            if (qestion) {
                                result.append(ch);
                            }
                            break;
                        case 2: // :参照
                            if (!qestion) {
                                result.append(ch);
                            }
                            break;
                    }
                }
            }
        }

        // With no '?' ever seen the expression was a plain value, so the accumulated left side is
        // returned, e.g. "($1)" with args[1]="7" yields "7".
        if (0 == assing) {
            // 条件式がなければ左辺をそのまま返す
            result = left;
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * getLabelString
     *
     * <p>shortens the label with "..." so that it fits into the given width</p>
     */
    ///////////////////////////////////////////////////////////////////////////
    public String getLabelString(String label, int labelWidth) {
        if (labelWidth < stringWidth(label)) {
            // The ellipsis width is counted first, and characters are added while the total still
            // fits, so e.g. width 30, "..." 9 and 5-pixel characters keep 4 characters.
            int labelTempWidth = stringWidth("...");
            int nCount = 0;

            for (int i = 0; i < label.length(); i++) {
                // Character widths here leave out tracking, so the shortened label may measure a
                // little wider than labelWidth when tracking is positive.
                labelTempWidth += charWidth(label.charAt(i));

                if (labelWidth < labelTempWidth) {
                    break;
                }

                nCount++;
            }

            return label.substring(0, nCount) + "...";
        } else {
            return label;
        }
    }
}
