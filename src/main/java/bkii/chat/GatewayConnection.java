/*
 * Carries packets between the client and a server over two transports chosen by the shared Main
 * state: a persistent stream socket while online, and one HTTP request per packet while ready or
 * for card payments. The constructor starts this thread at once, and run loops only if the state
 * is already online, waiting until connect supplies streams and then passing every packet it reads
 * to the listener. sendPacket, connect and disconnect synchronize on this object, so they never
 * interleave, and connect wakes the waiting loop. sendPacket never lets a failure escape as an
 * exception; it returns a one-element array holding a command 0 packet with an error message.
 */
package bkii.chat;

import bkii.chat.com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread
{
    // --------------------------------------------------------------------------
    // Static Variable Section
    // --------------------------------------------------------------------------
    private static String baseUrl         = "http://gateway.messenger.example/";
    public static String host             = "gateway.messenger.example";
    public static String protocolVersion  = "25";
    /**
     * Appended to baseUrl for requests that do not go to the bare base; it must be set first,
     * since concatenating null yields the text null.
     */
    public static String gatewayPath;

    // --------------------------------------------------------------------------
    // Member Variable Section
    // --------------------------------------------------------------------------
    private InputStream inputStream         = null;
    private OutputStream outputStream       = null;
    private StreamConnection connection;

    private LoginSettings listener;

    // --------------------------------------------------------------------------
    // Construction Section
    // --------------------------------------------------------------------------
    public GatewayConnection(LoginSettings listener)
    {
        this.listener = listener;

        // Starting here means run checks the online state at construction time; if the state is
        // not online then, the thread ends at once.
        start();
    }

    // --------------------------------------------------------------------------
    // Connection Section
    // --------------------------------------------------------------------------
    public final synchronized boolean isConnected()
    {
        // Requires both the online state and an open socket; disconnect clears connection, so this
        // turns false afterwards.
        if (Main.currentState ==  Main.stateOnline && connection != null) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized Packet[] sendPacket(Packet packet)
    {
        // Takes the socket branch unless the state is ready or the packet is a card payment
        // (command 903 with byte field 2 equal to 3). The && short-circuits, so packet is
        // dereferenced only when the state is not ready. In any state other than ready or online,
        // a non-payment packet is neither sent nor answered and the method returns null.
        if (Main.currentState !=  Main.stateReady && (packet.command != 903 || packet.getByteField(2).byteValue() != 3)) {
            if (Main.currentState ==  Main.stateOnline) {
                try {
                    // On success nothing is returned here; replies arrive through run and the
                    // listener, and the method falls through to return null.
                    packet.send(outputStream);
                } catch (Exception e) {
                    packet = new Packet((short)0);
                    packet.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
                    return new Packet[] {packet};
                }
            }
        } else {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            ByteArrayOutputStream os = null;
            HttpConnection connection = null;

            try {
                String url = null;

                // Commands 200, 100, 2 and 904 post to the bare base; a payment goes to the
                // payment servlet; anything else, including a null packet, goes to the base plus
                // gatewayPath.
                if (packet == null ||
                    (packet.command != 200 &&
                     packet.command != 100 &&
                     packet.command != 2 &&
                     packet.command != 904)) {

                    if (packet != null && packet.command == 903 &&
                        packet.getByteField(2).byteValue() == 3) {
                            url = "https://www.messenger.example/servlet/CreditCardPaymentServlet/";
                    } else {
                        url = baseUrl + gatewayPath;
                    }
                } else {
                    url = baseUrl;
                }

                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);

                connection.setRequestProperty("Connection", "keep-alive");
                // Write request body
                if (packet == null) {
                    // A null packet becomes a GET with no body; the output stream is opened and
                    // flushed only to push the request out.
                    connection.setRequestMethod(HttpConnection.GET);
                    outputStream = connection.openOutputStream();
                    outputStream.flush();
                } else {
                    // A packet is posted as its serialized bytes with an explicit Content-Length.
                    connection.setRequestProperty("Content-Type", "image/gif");
                    connection.setRequestMethod(HttpConnection.POST);
                    byte[] content = packet.toBytes();
                    connection.setRequestProperty("Content-Length",
                                                   Integer.toString(content.length));
                    outputStream = connection.openOutputStream();
                    outputStream.write(content);
                }

                // Get response code
                int responseCode = connection.getResponseCode();

                // Any status other than 200 is thrown here and lands in the generic handler below,
                // whose message then includes the status.
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new Exception("Response Code: " + connection.getResponseCode());
                }

                // See if we have any content
                String tmp = connection.getHeaderField("Content-Length");

                // A missing or zero Content-Length header means no reply packets, so null is
                // returned; otherwise the body is read byte by byte to end of stream and parsed as
                // a sequence of packets.
                if (tmp != null && !tmp.equals("0")) {
                    inputStream = connection.openInputStream();
                    os = new ByteArrayOutputStream();
                    int data = -1;

                    while ((data = inputStream.read()) != -1) {
                        os.write(data);
                    }

                    return Packet.parseAll(os.toByteArray());
                } else {
                    return null;
                }
            }
            catch (ConnectionNotFoundException e) {
                // Tested on command 903 alone, unlike the routing condition, so any payment
                // command gets the payment wording; the request packet is replaced by a command 0
                // packet carrying the message in field 2.
                boolean payment = packet != null && packet.command == 903;
                packet = new Packet((short)0);

                if (payment) {
                    packet.putField(new DataValue(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                } else {
                    packet.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. Please try again later."));
                }

                return new Packet[] {packet};
            }
            catch (Exception e) {
                boolean payment = packet != null && packet.command == 903;
                packet = new Packet((short)0);

                if (payment) {
                    packet.putField(new DataValue(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                } else {
                    packet.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + e.toString()));
                }

                return new Packet[] {packet};
            }
            finally {
                // Each close has its own try so one failure does not skip the rest; this block
                // also runs after the return statements above.
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }

                } catch (Exception e){}

                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }

                } catch (Exception e){}
                try
                {
                    if (os != null)
                    {
                        os.close();
                    }
                } catch (Exception e){}
                try
                {
                    if (outputStream != null)
                    {
                        outputStream.close();
                    }

                } catch (Exception e){}
            }
        }
        return null;
    }

    public final synchronized void connect(String host) throws IOException
    {
        // The third argument disables timeout exceptions; the output stream is opened before the
        // input stream.
        connection         = (StreamConnection) Connector.open(host, Connector.READ_WRITE, false);
        outputStream       = connection.openOutputStream();
        inputStream        = connection.openInputStream();

        // Wakes run if it is waiting for inputStream to appear.
        notify();
    }

    public final synchronized void disconnect()
    {
        // Closes input, output, then the connection, ignoring each failure, and then nulls the
        // fields so isConnected turns false and run goes back to polling.
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        } catch (Exception e) {}

        try
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        } catch (Exception e) {}

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {}

        inputStream  = null;
        outputStream = null;
        connection   = null;
    }

    // --------------------------------------------------------------------------
    // Thread Section
    // --------------------------------------------------------------------------
    public final void run()
    {

        // Checked once; if the state is not online when the thread starts, run returns and this
        // instance never reads.
        if (Main.currentState ==  Main.stateOnline)
        {
            while (true)
            {
                if (inputStream != null)
                {
                    Packet packet = new Packet();

                    try
                    {
                        // Blocks until a whole packet arrives.
                        packet.read(inputStream);
                    } catch (Exception e) {
                        // A read failure becomes a command 301 packet whose field 1 tells the user
                        // the connection was lost, delivered to the listener like any other reply.
                        packet = new Packet((short) 301);
                        packet.putField(new DataValue(1, "Connection to server is lost. Please reconnect."));
                    }

                    try
                    {
                        listener.handleResponses(new Packet[] { packet });
                    } catch (final Exception e) {
                        // An exception thrown by the listener while handling replies is reported
                        // as a disconnect carrying the exception text.
                        listener.handleDisconnect(e.toString());
                    }
                } else {
                    synchronized(this)
                    {
                        try
                        {
                            // Waits at most one second, or less if connect calls notify, before
                            // checking inputStream again.
                            wait(1000);
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    public static void cleanup() {
        // Restores the three initial values and clears gatewayPath.
        baseUrl = "http://gateway.messenger.example/";
        host = "gateway.messenger.example";
        protocolVersion = "25";
        gatewayPath = null;
    }
}
