/*
 * Holds one value tagged with a short key and a type code, for turning into bytes and back. The
 * byte, int and short constructors store the boxed number; the String and byte[] constructors
 * store raw bytes (type 1) through setBytes, the String encoded as UTF-8. Getters return the
 * stored number when the type matches, decode it big-endian from raw bytes when the type is 1, and
 * return null otherwise. toBytes writes the value out the same way, and each constructor sets
 * length to the byte count of that form.
 */
package app.contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedValue {
    // 1 = raw bytes, 2 = byte, 3 = int, 4 = short, 5 = long, 7 = string
    private byte type;
    public int length;
    private Object value;
    /**
     * Cast from the int passed in, so values outside the short range wrap: 70000 is stored as
     * 4464.
     */
    public short key;

    public TypedValue(int key, byte value) {
        this.key = (short)key;
        this.type = 2;
        this.length = 1;
        this.value = new Byte(value);
    }

    public TypedValue(int key, int value) {
        this.key = (short)key;
        this.type = 3;
        this.length = 4;
        this.value = new Integer(value);
    }

    public TypedValue(int key, short value) {
        this.key = (short)key;
        this.type = 4;
        this.length = 2;
        this.value = new Short(value);
    }

    /**
     * length becomes the UTF-8 byte count, not the character count, so "é" gives 2; if UTF-8 is
     * unsupported the platform default encoding is used. A null text throws NullPointerException.
     */
    public TypedValue(int key, String text) {
        this.key = (short)key;
        try {
            this.setBytes(text.getBytes("UTF-8"));
            return;
        }
        catch (Exception e) {
            this.setBytes(text.getBytes());
            return;
        }
    }

    public TypedValue(int key, byte[] data) {
        this.key = (short)key;
        this.setBytes(data);
    }

    public final Byte getByte() {
        if (this.type == 2) {
            return (Byte)this.value;
        }
        // Raw bytes yield only their first byte; an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (this.type == 1) {
            byte[] bytes = (byte[])this.value;
            return new Byte(bytes[0]);
        }
        return null;
    }

    public final Integer getInt() {
        if (this.type == 3) {
            return (Integer)this.value;
        }
        if (this.type == 1) {
            // Reads the first four raw bytes big-endian, so {0,0,1,0} gives 256 and extra bytes
            // are ignored; fewer than four bytes raise EOFException, which is printed and turned
            // into null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            try {
                return new Integer(in.readInt());
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private Long getLong() {
        if (this.type == 5) {
            return (Long)this.value;
        }
        if (this.type == 1) {
            // Same as getInt but over eight raw bytes; fewer give null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            try {
                return new Long(in.readLong());
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private Short getShort() {
        if (this.type == 4) {
            return (Short)this.value;
        }
        if (this.type == 1) {
            // Same as getInt but over two raw bytes; fewer give null.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])this.value));
            try {
                return new Short(in.readShort());
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public final String getString() {
        if (this.type == 7) {
            return (String)this.value;
        }
        if (this.type == 1) {
            try {
                // Raw bytes decode as UTF-8, with the platform default encoding as fallback if
                // that throws.
                return new String((byte[])this.value, "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                return new String((byte[])this.value);
            }
        }
        return null;
    }

    /**
     * Serializes the value big-endian into a buffer sized by length; raw bytes are written
     * unchanged, so a value built from a String returns its UTF-8 bytes. An IOException during
     * writing gives null.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(this.length);
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            byte[] bytes;
            switch (this.type) {
                case 3: {
                    out.writeInt(this.getInt());
                    break;
                }
                case 2: {
                    out.writeByte(this.getByte().byteValue());
                    break;
                }
                case 1: {
                    bytes = (byte[])this.value;
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 4: {
                    out.writeShort(this.getShort().shortValue());
                    break;
                }
                case 7: {
                    bytes = this.getString().getBytes("UTF-8");
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 5: {
                    out.writeLong(this.getLong());
                }
            }
        }
        catch (IOException e) {
            return null;
        }
        return buffer.toByteArray();
    }

    // Stores a private copy of the given bytes as a raw value.
    private void setBytes(byte[] data) {
        // Later writes to the caller's array leave this value unchanged; a null array throws
        // NullPointerException.
        this.type = 1;
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        this.length = copy.length;
        this.value = copy;
    }
}
