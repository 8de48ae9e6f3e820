package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubserver.ClientLink;

/** The socket link loses a packet, then an ack; it reconnects, resends what is unacked, and acks both ways. */
public class SocketLinkTest {
    @Test
    public void resendsUnackedAfterReconnectAndServerDropsDuplicates() throws Exception {
        Links links = Links.loggedIn();
        final ClientLink session = links.server.link();
        links.server.cutOn(33, false);
        links.input(1);
        assertEquals("lost before the server took it, then resent", 1, Links.intAt(links.server.await(33, 10000), 0));
        links.server.cutOn(33, true);
        links.input(2);
        assertEquals(2, Links.intAt(links.server.await(33, 10000), 0));
        // the copy is resent and dropped, unless the server's ack of it came in first after the reconnect
        ClientHarness.waitFor("the resent copy", () -> session.duplicates() == 1
                || ((StringList) ClientHarness.field(links.lifecycle.getConnection(), "sentQueue")).isEmpty(), 10000);
        assertEquals("taken once", 2, links.server.received(33).size());
        ClientHarness.waitFor("a resend asked for at each reconnect", () -> links.server.received(39).size() == 2, 10000);
        links.acked();
        assertEquals("the client acked the server's packets", 0, session.unacked());
    }
}
