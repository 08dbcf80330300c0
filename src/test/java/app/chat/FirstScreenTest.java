package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.chat.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class FirstScreenTest {

	@Before
	public void setUp() throws Exception {
		Emulator.start();
	}

	@Test
	public void firstStartShowsTheConnectionTypeChoice() throws Exception {
		final Main main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof ChatCanvas, 10000));
		ChatCanvas canvas = (ChatCanvas) Emulator.current(main);
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		assertEquals(42, ChatCanvas.currentScreen);
		int n = canvas.form.itemCount();
		assertEquals("TCP", canvas.form.getItemLabel(n - 5));
		assertEquals("HTTP", canvas.form.getItemLabel(n - 3));
		assertEquals("Manual", canvas.form.getItemLabel(n - 1));
	}
}
