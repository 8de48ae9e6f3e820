package unnamed;

/**
 * An entry of the ResourceCache: a page (type 0) or a resource's data (type 1), linked into the
 * cache's usage list.
 */
final class CacheEntry {
    final byte type;
    final int id;
    int size;
    final SegmentBuffer segments;
    // the last byte is 1 once the data is complete
    byte[] data;
    final boolean pinned;
    final boolean stale;
    boolean marked = false;
    CacheEntry prev;
    CacheEntry next;

    CacheEntry(byte type, int id, SegmentBuffer segments, int size, byte[] data, boolean pinned, boolean stale) {
        this.type = type;
        this.id = id;
        this.segments = segments;
        this.size = size;
        this.data = data;
        this.pinned = pinned;
        this.stale = stale;
    }

    static CacheEntry create(int id) {
        return new CacheEntry((byte) 1, id, null, 0, null, false, false);
    }

    static CacheEntry createSentinel() {
        return new CacheEntry((byte) 1, 0, null, 0, null, true, false);
    }
}
