package unnamed;

/**
 * The HTTP link's worker. SKELETON.
 */
final class IoThread extends Thread {
    private final Connection connection;

    IoThread(Connection connection) {
        this.connection = connection;
    }

    final void cancel() {}

    final boolean hasTimedOut(long millis) { return false; }
}
