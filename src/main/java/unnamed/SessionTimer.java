/*
 * Holds a network session's connection state and a repeating timer that sends a header-31 packet
 * at a set interval. setState moves through states 0 to 5 only along the transition table:
 * entering 1 starts a ConnectThread, and entering 0, 3 or 5 drops source and sink, releases the
 * alarm and wakes waiters. sendHeader sets the interval, and onTimeout, called back with a handle
 * from sender.enqueueTimed, either re-arms or sends. Schedule fields are guarded by scheduleLock,
 * the worker by threadLock and state by stateLock.
 */
package unnamed;

public final class SessionTimer extends MessageChannel implements TimeListener {
   // States reachable from each state, as bit masks
   private static final int[] ALLOWED_TRANSITIONS = new int[]{POWERS_OF_TWO[1] | POWERS_OF_TWO[4], POWERS_OF_TWO[2] | POWERS_OF_TWO[0] | POWERS_OF_TWO[4], POWERS_OF_TWO[3] | POWERS_OF_TWO[4], POWERS_OF_TWO[1] | POWERS_OF_TWO[4], POWERS_OF_TWO[5], 0};
   ReaderThread source = null;
   OutputSink sink = null;
   private final Object scheduleLock = new Object();
   /**
    * Interval in milliseconds; -1 means no packets are sent.
    */
   private int deadline = -1;
   /**
    * Wall-clock time in milliseconds at which the next packet is due.
    */
   private long nextDue = 0L;
   private final Object threadLock = new Object();
   private int alarmId = -1;
   private ConnectThread nextWakeTime = null;
   /**
    * Wall-clock time at which the currently armed timer fires, or Long.MAX_VALUE when none is
    * armed.
    */
   private long readTimeout = Long.MAX_VALUE;
   /**
    * Handle of the latest armed timer; onTimeout ignores callbacks carrying any other handle.
    */
   private long timerHandle;
   private final String host;
   private final int port;
   /**
    * Set by both retry and shutdown and read through isCancelled; nothing here resets it.
    */
   private boolean cancelled = false;

   public SessionTimer(ConnectionListener listener, ErrorReporter reporter, MessageQueue queue, Lifecycle lifecycle, String name, Lifecycle parentLifecycle, Config config, String host, int port) {
      super(reporter, lifecycle, parentLifecycle, listener, name, config, queue);
      this.host = host;
      this.port = port;
      // Starting at 4, the counter in the static retry passes 6 on that method's third call.
      this.pendingCount = 4;
   }

   public final void open() {
      this.setState(1);
   }

   public final void retry() {
      this.cancelled = true;
      Object lock = this.threadLock;
      synchronized(lock) {
         // The worker slot is null until set through setWorker, and it is cleared on entering
         // state 4.
         if(this.nextWakeTime != null) {
            this.nextWakeTime.scheduleTimeout();
         }
      }

   }

   public final void onTimeout(int handle) {
      Object lock = this.scheduleLock;
      synchronized(lock) {
         // A timer replaced by sendHeader still fires, but its handle no longer matches, so it is
         // ignored.
         if(this.timerHandle == handle) {
            long now;
            // Re-arms for the remaining time unless it is within 500 ms: with nextDue 10,000 ms
            // away the timer is re-armed for 10,000 ms, with 300 ms away the packet is sent now.
            if((now = System.currentTimeMillis()) + 500L < this.nextDue) {
               this.timerHandle = this.sender.enqueueTimed(this, this.nextDue - now);
               this.readTimeout = this.nextDue;
            } else {
               PacketBuffer packet = new PacketBuffer(40);
               this.writer.writeHeader((byte)31, packet);
               this.sendPacket(packet, (byte)31);
               this.timerHandle = this.sender.enqueueTimed(this, this.deadline);
               this.readTimeout = now + (long)this.deadline;
               this.nextDue = this.readTimeout;
            }
         }

      }
   }

   public final void sendHeader(short seconds) {
      Object lock = this.scheduleLock;
      synchronized(lock) {
         // A negative value turns the timer off; the handle -1 leaves any pending callback
         // unmatched.
         if(seconds < 0) {
            this.timerHandle = -1L;
            this.nextDue = Long.MAX_VALUE;
            this.deadline = -1;
            this.readTimeout = Long.MAX_VALUE;
         } else if(seconds * 1000 != this.deadline) {
            this.deadline = seconds * 1000;
            long now = System.currentTimeMillis();
            this.nextDue = now + (long)this.deadline;
            // A new timer is armed only if it would fire sooner: shortening 60 s to 20 s arms one
            // at 20 s, while lengthening to 90 s leaves the 60 s timer, whose callback then
            // re-arms for the 30 s left.
            if(this.nextDue < this.readTimeout) {
               this.timerHandle = this.sender.enqueueTimed(this, this.deadline);
               this.readTimeout = now + (long)this.deadline;
            }
         }
      }
   }

   public final void shutdown() {
      this.cancelled = true;
      Object lock = this.threadLock;
      synchronized(lock) {
         if(this.nextWakeTime != null) {
            ConnectThread.clearTimeout(this.nextWakeTime, -1);
         }
      }

   }

   protected final void setState(int newState) {
      Object lock = this.stateLock;
      synchronized(lock) {
         if(newState != this.state) {
            if(newState >= 0 && newState < POWERS_OF_TWO.length) {
               // Only moves the table allows take effect; from state 2, for example, only 3 or 4
               // are accepted.
               if((POWERS_OF_TWO[newState] & ALLOWED_TRANSITIONS[this.state]) != 0) {
                  this.state = newState;
                  switch(newState) {
                  case 0:
                  case 3:
                  case 5:
                     this.sink = null;
                     this.source = null;
                     this.transport.release(this.alarmId);
                     Object monitor = this.waitLock;
                     synchronized(monitor) {
                        // Wakes every thread waiting on waitLock so it sees the new state.
                        this.waitLock.notifyAll();
                     }
                     break;
                  case 1:
                     this.listener.sendOpen();
                     (new ConnectThread(this)).start();
                     break;
                  case 2:
                     this.listener.sendPing();
                     break;
                  case 4:
                     // the reader stays until 5: here its closing the input closes the socket under the goodbye
                     this.nextWakeTime = null;
                  }

               }
            }
         }
      }
   }

   /**
    * Wait time in milliseconds.
    */
   protected final long getWaitTime() {
      return 1000L;
   }

   final boolean isActive() {
      Object lock = this.stateLock;
      synchronized(lock) {
         return this.state == 2 || this.state == 4;
      }
   }

   /**
    * Package-level accessors give other classes, such as ConnectThread, the locks, endpoint,
    * worker slot and timing fields.
    */
   static Object getThreadLock(SessionTimer timer) {
      return timer.threadLock;
   }

   static ConnectThread getWorker(SessionTimer timer) {
      return timer.nextWakeTime;
   }

   static ConnectThread setWorker(SessionTimer timer, ConnectThread worker) {
      return timer.nextWakeTime = worker;
   }

   static int setAlarmId(SessionTimer timer, int id) {
      return timer.alarmId = id;
   }

   static String getHost(SessionTimer timer) {
      return timer.host;
   }

   static int getPort(SessionTimer timer) {
      return timer.port;
   }

   static boolean isCancelled(SessionTimer timer) {
      return timer.cancelled;
   }

   static int getAlarmId(SessionTimer timer) {
      return timer.alarmId;
   }

   static Object getScheduleLock(SessionTimer timer) {
      return timer.scheduleLock;
   }

   static long setDeadline(SessionTimer timer, long due) {
      return timer.nextDue = due;
   }

   static int getIntervalMillis(SessionTimer timer) {
      return timer.deadline;
   }

   static void retry(SessionTimer timer) {
      // The table admits 3 only from 2, so from other states this step leaves the state unchanged.
      timer.setState(3);
      timer.scheduleSend();
      // Up to the limit the session is reopened; past it the listener is told instead.
      if(++timer.pendingCount > 6) {
         timer.listener.sendFlags(!timer.hasPending(), timer.wasReached());
      } else {
         timer.setState(1);
      }
   }
}
