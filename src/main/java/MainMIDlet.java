/*
 * Starts the application by showing a Menu and running it on its own thread. Resource names ending
 * in "lang" get a generated stream, and other names come from the class path. Errors and messages
 * go to the menu after it is made current again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class MainMIDlet extends WrapperMIDlet {
	public static Display display;
	private Menu menu;

	public static String [] urlNames = null;
	public static String [] urlValues = null;

	protected void startApp() throws MIDletStateChangeException {
		super.startApp();
		// display is static and set only once, so a later startApp, such as after a pause, keeps
		// the existing menu instead of building a new one.
		if (display==null){
			display = Display.getDisplay(this);
			menu = new Menu();
			display.setCurrent(menu);
			new Thread(menu).start();
		}
	}
	public InputStream handleGetResourceAsStream(Class clazz, String res) {
        try {
            if (res.endsWith("lang")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos=new DataOutputStream(baos);
                // The stream is a 16-bit count, that many UTF language codes, then name+"URL" and
                // value pairs; a reader must take them in this order.
                dos.writeShort(Menu.lang_num);
                for (int i=0;i<Menu.lang_num;i++) {
                    dos.writeUTF(Menu.lang_code[i]);
                }
                if (null != urlNames && null != urlValues) {
                    // Runs over urlNames.length, so urlValues must be at least as long; a shorter
                    // one throws and the method returns null.
                    for (int i=0;i < urlNames.length; i++) {
                        dos.writeUTF(urlNames[i]+"URL");
                        dos.writeUTF(urlValues[i]);
                    }
                }
                dos.flush();
                dos.close();
                return new ByteArrayInputStream(baos.toByteArray());
            }
            return  this.getClass().getResourceAsStream (res);
		} catch (Exception ex) {
            ex.printStackTrace();
        }
		return null;
	}

	protected void executionException(int type ,Throwable t) {
		display.setCurrent(menu);
		menu.executionException(type,t);
	}

	protected void msg(int type ,String t) {
		display.setCurrent(menu);
		menu.msg(type,t);
	}

	public void releaseMenu() {
		menu = null;
	}
}
