package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** No saved transport, the socket refused: HTTP detects (31 both ways), the choice is saved, login follows. */
public class DetectionTest {
    @Test
    public void socketRefusedHttpDetectsSavesTheChoiceThenLogsIn() throws Exception {
        Links links = new Links(-1, null);
        assertNotNull("31 over HTTP", links.server.await(31, 20000));
        assertNotNull("login after detection", links.server.await(1, 10000));
        assertEquals(0x10000L, links.bundle.getLong(4).longValue() & 0x10000L);
        assertEquals("application/octet-stream", links.bundle.getString(1));
        assertEquals("", links.bundle.getString(2));
    }
}
