package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The link lost after login, reconnects failing: a timer waits, and user input reconnects at once. */
public class ReconnectTest {
    @Test
    public void reconnectWaitsOnATimerAndUserInputResumesAtOnce() throws Exception {
        Links links = Links.loggedIn();
        links.acked();
        links.server.reachable(false, true);
        links.waitUntil("a reconnect timer", "_reconnectPending", Boolean.TRUE);
        assertEquals("one reconnect went at once, the next waits 60 s", 180000, ClientHarness.field(links.lifecycle, "_reconnectDelay"));
        links.server.reachable(true, true);
        links.input(4);
        assertEquals(4, Links.intAt(links.server.await(33, 10000), 0));
    }
}
