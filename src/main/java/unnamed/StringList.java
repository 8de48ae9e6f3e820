package unnamed;

import java.util.Vector;

/**
 * A list of objects; its users synchronize on the list itself.
 */
public final class StringList {
    private final Vector items = new Vector();

    public final void add(Object item) {
        items.addElement(item);
    }

    public final Object elementAt(int index) {
        return items.elementAt(index);
    }

    public final void insertAt(int index, Object item) {
        items.insertElementAt(item, index);
    }

    public final Object removeAt(int index) {
        Object item = items.elementAt(index);
        items.removeElementAt(index);
        return item;
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    public final int size() {
        return items.size();
    }

    public final void clear() {
        items.removeAllElements();
    }
}
