// Stand-in for the chat gateway that can't be had here: a small local server for the client's tests and demos.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One packet of the client's wire format (big-endian): byte 0x02, short type, short sequence,
 * int body length, then fields of short key, int length, bytes. Values are raw: byte = 1 byte,
 * short = 2, int = 4, string = UTF-8 without terminator.
 */
public final class Packet {
    public final int type;
    public int seq;
    public final Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();

    public Packet(int type, int seq) {
        this.type = type;
        this.seq = seq;
    }

    public Packet put(int key, String s) {
        fields.put(key, s.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public Packet putByte(int key, int b) {
        fields.put(key, new byte[] {(byte) b});
        return this;
    }

    public Packet putShort(int key, int s) {
        fields.put(key, new byte[] {(byte) (s >> 8), (byte) s});
        return this;
    }

    public Packet putInt(int key, int i) {
        fields.put(key, new byte[] {(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i});
        return this;
    }

    public String str(int key) {
        byte[] v = fields.get(key);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** First byte of the field, or null. */
    public Integer b(int key) {
        byte[] v = fields.get(key);
        return v == null || v.length < 1 ? null : Integer.valueOf(v[0]);
    }

    /** First 4 bytes as int; a 1- or 2-byte field is widened so either width is accepted. */
    public Integer i(int key) {
        byte[] v = fields.get(key);
        if (v == null || v.length == 0) return null;
        if (v.length == 1) return (int) v[0];
        if (v.length < 4) return (int) (short) (((v[0] & 0xff) << 8) | (v[1] & 0xff));
        return ((v[0] & 0xff) << 24) | ((v[1] & 0xff) << 16) | ((v[2] & 0xff) << 8) | (v[3] & 0xff);
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            int len = 0;
            for (byte[] v : fields.values()) len += 6 + v.length;
            out.writeByte(2);
            out.writeShort(type);
            out.writeShort(seq);
            out.writeInt(len);
            for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
                out.writeShort(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads one packet; returns null at a clean end of stream. */
    public static Packet read(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        if (first != 2) throw new IOException("bad packet start " + first);
        DataInputStream din = new DataInputStream(in);
        Packet p = new Packet(din.readShort(), din.readShort());
        int len = din.readInt();
        while (len > 0) {
            int key = din.readShort();
            int n = din.readInt();
            if (n < 0 || n > len - 6) throw new IOException("bad field length " + n);
            byte[] v = new byte[n];
            din.readFully(v);
            p.fields.put(key, v);
            len -= 6 + n;
        }
        return p;
    }

    /** One log line: type, seq and fields (printable values as text, others as numbers). */
    public String toString() {
        StringBuilder sb = new StringBuilder().append(type).append(" seq=").append(seq).append(" {");
        boolean first = true;
        for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(e.getKey()).append(':');
            byte[] v = e.getValue();
            if (v.length != 1 && printable(v)) {
                sb.append('"').append(new String(v, StandardCharsets.UTF_8)).append('"');
            } else if (v.length == 1) {
                sb.append("b").append(v[0]);
            } else if (v.length == 2) {
                sb.append("sh").append(i(e.getKey()));
            } else if (v.length == 4) {
                sb.append("i").append(i(e.getKey()));
            } else {
                sb.append(v.length).append(" bytes");
            }
        }
        return sb.append('}').toString();
    }

    /** Text unless it looks like a number: 2- and 4-byte values count as text only when plain ASCII. */
    private static boolean printable(byte[] v) {
        boolean numberSized = v.length == 2 || v.length == 4;
        for (byte c : v) {
            if (c >= 0 && c < 32 && c != '\n') return false;
            if (numberSized && (c < 32 || c > 126)) return false;
        }
        return true;
    }
}
