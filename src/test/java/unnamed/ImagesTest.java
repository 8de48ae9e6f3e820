package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Commands;
import stubserver.Images;

/**
 * Images by id in chunks (op 9 / op 21), sprites drawn clipped through the platform decoder
 * (scratch buffer), the cache's eviction (op 8) and the probe (op 25 / 26).
 * One client for the class (the stand-in's Pictures page: 76x76 frames at 8/92, 36/120).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImagesTest {
    static final int[][] FRAMES = {{Images.JPEG, 8, 36}, {Images.PNG, 92, 36}, {Images.MASKED, 8, 120}};
    static Links links;
    static FrameBuffer frame;
    static ResourceCache cache;

    @BeforeClass
    public static void logIn() throws Exception {
        links = Links.loggedIn();
        frame = (FrameBuffer) ClientHarness.field(links.lifecycle, "_frameBuffer");
        cache = (ResourceCache) ClientHarness.field(links.lifecycle, "_resourceCache");
        // ScreenTest's helpers (run, feed, sent, pixel ...) work on this class's client
        ScreenTest.queue = (MessageQueue) ClientHarness.field(links.lifecycle, "_scheduler");
        ScreenTest.server = links.server;
        ScreenTest.frame = frame;
        ScreenTest.waitFor("home page", () -> frame.getPage() != null);
    }

    static void show(int id) throws Exception {
        ScreenTest.run(() -> frame.open(id));
        ScreenTest.showsPage(id);
    }

    static Element element(Element e, int image) {
        for (int i = 0; e instanceof Container && i < ((Container) e).childCount; i++) {
            Element found = element(((Container) e).children[i], image);
            if (found != null) {
                return found;
            }
        }
        return e.imageId == image ? e : null;
    }

    static BufferedImage picture(int id) throws Exception {
        byte[] sprite = Images.sprite(id);
        int mask = ByteBuffer.wrap(sprite).getShort(sprite.length - 18);
        return ImageIO.read(new ByteArrayInputStream(sprite, 0, sprite.length - 18 - mask));
    }

    // the mean difference (sum of r, g, b) between the raster and the picture centred in its frame, where visible
    static double difference(int[] f) throws Exception {
        BufferedImage picture = picture(f[0]);
        int left = f[1] + (76 - picture.getWidth()) / 2, top = f[2] + (76 - picture.getHeight()) / 2;
        long sum = 0;
        int n = 0;
        for (int y = Math.max(f[2], top); y < Math.min(Math.min(f[2] + 76, top + picture.getHeight()), frame.getRaster().getHeight()); y++) {
            for (int x = Math.max(f[1], left); x < Math.min(f[1] + 76, left + picture.getWidth()); x++, n++) {
                int a = ScreenTest.pixel(x, y), b = picture.getRGB(x - left, y - top);
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs((a >> shift & 255) - (b >> shift & 255));
                }
            }
        }
        return (double) sum / n;
    }

    // pixels of the masked image's frame where the raster shows the picture outside its circle, or the background inside
    static int maskErrors() throws Exception {
        Element masked = element(frame.getPage(), Images.MASKED);
        masked.imageId = 0;
        ScreenTest.run(frame::repaint);
        int[] background = frame.getRaster().getPixels().clone();
        masked.imageId = Images.MASKED;
        ScreenTest.run(frame::repaint);
        int errors = 0;
        for (int y = 120; y < Math.min(196, frame.getRaster().getHeight()); y++) {
            for (int x = 8; x < 84; x++) {
                int dx = 2 * (x - 6) + 1 - 80, dy = 2 * (y - 118) + 1 - 80;
                boolean drawn = ScreenTest.pixel(x, y) != background[y * frame.getRaster().getWidth() + x];
                errors += drawn == dx * dx + dy * dy <= 6400 ? 0 : 1;
            }
        }
        return errors;
    }

    static boolean complete(int id) {
        byte[] data = cache.getEntryData(id, (byte) 1);
        return data != null && data[data.length - 1] == 1;
    }

    // op 21: id, chunk, total length, chunk length, flags, the chunk's bytes (of the pattern k * 7)
    static void chunk(int id, int k, int total, int length) throws Exception {
        PacketBuffer packet = ScreenTest.packet(id, k, total, length);
        packet.setPosition(16);
        packet.writeByte((byte) 0);
        for (int i = 0; i < length; i++) {
            packet.writeByte((byte) ((k * 14000 + i) * 7));
        }
        ScreenTest.feed(21, packet);
    }

    // the texts of the op 4 logs with the code: s16 level, s16 code, s16 length, text
    static List<String> logs(int code) {
        List<String> texts = new ArrayList<String>();
        for (byte[] log : links.server.received(4)) {
            if (ByteBuffer.wrap(log).getShort(2) == code) {
                texts.add(new String(log, 6, ByteBuffer.wrap(log).getShort(4), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    @Test
    public void a_picturesAreAskedForByIdAndDrawnClipped() throws Exception {
        show(12);
        for (int[] f : FRAMES) {
            assertEquals(0, ScreenTest.sent(9, 0, f[0])[7]);
        }
        // the client redraws by itself when the images are complete; the platform decodes them as ImageIO does
        ScreenTest.waitFor("images", () -> complete(Images.JPEG) && complete(Images.PNG) && complete(Images.MASKED)
                && difference(FRAMES[0]) < 1 && difference(FRAMES[1]) < 1);
        assertTrue(frame.hasScratchBuffer());
        assertEquals(0, maskErrors());
        // the bundled logo (entry 101, a blank 32x32 JPEG) is drawn without asking the server
        element(frame.getPage(), Images.PNG).imageId = 101;
        ScreenTest.run(frame::repaint);
        int logo = ScreenTest.pixel(130, 74);
        assertEquals(32 * 32, ScreenTest.count(logo, 114, 58, 146, 90));
        assertEquals(0, ScreenTest.count(logo, 114, 57, 146, 58) + ScreenTest.count(logo, 113, 58, 114, 90));
    }

    @Test
    public void b_chunksAskForChunkKPlus2AndOnePastTheEndIsRejected() throws Exception {
        int id = 9200, total = 3 * 14000 + 500;
        ScreenTest.run(() -> cache.fetchEntry(id));
        assertEquals(0, ScreenTest.sent(9, 0, id)[7]);
        chunk(id, 0, total, 14000);
        assertEquals(2, ScreenTest.sent(9, 0, id)[7]);
        chunk(id, 1, total, 14000);
        assertEquals(3, ScreenTest.sent(9, 0, id)[7]);
        // chunk 3 longer than the rest of the data: logged (code 28) and not taken
        chunk(id, 3, total, 600);
        ScreenTest.waitFor("log 28", () -> logs(28).contains("3"));
        assertFalse(complete(id));
        chunk(id, 2, total, 14000);
        chunk(id, 3, total, 500);
        assertTrue(complete(id));
        byte[] expected = new byte[total + 1];
        for (int i = 0; i < total; i++) {
            expected[i] = (byte) (i * 7);
        }
        expected[total] = 1;
        assertArrayEquals(expected, cache.getEntryData(id, (byte) 1));
    }

    @Test
    public void c_aResourceOverTheCacheLimitEvictsLeastUsedPagesAndAPendingOneAfterARound() throws Exception {
        ScreenTest.feed(17, ScreenTest.packet(5 << 24));
        show(1);
        ScreenTest.feed(23, ScreenTest.packet());
        // in the order of use: 9001 asked for and still pending, page 10, home, exit (pinned), page 11 (shown)
        ScreenTest.run(() -> cache.fetchEntry(9001));
        ScreenTest.sent(9, 0, 9001);
        for (int page : new int[] {10, 1, 11}) {
            show(page);
        }
        // a big resource takes the cache one byte over its 2,000,000; the next entry makes room
        ScreenTest.run(() -> cache.fetchEntry(9100));
        int size = (Integer) ClientHarness.field(cache, "cacheSize");
        chunk(9100, 0, 2000000 - 23 + 1 - size, 0);
        ScreenTest.run(() -> cache.fetchEntry(9002));
        assertEquals(Arrays.asList(1, 10), evicted());
        // page 10 back in: the pending entry had its extra round and goes now (log 86, level 5), with home
        show(10);
        assertEquals(Arrays.asList(1, 1), evicted());
        ScreenTest.waitFor("log 86", () -> Arrays.asList("9001").equals(logs(86)));
    }

    // op 8: s16 count, the ids of the pages dropped
    static List<Integer> evicted() throws Exception {
        ByteBuffer in = ByteBuffer.wrap(links.server.await(8, 5000));
        return Arrays.asList((int) in.getShort(), in.getInt());
    }

    @Test
    public void d_theProbeReportsTimesAndMinusOneForAFailedStep() throws Exception {
        Commands.send(links.server.link(), new String[] {"probe", "501", "100000", "3"});
        ByteBuffer answer = ByteBuffer.wrap(links.server.await(26, 10000));
        assertEquals(12, answer.getShort());
        assertEquals(1, answer.get());
        for (long time : new long[] {answer.getInt(), answer.getInt(), answer.getLong(), answer.getLong()}) {
            assertTrue(time >= 0);
        }
        // an image the platform cannot decode: not decoded, its time -1
        byte[] sprite = Images.sprite(Images.PNG).clone();
        sprite[1] = 'X';
        ByteBuffer probe = ByteBuffer.allocate(4 + sprite.length).putShort((short) 4).putShort((short) sprite.length).put(sprite);
        links.server.link().send(25, probe.array());
        answer = ByteBuffer.wrap(links.server.await(26, 10000));
        assertEquals(4, answer.getShort());
        assertEquals(0, answer.get());
        assertEquals(-1, answer.getInt());
        assertTrue(answer.getInt() >= 0);
    }
}
