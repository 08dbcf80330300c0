/*
 * Holds one keyed value tagged with a type code, and converts it to big-endian bytes or back to
 * Java wrapper types. Bytes, ints and shorts are kept boxed along with their byte length; strings
 * and byte arrays are stored as a private raw byte copy, which the getters decode on demand
 * through DataInputStream. A getter returns null when the stored type neither matches nor is raw,
 * or when the raw data is too short for the width requested.
 */
package app.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedValue {
  private static final byte VAL_RAW = 1;
  static final byte VAL_BOOLEAN = 2;
  static final byte VAL_INTEGER = 3;
  static final byte VAL_SHORT = 4;
  static final byte VAL_LONG = 5;
  static final byte VAL_STRING = 7;

  private byte type;
  private Object payload;
  /**
   * Each constructor truncates the key to 16 bits, so 70000 is stored as 4464.
   */
  public short key;
  /**
   * Payload size in bytes: 1, 2 or 4 for the boxed types and the array length for raw data;
   * toBytes uses it as the initial buffer size.
   */
  public int length;

  public TypedValue(int attrib, byte b) {
    key = (short) attrib;
    type = VAL_BOOLEAN;
    length = 1;
    payload = new Byte(b);
  }

  public TypedValue(int attrib, int val) {
    key = (short) attrib;
    type = VAL_INTEGER;
    length = 4;
    payload = new Integer(val);
  }

  public TypedValue(int key, short value) {
    this.key = (short) key;
    type = VAL_SHORT;
    length = 2;
    payload = new Short(value);
  }

  /**
   * Strings are stored as raw UTF-8 bytes, not as VAL_STRING; if encoding fails, the platform
   * default charset is used instead.
   */
  public TypedValue(int attrib, String string) {
    key = (short) attrib;

    try {
      setBytes(string.getBytes("UTF-8"));
    }
    catch (Exception e) {
      setBytes(string.getBytes());
    }
  }

  public TypedValue(int key, byte[] value) {
    this.key = (short) key;
    setBytes(value);
  }

  /**
   * Raw data yields its first byte; an empty array throws ArrayIndexOutOfBoundsException.
   */
  public final Byte getByte() {
    if (type == VAL_BOOLEAN) {
      return (Byte) payload;
    }
    else if (type == VAL_RAW) {
      byte[] val = (byte[]) payload;
      return new Byte(val[0]);
    }
    else {
      return null;
    }
  }

  public final Integer getInt() {
    if (type == VAL_INTEGER) {
      return (Integer) payload;
    }
    else if (type == VAL_RAW) {
      // Raw bytes are read from the start as a big-endian int. With fewer than four bytes, readInt
      // fails, the error is printed and null is returned; extra bytes are ignored.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[]) payload));
      try {
        Integer aa = new Integer(dis.readInt());
        return aa;
      }
      catch (IOException ex) {
        ex.printStackTrace();
        return null;
      }
    }
    else {
      return null;
    }
  }

  private Long getLong() {
    if (type == VAL_LONG) {
      return (Long) payload;
    }
    else if (type == VAL_RAW) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[]) payload));
      try {
        Long aa = new Long(dis.readLong());
        return aa;
      }
      catch (IOException ex) {
        ex.printStackTrace();
        return null;
      }
    }
    else {
      return null;
    }

  }

  private Short getShort() {
    if (type == VAL_SHORT) {
      return (Short) payload;
    }
    else if (type == VAL_RAW) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream( (byte[]) payload));
      try {
        Short aa = new Short(dis.readShort());
        return aa;
      }
      catch (IOException ex) {
        ex.printStackTrace();
        return null;
      }
    }
    else {
      return null;
    }
  }

  public final String getString() {
    if (type == VAL_STRING) {
      return (String) payload;
    }
    else if (type == VAL_RAW) {
      try {
        // Raw bytes are decoded as UTF-8, with the default charset as fallback, so a string from
        // the String constructor reads back as it was stored.
        return new String( (byte[]) payload, "UTF-8");
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return new String( (byte[]) payload);
      }

    }
    else {
      return null;
    }
  }

  /**
   * Serialises the payload big-endian: raw data as it is, a byte as 1 byte, a short as 2 and an
   * int as 4. An unknown type gives an empty array, and an IOException gives null.
   */
  public final byte[] toBytes() {

    ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
    DataOutputStream dos = new DataOutputStream(baos);
    try {

      switch (type) {
        case TypedValue.VAL_RAW:
          byte[] data = (byte[]) payload;
          dos.write(data, 0, data.length);
          break;

        case TypedValue.VAL_BOOLEAN:
          dos.writeByte(this.getByte().byteValue());
          break;

        case TypedValue.VAL_INTEGER:
          dos.writeInt(this.getInt().intValue());
          break;

        case TypedValue.VAL_SHORT:
          dos.writeShort(this.getShort());
          break;

        case TypedValue.VAL_LONG:
          dos.writeLong(this.getLong().longValue());
          break;

        case TypedValue.VAL_STRING:
          String str = this.getString();
          byte[] bytes = str.getBytes("UTF-8");
          dos.write(bytes, 0, bytes.length);
          break;

        default:
          break;
      }

    }
    catch (IOException ioe) {
      return null;
    }

    return baos.toByteArray();
  }

  /**
   * Copies data, so later changes to the caller's array do not alter this value; null data throws
   * NullPointerException.
   */
  private void setBytes(byte[] data) {
    type = VAL_RAW;
    byte[] newData = new byte[data.length];
    System.arraycopy(data, 0, newData, 0, data.length);
    length = newData.length;
    payload = newData;
  }
}
