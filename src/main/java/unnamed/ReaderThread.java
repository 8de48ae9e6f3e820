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
         while(
            (connection.source == thread) && connection.isRunning())
         {
            final short key;
            byte[] compressedPacket;

            if(
               (key = input.readShort()) > 15000)
            {
               throw new IOException(new StringBuffer().append("MTL:").append
               (
                  key).toString());
            }

            if(
               (compressedPacket = connection.huffTable.decode(key)) == null)
            {
               throw new IOException("E204");
            }

            input.readFully(compressedPacket);

            try
            {
               final PacketBuffer packetInputStream = new PacketBuffer(compressedPacket);
               connection.handlePacket(packetInputStream);

               synchronized(connection.scheduleLock)
               {
                  connection.deadline = System.currentTimeMillis() + connection.intervalMillis;
               }

               connection.failCount = 0;
            }
            catch(final Throwable e)
            {
               connection.errorReporter.report((short) 42, 
                  Integer.toString(compressedPacket[0]), e);
               connection.recover();
            }
         }
      }
      catch(final Exception e)
      {
         if(
            (connection.source == thread) && connection.isRunning())
         {
            connection.retry();
            connection.errorReporter.report((short) 5, (short) 43, 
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
