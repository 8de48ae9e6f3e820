package unnamed;

/**
 * A font: glyph bitmaps by character. The jar's "/r.mf" and "/rb.mf" (after their type byte) and
 * op 15 (after its type byte) hold a set as: s32 version, u8 height, s16 count, then per glyph
 * u16 character, u8 width and width * height alpha bytes, row by row from the top. A glyph is kept
 * as the bytes from its width on.
 */
public final class GlyphSet {
    public int version;
    int height;
    private final IntKeyMap glyphs = new IntKeyMap();

    static GlyphSet load(GlyphSet existing, PacketBuffer data) {
        GlyphSet set = existing == null ? new GlyphSet() : existing;
        set.version = data.readInt();
        set.height = data.readUnsignedByte();
        int count = data.readShort();
        for (int i = 0; i < count; i++) {
            char c = (char) data.readShort();
            int width = data.readUnsignedByte();
            byte[] glyph = new byte[1 + width * set.height];
            glyph[0] = (byte) width;
            data.readBytes(glyph, 1, glyph.length - 1);
            set.putGlyph(c, glyph);
        }
        return set;
    }

    byte[] getGlyph(char c) {
        return (byte[]) glyphs.get(c);
    }

    void putGlyph(char c, byte[] glyph) {
        glyphs.put(c, glyph);
    }
}
