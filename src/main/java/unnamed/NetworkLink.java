/*
 * Declares the operations of a network connection: opening, flushing, closing, aborting and
 * retrying it, changing its state, and sending packets tagged with an opcode byte.
 */
package unnamed;

public abstract interface NetworkLink
{
  public abstract boolean isConnected();
  
  public abstract void open();
  
  public abstract void flush();
  
  public abstract void sendPacket(PacketBuffer packet, byte opcode);
  
  public abstract void abort();
  
  public abstract void setConnected();
  
  public abstract void close();
  
  public abstract void retry();
  
  public abstract void clearBuffers();
  
  public abstract void sendHeader(short value);
  
  public abstract void shutdown();
}
