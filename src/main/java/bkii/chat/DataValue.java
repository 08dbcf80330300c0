package bkii.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**  
 *<strong>DataValue</strong> holds a keyed, typed value that can be written 
 *out as bytes.
 */
public final class DataValue {
	/**
	 * Stored as a short, so the int key from the constructors is narrowed: 70000 becomes 4464.
	 */
	public short key;
	private Object value;        
	// 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string
	private byte type;       
	/**
	 * Number of bytes toBytes emits. For raw bytes it is the array length. It only sets the
	 * starting capacity of the output buffer.
	 */
	public int length;
	
	public DataValue(int key, byte value) {
		this.key = (short)key; 
		type = 2;
		length = 1; 
		this.value = new Byte(value);                        
	}

	public DataValue(int key, int value) {
		this.key = (short)key; 
		type = 3;
		length = 4; 
		this.value = new Integer(value);         
	}

	public DataValue(int key, short value) {
		this.key = (short)key; 
		type = 4;
		length = 2; 
		this.value = new Short(value);
	}

	/**
	 * Text is kept as raw UTF-8 bytes (type 1), falling back to the platform charset, so asString
	 * decodes it again.
	 */
	public DataValue(int key, String value) {
		this.key = (short)key;
		try {
			setBytes(value.getBytes("UTF-8"));
		} catch (Exception e) {
			setBytes(value.getBytes());
		}
	}
	
	public DataValue(int key, byte[] value) {
		this.key = (short)key;
		setBytes(value);
	}
	
	/** Typed accessors; each returns null when the stored type does not 
	 * match */
	public final Byte asByte() {
		// On raw bytes this returns the first byte; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (type == 2) 
			return (Byte)value; 
		else if (type == 1) {
			byte[] bytes = (byte[])value;
			return new Byte(bytes[0]);
		} else
			return null;		
	}
	
	public final Integer asInteger() {
		if (type == 3) 
			return (Integer)value;
		else if (type == 1) {
			// Reads the first four bytes big-endian. Fewer than four raise EOFException, which is
			// caught and returned as null.
			DataInputStream dis = new DataInputStream
				(new ByteArrayInputStream((byte[])value));
			try {
				return new Integer(dis.readInt());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;		
	}

	private Long asLong() {
		if (type == 5) 
			return (Long)value; 
		else if (type == 1) {
			DataInputStream dis = new DataInputStream
				(new ByteArrayInputStream((byte[])value));
			try {
				return new Long(dis.readLong());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;		
	}
	
	private Short asShort() {
		if (type == 4) 
			return (Short)value; 
		else if (type == 1) {
			DataInputStream dis = new DataInputStream
			(new ByteArrayInputStream((byte[])value));
			try {
				return new Short(dis.readShort());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;		
	}
	
	public final String asString() {		
		if (type == 7) 
			return (String)value; 
		else if (type == 1) {
			try {
				return new String((byte[])value, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				return new String((byte[])value);
			}
		} else
			return null;		
	}	
	
	/** Data output function */	
	public final byte[] toBytes() {
		// DataOutputStream writes numbers big-endian, so DataValue(1, 258) yields 00 00 01 02.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(baos);
		//write the bytes
		try {
			switch (type) {
				case 2:
					dos.writeByte((int)asByte().byteValue());
					break;
				case 3:
					dos.writeInt(asInteger());
					break;				
				case 5:
					dos.writeLong(asLong());
					break;
				case 4:
					dos.writeShort((int)asShort().shortValue());
					break;
				case 7:
					byte[] bytes;
					bytes = asString().getBytes("UTF-8");				
					dos.write(bytes, 0, bytes.length);
					break;
				case 1:					
					dos.write((byte[])value, 0, ((byte[])value).length);
					break;
			}		
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}
	
	/**
	 * Copies the caller's array so later changes to it do not alter this value.
	 */
	private void setBytes(byte[] value) {
		type = 1;
		byte[] tmp = new byte[value.length];
		System.arraycopy(value, 0, tmp, 0, value.length);
		length = tmp.length;
		this.value = tmp;			
	}
	
}
