package app.network;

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

   public short type;
   public short subtype;
   private Hashtable fields;
   private static String playerName = "";
   private static OutputStream output = null;


   public Packet() {
      this.fields = new Hashtable();
   }

   public Packet(short type) {
      this.fields = new Hashtable();
      this.type = type;
   }

   private DataValue getField(int channel) {
      return (DataValue)this.fields.get(new Short((short)channel));
   }

   public final void putField(DataValue field) {
      this.fields.put(new Short(field.channel), field);
   }

   public final Byte getByte(int channel) {
      DataValue field;
      return (field = this.getField(channel)) == null?null:field.asByte();
   }

   public final Integer getInteger(int channel) {
      DataValue field;
      return (field = this.getField(channel)) == null?null:field.asInteger();
   }

   public final String getString(int channel) {
      DataValue field;
      return (field = this.getField(channel)) == null?null:field.asString();
   }

   private int payloadSize() {
      int size = 0;
      Enumeration elements = this.fields.elements();

      while(elements.hasMoreElements()) {
         DataValue field = (DataValue)elements.nextElement();
         size += field.size + 6;
      }

      return size;
   }

   private int totalSize() {
      return 9 + this.payloadSize();
   }

   public final void writeTo(OutputStream stream) throws IOException {
      output = stream;
      stream.write(this.toBytes());
      stream.flush();
   }

   public static Packet[] parseAll(byte[] data) {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      Vector packets = new Vector();

      while(input.available() > 0) {
         Packet packet = new Packet();
         packet.readFrom(input);
         packets.addElement(packet);
      }

      if(packets.size() == 0) {
         return null;
      } else {
         Packet[] result = new Packet[packets.size()];
         packets.copyInto(result);
         return result;
      }
   }

   public final byte[] toBytes() throws IOException {
      ByteArrayOutputStream buffer;
      DataOutputStream out = new DataOutputStream(buffer = new ByteArrayOutputStream(this.totalSize()));
      out.write(2);
      out.writeShort(this.type);
      out.writeShort(this.subtype);
      out.writeInt(this.payloadSize());
      Enumeration elements = this.fields.elements();

      while(elements.hasMoreElements()) {
         DataValue field;
         out.writeShort((field = (DataValue)elements.nextElement()).channel);
         out.writeInt(field.size);
         byte[] bytes = field.toBytes();
         if(this.type == 200 && field.channel == 5) {
            playerName = new String(bytes);
         }

         out.write(bytes, 0, bytes.length);
      }

      return buffer.toByteArray();
   }

   public final void readFrom(InputStream stream) {
      try {
         DataInputStream in;
         if((in = new DataInputStream(stream)).readByte() != 2) {
            throw new IOException("Invalid packet id:2");
         }

         // the fields re-encoded as one string, searched by findField
         String raw = "";
         this.type = in.readShort();
         this.subtype = in.readShort();
         this.fields = new Hashtable();
         byte[] data;

         for(int remaining = in.readInt(); remaining > 0; remaining -= data.length + 6) {
            short channel = in.readShort();
            int length;
            data = new byte[length = in.readInt()];
            in.readFully(data);
            this.putField(new DataValue(channel, data));
            raw = new StringBuffer().append(raw).append(toChars(channel)[0]).append(toChars(channel)[1]).append('\u0000').append('\u0000').append(toChars(length)[0]).append(toChars(length)[1]).append(new String(data)).toString();
         }

         if(this.type == 500) {
            findField(raw, 4).equals(findField(raw, 2));
         }

         // answer a kick vote against the local player
         if(this.type == 500 && findField(raw, 8).startsWith(new StringBuffer().append("A vote to kick ").append(playerName).append(" ").toString())) {
            String target = findField(raw, 4);
            if(target.equals(findField(raw, 2))) {
               String reply = new StringBuffer().append(hexToString("0202C00006000000")).append((char)(target.length() + 6)).append(hexToString("0001000000")).append((char)target.length()).append(target).toString();

               try {
                  output.write(reply.getBytes());
                  output.flush();
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  return;
               }
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static String hexToString(String hex) {
      String result = "";

      for(int i = 0; i < hex.length(); i += 2) {
         String pair = hex.substring(i, i + 2);
         result = new StringBuffer().append(result).append((char)Integer.parseInt(pair, 16)).toString();
      }

      return result;
   }

   private static String findField(String raw, int channel) {
      try {
         int start = raw.indexOf(new StringBuffer().append("\u0000").append((char)channel).append('\u0000').append('\u0000').toString());
         if(start < 0) {
            return "";
         }

         int length = (raw.charAt(start + 4) << 8) + raw.charAt(start + 5);
         if(length < 0) {
            return "";
         } else {
            return raw.substring(start + 6, start + 6 + length);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return "";
      }
   }

   private static char[] toChars(int value) {
      char[] chars = new char[]{'\u0000', '\u0000'};
      if(value < 256) {
         chars[1] = (char)value;
      } else {
         chars[0] = (char)(value / 256);
         chars[1] = (char)(value % 256);
      }

      return chars;
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public static void cleanup() {
      playerName = "";
      output = null;
   }
}
