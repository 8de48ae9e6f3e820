package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start screen, with no server: the status text drawn in the jar's glyph sets. */
public class StartScreenTest {
    @Test
    public void theStatusAfterLaunchIsDrawnInTheBuiltInFont() throws Exception {
        Lifecycle lifecycle = ClientHarness.lifecycle(ClientHarness.start());
        FrameBuffer frame = (FrameBuffer) ClientHarness.field(lifecycle, "_frameBuffer");
        ResourceBundle bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
        ResourceCache cache = (ResourceCache) ClientHarness.field(lifecycle, "_resourceCache");
        Panel root = (Panel) ClientHarness.field(frame, "root");
        ClientHarness.waitFor("detecting", () -> root.childCount == 1
                && bundle.getString(21).equals(((TextLine) root.children[0]).text) && white(frame, root.children[0]) > 30, 5000);
        assertEquals(1, cache.getGlyphSet(1).version);
        assertNotNull(cache.getGlyphSet(2).getGlyph('A'));
        assertEquals(0xFF142638, frame.getRaster().getPixels()[0]);
    }

    // the white pixels in the element's box
    static int white(FrameBuffer frame, Element line) {
        int[] pixels = frame.getRaster().getPixels();
        int width = frame.getRaster().getWidth();
        int n = 0;
        for (int y = line.posY; y < line.posY + line.getWidth(); y++) {
            for (int x = line.posX; x < line.posX + line.getHeight(); x++) {
                n += pixels[y * width + x] == 0xFFFFFFFF ? 1 : 0;
            }
        }
        return n;
    }
}
