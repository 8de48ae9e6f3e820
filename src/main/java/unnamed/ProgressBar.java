package unnamed;

/**
 * A progress bar. SKELETON.
 */
public final class ProgressBar extends Element {
    public final void setValue(short value) {}
    void render(ArgbRaster dst, int x, int y, int[] colors) {}
}
