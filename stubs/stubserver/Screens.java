/*
 * STAND-IN for the product's remote-UI server, which can't be had: the screens it serves. Not part of
 * the product.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's screens: pages built from the small descriptions below, in the client's page format
 * (written down at the top of unnamed.SegmentBuffer), sent with op 11 for op 3 (page wanted) and op 2
 * (request); glyphs from the client's glyph data (a superset of the jar's: printable ASCII and
 * Latin-1) sent with op 15 for op 36 (glyph wanted).
 */
final class Screens {
    static final int HOME = 1;
    static final int EXIT = 2;
    static final int FRUIT = 10;
    static final int FORM = 11;
    static final int PICTURES = 12;
    static final int CHOICE = 20;
    static final int HELLO = 21;
    // request targets
    static final int MENU = 100;
    static final int CHOOSE = 200;
    static final int SEND = 300;
    // op 11 page flags: pinned, kept in the client's cache
    static final int PINNED = 4;
    static final int KEPT = 8;

    static final String[] FRUITS = {"Apple", "A\u00e7a\u00ed", "Banana", "Cherry", "Date", "Fig", "Grape",
            "Kiwi", "Lemon", "Mango", "Orange", "Pear"};

    // element kinds and flags of the page format
    static final int BOX = 0;
    static final int LIST = 1;
    static final int TEXT = 2;
    static final int FIELD = 3;
    static final int ACTIVE = 1;
    static final int TILE = 2;
    static final int COLORS = 4;
    static final int FOCUS_COLORS = 8;
    static final int IMAGE = 16;
    static final int TOUCHABLE = 64;
    static final int FOCUS_TILE = 128;
    static final int SELECTABLE = 1024;
    static final int ROW = ACTIVE | TILE | FOCUS_TILE | COLORS | FOCUS_COLORS | TOUCHABLE | SELECTABLE;
    // client action types; REQUEST is any type the client does not run itself
    static final int EXIT_ACTION = 1;
    static final int LIST_SELECT = 16;
    static final int BACK = 25;
    static final int REQUEST = 2;

    static final int WIDTH = 176;
    static final int HEIGHT = 220;
    // page colours: background, text, focused text, row, focused row, title bar (gradients: top, bottom)
    static final int[] PALETTE = {0xFF1B3A5C, 0xFF0A1626, 0xFFFFFFFF, 0xFF10243A, 0xFF2A5078, 0xFF1C3A5A,
            0xFFFFE08A, 0xFFF0B040, 0xFF3C6E9E, 0xFF24486C};

    private static final Map<Integer, byte[]> glyphs = new HashMap<>();
    private static final Map<Integer, byte[]> glyphSets = new HashMap<>();

    static boolean handle(ClientLink link, int op, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        if (op == 3) {
            int id = in.readInt();
            Page page = page(id);
            if (page != null) {
                send(link, id, page, false, KEPT);
            }
            if (id == HOME) {
                send(link, EXIT, page(EXIT), false, PINNED | KEPT);
            }
            return true;
        }
        if (op == 2) {
            in.readInt();
            int target = in.readInt();
            in.readInt();
            in.readShort();
            List<String> values = new ArrayList<>();
            for (int n = in.readShort(); n > 0; n--) {
                in.readByte();
                values.add(in.readUTF());
            }
            answer(link, target, values);
            return true;
        }
        if (op == 36) {
            int set = in.readInt();
            int c = in.readInt();
            byte[] glyph = glyph(set, c);
            if (glyph != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                byte[] header = glyphSets.get(set);
                out.writeByte(set);
                out.write(header, 0, 5);
                out.writeShort(1);
                out.write(glyph);
                link.send(15, bytes.toByteArray());
            }
            return true;
        }
        return false;
    }

    private static void answer(ClientLink link, int target, List<String> values) throws IOException {
        if (target == MENU) {
            int[] pages = {FRUIT, FORM, PICTURES};
            int id = pages[Integer.parseInt(values.get(0))];
            send(link, id, page(id), true, KEPT);
        } else if (target == CHOOSE) {
            send(link, CHOICE, message("Your choice", "You chose " + FRUITS[Integer.parseInt(values.get(0))] + "."), true, 0);
        } else if (target == SEND) {
            send(link, HELLO, message("Hello", "Hello, " + values.get(0) + "!"), true, 0);
        }
    }

    // the pages the client opens by id
    static Page page(int id) throws IOException {
        if (id == HOME) {
            Page page = new Page("Home", 0);
            int select = page.action(LIST_SELECT, MENU);
            El list = page.root.add(new El(LIST, 0, 28, WIDTH, HEIGHT - 28, 0, 0));
            String[] rows = {"Fruit", "Form", "Pictures"};
            for (int i = 0; i < rows.length; i++) {
                list.add(row(rows[i], 8, 4 + i * 30, select));
            }
            list.add(row("Exit", 8, 4 + rows.length * 30, page.action(EXIT_ACTION)));
            page.command("Exit", 1, page.action(EXIT_ACTION));
            return page;
        }
        if (id == EXIT) {
            Page page = message("Goodbye", "The session has ended. Thank you.");
            page.commands.clear();
            return page;
        }
        if (id == FRUIT) {
            Page page = new Page("Fruit", 1);
            int choose = page.action(REQUEST, CHOOSE, 0, 0);
            El list = page.root.add(new El(LIST, 0, 28, WIDTH, HEIGHT - 28, 0, 0));
            for (int i = 0; i < FRUITS.length; i++) {
                list.add(row(FRUITS[i], 8, 4 + i * 26, choose));
            }
            page.command("Back", 1, page.action(BACK));
            return page;
        }
        if (id == FORM) {
            Page page = new Page("Form", 0);
            page.root.add(text("Your name:", 8, 36, WIDTH - 16, 18, 1, 0));
            El field = page.root.add(new El(FIELD, 8, 56, WIDTH - 16, 24, ROW, 0));
            field.text = "Jane";
            field.title = "Your name";
            field.font = 1;
            page.root.add(row("Send", 8, 96, page.action(REQUEST, SEND, 0, 0)));
            page.command("Back", 1, page.action(BACK));
            return page;
        }
        if (id == PICTURES) {
            Page page = new Page("Pictures", 0);
            int[] images = {Images.JPEG, Images.PNG, Images.MASKED, Images.STORED};
            for (int i = 0; i < images.length; i++) {
                El frame = page.root.add(new El(BOX, 8 + i % 2 * 84, 36 + i / 2 * 84, 76, 76, ROW | IMAGE, 0));
                frame.image = images[i];
            }
            page.root.add(text("JPEG, PNG, masked, stored", 8, 200, WIDTH - 16, 18, 1, 0));
            page.command("Back", 1, page.action(BACK));
            return page;
        }
        return null;
    }

    // a page of one line of text under a title, with a Back soft key
    static Page message(String title, String line) throws IOException {
        Page page = new Page(title, 0);
        page.root.add(text(line, 8, 60, WIDTH - 16, 20, 1, 1));
        page.command("Back", 1, page.action(BACK));
        return page;
    }

    static El row(String label, int x, int y, int action) {
        El row = new El(BOX, x, y, WIDTH - 16, 24, ROW, action);
        row.add(text(label, 6, 0, WIDTH - 28, 24, 1, 0));
        return row;
    }

    static El text(String text, int x, int y, int w, int h, int font, int align) {
        El el = new El(TEXT, x, y, w, h, 0, 0);
        el.text = text;
        el.font = font;
        el.align = align;
        return el;
    }

    // op 11: the page, shown at once when show (the answer to a request), kept by the client with KEPT
    static void send(ClientLink link, int id, Page page, boolean show, int flags) throws IOException {
        byte[] body = page.toBytes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeByte(0);
        out.writeBoolean(show);
        out.writeInt(flags);
        out.writeShort((body.length + 3) / 4);
        out.write(body);
        link.send(11, bytes.toByteArray());
    }

    // the record (u16 char, u8 width, alpha bytes) of a glyph of set 1 (plain) or 2 (bold), or null
    static synchronized byte[] glyph(int set, int c) throws IOException {
        if (glyphSets.isEmpty()) {
            load("/stubserver/r.mf");
            load("/stubserver/rb.mf");
        }
        return glyphs.get(set << 16 | c);
    }

    private static void load(String name) throws IOException {
        InputStream stream = Screens.class.getResourceAsStream(name);
        DataInputStream in = new DataInputStream(stream);
        int set = in.readUnsignedByte();
        byte[] header = new byte[5];
        in.readFully(header);
        glyphSets.put(set, header);
        int height = header[4] & 0xFF;
        for (int n = in.readShort(); n > 0; n--) {
            int c = in.readUnsignedShort();
            int width = in.readUnsignedByte();
            byte[] record = new byte[3 + width * height];
            record[0] = (byte) (c >> 8);
            record[1] = (byte) c;
            record[2] = (byte) width;
            in.readFully(record, 3, record.length - 3);
            glyphs.put(set << 16 | c, record);
        }
        stream.close();
    }

    /** A page: its actions, soft keys and root box with a title bar. */
    static final class Page {
        final List<byte[]> actions = new ArrayList<>();
        final List<Object[]> commands = new ArrayList<>();
        final El root = new El(BOX, 0, 0, WIDTH, HEIGHT, COLORS, 0);
        final int pageFlags;

        Page(String title, int pageFlags) {
            this.pageFlags = pageFlags;
            root.colors = new int[] {0, 1};
            El bar = root.add(new El(BOX, 0, 0, WIDTH, 26, COLORS, 0));
            bar.colors = new int[] {8, 9};
            bar.add(text(title, 0, 0, WIDTH, 26, 2, 1));
        }

        // adds an action of the type with the s32 arguments (a request's flags go as s16); returns its number
        int action(int type, int... args) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeShort(type == REQUEST ? 10 : args.length * 4);
            for (int i = 0; i < args.length; i++) {
                if (type == REQUEST && i == 2) {
                    out.writeShort(args[i]);
                } else {
                    out.writeInt(args[i]);
                }
            }
            actions.add(bytes.toByteArray());
            return actions.size();
        }

        void command(String label, int type, int action) {
            commands.add(new Object[] {label, type, action});
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(pageFlags);
            out.writeByte(PALETTE.length);
            for (int color : PALETTE) {
                out.writeInt(color);
            }
            int[][] tiles = {frame(0xFF8CC8FF), frame(0xFFFFF4C0)};
            out.writeByte(tiles.length);
            for (int i = 0; i < tiles.length; i++) {
                out.writeByte(i + 1);
                out.writeShort(tiles[i].length);
                for (int v : tiles[i]) {
                    out.writeInt(v);
                }
            }
            out.writeByte(actions.size());
            for (byte[] action : actions) {
                out.write(action);
            }
            out.writeByte(commands.size());
            for (Object[] command : commands) {
                out.writeUTF((String) command[0]);
                out.writeByte((Integer) command[1]);
                out.writeShort((Integer) command[2]);
            }
            root.write(out, false);
            return bytes.toByteArray();
        }

        // a 9-slice: a one-pixel frame of the colour with cut corners, 2-pixel insets, no centre
        static int[] frame(int c) {
            return new int[] {2, 2, 2, 2, 0, c, c, 0, c, 0, c, 0, 0, c, c, 0, 0, c, 0, c, 0, 0, c, c, 0, 0, c, c, 0};
        }
    }

    /** An element of a page, written in the client's element format. */
    static final class El {
        final int kind;
        final int x;
        final int y;
        final int w;
        final int h;
        final int flags;
        final int action;
        final List<El> children = new ArrayList<>();
        int[] colors = {4, 5};
        int[] focusColors = {6, 7};
        int image;
        String text;
        String title;
        int font;
        int align;

        El(int kind, int x, int y, int w, int h, int flags, int action) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.flags = flags;
            this.action = action;
        }

        El add(El child) {
            children.add(child);
            return child;
        }

        void write(DataOutputStream out, boolean withKind) throws IOException {
            if (withKind) {
                out.writeByte(kind);
            }
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            out.writeShort(flags);
            if ((flags & FOCUS_TILE) != 0) {
                out.writeByte(2);
            }
            if ((flags & TILE) != 0) {
                out.writeByte(1);
            }
            if ((flags & COLORS) != 0) {
                out.writeByte(colors[0]);
                out.writeByte(colors[1]);
            }
            if ((flags & FOCUS_COLORS) != 0) {
                out.writeByte(focusColors[1]);
                out.writeByte(focusColors[0]);
            }
            if ((flags & IMAGE) != 0) {
                out.writeInt(image);
            }
            out.writeShort(action);
            if (kind == BOX || kind == LIST) {
                out.writeShort(children.size());
                for (El child : children) {
                    child.write(out, true);
                }
            } else {
                out.writeByte(font);
                out.writeByte(2);
                out.writeByte(3);
                out.writeByte(align);
                out.writeUTF(text);
                if (kind == FIELD) {
                    out.writeUTF(title);
                    out.writeShort(200);
                    out.writeBoolean(false);
                }
            }
        }
    }
}
