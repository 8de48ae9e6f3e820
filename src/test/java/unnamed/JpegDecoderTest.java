package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.*;
import javax.imageio.metadata.*;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JpegDecoderTest {
   private static final int BACK = 0xff123456;
   private final ErrorReporter reporter = new ErrorReporter() {
      public void logError(short code, String prefix, Throwable error) { throw new AssertionError(prefix, error); }
      public void logCode(short level, short code) {}
      public void logMessage(short level, short code, String message) {}
      public void logTimed(short level, short code, String message, long value) {}
      public int getDebugLevel() { return 0; }
      public int getReportLevel() { return 0; }
   };
   private final JpegDecoder decoder = new JpegDecoder(reporter);

   // A JFIF image from ImageIO: 4:2:0 by default, 4:4:4 with sampling 1x1, DRI when restart > 0.
   // The texture is in luma only; a grey image has Cb = Cr = 128, where all upsamplings agree
   private static byte[] jpeg(int w, int h, boolean h1v1, int restart, boolean grey) throws IOException {
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for(int y = 0; y < h; y++) {
         for(int x = 0; x < w; x++) {
            int t = (x * 7 + y * 5) % 8 * 20 + (grey ? 0 : 30), c = grey ? 0 : 1;
            image.setRGB(x, y, (c * x * 60 / w + t) << 16 | (c * y * 60 / h + t) << 8 | c * 40 + t);
         }
      }
      ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
      IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
      String format = meta.getNativeMetadataFormatName();
      Element tree = (Element)meta.getAsTree(format);
      Element markers = (Element)tree.getElementsByTagName("markerSequence").item(0);
      NodeList specs = markers.getElementsByTagName("componentSpec");
      for(int i = 0; h1v1 && i < specs.getLength(); i++) {
         ((Element)specs.item(i)).setAttribute("HsamplingFactor", "1");
         ((Element)specs.item(i)).setAttribute("VsamplingFactor", "1");
      }
      if(restart > 0) {
         IIOMetadataNode dri = new IIOMetadataNode("dri");
         dri.setAttribute("interval", Integer.toString(restart));
         markers.insertBefore(dri, markers.getFirstChild());
      }
      meta.setFromTree(format, tree);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try(ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
         writer.setOutput(stream);
         writer.write(new IIOImage(image, null, meta));
      }
      return out.toByteArray();
   }

   private static BufferedImage reference(byte[] data) throws IOException {
      return ImageIO.read(new ByteArrayInputStream(data));
   }

   private static int maxDiff(int a, int b) {
      int max = 0;
      for(int shift = 0; shift < 24; shift += 8) {
         max = Math.max(max, Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)));
      }
      return max;
   }

   // Decodes the whole image and compares with ImageIO's pixels within the tolerance
   private void assertDecodes(int w, int h, boolean h1v1, int restart, boolean grey, int tolerance) throws IOException {
      byte[] data = jpeg(w, h, h1v1, restart, grey);
      BufferedImage expected = reference(data);
      ArgbRaster raster = new ArgbRaster(w, h, null, reporter);
      decoder.decode(data, 0, 0, 0, 0, 0, 0, false, 0, raster);
      for(int y = 0; y < h; y++) {
         for(int x = 0; x < w; x++) {
            int diff = maxDiff(expected.getRGB(x, y), raster.getPixels()[y * w + x]);
            assertTrue(w + "x" + h + " restart " + restart + " at " + x + "," + y + ": " + diff, diff <= tolerance);
         }
      }
   }

   @Test
   public void fullSampling444MatchesImageIoExactly() throws IOException {
      assertDecodes(37, 29, true, 0, false, 0);
      assertDecodes(64, 48, true, 0, false, 0);
      assertDecodes(1, 1, true, 0, false, 0);
   }

   @Test
   public void subsampled420MatchesImageIoWithinFancyUpsamplingTolerance() throws IOException {
      assertDecodes(45, 27, false, 0, true, 0);
      assertDecodes(45, 27, false, 0, false, 4);
      assertDecodes(64, 32, false, 0, false, 4);
      assertDecodes(4, 16, false, 0, false, 4); // one block wide: chroma still needs doubling
   }

   // The same scan behind an Adobe APP14 marker with transform 1 (YCbCr) in place of JFIF's APP0
   @Test
   public void adobeYcbcrDecodesAsJfifDoes() throws IOException {
      byte[] jfif = jpeg(37, 29, true, 0, false);
      byte[] adobe = jfif.clone();
      System.arraycopy(new byte[] {-1, -18, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 1}, 0, adobe, 2, 16);
      ArgbRaster expected = new ArgbRaster(37, 29, null, reporter), raster = new ArgbRaster(37, 29, null, reporter);
      decoder.decode(jfif, 0, 0, 0, 0, 0, 0, false, 0, expected);
      assertTrue(decoder.decode(adobe, 0, 0, 0, 0, 0, 0, false, 0, raster));
      assertArrayEquals(expected.getPixels(), raster.getPixels());
   }

   // A cut image is a failure, logged; two decoders at once on two threads each keep their own bits
   @Test
   public void decodersFailAloneAndWorkSideBySide() throws Exception {
      final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
      final ErrorReporter logged = new ErrorReporter() {
         public void logError(short code, String prefix, Throwable error) { errors.add(error); }
         public void logCode(short level, short code) {}
         public void logMessage(short level, short code, String message) {}
         public void logTimed(short level, short code, String message, long value) {}
         public int getDebugLevel() { return 0; }
         public int getReportLevel() { return 0; }
      };
      final byte[] data = jpeg(160, 120, true, 0, false);
      ArgbRaster raster = new ArgbRaster(160, 120, null, logged);
      assertFalse(new JpegDecoder(logged).decode(java.util.Arrays.copyOf(data, 400), 0, 0, 0, 0, 0, 0, false, 0, raster));
      assertEquals(1, errors.size());
      errors.clear();
      decoder.decode(data, 0, 0, 0, 0, 0, 0, false, 0, raster);
      final int[] expected = raster.getPixels();
      Thread[] threads = new Thread[2];
      for(int t = 0; t < threads.length; t++) {
         threads[t] = new Thread() {
            public void run() {
               JpegDecoder own = new JpegDecoder(logged);
               for(int i = 0; i < 40 && errors.isEmpty(); i++) {
                  ArgbRaster mine = new ArgbRaster(160, 120, null, logged);
                  own.decode(data, 0, 0, 0, 0, 0, 0, false, 0, mine);
                  if(!java.util.Arrays.equals(expected, mine.getPixels())) errors.add(new AssertionError("pixels differ"));
               }
            }
         };
         threads[t].start();
      }
      for(Thread thread : threads) thread.join();
      assertEquals(new ArrayList<Throwable>(), errors);
   }

   @Test
   public void restartMarkersAreFollowed() throws IOException {
      assertDecodes(37, 29, true, 1, false, 0);
      assertDecodes(45, 27, false, 2, true, 0);
      assertDecodes(45, 27, false, 3, false, 4);
   }

   // Decodes a clipped image at (x, y) into a raster filled with BACK; mask gives the alpha levels or null
   private void assertWindow(int top, int bottom, int left, int right, int[] mask) throws IOException {
      int w = 37, h = 29, x = 5, y = 7, rw = 50, rh = 40;
      byte[] image = jpeg(w, h, true, 0, false);
      BufferedImage expected = reference(image);
      ByteArrayOutputStream input = new ByteArrayOutputStream();
      input.write(image, 0, image.length);
      for(int i = 0; mask != null && i < mask.length; ) {
         int run = 1;
         while(i + run < mask.length && mask[i + run] == mask[i] && run < 255) run++;
         if(run > 1) input.write(new byte[] {(byte)(64 | mask[i] >> 2), (byte)run}, 0, 2);
         else input.write(mask[i] >> 2);
         i += run;
      }
      ArgbRaster raster = new ArgbRaster(rw, rh, null, reporter);
      java.util.Arrays.fill(raster.getPixels(), BACK);
      decoder.decode(input.toByteArray(), x, y, top, bottom, left, right, mask != null, image.length, raster);
      for(int ry = 0; ry < rh; ry++) {
         for(int rx = 0; rx < rw; rx++) {
            int ix = rx - x + left, iy = ry - y + top;
            boolean inside = ix >= left && ix < w - right && iy >= top && iy < h - bottom;
            boolean opaque = inside && (mask == null || mask[iy * w + ix] != 0);
            assertEquals("at " + rx + "," + ry, opaque ? expected.getRGB(ix, iy) : BACK, raster.getPixels()[ry * rw + rx]);
         }
      }
   }

   @Test
   public void croppedDecodeFillsOnlyItsWindow() throws IOException {
      assertWindow(11, 9, 6, 2, null);
      assertWindow(0, 0, 0, 0, null);
   }

   @Test
   public void alphaMaskStaysAlignedWhenClipped() throws IOException {
      int[] mask = new int[37 * 29];
      for(int i = 0; i < mask.length; i++) {
         int x = i % 37, y = i / 37;
         // runs crossing rows and single pixels
         mask[i] = (y % 3 == 0 ? x > 20 || x < 4 : (x * 7 + y * 3) % 5 < 2) ? 252 : 0;
      }
      assertWindow(0, 0, 0, 0, mask);
      assertWindow(3, 2, 6, 0, mask);
      assertWindow(10, 0, 0, 5, mask);
      assertWindow(9, 3, 6, 5, mask);
   }
}
