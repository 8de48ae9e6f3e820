package unnamed;

public interface HandlerUIIFace {
    void startPoint();
}
