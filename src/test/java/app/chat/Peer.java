package app.chat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubserver.ChatServer;
import stubserver.Packet;

/** Test helper: a second user on the stand-in server, speaking the wire format directly. */
final class Peer {
	private final Socket socket;
	private final OutputStream out;
	private int seq = 1;
	final List<Packet> received = new ArrayList<Packet>();

	Peer(ChatServer server, String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", server.getTcpPort());
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				Packet p;
				while ((p = Packet.read(in)) != null) synchronized (received) { received.add(p); }
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		send(new Packet(200, 0).putShort(1, 1).putByte(2, 1).putShort(3, 100).put(5, user));
		Packet challenge = await(201);
		send(new Packet(202, 0).putInt(1, (challenge.str(1) + password.toLowerCase()).hashCode()));
		await(203);
		send(new Packet(400, 0));
		await(403);
	}

	void send(Packet p) throws Exception {
		p.seq = seq++;
		out.write(p.toBytes());
		out.flush();
	}

	/** Waits for a packet of this type that arrived after the last one taken. */
	Packet await(int type) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			synchronized (received) {
				for (int i = 0; i < received.size(); i++) {
					if (received.get(i).type == type) return received.remove(i);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no packet " + type);
	}

	void close() throws Exception {
		socket.close();
	}
}
