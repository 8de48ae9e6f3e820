package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Logs go out as op 4 at the level the server sets (17); offline, up to 10 wait and go out marked. */
public class RemoteLogTest {
    @Test
    public void logsAtServerLevelAndKeepsTenWhileOffline() throws Exception {
        final Links links = Links.loggedIn();
        final MessageQueue log = (MessageQueue) ClientHarness.field(links.lifecycle, "_scheduler");
        links.server.link().send(17, new byte[] {3});
        ClientHarness.waitFor("level 3", () -> links.lifecycle.getReportLevel() == 3, 10000);
        log.logMessage((short) 4, (short) 91, "hidden");
        log.logMessage((short) 3, (short) 91, "sent");
        ClientHarness.waitFor("the log", () -> logs(links, 91).size() == 1, 10000);
        assertEquals(Arrays.asList("sent"), logs(links, 91));

        links.acked();
        links.server.reachable(false, true);
        links.waitUntil("offline", "_reconnectPending", Boolean.TRUE);
        log.logMessage((short) 2, (short) 92, "a");
        log.logMessage((short) 2, (short) 92, "a");
        for (int i = 0; i < 10; i++) {
            log.logMessage((short) 2, (short) 92, "b" + i);
        }
        links.waitUntil("kept", "_pendingLogCount", 10);
        links.server.reachable(true, true);
        links.input(5);
        ClientHarness.waitFor("the kept logs", () -> logs(links, 92).size() == 10, 10000);
        List<String> expected = new ArrayList<String>(Arrays.asList("a", "(1 times)a"));
        for (int i = 0; i < 8; i++) {
            expected.add("b" + i);
        }
        for (int i = 0; i < expected.size(); i++) {
            expected.set(i, expected.get(i) + " (OFFLINE)");
        }
        assertEquals(expected, logs(links, 92));
    }

    // the texts of the op 4 logs with the code: s16 level, s16 code, s16 length, text
    private static List<String> logs(Links links, int code) {
        List<String> texts = new ArrayList<String>();
        for (byte[] payload : links.server.received(4)) {
            ByteBuffer in = ByteBuffer.wrap(payload);
            if (in.getShort(2) == code) {
                texts.add(new String(payload, 6, in.getShort(4), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }
}
