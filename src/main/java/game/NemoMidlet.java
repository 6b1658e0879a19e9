/*
 * Builds the AquariumScene canvas once, starts its game and makes it the current display, keeping
 * the canvas, display and instance in static fields.
 */
package game;

import javax.microedition.lcdui.Display;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Point d'entrée de l'application.
 */

public final class NemoMidlet implements Wrapped {

    public static GameCanvas screen;
    public static Display display;
    public static NemoMidlet instance;

    public void startApp() {
        // A null display marks a fresh start, so resuming after pauseApp does not build a second
        // scene.
        if (display == null) {
            instance = this;

            screen = new AquariumScene();

            screen.startGame();
            display = Display.getDisplay(WrapperMIDlet.getInstance());
            display.setCurrent(screen);
        }
	}

    public void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    public void destroyApp(boolean flag) {
    }

    public static NemoMidlet instance() {
        return instance;
    }

    /**
     * Clearing display lets a later startApp build everything again.
     */
    public static void onExit() {
        display = null;
        screen = null;
        instance = null;
    }
}
