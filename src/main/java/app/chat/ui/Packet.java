package app.chat.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One packet on the wire, big-endian: byte 0x02, short command, short subCommand (the request
 * sequence), int body length, then per field a short tag, an int size and the value bytes.
 * Fields are kept by tag, so adding a tag again replaces its value.
 */
public final class Packet
{
	public short command;
	public short subCommand;

	private Hashtable fields = new Hashtable();

	public Packet()
	{
	}

	public Packet(short command)
	{
		this.command = command;
	}

	public final void addAttribute(TypedValue value)
	{
		fields.put(new Short(value.tag), value);
	}

	// Each getter gives null when the tag is absent
	public final Byte getByte(int tag)
	{
		TypedValue value = (TypedValue) fields.get(new Short((short) tag));
		return value == null ? null : value.asByte();
	}

	public final Integer getInt(int tag)
	{
		TypedValue value = (TypedValue) fields.get(new Short((short) tag));
		return value == null ? null : value.asInt();
	}

	public final String getString(int tag)
	{
		TypedValue value = (TypedValue) fields.get(new Short((short) tag));
		return value == null ? null : value.asString();
	}

	public final byte[] toBytes() throws IOException
	{
		int length = 0;
		Enumeration e = fields.elements();
		while (e.hasMoreElements())
		{
			length += 2 + 4 + ((TypedValue) e.nextElement()).size;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(length + 9);
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(0x02);
		dos.writeShort(command);
		dos.writeShort(subCommand);
		dos.writeInt(length);

		e = fields.elements();
		while (e.hasMoreElements())
		{
			TypedValue value = (TypedValue) e.nextElement();
			dos.writeShort(value.tag);
			dos.writeInt(value.size);
			dos.write(value.toBytes());
		}
		dos.close();

		return baos.toByteArray();
	}

	public final void send(OutputStream out) throws IOException
	{
		out.write(toBytes());
		out.flush();
	}

	// Values are kept as raw bytes; the getters decode them
	public final void read(InputStream in) throws IOException
	{
		DataInputStream dis = new DataInputStream(in);
		if (dis.readByte() != 0x02)
		{
			throw new IOException("Invalid packet");
		}
		command = dis.readShort();
		subCommand = dis.readShort();
		fields = new Hashtable();

		int length = dis.readInt();
		while (length > 0)
		{
			short tag = dis.readShort();
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			addAttribute(new TypedValue(tag, data));
			length -= 2 + 4 + data.length;
		}
	}

	// An HTTP reply body holds any number of packets back to back; none gives null
	public static Packet[] parse(byte[] data) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Vector packets = new Vector();
		while (bais.available() > 0)
		{
			Packet packet = new Packet();
			packet.read(bais);
			packets.addElement(packet);
		}

		if (packets.size() == 0)
		{
			return null;
		}
		Packet[] result = new Packet[packets.size()];
		packets.copyInto(result);
		return result;
	}

	public static void cleanup()
	{
	}
}
