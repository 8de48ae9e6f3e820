package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import stubserver.ClientLink;

/** The login packet, op 53's session id and user token (setting 3), the home page opened. */
public class LoginTest {
    @Test
    public void loginGivesSessionSavesTokenAndOpensHome() throws Exception {
        Links links = Links.loggedIn();
        ByteBuffer login = ByteBuffer.wrap(links.server.await(1, 1000));
        assertEquals(102, login.getInt(0));
        assertEquals("no user token yet", -1L, login.getLong(4));
        assertEquals(0L, login.getLong(26));
        ClientLink session = links.server.link();
        assertEquals(session.sessionId, ClientHarness.field(links.lifecycle, "_sessionId"));
        assertEquals(Long.valueOf(session.userToken), links.bundle.getLong(3));
        final FrameBuffer ui = (FrameBuffer) ClientHarness.field(links.lifecycle, "_frameBuffer");
        ClientHarness.waitFor("the home page", () -> ui.getCurrentId() == ui.getHomeId(), 10000);
    }
}
