/*
 * Background reader that receives length-prefixed packets from a data stream and hands each one to
 * the session's dispatch method. It runs while the session is active and still names this thread
 * as its source. A successful dispatch pushes the session's deadline forward and clears its
 * pending count. A stream failure triggers a retry, and the stream is closed when the thread ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

final class ReaderThread
   extends Thread
{
   private final DataInputStream input;
   private final SessionTimer connection;

   public ReaderThread(SessionTimer connection, DataInputStream input)
   {
      this.connection = connection;
      this.input = input;
   }

   public final void run()
   {
      final Thread thread = Thread.currentThread();

      try
      {
         // Replacing connection.source with another thread stops this loop after the current
         // packet, so only one reader feeds the session.
         while(
            (connection.source == thread) && connection.isActive())
         {
            final short key;
            byte[] compressedPacket;

            // The signed two-byte length prefix is checked against 15000; a larger value ends the
            // thread through the IOException handler.
            if(
               (key = input.readShort()) > 15000)
            {
               throw new IOException(new StringBuffer().append("MTL:").append
               (
                  key).toString());
            }

            if(
               (compressedPacket = connection.reader.allocate(key)) == null)
            {
               throw new IOException("E204");
            }

            // Blocks until the whole packet has arrived; if the stream ends first, an EOFException
            // leaves the loop.
            input.readFully(compressedPacket);

            try
            {
               final PacketBuffer packetInputStream = new PacketBuffer(compressedPacket);
               connection.dispatch(packetInputStream);

               synchronized(SessionTimer.getScheduleLock(connection))
               {
                  // The deadline is moved to now plus the session interval under the schedule
                  // lock, so a timer reading it sees a consistent value.
                  SessionTimer.setDeadline(connection, System.currentTimeMillis() + SessionTimer.getIntervalMillis(connection));
               }

               connection.pendingCount = 0;
            }
            catch(final Throwable e)
            {
               // A failed dispatch is logged with the packet's first byte and a send is scheduled,
               // but the loop keeps reading.
               connection.platform.logError((short) 42, 
                  Integer.toString(compressedPacket[0]), e);
               connection.scheduleSend();
            }
         }
      }
      catch(final Exception e)
      {
         // A failure is only retried and logged if this thread is still the session's active
         // reader; a reader that was replaced exits quietly.
         if(
            (connection.source == thread) && connection.isActive())
         {
            SessionTimer.retry(connection);
            connection.platform.logMessage((short) 5, (short) 43, 
               new StringBuffer().append(e).append(": ").append(e.getMessage
               ()).append(
                  (e instanceof InterruptedIOException) 
                  ? ("INTERRUPTED")
                  : "").toString());
         }
      }
      catch(final Throwable e)
      {
         ;
      }
      finally
      {
         try
         {
            input.close();
         }
         catch(IOException e)
         {
         }
      }
   }
}
