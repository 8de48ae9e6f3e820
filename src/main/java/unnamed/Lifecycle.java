/*
 * Runs one client session for a MIDlet: it wires the shared MessageQueue (used as scheduler, timer
 * and logger), resource bundle, cache, frame buffer and requester, then connects, logs in and
 * answers server packets. start() runs once: it restores persisted state, grows the heap, shows a
 * root panel, starts the scheduler thread and queues this object so run() builds the
 * opcode-to-handler map and connects. Until a server replies, detection cycles through the
 * bundle's server addresses and mime types in sendFlags. Every outgoing packet except the login
 * packet begins with writeHeader. Log lines are collapsed when repeated and held, at most 10,
 * while offline.
 */
package unnamed;

import com.brileza.client.ClientMain;

import javax.microedition.midlet.MIDlet;

public final class Lifecycle implements ConnectionListener, Session, ErrorReporter, Runnable, CacheListener, TimeListener {

    /**
     * Encoded value that both descriptor properties must match once decoded with TextCodec; its
     * length (18) also sets how much of the numbered property is compared.
     */
    private static final byte[] EXPECTED_VALUE = {83, 97, 89, 93, 84, 99, 29, 33, 30, 72, 84, 102, 100, 95, 93, 95, 85, 55};
    private static final byte[] PROPERTY_KEY = {77, 60, 60, 89, 101, 98, 25, 61, 73, 109, 88};

    /**
     * Set only by onUrlResult when an exit is requested; close then shows the exit frame and waits
     * _exitDelay before stopping instead of stopping at once.
     */
    private boolean _delayedExit = false;
    /**
     * -1 means no token; it is restored from bundle slot 3 in start, replaced by a login reply
     * carrying flag bit 4, and reported as "wp" in buildUrl.
     */
    private long _userToken = -1L;
    private MessageQueue _scheduler = new MessageQueue(this, this, this);
    /**
     * Field initializers run in declaration order, so _scheduler already exists here and _logger
     * and _timer are the same MessageQueue object.
     */
    private ErrorReporter _logger = _scheduler;
    private ClientMain _midlet;
    private ResourceBundle _bundle;
    private ResourceCache _resourceCache;
    private MessageQueue _timer = _scheduler;
    /**
     * Largest totalMemory seen so far; updateMemory counts the gap between it and the current
     * total as free memory.
     */
    private long _maxMemory;
    private ImageDecoder _canvas;
    private FrameBuffer _frameBuffer;
    private boolean _ready = false;
    /**
     * Candidate server while detecting, the saved server afterwards; it is persisted in bundle
     * slot 2 by saveState.
     */
    private String _serverAddress = null;
    /**
     * Index into bundle string list 12, the server list walked by sendFlags.
     */
    private short _serverIndex = 0;
    /**
     * Bit 0x10000 selects a Connection over a SessionTimer, 0x20000 marks detection as exhausted,
     * and 0x40000 asks for the secure link to be kept; saveState persists the whole value in
     * bundle slot 4.
     */
    private long _flags = 0L;
    private final Config _config;
    /**
     * True while server/mime combinations are still being probed; cleared in start when a saved
     * pair exists, or when a type 31 reply arrives.
     */
    private boolean _detecting = true;
    /**
     * Gates both the tick counting in canvasHidden and the retry accounting in sendSync; once
     * false it is never set true again.
     */
    private boolean _retryEnabled = true;
    /**
     * Both timer ids use -1 for none and are compared against the id passed to onTimeout.
     */
    private int _exitTimerId = -1;
    private int _reconnectTimerId = -1;
    /**
     * Set when a reconnect waits on a timer, so resumeConnection can start it early.
     */
    private boolean _reconnectPending = false;
    private boolean _firstStart = true;
    private long _freeMemory = 0L;
    private NetworkLink _connection = null;
    /**
     * sendSync resets this; a second sync with no canvasHidden call in between turns retries off.
     */
    private int _tickCount = 0;
    private int _retryCount = 0;
    private String _mimeType = "image/gif";
    /**
     * Index into bundle string list 14, the mime types tried for each server.
     */
    private int _mimeIndex = 0;
    private long _installId = -1L;
    private final JpegDecoder _decoder;
    /**
     * Count of suppressed repeats of the last logged line; together with _lastCode, _lastLevel and
     * _lastMessage it lets logMessage collapse duplicates.
     */
    private int _repeatCount = 0;
    private short _lastCode = 0;
    private short _lastLevel = 7;
    private String _lastMessage = "";
    private final Requester _requester;
    /**
     * Filled in run; sendMessage looks handlers up here, so it needs run to have finished first.
     */
    private IntKeyMap _handlers;
    /**
     * Backoff for idle reconnects in sendFlags: 0 reconnects now, then timers of 60000, 180000 and
     * 360000, alternating between the last two afterwards.
     */
    private int _reconnectDelay = 0;
    /**
     * Logs that arrive while offline are kept in these three parallel arrays, up to 10 entries;
     * further ones are dropped until flushPendingLogs empties them.
     */
    private int _pendingLogCount = 0;
    private final short[] _pendingCodes = new short[10];
    private final short[] _pendingLevels = new short[10];
    private final String[] _pendingMessages = new String[10];
    /**
     * Delay before exiting after a requested URL open; it comes from the login reply and is passed
     * to enqueueTimed in close.
     */
    private short _exitDelay = 0;
    /**
     * Highest level that logOut forwards to the server; the server changes it with command 17.
     */
    private int _logLevel = 4;
    private final Runtime _runtime = Runtime.getRuntime();
    /**
     * Written and read only under _sessionLock through setSessionId and getSessionId; 0 means no
     * session.
     */
    private long _sessionId = 0L;
    private final Object _sessionLock = new Object();
    /**
     * Stays true until sendMessage runs on a connected link; while true, logOut buffers lines
     * instead of sending them.
     */
    private boolean _offline = true;
    /**
     * Holds the result of the loop benchmark in runProbe.
     */
    private long _benchmarkValue;
    private boolean _loggedIn = false;

    public Lifecycle(ClientMain midlet, ClientMain uiBuilder, ClientMain params) {
        // The midlet argument supplies services, config, UI and requester; uiBuilder supplies
        // version and page stream and becomes _midlet; params only feeds the bundle.
        midlet.setServices(_logger, _scheduler);
        _bundle = new ResourceBundle(params, uiBuilder.getVersion(), _logger, uiBuilder.getPageStream());
        _decoder = new JpegDecoder(_logger);
        _midlet = uiBuilder;
        _config = midlet.createConfig();
        _canvas = midlet.createUi(this, (Session) _scheduler);
        // The cache must exist before the scheduler delegates to it and before the frame buffer,
        // which takes it as a dependency, is built.
        _resourceCache = new ResourceCache(_logger, this, this, _midlet);
        _scheduler.setDelegate(_resourceCache);
        _frameBuffer = new FrameBuffer(_logger, _resourceCache, _canvas, this, _timer, this, _bundle);
        _canvas.setFrameBuffer(_frameBuffer);
        _scheduler.setPoller(_frameBuffer);
        _resourceCache.setListener(_frameBuffer);
        _resourceCache.setSecondaryListener(_frameBuffer);
        // The requester needs the frame buffer and cache, so it is created last and then attached
        // back to both.
        _requester = midlet.createRequester(_scheduler, _frameBuffer, _resourceCache);
        _resourceCache.setRequester(_requester);
        _frameBuffer.setRequester(_requester);

        // the application descriptor has to carry the expected value in two properties
        String expected = TextCodec.decode(EXPECTED_VALUE);
        String propertyName = TextCodec.decode(PROPERTY_KEY);
        String appProperty = ((MIDlet) midlet).getAppProperty(propertyName);
        // The property name is the decoded short string plus "-1", and only its first
        // EXPECTED_VALUE.length characters are compared.
        String numberedProperty = ((MIDlet) midlet)
                .getAppProperty(TextCodec.decode("M<<Yeb".getBytes()) + "-1")
                .substring(0, EXPECTED_VALUE.length);
        // If either property differs, a decoded message is printed and flushErrors shuts the
        // application down; at this point there is no connection to flush.
        if (!expected.equals(appProperty) || !expected.equals(numberedProperty)) {
            System.out.println(TextCodec.decode("P\\jNcg".getBytes()));
            flushErrors();
        }
    }

    /**
     * Flushes the link first. With exit set and a delayed exit pending with a nonzero delay, it
     * shows the exit frame and schedules a timer that onTimeout turns into stopAll; with exit set
     * otherwise it stops at once. close(false) only flushes.
     */
    private void close(boolean exit) {
        if (_connection != null) {
            _connection.clearBuffers();
            _connection.flush();
        }
        if (exit && _delayedExit && _exitDelay != 0) {
            _frameBuffer.show(_frameBuffer.getExitId());
            _exitTimerId = _timer.enqueueTimed(this, _exitDelay);
            return;
        }
        if (exit) {
            stopAll();
        }
    }

    public final void sendOpen() {
        // The home frame is shown only when opening the current frame reports success.
        boolean opened = _frameBuffer.open(_frameBuffer.getCurrentId());
        if (opened) {
            _frameBuffer.show(_frameBuffer.getHomeId());
        }
    }

    public final void sendClose() {
        _frameBuffer.show(_frameBuffer.getCurrentId());
    }

    /**
     * While detecting, sends a bare type 31 probe; a type 31 command in reply ends detection. When
     * logged in, it drops reconnect state and reopens the home frame. Otherwise it starts a fresh
     * login.
     */
    public final void sendPing() {
        if (_detecting) {
            PacketBuffer packet = new PacketBuffer(40);
            writeHeader((byte) 31, packet);
            _connection.sendPacket(packet, (byte) 31);
            return;
        }
        if (_loggedIn) {
            _reconnectTimerId = -1;
            _reconnectDelay = 0;
            _frameBuffer.open(_frameBuffer.getHomeId());
            return;
        }
        sendLogin();
    }

    public final void sendPong() {
        _frameBuffer.showMessage(_bundle.getString(16), null);
    }

    /**
     * Handles a failed or lost link. Detection example with servers [A,B] and mimes [m0,m1]: A
     * plain fails, A secure; if reached, A m1; then B m0 (plain unless secure is preferred), B
     * secure, B m1; after that bit 0x20000 is set and connect shows the failure page. The mime
     * index only advances when reached is true, because of short-circuit evaluation.
     */
    public final void sendFlags(boolean idle, boolean reached) {
        _offline = true;
        if (_detecting) {
            if ((_flags & 0x20000L) == 0L) {
                if (!isSecure()) {
                    setSecure(true);
                } else if (reached && ++_mimeIndex < _bundle.getStrings(14).length) {
                    _mimeType = _bundle.getStrings(14)[_mimeIndex];
                } else if (++_serverIndex < _bundle.getStrings(12).length) {
                    if (!prefersSecure()) {
                        setSecure(false);
                    }
                    _mimeIndex = 0;
                    _mimeType = _bundle.getStrings(14)[0];
                    _serverAddress = _bundle.getStrings(12)[_serverIndex];
                } else {
                    _flags |= 0x20000L;
                }
                connect();
            }
            return;
        }
        // When logged in and idle with no busy frame, a reconnect is backed off; otherwise the
        // backoff is cleared and the current page is redrawn if it is cached.
        if (_loggedIn) {
            if (idle && !_frameBuffer.isBusy()) {
                if (_reconnectDelay == 0) {
                    _scheduler.post(new ConnectTask(this));
                    _reconnectDelay = 60000;
                    return;
                }
                // Each timed reconnect schedules the current delay, then sets the next one: 60000
                // leads to 180000, 180000 to 360000, and 360000 back to 180000.
                if (_reconnectDelay > 0) {
                    _reconnectTimerId = _timer.enqueueTimed(this, _reconnectDelay);
                    _reconnectPending = true;
                    if (_reconnectDelay == 180000) {
                        _reconnectDelay = 360000;
                        return;
                    }
                    _reconnectDelay = 180000;
                    return;
                }
                _reconnectPending = true;
                _reconnectDelay = 0;
                return;
            }
            _reconnectPending = false;
            _reconnectDelay = 0;
            int current = _frameBuffer.getCurrentId();
            if (_resourceCache.lookupPage(current, false) != null) {
                _frameBuffer.show(current);
                return;
            }
        } else if (_connection instanceof SessionTimer) {
            _connection = new Connection(_scheduler, _logger, _timer, this, this, false, null, _mimeType,
                    _bundle.getString(8), _bundle.getInteger(9), _config);
            _scheduler.post(new ConnectTask(this));
            return;
        }
        // Reached when no cached page can be shown, or when the link is already a Connection; the
        // message carries a help URL from buildUrl.
        _frameBuffer.showMessage(_bundle.getString(17), buildUrl(_bundle.getString(15), false, false));
    }

    /**
     * Any exception from the decoder is logged with code 58 and reported as false, so callers only
     * have to check the boolean.
     */
    public final boolean decode(byte[] data, int x, int y, int top, int bottom, int left, int right,
            boolean alpha, int alphaStart, ArgbRaster raster) {
        try {
            return _decoder.decode(data, x, y, top, bottom, left, right, alpha, alphaStart, raster);
        } catch (Exception e) {
            _logger.logError((short) 58, null, e);
            return false;
        }
    }

    /**
     * Emits any pending repeat summary, cancels the requester and closes with exit; this is the
     * shutdown path used by packet type 1, by exit requests and by the descriptor check.
     */
    public final void flushErrors() {
        if (_repeatCount != 0) {
            logOut(_lastLevel, _lastCode, "(" + _repeatCount + " times)" + _lastMessage);
            _repeatCount = 0;
        }
        if (_requester != null) {
            _requester.cancel();
        }
        close(true);
    }

    public final void sendNotify() {
        sendLogin();
    }

    /**
     * Counts heap the VM could still grow into as free. Example: max 4000, total 3000, free 1000
     * gives 1000 + 4000 - 3000 = 2000.
     */
    public final long updateMemory() {
        long total;
        if ((total = _runtime.totalMemory()) > _maxMemory) {
            _maxMemory = total;
        }
        _freeMemory = _runtime.freeMemory() + _maxMemory - total;
        return _freeMemory;
    }

    public final long getFreeMemory() {
        return _freeMemory;
    }

    public final int getDebugLevel() {
        return 0;
    }

    public final Requester getActive() {
        return _requester;
    }

    public final NetworkLink getConnection() {
        return _connection;
    }

    /**
     * Returns bundle string 25 whatever id is passed.
     */
    public final String getText(int id) {
        return _bundle.getString(25);
    }

    public final int getReportLevel() {
        return _logLevel;
    }

    /**
     * Counted only while retries are enabled; sendSync treats a nonzero count as progress.
     */
    public final void canvasHidden() {
        if (_retryEnabled) {
            _tickCount++;
        }
    }

    /**
     * A pending reconnect is started now and its timer id forgotten, so a later onTimeout for that
     * id finds no match; otherwise it returns the flag set through setReady.
     */
    public final boolean resumeConnection() {
        if (_reconnectPending) {
            _reconnectTimerId = -1;
            _reconnectPending = false;
            _scheduler.post(new ConnectTask(this));
            return true;
        }
        return _ready;
    }

    /**
     * Records the call outcome in bits 0-1 of bundle slot 5; unlike onUrlResult, an exit request
     * shuts down immediately without a delay.
     */
    public final void onCallResult(boolean success, boolean exit, Exception error) {
        if (error == null) {
            writeState(false, success);
            if (exit) {
                flushErrors();
                return;
            }
        } else {
            _logger.logError((short) 113, null, error);
        }
    }

    /**
     * Lowers the estimate between calls to updateMemory, which recomputes it from the runtime.
     */
    public final void reduceMemory(long amount) {
        _freeMemory -= amount;
    }

    public final void sendMessage(int id, PacketBuffer packet) {
        CacheListener handler;
        // An unregistered id is logged with code 47, passing the id and the packet length plus
        // one.
        if ((handler = (CacheListener) _handlers.get(id)) == null) {
            logTimed((short) 2, (short) 47, Integer.toString(id) + ",", packet.getLength() + 1);
        } else {
            handler.handleCommand(id, packet);
        }
        // The first message handled on a connected link marks the session online and sends the
        // logs buffered so far.
        if (_connection.isConnected()) {
            _offline = false;
            flushPendingLogs();
        }
    }

    /**
     * Retries once after a garbage collection and a 20 ms pause; if the second allocation also
     * fails it returns null. Memory is charged only for a buffer actually allocated.
     */
    public final byte[] allocate(int size) {
        byte[] buffer = null;
        try {
            try {
                buffer = new byte[size];
                reduceMemory((long) size);
            } catch (Throwable e) {
                System.gc();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {}
                buffer = new byte[size];
                reduceMemory((long) size);
            }
        } catch (Throwable e) {}
        return buffer;
    }

    public final void handleCommand(int id, PacketBuffer packet) {
        switch (id) {
            // Answers with type 5, listing each class name with whether Class.forName can load it.
            case 12:
                {
                    short count;
                    String[] names = new String[count = packet.readShort()];
                    boolean[] found = new boolean[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = packet.readString();
                        found[i] = classExists(names[i]);
                    }
                    PacketBuffer reply = new PacketBuffer(40);
                    writeHeader((byte) 5, reply);
                    reply.writeShort((short) names.length);
                    for (int i = 0; i < names.length; i++) {
                        reply.writeString(PacketBuffer.orEmpty(names[i]));
                        reply.writeBoolean(found[i]);
                    }
                    _connection.sendPacket(reply, (byte) 5);
                    return;
                }
            // Answers with type 6: each key, a presence flag and, only when present, the property
            // value.
            case 13:
                {
                    String[] keys = new String[packet.readShort()];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = packet.readString();
                    }
                    PacketBuffer reply = new PacketBuffer(40);
                    writeHeader((byte) 6, reply);
                    reply.writeShort((short) keys.length);
                    for (int i = 0; i < keys.length; i++) {
                        String key = keys[i];
                        String value = _midlet.getProperty(key);
                        reply.writeString(PacketBuffer.orEmpty(key));
                        boolean present = value != null;
                        reply.writeBoolean(present);
                        if (present) {
                            reply.writeString(PacketBuffer.orEmpty(value));
                        }
                    }
                    _connection.sendPacket(reply, (byte) 6);
                    return;
                }
            // Sets the forwarding level, then logs the new value at level 5.
            case 17:
                _logLevel = packet.readByte();
                logTimed((short) 5, (short) 1, null, _logLevel);
                return;
            case 20:
                {
                    String text = packet.readString();
                    short first = packet.readShort();
                    short second = packet.readShort();
                    // close(false) flushes the link without exiting before the dialog is shown.
                    close(false);
                    _frameBuffer.showDialog(text, first, second);
                    return;
                }
            // Flag bit 4 carries a length-prefixed image and bit 8 carries loop and tick counts; a
            // read failure is logged and leaves that part null, and runProbe still sends a reply.
            case 25:
                {
                    short flags = packet.readShort();
                    byte[] image = null;
                    Integer loops = null;
                    Integer ticks = null;
                    try {
                        short length;
                        if ((flags & 4) == 4 && (length = packet.readShort()) != 0) {
                            image = new byte[length];
                            packet.readBytes(image);
                        }
                    } catch (Throwable e) {
                        _logger.logError((short) 112, "D1 " + e.toString(), e);
                    }
                    try {
                        if ((flags & 8) == 8) {
                            loops = new Integer(packet.readInt());
                            ticks = new Integer(packet.readInt());
                        }
                    } catch (Throwable e) {
                        _logger.logError((short) 112, "D2 " + e.toString(), e);
                    }
                    runProbe(flags, image, loops, ticks);
                    return;
                }
            // Registered but ignored, so it does not reach the default branch's log.
            case 28:
                return;
            case 31:
                {
                    // The first type 31 during detection confirms the current server and mime
                    // type; they are persisted with the flags so the next start can skip
                    // detection.
                    if (_detecting) {
                        if (!"".equals(_serverAddress)) {
                            _logger.logMessage((short) 4, (short) 100, _serverAddress);
                        }
                        saveState();
                        _detecting = false;
                        _scheduler.sendPing();
                        return;
                    }
                    // Outside detection, a type 31 is answered with an empty type 31 packet.
                    PacketBuffer reply = new PacketBuffer(40);
                    writeHeader((byte) 31, reply);
                    _connection.sendPacket(reply, (byte) 31);
                    return;
                }
            case 34:
                {
                    byte mode = packet.readByte();
                    String url = packet.readString();
                    boolean exit = packet.readBoolean();
                    // Mode bit 1 opens the URL; any other mode passes it to requestCall, with this
                    // object as the callback.
                    if ((mode & 1) == 1) {
                        openUrl(url, exit);
                        return;
                    }
                    _midlet.requestCall(url, this);
                    return;
                }
            case 40:
                return;
            case 41:
                {
                    byte mode = packet.readByte();
                    // Only a matching session id with mode bit 0 drops the session; anything else
                    // is ignored without logging.
                    if (packet.readLong() == _sessionId && (mode & 1) != 0) {
                        setSessionId(0L);
                        _scheduler.sendNotify();
                        return;
                    }
                    break;
                }
            case 43:
                {
                    short count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        short action;
                        // Action 1 either sends an all-zero header through the cache when there is
                        // no requester, or shows a busy message and requests mode 3. Action 2
                        // returns the bundle as a type 54 packet. Other actions are logged with
                        // code 116.
                        if ((action = packet.readShort()) == 1) {
                            if (_requester == null) {
                                _resourceCache.sendHeader(0, 0, 0, (short) 0, (short) 0, 0);
                            } else {
                                _frameBuffer.showBusy(_bundle.getString(24));
                                _requester.request(3);
                            }
                        } else if (action == 2) {
                            PacketBuffer reply = new PacketBuffer(300);
                            writeHeader((byte) 54, reply);
                            ResourceBundle.writeTo(reply, _bundle);
                            _connection.sendPacket(reply, (byte) 54);
                        } else {
                            _logger.logTimed((short) 3, (short) 116, "", action);
                        }
                    }
                    return;
                }
            // Carries a nested message: the next byte is the handler id, and the rest of the
            // packet goes to that handler.
            case 45:
                sendMessage(packet.readByte(), packet);
                return;
            case 53:
                {
                    // A nonzero id also marks the link connected. The fields are read in order:
                    // session long, flag byte, token long only if flag bit 4 is set, then exit
                    // delay short.
                    setSessionId(packet.readLong());
                    // Only the first login activates the canvas and shows the frame buffer; later
                    // logins just reopen the home frame.
                    if (!_loggedIn) {
                        _canvas.activate();
                        _frameBuffer.setVisible(true);
                        _frameBuffer.setStatus(_bundle.getString(19));
                    }
                    _frameBuffer.open(_frameBuffer.getHomeId());
                    if ((packet.readByte() & 4) != 0) {
                        _userToken = packet.readLong();
                        _bundle.setLong(3, _userToken);
                    }
                    _exitDelay = packet.readShort();
                    _loggedIn = true;
                    return;
                }
            case 54:
                _bundle.load(packet);
                return;
            default:
                logMessage((short) 2, (short) 2, null);
                break;
        }
    }

    /**
     * Must list exactly the ids handled in handleCommand; run maps each one to this object, and an
     * id left out here never reaches handleCommand through sendMessage.
     */
    public final void registerOpcodes(IntList opcodes) {
        opcodes.add(12);
        opcodes.add(13);
        opcodes.add(17);
        opcodes.add(31);
        opcodes.add(25);
        opcodes.add(53);
        opcodes.add(41);
        opcodes.add(28);
        opcodes.add(40);
        opcodes.add(34);
        opcodes.add(20);
        opcodes.add(43);
        opcodes.add(45);
        opcodes.add(54);
    }

    private void openUrl(String url, boolean exit) {
        _midlet.requestUrl(url, exit, this);
    }

    /**
     * Records the URL outcome in bits 2-3 of bundle slot 5; an exit request sets _delayedExit so
     * the exit frame is shown for _exitDelay first.
     */
    public final void onUrlResult(boolean success, boolean exit, Exception error) {
        if (error == null) {
            writeState(true, success);
            if (exit) {
                _delayedExit = true;
                flushErrors();
                return;
            }
        } else {
            _logger.logError((short) 114, null, error);
        }
    }

    public final void logNotice() {
        _logger.logCode((short) 5, (short) 132);
    }

    /**
     * Returns false only for unknown types; a handled type returns true even when reading it
     * throws, after logging code 18.
     */
    public final boolean handlePacket(byte type, PacketBuffer packet) {
        try {
            switch (type) {
                case 1:
                    flushErrors();
                    break;
                case 3:
                    {
                        int id = packet.readInt();
                        byte state = packet.readByte();
                        // The server is acknowledged with a type 7 packet only when the frame
                        // buffer accepts the focus change.
                        if (_frameBuffer.setFocus(id, state)) {
                            PacketBuffer reply = new PacketBuffer(40);
                            writeHeader((byte) 7, reply);
                            reply.writeInt(id);
                            _connection.sendPacket(reply, (byte) 7);
                        }
                        break;
                    }
                case 6:
                    openUrl(packet.readString(), packet.readBoolean());
                    break;
                case 7:
                    {
                        int id = packet.readInt();
                        _frameBuffer.remove(id);
                        _frameBuffer.refresh();
                        break;
                    }
                case 14:
                    _connection.retry();
                    break;
                // Sends the selected index as a single value of type 0 to the target on the
                // current form, then commits.
                case 16:
                    {
                        int target = packet.readInt();
                        int selected = _frameBuffer.getSelectedIndex();
                        StringList values = new StringList();
                        IntList types = new IntList();
                        values.add(String.valueOf(selected));
                        types.add(0);
                        sendRequest(_frameBuffer.getFormId(), target, 0, 0, values, types);
                        _frameBuffer.commit();
                        break;
                    }
                case 17:
                    {
                        int id = packet.readInt();
                        PacketBuffer reply = new PacketBuffer(40);
                        writeHeader((byte) 33, reply);
                        reply.writeInt(id);
                        _connection.sendPacket(reply, (byte) 33);
                        break;
                    }
                case 19:
                    {
                        _frameBuffer.setLocked(true);
                        short value = packet.readShort();
                        _frameBuffer.getProgress().setValue(value);
                        break;
                    }
                case 25:
                    _frameBuffer.back();
                    break;
                // The reply echoes the request type followed by a body holding one boolean,
                // whether pointer events are available; the body is rewound before it is appended.
                case 27:
                    {
                        PacketBuffer body = new PacketBuffer();
                        body.writeBoolean(_canvas.hasPointerEvents());
                        PacketBuffer reply = new PacketBuffer();
                        writeHeader((byte) 46, reply);
                        reply.writeByte(type);
                        body.rewind();
                        reply.writeBuffer(body);
                        _connection.sendPacket(reply, (byte) 46);
                        break;
                    }
                default:
                    return false;
            }
        } catch (Exception e) {
            _logger.logError((short) 18, null, e);
        }
        return true;
    }

    /**
     * Common 15-byte prefix: a zero short, the type byte, the current session id and a zero int.
     * sendLogin writes its own layout instead.
     */
    public final void writeHeader(byte type, PacketBuffer packet) {
        packet.writeShort((short) 0);
        packet.writeByte(type);
        packet.writeLong(getSessionId());
        packet.writeInt(0);
    }

    /**
     * Counts sync attempts only on a Connection. Trace: call 1 moves the count to 1; on call 2, if
     * canvasHidden has not run since, retries stop; if they continue, call 4 finds the count at 3,
     * aborts the link and shows message 18.
     */
    public final void sendSync() {
        if (_retryEnabled && _connection instanceof Connection) {
            if (_retryCount >= 3) {
                _connection.abort();
                _frameBuffer.showMessage(_bundle.getString(18), buildUrl(_bundle.getString(15), false, true));
                _retryEnabled = false;
            }
            if (_retryCount > 0 && _tickCount == 0) {
                _retryEnabled = false;
            }
            _tickCount = 0;
            _retryCount++;
        }
    }

    public final void logError(short code, String prefix, Throwable error) {
        // Errors are logged at level 1; with a prefix only the exception message is appended,
        // without a prefix the full toString is used.
        logMessage((short) 1, code, prefix == null ? error.toString() : prefix + error.getMessage());
    }

    public final void logCode(short level, short code) {
        logMessage(level, code, null);
    }

    public final void logMessage(short level, short code, String message) {
        // Identical non-null lines are counted rather than sent, up to 100. Example: "x" three
        // times gives one "x", then when a different line arrives, "(2 times)x" before it. A null
        // message never matches, so it is always emitted.
        if (message != null && message.equals(_lastMessage) && level == _lastLevel && code == _lastCode
                && _repeatCount < 100) {
            _repeatCount++;
            return;
        }
        if (_repeatCount != 0) {
            logOut(_lastLevel, _lastCode, "(" + _repeatCount + " times)" + _lastMessage);
        }
        logOut(level, code, message);
        _lastLevel = level;
        _lastCode = code;
        _lastMessage = message;
        _repeatCount = 0;
    }

    /**
     * Example: message "a" with value 5 gives "a,5"; a null message gives just "5".
     */
    public final void logTimed(short level, short code, String message, long value) {
        if (message == null) {
            logMessage(level, code, Long.toString(value));
            return;
        }
        logMessage(level, code, message + "," + Long.toString(value));
    }

    /**
     * Runs on the scheduler thread after start queues it. The handler map is built before any
     * connection exists, so incoming messages can be dispatched; the listeners' ids go in the
     * order this, cache, frame buffer.
     */
    public final void run() {
        _resourceCache.loadResources();
        CacheListener[] listeners = {this, _resourceCache, _frameBuffer};
        IntKeyMap handlers = new IntKeyMap();
        for (int i = 0; i < listeners.length; i++) {
            CacheListener listener = listeners[i];
            IntList opcodes = new IntList();
            listener.registerOpcodes(opcodes);
            int count = opcodes.size();
            for (int k = 0; k < count; k++) {
                handlers.put(opcodes.get(k), listener);
            }
        }
        _handlers = handlers;
        // With no saved server, detection starts from the first server and mime type; otherwise
        // the saved pair is used, over the link type chosen by the secure bit.
        if (_detecting) {
            _frameBuffer.setStatus(_bundle.getString(21));
            _serverAddress = _bundle.getStrings(12)[0];
            _mimeType = _bundle.getStrings(14)[0];
            connect();
            return;
        }
        _frameBuffer.setStatus(_bundle.getString(20));
        if (isSecure()) {
            _connection = new Connection(_scheduler, _logger, _timer, this, this, false, _serverAddress,
                    _mimeType, _bundle.getString(8), _bundle.getInteger(9), _config);
        } else {
            _connection = new SessionTimer(_scheduler, _logger, _timer, this, _serverAddress, this, _config,
                    _bundle.getString(6), _bundle.getInteger(7));
        }
        _scheduler.post(new ConnectTask(this));
    }

    public final void sendRequest(int formId, int target, int argument, int flags, StringList values, IntList types) {
        // Values and types must pair one-to-one; a null value is sent as an empty string, and the
        // count is cast to short.
        if (values.size() != types.size()) {
            throw new IllegalArgumentException("list size mismatch");
        }
        PacketBuffer packet = new PacketBuffer(40);
        writeHeader((byte) 2, packet);
        packet.writeInt(formId);
        packet.writeInt(target);
        packet.writeInt(argument);
        packet.writeShort((short) flags);
        int count = values.size();
        packet.writeShort((short) count);
        for (int i = 0; i < count; i++) {
            packet.writeByte((byte) types.get(i));
            packet.writeString(PacketBuffer.orEmpty((String) values.elementAt(i)));
        }
        _connection.sendPacket(packet, (byte) 2);
    }

    public final void start() {
        // The guard makes start a no-op after the first call, so pause and resume cycles do not
        // rebuild the UI or start a second thread.
        if (_firstStart) {
            _firstStart = false;
            try {
                Long token;
                if ((token = _bundle.getLong(3)) != null) {
                    _userToken = token.longValue();
                }
                Long flags;
                if ((flags = _bundle.getLong(4)) != null) {
                    _flags = flags.longValue();
                }
                // A preference for the secure link turns the secure bit on before the saved state
                // is examined.
                if (prefersSecure()) {
                    setSecure(true);
                }
                _serverAddress = _bundle.getString(2);
                _mimeType = _bundle.getString(1);
                // A saved pair whose exhausted bit is clear skips detection; if the bit is set,
                // detection runs again with it cleared and, unless preferred, without the secure
                // bit.
                if (_serverAddress != null && _mimeType != null) {
                    if ((_flags & 0x20000L) == 0L) {
                        _detecting = false;
                    } else {
                        if (!prefersSecure()) {
                            setSecure(false);
                        }
                        _flags &= ~0x20000L;
                    }
                }
                String installId;
                if ((installId = _midlet.getProperty("installId")) != null) {
                    _installId = Long.parseLong(installId);
                }
            } catch (Exception e) {
                _logger.logError((short) 8, null, e);
            }
            // Four bytes per pixel times four buffers plus 950000. Example: 240x320 gives 76800 <<
            // 2 = 307200, times 4 = 1228800, plus 950000 = 2178800.
            int required = (_canvas.getHeight() * _canvas.getWidth() << 2) * 4 + 950000;
            _maxMemory = _runtime.totalMemory();
            int missing;
            if ((missing = (int) (required - _maxMemory)) > 0) {
                // touch temporary blocks so the VM grows its heap before it is needed
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
                int blockSize = 128000;
                int free = (int) _runtime.freeMemory();
                byte[][] blocks = new byte[200][];
                // The target is the missing amount plus the current free memory; blocks are 128000
                // bytes and halve after each failed allocation, stopping below 16000 bytes, at 200
                // blocks or when the target is met.
                int remaining = missing + free;
                for (int i = 0; i < blocks.length && remaining > 0 && blockSize >= 16000; i++) {
                    try {
                        blocks[i] = new byte[blockSize];
                        // Writing one byte every 4096 bytes touches each page of the block.
                        for (int offset = 0; offset < blockSize; offset += 4096) {
                            blocks[i][offset] = (byte) offset;
                        }
                        remaining -= blockSize;
                    } catch (Throwable e) {
                        blockSize >>= 1;
                    }
                }
                // The blocks are local and unreachable after the loop, so the following collection
                // frees them while the grown heap size is kept in _maxMemory.
                _maxMemory = Math.max(_maxMemory, _runtime.totalMemory());
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
            _canvas.activate();
            Panel root = new Panel(0, 0, _canvas.getWidth(), _canvas.getHeight(), _frameBuffer);
            root.setLayout(1);
            root.setStyle(1);
            _frameBuffer.addComponent(0, root, 0);
            _frameBuffer.setVisible(true);
            _frameBuffer.repaint();
            // The scheduler thread starts before this object is queued on it, so run executes off
            // the caller's thread.
            Thread thread = new Thread(_scheduler);
            thread.start();
            _scheduler.post(this);
        }
    }

    /**
     * Exit and reconnect timers are told apart by the stored ids; a timeout matching neither is
     * ignored.
     */
    public final void onTimeout(int timerId) {
        if (_exitTimerId == timerId) {
            _exitTimerId = -1;
            stopAll();
            return;
        }
        if (_reconnectTimerId == timerId) {
            _reconnectTimerId = -1;
            _scheduler.post(new ConnectTask(this));
            _reconnectPending = false;
        }
    }

    /**
     * Call results occupy bits 0-1 (1 success, 2 failure) and URL results bits 2-3 (4 success, 8
     * failure); other bits are kept. Example: stored 0x05 with a failed URL gives 0x05 & ~0xc =
     * 0x01, then | 8 = 0x09.
     */
    private void writeState(boolean url, boolean success) {
        byte flags = readFlags();
        byte updated;
        if (url) {
            if (success) {
                updated = (byte) (flags & ~0xc | 4);
            } else {
                updated = (byte) (flags & ~0xc | 8);
            }
        } else if (success) {
            updated = (byte) (flags & ~3 | 1);
        } else {
            updated = (byte) (flags & ~3 | 2);
        }
        _bundle.setLong(5, updated);
    }

    private static void appendIf(StringBuffer buffer, String name, boolean condition) {
        if (condition) {
            buffer.append('&');
            buffer.append(name);
        }
    }

    /**
     * Example: param("g", "3", true) gives "?g=3"; with first false it gives "&g=3".
     */
    private static String param(String name, String value, boolean first) {
        return (first ? "?" : "&") + name + "=" + value;
    }

    /**
     * Only ClassNotFoundException counts as absent; any other error from loading propagates to the
     * caller.
     */
    private static boolean classExists(String className) {
        boolean exists = false;
        try {
            Class.forName(className);
            exists = true;
        } catch (ClassNotFoundException ignored) {}
        return exists;
    }

    /**
     * Measures device speed and reports it as a type 26 reply. Each decode is run twice and only
     * the second run is timed. Any timing that fails is sent as -1, and a reply is sent even when
     * the image is missing.
     */
    private void runProbe(short flags, byte[] image, Integer loops, Integer ticks) {
        boolean decoded = false;
        long rgbTime = 0L;
        long decodeTime = 0L;
        _frameBuffer.showBusy(_bundle.getString(23));
        _frameBuffer.repaint();
        try {
            if ((flags & 4) == 4) {
                if (image != null && image.length > 18) {
                    // the last 19 bytes describe the raw pixel data in front of them
                    int offset = image.length - 19 + 1;
                    short dataLength = PacketBuffer.getShortAt(image, offset);
                    offset += 2;
                    int width = PacketBuffer.getIntAt(image, offset);
                    offset += 4;
                    int height;
                    int area = (height = PacketBuffer.getIntAt(image, offset)) * width;
                    ArgbRaster raster;
                    int[] pixels = (raster = _frameBuffer.getRaster()).getPixels();
                    decode(image, 0, 0, 0, 0, 0, 0, false, 0, raster);
                    long start = System.currentTimeMillis();
                    decode(image, 0, 0, 0, 0, 0, 0, false, 0, raster);
                    decodeTime = System.currentTimeMillis() - start;
                    try {
                        // Raw pixels start dataLength bytes before the trailer, at image.length -
                        // 19 - dataLength + 1.
                        _canvas.decodeRgb(image, image.length - 19 - dataLength + 1, width, 0, 0, height, pixels);
                        long rgbStart = System.currentTimeMillis();
                        decoded = _canvas.decodeRgb(image, image.length - 19 - dataLength + 1, width, 0, 0, height, pixels);
                        for (int row = 0; row < height; row++) {
                            // Row r is copied to offset (2 * r * width) mod area. Example: with
                            // height 4, rows 0, 1, 2 and 3 land at rows 0, 2, 0 and 2.
                            System.arraycopy(pixels, row * width, pixels, row * 2 * width % area, width);
                        }
                        rgbTime = System.currentTimeMillis() - rgbStart;
                    } catch (Exception e) {
                        rgbTime = -1L;
                    }
                    _frameBuffer.refresh();
                    _frameBuffer.repaint();
                    if (!decoded) {
                        rgbTime = -1L;
                    }
                } else {
                    _logger.logCode((short) 2, (short) 87);
                }
            }
        } catch (Throwable e) {
            _logger.logError((short) 112, "D3 " + e.toString(), e);
            rgbTime = -1L;
            decodeTime = -1L;
        }
        long loopTime = 0L;
        long tickTime = 0L;
        try {
            if ((flags & 8) == 8 && loops != null && ticks != null) {
                _benchmarkValue = 1L;
                long start = System.currentTimeMillis();
                int remaining = loops.intValue();
                // Triples the value each pass, so it runs loops times and wraps on overflow.
                while (--remaining >= 0) {
                    _benchmarkValue += 2L * _benchmarkValue;
                }
                loopTime = System.currentTimeMillis() - start;
                try {
                    long tickStart = System.currentTimeMillis();
                    for (int count = ticks.intValue(); count > 0; count--) {
                        _canvas.flushFrame();
                    }
                    tickTime = System.currentTimeMillis() - tickStart;
                } catch (Exception e) {
                    tickTime = -1L;
                    _logger.logError((short) 87, null, e);
                }
            }
        } catch (Throwable e) {
            _logger.logError((short) 112, "D4 " + e.toString(), e);
            tickTime = -1L;
            loopTime = -1L;
        }
        PacketBuffer reply = new PacketBuffer(40);
        writeHeader((byte) 26, reply);
        reply.writeShort(flags);
        // Result fields are written only for the flag bits that were requested, and times are
        // narrowed to int in the image section.
        if ((flags & 4) == 4) {
            reply.writeBoolean(decoded);
            reply.writeInt((int) rgbTime);
            reply.writeInt((int) decodeTime);
        }
        if ((flags & 8) == 8) {
            reply.writeLong(loopTime);
            reply.writeLong(tickTime);
        }
        _connection.sendPacket(reply, (byte) 26);
    }

    private void logOut(short level, short code, String message) {
        // Lines at or below the forwarding level go out at once when online, after flushing any
        // buffered ones; when offline they are buffered, and dropped once 10 are waiting.
        if (_logLevel >= level) {
            if (!_offline && _connection.isConnected()) {
                flushPendingLogs();
                sendLog(level, code, message);
            } else if (_pendingLogCount < 10) {
                _pendingMessages[_pendingLogCount] = message;
                _pendingLevels[_pendingLogCount] = level;
                _pendingCodes[_pendingLogCount] = code;
                _pendingLogCount++;
            }
        }
        // Levels of zero or less are also printed to the console as "level,code,message".
        if (0 >= level) {
            String line = level + "," + code + "," + message;
            System.out.println(line);
        }
    }

    private void stopAll() {
        _scheduler.stop();
        _midlet.quit();
    }

    /**
     * Example result: base?g=<slot 11>&c=<slot 10>, then &ca, &h, &i=<installId>, &wli and &wp as
     * their conditions hold; "cna" is never appended.
     */
    private String buildUrl(String base, boolean option, boolean cancelled) {
        StringBuffer buffer;
        (buffer = new StringBuffer(base)).append(param("g", String.valueOf(_bundle.getInteger(11).intValue()), true));
        buffer.append(param("c", String.valueOf(_bundle.getInteger(10).intValue()), false));
        appendIf(buffer, "ca", cancelled);
        appendIf(buffer, "h", isSecure());
        buffer.append(param("i", String.valueOf(_installId), false));
        appendIf(buffer, "wli", _loggedIn);
        appendIf(buffer, "wp", _userToken != -1L);
        appendIf(buffer, "cna", false);
        return buffer.toString();
    }

    /**
     * Low byte of bundle slot 5, or 0 when nothing has been stored yet.
     */
    private byte readFlags() {
        byte flags = 0;
        Long stored;
        if ((stored = _bundle.getLong(5)) != null) {
            flags = (byte) (int) (stored.longValue() & 0xffL);
        }
        return flags;
    }

    /**
     * Read under the same lock that setSessionId writes under.
     */
    private long getSessionId() {
        long id;
        synchronized (_sessionLock) {
            id = _sessionId;
        }
        return id;
    }

    /**
     * The "sigid" property parsed as a byte; a missing, empty or unparsable value gives 0.
     */
    private byte getSignatureId() {
        byte id = 0;
        String value;
        if ((value = _midlet.getProperty("sigid")) != null && value.length() > 0) {
            try {
                id = Byte.parseByte(value);
            } catch (NumberFormatException ignored) {}
        }
        return id;
    }

    private boolean isSecure() {
        if ((_flags & 0x10000L) != 0L) {
            return true;
        }
        return false;
    }

    private boolean prefersSecure() {
        if ((_flags & 0x40000L) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Once detection is exhausted, the state is saved with bit 0x20000 set, so the next start
     * clears it and detects again; meanwhile a failure message with a help URL is shown.
     */
    private void connect() {
        if ((_flags & 0x20000L) == 0L) {
            if (!isSecure()) {
                _connection = new SessionTimer(_scheduler, _logger, _timer, this, _serverAddress, this, _config,
                        _bundle.getString(6), _bundle.getInteger(7));
            } else {
                _connection = new Connection(_scheduler, _logger, _timer, this, this, false, _serverAddress,
                        _mimeType, _bundle.getString(8), _bundle.getInteger(9), _config);
            }
            _scheduler.post(new ConnectTask(this));
            return;
        }
        saveState();
        _frameBuffer.showMessage(_bundle.getString(17), buildUrl(_bundle.getString(15), false, false));
    }

    private void sendLog(short level, short code, String message) {
        PacketBuffer packet = new PacketBuffer(40);
        writeHeader((byte) 4, packet);
        packet.writeShort(level);
        packet.writeShort(code);
        // A null message is written as a zero short in place of a string.
        if (message == null) {
            packet.writeShort((short) 0);
        } else {
            packet.writeString(message);
        }
        _connection.sendPacket(packet, (byte) 4);
    }

    /**
     * Drops the session and resets the frame buffer; after an earlier login the cache is also
     * cleared and reloaded. The old link is closed before the login packet is sent on it.
     */
    private void sendLogin() {
        setSessionId(0L);
        _frameBuffer.reset();
        if (_loggedIn) {
            _resourceCache.clearSlots();
            _resourceCache.reset();
            _resourceCache.loadResources();
            _frameBuffer.setStatus(_bundle.getString(22));
        }
        _connection.close();
        PacketBuffer packet;
        (packet = new PacketBuffer(110)).writeShort((short) 0);
        packet.writeByte((byte) 1);
        packet.writeInt(102);
        packet.writeLong(_userToken);
        packet.writeLong(_installId);
        packet.writeInt(_bundle.getInteger(10).intValue());
        packet.writeShort(_bundle.getInteger(11).shortValue());
        packet.writeLong(getSessionId());
        packet.writeInt(0);
        packet.writeShort((short) _canvas.getWidth());
        packet.writeShort((short) _canvas.getHeight());
        packet.writeLong(updateMemory());
        packet.writeLong(_maxMemory);
        packet.writeBoolean(false);
        packet.writeByte(readFlags());
        packet.writeByte(getSignatureId());
        int[] ids;
        int count = (ids = _resourceCache.getGlyphSetIds()).length;
        packet.writeShort((short) count);
        for (int i = 0; i < count; i++) {
            packet.writeInt(_resourceCache.getGlyphSet(ids[i]).version);
        }
        packet.writeInt(-1);
        packet.writeInt(-1);
        _connection.sendPacket(packet, (byte) 1);
    }

    private void flushPendingLogs() {
        for (int i = 0; i < _pendingLogCount; i++) {
            // Buffered lines are sent with " (OFFLINE)" appended to mark them as delayed.
            sendLog(_pendingLevels[i], _pendingCodes[i], _pendingMessages[i] + " (OFFLINE)");
        }
        _pendingLogCount = 0;
    }

    private void setSecure(boolean secure) {
        if (secure) {
            _flags |= 0x10000L;
            return;
        }
        _flags &= ~0x10000L;
    }

    /**
     * Persists what start reads back: flags in slot 4, server in slot 2 and mime type in slot 1.
     */
    private void saveState() {
        _bundle.setLong(4, _flags);
        _bundle.setString(2, _serverAddress);
        _bundle.setString(1, _mimeType);
    }

    private void setSessionId(long id) {
        synchronized (_sessionLock) {
            _sessionId = id;
        }
        // Only a nonzero id marks the link connected; clearing the id leaves the link state
        // unchanged.
        if (_sessionId != 0L) {
            _connection.setConnected();
        }
    }

    /**
     * Package-level static accessors that let other classes set the flag returned by
     * resumeConnection and read the current link.
     */
    static boolean setReady(Lifecycle lifecycle, boolean ready) {
        lifecycle._ready = ready;
        return ready;
    }

    static NetworkLink connectionOf(Lifecycle lifecycle) {
        return lifecycle._connection;
    }

    /**
     * Pausing does nothing; the session and scheduler keep running.
     */
    public final void pause() {}
}
