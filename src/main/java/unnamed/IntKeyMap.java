package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A map from int keys to objects.
 */
public final class IntKeyMap {
    private final Hashtable table = new Hashtable();

    public final Object get(int key) {
        return table.get(new Integer(key));
    }

    public final Object put(int key, Object value) {
        return table.put(new Integer(key), value);
    }

    public final Object remove(int key) {
        return table.remove(new Integer(key));
    }

    public final void clear() {
        table.clear();
    }

    public final int[] keys() {
        int[] keys = new int[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); i++) {
            keys[i] = ((Integer) e.nextElement()).intValue();
        }
        return keys;
    }
}
