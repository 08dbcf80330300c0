package harness;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the MicroEmulator device without a window, as org.microemu.app.Headless sets it up,
 * so the suite's MIDlets can be constructed and driven inside JUnit (HOST.md, "JUnit without a window").
 */
public final class Emulator {

	private static Host host;

	private static final class Host extends Common {
		Host(EmulatorContext context) throws Exception {
			super(context);
			jad.read(new ByteArrayInputStream("MIDlet-Version: 1.0\nMIDlet-Name: Roshan\n".getBytes("UTF-8")));
		}
	}

	private Emulator() {
	}

	/** Sets the device up once per JVM, and gives every call an empty set of record stores. */
	public static synchronized void start() throws Exception {
		if (host == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return Emulator.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			host = new Host(context);
			host.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		host.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	/** Writes record 1 of a store, as the client's own settings are kept. */
	public static void store(String name, String value) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] b = value.getBytes("UTF-8");
		if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
		else rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();
	}

	/** Points a client at the stand-in server on this machine, as the first-run Manual choice saves it. */
	public static void manualServer(int port) throws Exception {
		store("TCP", "2");
		store("Server", "127.0.0.1");
		store("Port", String.valueOf(port));
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * The display's paint lock. MicroEmulator clears its pending paint event under this lock but merges
	 * new ones under another, so a repaint from a second thread can fail while the test thread paints;
	 * a test paints holding it, standing in for the device's event thread.
	 */
	public static Object paintLock(MIDlet midlet) throws Exception {
		Field d = Display.class.getDeclaredField("eventDispatcher");
		d.setAccessible(true);
		Object dispatcher = d.get(Display.getDisplay(midlet));
		Field l = dispatcher.getClass().getDeclaredField("serviceRepaintsLock");
		l.setAccessible(true);
		return l.get(dispatcher);
	}

	/** The canvas under test: its protocol thread handles each server reply holding the thread's lock. */
	public static Object canvas;

	/** Waits for a condition the client reaches on its own threads, and for the reply it came from to be handled. */
	public static boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (holds(condition)) return settled();
			Thread.sleep(50);
		}
		return condition.holds();
	}

	/** A condition that meets a list the protocol thread is changing does not hold yet; it is tried again. */
	private static boolean holds(Condition condition) throws Exception {
		try {
			return condition.holds();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Paints a frame as the device's event thread does, while the protocol thread may be changing the lists
	 * the frame reads: a frame that meets a list half changed is painted again once the reply is handled.
	 */
	public static void paint(Runnable paint) {
		try {
			paint.run();
		} catch (RuntimeException e) {
			try {
				settled();
			} catch (Exception ignored) {
			}
			paint.run();
		}
	}

	/** Takes and drops the protocol thread's lock (a handler sets a screen's state before it fills the screen). */
	private static boolean settled() throws Exception {
		for (Field f : canvas == null ? new Field[0] : canvas.getClass().getDeclaredFields()) {
			if (f.getType() == Thread.class || !Thread.class.isAssignableFrom(f.getType())) continue;
			f.setAccessible(true);
			Object lock = f.get(canvas);
			if (lock == null) continue;
			Thread t = new Thread(() -> {
				synchronized (lock) {
				}
			});
			t.start();
			t.join(5000);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
