/*
 * Decodes the Huffman-coded blocks of one MCU at a time from a JPEG scan. loadTables must run
 * first for each scan: it builds the DC and AC tables the scan's components refer to, binds a
 * table pair to each block of the MCU and resets the bit buffer, DC predictors and restart
 * countdown. decodeBlocks then reads bits from dec.data through a bit buffer that removes 0xFF00
 * stuffing and stops at markers. It delta-decodes each DC value per component and either stores
 * the AC coefficients in natural order or reads past them.
 */
package unnamed;

// Huffman entropy decoder for the blocks of a JPEG scan.
final class HuffmanScanDecoder
  {

  // -------------------------------------------------------------------------
  // Constants
  // -------------------------------------------------------------------------

  private static int[] extendOffsets =
    {
    0, -1, -3, -7, -15, -31, -63, -127, -255, -511, -1023, -2047, -4095, -8191
    , -16383, -32767
    };

  /**
   * With extendOffsets this sign-extends an s-bit value v: if v is below 2^(s-1) it gets 1 - 2^s
   * added, so for s = 3, v = 2 becomes 2 - 7 = -5 and v = 6 stays 6.
   */
  private static int[] extendThresholds =
    {
    0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384
    };

  // -------------------------------------------------------------------------
  // Bit buffer
  // -------------------------------------------------------------------------

  private int bitCount; // number of valid bits in bitBuffer
  /**
   * New bytes enter at the low end; the next unread bit is at position bitCount - 1, and bits
   * above it are masked off by the readers.
   */
  private int bitBuffer; // bit buffer up to 4 bytes

  // -------------------------------------------------------------------------
  // Instance fields
  // -------------------------------------------------------------------------

  private int[] huffCodes = new int[257];
  /**
   * Scratch for buildHuffTable: one code length and one canonical code per symbol, plus a zero
   * terminator in the sizes.
   */
  private byte[] huffSizes = new byte[257];

  /**
   * DC predictor for each component of the scan, indexed like dec.curCompInfo.
   */
  private int[] lastDcValues = new int[4];

  /**
   * acTables and dcTables are indexed by block within the MCU, while the two *TableSet arrays are
   * indexed by table number 0 to 3. A false fullBlock entry means the block's AC data is only read
   * past.
   */
  private final HuffTable[] acTables = new HuffTable[10];
  private final HuffTable[] acTableSet = new HuffTable[4];
  private final boolean[] fullBlock = new boolean[10];

  private final HuffTable[] dcTables = new HuffTable[10];
  private final HuffTable[] dcTableSet = new HuffTable[4];
  /**
   * When false, the block's DC value is decoded but neither stored nor added into a predictor.
   */
  private final boolean[] dcPresent = new boolean[10];

  /**
   * Row 0 flags DC tables and row 1 flags AC tables already built in this loadTables call; row 2
   * is never set, so copying it clears the other two.
   */
  private final boolean[][] loadedTables = new boolean[3][4];

  /**
   * MCUs left before the next restart marker; it is only checked when dec.restartInterval is
   * nonzero.
   */
  private int restartRemaining;

  // -------------------------------------------------------------------------
  // Public interface
  // -------------------------------------------------------------------------

  final void decodeBlocks(JpegDecoder dec, short[][] blocks)
    {
    boolean restartOk = true;
    if (dec.restartInterval != 0 && restartRemaining == 0)
      {
      // Whole bytes still in the bit buffer are counted as discarded, and leftover bits of a
      // partial byte are dropped before the marker is read.
      dec.markerReader.discardedBytes += bitCount / 8;
      bitCount = 0;
      if (!dec.markerReader.readMarker(dec))
        restartOk = false;
      else
        {
        // After a restart marker every DC predictor begins again from zero.
        for (int i = 0; i < dec.compsInScan; i++)
          lastDcValues[i] = 0;
        restartRemaining = dec.restartInterval;
        }
      }
    if (!restartOk)
      throw new IllegalStateException("restart marker needed");

    int mcus = dec.blocksInMcu;

    int[] zigzag = ZigZagOrder.order;

    for (int blk = 0; blk < mcus; blk++)
      {
      short[] out = blocks[blk];
      HuffTable dcTab = dcTables[blk];
      HuffTable acTab = acTables[blk];

      // --- DC ---

      // 8-bit lookahead; longer codes take the slow path
      int dcSize;
      // If fewer than 8 bits remain even after refilling, at the end of data or before a marker,
      // the code is read bit by bit instead.
      if (bitCount < 8)
        fillBitBuffer(dec);
      if (bitCount < 8)
        dcSize = decodeHuffmanBit(dec, dcTab);
      else
        {
        // The next 8 bits index the lookup table, whose size entry is nonzero only for codes of 8
        // bits or fewer.
        int idx = (bitBuffer >> (bitCount - 8)) & 0xFF;
        int len = dcTab.lookupSize[idx];
        if (len != 0)
          {
          bitCount -= len;
          dcSize = dcTab.lookupValue[idx];
          }
        else
          dcSize = decodeHuffman(dec, dcTab);
        }

      // The DC symbol is the bit count of the difference; 0 means a difference of 0 with no extra
      // bits.
      int dcDelta = dcSize == 0 ? 0 : readBits(dec, dcSize);
      if (dcSize != 0)
        {
        boolean belowThreshold = dcDelta < extendThresholds[dcSize];
        if (belowThreshold)
          dcDelta = dcDelta + extendOffsets[dcSize];
        }

      if (dcPresent[blk])
        {
        // Successive differences add up per component, so deltas 5 and then -3 store 5 and then 2.
        int comp = dec.mcuMembership[blk];
        int v = dcDelta + lastDcValues[comp];
        lastDcValues[comp] = v;
        out[0] = (short) v;
        }

      // --- AC coefficients read but discarded ---

      if (!fullBlock[blk])
        {
        // Skipped blocks must still consume every AC bit to keep the stream in step. Each symbol
        // carries a zero run in its high nibble and a bit count in its low nibble.
        for (int k = 1; k < 64; k++)
          {
          int acSize;
          if (bitCount < 8)
            fillBitBuffer(dec);
          if (bitCount < 8)
            acSize = decodeHuffmanBit(dec, acTab);
          else
            {
            int idx = (bitBuffer >> (bitCount - 8)) & 0xFF;
            int len = acTab.lookupSize[idx];
            if (len != 0)
              {
              bitCount -= len;
              acSize = acTab.lookupValue[idx];
              }
            else
              acSize = decodeHuffman(dec, acTab);
            }
          int rs = acSize;
          int zeros = rs >> 4;
          if ((rs = rs & 0xF) != 0)
            {
            k = k + zeros;
            // The value bits are dropped by lowering bitCount without being extracted.
            boolean needsRefill = rs > bitCount;
            if (needsRefill)
              {
              fillBitBuffer(dec);
              needsRefill = rs > bitCount;
              if (needsRefill)
                {
                throw new IllegalStateException("insufficient data");
                }
              }
            bitCount = bitCount - rs;
            }
          else if (zeros != 15)
            {
            // A zero bit count with a run other than 15 ends the block.
            break;
            }
          else
            k = k + 15;
          }
        continue;
        }

      // --- AC full decode ---

      for (int k = 1; k < 64; k++)
        {
        int acSize;
        if (bitCount < 8)
          fillBitBuffer(dec);
        if (bitCount < 8)
          acSize = decodeHuffmanBit(dec, acTab);
        else
          {
          int idx = (bitBuffer >> (bitCount - 8)) & 0xFF;
          int len = acTab.lookupSize[idx];
          if (len != 0)
            {
            bitCount -= len;
            acSize = acTab.lookupValue[idx];
            }
          else
            acSize = decodeHuffman(dec, acTab);
          }
        int rs = acSize;
        int zeros = rs >> 4;
        if ((rs = rs & 0xF) != 0)
          {
          // The run of zeros is skipped before the value's own position.
          k = k + zeros;
          int val = readBits(dec, rs);
          boolean belowThreshold = val < extendThresholds[rs];
          if (belowThreshold)
            val = val + extendOffsets[rs];
          // zigzag turns the scan position k into an index in natural row order.
          out[zigzag[k]] = (short) val;
          }
        else if (zeros != 15)
          {
          break;
          }
        else
          k = k + 15;
        }
      }

    // Counts this call's MCU toward the restart interval.
    restartRemaining--;
    }

  final void loadTables(JpegDecoder dec)
    {
    System.arraycopy(loadedTables[2], 0, loadedTables[0], 0, 4);
    System.arraycopy(loadedTables[2], 0, loadedTables[1], 0, 4);

    int mcuComps = dec.compsInScan;
    for (int i = 0; i < mcuComps; i++)
      {
      ComponentInfo scanComp = dec.curCompInfo[i];
      // The loaded flags make each table number get built once per call even when several
      // components share it.
      buildHuffTable(dec, true, scanComp.dcTableIndex);
      buildHuffTable(dec, false, scanComp.acTableIndex);
      lastDcValues[i] = 0;
      }

    int mcus = dec.blocksInMcu;
    for (int blk = mcus - 1; blk >= 0; blk--)
      {
      ComponentInfo comp = dec.curCompInfo[dec.mcuMembership[blk]];
      dcTables[blk] = dcTableSet[comp.dcTableIndex];
      acTables[blk] = acTableSet[comp.acTableIndex];

      if (comp.componentNeeded)
        {
        dcPresent[blk] = true;
        // AC coefficients are kept only for components whose dctScaledSize exceeds 1; otherwise
        // only DC is stored.
        fullBlock[blk] = comp.dctScaledSize > 1;
        }
      else
        dcPresent[blk] = fullBlock[blk] = false;
      }

    // A new scan begins with an empty bit buffer.
    bitCount = bitBuffer = 0;

    restartRemaining = dec.restartInterval;
    }

  // -------------------------------------------------------------------------
  // Private decoding helpers
  // -------------------------------------------------------------------------

  private void fillBitBuffer(JpegDecoder dec)
    {
    boolean hasMarker = dec.unreadMarker != 0;
    // Once a marker is pending no more bytes are taken, so callers see fewer bits and fall back or
    // throw.
    if (hasMarker)
      return;

    // Refills stop at 25 or more bits, so at most 32 bits are in the buffer after adding one byte.
    for (boolean loop = bitCount < 25; loop; loop = bitCount < 25)
      {
      int b = 255 & dec.data[dec.dataOffset++];
      if (b == 255)
        {
        int marker;
        // Repeated 0xFF bytes are fill and are passed over.
        while ((marker = 255 & dec.data[dec.dataOffset++]) == 255)
          {
          // skip padding bytes
          }

        // 0xFF followed by a nonzero byte is a marker; 0xFF followed by 0x00 is a stuffed data
        // byte 0xFF.
        if (marker != 0)
          {
          dec.unreadMarker = marker;
          return;
          }
        b = 255;
        }
      bitBuffer = bitBuffer << 8 | b & 0xFF;
      bitCount += 8;
      }
    }

  private int readBits(JpegDecoder dec, int n)
    {
    if (bitCount < n)
      {
      fillBitBuffer(dec);
      if (n > bitCount)
        {
        throw new IllegalStateException("insufficient data");
        }
      }
    bitCount = bitCount - n;
    // Takes the n bits just under the old bitCount: with bitCount 10 and n 3 these are bits 9, 8
    // and 7.
    int val = bitBuffer >> bitCount & (1 << n) - 1;
    return val;
    }

  private int decodeHuffman(JpegDecoder dec, HuffTable t)
    {
    // Codes of 8 bits or fewer were handled by the lookup table, so this search starts at 9 bits.
    int sym = decodeHuffmanSlow(dec, t, 9);
    if (sym < 0)
      throw new IllegalStateException("huffDecode value");
    return sym;
    }

  private int decodeHuffmanBit(JpegDecoder dec, HuffTable t)
    {
    int sym = decodeHuffmanSlow(dec, t, 1);
    if (sym < 0)
      throw new IllegalStateException("huffDecode value");
    return sym;
    }

  private int decodeHuffmanSlow(JpegDecoder dec, HuffTable t, int nbits)
    {
    int[] maxCodes = t.maxCode;
    int code = readBits(dec, nbits);
    // The code grows one bit at a time until it is no larger than the largest code of its length;
    // maxCode[17] is set huge, so the loop ends by 17 bits.
    while (code > maxCodes[nbits])
      {
      if (bitCount == 0)
        fillBitBuffer(dec);
      if (bitCount == 0)
        {
        throw new IllegalStateException("insufficient data");
        }
      bitCount--;
      code = code << 1 | bitBuffer >> bitCount & 1;
      nbits++;
      }
    // A code longer than 16 bits is logged and decodes as symbol 0.
    if (nbits > 16)
      {
      dec.errorReporter.logMessage((short) 3, (short) 90, "huff bad code");
      return 0;
      }
    // valOffset turns a code of this length into its symbol's index.
    return t.spec.symbols[code + t.valOffset[nbits]];
    }

  // -------------------------------------------------------------------------
  // Huffman table builder
  // -------------------------------------------------------------------------

  private void buildHuffTable(JpegDecoder dec, boolean isDc, int tableNum)
    {
    boolean[] groupLoaded = loadedTables[isDc ? 0 : 1];
    if (groupLoaded[tableNum])
      return;
    groupLoaded[tableNum] = true;

    byte[] sizes = huffSizes;
    int[] codes = huffCodes;

    boolean tableOk = tableNum >= 0 && tableNum < 4;
    if (!tableOk)
      throw new IllegalArgumentException("no huff table");

    HuffSpec spec = isDc ? dec.dcHuffTables[tableNum] : dec.acHuffTables[tableNum];
    if (spec == null)
      throw new IllegalArgumentException("no huff table: " + tableNum);

    HuffTable ht = isDc ? dcTableSet[tableNum] : acTableSet[tableNum];
    if (ht == null)
      {
      ht = new HuffTable();
      if (isDc)
        dcTableSet[tableNum] = ht;
      else
        acTableSet[tableNum] = ht;
      }

    ht.spec = spec;

    int k = 0;
    short[] bits = spec.counts;
    // counts[i] is the number of codes of length i; sizes lists each symbol's length, with at most
    // 256 symbols.
    for (int i = 1; i <= 16; i++)
      {
      int n = bits[i];
      if (n < 0 || k + n > 256)
        throw new IllegalArgumentException("bad huff table");
      while (n-- != 0)
        sizes[k++] = (byte) i;
      }
    sizes[k] = 0;
    int lastK = k;

    // Canonical codes are consecutive within a length and shift left at each new length: counts of
    // one 2-bit and two 3-bit codes give 00, 010 and 011.
    int code = 0;
    k = 0;
    int size = sizes[0];
    while (sizes[k] != 0)
      {
      while (sizes[k] == (byte) size)
        codes[k++] = code++;
      // Running past 2^size means the counts ask for more codes than that length holds.
      boolean codeOverflow = code >= 1 << size;
      if (codeOverflow)
        throw new IllegalArgumentException("bad huff table");
      code <<= 1;
      size++;
      }

    int p = 0;
    int[] valOffsets = ht.valOffset;
    int[] maxCodes = ht.maxCode;
    for (int i = 1; i <= 16; i++)
      {
      if (bits[i] != 0)
        {
        // valOffset is the first symbol index of length i minus its code, and maxCode is the last
        // code of that length, or -1 if none.
        valOffsets[i] = p - codes[p];
        p += bits[i];
        maxCodes[i] = codes[p - 1];
        }
      else
        maxCodes[i] = -1;
      }
    maxCodes[17] = 1048575;

    int[] lkpSize = ht.lookupSize;
    int lkpLen = ht.lookupSize.length;
    for (int i = 0; i < lkpLen; i++)
      lkpSize[i] = 0;

    p = 0;
    short[] symbols = spec.symbols;
    short[] lkpValue = ht.lookupValue;
    // A code of length l fills 2^(8-l) lookup slots from code << (8-l); code 010 of length 3 fills
    // slots 64 to 95.
    for (int l = 1; l <= 8; l++)
      {
      for (int n = 1; n <= bits[l]; n++)
        {
        int start = codes[p] << 8 - l;
        int end = 1 << 8 - l;
        for (int i = end; i-- > 0;)
          {
          lkpSize[start] = l;
          lkpValue[start] = symbols[p];
          start++;
          }
        p++;
        }
      }

    if (isDc)
      {
      // DC symbols are bit counts used to index the sign-extension tables, so they must lie within
      // 0 to 15.
      for (int i = 0; i < lastK; i++)
        {
        short val = spec.symbols[i];
        boolean outOfRange = val < 0 || val > 15;
        if (outOfRange)
          throw new IllegalArgumentException("bad huff table");
        }
      }
    }

  }
