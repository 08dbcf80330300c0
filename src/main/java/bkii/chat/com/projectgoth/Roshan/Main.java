/*
 * Sets up a MIDlet that reads its version, chooses a starting state from stored setting 10, and
 * shows a MessengerScreen from the constructor, leaving the lifecycle callbacks empty.
 */
package bkii.chat.com.projectgoth.Roshan;

import alerts.DisplayManager;
import alerts.MidletBase;

import bkii.chat.MessengerScreen;

import javax.microedition.lcdui.Display;

public class Main extends MidletBase
{
	public static int stateReady       = 1;
	public static int stateOnline      = 2;
	/**
	 * Starts online; the constructor lowers it to stateReady only when setting 10 equals 1.
	 */
	public static int currentState     = stateOnline;
	
	public static String appVersion;
	
	public Main()
	{
		super(-24, 0);
		appVersion = readAppProperty("MIDlet-Version", -24, 0);
		
		if(MessengerScreen.readSetting(10) == stateReady)
			currentState = stateReady;
		
		Display display = DisplayManager.getDisplay(this);
		MessengerScreen m = new MessengerScreen(this);
		display.setCurrent(m);
		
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
	 * Puts the static fields back to their initial values, so a later Main starts online again.
	 */
	public static void cleanup() {
		stateReady = 1;
		stateOnline = 2;
		currentState = stateOnline;
		appVersion = null;
	}
}
