package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules of the socket link's channel (MessageChannel through SessionTimer), without a server. */
public class LinkRulesTest {
    private final List<String> events = new ArrayList<String>();
    private final ConnectionListener listener = new ConnectionListener() {
        public void sendOpen() { events.add("open"); }
        public void sendClose() { events.add("close"); }
        public void sendPing() { events.add("ping"); }
        public void sendSync() { events.add("sync"); }
        public void sendPong() { events.add("pong"); }
        public void sendFlags(boolean idle, boolean reached) { events.add("failed " + idle + " " + reached); }
        public void sendNotify() { events.add("notify"); }
        public void sendMessage(int op, PacketBuffer packet) { events.add("op " + op); }
    };
    private final SessionTimer link = new SessionTimer(listener, null, new MessageQueue(null, listener, null), null, "",
            null, new Config(null), "localhost", 1);

    // a server body: u8 op, u32 (ack << 16 | seq)
    private void receive(int op, int ack, int seq) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeByte((byte) op);
        packet.writeInt(ack << 16 | seq);
        packet.rewind();
        link.dispatch(packet);
    }

    // a client packet as Lifecycle.writeHeader starts it: u16 length, u8 op, s64 session id, u32 placeholder
    private void send(int op) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeShort((short) 0);
        packet.writeByte((byte) op);
        packet.writeLong(77L);
        packet.writeInt(0);
        link.sendPacket(packet, (byte) op);
    }

    @Test
    public void sequenceWindowDeliversInOrderAndAsksForResendPastAGap() throws Exception {
        link.setConnected();
        receive(50, 0, 1);
        receive(52, 0, 3);
        receive(60, 0, 0);
        receive(51, 0, 2);
        receive(51, 0, 2);
        assertEquals("in order; ahead held; seq 0 at once; gap filled; duplicate dropped",
                Arrays.asList("op 50", "op 60", "op 51", "op 52"), events);
        assertTrue(link.isIdle());
        receive(70, 0, 30);
        assertEquals(4, events.size());
        assertEquals(Boolean.TRUE, ClientHarness.field(link, "resendRequested"));
    }

    @Test
    public void framesCarryAckAndSequenceAndStayUntilAcked() throws Exception {
        link.state = 2;
        receive(50, 0, 1);
        send(33);
        send(33);
        PacketBuffer first = link.receive(15000);
        assertEquals(first.getLength() - 2, PacketBuffer.getShortAt(first.getData(), 0));
        assertEquals(77L, PacketBuffer.getIntAt(first.getData(), 7));
        assertEquals(1 << 16 | 1, PacketBuffer.getIntAt(first.getData(), 11));
        assertEquals(1 << 16 | 2, PacketBuffer.getIntAt(link.receive(15000).getData(), 11));
        assertNull(link.receive(15000));
        StringList sent = (StringList) ClientHarness.field(link, "sentQueue");
        assertEquals(2, sent.size());
        receive(28, 1, 0);
        assertEquals("the ack of seq 1 drops it", 1, sent.size());
        link.scheduleSend();
        assertEquals("what is not acked goes out again", 2, PacketBuffer.getIntAt(link.receive(15000).getData(), 11) & 0xFFFF);
    }

    @Test
    public void sequencesWrapAfter62000AsTheReceiverExpects() throws Exception {
        link.state = 2;
        link.setConnected();
        java.lang.reflect.Field next = MessageChannel.class.getDeclaredField("nextSequence");
        next.setAccessible(true);
        next.setInt(link, 61999);
        java.lang.reflect.Field base = MessageChannel.class.getDeclaredField("windowBase");
        base.setAccessible(true);
        base.setInt(link, 61998);
        // the link's own frames, taken back by its own receiving side
        for (int op = 50; op < 53; op++) {
            send(op);
            receive(op, 0, PacketBuffer.getIntAt(link.receive(15000).getData(), 11) & 0xFFFF);
        }
        assertEquals(Arrays.asList("op 50", "op 51", "op 52"), events);
    }

    @Test
    public void packetsPastTheWindowAndCloseOnTwoThreadsDoNotDeadlock() throws Exception {
        link.setConnected();
        Thread reader = new Thread() {
            public void run() {
                for (int i = 0; i < 20000; i++) {
                    receive(70, 0, 30);
                }
            }
        };
        Thread closer = new Thread() {
            public void run() {
                for (int i = 0; i < 20000; i++) {
                    link.close();
                }
            }
        };
        reader.setDaemon(true);
        closer.setDaemon(true);
        reader.start();
        closer.start();
        reader.join(10000);
        closer.join(10000);
        assertFalse(reader.isAlive() || closer.isAlive());
    }

    @Test
    public void retryReopensBelowTheLimitAndGivesUpPastIt() {
        link.state = 2;
        send(33);
        // a connect thread is at work already, so the reopened link's own thread leaves at once (no dialling)
        SessionTimer.setWorker(link, new ConnectThread(link));
        link.pendingCount = 5;
        SessionTimer.retry(link);
        assertEquals(Arrays.asList("open"), events);
        assertEquals(1, link.getState());
        link.state = 2;
        SessionTimer.retry(link);
        assertEquals("unsent data, never reached", Arrays.asList("open", "failed false false"), events);
        assertEquals(3, link.getState());
    }
}
