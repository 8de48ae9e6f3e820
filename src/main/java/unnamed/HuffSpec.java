package unnamed;

// A Huffman table as read from a DHT marker: code counts per length and symbols
final class HuffSpec {
   final short[] counts = new short[17];
   final short[] symbols = new short[256];
}
