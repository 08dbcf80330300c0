package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.network.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class StartTest {

	@Before
	public void device() throws Exception {
		Emulator.start();
	}

	@Test
	public void firstStartShowsTheConnectionTypeScreen() throws Exception {
		final Main main = new Main();
		assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof ChatCanvas, 10000));
		ChatCanvas canvas = (ChatCanvas) Emulator.current(main);
		assertEquals(42, ChatCanvas.currentScreen);
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int colours = 0;
		for (int i = 1; i < rgb.length; i++) if (rgb[i] != rgb[0]) colours++;
		assertTrue("the screen is drawn", colours > 100);
		assertSame(canvas, Emulator.current(main));
	}
}
