package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The open socket connections, by int handle.
 */
public final class Config {
    private final ErrorReporter errors;
    private final IntKeyMap connections = new IntKeyMap();
    private int lastHandle = 0;

    public Config(ErrorReporter errors) {
        this.errors = errors;
    }

    public final int open(String host, int port, String suffix) throws IOException {
        StreamConnection connection = (StreamConnection) Connector.open("socket://" + host + ":" + port + suffix);
        synchronized (connections) {
            connections.put(++lastHandle, connection);
            return lastHandle;
        }
    }

    public final DataInputStream openInput(int handle) throws IOException {
        return get(handle).openDataInputStream();
    }

    public final OutputStream openOutput(int handle) throws IOException {
        return get(handle).openOutputStream();
    }

    public final void release(int handle) {
        StreamConnection connection;
        synchronized (connections) {
            connection = (StreamConnection) connections.remove(handle);
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                errors.logError((short) 41, null, e);
            }
        }
    }

    private StreamConnection get(int handle) throws IOException {
        StreamConnection connection;
        synchronized (connections) {
            connection = (StreamConnection) connections.get(handle);
        }
        if (connection == null) {
            throw new IOException("no connection " + handle);
        }
        return connection;
    }
}
