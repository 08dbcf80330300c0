package bkii.chat;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import bkii.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;

/** Group 0's MIDlet in the test device, driven through its canvas' own key and command handlers. */
final class Phone {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final long WAIT = 20000;

	final Main main;
	final MessengerScreen screen;
	private final Image image;
	/**
	 * The display's paint lock. MicroEmulator clears its pending paint event under this lock but
	 * merges new ones under another, so a repaint from a second thread can fail while it paints.
	 * The device paints on its own event thread; this thread stands in for it while holding the lock.
	 */
	private final Object paintLock;

	/** Starts the MIDlet with the stand-in server's address saved as the Manual choice saves it. */
	static Phone start(int port) throws Exception {
		Emulator.manualServer(port);
		return new Phone();
	}

	/** Starts the MIDlet with the settings already in the record stores. */
	Phone() throws Exception {
		main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof MessengerScreen, WAIT));
		Emulator.canvas = screen = (MessengerScreen) Emulator.current(main);
		image = Image.createImage(screen.getWidth(), screen.getHeight());
		java.lang.reflect.Field d = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
		d.setAccessible(true);
		Object dispatcher = d.get(javax.microedition.lcdui.Display.getDisplay(main));
		java.lang.reflect.Field l = dispatcher.getClass().getDeclaredField("serviceRepaintsLock");
		l.setAccessible(true);
		paintLock = l.get(dispatcher);
	}

	/** Paints a frame, as the device does after every repaint; the canvas sets its soft keys there. */
	void paint() {
		synchronized (paintLock) {
			Emulator.paint(() -> screen.paint(image.getGraphics()));
		}
	}

	/** Keys and soft keys reach the canvas only while it is on display. */
	void key(int code) throws Exception {
		shown();
		synchronized (paintLock) {
			paint();
			screen.handleKey(code);
			paint();
		}
	}

	void shown() throws Exception {
		assertTrue("canvas not on display", Emulator.waitFor(() -> Emulator.current(main) == screen, WAIT));
	}

	void fire() throws Exception {
		key(FIRE);
	}

	/** Presses the soft key showing this label. */
	void command(String label) throws Exception {
		shown();
		synchronized (paintLock) {
			paint();
			Command c = find(screen, label);
			assertTrue("no soft key " + label, c != null);
			screen.commandAction(c, screen);
			paint();
		}
	}

	/** Moves the focus of the current form to the item with this label and presses FIRE. */
	void press(String label) throws Exception {
		focus(label);
		fire();
	}

	void focus(String label) throws Exception {
		// the protocol thread may set the screen a moment before it builds the form
		Emulator.waitFor(() -> {
			FormScreen form = form();
			for (int i = 0; i < 40 && !focused(form, label); i++) {
				key(i < 20 ? DOWN : UP);
			}
			return focused(form, label);
		}, WAIT);
		assertTrue("no item " + label + " on form " + form().title, focused(form(), label));
	}

	/** The focused item has this caption, or is the check option with this key. */
	private static boolean focused(FormScreen form, String label) {
		int i = form.focusIndex;
		return label.equals(form.getItemLabel(i)) || form.getItemType(i) == 6 && label.equals(form.getItemText(i));
	}

	FormScreen form() {
		return MessengerScreen.screenId == 8 ? screen.popupForm : screen.currentForm;
	}

	/** Fills the form field with this label through its TextBox. */
	void enter(String label, String text) throws Exception {
		press(label);
		type(text);
	}

	/** Types into the TextBox on display and presses its Continue (or Send) command. */
	void type(String text) throws Exception {
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof TextBox, WAIT));
		TextBox box = (TextBox) Emulator.current(main);
		box.setString(text);
		Command ok = find(box, "Continue");
		synchronized (paintLock) {
			screen.commandAction(ok != null ? ok : find(box, "Send"), box);
		}
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) != box, WAIT));
		paint();
	}

	/** The popup menu or dialog on display, or null. */
	ScrollableMenu dialog() throws Exception {
		Method m = MessengerScreen.class.getDeclaredMethod("activeDialog");
		m.setAccessible(true);
		return (ScrollableMenu) m.invoke(screen);
	}

	/** The hint shown beside an item of the popup menu on display (e.g. ON/OFF). */
	String hint(String item) throws Exception {
		java.lang.reflect.Field f = ScrollableMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		for (Object o : (Vector<?>) f.get(dialog())) {
			if (o instanceof Entry && item.equals(((Entry) o).text)) return ((Entry) o).label;
		}
		return null;
	}

	/** Moves the popup menu's selection to this item and presses FIRE. */
	void choose(String item) throws Exception {
		ScrollableMenu menu = dialog();
		assertTrue("no menu open", menu != null);
		menu.reset();
		for (int i = 0; i < menu.getItemCount() && !item.equals(menu.getItemText(menu.selected)); i++) {
			key(DOWN);
		}
		assertTrue("no item " + item + " in " + menu.title, item.equals(menu.getItemText(menu.selected)));
		fire();
	}

	/** Opens the roster's menu on the selected row and chooses an item in it. */
	void menu(String item) throws Exception {
		command("Menu");
		choose(item);
	}

	/** Selects the roster row with this title or group name. */
	void row(String title) throws Exception {
		for (int i = 0; i < 40 && !title.equals(selectedTitle()); i++) {
			key(i < 20 ? DOWN : UP);
		}
		assertTrue("no row " + title, title.equals(selectedTitle()));
	}

	private static String selectedTitle() {
		Contact c = ContactList2.getItem(ContactList2.getSelectedIndex());
		return c.state == 0 ? c.nickname : c.title;
	}

	int screenId() {
		return MessengerScreen.screenId;
	}

	/** Paints a frame and tells whether the screen and its dialog state are these (and were so while painting). */
	boolean at(int screenId, int subState) {
		boolean before = MessengerScreen.screenId == screenId && screen.subState == subState;
		paint();
		return before && MessengerScreen.screenId == screenId && screen.subState == subState;
	}

	void waitAt(int screenId, int subState) throws Exception {
		boolean reached = Emulator.waitFor(() -> at(screenId, subState), WAIT);
		assertTrue("expected screen " + screenId + "/" + subState + " but at " + MessengerScreen.screenId + "/" + screen.subState, reached);
	}

	/** The text of the dialog on display (its wrapped lines). */
	String dialogText() throws Exception {
		java.lang.reflect.Field f = ScrollableMenu.class.getDeclaredField("items");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		for (Object line : (Vector<?>) f.get(dialog())) {
			b.append(line instanceof Entry ? ((Entry) line).text : line).append(' ');
		}
		return b.toString();
	}

	/** Signs in from the Login form and waits for the roster. */
	void signIn(String user, String password) throws Exception {
		waitAt(15, 0);
		enter("Username", user);
		enter("Password", password);
		press("Login");
		waitAt(10, 0);
	}

	/** The row of the roster with this title, or null. */
	static Contact rosterRow(String title) {
		for (int i = 0; ; i++) {
			Contact c;
			try {
				c = ContactList2.getItem(i);
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
			if (title.equals(c.state == 0 ? c.nickname : c.title)) return c;
		}
	}

	/** The chat tabs (the tab bar's model). */
	ContactList tabs() throws Exception {
		java.lang.reflect.Field f = MessengerScreen.class.getDeclaredField("contactList");
		f.setAccessible(true);
		return (ContactList) f.get(screen);
	}

	/** The chat tab with this user, room or group chat, or null. */
	ChatLayout tab(String who) throws Exception {
		ContactList tabs = tabs();
		for (int i = 0; ; i++) {
			ChatLayout t;
			try {
				t = tabs.itemAt(i);
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
			if (who.equals(t.getText()) || who.equals(t.sender)) return t;
		}
	}

	/** The chat tab on display. */
	ChatLayout selectedTab() throws Exception {
		return tabs().itemAt(tabs().selected);
	}

	/** All lines of a chat tab, as shown ("name: text" lines joined). */
	static String lines(ChatLayout tab) throws Exception {
		java.lang.reflect.Field f = ChatLayout.class.getDeclaredField("messages");
		f.setAccessible(true);
		StringBuilder b = new StringBuilder();
		for (Object o : (Vector<?>) f.get(tab)) {
			ListEntry line = (ListEntry) o;
			if (line.subtitle != null) b.append('\n').append(line.subtitle);
			b.append(line.title).append(' ');
		}
		return b.toString();
	}

	static Command find(Displayable d, String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<?> commands = (Vector<?>) m.invoke(d);
		for (Object o : commands) {
			if (label.equals(((Command) o).getLabel())) return (Command) o;
		}
		return null;
	}
}
