package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.brileza.client.ClientMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Commands;
import stubserver.StubServer;

/**
 * The settings (ResourceBundle) kept across runs in one emulator, as on one phone, and
 * the server's settings ops 54 and 43. The runs follow each other; each ends before the next starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static StubServer server;
    static Links links;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static void exit(Lifecycle lifecycle) throws Exception {
        ClientHarness.post(lifecycle, lifecycle::flushErrors);
        awaitStop(lifecycle);
    }

    static void awaitStop(Lifecycle lifecycle) throws Exception {
        Object queue = ClientHarness.field(lifecycle, "_scheduler");
        ClientHarness.waitFor("exit", () -> Boolean.FALSE.equals(ClientHarness.field(queue, "running")), 10000);
    }

    @Test
    public void a_brokenSavedRecordIsIgnoredAndDeleted() throws Exception {
        PacketBuffer broken = new PacketBuffer();
        broken.writeString("1.0");
        broken.writeShort((short) 2);
        broken.writeShort((short) 6);
        broken.writeByte((byte) 1);
        broken.writeString("elsewhere");
        broken.writeShort((short) 7);
        broken.writeByte((byte) 2);
        broken.writeShort((short) 1);
        Lifecycle lifecycle = ClientHarness.lifecycle(ClientHarness.start(broken.toByteArray()));
        ResourceBundle bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
        assertEquals("the default, nothing of the broken record", "localhost", bundle.getString(6));
        String[] stores = RecordStore.listRecordStores();
        assertFalse("deleted", stores != null && Arrays.asList(stores).contains("settings"));
        exit(lifecycle);
    }

    @Test
    public void b_valuesSetInOneRunAreThereAtTheNext() throws Exception {
        server = StubServer.start(17070, 17080);
        ClientMain midlet = ClientHarness.start();
        links = new Links(server, ClientHarness.lifecycle(midlet));
        links.waitUntil("login", "_loggedIn", Boolean.TRUE);
        long token = links.bundle.getLong(3).longValue();
        Commands.send(server.link(), new String[] {"set", "20", "Back", "soon"});
        ClientHarness.waitFor("op 54 merged", () -> "Back soon".equals(links.bundle.getString(20)), 5000);
        // the host ends the MIDlet
        Method destroy = ClientMain.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(midlet, Boolean.TRUE);
        assertNotNull("goodbye", server.await(10, 5000));
        awaitStop(links.lifecycle);

        assertEquals("detected once", 1, server.received(31).size());
        server.await(1, 0); // the first run's login
        links = new Links(server, ClientHarness.lifecycle(ClientHarness.start()));
        byte[] login = server.await(1, 10000);
        assertEquals("the saved token", token, ByteBuffer.wrap(login).getLong(4));
        links.waitUntil("login", "_loggedIn", Boolean.TRUE);
        assertEquals("the saved transport: no detection", 1, server.received(31).size());
        assertEquals("Back soon", links.bundle.getString(20));
    }

    @Test
    public void c_serverAsksForTheSettingsAndTheStorageReport() throws Exception {
        Commands.send(server.link(), new String[] {"ask", "2"});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.await(54, 5000)));
        Map<Integer, Object> settings = new HashMap<Integer, Object>();
        for (int n = in.readShort(); n > 0; n--) {
            int index = in.readShort();
            byte type = in.readByte();
            Object value = type == 1 ? in.readUTF() : type == 2 ? (Object) in.readInt() : type == 3 ? (Object) in.readLong() : null;
            for (int k = type == 4 ? in.readShort() : 0; k > 0; k--) {
                value = (value == null ? "" : value + ",") + in.readUTF();
            }
            settings.put(index, value);
        }
        assertEquals(links.bundle.getLong(3), settings.get(3));
        assertEquals("Back soon", settings.get(20));
        assertEquals(17070, settings.get(7));
        assertEquals("application/octet-stream,image/gif", settings.get(14));

        // a platform without record stores has no Requester: the report is all zeros
        Field requester = Lifecycle.class.getDeclaredField("_requester");
        requester.setAccessible(true);
        requester.set(links.lifecycle, null);
        Commands.send(server.link(), new String[] {"ask", "1"});
        ByteBuffer report = ByteBuffer.wrap(server.await(44, 5000));
        assertEquals(6, report.getShort(4));
        for (int i = 0; i < 6; i++) {
            assertEquals(0, report.getInt(6 + 4 * i));
        }
    }

    @Test
    public void d_dialogClosesTheLinkAndShowsItsText() throws Exception {
        Commands.send(server.link(), new String[] {"dialog", "1", "25", "Come", "back", "later"});
        assertNotNull("goodbye", server.await(10, 5000));
        final Container root = (Container) ClientHarness.field(ClientHarness.field(links.lifecycle, "_frameBuffer"), "root");
        ClientHarness.waitFor("the dialog", () -> root.childCount > 0 && root.children[0] instanceof TextLine
                && "Come back later".equals(((TextLine) root.children[0]).text), 5000);
        assertEquals("closed", 5, ((MessageChannel) links.lifecycle.getConnection()).getState());
        exit(links.lifecycle);
    }
}
