/*
 * Keeps a size-bounded cache of server resources, plus a map of glyph sets. Page entries hold
 * SegmentBuffers and data entries hold byte arrays, each kept in a per-type map from id to
 * CacheEntry. Every entry is also threaded on one doubly linked usage list between two sentinels,
 * which eviction walks from the oldest end. Incoming packets reach handleCommand, which dispatches
 * on opcode into the process methods. Outgoing requests are built with connection.writeHeader and
 * sent through connection.getConnection().sendPacket. fixedSlots[0] maps ids to Long values shared
 * with the requester; it is null until setRequester runs, so the methods that touch it need that
 * call first.
 */
package unnamed;

import com.brileza.client.ClientMain;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceCache
  implements ResourceSource, CacheListener
{
  /**
   * Index into slotTables for page entries; TYPE_DATA indexes the data entries.
   */
  private static final int TYPE_PAGE = 0;
  private static final int TYPE_DATA = 1;
  /**
   * Bytes per chunk in processResourceChunk; chunk n starts at offset n * CHUNK_SIZE.
   */
  private static final int CHUNK_SIZE = 14000;
  /**
   * Ceiling for cacheSize; insertEntry evicts whatever exceeds it.
   */
  private static final int DEFAULT_EVICT = 2000000;
  private final ErrorReporter errors;
  private final Lifecycle connection;
  private final Lifecycle memory;
  private final ClientMain client;
  /**
   * -1 means no default set; loadResources sets it to 1 and getGlyphSet falls back to it.
   */
  private byte defaultGlyphSet = -1;
  private final IntKeyMap glyphSets = new IntKeyMap();
  private FrameBuffer listener;
  private Requester requester = null;
  // Sentinels of the doubly linked usage list: entries next to mruSentinel were used last.
  private final CacheEntry mruSentinel = CacheEntry.createSentinel();
  /**
   * lruSentinel.next is the oldest entry, where evictUntil begins.
   */
  private final CacheEntry lruSentinel = CacheEntry.createSentinel();
  /**
   * One map per entry type, indexed by TYPE_PAGE or TYPE_DATA.
   */
  private final IntKeyMap[] slotTables = new IntKeyMap[2];
  /**
   * Sum of entry sizes, kept by insertEntry, removeEntry, setEntryData and processPage.
   */
  private int cacheSize = 0;
  /**
   * Reused by evictUntil to gather evicted page ids into a single packet.
   */
  private final IntList pendingList = new IntList();
  private final IntKeyMap[] fixedSlots = new IntKeyMap[1];
  private FrameBuffer secondaryListener = null;
  
  public ResourceCache(ErrorReporter errors, Lifecycle connection, Lifecycle memory, ClientMain client)
  {
    this.errors = errors;
    this.connection = connection;
    this.memory = memory;
    this.client = client;
    reset();
  }
  
  /**
   * Reads in 512-byte steps, growing the buffer so each read has room. The stream is closed even
   * if a read fails. A byte 1 is appended and the buffer is rewound for reading from the start. A
   * null stream raises IOException.
   */
  public static PacketBuffer readAll(InputStream stream)
    throws IOException
  {
    if (stream == null) {
      throw new IOException();
    }
    PacketBuffer buffer = new PacketBuffer(6000);
    int bytesRead = 0;
    try
    {
      while ((bytesRead = stream.read(buffer.getData(), buffer.getLength(), 512)) > 0)
      {
        buffer.advance(bytesRead);
        buffer.ensureCapacity(512);
      }
    }
    finally
    {
      stream.close();
    }
    buffer.writeByte((byte)1);
    buffer.rewind();
    return buffer;
  }
  
  /**
   * Clears the stored id values and sends subcommand 3 of packet type 48.
   */
  public final void sendKeepAlive()
  {
    fixedSlots[0].clear();
    PacketBuffer buffer = newPacket((byte)3);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  /**
   * Releases the requester after clearing its values; the subcommand 4 packet is sent even when
   * there is no requester.
   */
  public final void sendDisconnect()
  {
    if (requester != null)
    {
      fixedSlots[0].clear();
      requester.release();
      requester = null;
    }
    PacketBuffer buffer = newPacket((byte)4);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  /**
   * Stores data only for ids held in fixedSlots[0] whose data entry has no data yet, so a repeat
   * delivery is ignored. An OutOfMemoryError is logged with the current free memory instead of
   * propagating.
   */
  public final void sendData(long timestamp, byte[] data, int id, byte subtype)
  {
    try
    {
      if (fixedSlots[0].get(id) == null) {
        return;
      }
      CacheEntry entry = getOrCreateEntry(id, true);
      if (entry.data != null) {
        return;
      }
      setEntryData(entry, data.length, data);
      if (listener != null) {
        listener.entryLoaded(id);
      }
    }
    catch (OutOfMemoryError e)
    {
      errors.logTimed((short)1, (short)124, e.getMessage(), memory.updateMemory());
    }
  }
  
  /**
   * notifyEntry consumes the stored value before the entry is removed. For type 1, fetchEntry then
   * misses and requests the entry again before acknowledgement subcommand 5 goes out.
   */
  public final void sendAck(long version, int id, byte type)
  {
    notifyEntry(type, id, false, version);
    removeEntry(type, id);
    fetchEntry(id);
    PacketBuffer buffer = newPacket((byte)5);
    buffer.writeByte(type);
    buffer.writeInt(id);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  public final void sendNack(long version, int id, byte type)
  {
    PacketBuffer buffer = newPacket((byte)7);
    buffer.writeByte(type);
    buffer.writeInt(id);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  /**
   * The value is kept under id, so a later notifyEntry passes it to the requester.
   */
  public final void sendReset(long lastUsed, int id, byte type)
  {
    fixedSlots[0].put(id, new Long(lastUsed));
    PacketBuffer buffer = newPacket((byte)6);
    buffer.writeByte(type);
    buffer.writeInt(id);
    buffer.writeLong(lastUsed);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  public final void sendByte(int id, byte type)
  {
    PacketBuffer buffer = newPacket((byte)2);
    buffer.writeByte(type);
    buffer.writeInt(id);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  /**
   * bandwidth and intervalMs are widened to ints on the wire.
   */
  public final void sendHeader(int maxEntries, int timeout, int syncInterval, short bandwidth, short intervalMs, int version)
  {
    PacketBuffer buffer = new PacketBuffer(40);
    connection.writeHeader((byte)44, buffer);
    buffer.writeShort((short)1);
    buffer.writeShort((short)1);
    buffer.writeShort((short)6);
    buffer.writeInt(maxEntries);
    buffer.writeInt(timeout);
    buffer.writeInt(syncInterval);
    buffer.writeInt(bandwidth);
    buffer.writeInt(intervalMs);
    buffer.writeInt(version);
    connection.getConnection().sendPacket(buffer, (byte)44);
  }
  
  /**
   * Escalates only while free memory stays below required: cached figure, refreshed figure,
   * refresh after gc and a 50 ms pause, then eviction of the shortfall. Returns false only when
   * eviction frees less than the shortfall. Example: required 40000 with 15000 free after gc
   * evicts at least 25000 bytes of entries.
   */
  public final boolean ensureFreeSpace(int required)
  {
    int fail = 0;
    long n = this.memory.getFreeMemory();
    if (n < required)
    {
      n = this.memory.updateMemory();
      if (n < required)
      {
        System.gc();
        try
        {
          Thread.sleep(50L);
        }
        catch (InterruptedException ignored) {}
        n = this.memory.updateMemory();
        if (n < required)
        {
          if (!evictUntil(required - n)) {
            fail = 1;
          }
          System.gc();
          try
          {
            Thread.sleep(20L);
          }
          catch (InterruptedException ignored) {}
        }
      }
    }
    // Runs on every call, lowering the tracked free memory by twice required.
    this.memory.reduceMemory((long)required << 1);
    
    return fail == 0;
  }
  
  public final int[] getGlyphSetIds()
  {
    return glyphSets.keys();
  }
  
  /**
   * The table must exist. Once a space glyph is stored in place of a missing glyph, later calls
   * find it and send no request. Without a space glyph, null is returned and the request repeats
   * on every call.
   */
  public final byte[] getCharBytes(int tableId, char glyph)
  {
    GlyphSet table = (GlyphSet)glyphSets.get(tableId);
    byte[] data = table.getGlyph(glyph);
    if (data == null)
    {
      // Show a blank until the server sends the missing glyph.
      byte[] fallback = table.getGlyph(' ');
      if (fallback != null) {
        table.putGlyph(glyph, data = fallback);
      }
      PacketBuffer buffer = new PacketBuffer(40);
      connection.writeHeader((byte)36, buffer);
      buffer.writeInt(tableId);
      buffer.writeInt(glyph);
      connection.getConnection().sendPacket(buffer, (byte)36);
    }
    return data;
  }
  
  public final byte getDefaultGlyphSet()
  {
    return defaultGlyphSet;
  }
  
  /**
   * An unknown id falls back to the default set and logs code 3. If still null it logs code 2 and
   * returns null.
   */
  public final GlyphSet getGlyphSet(int tableId)
  {
    GlyphSet table = (GlyphSet)glyphSets.get(tableId);
    if (table == null) {
      if (defaultGlyphSet != -1)
      {
        table = (GlyphSet)glyphSets.get(defaultGlyphSet);
        errors.logTimed((short)3, (short)23, null, tableId);
      }
    }
    if (table == null) {
      errors.logTimed((short)2, (short)23, null, tableId);
    }
    return table;
  }
  
  /**
   * On a miss, inserts an empty data entry at the recent end, so a second call finds it and sends
   * nothing. The entry is fetched through the requester for ids below -1000 that have a stored
   * value, otherwise from the server starting at chunk 0, and null is returned. On a hit, the
   * entry is marked used and its data, possibly incomplete, is returned.
   */
  public final byte[] fetchEntry(int id)
  {
    CacheEntry entry = getOrCreateEntry(id, false);
    if (entry == null)
    {
      insertEntry(CacheEntry.create(id), true);
      if ((requester != null) && (isSpecialKey(id)) && (fixedSlots[0].get(id) != null)) {
        requester.fetch(((Long)fixedSlots[0].get(id)).longValue(), id, (byte)1);
      } else {
        sendRangeRequest(id, 0);
      }
      return null;
    }
    moveToFront(entry);
    return entry.data;
  }
  
  public final byte[] getEntryData(int id, byte subtype)
  {
    CacheEntry entry = findEntry(subtype, id);
    return entry == null ? null : entry.data;
  }
  
  /**
   * A stale page is removed but still returned this one time; a fresh one is marked used. With
   * fetchIfMissing, a miss sends a type 3 request.
   */
  public final SegmentBuffer lookupPage(int id, boolean fetchIfMissing)
  {
    CacheEntry entry = findEntry(TYPE_PAGE, id);
    if (entry != null)
    {
      if (entry.stale) {
        removeEntry(TYPE_PAGE, id);
      } else {
        moveToFront(entry);
      }
      return entry.segments;
    }
    if (fetchIfMissing)
    {
      PacketBuffer buffer = new PacketBuffer(40);
      connection.writeHeader((byte)3, buffer);
      buffer.writeInt(id);
      connection.getConnection().sendPacket(buffer, (byte)3);
    }
    return null;
  }
  
  public final void sendCode(int id)
  {
    PacketBuffer buffer = newPacket((byte)8);
    buffer.writeInt(id);
    connection.getConnection().sendPacket(buffer, (byte)48);
  }
  
  /**
   * Drops all entries by replacing the maps and relinking the sentinels to each other; glyph sets
   * are kept.
   */
  public final void reset()
  {
    for (int i = 0; i < slotTables.length; i++) {
      slotTables[i] = new IntKeyMap();
    }
    lruSentinel.next = this.mruSentinel;
    mruSentinel.prev = lruSentinel;
    cacheSize = 0;
  }
  
  /**
   * Each glyph stream starts with its set id. An IOException stops the glyph loop and is logged,
   * but the default id is still set and the logo is still cached as entry 101, with 30 added to
   * its size.
   */
  public final void loadResources()
  {
    try
    {
      InputStream[] streams = client.getResourceStreams();
      for (InputStream stream : streams)
      {
        PacketBuffer buffer = readAll(stream);
        byte typeId = buffer.readByte();
        putGlyphSet(typeId, GlyphSet.load(null, buffer));
      }
    }
    catch (IOException e)
    {
      errors.logMessage((short)2, (short)66, "f");
    }
    defaultGlyphSet = 1;
    try
    {
      InputStream logoStream = client.getLogoStream();
      byte[] logoData = readAll(logoStream).toByteArray();
      int size = logoData.length + 30;
      insertEntry(new CacheEntry((byte)1, 101, null, size, logoData, false, false), true);
    }
    catch (IOException e)
    {
      errors.logMessage((short)2, (short)66, "l");
    }
  }
  
  /**
   * Reserves 40000 bytes before any command; the opcodes handled here match those listed by
   * registerOpcodes.
   */
  public final void handleCommand(int opcode, PacketBuffer data)
  {
    ensureFreeSpace(40000);
    switch (opcode)
    {
    case 15:
      processGlyphSet(data);
      break;
    case 21: 
      processResourceChunk(data);
      break;
    case 11: 
      processPage(data);
      break;
    case 19: 
      // The server has dropped this page; it is removed and its id is echoed back in an eviction
      // list.
      int removedId = data.readInt();
      removeEntry(TYPE_PAGE, removedId);
      IntList evictList = new IntList();
      evictList.add(removedId);
      sendEvictList(evictList);
      break;
    case 23: 
      reset();
      errors.logMessage((short)5, (short)72, Long.toString(memory.updateMemory()));
      break;
    case 42: 
      processPageUpdate(data);
      break;
    case 47: 
      processCommands(data);
      break;
    case 49: 
      // Without a requester the pairs are left unread and a disconnect is sent; otherwise count
      // id/value pairs are stored in fixedSlots[0].
      if (requester == null)
      {
        sendDisconnect();
      }
      else
      {
        int count = data.readShort();
        for (int i = 0; i < count; i++) {
          fixedSlots[0].put(data.readInt(), new Long(data.readLong()));
        }
      }
      break;
    default: 
      errors.logCode((short)2, (short)24);
    }
  }
  
  public final void registerOpcodes(IntList destination)
  {
    destination.add(15);
    destination.add(21);
    destination.add(11);
    destination.add(19);
    destination.add(23);
    destination.add(42);
    destination.add(47);
    destination.add(49);
  }
  
  /**
   * Applies the update to a cached page, including a stale one that lookupPage removes on this
   * call. The listener is refreshed if it currently shows that page.
   */
  private void processPageUpdate(PacketBuffer data)
  {
    int resourceId = data.readInt();
    SegmentBuffer entry = lookupPage(resourceId, false);
    if (entry != null)
    {
      entry.update(data);
      if (listener.getCurrentId() == resourceId) {
        listener.refresh();
      }
    }
  }
  
  /**
   * Passes the existing set of the same id to GlyphSet.load and stores the result in its place.
   */
  private void processGlyphSet(PacketBuffer data)
  {
    try
    {
      byte typeId = data.readByte();
      GlyphSet existing = (GlyphSet)glyphSets.get(typeId);
      putGlyphSet(typeId, GlyphSet.load(existing, data));
      if (listener != null) {
        listener.refresh();
      }
    }
    catch (OutOfMemoryError e)
    {
      errors.logError((short)27, null, e);
    }
  }
  
  public final void clearSlots()
  {
    if (fixedSlots[0] != null) {
      fixedSlots[0].clear();
    }
  }
  
  /**
   * Every fixed slot gets a fresh empty map, so stored values are dropped.
   */
  public final void setRequester(Requester newRequester)
  {
    requester = newRequester;
    for (int i = 0; i < fixedSlots.length; i++) {
      fixedSlots[i] = new IntKeyMap();
    }
  }
  
  public final void setListener(FrameBuffer frameBuffer)
  {
    listener = frameBuffer;
  }
  
  public final void setSecondaryListener(FrameBuffer frameBuffer)
  {
    secondaryListener = frameBuffer;
  }
  
  /**
   * Walks from the oldest entry until the freed size reaches target, skipping pinned entries and
   * pages whose segments are in use. A data entry still without data is only marked on its first
   * visit and is removed on a later call. Removed page ids go to the server in one packet. Returns
   * whether target was reached.
   */
  private boolean evictUntil(long target)
  {
    int total = 0;
    pendingList.clear();
    // entry.next still works after removeEntry, which relinks the neighbours but leaves the
    // removed entry's own links.
    for (CacheEntry entry = lruSentinel.next; (total < target) && (!mruSentinel.equals(entry)); entry = entry.next)
    {
      if ((!entry.pinned) && ((entry.type != 0) || (!entry.segments.isInUse())))
      {
        // An entry still waiting for its data gets one more round before it is dropped.
        boolean pending = (entry.type == 1) && (entry.data == null);
        if ((!pending) || (entry.marked))
        {
          if (pending) {
            errors.logTimed((short)5, (short)86, null, entry.id);
          }
          removeEntry(entry.type, entry.id);
          if (entry.type == 0) {
            pendingList.add(entry.id);
          }
          total += entry.size;
        }
        else
        {
          entry.marked = true;
        }
      }
    }
    if (pendingList.size() > 0) {
      sendEvictList(pendingList);
    }
    return total >= target;
  }
  
  /**
   * New entries go to the oldest end, first in line for eviction.
   */
  private CacheEntry getOrCreateEntry(int key, boolean allocate)
  {
    CacheEntry entry = findEntry(TYPE_DATA, key);
    if ((entry == null) && (allocate))
    {
      entry = CacheEntry.create(key);
      insertEntry(entry, false);
    }
    return entry;
  }
  
  /**
   * Every type 48 packet starts with short 1, then the subcommand byte.
   */
  private PacketBuffer newPacket(byte opcode)
  {
    PacketBuffer buffer = new PacketBuffer(40);
    connection.writeHeader((byte)48, buffer);
    buffer.writeShort((short)1);
    buffer.writeByte(opcode);
    return buffer;
  }
  
  private CacheEntry findEntry(int type, int id)
  {
    return (CacheEntry)slotTables[type].get(id);
  }
  
  /**
   * Ids below -1000 are served through the requester when one is set.
   */
  private static boolean isSpecialKey(int key)
  {
    return key < -1000;
  }
  
  /**
   * Commands carry no length, so after an unknown command byte is logged, reading continues at the
   * next byte.
   */
  private void processCommands(PacketBuffer data)
  {
    if (requester == null)
    {
      sendDisconnect();
      return;
    }
    int count = data.readShort();
    while (--count >= 0)
    {
      byte cmd = data.readByte();
      switch (cmd)
      {
      case 1: 
        byte subtype = data.readByte();
        int id = data.readInt();
        long value = data.readLong();
        boolean flag = data.readBoolean();
        notifyEntry(subtype, id, flag, value);
        break;
      case 9: 
        requester.resume();
        break;
      case 3: 
        requester.pause();
        break;
      default: 
        errors.logTimed((short)3, (short)123, "", cmd);
      }
    }
  }
  
  /**
   * The entry must be linked; it is unlinked, then placed just before mruSentinel.
   */
  private void moveToFront(CacheEntry entry)
  {
    entry.prev.next = entry.next;
    entry.next.prev = entry.prev;
    entry.next = mruSentinel;
    entry.prev = mruSentinel.prev;
    entry.prev.next = entry;
    mruSentinel.prev = entry;
  }
  
  private void putGlyphSet(byte typeId, GlyphSet table)
  {
    glyphSets.put(typeId, table);
  }
  
  /**
   * Removes any entry with the same type and id first, so cacheSize never counts it twice.
   * Example: cacheSize 2010000 after the add evicts at least 10000 bytes, possibly including this
   * entry.
   */
  private void insertEntry(CacheEntry entry, boolean atFront)
  {
    removeEntry(entry.type, entry.id);
    slotTables[entry.type].put(entry.id, entry);
    cacheSize += entry.size;
    if (atFront)
    {
      entry.next = mruSentinel;
      entry.prev = mruSentinel.prev;
      entry.prev.next = entry;
      mruSentinel.prev = entry;
    }
    else
    {
      entry.prev = lruSentinel;
      entry.next = lruSentinel.next;
      entry.next.prev = entry;
      lruSentinel.next = entry;
    }
    if (cacheSize > DEFAULT_EVICT) {
      evictUntil(cacheSize - DEFAULT_EVICT);
    }
  }
  
  /**
   * The stored value wins over version. With neither present (version -1), the requester stores
   * nothing. isDirect also drops the cached entry and notifies the secondary listener.
   */
  private void notifyEntry(byte subtype, int key, boolean isDirect, long version)
  {
    Long stored = (Long)fixedSlots[0].remove(key);
    if (isDirect)
    {
      removeEntry(subtype, key);
      secondaryListener.entryLoaded(key);
    }
    if ((version != -1L) || (stored != null))
    {
      long current = stored == null ? version : stored.longValue();
      requester.store(current, key, subtype);
    }
  }
  
  /**
   * Unknown ids are ignored.
   */
  private void removeEntry(int type, int id)
  {
    CacheEntry entry = (CacheEntry)slotTables[type].remove(id);
    if (entry != null)
    {
      cacheSize -= entry.size;
      entry.prev.next = entry.next;
      entry.next.prev = entry.prev;
    }
  }
  
  private void sendRangeRequest(int id, int chunk)
  {
    PacketBuffer buffer = new PacketBuffer(40);
    connection.writeHeader((byte)9, buffer);
    buffer.writeInt(id);
    buffer.writeInt(chunk);
    connection.getConnection().sendPacket(buffer, (byte)9);
  }
  
  /**
   * Writes the count as a short, then each id.
   */
  private void sendEvictList(IntList ids)
  {
    int size = ids.size();
    PacketBuffer buffer = new PacketBuffer(40);
    connection.writeHeader((byte)8, buffer);
    buffer.writeShort((short)size);
    for (int i = 0; i < size; i++) {
      buffer.writeInt(ids.get(i));
    }
    connection.getConnection().sendPacket(buffer, (byte)8);
  }
  
  /**
   * Size is counted as four times dataSize; for example, 100 gives 400. Flag 0 creates a new page,
   * with flag bits 0x4 and 0x8 setting its two booleans and 0x10 reported as multi-entry. Other
   * values append data to a page that already exists.
   */
  private void processPage(PacketBuffer data)
  {
    int fileId = data.readInt();
    byte compressionFlag = data.readByte();
    try
    {
      boolean isBinary = data.readBoolean();
      int genericId = data.readInt();
      int dataSize = data.readShort();
      int entrySize = dataSize << 2;
      if (compressionFlag == 0)
      {
        SegmentBuffer segmentData = new SegmentBuffer(secondaryListener);
        segmentData.read(data);
        int flags = genericId;
        insertEntry(
          new CacheEntry((byte)0, fileId, segmentData, entrySize, null, 
          (flags & 0x4) != 0, (flags & 0x8) == 0), 
          true);
        boolean isMultiEntry = (flags & 0x10) != 0;
        if (listener != null) {
          listener.segmentsLoaded(fileId, segmentData, isBinary, isMultiEntry);
        }
      }
      else
      {
        if (!ensureFreeSpace(40000 + entrySize))
        {
          errors.logTimed((short)3, (short)122, null, fileId);
          return;
        }
        CacheEntry entry = findEntry(TYPE_PAGE, fileId);
        if (entry == null)
        {
          // An uncached page hands the raw data to the listener.
          listener.segmentDataReceived(fileId, data);
          return;
        }
        SegmentBuffer buffer = entry.segments;
        if (buffer == null)
        {
          errors.logTimed((short)3, (short)92, null, fileId);
          return;
        }
        buffer.append(data);
        // Keeps the entry size and cacheSize in step.
        entry.size = (entry.size + entrySize);
        cacheSize += entrySize;
      }
    }
    catch (IllegalArgumentException e)
    {
      errors.logError((short)34, fileId + "," + compressionFlag, e);
    }
  }
  
  /**
   * code is the chunk number. Example: totalLength 30000. Chunk 0 fills bytes 0 to 13999 and,
   * since 30000 > 28000, requests chunk 2. Chunk 2 with 2000 bytes ends at 30000 and completes the
   * entry.
   */
  private void processResourceChunk(PacketBuffer packet)
  {
    int id = packet.readInt();
    int code = packet.readInt();
    int totalLength = packet.readInt();
    int chunkLength = packet.readInt();
    boolean done = (packet.readByte() & 0x1) != 0;
    if ((code < 0) || (totalLength < 0) || (chunkLength < 0))
    {
      errors.logTimed((short)3, (short)28, null, code);
      return;
    }
    CacheEntry entry = getOrCreateEntry(id, code == 0);
    if (entry == null)
    {
      errors.logTimed((short)3, (short)28, null, code);
      return;
    }
    byte[] data;
    if (code == 0)
    {
      // One extra byte at the end marks whether the entry is complete.
      data = this.memory.allocate(totalLength + 1);
      if (data == null)
      {
        removeEntry(TYPE_DATA, id);
        return;
      }
      data[totalLength] = 0;
      // The size is counted as the array length plus 22.
      setEntryData(entry, data.length + 22, data);
    }
    else {
      data = entry.data;
    }
    // The long product avoids int overflow for a large chunk number.
    if ((data == null) || ((long)code * CHUNK_SIZE + chunkLength > data.length - 1))
    {
      if (code == 0) {
        removeEntry(TYPE_DATA, id);
      }
      errors.logTimed((short)3, (short)28, null, code);
      return;
    }
    packet.readBytes(data, code * CHUNK_SIZE, chunkLength);
    if (totalLength == code * CHUNK_SIZE + chunkLength)
    {
      // The extra last byte becomes 1 once the entry is complete.
      data[totalLength] = 1;
      if (listener != null) {
        listener.entryLoaded(id);
      }
      if ((requester != null) && (isSpecialKey(id)) && (done))
      {
        notifyEntry((byte)1, id, false, -1L);
        requester.chunkComplete(id, (byte)1);
      }
      return;
    }
    if (totalLength > (code + 2) * CHUNK_SIZE) {
      sendRangeRequest(id, code + 2);
    }
  }
  
  /**
   * Adjusts cacheSize by the size difference so the total stays in step.
   */
  private void setEntryData(CacheEntry entry, int size, byte[] data)
  {
    int delta = size - entry.size;
    entry.size = size;
    entry.data = data;
    cacheSize += delta;
  }
}
