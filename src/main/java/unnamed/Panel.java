package unnamed;

/**
 * A container laid out by the client: the root of the screen. SKELETON.
 */
public final class Panel extends Container {
    private final FrameBuffer frameBuffer;

    public Panel(int x, int y, int width, int height, FrameBuffer frameBuffer) {
        super(x, y, width, height);
        this.frameBuffer = frameBuffer;
    }

    public final void setLayout(int layout) {}
    public final void setStyle(int style) {}
    void render(ArgbRaster dst, int x, int y, int[] colors) {}
}
