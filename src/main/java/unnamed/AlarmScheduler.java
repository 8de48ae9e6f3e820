package unnamed;

/**
 * An event of the MessageQueue: its type and the values MessageQueue.run hands on.
 * Timer events (type 31) carry the deadline that orders the timed queue.
 */
final class AlarmScheduler {
    final int type;
    int intA;
    int intB;
    int intC;
    int intD;
    short shortA;
    short shortB;
    long longA;
    byte byteA;
    byte[] bytes;
    boolean flagA;
    boolean flagB;
    PacketBuffer packet;
    String text;
    Throwable error;
    ResultTarget target;
    TimeListener timer;
    int sequence;
    long deadline;
    Runnable task;

    AlarmScheduler(int type) {
        this.type = type;
    }

    AlarmScheduler(int type, int value) {
        this(type);
        intA = value;
    }

    AlarmScheduler(int type, boolean flag) {
        this(type);
        flagA = flag;
    }

    AlarmScheduler(int type, boolean first, boolean second) {
        this(type, first);
        flagB = second;
    }

    AlarmScheduler(int type, int first, int second) {
        this(type, first);
        intB = second;
    }

    AlarmScheduler(int type, int value, byte status) {
        this(type, value);
        byteA = status;
    }

    AlarmScheduler(int type, long code, byte[] data, int value, byte status) {
        this(type, code, value, status);
        bytes = data;
    }

    AlarmScheduler(int type, long code, int value, byte status) {
        this(type, value, status);
        longA = code;
    }

    AlarmScheduler(int type, int first, int second, int third, short fourth, short fifth, int sixth) {
        this(type, first, second);
        intC = third;
        shortA = fourth;
        shortB = fifth;
        intD = sixth;
    }

    AlarmScheduler(int opcode, PacketBuffer payload) {
        this(4);
        intB = opcode;
        packet = payload;
    }

    AlarmScheduler(int type, short code, String message, Throwable cause) {
        this(type);
        shortA = code;
        text = message;
        error = cause;
    }

    AlarmScheduler(int type, short level, short code, String message, long value) {
        this(type);
        shortB = level;
        shortA = code;
        text = message;
        longA = value;
    }

    AlarmScheduler(int type, TimeListener listener, long millis, int seq) {
        this(type);
        timer = listener;
        deadline = System.currentTimeMillis() + millis;
        sequence = seq;
    }

    AlarmScheduler(Runnable runnable) {
        this(40);
        task = runnable;
    }

    AlarmScheduler(ResultTarget resultTarget, String result) {
        this(30);
        target = resultTarget;
        text = result;
    }
}
