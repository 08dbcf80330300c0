package bkii.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import harness.Emulator;
import stubserver.Packet;

/** Rules the jobs rest on: sign-in refused, replies matched by sequence, activation before SMS and calls. */
public class RulesTest extends ServerCase {

	@Test
	public void wrongPasswordIsRefusedAndDropsTheConnection() throws Exception {
		Phone phone = phone("alice", "wrong");
		phone.waitAt(15, 0);
		phone.press("Login");
		phone.waitAt(15, 21);
		assertTrue(phone.dialogText().contains("Invalid username or password."));
		assertEquals(99, server.account("alice").presence);
		phone.command("Back");
		phone.waitAt(15, 0);
	}

	@Test
	public void replyWithAnotherSequenceIsIgnored() throws Exception {
		try (ServerSocket fake = new ServerSocket(0)) {
			Emulator.manualServer(fake.getLocalPort());
			Phone phone = new Phone();
			phone.waitAt(42, 0);
			phone.press("TCP");
			try (Socket s = fake.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				Packet ping = Packet.read(in);
				assertEquals(2, ping.type);
				out.write(new Packet(3, ping.seq + 5).toBytes());
				out.write(new Packet(5, 0).put(2, "after the stray reply").toBytes());
				out.flush();
				assertTrue(Emulator.waitFor(() -> MessengerScreen.infoMessage != null, Phone.WAIT));
				assertEquals(42, MessengerScreen.screenId);
				assertEquals(23, phone.screen.subState);
				phone.waitAt(42, 20);
				phone.command("Continue");
				out.write(new Packet(3, ping.seq).toBytes());
				out.flush();
				phone.waitAt(43, 0);
			}
		}
	}

	@Test
	public void smsAndCallWaitForActivation() throws Exception {
		Phone phone = phone("carol", "carol1");
		phone.waitAt(15, 0);
		phone.press("Login");
		phone.waitAt(41, 0);
		phone.press("Remind me later");
		phone.waitAt(10, 0);
		phone.menu("Send SMS");
		phone.waitAt(10, 22);
		assertTrue(phone.dialogText().contains("You need to authenticate your account first."));
		phone.command("Back");
		phone.waitAt(10, 10);
		phone.choose("Make Call");
		phone.waitAt(10, 22);
		phone.command("Continue");
		phone.waitAt(41, 0);
		assertTrue(server.delivered.isEmpty());
		server.stop();
		phone.waitAt(41, 21);
	}
}
