package unnamed;

/**
 * A text line the user edits: firing it opens the platform's text box, whose result it takes.
 */
final class TextField extends TextLine implements ResultTarget {
    private String title;
    private int maxLength;
    private boolean multiLine;

    void readState(PacketBuffer packet) {
        super.readState(packet);
        title = packet.readString();
        maxLength = packet.readShort();
        multiLine = packet.readBoolean();
    }

    boolean handleEvent(byte type, byte[] data) {
        if (type == 12) {
            getScreen().showTextInput(text, title, this, multiLine, maxLength);
            return true;
        }
        return super.handleEvent(type, data);
    }

    public void onResult(String result) {
        text = result;
        invalidate();
    }

    void collectValues(StringList values, IntList types) {
        values.add(text);
        types.add(1);
    }
}
