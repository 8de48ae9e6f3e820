package unnamed;

// Decodes the scan one iMCU row at a time into sample rows: libjpeg's one-pass
// coefficient controller (jdcoefct.c) with the integer inverse DCT (jidctint.c)
final class EntropyDecoder {
   private static final int FIX_0_298631336 = 2446;
   private static final int FIX_0_390180644 = 3196;
   private static final int FIX_0_541196100 = 4433;
   private static final int FIX_0_765366865 = 6270;
   private static final int FIX_0_899976223 = 7373;
   private static final int FIX_1_175875602 = 9633;
   private static final int FIX_1_501321110 = 12299;
   private static final int FIX_1_847759065 = 15137;
   private static final int FIX_1_961570560 = 16069;
   private static final int FIX_2_053119869 = 16819;
   private static final int FIX_2_562915447 = 20995;
   private static final int FIX_3_072711026 = 25172;
   // values[384 + (x & 1023)] is the range limited IDCT output x
   private static final int IDCT_LIMIT = 384;
   private short[][] blocks = new short[0][];
   private final int[] workspace = new int[64];
   private int inputImcuRow;

   final void reset() {
      this.inputImcuRow = 0;
   }

   final void start(JpegDecoder dec) {
      if(this.blocks.length < dec.blocksInMcu) {
         this.blocks = new short[dec.blocksInMcu][64];
      }
   }

   // Returns 3 while iMCU rows remain and 4 after the last one
   final int decode(JpegDecoder dec, byte[][][] sampleBuffers) {
      int lastMcuCol = dec.mcusPerRow - 1;
      boolean lastRow = this.inputImcuRow >= dec.totalImcuRows - 1;
      short[][] mcu = this.blocks;
      byte[] clamp = dec.clampTable.values;
      for(int mcuCol = 0; mcuCol <= lastMcuCol; ++mcuCol) {
         for(int b = 0; b < dec.blocksInMcu; ++b) {
            short[] block = mcu[b];
            for(int i = 0; i < 64; ++i) {
               block[i] = 0;
            }
         }

         dec.huffmanDecoder.decodeBlocks(dec, mcu);
         int blockNo = 0;
         for(int c = 0; c < dec.compsInScan; ++c) {
            ComponentInfo component = dec.curCompInfo[c];
            if(!component.componentNeeded) {
               blockNo += component.mcuBlocks;
               continue;
            }

            // dummy blocks at the right and bottom edges are decoded but not output
            int usefulWidth = mcuCol < lastMcuCol ? component.mcuWidth : component.lastColWidth;
            byte[][] output = sampleBuffers[component.componentIndex];
            int startCol = mcuCol * component.mcuSampleWidth;
            for(int y = 0; y < component.mcuHeight; ++y) {
               if(!lastRow || y < component.lastRowHeight) {
                  for(int x = 0; x < usefulWidth; ++x) {
                     this.inverseDct(component.quantTable, mcu[blockNo + x], output, y * component.dctScaledSize, startCol + x * component.dctScaledSize, clamp);
                  }
               }

               blockNo += component.mcuWidth;
            }
         }
      }

      ++dec.outputImcuRow;
      if(++this.inputImcuRow < dec.totalImcuRows) {
         return 3;
      }

      dec.enableMarkerReading();
      return 4;
   }

   // jpeg_idct_islow: dequantises and transforms one block into 8x8 samples
   private void inverseDct(int[] quant, short[] coef, byte[][] output, int row, int col, byte[] clamp) {
      int[] ws = this.workspace;
      for(int c = 0; c < 8; ++c) {
         if(coef[8 + c] == 0 && coef[16 + c] == 0 && coef[24 + c] == 0 && coef[32 + c] == 0 && coef[40 + c] == 0 && coef[48 + c] == 0 && coef[56 + c] == 0) {
            int dc = coef[c] * quant[c] << 2;
            for(int i = c; i < 64; i += 8) {
               ws[i] = dc;
            }
            continue;
         }

         int z2 = coef[16 + c] * quant[16 + c];
         int z3 = coef[48 + c] * quant[48 + c];
         int z1 = (z2 + z3) * FIX_0_541196100;
         int tmp2 = z1 - z3 * FIX_1_847759065;
         int tmp3 = z1 + z2 * FIX_0_765366865;
         z2 = coef[c] * quant[c];
         z3 = coef[32 + c] * quant[32 + c];
         int tmp0 = z2 + z3 << 13;
         int tmp1 = z2 - z3 << 13;
         int tmp10 = tmp0 + tmp3;
         int tmp13 = tmp0 - tmp3;
         int tmp11 = tmp1 + tmp2;
         int tmp12 = tmp1 - tmp2;
         tmp0 = coef[56 + c] * quant[56 + c];
         tmp1 = coef[40 + c] * quant[40 + c];
         tmp2 = coef[24 + c] * quant[24 + c];
         tmp3 = coef[8 + c] * quant[8 + c];
         z1 = tmp0 + tmp3;
         z2 = tmp1 + tmp2;
         z3 = tmp0 + tmp2;
         int z4 = tmp1 + tmp3;
         int z5 = (z3 + z4) * FIX_1_175875602;
         tmp0 *= FIX_0_298631336;
         tmp1 *= FIX_2_053119869;
         tmp2 *= FIX_3_072711026;
         tmp3 *= FIX_1_501321110;
         z1 *= -FIX_0_899976223;
         z2 *= -FIX_2_562915447;
         z3 = z3 * -FIX_1_961570560 + z5;
         z4 = z4 * -FIX_0_390180644 + z5;
         tmp0 += z1 + z3;
         tmp1 += z2 + z4;
         tmp2 += z2 + z3;
         tmp3 += z1 + z4;
         ws[c] = tmp10 + tmp3 + 1024 >> 11;
         ws[56 + c] = tmp10 - tmp3 + 1024 >> 11;
         ws[8 + c] = tmp11 + tmp2 + 1024 >> 11;
         ws[48 + c] = tmp11 - tmp2 + 1024 >> 11;
         ws[16 + c] = tmp12 + tmp1 + 1024 >> 11;
         ws[40 + c] = tmp12 - tmp1 + 1024 >> 11;
         ws[24 + c] = tmp13 + tmp0 + 1024 >> 11;
         ws[32 + c] = tmp13 - tmp0 + 1024 >> 11;
      }

      for(int r = 0; r < 8; ++r) {
         int w = r * 8;
         byte[] out = output[row + r];
         if(ws[w + 1] == 0 && ws[w + 2] == 0 && ws[w + 3] == 0 && ws[w + 4] == 0 && ws[w + 5] == 0 && ws[w + 6] == 0 && ws[w + 7] == 0) {
            byte dc = clamp[IDCT_LIMIT + (ws[w] + 16 >> 5 & 1023)];
            for(int i = col; i < col + 8; ++i) {
               out[i] = dc;
            }
            continue;
         }

         int z2 = ws[w + 2];
         int z3 = ws[w + 6];
         int z1 = (z2 + z3) * FIX_0_541196100;
         int tmp2 = z1 - z3 * FIX_1_847759065;
         int tmp3 = z1 + z2 * FIX_0_765366865;
         int tmp0 = ws[w] + ws[w + 4] << 13;
         int tmp1 = ws[w] - ws[w + 4] << 13;
         int tmp10 = tmp0 + tmp3;
         int tmp13 = tmp0 - tmp3;
         int tmp11 = tmp1 + tmp2;
         int tmp12 = tmp1 - tmp2;
         tmp0 = ws[w + 7];
         tmp1 = ws[w + 5];
         tmp2 = ws[w + 3];
         tmp3 = ws[w + 1];
         z1 = tmp0 + tmp3;
         z2 = tmp1 + tmp2;
         z3 = tmp0 + tmp2;
         int z4 = tmp1 + tmp3;
         int z5 = (z3 + z4) * FIX_1_175875602;
         tmp0 *= FIX_0_298631336;
         tmp1 *= FIX_2_053119869;
         tmp2 *= FIX_3_072711026;
         tmp3 *= FIX_1_501321110;
         z1 *= -FIX_0_899976223;
         z2 *= -FIX_2_562915447;
         z3 = z3 * -FIX_1_961570560 + z5;
         z4 = z4 * -FIX_0_390180644 + z5;
         tmp0 += z1 + z3;
         tmp1 += z2 + z4;
         tmp2 += z2 + z3;
         tmp3 += z1 + z4;
         out[col] = clamp[IDCT_LIMIT + (tmp10 + tmp3 + (1 << 17) >> 18 & 1023)];
         out[col + 7] = clamp[IDCT_LIMIT + (tmp10 - tmp3 + (1 << 17) >> 18 & 1023)];
         out[col + 1] = clamp[IDCT_LIMIT + (tmp11 + tmp2 + (1 << 17) >> 18 & 1023)];
         out[col + 6] = clamp[IDCT_LIMIT + (tmp11 - tmp2 + (1 << 17) >> 18 & 1023)];
         out[col + 2] = clamp[IDCT_LIMIT + (tmp12 + tmp1 + (1 << 17) >> 18 & 1023)];
         out[col + 5] = clamp[IDCT_LIMIT + (tmp12 - tmp1 + (1 << 17) >> 18 & 1023)];
         out[col + 3] = clamp[IDCT_LIMIT + (tmp13 + tmp0 + (1 << 17) >> 18 & 1023)];
         out[col + 4] = clamp[IDCT_LIMIT + (tmp13 - tmp0 + (1 << 17) >> 18 & 1023)];
      }
   }
}
