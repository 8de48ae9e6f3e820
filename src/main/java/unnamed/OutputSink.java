package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The socket link's writer: sends the channel's queued frames while it is the link's sink.
 */
final class OutputSink extends Thread {
    private final SessionTimer connection;
    private final OutputStream output;

    OutputSink(SessionTimer connection, OutputStream output) {
        this.connection = connection;
        this.output = output;
    }

    public final void run() {
        try {
            while (connection.sink == this && connection.isActive()) {
                PacketBuffer packet;
                synchronized (connection.queueLock) {
                    if (connection.isIdle()) {
                        connection.queueLock.wait(1000L);
                    }
                    // a sink that was replaced takes nothing: the resend request (39) is taken once
                    packet = connection.sink == this ? connection.receive(15000) : null;
                }
                if (packet != null && connection.sink == this) {
                    output.write(packet.getData(), 0, packet.getLength());
                    output.flush();
                }
            }
        } catch (Exception e) {
            if (connection.sink == this && connection.isActive()) {
                SessionTimer.retry(connection);
                connection.platform.logMessage((short) 5, (short) 43, new StringBuffer().append(e).append(": ")
                        .append(e.getMessage()).append((e instanceof InterruptedIOException) ? "INTERRUPTED" : "")
                        .toString());
            }
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
    }
}
