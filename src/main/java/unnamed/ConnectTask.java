package unnamed;

/**
 * Opens the Lifecycle's link on the message queue's thread.
 */
final class ConnectTask implements Runnable {
    private final Lifecycle lifecycle;

    ConnectTask(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public final void run() {
        Lifecycle.setReady(lifecycle, true);
        Lifecycle.connectionOf(lifecycle).open();
    }
}
