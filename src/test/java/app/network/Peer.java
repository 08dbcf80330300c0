package app.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubserver.ChatServer;
import stubserver.Packet;

/** A second user signed in to the stand-in server over TCP, for jobs that need someone on the other side. */
final class Peer {

	private final Socket socket;
	private final InputStream in;
	private int seq = 100;
	/** Every packet this user received, replies and pushes. */
	final List<Packet> received = new ArrayList<Packet>();

	Peer(ChatServer server, String user, String password) throws IOException {
		socket = new Socket("127.0.0.1", server.getTcpPort());
		in = socket.getInputStream();
		Packet challenge = request(new Packet(200, 0).put(5, user), 201);
		request(new Packet(202, 0).putInt(1, (challenge.str(1) + password.toLowerCase()).hashCode()), 203);
		request(new Packet(400, 0), 403);
	}

	/** Sends a request and reads until the packet of the given type arrives. */
	synchronized Packet request(Packet p, int replyType) throws IOException {
		p.seq = ++seq;
		socket.getOutputStream().write(p.toBytes());
		while (true) {
			Packet r = Packet.read(in);
			received.add(r);
			if (r.type == replyType || r.type == 0) return r;
		}
	}

	/** Sends a private message to a user of the server. */
	void say(String to, String text) throws IOException {
		request(new Packet(500, 0).putByte(1, 1).putByte(3, 1).put(4, to).putShort(6, 1).put(8, text), 1);
	}

	void close() throws IOException {
		socket.close();
	}
}
