package app.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import bkii.d.com.projectgoth.Roshan.Main;
import harness.Emulator;

/** The rules the jobs rest on: the wire format, and replies matched to the request by sequence. */
public class ProtocolTest {

	@Test
	public void packetEncodesTheWireFormatAndParsesABodyOfPackets() throws Exception {
		Packet p = new Packet((short) 500);
		p.subCommand = 7;
		p.addAttribute(new TypedValue(8, "old"));
		p.addAttribute(new TypedValue(8, "hi")); // a tag added again replaces the value
		assertArrayEquals(new byte[] {2, 1, (byte) 0xF4, 0, 7, 0, 0, 0, 8, 0, 8, 0, 0, 0, 2, 'h', 'i'}, p.toBytes());
		p.addAttribute(new TypedValue(1, (byte) 2));
		Packet q = new Packet((short) 3);
		q.addAttribute(new TypedValue(2, 1234));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		p.send(body);
		q.send(body);
		Packet[] parsed = Packet.parse(body.toByteArray());
		assertEquals(2, parsed.length);
		assertEquals(500, parsed[0].command);
		assertEquals(7, parsed[0].subCommand);
		assertEquals("hi", parsed[0].getString(8));
		assertEquals(Byte.valueOf((byte) 2), parsed[0].getByte(1));
		assertEquals(Integer.valueOf(1234), parsed[1].getInt(2));
		assertNull(parsed[1].getString(1));
		assertNull(Packet.parse(new byte[0]));
	}

	@Test
	public void aReplyWithAnotherSequenceIsNotTakenForTheAnswer() throws Exception {
		Emulator.start();
		try (ServerSocket gateway = new ServerSocket(0)) {
			Emulator.manualServer(gateway.getLocalPort());
			Main main = new Main();
			assertTrue(Emulator.waitFor(() -> Emulator.current(main) instanceof MainCanvas, 15000));
			MainCanvas canvas = (MainCanvas) Emulator.current(main);
			gateway.setSoTimeout(30000);
			synchronized (Emulator.paintLock(main)) {
				canvas.paint(Image.createImage(176, 176).getGraphics()); // sets the soft keys
				canvas.handleKey(-5); // TCP
			}
			try (Socket s = gateway.accept()) {
				Packet ping = new Packet();
				ping.read(s.getInputStream());
				assertEquals(2, ping.command);
				Packet wrong = new Packet((short) 3);
				wrong.subCommand = (short) (ping.subCommand + 1);
				wrong.send(s.getOutputStream());
				Packet notice = new Packet((short) 5);
				notice.subCommand = wrong.subCommand;
				notice.addAttribute(new TypedValue(2, "after the wrong one"));
				notice.send(s.getOutputStream());
				assertTrue(Emulator.waitFor(() -> "after the wrong one".equals(MainCanvas.pendingMessage), 15000));
				assertEquals(42, MainCanvas.currentScreen);
				assertEquals(23, canvas.uiState);
				Packet right = new Packet((short) 3);
				right.subCommand = ping.subCommand;
				right.send(s.getOutputStream());
				assertTrue(Emulator.waitFor(() -> MainCanvas.currentScreen == 43, 15000));
			}
		}
	}
}
