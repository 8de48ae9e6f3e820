package unnamed;

/**
 * An element holding child elements, drawn in order over its own box and clipped to it. The
 * children's getRelativeY is their top on the screen: the container's own top plus their posY less
 * its scroll; getTopBound and getBottomBound are the visible part of that range.
 */
public abstract class Container extends Element {
    Element[] children = new Element[4];
    int childCount = 0;
    private int scrollY = 0;

    protected Container(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected Container() {
    }

    final void add(Element child) {
        if (childCount == children.length) {
            Element[] grown = new Element[childCount * 2];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        children[childCount++] = child;
        child.parent = this;
    }

    final void remove(Element child) {
        int i = indexOf(child);
        if (i >= 0) {
            System.arraycopy(children, i + 1, children, i, --childCount - i);
            children[childCount] = null;
            child.parent = null;
            invalidate();
        }
    }

    final void removeAll() {
        while (childCount > 0) {
            children[--childCount].parent = null;
            children[childCount] = null;
        }
        scrollY = 0;
    }

    final int indexOf(Element child) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    void readState(PacketBuffer packet) {
        super.readState(packet);
        removeAll();
        int count = packet.readShort();
        for (int i = 0; i < count; i++) {
            add(SegmentBuffer.readElement(packet));
        }
    }

    void render(ArgbRaster dst, int x, int y, int[] colors) {
        renderOverlay(dst, x, y, colors);
        dst.saveClip();
        dst.intersectClip(posX + x, posY + y, getHeight(), getWidth());
        renderSelf(dst, x, y);
        for (int i = 0; i < childCount; i++) {
            children[i].render(dst, posX + x, posY + y - scrollY, colors);
        }
        dst.restoreClip();
    }

    public int getRelativeY() {
        return parent == null ? posY : super.getRelativeY();
    }

    protected int getBottomBound() {
        return parent == null ? posY + getWidth() : super.getBottomBound();
    }

    protected int getTopBound() {
        return parent == null ? posY : super.getTopBound();
    }

    int offsetChildY(short y) {
        return getRelativeY() + y - scrollY;
    }

    void scrollToShowBottom(Element child) {
        scrollY += child.getRelativeY() + child.getWidth() - getBottomBound();
        invalidateArea(0, scrollY, getHeight(), getWidth());
    }

    void scrollToShowTop(Element child) {
        scrollY -= getTopBound() - child.getRelativeY();
        invalidateArea(0, scrollY, getHeight(), getWidth());
    }

    // x and y are in this container's child coordinates
    void invalidateArea(int x, int y, int width, int height) {
        if (parent != null) {
            parent.invalidateArea(posX + x, posY + y - scrollY, width, height);
        }
    }

    void onChildAction(short action) {
        if (parent != null) {
            parent.onChildAction(action);
        }
    }

    Element getActiveChild() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].isActive() && children[i].hasFocus()) {
                return children[i];
            }
        }
        return null;
    }

    // x and y are relative to this container's box
    Element resolveChild(int x, int y) {
        for (int i = childCount; --i >= 0;) {
            Element child = children[i];
            int childX = x - child.posX;
            int childY = y - child.posY + scrollY;
            if (childX >= 0 && childY >= 0 && childX < child.getHeight() && childY < child.getWidth()) {
                return child.resolveChild(childX, childY);
            }
        }
        return this;
    }

    Element findById(short id) {
        Element found = super.findById(id);
        for (int i = 0; found == null && i < childCount; i++) {
            found = children[i].findById(id);
        }
        return found;
    }

    void refreshIfImage(int id) {
        super.refreshIfImage(id);
        for (int i = 0; i < childCount; i++) {
            children[i].refreshIfImage(id);
        }
    }

    void collectValues(StringList values, IntList types) {
        for (int i = 0; i < childCount; i++) {
            children[i].collectValues(values, types);
        }
    }

    void onTick(int ticks) {
        for (int i = 0; i < childCount; i++) {
            children[i].onTick(ticks);
        }
    }
}
