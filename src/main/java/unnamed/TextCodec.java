package unnamed;

/**
 * Decodes the obfuscated strings of the descriptor check.
 */
final class TextCodec {
    private static final int[] KEY = {0, 13, 8, 19, 0, 18, 20, 17, 24};

    static String decode(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append((char) ((bytes[i] + KEY[i % KEY.length]) & 0xFF));
        }
        return buffer.toString();
    }
}
