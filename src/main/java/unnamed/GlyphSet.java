package unnamed;

/**
 * A font: glyph bitmaps by character. SKELETON.
 */
public final class GlyphSet {
    public int version;

    static GlyphSet load(GlyphSet existing, PacketBuffer data) { return existing == null ? new GlyphSet() : existing; }
    byte[] getGlyph(char c) { return null; }
    void putGlyph(char c, byte[] glyph) {}
}
