package app.network;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import app.network.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.ChatServer;

/**
 * Group 4's client as its user drives it: soft keys, the joystick, FIRE and text boxes, against the
 * stand-in server started in this JVM.
 */
final class Client {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final long WAIT = 20000;

	final ChatServer server;
	Main main;
	ChatCanvas canvas;
	private final Image image = Image.createImage(176, 220);

	Client(ChatServer server) {
		this.server = server;
	}

	/** A server with alice (activated), bob (activated) and carol (not activated); alice lists bob. */
	static ChatServer server() throws Exception {
		Emulator.start();
		ChatServer server = new ChatServer(0, -1);
		server.addAccount("alice", "alice1", "61400000001", true);
		server.addAccount("bob", "bob1", "61400000002", true);
		server.addAccount("carol", "carol1", "61400000003", false);
		server.addContact(server.account("alice"), "bob", null);
		server.addContact(server.account("bob"), "alice", null);
		server.start();
		return server;
	}

	/** Starts the MIDlet and waits for its canvas. */
	Client start() throws Exception {
		main = new Main();
		assertTrue(Emulator.waitFor(() -> canvasOf(main) != null, WAIT));
		Emulator.canvas = canvas = canvasOf(main);
		// The icon tiles are cut once and cached; cut them here, because this window-less device
		// finds the MIDlet's resources only from the MIDlet's own threads, not its event thread.
		for (int i = 0; i < 40; i++) ChatCanvas.loadIcon(i);
		paint();
		return this;
	}

	private static ChatCanvas canvasOf(Main main) {
		Displayable d = Emulator.current(main);
		return d instanceof ChatCanvas ? (ChatCanvas) d : null;
	}

	/** Saves a sign-in with its password, as a returning user has it; the client then opens on Login. */
	static void savedSignIn(String user, String password) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(user);
		out.writeUTF(password);
		RecordStore rs = RecordStore.openRecordStore("SignIn", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		Emulator.store("Save Password", "1");
	}

	/** Signs in with a saved sign-in and waits for the roster. */
	Client signIn(String user, String password) throws Exception {
		return signInTo(user, password, 10);
	}

	/** Signs in with a saved sign-in and waits for the screen the sign-in ends on. */
	Client signInTo(String user, String password, int screen) throws Exception {
		Emulator.manualServer(server.getTcpPort());
		savedSignIn(user, password);
		start();
		focus("Login");
		fire();
		waitFor(() -> ChatCanvas.currentScreen == screen && canvas.menuState == 0 && ContactTree.getGroups().size() > 0);
		return this;
	}

	void paint() {
		ui(() -> Emulator.paint(() -> canvas.paint(image.getGraphics())));
	}

	/** Runs on the device's event thread, where the emulator delivers keys, commands and paints. */
	void ui(Runnable r) {
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(main).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				thrown[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			assertTrue("event thread", done.await(WAIT, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (thrown[0] instanceof RuntimeException) throw (RuntimeException) thrown[0];
		if (thrown[0] instanceof Error) throw (Error) thrown[0];
	}

	/** A key on the canvas, as the device delivers it: the screen is painted first, as the user sees it. */
	void key(int code) {
		paint();
		ui(() -> canvas.handleKey(code));
		paint();
	}

	void fire() {
		key(FIRE);
	}

	/** Moves the form's focus down to the item with this label. */
	void focus(String label) {
		FormScreen form = ChatCanvas.currentScreen == 8 ? canvas.overlayForm : canvas.form;
		for (int dir : new int[] {DOWN, UP}) {
			for (int i = 0; i < 60; i++) {
				if (form.selectedIndex < form.itemCount() && label.equals(form.getLabel(form.selectedIndex))) return;
				int was = form.selectedIndex;
				key(dir);
				form = ChatCanvas.currentScreen == 8 ? canvas.overlayForm : canvas.form;
				if (form.selectedIndex == was) break;
			}
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.itemCount(); i++) b.append(i).append(':').append(form.getItemType(i)).append('/').append(form.getLabel(i)).append(' ');
		fail("no form item " + label + " on screen " + ChatCanvas.currentScreen + " focus " + form.selectedIndex + " menu " + canvas.menuState + " items " + b);
	}

	/** Moves the open menu's selection down to this entry and presses FIRE. */
	void choose(String text) throws Exception {
		for (int dir : new int[] {DOWN, UP}) {
			for (int i = 0; i < 60; i++) {
				TextMenu menu = menu();
				if (text.equals(menu.getText(menu.selected))) {
					fire();
					return;
				}
				int was = menu.selected;
				key(dir);
				if (menu().selected == was) break;
			}
		}
		TextMenu m = menu();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < m.size(); i++) b.append(m.getText(i)).append(',');
		b.append(" roster:");
		for (int i = 0; i < ContactTree.getGroups().size() + 20; i++) {
			try {
				UserInfo u = ContactTree.getItem(i);
				b.append(u.state == 0 ? u.country : u.name).append('/').append(u.type).append(',');
			} catch (Exception e) {
				break;
			}
		}
		fail("no menu entry " + text + " in menu " + canvas.menuState + ": " + b);
	}

	/** Opens the menu (right soft key) and picks an entry. */
	void menu(String text) throws Exception {
		soft("Menu");
		choose(text);
	}

	TextMenu menu() throws Exception {
		Method m = ChatCanvas.class.getDeclaredMethod("activeMenu");
		m.setAccessible(true);
		return (TextMenu) m.invoke(canvas);
	}

	/** Presses the soft key showing this label on the current screen (canvas or text box). */
	void soft(String label) throws Exception {
		paint();
		Displayable d = Emulator.current(main);
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				ui(() -> canvas.commandAction((Command) c, d));
				paint();
				return;
			}
		}
		fail("no soft key " + label);
	}

	/** Types into the text box that is up and presses its Continue (or Send). */
	void type(String text) throws Exception {
		waitFor(() -> Emulator.current(main) instanceof TextBox);
		TextBox box = (TextBox) Emulator.current(main);
		box.setString(text);
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(box)) {
			String l = ((Command) c).getLabel();
			if (l.equals("Continue") || l.equals("Send")) {
				ui(() -> canvas.commandAction((Command) c, box));
				waitFor(() -> Emulator.current(main) != box);
				paint();
				return;
			}
		}
		fail("no Continue on the text box");
	}

	/** Focuses a form field, edits it, and types the text. */
	void fill(String label, String text) throws Exception {
		focus(label);
		fire();
		type(text);
	}

	void waitFor(Emulator.Condition c) throws Exception {
		assertTrue(Emulator.waitFor(() -> {
			paint();
			return c.holds();
		}, WAIT));
	}

	/** Waits for a dialog (error 21, success/info 20) and returns its text. */
	String dialog(int state) throws Exception {
		waitFor(() -> canvas.menuState == state);
		return text(menu());
	}

	/** The same, for a reply that may take longer (a name lookup that fails). */
	String dialog(int state, long millis) throws Exception {
		assertTrue(Emulator.waitFor(() -> {
			paint();
			return canvas.menuState == state;
		}, millis));
		return text(menu());
	}

	/** The wrapped text of a dialog, its lines joined. */
	static String text(TextMenu m) throws Exception {
		Field f = TextMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		for (Object line : (Vector<?>) f.get(m)) if (line instanceof String) b.append(b.length() > 0 ? " " : "").append(line);
		return b.toString();
	}

	Object field(String name) throws Exception {
		Field f = ChatCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	ContactList tabs() throws Exception {
		return (ContactList) field("contactView");
	}

	/** Focuses the roster row whose name (group or contact) is this. */
	void row(String name) throws Exception {
		paint();
		for (int i = 0; i < 40; i++) {
			UserInfo u = ContactTree.getItem(ContactTree.getFocusIndex());
			if (name.equals(u.state == 0 ? u.country : u.state == 3 ? "Chat Rooms" : u.name)) return;
			key(DOWN);
		}
		fail("no roster row " + name);
	}

	/** Every line of a chat tab, senders and text, joined. */
	String tab(int index) throws Exception {
		ChatPanel panel = tabs().getEntry(index);
		Field f = ChatPanel.class.getDeclaredField("lines");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		synchronized (panel) {
			for (Object o : (Vector<?>) f.get(panel)) {
				RosterRow r = (RosterRow) o;
				b.append(r.detail != null ? r.detail : "").append(r.title).append('\n');
			}
		}
		return b.toString();
	}

	/** The selected chat tab's lines. */
	String tab() throws Exception {
		return tab(tabs().selected);
	}

	/** The service's name as the client's own labels give it (the settings menu's "About" entry). */
	String brand() throws Exception {
		return ((TextMenu) field("settingsMenu")).getText(4).substring("About ".length());
	}

	int tabCount() throws Exception {
		Field f = ContactList.class.getDeclaredField("entries");
		f.setAccessible(true);
		return ((Vector<?>) f.get(tabs())).size();
	}
}
