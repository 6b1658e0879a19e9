/*
 * Holds a vertical list of UiElement items, shows the window of them that fits the panel height,
 * and turns key presses into selection moves, value cycling and actions. The add methods fill the
 * item Vector, and wrapText splits long text into one-line label items. layout must run after the
 * items change; it sets the window and the first selection through fitItems, which the scroll code
 * also calls after each change of firstVisible. handleKey sends the chosen action to the listener
 * and the shared static display, and paint draws the soft key icons, scroll arrows and visible
 * items. run repaints display every 100 ms until the static repaintThread is cleared, which paint
 * does.
 */
package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements Runnable {
    
	/**
	 * Maps a small id to a frame in image sheet 42 for the soft key icons; it is indexed by item
	 * kind and by a command's first string id, so those ids must stay below 14.
	 */
	private static final int[] typeIcons = new int[] {
        0, 1, 0, 1, 3, 2, 5, 0, 6, 7, 1, 0, 1, 0
    };
    /**
     * Frame to draw for each soft key, or -1 to draw none; updateSoftKeys recomputes both.
     */
    private int leftSoftKey;
    private int rightSoftKey = -1;
    public static Thread repaintThread;
    public GameCanvas listener;
    public static GameCanvas display;
    public UiElement leftCommand;
    public UiElement rightCommand;
    public int itemAnchor;
    public int offsetX, offsetY, selectedIndex;
    public int startY;
    /**
     * UiElement entries in display order; selectedIndex, firstVisible and visibleCount all index
     * into it.
     */
    Vector items;
    private UiElement current;
    /**
     * Index of the top item in the window; visibleCount is how many items from it fit and is set
     * only by fitItems.
     */
    private int firstVisible;
    private int visibleCount;
    public int width, height, fixedHeight;
    /**
     * Index into GameCanvas.texts for an upper-cased header, or -1 for no header.
     */
    private int headerIndex;
    /**
     * Style 10 draws a marker beside the selected item and prefers leftCommand's icon; style 30
     * raises the scroll arrows; flags bit 8 turns off wrap-around scrolling.
     */
    public int style, flags;
    /**
     * Characters that end a word in wrapText; the break character stays at the end of its word.
     */
    private static char[] wordBreaks;

    public MenuPanel(int width, int height, int x, int y) {
        // 17 is Graphics.TOP | Graphics.HCENTER, so items are drawn top-centred on offsetX.
        this.itemAnchor = 17;
        this.offsetX = -20;
        this.offsetY = 38;
        this.startY = this.offsetY;
        this.items = new Vector();
        this.selectedIndex = -1;
        // -1 marks no selection, no computed window and no fixed height; fitItems then uses height
        // - offsetY.
        this.visibleCount = -1;
        this.fixedHeight = -1;
        this.headerIndex = -1;
        this.width = width;
        this.height = height;
        // Overrides the -20 set above; offsetX ends up as the screen x centre, and the x and y
        // arguments are not used.
        this.offsetX = GameCanvas.centerX;
    }

    public final void addItem(UiElement item) {
    	items.addElement(item);
    }

    /**
     * Type 2 with content adds wrapped text as one-line type 1 items and returns null; a String[]
     * is handled one element at a time through recursion. Any other type, including type 2 with
     * null content, adds and returns a single element.
     */
    public final UiElement addLabel(int type, Object content) {
        Object result;
        if (type == 2 && content != null) {
            if (content instanceof String) {
                String[] lines = wrapText((String)content, this.width, 2);

                for(int i = 0; i < lines.length; ++i) {
                	UiElement line = new UiElement(1, (int[])null, lines[i]);
                    // A yPos of 1 adds one pixel of space after each line, which both fitItems and
                    // paint count.
                    line.yPos = 1;
                    this.items.addElement(line);
                }
            } else {
                String[] parts = (String[])content;
                int count = parts.length;

                for(int i = 0; i < count; ++i) {
                    this.addLabel(2, parts[i]);
                }
            }

            result = null;
        } else {
            result = new UiElement(type, (int[])null, content);
            this.items.addElement(result);
        }

        return (UiElement)result;
    }

    /**
     * Wraps a String at wrapWidth in font 2; the first line gets no extra spacing and later lines
     * get one pixel. A String[] goes through addLabel instead, so each part wraps at the panel
     * width.
     */
    public final void addLines(Object text, int count, int wrapWidth, int ignored) {
        if (text != null) {
            if (text instanceof String) {
                String[] lines = wrapText((String)text, wrapWidth, 2);

                for(int i = 0; i < lines.length; ++i) {
                    UiElement line = new UiElement(1, (int[])null, lines[i]);
                    line.yPos = i == 0 ? 0 : 1;
                    line.fontIndex = 2;
                    this.items.addElement(line);
                }

            } else {
                String[] parts = (String[])text;
                count = parts.length;

                for(int i = 0; i < count; ++i) {
                    this.addLabel(2, parts[i]);
                }

            }
        }
    }

    /**
     * Type 2 adds the optional content, then the wrapped text of GameCanvas.texts[textId] as type
     * 1 lines, and returns null. Other types add one element, built from the text id when it is
     * not -1.
     */
    public final UiElement addEntry(int type, int textId, Object content) {
        Object result;
        if (type == 2) {
            String[] lines;
            if (content != null) {
                this.addLabel(type, content);
            }

            if (textId >= 0) {
                lines = wrapText(GameCanvas.texts[textId], this.width, 2);

                for(int i = 0; i < lines.length; ++i) {
                    this.items.addElement(new UiElement(1, (int[])null, lines[i]));
                }
            } else {
                // A negative text id adds the label "Error!" in place of the text.
                this.addLabel(2, "Error!");
            }

            result = null;
        } else {
            if (textId != -1) {
                result = new UiElement(type, textId, content);
            } else {
                result = new UiElement(type, (int[])null, content);
            }

            this.items.addElement(result);
        }

        return (UiElement)result;
    }

    /**
     * Returns to the top of the list and selects the first selectable item in the first window;
     * call it after changing items, height or offsets. For example, with an unselectable title at
     * 0 and selectable items at 1 and 2, selectedIndex stops at 1.
     */
    public final void layout() {
        this.firstVisible = 0;
        this.selectedIndex = -1;
        this.fitItems();

        int limit = Math.min(this.visibleCount, this.items.size());

        // select the first selectable item on the first page
        while(++this.selectedIndex < limit && !((UiElement)this.items.elementAt(this.selectedIndex)).isSelectable()) {
            ;
        }

        // When nothing in the window is selectable, the last visible item is selected; with no
        // items limit is 0, selectedIndex ends at -1 and current is left as it was.
        if (this.selectedIndex == limit) {
            this.selectedIndex = limit - 1;
        }

        if (this.selectedIndex >= 0) {
            this.current = (UiElement)this.items.elementAt(this.selectedIndex);
        }

        this.updateSoftKeys();
    }

    // counts how many items starting at firstVisible fit into the available height
    private int fitItems() {
        int used = 0;
        int size = this.items.size();
        // Space below the item area's top, or fixedHeight when one is set.
        int available = this.height - this.offsetY;
        if (this.fixedHeight > 0) {
            available = this.fixedHeight;
        }

        // Keeps room for one scroll arrow image (sheet 31, as paint draws it).
        int limit = available - GMIDlet.getImageHeight(31);

        int last = this.firstVisible;
        if (!this.items.isEmpty()) {
            while(last < size) {
                UiElement item = (UiElement)this.items.elementAt(last);
                // Each item costs its height plus its yPos spacing; for example, a limit of 100
                // with 30-pixel items and yPos 1 gives 31, 62, 93, 124, so three fit.
                used += item.getHeight() + item.yPos;
                if (used > limit) {
                    break;
                }

                ++last;
            }
        }

        this.visibleCount = last - this.firstVisible;
        return limit;
    }

    /**
     * Moves the selection one selectable step, but never more than one item past either edge of
     * the window, then scrolls the window until the selection is inside it.
     */
    private void moveSelection(boolean up) {
        if (!this.items.isEmpty()) {
            UiElement previous = this.current;
            int bound;
            if (up) {
                // The search can stop on the item just above the window even when it is not
                // selectable.
                bound = Math.max(0, this.firstVisible - 1);
                // Pressing up at the top bound wraps to the last item unless flags bit 8 is set.
                // With 10 items and visibleCount 4, firstVisible becomes 6 before fitItems
                // recounts.
                if (this.selectedIndex == bound && (this.flags & 8) == 0) {
                    this.selectedIndex = this.items.size() - 1;
                    this.current = (UiElement)this.items.elementAt(this.selectedIndex);
                    this.firstVisible = this.items.size() - this.visibleCount;
                    this.fitItems();
                    this.updateSoftKeys();
                    return;
                }

                while(true) {
                    if (this.selectedIndex <= bound) {
                        break;
                    }

                    --this.selectedIndex;
                    UiElement item = (UiElement)this.items.elementAt(this.selectedIndex);
                    if (item.isSelectable()) {
                        break;
                    }
                }

                // Scroll up one item at a time, refitting each time because item heights can
                // differ.
                while(this.selectedIndex < this.firstVisible) {
                    --this.firstVisible;
                    this.fitItems();
                }
            } else {
                // The bound is the first item below the window, or the last item.
                bound = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
                if (this.selectedIndex == bound && (this.flags & 8) == 0) {
                    this.selectedIndex = 0;
                    this.current = (UiElement)this.items.elementAt(this.selectedIndex);
                    this.firstVisible = 0;
                    this.fitItems();
                    this.updateSoftKeys();
                    return;
                }

                while(true) {
                    if (this.selectedIndex >= bound) {
                        break;
                    }

                    ++this.selectedIndex;
                    UiElement item = (UiElement)this.items.elementAt(this.selectedIndex);
                    if (item.isSelectable()) {
                        break;
                    }
                }

                // Scroll down until the selection fits; each fitItems call may change
                // visibleCount.
                while(this.selectedIndex >= this.firstVisible + this.visibleCount) {
                    ++this.firstVisible;
                    this.fitItems();
                }
            }

            this.current = (UiElement)this.items.elementAt(this.selectedIndex);
            this.updateSoftKeys();
            // The move sound plays only between two different selectable items; the wrap paths
            // return earlier and play none.
            if (previous != null && previous.isSelectable() && this.current != previous && this.current.isSelectable()) {
                GMIDlet.playSound(4);
            }

        }
    }

    /**
     * With style 10 and a left command, the left key shows that command's icon. Otherwise a type 0
     * or type 8 selection picks its own icon, and the commands fill any key still unset; the right
     * key always comes from rightCommand.
     */
    public final void updateSoftKeys() {
        this.leftSoftKey = this.rightSoftKey = -1;
        if (this.current != null) {
            if (this.leftCommand != null && this.style == 10) {
                // For example, a command whose first string id is 4 shows frame typeIcons[4],
                // which is 3.
                this.leftSoftKey = typeIcons[this.leftCommand.stringIds[0]];
            } else if (this.current.type == 0) {
                // Shows icon 8 for plain items without text, string ids or a value, or for items
                // carrying a heading; otherwise icon 7.
                if (!(this.current.content instanceof String) && !(this.current.content instanceof UiElement) && this.current.stringIds == null || this.current.headingId != -1) {
                    this.leftSoftKey = typeIcons[8];
                } else {
                    this.leftSoftKey = typeIcons[7];
                }
            } else if (this.current.type == 8) {
                this.leftSoftKey = typeIcons[7];
            }
        }

        if (this.leftSoftKey == -1 && this.leftCommand != null) {
            this.leftSoftKey = typeIcons[this.leftCommand.stringIds[0]];
        }

        if (this.rightSoftKey == -1 && this.rightCommand != null) {
            this.rightSoftKey = typeIcons[this.rightCommand.stringIds[0]];
        }

    }

    /**
     * Up and down keys move the selection; select, left and right act on a type 0 or type 8 item,
     * or fall through to the soft key commands. A type 3 action opens the MenuPanel it holds, and
     * any other action goes to the listener with sound 5.
     */
    public final void handleKey(int key) {
        UiElement action = null;
        // 56 and 50 are the MIDP KEY_NUM8 and KEY_NUM2 codes ('8' and '2'); 53 is '5'.
        if (key != -2 && key != 56) {
            if (key == -1 || key == 50) {
                this.moveSelection(true);
                display.repaint();
            } else if (this.current != null && (this.current.type == 0 || this.current.type == 8)) {
                if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 || key == 53) {
                    action = this.current;
                    // Choice items cycle their index: -3 steps back and every other accepted key
                    // steps forward, so fire also advances. For example, with 3 options at index
                    // 2, key -4 gives 3, which wraps to 0.
                    if (this.current.content instanceof Object[] && this.current.type == 0) {
                        if (key == -3) {
                            this.current.index--;
                            if (this.current.index < 0) {
                                this.current.index = ((Object[])this.current.content).length - 1;
                            }
                        } else {
                            ++this.current.index;
                            if (this.current.index == ((Object[])this.current.content).length) {
                                this.current.index = 0;
                            }
                        }
                    } else if (this.current.stringIds == null || this.current.stringIds.length <= 1 || this.current.type != 0) {
                        if (key == -3 || key == -4) {
                            action = null;
                        }
                    } else if (key == -3) {
                        --this.current.index;
                        if (this.current.index < 0) {
                            this.current.index = this.current.stringIds.length - 1;
                        }
                    } else {
                        ++this.current.index;
                        if (this.current.index >= this.current.stringIds.length) {
                            this.current.index = 0;
                        }
                    }
                }

                display.repaint();
            }
        } else {
            this.moveSelection(false);
            display.repaint();
        }

        // Select keys with no item action fall back to the left command, and -7 fires the right
        // command.
        if (action == null && (key == -6 || key == -5 || key == 0 || key == 53) && this.leftCommand != null) {
            action = this.leftCommand;
        }

        if (action == null && key == -7 && this.rightCommand != null) {
            action = this.rightCommand;
        }

        // Type 3 actions tell the listener, then switch display to the panel in their content.
        if (action != null && action.type == 3) {
            if (this.listener != null) {
                this.listener.onMenuAction(action, this);
            }

            display.setScreen((MenuPanel)action.content);
            if (action == display.backButton) {
                GMIDlet.playSound(0);
            }

            // Cleared so the generic path below neither calls the listener again nor plays sound
            // 5.
            action = null;
        }

        if (action != null) {
            if (this.listener != null) {
                this.listener.onMenuAction(action, this);
            }

            GMIDlet.playSound(5);
        }
    }

    /**
     * Draws screen-fixed parts first, then translates to offsetX and offsetY and draws the window
     * top to bottom.
     */
    public final void paint(Graphics gr) {
   
    	// Clearing this static field ends the run loop at its next check.
    	repaintThread = null;
        if (this.headerIndex >= 0) {
            BitmapFont.drawString(2, GameCanvas.texts[this.headerIndex].toUpperCase(), this.width, GameCanvas.titleImage.getHeight(), 24);
        }

        int keyIconHeight = GMIDlet.getImageHeight(42);
        // Subtracting the current translation puts the icons at the screen edges whatever
        // translation the Graphics already has.
        int leftX = -gr.getTranslateX() + 1;
        int rightX = -gr.getTranslateX() + GameCanvas.screenWidth - 1 - keyIconHeight;
        int keyY = this.height - 1 - keyIconHeight;
        if (this.leftSoftKey != -1) {
            GMIDlet.drawImageRegion(42, leftX, keyY, 8, 1, this.leftSoftKey, 0);
        }

        if (this.rightSoftKey != -1) {
            GMIDlet.drawImageRegion(42, rightX, keyY, 8, 1, this.rightSoftKey, 0);
        }

        // The arrows appear only when items lie outside the window: down left of centre, up right
        // of it.
        boolean moreBelow = this.firstVisible + this.visibleCount < this.items.size();
        boolean moreAbove = this.firstVisible > 0;
        if (moreBelow || moreAbove) {
            int arrowWidth = GMIDlet.getImageWidth(31);
            int arrowX = GameCanvas.centerX - arrowWidth;
            // Style 30 lifts the arrows by 15 pixels plus the height of image 41.
            int arrowY = this.style != 30 ? GameCanvas.canvasHeight : GameCanvas.canvasHeight - 15 - GMIDlet.getImageHeight(41);
            arrowY -= arrowWidth;
            if (moreBelow) {
                GMIDlet.drawImageRegion(31, arrowX - 1, arrowY, 1, 2, 0, 1);
            }

            if (moreAbove) {
                GMIDlet.drawImageRegion(31, arrowX + arrowWidth + 1, arrowY, 1, 2, 0, 0);
            }
        }

        gr.translate(this.offsetX, this.offsetY);
        int remaining = this.visibleCount;

	    for(int i = this.firstVisible; i < this.items.size(); ++i) {
	    	UiElement item = (UiElement)this.items.elementAt(i);
	        if (item.type == 0) {
	        	// Only type 0 items change font with selection: font 1 when selected, font 0
	        	// otherwise.
	        	if (i == this.selectedIndex) {
		              if (this.style == 10) {
		                  GMIDlet.drawImageIndex(31, -item.getWidth() / 2 - 10, 3, 20);
		              }
		            item.fontIndex = 1;
	            } else {
	                   item.fontIndex = 0;
	            }
	        }
	        
	        item.paint(gr, itemAnchor);
	        // Moves down by the same height plus yPos that fitItems counted, so the drawn window
	        // matches the computed one.
	        gr.translate(0, item.yPos + item.getHeight());
	        if (--remaining == 0) {
		            break;
	        }
	    }
	    
    }

    // splits text into lines no wider than maxWidth; '|' and '\n' force line breaks
    public static String[] wrapText(String text, int maxWidth, int font) {
        String result = "";
        String word = "";
        String line = "";
        // A '|' in the text works as a hard line break, the same as '\n'.
        text = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;

        // Each pass takes the next word, up to and including the earliest break character, and
        // either adds it to the current line or first moves the current line into result.
        while (text != null && text.length() > 0) {
            int breakAt = text.length();

            int spaceWidth;
            for(int i = 0; i < wordBreaks.length; ++i) {
                int found = text.indexOf(wordBreaks[i]);
                if (found < breakAt && found != -1) {
                    breakAt = found;
                }
            }

            if (breakAt == text.length()) {
                word = text.substring(0, breakAt);
                text = "";
            } else {
                word = text.substring(0, breakAt + 1);
                text = text.substring(breakAt + 1, text.length());
            }

            // Width is measured without the surrounding whitespace; spaceWidth then adds one
            // space's width when a space or '\n' was trimmed off.
            int wordWidth;
            if (word.length() <= 1) {
                wordWidth = BitmapFont.stringWidth(font, word);
            } else {
                wordWidth = BitmapFont.stringWidth(font, word.trim());
            }

            spaceWidth = 0;
            if (word.trim().length() != word.length()) {
                spaceWidth = BitmapFont.stringWidth(font, " ");
            }

            // Worked example, with every glyph 6 pixels wide: "Go now" at maxWidth 100 gives "Go "
            // at 18, then "now" reaches 36 < 99, so one line. At maxWidth 30, 36 is not below 29,
            // so "Go " is flushed and "now" starts line two. A line holding '\n' never takes
            // another word.
            if (lineWidth + wordWidth + spaceWidth < maxWidth - 1 && line.indexOf('\n') == -1) {
                line = line + word;
                lineWidth = lineWidth + wordWidth + spaceWidth;
            } else {
                int charIndex = 0;
                // Only a word wider than the whole width is cut by characters; narrower ones move
                // whole to a new line.
                if (wordWidth > maxWidth) {
                    // the word is too long for one line: break it up character by character
                    while (true) {
                        if (charIndex >= word.length()) {
                            break;
                        }

                        if (lineWidth + BitmapFont.charWidth(font, word.charAt(charIndex)) < maxWidth) {
                            lineWidth += BitmapFont.charWidth(font, word.charAt(charIndex));
                            ++charIndex;
                            continue;
                        }

                        // All but the last fitting character go on the current line, and the rest
                        // becomes the word to place next.
                        if (charIndex > 1) {
                            line = line + word.substring(0, charIndex - 1);
                            word = word.substring(charIndex - 1, word.length());
                            wordWidth = BitmapFont.stringWidth(font, word.trim());
                        }

                        if (wordWidth < maxWidth) {
                            if (line.indexOf('\n') == 0) {
                                ++lineCount;
                            }

                            result += line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                result = result + '\n';
                            }

                            line = word;
                            lineWidth = wordWidth + spaceWidth;
                            ++lineCount;
                            break;
                        }

                        if (line.indexOf('\n') == 0) {
                            ++lineCount;
                        }

                        result += line;
                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
                            result = result + '\n';
                        }

                        line = "";
                        ++lineCount;
                        lineWidth = 0;
                        charIndex = 0;
                    }
                } else {
                    // An empty line is not flushed, so a word that does not fit on an empty line
                    // gives no blank line.
                    if (line.length() > 0) {
                        result += line;
                        // No extra newline is added when the line already carries one or the next
                        // word begins with one.
                        if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            result = result + '\n';
                        }

                        if (word.indexOf('\n') != 0 || text.indexOf('\n') == 0 && word.indexOf('\n') == 0 || line.indexOf('\n') != -1) {
                            ++lineCount;
                        }
                    }

                    line = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }

            // After the last word, the pending line goes into result.
            if (text.length() == 0 && word.length() > 0) {
                result = result + line;
            }
        }

        // lineCount counts the flushed lines, so the last line needs the extra slot; in the "Go
        // now" example at width 30, result "Go \nnow" gives "Go" and "now".
        String[] lines = new String[lineCount + 1];
        int newline = 0;

        for(int i = 0; newline != -1 && i < lines.length; ++i) {
            String part;
            if ((newline = result.indexOf("\n")) == -1) {
                part = result.substring(0, result.length());
            } else {
                part = result.substring(0, newline);
            }

            // Trimming removes the trailing spaces that words keep.
            lines[i] = part.trim();
            if (newline >= result.length() || newline == -1) {
                break;
            }

            result = result.substring(newline + 1, result.length());
        }

        return lines;
    }

    /**
     * Repaints display every 100 ms while repaintThread is set, ignoring interrupts. It stops once
     * paint or other code sets the field to null.
     */
    public final void run() {
    	
        while(repaintThread != null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            // Rechecked after sleeping so that a clear made during the sleep skips the last
            // repaint.
            if (repaintThread == null) {
                break;
            }

            display.repaint();
        }

    }

    static {
        wordBreaks = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    }
}
