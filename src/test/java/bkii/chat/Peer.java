package bkii.chat;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import harness.Emulator;
import stubserver.Packet;

/** Another user, signed in to the stand-in server over a plain socket in the client's wire format. */
final class Peer {

	final List<Packet> received = new CopyOnWriteArrayList<Packet>();
	private final OutputStream out;
	private int seq;

	Peer(int port, String user, String password) throws Exception {
		final Socket socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				Packet p;
				while ((p = Packet.read(in)) != null) received.add(p);
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		send(new Packet(200, 0).putShort(1, 1).put(5, user));
		String challenge = await(201).str(1);
		send(new Packet(202, 0).putInt(1, (challenge + password.toLowerCase()).hashCode()));
		await(203);
		send(new Packet(400, 0));
		await(403);
	}

	synchronized void send(Packet p) throws Exception {
		p.seq = ++seq;
		out.write(p.toBytes());
		out.flush();
	}

	/** The first packet of this type received, waiting for it. */
	Packet await(int type) throws Exception {
		assertTrue("no packet " + type, Emulator.waitFor(() -> find(type) != null, Phone.WAIT));
		return find(type);
	}

	Packet find(int type) {
		for (Packet p : received) if (p.type == type) return p;
		return null;
	}

	/** The message (500) received with this text, waiting for it. */
	Packet awaitMessage(String text) throws Exception {
		assertTrue("no message " + text, Emulator.waitFor(() -> message(text) != null, Phone.WAIT));
		return message(text);
	}

	/** A message (500) received with this text, or null. */
	Packet message(String text) {
		for (Packet p : received) if (p.type == 500 && text.equals(p.str(8))) return p;
		return null;
	}
}
