package unnamed;

// Set-up before the output pass (libjpeg's prepare_for_output_pass)
final class WorkerGroup {
   // The inverse DCT of each component of the scan needs its latched quantisation table
   static void prepare(JpegDecoder dec) {
      for(int i = 0; i < dec.compsInScan; ++i) {
         if(dec.curCompInfo[i].quantTable == null) {
            throw new IllegalStateException("No quant table for component " + dec.curCompInfo[i].componentId);
         }
      }
   }
}
