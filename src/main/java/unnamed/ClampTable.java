package unnamed;

// libjpeg's sample range limit table: values[v + 256] is v clamped to 0..255,
// and values[384 + (x & 1023)] is the limited output of the inverse DCT
final class ClampTable {
   final byte[] values = new byte[5 * 256 + 128];

   ClampTable() {
      for(int i = 0; i < 256; ++i) {
         this.values[256 + i] = (byte)i;
      }

      for(int i = 512; i < 896; ++i) {
         this.values[i] = (byte)255;
      }

      System.arraycopy(this.values, 256, this.values, 1280, 128);
   }
}
