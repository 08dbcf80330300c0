/*
 * Carries packets between the client and the chat server in one of two ways, chosen by Main.state.
 * In offline mode each packet is posted over a fresh HTTP request and the reply is parsed into
 * packets. In online mode packets are written to a persistent stream connection that a background
 * thread reads. The constructor starts that thread, which waits in one-second steps until connect
 * opens the streams and notifies it; every packet it reads goes to the ServerLink listener, while
 * disconnect clears the streams and cleanup restores the static host settings.
 */
package app.chat;

import app.chat.com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread {
    /**
     * servletPath is appended to BASE_URL for every HTTP packet that is not routed to another
     * address.
     */
    public static String HOST = "gateway.chat.example", servletPath, PROTOCOL_VERSION = "25";
    private StreamConnection connection;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ServerLink listener;
    /**
     * Built once from HOST, so changing HOST alone leaves BASE_URL unchanged; cleanup rebuilds
     * both.
     */
    private static String BASE_URL = "http://" + HOST + "/";

    public GatewayConnection(ServerLink listener) {
        this.listener = listener;
        start();
    }

    /**
     * Reports connected only in online mode with an open stream connection, so HTTP mode always
     * reports false.
     */
    public final synchronized boolean isConnected() {
        if ((Main.state == Main.STATE_ONLINE) && (connection != null))
            return true;

        return false;
    }

    /**
     * Returns the reply packets in HTTP mode, and on failure a one-element array holding a type-0
     * error packet. It returns null when the reply has no body or after a stream write, whose
     * reply arrives through run.
     */
    public final synchronized Packet[] send(Packet packet) {
        if ((Main.state == Main.STATE_OFFLINE) ||
                ((packet.msgType == 903) && (packet.getByte(2).byteValue() == 3))) {
            ByteArrayOutputStream buffer = null;
            HttpConnection httpConnection = null;
            InputStream responseStream = null;
            OutputStream requestStream = null;

            try {

                // Types 200, 100, 2 and 904 go to BASE_URL, the 903 case goes to the HTTPS
                // servlet, and everything else goes to BASE_URL plus servletPath; mode 3 opens the
                // connection read-write.
                httpConnection = (HttpConnection) Connector.open(
                        packet != null &&
                                (packet.msgType == 200 ||
                                        packet.msgType == 100 ||
                                        packet.msgType == 2 ||
                                        packet.msgType == 904) ? BASE_URL

                                : packet != null && packet.msgType == 903 && packet.getByte(2).byteValue() ==
                                3 ? "https://www.chat.example/servlet/CreditCardPaymentServlet/"

                                : BASE_URL + servletPath, 3);

                httpConnection.setRequestProperty("Connection", "keep-alive");
                // A null packet sends a GET whose output stream is only flushed, with no body
                // written.
                if (packet == null) {
                    httpConnection.setRequestMethod("GET");
                    OutputConnection outputConnection = (OutputConnection) httpConnection;
                    requestStream = outputConnection.openOutputStream();
                    requestStream.flush();
                } else {
                    // The POST body is the serialized packet, sent with an explicit
                    // Content-Length.
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod("POST");
                    byte body[] = packet.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
                    OutputConnection outputConnection = (OutputConnection) httpConnection;
                    requestStream = outputConnection.openOutputStream();
                    requestStream.write(body);
                }
                // Any status other than 200 is turned into an exception, so the generic error
                // packet below is returned.
                if (httpConnection.getResponseCode() != 200)
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                String contentLength = httpConnection.getHeaderField("Content-Length");
                // A missing or zero Content-Length counts as no reply and returns null without
                // reading the body.
                if (contentLength == null || contentLength.equals("0"))
                    return null;
                InputConnection in = (InputConnection) httpConnection;
                responseStream = in.openInputStream();
                buffer = new ByteArrayOutputStream();
                int i;
                // Reads byte by byte until end of stream, then parses all the packets contained in
                // the collected bytes.
                while ((i = responseStream.read()) != -1)
                    buffer.write(i);

                return Packet.parseAll(buffer.toByteArray());


            } catch (ConnectionNotFoundException e) {
                // Error packets carry their message as a type-2 field, with different text when
                // the request was the 903 payment packet.
                Packet errorPacket;
                (errorPacket = new Packet((short) 0)).addField(packet == null || packet.msgType != 903 ?
                        new TypedValue((byte) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. Please try again later.") :
                        new TypedValue((byte) 2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                return new Packet[]{errorPacket};
            } catch (Exception e) {
                Packet errorPacket;
                (errorPacket = new Packet((short) 0)).addField(packet == null || packet.msgType != 903 ?
                        new TypedValue((byte) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. :" + e.toString()) :
                        new TypedValue((byte) 2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                return new Packet[]{errorPacket};
            } finally {
                // Each resource is closed in its own try, so one failing close does not skip the
                // others.
                try {
                    if (httpConnection != null)
                        httpConnection.close();
                } catch (Exception ignored) {
                }
                try {
                    if (responseStream != null)
                        responseStream.close();
                } catch (Exception ignored) {
                }
                try {
                    buffer.close();
                } catch (Exception ignored) {
                }
                try {
                    if (requestStream != null)
                        requestStream.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            // In stream mode the packet is written only when online; any reply arrives through
            // run, not as a return value.
            if (Main.state == Main.STATE_ONLINE)
                try {
                    packet.write2(outputStream);
                } catch (Exception e) {
                    Packet errorPacket;
                    (errorPacket = new Packet((short) 0)).addField(new TypedValue((byte) 2,
                            "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
                    return new Packet[]{errorPacket};
                }
        }
        return null;
    }

    /**
     * Opens the stream connection read-write and without timeout exceptions, then notifies the
     * reader thread so it starts reading at once instead of after its one-second wait.
     */
    public final synchronized void connect(String s) throws IOException {
        connection = (StreamConnection)
                Connector.open(s, 3, false);
        OutputConnection c = (OutputConnection) connection;
        outputStream = c.openOutputStream();
        InputConnection cin = (InputConnection) connection;
        inputStream = cin.openInputStream();
        notify();
    }

    /**
     * Clearing the fields after closing them makes isConnected report false and sends the reader
     * loop back to waiting.
     */
    public final synchronized void disconnect() {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception ignored) {
        }
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (Exception ignored) {
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Exception ignored) {
        }
        inputStream = null;
        outputStream = null;
        connection = null;
    }

    public final void run() {
        // The loop runs only if the app was online when the thread started; otherwise the thread
        // ends at once.
        if (Main.state == Main.STATE_ONLINE)
            while (true) {
                if (inputStream != null) {
                    Packet packet;
                    // A read failure becomes a type-301 packet with a lost-connection message, so
                    // the listener learns of the drop through the same path as normal packets.
                    try {
                        (packet = new Packet()).read(inputStream);
                    } catch (Exception e) {
                        (packet = new Packet((short) 301)).addField(new TypedValue((byte) 1, "Connection to server is lost. Please reconnect."));
                    }
                    try {
                        // If the listener throws while handling a packet, it is told to
                        // disconnect, with the exception text as the reason.
                        listener.handleResponses(new Packet[]{packet});
                    } catch (Exception e) {
                        listener.handleDisconnect(e.toString());
                    }
                } else
                    synchronized (this) {
                        try {
                            // Polls once a second, and the notify in connect ends the wait early.
                            wait(1000L);
                        } catch (Exception ignored) {
                        }
                    }
            }
    }

    /**
     * Resets the statics to their initial values and rebuilds BASE_URL from the restored HOST.
     */
    public static void cleanup() {
        HOST = "gateway.chat.example";
        servletPath = null;
        PROTOCOL_VERSION = "25";
        BASE_URL = "http://" + HOST + "/";
    }
}
