package unnamed;

/**
 * A page: the root container of a page's elements, with the colour, tile, action and command tables
 * they use.
 *
 * The page wire format (op 11 with mode 0, after its s32 id, u8 mode, bool show (the page answers a
 * request: it is shown when it comes), s32 flags (4 pinned, 8 kept in the cache), s16 size):
 *   u8 page flags                 1: a held key repeats its focus move (repeatsKey)
 *   u8 n, n x s32                 colours, ARGB, indexed from 0 by the elements' colour bytes
 *   u8 n, n x (u8 index, s16 count, count x s32)
 *                                 9-slice tiles by index (1..255), as ArgbRaster.drawTile reads them:
 *                                 left, top, right, bottom insets, top-left corner pixels, top edge
 *                                 colours (one a row), top-right corner, left and right edge colours
 *                                 (one a column), centre colour, bottom-left corner, bottom edge
 *                                 colours, bottom-right corner
 *   u8 n, n x (u8 type, s16 length, length bytes)
 *                                 actions 1..n: action k runs for an element or soft key whose
 *                                 action is k. A type Lifecycle.handlePacket runs takes the bytes as
 *                                 its arguments; any other type is a request (op 2) with the
 *                                 arguments s32 target, s32 argument, s16 flags and the page's values
 *   u8 n, n x (string label, u8 type, s16 action)
 *                                 soft keys: type 0 screen, 1 back
 *   the page's own fields: those of a box (below) without the kind
 * element: u8 kind, then Element.readState's fields: s16 x, y, width, height, s16 flags,
 *   [flags & 128: u8 tile when focused] [flags & 2: u8 tile]
 *   [flags & 4: u8 gradient top colour, u8 bottom colour] [flags & 8: the same when focused, bottom first]
 *   [flags & 16: s32 image id] [flags & 32: s32 image id when focused] [flags & 256: s16 tag]
 *   [flags & 512: s16 action run when it takes the focus] s16 action (0 none)
 *   flags also: 1 active (its plain children look focused with it), 64 touchable, 1024 takes the focus
 *   then by kind:
 *   0 box         s16 n, n x element
 *   1 list        as box: its children are the rows, the one holding the focus is the selection
 *   2 text        u8 glyph set, u8 colour, u8 focus colour, u8 align (0 left, 1 centre, 2 right),
 *                 string text
 *   3 text field  as text, then string title, s16 max length, bool multi-line
 * Op 11 with a non-zero mode appends: s16 n, n x element, added to the page.
 * Op 42 updates in place (after its s32 id): s16 n, n x (s16 tag, that element's fields without kind).
 * The values of a request: a list gives its selection (type 0), a text field its text (type 1).
 */
public final class SegmentBuffer extends Container {
    private final FrameBuffer frameBuffer;
    private int pageFlags;
    private int[] colors;
    final int[][] tiles = new int[256][];
    private byte[] actionTypes;
    private byte[][] actionArgs;
    String[] commandLabels;
    byte[] commandTypes;
    short[] commandActions;
    private Element focused = null;

    public SegmentBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    static Element readElement(PacketBuffer packet) {
        byte kind = packet.readByte();
        Element element;
        if (kind == 0) {
            element = new Box();
        } else if (kind == 1) {
            element = new ListBox();
        } else if (kind == 2) {
            element = new TextLine();
        } else if (kind == 3) {
            element = new TextField();
        } else {
            throw new IllegalArgumentException("kind " + kind);
        }
        element.readState(packet);
        return element;
    }

    final void read(PacketBuffer data) {
        pageFlags = data.readUnsignedByte();
        colors = new int[data.readUnsignedByte()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = data.readInt();
        }
        for (int n = data.readUnsignedByte(); --n >= 0;) {
            int index = data.readUnsignedByte();
            int[] tile = new int[data.readShort()];
            for (int i = 0; i < tile.length; i++) {
                tile[i] = data.readInt();
            }
            tiles[index] = tile;
        }
        int count = data.readUnsignedByte();
        actionTypes = new byte[count];
        actionArgs = new byte[count][];
        for (int i = 0; i < count; i++) {
            actionTypes[i] = data.readByte();
            actionArgs[i] = new byte[data.readShort()];
            data.readBytes(actionArgs[i]);
        }
        count = data.readUnsignedByte();
        commandLabels = new String[count];
        commandTypes = new byte[count];
        commandActions = new short[count];
        for (int i = 0; i < count; i++) {
            commandLabels[i] = data.readString();
            commandTypes[i] = data.readByte();
            commandActions[i] = data.readShort();
        }
        readState(data);
    }

    final void append(PacketBuffer data) {
        for (int n = data.readShort(); --n >= 0;) {
            add(readElement(data));
        }
        invalidate();
    }

    final void update(PacketBuffer data) {
        for (int n = data.readShort(); --n >= 0;) {
            findById(data.readShort()).readState(data);
        }
        keepFocus();
        invalidate();
    }

    // a focused element that is no longer in the page hands the focus on
    final void keepFocus() {
        Element holder = focused;
        while (holder != null && holder != this) {
            holder = holder.parent;
        }
        if (holder == null) {
            focused = null;
            moveFocus(1);
        }
    }

    final boolean isInUse() {
        return frameBuffer.getPage() == this;
    }

    final boolean repeatsKey(int key) {
        return (pageFlags & 1) != 0 && frameBuffer.focusStep(key) != 0;
    }

    final Element getFocusedElement() {
        return focused;
    }

    final boolean performAction(short action) {
        if (action < 1 || action > actionTypes.length) {
            return false;
        }
        frameBuffer.runAction(actionTypes[action - 1], new PacketBuffer(actionArgs[action - 1]));
        return true;
    }

    // moves the focus to the next (step 1) or previous (-1) element that takes it, in the page's order
    final void moveFocus(int step) {
        StringList order = new StringList();
        collectSelectable(this, order);
        int next = step > 0 ? 0 : order.size() - 1;
        for (int i = 0; i < order.size(); i++) {
            if (order.elementAt(i) == focused) {
                next = i + step;
            }
        }
        if (next >= 0 && next < order.size()) {
            focus((Element) order.elementAt(next));
        }
    }

    final void focus(Element element) {
        if (element != focused) {
            if (focused != null) {
                focused.applyState(false);
            }
            focused = element;
            element.applyState(true);
        }
        element.checkBounds();
    }

    private static void collectSelectable(Container container, StringList order) {
        for (int i = 0; i < container.childCount; i++) {
            Element child = container.children[i];
            if (child.isSelectable()) {
                order.add(child);
            }
            if (child instanceof Container) {
                collectSelectable((Container) child, order);
            }
        }
    }

    void render(ArgbRaster dst, int x, int y, int[] colors) {
        super.render(dst, x, y, this.colors);
    }

    void onChildAction(short action) {
        performAction(action);
    }

    protected SegmentBuffer getRootContainer() {
        return this;
    }
}
