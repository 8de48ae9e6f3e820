package unnamed;

/**
 * The screen the UI manager draws into, and the platform's image decoder.
 */
public interface ImageDecoder {
    void setFrameBuffer(FrameBuffer buffer);

    void activate();

    void flushFrame();

    boolean decodeRgb(byte[] data, int length, int width, int x, int y, int height, int[] rgb);

    int getWidth();

    int getHeight();

    boolean hasPointerEvents();

    int getGameAction(int keyCode);

    void setMenuCommands(String[] commands, byte[] types);

    void showTextInput(String text, String title, ResultTarget target, boolean allowMultiLine, int maxLength);
}
