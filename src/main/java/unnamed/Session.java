package unnamed;

public interface Session {
    void sendFlush();
}
