package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Connection type, saved password, help, notices, connection lost and settings, and the rules they rest on. */
public class SessionTest extends G1Test {

	@Test
	public void manualConnectionTypeSavesTheServer() throws Exception {
		Client c = Client.launch();
		c.pick("Manual");
		c.waitScreen(13);
		c.fill("Server", "127.0.0.1");
		c.fill("Port", String.valueOf(server.getTcpPort()));
		c.pick("Connect");
		c.waitScreen(43);
		assertEquals("127.0.0.1", ChatCanvas.loadStringSetting(1));
		assertEquals(String.valueOf(server.getTcpPort()), ChatCanvas.loadStringSetting(2));
		assertEquals(2, ChatCanvas.loadSetting(10));
	}

	@Test
	public void manualConnectionAfterTheDefaultGatewayFailed() throws Exception {
		Client c = Client.launch();
		c.pick("TCP"); // no server saved: the default gateway, which can't be reached here
		assertTrue(Emulator.waitFor(() -> c.canvas.screenState == 21, 60000)); // a slow name lookup may come first
		c.soft("Back");
		c.pick("Manual");
		c.waitScreen(13);
		c.fill("Server", "127.0.0.1");
		c.fill("Port", String.valueOf(server.getTcpPort()));
		c.pick("Connect");
		c.waitScreen(43);
		assertEquals(String.valueOf(server.getTcpPort()), ChatCanvas.loadStringSetting(2));
	}

	@Test
	public void manualConnectionWithoutPortIsRefused() throws Exception {
		Client c = Client.launch();
		c.pick("Manual");
		c.waitScreen(13);
		c.fill("Server", "127.0.0.1");
		c.fill("Port", "");
		c.pick("Connect");
		assertEquals("Port is required.", c.menuText());
	}

	@Test
	public void savedPasswordFillsTheNextSignIn() throws Exception {
		Client.signIn(server, "alice", "alice1");
		Client next = Client.launch();
		next.waitScreen(15);
		assertEquals("alice", next.canvas.form.getItemText(1));
		next.focus("Password");
		assertEquals("alice1", next.canvas.form.getItemText(next.canvas.form.selectedIndex));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Client c = Client.toSignIn(server);
		c.fill("Username", "alice");
		c.fill("Password", "nope");
		c.pick("Login");
		c.waitState(21);
		assertEquals("Invalid username or password.", c.menuText());
		c.soft("Back");
		assertEquals(15, ChatCanvas.currentScreen);
	}

	@Test
	public void signInWithoutUsernameIsRefused() throws Exception {
		Client c = Client.toSignIn(server);
		c.fill("Password", "alice1");
		c.pick("Login");
		assertEquals("Username is required.", c.menuText());
	}

	@Test
	public void helpTextAndServerNotice() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Make Call");
		c.waitScreen(17);
		c.pick("Help?");
		c.waitScreen(18);
		assertTrue(c.canvas.infoForm.getItemLabel(0).startsWith("Make a call"));
		c.soft("Close");
		c.waitScreen(17);
		c.soft("Back");
		c.waitScreen(10);
		server.notice("Maintenance at noon.");
		c.waitStatePainting(20);
		assertEquals("Maintenance at noon.", c.menuText());
	}

	@Test
	public void connectionLostReturnsToSignIn() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		server.stop();
		c.waitState(21);
		assertTrue(c.menuText().startsWith("Connection to server is lost."));
		c.soft("Back");
		assertEquals(15, ChatCanvas.currentScreen);
	}

	@Test
	public void settingsToggleAndAbout() throws Exception {
		Client c = Client.signIn(server, "alice", "alice1");
		c.menu("Settings");
		c.choose("Save Password");
		assertEquals(0, ChatCanvas.loadSetting(1));
		c.choose("Sound");
		assertEquals(2, ChatCanvas.loadSetting(2));
		c.choose("About mig33");
		c.waitScreen(1);
		assertEquals("Ver: 1.0", c.canvas.infoForm.getItemLabel(0));
		c.soft("Close");
		c.waitState(3);
	}

	@Test
	public void replyWithAnotherSequenceNumberIsNotTakenForTheRequest() throws Exception {
		final ServerSocket fake = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try (Socket s = fake.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				Packet ping = Packet.read(in);
				Packet stale = new Packet(0, ping.seq + 5).put(2, "stale reply");
				Packet pong = new Packet(3, ping.seq);
				out.write(stale.toBytes());
				out.write(pong.toBytes());
				out.flush();
				Thread.sleep(2000);
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
		Emulator.store("TCP", "2");
		Emulator.store("Server", "127.0.0.1");
		Emulator.store("Port", String.valueOf(fake.getLocalPort()));
		Client c = Client.launch();
		c.pick("TCP");
		c.waitScreen(43);
		assertEquals(0, c.canvas.screenState);
		fake.close();
	}
}
