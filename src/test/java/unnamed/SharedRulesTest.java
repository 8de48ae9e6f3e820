package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SharedRulesTest {
    /** A channel that is open, so that packets are framed and queued as on a live link. */
    static final class OpenChannel extends MessageChannel {
        OpenChannel() {
            super(null, null, null, null, null, null, null);
            state = 2;
        }

        protected void setState(int newState) {
            state = newState;
        }

        protected long getWaitTime() {
            return 0L;
        }

        public void open() {}

        public void retry() {}

        public void sendHeader(short value) {}

        public void shutdown() {}
    }

    @Test
    public void loginFramingPatchesLengthAndSequenceInPlace() {
        OpenChannel channel = new OpenChannel();
        PacketBuffer login = new PacketBuffer(110);
        login.writeShort((short) 0);
        login.writeByte((byte) 1);
        login.writeInt(102);
        login.writeLong(-1L);
        login.writeLong(-1L);
        login.writeInt(1);
        login.writeShort((short) 1);
        login.writeLong(0L);
        login.writeInt(0);
        login.writeShort((short) 240);
        channel.sendPacket(login, (byte) 1);

        PacketBuffer sent = channel.receive(15000);
        assertSame(login, sent);
        assertEquals(43, sent.getLength());
        assertEquals(41, PacketBuffer.getShortAt(sent.getData(), 0));
        assertEquals(0L, readLongAt(sent, 29));
        assertEquals(1, PacketBuffer.getIntAt(sent.getData(), 37));
        assertEquals(240, PacketBuffer.getShortAt(sent.getData(), 41));
    }

    private static long readLongAt(PacketBuffer packet, int offset) {
        PacketBuffer copy = new PacketBuffer(packet.toByteArray());
        copy.setPosition(offset);
        return copy.readLong();
    }

    @Test
    public void timedEventsRunInDeadlineOrder() {
        MessageQueue queue = new MessageQueue(null, null, null);
        TimeListener late = new TimeListener() {
            public void onTimeout(int id) {}
        };
        TimeListener early = new TimeListener() {
            public void onTimeout(int id) {}
        };
        TimeListener middle = new TimeListener() {
            public void onTimeout(int id) {}
        };
        int lateId = queue.enqueueTimed(late, 3000L);
        int earlyId = queue.enqueueTimed(early, 1000L);
        int middleId = queue.enqueueTimed(middle, 2000L);
        assertEquals(lateId + 1, earlyId);
        assertEquals(earlyId + 1, middleId);
        StringList timed = (StringList) field(queue, "priorityQueue");
        assertSame(early, ((AlarmScheduler) timed.elementAt(0)).timer);
        assertSame(middle, ((AlarmScheduler) timed.elementAt(1)).timer);
        assertSame(late, ((AlarmScheduler) timed.elementAt(2)).timer);
        assertEquals(middleId, ((AlarmScheduler) timed.elementAt(1)).sequence);
    }

    private static Object field(Object owner, String name) {
        try {
            return ClientHarness.field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
