/*
 * Holds one tagged value for binary encoding. The value is kept as a boxed byte (kind 2), int
 * (kind 3), short (kind 4) or a private copy of raw bytes (kind 1); Strings are stored as UTF-8
 * raw bytes. The as* readers return the boxed value when the kind matches, or decode it big-endian
 * from raw bytes, and return null otherwise. toBytes writes the same big-endian form, and size
 * tracks its byte length.
 */
package app.chat.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedValue {
    public short tag;

    private byte kind;
    /**
     * Encoded length in bytes, used as the initial buffer capacity in toBytes.
     */
    public int size;

    private Object value;

    public TypedValue(int i, byte b) {
        tag = (short) i;
        value = new Byte(b);
        kind = (byte) 2;
        size = 1;
    }

    public TypedValue(int i, int in) {
        tag = (short) i;
        value = new Integer(in);
        kind = (byte) 3;
        size = 4;
    }

    public TypedValue(int i, short t) {
        tag = (short) i;
        value = new Short(t);
        kind = (byte) 4;
        size = 2;
    }

    /**
     * The string becomes kind 1, so asString decodes it back, while asInt or asByte read its
     * leading bytes.
     */
    public TypedValue(int i, String str) {
        tag = (short) i;
        // force utf-8 encoding, falling back to the platform default
        try {
            storeBytes(str.getBytes("UTF-8"));
        } catch (Exception e) {
            storeBytes(str.getBytes());
        }
    }

    public TypedValue(int i, byte[] raw) {
        tag = (short) i;
        storeBytes(raw);
    }

    public final Byte asByte() {
        if (kind == (byte) 2) {
            return (Byte) value;
        }
        if (kind == (byte) 1) {
            return new Byte(((byte[]) value)[0]);
        }
        return null;
    }

    public final Integer asInt() {
        if (kind == (byte) 3) {
            return (Integer) value;
        }
        if (kind == (byte) 1) {
            // Raw data shorter than 4 bytes fails in readInt; the trace is printed and null is
            // returned.
            DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream((byte[]) value));
            try {
                return new Integer(din.readInt());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    private Long asLong() {
        if (kind == (byte) 5) {
            return (Long) value;
        }
        if (kind == (byte) 1) {
            DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream((byte[]) value));
            try {
                return new Long(din.readLong());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    private Short asShort() {
        if (kind == (byte) 4) {
            return (Short) value;
        }
        if (kind == (byte) 1) {
            DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream((byte[]) value));
            try {
                return new Short(din.readShort());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return null;
    }

    public final String asString() {
        if (kind == (byte) 7) {
            return (String) value;
        }
        if (kind == (byte) 1) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return new String((byte[]) value); // may be in other
                                                    // charset,
                                                    // possibly corrupted
            }
        }
        return null;
    }

    /**
     * Serialises the value big-endian; for example, TypedValue(5, 258) gives 00 00 01 02. An
     * IOException yields null, and an unknown kind yields an empty array.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            switch (kind) {
            case 2:
                dout.writeByte(asByte().byteValue());
                break;

            case 3:
                dout.writeInt(asInt().intValue());
                break;

            case 5:
                dout.writeLong(asLong().longValue());
                break;

            case 4:
                dout.writeShort(asShort().shortValue());
                break;

            case 1:
                dout.write((byte[]) value, 0, ((byte[]) value).length);
                break;

            case 7:
                byte[] utf8 = asString().getBytes("UTF-8");
                dout.write(utf8, 0, utf8.length);
                break;
            }
        } catch (java.io.IOException ioe) {
            return null;
        }
        return bout.toByteArray();
    }

    /**
     * Copies the array so later changes to the caller's bytes do not alter the stored value.
     */
    private void storeBytes(byte[] data) {
        kind = (byte) 1;
        // make copy
        byte[] tmp = new byte[data.length];
        System.arraycopy(data, 0, tmp, 0, data.length);
        size = tmp.length;
        value = tmp;
    }
}
