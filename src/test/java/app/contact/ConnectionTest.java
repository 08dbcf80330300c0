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

    // Job 1: the first-run Manual choice tests the server (2 -> 3) and saves TCP, Server and Port.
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
}
