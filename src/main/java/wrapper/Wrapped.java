package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A MIDlet run inside a WrapperMIDlet: the wrapper forwards its own lifecycle calls to it.
 */
public interface Wrapped {

    void startApp() throws MIDletStateChangeException;

    void pauseApp();

    /**
     * When unconditional is false, throwing MIDletStateChangeException asks to stay alive.
     */
    void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
