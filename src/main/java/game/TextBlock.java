/*
 * Reports a line height: from an LCDUI font when built with face, style and size, else
 * fallbackHeight once glyphs is set, else 0.
 */
package game;

import javax.microedition.lcdui.Font;

public class TextBlock {
    private int foreground = 0xFFFFFF;
    private int background = 0x808080;
    private Font font;
    public int fallbackHeight;
    public byte[] glyphs;

	public TextBlock(int face, int style, int size) {
		font = Font.getFont(face, style, size);
    }

	public TextBlock() {
    }

    public int getHeight() {
        if (font != null) return font.getHeight(); 
		else if (glyphs != null) return fallbackHeight;
        return 0;
    }
}
