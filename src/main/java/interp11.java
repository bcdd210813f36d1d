/*
 * Runs a rendering thread that reads a byte-coded display command stream from a receiv input,
 * draws each command into the painter's off-screen Graphics, and hands the changed region to the
 * painter for repainting. initialize builds the color tables from one of three palette sets and
 * starts the thread. run then waits for data and processes commands in batches: update dispatches
 * each one to a cmd* method, which decodes position, size and colors and calls a depth-specific
 * draw routine that ends in updateArea. combineArea folds each command's rectangle into the public
 * left/right/top/bottom region. A batch ends when 256 commands are done, input has nothing
 * pending, the region grows past 16384 pixels, or a 256-color image forces a flush. A software
 * mouse cursor lives on the same off-screen image, and its background is saved and restored around
 * any drawing that overlaps it.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

/**
 * Implements Runnable so that run executes on the thread created in initialize, and ImageObserver
 * so the instance can be passed to the drawImage calls on the off-screen Graphics; imageUpdate is
 * the observer callback.
 */
public final class interp11 implements Runnable, ImageObserver {
    private final String copyright = "Licensed Materials - Property of Example Corp.   26L4430 (C) Copyright Example Corp. 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Example Corp.";
    /**
     * The render thread. initialize clears this field first, so it always creates and starts a new
     * thread; terminate stops the thread and sets the field back to null.
     */
    public Thread runner;
    master11 painter;
    decode unpack;
    /**
     * Source of command bytes and shorts; run polls isAvailable every 10 ms instead of blocking on
     * it.
     */
    receiv input;
    /**
     * Used only when an unrecognized command byte arrives, to send a three-byte report before the
     * session is dropped.
     */
    sender output;
    Component component;
    /**
     * Off-screen Graphics taken from painter.bufferedScreen in initialize. Every draw routine
     * paints here, and the painter shows the result only when it is asked to repaint.
     */
    Graphics screen;
    int screenWidth;
    int screenHeight;
    /**
     * Position and size of the current drawing command. The relative addressing modes in
     * getPosition add to the previous x and y, so the position carries over from one command to
     * the next; hideMouse also tests this rectangle against the cursor.
     */
    Rectangle drawRect;
    /**
     * 0 selects the 4-level gray tables, 1 the 16-entry tables and 2 the 256-entry tables.
     * initialize sets 1. A Set Display Depth command may also store 3, which matches no case in
     * the cmd* switches, so nothing is drawn at that depth.
     */
    int colorDepth;
    /**
     * Commands left in the current batch. run sets it to flushCount and counts down after each
     * command. The 256-color image routines set it to 1, so the count reaches 0 right after them
     * and the batch is repainted at once.
     */
    int cacheCount;
    final int flushCount = 256;
    /**
     * Largest image, in pixels, that the draw-image routines accept. A 128x128 image (16384
     * pixels) passes; a 129x128 one is skipped without any of its data being read.
     */
    final int maxImageSize = 16384;
    /**
     * Pixel buffer for MemoryImageSource, filled row by row from index 0 with the image width as
     * scan size. Its 16640 entries exceed maxImageSize, so any image that passes the size check
     * fits.
     */
    int[] screenArray = new int[16640];
    /**
     * Area limit used by combineArea. Once the merged dirty region would exceed it, the batch
     * stops so the painter repaints before the region grows further.
     */
    int drawImageSize;
    /**
     * The NS, IE and Other fields form three alternative 16-entry palettes. Each is split into
     * red, green and blue byte arrays, with matching packed ARGB ints and four gray ARGB ints. The
     * constructor fills them, and initialize copies one set into the active tables according to
     * painter.nBrowser.
     */
    final byte[] redPaletteNS;
    final byte[] greenPaletteNS;
    final byte[] bluePaletteNS;
    int[] vgaColorRGBNS;
    int[] vgaColorGrayNS;
    final byte[] redPaletteIE;
    final byte[] greenPaletteIE;
    final byte[] bluePaletteIE;
    int[] vgaColorRGBIE;
    int[] vgaColorGrayIE;
    final byte[] redPaletteOther;
    final byte[] greenPaletteOther;
    final byte[] bluePaletteOther;
    int[] vgaColorRGBOther;
    int[] vgaColorGrayOther;
    /**
     * Maps each of the four gray levels to the vgaColor index whose Color is reused as that gray's
     * drawing color.
     */
    int[] vgaToGray;
    /**
     * Active tables filled by initialize. The byte arrays build vgaColor, the Color arrays are
     * used with setColor for lines and fills, and the int arrays hold the ARGB values written into
     * screenArray for images.
     */
    byte[] redPalette;
    byte[] greenPalette;
    byte[] bluePalette;
    Color[] grayColor;
    Color[] vgaColor;
    Color[] svgaColor;
    int[] vgaColorRGB;
    int[] vgaColorGray;
    int[] svgaColorRGB;
    /**
     * One byte per row of an 8x8 pattern, read by transPattern; the most significant bit is the
     * leftmost column.
     */
    byte[] patternBuffer;
    /**
     * Color index parameters read by the cmd* methods; the shown code uses at most two entries.
     */
    short[] param;
    /**
     * Raw position or size values. Mode 2 of getPosition and getSize uses all three entries, which
     * sets the array's size.
     */
    short[] pSizePos;
    /**
     * run's main loop and update act only while this is false.
     */
    boolean fTerminate;
    /**
     * Raised before each repaint request. Per the comment in run, the painter lowers it when the
     * repaint finishes; repaintMouseArea polls it every 10 ms until then.
     */
    public boolean fAvailable;
    /**
     * Distinct Boolean instances used as monitors. run waits on fDrawn after each repaint request,
     * and the System Response command draws while holding the lock on fGuestDrawn.
     */
    public Boolean fDrawn;
    public Boolean fGuestDrawn;
    /**
     * Set true by the constructor and again whenever a System Response command is handled.
     */
    public boolean fGuestComp;
    /**
     * Inclusive bounds of the region handed to the painter. An empty region has left equal to
     * screenWidth, top equal to screenHeight, and right and bottom at 0; combineArea and
     * repaintMouseArea detect it by comparing left with screenWidth.
     */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /**
     * Inclusive bounds of the most recent drawing. updateArea sets them, and combineArea folds
     * them into left/right/top/bottom and then resets them to the same empty marker.
     */
    int currentLeft;
    int currentRight;
    int currentTop;
    int currentBottom;
    /**
     * Cursor box at its screen position. The 11 by 17 size covers the cursor outline, whose
     * vertices span x 0 to 10 and y 0 to 16.
     */
    Rectangle mouseRect;
    /**
     * True while mouseSaveImage holds the background under a drawn cursor.
     */
    boolean fMouseSave;
    /**
     * True while hideMouse has taken the cursor off the screen and showMouse has not yet redrawn
     * it.
     */
    boolean fMouseHide;
    /**
     * Cursor outline as a closed nine-point polygon relative to the cursor origin.
     * saveAndDrawMouse adds mouseRect.x and mouseRect.y into mouseShapeX/Y before drawing.
     */
    int[] mouseShapeBaseX;
    int[] mouseShapeBaseY;
    int[] mouseShapeX;
    int[] mouseShapeY;

    /**
     * Must be called on an instance built by the constructor, which allocates every table written
     * here. The thread is started last, after all palettes and colors are built, so run begins
     * with complete tables.
     */
    public void initialize(receiv input, sender output, decode unpack,
     master11 painter, int screenWidth, int screenHeight) {

        this.runner = null;
        this.input = input;
        this.output = output;
        this.unpack = unpack;
        this.painter = painter;
        // The painter also serves as the AWT Component whose createImage turns screenArray into
        // images.
        this.component = painter;
        this.screen = this.painter.bufferedScreen;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.fTerminate = false;
        this.fAvailable = false;
        // The dirty-region limit equals the image cap, so one merged region may cover as many
        // pixels as one maximal image.
        this.drawImageSize = this.maxImageSize;
        this.drawRect = new Rectangle();
        // The depth stays at 16 colors until the host sends Set Display Depth.
        this.colorDepth = 1;
        this.mouseRect = new Rectangle(0, 0, 11, 17);
        // Builds a 6x6x6 color cube with levels 0, 51, 102, 153, 204 and 255 per channel. Blue
        // varies fastest, so the index is red/51*36 + green/51*6 + blue/51; for example (51, 0,
        // 255) lands at 36 + 0 + 5 = 41.
        int nColor = 0;
        for (int nRed = 0;nRed <= 255;nRed += 51) {
            for (int nGreen = 0;nGreen <= 255;nGreen += 51) {
                for (int nBlue = 0;nBlue <= 255;nBlue += 51) {
                    // Full alpha is ORed in because MemoryImageSource with the default color model
                    // reads these ints as ARGB.
                    this.svgaColorRGB[nColor] = 0xff000000 | nRed << 16
                     | nGreen << 8 | nBlue;
                    this.svgaColor[nColor++] = new Color(nRed, nGreen, nBlue);
                }
            }
        }
        // The cube fills 216 entries; indices 216 to 255 become opaque black so that every byte
        // value has a color.
        while (nColor < 256) {
            this.svgaColorRGB[nColor] = 0xff000000;
            this.svgaColor[nColor++] = new Color(0, 0, 0);
        }
        // painter.nBrowser picks the set: 0 selects the NS tables, 1 the IE tables and any other
        // value the Other tables. Only the 16 color entries and 4 gray entries are copied.
        switch (this.painter.nBrowser) {
        case 0:
            for (int nStep = 0;nStep < 16;nStep++) {
                this.redPalette[nStep] = this.redPaletteNS[nStep];
                this.greenPalette[nStep] = this.greenPaletteNS[nStep];
                this.bluePalette[nStep] = this.bluePaletteNS[nStep];
                this.vgaColorRGB[nStep] = this.vgaColorRGBNS[nStep];
            }
            for (int nStep = 0;nStep < 4;nStep++) {
                this.vgaColorGray[nStep] = this.vgaColorGrayNS[nStep];
            }
            break;
        case 1:
            for (int nStep = 0;nStep < 16;nStep++) {
                this.redPalette[nStep] = this.redPaletteIE[nStep];
                this.greenPalette[nStep] = this.greenPaletteIE[nStep];
                this.bluePalette[nStep] = this.bluePaletteIE[nStep];
                this.vgaColorRGB[nStep] = this.vgaColorRGBIE[nStep];
            }
            for (int nStep = 0;nStep < 4;nStep++) {
                this.vgaColorGray[nStep] = this.vgaColorGrayIE[nStep];
            }
            break;
        default:
            for (int nStep = 0;nStep < 16;nStep++) {
                this.redPalette[nStep] = this.redPaletteOther[nStep];
                this.greenPalette[nStep] = this.greenPaletteOther[nStep];
                this.bluePalette[nStep] = this.bluePaletteOther[nStep];
                this.vgaColorRGB[nStep] = this.vgaColorRGBOther[nStep];
            }
            for (int nStep = 0;nStep < 4;nStep++) {
                this.vgaColorGray[nStep] = this.vgaColorGrayOther[nStep];
            }
            break;
        }
        // Bytes are signed in Java, so & 0xff turns a stored value such as -1 back into 255 before
        // it is used as a color channel.
        for (int nStep = 0;nStep < 16;nStep++) {
            this.vgaColor[nStep] = new Color(this.redPalette[nStep] & 0xff,
             this.greenPalette[nStep] & 0xff,
             this.bluePalette[nStep] & 0xff);
        }
        // The gray drawing colors are the same Color objects as the vgaColor entries chosen by
        // vgaToGray, not separate instances.
        for (int nStep = 0;nStep < 4;nStep++) {
            this.grayColor[nStep] = this.vgaColor[this.vgaToGray[nStep]];
        }
        if (this.runner == null) {
            this.runner = new Thread(this);
            this.runner.start();
        }
    }

    /**
     * Stops the render thread directly and forgets it; fTerminate is left unchanged.
     */
    public void terminate() {
        if (this.runner != null) {
            this.runner.stop();
            this.runner = null;
        }
    }

    /**
     * Render loop. Each pass starts with an empty region, waits for input and runs up to
     * flushCount commands. It then hands the region to the painter and blocks until notified that
     * the repaint is done.
     */
    public void run() {

/* Wait until the first command packet is on hand. */

        while (!this.input.isAvailable()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException exc) {
            }
        }

        // With no screen area, the painter is stopped and the thread ends before reading any
        // command.
        if (this.screenWidth == 0 && this.screenHeight == 0) {

/* There is no screen area to draw the picture on. */

            this.painter.stop();
            return;
        }

/* Prepare for screen update. */

        this.top = 0;
        this.left = 0;
        this.right = this.screenWidth - 1;
        this.bottom = this.screenHeight - 1;
        // Clears the whole off-screen image to black before the first command.
        this.screen.setColor(new Color(0, 0, 0));
        this.screen.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // No cursor is on screen yet, so there is no saved background to restore.
        this.fMouseSave = false;
        this.fMouseHide = false;
        while (!this.fTerminate) {

/* Initialize the clip area. */

            this.bottom = 0;
            this.right = 0;
            this.left = this.screenWidth;
            this.top = this.screenHeight;

/* Wait until a command packet is on hand. */

            while (!this.input.isAvailable()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException exc) {
                }
            }

/* Process the command sequence. */

            this.cacheCount = this.flushCount;
            while (this.cacheCount > 0 && this.input.isAvailable()) {
                this.update();
                if (!this.combineArea()) {
                    break;
                }
                this.cacheCount--;
            }

/*
   Ask the painter to repaint the screen.  The painter sets
   fAvailable to false when the repaint operation is completed.
*/

            synchronized (this.fDrawn) {
                this.fAvailable = true;
                this.painter.repaint();
                try {
                    this.fDrawn.wait();
                } catch (InterruptedException exc) {
                }
            }
            // A rectangle still held in the current bounds, one that combineArea has not merged,
            // gets a second repaint pass of its own.
            if (this.currentLeft != this.screenWidth) {
                this.left = this.currentLeft;
                this.right = this.currentRight;
                this.top = this.currentTop;
                this.bottom = this.currentBottom;
                synchronized (this.fDrawn) {
                    this.fAvailable = true;
                    this.painter.repaint();
                    try {
                        this.fDrawn.wait();
                    } catch (InterruptedException exc) {
                    }
                }
            }
        }
    }

    /**
     * Reads one command byte and dispatches on it. The low nibble is the command type, bits 4-5
     * (nMode0) are the position mode and bits 6-7 (nMode1) the size mode. For example, 0x63 is
     * type 3, Fill Rectangle, with nMode0 = 6 & 3 = 2 and nMode1 = 1. Because the shifted values
     * are masked with & 3, the sign of the byte does not matter.
     */
    public void update() {

/*
   All commands are processed one at a time. Nothing is processed
   once fTerminate is set.
*/

        if (!this.fTerminate) {
            byte nCmd = this.input.getByte();
            int nMode0 = nCmd >> 4 & 3;
            int nMode1 = nCmd >> 6 & 3;

/*
   Check lower half of the command byte to see what type of command
   this is.
*/

            switch (nCmd & 15) {
            case 1:

/* Analyze the upper half of this command byte as a sub-command. */

                switch (nCmd >> 4 & 3) {
                case 0:

/* This is a Terminate Session command. */

                    this.painter.disconnect(true);
                    return;
                case 1:

/* This is a Reload Settings command. */

                    this.painter.reload();
                    return;
                case 2:

/* This is a Set Display Depth command. */

                    this.colorDepth = nCmd >> 6 & 3;
                    return;
                case 3:

/*
   This is a Mouse Control command.  Further determine the
   sub-command based upon the next two bits.
*/

                    switch (nCmd >> 6 & 3) {
                    case 0:

/* This is a Hide Mouse command. */

                        this.getPosition(2);
                        return;
                    case 1:

/* This is a Set Mouse Position command. */

                        this.cmdSetMousePos();
                        return;
                    case 2:

/* This is a Set Mouse Shape command. */

                        this.cmdSetMouseShape();
                        return;
                    default:
                        break;
                    }

                default:
                    break;
                }
                break;
            case 2:

/* This is a Plot Pixel command. */

                this.cmdPlotPixel(nMode0);
                return;
            case 3:

/* This is a Fill Rectangle command. */

                this.cmdFillRect(nMode0, nMode1);
                return;
            case 4:

/* This is a Draw Monochrome Image command. */

                this.cmdDrawMono(nMode0, nMode1);
                return;
            case 5:

/*
   This is a Fill area by Compressed Monochrome Image command.
*/

                this.cmdDrawCompMono(nMode0, nMode1);
                return;
            case 6:

/* This is a Draw Image command. */

                this.cmdDrawImage(nMode0, nMode1);
                return;
            case 7:

/*
   This is a Fill area by Compressed Image command.
*/

                this.cmdDrawCompImage(nMode0, nMode1);
                return;
            case 15:

/* This is a System Response command from the host. */

                synchronized (this.fGuestDrawn) {
                    this.updateArea(0, 0, this.painter.guestOffScreenWidth,
                     this.painter.guestOffScreenHeight);
                    this.painter.repaint();
                    System.gc();
                    this.fGuestComp = true;
                }
                return;
            default:

/*
   Unrecognized command!  This means synchronization has been lost.
   Send a Host Message command to indicate that this error has occurred.
*/

                this.output.debugOut((byte) 15);
                this.output.debugOut((byte) (nCmd & 15));
                this.output.debugOut((byte) (nCmd >> 4));

/* Lost connection. */

                this.painter.disconnect(true);
                return;
            }
        }
    }

    /**
     * Reads addrMode + 1 shorts and moves drawRect. Mode 0 packs two 4-bit signed steps in one
     * value, low nibble for x and high nibble for y, so 13 means 13 - 16 = -3. Mode 1 gives 8-bit
     * signed steps in two values, so 200 moves by -56. Mode 2 sets an absolute 12-bit position:
     * for [0x34, 0x10, 0x21], x = 0x34 + (0x1 << 8) = 308 and y = 0x10 + (0x20 << 4) = 528.
     */
    void getPosition(int addrMode) {

/* Get the new drawing position from the host. */

        this.input.getShorts(this.pSizePos, addrMode + 1);

/* Adjust the current drawing position. */

        switch (addrMode) {
        case 0:
            int nX = this.pSizePos[0] & 15;
            int nY = this.pSizePos[0] >> 4 & 15;
            if (nX < 8) {
                this.drawRect.x = this.drawRect.x + nX;
            } else {
                this.drawRect.x = this.drawRect.x - (16 - nX);
            }
            if (nY < 8) {
                this.drawRect.y = this.drawRect.y + nY;
            } else {
                this.drawRect.y = this.drawRect.y - (16 - nY);
            }
            break;
        case 1:
            short shX = this.pSizePos[0];
            short shY = this.pSizePos[1];
            if (shX < 128) {
                this.drawRect.x = this.drawRect.x + shX;
            } else {
                this.drawRect.x = this.drawRect.x - (256 - shX);
            }
            if (shY < 128) {
                this.drawRect.y = this.drawRect.y + shY;
            } else {
                this.drawRect.y = this.drawRect.y - (256 - shY);
            }
            break;
        case 2:
            this.drawRect.x = this.pSizePos[0]
             + ((this.pSizePos[2] & 15) << 8);
            this.drawRect.y = this.pSizePos[1]
             + ((this.pSizePos[2] & 240) << 4);
            break;
        }
    }

    /**
     * Reads sizeMode + 1 shorts and sets drawRect's size, packed as in getPosition plus 1, so a
     * stored 0 means one pixel. Mode 0 gives 1 to 16 in each direction. Mode 2 builds 12-bit
     * values, so [0xFF, 0x00, 0x0F] gives width 0xFF + 0xF00 + 1 = 4096 and height 1.
     */
    void getSize(int sizeMode) {

/* Get the new size of a rectangle or a drawing image from the host. */

        this.input.getShorts(this.pSizePos, sizeMode + 1);
        switch (sizeMode) {
        case 0:
            this.drawRect.width = (this.pSizePos[0] & 15) + 1;
            this.drawRect.height = (this.pSizePos[0] >> 4 & 15) + 1;
            break;
        case 1:
            this.drawRect.width = this.pSizePos[0] + 1;
            this.drawRect.height = this.pSizePos[1] + 1;
            break;
        case 2:
            this.drawRect.width = this.pSizePos[0]
             + ((this.pSizePos[2] & 15) << 8) + 1;
            this.drawRect.height = this.pSizePos[1]
             + ((this.pSizePos[2] & 240) << 4) + 1;
            break;
        }
    }

    /**
     * Reads an absolute position packed like mode 2 of getPosition, with 1 added on each axis; for
     * [0, 0, 0] the cursor moves to (1, 1). The old spot is restored before mouseRect moves,
     * because restoreMouse paints the saved background back at mouseRect.
     */
    void cmdSetMousePos() {

/* Get the new coordinates of a mouse cursor from the host. */

        this.input.getShorts(this.pSizePos, 3);
        int newX = this.pSizePos[0] + ((this.pSizePos[2] & 15) << 8) + 1;
        int newY = this.pSizePos[1] + ((this.pSizePos[2] & 240) << 4) + 1;

/* Move the mouse cursor to the new screen position. */

        this.restoreMouse();
        this.mouseRect.x = newX;
        this.mouseRect.y = newY;
        this.saveAndDrawMouse();
    }

    /**
     * Copies the background under the cursor, then draws the cursor and repaints its box. Drawing
     * bufferedImage at (-x, -y) into mouseSaveScreen puts the pixel at mouseRect's origin at the
     * buffer's (0, 0), so the buffer holds exactly the area that restoreMouse later draws back at
     * mouseRect.
     */
    void saveAndDrawMouse() {

/* Save the screen area where the mouse cursor will be drawn. */

        this.painter.mouseSaveScreen.drawImage(this.painter.bufferedImage,
         -this.mouseRect.x, -this.mouseRect.y, this);
        this.fMouseSave = true;

/* Draw the mouse cursor at a new screen position. */

        for (int nIndex = this.mouseShapeBaseX.length - 1; nIndex >= 0;
         nIndex--) {
            this.mouseShapeX[nIndex] = this.mouseShapeBaseX[nIndex]
             + this.mouseRect.x;
            this.mouseShapeY[nIndex] = this.mouseShapeBaseY[nIndex]
             + this.mouseRect.y;
        }
        // The outline is drawn in black after the white fill, so it stays visible over the fill.
        this.screen.setColor(new Color(255, 255, 255));
        this.screen.fillPolygon(this.mouseShapeX, this.mouseShapeY,
         this.mouseShapeX.length);
        this.screen.setColor(new Color(0, 0, 0));
        this.screen.drawPolygon(this.mouseShapeX, this.mouseShapeY,
         this.mouseShapeX.length);
        this.repaintMouseArea();
    }

    /**
     * If a background is saved and the cursor is on screen, paints the background back over the
     * cursor, repaints that box and marks nothing saved. If the cursor is flagged hidden, only the
     * hidden flag is cleared and the saved flag is kept.
     */
    void restoreMouse() {
        if (this.fMouseSave) {
            if (!this.fMouseHide) {
                this.screen.drawImage(this.painter.mouseSaveImage,
                 this.mouseRect.x, this.mouseRect.y, this);
                this.repaintMouseArea();
                this.fMouseSave = false;
            } else {
                this.fMouseHide = false;
            }
        }
    }

    /**
     * Repaints the cursor box at once, outside the normal batch hand-off. Any region already
     * pending is flushed first, because the bounds fields are about to be overwritten with the
     * cursor box. Each repaint waits by polling fAvailable until the painter lowers it.
     */
    void repaintMouseArea() {
        if (this.left != this.screenWidth) {
            this.fAvailable = true;
            this.painter.repaint();
            while (this.fAvailable) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException exc) {
                }
            }
        }
        // The cursor box becomes the whole region for this repaint.
        this.left = this.mouseRect.x;
        this.top = this.mouseRect.y;
        this.right = this.mouseRect.x + this.mouseRect.width - 1;
        this.bottom = this.mouseRect.y + this.mouseRect.height - 1;
        this.fAvailable = true;
        this.painter.repaint();
        while (this.fAvailable) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException exc) {
            }
        }
        // The region is reset to empty afterwards, so later commands in the batch start a new one.
        this.bottom = 0;
        this.right = 0;
        this.left = this.screenWidth;
        this.top = this.screenHeight;
    }

    /**
     * Takes the cursor off the screen only when it is drawn and overlaps drawRect, so the command
     * then paints onto the real background; showMouse afterwards saves the new background and
     * redraws the cursor. Callers set drawRect's size before calling, because the overlap test
     * depends on it.
     */
    void hideMouse() {
        if (this.fMouseSave && !this.fMouseHide
         && this.mouseRect.intersects(this.drawRect)) {
            this.restoreMouse();
            this.fMouseHide = true;
        }
    }

    /**
     * Pairs with hideMouse at the end of each drawing command and does nothing if the cursor was
     * not taken down.
     */
    void showMouse() {
        if (this.fMouseHide) {
            this.saveAndDrawMouse();
            this.fMouseHide = false;
        }
    }

    /**
     * Consumes one byte from the stream so the following commands stay aligned.
     */
    void cmdSetMouseShape() {

/*
   Get a new mouse shape from the host.  Currently, this command is
   just ignored.
*/

        this.input.getByte();
    }

    /**
     * The size is set to 1x1 before hideMouse so that the overlap test uses this pixel, not the
     * previous command's size. Indices are masked to each depth's table size: & 3, & 15, and & 255
     * inside plotPixelColor256.
     */
    void cmdPlotPixel(int addrMode) {

/* Get the new position and a color index. */

        this.getPosition(addrMode);
        this.input.getShorts(this.param, 1);

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        this.drawRect.width = this.drawRect.height = 1;
        this.hideMouse();
        switch (this.colorDepth) {
        case 0:
            this.plotPixelGray(this.drawRect.x, this.drawRect.y,
             this.param[0] & 3);
            break;
        case 1:
            this.plotPixelColor16(this.drawRect.x, this.drawRect.y,
             this.param[0] & 15);
            break;
        case 2:
            this.plotPixelColor256(this.drawRect.x, this.drawRect.y,
             this.param[0]);
            break;
        }
        this.showMouse();
    }

    /**
     * Reads the position, the size and then one color index short; the index is masked per depth
     * as in cmdPlotPixel.
     */
    void cmdFillRect(int addrMode, int sizeMode) {

/*
   Get the new position, the new size and a color index of
   the rectangle.
*/

        this.getPosition(addrMode);
        this.getSize(sizeMode);
        this.hideMouse();
        this.input.getShorts(this.param, 1);

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        switch (this.colorDepth) {
        case 0:
            this.fillRectGray(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 3);
            break;
        case 1:
            this.fillRectColor16(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 15);
            break;
        case 2:
            this.fillRectColor256(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0]);
            break;
        }
        this.showMouse();
    }

    /**
     * Below depth 2, one short carries both colors, foreground in the low nibble and background in
     * the high nibble, so 0x3C at depth 1 draws set bits in color 12 over color 3. At depth 2, two
     * shorts follow, foreground first. The bitmap itself is read later, inside the draw routine.
     */
    void cmdDrawMono(int addrMode, int sizeMode) {

/*
   Get the new position, the new size and color indices of
   the monochrome image.
*/

        this.getPosition(addrMode);
        this.getSize(sizeMode);
        this.hideMouse();
        this.input.getShorts(this.param, this.colorDepth < 2 ? 1 : 2);

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        switch (this.colorDepth) {
        case 0:
            this.drawMonoGray(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 3,
             this.param[0] >> 4 & 3);
            break;
        case 1:
            this.drawMonoColor16(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 15,
             this.param[0] >> 4 & 15);
            break;
        case 2:
            this.drawMonoColor256(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0],
             this.param[1]);
            break;
        }
        this.showMouse();
    }

    /**
     * Same parameter layout as cmdDrawMono; only the bitmap that follows is run-length coded.
     */
    void cmdDrawCompMono(int addrMode, int sizeMode) {

/*
   Get the new position, the new size and color indices of
   the compressed monochrome image.
*/

        this.getPosition(addrMode);
        this.getSize(sizeMode);
        this.hideMouse();
        this.input.getShorts(this.param, this.colorDepth < 2 ? 1 : 2);

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        switch (this.colorDepth) {
        case 0:
            this.drawCompMonoGray(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 3,
             this.param[0] >> 4 & 3);
            break;
        case 1:
            this.drawCompMonoColor16(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0] & 15,
             this.param[0] >> 4 & 15);
            break;
        case 2:
            this.drawCompMonoColor256(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height, this.param[0],
             this.param[1]);
            break;
        }
        this.showMouse();
    }

    /**
     * There are no color parameters: the pixel data that follows carries the indices, and its
     * format depends on colorDepth.
     */
    void cmdDrawImage(int addrMode, int sizeMode) {

        this.getPosition(addrMode);
        this.getSize(sizeMode);
        this.hideMouse();

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        switch (this.colorDepth) {
        case 0:
            this.drawImageGray(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        case 1:
            this.drawImageColor16(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        case 2:
            this.drawImageColor256(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        }
        this.showMouse();
    }

    /**
     * Compressed counterpart of cmdDrawImage; the draw routine resets the decoder before reading
     * any pixels.
     */
    void cmdDrawCompImage(int addrMode, int sizeMode) {

        this.getPosition(addrMode);
        this.getSize(sizeMode);
        this.hideMouse();

/*
   Redirect this command to the private routine based on the current
   color depth.
*/

        switch (this.colorDepth) {
        case 0:
            this.drawCompImageGray(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        case 1:
            this.drawCompImageColor16(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        case 2:
            this.drawCompImageColor256(this.drawRect.x, this.drawRect.y,
             this.drawRect.width, this.drawRect.height);
            break;
        }
        this.showMouse();
    }

    /**
     * In XOR mode, pixels of the current color and of vgaColor[0] swap and other colors change
     * reversibly, so drawing the same line twice restores it. width and height are passed to
     * drawLine as the end point's x and y. No area is recorded here.
     */
    void invertLine(int destX, int destY, int width, int height,
     int colorIndex) {

/* Invert the colors of a line. */

        this.screen.setXORMode(this.vgaColor[0]);
        this.screen.setColor(this.vgaColor[colorIndex & 15]);
        this.screen.drawLine(destX, destY, width, height);
        this.screen.setPaintMode();
    }

    void plotPixelGray(int destX, int destY, int colorIndex) {

/* Plot a pixel using the specific color index. */

        this.screen.setColor(this.grayColor[colorIndex & 3]);
        // A line from a point to itself draws exactly one pixel, which is then recorded as the
        // current rectangle.
        this.screen.drawLine(destX, destY, destX, destY);
        this.updateArea(destX, destY, 1, 1);
    }

    void plotPixelColor16(int destX, int destY, int colorIndex) {

/* Plot a pixel using the specific color index. */

        this.screen.setColor(this.vgaColor[colorIndex & 15]);
        this.screen.drawLine(destX, destY, destX, destY);
        this.updateArea(destX, destY, 1, 1);
    }

    void plotPixelColor256(int destX, int destY, int colorIndex) {

/* Plot a pixel using the specific color index. */

        this.screen.setColor(this.svgaColor[colorIndex & 255]);
        this.screen.drawLine(destX, destY, destX, destY);
        this.updateArea(destX, destY, 1, 1);
    }

    void fillRectGray(int destX, int destY, int targetWidth, int targetHeight,
     int colorIndex) {

/* Fill a rectangle using the specific color index. */

        this.screen.setColor(this.grayColor[colorIndex & 3]);
        // Fills with the chosen gray and records the rectangle for combineArea, like the other two
        // fill routines.
        this.screen.fillRect(destX, destY, targetWidth, targetHeight);
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    void fillRectColor16(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex) {

/* Fill a rectangle using the specific color index. */

        this.screen.setColor(this.vgaColor[colorIndex & 15]);
        this.screen.fillRect(destX, destY, targetWidth, targetHeight);
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    void fillRectColor256(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex) {

/* Fill a rectangle using the specific color index. */

        this.screen.setColor(this.svgaColor[colorIndex & 255]);
        this.screen.fillRect(destX, destY, targetWidth, targetHeight);
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    void drawMonoGray(int destX, int destY, int targetWidth, int targetHeight,
     int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specified background color. */

        this.fillRectGray(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Copy a pre-defined monochrome image with the specified color. */

        this.plotMonoForeground(destX, destY, targetWidth, targetHeight,
         colorIndex1, this.grayColor);
    }

    void drawMonoColor16(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specified background color. */

        this.fillRectColor16(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Copy a pre-defined monochrome image with the specified color. */

        this.plotMonoForeground(destX, destY, targetWidth, targetHeight,
         colorIndex1, this.vgaColor);
    }

    void drawMonoColor256(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specified background color. */

        this.fillRectColor256(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Copy a pre-defined monochrome image with the specified color. */

        this.plotMonoForeground(destX, destY, targetWidth, targetHeight,
         colorIndex1, this.svgaColor);
    }

    void drawCompMonoGray(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specific background color. */

        this.fillRectGray(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Draw a pre-defined compressed monochrome image. */

        this.plotCompMonoForeground(destX, destY, targetWidth,
         targetHeight, colorIndex1, this.grayColor);
    }

    void drawCompMonoColor16(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specific background color. */

        this.fillRectColor16(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Draw a pre-defined compressed monochrome image. */

        this.plotCompMonoForeground(destX, destY, targetWidth,
         targetHeight, colorIndex1, this.vgaColor);
    }

    void drawCompMonoColor256(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specific background color. */

        this.fillRectColor256(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Draw a pre-defined compressed monochrome image. */

        this.plotCompMonoForeground(destX, destY, targetWidth,
         targetHeight, colorIndex1, this.svgaColor);
    }

    /**
     * Each byte holds four 2-bit gray indices, lowest bits first. The phase carries across rows,
     * so rows are not padded to whole bytes. Byte 0xE4 (11 10 01 00) gives indices 0, 1, 2, 3 from
     * left to right. If the image is larger than maxImageSize, no data is read and nothing is
     * drawn.
     */
    void drawImageGray(int destX, int destY, int targetWidth,
     int targetHeight) {
        byte nPhase = 0;

/* Receive a 2-bit image data, four pixels a byte from the low bits up. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            int nElem = 0;
            int nPhase4 = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    if (nPhase4 == 0) {
                        nPhase = this.input.getByte();
                    }
                    // An arithmetic shift of a negative byte changes only bits above the two kept
                    // by & 3.
                    int nIndex = nPhase >> nPhase4 * 2 & 3;
                    this.screenArray[nElem++] = this.vgaColorGray[nIndex];
                    nPhase4 = nPhase4 + 1 & 3;
                }
            }
            // createImage builds the image from screenArray with a scan width equal to the image
            // width, so pixel (c, r) is entry r * width + c.
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);
        }
    }

    /**
     * Two 4-bit indices per byte, low nibble first. Because the phase is not reset per row, a byte
     * may be split across two rows. Byte 0x5A gives index 10, then 5; with width 3, the second row
     * starts with the high nibble of the second byte.
     */
    void drawImageColor16(int destX, int destY, int targetWidth,
     int targetHeight) {
        byte nPhase = 0;

/* Receive a 4-bit image data. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            int nElem = 0;
            int nPhase2 = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    int nIndex;
                    if (nPhase2 != 0) {
                        nIndex = nPhase >> 4 & 15;
                        this.screenArray[nElem++] = this.vgaColorRGB[nIndex];
                        nPhase2 = 0;
                    } else {
                        nPhase = this.input.getByte();
                        nIndex = nPhase & 15;
                        this.screenArray[nElem++] = this.vgaColorRGB[nIndex];
                        nPhase2 = 1;
                    }
                }
            }
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);
        }
    }

    /**
     * One byte per pixel indexes the 256-entry ARGB table; & 255 maps the signed byte to 0 to 255.
     */
    void drawImageColor256(int destX, int destY, int targetWidth,
     int targetHeight) {

/* Receive a 8-bit image data. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            int nElem = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    int nIndex = this.input.getByte() & 255;
                    this.screenArray[nElem++] = this.svgaColorRGB[nIndex];
                }
            }
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);

/* Let the flush count be 1 after drawing an image. */

            this.cacheCount = 1;
        }
    }

    /**
     * Pixel indices come from the shared decoder, which is reset before the first pixel. A
     * negative return ends the command at once: nothing is drawn and no area is recorded.
     */
    void drawCompImageGray(int destX, int destY, int targetWidth,
     int targetHeight) {

/* Receive a compressed gray image data. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            this.unpack.resetDecoder();
            int nElem = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    int nIndex = this.unpack.decodePair();
                    if (nIndex < 0) {
                        return;
                    }
                    this.screenArray[nElem++] = this.vgaColorGray[nIndex];
                }
            }
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);
        }
    }

    void drawCompImageColor16(int destX, int destY, int targetWidth,
     int targetHeight) {

/* Receive a 4-bit compressed image data. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            // Same flow as the gray version, with decodeNibble choosing a 16-color index per
            // pixel.
            this.unpack.resetDecoder();
            int nElem = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    int nIndex = this.unpack.decodeNibble();
                    if (nIndex < 0) {
                        return;
                    }
                    this.screenArray[nElem++] = this.vgaColorRGB[nIndex];
                }
            }
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);
        }
    }

    void drawCompImageColor256(int destX, int destY, int targetWidth,
     int targetHeight) {

/* Receive a 8-bit compressed image data. */

        int bnd = targetWidth * targetHeight;
        if (bnd <= this.maxImageSize) {
            // Same flow again, with decodeByte choosing a 256-color index per pixel; on success
            // the batch is flushed as for uncompressed 256-color images.
            this.unpack.resetDecoder();
            int nElem = 0;
            for (int nRow = targetHeight; nRow != 0; nRow--) {
                for (int nCol = targetWidth; nCol != 0; nCol--) {
                    int nIndex = this.unpack.decodeByte();
                    if (nIndex < 0) {
                        return;
                    }
                    this.screenArray[nElem++] = this.svgaColorRGB[nIndex];
                }
            }
            Image img = this.component.createImage(new MemoryImageSource(
             targetWidth, targetHeight, this.screenArray, 0, targetWidth));
            this.screen.drawImage(img, destX, destY, this);
            this.updateArea(destX, destY, targetWidth, targetHeight);

/* Let the flush count be 1 after drawing an image. */

            this.cacheCount = 1;
        }
    }

    /**
     * XOR-fills the rectangle; filling it again with the same color restores the original pixels.
     * Paint mode is restored before returning so that later draws are opaque.
     */
    void invertRect(int destX, int destY, int targetWidth, int targetHeight,
     int colorIndex) {

/* Invert a rectangle with the specified color. */

        this.screen.setXORMode(this.vgaColor[0]);
        this.screen.setColor(this.vgaColor[colorIndex & 15]);
        this.screen.fillRect(destX, destY, targetWidth, targetHeight);
        this.screen.setPaintMode();
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    /**
     * copyArea takes an offset rather than a destination, hence destX - srcX; copying (10, 10) to
     * (40, 20) passes dx 30 and dy 10. Only the destination is recorded, because copyArea changes
     * no pixels outside it.
     */
    void areaCopy(int srcX, int srcY, int destX, int destY, int width,
     int height) {

/* Copy a rectangle on the screen to another screen area. */

        this.screen.copyArea(srcX, srcY, width, height, destX - srcX,
         destY - srcY);

/* Mark the destination area. */

        this.updateArea(destX, destY, width, height);
    }

    /**
     * Background fill first, then transPattern reads the eight pattern bytes and draws the set
     * bits over it; this always uses the 16-color tables.
     */
    void opaquePattern(int destX, int destY, int targetWidth,
     int targetHeight, int colorIndex1, int colorIndex0) {

/* Fill a rectangle with the specified background color. */

        this.fillRectColor16(destX, destY, targetWidth, targetHeight,
         colorIndex0);

/* Draw a pre-defined pattern with the specified foreground color. */

        this.transPattern(destX, destY, targetWidth, targetHeight, colorIndex1);
    }

    /**
     * Reads eight pattern bytes and paints set bits in the given color, leaving pixels under clear
     * bits untouched. The row byte and bit are chosen from absolute screen coordinates (row & 7,
     * column & 7), so the pattern lines up with the screen, not with destX and destY.
     */
    void transPattern(int destX, int destY, int targetWidth, int targetHeight,
     int colorIndex) {
        int nStartX = 0;
        boolean fDraw = false;

/* Get an 8x8 pattern from the host. */

        for (int nRow = 0; nRow < 8; nRow++) {
            this.patternBuffer[nRow] = this.input.getByte();
        }

/*
   Fill the area.  This routine is optimized so that a continuous horizontal
   run of 1's will be drawn by a single drawLine() call.
*/

        int nMaxX = destX + targetWidth - 1;
        int nMaxY = destY + targetHeight - 1;
        this.screen.setColor(this.vgaColor[colorIndex & 15]);
        for (int nRow = destY; nRow <= nMaxY; nRow++) {
            // Each run of set bits in a row is drawn with one drawLine. For the row byte 0xF0 over
            // columns 0 to 7, bits 128 down to 16 are set, giving one line over columns 0 to 3.
            byte nPixels = this.patternBuffer[nRow & 7];
            fDraw = false;
            for (int nColumn = destX; nColumn <= nMaxX; nColumn++) {

/* Check each bit of the 8x8 pattern. */

                if ((nPixels & 128 >> (nColumn & 7)) == 0) {
                    if (fDraw) {
                        this.screen.drawLine(nStartX, nRow, nColumn - 1, nRow);
                        fDraw = false;
                    }
                } else if (!fDraw) {
                    nStartX = nColumn;
                    fDraw = true;
                }
            }
            // A run still open at the row's right edge is closed at nMaxX.
            if (fDraw) {
                this.screen.drawLine(nStartX, nRow, nMaxX, nRow);
            }
        }
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    /**
     * XOR mode stays active during transPattern, so its set bits invert pixels against color 15
     * and vgaColor[0]; paint mode is restored afterwards.
     */
    void invertPattern(int destX, int destY, int targetWidth,
     int targetHeight) {

/* Invert a rectangle with a pre-defined pattern. */

        this.screen.setXORMode(this.vgaColor[0]);
        this.transPattern(destX, destY, targetWidth, targetHeight, 15);
        this.screen.setPaintMode();
    }

    /**
     * Bits arrive least significant first, eight pixels per byte. The bit counter runs on across
     * rows, so a byte may span two rows. Clear bits are painted in vgaColor[0]; set bits leave the
     * pixel alone.
     */
    void monoMask(int destX, int destY, int width, int height) {
        int nStartX = 0;

/* Fill the specified area with monochrome image data stored in a stipple mask. */

        int nMaxX = destX + width - 1;
        int nMaxY = destY + height - 1;
        this.screen.setColor(this.vgaColor[0]);
        int nBits = 0;
        byte nPixels = 0;
        for (int nRow = destY; nRow <= nMaxY; nRow++) {
            boolean fDraw = false;
            for (int nColumn = destX; nColumn <= nMaxX; nColumn++) {

/* Get 8 pixels at every eight bits. */

                if ((nBits++ & 7) == 0) {
                    nPixels = this.input.getByte();
                }
                // Each pixel tests bit 0 and then shifts. Sign bits brought in by the shift are
                // never tested, because the next byte is loaded after eight pixels.
                if ((nPixels & 1) == 1) {
                    if (fDraw) {
                        this.screen.drawLine(nStartX, nRow, nColumn - 1, nRow);
                        fDraw = false;
                    }
                } else if (!fDraw) {
                    nStartX = nColumn;
                    fDraw = true;
                }
                nPixels = (byte) (nPixels >> 1);
            }
            if (fDraw) {
                this.screen.drawLine(nStartX, nRow, nMaxX, nRow);
            }
        }
        this.updateArea(destX, destY, width, height);
    }

    /**
     * Same bit order as monoMask, but set bits are drawn in colorArray[colorIndex]. Byte 0x06
     * (bits 1 and 2 set) over an 8-pixel row gives one line from destX + 1 to destX + 2. The
     * caller picks colorArray to match the depth, so colorIndex must already be within its range.
     */
    void plotMonoForeground(int destX, int destY, int width, int height,
     int colorIndex, Color[] colorArray) {
        int nStartX = 0;

/* Fill the specified area with monochrome image data stored in a stipple mask. */

        int nMaxX = destX + width - 1;
        int nMaxY = destY + height - 1;
        this.screen.setColor(colorArray[colorIndex]);
        int nBits = 0;
        byte nPixels = 0;
        for (int nRow = destY; nRow <= nMaxY; nRow++) {
            boolean fDraw = false;
            for (int nColumn = destX; nColumn <= nMaxX; nColumn++) {

/* Get 8 pixels at every eight bits. */

                if ((nBits++ & 7) == 0) {
                    nPixels = this.input.getByte();
                }
                if ((nPixels & 1) == 0) {
                    if (fDraw) {
                        this.screen.drawLine(nStartX, nRow, nColumn - 1, nRow);
                        fDraw = false;
                    }
                } else if (!fDraw) {
                    nStartX = nColumn;
                    fDraw = true;
                }
                nPixels = (byte) (nPixels >> 1);
            }
            if (fDraw) {
                this.screen.drawLine(nStartX, nRow, nMaxX, nRow);
            }
        }
        this.updateArea(destX, destY, width, height);
    }

    /**
     * Decodes a bit stream of alternating skip and draw runs, least significant bit of each byte
     * first. Bit 0 of the first byte says whether the stream starts with a draw or a skip, and
     * reading continues from bit 1. The position runs left to right and wraps to destX on the next
     * row; the loop stops once the runs cover width * height pixels.
     */
    void plotCompMonoForeground(int destX, int destY, int width, int height,
     int colorIndex, Color[] colorArray) {
        int nSkip = 0;
        int nStartX = destX;
        int nStartY = destY;

/* Fill the specified area with a compressed monochrome image. */

        int nMaxX = destX + width - 1;
        int nMaxY = destY + height - 1;
        this.screen.setColor(colorArray[colorIndex]);
        int nPixels = width * height;
        // As a byte, nMask walks 1, 2, 4, ..., 64, -128. One more shift gives 0, which is turned
        // back into 1, the signal to load the next byte.
        byte nMask = 2;
        byte nBits = this.input.getByte();
        boolean fDraw;
        if ((nBits & 1) == 0) {

/* If the first (LSB) bit is 0, it is treated as SKIP. */

            fDraw = false;
        } else {

/* If the first (LSB) bit is 1, it is treated as DRAW. */

            fDraw = true;
        }

/* Process compressed data until all pixels are drawn or jumped over. */

        while (nPixels > 0) {

/* If all bits are used, load another byte. */

            if (nMask == 1) {
                nBits = this.input.getByte();
            }
            if (fDraw) {

/* Draw pixels. */

                int nCount = 0;
                while ((nBits & nMask) == 0) {
                    nCount++;
                    nMask = (byte) (nMask << 1);
                    if (nMask == 0) {
                        nMask = 1;
                        nBits = this.input.getByte();
                    }
                }
                nMask = (byte) (nMask << 1);
                if (nMask == 0) {
                    nMask = 1;
                }
                nCount++;
                nPixels -= nCount;
                // Splits the run at row ends. With width 10, a start 7 pixels into the row and 5
                // pixels to draw, 3 pixels finish the row and 2 start the next. A run that ends
                // exactly at a row end moves to the next row and leaves nCount at 0.
                while (nMaxX - nStartX + 1 <= nCount) {
                    this.screen.drawLine(nStartX, nStartY, nMaxX, nStartY);
                    nCount -= nMaxX - nStartX + 1;
                    nStartX = destX;
                    nStartY++;
                }
                if (nCount > 0) {
                    this.screen.drawLine(nStartX, nStartY,
                     nStartX + nCount - 1, nStartY);
                    nStartX += nCount;
                }
                // A draw run is always followed by a skip run.
                fDraw = false;
            } else {

/* Count skipped pixels for compressed RLE. */

                nSkip = 0;
                for (;;) {

/* Read a 3-bit run length. */

                    int nBit = 0;
                    if ((nBits & nMask) != 0) {
                        nBit |= 1;
                    }
                    nMask = (byte) (nMask << 1);
                    if (nMask == 0) {
                        nMask = 1;
                        nBits = this.input.getByte();
                    }
                    if ((nBits & nMask) != 0) {
                        nBit |= 2;
                    }
                    nMask = (byte) (nMask << 1);
                    if (nMask == 0) {
                        nMask = 1;
                        nBits = this.input.getByte();
                    }
                    if ((nBits & nMask) != 0) {
                        nBit |= 4;
                    }
                    // After the third bit, a wrapped mask is only reset to 1 here. The next byte
                    // is loaded either by the check below, when the skip continues, or at the top
                    // of the outer loop.
                    nMask = (byte) (nMask << 1);
                    if (nMask == 0) {
                        nMask = 1;
                    }
                    if (nBit != 0) {

/* A non-skip RLE data is found, decrement the pixel counter. */

                        nSkip = nSkip + nBit;
                        nPixels -= nSkip;
                        // Moves past the skip. With width 10, a start 7 pixels into a row and a
                        // skip of 9, the 3 pixels left in the row are used up and the position
                        // moves to the next row. The remaining 6 then give column destX + 6
                        // through nSkip / width rows and nSkip % width columns.
                        if (nMaxX - nStartX + 1 <= nSkip) {
                            nSkip -= nMaxX - nStartX + 1;
                            nStartY++;
                            nStartX = destX;
                        }
                        nStartY += nSkip / width;
                        nStartX += nSkip % width;
                        fDraw = true;
                        break;
                    }

/* Otherwise it is a skip RLE data. Increment the skip counter. */

                    nSkip = nSkip + 7;
                    if (nMask == 1) {
                        nBits = this.input.getByte();
                    }
                }

/* Process the next RLE data. */

            }

/* Repeat the loop if not all pixels are drawn. */

        }
        this.updateArea(destX, destY, width, height);
    }

    /**
     * Fills with 4-bit indices, one nibble per pixel and low nibble first, and draws each run of
     * equal indices as one line in the 16-color table. Each row begins with a fresh byte, so with
     * an odd width the last high nibble of a row is not used.
     */
    void opaqueColorSmall(int destX, int destY, int targetWidth,
     int targetHeight) {
        byte nPhase = 0;
        boolean fFirst = false;
        int nMaxX = destX + targetWidth - 1;
        int nMaxY = destY + targetHeight - 1;

/* Fill rectangle with compressed 4-bit multicolor image data. */

        for (int nRow = destY; nRow <= nMaxY; nRow++) {
            fFirst = false;
            int nX1 = destX;
            int nIndex;
            boolean fDraw;
            if (fFirst) {
                fFirst = false;
                nIndex = nPhase >> 4 & 15;
                fDraw = false;
            } else {
                nPhase = this.input.getByte();
                nIndex = nPhase & 15;
                fDraw = true;
            }
            int nX2;
            // For width 4 and bytes 0x11, 0x32, the indices are 1, 1, 2, 3. Columns 0 to 1 are
            // drawn in color 1 when index 2 appears, column 2 when index 3 appears, and column 3
            // by the line after the loop.
            for (nX2 = destX + 1; nX2 <= nMaxX; nX2++) {

/* Plot any bits at which the color index is changed. */

                if (fDraw) {
                    int nTmp;
                    if ((nTmp = nPhase >> 4 & 15) != nIndex) {
                        this.screen.setColor(this.vgaColor[nIndex & 15]);
                        this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
                        nIndex = nTmp;
                        nX1 = nX2;
                    }
                    fDraw = false;
                } else {
                    nPhase = this.input.getByte();
                    int nTmp;
                    if ((nTmp = nPhase & 15) != nIndex) {
                        this.screen.setColor(this.vgaColor[nIndex & 15]);
                        this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
                        nIndex = nTmp;
                        nX1 = nX2;
                    }
                    fDraw = true;
                }
            }
            // Closes the last run; nX2 is nMaxX + 1 here, so the line ends at nMaxX.
            this.screen.setColor(this.vgaColor[nIndex & 15]);
            this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
        }
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    /**
     * Same nibble layout as opaqueColorSmall, but runs of index 0 are not drawn, so index 0 is
     * transparent and those pixels keep what was there.
     */
    void transColor(int destX, int destY, int targetWidth, int targetHeight) {
        boolean fPhase = false;
        int nMaxX = destX + targetWidth - 1;
        int nMaxY = destY + targetHeight - 1;

/* Fill rectangle with compressed 4-bit multicolor image data. */

        for (int nRow = destY; nRow <= nMaxY; nRow++) {
            byte nPhase = this.input.getByte();
            int nIndex = nPhase & 15;
            int nX1 = destX;
            fPhase = true;
            int nX2;
            for (nX2 = destX + 1; nX2 <= nMaxX; nX2++) {

/* Plot any bits at which the color index is changed. */

                if (fPhase) {
                    int nTmp;
                    if ((nTmp = nPhase >> 4 & 15) != nIndex) {
                        if (nIndex != 0) {
                            this.screen.setColor(this.vgaColor[nIndex & 15]);
                            this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
                        }
                        nIndex = nTmp;
                        nX1 = nX2;
                    }
                    fPhase = false;
                } else {
                    nPhase = this.input.getByte();
                    int nTmp;
                    if ((nTmp = nPhase & 15) != nIndex) {
                        if (nIndex != 0) {
                            this.screen.setColor(this.vgaColor[nIndex & 15]);
                            this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
                        }
                        nIndex = nTmp;
                        nX1 = nX2;
                    }
                    fPhase = true;
                }
            }
            if (nIndex != 0) {
                this.screen.setColor(this.vgaColor[nIndex & 15]);
                this.screen.drawLine(nX1, nRow, nX2 - 1, nRow);
            }
        }
        this.updateArea(destX, destY, targetWidth, targetHeight);
    }

    /**
     * Stores the rectangle with inclusive edges: x 10 and width 5 give left 10 and right 14. It
     * replaces rather than merges; run merges it through combineArea after each command.
     */
    void updateArea(int x, int y, int targetWidth, int targetHeight) {
        this.currentLeft = x;
        this.currentRight = x + targetWidth - 1;
        this.currentTop = y;
        this.currentBottom = y + targetHeight - 1;
    }

    /**
     * Merges the current rectangle into the region and resets the current bounds to the empty
     * marker. An empty region simply takes the current rectangle; otherwise the bounding box is
     * formed.
     */
    boolean combineArea() {
        if (this.left == this.screenWidth) {
            this.left = this.currentLeft;
            this.right = this.currentRight;
            this.top = this.currentTop;
            this.bottom = this.currentBottom;
            this.currentRight = this.currentBottom = 0;
            this.currentLeft = this.screenWidth;
            this.currentTop = this.screenHeight;
            return true;
        }
        int nLeft = this.currentLeft < this.left ? this.currentLeft : this.left;
        int nRight = this.currentRight > this.right ? this.currentRight
         : this.right;
        int nTop = this.currentTop < this.top ? this.currentTop : this.top;
        int nBottom = this.currentBottom > this.bottom ? this.currentBottom
         : this.bottom;
        // 0-99 by 0-99 plus 100-149 by 0-99 gives 150 x 100 = 15000 pixels, within drawImageSize,
        // so true is returned. With 200 x 100 = 20000 the box is still stored, but false tells run
        // to stop the batch and repaint.
        if ((nRight - nLeft + 1) * (nBottom - nTop + 1) > this.drawImageSize) {
            this.left = nLeft;
            this.right = nRight;
            this.top = nTop;
            this.bottom = nBottom;
            this.currentRight = this.currentBottom = 0;
            this.currentLeft = this.screenWidth;
            this.currentTop = this.screenHeight;
            return false;
        }
        this.left = nLeft;
        this.right = nRight;
        this.top = nTop;
        this.bottom = nBottom;
        this.currentRight = this.currentBottom = 0;
        this.currentLeft = this.screenWidth;
        this.currentTop = this.screenHeight;
        return true;
    }

    /**
     * Returning false once ALLBITS is set tells AWT that this observer needs no more updates for
     * that image; returning true until then keeps them coming.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y,
     int width, int height) {
        if ((infoflags & ALLBITS) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills the three fixed palette sets and allocates every table, buffer and cursor array that
     * initialize and run use; palette entries that are not assigned stay 0.
     */
    public interp11() {
        byte[] redNS = new byte[16];
        redNS[1] = -96;
        redNS[3] = -96;
        redNS[5] = -96;
        redNS[7] = -50;
        redNS[8] = -96;
        redNS[9] = -1;
        redNS[11] = -1;
        redNS[13] = -1;
        redNS[15] = -1;
        this.redPaletteNS = redNS;
        byte[] greenNS = new byte[16];
        greenNS[2] = -96;
        greenNS[3] = -96;
        greenNS[6] = -96;
        greenNS[7] = -50;
        greenNS[8] = -96;
        greenNS[10] = -1;
        greenNS[11] = -1;
        greenNS[14] = -1;
        greenNS[15] = -1;
        this.greenPaletteNS = greenNS;
        byte[] blueNS = new byte[16];
        blueNS[4] = -96;
        blueNS[5] = -96;
        blueNS[6] = -96;
        blueNS[7] = -50;
        blueNS[8] = -96;
        blueNS[12] = -1;
        blueNS[13] = -1;
        blueNS[14] = -1;
        blueNS[15] = -1;
        this.bluePaletteNS = blueNS;
        this.vgaColorRGBNS = new int[] { -16777216, -6750208, -16738048,
         -6711040, -16777063, -6750055, -16737895, -3355444, -6710887, -65536,
         -16711936, -256, -16776961, -65281, -16711681, -1 };
        this.vgaColorGrayNS = new int[] { -16777216, -6710887, -3355444, -1 };
        byte[] redIE = new byte[16];
        redIE[1] = -121;
        redIE[3] = -121;
        redIE[5] = -121;
        redIE[7] = -64;
        redIE[8] = -121;
        redIE[9] = -1;
        redIE[11] = -1;
        redIE[13] = -1;
        redIE[15] = -1;
        this.redPaletteIE = redIE;
        byte[] greenIE = new byte[16];
        greenIE[2] = -121;
        greenIE[3] = -121;
        greenIE[6] = -121;
        greenIE[7] = -64;
        greenIE[8] = -121;
        greenIE[10] = -1;
        greenIE[11] = -1;
        greenIE[14] = -1;
        greenIE[15] = -1;
        this.greenPaletteIE = greenIE;
        byte[] blueIE = new byte[16];
        blueIE[4] = -121;
        blueIE[5] = -121;
        blueIE[6] = -121;
        blueIE[7] = -64;
        blueIE[8] = -121;
        blueIE[12] = -1;
        blueIE[13] = -1;
        blueIE[14] = -1;
        blueIE[15] = -1;
        this.bluePaletteIE = blueIE;
        this.vgaColorRGBIE = new int[] { -16777216, -7929856, -16742656,
         -7895296, -16777081, -7929721, -16742521, -4144960, -7895161, -65536,
         -16711936, -256, -16776961, -65281, -16711681, -1 };
        this.vgaColorGrayIE = new int[] { -16777216, -7895161, -4144960, -1 };
        byte[] redOther = new byte[16];
        redOther[1] = -128;
        redOther[3] = -128;
        redOther[5] = -128;
        redOther[7] = -64;
        redOther[8] = -128;
        redOther[9] = -1;
        redOther[11] = -1;
        redOther[13] = -1;
        redOther[15] = -1;
        this.redPaletteOther = redOther;
        byte[] greenOther = new byte[16];
        greenOther[2] = -128;
        greenOther[3] = -128;
        greenOther[6] = -128;
        greenOther[7] = -64;
        greenOther[8] = -128;
        greenOther[10] = -1;
        greenOther[11] = -1;
        greenOther[14] = -1;
        greenOther[15] = -1;
        this.greenPaletteOther = greenOther;
        byte[] blueOther = new byte[16];
        blueOther[4] = -128;
        blueOther[5] = -128;
        blueOther[6] = -128;
        blueOther[7] = -64;
        blueOther[8] = -128;
        blueOther[12] = -1;
        blueOther[13] = -1;
        blueOther[14] = -1;
        blueOther[15] = -1;
        this.bluePaletteOther = blueOther;
        this.vgaColorRGBOther = new int[] { -16777216, -8388608, -16744448,
         -8355840, -16777088, -8388480, -16744320, -4144960, -8355712, -65536,
         -16711936, -256, -16776961, -65281, -16711681, -1 };
        this.vgaColorGrayOther = new int[] { -16777216, -8355712, -4144960, -1
        };
        // grayColor[n] is vgaColor[vgaToGray[n]], so the four gray levels reuse entries 0, 8, 7
        // and 15.
        this.vgaToGray = new int[] { 0, 8, 7, 15 };
        this.redPalette = new byte[16];
        this.greenPalette = new byte[16];
        this.bluePalette = new byte[16];
        this.grayColor = new Color[4];
        this.vgaColor = new Color[16];
        this.svgaColor = new Color[256];
        this.vgaColorRGB = new int[16];
        this.vgaColorGray = new int[4];
        this.svgaColorRGB = new int[256];
        this.patternBuffer = new byte[8];
        this.param = new short[16];
        this.pSizePos = new short[3];
        // new Boolean gives distinct objects to lock on, whereas the shared Boolean.FALSE instance
        // could also be locked by unrelated code.
        this.fDrawn = new Boolean(false);
        this.fGuestDrawn = new Boolean(false);
        this.fGuestComp = true;
        // Vertices of the cursor outline; the last point repeats the first to close it.
        this.mouseShapeBaseX = new int[] { 0, 0, 3, 6, 8, 8, 6, 10, 0 };
        this.mouseShapeBaseY = new int[] { 0, 14, 11, 16, 16, 14, 10, 10, 0 };
        this.mouseShapeX = new int[9];
        this.mouseShapeY = new int[9];
    }
}
