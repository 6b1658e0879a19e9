
/*
 * Drives a start-up menu on a FullCanvas. It loads assets, restores the saved language, shows a
 * splash, offers a language picker when several text resources exist, then runs a menu whose
 * entries launch one of two programs, open a browser on a portal link, or show scrollable about
 * text, with a confirm-to-exit screen. The run() loop moves through numbered states and polls held
 * keys every tick, while keyPressed and keyReleased only set shared fields such as state,
 * selected, pressingKey and isPressedEnter. Drawing goes through repaintNow, which clears
 * isPaintLock so that exactly one paint pass follows. All text comes from getMessage, which reads
 * the texts table filled by loadStrings.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Main Menu and Exit question in this class.
 */
public class Menu extends FullCanvas implements Runnable, Constants {

    private static final String emptyString = "";

    /**
     * Graphics handed to the most recent paint call; the paint helpers draw through it.
     */
    private Graphics screen;

    private void setSoftLabel(int key, String label) {
        if (key == FullCanvas.KEY_SOFT_LEFT) {
            lsk = label;
        } else if (key == FullCanvas.KEY_SOFT_RIGHT) {
            rsk = label;
        }
    }

    /**
     * Sets both labels. A null label makes paintSoftkeys leave that corner empty; keyPressed still
     * handles the key.
     */
    private void setSoftkeys(String lsk, String rsk) {
        setSoftLabel(FullCanvas.KEY_SOFT_LEFT, lsk);
        setSoftLabel(FullCanvas.KEY_SOFT_RIGHT, rsk);
    }

    /**
     * Clears the held key on any release, so the per-tick up and down scrolling in handleMenu and
     * handleExitQ stops.
     */
    public void keyReleased(int keyCode) {
        pressingKey = 0;
    }

    /**
     * Runs only the immediate reaction to a key. Work that repeats while a key is held is done by
     * the run() loop, which polls pressingKey.
     */
    public void keyPressed(int keyCode) {

        switch (state) {
        case ST_LANGUAGE_SELECT:
            handleSelectLanguage(keyCode);
            repaintNow();
            break;

        case ST_MENU:
            // The right soft key always opens the exit question. The marquee and text scroll are
            // reset so that screen starts at its first line.
            if (keyCode == FullCanvas.KEY_SOFT_RIGHT) {
                scrollingPosition = 0;
                scrollCount = 0;
                changeState(ST_EXITQ);
            } else if (isAction(keyCode)) {
                // Index 2 is the portal entry only when portalURL exists; it just raises
                // isPressedEnter, and the run() loop then opens the browser. Without a portal,
                // index 2 is About and Enter does nothing.
                if (2 == selected) {
                    if (null != portalURL) {
                        isPressedEnter = true;
                    }
                } else if (3 != selected) {
                    changeState(ST_LAUNCH_GAME);
                }
                repaintNow();
            } else if (isUp(keyCode)) {
                pressingKey = keyCode;
            } else if (isDown(keyCode)) {
                pressingKey = keyCode;
            } else if (isLeft(keyCode)) {
                selected--;
                if (selected < 0) {
                    selected = names.length - 1;
                }
                scrollingPosition = 0;
                scrollCount = 0;
                pressedKey = keyCode;
                pressingKey = keyCode;
                // The About entry, which is index 2 without a portal or index 3 with one, cannot
                // be activated, so the OK soft key is hidden there.
                if (2 == selected && null == portalURL
                        || 3 == selected) {
                    setSoftkeys(null, getMessage(SOFTKEY_EXIT));
                } else {

                    setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT));
                }
            } else if (isRight(keyCode)) {
                selected++;
                if (selected >= names.length) {
                    selected = 0;
                }
                scrollingPosition = 0;
                scrollCount = 0;
                pressedKey = keyCode;
                pressingKey = keyCode;
                if (2 == selected && null == portalURL
                        || 3 == selected) {
                    setSoftkeys(null, getMessage(SOFTKEY_EXIT));
                } else {

                    setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT));
                }
            }
            break;

        // Right soft key returns to the menu. Enter (NUM5, FIRE or left soft) sets ST_EXIT, which
        // ends the run() loop and destroys the MIDlet.
        case ST_EXITQ:
            if (keyCode == FullCanvas.KEY_SOFT_RIGHT) {
                changeState(ST_MENU);
            } else if (isAction(keyCode)) {
                changeState(ST_EXIT);
                scrollingPosition = 0;
            } else if (isUp(keyCode)) {
                pressingKey = keyCode;
            } else if (isDown(keyCode)) {
                pressingKey = keyCode;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Treats NUM5, the left soft key and the FIRE game action as Enter. The soft key is tested
     * first because getGameAction may throw for codes it does not map; the catch turns that into
     * false.
     */
    private boolean isAction(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == FullCanvas.KEY_SOFT_LEFT) {
            return true;
        }
        try {
            return this.getGameAction(keyCode) == Canvas.FIRE;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isUp(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2) {
            return true;
        }
        try {
            return this.getGameAction(keyCode) == Canvas.UP;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isDown(int keyCode) {
        if (keyCode == Canvas.KEY_NUM8) {
            return true;
        }
        try {
            return this.getGameAction(keyCode) == Canvas.DOWN;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isLeft(int keyCode) {
        if (keyCode == Canvas.KEY_NUM4) {
            return true;
        }
        try {
            if (this.getGameAction(keyCode) != Canvas.LEFT) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isRight(int keyCode) {
        if (keyCode == Canvas.KEY_NUM6) {
            return true;
        }
        try {
            return this.getGameAction(keyCode) == Canvas.RIGHT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores an error so that paint covers the screen with it; any type above 0 turns the overlay
     * on.
     */
    protected void executionException(int type, Throwable t) {
        this.type = type;
        this.t = t;
        System.out.println(" t " + t.toString());

        repaintNow();
    }

    protected void msg(int type, String msg) {

        this.type = type;
        this.msg = msg;
        System.out.println(" msg " + msg);

        repaintNow();
    }

    /**
     * Main loop. Each pass handles the current state once, and the ticking states sleep about 100
     * ms. The loop ends on ST_EXIT, or after ST_LAUNCH_GAME clears isMenu.
     */
    public void run() {

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        isShortHeight = false;
        // Both height thresholds go through changeScaleValueFromMLes. For example, 180 gives
        // 1800000/137 = 13138, then /100 = 131 px, and 210 gives 153 px. Below those heights the
        // menu layouts drop their spacing.
        if (screenHeight < changeScaleValueFromMLes(180)) {
            isShortHeight = true;
        }
        isBitShortHeight = false;
        if (screenHeight < changeScaleValueFromMLes(210)) {
            isBitShortHeight = true;
        }
        boolean isMenu = true;
        while (state != ST_EXIT && isMenu) {

            switch (state) {
            // Images and the font must load before paint is used. Settings are read before the
            // language check so a saved lang_sel can skip the picker.
            case ST_LOAD:
                try {
                    splash = Image.createImage("/disney_logo.png");
                } catch (Exception e) {
                }
                load();

                font.load("/small_font.png", "/small_font.xft");
                isLanguagesSelector = false;
                isMultiLanguages = false;
                readSettings();

                // isInitializedLanguages returns false only when several languages exist and none
                // was saved. The picker is then enabled, and lang_sel already holds the locale
                // guess from initializeLanguages.
                if (!isInitializedLanguages()) {
                    isLanguagesSelector = true;
                    if (lang_sel == 0) {
                        lang_sel = 1;
                    }
                    loadStrings();
                } else {
                    loadStrings();
                }
                changeState(ST_SPLASH);
                repaintNow();
                break;

            // Sleeps SPLASH_DELAY once, then shows the picker when it was requested and more than
            // one language exists; otherwise it goes straight to the menu.
            case ST_SPLASH:

                try {
                    Thread.sleep(SPLASH_DELAY);
                } catch (InterruptedException ie) {
                }

                if (1 < lang_num) {
                    isMultiLanguages = true;
                }
                if (1 < lang_num && isLanguagesSelector) {
                    changeState(ST_LANGUAGE_SELECT);
                } else {
                    loadStrings();
                    changeState(ST_MENU);
                    repaintNow();

                }
                break;

            case ST_ABOUT:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                break;

            case ST_LANGUAGE_SELECT:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                break;

            // handleMenu sleeps itself, so this state needs no extra delay.
            case ST_MENU:
                handleMenu();

                break;

            case ST_MORE_GAMES:
                if (isPressedEnter) {

                    startBrowser(portalURL);
                    isPressedEnter = false;
                } else {
                    repaintNow();
                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
                break;

            case ST_EXITQ:
                handleExitQ();

                break;
            // Releases the menu's images and font before running the selected program. Clearing
            // isMenu ends the loop without notifyDestroyed, and ST_EMPTY makes paint draw plain
            // black.
            case ST_LAUNCH_GAME:
                free();
                setSoftkeys(null, null);
                isMenu = false;

                // The selected index (0 or 1, from keyPressed) tells the wrapper which MIDlet to
                // execute.
                WrapperMIDlet.getInstance().executeMIDlet(selected);
                changeState(ST_EMPTY);
                break;
            case ST_EMPTY:
                repaintNow();
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                ;
                break;
            default:
                break;
            }
        }

        // isMenu is still true only when the loop ended on ST_EXIT, from the exit question or from
        // startBrowser.
        if (isMenu) {
            WrapperMIDlet.getInstance().notifyDestroyed();
        }
    }

    /**
     * Forces a synchronous paint. Clearing isPaintLock lets exactly one paint pass run,
     * serviceRepaints waits for it, and the short sleep gives other threads a turn.
     */
    private void repaintNow() {
        isPaintLock = false;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(10);
        } catch (Exception e) {
        }
        ;
    }

    /**
     * Switches state and prepares that state's cached text and soft keys before repainting. tw is
     * the wrapping width for text boxes, 16 px narrower on each side than the screen.
     */
    public void changeState(int newState) {
        state = newState;
        int tw = screenWidth - 32;

        switch (state) {
        case ST_LANGUAGE_SELECT:
            setSoftkeys("OK", null);
            break;

        case ST_MENU:
            load();

            // Text pages are built once and cached. Only the first page returned by breakPages is
            // kept, and its lines become the scrollable box content.
            if (null != portals && null == txtMoreGames) {
                txtMoreGames = font.breakPages(portals[0],
                        tw, -1)[0];
            }
            // Builds the about text by passing the MIDlet-Version property and the about message
            // to XFont.replace, then wrapping the result.
            if (null == txtAbout) {
                String about = XFont
                        .replace(
                                WrapperMIDlet.getInstance()
                                        .getAppProperty("MIDlet-Version"),
                                getMessage(TEXT_MSG_ABOUT));
                txtAbout = font.breakPages(about, tw, -1)[0];
            }
            setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT));
            break;

        case ST_EXITQ:

            if (null == txtExitQ) {
                txtExitQ = font.breakPages(getMessage(TEXT_MSG_EXIT), tw, -1)[0];
            }
            setSoftkeys(getMessage(SOFTKEY_OK), getMessage(SOFTKEY_BACK));

            break;
        default:
            break;
        }

        repaintNow();
    }

    /**
     * Draws only when repaintNow has cleared isPaintLock. Extra platform repaint requests return
     * early until the next repaintNow.
     */
    protected void paint(Graphics g) {
        if (null == g || isPaintLock) {
            return;
        }
        isPaintLock = true;

        screen = g;

        switch (state) {
        case ST_LOAD:
            paintLoading(screen);
            break;
        case ST_SPLASH:
            paintSplash(screen);
            break;
        case ST_LANGUAGE_SELECT:
            drawSelectLanguage(screen);
            break;
        case ST_MENU:
            paintMenu(screen);
            break;
        case ST_EXITQ:
            paintExitQ(screen);
            break;
        // ST_LAUNCH_GAME falls through to ST_EMPTY, so both paint a black screen while the menu's
        // assets are gone.
        case ST_LAUNCH_GAME:

        case ST_EMPTY:
            screen.setColor(COL_BLACK);
            screen.fillRect(0, 0, screenWidth, screenHeight);

        }

        // Error overlay set by executionException or msg. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, and the throwable and message sit on separate rows.
        if (0 < type) {
            screen.setClip(0, 0, screenWidth, screenHeight);
            screen.setColor(COL_BLACK);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            screen.setColor(0xff0000);
            if (null != t) {
                screen.drawString(t.toString(), 0, 20, 20);
            }
            if (null != msg) {
                screen.drawString(msg, 0, 50, 20);
            }
        }

    }

    private void paintLoading(Graphics g) {

    }

    private void paintSplash(Graphics g) {
        g.setColor(COL_WHITE);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splash != null) {
            g.drawImage(splash, screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Scales by 100/187 with integer steps, e.g. 60 becomes 600000/187 = 3208, then /100 = 32.
     */
    private int changeScaleValueFromQVGA(int n) {
        return (n * 10000 / 187) / 100;
    }

    /**
     * Scales by 100/137 the same way, e.g. 3 becomes 30000/137 = 218, then /100 = 2; any input
     * below 2 gives 0.
     */
    private int changeScaleValueFromMLes(int n) {
        return (n * 10000 / 137) / 100;
    }

    /**
     * Lays out from the top: logo, second logo, scrolling label of the selected name, then a text
     * box that fills the space down to the soft-key bar. The selection is wrapped again here in
     * case names shrank after a language change.
     */
    private void paintMenu(Graphics g) {
        g.setColor(COL_BLACK);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (selected < 0) {
            selected = names.length - 1;
        }
        if (selected >= names.length) {
            selected = 0;
        }

        // Top margin by screen class: 0 when short, 1 px when a bit short (MLes(2)), otherwise 10
        // px (MLes(14)).
        int offsetY = changeScaleValueFromMLes(isShortHeight ? 0 : isBitShortHeight ? 2 : 14);
        g.drawImage(images[IMAGE_LOGO], screenWidth / 2, offsetY,
                Graphics.TOP | Graphics.HCENTER);
        offsetY += images[IMAGE_LOGO].getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 5);
        g.drawImage(images[IMAGE_PIXAR_LOGO], screenWidth / 2, offsetY,
                Graphics.TOP | Graphics.HCENTER);
        offsetY += images[IMAGE_PIXAR_LOGO].getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 10);

        int x, y, xs, w, h;
        y = offsetY;
        x = 8;
        xs = screenWidth - 5;
        w = screenWidth - 16;
        drawLabelBox(g, names[selected], x, y, w, font.getHeight());
        offsetY += font.getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 2);
        y = offsetY;
        // The text box height stops 2 px (MLes(4)) above the soft-key bar. textBoxLines, set
        // during paint, is the clamp that handleUpDownCursor uses on the next tick.
        h = (screenHeight - (offsetY + SOFTKEY_BOX_H + changeScaleValueFromMLes(4)));

        // entries 0 and 1 have no text box
        if (2 == selected) {
            // Without a portal, index 2 is the About entry, so the about text is shown. With a
            // portal it is the More Games text.
            if (null == portalURL) {
                textBoxLines = (h / font.getHeight());
                drawTextBox(g, txtAbout, x, y, w, h);
                drawUpDownCursor(g, txtAbout, w, h, xs, y + 5,
                        3, h - 10);
            } else {

                textBoxLines = (h / font.getHeight());
                drawTextBox(g, txtMoreGames, x, y, w, h);
                drawUpDownCursor(g, txtMoreGames, w, h, xs, y + 5,
                        3, h - 10);
            }
        } else if (3 == selected) {

            textBoxLines = (h / font.getHeight());
            drawTextBox(g, txtAbout, x, y, w, h);
            drawUpDownCursor(g, txtAbout, w, h, xs, y + 5,
                    3, h - 10);
        }

        paintSoftkeys(g);
    }

    /**
     * Same layout as paintMenu, but the label is the localized Exit word and the box always shows
     * the exit question text.
     */
    private void paintExitQ(Graphics g) {
        g.setColor(COL_BLACK);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (selected < 0) {
            selected = names.length - 1;
        }
        if (selected >= names.length) {
            selected = 0;
        }

        int offsetY = changeScaleValueFromMLes(isShortHeight ? 0 : 15);
        g.drawImage(images[IMAGE_LOGO], screenWidth / 2, offsetY,
                Graphics.TOP | Graphics.HCENTER);
        offsetY += images[IMAGE_LOGO].getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 5);
        g.drawImage(images[IMAGE_PIXAR_LOGO], screenWidth / 2, offsetY,
                Graphics.TOP | Graphics.HCENTER);
        offsetY += images[IMAGE_PIXAR_LOGO].getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 10);

        int x, y, xs, w, h;
        y = offsetY;
        x = 8;
        xs = screenWidth - 5;
        w = screenWidth - 16;
        drawLabelBox(g, getMessage(SOFTKEY_EXIT), x, y, w, font.getHeight());
        offsetY += font.getHeight() + changeScaleValueFromMLes(isShortHeight ? 0 : 2);
        y = offsetY;
        h = (screenHeight - (offsetY + SOFTKEY_BOX_H + changeScaleValueFromMLes(4)));
        textBoxLines = (h / font.getHeight());

        drawTextBox(g, txtExitQ, x, y, w, h);
        drawUpDownCursor(g, txtExitQ, w, h, xs, y + 5,
                3, h - 10);

        paintSoftkeys(g);
    }

    /**
     * One menu tick. It scrolls the visible text box while up or down is held, advances the label
     * marquee by 2 px, opens the browser if Enter was pressed on the portal entry, then repaints
     * and sleeps 100 ms.
     */
    private void handleMenu() {
        if (isUp(pressingKey) || isDown(pressingKey)) {
            if (2 == selected) {
                if (null == portalURL) {
                    handleUpDownCursor(txtAbout, pressingKey);
                } else {

                    handleUpDownCursor(txtMoreGames, pressingKey);
                }
            } else if (3 == selected) {

                handleUpDownCursor(txtAbout, pressingKey);
            }
        }

        // The marquee period is the label width plus 32 px, matching the spacing of the three
        // copies in drawLabelBox. scrollCount wraps to 0 once it passes that period.
        int tw = font.stringWidth(names[selected])
                + changeScaleValueFromQVGA(60);
        scrollCount += changeScaleValueFromMLes(3);
        if (tw < scrollCount) {
            scrollCount = 0;
        }

        // Consumed here, not in keyPressed. startBrowser then moves to ST_EXIT, which ends the
        // loop.
        if (isPressedEnter) {

            startBrowser(portalURL);
            isPressedEnter = false;
        }

        repaintNow();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    /**
     * Exit-question tick, same as handleMenu except that the marquee period comes from the Exit
     * label and there is no browser step.
     */
    private void handleExitQ() {
        if (isUp(pressingKey) || isDown(pressingKey)) {
            handleUpDownCursor(txtExitQ, pressingKey);
        }

        int tw = font.stringWidth(getMessage(SOFTKEY_EXIT))
                + changeScaleValueFromQVGA(60);
        scrollCount += changeScaleValueFromMLes(3);
        if (tw < scrollCount) {
            scrollCount = 0;
        }
        repaintNow();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

    }

    /**
     * Draws soft-key boxes only for non-null labels, and draws icons rather than the label text.
     * The left box begins at x = -20, so part of it lies off screen.
     */
    private void paintSoftkeys(Graphics g) {
        if (lsk != null) {
            drawBox(g, -20, screenHeight - SOFTKEY_BOX_H,
                    50,
                    32);
            g.drawImage(images[IMAGE_SOFTKEY_OK], 15,
                    screenHeight - 6, Graphics.VCENTER
                            | Graphics.HCENTER);
        }
        if (rsk != null) {
            drawBox(g, screenWidth - SOFTKEY_BOX_W,
                    screenHeight - SOFTKEY_BOX_H,
                    50,
                    32);
            // The right icon is chosen by comparing rsk with the localized Exit and Back strings.
            // Any other label gets a box without an icon.
            if (0 == rsk.compareTo(getMessage(SOFTKEY_EXIT))) {
                g.drawImage(images[IMAGE_SOFTKEY_EXIT], screenWidth
                        - 15, screenHeight - 6,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else if (0 == rsk.compareTo(getMessage(SOFTKEY_BACK))) {
                g.drawImage(images[IMAGE_SOFTKEY_BACK], screenWidth
                        - 15, screenHeight - 6,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // Frames the strip between the two soft-key boxes, 32 px in from each edge.
        g.setColor(0x423929);
        g.drawRect(
                32,
                screenHeight - SOFTKEY_BOX_H,
                screenWidth - 64,
                32);
    }

    /**
     * Draws a clipped marquee of the label with arrows outside the box. For a 40 px label, tw =
     * 72, and the copies start at centre-72-sc, centre-sc and centre+72-sc. When scrollCount wraps
     * from about 72 back to 0, the right copy has reached the middle copy's start, so the jump is
     * hardly visible.
     */
    private void drawLabelBox(Graphics g, String label, int x, int y, int w,
            int h) {
        g.setClip(x + 5, y, w - 10, h);
        // Vertical centre of the box plus 1 px (QVGA(2) = 20000/187 = 106, then /100 = 1).
        int y2 = y + h / 2 + changeScaleValueFromQVGA(2);
        int tw = font.stringWidth(label)
                + changeScaleValueFromQVGA(60);

        // three copies of the label make the scrolling seamless
        font.drawString(g, label, x + w / 2 - (scrollCount + tw), y2,
                Graphics.VCENTER | Graphics.LEFT);

        font.drawString(g, label, x + w / 2 - scrollCount, y2, Graphics.VCENTER
                | Graphics.LEFT);

        font.drawString(g, label, x + w / 2 - (scrollCount - tw), y2,
                Graphics.VCENTER | Graphics.LEFT);

        // The clip is reset so the arrows outside the box are not cut off.
        g.setClip(0, 0, screenWidth, screenHeight);

        int CURSOR_LEFT_X = changeScaleValueFromMLes(5);
        int CURSOR_RIGHT_X = changeScaleValueFromMLes(5);

        // For one frame after a left or right press, the matching arrow is drawn 3 px farther out.
        if (isLeft(pressedKey)) {
            g.drawImage(images[IMAGE_LEFT_ARROW], x - (CURSOR_LEFT_X + 3), y2,
                    Graphics.RIGHT | Graphics.VCENTER);
        } else {
            g.drawImage(images[IMAGE_LEFT_ARROW], x - CURSOR_LEFT_X, y2,
                    Graphics.RIGHT | Graphics.VCENTER);
        }
        if (isRight(pressedKey)) {
            g.drawImage(images[IMAGE_RIGHT_ARROW], x + w + (CURSOR_RIGHT_X + 3), y2,
                    Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawImage(images[IMAGE_RIGHT_ARROW], x + w + CURSOR_RIGHT_X, y2,
                    Graphics.VCENTER | Graphics.LEFT);
        }

        // Cleared after drawing so the arrow nudge lasts one paint only.
        pressedKey = 0;
    }

    /**
     * Fills and outlines the box, then places corner images. drawRect covers w+1 by h+1 pixels, so
     * the right and bottom corners are anchored at x+w+1 and y+h.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(COL_BLACK);
        g.fillRect(x, y, w, h);
        g.setColor(0x423929);
        g.drawRect(x, y, w, h);

        g.drawImage(images[IMAGE_BOX_LT], x, y,
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(images[IMAGE_BOX_RT], x + w + 1, y,
                Graphics.TOP | Graphics.RIGHT);

        g.drawImage(images[IMAGE_BOX_RB], x + w + 1, y + h,
                Graphics.BOTTOM | Graphics.RIGHT);

        g.drawImage(images[IMAGE_BOX_LB], x, y + h,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Opens a bundle resource and consumes its leading int, leaving the stream at the first image
     * record. Records must then be read or skipped in order.
     */
    public DataInputStream initializeImageFromBNDL(String resource) throws Exception {
        DataInputStream in = null;
        in = new DataInputStream(this.getClass().getResourceAsStream(resource));
        // skip the bundle header
        in.readInt();
        return in;
    }

    /**
     * Reads one record, an int byte count followed by that many image bytes, and decodes it into
     * an Image.
     */
    public Image loadImageFromBNDL(DataInputStream in) throws Exception {
        Image img = null;
        int numBytes = in.readInt();
        byte[] b = new byte[numBytes];
        in.readFully(b);
        img = Image.createImage(b, 0, numBytes);
        b = null;
        return img;
    }

    /**
     * Advances past one record without decoding it.
     */
    public void skipImageFromBNDL(DataInputStream in) throws Exception {
        int numBytes = in.readInt();
        in.skipBytes(numBytes);
    }

    public void closeImageFromBNDL(DataInputStream in) throws Exception {
        if (null != in) {
            in.close();
        }
        in = null;
    }

    /**
     * All menu artwork, indexed by the IMAGE_* constants; null when not loaded or after free.
     */
    private Image[] images = null;

    /**
     * Loads MAX_IMAGE images in file order from the bundle, so the bundle's record order must
     * match the IMAGE_* indices. Once the array exists, later calls return at once, which makes
     * repeated calls from changeState cheap.
     */
    public void load() {
        if (null != images) {
            return;
        }

        System.gc();

        DataInputStream bndl = null;

        try {
            images = new Image[MAX_IMAGE];
            bndl = initializeImageFromBNDL("/menu.bin");

            for (int i = 0; i < images.length; i++) {
                images[i] = loadImageFromBNDL(bndl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeImageFromBNDL(bndl);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Drops the font, splash and images before another MIDlet runs. The repeated System.gc calls
     * and the pause give the collector a chance to reclaim them. After this, only states that draw
     * no text or images can paint.
     */
    public void free() {
        font.unload();
        font = null;
        splash = null;

        if (null != images) {
            for (int i = 0; i < images.length; i++) {
                if (null != images[i]) {
                    images[i] = null;
                }
            }
        }

        System.gc();
        images = null;
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        ;
        System.gc();
    }

    /**
     * portalURL is set by readSpecialFeatures. Whether it is null decides whether the menu has a
     * More Games entry at index 2, which shifts About to index 3.
     */
    static String portalURL, portalText;
    private String[] portals;

    /**
     * Asks the platform to open the URL. It terminates in every case, even when the URL is null or
     * the request throws, so the menu exits after any attempt.
     */
    public void startBrowser(String urlName) {

        System.out.println("platformRequest: " + urlName);

        try {
            if (null != urlName) {
                Thread.sleep(100);

                WrapperMIDlet.getInstance().platformRequest(urlName);
            }
        } catch (Exception e) {
        }

        terminate();
    }

    public void terminate() {
        changeState(ST_EXIT);
    }

    private Image splash;
    private Image icon;

    /**
     * Loads the four text groups and the portal strings for lang_sel, then rebuilds names.
     * lang_sel is 1-based, so lang_sel 1 picks lang_code[0].
     */
    private void loadStrings() {
        try {
            String lang = lang_code[lang_sel - 1];

            Bundle bundle = null;

            try {
                bundle = new Bundle("/text__" + lang + ".txt");
                // The row order here defines the group part of getMessage ids: 0 menu, 1 names, 2
                // soft keys, 3 messages.
                texts = new String[4][];
                texts[0] = bundle.getArray("menu");
                texts[1] = bundle.getArray("names");
                texts[2] = bundle.getArray("softkeys");
                texts[3] = bundle.getArray("messages");
                bundle = null;
            } catch (Exception e) {
                System.out.println("loadStrings1 " + e);
            }

            try {
                bundle = new Bundle("/portal__" + lang + ".txt");
                portals = bundle.getArray("portal");
                bundle = null;
            } catch (Exception e) {
                System.out.println("loadStrings2 " + e);
            }

            // Must run before names is built, because it sets portalURL and so the length of
            // names.
            readSpecialFeatures(lang_sel - 1);

            // Three entries without a portal (two launches plus About) or four with one (two
            // launches, More Games, About). keyPressed and paintMenu depend on these exact
            // indices.
            if (null == portalURL) {

                names = new String[3];
                names[0] = getMessage(TEXT_NAME_CARS);

                names[1] = getMessage(TEXT_NAME_NEMO);

                names[2] = getMessage(TEXT_MENU_ABOUT);

            } else {

                names = new String[4];
                names[0] = getMessage(TEXT_NAME_CARS);

                names[1] = getMessage(TEXT_NAME_NEMO);

                names[2] = getMessage(TEXT_MENU_MORE_GAMES);

                names[3] = getMessage(TEXT_MENU_ABOUT);

            }

        } catch (Exception e) {
            System.out.println("loadStrings3 " + e);
        }
    }

    /**
     * Shared bundle for readSpecialFeatures; cleanBundle empties and drops it between loads.
     */
    static Bundle bundle = null;

    /**
     * Reads the urls list from lang.txt. portalURL becomes the last entry starting with portal=,
     * resolved through getPropertyURL. Every portal= and community= entry is copied into
     * MainMIDlet's parallel urlNames and urlValues arrays in file order. Then portalText is read
     * for language index sel, which is 0-based here.
     */
    public static void readSpecialFeatures(int sel) {
        System.out.println(" readSpecialFeatures ");
        try {
            // If lang.txt cannot be opened, the method returns before portalURL is reset, so any
            // earlier value stays.
            bundle = new Bundle("lang.txt");
        } catch (Exception e) {

            System.out.println("file lang.txt not found");

            return;
        }
        portalURL = null;
        String portalTag = "portal=";
        try {
            String[] urls = bundle.getArray("urls");
            if (null != urls) {
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i].indexOf(portalTag) == 0) {
                        portalURL = getPropertyURL(getKeyValue(urls[i]));
                    }
                }
            }
        } catch (Exception e) {

            System.out.println("portal / url not found");

        }

        try {
            int i;
            String[] urls = bundle.getArray("urls");
            int count = 0;
            if (null != urls) {

                for (i = 0; i < urls.length; i++) {

                    if (urls[i].indexOf("portal=") == 0) {
                        count++;
                    }
                    if (urls[i].indexOf("community=") == 0) {
                        count++;
                    }
                }

                // Two passes: the first counts matching entries to size the arrays, the second
                // fills them. Community values are stored raw, while portal values go through
                // getPropertyURL.
                if (0 < count) {
                    MainMIDlet.urlNames = new String[count];
                    MainMIDlet.urlValues = new String[count];
                    count = 0;
                    for (i = 0; i < urls.length; i++) {

                        if (urls[i].indexOf("portal=") == 0) {
                            MainMIDlet.urlNames[count] = "portal";
                            MainMIDlet.urlValues[count] = getPropertyURL(getKeyValue(urls[i]));
                            count++;
                        }

                        if (urls[i].indexOf("community=") == 0) {
                            MainMIDlet.urlNames[count] = "community";
                            MainMIDlet.urlValues[count] = getKeyValue(urls[i]);
                            count++;
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        cleanBundle();
        String langCode = lang_code[sel];
        try {
            bundle = new Bundle("portal__" + langCode + ".txt");
            // Only the first portal line is kept. A missing file returns early, before the second
            // cleanBundle.
            portalText = bundle.getArray("portal")[0];
        } catch (Exception e) {

            System.out.println("file portal__" + langCode + ".txt not found");

            return;
        }
        cleanBundle();

    }

    public static void cleanBundle() {
        if (bundle != null) {
            bundle.hash.clear();
            bundle = null;
            System.gc();
        }
    }

    /**
     * Resolves values of the form "jad:Tag|url" by appending the JAD
     * property Tag to the url.
     */
    public static String getPropertyURL(String value) {
        // Example: "jad:Tag|base" with property Tag = V gives "base&url=V". With Tag unset it
        // gives "base", and any value not starting with "jad:" is returned unchanged.
        int pos, pos2;
        pos = value.indexOf("jad:");
        if (pos != 0) {
            return value;
        }
        pos2 = value.indexOf('|');
        String tag, valJAD;
        tag = value.substring(pos + "jad:".length(), pos2);
        value = value.substring(pos2 + 1);
        valJAD = WrapperMIDlet.getInstance().getAppProperty(tag);
        if (valJAD == null) {
            return value;
        }
        value = value + "&url=" + valJAD;

        // If the combined value is longer than 128 characters, only the property value is
        // returned.
        if (value.length() > 128) {
            value = valJAD;
        }
        return value;
    }

    /**
     * Returns the text after the first '=', e.g. "community=abc" gives "abc". With no '=', indexOf
     * gives -1, so the whole string is returned.
     */
    public static String getKeyValue(String str) {
        return str.substring(str.indexOf("=") + 1, str.length());
    }

    /**
     * 1-based index into lang_code; 0 means no language chosen yet. It is saved and restored
     * through the record store.
     */
    public static int lang_sel = 0;

    /**
     * Number of languages whose text resource was found; lang_code and lang_name are valid only up
     * to this count.
     */
    public static int lang_num;
    public static String[] lang_code = null;
    public static String[] lang_name = null;

    /**
     * Set during ST_LOAD when no language was saved and several exist; ST_SPLASH then opens the
     * picker.
     */
    private static boolean isLanguagesSelector = false;
    private static boolean isMultiLanguages = false;
    public static boolean isDemo = false;

    /**
     * With one language or none, it forces lang_sel to 1 and reports ready. With several and none
     * saved, it guesses from the locale and returns false so the picker is shown.
     */
    private boolean isInitializedLanguages() {
        loadLanguageInfo();
        if (lang_num <= 1) {
            lang_sel = 1;
            return true;
        } else if (lang_sel == 0) {
            initializeLanguages();
            return false;
        }
        return true;
    }

    /**
     * Parses "code,name" lines from lang.txt and keeps only languages with a text resource.
     * next_lang advances only for kept entries, so a skipped language's code slot is overwritten
     * and lang_code stays aligned with lang_name.
     */
    private void loadLanguageInfo() {
        String[] content = null;
        Bundle b = null;
        try {
            try {
                b = new Bundle("lang.txt");
            } catch (Exception e) {
                System.out.println("file lang.txt not found");
            }

            content = b.getArray("lang");
            b = null;

            lang_code = new String[content.length];
            lang_name = new String[content.length];

            int i, pos, next_lang = 0;
            InputStream test = null;
            Vector langVec = new Vector();
            for (i = 0; i < content.length; i++) {
                pos = content[i].indexOf(",");
                lang_code[next_lang] = content[i].substring(0, pos);
                lang_name[next_lang] = content[i].substring(pos + 1,
                        content[i].length());

                // keep only languages whose text resource exists
                try {
                    // getResourceAsStream yields null for an absent resource. Closing the wrapper
                    // then throws, and continue drops that language.
                    test = new DataInputStream(this.getClass()
                            .getResourceAsStream(
                                    "/text__" + lang_code[next_lang] + ".txt"));
                    test.close();
                    test = null;
                } catch (Exception e) {
                    continue;
                }
                langVec.addElement(lang_name[next_lang]);
                next_lang++;
            }

            // lang_name is rebuilt at the kept count. lang_code keeps its full length, with only
            // the first lang_num entries meaningful.
            lang_num = next_lang;
            lang_name = new String[lang_num];
            int count = 0;
            for (Enumeration e = langVec.elements(); e.hasMoreElements();) {
                lang_name[count++] = (String) e.nextElement();
            }
            content = null;

        } catch (Exception e) {
        }
    }

    /**
     * Picks the first language whose code is a prefix of the device locale. With codes {"en","fr"}
     * and locale "fr-FR", lang_sel becomes 2; with no match the loop stops at lang_num+1, which is
     * reset to 1.
     */
    private void initializeLanguages() {
        String property = System.getProperty("microedition.locale");
        if (property == null) {
            lang_sel = 1;
        } else {
            lang_sel = 1;
            while (lang_sel <= lang_num
                    && !property.startsWith(lang_code[lang_sel - 1])) {
                lang_sel++;
            }
            if (lang_sel >= lang_num + 1) {
                lang_sel = 1;
            }
        }
    }

    /**
     * Up and down move a 0-based cursor that wraps at both ends. Enter converts it to the 1-based
     * lang_sel, reloads strings, saves the choice and opens the menu.
     */
    private void handleSelectLanguage(int keyCode) {
        if (isAction(keyCode)) {
            lang_sel = 1 + selectedLanguageIndex;
            loadStrings();
            saveSettings();
            changeState(ST_MENU);
        } else if (isUp(keyCode)) {
            selectedLanguageIndex--;
            if (selectedLanguageIndex < 0) {
                selectedLanguageIndex = lang_num - 1;
            }
        } else if (isDown(keyCode)) {
            selectedLanguageIndex++;
            if (lang_num <= selectedLanguageIndex) {
                selectedLanguageIndex = 0;
            }
        }
    }

    private int selectedLanguageIndex = 0;

    private void drawSelectLanguage(Graphics g) {
        g.setColor(COL_BLACK);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Splits the height above the soft-key bar (less 8 px) into lang_num+1 equal gaps, so with
        // three languages the rows sit at 1/4, 2/4 and 3/4 of it.
        int spc = (screenHeight - SOFTKEY_BOX_H - 8)
                / (lang_num + 1);
        int offsetY;
        for (int i = 0; i < lang_num; i++) {
            offsetY = spc * (i + 1);
            if (selectedLanguageIndex == i) {
                // For the selected row, RIGHT_ARROW is anchored by its right edge 5 px left of the
                // name, and LEFT_ARROW by its left edge 5 px to its right.
                g.drawImage(images[IMAGE_RIGHT_ARROW],
                        screenWidth / 2
                                - (font.stringWidth(lang_name[i]) + 10) / 2,
                        offsetY, Graphics.RIGHT | Graphics.VCENTER);
                g.drawImage(images[IMAGE_LEFT_ARROW],
                        screenWidth / 2
                                + (font.stringWidth(lang_name[i]) + 10) / 2,
                        offsetY, Graphics.VCENTER | Graphics.LEFT);
                font.drawString(g, lang_name[i], screenWidth / 2, offsetY,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else {
                font.drawString(g, lang_name[i], screenWidth / 2, offsetY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        paintSoftkeys(g);
    }

    /**
     * Stores lang_sel as a single int in record 1 of RECORD_STORE_NAME, creating the store if
     * needed.
     */
    public void saveSettings() {

        try {

            RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(
                    RECORD_STORE_NAME, true);

            ByteArrayOutputStream ba = new ByteArrayOutputStream();

            DataOutputStream out;

            out = new DataOutputStream(ba);

            byte[] buffer = null;
            try {

                out.writeInt(lang_sel);

                buffer = ba.toByteArray();

                rs.setRecord(1, buffer, 0, buffer.length);

            } catch (InvalidRecordIDException e) {
                // Reached when record 1 does not exist yet. In a new store the first added record
                // receives ID 1, which readSettings reads.
                rs.addRecord(buffer, 0, buffer.length);
            }

            rs.closeRecordStore();
            rs = null;

            out.close();
            out = null;

            ba.close();
            ba = null;
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores lang_sel from record 1. If the record is missing or empty, it reads from a
     * zero-filled buffer of RECORD_STORE_SIZE bytes, so lang_sel becomes 0 (unset) when that size
     * is at least four.
     */
    public void readSettings() {

        boolean isNoData = false;

        try {
            DataInputStream in = null;
            byte[] buffer = null;

            try {

                RecordStore rs = javax.microedition.rms.RecordStore
                        .openRecordStore(RECORD_STORE_NAME, true);
                try {
                    buffer = rs.getRecord(1);
                    if (buffer == null || buffer.length == 0) {
                        throw new IllegalStateException();
                    }
                } catch (Exception e) {
                    buffer = new byte[RECORD_STORE_SIZE];
                    isNoData = true;
                }

                rs.closeRecordStore();
                rs = null;

                System.gc();

            } catch (Exception e) {
            }

            try {

                in = new DataInputStream(new ByteArrayInputStream(buffer));

                lang_sel = in.readInt();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != in) {
                    in.close();
                    in = null;
                }
                System.gc();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawTextBox(Graphics g, String[] text, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h);

        int y1 = y - font.getHeight() * scrollingPosition;

        int count = 0;
        for (int i = 0; i < text.length; i++) {
            if (y <= y1) {
                if (y1 < y + font.getHeight() * textBoxLines
                        && count < textBoxLines) {
                    font.drawString(g, text[i], x + 8, y1, Graphics.TOP
                            | Graphics.LEFT);
                    count++;
                }
            }
            y1 += font.getHeight();
        }
    }

    /**
     * Moves one line per call, clamped to 0 and text.length - textBoxLines, so text that fits the
     * box never scrolls down.
     */
    private void handleUpDownCursor(String[] text, int keyCode) {

        try {
            if (isUp(keyCode)) {
                if (0 < scrollingPosition) {
                    scrollingPosition--;
                }
            }
            if (isDown(keyCode)) {
                if (scrollingPosition < text.length - textBoxLines) {
                    scrollingPosition++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws active or inactive up and down arrows stacked at the centre of the soft-key bar. It
     * adds a scroll bar only when the text can move, with position and length converted to pixels
     * by font height.
     */
    private void drawUpDownCursor(Graphics g, String[] text, int w, int h, int x1,
            int y1, int w1, int h1) {

        int x = screenWidth / 2;
        int y = screenHeight - SOFTKEY_BOX_H + 3;
        boolean isUp = 0 < scrollingPosition;
        boolean isDown = scrollingPosition < text.length - textBoxLines;
        if (isUp) {
            g.drawImage(images[IMAGE_UP_ARROW_ACTIVATE], x, y,
                    Graphics.TOP | Graphics.HCENTER);
        } else {

            g.drawImage(images[IMAGE_UP_ARROW_DEACTIVATE], x, y,
                    Graphics.TOP | Graphics.HCENTER);
        }
        y += images[IMAGE_UP_ARROW_ACTIVATE].getHeight()
                + 3;

        if (isDown) {
            g.drawImage(images[IMAGE_DOWN_ARROW_ACTIVATE], x, y,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(images[IMAGE_DOWN_ARROW_DEACTIVATE], x, y,
                    Graphics.TOP | Graphics.HCENTER);
        }

        if (isUp || isDown) {
            int pos = scrollingPosition * font.getHeight();
            int max = text.length * font.getHeight();
            int scrollable = max - h;

            drawScrollBar(g, x1, y1, w1, h1, pos, max, scrollable);
        }

    }

    /**
     * Draws a track and a 2 px thumb at y + h*pos/scrollable, clamped to the track's last 2 px;
     * e.g. h 80, pos 20, scrollable 40 puts the thumb 40 px down. Returns 0 when max is below h, 1
     * at the top, 2 when scrolled, and 3 when clamped at the bottom.
     */
    private int drawScrollBar(Graphics g, int x, int y, int w, int h, int pos,
            int max, int scrollable) {
        int result = 0;
        if (max < h) {
            return result;
        }

        if (0 == pos) {
            result = 1;
        } else {
            result = 2;
        }

        g.setColor(0x423929);

        g.drawRect(x, y, w - 1, h - 1);
        int pix = y;

        if (0 < pos && 0 < scrollable) {
            pix += (h * pos) / scrollable;
        }

        if (y + h - 2 < pix) {
            pix = y + h - 2;
            result = 3;
        }

        g.setColor(0xf3c37d);
        g.fillRect(x, pix, w, 2);
        g.setColor(COL_WHITE);
        g.fillRect(x, pix, 2, 1);
        return result;
    }

    /**
     * The id encodes the text group times 0xffff plus the index in the group.
     */
    public static String getMessage(int id) {
        // Before loadStrings succeeds, every lookup returns the literal "null".
        if (texts == null) {
            return "null";
        }
        // Example: id 2*0xffff + 3 = 131073 selects texts[2][3], the fourth soft-key string.
        return texts[id / 0xffff][id % 0xffff];
    }

    private XFont font = new XFont();

    /**
     * Menu entry labels; length 3 or 4 depending on portalURL, as built in loadStrings.
     */
    private String[] names;

    /**
     * Error overlay switch: above 0, paint covers the screen with t and msg.
     */
    private int type;

    private Throwable t;

    private String msg;

    /**
     * Text groups loaded by loadStrings, shared statically so getMessage works without an
     * instance.
     */
    public static String[][] texts;

    /**
     * Current ST_* state, written by changeState and read by keyPressed, run() and paint.
     */
    private int state;

    /**
     * Soft-key labels; null hides that soft-key box in paintSoftkeys.
     */
    private String lsk, rsk;

    private int screenWidth = 0;

    private int screenHeight = 0;

    /**
     * First visible line of the current text box, shared by the menu and exit screens and reset
     * when the selection changes.
     */
    private int scrollingPosition = 0;

    /**
     * Index into names; keyPressed wraps it and the paint methods wrap it again.
     */
    private int selected;

    /**
     * Cached wrapped lines, built once by changeState.
     */
    private String[] txtAbout;

    private String[] txtMoreGames;

    private String[] txtExitQ;

    /**
     * Marquee offset in pixels, advanced each tick and wrapped at the label period.
     */
    private int scrollCount = 0;

    /**
     * Last left or right key, kept for one frame to nudge an arrow in drawLabelBox.
     */
    private int pressedKey = 0;

    /**
     * Key currently held for up or down scrolling; 0 when none is held.
     */
    private int pressingKey = 0;

    /**
     * Set by Enter on the portal entry and cleared by the run() loop after starting the browser.
     */
    private boolean isPressedEnter = false;

    /**
     * True after a paint pass until repaintNow clears it, so each repaintNow yields a single draw.
     */
    private boolean isPaintLock = false;

    /**
     * Whole lines that fit in the current text box, computed in paint and used to clamp scrolling.
     */
    private int textBoxLines;

    /**
     * Set in run() when the screen height is below 131 px; the layouts then drop their vertical
     * gaps.
     */
    private boolean isShortHeight;

    private boolean isBitShortHeight;

}
