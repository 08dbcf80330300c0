/*
 * Starts the application: it reads the version property, switches to offline mode when saved
 * setting 10 equals STATE_OFFLINE, then shows a ChatCanvas. The resulting state decides whether
 * GatewayConnection uses HTTP requests or the stream connection.
 */
package app.chat.com.projectgoth.Roshan;

import alerts.DisplayManager;
import alerts.MidletBase;

import app.chat.ChatCanvas;

public class Main extends MidletBase {
	
	public static int STATE_OFFLINE = 1, STATE_ONLINE = 2, state = STATE_ONLINE;
	
	public static String version;
	
	public Main() {
		super(-24, 1);
		version = readAppProperty("MIDlet-Version", -24, 1);
		if (ChatCanvas.loadSetting(10) == STATE_OFFLINE)
			state = STATE_OFFLINE;
		DisplayManager.getDisplay(this).setCurrent(new ChatCanvas(this));
	}
	
	public void startApp() {
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	public final void quit() {
		notifyDestroyed();
	}

	/**
	 * Restores the static defaults, returning state to online and clearing version.
	 */
	public static void cleanup() {
		STATE_OFFLINE = 1;
		STATE_ONLINE = 2;
		state = STATE_ONLINE;
		version = null;
	}
}
