package unnamed;

/**
 * An element holding child elements. SKELETON.
 */
public abstract class Container extends Element {
    protected Container(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected Container() {
    }

    int offsetChildY(short y) { return y; }
    void scrollToShowBottom(Element child) {}
    void scrollToShowTop(Element child) {}
    void invalidateArea(int x, int y, int width, int height) {}
    void onChildAction(short action) {}
    Element getActiveChild() { return null; }
}
