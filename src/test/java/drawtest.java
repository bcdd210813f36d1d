import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The drawing job: command bytes through receiv into interp11.update, as
// master11 joins them, drawn into master11's off-screen image.
public class drawtest
{
    master11 m = new master11();
    BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
    /**
     * The drawer comes from master11, so update draws into whatever image master11 holds.
     */
    interp11 drawer = m.drawer;

    @Before
    public void init() throws Exception
    {
        // The image is only 64x16, so every position drawn in these tests stays below x 64 and y
        // 16.
        m.bufferedImage = image;
        m.bufferedScreen = image.getGraphics();
        m.converter.initialize(m.drawCmd, m.eventCmd);
        drawer.initialize(m.drawCmd, m.eventCmd, m.converter, m, 64, 16);
        drawer.terminate();    // the test calls update itself
    }

    // feed the bytes and process that many commands
    void draw(int commands, int... bytes)
    {
        // Replacing the stream drops any bytes that an earlier draw left unread.
        m.drawCmd.terminate();
        m.drawCmd.initialize(testhost.bytes(bytes));
        for (int i = 0; i < commands; i++)
            drawer.update();
    }

    void assertPixels(int x, int y, int... rgb)
    {
        for (int i = 0; i < rgb.length; i++)
            assertEquals("pixel " + (x + i) + "," + y, Integer.toHexString(rgb[i]),
                Integer.toHexString(image.getRGB(x + i, y)));
    }

    // at depth d (colours a, b): fill rectangle, plot pixel, monochrome and
    // compressed monochrome image, with absolute positions
    void drawShapes(int depth, int a, int b)
    {
        // Below depth 2 both colours share one byte, a in the low nibble and b in the high one. At
        // depth 1, 12 and 9 give 0x0c | 0x90 = 0x9c. From depth 2 up, each colour takes its own
        // byte.
        int[] colours = depth < 2 ? new int[] { a | b << 4 } : new int[] { a, b };
        // The depth goes in the top two bits, so depth 2 gives 0xa1. Sizes are sent one less than
        // drawn: 3, 1 stands for 4x2.
        int[] head = { 0x21 | depth << 6,
            0x63, 0, 0, 0, 3, 1, a,                 // fill 4x2 at 0,0
            0x22, 10, 0, 0, b,                      // plot 10,0
            0x64, 20, 0, 0, 7, 0 };                 // mono 8x1 at 20,0
        int[] mono = { 0x0f,                        // four on, four off
            0x65, 30, 0, 0, 3, 1 };                 // compressed mono 4x2 at 30,0
        int[] compMono = { 0x29, 0x02 };            // draw 3, skip 2, draw 3
        // Five commands: the leading depth command, then the four shapes.
        draw(5, testhost.join(head, colours, mono, colours, compMono));
    }

    void assertShapes(int a, int b)
    {
        // Row 1 is checked because the 4x2 fill covers rows 0 and 1.
        assertPixels(0, 1, a, a, a, a);
        assertPixels(10, 0, b);
        assertPixels(20, 0, a, a, a, a, b, b, b, b);
        // The 3 on, 2 off, 3 on run wraps at width 4: row 0 is a a a b and row 1 is b a a a.
        assertPixels(30, 0, a, a, a, b);
        assertPixels(30, 1, b, a, a, a);
    }

    @Test
    public void grayDepthDraws() throws Exception
    {
        drawShapes(0, 3, 1);
        assertShapes(drawer.grayColor[3].getRGB(), drawer.grayColor[1].getRGB());
        // 0xe4 holds four 2-bit pixels, lowest bits first: 00, 01, 10, 11 give 0, 1, 2, 3.
        draw(2, 0x66, 40, 0, 0, 3, 0, 0xe4,        // image 4x1 at 40,0: 0, 1, 2, 3
             0x67, 50, 0, 0, 3, 0, 0xe7, 0x0e);    // compressed: 4 literal pairs 2, 3, 2, 3
        int[] gray = drawer.vgaColorGray;
        assertPixels(40, 0, gray[0], gray[1], gray[2], gray[3]);
        assertPixels(50, 0, gray[2], gray[3], gray[2], gray[3]);
    }

    @Test
    public void sixteenColourDepthDraws() throws Exception
    {
        drawShapes(1, 12, 9);
        assertShapes(drawer.vgaColor[12].getRGB(), drawer.vgaColor[9].getRGB());
        // Low nibble first: 0x21 and 0x43 give 1, 2, 3, 4.
        draw(2, 0x66, 40, 0, 0, 3, 0, 0x21, 0x43,  // image 4x1 at 40,0: 1, 2, 3, 4
             0x67, 50, 0, 0, 3, 0, 0x57, 0x76, 0x06); // compressed: 4 literal nibbles 5, 6, 7, 6
        int[] rgb = drawer.vgaColorRGB;
        assertPixels(40, 0, rgb[1], rgb[2], rgb[3], rgb[4]);
        assertPixels(50, 0, rgb[5], rgb[6], rgb[7], rgb[6]);
    }

    @Test
    public void twoFiftySixColourDepthDraws() throws Exception
    {
        drawShapes(2, 200, 30);
        assertShapes(drawer.svgaColor[200].getRGB(), drawer.svgaColor[30].getRGB());
        draw(2, 0x66, 40, 0, 0, 3, 0, 10, 100, 150, 215,
             0x67, 50, 0, 0, 3, 0, 0x07, 10, 100, 150, 215);
        int[] rgb = drawer.svgaColorRGB;
        assertPixels(40, 0, rgb[10], rgb[100], rgb[150], rgb[215]);
        // the compressed image equals the same image sent uncompressed
        for (int x = 0; x < 4; x++)
            assertEquals(image.getRGB(40 + x, 0), image.getRGB(50 + x, 0));
    }
}
