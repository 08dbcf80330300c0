/*
 * Reads the MIDlet version, picks HTTP or socket mode from a stored setting, and shows a
 * ChatCanvas; the lifecycle callbacks do nothing.
 */
package app.contact.com.projectgoth.Roshan;

import alerts.DisplayManager;
import alerts.MidletBase;

import app.contact.ChatCanvas;

public class Main extends MidletBase {

  public static int MODE_HTTP = 1;
  public static int MODE_SOCKET = 2;
  /**
   * Socket stays the mode unless the constructor reads exactly MODE_HTTP.
   */
  public static int mode = MODE_SOCKET;
  public static String version;

  public Main() {
    super(-24, 2);
    version = readAppProperty("MIDlet-Version", -24, 2);
    // stored setting 10 selects the connection mode
    if (ChatCanvas.readSetting(10) == MODE_HTTP) mode = MODE_HTTP;
    DisplayManager.getDisplay(this).setCurrent(new ChatCanvas(this));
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
   * Restores every static field to its starting value, so a later instance begins again in socket
   * mode.
   */
  public static void cleanup() {
    MODE_HTTP = 1;
    MODE_SOCKET = 2;
    mode = MODE_SOCKET;
    version = null;
  }
}
