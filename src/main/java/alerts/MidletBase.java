package alerts;

import javax.microedition.midlet.MIDlet;

public abstract class MidletBase extends MIDlet {

	// groups started before in this VM: a group's first start has nothing to put back, and its cleanups
	// would load its views before its canvas has set the screen sizes they read once
	private static boolean[] started = new boolean[5];

	public MidletBase(int key, int group) {
		if (started[group])
			for (int i = 0; i < 10; i++) CleanupDispatcher.dispatch(24552, group, i);
		started[group] = true;
	}

	public final String readAppProperty(String name, int key, int group) {
		return getAppProperty(name);
	}

	public final String readProperty(String name, int key, int group) {
		return readAppProperty(name, key, group);
	}
}
