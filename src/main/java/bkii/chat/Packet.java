package bkii.chat;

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

public final class Packet {
    public short command;
    public short subtype;
    private Hashtable fields;
    private static String playerName;
    private static OutputStream output;

    public Packet() {
        this.fields = new Hashtable();
    }

    public Packet(final short command) {
        this.fields = new Hashtable();
        this.command = command;
    }

    private DataValue getField(final int n) {
        return (DataValue)this.fields.get(new Short((short)n));
    }

    public final void putField(final DataValue packetField) {
        this.fields.put(new Short(packetField.key), packetField);
    }

    public final Byte getByteField(final int n) {
        final DataValue field = this.getField(n);
        if (field == null) {
            return null;
        }
        return field.asByte();
    }

    public final Integer getIntField(final int n) {
        final DataValue field = this.getField(n);
        if (field == null) {
            return null;
        }
        return field.asInteger();
    }

    public final String getStringField(final int n) {
        final DataValue field = this.getField(n);
        if (field == null) {
            return null;
        }
        return field.asString();
    }

    private int getBodyLength() {
        final Enumeration<DataValue> elements = this.fields.elements();
        int n = 0;
        while (elements.hasMoreElements()) {
            n += 6 + elements.nextElement().length;
        }
        return n;
    }

    private int getTotalLength() {
        return 9 + this.getBodyLength();
    }

    public final void send(final OutputStream output) throws IOException {
        Packet.output = output;
        output.write(this.toBytes());
        output.flush();
    }

    public static Packet[] parseAll(final byte[] array) {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final Vector<Packet> vector = new Vector<Packet>();
        while (byteArrayInputStream.available() > 0) {
            final Packet packet = new Packet();
            packet.read(byteArrayInputStream);
            vector.addElement(packet);
        }
        if (vector.size() == 0) {
            return null;
        }
        final Packet[] array2 = new Packet[vector.size()];
        vector.copyInto(array2);
        return array2;
    }

    public final byte[] toBytes() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(this.getTotalLength());
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.write(2);
        dataOutputStream.writeShort(this.command);
        dataOutputStream.writeShort(this.subtype);
        dataOutputStream.writeInt(this.getBodyLength());
        final Enumeration<DataValue> elements = this.fields.elements();
        while (elements.hasMoreElements()) {
            final DataValue packetField = elements.nextElement();
            dataOutputStream.writeShort(packetField.key);
            dataOutputStream.writeInt(packetField.length);
            final byte[] bytes = packetField.toBytes();
            if (this.command == 200 && packetField.key == 5) {
                Packet.playerName = new String(bytes);
            }
            dataOutputStream.write(bytes, 0, bytes.length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public final void read(final InputStream in) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(in);
            if (dataInputStream.readByte() != 2) {
                throw new IOException("Invalid packet id:2");
            }
            String s = "";
            this.command = dataInputStream.readShort();
            this.subtype = dataInputStream.readShort();
            this.fields = new Hashtable();
            int n = dataInputStream.readInt();
            while (n > 0) {
                final short n2 = dataInputStream.readShort();
                final int n3 = dataInputStream.readInt();
                if (n3 < 0 || n3 > n - 6) {
                    throw new IOException("Invalid field length:" + n3);
                }
                final byte[] array = readBytes(dataInputStream, n3);
                this.putField(new DataValue(n2, array));
                s = String.valueOf(s) + toCharPair(n2)[0] + toCharPair(n2)[1] + '\0' + '\0' + toCharPair(n3)[0] + toCharPair(n3)[1] + new String(array);
                n -= array.length + 6;
            }
            if (this.command == 500) {
                final String extractField = extractField(s, 4);
                final String extractField2 = extractField(s, 2);
                if (extractField.equals(extractField2)) {}
            }
            // Answers a kick vote against the local player with a reply packet.
            if (this.command == 500 && extractField(s, 8).startsWith("A vote to kick " + Packet.playerName + " ")) {
                final String extractField3 = extractField(s, 4);
                final String extractField4 = extractField(s, 2);
                if (extractField3.equals(extractField4)) {
                    final String string = String.valueOf(hexToString("0202C00006000000")) + (char)(extractField3.length() + 6) + hexToString("0001000000") + (char)extractField3.length() + extractField3;
                    try {
                        Packet.output.write(string.getBytes());
                        Packet.output.flush();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static byte[] readBytes(final DataInputStream in, final int length) throws IOException {
        final byte[] buffer = new byte[Math.min(length, 8192)];
        if (buffer.length == length) {
            in.readFully(buffer);
            return buffer;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            final int count = Math.min(remaining, buffer.length);
            in.readFully(buffer, 0, count);
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    private static String hexToString(final String s) {
        String s2 = "";
        for (int i = 0; i < s.length(); i += 2) {
            s2 = String.valueOf(s2) + (char)Integer.parseInt(s.substring(i, i + 2), 16);
        }
        return s2;
    }

    private static String extractField(final String s, final int n) {
        try {
            final int index = s.indexOf(String.valueOf('\0') + (char)n + '\0' + '\0');
            if (index < 0) {
                return "";
            }
            final int n2 = (s.charAt(index + 4) << 8) + s.charAt(index + 5);
            if (n2 < 0) {
                return "";
            }
            return s.substring(index + 6, index + 6 + n2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    private static char[] toCharPair(final int n) {
        final char[] array = { '\0', '\0' };
        if (n < 256) {
            array[1] = (char)n;
        }
        else {
            final int n2 = n / 256;
            final int n3 = n % 256;
            array[0] = (char)n2;
            array[1] = (char)n3;
        }
        return array;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        Packet.playerName = "";
        Packet.output = null;
    }

    public static void cleanup() {
        playerName = "";
        output = null;
    }
}
