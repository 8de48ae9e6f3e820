package unnamed;

/**
 * The resource store's events, forwarded by the message queue on its thread.
 */
public interface ResourceSource {
    void sendKeepAlive();

    void sendDisconnect();

    void sendData(long version, byte[] data, int id, byte type);

    void sendAck(long version, int id, byte type);

    void sendNack(long version, int id, byte type);

    void sendReset(long version, int id, byte type);

    void sendByte(int id, byte type);

    void sendHeader(int count, int size, int free, short stored, short failed, int version);

    void sendCode(int id);
}
