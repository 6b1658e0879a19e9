package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
 * full-screen mode with the two softkey codes its users compare against.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    /**
     * Commands stay allowed here, whereas Nokia's FullCanvas throws IllegalStateException on
     * addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
