package unnamed;

/**
 * The UI manager. SKELETON: members as their callers use them; bodies are filled in by the UI work.
 */
public final class FrameBuffer implements CacheListener {
    private final ErrorReporter errors;
    private final ResourceCache cache;
    private final ImageDecoder screen;
    private final Lifecycle lifecycle;
    private final MessageQueue queue;
    private final ResourceBundle bundle;
    private Requester requester;

    public FrameBuffer(ErrorReporter errors, ResourceCache cache, ImageDecoder screen, Lifecycle lifecycle,
            MessageQueue queue, Lifecycle actions, ResourceBundle bundle) {
        this.errors = errors;
        this.cache = cache;
        this.screen = screen;
        this.lifecycle = lifecycle;
        this.queue = queue;
        this.bundle = bundle;
    }

    public final void registerOpcodes(IntList opcodes) {}
    public final void handleCommand(int opcode, PacketBuffer packet) {}
    public final void setRequester(Requester requester) { this.requester = requester; }

    final void onPair(int x, int y) {}
    final void onTriple(int x, int y) {}
    final void onReplace(int x, int y) {}
    final void onPingStart(int key) {}
    final void onPingRepeat(int key) {}
    final void onPoll(int command) {}
    final void onState(boolean rebuild) {}
    final void onIdle() {}
    final void afterEvent() {}
    final SegmentBuffer getBuffer() { return null; }

    final int[] getPixels() { return null; }
    final int getPixelCount() { return 0; }
    final boolean needsResize() { return false; }
    final void clearResize() {}
    final void setDirty(boolean dirty) {}

    final void entryLoaded(int id) {}
    final void segmentsLoaded(int id, SegmentBuffer page, boolean binary, boolean multi) {}
    final void segmentDataReceived(int id, PacketBuffer data) {}
    public final int getCurrentId() { return 0; }
    public final void refresh() {}

    final boolean hasScratchBuffer() { return false; }
    final int[] getScratchBuffer() { return null; }

    public final void show(int id) {}
    public final boolean open(int id) { return false; }
    public final int getHomeId() { return 0; }
    public final int getExitId() { return 0; }
    public final void back() {}
    public final void remove(int id) {}
    public final boolean accept(int id, byte state) { return false; }
    public final int getSelectedIndex() { return -1; }
    public final int getFormId() { return 0; }
    public final void commit() {}
    public final void setLocked(boolean locked) {}
    public final ProgressBar getProgress() { return null; }
    public final boolean isBusy() { return false; }
    public final void reset() {}
    public final void setStatus(String text) {}
    public final void showBusy(String text) {}
    public final void showMessage(String text, String url) {}
    public final void showDialog(String text, short first, short second) {}
    public final void addComponent(int index, Element element, int flags) {}
    public final void setVisible(boolean visible) {}
    public final void repaint() {}
    public final ArgbRaster getRaster() { return null; }
}
