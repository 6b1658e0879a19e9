/*
 * Models one menu item that draws and measures itself by type: text or nested content (0), title
 * (1), image bytes (4), a Car preview (6), a left and right text pair (7), stacked lines (8) and a
 * row of children (9). Text comes from content or from ids into GameCanvas.texts, and all glyph
 * work goes through BitmapFont, so fonts must be loaded first. paint, getHeight and getWidth
 * switch on the same types so layout matches drawing. An optional heading in font 2 sits above the
 * content, and paint shifts the Graphics translation down by its height.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiElement {

    public int yPos = 1; // Position of the element along the y-axis

    private int flags = 0;

    /**
     * Element kind; selects how the content is drawn and measured
     */
    protected final int type;

    /**
     * For type 0, selects the entry of a String[], a UiElement[] or several stringIds; for type 7,
     * holds the x of the right text's edge.
     */
    protected int index;

    /**
     * Content: String, String[], Image, byte[], Object[], Car, UiElement or
     * UiElement[]
     */
    protected Object content;

    /**
     * StringIds can be used in lieu of a text.
     */
    protected int[] stringIds;

    /**
     * Text id of a heading drawn above the element, or -1
     */
    protected int headingId;

    /**
     * When not -1, paint assigns it to a Car that has no assigned id yet.
     */
    private int linkId = -1;
    public int languageIndex;
    /**
     * BitmapFont slot: 0 for type 0 and 2 for the other types set through setType; the pair
     * constructor leaves it at 0.
     */
    public int fontIndex;

    public UiElement(int type, int[] stringIds, Object content) {
        this.type = type;
        this.stringIds = stringIds;
        this.content = content;
        headingId = -1;
        setType(type);
        return;
    }

    public UiElement(int type, int stringId, Object content) {
        this.type = type;

        if (stringId >= 0) {
            int[] stringIds = new int[1];
            // Sets element 0 to 0, then uses it as the index to store stringId, leaving
            // {stringId}; a negative id leaves stringIds null.
            stringIds[stringIds[0] = 0] = stringId;

            this.stringIds = stringIds;
        }
        this.content = content;
        headingId = -1;
        setType(type);
        return;
    }

    public UiElement(int type, int stringId) {
        // The given type is ignored
        this.type = 0;

        if (stringId >= 0) {
            int[] stringIds = new int[1];
            stringIds[stringIds[0] = 0] = stringId;

            this.stringIds = stringIds;
        }
        content = null;

        headingId = -1;
        setType(0);
        return;
    }

    /**
     * Builds a type 7 pair whatever type is passed. index = width - 1 is the right text's right
     * edge, so width 120 puts it at 119. setType is not called, so fontIndex stays 0.
     */
    public UiElement(int type, String leftText, String rightText, int width) {
        this.type = 7;
        String[] texts = new String[2];
        texts[0] = leftText;
        texts[1] = rightText;

        content = texts;
        stringIds = null;

        index = width;
        --index;

        headingId = -1;
        return;
    }

    /**
     * Type 6 prepares its Car and marks it as a preview before falling through to the shared font
     * choice.
     */
    private final void setType(int type) {
        switch (type) {
        case 0: {
            fontIndex = 0;

            return;
        }
        case 6: {
            ((Car) content).prepare();
            ((Car) content).preview = true;
            break;
        }
        }

        fontIndex = 2;
        return;
    }

    /**
     *
     * @param graphics
     * @param anchor
     */
    public final void paint(Graphics graphics, int anchor) {
        int shift = 0;
        // The heading is drawn at yPos in font 2, then the translation moves down by font 2's
        // advance so the content lands below it.
        if (headingId != -1) {
            shift = BitmapFont.getAdvance(2);
            BitmapFont.drawString(2, GameCanvas.texts[headingId], 0, yPos, anchor);
            graphics.translate(0, shift);
        }

        if (content != null) {
            switch (type) {
            case 0: {
                // Text | Image | Array | UiElement
                if (content instanceof String) {
                    BitmapFont.drawString(fontIndex, ((String) content), 0, yPos, anchor);

                } else if (content instanceof String[]) {
                    BitmapFont.drawString(fontIndex, ((String[]) content)[index], 0, yPos, anchor);

                } else if (content instanceof UiElement) {
                    ((UiElement) content).paint(graphics, anchor);

                } else if (content instanceof Image) {
                    GMIDlet.drawImage(((Image) content), 0, yPos, anchor); // Image:
                    // x=0
                } else {
                    ((UiElement[]) content)[index].paint(graphics, anchor);
                }
                break;
            }
            case 1: {
                String title = (String) content;
                BitmapFont.drawString(fontIndex, title, 0, yPos, anchor);
                break;
            }
            case 4: {
                // Image byte array
                if (content instanceof byte[]) {
                    // Two bytes pass image id and byte 1 to drawImageIndex; longer arrays pass
                    // bytes 1 to 4 to drawImageRegion.
                    if (((byte[]) content).length == 2) {
                        GMIDlet.drawImageIndex(((byte[]) content)[0], 0, yPos,
                                ((byte[]) content)[1]);

                    } else {
                        GMIDlet.drawImageRegion(((byte[]) content)[0], 0, yPos,
                                ((byte[]) content)[1], ((byte[]) content)[2],
                                ((byte[]) content)[3], ((byte[]) content)[4]);
                    }
                }
                break;
            }
            case 6: {
                if (linkId != -1 && ((Car) content).assignedId == -1) {
                    ((Car) content).assign(linkId, false);
                }

                ((Car) content).update();

                // The translation is zeroed so Car.draw receives absolute coordinates: the current
                // translation plus yPos, lifted by the car's y offset. The translation is restored
                // afterwards.
                int currentx = graphics.getTranslateX();
                int currenty = graphics.getTranslateY();

                graphics.translate(-currentx, -currenty);
                ((Car) content).draw(currentx, currenty + yPos - ((Car) content).getOffsetY());
                graphics.translate(currentx, currenty);
                break;
            }
            case 7: {
                // Left and right aligned texts
                String leftText = ((String[]) content)[0];

                // The left text is anchored TOP|LEFT (20) at 0 and the right text TOP|RIGHT (24)
                // ending at index; the caller's anchor is ignored.
                BitmapFont.drawString(fontIndex, leftText, 0, yPos, 20);
                String rightText = ((String[]) content)[1];

                BitmapFont.drawString(fontIndex, rightText, 0 + index, yPos, 24);
                break;
            }
            case 8: {
                int lineY = yPos;

                // Lines are stacked one font advance apart, starting at yPos.
                int lineHeight = BitmapFont.getAdvance(fontIndex);

                for (int stringsIndex = 0; stringsIndex < ((String[]) content).length; stringsIndex++) {
                    BitmapFont.drawString(fontIndex, ((String[]) content)[stringsIndex], 0, lineY, anchor);
                    lineY += lineHeight;
                }
                break;
            }
            case 9: {
                UiElement[] content = ((UiElement[]) this.content);
                // Remembers the starting x translation so it can be restored after the row.
                int currentx = graphics.getTranslateX();

                for (int i = 0; i < content.length; i++) {
                    UiElement child = content[i];
                    child.paint(graphics, anchor);

                    // Move right by the child's width
                    graphics.translate(child.getWidth(), 0);
                }

                // currentx becomes minus the total width moved; children 30 and 40 wide give -70,
                // which the next translate applies to undo the row's moves.
                currentx -= graphics.getTranslateX();
                graphics.translate(currentx, 0); // Restore x coordinate
                break;
            }
            }

            // Nested element content has already drawn itself, so the stringIds texts are not
            // drawn for it.
            if (type == 0 && (content instanceof UiElement || content instanceof UiElement[])) {
                return;
            }
        }

        // When content is also set, these texts are drawn at the same position, except in the
        // nested case above.
        if (stringIds != null) {
            switch (type) {
            case 0: {
                // With several ids, index picks one; an index past the end falls back to the first
                // id.
                if (stringIds.length > 1 && index < stringIds.length) {
                    BitmapFont.drawString(fontIndex, GameCanvas.texts[stringIds[index]], 0, yPos, anchor);

                } else {
                    String title = GameCanvas.texts[stringIds[0]];
                    BitmapFont.drawString(fontIndex, title, 0, yPos, anchor);
                }

                break;
            }
            case 1: {
                String title = GameCanvas.texts[stringIds[0]];
                BitmapFont.drawString(fontIndex, title, 0, yPos, anchor);

                break;
            }
            case 8: {
                // Unlike the content case, y here is an offset added to yPos.
                int y = 0;
                int lineHeight = BitmapFont.getAdvance(fontIndex);

                for (int stringIndex = 0; stringIndex < stringIds.length; stringIndex++) {
                    BitmapFont.drawString(fontIndex, GameCanvas.texts[stringIds[stringIndex]], 0, yPos + y, anchor);
                    y += lineHeight;
                }
                break;
            }
            }
        }

        // Undoes the heading shift.
        graphics.translate(0, -shift);
        return;
    }

    /**
     * Types 0, 3 and 8 are selectable
     */
    public final boolean isSelectable() {
        return type == 3 || type == 0 || type == 8;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Mirrors paint: the heading's advance plus the content's height, where text counts one font
     * advance per line. An Image returns its own height alone, without the heading.
     */
    public final int getHeight() {
        int height = 0;
        if (headingId != -1) {
            height = BitmapFont.getAdvance(2);
        }
        if (content != null) {
            switch (type) {
            case 7: { // Items aligned horizontally
                // A type 7 pair is 2 pixels shorter than a text line; its String[] content then
                // takes the font advance branch below.
                height -= 2;
                // fall through
            }
            case 0: // Text | Image | Array | UiElement
            case 1: {
                if (content instanceof UiElement) {
                    height += ((UiElement) content).getHeight();
                } else if (content instanceof UiElement[]) {
                    height += ((UiElement[]) content)[index].getHeight();
                } else if (content instanceof Image) {
                    return ((Image) content).getHeight();
                } else {
                    height += BitmapFont.getAdvance(fontIndex);
                }
                return height;
            }
            case 4: {
                if (content instanceof byte[]) {
                    if (((byte[]) content).length == 2) {
                        return height + GMIDlet.getImageHeight(((byte[]) content)[0]);
                    }
                    // Longer arrays divide the image height by byte 2.
                    return height + GMIDlet.getImageHeight(((byte[]) content)[0]) / ((byte[]) content)[2];
                }
                // Object[] { word, image bytes }: the taller of the word and the image
                byte[] image = (byte[]) ((Object[]) content)[1];
                return height + Math.max(BitmapFont.getAdvance(fontIndex),
                        GMIDlet.getImageHeight(image[0]) / (image.length == 2 ? 1 : image[2]));
            }
            case 6: {
                // The car's y offset is subtracted to match paint, which draws the car that much
                // higher.
                height -= ((Car) content).getOffsetY();

                height += ((Car) content).getHeight();
                return height;
            }
            case 8: { // Text
                // Font height * line count
                return height + ((String[]) content).length * BitmapFont.getAdvance(fontIndex);
            }
            case 9: { // Horizontal row
                // A row is as tall as its tallest child; an empty row adds 0.
                int maxHeight = 0;
                UiElement[] strip = ((UiElement[]) content);
                for (int elemIndex = 0; elemIndex < strip.length; elemIndex++) {
                    int thisHeight;
                    if ((thisHeight = strip[elemIndex].getHeight()) > maxHeight) { // Keep larger
                        // ones
                        maxHeight = thisHeight;
                    }
                }
                height += maxHeight;
                return height;
            }
            }
        }
        // Reached when content is null, or for types the switch above did not return from.
        if (stringIds != null) {
            switch (type) {
            case 0: // Text | Image | Array | UiElement
            case 1: {
                return height + BitmapFont.getAdvance(fontIndex);
            }
            case 8: { // Text
                // Font height * line count
                return height + stringIds.length * BitmapFont.getAdvance(fontIndex);
            }
            }
        }
        return height;
    }

    /**
     * @return the width
     */
    public final int getWidth() {
        // Text is measured with BitmapFont.stringWidth, which gives -1 when fonts are not loaded.
        // Types without a case here, such as 6 and 7, measure 0 apart from the heading.
        int width = 0;
        switch (type) {
        case 0: // Text | Image | Array | UiElement
        case 1: {
            if (content != null) {
                if (content instanceof String) {
                    width = BitmapFont.stringWidth(fontIndex, ((String) content));
                } else if (content instanceof String[]) {
                    width = BitmapFont.stringWidth(fontIndex, ((String[]) content)[index]);
                } else if (content instanceof UiElement) {
                    width = ((UiElement) content).getWidth();
                } else if (content instanceof Image) {
                    // An Image returns its width without comparing it against the heading.
                    return ((Image) content).getWidth();
                } else if (content instanceof UiElement[]) {
                    width = ((UiElement[]) content)[index].getWidth();
                }
            } else if (stringIds != null) {
                if (stringIds.length > 1 && index < stringIds.length) {
                    width = BitmapFont.stringWidth(fontIndex, GameCanvas.texts[stringIds[index]]);
                } else {
                    width = BitmapFont.stringWidth(fontIndex, GameCanvas.texts[stringIds[0]]);
                }
            }
            break;
        }
        case 4: {
            if (content != null) {
                byte[] image;
                // Word width + image width
                int wordWidth = 0;

                if (content instanceof byte[]) {
                    image = (byte[]) content;

                } else {
                    // Object[] { word, image bytes }
                    wordWidth = BitmapFont.stringWidth(fontIndex, (String) ((Object[]) content)[0]);
                    image = ((byte[]) ((Object[]) content)[1]);
                }

                if (image.length == 2) {
                    width = wordWidth + GMIDlet.getImageWidth(image[0]);
                } else {
                    // Longer arrays divide the image width by byte 1, while getHeight divides the
                    // height by byte 2.
                    width = wordWidth + GMIDlet.getImageWidth(image[0]) / image[1];
                }
            }
            break;
        }
        case 8: { // Text
            if (content != null) {
                String[] textArray = ((String[]) content);
                for (int stringIndex = 0; stringIndex < textArray.length; stringIndex++) {
                    // The widest line wins; a type 8 element with only stringIds measures 0.
                    width = Math.max(width, BitmapFont.stringWidth(fontIndex, textArray[stringIndex]));
                }
            }
            break;
        }
        case 9: { // Horizontal row
            UiElement[] strip = ((UiElement[]) content);
            for (int elemIndex = 0; elemIndex < strip.length; elemIndex++) {
                // Row width is the sum of the child widths, the same amount paint translates by.
                width += strip[elemIndex].getWidth();
            }
            break;
        }
        }

        if (headingId != -1) {
            // The heading may be wider than the content
            width = Math.max(width, BitmapFont.stringWidth(2, GameCanvas.texts[headingId]));
        }
        return width;
    }
}
