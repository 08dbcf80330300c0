/*
 * Carries packets to the server in one of two ways, chosen by Main.state. While idle, and for
 * type-903 requests whose byte field 2 is 3, each request is posted as a single HTTP exchange and
 * the reply body is parsed into packets. While online, requests are written to a persistent stream
 * that connect opens. The object is also a thread started by its constructor; run reads packets
 * from that stream and hands each one to the SessionThread listener. sendRequest never throws;
 * failures come back as a type-0 packet with a message in field 2, and cleanup restores the shared
 * static URL, host, version and servicePath.
 */
package app.network;

import app.network.com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread {

    /**
     * Receives every packet read in run, and is told of any exception its own handling throws.
     */
    private SessionThread listener;
    /**
     * Set by connect and cleared by disconnect; isConnected and the online path of sendRequest
     * depend on it.
     */
    private StreamConnection connection;
    /**
     * Stays null until connect runs, which keeps run in its waiting branch.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Base URL for HTTP posts; types other than 200, 100, 2 and 904 have servicePath appended to
     * it.
     */
    private static String gatewayUrl = "http://gateway.messenger.example/";
    public static String host = "gateway.messenger.example";
    public static String version = "25";
    public static String servicePath;


    public GatewayConnection(SessionThread listener) {
        this.listener = listener;
        // The thread starts at once, so run checks Main.state at construction time; if the state
        // is not online then, run returns and the thread ends without ever reading.
        start();
    }

    /**
     * Checks only the state flag and the stored reference; it does not probe the socket itself.
     */
    public final synchronized boolean isConnected() {
        if (Main.state == Main.stateOnline && connection != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 发送数据包；空闲状态或信用卡支付请求走 HTTP，并返回服务器响应的数据包
     */
    public final synchronized Packet[] sendRequest(Packet request) {
        if (Main.state == Main.stateIdle || (request.type == (short) 903 && request.getByte(2).byteValue() == 3)) {
            HttpConnection connection = null;
            InputStream is = null;
            OutputStream os = null;
            String url = "";
            // Picks the URL by packet type: 200, 100, 2 and 904 go to the bare gateway URL, 903
            // with byte 3 goes to the payment servlet, and every other type goes to gatewayUrl
            // plus servicePath.
            if (request != null && (request.type == (short) 200 || request.type == (short) 100 || request.type == (short) 2 || request.type == (short) 904)) {
                url = gatewayUrl;
            } else if (request != null && request.type == (short) 903 && request.getByte(2).byteValue() == 3) {
                url = "https://www.messenger.example/servlet/CreditCardPaymentServlet/";
            } else {
                url = gatewayUrl + servicePath;
            }
            try {
                // Mode 3 is Connector.READ_WRITE, so one connection carries both the posted body
                // and the reply.
                connection = (HttpConnection) Connector.open(url, 3);
                connection.setRequestProperty("Connection", "keep-alive");
                if (request == null) {
                    connection.setRequestMethod("GET");
                    os = connection.openOutputStream();
                    os.flush();
                } else {
                    // All headers are set before the body is written; the body is the packet's raw
                    // serialized bytes.
                    connection.setRequestProperty("Content-Type", "image/gif");
                    connection.setRequestMethod(HttpConnection.POST);
                    byte[] postData = request.toBytes();
                    connection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                    os = connection.openOutputStream();


                    os.write(postData);
                }
                // getResponseCode completes the exchange; any status other than 200 is thrown so
                // the generic catch below turns it into an error packet.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpConnection.HTTP_OK) {
                    throw new Exception("Response Code: " + responseCode);
                } else {
                    // The body is read only when Content-Length is present and not "0"; a reply
                    // that lacks the header is treated as empty and yields null.
                    String responseStr = connection.getHeaderField("Content-Length");
                    if (responseStr != null && !responseStr.equals("0")) {
                        is = connection.openInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int b;
                        // Reads one byte at a time until end of stream; parseAll then splits the
                        // buffer into however many packets it holds.
                        while ((b = is.read()) != -1) {
                            baos.write(b);
                        }
                        Packet[] packets = Packet.parseAll(baos.toByteArray());
                        return packets;
                    } else {
                        return null;
                    }
                }
            } catch (ConnectionNotFoundException notFound) {
                // Raised when the device cannot open the URL's protocol at all, so payment
                // requests get a message telling the user to pay on the website.
                Packet errorPacket = new Packet((short) 0);
                if (request != null && request.type == (short) 903) {
                    errorPacket.putField(new DataValue(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                } else {
                    errorPacket.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. Please try again later."));
                }

                return new Packet[]{errorPacket};
            } catch (Exception error) {
                // Covers I/O failures and non-200 statuses; for non-payment requests the exception
                // text is appended to the message.
                Packet errorPacket = new Packet((short) 0);
                if (request != null && request.type == (short) 903) {
                    errorPacket.putField(new DataValue(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                } else {
                    errorPacket.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + error.toString()));
                }

                return new Packet[]{errorPacket};
            } finally {
                // Runs after the return value is computed, and each close is guarded on its own so
                // that one failure does not skip the rest.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                }

                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                }

            }
        } else if (Main.state == Main.stateOnline) {
            try {
                // Replies to online requests arrive later through run, so a successful write falls
                // through and returns null.
                request.writeTo(this.outputStream);
            } catch (Exception e) {
                Packet errorPacket = new Packet((short) 0);
                errorPacket.putField(new DataValue(2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
                return new Packet[]{errorPacket};
            }
        }

        return null;
    }

    /**
     * 开启一个通讯连接
     *
     * @param url 连接地址
     */
    public final synchronized void connect(String url) throws IOException {
        // Mode 3 is read-write and false turns off timeout exceptions, so reads in run can block
        // until data arrives.
        this.connection = (StreamConnection) Connector.open(url, 3, false);
        this.outputStream = this.connection.openOutputStream();
        this.inputStream = this.connection.openInputStream();
        // Wakes run from its one-second wait so that reading starts as soon as the streams exist.
        this.notify();
    }

    /**
     * Closes the streams before the connection, then nulls all three so that isConnected reports
     * false and run goes back to waiting.
     */
    public final synchronized void disconnect() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Exception e) {
        }

        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }

        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    public final void run() {
        if (Main.state == Main.stateOnline) {
            while (true) {
                // The field is read without the lock, so a concurrent disconnect makes the pending
                // readFrom fail.
                if (this.inputStream != null) {
                    Packet response = new Packet();
                    try {
                        response.readFrom(this.inputStream);
                    } catch (Exception e) {
                        // A failed read becomes a type-301 packet with the message in field 1 and
                        // is delivered like any other reply.
                        response = new Packet((short) 301);
                        response.putField(new DataValue(1, "Connection to server is lost. Please reconnect."));
                    }

                    try {
                        this.listener.handleResponses(new Packet[]{response});
                    } catch (Exception e) {
                        // An exception from the listener's handling is reported as a disconnect
                        // with its text, and the loop keeps running.
                        this.listener.handleDisconnect(e.toString());
                    }
                } else {
                    synchronized (this) {
                        try {
                            // wait must hold this object's monitor; the 1000 ms timeout rechecks
                            // the stream even if the notify from connect was missed.
                            this.wait(1000L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    public static void cleanup() {
        gatewayUrl = "http://gateway.messenger.example/";
        host = "gateway.messenger.example";
        version = "25";
        // servicePath has no default, so it goes back to null until it is set again.
        servicePath = null;
    }
}
