package unnamed;

/**
 * An event listener that gets notified about connection events
 * like connection establishing and termination.
 *
 */
public interface ConnectionListener {
    void sendOpen();
    void sendClose();
    void sendPing();
    void sendSync();
    void sendPong();
    void sendFlags(boolean idle, boolean reached);
    void sendNotify();
    void sendMessage(int messageId, PacketBuffer msg);
}
