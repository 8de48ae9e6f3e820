package unnamed;

/**
 * A MessageChannel using HTTP connections
 * to send messages to the server.
 */
public final class Connection extends MessageChannel implements TimeListener {
    private static final int[] STATES = {POWERS_OF_TWO[2] | POWERS_OF_TWO[4], 0, POWERS_OF_TWO[0] | POWERS_OF_TWO[4], 0, POWERS_OF_TWO[5], 0};
    private IoThread readerThread = null;
    private IoThread writerThread = null;
    private final String contentType;
    private int timeoutId;
    private boolean connected2 = false;
    private final String url;
    private final Object seqLock = new Object();
    private int seqCounter = 0;
    private boolean useSingleThread = false;
    private long retryDelay = 3000L;
    private final Object readLock = new Object();
    private boolean retryPending = false;
    private long retryDeadline = 0L;
    private final Object writeLock = new Object();
    private boolean reconnectPending = false;
    private int failCount = 0;
    private final Object threadLock = new Object();

    public Connection(ConnectionListener connectionListener, ErrorReporter errorReporter, MessageQueue queue, Lifecycle controller, Lifecycle proxy, boolean secure, String name, String contentType, String host, int port, Config config) {
        super(errorReporter, proxy, controller, connectionListener, name, config, queue);

        useSingleThread = false;
        this.contentType = contentType;

        if (port == 80) {
            url = new StringBuffer().append(secure ? "https://" : "http://").append(host).append("/").toString();
            return;
        }
        url = new StringBuffer().append(secure ? "https://" : "http://").append(host).append(":").append(port).append("/").toString();
    }

    protected final void setState(int newState) {
        synchronized (stateLock) {
            if (newState == state) {
                return;
            }

            if ((newState < 0) || (newState >= POWERS_OF_TWO.length)) {
                return;
            }

            if ((POWERS_OF_TWO[newState] & STATES[state]) == 0) {
                return;
            }

            state = newState;
            switch (newState) {
                case 0:
                    this.closeThreads();
                    listener.sendClose();
                    return;
                case 2:
                    pendingCount = 2;
                    listener.sendOpen();

                    synchronized (threadLock) {
                        readerThread = new IoThread(this);
                        readerThread.start();
                        if (!useSingleThread) {
                            writerThread = new IoThread(this);
                            writerThread.start();
                        }
                    }


                    listener.sendPing();
                    return;
                case 5:
                    this.closeThreads();
                    return;
                default:
                    return;
            }
        }
    }

    public final void sendHeader(short i) {

    }

    protected final long getWaitTime() {
        return 5000L;
    }

    private boolean isDisconnecting() {
        boolean ok;
        synchronized (stateLock) {
            ok = (state == 2 || state == 4);
        }
        return ok;
    }

    public final void open() {
        setState(2);
        timeoutId = sender.enqueueTimed(this, 30000L);
    }

    public final void retry() {
        timeoutId = sender.enqueueTimed(this, 30000L);

    }

    public final void onTimeout(int timerId) {
        if (this.timeoutId == timerId && isOpen()) {
            boolean flag = true;
            synchronized (this.threadLock) {
                if ((this.readerThread == null || !this.readerThread.hasTimedOut(45000L)) && (this.writerThread == null || !this.writerThread.hasTimedOut(45000L)) && (this.connected2)) {
                    flag = false;
                }
            }

            if (flag) {
                setState(0);
                listener.sendFlags(!hasPending(), wasReached());
                return;
            }

            this.timeoutId = sender.enqueueTimed(this, 30000L);
        }
    }

    private int nextSeqValue() {
        synchronized (this.seqLock) {
            return ++this.seqCounter;
        }
    }

    private void closeThreads() {
        synchronized (this.threadLock) {
            if (readerThread != null) {
                readerThread.cancel();
            }
            if (writerThread != null) {
                writerThread.cancel();
            }
            readerThread = null;
            writerThread = null;
        }

        synchronized (this.queueLock) {
            this.queueLock.notifyAll();
        }
    }

    public final void shutdown() {
        timeoutId = -1;
    }

    // Accessors used by the I/O threads.

    static boolean checkDisconnecting(Connection connection) {
        return connection.isDisconnecting();
    }

    static boolean usesSingleThread(Connection connection) {
        return connection.useSingleThread;
    }

    static long getRetryDelay(Connection connection) {
        return connection.retryDelay;
    }

    static int getFailCount(Connection connection) {
        return connection.failCount;
    }

    static int incrementFailCount(Connection connection) {
        return ++connection.failCount;
    }

    static Object getReadLock(Connection connection) {
        return connection.readLock;
    }

    static boolean isRetryPending(Connection connection) {
        return connection.retryPending;
    }

    static long getRetryDeadline(Connection connection) {
        return connection.retryDeadline;
    }

    static boolean clearRetryPending(Connection connection, boolean ignored) {
        connection.retryPending = false;
        return false;
    }

    static boolean isReconnectPending(Connection connection) {
        return connection.reconnectPending;
    }

    static Object getWriteLock(Connection connection) {
        return connection.writeLock;
    }

    static int nextSequence(Connection connection) {
        return connection.nextSeqValue();
    }

    static String getUrl(Connection connection) {
        return connection.url;
    }

    static Object getThreadLock(Connection connection) {
        return connection.threadLock;
    }

    static IoThread getReaderThread(Connection connection) {
        return connection.readerThread;
    }

    static IoThread getWriterThread(Connection connection) {
        return connection.writerThread;
    }

    static void dropWriterThread(Connection connection) {
        synchronized (connection.threadLock) {
            connection.writerThread.cancel();
            connection.writerThread = null;
            connection.useSingleThread = true;
        }
    }

    static void setFastRetry(Connection connection, boolean fast) {
        if (fast) {
            connection.retryDelay = 500L;
            return;
        }
        connection.retryDelay = 3000L;
    }

    static boolean markConnected(Connection connection, boolean ignored) {
        connection.connected2 = true;
        return true;
    }

    static void scheduleRetry(Connection connection) {
        if (++connection.pendingCount > 6) {
            connection.setState(0);
            connection.listener.sendFlags(!connection.hasPending(), connection.wasReached());
            return;
        }
        connection.retryDeadline = System.currentTimeMillis() + 5000L;
        connection.retryPending = true;
    }

    static int decrementFailCount(Connection connection) {
        return --connection.failCount;
    }

    static String getContentType(Connection connection) {
        return connection.contentType;
    }

    static boolean markReconnectPending(Connection connection, boolean ignored) {
        connection.reconnectPending = true;
        return true;
    }
}
