package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The UI manager: it shows a page or its own lines of text in the root Panel, draws them into the
 * raster, and turns keys, pointer and soft keys into the elements' actions.
 */
public final class FrameBuffer implements CacheListener {
    private static final int HOME_ID = 1;
    private static final int EXIT_ID = 2;
    // background, text, progress bar frame, progress bar fill
    private static final int[] COLORS = {0xFF142638, 0xFFFFFFFF, 0xFF4A6078, 0xFF8CC8FF};

    final ErrorReporter errors;
    final ResourceCache cache;
    final ImageDecoder screen;
    final Lifecycle lifecycle;
    private final Lifecycle actions;
    private Requester requester;

    private final int[][] tiles = new int[256][];
    private ArgbRaster raster = null;
    private int[] scratch = null;
    private Panel root = null;
    private final ProgressBar progress = new ProgressBar(0, 0, 0, 0);
    private volatile SegmentBuffer shown = null;
    private int currentId = 0;
    private int openingId = 0;
    private boolean goingBack = false;
    private final IntList history = new IntList();
    private boolean locked = false;
    private boolean busy = false;
    private volatile boolean dirty = true;
    private volatile boolean resize = true;
    private boolean visible = false;
    private int ticks = 0;
    private Element pressed = null;
    // the actions of the soft keys of a message (when no page is shown) and its help URL
    private byte[] messageActions = null;
    private String messageUrl = null;

    public FrameBuffer(ErrorReporter errors, ResourceCache cache, ImageDecoder screen, Lifecycle lifecycle,
            MessageQueue queue, Lifecycle actions, ResourceBundle bundle) {
        this.errors = errors;
        this.cache = cache;
        this.screen = screen;
        this.lifecycle = lifecycle;
        this.actions = actions;
    }

    public final void registerOpcodes(IntList opcodes) {}
    public final void handleCommand(int opcode, PacketBuffer packet) {}
    public final void setRequester(Requester requester) { this.requester = requester; }

    static void fill(ArgbRaster dst, int x, int y, int width, int height, int color) {
        int left = Math.max(x, dst.getClipLeft());
        int right = Math.min(x + width, dst.getClipRight());
        int bottom = Math.min(y + height, dst.getClipBottom());
        for (int row = Math.max(y, dst.getClipTop()); row < bottom && left < right; row++) {
            dst.fillRowColor(left, row, right - left, color);
        }
    }

    // -1 or 1 for the keys that move the focus, else 0
    final int focusStep(int key) {
        int action = screen.getGameAction(key);
        if (action == Canvas.UP || action == Canvas.LEFT) {
            return -1;
        }
        return action == Canvas.DOWN || action == Canvas.RIGHT ? 1 : 0;
    }

    // runs an element's or a soft key's action: a client action, else a request with the page's values
    final void runAction(byte type, PacketBuffer args) {
        if (!actions.handlePacket(type, args)) {
            int target = args.readInt();
            int argument = args.readInt();
            short flags = args.readShort();
            StringList values = new StringList();
            IntList types = new IntList();
            if (shown != null) {
                shown.collectValues(values, types);
            }
            actions.sendRequest(getFormId(), target, argument, flags, values, types);
            commit();
        }
    }

    // the element under the pointer that takes it, or null
    private Element touched(int x, int y) {
        if (shown == null || isBusy()) {
            return null;
        }
        Element hit = root.resolveChild(x - root.posX, y - root.posY);
        while (hit != shown && hit != null && !hit.isTouchable() && !hit.isSelectable()) {
            hit = hit.parent;
        }
        if (hit == shown) {
            return null;
        }
        if (hit != null && hit.isSelectable()) {
            shown.focus(hit);
        }
        return hit;
    }

    final void onPointerPressed(int x, int y) {
        pressed = touched(x, y);
    }

    final void onPointerReleased(int x, int y) {
        Element hit = touched(x, y);
        if (hit != null && hit == pressed) {
            hit.handleEvent((byte) 12, null);
        }
        pressed = null;
    }

    final void onPointerDragged(int x, int y) {
        pressed = touched(x, y);
    }

    final void onKeyPressed(int key) {
        if (shown == null || isBusy()) {
            return;
        }
        int step = focusStep(key);
        if (step != 0) {
            shown.moveFocus(step);
        } else if (screen.getGameAction(key) == Canvas.FIRE && shown.getFocusedElement() != null) {
            shown.getFocusedElement().handleEvent((byte) 12, null);
        }
    }

    final void onKeyRepeated(int key) {
        if (shown != null && !isBusy()) {
            shown.moveFocus(focusStep(key));
        }
    }

    final void onCommand(int command) {
        if (isBusy()) {
            return;
        }
        if (shown != null) {
            shown.performAction(shown.commandActions[command]);
        } else if (messageActions != null) {
            PacketBuffer args = new PacketBuffer();
            if (messageActions[command] == 6) {
                args.writeString(messageUrl);
                args.writeBoolean(false);
                args.rewind();
            }
            runAction(messageActions[command], args);
        }
    }

    final void onSizeChanged(boolean rebuild) {
        resize = true;
        if (rebuild) {
            build();
            root.resize(screen.getWidth(), screen.getHeight());
        }
    }

    final void onIdle() {
        root.onTick(++ticks);
    }

    final void afterEvent() {
        if (visible && dirty) {
            repaint();
        }
    }

    final SegmentBuffer getPage() {
        return shown;
    }

    final int[] getPixels() {
        return raster == null ? null : raster.getPixels();
    }

    final int getPixelCount() {
        return raster == null ? 0 : raster.getPixelCount();
    }

    final boolean needsResize() {
        return resize;
    }

    final void clearResize() {
        resize = false;
    }

    final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    final void entryLoaded(int id) {
        root.refreshIfImage(id);
    }

    // a page arrived: shown if it is the one being opened, one the server shows (show), or the one shown
    final void segmentsLoaded(int id, SegmentBuffer page, boolean show, boolean multi) {
        if (id == openingId || show || id == currentId) {
            display(id, page);
        }
    }

    final void segmentDataReceived(int id, PacketBuffer data) {
        if (id == currentId && shown != null) {
            shown.append(data);
        }
    }

    public final int getCurrentId() {
        return currentId;
    }

    public final void refresh() {
        dirty = true;
    }

    final boolean hasScratchBuffer() {
        return scratch != null;
    }

    final int[] getScratchBuffer() {
        return scratch;
    }

    private void display(int id, SegmentBuffer page) {
        if (id != currentId && currentId != 0 && !goingBack) {
            history.add(currentId);
        }
        goingBack = false;
        openingId = 0;
        locked = false;
        busy = false;
        currentId = id;
        root.removeAll();
        root.add(page);
        shown = page;
        System.arraycopy(page.tiles, 0, tiles, 0, tiles.length);
        if (page.getFocusedElement() == null) {
            page.moveFocus(1);
        }
        messageActions = null;
        screen.setMenuCommands(page.commandLabels, page.commandTypes);
        dirty = true;
    }

    // shows lines of text in place of the page, with soft keys labelled and run as given
    private void showText(String text, String[] labels, byte[] labelTypes, byte[] commands) {
        shown = null;
        locked = false;
        busy = false;
        root.removeAll();
        GlyphSet set = cache.getGlyphSet(1);
        int width = root.getHeight() - 8;
        for (int start = 0; set != null && start < text.length();) {
            // the rest, or as many whole words as fit the width (at least one)
            int fit = text.length();
            if (TextLine.measure(set, text.substring(start)) > width) {
                int space = text.indexOf(' ', start + 1);
                fit = space < 0 ? fit : space;
                for (int end = text.indexOf(' ', fit + 1); end > 0
                        && TextLine.measure(set, text.substring(start, end)) <= width; end = text.indexOf(' ', end + 1)) {
                    fit = end;
                }
            }
            root.add(new TextLine(4, 0, width, set.height, text.substring(start, fit).trim(), 1, 1, 1));
            start = fit + 1;
        }
        root.layout();
        messageActions = commands;
        screen.setMenuCommands(labels, labelTypes);
        dirty = true;
    }

    public final void show(int id) {
        SegmentBuffer page = cache.lookupPage(id, false);
        if (page != null) {
            display(id, page);
        }
    }

    // shows the page if it is held, else asks for it (true) and shows it when it comes; 0 is no page
    public final boolean open(int id) {
        if (id == 0) {
            return false;
        }
        SegmentBuffer page = cache.lookupPage(id, true);
        if (page == null) {
            openingId = id;
            return true;
        }
        display(id, page);
        return false;
    }

    public final int getHomeId() {
        return HOME_ID;
    }

    public final int getExitId() {
        return EXIT_ID;
    }

    public final void back() {
        if (history.size() > 0) {
            goingBack = true;
            open(history.removeAt(history.size() - 1));
        }
    }

    public final void remove(int id) {
        Element element = shown == null ? null : shown.findById((short) id);
        if (element != null && element.parent != null) {
            element.parent.remove(element);
            shown.keepFocus();
        }
    }

    public final boolean setFocus(int id, byte state) {
        Element element = shown == null ? null : shown.findById((short) id);
        if (element == null) {
            return false;
        }
        element.applyStates(state != 0, true);
        return true;
    }

    public final int getSelectedIndex() {
        for (Element e = shown == null ? null : shown.getFocusedElement(); e != null; e = e.parent) {
            if (e instanceof ListBox) {
                return ((ListBox) e).getSelectedIndex();
            }
        }
        return -1;
    }

    public final int getFormId() {
        return currentId;
    }

    // a request left the page: its answer replaces a page still being opened
    public final void commit() {
        openingId = 0;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            int width = root.getHeight();
            int height = root.getWidth();
            progress.posX = 8;
            progress.posY = (short) (height - 18);
            progress.setHeight((short) (width - 16));
            progress.setWidth((short) 10);
            progress.parent = root;
        }
        dirty = true;
    }

    public final ProgressBar getProgress() {
        return progress;
    }

    public final boolean isBusy() {
        return busy || locked;
    }

    public final void reset() {
        history.clear();
        openingId = 0;
        goingBack = false;
        locked = false;
        busy = false;
    }

    public final void setStatus(String text) {
        showText(text, null, null, null);
    }

    public final void showBusy(String text) {
        showText(text, null, null, null);
        busy = true;
    }

    // a message with soft keys for its help page (when it has one) and to exit
    public final void showMessage(String text, String url) {
        messageUrl = url;
        if (url == null) {
            showText(text, new String[] {"Exit"}, new byte[] {1}, new byte[] {1});
        } else {
            showText(text, new String[] {"Help", "Exit"}, new byte[] {0, 1}, new byte[] {6, 1});
        }
    }

    // a message whose two soft keys run the actions first and second
    public final void showDialog(String text, short first, short second) {
        showText(text, new String[] {"OK", "Cancel"}, new byte[] {0, 1}, new byte[] {(byte) first, (byte) second});
    }

    public final void addComponent(int index, Element element, int flags) {
        root = (Panel) element;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        dirty = true;
    }

    // draws the screen now and shows it
    public final void repaint() {
        ArgbRaster target = getRaster();
        dirty = false;
        target.resetClip();
        fill(target, 0, 0, target.getWidth(), target.getHeight(), 0xFF000000);
        root.render(target, 0, 0, COLORS);
        if (locked) {
            progress.render(target, 0, 0, COLORS);
        }
        screen.flushFrame();
    }

    public final ArgbRaster getRaster() {
        if (raster == null) {
            build();
        }
        return raster;
    }

    // a raster of the canvas's size (on the old one's buffers where they fit) and rows to decode images into
    private void build() {
        raster = new ArgbRaster(screen.getWidth(), screen.getHeight(), tiles, errors, raster);
        scratch = new int[Math.max(screen.getWidth(), screen.getHeight()) * 16];
        dirty = true;
    }
}
