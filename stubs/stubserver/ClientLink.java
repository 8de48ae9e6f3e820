/*
 * STAND-IN for the product's remote-UI server, which can't be had: one client session of the
 * stand-in server (StubServer). Not part of the product.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * One client session (the framing of MessageChannel): numbers the server's packets 1, 2, 3 ...
 * from the login, keeps them until the client acks them, takes the client's packets in sequence
 * order (holding those that come ahead, dropping those taken already) and acks them in the header
 * of every frame.
 */
public final class ClientLink {
    public final long sessionId;
    /** The client's user token: the one its login carried, or the one the server gave it in 53. */
    public final long userToken;
    private int nextSeq = 1;
    private int taken = 0;
    private int ackSent = 0;
    private int duplicates = 0;
    private final List<Frame> unacked = new ArrayList<Frame>();
    private final List<Frame> outbox = new ArrayList<Frame>();
    private final TreeMap<Integer, byte[]> ahead = new TreeMap<Integer, byte[]>();
    private OutputStream socketOut;

    ClientLink(long sessionId, long userToken) {
        this.sessionId = sessionId;
        this.userToken = userToken;
    }

    /** Queues a numbered packet for the client: written to the socket at once, or sent with the next HTTP reply. */
    public synchronized void send(int op, byte[] payload) {
        Frame frame = new Frame(op, nextSeq, payload);
        nextSeq = nextSeq >= 62000 ? 1 : nextSeq + 1;
        unacked.add(frame);
        outbox.add(frame);
        pump();
    }

    /** The packets the client has not acked yet. */
    public synchronized int unacked() {
        return unacked.size();
    }

    /** The client packets that came again after being taken (and were dropped). */
    public synchronized int duplicates() {
        return duplicates;
    }

    synchronized void acked(int ack) {
        while (!unacked.isEmpty() && unacked.get(0).seq <= ack) {
            unacked.remove(0);
        }
    }

    /** The client bodies to handle now, in order: seq 0 at once, the next expected and those held behind it. */
    synchronized List<byte[]> accept(int seq, byte[] body) {
        List<byte[]> ready = new ArrayList<byte[]>();
        if (seq == 0) {
            ready.add(body);
        } else if (seq <= taken || ahead.containsKey(seq)) {
            duplicates++;
        } else if (seq == taken + 1) {
            ready.add(body);
            taken = seq;
            while (ahead.containsKey(taken + 1)) {
                ready.add(ahead.remove(++taken));
            }
        } else {
            ahead.put(seq, body);
        }
        return ready;
    }

    /** Op 39: everything not acked goes out again. */
    synchronized void resend() {
        for (Frame frame : unacked) {
            if (!outbox.contains(frame)) {
                outbox.add(frame);
            }
        }
        pump();
    }

    /** Sends an ack-only packet (op 28, seq 0: the client does nothing with it) when nothing else carries the ack. */
    synchronized void ackIfNeeded() {
        if (ackSent != taken && outbox.isEmpty()) {
            outbox.add(new Frame(28, 0, new byte[0]));
            pump();
        }
    }

    synchronized void bind(OutputStream out) {
        socketOut = out;
        pump();
    }

    synchronized void unbind(OutputStream out) {
        if (socketOut == out) {
            socketOut = null;
        }
    }

    /** The HTTP reply: every queued frame. */
    synchronized byte[] drain() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Frame frame : outbox) {
            encode(frame, out);
        }
        outbox.clear();
        return out.toByteArray();
    }

    private void pump() {
        if (socketOut == null || outbox.isEmpty()) {
            return;
        }
        try {
            socketOut.write(drain());
            socketOut.flush();
        } catch (IOException e) {
            socketOut = null;
        }
    }

    // u16 length, u8 op, u32 (ack << 16 | seq), payload
    private void encode(Frame frame, ByteArrayOutputStream out) {
        byte[] payload = frame.payload;
        int length = 5 + payload.length;
        int header = taken << 16 | frame.seq;
        out.write(length >> 8);
        out.write(length);
        out.write(frame.op);
        out.write(header >>> 24);
        out.write(header >> 16);
        out.write(header >> 8);
        out.write(header);
        out.write(payload, 0, payload.length);
        ackSent = taken;
    }

    private static final class Frame {
        final int op;
        final int seq;
        final byte[] payload;

        Frame(int op, int seq, byte[] payload) {
            this.op = op;
            this.seq = seq;
            this.payload = payload;
        }
    }
}
