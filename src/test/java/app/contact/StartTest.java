package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.contact.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class StartTest {

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @Test
    public void firstStartPaintsTheConnectionType() throws Exception {
        Main main = new Main();
        assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof ChatCanvas, 5000));
        ChatCanvas canvas = (ChatCanvas) Emulator.current(main);
        canvas.paint(Image.createImage(176, 176).getGraphics());
        assertEquals(42, ChatCanvas.screenId);
        assertEquals(42, canvas.currentForm.type);
    }
}
