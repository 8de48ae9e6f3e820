package unnamed;

public final class JpegDecoder {
   // Fixed-point YCbCr to RGB conversion tables, indexed by the chroma sample
   private static int[] CB_TO_BLUE;
   private static int[] CB_TO_GREEN;
   private static int[] CR_TO_GREEN;
   private static int[] CR_TO_RED;
   private int bufferRows = 0;
   private int outputHeight;
   private int outputScanline;
   private int outputWidth;
   protected final ErrorReporter errorReporter;
   HuffSpec[] dcHuffTables = new HuffSpec[4];
   short adobeTransform;
   int blocksInMcu;
   private boolean consumingMarkers = true;
   private EntropyDecoder entropyDecoder = new EntropyDecoder();
   private int columnStart = 0;
   final ComponentInfo[] components = new ComponentInfo[3];
   int compsInScan;
   ComponentInfo[] curCompInfo = new ComponentInfo[4];
   HuffSpec[] acHuffTables = new HuffSpec[4];
   final HuffmanScanDecoder huffmanDecoder = new HuffmanScanDecoder();
   private boolean eoiReached = false;
   private int state = 200;
   private int[] rowScale = new int[3];
   final WorkerGroup workerGroup = new WorkerGroup();
   int imageHeight;
   int imageWidth;
   private boolean inHeaders = true;
   int restartInterval;
   int inputScanNumber = 0;
   private int columnEnd;
   private int rowsRemaining;
   MarkerReader markerReader = new MarkerReader();
   private int maxHSampFactor;
   private int maxVSampFactor;
   int[] mcuMembership = new int[10];
   int mcusPerRow;
   private int minDctScaledSize;
   private int[] allocatedRows = new int[3];
   private int[] allocatedCols = new int[3];
   int outputImcuRow;
   private int outputScanNumber;
   final int[][] quantTables = new int[4][64];
   int restartsToGo;
   final ClampTable clampTable = new ClampTable();
   boolean sawAdobeMarker;
   boolean sawJfifMarker;
   byte[] data = null;
   int dataOffset = 0;
   int totalImcuRows;
   int unreadMarker = 0;
   private int bufferCols = 0;
   private int[] colScale = new int[3];
   private int alphaOffset = 0;
   private int alphaRunLength = 0;
   private int alphaValue = 0;
   private boolean hasAlpha = false;
   private final byte[][][] sampleBuffers = new byte[3][][];
   private int[] pixels = null;
   private int pixelIndex = 0;
   private int stride = 0;
   private int destX = 0;
   private int destY = 0;
   private int rowsToSkip = 0;

   static {
      // Each table covers chroma bytes 0..255 as offsets -128..127. The constants are the JFIF
      // YCbCr factors scaled by 65536 (91881 is about 1.402 × 65536). Adding 32768 before the
      // shift rounds to nearest, so Cr 255 gives (127 × 91881 + 32768) >> 16 = 178.
      int value = -128;
      CR_TO_RED = new int[256];
      CB_TO_BLUE = new int[256];
      CR_TO_GREEN = new int[256];
      CB_TO_GREEN = new int[256];
      int index = 0;
      while(index <= 255) {
         CR_TO_RED[index] = value * 91881 + 32768 >> 16;
         CB_TO_BLUE[index] = value * 116130 + 32768 >> 16;
         // The two green terms stay unshifted so their sum is rounded only once. Only CB_TO_GREEN
         // carries the rounding half, and the caller shifts the sum right by 16.
         CR_TO_GREEN[index] = value * -46802;
         CB_TO_GREEN[index] = value * -22554 + 32768;
         index++;
         value++;
      }
   }

   public JpegDecoder(ErrorReporter errorReporter) {
      this.errorReporter = errorReporter;
   }

   /**
    * Decodes one JPEG held in input, cropping top, bottom, left and right pixels from the image
    * edges. The remaining area is written to the raster with its top-left at x, y. When alpha is
    * set, a run-length alpha stream in the same array, starting at alphaStart, is blended in. Any
    * failure is logged, the state is reset and false is returned. Every call ends back in state
    * 200.
    */
   public final boolean decode(byte[] input, int x, int y, int top, int bottom, int left, int right, boolean alpha, int alphaStart, ArgbRaster raster) {
      try {
         this.data = input;
         this.dataOffset = 0;
         if(this.state != 200 && this.state != 201) {
            throw new IllegalArgumentException("Bad state");
         }

         int result;
         switch(this.state) {
         case 200:
            this.eoiReached = false;
            this.consumingMarkers = true;
            this.inHeaders = true;
            this.inputScanNumber = 0;
            this.unreadMarker = 0;
            this.markerReader.sawSoi = false;
            this.markerReader.sawSof = false;
            this.markerReader.discardedBytes = 0;
            this.state = 201;
            // falls through
         case 201:
            if((result = this.consumeInput()) == 1) {
               // Without a JFIF marker the color space is guessed. Adobe transform 1 means YCbCr,
               // and 0 means untransformed channels, which are rejected. Without an Adobe marker,
               // component IDs 1, 2, 3 are taken as YCbCr, and IDs spelling "RGB" in ASCII are
               // rejected.
               if(!this.sawJfifMarker) {
                  if(this.sawAdobeMarker) {
                     switch(this.adobeTransform) {
                     case 0:
                        throw new IllegalArgumentException("unsupported color space in JPEG");
                     case 1:
                        break;
                     default:
                        this.errorReporter.logTimed((short)3, (short)90, "Adobe xfrom warning: ", this.adobeTransform);
                        break;
                     }
                  } else {
                     int id0 = this.components[0].componentId;
                     int id1 = this.components[1].componentId;
                     int id2 = this.components[2].componentId;
                     if(id0 != 1 || id1 != 2 || id2 != 3) {
                        if(id0 == 82 && id1 == 71 && id2 == 66) {
                           throw new IllegalArgumentException("RGB inside the JPEG is not supported");
                        }

                        this.errorReporter.logMessage((short)3, (short)90, "Unknown IDs in color guessing");
                     }
                  }
               }

               this.state = 202;
            }
            break;
         case 202:
            result = 1;
            break;
         case 203:
         case 206:
         case 210:
            result = this.consumeInput();
            break;
         default:
            throw new IllegalArgumentException("Bad state: " + this.state);
         }

         if(result == 2) {
            throw new IllegalArgumentException("Error no image");
         }

         if(this.state == 202) {
            if(this.state != 202) {
               throw new IllegalArgumentException("bad state: " + this.state);
            }

            this.outputWidth = this.imageWidth;
            this.outputHeight = this.imageHeight;
            this.rowsRemaining = this.outputHeight;
            this.columnEnd = this.outputWidth;
            long rowBytes = this.outputWidth * 3;
            if(rowBytes != (long)((int)rowBytes)) {
               throw new IllegalArgumentException("width overflow");
            }

            this.entropyDecoder.reset();
            this.computeScanDimensions();
            this.latchQuantTables();
            this.huffmanDecoder.loadTables(this);
            this.entropyDecoder.start(this);
            // From here consumeInput returns 0 until enableMarkerReading is called.
            this.consumingMarkers = false;
            this.state = 203;
         }

         if(this.state == 203) {
            this.outputScanNumber = this.inputScanNumber;
         } else if(this.state != 204) {
            throw new IllegalArgumentException("bad state:" + this.state);
         }

         if(this.state != 204) {
            WorkerGroup.prepare(this);
            this.outputImcuRow = 0;
            this.outputScanline = 0;
            this.state = 204;
         }

         this.state = 206;
         this.allocateSampleBuffers();
         int[] target = raster.getPixels();
         int rasterWidth = raster.getWidth();
         this.pixels = target;
         this.destX = x;
         this.destY = y;
         this.stride = rasterWidth;
         // Raster pixels are row-major, with the raster width as the stride.
         this.pixelIndex = y * rasterWidth + x;
         // Right and bottom are margins, so columnEnd and rowsRemaining become exclusive limits. A
         // 100-wide image with right 10 stops before column 90.
         int lastColumn = this.outputWidth - right;
         int lastRow = this.outputHeight - bottom;
         this.columnStart = left;
         this.rowsToSkip = top;
         this.columnEnd = lastColumn;
         this.rowsRemaining = lastRow;
         if(alpha) {
            this.hasAlpha = true;
            this.alphaOffset = alphaStart;
         }

         while(this.outputScanline < this.outputHeight) {
            int available = this.bufferRows;
            if(this.state != 206) {
               throw new IllegalArgumentException("bad state: " + this.state);
            }

            int rows;
            if(this.outputScanline >= this.outputHeight) {
               this.errorReporter.logMessage((short)3, (short)90, "too much data");
               rows = 0;
            } else {
               // One iMCU row yields maxVSampFactor × 8 output rows, for example 16 for 4:2:0.
               int rowsPerImcu = this.maxVSampFactor * this.minDctScaledSize;
               if(available < rowsPerImcu) {
                  throw new IllegalArgumentException("buffer size");
               }

               if(this.entropyDecoder.decode(this, this.sampleBuffers) == 0) {
                  rows = 0;
               } else {
                  this.outputScanline += rowsPerImcu;
                  rows = rowsPerImcu;
               }
            }

            this.outputRows(rows);
         }
      } catch (Throwable error) {
         this.errorReporter.logError((short)90, "JPEG decoder failed", error);
         // resetState drops the input, raster and alpha references but keeps the sample buffers.
         this.resetState();
         return false;
      }

      this.resetState();
      return true;
   }

   private boolean resetState() {
      this.state = 200;
      this.data = null;
      this.dataOffset = 0;
      this.pixels = null;
      this.pixelIndex = 0;
      this.destY = 0;
      this.destX = 0;
      this.stride = 0;

      for(int i = 0; i < this.curCompInfo.length; ++i) {
         this.curCompInfo[i] = null;
      }

      this.bufferRows = 0;
      this.bufferCols = 0;
      this.rowsRemaining = 0;
      this.columnEnd = 0;
      this.alphaOffset = 0;
      this.alphaValue = 0;
      this.alphaRunLength = 0;
      this.hasAlpha = false;
      return true;
   }

   private void allocateSampleBuffers() {
      boolean contextRows = false;
      if(this.minDctScaledSize > 1) {
         for(int i = 0; i < this.compsInScan; ++i) {
            if(this.components[i].downsampledWidth > 2) {
               contextRows = true;
            }
         }
      }

      int rowsPerGroup;
      if(contextRows) {
         if(this.minDctScaledSize < 2) {
            throw new IllegalArgumentException("not supported - even in C code");
         }

         // With context rows each group gets two extra rows, minDctScaledSize + 2 in all.
         rowsPerGroup = this.minDctScaledSize + 2;
      } else {
         rowsPerGroup = this.minDctScaledSize;
      }

      for(int i = 0; i < 3; ++i) {
         ComponentInfo component = this.components[i];
         int rowGroup = component.vSampFactor * component.dctScaledSize / this.minDctScaledSize;
         this.rowScale[i] = rowGroup * rowsPerGroup;
         this.colScale[i] = component.widthInBlocks * component.dctScaledSize;
         // bufferRows and bufferCols are maxima over all components. The decode loop requires
         // bufferRows to hold a full iMCU row.
         this.bufferRows = Math.max(this.bufferRows, this.rowScale[i]);
         this.bufferCols = Math.max(this.bufferCols, this.colScale[i]);
         // Buffers only grow. They and their allocated sizes survive resetState, so a later decode
         // of an equal or smaller image reuses them.
         if(this.rowScale[i] > this.allocatedRows[i] || this.colScale[i] > this.allocatedCols[i]) {
            this.sampleBuffers[i] = new byte[this.rowScale[i]][this.colScale[i]];
            this.allocatedRows[i] = this.rowScale[i];
            this.allocatedCols[i] = this.colScale[i];
         }
      }

      // From here on the arrays hold the replication factor of each component
      for(int i = 0; i < 3; ++i) {
         // Row counts become how many output rows share one buffer row, rounded up; columns become
         // how many pixels share one sample. For 4:2:0 with context rows, luma holds 20 rows and
         // chroma 10, giving row factors 1 and 2, and column factors 1 and 2.
         this.rowScale[i] = (this.bufferRows + this.rowScale[i] - 1) / this.rowScale[i];
         this.colScale[i] = this.maxHSampFactor / this.components[i].hSampFactor;
      }
   }

   /**
    * Writes or skips the count rows just decoded. rowsToSkip and rowsRemaining count from the
    * start of this group, so a crop edge can fall inside a group. A group lying wholly above the
    * top margin only moves both counters and the alpha stream. Each row restarts at destY times
    * stride plus destX, so cropped columns never shift later rows.
    */
   private void outputRows(int count) {
      if(this.hasAlpha) {
         if(count > this.rowsToSkip) {
            int row = this.rowsToSkip;
            this.rowsToSkip = 0;
            int end = Math.min(this.rowsRemaining, count);
            this.rowsRemaining -= end;
            // The alpha stream has one entry per image pixel, so skipped rows and both side
            // margins must be consumed to keep it aligned with the pixels.
            this.skipAlpha(row * this.outputWidth);
            int yRowScale = this.rowScale[0];
            int yColScale = this.colScale[0];
            int cbRowScale = this.rowScale[1];
            int cbColScale = this.colScale[1];
            int crRowScale = this.rowScale[2];
            int crColScale = this.colScale[2];
            byte[] clamp = this.clampTable.values;
            int[] target = this.pixels;
            int index = this.pixelIndex;
            int targetY = this.destY;
            int targetX = this.destX;
            int lineStride = this.stride;
            int columnLimit = this.columnEnd;
            byte[] input = this.data;

            for(; row < end; row++) {
               byte[] yRow = this.sampleBuffers[0][row / yRowScale];
               byte[] cbRow = this.sampleBuffers[1][row / cbRowScale];
               byte[] crRow = this.sampleBuffers[2][row / crRowScale];
               this.skipAlpha(this.columnStart);
               int alphaPos = this.alphaOffset;
               int run = this.alphaRunLength;
               int alphaLevel = this.alphaValue;

               for(int col = this.columnStart; col < columnLimit; col++) {
                  int luma = 0xff & yRow[col / yColScale];
                  int cb = 0xff & cbRow[col / cbColScale];
                  int cr = 0xff & crRow[col / crColScale];
                  // The added 256 keeps the clamp index non-negative, since the blue term reaches
                  // about -227 and the red term about -180.
                  byte red = clamp[luma + CR_TO_RED[cr] + 256];
                  byte green = clamp[luma + (CB_TO_GREEN[cb] + CR_TO_GREEN[cr] >> 16) + 256];
                  byte blue = clamp[luma + CB_TO_BLUE[cb] + 256];
                  if(run == 0) {
                     // a byte above 63 starts a run whose length is in the next byte
                     if(((alphaLevel = (input[alphaPos++] & 0xff) << 2) & ~0xff) != 0) {
                        run = (input[alphaPos++] & 0xff) - 1;
                        alphaLevel &= 0xfc;
                     }
                  } else {
                     run--;
                  }

                  // Level 63 (252 here) writes the pixel opaque. Level 0 leaves the raster pixel
                  // as it was.
                  if((alphaLevel & 0xfc) == 252) {
                     target[index] = 0xff000000 | 0xff & blue | (0xff & green) << 8 | (0xff & red) << 16;
                  } else if((alphaLevel & 0xff) != 0) {
                     int background = target[index];
                     // Red and blue share one int with 8 spare bits above each, so one multiply
                     // blends both. Weight plus inverse is always 256, so each product stays below
                     // 65536 and never carries into the other channel. Level 32 gives weight 129
                     // and inverse 127.
                     int redBlue = (0xff & red) << 16 | 0xff & blue;
                     int greenBits = (green & 0xff) << 8;
                     int weight = alphaLevel + 1;
                     int inverse = 256 - weight;
                     target[index] = weight * greenBits + inverse * (background & 0xff00) >> 8 & 0xff00
                           | weight * redBlue + inverse * (background & 0xff00ff) >> 8 & 0xff00ff | 0xff000000;
                  }

                  index++;
               }

               this.alphaOffset = alphaPos;
               this.alphaValue = alphaLevel;
               this.alphaRunLength = run;
               this.skipAlpha(this.outputWidth - columnLimit);
               targetY++;
               index = targetY * lineStride + targetX;
            }

            this.pixelIndex = index;
            this.destY = targetY;
            return;
         }

         this.rowsToSkip -= count;
         this.rowsRemaining -= count;
         this.skipAlpha(count * this.outputWidth);
         return;
      }

      if(count > this.rowsToSkip) {
         int row = this.rowsToSkip;
         this.rowsToSkip = 0;
         int end = Math.min(this.rowsRemaining, count);
         this.rowsRemaining -= end;
         int yRowScale = this.rowScale[0];
         int yColScale = this.colScale[0];
         int cbRowScale = this.rowScale[1];
         int cbColScale = this.colScale[1];
         int crRowScale = this.rowScale[2];
         int crColScale = this.colScale[2];
         byte[] clamp = this.clampTable.values;
         int[] target = this.pixels;
         int index = this.pixelIndex;
         int targetY = this.destY;
         int targetX = this.destX;
         int lineStride = this.stride;
         int columnLimit = this.columnEnd;

         for(; row < end; row++) {
            byte[] yRow = this.sampleBuffers[0][row / yRowScale];
            byte[] cbRow = this.sampleBuffers[1][row / cbRowScale];
            byte[] crRow = this.sampleBuffers[2][row / crRowScale];

            for(int col = this.columnStart; col < columnLimit; col++) {
               int luma = 0xff & yRow[col / yColScale];
               int cb = 0xff & cbRow[col / cbColScale];
               int cr = 0xff & crRow[col / crColScale];
               int base = luma + 256;
               target[index] = 0xff000000 | 0xff & clamp[base + CB_TO_BLUE[cb]] | (0xff & clamp[base + (CB_TO_GREEN[cb] + CR_TO_GREEN[cr] >> 16)]) << 8
                     | (0xff & clamp[base + CR_TO_RED[cr]]) << 16;
               index++;
            }

            targetY++;
            index = targetY * lineStride + targetX;
         }

         this.pixelIndex = index;
         this.destY = targetY;
         return;
      }

      this.rowsToSkip -= count;
      this.rowsRemaining -= count;
   }

   // Returns 1 when a scan starts, 2 at the end of the image and 0 while markers are not read
   private int consumeInput() {
      if(this.consumingMarkers) {
         if(this.eoiReached) {
            return 2;
         }

         int result;
         switch(result = this.markerReader.readMarkers(this)) {
         case 1:
            if(this.inHeaders) {
               // Each dimension is limited to 65500 and each sampling factor to 1..4. Components
               // are then sized in 8×8 blocks, rounded up. Width 100 with h 1 and max h 2 gives
               // ceil(100 / 16) = 7 blocks and a downsampled width of 50.
               if(this.imageWidth <= 65500 && this.imageHeight <= 65500) {
                  this.maxHSampFactor = 1;
                  this.maxVSampFactor = 1;

                  for(int i = 0; i < 3; ++i) {
                     if(this.components[i].hSampFactor <= 0 || this.components[i].hSampFactor > 4 || this.components[i].vSampFactor <= 0 || this.components[i].vSampFactor > 4) {
                        throw new IllegalArgumentException("Bad sampling");
                     }

                     this.maxHSampFactor = Math.max(this.maxHSampFactor, this.components[i].hSampFactor);
                     this.maxVSampFactor = Math.max(this.maxVSampFactor, this.components[i].vSampFactor);
                  }

                  this.minDctScaledSize = 8;

                  for(int i = 0; i < 3; ++i) {
                     this.components[i].dctScaledSize = 8;
                     this.components[i].widthInBlocks = (this.imageWidth * this.components[i].hSampFactor + ((this.maxHSampFactor << 3) - 1)) / (this.maxHSampFactor << 3);
                     this.components[i].heightInBlocks = (this.imageHeight * this.components[i].vSampFactor + ((this.maxVSampFactor << 3) - 1)) / (this.maxVSampFactor << 3);
                     this.components[i].downsampledWidth = (this.imageWidth * this.components[i].hSampFactor + this.maxHSampFactor - 1) / this.maxHSampFactor;
                     this.components[i].componentNeeded = true;
                     this.components[i].quantTable = null;
                  }

                  this.totalImcuRows = (this.imageHeight + (this.maxVSampFactor << 3) - 1) / (this.maxVSampFactor << 3);
                  // Only scans carrying all three components together are accepted.
                  if(this.compsInScan < 3) {
                     throw new IllegalArgumentException("Multi scan files not supported");
                  }

                  this.inHeaders = false;
                  break;
               }

               throw new IllegalArgumentException("Image too big");
            }

            throw new IllegalStateException("EOI expected");
         case 2:
            this.eoiReached = true;
            // EOI after SOF but before any scan is an error. EOI with no SOF at all returns 2,
            // which decode reports as no image.
            if(this.inHeaders) {
               if(this.markerReader.sawSof) {
                  throw new IllegalArgumentException("SOF without SOS");
               }
               break;
            }

            if(this.outputScanNumber > this.inputScanNumber) {
               this.outputScanNumber = this.inputScanNumber;
            }
            break;
         default:
            this.errorReporter.logMessage((short)3, (short)90, "unexpected return value");
            break;
         }

         return result;
      }

      return 0;
   }

   final void enableMarkerReading() {
      this.consumingMarkers = true;
   }

   /**
    * Binds a quant table to each scan component once. consumeInput clears the binding for each new
    * header, and a table number outside 0..3 is rejected.
    */
   private void latchQuantTables() {
      for(int i = 0; i < this.compsInScan; ++i) {
         ComponentInfo component = this.curCompInfo[i];
         if(component.quantTable == null) {
            int tableNo = component.quantTableNo;
            if(tableNo < 0 || tableNo >= 4 || this.quantTables[tableNo] == null) {
               throw new IllegalArgumentException("No quant talbe: " + tableNo);
            }

            component.quantTable = this.quantTables[tableNo];
         }
      }
   }

   private void computeScanDimensions() {
      if(this.compsInScan == 1) {
         ComponentInfo component = this.curCompInfo[0];
         this.mcusPerRow = component.widthInBlocks;
         component.mcuWidth = 1;
         component.mcuHeight = 1;
         component.mcuBlocks = 1;
         component.mcuSampleWidth = component.dctScaledSize;
         component.lastColWidth = 1;
         int lastRows;
         if((lastRows = component.heightInBlocks % component.vSampFactor) == 0) {
            lastRows = component.vSampFactor;
         }

         component.lastColWidth = lastRows;
         return;
      }

      // Interleaved scans give each component hSamp × vSamp blocks per MCU. The total must fit the
      // 10 entries of mcuMembership, which records the component of each block in decode order;
      // 4:2:0 uses 4 + 1 + 1 = 6.
      if(this.compsInScan > 0 && this.compsInScan <= 4) {
         this.mcusPerRow = (this.imageWidth + (this.maxHSampFactor << 3) - 1) / (this.maxHSampFactor << 3);
         this.blocksInMcu = 0;

         for(int i = 0; i < this.compsInScan; ++i) {
            ComponentInfo component = this.curCompInfo[i];
            component.mcuWidth = component.hSampFactor;
            component.mcuHeight = component.vSampFactor;
            component.mcuBlocks = component.mcuWidth * component.mcuHeight;
            component.mcuSampleWidth = component.mcuWidth * component.dctScaledSize;
            int lastCols;
            // The last MCU column or row may be partial, and a remainder of zero means it is full.
            if((lastCols = component.widthInBlocks % component.mcuWidth) == 0) {
               lastCols = component.mcuWidth;
            }

            component.lastColWidth = lastCols;
            int lastRows;
            if((lastRows = component.heightInBlocks % component.mcuHeight) == 0) {
               lastRows = component.mcuHeight;
            }

            component.lastRowHeight = lastRows;
            int blocks = component.mcuBlocks;
            if(this.blocksInMcu + blocks > 10) {
               throw new IllegalArgumentException("Bad MCU size");
            }

            while(blocks-- > 0) {
               this.mcuMembership[this.blocksInMcu++] = i;
            }
         }

         return;
      }

      throw new IllegalArgumentException("Component count: compsInScan=" + this.compsInScan + " (max:" + 4 + ")");
   }

   // Advances the run-length coded alpha stream by the given number of pixels
   private void skipAlpha(int count) {
      int run = this.alphaRunLength;
      int position = this.alphaOffset;
      // The stored level is shifted back to 6 bits for the loop and shifted up again on exit,
      // matching outputRows.
      int level = this.alphaValue >> 2;
      byte[] input = this.data;

      while(count > 0) {
         if(run == 0) {
            if((level = input[position++] & 0xff) < 64) {
               count--;
               continue;
            }

            // Here the run byte counts all of its pixels, while outputRows subtracts at once the
            // pixel it draws. A run longer than count is left partly pending for the next caller.
            run = input[position++] & 0xff;
            level &= 0x3f;
            continue;
         }

         if(run > count) {
            run -= count;
            count = 0;
            continue;
         }

         count -= run;
         run = 0;
      }

      this.alphaRunLength = run;
      this.alphaOffset = position;
      this.alphaValue = level << 2;
   }
}
