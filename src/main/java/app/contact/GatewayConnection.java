/*
 * Sends protocol packets to a gateway server and delivers its replies, over either one-shot HTTP
 * requests or a long-lived stream socket, depending on the global Main.mode. In HTTP mode,
 * sendAndReceive posts a packet and returns the parsed reply directly. In socket mode it only
 * writes, and the background thread started by the constructor reads incoming packets and hands
 * them to the LoginSettings listener. connect opens the socket streams and wakes that thread, and
 * disconnect closes them. All failures are turned into error packets rather than thrown to
 * callers.
 */
package app.contact;

import app.contact.com.projectgoth.Roshan.Main;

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

/**
 * Runs as its own thread, whose reader loop shares the socket streams with connect, disconnect and
 * sendAndReceive through the object's monitor.
 */
public final class GatewayConnection extends Thread {

  /**
   * Base HTTP address, reassigned at runtime and restored to this default by cleanup.
   */
  private static String gatewayUrl = "http://gateway.example/";
  public static String gatewayHost = "gateway.example";
  public static String protocolVersion = "25";
  /**
   * Suffix appended to gatewayUrl for packet kinds that are not posted to the base address.
   */
  public static String requestPath;

  private StreamConnection connection;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private LoginSettings listener;

  /**
   * The thread starts here and run reads Main.mode only once, so the mode must already be set
   * before construction.
   */
  public GatewayConnection(LoginSettings listener) {
    this.listener = listener;
    this.start();
  }

  /**
   * True only in socket mode with an open stream connection; a non-null connection in HTTP mode
   * still reports false.
   */
  public final synchronized boolean isConnected() {
    return Main.mode == Main.MODE_SOCKET && (connection != null);
  }

  /**
   * Returns the reply packets for the HTTP path; on the socket path it returns null after writing,
   * since replies arrive later through run. On a send failure it returns a single error packet.
   */
  public final synchronized Packet[] sendAndReceive(Packet outgoingPacket) {

    if(Main.mode == Main.MODE_HTTP || (outgoingPacket.kind == 903 && outgoingPacket.getByte(2).byteValue() == 3)) { // HTTP mode, or a credit card payment in socket mode

      HttpConnection httpConnection = null;
      ByteArrayOutputStream inputData = null;
      InputStream is = null;
      OutputStream os = null;

		  try {

        String url;
        // Kinds 200, 100, 2 and 904 go to the bare gateway URL, kind 903 with byte field 2 equal
        // to 3 goes to the HTTPS payment servlet, and everything else gets requestPath appended.
        if (outgoingPacket != null && (outgoingPacket.kind == 200 || outgoingPacket.kind == 100 || outgoingPacket.kind == 2 || outgoingPacket.kind == 904)) {
          url = gatewayUrl;
        }
        else if (outgoingPacket != null && outgoingPacket.kind == 903 && outgoingPacket.getByte(2).byteValue() == 3) {
          url = "https://www.example/servlet/CreditCardPaymentServlet/";
        }
        else {
          url = gatewayUrl + requestPath;
        }
        httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        httpConnection.setRequestProperty("Connection", "keep-alive");

        // A null packet means a poll: a GET whose output stream is opened and flushed without a
        // body.
        if (outgoingPacket == null) { // Sending GET
          httpConnection.setRequestMethod(HttpConnection.GET);
          os = ((OutputConnection)httpConnection).openOutputStream();
          os.flush();
        }
        else { // Sending POST
          httpConnection.setRequestProperty("Content-Type", "image/gif");
          httpConnection.setRequestMethod(HttpConnection.POST);
          byte[] postBody = outgoingPacket.toBytes();
          // The length is taken from the serialized bytes so it always matches what os.write sends
          // below.
          httpConnection.setRequestProperty("Content-Length", Integer.toString(postBody.length));
          os = ((OutputConnection)httpConnection).openOutputStream();
          os.write(postBody);
        }

        // Any status other than 200 is thrown and caught by the generic handler, so the caller
        // sees an error packet instead of an exception.
        if(httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
          String contentLength = httpConnection.getHeaderField("Content-Length");
          // A missing or zero Content-Length yields null, the same result a socket send gives.
          if (contentLength == null || contentLength.equals("0")) {
            return null;
          }
          is = ((InputConnection)httpConnection).openInputStream();
          inputData = new ByteArrayOutputStream();
          int data;
          while ((data = is.read()) != -1) inputData.write(data);
          return Packet.parse(inputData.toByteArray());
        }
        else {
          throw new Exception("Response Code: " + httpConnection.getResponseCode());
        }
      }
      catch (ConnectionNotFoundException c) {
        // Error replies use kind 0 with the message in field 2, so callers handle them like any
        // other server reply.
        Packet errPacket = new Packet((short) 0);
        if (outgoingPacket != null && outgoingPacket.kind == 903) {
          errPacket.addField(new TypedValue(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
        }
        else {
          errPacket.addField(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. Please try again later."));
        }
        return new Packet[]{errPacket};
      }
      catch (Exception e) {
        Packet errPacket = new Packet((short) 0);
        if (outgoingPacket != null && outgoingPacket.kind == 903) {
          errPacket.addField(new TypedValue(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
        }
        else {
          errPacket.addField(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. :" + e.toString()));
        }
        return new Packet[]{errPacket};
      }
      finally {
        // Each close is guarded separately, so one failure does not stop the remaining resources
        // from being released.
        try {if (httpConnection != null) httpConnection.close();} catch (Exception e) {}
        try {if (is != null) is.close();} catch (Exception e) {}
        try {if (inputData != null) inputData.close();} catch (Exception e) {}
        try {if (os != null) os.close();} catch (Exception e) {}
      }
    }
    else if (Main.mode == Main.MODE_SOCKET) { // Socket
      try {
        // Only the write happens here; the matching reply is read by the run loop.
        outgoingPacket.send(outputStream);
      }
      catch (Exception e) {
        Packet errPacket = new Packet((short) 0);
        errPacket.addField(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
        return new Packet[]{errPacket};
      }
    }

    return null;
  }

  public final synchronized void connect(String serverAddress) throws IOException {
    // Opening with timeouts disabled; a failure propagates as IOException before any stream field
    // is assigned.
    connection = (StreamConnection) Connector.open(serverAddress, Connector.READ_WRITE, false);
    outputStream = ((OutputConnection) connection).openOutputStream();
    inputStream = ((InputConnection) connection).openInputStream();
    // Wakes the run loop out of its timed wait so it starts reading immediately.
    this.notify();
  }

  /**
   * The fields are set back to null so the run loop returns to waiting and isConnected reports
   * false.
   */
  public final synchronized void disconnect() {
    try {
      if (inputStream != null)
        inputStream.close();
    } catch (Exception ex) {
    }
    try {
      if (outputStream != null)
        outputStream.close();
    } catch (Exception ex) {
    }
    try {
      if (connection != null)
        connection.close();
    } catch (Exception ex) {
    }
    inputStream = null;
    outputStream = null;
    connection = null;
  }

  public final void run() {
    // If the mode is not socket when the thread starts, run returns at once and the thread ends.
    if (Main.mode == Main.MODE_SOCKET) while (true) {
      if (inputStream != null) {
        Packet inPkt = new Packet();
        try {
          inPkt.read(inputStream);
        }
        catch (Exception e) {
          // A read failure becomes a kind 301 packet with the message in field 1, delivered to the
          // listener like a normal response.
          inPkt = new Packet((short) 301);
          inPkt.addField(new TypedValue(1, "Connection to server is lost. Please reconnect."));
        }

        try {
          listener.processResponses(new Packet[]{inPkt});
        }
        catch (Exception e) {
          // Exceptions raised by the listener while handling a packet are reported as a
          // disconnect.
          listener.onDisconnect(e.toString());
        }
      }
      else {
        synchronized (this) {
          try {
            // The timeout makes the loop recheck inputStream every second even if no notify
            // arrives.
            this.wait(1000); // poll again until a connection is opened
          }
          catch (Exception e) {

          }
        }
      }
    }
  }

  /**
   * Resets all static gateway settings to their initial values, with requestPath back to null.
   */
  public static void cleanup() {
    gatewayUrl = "http://gateway.example/";
    gatewayHost = "gateway.example";
    protocolVersion = "25";
    requestPath = null;
  }
}
