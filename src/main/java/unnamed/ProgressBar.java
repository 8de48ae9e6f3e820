package unnamed;

/**
 * The progress bar shown over the page while the UI is locked (action 19): value is in percent.
 */
public final class ProgressBar extends Element {
    private short value = 0;

    ProgressBar(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public final void setValue(short value) {
        this.value = value;
        invalidate();
    }

    void render(ArgbRaster dst, int x, int y, int[] colors) {
        int width = getHeight();
        FrameBuffer.fill(dst, posX + x, posY + y, width, getWidth(), colors[2]);
        FrameBuffer.fill(dst, posX + x + 1, posY + y + 1, (width - 2) * value / 100,
                getWidth() - 2, colors[3]);
    }
}
