package alerts;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DisplayManager {

	private final Display display;

	private DisplayManager(MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}

	public static Display getDisplay(MIDlet midlet) {
		return Display.getDisplay(midlet);
	}

	public static DisplayManager create(MIDlet midlet) {
		return new DisplayManager(midlet);
	}

	public static DisplayManager of(MIDlet midlet) {
		return create(midlet);
	}

	public static DisplayManager forMidlet(MIDlet midlet) {
		return create(midlet);
	}

	public void setCurrent(Displayable d) {
		display.setCurrent(d);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public static void playAlert(AlertType type, DisplayManager manager) {
		type.playSound(manager.display);
	}

	public static void showAlert(AlertType type, DisplayManager manager) {
		playAlert(type, manager);
	}
}
