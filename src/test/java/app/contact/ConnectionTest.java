package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.contact.com.projectgoth.Roshan.Main;
import harness.Emulator;

public class ConnectionTest {

    private static String store(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        String value = new String(rs.getRecord(1));
        rs.closeRecordStore();
        return value;
    }

    // The first-run Manual choice tests the server (2 -> 3) and saves TCP, Server and Port.
    @Test
    public void manualChoiceTestsAndSavesTheServer() throws Exception {
        stubserver.ChatServer server = Client.server();
        Emulator.start();
        Client c = new Client(server, false);
        c.waitScreen(42);
        c.button("Manual");
        c.waitScreen(13);
        c.field("Server", "127.0.0.1");
        c.field("Port", String.valueOf(server.getTcpPort()));
        c.button("Connect");
        c.waitScreen(43);
        assertEquals("2", store("TCP"));
        assertEquals("127.0.0.1", store("Server"));
        assertEquals(String.valueOf(server.getTcpPort()), store("Port"));
        assertEquals(Main.MODE_SOCKET, ChatCanvas.readSetting(10));
    }

    // Rule: after the built-in gateway failed (the test fell back to HTTP), Manual gets a socket with its reader.
    @Test
    public void manualChoiceAfterTheDefaultGatewayFailed() throws Exception {
        stubserver.ChatServer server = Client.server();
        Emulator.start();
        Client c = new Client(server, false);
        c.waitScreen(42);
        c.button("TCP");
        assertTrue(Emulator.waitFor(() -> c.canvas.subState == 21, 60000)); // a slow name lookup may come first
        c.command(c.canvas.cmdBack);
        c.button("Manual");
        c.waitScreen(13);
        c.field("Server", "127.0.0.1");
        c.field("Port", String.valueOf(server.getTcpPort()));
        c.button("Connect");
        c.waitScreen(43);
    }

    // Connection lost in HTTP mode: polls fail while the server is down; once it is back, its answer to the
    // lost session (301) returns the client to sign-in, and signing in again works.
    @Test
    public void httpSessionLostReturnsToSignIn() throws Exception {
        stubserver.ChatServer server = new stubserver.ChatServer(0, 0);
        server.load(new java.io.File("stubs/accounts.txt"));
        server.start();
        Emulator.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
        Client c = new Client(server, false);
        c.waitScreen(42);
        c.button("HTTP");
        c.waitScreen(43);
        c.button("Login");
        c.signIn("alice", "alice1");
        c.waitScreen(10);
        server.stop();
        Thread.sleep(7000); // a poll (every 5 s) fails
        stubserver.ChatServer back = new stubserver.ChatServer(0, 0);
        back.load(new java.io.File("stubs/accounts.txt"));
        back.start();
        System.setProperty("http.proxyPort", String.valueOf(back.getHttpPort()));
        c.waitSub(21);
        assertTrue(c.dialogText(), c.dialogText().contains("Your session has expired"));
        c.command(c.canvas.cmdBack);
        c.waitScreen(15);
        c.signIn("alice", "alice1");
        c.waitScreen(10);
        back.stop();
    }
}
