package unnamed;

public interface Session {
    void canvasHidden();
}
