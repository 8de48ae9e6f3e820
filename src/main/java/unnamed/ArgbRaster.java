package unnamed;

// ARGB raster — interleaved 32-bit pixels + clip + spans + back-buffer.
public final class ArgbRaster
  {

  /**
   * Always width * height. A buffer taken over from another raster can be longer, and the
   * whole-buffer loops touch only this many entries.
   */
  private final int pixelCount;

  private final int width;

  private final int height;

  /**
   * Rows returned by getSourceRow; a row index outside this table yields null.
   */
  private final int[][] tiles;

  private final ErrorReporter errors;

  // -------------------------------------------------------------------------
  // Clipping bounds
  // -------------------------------------------------------------------------

  private int clipLeft;

  private int clipTop;

  /**
   * Holds groups of four ints pushed by saveClip as left, right, top, bottom. restoreClip pops
   * them in reverse order.
   */
  private final IntList clipStack = new IntList();

  private int clipRight;

  private int clipBottom;

  // -------------------------------------------------------------------------
  // Pixel buffer
  // -------------------------------------------------------------------------

  private int[] pixels;

  // Scratch array for per-pixel ARGB component splitting.
  private final int[] scratch = new int[3];

  // -------------------------------------------------------------------------
  // Back buffer — null until allocated or reused from a previous raster.
  // -------------------------------------------------------------------------

  private int[] backBuffer = null;

  private final IntList savedStateA = new IntList(0);

  private final IntList savedStateB = new IntList(0);

  private final IntList savedStateC = new IntList(0);

  // -------------------------------------------------------------------------
  // Constructor
  // -------------------------------------------------------------------------

  /**
   * Creates an ArgbRaster with a newly allocated pixel buffer.
   *
   * @param w      pixel buffer width
   * @param h      pixel buffer height
   * @param tiles  row lookup table
   * @param errors error reporter instance
   */
  public ArgbRaster(final int w, final int h, final int[][] tiles,
      final ErrorReporter errors)
    {
    // With no previous raster, both buffers are fresh and the back buffer stays null until
    // ensureBackBuffer.
    this(w, h, tiles, errors, null);
    }

  /**
   * Creates an ArgbRaster. When {@code prev} is not null, the pixel buffer is
   * reused from it if large enough, and the back buffer is reused likewise.
   *
   * @param w      pixel buffer width
   * @param h      pixel buffer height
   * @param tiles  row lookup table
   * @param errors error reporter instance
   * @param prev   previous ArgbRaster for buffer reuse, or null
   */
  public ArgbRaster(final int w, final int h, final int[][] tiles,
      final ErrorReporter errors, final ArgbRaster prev)
    {
    width = w;
    height = h;
    this.tiles = tiles;
    pixelCount = h * w;

    // Reuse pixel buffer from prev if it's large enough
    boolean canReuse = prev != null && prev.pixels.length >= pixelCount;
    // The reused array is the same object as prev's, not a copy, so both rasters now draw into it.
    // Its old contents are not cleared.
    if (canReuse)
      pixels = prev.pixels;
    else
      pixels = new int[h * w];
    this.errors = errors;

    // Reuse back buffer from prev
    if (prev != null && prev.backBuffer != null && prev.backBuffer.length
        >= pixelCount)
      backBuffer = prev.backBuffer;

    // Reads width and height, so it must follow their assignment.
    resetClip();
    }

  // -------------------------------------------------------------------------
  // Clip region management
  // -------------------------------------------------------------------------

  public final void intersectClip(final int x, final int y, final int w,
      final int h)
    {
    // This can only shrink the clip. A rectangle disjoint from it leaves left >= right or top >=
    // bottom. Right and bottom are exclusive, so x + w is the first column outside.
    clipLeft = Math.max(clipLeft, x);
    clipRight = Math.min(clipRight, x + w);
    clipTop = Math.max(clipTop, y);
    clipBottom = Math.min(clipBottom, y + h);
    }

  /**
   * Returns the exclusive bottom edge of the current clip rectangle.
   *
   * @return clip bottom
   */
  public final int getClipBottom()
    {
    return clipBottom;
    }

  /**
   * Returns the inclusive left edge of the current clip rectangle.
   *
   * @return clip left
   */
  public final int getClipLeft()
    {
    return clipLeft;
    }

  /**
   * Returns the exclusive right edge of the current clip rectangle.
   *
   * @return clip right
   */
  public final int getClipRight()
    {
    return clipRight;
    }

  /**
   * Returns the inclusive top edge of the current clip rectangle.
   *
   * @return clip top
   */
  public final int getClipTop()
    {
    return clipTop;
    }

  /**
   * Returns the ARGB pixel buffer.
   *
   * @return pixel array
   */
  public final int[] getPixels()
    {
    return pixels;
    }

  /**
   * Returns the total pixel count (width * height).
   *
   * @return pixel count
   */
  public final int getPixelCount()
    {
    return pixelCount;
    }

  /**
   * Returns the canvas height.
   *
   * @return height in pixels
   */
  public final int getHeight()
    {
    return height;
    }

  public final IntList getSavedStateA()
    {
    return savedStateA;
    }

  public final IntList getSavedStateB()
    {
    return savedStateB;
    }

  public final IntList getSavedStateC()
    {
    return savedStateC;
    }

  /**
   * Returns the canvas width.
   *
   * @return width in pixels
   */
  public final int getWidth()
    {
    return width;
    }

  /**
   * f is the source weight: s = f + 1, so f = 255 gives all source and f = 127 an even 128/128
   * mix. cr and cg hold red|blue and green in place, and the result is opaque.
   */
  static int blendOver(final int f, final int cr, final int cg, final int c1)
    {
    final int s = f + 1;
    final int iS = 256 - s;
    // Red and blue share one multiply. Each lane's sum is at most 255 * 256, so the lanes never
    // mix, and the mask also drops the sign bits when red reaches bit 31.
    final int rb = (s * cr + iS * (c1 & 0xFF00FF) >> 8) & 0xFF00FF;
    final int gg = (s * cg + iS * (c1 & 0xFF00) >> 8) & 0xFF00;
    return 0xFF000000 | rb | gg;
    }

  /**
   * Composites a premultiplied color (from splitArgbWithAlpha) over c1,
   * with f as the weight of c1. The result is opaque.
   */
  static int blendAdd(final int f, final int cr, final int cg, final int c1)
    {
    final int rb = cr + (f * (c1 & 0xFF00FF) >> 8);
    final int gg = cg + (f * (c1 & 0xFF00) >> 8);
    // Subtracting 0x1000000 from a value below 2^24 wraps the top byte to 0xFF, which makes the
    // pixel opaque without an OR.
    return (rb & 0xFF00FF) + (gg & 0xFF00) - 0x1000000;
    }

  // Splits an ARGB int into scratch[0..2] = {alpha, red+blue, green}.
  // The multiplication-by-alpha technique lets blending use integer math only.

  static void splitArgb(final int[] out, final int argb)
    {
    out[0] = argb >>> 24;
    out[1] = argb & 0x00FF00FF;
    out[2] = argb & 0x0000FF00;
    }

  // Like splitArgb but pre-adjusts for compositing (multiplies by alpha,
  // inverts out[0] to be a blend factor for target pixel).

  static void splitArgbWithAlpha(final int[] out, final int argb)
    {
    // f runs 1..256, so out[0] = 255 - alpha: 0 for an opaque color and 255 for a transparent one.
    // For example, alpha 0x80 gives 127.
    final int f = (argb >>> 24) + 1;
    out[0] = 256 - f;
    // Red and blue are scaled by one multiply and left unmasked here. Callers mask with 0xFF00FF
    // after adding the target's share.
    out[1] = (argb & 0x00FF00FF) * f >> 8;
    out[2] = (argb & 0x0000FF00) * f >> 8;
    }

  /**
   * Advances the RLE decoder state by {@code n} pixels without
   * compositing.
   */
  static void
      advanceRle(final int n, final byte[] rleData, final int ri, final int[] gs)
    {
    // State layout: gs[0] is the next byte offset relative to ri, gs[1] the pixels left in the
    // current run, and gs[2] the level shifted left by 2 (0..252).
    int index = gs[1];
    int i = gs[0] + ri;
    int value = gs[2];
    // The level stays on the 0..63 byte scale while stepping and is scaled back on return.
    value = value >> 2;
    int remaining = n;
    while (remaining > 0)
      if (index == 0)
        {
        value = rleData[i++] & 0xFF;
        // A byte below 64 is one pixel. A byte of 64 or more starts a run: its length is the next
        // byte and its level is the low 6 bits. For example, 0x45, 3 gives three pixels at level
        // 5.
        if (value < 64)
          remaining--;
        else
          {
          // Starting a run consumes no pixel yet; later passes take min(run, remaining).
          index = rleData[i++] & 0xFF;
          value = value & 0x3F;
          }
        }
      else if (index >= remaining)
        {
        index = index - remaining;
        remaining = 0;
        }
      else
        {
        remaining = remaining - index;
        index = 0;
        }
    gs[1] = index;
    gs[0] = i - ri;
    gs[2] = value << 2;
    }

  // -------------------------------------------------------------------------
  // Back buffer
  // -------------------------------------------------------------------------

  final void ensureBackBuffer()
    {
    if (backBuffer == null)
      backBuffer = new int[pixelCount];
    }

  /**
   * There is no clipping here, so callers keep the span inside the canvas. n <= 0 draws nothing,
   * and alpha 0 leaves the pixels unchanged.
   */
  final void fillRowColor(final int x, final int y, int n,
      final int color)
    {

    int pos = x + width * y;
    final int[] pix = pixels;

    // fast path: fully opaque (alpha == 0xFF)
    if ((color & 0xFF000000) == 0xFF000000)
      while (--n >= 0)
        pix[pos++] = color;

    // semi-transparent: composite over existing pixels
    else if ((color & 0xFF000000) != 0)
      {
      splitArgbWithAlpha(scratch, color);
      final int f = scratch[0];
      final int cr = scratch[1];
      final int cg = scratch[2];
      while (--n >= 0)
        {
        final int p = pix[pos];

        // blend: (alpha * pixel + (256-alpha) * bg) >> 8
        final int rb = cr + (f * (p & 0xFF00FF) >> 8) & 0xFF00FF;
        final int gg = cg + (f * (p & 0xFF00) >> 8) & 0xFF00;

        // combine + force opaque
        pix[pos++] = 0xFF000000 | rb | gg;
        }
      }
    }

  // Blits a span of source pixels into the canvas, optionally blending.

  final void blitSpan(int x, int y, final int[] src, final int srcOff,
      final int w, final int h, final boolean blend)
    {

    // Right and bottom are clipped from the unmoved x and y, before the left and top adjustments
    // change them.
    final int rx = Math.min(x + w, clipRight);
    final int by = Math.min(y + h, clipBottom);

    // source offset adjusts for any clipped edges
    int sIdx = srcOff;

    // src is read as rows w pixels wide starting at srcOff. Clipping therefore moves sIdx by the
    // skipped columns and by whole rows of w.
    if (x < clipLeft)
      {
      sIdx += clipLeft - x;
      x = clipLeft;
      }
    if (y < clipTop)
      {
      sIdx += (clipTop - y) * w;
      y = clipTop;
      }

    int py = x + width * y;
    final int clippedW = rx - x;
    final int clippedH = by - y;
    final int dstSkip = width - clippedW;
    final int srcSkip = w - clippedW;
    final int[] dst = pixels;
    final int[] sg = scratch;

    if (blend)
      for (int row = clippedH; --row >= 0;)
        {
        int col = clippedW;
        while (--col >= 0)
          {
          final int pixel;
          // Alpha 0xFC..0xFF is copied as opaque and alpha 0 is skipped; anything else is blended
          // by its alpha.
          if (((pixel = src[sIdx++]) & 0xFC000000) == 0xFC000000)
            dst[py] = pixel;
          else if ((pixel & 0xFF000000) != 0)
            {
            splitArgb(sg, pixel);
            dst[py] = blendOver(sg[0], sg[1], sg[2], dst[py]);
            }
          py++;
          }
        py += dstSkip;
        sIdx += srcSkip;
        }

    // fast path: straight copy without blending
    else
      {

      // row stride = clipped width + edge padding
      final int rowStrideDst = dstSkip + clippedW;
      // dstSkip + clippedW is always width and srcSkip + clippedW is always w. This path copies
      // alpha-0 pixels too.
      final int rowStrideSrc = srcSkip + clippedW;
      for (int row = clippedH; --row >= 0;)
        {
        System.arraycopy(src, sIdx, dst, py, clippedW);
        py += rowStrideDst;
        sIdx += rowStrideSrc;
        }
      }
    }

  // RLE-compressed blit. Tracks a run-length state array (decodes one pixel
  // at a time from the RLE stream) and composites using the alpha values
  // from the RLE stream. Source pixels are read from index 0 of src.

  final void blitRle(int x, int y, final int[] src, final int srcOff,
      final int w, final int h, final int[] gs, final byte[] rleData,
      final int ri)
    {

    final int rx = Math.min(x + w, clipRight);
    final int by = Math.min(y + h, clipBottom);
    // sIdx counts source pixels from 0. The RLE stream carries one level per source pixel, so the
    // same count also advances the stream.
    int sIdx = 0;
    // Columns clipped off the left. The last row needs this count so it stops after its
    // right-clipped part.
    final int lead = Math.max(clipLeft - x, 0);

    // clip the source pointer — both sIdx (pixel index) and RLE state need
    // advancing past clipped regions

    if (x < clipLeft)
      {
      sIdx += clipLeft - x;
      x = clipLeft;
      }
    if (y < clipTop)
      {
      sIdx += (clipTop - y) * w;
      y = clipTop;
      }

    int py = x + width * y;
    final int clippedW = rx - x;
    final int clippedH = by - y;
    final int dstSkip = width - clippedW;
    final int srcSkip = w - clippedW;
    final int[] dst = pixels;
    final int[] sg = scratch;

    // advance the RLE state past the clipped pixels
    if (sIdx != 0)
      advanceRle(sIdx, rleData, ri, gs);
    // After skipping the clipped top rows and left columns, the state points at the first drawn
    // pixel.
    int i = gs[0] + ri;
    int index = gs[1];
    int value = gs[2];
    for (int row = clippedH; --row >= 0;)
      {
      for (int col = clippedW; --col >= 0;)
        {
        if (index == 0)
          {
          value = (rleData[i++] & 0xFF) << 2;

          // bytes of 64 and above start a run; the next byte holds its length
          if ((value & 0xFFFFFF00) != 0)
            {
            // Starting a run draws its first pixel now, so index holds the pixels left after this
            // one.
            index = (rleData[i++] & 0xFF) - 1;
            value = value & 0xFC;
            }
          }
        else
          index--;

        // same as blitSpan: >= 0xFC opaque, 0 transparent, else blend
        final int pixel = src[sIdx++];
        // Byte 63 (level 252) copies the source pixel, and level 0 leaves the target unchanged.
        if ((value & 0xFC) == 252)
          dst[py] = pixel;
        else if ((value & 0xff) != 0)
          {
          sg[0] = pixel & 0xFF00FF;
          sg[1] = pixel & 0xFF00;
          // Level + 1 out of 256 is the source weight, at most 249/256 here.
          dst[py] = blendOver(value, sg[0], sg[1], dst[py]);
          }
        py++;

        }
      py += dstSkip;
      if (srcSkip != 0)
        {
        sIdx += srcSkip;
        // advanceRle works on gs, so the local state is written back before the call and reloaded
        // after it.
        gs[0] = i - ri;
        gs[1] = index;
        gs[2] = value;
        // the last row skips only its right part: the state ends where the next call's row starts
        advanceRle(row == 0 ? srcSkip - lead : srcSkip, rleData, ri, gs);
        i = gs[0] + ri;
        index = gs[1];
        value = gs[2];
        }
      }

    // save the RLE state so the next call continues from here
    gs[0] = i - ri;
    gs[1] = index;
    gs[2] = value;
    }

  // Fills a rectangular region defined by a 9-slice.
  //
  // b holds the left width, top height, right width and bottom height,
  // followed by the corner pixels, the edge colors and the center color.

  final void drawTile(final int x, final int y, final int w, final int h,
      final int[] b)
    {

    // Layout of b after the four sizes: top-left leftW*topH pixels, topH top colors, top-right
    // rightW*topH pixels, leftW left colors, rightW right colors, the center color, bottom-left
    // leftW*bottomH pixels, bottomH bottom colors, and bottom-right rightW*bottomH pixels.
    int ptr = 0;

    // border sizes from the 9-slice descriptor
    final int leftW = b[ptr++];
    final int topH = b[ptr++];
    final int rightW = b[ptr++];
    final int bottomH = b[ptr++];
    final int oy = y;
    // mx is the first column of the right border, and sh is the height of the middle band.
    final int mx = x + w - rightW;
    final int sh = h - topH - bottomH;

    // skip if entirely clipped away horizontally
    if (Math.min(x + w, clipRight) <= Math.max(clipLeft, x))
      return;
    // Center columns are limited to the clip. csw is never negative, so an empty band fills
    // nothing.
    final int rcl = Math.max(clipLeft, x + leftW);
    final int rcr = Math.min(mx, clipRight);
    final int csw = Math.max(0, rcr - rcl);

    // top row — top-left corner, repeated top fill strips, top right corner
    if (oy < clipBottom)
      {
      if (leftW > 0 || topH > 0)
        blitSpan(x, oy, b, 4, leftW, topH, true);
      int idx = 4 + leftW * topH;
      for (int dy = 0; dy < topH; dy++)
        {
        // fillRowColor does not clip rows, so each edge row is checked here.
        if (oy + dy < clipBottom && oy + dy >= clipTop)
          fillRowColor(rcl, oy + dy, csw, b[idx]);
        idx++;
        }
      if (rightW > 0 || topH > 0)
        blitSpan(mx, oy, b, idx, rightW, topH, true);
      // ptr now points at the left edge colors.
      ptr = idx + rightW * topH;
      }

    // middle — left fill strips, right fill strips, center fill (solid color)
    final int iy = oy + topH;
    for (int dx = 0; dx < leftW; dx++)
      {
      if (x + dx >= clipLeft)
        fillColumn(x + dx, iy, sh, b[ptr]);
      ptr++;
      }

    for (int dx = 0; dx < rightW; dx++)
      {
      if (mx + dx < clipRight)
        fillColumn(mx + dx, iy, sh, b[ptr]);
      ptr++;
      }
    final int centerColor = b[ptr++];
    int rowY;
    // A center color of 0 is fully transparent, so the middle rows are skipped.
    if (centerColor == 0)
      rowY = iy + sh;
    else
      {
      // clip the center region to the canvas
      int rt = iy < clipTop ? Math.min(sh, clipTop - iy) : 0;
      // rt rows lie above the clip, and rb is how many rows remain before clipBottom.
      rowY = iy + rt;
      int rb = Math.min(sh - rt, clipBottom - rowY);
      if (rb > 0)
        {
        // An opaque center is filled once and its first row copied down. A translucent one must
        // blend each row.
        if ((centerColor & 0xFF000000) == 0xFF000000 && csw > 0)
          {
          fillRowColor(rcl, rowY, csw, centerColor);
          final int[] pix = pixels;
          final int first = rcl + width * rowY;
          int idx = first;
          for (int cr = rb - 1; --cr >= 0;)
            {
            idx += width;
            System.arraycopy(pix, first, pix, idx, csw);
            }
          rowY = rowY + rb;
          }
        else
          for (int cr = rb; --cr >= 0;)
            {
            fillRowColor(rcl, rowY, csw, centerColor);
            rowY++;
            }
        }
      }

    // bottom row
    if (rowY < clipBottom)
      {
      if (leftW > 0 || bottomH > 0)
        blitSpan(x, rowY, b, ptr, leftW, bottomH, true);
      int idx = ptr + leftW * bottomH;
      for (int dy = 0; dy < bottomH; dy++)
        {
        if (rowY + dy < clipBottom && rowY + dy >= clipTop)
          fillRowColor(rcl, rowY + dy, csw, b[idx]);
        idx++;
        }
      if (rightW > 0 || bottomH > 0)
        blitSpan(mx, rowY, b, idx, rightW, bottomH, true);
      }
    }

  // Mixes the back buffer into the pixels; the back buffer gets a weight of
  // blendFactor + 1 out of 256. The result is opaque.

  final void blendWithBackBuffer(final int blendFactor)
    {
    // blendFactor 255 gives the back buffer alone, and 0 gives it 1/256. Nothing happens without a
    // back buffer.
    final int s = blendFactor + 1;
    final int iS = 256 - s;
    final int[] dst = pixels;
    final int[] b1;
    if ((b1 = backBuffer) != null)
      {
      int i = pixelCount;
      while (--i >= 0)
        {
        final int s1 = b1[i];
        final int d = dst[i];
        final int rb = ((s1 & 0xff00ff) * s + (d & 0xff00ff) * iS >> 8)
            & 0xFF00FF;

        final int g = ((s1 & 0xFF00) * s + (d & 0xFF00) * iS >> 8) & 0xFF00;
        dst[i] = 0xFF000000 | rb | g;
        }
      }
    }

  // Fills a vertical column of h pixels with a single ARGB color, blending
  // by its alpha. Used for 9-slice left/right border strips.

  final void fillColumn(int x, int y, final int h, final int color)
    {

    // An x outside the clip draws nothing, and so does a len of 0 or less.
    if (x < clipLeft || x >= clipRight)
      return;
    final int by = Math.min(y + h, clipBottom);
    y = Math.max(clipTop, y);
    final int len = by - y; // row count in clipped span
    int pos = x + width * y; // flat array index (stride = width)

    // split color to extract alpha
    splitArgbWithAlpha(scratch, color);
    final int[] pix = pixels;

    for (int n = len; --n >= 0;)
      {
      // fast path: fully opaque (alpha == 0xFF)
      if (scratch[0] == 0)
        pix[pos] = color;

      // alpha-blend unless fully transparent (alpha == 0x00)
      else if (scratch[0] != 255)
        pix[pos] = blendAdd(scratch[0], scratch[1], scratch[2], pix[pos]);
      pos += width;
      }
    }

  // Darkens every pixel's RGB by (255 - alpha) / 256; the alpha channel
  // is kept.
  //
  //   alpha=0   → nearly unchanged
  //   alpha=255 → black
  final void scaleAlpha(final int alpha)
    {
    final int f = 255 - alpha;
    final int[] s = pixels;
    int i = pixelCount;
    while (--i >= 0)
      {
      final int c = s[i];
      final int rb = ((c & 0xFF00FF) * f >> 8) & 0xFF00FF;
      final int gg = ((c & 0xFF00) * f >> 8) & 0xFF00;
      final int aa = (c & 0xFF000000);
      s[i] = aa | rb | gg;
      }
    }

  // =========================================================================
  // Color filters
  // =========================================================================

  final void halveBrightness()
    {
    final int[] s = pixels;
    int i = pixelCount;
    while (--i >= 0)
      {
      final int c = s[i];
      // Shifting the whole int moves each channel's low bit into the top of the next lower
      // channel, and the 0x7F masks drop those bits. For example, 0xFFFF8040 becomes 0xFF7F4020.
      final int rb = (c >> 1) & 0x7F007F;
      final int gg = (c >> 1) & 0x007F00;
      s[i] = 0xFF000000 | rb | gg;
      }
    }

  final void swapBackBuffer()
    {
    if (backBuffer != null)
      {
      // Arrays obtained earlier from getPixels still refer to the old buffer after the swap.
      final int[] tmp = pixels;
      pixels = backBuffer;
      backBuffer = tmp;
      }
    }

  final int[] getSourceRow(final int row)
    {
    if (row < 0 || row >= tiles.length)
      return null;
    return tiles[row];
    }

  // =========================================================================
  // Blit dispatch queries
  // =========================================================================

  final boolean isInsideClip(final int x, final int y, final int w,
      final int h)
    {
    if (y < clipTop || x < clipLeft || y + h > clipBottom
        || x + w > clipRight)
      return false;
    return true;
    }

  final boolean overlapsClip(final int x, final int y, final int w,
      final int h)
    {
    if (y < clipBottom && x < clipRight && y + h > clipTop && x + w > clipLeft)
      return true;
    return false;
    }

  // =========================================================================
  // Effect helpers — copyRowsUp / copyRowsDown
  // =========================================================================

  final void copyRowsDown(final int x, final int y, final int w, int n,
      final int shift)
    {
    // Rows are moved bottom-up so each row is copied before a row from above lands on it. There
    // are no bounds or clip checks.
    int d = x + (y + n + shift - 1) * width;
    int s = x + (y + n - 1) * width;
    for (; --n >= 0; s -= width, d -= width)
      System.arraycopy(pixels, s, pixels, d, w);
    }

  final void copyRowsUp(final int x, final int y, final int w, int n,
      final int shift)
    {
    // Rows are moved top-down so each row is copied before a lower one lands on it.
    int d = x + (y - shift) * width;
    int s = x + y * width;
    for (; --n >= 0; s += width, d += width)
      System.arraycopy(pixels, s, pixels, d, w);
    }

  // =========================================================================
  // Clip management
  // =========================================================================

  final void resetClip()
    {
    clipBottom = height;
    clipLeft = 0;
    clipRight = width;
    clipTop = 0;
    clipStack.clear();
    }

  final void restoreClip()
    {
    // Fewer than four saved values means there was no matching saveClip. The clip is left as is
    // and an error is logged.
    if (clipStack.size() >= 4)
      {
      clipBottom = clipStack.removeAt(clipStack.size() - 1);
      clipTop = clipStack.removeAt(clipStack.size() - 1);
      clipRight = clipStack.removeAt(clipStack.size() - 1);
      clipLeft = clipStack.removeAt(clipStack.size() - 1);
      }
    else
      errors.logCode((short) 2, (short) 57);
    }

  // Shifts every row left by shift pixels and fills the freed right part
  // from the back buffer, starting offset + shift pixels before the row end.
  final void shiftFromBackBuffer(final int shift, final int offset)
    {
    if (backBuffer != null)
      {
      // Example: width 100, shift 10 and offset 5 move columns 10..99 to 0..89 and fill 90..99
      // from back buffer columns 85..94. The clip is ignored.
      int bs = width - offset - shift;
      int bd = width - shift;
      int s = shift;
      int d = 0;
      final int n = width - shift;
      for (int i = 0; i < height; i++)
        {
        // Overlapping copies within one array behave as if made through a temporary copy.
        System.arraycopy(pixels, s, pixels, d, n);
        s += width;
        d += width;
        System.arraycopy(backBuffer, bs, pixels, bd, shift);
        bs += width;
        bd += width;
        }
      }
    }

  // Shifts every row right by shift pixels and fills the freed left part
  // from the back buffer, starting at column offset.
  final void shiftToBackBuffer(final int shift, int offset)
    {
    if (backBuffer != null)
      {
      int s = 0;
      int d = 0;
      int n = shift;
      int n1 = width - shift;
      for (int i = 0; i < height; i++)
        {
        // Example: width 100, shift 10 and offset 20 move columns 0..89 to 10..99 and fill 0..9
        // from back buffer columns 20..29.
        System.arraycopy(pixels, s, pixels, n, n1);
        s += width;
        n += width;
        System.arraycopy(backBuffer, offset, pixels, d, shift);
        offset += width;
        d += width;
        }
      }
    }

  // Clip save/restore uses a stack (saveClip pushes, restoreClip pops).
  final void saveClip()
    {
    clipStack.add(clipLeft);
    clipStack.add(clipRight);
    clipStack.add(clipTop);
    clipStack.add(clipBottom);
    }

  }
