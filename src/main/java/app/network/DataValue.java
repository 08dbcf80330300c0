package app.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// This class is used to store information regarding a data object. Raw binary representation is
// made available by the toBytes member, and conversion to standard representations is done by the
// asXXX functions. Constructing a new object from bytes should be done with a constructor that
// takes a byte array argument.

public final class DataValue {
  // Instance variables:
  public short channel;
  /**
   * Strings and byte arrays are both stored as type 1; the asXXX readers decode type 1 on demand.
   */
  private byte type;  // 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string
  public int size;
  private Object value;

  // Constructor from a single byte:
  public DataValue(int channelIn, byte v) {
    // The channel is narrowed to a short, so 70000 is stored as 4464.
    channel = (short)channelIn;
     type = 2;
     size = 1;
     value = new Byte(v);
  }

  // Constructor from an integer:
  public DataValue(int channelIn, int v) {
    channel = (short)channelIn;
     type = 3;
     size = 4;
     value = new Integer(v);
  }

  // Constructor from a short:
  public DataValue(int channelIn, short v) {
    channel = (short)channelIn;
     type = 4;
     size = 2;
     value = new Short(v);
  }

  // Constructor from a string:
  public DataValue(int channelIn, String v) {
    channel = (short)channelIn;
    // Falls back to the platform default encoding if UTF-8 is unsupported.
    try { storeBytes(v.getBytes("UTF-8")); }
    catch (Exception e) { storeBytes(v.getBytes()); }
  }

  // Constructor from bytes:
  public DataValue(int channelIn, byte[] v) {
    channel = (short)channelIn;
    storeBytes(v);
  }

  // Returns this object as a single byte:
  public final Byte asByte() {
    if (type == 2) return (Byte)value;
    // Takes only the first byte, so type 1 needs at least one byte here.
    if (type == 1) return new Byte(((byte[])value)[0]);
    return null;
  }

  // Returns this object as an integer:
  public final Integer asInteger() {
    if (type == 3) return (Integer)value;
    // Reads the first four bytes big-endian and ignores the rest, so 00 00 01 2C gives 300. With
    // fewer than four bytes, the EOFException is printed and the result is null.
    if (type == 1) {
      DataInputStream data = new DataInputStream(
          new ByteArrayInputStream((byte[])value));
      try {
        Integer i = new Integer(data.readInt());
        return i;
      } catch (IOException e) { e.printStackTrace(); }
    }
    return null;
  }

  // Returns this object as a long:
  private Long asLong() {
    if (type == 5) return (Long)value;
    if (type == 1) {
      DataInputStream data = new DataInputStream(
          new ByteArrayInputStream((byte[])value));
      try {
        Long i = new Long(data.readLong());
        return i;
      } catch (IOException e) { e.printStackTrace(); }
    }
    return null;
  }

  // Returns this object as a short:
  private Short asShort() {
    if (type == 4) return (Short)value;
    if (type == 1) {
      DataInputStream data = new DataInputStream(
          new ByteArrayInputStream((byte[])value));
      try {
        Short i = new Short(data.readShort());
        return i;
      } catch (IOException e) { e.printStackTrace(); }
    }
    return null;
  }

  // Returns this object as a string:
  public final String asString() {
    if (type == 7) return (String)value;
    if (type == 1) {
      try { return new String((byte[])value, "UTF-8"); }
      catch (Exception e) { e.printStackTrace(); }
      return new String((byte[])value);
    }
    return null;
  }

  // Obtains the raw binary representation of this object:
  public final byte[] toBytes() {
    // size is only the starting capacity. Numbers are written big-endian, so int 258 becomes 00 00
    // 01 02. A type not listed gives an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(size);
    DataOutputStream data = new DataOutputStream(out);
    try {
      switch(type) {
        case 2: data.writeByte(asByte().byteValue()); break;
        case 3: data.writeInt(asInteger().intValue());  break;
        case 5: data.writeLong(asLong().longValue());  break;
        case 4: data.writeShort(asShort().shortValue());  break;
        case 1: {
          byte x[] = (byte[])value;
          data.write(x,0,x.length);
        } break;
        case 7: {
          byte x[] = asString().getBytes("UTF-8");
          data.write(x,0,x.length);
        } break;
      }
    } catch (IOException e) { return null; }
    return out.toByteArray();
  }

  private void storeBytes(byte[] value_in) {
    type = 1;
    // Copies the input, so later changes to the caller's array don't alter this value.
    byte[] val = new byte[value_in.length];
             System.arraycopy(value_in,0,val,0,value_in.length);
    size = val.length;

    value = (Object)val;
  }
}
