/*
 * Carries packets over a link with sequence numbers, acknowledgement and in-order delivery.
 * enqueue stamps outgoing packets with a length and sequence through writeHeader and keeps them in
 * sentQueue until the peer's acknowledged window removes them. receive hands the sending side one
 * packet per call, preferring a resend request, then queued packets, then a flush packet. Incoming
 * packets pass through dispatch and queueOutOfOrder, which park them in a 20-slot window and
 * deliver them in sequence order. queueLock guards the send side and seqLock the numbering and
 * window; where both are held, queueLock is taken first.
 */
package unnamed;

public abstract class MessageChannel implements NetworkLink
{
	static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32};
	final ConnectionListener listener;
	final ErrorReporter platform;
	final Lifecycle reader;
	final Object waitLock = new Object();
	final Object queueLock
		= new Object();
	final MessageQueue sender;
	final Lifecycle writer;
	private boolean reached = false;
	private final Object reachedLock
		= new Object();
	private boolean flushRequested = false;
	/**
	 * Slot i holds the packet with sequence windowBase + 1 + i, and pendingSequences holds its
	 * type byte, which is passed to the listener.
	 */
	private final PacketBuffer[] pendingPackets
		= new PacketBuffer[20];
	private final int[] pendingSequences
		= new int[20];
	/**
	 * Last sequence delivered in order; it goes back to the peer in the high half of every
	 * outgoing header as the acknowledgement.
	 */
	private int windowBase = 0;
	private final Object seqLock = new Object();
	/**
	 * Runs from 1 to 62000, then starts again at 1.
	 */
	private int nextSequence = 1;
	private final StringList sentQueue
		= new StringList();
	/**
	 * Parallel to sentQueue: the low 16 bits of each packet's sequence, which is 0 for unsequenced
	 * packets.
	 */
	private final IntList ackTimes = new IntList();
	/**
	 * Position in sentQueue of the next packet receive hands out, or -1 when nothing is waiting.
	 */
	private int sendIndex = -1;
	private boolean resendRequested = false;
	private boolean connected = false;
	/**
	 * Bytes held in the receive window; a new packet is refused once it would take this past
	 * 70000.
	 */
	private int queuedBytes = 0;
	protected MessageChannel(ErrorReporter platform, Lifecycle reader, Lifecycle writer,
		ConnectionListener listener, String name, Config transport, MessageQueue sender)
	{
		this.platform = platform;
		this.reader = reader;
		this.writer = writer;
		this.transport = transport;
		this.listener = listener;
		this.sender = sender;
		this.name = name != null ? name : "";
	}
	protected abstract void setState(int newState);
	protected abstract long getWaitTime();
	protected final void markReached()
	{
		synchronized (reachedLock)
		{
			reached = true;
		}
	}
	protected final boolean wasReached()
	{
		boolean result;
		synchronized (reachedLock)
		{
			result = reached;
		}
		return result;
	}
	protected final void requestFlush()
	{
		synchronized (queueLock)
		{
			flushRequested = true;
		}
	}
	protected final int getState()
	{
		int currentState;
		synchronized (stateLock)
		{
			currentState = state;
		}
		return currentState;
	}
	/**
	 * seq acts as a size limit: a longer packet stays in place and null is returned, so it is
	 * offered again on the next call. After the packet at sendIndex is handed out, unsequenced
	 * entries (ackTimes 0) are dropped, while sequenced ones stay for retransmission. A flush
	 * packet goes out only when nothing is queued.
	 */
	protected final PacketBuffer receive(int seq)
	{
		PacketBuffer packet = null;
		synchronized (queueLock)
		{
			if (resendRequested)
			{
				packet = createPacket((byte) 39);
				if (packet.getLength() > seq)
				{
					return null;
				}
				resendRequested = false;
			}
			else
			{
				if (sendIndex >= 0)
				{
					flushRequested = false;
					packet
						= (PacketBuffer) sentQueue
							  .elementAt(sendIndex);
					if (packet.getLength() > seq)
					{
						return null;
					}
					if (ackTimes.get(sendIndex)
						== 0)
					{
						sentQueue.removeAt(sendIndex);
						ackTimes.removeAt(sendIndex);
					}
					else
					{
						sendIndex++;
					}
					// Past the end the cursor parks at -1 until enqueue or scheduleSend restarts
					// it.
					if (sentQueue.size()
						<= sendIndex)
					{
						sendIndex = -1;
					}
				}
				else if (flushRequested)
				{
					packet = createPacket((byte) 32);
					flushRequested = false;
				}
			}
			return packet;
		}
	}
	protected final boolean isIdle()
	{
		boolean idle;
		synchronized (queueLock)
		{
			idle = sendIndex < 0 && !flushRequested
				&& !resendRequested;
		}
		return idle;
	}
	protected final boolean hasPending()
	{
		boolean pending;
		synchronized (queueLock)
		{
			pending = sendIndex >= 0;
		}
		return pending;
	}
	protected final boolean wasConnected()
	{
		return connected;
	}
	protected final void dispatch(PacketBuffer packet)
	{
		// A sequence of 0 skips ordering and goes straight to the listener. Otherwise, for
		// example, with windowBase 10 and slots 0 and 1 filled but 2 empty, two packets are
		// delivered and windowBase becomes 12.
		byte type = (byte) packet.readByte();
		int sequence = packet.readInt();
		boolean outOfOrder = queueOutOfOrder(type, sequence, packet);
		if (outOfOrder)
		{
			listener.sendMessage(type, packet);
			return;
		}
		int index;
		PacketBuffer buffered;

		// deliver every packet that is now in order and move the window past them in one step (sendLogin resets it)
		synchronized (seqLock)
		{
			for (index = 0;
				index < pendingPackets.length
					&& (buffered = pendingPackets[index]) != null;
				index++)
			{
				queuedBytes -= buffered.getLength();
				listener.sendMessage(pendingSequences[index], buffered);
			}
			if (index != 0)
			{
				// Shifts the remaining slots down so slot 0 again stands for the next expected
				// sequence, and clears the vacated tail.
				System.arraycopy(pendingPackets, index,
					pendingPackets, 0,
					pendingPackets.length
						- index);
				System.arraycopy(pendingSequences, index,
					pendingSequences, 0,
					pendingSequences.length
						- index);
				for (int i
					= pendingPackets.length
					- index;
					i < pendingPackets.length; i++)
				{
					pendingPackets[i] = null;
				}
				windowBase += index;
			}
			if (windowBase >= 62000)
			{
				windowBase -= 62000;
			}
		}
	}
	protected final void scheduleSend()
	{
		// Restarts transmission of every unacknowledged packet from the head of sentQueue, adds a
		// resend request only when connected, and wakes all threads waiting on queueLock.
		synchronized (queueLock)
		{
			if (connected)
			{
				resendRequested = true;
			}
			if (!sentQueue.isEmpty())
			{
				sendIndex = 0;
			}
			queueLock.notifyAll();
		}
	}
	protected final void setDisconnected(boolean disconnect)
	{
		synchronized (queueLock)
		{
			resendRequested = false;
			flushRequested = false;
		}
		connected = false;
	}
	private void discardAcked(int timestamp)
	{
		// Removes head entries acknowledged by timestamp, allowing for wrap-around. With ack 100,
		// heads 99 and 100 go and 101 stays; with ack 5, a head of 61990 is at least 2005 and
		// counts as acknowledged. sendIndex drops with each removal so it keeps pointing at the
		// same packet.
		synchronized (queueLock)
		{
			boolean hadPending = sendIndex >= 0;
			for (;;)
			{
				if (sentQueue.isEmpty())
				{
					break;
				}
				if (!(ackTimes.get(0)
								<= timestamp
							&& ackTimes.get(0)
										+ 2000
									>= timestamp
						|| ackTimes.get(0)
							>= timestamp
									+ 2000))
				{
					break;
				}
				sentQueue.removeAt(0);
				ackTimes.removeAt(0);
				sendIndex--;
			}
			// If the cursor fell off the front while packets remain, sending resumes at the new
			// head.
			if (hadPending && !sentQueue.isEmpty()
				&& sendIndex < 0)
			{
				sendIndex = Math.max(sendIndex, 0);
			}
		}
	}
	private boolean isDisconnecting()
	{
		boolean disconnecting;
		synchronized (stateLock)
		{
			disconnecting = state == 4;
		}
		return disconnecting;
	}
	private PacketBuffer createPacket(byte type)
	{
		// Types 39 and 32 get sequence 0, so they are never kept for retransmission and the
		// receiving dispatch delivers them at once.
		PacketBuffer packet = new PacketBuffer(40);
		writer.writeHeader(type, packet);
		packet.rewind();
		writeHeader(packet, type);
		return packet;
	}
	private int nextSequence(boolean commandPresent)
	{
		int sequenceNumber;
		int assignedCommand;
		// windowBase goes in the high half and the sequence in the low half: windowBase 12 with
		// sequence 7 gives 0x000C0007. Without a command the low half is 0 and no sequence is used
		// up.
		synchronized (seqLock)
		{
			int response;
			if (commandPresent)
			{
				if (nextSequence > 62000)
				{
					nextSequence = 1;
				}
				response = nextSequence++;
			}
			else
			{
				response = 0;
			}
			sequenceNumber = response;
			assignedCommand = (windowBase << 16
				& -65536);
		}
		return assignedCommand | sequenceNumber;
	}
	public final boolean isConnected()
	{
		return isOpen() && connected;
	}
	public final void flush()
	{
		// In state 4 this waits once, up to getWaitTime(), for the send queue to empty, then moves
		// to state 5 either way.
		if (isDisconnecting())
		{
			synchronized (waitLock)
			{
				boolean empty;
				synchronized (queueLock)
				{
					empty = sentQueue.isEmpty();
				}
				if (!empty)
				{
					try
					{
						waitLock
							.wait(getWaitTime());
					}
					catch (InterruptedException ignored)
					{
					}
				}
			}
		}
		setState(5);
	}
	public final void sendPacket(PacketBuffer packet, byte type)
	{
		int currentState = getState();
		// States 1 to 3 accept packets directly; in any other state resumeConnection is asked
		// first, and a false answer drops the packet.
		if (currentState == 2 || currentState == 3
			|| currentState == 1
			|| writer.resumeConnection())
		{
			packet.rewind();
			enqueue(packet, type);
		}
	}
	public final boolean isOpen()
	{
		return getState() == 2;
	}
	public final void abort()
	{
		setState(4);
		setState(5);
	}
	public final void setConnected()
	{
		synchronized (queueLock)
		{
			connected = true;
			queueLock.notify();
		}
	}
	public final void close()
	{
		// Clears both directions and restarts numbering at 1 with windowBase 0; connected and
		// sending keep their values.
		synchronized (queueLock)
		{
			flushRequested = false;
			resendRequested = false;
			sentQueue.clear();
			ackTimes.clear();
			sendIndex = -1;
			for (int i = 0; i < 20; i++)
			{
				pendingPackets[i] = null;
			}
			queuedBytes = 0;
			synchronized (seqLock)
			{
				nextSequence = 1;
				windowBase = 0;
			}
		}
	}
	public final void clearBuffers()
	{
		boolean wasOpen = isOpen();
		setState(4);
		// An open, connected channel queues a type 10 packet and stays in state 4; otherwise it
		// moves to state 5 at once.
		if (wasOpen && connected)
		{
			PacketBuffer packet = new PacketBuffer(40);
			writer.writeHeader((byte) 10, packet);
			packet.rewind();
			enqueue(packet, (byte) 10);
		}
		else
		{
			setState(5);
		}
	}
	private int writeHeader(PacketBuffer packet, byte command)
	{
		// Expects the position at the packet start. It writes the frame length (total minus 2)
		// there, steps over the fields before the sequence (more of them for command 1), writes
		// the sequence and returns to the bookmark. The result is the low 16 bits kept in
		// ackTimes.
		short frameLength
			= (short) (packet.getLength() - 2);
		int lengthBookmark = packet.getPosition();
		packet.writeShort(frameLength);
		boolean hasCommand = command != 39
			&& command != 32;
		// step over the header fields that precede the sequence number
		if (command == 1)
		{
			packet.readByte();
			packet.readInt();
			packet.readLong();
			packet.readLong();
			packet.readInt();
			packet.readShort();
			packet.readLong();
		}
		else
		{
			packet.readByte();
			packet.readLong();
		}
		int sequence = nextSequence(hasCommand);
		packet.writeInt(sequence);
		packet.setPosition(lengthBookmark);
		return sequence & '\uffff';
	}
	// the header carries the acknowledged window in its high 16 bits and the sequence in its low 16 bits
	private boolean queueOutOfOrder(int type, int header,
		PacketBuffer packet)
	{
		// Slot is the distance from the expected sequence, wrapping when the sequence is more than
		// 2000 behind: expected 61999 and sequence 3 give slot 62000 - 61999 + 3 = 4. A sequence
		// up to 2000 behind gets slot -1 and is dropped, and only sequence 0 returns true.
		int sequence = header & '\uffff';
		int ackValue = header >> 16 & '\uffff';
		// The peer's window base acknowledges sent packets before the incoming one is placed.
		discardAcked(ackValue);
		synchronized (seqLock)
		{
			int expected = windowBase == 62000 ? 1
				: windowBase + 1;
			if (sequence == 0)
			{
				return true;
			}
			if (expected == sequence)
			{
				pendingPackets[0] = packet;
				pendingSequences[0] = type;
				queuedBytes += packet.getLength();
				return false;
			}
			int slot;
			if (sequence >= expected)
			{
				slot = sequence - expected;
			}
			else if (expected - sequence
				> 2000)
			{
				slot = 62000 - expected + sequence;
			}
			else
			{
				slot = -1;
			}
			// A slot beyond the window, or one that would push queuedBytes past 70000, falls
			// through to ask for a resend; a slot already filled keeps its first packet.
			if (slot < 20 && queuedBytes
						+ packet.getLength()
					<= 70000)
			{
				if (slot >= 0
					&& pendingPackets[slot]
						== null)
				{
					pendingPackets[slot] = packet;
					pendingSequences[slot]
						= type;
					queuedBytes += packet.getLength();
				}
				return false;
			}
		}
		// past the window: resend asked for outside seqLock (receive and close take queueLock, then seqLock)
		scheduleSend();
		return false;
	}
	private void enqueue(PacketBuffer packet, byte command)
	{
		// Once a type 10 packet is queued, sending stays true and every later call returns early,
		// since only this method assigns it. With 100 packets queued, discardAcked on the head's
		// own sequence always removes at least that head.
		int commandId
			= writeHeader(packet, command);
		boolean isFlush = command == 10;
		synchronized (queueLock)
		{
			if (sending)
			{
				return;
			}
			sending = isFlush;
			if (sentQueue.size() >= 100)
			{
				int oldestAck = ackTimes.get(0);
				discardAcked(oldestAck);
			}
			sentQueue.add(packet);
			ackTimes.add(commandId);
			if (sendIndex < 0)
			{
				sendIndex = sentQueue.size() - 1;
				queueLock.notify();
			}
		}
	}
	final Config transport;
	int state = 0;
	final String name;
	final Object stateLock = new Object();
	int pendingCount = 0;
	private boolean sending = false;
}
