package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

/**
 * The settings, by index. The defaults come from the jar's "/p"; values set at run time are kept in
 * one record store and merged over the defaults at the next start. "/p", the record and the
 * settings of op 54 share one format: s16 count, then per setting s16 index, u8 type and the value
 * (1 string, 2 s32, 3 s64, 4 s16 count of strings).
 */
public final class ResourceBundle {
    private static final String RECORD_NAME = "settings";
    private final ClientMain store;
    private final String version;
    private Object[] values = new Object[32];
    private Object[] changed = new Object[32];

    public ResourceBundle(ClientMain store, String version, ErrorReporter errors, InputStream defaults) {
        this.store = store;
        this.version = version == null ? "" : version;
        try {
            read(ResourceCache.readAll(defaults), false);
        } catch (Exception e) {
            errors.logError((short) 8, "p ", e);
        }
        byte[] saved = store.loadRecord(RECORD_NAME);
        if (saved != null) {
            Object[] base = new Object[values.length];
            System.arraycopy(values, 0, base, 0, base.length);
            try {
                PacketBuffer packet = new PacketBuffer(saved);
                if (this.version.equals(packet.readString())) {
                    read(packet, true);
                }
            } catch (Exception e) {
                // a broken record is ignored and deleted
                errors.logError((short) 8, "s ", e);
                values = base;
                changed = new Object[base.length];
                store.deleteStore(RECORD_NAME);
            }
        }
    }

    public final String getString(int index) {
        return (String) get(index);
    }

    public final String[] getStrings(int index) {
        return (String[]) get(index);
    }

    public final Integer getInteger(int index) {
        return (Integer) get(index);
    }

    public final Long getLong(int index) {
        return (Long) get(index);
    }

    public final void setLong(int index, long value) {
        set(index, new Long(value));
    }

    public final void setString(int index, String value) {
        set(index, value);
    }

    /**
     * Merges the settings in the packet (op 54) and keeps them.
     */
    public final void load(PacketBuffer packet) {
        read(packet, true);
        save();
    }

    public static void writeTo(PacketBuffer packet, ResourceBundle bundle) {
        write(packet, bundle.values);
    }

    private synchronized Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    private void set(int index, Object value) {
        synchronized (this) {
            put(index, value, true);
        }
        save();
    }

    private void put(int index, Object value, boolean keep) {
        if (index >= values.length) {
            Object[] grown = new Object[index + 16];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
            grown = new Object[index + 16];
            System.arraycopy(changed, 0, grown, 0, changed.length);
            changed = grown;
        }
        values[index] = value;
        if (keep) {
            changed[index] = value;
        }
    }

    private synchronized void read(PacketBuffer packet, boolean keep) {
        int count = packet.readShort();
        for (int i = 0; i < count; i++) {
            int index = packet.readShort();
            Object value;
            switch (packet.readByte()) {
                case 1:
                    value = packet.readString();
                    break;
                case 2:
                    value = new Integer(packet.readInt());
                    break;
                case 3:
                    value = new Long(packet.readLong());
                    break;
                case 4:
                    String[] strings = new String[packet.readShort()];
                    for (int k = 0; k < strings.length; k++) {
                        strings[k] = packet.readString();
                    }
                    value = strings;
                    break;
                default:
                    throw new IllegalArgumentException("setting type " + index);
            }
            put(index, value, keep);
        }
    }

    private static void write(PacketBuffer packet, Object[] settings) {
        short count = 0;
        for (int i = 0; i < settings.length; i++) {
            if (settings[i] != null) {
                count++;
            }
        }
        packet.writeShort(count);
        for (int i = 0; i < settings.length; i++) {
            Object value = settings[i];
            if (value == null) {
                continue;
            }
            packet.writeShort((short) i);
            if (value instanceof String) {
                packet.writeByte((byte) 1);
                packet.writeString((String) value);
            } else if (value instanceof Integer) {
                packet.writeByte((byte) 2);
                packet.writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                packet.writeByte((byte) 3);
                packet.writeLong(((Long) value).longValue());
            } else {
                String[] strings = (String[]) value;
                packet.writeByte((byte) 4);
                packet.writeShort((short) strings.length);
                for (int k = 0; k < strings.length; k++) {
                    packet.writeString(strings[k]);
                }
            }
        }
    }

    private void save() {
        PacketBuffer packet = new PacketBuffer(300);
        synchronized (this) {
            packet.writeString(version);
            write(packet, changed);
        }
        store.saveRecord(RECORD_NAME, packet);
    }
}
