package unnamed;

/**
 * The persistent store of resources with ids below -1000. SKELETON.
 */
public final class Requester {
    public Requester(ErrorReporter errors, ResourceSource source, Platform platform, FrameBuffer frameBuffer,
            ResourceCache cache) {
    }

    public final void fetch(long version, int id, byte type) {}
    public final void store(long version, int id, byte type) {}
    public final void chunkComplete(int id, byte type) {}
    public final void pause() {}
    public final void resume() {}
    public final void release() {}
    public final void cancel() {}
    public final void request(int what) {}
}
