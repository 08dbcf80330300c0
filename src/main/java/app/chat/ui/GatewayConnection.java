/*
 * Sends protocol packets to the chat server in one of two modes chosen by Main.state. In the
 * online state, open sets up a stream connection, sendPacket writes each packet to it and returns
 * nothing, and the thread started by the constructor keeps reading packets from the input stream
 * and passing each to the listener. Otherwise, and always for a payment packet, sendPacket makes a
 * separate HTTP request per call and returns the parsed reply. Failures never propagate: they come
 * back as a synthetic packet carrying an error text. The static URL fields are shared by all
 * instances and reset by cleanup.
 */
package app.chat.ui;

import bkii.d.com.projectgoth.Roshan.Main;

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
	private ServerConnectionThread listener;

	private StreamConnection conn;

	/**
	 * Set by open and cleared by close2; run only reads packets while input is non-null.
	 */
	private InputStream input = null;
	private OutputStream output = null;
	private static String gatewayUrl = "http://gateway.chatservice.example/";
	public static String serverPath;
	public static String protocolVersion = "25";
	public static String gatewayHost = "gateway.chatservice.example";


	/**
	 * The thread starts here, so run sees Main.state as it is at construction time.
	 */
	public GatewayConnection(ServerConnectionThread listener)
	{
		this.listener = listener;
		this.start();
	}

	public synchronized boolean isConnected()
	{
		return (Main.state == Main.STATE_ONLINE && conn != null);
	}

	public synchronized Packet[] sendPacket(Packet p)
	{
		// Command 903 with byte 2 equal to 3 always takes the HTTP branch, even while online.
		if (Main.state != Main.STATE_IDLE && (p.command != 903 || p.getByte(2).byteValue() != 3))
		{
			if (Main.state == Main.STATE_ONLINE)
			{
				try
				{
					p.send(output);
				} catch (Exception ex)
				{
					// A command-0 packet with attribute 2 holding the message lets callers treat a
					// write failure like any other response.
					p = new Packet((short) 0);
					p.addAttribute(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
					return new Packet[]
					    {
						    p
					    };
				}
			}
		} else
		{
			StreamConnection c = null;
			InputStream i = null;
			ByteArrayOutputStream baos = null;
			OutputStream o = null;
			try
			{
				
					String grUrl;
					// Commands 200, 100, 2 and 904 go to the bare gateway URL; other commands
					// append serverPath, which must be set beforehand.
					if (p != null && (p.command == 200 || p.command == 100 || p.command == 2 || p.command == 904))

					{
						grUrl = gatewayUrl;
					} else if (p != null && p.command == 903 && p.getByte(2).byteValue() == 3)
					{
						grUrl = "https://www.chatservice.example/servlet/CreditCardPaymentServlet/";
					} else
					{
						grUrl = gatewayUrl + serverPath;
					}
					c = (HttpConnection) Connector.open(grUrl, Connector.READ_WRITE);
			
			

				((HttpConnection) c).setRequestProperty("Connection", "keep-alive");
				// A null packet sends an empty GET, which only polls for queued replies.
				if (p == null)
				{
					((HttpConnection) c).setRequestMethod("GET");
					o = ((HttpConnection) c).openOutputStream();
					o.flush();
				} else
				{
					((HttpConnection) c).setRequestProperty("Content-Type", "image/gif");
					((HttpConnection) c).setRequestMethod("POST");
					// The serialized packet is the POST body, and its length is sent as
					// Content-Length.
					byte[] content = p.toBytes();
					((HttpConnection) c).setRequestProperty("Content-Length", Integer.toString(content.length));

					o = ((HttpConnection) c).openOutputStream();
					o.write(content);
				}


				// Any status other than 200 is thrown and handled by the generic catch below.
				if (((HttpConnection) c).getResponseCode() != HttpConnection.HTTP_OK)
				{
					throw new Exception("Response Code: " + ((HttpConnection) c).getResponseCode());
				}
				String contentlength = ((HttpConnection) c).getHeaderField("Content-Length");
				// The body is read only when Content-Length is present and not "0"; otherwise
				// control falls through and the method returns null.
				if (contentlength != null && !contentlength.equals("0"))
				{
					i = ((HttpConnection) c).openInputStream();
					baos = new ByteArrayOutputStream();
					int nextByte = 0;
					while ((nextByte = i.read()) != -1)
					{
						baos.write(nextByte);
					}
					Packet[] resp = Packet.parse(baos.toByteArray());
					return resp;
				}
			} catch (ConnectionNotFoundException cnf)
			{

				// The error text depends on whether the failed request was a 903 packet.
				Packet request = p;
				p = new Packet((short) 0);
				if (request != null && request.command == 903)
					p.addAttribute(new TypedValue(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
				else
					p.addAttribute(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. Please try again later."));
				
				return new Packet[]
				    {
					    p
				};
			} catch (Exception e)
			{

				Packet request = p;
				p = new Packet((short) 0);
				if (request != null && request.command == 903)
					p.addAttribute(new TypedValue(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
				else
					p.addAttribute(new TypedValue(2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. :" + e.toString()));
				return new Packet[]
				    {
					    p
				};
			} finally
			{
				// Each close has its own try so that one failure does not skip the others.
				try
				{
					if (c != null)
					{
						((HttpConnection) c).close();
					}
				} catch (Exception e)
				{
				}
				try
				{
					if (i != null)
					{
						i.close();
					}
				} catch (Exception e)
				{
				}
				try
				{
					baos.close();
				} catch (Exception e)
				{
				}
				try
				{
					if (o != null)
					{
						o.close();
					}
				} catch (Exception e)
				{
				}
			}
		}
		// Null means no immediate reply: either the packet went over the socket or the HTTP body
		// was empty.
		return null;
	}

	public synchronized void open(String url) throws IOException
	{
		conn = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
		output = ((StreamConnection) conn).openOutputStream();
		input = ((StreamConnection) conn).openInputStream();
		// Wakes run, which may be waiting up to a second for input to appear.
		notify();
	}

	public synchronized void close2()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		} catch (Exception e)
		{
		}
		try
		{
			if (output != null)
			{
				output.close();
			}
		} catch (Exception e)
		{
		}
		try
		{
			if (conn != null)
			{
				((StreamConnection) conn).close();
			}
		} catch (Exception e)
		{
		}
		// Clearing the fields makes isConnected false and sends run back to waiting.
		input = null;
		output = null;
		conn = null;
	}

	public void run()
	{
		// The mode is checked once; in socket mode the reader loops for the lifetime of the thread
		if (Main.state == Main.STATE_ONLINE)
		{
			while (true)
			{
				if (input != null)
				{
					Packet packet = new Packet();
					try
					{
						packet.read(input);
					} catch (Exception e)
					{
						// A read failure becomes a command-301 packet with attribute 1 set,
						// delivered to the listener like a normal packet; the loop then tries to
						// read again.
						packet = new Packet((short) 301);
						packet.addAttribute(new TypedValue(1, "Connection to server is lost. Please reconnect."));
					}
					
					try
					{
						listener.handleResponses(new Packet[]
						    {
							    packet
						    });

					}  catch (Exception e)
					{
						// Exceptions from the listener's handling are reported as a disconnect
						// instead of ending the thread.
						listener.handleDisconnect(e.toString());
					}
				} else
				{
					synchronized (this)
					{
						try
						{
							wait(1000);
						} catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	/**
	 * Restores the static URLs and protocol version to their initial values.
	 */
	public static void cleanup() {
		gatewayUrl = "http://gateway.chatservice.example/";
		serverPath = null;
		protocolVersion = "25";
		gatewayHost = "gateway.chatservice.example";
	}
}
