package app.chat.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import bkii.d.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.ChatServer;
import stubserver.Packet;

/**
 * Test helper: the stand-in server in-process, group 3's Main pointed at it, and a user's hands:
 * keys through handleKey, soft keys through the canvas's own commands, text through the TextBox.
 */
final class Client {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	final ChatServer server;
	final Main main;
	final MainCanvas canvas;
	private final Object paintLock;
	private final Graphics g;

	private Client(ChatServer server) throws Exception {
		this.server = server;
		main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof MainCanvas, 15000));
		Emulator.canvas = canvas = (MainCanvas) Emulator.current(main);
		paintLock = Emulator.paintLock(main);
		g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
		paint();
	}

	/** Server with stubs/accounts.txt and help.txt, the first-run Manual choice's stores, Main started. */
	static Client start() throws Exception {
		return start(true);
	}

	static Client start(boolean stored) throws Exception {
		Emulator.start();
		ChatServer server = new ChatServer(0, -1);
		server.load(new File("stubs/accounts.txt"));
		server.load(new File("stubs/help.txt"));
		server.start();
		if (stored) Emulator.manualServer(server.getTcpPort());
		return new Client(server);
	}

	/** Stops the server and lets the client take the lost connection before the next test starts. */
	void stop() throws Exception {
		Field link = MainCanvas.class.getDeclaredField("serverLink"), connection = ServerConnectionThread.class.getDeclaredField("connection");
		link.setAccessible(true);
		connection.setAccessible(true);
		Object thread = link.get(canvas);
		boolean open = connection.get(thread) != null;
		server.stop();
		if (open) Emulator.waitFor(() -> connection.get(thread) == null && canvas.uiState == 21, 15000);
	}

	void paint() {
		synchronized (paintLock) {
			Emulator.paint(() -> canvas.paint(g));
		}
	}

	void key(int code) {
		synchronized (paintLock) {
			canvas.handleKey(code);
			paint();
		}
	}

	void fire() {
		key(FIRE);
	}

	static Vector commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/** A soft key of the screen on show (the canvas or its text box), by its label. */
	void press(String label) throws Exception {
		Displayable d = canvas.screenManager.getCurrent();
		if (d == canvas) paint();
		for (Object c : commands(d)) {
			if (((Command) c).getLabel().equals(label)) {
				synchronized (paintLock) { canvas.commandAction((Command) c, d); }
				paint();
				return;
			}
		}
		fail("no soft key " + label + " on " + d);
	}

	/** Types into the text box the canvas opened, then its Continue (or Send). */
	void type(String text) throws Exception {
		Field input = MainCanvas.class.getDeclaredField("inputBox");
		input.setAccessible(true);
		assertTrue("no text box", Emulator.waitFor(() -> canvas.screenManager.getCurrent() == input.get(canvas) && input.get(canvas) != null, 15000));
		TextBox box = (TextBox) canvas.screenManager.getCurrent();
		box.setString(text);
		for (Object c : commands(box)) {
			String label = ((Command) c).getLabel();
			if (label.equals("Continue") || label.equals("Send")) {
				synchronized (paintLock) { canvas.commandAction((Command) c, box); }
				// the display changes screens on its own thread
				Emulator.waitFor(() -> canvas.screenManager.getCurrent() != box || input.get(canvas) != box, 15000);
				paint();
				return;
			}
		}
		fail("text box without Continue");
	}

	/** Moves the form's focus down to the box or button with this label. */
	void focus(String label) throws Exception {
		FormScreen form = MainCanvas.currentScreen == 8 ? canvas.popupForm : canvas.currentForm;
		for (int i = 0; i < 40 && !label.equals(form.getItemLabel(form.selected)); i++) key(DOWN);
		for (int i = 0; i < 40 && !label.equals(form.getItemLabel(form.selected)); i++) key(UP);
		if (!label.equals(form.getItemLabel(form.selected))) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < form.getItemCount(); i++) sb.append(i).append(':').append(form.getItemType(i)).append(form.getItemLabel(i)).append(' ');
			fail("no " + label + " on form " + form.title + " selected " + form.selected + " uiState " + canvas.uiState + " screen " + MainCanvas.currentScreen + " form type " + form.type + " " + sb + " popup: " + popupTextQuiet());
		}
	}

	/** Toggles a form's check option by its key (its first line), with Edit. */
	void toggle(String key) throws Exception {
		FormScreen form = MainCanvas.currentScreen == 8 ? canvas.popupForm : canvas.currentForm;
		int j = 0;
		while (!(form.getItemType(j) == 6 && key.equals(form.getItemText(j)))) j++;
		for (int i = 0; i < 40 && form.selected < j; i++) key(DOWN);
		for (int i = 0; i < 40 && form.selected > j; i++) key(UP);
		assertTrue("can't focus " + key, form.selected == j);
		press("Edit");
	}

	/** Focus a form's box, Edit, type. */
	void edit(String label, String text) throws Exception {
		focus(label);
		fire();
		type(text);
	}

	/** Focus a form's button and FIRE. */
	void button(String label) throws Exception {
		focus(label);
		fire();
	}

	ScrollMenu menu() throws Exception {
		Method m = MainCanvas.class.getDeclaredMethod("getActiveMenu");
		m.setAccessible(true);
		return (ScrollMenu) m.invoke(canvas);
	}

	/** Moves down the open popup to the row with this text and selects it. */
	void choose(String row) throws Exception {
		ScrollMenu menu = menu();
		for (int i = 0; i <= menu.size() && !row.equals(menu.getItemText(menu.selected)); i++) key(DOWN);
		assertTrue("no row " + row + " in " + menu.title, row.equals(menu.getItemText(menu.selected)));
		press("Select");
	}

	String popupTextQuiet() {
		try {
			return popupText();
		} catch (Exception e) {
			return e.toString();
		}
	}

	/** Selects the open popup's row at this index (rows whose text names the brand). */
	void chooseAt(int index) throws Exception {
		ScrollMenu menu = menu();
		for (int i = 0; i <= menu.size() && menu.selected != index; i++) key(DOWN);
		press("Select");
	}

	/** The text of the open popup (dialog lines joined by spaces). */
	String popupText() throws Exception {
		ScrollMenu menu = menu();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; menu != null && i < menu.size(); i++) sb.append(i > 0 ? " " : "").append(menu.getItemText(i));
		return sb.toString();
	}

	/** Waits for the client, painting as the display would (some screens open on paint). */
	boolean waitFor(Emulator.Condition c) throws Exception {
		boolean ok = Emulator.waitFor(() -> {
			paint();
			return c.holds();
		}, 30000);
		paint();
		return ok;
	}

	void waitScreen(int screen) throws Exception {
		assertTrue("screen " + MainCanvas.currentScreen + " uiState " + canvas.uiState + ": " + popupText(),
				waitFor(() -> MainCanvas.currentScreen == screen && canvas.uiState == 0 && canvas.screenManager.getCurrent() == canvas));
	}

	/** Waits for a dialog (21 error, 20 notice, 22 confirm) and gives its text. */
	String waitDialog(int uiState) throws Exception {
		assertTrue("uiState " + canvas.uiState + " screen " + MainCanvas.currentScreen + ": " + popupText(),
				waitFor(() -> canvas.uiState == uiState));
		return popupText();
	}

	/** First run: TCP on the chooser (to the stored Manual server), Login, the login form. */
	void signIn(String user, String password) throws Exception {
		login(user, password);
		waitScreen(10);
	}

	void login(String user, String password) throws Exception {
		button("TCP");
		waitScreen(43);
		button("Login");
		waitScreen(15);
		edit("Username", user);
		edit("Password", password);
		button("Login");
	}

	/** The chat tabs (ContactList) and the lines of tab i, joined. */
	ContactList tabs() throws Exception {
		Field f = MainCanvas.class.getDeclaredField("contactPanel");
		f.setAccessible(true);
		return (ContactList) f.get(canvas);
	}

	String lines(int tab) throws Exception {
		Field f = MessageList.class.getDeclaredField("lines");
		f.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		for (Object a : (Vector) f.get(tabs().getEntry(tab))) sb.append(((Attribute) a).name).append(' ');
		return sb.toString();
	}

	/** The roster row index of a contact or group by its shown name. */
	int row(String name) {
		for (int i = 0; i < ContactList2.getCount(); i++) {
			ProfileData p = ContactList2.getItem(i);
			if (name.equals(p.state == 0 ? p.name : p.title)) return i;
		}
		return -1;
	}

	/** Moves the roster cursor to that row. */
	void select(String name) {
		int target = row(name);
		assertTrue("no roster row " + name, target >= 0);
		key(49); // 1: first row
		for (int i = 0; i < 40 && ContactList2.getSelected() != target; i++) key(DOWN);
		assertTrue("can't reach " + name, ContactList2.getSelected() == target);
	}

	/** A second user, signed in straight on the wire: the other end of chats, requests and presence. */
	static final class Peer {
		final Socket socket;
		final List<Packet> received = new ArrayList<Packet>();
		private int seq;

		Peer(ChatServer server, String user, String password) throws Exception {
			socket = new Socket("127.0.0.1", server.getTcpPort());
			send(new Packet(200, 0).putShort(1, 1).putByte(2, 1).putShort(3, 100).put(5, user).putInt(9, 1));
			Packet challenge = Packet.read(socket.getInputStream());
			send(new Packet(202, 0).putInt(1, (challenge.str(1) + password.toLowerCase()).hashCode()));
			Thread reader = new Thread(() -> {
				try {
					Packet p;
					while ((p = Packet.read(socket.getInputStream())) != null) {
						synchronized (received) {
							received.add(p);
						}
					}
				} catch (IOException e) {
					// closed
				}
			});
			reader.setDaemon(true);
			reader.start();
			send(new Packet(400, 0));
			assertTrue(Emulator.waitFor(() -> find(403) != null, 15000));
		}

		void send(Packet p) throws IOException {
			p.seq = ++seq;
			socket.getOutputStream().write(p.toBytes());
		}

		Packet find(int type) {
			synchronized (received) {
				for (Packet p : received) if (p.type == type) return p;
			}
			return null;
		}

		boolean got(int type, String text) {
			synchronized (received) {
				for (Packet p : received) if (p.type == type && text.equals(p.str(8))) return true;
			}
			return false;
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
