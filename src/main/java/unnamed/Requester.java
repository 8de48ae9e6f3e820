package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The persistent store of resources with ids below -1000, in the Platform's record store. It works
 * on its own thread and hands its results back through the message queue (ResourceSource), so
 * that the ResourceCache takes them on the queue's thread.
 */
public final class Requester implements Runnable {
    private static final int FETCH = 1;
    private static final int SAVE = 2;
    private static final int DROP = 3;
    private static final int REPORT = 4;
    private final ErrorReporter errors;
    private final ResourceSource source;
    private final Platform platform;
    private final FrameBuffer frameBuffer;
    private final ResourceCache cache;
    private final StringList jobs = new StringList();
    // resource id -> Long version to store once its download is complete
    private final IntKeyMap pending = new IntKeyMap();
    private boolean paused = false;
    private boolean running = true;
    private short saved = 0;
    private short failed = 0;

    public Requester(ErrorReporter errors, ResourceSource source, Platform platform, FrameBuffer frameBuffer,
            ResourceCache cache) {
        this.errors = errors;
        this.source = source;
        this.platform = platform;
        this.frameBuffer = frameBuffer;
        this.cache = cache;
        new Thread(this).start();
    }

    /**
     * Loads a stored resource: handed back with sendData, or reported missing with sendAck.
     */
    public final void fetch(long version, int id, byte type) {
        post(new Object[] {new Integer(FETCH), new Long(version), new Integer(id), new Byte(type), null});
    }

    /**
     * Stores the cached resource under the version; one still downloading is stored when complete.
     */
    public final void store(long version, int id, byte type) {
        byte[] data = cache.getEntryData(id, type);
        if (data != null && data[data.length - 1] == 1) {
            pending.remove(id);
            post(new Object[] {new Integer(SAVE), new Long(version), new Integer(id), new Byte(type), data});
            return;
        }
        pending.put(id, new Long(version));
        post(new Object[] {new Integer(DROP), new Long(version), new Integer(id), new Byte(type), null});
    }

    public final void chunkComplete(int id, byte type) {
        Long version = (Long) pending.remove(id);
        if (version != null) {
            store(version.longValue(), id, type);
        }
    }

    public final void pause() {
        synchronized (jobs) {
            paused = true;
        }
    }

    public final void resume() {
        synchronized (jobs) {
            paused = false;
            jobs.notifyAll();
        }
    }

    /**
     * Stops the store: the server keeps none for this client.
     */
    public final void release() {
        synchronized (jobs) {
            running = false;
            jobs.clear();
            jobs.notifyAll();
        }
    }

    /**
     * Drops the work not done yet (at exit).
     */
    public final void cancel() {
        synchronized (jobs) {
            jobs.clear();
        }
    }

    /**
     * Asks for the storage report (3), sent to the server as op 44.
     */
    public final void request(int what) {
        if (what == 3) {
            post(new Object[] {new Integer(REPORT), new Long(0L), new Integer(0), new Byte((byte) 0), null});
        }
    }

    private void post(Object[] job) {
        synchronized (jobs) {
            jobs.add(job);
            jobs.notifyAll();
        }
    }

    public final void run() {
        for (;;) {
            Object[] job;
            synchronized (jobs) {
                while (running && (paused || jobs.isEmpty())) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        // the host interrupts the MIDlet's threads when it is told to quit: only release stops this one
                    }
                }
                if (!running) {
                    break;
                }
                job = (Object[]) jobs.removeAt(0);
            }
            try {
                work(((Integer) job[0]).intValue(), ((Long) job[1]).longValue(), ((Integer) job[2]).intValue(),
                        ((Byte) job[3]).byteValue(), (byte[]) job[4]);
            } catch (RecordStoreException e) {
                errors.logError((short) 125, null, e);
                failed++;
                if (job[0].equals(new Integer(SAVE))) {
                    source.sendNack(((Long) job[1]).longValue(), ((Integer) job[2]).intValue(),
                            ((Byte) job[3]).byteValue());
                } else if (job[0].equals(new Integer(FETCH))) {
                    source.sendAck(((Long) job[1]).longValue(), ((Integer) job[2]).intValue(),
                            ((Byte) job[3]).byteValue());
                }
            }
        }
        Platform.closeStore(errors, platform.store);
    }

    private void work(int kind, long version, int id, byte type, byte[] data) throws RecordStoreException {
        RecordStore store = platform.store;
        Integer record = (Integer) platform.records.get(id);
        switch (kind) {
            case FETCH: {
                byte[] stored = record == null ? null : store.getRecord(record.intValue());
                PacketBuffer packet = stored == null ? null : new PacketBuffer(stored);
                if (packet == null || packet.readInt() != id || packet.readByte() != type
                        || packet.readLong() != version) {
                    source.sendAck(version, id, type);
                    return;
                }
                // the cache's data ends with the complete flag
                byte[] resource = new byte[stored.length - 13 + 1];
                System.arraycopy(stored, 13, resource, 0, stored.length - 13);
                resource[resource.length - 1] = 1;
                source.sendData(version, resource, id, type);
                return;
            }
            case SAVE: {
                PacketBuffer packet = new PacketBuffer(data.length + 12);
                packet.writeInt(id);
                packet.writeByte(type);
                packet.writeLong(version);
                packet.writeBytes(data, 0, data.length - 1);
                if (record == null) {
                    platform.records.put(id, new Integer(store.addRecord(packet.getData(), 0, packet.getLength())));
                } else {
                    store.setRecord(record.intValue(), packet.getData(), 0, packet.getLength());
                }
                saved++;
                source.sendReset(version, id, type);
                return;
            }
            case DROP:
                if (record != null) {
                    platform.records.remove(id);
                    store.deleteRecord(record.intValue());
                }
                return;
            default:
                source.sendHeader(store.getNumRecords(), store.getSize(), store.getSizeAvailable(), saved, failed,
                        store.getVersion());
                frameBuffer.refresh();
        }
    }
}
