package unnamed;

// Reads the JPEG markers around the scan data (libjpeg's jdmarker.c)
final class MarkerReader {
   boolean sawSoi;
   boolean sawSof;
   int discardedBytes;
   private int nextRestart;

   // Returns 1 after the header of a scan (SOS) and 2 at the end of the image (EOI)
   final int readMarkers(JpegDecoder dec) {
      while(true) {
         if(dec.unreadMarker == 0) {
            if(!this.sawSoi) {
               if(read1(dec) != 0xff || read1(dec) != 0xd8) {
                  throw new IllegalArgumentException("Not a JPEG file");
               }

               dec.unreadMarker = 0xd8;
            } else {
               this.nextMarker(dec);
            }
         }

         int marker = dec.unreadMarker;
         switch(marker) {
         case 0xd8:
            if(this.sawSoi) {
               throw new IllegalArgumentException("Duplicate SOI");
            }

            dec.restartInterval = 0;
            dec.sawJfifMarker = false;
            dec.sawAdobeMarker = false;
            dec.adobeTransform = 0;
            this.sawSoi = true;
            break;
         case 0xc0:
         case 0xc1:
            this.readSof(dec);
            break;
         case 0xc4:
            this.readDht(dec);
            break;
         case 0xdb:
            this.readDqt(dec);
            break;
         case 0xdd:
            if(read2(dec) != 4) {
               throw new IllegalArgumentException("Bad DRI length");
            }

            dec.restartInterval = read2(dec);
            break;
         case 0xda:
            this.readSos(dec);
            dec.unreadMarker = 0;
            return 1;
         case 0xd9:
            dec.unreadMarker = 0;
            return 2;
         case 0xe0:
         case 0xee:
            this.readApp(dec, marker);
            break;
         case 0xfe:
            dec.dataOffset += read2(dec) - 2;
            break;
         default:
            if(marker < 0xe1 || marker > 0xef) {
               throw new IllegalArgumentException("Unsupported JPEG marker: " + marker);
            }

            dec.dataOffset += read2(dec) - 2;
            break;
         }

         dec.unreadMarker = 0;
      }
   }

   // Reads the RSTn marker expected at the end of a restart interval
   final boolean readMarker(JpegDecoder dec) {
      if(dec.unreadMarker == 0) {
         this.nextMarker(dec);
      }

      if(dec.unreadMarker != 0xd0 + this.nextRestart) {
         return false;
      }

      dec.unreadMarker = 0;
      this.nextRestart = this.nextRestart + 1 & 7;
      return true;
   }

   private void nextMarker(JpegDecoder dec) {
      int c;
      while(true) {
         while(read1(dec) != 0xff) {
            ++this.discardedBytes;
         }

         while((c = read1(dec)) == 0xff) {
         }

         if(c != 0) {
            break;
         }

         this.discardedBytes += 2;
      }

      if(this.discardedBytes != 0) {
         dec.errorReporter.logTimed((short)3, (short)90, "Corrupt JPEG data: extraneous bytes before marker ", this.discardedBytes);
         this.discardedBytes = 0;
      }

      dec.unreadMarker = c;
   }

   private void readSof(JpegDecoder dec) {
      if(this.sawSof) {
         throw new IllegalArgumentException("Duplicate SOF");
      }

      int length = read2(dec);
      int precision = read1(dec);
      dec.imageHeight = read2(dec);
      dec.imageWidth = read2(dec);
      int count = read1(dec);
      if(precision != 8 || count != dec.components.length || length != 8 + count * 3 || dec.imageWidth <= 0 || dec.imageHeight <= 0) {
         throw new IllegalArgumentException("Unsupported SOF: precision " + precision + ", components " + count);
      }

      for(int i = 0; i < count; ++i) {
         ComponentInfo component = dec.components[i];
         if(component == null) {
            component = dec.components[i] = new ComponentInfo();
         }

         component.componentIndex = i;
         component.componentId = read1(dec);
         int sampling = read1(dec);
         component.hSampFactor = sampling >> 4;
         component.vSampFactor = sampling & 15;
         component.quantTableNo = read1(dec);
      }

      this.sawSof = true;
   }

   private void readSos(JpegDecoder dec) {
      if(!this.sawSof) {
         throw new IllegalArgumentException("SOS without SOF");
      }

      int length = read2(dec);
      int count = read1(dec);
      if(count < 1 || count > 4 || length != 6 + count * 2) {
         throw new IllegalArgumentException("Bad SOS length");
      }

      for(int i = 0; i < count; ++i) {
         int id = read1(dec);
         int tables = read1(dec);
         ComponentInfo found = null;
         for(int c = 0; c < dec.components.length; ++c) {
            if(dec.components[c].componentId == id) {
               found = dec.components[c];
            }
         }

         if(found == null) {
            throw new IllegalArgumentException("Bad component id in SOS: " + id);
         }

         found.dcTableIndex = tables >> 4;
         found.acTableIndex = tables & 15;
         dec.curCompInfo[i] = found;
      }

      dec.compsInScan = count;
      // spectral selection and successive approximation are fixed for baseline
      dec.dataOffset += 3;
      this.nextRestart = 0;
      ++dec.inputScanNumber;
   }

   private void readDht(JpegDecoder dec) {
      int length = read2(dec) - 2;
      while(length > 16) {
         int index = read1(dec);
         HuffSpec[] tables = dec.dcHuffTables;
         if((index & 0x10) != 0) {
            index -= 0x10;
            tables = dec.acHuffTables;
         }

         if(index < 0 || index >= 4) {
            throw new IllegalArgumentException("Bad DHT index: " + index);
         }

         HuffSpec spec = new HuffSpec();
         int total = 0;
         for(int i = 1; i <= 16; ++i) {
            total += spec.counts[i] = (short)read1(dec);
         }

         length -= 17;
         if(total > 256 || total > length) {
            throw new IllegalArgumentException("Bad Huffman table");
         }

         for(int i = 0; i < total; ++i) {
            spec.symbols[i] = (short)read1(dec);
         }

         length -= total;
         tables[index] = spec;
      }

      if(length != 0) {
         throw new IllegalArgumentException("Bad DHT length");
      }
   }

   private void readDqt(JpegDecoder dec) {
      int length = read2(dec) - 2;
      while(length > 0) {
         int index = read1(dec);
         boolean wide = index >> 4 != 0;
         index &= 15;
         if(index >= 4) {
            throw new IllegalArgumentException("Bad DQT index: " + index);
         }

         int[] table = dec.quantTables[index];
         for(int i = 0; i < 64; ++i) {
            table[ZigZagOrder.order[i]] = wide ? read2(dec) : read1(dec);
         }

         length -= wide ? 129 : 65;
      }

      if(length != 0) {
         throw new IllegalArgumentException("Bad DQT length");
      }
   }

   // APP0 may be JFIF, APP14 may be Adobe; the rest of the segment is skipped
   private void readApp(JpegDecoder dec, int marker) {
      int length = read2(dec) - 2;
      int start = dec.dataOffset;
      byte[] input = dec.data;
      if(marker == 0xe0) {
         if(length >= 14 && input[start] == 'J' && input[start + 1] == 'F' && input[start + 2] == 'I' && input[start + 3] == 'F' && input[start + 4] == 0) {
            dec.sawJfifMarker = true;
         }
      } else if(length >= 12 && input[start] == 'A' && input[start + 1] == 'd' && input[start + 2] == 'o' && input[start + 3] == 'b' && input[start + 4] == 'e') {
         dec.sawAdobeMarker = true;
         dec.adobeTransform = (short)(input[start + 11] & 0xff);
      }

      dec.dataOffset = start + length;
   }

   private static int read1(JpegDecoder dec) {
      return dec.data[dec.dataOffset++] & 0xff;
   }

   private static int read2(JpegDecoder dec) {
      return read1(dec) << 8 | read1(dec);
   }
}
