package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.StubServer;

/**
 * The screen with the stand-in's pages (stubs/stubserver/Screens.java): home 1 (a list: Fruit, Form,
 * Pictures, Exit), exit 2, fruit 10 (a list of 12), form 11 (a text field and Send), pictures 12.
 * One client for the class; each test starts from the home page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;
    static Links links;
    static StubServer server;
    static Lifecycle lifecycle;
    static FrameBuffer frame;
    static MessageQueue queue;

    @BeforeClass
    public static void logIn() throws Exception {
        links = Links.loggedIn();
        server = links.server;
        lifecycle = links.lifecycle;
        frame = (FrameBuffer) ClientHarness.field(lifecycle, "_frameBuffer");
        queue = (MessageQueue) ClientHarness.field(lifecycle, "_scheduler");
        waitFor("home page", () -> frame.getPage() != null);
    }

    // runs the task on the queue and waits until it (and the drawing after it) is done
    static void run(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        queue.post(task);
        queue.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        ClientHarness.waitFor(what, condition, 5000);
    }

    // the home page, its first row focused
    static void home() throws Exception {
        run(() -> frame.show(frame.getHomeId()));
        assertEquals(1, frame.getCurrentId());
        key(UP);
        key(UP);
        key(UP);
    }

    // the next payload the client sent with op whose int at offset is value
    static byte[] sent(int op, int offset, int value) throws Exception {
        byte[] payload;
        do {
            payload = server.await(op, 5000);
            assertNotNull("op " + op + " " + value, payload);
        } while (PacketBuffer.getIntAt(payload, offset) != value);
        return payload;
    }

    static void key(int code) throws Exception {
        queue.keyPressed(code);
        queue.keyReleased();
        run(() -> {});
    }

    static void showsPage(int id) throws Exception {
        waitFor("page " + id, () -> frame.getCurrentId() == id && frame.getPage() != null);
    }

    static PacketBuffer packet(int... ints) {
        PacketBuffer packet = new PacketBuffer();
        for (int value : ints) {
            packet.writeInt(value);
        }
        packet.rewind();
        return packet;
    }

    static void feed(int op, PacketBuffer packet) throws Exception {
        packet.rewind();
        queue.sendMessage(op, packet);
        run(() -> {});
    }

    static void action(int type, PacketBuffer args) throws Exception {
        args.rewind();
        run(() -> lifecycle.handlePacket((byte) type, args));
    }

    static String focusedText() {
        Element focused = frame.getPage().getFocusedElement();
        return ((TextLine) (focused instanceof TextLine ? focused : ((Container) focused).children[0])).text;
    }

    static int pixel(int x, int y) {
        return frame.getRaster().getPixels()[y * frame.getRaster().getWidth() + x];
    }

    static int count(int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += pixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    // a text element's fields (tag, glyph set, colours 2 and 3, left)
    static void text(PacketBuffer packet, int tag, int font, String text) {
        packet.writeShort((short) 8);
        packet.writeShort((short) 150);
        packet.writeShort((short) 120);
        packet.writeShort((short) 20);
        packet.writeShort((short) 256);
        packet.writeShort((short) tag);
        packet.writeShort((short) 0);
        packet.writeInt(font << 24 | 0x020300);
        packet.writeString(text);
    }

    @Test
    public void a_homeAfterLoginShowsTilesGradientsAndText() throws Exception {
        assertEquals(frame.getHomeId(), PacketBuffer.getIntAt(server.received(3).get(0), 0));
        // the focused row's tile (Fruit at 8,32), the next row's tile and gradient, the white title
        assertEquals(0xFFFFF4C0, pixel(20, 32));
        assertEquals(0xFF8CC8FF, pixel(20, 62));
        assertEquals(0xFF2A5078, pixel(150, 64));
        assertTrue(count(0xFFFFFFFF, 0, 0, 176, 26) > 20);
        assertTrue(count(0xFFFFFFFF, 8, 62, 168, 86) > 20);
    }

    @Test
    public void b_keysMoveTheFocusFireRequestsAndBackReturns() throws Exception {
        home();
        key(DOWN);
        assertEquals("Form", focusedText());
        key(UP);
        key(DOWN);
        key(FIRE);
        byte[] request = sent(2, 4, 100);
        assertEquals(1, PacketBuffer.getIntAt(request, 0));
        assertEquals("1", valueAt(request, 0));
        showsPage(11);
        queue.menuCommand(0);
        showsPage(1);
    }

    // the n-th value of a request (op 2): s32 form, target, argument, s16 flags, s16 count, (u8 type, string)
    static String valueAt(byte[] request, int n) {
        PacketBuffer packet = new PacketBuffer(request);
        packet.setPosition(16);
        for (int i = 0; i < n; i++) {
            packet.readByte();
            packet.readString();
        }
        packet.readByte();
        return packet.readString();
    }

    @Test
    public void c_aListRepeatsHeldKeysScrollsAndAsksForMissingGlyphs() throws Exception {
        home();
        assertFalse(frame.getPage().repeatsKey(DOWN));
        key(FIRE);
        showsPage(10);
        byte[] wanted = server.await(36, 5000);
        assertEquals(1, PacketBuffer.getIntAt(wanted, 0));
        assertEquals('\u00e7', PacketBuffer.getIntAt(wanted, 4));
        GlyphSet set = ((ResourceCache) ClientHarness.field(lifecycle, "_resourceCache")).getGlyphSet(1);
        waitFor("op 15", () -> set.getGlyph('\u00e7') != set.getGlyph(' '));
        assertTrue(frame.getPage().repeatsKey(DOWN));
        queue.keyPressed(DOWN);
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            queue.keyRepeated(DOWN);
        }
        queue.keyReleased();
        run(() -> {});
        Element focused = frame.getPage().getFocusedElement();
        assertTrue(focusedText(), ((Container) focused.parent).indexOf(focused) > 2);
        assertTrue(focused.getRelativeY() + focused.getWidth() <= frame.getRaster().getHeight());
    }

    @Test
    public void d_aTextFieldTakesTheTextBoxResultAndSendsIt() throws Exception {
        home();
        key(DOWN);
        key(FIRE);
        showsPage(11);
        key(FIRE);
        DisplayCanvas canvas = (DisplayCanvas) ClientHarness.field(lifecycle, "_canvas");
        TextBox box = (TextBox) ClientHarness.field(canvas, "shortTextBox");
        assertSame(frame.getPage().getFocusedElement(), ClientHarness.field(canvas, "pendingTarget"));
        box.setString("Bob");
        canvas.commandAction((Command) ClientHarness.field(canvas, "doneCommand"), box);
        run(() -> {});
        assertEquals("Bob", focusedText());
        key(DOWN);
        key(FIRE);
        assertEquals("Bob", valueAt(sent(2, 4, 300), 0));
        showsPage(21);
        assertEquals("Hello, Bob!", ((TextLine) frame.getPage().children[1]).text);
    }

    @Test
    public void e_pointerPressDragAndReleaseHitElements() throws Exception {
        home();
        queue.pointerPressed(50, 40);
        run(() -> {});
        assertEquals("Fruit", focusedText());
        queue.pointerDragged(50, 100);
        run(() -> {});
        assertEquals("Pictures", focusedText());
        queue.pointerReleased(50, 100);
        showsPage(12);
        // the page's images are asked for by id (op 9: id, chunk)
        sent(9, 0, 501);
    }

    @Test
    public void f_pagesAreUpdatedAppendedDroppedAndReset() throws Exception {
        home();
        PacketBuffer append = packet(1, 0x01000000, 0);
        append.setPosition(12);
        append.writeShort((short) 1);
        append.writeByte((byte) 2);
        // in a glyph set the client does not hold (3): drawn in the default set
        text(append, 77, 3, "Added");
        int white = count(0xFFFFFFFF, 8, 150, 128, 170);
        feed(11, append);
        assertTrue(count(0xFFFFFFFF, 8, 150, 128, 170) > white + 20);
        Element added = frame.getPage().findById((short) 77);
        assertEquals("Added", ((TextLine) added).text);
        PacketBuffer update = packet(1, 1 << 16 | 77);
        update.setPosition(8);
        text(update, 77, 1, "Changed");
        feed(42, update);
        assertEquals("Changed", ((TextLine) added).text);
        action(3, packet(77, 0x01000000));
        sent(7, 0, 77);
        assertTrue(added.hasFocus());
        action(7, packet(77));
        assertNull(frame.getPage().findById((short) 77));
        // a reset cache and a dropped page are asked for again (op 3) and shown when they come
        feed(23, packet());
        boolean[] asked = new boolean[1];
        run(() -> asked[0] = frame.open(10));
        assertTrue(asked[0]);
        sent(3, 0, 10);
        showsPage(10);
        feed(19, packet(1));
        assertNull(((ResourceCache) ClientHarness.field(lifecycle, "_resourceCache")).lookupPage(1, false));
        run(() -> frame.open(1));
        sent(3, 0, 1);
        showsPage(1);
    }

    @Test
    public void h_messagesBusyLockAndDialog() throws Exception {
        home();
        PacketBuffer value = new PacketBuffer();
        value.writeShort((short) 40);
        action(19, value);
        assertTrue(frame.isBusy());
        assertEquals((short) 40, ClientHarness.field(frame.getProgress(), "value"));
        assertEquals(0xFF8CC8FF, pixel(9, frame.getRaster().getHeight() - 17));
        key(DOWN);
        assertEquals("Fruit", focusedText());
        home();
        assertFalse(frame.isBusy());
        ResourceBundle bundle = links.bundle;
        run(() -> frame.showBusy(bundle.getString(23)));
        assertTrue(frame.isBusy());
        assertNull(frame.getPage());
        run(() -> frame.setStatus(bundle.getString(19)));
        assertFalse(frame.isBusy());
        Panel root = (Panel) ClientHarness.field(frame, "root");
        assertEquals(bundle.getString(19), ((TextLine) root.children[0]).text);
        // a following line is measured from its first word, without the space it broke at
        GlyphSet set = ((ResourceCache) ClientHarness.field(lifecycle, "_resourceCache")).getGlyphSet(1);
        String rest = ". .";
        while (TextLine.measure(set, "." + rest) <= root.getHeight() - 8) {
            rest = "." + rest;
        }
        final String lines = "Wait " + rest;
        run(() -> frame.setStatus(lines));
        assertEquals(rest, ((TextLine) root.children[1]).text);
        run(() -> frame.showMessage(bundle.getString(18), "http://localhost/help"));
        assertTrue(root.childCount > 1);
        Command[] commands = (Command[]) ClientHarness.field(ClientHarness.field(lifecycle, "_canvas"), "menuCommands");
        assertEquals("Help", commands[0].getLabel());
        assertEquals("Exit", commands[1].getLabel());
        run(() -> frame.showDialog("Sure?", (short) 27, (short) 25));
        queue.menuCommand(0);
        assertEquals(27, server.await(46, 5000)[0]);
    }

    @Test
    public void i_aReconnectShowsTheCurrentPageAgainAndAResizeRebuildsTheRaster() throws Exception {
        home();
        run(() -> frame.setStatus("Reconnecting"));
        run(() -> lifecycle.sendFlags(false, false));
        assertEquals(1, frame.getCurrentId());
        assertNotNull(frame.getPage());
        ArgbRaster before = frame.getRaster();
        queue.sizeChanged(true);
        run(() -> {});
        assertNotSame(before, frame.getRaster());
        assertTrue(frame.needsResize());
    }
}
