/*
 * Hosts several games inside one MIDlet. The constructor collects their definitions from the app
 * properties Game-1, Game-2 and so on, and executeMIDlet launches one on its own thread. That
 * thread reads the game's jad resource into lines, loads its class by name as a Wrapped, stores it
 * as the executed game and calls its startApp. From then on the lifecycle calls are forwarded to
 * that game. The handle methods let game code reach the real MIDlet, and property lookups check
 * the jad lines first. The static instance set in the constructor makes the wrapper reachable
 * through getInstance.
 */
package wrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class WrapperMIDlet extends MIDlet {

    public static final String VERSION = "1.0";

    /**
     * Codes passed to executionException to tell which launch step failed.
     */
    public static int EXCEPTION_FORNAME = 1;
    public static int EXCEPTION_INSTANTIATION = 2;
    public static int EXCEPTION_ACCESS = 3;
    public static int EXCEPTION_STARTAPP = 4;

    /**
     * Set by the constructor, so getInstance returns null until one has run and the most recent
     * one afterwards.
     */
    private static WrapperMIDlet running;

    private String[] midletDefs;
    private Thread executing;
    /**
     * The game currently running, or null; lifecycle calls forward to it.
     */
    private Wrapped executed;
    /**
     * Lines of the running game's jad resource, read by handleGetAppProperty; null when none was
     * loaded.
     */
    private String[] jadLines;
    private boolean platformRequestCalled;


    private static final char SEP = '|';

    public WrapperMIDlet() {
        WrapperMIDlet.running = this;

        Vector buf = new Vector();
        // Counting stops at the first missing number, so with Game-1 and Game-3 only Game-1 is
        // kept.
        for (int i = 1;; i++) {
            if (getAppProperty("Game-" + i) != null) {
                buf.addElement(getAppProperty("Game-" + i));
            } else {
                break;
            }
        }

        String[] midlets = new String[buf.size()];
        for (int i = 0; i < midlets.length; i++) {
            midlets[i] = (String) buf.elementAt(i);
        }

        this.midletDefs = midlets;
    }

    public static WrapperMIDlet getInstance() {
        return WrapperMIDlet.running;
    }

    public int getMIDletCount() {
        return midletDefs.length;
    }

    /**
     * Definitions have the form "name | icon | jad | class". For example, "Snake | snake.png |
     * snake.jad | game.Snake" gives name "Snake", icon "/snake.png", jad "/snake.jad" and class
     * "game.Snake". The name is the text before the first '|'.
     */
    public String getName(int midlet) {
        return midletDefs[midlet].substring(0, midletDefs[midlet].indexOf(SEP)).trim();
    }

    public String getIconResource(int midlet) {
        String ico;
        int pos = midletDefs[midlet].indexOf(SEP);
        // Takes the text between the first and second '|' and makes it absolute with a leading
        // '/'.
        ico = midletDefs[midlet].substring(pos + 1, midletDefs[midlet].indexOf(SEP, pos + 1)).trim();
        return (ico.startsWith("/") ? "" : "/") + ico;
    }

    public String getJadResource(int midlet) {
        String jad;
        int pos = midletDefs[midlet].indexOf(SEP);
        pos = midletDefs[midlet].indexOf(SEP, pos + 1);
        // The jad field runs from the second '|' to the last one, so it is the only field that may
        // itself contain '|'.
        jad = midletDefs[midlet].substring(pos + 1, midletDefs[midlet].lastIndexOf(SEP)).trim();
        return (jad.startsWith("/") ? "" : "/") + jad;
    }

    public String getClass(int midlet) {
        return midletDefs[midlet].substring(midletDefs[midlet].lastIndexOf(SEP) + 1).trim();
    }

    public void executeMIDlet(int midlet) {
        // Only one launch can run at a time. The executor clears executing once startApp returns
        // or throws, or once the launch fails, so later calls are ignored until then.
        if (executing == null) {
            String jadRes = getJadResource(midlet);

            String className = getClass(midlet);

            executing = new Thread(new MIDletExecutor(midlet, jadRes, className));
            executing.start();
        }
    }

    /**
     * Drops the references to the running game and its jad lines so they can be collected;
     * handleGetAppProperty then falls back to this MIDlet's own properties.
     */
    public void disposeExecutingMIDlet() {
        executed = null;
        jadLines = null;
        platformRequestCalled = false;
        System.gc();
    }

    /**
     * Read-and-clear: true once after each handlePlatformRequest, then false until the next one.
     */
    public boolean platformRequestCalled() {
        boolean result = platformRequestCalled;
        platformRequestCalled = false;
        return result;
    }

    // handlers
    public int handleCheckPermission(String permission) {
        return checkPermission(permission);
    }

    /**
     * Looks for a jad line starting with the key and a colon and returns the trimmed text after
     * the first colon, so "MIDlet-Name: Snake" gives "Snake". Unmatched keys, and all keys when no
     * jad was read, come from this MIDlet's own properties.
     */
    public String handleGetAppProperty(String key) {
        if (jadLines == null) {
            return getAppProperty(key);
        }

        String ckey = key + ":";
        for (int i = 0; i < jadLines.length; i++) {
            if (jadLines[i].startsWith(ckey)) {
                return jadLines[i].substring(jadLines[i].indexOf(':') + 1).trim();
            }
        }

        return getAppProperty(key);
    }

    public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
        platformRequestCalled = true;
        return platformRequest(url);
    }

    public void handleNotifyPaused() {
        notifyPaused();
    }

    public void handleResumeRequest() {
        resumeRequest();
    }

    public void handleNotifyDestroyed() {
        notifyDestroyed();
    }

    public InputStream handleGetResourceAsStream(Class clas, String name) {
        return clas.getResourceAsStream(name);
    }

    /** Forwards to the wrapped MIDlet, if one is running */
    protected void startApp() throws MIDletStateChangeException {
        if (executed != null) {
            executed.startApp();
        }
    }

    /** Forwards to the wrapped MIDlet, if one is running */
    protected void pauseApp() {
        // With no game running, the pause and destroy requests are acknowledged for the wrapper
        // itself.
        if (executed != null) {
            executed.pauseApp();
        } else {
            notifyPaused();
        }
    }

    /** Forwards to the wrapped MIDlet, if one is running */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (executed != null) {
            executed.destroyApp(unconditional);
        } else {
            notifyDestroyed();
        }
    }

    /** Overridden by subclasses, called after a MIDlet has been started */
    protected void executed(final int midlet, final Wrapped wrapped) {
    }

    /**
     * Hook for subclasses, called on the launch thread with one of the EXCEPTION codes; the
     * default ignores the failure.
     */
    protected void executionException(int where, Throwable e) {
    }

    /** Reads a resource and splits it into trimmed lines */
    protected String[] readSplit(String file) {
        // Splits on '\n' only, and trimming removes any '\r' before it. Blank lines stay as empty
        // strings, and a last line without a newline is kept. Bytes become text in the platform
        // default encoding, and a missing resource gives null.
        Vector v = new Vector();
        byte[] data = readBytes(file);

        if (data == null) {
            return null;
        }

        String jadFile = new String(data);

        int find = 0;
        int s = -1;

        while ((find = jadFile.indexOf('\n', s + 1)) != -1) {
            v.addElement(jadFile.substring(s + 1, find).trim());
            s = find;
        }

        if (s + 1 < jadFile.length()) {
            v.addElement(jadFile.substring(s + 1).trim());
        }

        String[] lines = new String[v.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) v.elementAt(i);
        }

        return lines;
    }

    /** Decodes a UTF-8 resource by hand */
    protected String readUTF8(String fileInJar) {
        byte[] bytes = readBytes(fileInJar);

        if (bytes == null) {
            return null;
        }

        // A char array as long as the byte count is always enough, since each sequence yields one
        // char from at least one byte.
        int utflen = bytes.length;

        char[] str = new char[utflen];
        int count = 0;
        int strlen = 0;
        while (count < utflen) {
            int c = bytes[count] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    count++;
                    str[strlen++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. A sequence cut off
                    // at the end or with a bad continuation byte makes the whole resource decode
                    // with the platform default encoding instead, skipping the '[' search below.
                    if (count > utflen) {
                        return new String(bytes, 0, utflen);
                    }
                    int char2 = bytes[count - 1];
                    if ((char2 & 0xC0) != 0x80) {
                        return new String(bytes, 0, utflen);
                    }
                    str[strlen++] = (char) (((c & 0x1F) << 6)
                            | ((char2 & 0x3F) << 0));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > utflen) {
                        return new String(bytes, 0, utflen);
                    }
                    char2 = bytes[count - 2];
                    int char3 = bytes[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        return new String(bytes, 0, utflen);
                    }
                    str[strlen++] = (char) (((c & 0x0F) << 12)
                            | ((char2 & 0x3F) << 6)
                            | ((char3 & 0x3F) << 0));
                    break;
                // Four-byte forms and stray continuation bytes also fall back to the default
                // decoding.
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    return new String(bytes, 0, utflen);
            }
        }

        // skip everything before the first '['
        for (count = 0; count < strlen; count++) {
            if (str[count] == '[') {
                break;
            }
        }

        // Anything before the first '[', such as a decoded byte order mark, is dropped; text with
        // no '[' gives an empty string.
        return new String(str, count, strlen - count);
    }

    /**
     * Reads through this class's own getResourceAsStream, not handleGetResourceAsStream. Returns
     * null when the resource is missing or reading fails, and closes both streams either way.
     */
    protected byte[] readBytes(String fileInJar) {
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        byte[] bytes = null;
        try {
            is = WrapperMIDlet.this.getClass().getResourceAsStream(fileInJar);
            if (is != null) {
                baos = new ByteArrayOutputStream();
                byte[] buf = new byte[0x00FF];

                int len = -1;
                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                bytes = baos.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e2) {
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e2) {
            }
        }
        return bytes;
    }

    /**
     * Runs one launch; each failure path clears executing before reporting, so executeMIDlet can
     * be called again.
     */
    private class MIDletExecutor implements Runnable {

        private int midlet;
        private String jad;
        private String className;

        public MIDletExecutor(int midlet, String jad, String className) {
            this.midlet = midlet;
            this.jad = jad;
            this.className = className;
        }

        public void run() {
            // Read before the class is loaded, so the game's static initialisers and constructor
            // already see its jad properties; null if the jad resource is missing.
            jadLines = readSplit(jad);

            Class clas;
            try {
                clas = Class.forName(className);
            } catch (ClassNotFoundException e) {
                executing = null;
                executionException(EXCEPTION_FORNAME, e);
                return;
            }

            Wrapped wrapped;
            try {
                // A class that is not a Wrapped fails the cast and is reported as an instantiation
                // error.
                wrapped = (Wrapped) clas.newInstance();
            } catch (InstantiationException e) {
                executing = null;
                executionException(EXCEPTION_INSTANTIATION, e);
                return;
            } catch (IllegalAccessException e) {
                executing = null;
                executionException(EXCEPTION_ACCESS, e);
                return;
            } catch (ClassCastException e) {
                executing = null;
                executionException(EXCEPTION_INSTANTIATION, e);
                return;
            }

            // Stored before startApp so lifecycle calls arriving during startup already reach the
            // game.
            executed = wrapped;

            try {
                wrapped.startApp();
            } catch (Throwable t) {
                executionException(EXCEPTION_STARTAPP, t);
            } finally {
                executing = null;
            }

            // Runs even when startApp threw, after executionException has been called.
            executed(midlet, wrapped);
        }
    }

}
