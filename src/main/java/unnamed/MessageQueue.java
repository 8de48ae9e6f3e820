package unnamed;

/**
 * A message queue processed by a single worker thread.
 * The message queue consists of the following components:
 * <ul>
 * <li>the <i>send queue</i>.
 * To access the send queue, synchronize on it.</li>
 * <li>the <i>processor thread</i>, which is the thread
 * that processes the messages in the send queue.</li>
 * <li>the <i>priority queue</i>, which is a queue of TimeListener notification messages
 * that are ordered by deadline.</li>
 * </ul>
 * The processor thread first takes the head of the priority queue
 * if its deadline has been reached, otherwise the next message
 * in the send queue. While the send queue is empty,
 * it waits up to 150 ms for a message to arrive.
 * <p/>
 * Messages can be posted from {@link Runnable}s,
 * in which case they are executed in the processor thread.
 */
public final class MessageQueue implements ConnectionListener, ResourceSource, Session, ErrorReporter, Runnable {
    private ResourceSource delegate = null;
    private final Session pipeline;
    private final StringList sendQueue = new StringList();
    private final Object lock = new Object();
    private int pendingCount = 0;
    private long lastKeyTime = 0L;
    private final ErrorReporter logger;
    private final ConnectionListener listener;
    private int heldKey = 0;
    private long pressTime = 0L;
    private volatile boolean running = false;
    private final StringList priorityQueue = new StringList();
    private FrameBuffer poller;

    public MessageQueue(ErrorReporter errorReporter, ConnectionListener connectionListener, Session sessionPipeline) {
        logger = errorReporter;
        listener = connectionListener;
        pipeline = sessionPipeline;
    }

    public final void sendKeepAlive() {
        enqueue(new AlarmScheduler(54));
    }

    public final void sendDisconnect() {
        enqueue(new AlarmScheduler(56));
    }

    public final void sendData(long transportCode, byte[] data, int length, byte flags) {
        enqueue(new AlarmScheduler(51, transportCode, data, length, flags));
    }

    public final void sendAck(long transportCode, int sequence, byte status) {
        enqueue(new AlarmScheduler(57, transportCode, sequence, status));
    }

    public final void sendNack(long transportCode, int sequence, byte status) {
        enqueue(new AlarmScheduler(53, transportCode, sequence, status));
    }

    public final void sendReset(long transportCode, int sequence, byte status) {
        enqueue(new AlarmScheduler(52, transportCode, sequence, status));
    }

    public final void sendByte(int value, byte status) {
        enqueue(new AlarmScheduler(58, value, status));
    }

    public final void sendHeader(int intA, int intB, int intC, short shortA, short shortB, int intD) {
        enqueue(new AlarmScheduler(55, intA, intB, intC, shortA, shortB, intD));
    }

    public final void sendOpen() {
        enqueue(new AlarmScheduler(1));
    }

    public final void sendClose() {
        enqueue(new AlarmScheduler(2));
    }

    public final void sendPing() {
        enqueue(new AlarmScheduler(3));
    }

    public final void sendPong() {
        enqueue(new AlarmScheduler(7));
    }

    public final void sendFlags(boolean idle, boolean reached) {
        enqueue(new AlarmScheduler(8, idle, reached));
    }

    public final void sendNotify() {
        enqueue(new AlarmScheduler(41));
    }

    public final int getDebugLevel() {
        return logger.getDebugLevel();
    }

    public final int getReportLevel() {
        return logger.getReportLevel();
    }

    public final void sendCode(int code) {
        enqueue(new AlarmScheduler(59, code));
    }

    public final void canvasHidden() {
        enqueue(new AlarmScheduler(33));
    }

    public final void post(Runnable task) {
        enqueue(new AlarmScheduler(task));
    }

    public final void keyPressed(int keyCode) {
        synchronized (sendQueue) {
            heldKey = keyCode;
            long now = System.currentTimeMillis();
            pressTime = now;
            lastKeyTime = now;
            enqueue(new AlarmScheduler(10, keyCode));
        }
    }

    public final void keyReleased() {
        synchronized (sendQueue) {
            heldKey = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        synchronized (sendQueue) {
            if (heldKey == 0) {
                heldKey = keyCode;
                lastKeyTime = System.currentTimeMillis();
                pressTime = lastKeyTime - 500L - 1L;
            } else if (keyCode == heldKey) {
                lastKeyTime = System.currentTimeMillis();
            } else {
                heldKey = 0;
            }
        }
    }

    public final void sendMessage(int opcode, PacketBuffer payload) {
        enqueue(new AlarmScheduler(opcode, payload));
    }

    public final void menuCommand(int index) {
        enqueue(new AlarmScheduler(9, index));
    }

    public final void pointerDragged(int x, int y) {
        AlarmScheduler eventType = new AlarmScheduler(14, x, y);

        synchronized (sendQueue) {
            if (!sendQueue.isEmpty()) {

                AlarmScheduler top = (AlarmScheduler) sendQueue.elementAt(0);
                if (top.type == eventType.type) {
                    sendQueue.removeAt(0);
                }
            }

            sendQueue.add(eventType);
            sendQueue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y) {
        enqueue(new AlarmScheduler(12, x, y));
    }

    public final void pointerReleased(int x, int y) {
        enqueue(new AlarmScheduler(13, x, y));
    }

    public final void sendSync() {
        enqueue(new AlarmScheduler(32));
    }

    public final void logError(short category, String message, Throwable error) {
        if (logger.getDebugLevel() >= 1) {
            error.printStackTrace();
        }
        if (1 <= Math.max(logger.getDebugLevel(), logger.getReportLevel())) {
            enqueue(new AlarmScheduler(20, category, message, error));
        }
    }

    public final void logCode(short level, short code) {
        if (level <= Math.max(logger.getDebugLevel(), logger.getReportLevel())) {
            enqueue(new AlarmScheduler(21, level, code, null, 0L));
        }
    }

    public final void logMessage(short item, short packType, String data) {
        if (item <= Math.max(logger.getDebugLevel(), logger.getReportLevel())) {
            enqueue(new AlarmScheduler(22, item, packType, data, 0L));
        }
    }

    public final void logTimed(short delta, short timestamp, String message, long numParam) {
        if (delta <= Math.max(logger.getDebugLevel(), logger.getReportLevel())) {
            enqueue(new AlarmScheduler(23, delta, timestamp, message, numParam));
        }
    }

    public final void sizeChanged(boolean rebuild) {
        enqueue(new AlarmScheduler(60, rebuild));
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                AlarmScheduler eventType;
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) {
                        sendQueue.wait(150L);
                    }
                }

                if ((eventType = dequeue()) == null) {
                    poller.onIdle();
                } else {
                    AlarmScheduler e = eventType;

                    try {
                        switch (e.type) {
                            case 1:
                                listener.sendOpen();
                                break;
                            case 2:
                                listener.sendClose();
                                break;
                            case 3:
                                listener.sendPing();
                                break;
                            case 7:
                                listener.sendPong();
                                break;
                            case 8:
                                listener.sendFlags(e.flagA, e.flagB);
                                break;
                            case 59:
                                delegate.sendCode(e.intA);
                                break;
                            case 58:
                                delegate.sendByte(e.intA, e.byteA);
                                break;
                            case 52:
                                delegate.sendReset(e.longA, e.intA, e.byteA);
                                break;
                            case 51:
                                delegate.sendData(e.longA, e.bytes, e.intA, e.byteA);
                                break;
                            case 53:
                                delegate.sendNack(e.longA, e.intA, e.byteA);
                                break;
                            case 57:
                                delegate.sendAck(e.longA, e.intA, e.byteA);
                                break;
                            case 55:
                                delegate.sendHeader(e.intA, e.intB, e.intC, e.shortA, e.shortB, e.intD);
                                break;
                            case 54:
                                delegate.sendKeepAlive();
                                break;
                            case 56:
                                delegate.sendDisconnect();
                                break;
                            case 41:
                                listener.sendNotify();
                                break;
                            case 60:
                                if (poller != null) {
                                    poller.onSizeChanged(e.flagA);
                                }
                                break;
                            case 4:
                                listener.sendMessage(e.intB, e.packet);
                                break;
                            case 11:
                                if (poller != null) {
                                    poller.onKeyRepeated(e.intA);
                                }
                                break;
                            case 13:
                                if (poller != null) {
                                    poller.onPointerReleased(e.intA, e.intB);
                                }
                                break;
                            case 12:
                                if (poller != null) {
                                    poller.onPointerPressed(e.intA, e.intB);
                                }
                                break;
                            case 14:
                                if (poller != null) {
                                    poller.onPointerDragged(e.intA, e.intB);
                                }
                                break;
                            case 9:
                                if (poller != null) {
                                    poller.onCommand(e.intA);
                                }
                                break;
                            case 10:
                                if (poller != null) {
                                    poller.onKeyPressed(e.intA);
                                }
                                break;
                            case 20:
                                logger.logError(e.shortA, e.text, e.error);
                                break;
                            case 22:
                                logger.logMessage(e.shortB, e.shortA, e.text);
                                break;
                            case 23:
                                logger.logTimed(e.shortB, e.shortA, e.text, e.longA);
                                break;
                            case 21:
                                logger.logCode(e.shortB, e.shortA);
                                break;
                            case 30:
                                e.target.onResult(e.text);
                                break;
                            case 31:
                                e.timer.onTimeout(e.sequence);
                                break;
                            case 32:
                                listener.sendSync();
                                break;
                            case 33:
                                pipeline.canvasHidden();
                                break;
                            case 40:
                                e.task.run();
                                break;
                            default:
                                logger.logTimed((short) 2, (short) 70, null, e.type);
                                break;
                        }
                    } catch (Exception error) {
                        logger.logError((short) 91, Integer.toString(e.type), error);
                    }
                }

                poller.afterEvent();

                synchronized (sendQueue) {
                    if (heldKey != 0) {
                        long now = System.currentTimeMillis();
                        SegmentBuffer page = poller.getPage();
                        if ((page != null && page.repeatsKey(heldKey)) && now - lastKeyTime <= 1500L) {
                            if (now - pressTime > 500L) {
                                enqueue(new AlarmScheduler(11, heldKey));
                            }
                        } else {
                            heldKey = 0;
                        }
                    }
                }
            } catch (Throwable errorB) {
                try {
                    logger.logError((short) 71, errorB.toString(), errorB);
                } catch (Throwable t) {
                }
            }
        }
    }

    public final int enqueueTimed(TimeListener timer, long timeout) {
        AlarmScheduler e = new AlarmScheduler(31, timer, timeout, nextSeq());

        synchronized (this.priorityQueue) {
            if (this.priorityQueue.isEmpty()) {
                this.priorityQueue.add(e);
            } else {
                int size = this.priorityQueue.size();
                int i = 0;

                for (; i < size; ++i) {
                    if (e.deadline <= ((AlarmScheduler) this.priorityQueue.elementAt(i)).deadline) {
                        break;
                    }
                }

                this.priorityQueue.insertAt(i, e);
            }
        }

        return e.sequence;
    }

    public final void setDelegate(ResourceSource resourceSource) {
        delegate = resourceSource;
    }

    public final void setPoller(FrameBuffer poller) {
        this.poller = poller;
    }

    public final void stop() {
        running = false;
    }

    private void enqueue(AlarmScheduler item) {
        synchronized (sendQueue) {
            sendQueue.add(item);
            sendQueue.notifyAll();
        }
    }

    private AlarmScheduler dequeue() {
        if (!this.priorityQueue.isEmpty()) {
            AlarmScheduler head;
            boolean expired = true;
            synchronized (this.priorityQueue) {
                if (((head = (AlarmScheduler) this.priorityQueue.elementAt(0)).deadline != 0L) && (System.currentTimeMillis() < head.deadline)) {
                    expired = false;
                }
                if (expired) {
                    return (AlarmScheduler) this.priorityQueue.removeAt(0);
                }
            }
        }

        synchronized (this.sendQueue) {
            return (!this.sendQueue.isEmpty()) ? (AlarmScheduler) this.sendQueue.removeAt(0) : null;
        }
    }

    private int nextSeq() {
        synchronized (this.lock) {
            if (++pendingCount < 0) {
                pendingCount = 0;
            }
            return pendingCount;
        }
    }

    public void sendText(ResultTarget target, String text) {
        this.enqueue(new AlarmScheduler(target, text));
    }
}
