package unnamed;

/**
 * One line of text in a glyph set of the ResourceCache, over the element's tile or gradient.
 */
class TextLine extends Element {
    int font;
    int color;
    int focusColor;
    int align;
    String text;

    TextLine() {
    }

    TextLine(int x, int y, int width, int height, String text, int font, int color, int align) {
        super(x, y, width, height);
        this.text = text;
        this.font = font;
        this.color = color;
        this.focusColor = color;
        this.align = align;
    }

    void readState(PacketBuffer packet) {
        super.readState(packet);
        font = packet.readUnsignedByte();
        color = packet.readUnsignedByte();
        focusColor = packet.readUnsignedByte();
        align = packet.readUnsignedByte();
        text = packet.readString();
    }

    void render(ArgbRaster dst, int x, int y, int[] colors) {
        renderOverlay(dst, x, y, colors);
        dst.saveClip();
        dst.intersectClip(posX + x, posY + y, getHeight(), getWidth());
        renderSelf(dst, x, y);
        GlyphSet set = getCache().getGlyphSet(font);
        if (set != null) {
            // align 0 left, 1 centre, 2 right (4 pixels in); the line is centred vertically
            int left = posX + x + 4 + (getHeight() - 8 - measure(set, text)) * align / 2;
            int top = posY + y + (getWidth() - set.height) / 2;
            // a set that is not held is drawn in the default set that getGlyphSet fell back to
            int used = getCache().getGlyphSet(getCache().getDefaultGlyphSet()) == set ? getCache().getDefaultGlyphSet() : font;
            drawString(dst, getCache(), used, set.height, text, left, top,
                    colors[isInFocus() ? focusColor : color]);
        }
        dst.restoreClip();
    }

    // the width of the text in the glyphs the set holds
    static int measure(GlyphSet set, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            byte[] glyph = set.getGlyph(text.charAt(i));
            if (glyph != null) {
                width += glyph[0] & 0xFF;
            }
        }
        return width;
    }

    // each glyph pixel is the colour with its alpha scaled by the glyph's; a glyph the set lacks is asked for
    static void drawString(ArgbRaster dst, ResourceCache cache, int font, int height, String text, int x, int y,
            int color) {
        int alpha = color >>> 24;
        for (int i = 0; i < text.length(); i++) {
            byte[] glyph = cache.getCharBytes(font, text.charAt(i));
            if (glyph == null) {
                continue;
            }
            int width = glyph[0] & 0xFF;
            for (int row = 0; row < height; row++) {
                int py = y + row;
                for (int col = 0; col < width; col++) {
                    int px = x + col;
                    int a = glyph[1 + row * width + col] & 0xFF;
                    if (a != 0 && px >= dst.getClipLeft() && px < dst.getClipRight() && py >= dst.getClipTop()
                            && py < dst.getClipBottom()) {
                        dst.fillRowColor(px, py, 1, (a * alpha / 255) << 24 | color & 0xFFFFFF);
                    }
                }
            }
            x += width;
        }
    }
}
