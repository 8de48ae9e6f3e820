package unnamed;

/**
 * Starts the program: calls the application's start point at once, so that the controller it
 * creates is there for the MIDlet's pause and destroy calls.
 */
public final class HandlerUI {
    public HandlerUI(HandlerUIIFace app) {
        app.startPoint();
    }
}
