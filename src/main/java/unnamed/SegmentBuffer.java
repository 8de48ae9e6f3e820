package unnamed;

/**
 * A page: the root container of a page's elements. SKELETON.
 */
public final class SegmentBuffer extends Container {
    private final FrameBuffer frameBuffer;

    public SegmentBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    final void read(PacketBuffer data) {}
    final void append(PacketBuffer data) {}
    final void update(PacketBuffer data) {}
    final boolean isInUse() { return false; }
    final boolean accepts(int key) { return false; }
    final Element getFocusedElement() { return null; }
    final boolean performAction(short action) { return false; }
    void render(ArgbRaster dst, int x, int y, int[] colors) {}
}
