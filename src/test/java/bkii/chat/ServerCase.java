package bkii.chat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;

import harness.Emulator;
import stubserver.ChatServer;

/** The stand-in server in-process with its starting data (alice, bob, carol; rooms; help texts). */
abstract class ServerCase {

	ChatServer server;

	@Before
	public void startServer() throws Exception {
		Emulator.start();
		server = new ChatServer(0, -1);
		server.load(new File("stubs/accounts.txt"));
		server.load(new File("stubs/help.txt"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the MIDlet pointed at the server, with this user's password saved by an earlier sign-in. */
	Phone phone(String user, String password) throws Exception {
		Emulator.manualServer(server.getTcpPort());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(user);
		out.writeUTF(password);
		RecordStore rs = RecordStore.openRecordStore("SignIn", true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		return new Phone();
	}

	/** Starts the MIDlet and signs in with the saved password, up to the roster. */
	Phone signedIn(String user, String password) throws Exception {
		Phone phone = phone(user, password);
		phone.waitAt(15, 0);
		phone.press("Login");
		phone.waitAt(10, 0);
		return phone;
	}
}
