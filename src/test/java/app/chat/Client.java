package app.chat;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import app.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;
import stubserver.ChatServer;

/** Test helper: group 1's MIDlet as its user drives it (keys, soft keys, text boxes). */
final class Client {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final Main main;
	final ChatCanvas canvas;
	final Object paintLock;

	private Client(Main main) throws Exception {
		this.main = main;
		if (!Emulator.waitFor(() -> Emulator.current(main) instanceof ChatCanvas, 10000)) throw new AssertionError("no canvas");
		Emulator.canvas = canvas = (ChatCanvas) Emulator.current(main);
		paintLock = Emulator.paintLock(main);
	}

	/** Constructs the MIDlet on the record stores as they are. */
	static Client launch() throws Exception {
		return new Client(new Main());
	}

	/** A fresh client whose stored settings point at the stand-in server (first-run Manual choice). */
	static Client start(ChatServer server) throws Exception {
		Emulator.manualServer(server.getTcpPort());
		return new Client(new Main());
	}

	/** Starts the client and signs in from the first screen: TCP, Login, username and password. */
	static Client signIn(ChatServer server, String user, String password) throws Exception {
		Client c = toSignIn(server);
		c.fill("Username", user);
		c.fill("Password", password);
		c.pick("Login");
		c.waitScreen(10);
		c.waitIdle();
		return c;
	}

	/** Paints the canvas as the device would, which also sets its soft keys. */
	void paint() {
		synchronized (paintLock) {
			Emulator.paint(() -> canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics()));
		}
	}

	void key(int code) {
		synchronized (paintLock) {
			paint();
			canvas.handleKey(code);
			paint();
		}
	}

	/** Presses the soft key with this label on the current screen (canvas or text box). */
	void soft(String label) throws Exception {
		Displayable d = Emulator.current(main);
		if (d == canvas) paint();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Method l = Displayable.class.getDeclaredMethod("getCommandListener");
		l.setAccessible(true);
		for (Object o : (Vector<?>) m.invoke(d)) {
			Command cmd = (Command) o;
			if (cmd.getLabel().equals(label)) {
				synchronized (paintLock) { ((CommandListener) l.invoke(d)).commandAction(cmd, d); }
				if (d == canvas) paint();
				return;
			}
		}
		throw new AssertionError("no soft key " + label + " on screen " + ChatCanvas.currentScreen);
	}

	/** Moves the form focus to the item with this label. */
	void focus(String label) {
		paint();
		FormView f = ChatCanvas.currentScreen == 8 ? canvas.infoForm : canvas.form;
		synchronized (paintLock) { for (int i = 0; i < 60 && !label.equals(f.getItemLabel(f.selectedIndex)); i++) canvas.handleKey(i < 30 ? DOWN : UP); }
		if (!label.equals(f.getItemLabel(f.selectedIndex))) throw new AssertionError("no item " + label + " on screen " + ChatCanvas.currentScreen);
		paint();
	}

	/** Moves the form focus to the check box with this name and presses FIRE to toggle it. */
	void check(String name) {
		paint();
		FormView f = ChatCanvas.currentScreen == 8 ? canvas.infoForm : canvas.form;
		synchronized (paintLock) { for (int i = 0; i < 60 && !(f.getItemType(f.selectedIndex) == 6 && name.equals(f.getItemText(f.selectedIndex))); i++) canvas.handleKey(i < 30 ? DOWN : UP); }
		if (!name.equals(f.getItemText(f.selectedIndex))) throw new AssertionError("no check box " + name);
		key(FIRE);
	}

	/** Starts the client and goes from the first screen to the sign-in form. */
	static Client toSignIn(ChatServer server) throws Exception {
		Client c = start(server);
		c.pick("TCP");
		c.waitScreen(43);
		c.pick("Login");
		c.waitScreen(15);
		return c;
	}

	/** Focuses a form button and presses FIRE. */
	void pick(String label) {
		focus(label);
		key(FIRE);
	}

	/** Focuses a form field, opens its text box with FIRE (Edit) and enters the text. */
	void fill(String label, String text) throws Exception {
		focus(label);
		key(FIRE);
		type(text, "Continue");
	}

	/** Types into the text box on display and presses its soft key. */
	void type(String text, String softKey) throws Exception {
		if (!Emulator.waitFor(() -> Emulator.current(main) instanceof TextBox, 5000)) throw new AssertionError("no text box");
		((TextBox) Emulator.current(main)).setString(text);
		soft(softKey);
		Emulator.waitFor(() -> Emulator.current(main) == canvas, 5000);
		paint();
	}

	/** Opens the screen's Menu (or a row's menu) and selects the entry with this text. */
	void menu(String entry) throws Exception {
		soft("Menu");
		choose(entry);
	}

	/** Selects the entry with this text in the menu on display. */
	void choose(String entry) throws Exception {
		paint();
		ListMenu m = activeMenu();
		synchronized (paintLock) { for (int i = 0; i < 40 && !entry.equals(m.getText(m.selectedIndex)); i++) canvas.handleKey(DOWN); }
		if (!entry.equals(m.getText(m.selectedIndex))) throw new AssertionError("no menu entry " + entry);
		key(FIRE);
	}

	ListMenu activeMenu() throws Exception {
		Method m = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
		m.setAccessible(true);
		return (ListMenu) m.invoke(canvas);
	}

	/** Moves the roster selection to the row with this name. */
	void row(String name) {
		paint();
		synchronized (paintLock) { for (int i = 0; i < 40 && !name.equals(rowName()); i++) canvas.handleKey(DOWN); }
		if (!name.equals(rowName())) throw new AssertionError("no roster row " + name);
		paint();
	}

	String rowName() {
		Contact c = ContactList2.getItem(ContactList2.getSelectedIndex());
		return c.state == 0 ? c.title : c.state == 3 ? "Chat Rooms" : c.name;
	}

	/** The text of the menu or dialog on display, its lines joined by spaces. */
	String menuText() throws Exception {
		ListMenu m = canvas.screenState == 20 ? notification() : activeMenu();
		if (m == null) return "";
		java.lang.reflect.Field f = ListMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		for (Object o : (Vector<?>) f.get(m)) {
			String t = o instanceof Token ? ((Token) o).text : (String) o;
			if (t != null) b.append(b.length() > 0 ? " " : "").append(t);
		}
		return b.toString();
	}

	ListMenu notification() throws Exception {
		java.lang.reflect.Field f = ChatCanvas.class.getDeclaredField("notificationDialog");
		f.setAccessible(true);
		return (ListMenu) f.get(canvas);
	}

	void waitScreen(int screen) throws Exception {
		if (!Emulator.waitFor(() -> ChatCanvas.currentScreen == screen, 15000))
			throw new AssertionError("screen " + ChatCanvas.currentScreen + " (state " + canvas.screenState + ": " + menuText() + "), expected " + screen);
		paint();
	}

	/** Waits for a screen the canvas switches to while it paints (a queued contact request). */
	void waitScreenPainting(int screen) throws Exception {
		if (!Emulator.waitFor(() -> { paint(); return ChatCanvas.currentScreen == screen; }, 15000))
			throw new AssertionError("screen " + ChatCanvas.currentScreen + ", expected " + screen);
	}

	/** Waits for a dialog the canvas opens while it paints (a server notice). */
	void waitStatePainting(int state) throws Exception {
		if (!Emulator.waitFor(() -> { paint(); return canvas.screenState == state; }, 15000))
			throw new AssertionError("state " + canvas.screenState + ", expected " + state);
	}

	/** Waits until no progress box is up. */
	void waitIdle() throws Exception {
		if (!Emulator.waitFor(() -> canvas.screenState != 23, 15000)) throw new AssertionError("still in progress");
		paint();
	}

	void waitState(int state) throws Exception {
		if (!Emulator.waitFor(() -> canvas.screenState == state, 15000))
			throw new AssertionError("state " + canvas.screenState + " on screen " + ChatCanvas.currentScreen + ", expected " + state);
		paint();
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	ContactList tabs() throws Exception {
		return (ContactList) field(canvas, ChatCanvas.class, "rosterView");
	}

	/** The open chat tab with this title (room, group chat) or contact name, or null. */
	ChatView tab(String name) throws Exception {
		for (Object o : (Vector<?>) field(tabs(), ContactList.class, "items")) {
			ChatView v = (ChatView) o;
			if (name.equals(v.title) || name.equals(v.getName())) return v;
		}
		return null;
	}

	/** The lines of a chat tab, "sender: text" or "text", joined by spaces (long lines are wrapped). */
	static String text(ChatView v) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object o : (Vector<?>) field(v, ChatView.class, "lines")) {
			ContactInfo l = (ContactInfo) o;
			b.append(l.title != null ? l.title + ": " : "").append(l.body).append(' ');
		}
		return b.toString();
	}

	boolean waitText(String tabName, String part) throws Exception {
		return Emulator.waitFor(() -> tab(tabName) != null && text(tab(tabName)).contains(part), 15000);
	}

	static ChatServer server() throws Exception {
		ChatServer s = new ChatServer(0, -1);
		s.load(new java.io.File("stubs/accounts.txt"));
		s.load(new java.io.File("stubs/help.txt"));
		s.start();
		return s;
	}
}
