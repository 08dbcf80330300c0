package app.contact;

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
 * Chat packet: byte 0x02, short kind, short channel, int body length, then the fields, each a
 * short key, an int length and the value bytes.
 */
public final class Packet {

    private Hashtable fields = new Hashtable();
    public short kind;
    public short channel;

    public Packet() {
    }

    public Packet(short kind) {
        this.kind = kind;
    }

    private TypedValue getField(int key) {
        return (TypedValue) fields.get(new Short((short) key));
    }

    // A field with a key already present replaces it.
    public final void addField(TypedValue f) {
        fields.put(new Short(f.key), f);
    }

    public final Byte getByte(int key) {
        TypedValue f = getField(key);
        return f == null ? null : f.getByte();
    }

    public final Integer getInt(int key) {
        TypedValue f = getField(key);
        return f == null ? null : f.getInt();
    }

    public final String getString(int key) {
        TypedValue f = getField(key);
        return f == null ? null : f.getString();
    }

    private int fieldsSize() {
        int size = 0;
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            size += (2 + 4) + ((TypedValue) e.nextElement()).length;
        }
        return size;
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(fieldsSize() + (1 + 2 + 2 + 4));
        DataOutputStream dos = new DataOutputStream(os);
        dos.write(0x02);
        dos.writeShort(kind);
        dos.writeShort(channel);
        dos.writeInt(fieldsSize());
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            TypedValue f = (TypedValue) e.nextElement();
            byte[] bytes = f.toBytes();
            dos.writeShort(f.key);
            dos.writeInt(bytes.length);
            dos.write(bytes, 0, bytes.length);
        }
        return os.toByteArray();
    }

    public final void send(OutputStream out) throws IOException {
        out.write(toBytes());
        out.flush();
    }

    // Parses every packet in data; null when there is none.
    public static Packet[] parse(byte[] data) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        Vector list = new Vector();
        while (is.available() > 0) {
            Packet p = new Packet();
            p.read(is);
            list.addElement(p);
        }
        if (list.size() == 0) {
            return null;
        }
        Packet[] packets = new Packet[list.size()];
        list.copyInto(packets);
        return packets;
    }

    // Reads one packet; throws at the end of the stream or on a malformed packet.
    public final void read(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        if (dis.readByte() != 0x02) {
            throw new IOException("Invalid packet");
        }
        kind = dis.readShort();
        channel = dis.readShort();
        fields = new Hashtable();
        int len = dis.readInt();
        while (len > 0) {
            short key = dis.readShort();
            int size = dis.readInt();
            if (size < 0 || size > len - (2 + 4)) {
                throw new IOException("Invalid field size:" + size);
            }
            byte[] value = new byte[size];
            dis.readFully(value);
            addField(new TypedValue(key, value));
            len -= (2 + 4) + size;
        }
    }

    public static void cleanup() {
    }
}
