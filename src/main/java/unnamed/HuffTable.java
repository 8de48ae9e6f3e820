package unnamed;

// A Huffman table ready for decoding (libjpeg's d_derived_tbl)
final class HuffTable {
   HuffSpec spec;
   final int[] maxCode = new int[18];
   final int[] valOffset = new int[17];
   final int[] lookupSize = new int[256];
   final short[] lookupValue = new short[256];
}
