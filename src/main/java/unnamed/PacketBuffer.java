package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A big-endian byte buffer with one cursor for reads and writes. Writes at the cursor overwrite
 * what is there; the length is the highest position ever written.
 */
public final class PacketBuffer {
    private byte[] data;
    private int position = 0;
    private int length = 0;

    public PacketBuffer() {
        this(40);
    }

    public PacketBuffer(int capacity) {
        data = new byte[Math.max(capacity, 1)];
    }

    public PacketBuffer(byte[] bytes) {
        data = bytes;
        length = bytes.length;
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    public static short getShortAt(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF);
    }

    public static int getIntAt(byte[] bytes, int offset) {
        return getShortAt(bytes, offset) << 16 | getShortAt(bytes, offset + 2) & 0xFFFF;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getOffset() {
        return 0;
    }

    public final int getLength() {
        return length;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int newPosition) {
        position = newPosition;
    }

    public final void rewind() {
        position = 0;
    }

    public final void advance(int count) {
        position += count;
        length = Math.max(length, position);
    }

    public final void ensureCapacity(int extra) {
        int needed = Math.max(position, length) + extra;
        if (needed > data.length) {
            byte[] grown = new byte[Math.max(needed, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
    }

    public final byte[] toByteArray() {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        return copy;
    }

    private int take(int count) {
        if (position + count > length) {
            throw new IllegalArgumentException("read past end");
        }
        int at = position;
        position += count;
        return at;
    }

    public final byte readByte() {
        return data[take(1)];
    }

    public final short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final short readShort() {
        return getShortAt(data, take(2));
    }

    public final int readInt() {
        return getIntAt(data, take(4));
    }

    public final long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public final void readBytes(byte[] target) {
        readBytes(target, 0, target.length);
    }

    public final void readBytes(byte[] target, int offset, int count) {
        System.arraycopy(data, take(count), target, offset, count);
    }

    public final String readString() {
        int count = readShort() & 0xFFFF;
        try {
            return new String(data, take(count), count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final void writeByte(byte value) {
        ensureCapacity(1);
        data[position] = value;
        advance(1);
    }

    public final void writeBoolean(boolean value) {
        writeByte((byte) (value ? 1 : 0));
    }

    public final void writeShort(short value) {
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public final void writeInt(int value) {
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }

    public final void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public final void writeBytes(byte[] bytes, int offset, int count) {
        ensureCapacity(count);
        System.arraycopy(bytes, offset, data, position, count);
        advance(count);
    }

    public final void writeString(String text) {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            writeShort((short) bytes.length);
            writeBytes(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final void writeBuffer(PacketBuffer other) {
        writeBytes(other.data, other.position, other.length - other.position);
    }
}
