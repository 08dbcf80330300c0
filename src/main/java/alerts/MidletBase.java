package alerts;

import javax.microedition.midlet.MIDlet;

public abstract class MidletBase extends MIDlet {

	public MidletBase(int key, int group) {
	}

	public final String readAppProperty(String name, int key, int group) {
		return getAppProperty(name);
	}

	public final String readProperty(String name, int key, int group) {
		return readAppProperty(name, key, group);
	}
}
