package unnamed;

/**
 * A growable list of ints.
 */
public final class IntList {
    private int[] values;
    private int count = 0;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        values = new int[Math.max(capacity, 1)];
    }

    public final void add(int value) {
        if (count == values.length) {
            int[] grown = new int[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    public final int get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public final int removeAt(int index) {
        int value = get(index);
        System.arraycopy(values, index + 1, values, index, count - index - 1);
        count--;
        return value;
    }

    public final int size() {
        return count;
    }

    public final void clear() {
        count = 0;
    }
}
