package unnamed;

/**
 * Notified on the message queue's thread when a timer set with MessageQueue.enqueueTimed expires.
 */
public interface TimeListener {
    void onTimeout(int id);
}
