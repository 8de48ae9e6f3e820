package unnamed;

import stubserver.StubServer;

/** The stand-in server (HTTP port 17080, the socket port given) and the client started after it. */
final class Links {
    final StubServer server;
    final Lifecycle lifecycle;
    final ResourceBundle bundle;

    Links(int socketPort, byte[] savedSettings) throws Exception {
        server = StubServer.start(socketPort, 17080);
        lifecycle = ClientHarness.lifecycle(ClientHarness.start(savedSettings));
        bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
    }

    /** The next run of the client, started with the same server. */
    Links(StubServer server, Lifecycle lifecycle) throws Exception {
        this.server = server;
        this.lifecycle = lifecycle;
        bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
    }

    /** Socket 17070 and HTTP, detection, and the login answered. */
    static Links loggedIn() throws Exception {
        Links links = new Links(17070, null);
        links.waitUntil("login", "_loggedIn", Boolean.TRUE);
        return links;
    }

    void waitUntil(String what, final String field, final Object value) throws Exception {
        ClientHarness.waitFor(what, () -> value.equals(ClientHarness.field(lifecycle, field)), 20000);
    }

    /** Waits until the server has acked all the client sent. */
    void acked() throws Exception {
        ClientHarness.waitFor("acks", () -> ((StringList) ClientHarness.field(lifecycle.getConnection(), "sentQueue")).isEmpty(), 10000);
    }

    /** User input: a list item's action (17) sends op 33 with the item id. */
    void input(final int id) throws Exception {
        ClientHarness.post(lifecycle, () -> {
            PacketBuffer args = new PacketBuffer();
            args.writeInt(id);
            args.rewind();
            lifecycle.handlePacket((byte) 17, args);
        });
    }

    /** A settings record as saved after detection chose HTTP (settings 1, 2 and the flags 4). */
    static byte[] savedHttp() {
        PacketBuffer saved = new PacketBuffer();
        saved.writeString("1.0");
        saved.writeShort((short) 3);
        saved.writeShort((short) 1);
        saved.writeByte((byte) 1);
        saved.writeString("application/octet-stream");
        saved.writeShort((short) 2);
        saved.writeByte((byte) 1);
        saved.writeString("");
        saved.writeShort((short) 4);
        saved.writeByte((byte) 3);
        saved.writeLong(0x10000L);
        return saved.toByteArray();
    }

    static int intAt(byte[] payload, int offset) {
        return PacketBuffer.getIntAt(payload, offset);
    }
}
