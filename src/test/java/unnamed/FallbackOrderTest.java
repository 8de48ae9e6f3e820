package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Lifecycle.sendFlags while detecting, as the links call it on the queue: socket, then HTTP, the next
 * content type when HTTP was reached, the next server-list entry, and at the end text 17 with the help URL.
 */
public class FallbackOrderTest {
    @Test
    public void fallsBackSocketHttpNextTypeNextEntryThenCannotConnect() throws Exception {
        final Lifecycle lifecycle = ClientHarness.lifecycle(ClientHarness.start());
        final ResourceBundle bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
        final List<String> links = new ArrayList<String>();
        // runs after the start's connect and before its connect task: no link is opened in between
        ClientHarness.post(lifecycle, new Runnable() {
            public void run() {
                PacketBuffer entries = new PacketBuffer();
                entries.writeShort((short) 1);
                entries.writeShort((short) 12);
                entries.writeByte((byte) 4);
                entries.writeShort((short) 2);
                entries.writeString("");
                entries.writeString(":2");
                entries.rewind();
                bundle.load(entries);
                links.add(describe(lifecycle.getConnection()));
                boolean[] reached = {false, true, true, false, false};
                for (int i = 0; i < reached.length; i++) {
                    lifecycle.sendFlags(true, reached[i]);
                    links.add(describe(lifecycle.getConnection()));
                }
            }
        });
        ClientHarness.waitFor("the fallbacks", () -> links.size() == 6, 5000);
        assertEquals(Arrays.asList("socket ", "http application/octet-stream", "http image/gif", "socket :2",
                "http application/octet-stream", "http application/octet-stream"), links);
        assertTrue("detection exhausted, saved", (bundle.getLong(4).longValue() & 0x20000L) != 0);
        String url = bundle.getString(15) + "?g=" + bundle.getInteger(11) + "&c=" + bundle.getInteger(10) + "&h&i=-1";
        FrameBuffer ui = (FrameBuffer) ClientHarness.field(lifecycle, "_frameBuffer");
        assertEquals(url, ClientHarness.field(ui, "messageUrl"));
    }

    private static String describe(NetworkLink link) {
        if (link instanceof Connection) {
            return "http " + Connection.getContentType((Connection) link);
        }
        return "socket " + ((MessageChannel) link).name;
    }
}
