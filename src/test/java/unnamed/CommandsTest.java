package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Commands;

/**
 * The server's commands (console words of stubserver.Commands), platform requests,
 * pause and exit, on one logged-in client; the last test starts an HTTP client with no server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest {
    static Links links;

    @BeforeClass
    public static void logIn() throws Exception {
        links = Links.loggedIn();
    }

    static DataInputStream answer(String... command) throws Exception {
        Commands.send(links.server.link(), command);
        int op = "classes".equals(command[0]) ? 5 : 6;
        return new DataInputStream(new ByteArrayInputStream(links.server.await(op, 5000)));
    }

    @Test
    public void a_classCheckAndPropertiesAreAnswered() throws Exception {
        DataInputStream classes = answer("classes", "java.lang.String", "no.Such");
        assertEquals(2, classes.readShort());
        assertEquals(Arrays.asList("java.lang.String", true, "no.Such", false),
                Arrays.asList(classes.readUTF(), classes.readBoolean(), classes.readUTF(), classes.readBoolean()));
        DataInputStream props = answer("props", "MIDlet-Name", "java.version", "no.such");
        assertEquals(3, props.readShort());
        assertEquals(Arrays.asList("MIDlet-Name", true, "Thin Remote UI Client", "java.version", true,
                System.getProperty("java.version"), "no.such", false), Arrays.asList(props.readUTF(), props.readBoolean(),
                props.readUTF(), props.readUTF(), props.readBoolean(), props.readUTF(), props.readUTF(), props.readBoolean()));
    }

    @Test
    public void b_wrappedOpIsDispatchedAsTheInnerOp() throws Exception {
        Commands.send(links.server.link(), new String[] {"wrapped"});
        ClientHarness.waitFor("level 7 from the inner 17", () -> links.lifecycle.getReportLevel() == 7, 5000);
    }

    @Test
    public void c_platformRequestResultsGoOutAtTheNextLogin() throws Exception {
        Commands.send(links.server.link(), new String[] {"call", "5551234"});
        PacketBuffer url = new PacketBuffer();
        url.writeString("http://localhost:17080/help");
        url.writeBoolean(false);
        url.rewind();
        ClientHarness.post(links.lifecycle, () -> links.lifecycle.handlePacket((byte) 6, url));
        // the headless host takes both without exiting (platformRequest false): call 2, URL 8
        ClientHarness.waitFor("both results", () -> Long.valueOf(2 | 8).equals(links.bundle.getLong(5)), 5000);
        links.server.await(1, 0); // the first login
        Commands.send(links.server.link(), new String[] {"end"});
        assertEquals(2 | 8, links.server.await(1, 10000)[59]);
    }

    @Test
    public void d_hiddenCanvasCountsAPrompt() throws Exception {
        DisplayCanvas canvas = (DisplayCanvas) ClientHarness.field(links.lifecycle, "_canvas");
        canvas.hideNotify();
        ClientHarness.waitFor("a tick", () -> Integer.valueOf(1).equals(ClientHarness.field(links.lifecycle, "_tickCount")), 5000);
        canvas.showNotify();
    }

    @Test
    public void e_urlWithExitShowsTheExitPageThenCloses() throws Exception {
        final FrameBuffer frame = (FrameBuffer) ClientHarness.field(links.lifecycle, "_frameBuffer");
        final ResourceCache cache = (ResourceCache) ClientHarness.field(links.lifecycle, "_resourceCache");
        final boolean[] held = {false};
        ClientHarness.waitFor("the exit page held", () -> {
            ClientHarness.post(links.lifecycle, () -> held[0] = cache.lookupPage(frame.getExitId(), false) != null);
            return held[0];
        }, 5000);
        long sent = System.currentTimeMillis();
        Commands.send(links.server.link(), new String[] {"url", "http://localhost/bye", "exit"});
        assertNotNull("goodbye", links.server.await(10, 5000));
        ClientHarness.waitFor("the exit page", () -> frame.getCurrentId() == frame.getExitId(), 5000);
        SettingsTest.awaitStop(links.lifecycle);
        assertTrue("after the exit delay of 53", System.currentTimeMillis() - sent >= 1500);
    }

    @Test
    public void f_httpRequestsStopAfterThreePermissionPrompts() throws Exception {
        links.server.stop();
        final List<Integer> states = new ArrayList<Integer>();
        Lifecycle lifecycle = null;
        // a try counts when it runs before the link's own first request (32): else the next start tries again
        for (int tries = 0; states.isEmpty() && tries < 3; tries++) {
            if (lifecycle != null) {
                SettingsTest.exit(lifecycle);
            }
            RecordStore.deleteRecordStore("settings");
            final Lifecycle started = lifecycle = ClientHarness.lifecycle(ClientHarness.start(Links.savedHttp()));
            final CountDownLatch done = new CountDownLatch(1);
            // the events of a request (32) and of a prompt hiding the canvas (33), as the queue runs them
            ClientHarness.post(started, () -> {
                MessageChannel link = (MessageChannel) started.getConnection();
                if (Integer.valueOf(0).equals(field(started, "_retryCount"))) {
                    started.sendSync();
                    for (int i = 0; i < 3; i++) {
                        started.canvasHidden();
                        started.sendSync();
                        states.add(link.getState() == 5 ? 5 : 0);
                    }
                }
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertEquals("stopped at the fourth request", Arrays.asList(0, 0, 5), states);
        FrameBuffer frame = (FrameBuffer) ClientHarness.field(lifecycle, "_frameBuffer");
        assertTrue("text 18 with its help URL", ((String) ClientHarness.field(frame, "messageUrl")).endsWith("&ca&h&i=-1"));
        SettingsTest.exit(lifecycle);
    }

    static Object field(Object owner, String name) {
        try {
            return ClientHarness.field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
