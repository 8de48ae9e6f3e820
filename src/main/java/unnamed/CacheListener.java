package unnamed;

/**
 * Handles the server commands whose opcodes it registers.
 */
public interface CacheListener {
    void registerOpcodes(IntList opcodes);

    void handleCommand(int opcode, PacketBuffer packet);
}
