package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HTTP saved as the transport: login by POST, a server packet fetched by polling, a failed request retried. */
public class HttpLinkTest {
    @Test
    public void postsPollsAndRetries() throws Exception {
        final Links links = new Links(-1, Links.savedHttp());
        links.waitUntil("login", "_loggedIn", Boolean.TRUE);
        assertTrue("no detection", links.server.received(31).isEmpty());
        links.server.link().send(31, new byte[0]);
        assertNotNull("the client answers the polled 31", links.server.await(31, 10000));
        links.server.reachable(false, false);
        links.input(3);
        ClientHarness.waitFor("a failed request", () -> links.lifecycle.getConnection() instanceof Connection
                && ((Connection) links.lifecycle.getConnection()).pendingCount > 0, 10000);
        links.server.reachable(false, true);
        assertEquals(3, Links.intAt(links.server.await(33, 20000), 0));
        assertEquals(1, links.server.received(33).size());
    }
}
