package bkii.chat;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import bkii.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class StartTest {

	@Before
	public void setUp() throws Exception {
		Emulator.start();
	}

	@Test
	public void mainShowsConnectionTypeScreenAndPaints() throws Exception {
		final Main main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof MessengerScreen, 5000));
		MessengerScreen screen = (MessengerScreen) Emulator.current(main);
		assertTrue(MessengerScreen.screenId == 42);
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
	}
}
