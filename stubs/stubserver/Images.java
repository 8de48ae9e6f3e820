/*
 * STAND-IN for the product's remote-UI server, which can't be had: the images and the resource
 * store commands of the stand-in server (StubServer). Not part of the product.
 */
package stubserver;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Serves images by id in chunks of 14000 bytes (op 9 -> op 21), as the client draws them: the image
 * bytes, a run-length alpha mask where the image has one, and the trailer (s16 mask length, s32
 * width, s32 height, s32 x and y offset, -1 = centred). Ids below -1000 are kept in the client's
 * resource store: before their first chunk the server gives their version (op 47 command 1), the
 * client reports what it stored (op 48/6) and after each login the server lists it (op 49).
 */
public final class Images {
    public static final int JPEG = 501;
    public static final int PNG = 502;
    public static final int MASKED = 503;
    public static final int STORED = -2001;
    static final int CHUNK = 14000;
    private static final Map<Integer, byte[]> SPRITES = new HashMap<Integer, byte[]>();
    // user token -> (stored id -> version), from the client's reports
    private static final Map<Long, Map<Integer, Long>> STORES = new HashMap<Long, Map<Integer, Long>>();

    static {
        try {
            SPRITES.put(JPEG, sprite(encode(picture(120, 90, Color.BLUE, Color.ORANGE), "jpg"), null, 120, 90));
            SPRITES.put(PNG, sprite(encode(picture(64, 48, Color.GREEN, Color.MAGENTA), "png"), null, 64, 48));
            SPRITES.put(MASKED, sprite(encode(picture(80, 80, Color.RED, Color.YELLOW), "jpg"), circle(80, 80), 80, 80));
            SPRITES.put(STORED, sprite(encode(noise(300, 220), "jpg"), null, 300, 220));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sprite bytes of an image (without the client's complete flag), for tests and the probe. */
    public static byte[] sprite(int id) {
        return SPRITES.get(id);
    }

    /** The version under which an image is stored: its bytes' CRC. */
    public static long version(int id) {
        CRC32 crc = new CRC32();
        crc.update(SPRITES.get(id));
        return crc.getValue();
    }

    static boolean handle(ClientLink link, int op, byte[] payload) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(payload);
        if (op == 9) {
            int id = in.getInt();
            int chunk = in.getInt();
            byte[] sprite = SPRITES.get(id);
            if (sprite == null) {
                return false;
            }
            if (id < -1000 && chunk == 0) {
                // the version to store it under: 47, command 1 (type 1, id, version, not dropped)
                link.send(47, ByteBuffer.allocate(17).putShort((short) 1).put((byte) 1).put((byte) 1).putInt(id)
                        .putLong(version(id)).put((byte) 0).array());
            }
            // the client asks for chunk k + 2 when chunk k comes: the first request is answered with two
            for (int k = chunk; k < (chunk == 0 ? 2 : chunk + 1) && k * CHUNK < sprite.length; k++) {
                int length = Math.min(CHUNK, sprite.length - k * CHUNK);
                ByteBuffer out = ByteBuffer.allocate(17 + length);
                out.putInt(id).putInt(k).putInt(sprite.length).putInt(length).put((byte) (id < -1000 ? 1 : 0));
                out.put(sprite, k * CHUNK, length);
                link.send(21, out.array());
            }
            return true;
        }
        if (op == 48) {
            in.getShort();
            int command = in.get();
            Map<Integer, Long> store = store(link.userToken);
            synchronized (store) {
                if (command == 6) {
                    in.get();
                    int id = in.getInt();
                    store.put(id, in.getLong());
                } else if (command == 5 || command == 7) {
                    in.get();
                    store.remove(in.getInt());
                } else if (command == 3 || command == 4) {
                    store.clear();
                }
            }
            return true;
        }
        if (op == 26 || op == 44) {
            // the client shows its busy text until it is shown a page: the home page again
            Screens.send(link, Screens.HOME, Screens.page(Screens.HOME), true, Screens.KEPT);
        }
        return op == 8 || op == 26 || op == 44;
    }

    /** After a login: op 49 lists what this user's client has stored. */
    static void loggedIn(ClientLink link) {
        Map<Integer, Long> store = store(link.userToken);
        synchronized (store) {
            if (store.isEmpty()) {
                return;
            }
            ByteBuffer out = ByteBuffer.allocate(2 + 12 * store.size()).putShort((short) store.size());
            for (Map.Entry<Integer, Long> entry : store.entrySet()) {
                out.putInt(entry.getKey()).putLong(entry.getValue());
            }
            link.send(49, out.array());
        }
    }

    private static synchronized Map<Integer, Long> store(long userToken) {
        Map<Integer, Long> store = STORES.get(userToken);
        if (store == null) {
            STORES.put(userToken, store = new TreeMap<Integer, Long>());
        }
        return store;
    }

    private static BufferedImage picture(int width, int height, Color from, Color to) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, from, width, height, to));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        for (int i = 0; i < width; i += 10) {
            g.drawLine(i, 0, width - i, height);
        }
        g.dispose();
        return image;
    }

    // a picture that does not compress well, so that it comes in several chunks
    private static BufferedImage noise(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(2001);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    // run-length alpha: a byte below 64 is one pixel of level byte << 2; 64 + level starts a run whose length follows
    private static byte[] circle(int width, int height) {
        ByteArrayOutputStream mask = new ByteArrayOutputStream();
        int run = 0;
        int level = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx = 2 * x + 1 - width;
                int dy = 2 * y + 1 - height;
                int inside = dx * dx + dy * dy <= width * width ? 63 : 0;
                if (inside != level || run == 255) {
                    flush(mask, level, run);
                    level = inside;
                    run = 0;
                }
                run++;
            }
        }
        flush(mask, level, run);
        return mask.toByteArray();
    }

    private static void flush(ByteArrayOutputStream mask, int level, int run) {
        if (run == 1) {
            mask.write(level);
        } else if (run > 1) {
            mask.write(64 + level);
            mask.write(run);
        }
    }

    private static byte[] sprite(byte[] image, byte[] mask, int width, int height) {
        int maskLength = mask == null ? 0 : mask.length;
        ByteBuffer out = ByteBuffer.allocate(image.length + maskLength + 18);
        out.put(image);
        if (mask != null) {
            out.put(mask);
        }
        out.putShort((short) maskLength).putInt(width).putInt(height).putInt(-1).putInt(-1);
        return out.array();
    }
}
