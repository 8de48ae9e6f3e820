package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;

import org.junit.Test;

import stubserver.ClientLink;

/** The server ends the session (41): the client logs in again with its token. Exit: goodbye 10. */
public class SessionEndTest {
    @Test
    public void logsInAgainAfter41AndSaysGoodbyeOnExit() throws Exception {
        Links links = Links.loggedIn();
        links.server.await(1, 1000);
        ClientLink first = links.server.link();
        links.server.link().send(41, ByteBuffer.allocate(9).put((byte) 1).putLong(first.sessionId).array());
        assertEquals("the saved token", first.userToken, ByteBuffer.wrap(links.server.await(1, 10000)).getLong(4));
        final ClientLink second = links.server.link();
        links.waitUntil("the new session", "_sessionId", second.sessionId);
        links.lifecycle.flushErrors();
        assertNotNull("goodbye", links.server.await(10, 5000));
        assertEquals(Boolean.FALSE, ClientHarness.field(ClientHarness.field(links.lifecycle, "_scheduler"), "running"));
    }
}
