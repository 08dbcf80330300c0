package alerts;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

	public abstract void handleKey(int keyCode);

	protected void keyPressed(int keyCode) {
		handleKey(keyCode);
	}
}
