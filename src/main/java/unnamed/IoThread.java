package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP link's worker: POSTs the channel's queued frames (a poll that carries an ack when there
 * are none) and dispatches the frames of the reply, while it is one of the link's threads.
 */
final class IoThread extends Thread {
    private final Connection connection;
    private boolean cancelled = false;
    private long requestStart = 0L;

    IoThread(Connection connection) {
        this.connection = connection;
    }

    public final void run() {
        while (isCurrent()) {
            if (Connection.isRetryPending(connection)) {
                long left = Connection.getRetryDeadline(connection) - System.currentTimeMillis();
                if (left > 0L) {
                    waitIdle(left, false);
                    continue;
                }
                Connection.clearRetryPending(connection, false);
            }
            if (connection.isIdle()) {
                connection.requestFlush();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            PacketBuffer packet;
            while ((packet = connection.receive(15000 - body.size())) != null) {
                body.write(packet.getData(), 0, packet.getLength());
            }
            if (body.size() == 0) {
                waitIdle(Connection.getRetryDelay(connection), true);
                continue;
            }
            connection.listener.sendSync();
            try {
                requestStart = System.currentTimeMillis();
                boolean received = exchange(body.toByteArray());
                Connection.markConnected(connection, true);
                connection.markReached();
                connection.pendingCount = 0;
                Connection.setFastRetry(connection, received);
                waitIdle(Connection.getRetryDelay(connection), true);
            } catch (Exception e) {
                if (isCurrent()) {
                    Connection.scheduleRetry(connection);
                    connection.scheduleSend();
                    connection.platform.logMessage((short) 5, (short) 43, e.toString());
                }
            } finally {
                requestStart = 0L;
            }
        }
    }

    final void cancel() {
        cancelled = true;
    }

    final boolean hasTimedOut(long millis) {
        long start = requestStart;
        return start != 0L && System.currentTimeMillis() - start > millis;
    }

    private boolean isCurrent() {
        return !cancelled && Connection.checkDisconnecting(connection);
    }

    private void waitIdle(long millis, boolean onlyWhenIdle) {
        synchronized (connection.queueLock) {
            if (isCurrent() && (!onlyWhenIdle || connection.isIdle())) {
                try {
                    connection.queueLock.wait(millis);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    // one request: the frames go out as the body, the reply's frames (u16 length + body) are dispatched
    private boolean exchange(byte[] frames) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open(Connection.getUrl(connection), Connector.READ_WRITE);
        try {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", Connection.getContentType(connection));
            OutputStream out = http.openOutputStream();
            out.write(frames);
            out.close();
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            DataInputStream in = http.openDataInputStream();
            boolean received = false;
            try {
                int high;
                while ((high = in.read()) >= 0) {
                    int length = high << 8 | in.readUnsignedByte();
                    if (length > 15000) {
                        throw new IOException("MTL:" + length);
                    }
                    byte[] frame = connection.reader.allocate(length);
                    if (frame == null) {
                        throw new IOException("E204");
                    }
                    in.readFully(frame);
                    synchronized (Connection.getReadLock(connection)) {
                        connection.dispatch(new PacketBuffer(frame));
                    }
                    received = true;
                }
            } finally {
                in.close();
            }
            return received;
        } finally {
            http.close();
        }
    }
}
