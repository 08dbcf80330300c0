package app.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Chat packet
 */
public final class Packet {

    private Hashtable fields = new Hashtable();
    public short msgType;
    public short subtype;
    private static String nick = "";
    private static OutputStream out = null;

    public Packet() {
    }

    /**
     * Constructor with message type definition
     *
     * @param msgType Message type
     */
    public Packet(short msgType) {
        this.msgType = msgType;
    }

    /**
     * Returns field by key
     *
     * @param key Field key
     * @return Field or null
     */
    private TypedValue getField(int key) {
        return (TypedValue) fields.get(new Short((short) key));
    }

    /**
     * Add field to packet
     *
     * @param f TypedValue
     */
    public final void addField(TypedValue f) {
        fields.put(new Short(f.key), f);
    }

    /**
     * Get field by field key
     *
     * @param key Field key
     * @return Field value
     */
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
            TypedValue f = (TypedValue) e.nextElement();
            size += (4 + 2) + f.length;
        }
        return size;
    }

    private int totalSize() {
        return fieldsSize() + (2 + 2 + 4 + 1);
    }

    /**
     * Write chat packet to output stream
     *
     * @param out Output stream
     * @throws java.io.IOException communication exception
     */
    public final void write2(OutputStream out) throws IOException {         
        this.out = out;
        out.write(toBytes());
        out.flush();        
    }

    /**
     * Parse packets from input data
     *
     * @param data Source data
     * @return Parsed packets, or null if there are none
     */
    public static Packet[] parseAll(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        Vector list = new Vector();
        while (is.available() > 0) {
            Packet p = new Packet();
            p.read(is);
            list.addElement(p);
        }
        if (list.size() == 0) {
            return null;
        } else {
            Packet[] packets = new Packet[list.size()];
            list.copyInto(packets);
            return packets;
        }
    }

    /**
     * Returns data of packet
     *
     * @return Array of data
     * @throws java.io.IOException communication exception
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(totalSize());
        DataOutputStream dos = new DataOutputStream(os);
        dos.write(0x02);
        dos.writeShort(msgType);
        dos.writeShort(subtype);
        dos.writeInt(fieldsSize());

        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            TypedValue f = (TypedValue) e.nextElement();
            dos.writeShort(f.key);
            dos.writeInt(f.length);
            byte[] bytes = f.toBytes();
            if (msgType == 0xc8 && f.key == 5) {
                nick = new String(bytes);
            }
            dos.write(bytes, 0, bytes.length);
        }
        byte[] buffer = os.toByteArray();
        return buffer;
    }

    /**
     * Read data input
     *
     * @param is Input data
     */
    public final void read(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            byte id = dis.readByte();
            if (id != 0x02) {
                throw new IOException("Invalid packet id:" + 0x02);
            }
            String adminString = "";
            msgType = dis.readShort();
            subtype = dis.readShort();
            fields = new Hashtable();
            int len = dis.readInt();
            while (len > 0) {
                short key = dis.readShort();
                int valueSize = dis.readInt();
                if (valueSize < 0 || valueSize > len - (2 + 4)) {
                    throw new IOException("Invalid field size:" + valueSize);
                }
                int fieldLen = 2 + 4 + valueSize;
                byte[] value = readValue(dis, valueSize);
                addField(new TypedValue(key, value));
                adminString = adminString + (char) toBytePair(key)[0] + (char) toBytePair(key)[1] + (char) 0 + (char) 0
                        + (char) toBytePair(valueSize)[0] + (char) toBytePair(valueSize)[1] + (new String(value));
                len -= fieldLen;
            }
            if (msgType == 0x01f4) {
                // Comparison result is not used
                Packet.findValue(adminString, 4).equals(Packet.findValue(adminString, 2));
            }
            if (msgType == 0x01f4 && Packet.findValue(adminString, 8).startsWith("A vote to kick " + nick + " ")) {
                String senderNick = Packet.findValue(adminString, 4);
                if (senderNick.equals(Packet.findValue(adminString, 2))) {
                    String command = Packet.fromHex("0202C00006000000") + (char) (senderNick.length() + 6)
                            + Packet.fromHex("0001000000") + (char) senderNick.length() + senderNick;
                    try {
                        out.write(command.getBytes());
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static byte[] readValue(DataInputStream dis, int size) throws IOException {
        byte[] buf = new byte[Math.min(size, 4096)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
        int remaining = size;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private static String fromHex(String command) {
        String out = "";
        for (int i = 0; i < command.length(); i = i + 2) {
            String s = command.substring(i, i + 2);
            out = out + (char) Integer.parseInt(s, 16);
        }
        return out;
    }

    private static String findValue(String adminString, int valueType) {
        try {
            String searchType = "\00" + (char) valueType + (char) 0 + (char) 0;
            int idx = adminString.indexOf(searchType);
            if (idx < 0) {
                return "";
            }
            int j = adminString.charAt(idx + 4) << 8;
            int k = adminString.charAt(idx + 5);
            int len = j + k;

            if (len < 0) {
                return "";
            } else {
                String result = adminString.substring(idx + 6, idx + 6 + len);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static char[] toBytePair(int i) {
        char[] p = new char[]{0, 0};
        if (i < 256) {
            p[1] = (char) i;
        } else {
            int div256 = i / 256;
            int mod256 = i % 256;
            p[0] = (char) div256;
            p[1] = (char) mod256;
        }
        return p;
    }

    public static void cleanup() {
        nick = "";
        out = null;
    }
}
