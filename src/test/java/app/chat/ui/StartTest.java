package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import bkii.d.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class StartTest {

	@Before
	public void setUp() throws Exception {
		Emulator.start();
	}

	@Test
	public void firstStartShowsTheConnectionChooser() throws Exception {
		final Main main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof MainCanvas, 5000));
		MainCanvas canvas = (MainCanvas) Emulator.current(main);
		canvas.paint(Image.createImage(176, 220).getGraphics());
		assertEquals(42, MainCanvas.currentScreen);
		assertEquals("Manual", canvas.currentForm.getItemLabel(canvas.currentForm.getItemCount() - 1));
	}
}
