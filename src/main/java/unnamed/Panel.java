package unnamed;

/**
 * The root of the screen: it holds the page shown, or the client's own lines of text.
 */
public final class Panel extends Container {
    private final FrameBuffer frameBuffer;
    private int layout = 0;
    private int style = 0;

    public Panel(int x, int y, int width, int height, FrameBuffer frameBuffer) {
        super(x, y, width, height);
        this.frameBuffer = frameBuffer;
    }

    // layout 1: the children are stacked in the middle of the panel
    public final void setLayout(int layout) {
        this.layout = layout;
    }

    // style 1: the panel is filled with the background colour
    public final void setStyle(int style) {
        this.style = style;
    }

    final void layout() {
        if (layout == 1) {
            int total = 0;
            for (int i = 0; i < childCount; i++) {
                total += children[i].getWidth();
            }
            int y = (getWidth() - total) / 2;
            for (int i = 0; i < childCount; i++) {
                children[i].posX = (short) ((getHeight() - children[i].getHeight()) / 2);
                children[i].posY = (short) y;
                y += children[i].getWidth();
            }
        }
    }

    final void resize(int width, int height) {
        setHeight((short) width);
        setWidth((short) height);
        layout();
    }

    void render(ArgbRaster dst, int x, int y, int[] colors) {
        if (style == 1) {
            FrameBuffer.fill(dst, posX + x, posY + y, getHeight(), getWidth(), colors[0]);
        }
        super.render(dst, x, y, colors);
    }

    void invalidateArea(int x, int y, int width, int height) {
        frameBuffer.setDirty(true);
    }

    ErrorReporter getErrors() {
        return frameBuffer.errors;
    }

    Lifecycle getLifecycle() {
        return frameBuffer.lifecycle;
    }

    ResourceCache getCache() {
        return frameBuffer.cache;
    }

    ImageDecoder getScreen() {
        return frameBuffer.screen;
    }

    FrameBuffer getFrameBuffer() {
        return frameBuffer;
    }
}
