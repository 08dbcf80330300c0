package alerts;

import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

	public static final PrintStream out = System.out;

	private RecordStoreHelper() {
	}

	public static RecordStore openStore(String name, boolean createIfMissing, int key, int group) throws RecordStoreException {
		return RecordStore.openRecordStore(name, createIfMissing);
	}

	public static void deleteStore(String name, int key, int group) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public static Image loadImage(String path, int key, int group) throws IOException {
		return Image.createImage(path);
	}

	// true when the command was consumed here; the canvases' own commands all pass through
	public static boolean handleCommand(BaseCanvas canvas, Command command, Displayable displayable) {
		return false;
	}

	public static boolean dispatch(BaseCanvas canvas, Command command, Displayable displayable) {
		return handleCommand(canvas, command, displayable);
	}
}
