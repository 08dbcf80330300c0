/*
 * Picks the connection mode before the first screen is shown: state starts as STATE_ONLINE and
 * becomes STATE_IDLE when stored setting 10 equals it, then a MainCanvas is made current.
 */
package bkii.d.com.projectgoth.Roshan;

import alerts.DisplayManager;
import alerts.MidletBase;

import app.chat.ui.MainCanvas;

public class Main extends MidletBase {
    
    public static String appVersion;
    public static int state = 2;    
    public static int STATE_IDLE = 1;
    public static int STATE_ONLINE = 2;
    
    public Main() {
        super(-24, 3);
        appVersion = readAppProperty("MIDlet-Version", -24, 3);
        if (MainCanvas.readSetting(10) == STATE_IDLE) {
            state = STATE_IDLE;
        }
        DisplayManager.getDisplay(this).setCurrent(new MainCanvas(this));
    }
    

    public void startApp() {
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        
    }

    
    public final void exit() {
        notifyDestroyed();
    }

    /**
     * Resets the static fields, including both mode constants, to their initial defaults.
     */
    public static void cleanup() {
        appVersion = null;
        state = 2;
        STATE_IDLE = 1;
        STATE_ONLINE = 2;
    }
}
