package app.network;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Rule: a reply counts only with the request's sequence number; another one is passed over. */
public class SequenceTest {

	private ServerSocket gateway;
	private Client c;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		gateway = new ServerSocket(0);
		Emulator.manualServer(gateway.getLocalPort());
		c = new Client(null).start();
	}

	@After
	public void tearDown() throws Exception {
		gateway.close();
	}

	@Test
	public void replyWithAnotherSequenceIsPassedOver() throws Exception {
		c.focus("TCP");
		c.fire();
		try (Socket s = gateway.accept()) {
			Packet test = Packet.read(s.getInputStream());
			assertEquals(2, test.type);
			OutputStream out = s.getOutputStream();
			out.write(new Packet(3, test.seq + 7).toBytes());
			out.write(new Packet(5, test.seq + 8).put(2, "marker").toBytes());
			c.waitFor(() -> c.canvas.menuState == 20);
			assertEquals(42, ChatCanvas.currentScreen);
			out.write(new Packet(3, test.seq).toBytes());
			c.waitFor(() -> ChatCanvas.currentScreen == 43);
		}
	}
}
