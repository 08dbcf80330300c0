/*
 * Serves as the application entry point: the constructor reads the version property, restores a
 * saved idle state from ChatCanvas setting 10, then shows a new ChatCanvas, while cleanup resets
 * the static fields to their defaults.
 */
package app.network.com.projectgoth.Roshan;

import alerts.DisplayManager;
import alerts.MidletBase;

import app.network.ChatCanvas;

public class Main extends MidletBase {

  public static String appVersion;
  public static int stateIdle = 1;
  public static int stateOnline = 2;
  public static int state = stateOnline;


  public Main() {
  	super(-24, 4);
  	appVersion = readProperty("MIDlet-Version", -24, 4);

    int savedState = ChatCanvas.readSetting(10);
    // Only a saved idle value overrides the default, so any other stored value leaves the state
    // online.
    if (savedState == stateIdle) {
        state = savedState;
    }

    DisplayManager.getDisplay(this).setCurrent(new ChatCanvas(this));
  }

  public void startApp() { }

  public void pauseApp() { }

  public void destroyApp(boolean unconditional) { }

  public final void exit() {
    notifyDestroyed();
  }

  public static void cleanup() {
    appVersion = null;
    stateIdle = 1;
    stateOnline = 2;
    state = stateOnline;
  }
}
