package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A thread that tries to establish a connection in the background
 * and starts the reader and writer threads once it succeeds.
 */
final class ConnectThread extends Thread implements TimeListener {
    private int timeoutId;
    private final SessionTimer timer;

    /**
     * Sets the failure recognition timeout.
     */
    public final void scheduleTimeout() {
        timeoutId = timer.sender.enqueueTimed(this, 10000L);
    }

    /**
     * Creates a new connection establisher.
     */
    private ConnectThread(SessionTimer aThis, byte b) {
        this.timer = aThis;
    }

    /**
     * Establishes the connection.
     * A failed attempt is retried once.
     */
    public final void run() {
        int sockets = -1;
        int attempts;
        synchronized (SessionTimer.getThreadLock(timer)) {
            if (SessionTimer.getWorker(timer) != null) return;
            SessionTimer.setWorker(timer, this);
            timeoutId = timer.sender.enqueueTimed(this, 40000L);

            int retries = 0;
            attempts = 0;
        }
        boolean retry;
        do {
            attempts++;
            retry = false;
            try {
                sockets = this.connectOnce();
            } catch (Exception error) {
                synchronized (SessionTimer.getThreadLock(timer)) {
                    if (SessionTimer.getWorker(timer) == this && timer.getState() == 1) {
                        if (attempts < 2) {
                            retry = true;
                        } else {
                            // closed before the failure is told, as onTimeout does: the reconnect it leads to must find state 0
                            SessionTimer.setWorker(timer, null);
                            timer.setState(0);
                            timer.listener.sendFlags(!timer.hasPending(), timer.wasReached());
                        }
                    }
                }
            }
        } while (retry);
        synchronized (SessionTimer.getThreadLock(timer)) {
            if (timer.getState() == 1 && SessionTimer.getWorker(timer) == this) {
                SessionTimer.setWorker(timer, null);
                if (sockets == -1) {
                    timer.setState(0);
                } else {
                    SessionTimer.setAlarmId(timer, sockets);
                    DataInputStream dataInputStream = null;
                    try {
                        dataInputStream = timer.transport.openInput(
                                SessionTimer.getAlarmId(timer));
                        OutputStream outputStream = timer.transport.openOutput(SessionTimer.getAlarmId(timer));

                        timer.source = new ReaderThread(timer, dataInputStream);
                        timer.sink = new OutputSink(timer, outputStream);

                        timer.setState(2);
                        timer.source.start();
                        timer.sink.start();
                    } catch (IOException ioe) {
                        if (dataInputStream != null) {
                            try {
                                dataInputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                        timer.platform.logError((short) 41, null, ioe);
                        timer.setState(0);
                        timer.listener.sendFlags(!timer.hasPending(), timer.wasReached());
                    }
                }
            } else {
                // the attempt was given up (timeout, reset) while it connected: its socket is not used
                timer.transport.release(sockets);
            }
        }
    }

    /**
     * Called when a scheduled timeout expires.
     * If it is the current timeout of this attempt, the attempt is
     * abandoned and the failure is reported.
     *
     * @param timerId the timeout sequence number
     */
    public final void onTimeout(int timerId) {
        synchronized (SessionTimer.getThreadLock(timer)) {
            if (SessionTimer.getWorker(timer) == this && timerId == timeoutId) {
                SessionTimer.setWorker(timer, null);
                timer.setState(0);
                timer.listener.sendFlags(!timer.hasPending(), timer.wasReached());
            }
        }
    }

    private int connectOnce() throws IOException {
        timer.listener.sendSync();
        int sockets = -1;
        try {
            sockets = timer.transport.open(
                    SessionTimer.getHost(timer), SessionTimer.getPort(timer), timer.name);
            timer.markReached();
        } catch (SecurityException error) {
            timer.platform.logMessage((short) 5, (short) 129, error.getMessage());
            if (SessionTimer.isCancelled(timer)) {
                timer.listener.sendPong();
            } else {
                if (timer.getState() == 1) {
                    timer.listener.sendFlags(false, timer.wasReached());
                }
            }
        }
        return sockets;
    }

    static int clearTimeout(ConnectThread thread, int value) {
        thread.timeoutId = -1;
        return -1;
    }

    ConnectThread(SessionTimer timer) {
        this(timer, (byte) 0);
    }
}
