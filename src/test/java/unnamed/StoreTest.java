package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Images;

/**
 * The resource store (Requester, Platform): image -2001 of the stand-in's Pictures page (12) is kept
 * across runs. The runs follow each other in one emulator, as on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    static Links links;

    static void run(Lifecycle lifecycle, Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        ClientHarness.post(lifecycle, task);
        ClientHarness.post(lifecycle, done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static Object field(Object owner, String name) throws Exception {
        return ClientHarness.field(owner, name);
    }

    // the next op 48 store command the client sent with the given sub-command and id
    static void reported(int command, int id) throws Exception {
        byte[] payload;
        do {
            payload = links.server.await(48, 5000);
            assertNotNull("48/" + command + " " + id, payload);
        } while (payload[2] != command || (command != 4 && PacketBuffer.getIntAt(payload, 4) != id));
    }

    static byte[] stored(Lifecycle lifecycle) throws Exception {
        return ((ResourceCache) field(lifecycle, "_resourceCache")).getEntryData(Images.STORED, (byte) 1);
    }

    static void showPictures(final Lifecycle lifecycle) throws Exception {
        final FrameBuffer frame = (FrameBuffer) field(lifecycle, "_frameBuffer");
        run(lifecycle, () -> frame.open(12));
        ClientHarness.waitFor("stored image", () -> stored(lifecycle) != null
                && stored(lifecycle)[stored(lifecycle).length - 1] == 1, 10000);
    }

    @Test
    public void a_storedInOneRunDrawnInTheNextWithoutDownload() throws Exception {
        links = Links.loggedIn();
        showPictures(links.lifecycle);
        reported(6, Images.STORED);
        assertEquals(1, countRequests(Images.STORED));
        final Lifecycle first = links.lifecycle;
        ClientHarness.post(first, first::flushErrors);
        SettingsTest.awaitStop(first);

        Lifecycle next = ClientHarness.lifecycle(ClientHarness.start(null));
        links = new Links(links.server, next);
        links.waitUntil("login", "_loggedIn", Boolean.TRUE);
        showPictures(next);
        assertEquals("no second download", 1, countRequests(Images.STORED));
        // drawn in the bottom right frame (x 92..168, y 120..196), centred and clipped
        ArgbRaster raster = ((FrameBuffer) field(next, "_frameBuffer")).getRaster();
        int[] pixels = raster.getPixels();
        int background = pixels[120 * raster.getWidth() + 60];
        assertNotEquals(background, pixels[158 * raster.getWidth() + 130]);
    }

    // downloads started: requests for chunk 0
    static int countRequests(int id) {
        int count = 0;
        for (byte[] payload : links.server.received(9)) {
            count += PacketBuffer.getIntAt(payload, 0) == id && PacketBuffer.getIntAt(payload, 4) == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void b_entryMissingFromStoreIsDownloaded() throws Exception {
        final Lifecycle lifecycle = links.lifecycle;
        final ResourceCache cache = (ResourceCache) field(lifecycle, "_resourceCache");
        final PacketBuffer listed = new PacketBuffer();
        listed.writeShort((short) 1);
        listed.writeInt(-3000);
        listed.writeLong(7L);
        listed.rewind();
        run(lifecycle, () -> {
            cache.handleCommand(49, listed);
            cache.fetchEntry(-3000);
        });
        reported(5, -3000);
        ClientHarness.waitFor("download", () -> countRequests(-3000) == 1, 5000);
    }

    @Test
    public void c_serverPausesResumesAndAsksForTheReport() throws Exception {
        final Lifecycle lifecycle = links.lifecycle;
        Requester requester = lifecycle.getActive();
        stubserver.Commands.send(links.server.link(), new String[] {"pause"});
        ClientHarness.waitFor("paused", () -> Boolean.TRUE.equals(field(requester, "paused")), 5000);
        stubserver.Commands.send(links.server.link(), new String[] {"resume"});
        ClientHarness.waitFor("resumed", () -> Boolean.FALSE.equals(field(requester, "paused")), 5000);
        DisplayCanvas canvas = (DisplayCanvas) field(lifecycle, "_canvas");
        canvas.hideNotify();
        assertEquals(Boolean.TRUE, field(requester, "paused"));
        canvas.showNotify();
        assertEquals(Boolean.FALSE, field(requester, "paused"));

        stubserver.Commands.send(links.server.link(), new String[] {"ask", "1"});
        byte[] report = links.server.await(44, 5000);
        assertNotNull(report);
        assertEquals("records in the store", 1, PacketBuffer.getIntAt(report, 6));
    }

    @Test
    public void d_exitDropsQueuedWorkAndWithoutTheStoreItsCommandsAreRefused() throws Exception {
        final Lifecycle lifecycle = links.lifecycle;
        final ResourceCache cache = (ResourceCache) field(lifecycle, "_resourceCache");
        final Requester requester = lifecycle.getActive();
        requester.pause();
        final PacketBuffer listed = new PacketBuffer();
        listed.writeShort((short) 1);
        listed.writeInt(-3001);
        listed.writeLong(7L);
        listed.rewind();
        run(lifecycle, () -> {
            cache.handleCommand(49, listed);
            cache.fetchEntry(-3001);
        });
        assertFalse(((StringList) field(requester, "jobs")).isEmpty());

        // a platform without the store: the server's store commands are refused with 48/4
        java.lang.reflect.Field requesterField = ResourceCache.class.getDeclaredField("requester");
        requesterField.setAccessible(true);
        run(lifecycle, () -> {
            try {
                requesterField.set(cache, null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        stubserver.Commands.send(links.server.link(), new String[] {"pause"});
        reported(4, 0);

        ClientHarness.post(lifecycle, lifecycle::flushErrors);
        SettingsTest.awaitStop(lifecycle);
        assertTrue("exit cancelled the fetch", ((StringList) field(requester, "jobs")).isEmpty());
    }
}
