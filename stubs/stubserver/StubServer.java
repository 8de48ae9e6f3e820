/*
 * STAND-IN for the product's remote-UI server, which can't be had. Not part of the product: it speaks
 * the client's wire on localhost so that the client can be run and tested. The wire is written down in
 * the client's own classes: MessageChannel (frames, sequences, acks), SegmentBuffer (pages), GlyphSet.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in server: a socket port and an HTTP port on localhost (defaults 17070 and 17080, the
 * client's default settings). It answers 31 while the client detects, answers the login with 53 and
 * a new session id (and a user token when the client has none), numbers its own packets and acks the
 * client's (ClientLink), resends on 39 and drops the client's duplicates. Other client ops go to
 * Screens.handle. It prints one line per client op and keeps what the client sent for tests.
 *
 * java -cp target/test-classes stubserver.StubServer [--socket-port N|off] [--http-port N|off]
 */
public final class StubServer {
    private final int socketPort;
    private final int httpPort;
    private ServerSocket listener;
    private HttpServer http;
    private final Object portsLock = new Object();
    private final Set<Socket> sockets = new LinkedHashSet<Socket>();
    private final Map<Long, ClientLink> links = new HashMap<Long, ClientLink>();
    private ClientLink latest;
    private final Map<Integer, List<byte[]>> received = new HashMap<Integer, List<byte[]>>();
    private final Map<Integer, Integer> awaited = new HashMap<Integer, Integer>();
    private final Random random = new Random();
    private int cutOp = -1;
    private boolean cutTaking;

    private StubServer(int socketPort, int httpPort) {
        this.socketPort = socketPort;
        this.httpPort = httpPort;
    }

    public static void main(String[] args) throws IOException {
        int socketPort = 17070;
        int httpPort = 17080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            int port = "off".equals(args[i + 1]) ? -1 : Integer.parseInt(args[i + 1]);
            if ("--socket-port".equals(args[i])) {
                socketPort = port;
            } else if ("--http-port".equals(args[i])) {
                httpPort = port;
            } else {
                throw new IllegalArgumentException(args[i]);
            }
        }
        Commands.console(start(socketPort, httpPort));
        say("stub server: socket port " + (socketPort < 0 ? "off" : "" + socketPort) + ", http port "
                + (httpPort < 0 ? "off" : "" + httpPort));
    }

    /** Starts the server on localhost; a port of -1 stays off. */
    public static StubServer start(int socketPort, int httpPort) throws IOException {
        StubServer server = new StubServer(socketPort, httpPort);
        server.reachable(true, true);
        return server;
    }

    public void stop() {
        reachable(false, false);
    }

    /** Opens or closes the listening ports (of those started); closing the socket port cuts the live sockets. */
    public void reachable(boolean socketOn, boolean httpOn) {
        // not the server's own lock: stopping HTTP waits for a request in progress, which may need that
        synchronized (portsLock) {
            open(socketOn, httpOn);
        }
    }

    private void open(boolean socketOn, boolean httpOn) {
        try {
            if (socketOn && listener == null && socketPort >= 0) {
                listener = new ServerSocket();
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(InetAddress.getByName("localhost"), socketPort));
                final ServerSocket accepting = listener;
                new Thread("stub accept") {
                    public void run() {
                        accept(accepting);
                    }
                }.start();
            } else if (!socketOn && listener != null) {
                listener.close();
                listener = null;
                cut();
            }
            if (httpOn && http == null && httpPort >= 0) {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), httpPort), 0);
                http.createContext("/", new HttpHandler() {
                    public void handle(HttpExchange exchange) throws IOException {
                        serve(exchange);
                    }
                });
                http.start();
            } else if (!httpOn && http != null) {
                http.stop(0);
                http = null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes every live client socket (the link is lost; the client reconnects and resends). */
    public void cut() {
        List<Socket> live;
        synchronized (sockets) {
            live = new ArrayList<Socket>(sockets);
        }
        for (Socket socket : live) {
            close(socket);
        }
    }

    /**
     * The next time the client sends op over a socket, that socket is closed: before the packet is
     * taken, or (taking) after it is taken but before it is acked.
     */
    public synchronized void cutOn(int op, boolean taking) {
        cutOp = op;
        cutTaking = taking;
    }

    /** The session of the latest login, null before one. */
    public synchronized ClientLink link() {
        return latest;
    }

    /** The payloads the client sent with op, in order (for op 1: the login record after the op byte). */
    public List<byte[]> received(int op) {
        synchronized (received) {
            List<byte[]> list = received.get(op);
            return list == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(list);
        }
    }

    /** The next payload of op that no await returned yet: waits up to millis for it; null when none came. */
    public byte[] await(int op, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            Integer seen = awaited.get(op);
            int next = seen == null ? 0 : seen;
            long left;
            while (received(op).size() <= next && (left = end - System.currentTimeMillis()) > 0) {
                received.wait(left);
            }
            if (received(op).size() <= next) {
                return null;
            }
            awaited.put(op, next + 1);
            return received(op).get(next);
        }
    }

    private void accept(ServerSocket accepting) {
        try {
            while (true) {
                final Socket socket = accepting.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                new Thread("stub socket") {
                    public void run() {
                        read(socket);
                    }
                }.start();
            }
        } catch (IOException closed) {
            // the port was closed
        }
    }

    private void read(Socket socket) {
        ClientLink link = null;
        OutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            while (true) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                boolean cutting;
                synchronized (this) {
                    cutting = (body[0] & 0xFF) == cutOp;
                    if (cutting) {
                        cutOp = -1;
                    }
                }
                if (cutting) {
                    close(socket);
                    if (cutTaking) {
                        take(body, out, "socket");
                    }
                    say("socket cut");
                    return;
                }
                link = take(body, out, "socket");
                if (link != null) {
                    link.ackIfNeeded();
                }
            }
        } catch (EOFException end) {
            // the client closed the socket
        } catch (IOException e) {
            // the socket was cut
        } finally {
            close(socket);
            if (link != null) {
                link.unbind(out);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Set<ClientLink> seen = new LinkedHashSet<ClientLink>();
        for (int at = 0; at + 2 <= request.length;) {
            int length = (request[at] & 0xFF) << 8 | request[at + 1] & 0xFF;
            byte[] body = new byte[length];
            System.arraycopy(request, at + 2, body, 0, length);
            at += 2 + length;
            ClientLink link = take(body, reply, "http");
            if (link != null) {
                seen.add(link);
            }
        }
        for (ClientLink link : seen) {
            link.ackIfNeeded();
            reply.write(link.drain());
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, reply.size() == 0 ? -1 : reply.size());
        OutputStream out = exchange.getResponseBody();
        out.write(reply.toByteArray());
        out.close();
    }

    // one client body: finds (or at login makes) its session, takes it in order and handles what is ready
    private ClientLink take(byte[] body, OutputStream out, String via) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(body);
        int op = in.get() & 0xFF;
        ClientLink link;
        byte[] payload;
        if (op == 1) {
            long token = in.getLong(5);
            link = login(token);
            in.position(35);
            payload = new byte[body.length - 1];
            System.arraycopy(body, 1, payload, 0, payload.length);
        } else {
            synchronized (this) {
                link = links.get(in.getLong());
            }
            payload = new byte[body.length - 13];
            System.arraycopy(body, 13, payload, 0, payload.length);
        }
        int header = in.getInt();
        if (link == null) {
            record(op, payload);
            say(via + " no session, op " + op + describe(op, payload));
            if (op == 31) {
                // detection: answered at once, unnumbered (seq 0)
                out.write(new byte[] {0, 5, 31, 0, 0, 0, 0});
                out.flush();
            }
            return null;
        }
        synchronized (link) {
            if (out != null && "socket".equals(via)) {
                link.bind(out);
            }
            link.acked(header >>> 16);
            List<byte[]> ready = link.accept(header & 0xFFFF, body);
            if (ready.isEmpty()) {
                say(via + " session " + link.sessionId + " #" + (header & 0xFFFF) + " op " + op + " held or duplicate");
            }
            for (byte[] next : ready) {
                handle(link, next, via);
            }
        }
        return link;
    }

    private ClientLink login(long token) {
        ClientLink link;
        synchronized (this) {
            long id;
            do {
                id = random.nextLong() & Long.MAX_VALUE;
            } while (id == 0 || links.containsKey(id));
            link = new ClientLink(id, token == -1L ? random.nextLong() & Long.MAX_VALUE : token);
            links.put(id, link);
            latest = link;
        }
        return link;
    }

    private void handle(ClientLink link, byte[] body, String via) throws IOException {
        int op = body[0] & 0xFF;
        int skip = op == 1 ? 1 : 13;
        byte[] payload = new byte[body.length - skip];
        System.arraycopy(body, skip, payload, 0, payload.length);
        int seq = ByteBuffer.wrap(body, op == 1 ? 35 : 9, 4).getInt() & 0xFFFF;
        record(op, payload);
        say(via + " session " + link.sessionId + " #" + seq + " op " + op + describe(op, payload));
        switch (op) {
            case 1:
                {
                    // 53: s64 session id, s8 flags (4: a user token follows), [s64 token], s16 exit delay
                    boolean newToken = ByteBuffer.wrap(payload).getLong(4) != link.userToken;
                    ByteBuffer answer = ByteBuffer.allocate(19);
                    answer.putLong(link.sessionId).put((byte) (newToken ? 4 : 0));
                    if (newToken) {
                        answer.putLong(link.userToken);
                    }
                    answer.putShort((short) 1500);
                    link.send(53, copy(answer));
                    Images.loggedIn(link);
                    return;
                }
            case 10: // goodbye
            case 31: // keepalive: after login nothing is echoed
            case 32: // ack only
            case 4: // remote log: printed
            case 5: // answers to the console's commands (Commands): printed
            case 6:
            case 54:
                return;
            case 39:
                link.resend();
                return;
            default:
                if (!Screens.handle(link, op, payload) && !Images.handle(link, op, payload)) {
                    say("  op " + op + " not handled");
                }
        }
    }

    private void record(int op, byte[] payload) {
        synchronized (received) {
            List<byte[]> list = received.get(op);
            if (list == null) {
                received.put(op, list = new ArrayList<byte[]>());
            }
            list.add(payload);
            received.notifyAll();
        }
    }

    private static String describe(int op, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload);
        switch (op) {
            case 1:
                return " login, user token " + in.getLong(4) + ", screen " + in.getShort(38) + "x" + in.getShort(40);
            case 4:
                {
                    short level = in.getShort();
                    short code = in.getShort();
                    byte[] text = new byte[in.getShort() & 0xFFFF];
                    in.get(text);
                    return " log level " + level + " code " + code + ": " + new String(text, java.nio.charset.StandardCharsets.UTF_8);
                }
            case 10:
                return " goodbye";
            case 31:
                return " ping";
            case 32:
                return " ack only";
            case 39:
                return " resend wanted";
            default:
                return ", " + payload.length + " bytes";
        }
    }

    private static byte[] copy(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed already
        }
        synchronized (sockets) {
            sockets.remove(socket);
        }
    }

    static void say(String line) {
        System.out.println(line);
    }
}
