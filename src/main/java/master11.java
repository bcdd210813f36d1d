/*
 * Runs a remote-screen client inside an applet. A logon panel collects a user id and password,
 * then a control socket is opened to the code-base host, plain or through sslsock when the SSL
 * parameter is "on", and a size header and a stamp-and-digest exchange come before the session.
 * start() reads parameters, prepares the white off-screen image and launches run() on a background
 * thread; run() drives logon, connection and negotiation, then hands both socket streams to
 * converter and drawer. paint() copies the region the drawer marks from bufferedImage while
 * holding drawer.fDrawn, and local mouse and key events become eventCmd calls with bottom-origin
 * coordinates and a shared modifier byte. stop() first waits on fLogonSem and fNegotiationSem
 * until run() has passed logon and negotiation, then tears the session down under the applet's own
 * lock.
 */
import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Applet already has isActive, getDocumentBase, getCodeBase, getParameter and getAppletContext
 * with the AppletStub signatures, so only appletResize is written here, and sub-applets given this
 * object as their stub read this applet's parameters and context. As LayoutManager it places the
 * logon and button sub-applets in layoutContainer, and as Runnable it supplies the body of the
 * runner thread.
 */
public class master11 extends Applet implements Runnable, AppletStub, LayoutManager
{
    // Copyright definition
    final String Copyright =
        "Licensed Materials - Property of Acme   26L4430 " +
        "(C) Copyright Acme Corp. 1997, 1998   All rights reserved.   " +
        "US Government Users Restricted Rights " +
        "Use, duplication or disclosure   restricted by GSA ADP " +
        "Schedule Contract with Acme Corp.";

    // constant defintion
    final byte DP_BITBLT      = 0x01;
    /**
     * Each DP_ value uses its own single bit, so several can be OR-ed into one mask and tested
     * with &; 0x80 is outside the byte range and needs the cast, which makes DP_IMAGEFILE equal to
     * -128.
     */
    final byte DP_DRAWPOINT   = 0x02;
    final byte DP_FILLRECT    = 0x04;
    final byte DP_DRAWLINE    = 0x08;
    final byte DP_DRAWLINES   = 0x10;
    final byte DP_COPYAREA    = 0x20;
    final byte DP_IMAGEFILE   = (byte)0x80;

    /**
     * CS_MONO to CS_24 are one bit each while CS_32 is 0, so a mask test with & can never detect
     * CS_32; it can only be found by comparing for equality.
     */
    final byte CS_MONO        = 0x01;
    final byte CS_1           = 0x02;
    final byte CS_2           = 0x04;
    final byte CS_4           = 0x08;
    final byte CS_8           = 0x10;
    final byte CS_15          = 0x20;
    final byte CS_16          = 0x40;
    final byte CS_24          = (byte)0x80;
    final byte CS_32          = 0x00;

    /**
     * One bit per image kind, so several kinds fit together in a single byte.
     */
    final byte IMAGE_BMP      = 0x01;
    final byte IMAGE_JPG      = 0x02;
    final byte IMAGE_GIF      = 0x04;
    final byte IMAGE_PNG_I    = 0x08;
    final byte IMAGE_PNG_T    = 0x10;

    /**
     * Unlike the bit constants above, these two are plain values to be compared with ==.
     */
    final byte TP_PC          = 0x00;
    final byte TP_PDA         = 0x01;

    // constant -> Property index
    int PROP_SERVER;
    /**
     * PROP_SERVER is not final and has no initializer, so it starts at 0 and the indexes run from
     * 0 to 12 without a gap.
     */
    final int PROP_USERID              =  1;
    final int PROP_PASSWD              =  2;
    final int PROP_LOGON_PORT          =  3;
    final int PROP_GUEST_SCREEN_WIDTH  =  4;
    final int PROP_GUEST_SCREEN_HEIGHT =  5;
    final int PROP_GUEST_OFFSCREEN_WIDTH  =  6;
    final int PROP_GUEST_OFFSCREEN_HEIGHT =  7;
    final int PROP_GUEST_X             =  8;
    final int PROP_GUEST_Y             =  9;
    final int PROP_GUEST_SCROLL_X      = 10;
    final int PROP_GUEST_SCROLL_Y      = 11;
    final int PROP_GUEST_MODE          = 12;

    // constant -> Default value
    final int DEFAULT_LOGONPORT        = 25345;   // default logon port
    /**
     * Both the guest screen and guest off-screen defaults are 240 wide by 320 high.
     */
    final int DEFAULT_GUEST_SCREEN_HEIGHT = 320;  // default screen height
    final int DEFAULT_GUEST_SCREEN_WIDTH  = 240;  // default screen width
    final int DEFAULT_GUEST_OFFSCREEN_HEIGHT = 320; // default offscreen height
    final int DEFAULT_GUEST_OFFSCREEN_WIDTH  = 240; // default offscreen width
    /**
     * Not final and with no initializer, these two start at 0, as DEFAULT_GUEST_MODE does
     * explicitly.
     */
    int DEFAULT_GUEST_X;                  // default x position
    int DEFAULT_GUEST_Y;                  // default y position
    final int DEFAULT_GUEST_SCROLL_X     =120;       // default x scroll
    final int DEFAULT_GUEST_SCROLL_Y     =120;       // default y scroll
    int DEFAULT_GUEST_MODE     = 0;        // default mode

    // Source code for applet interface
    Thread runner;             // thread handler

    // Source code for communication
    private Socket slavedSocket;
    /**
     * eventCmd is given the socket's output stream in run() and carries everything sent to the
     * server: the ability header, the logon reply, and every mouse, key, control and lrm request.
     */
    sender eventCmd  = new sender();  // eventCmd  class
    /**
     * drawCmd is given the socket's input stream in run(); negotiate() reads the screen size,
     * stamps and server digest from it before converter and drawer receive it.
     */
    receiv drawCmd   = new receiv();  // drawCmd class
    decode converter = new decode();  // converter class
    /**
     * drawer is initialized only after a successful negotiation, with both streams, converter,
     * this applet and the negotiated screen size; paint() and the arrow-key scrolling lock its
     * fDrawn and fGuestDrawn objects and use its fAvailable, region bounds and fGuestComp fields.
     */
    interp11 drawer    = new interp11(); // drawer class

    // Source code for tool
    mristr11 mri = new mristr11();

    // Source code for subapplets
    logon11 logonApplet;           // logon class
    /**
     * The button bar is added by run() only after negotiation succeeds; fAddButtonApplet records
     * that it is a child, so stop() removes it only then.
     */
    cbtns11 buttonApplet;        // control button interface class
    boolean fAddButtonApplet = false;      // flag : button applet is on screen
    /**
     * Switches layoutContainer from filling the applet with the logon panel to placing the button
     * bar beside the remote screen; run() sets it just before opening the control socket.
     */
    boolean fControlStat = false;          // flag : control mode status

    // Source code for communication control
    boolean fIBM;              // flag : selects the mouse key sequence

    // Source code for look & feel
    public Image bufferedImage;             // off-screen image
    /**
     * Drawing done here by drawInfoBox, drawShadowRect and the arrow-key scrolling goes into
     * bufferedImage through this Graphics; paint() only copies bufferedImage to the screen.
     */
    public Graphics bufferedScreen;         // off-screen image

    // Variables on geometry
    public int screenWidth;               // current screen geometry
    /**
     * Both stay 0 from start() until negotiate() reads them from the server, and paint() draws the
     * remote desktop only once screenWidth is above 0. They bound mouse positions, take part in
     * flipping y (remote y = screenHeight - y - 1) and place the button bar at x = screenWidth +
     * 25.
     */
    public int screenHeight;
    /**
     * Fixed to the applet size at the time of start(); bufferedImage, the white fills and the clip
     * rectangles in paint() all use this size.
     */
    public int imageWidth;                // off-screen image geometry
    public int imageHeight;

    /**
     * guestX and guestY are the view position on the host screen, sent by sendAbility() and moved
     * one scroll step per arrow press when guestType is 1; guestScrollX and guestScrollY are that
     * step.
     */
    public int guestX;                    // protocol header
    public int guestY;
    public int guestScrollX;
    public int guestScrollY;
    public int guestScreenWidth;
    public int guestScreenHeight;
    /**
     * guestOffX and guestOffY are the host position of the area held in bufferedImage; they move
     * one scroll step only when the view leaves that area, and bufferedImage is then shifted with
     * copyArea.
     */
    public int guestOffX;
    public int guestOffY;
    public int guestOffScreenWidth;
    public int guestOffScreenHeight;

    public int guestDrawPrimitive;
    public int guestColorNumber;
    public int getMemorySize;
    /**
     * The right and bottom limits against which Right and Down scrolling set fRightOut and
     * fDownOut and blacken the area past the edge.
     */
    public int hostScreenWidth;           // host screen
    public int hostScreenHeight;
    public int guestDeltaX;               // variation on DeltaX
    public int guestDeltaY;               // variation on DeltaY

    /**
     * Selects, in myKeyPress's default case, whether keypad plus and minus also look at the
     * modifiers (1) or act the same with any modifiers (0 and any other value).
     */
    public int guestMode;                 // options

    /**
     * Subtracted from every mouse position; init() zeroes top and left, so positions reach the
     * handlers unchanged.
     */
    public Insets insets;

    // Variables on setup
    public boolean fDownOut = false;      // flag : the guest view is past the host screen edge
    public boolean fUpOut = false;
    public boolean fLeftOut = false;
    public boolean fRightOut = false;
    /**
     * Flipped by F4, and by Shift with keypad minus in guest mode 1: when false the next press
     * sends control(4) and sets it, when true it sends control(5) and clears it.
     */
    public boolean fEnableAnti = false;

    /**
     * An 11 by 17 image that start() creates once and fills with white on every start.
     */
    public Image mouseSaveImage;
    public Graphics mouseSaveScreen;

    // Variables for resources
    public String host;                   // server host
    /**
     * The code-base port as text, or "80" when the code base has no explicit port; reload() leaves
     * the port out of the address only when it is "80".
     */
    public String port;
    public int logonPort;               // parameter
    /**
     * fShadow comes from the Shadow parameter; fShadowDrawn false means the shadow around the
     * remote screen still has to be drawn, and start() sets it true at once when Shadow is "no".
     */
    public boolean fShadow;
    public boolean fShadowDrawn;
    /**
     * 0, 1 or 2 depending on which of the Browser parameter's two recognised values is given; any
     * other value gives 2.
     */
    public int nBrowser;

    /**
     * While set, paint() draws only white; it covers the whole parameter and image setup in
     * start().
     */
    boolean fInitializing;             // flags
    /**
     * Ends the idle loop in run(), makes paint() show the information page, and makes all three
     * event handlers drop input.
     */
    boolean fTerminate;
    boolean fReload;
    boolean fReloadJavaApp = false;
    /**
     * Selects the "Disconnected." text in paint() over the connection failure text.
     */
    boolean fDisconnect;
    /**
     * Set from the press modifiers in myMouseDown and read again by myMouseUp, so a release
     * reports the same button as its press.
     */
    boolean fAlternateButton;          // remember last extra mouse button
    boolean fAlternateButton2;         // remember last extra mouse button 2
    /**
     * Cleared by run() at the start of each one-second wait and set by paint() when it copies a
     * drawer region; if still false after the wait, run() asks for a repaint.
     */
    boolean fDrawn;
    /**
     * Set in run() only after drawer is initialized; until then all input is ignored. stop()
     * performs the session teardown only while it is set and clears it, so the teardown happens
     * once.
     */
    boolean fStarted = false;
    /**
     * fAlt, fCtrl and fCommand are set by toggle keys on the button bar, OR-ed into each modifier
     * byte as 4, 2 and 16, and all cleared by resetToggleKeys() after every key release.
     */
    boolean fAlt;
    boolean fCtrl;
    boolean fCommand;                  // T : command is getting pressed.

    /**
     * Copied from the logon panel in run(); negotiate() turns them into bytes for the reply and
     * the digests.
     */
    String strUserId;                     // logon information
    String strPassword;                   // logon information
    byte[] byteUserId;
    byte[] bytePassword;
    /**
     * Both Boolean objects serve only as monitors; the state lives in fNegotiated and fLogon,
     * which a waiter checks under the same lock before wait(), so a notify that came first is not
     * missed.
     */
    Boolean fNegotiationSem = new Boolean(false);
    boolean fNegotiated;
    Boolean fLogonSem = new Boolean(false);
    boolean fLogon;
    /**
     * Size of the button bar in layoutContainer, read from the KeyWidth and KeyHeight parameters.
     */
    int keyWidth;
    int keyHeight;
    /**
     * Set from the button bar's KEY_MOUSE selection; when true, a press with modifier bit 4 sends
     * button 1 and a plain press sends button 2, while bit 8 always sends button 3.
     */
    boolean fMouseButtonSwap = false;  // flag :  mouse button swap

    /**
     * Set by myMouseMove while the pointer is within the remote screen; when it leaves,
     * myMouseMove or myMouseExit pins the remote cursor at the edge once and clears the flag.
     */
    boolean fInsideScreen;             // true when the cursor is inside the remote screen
    /**
     * lastX is a plain x, while lastY is stored already flipped to the bottom-origin form sent to
     * the server.
     */
    int lastX;                         // last x of mouse in the guest screen
    int lastY;                         // last y of mouse in the guest screen
    int slavedPort;
    /**
     * Used when ControlPort is missing or not a number: Integer.valueOf throws
     * NumberFormatException for both a null and a non-numeric string.
     */
    final int defaultSlavedPort = 25346;
    /**
     * Set only when the SSL parameter is exactly "on"; openSocket() chooses between sslsock and a
     * plain Socket by it.
     */
    boolean fSSL;                      // flag : if SSL or not?
    /**
     * True unless EventReport is exactly "enable"; in that mode mouse moves are still tracked
     * locally but nothing is sent, and keys, presses and drags are dropped.
     */
    boolean fViewOnly;

    // Source code of look & feel
    Image shadowImage;                 // shadow for java title
    /**
     * Tracks shadow.gif under ID 0; isPictureReady(0) asks it whether loading has finished and
     * starts the load if it has not begun.
     */
    MediaTracker imageTracker = new MediaTracker(this);
    /**
     * reload() puts this character between the parts of the address it builds.
     */
    char slash;

    //Source code for host
    byte guestType = 0;                   // 1 when a guest screen size was sent

    // Code table 
    static final int KEY_NONE      = 0;
    /**
     * Codes the button bar passes to notifyKeyEvent; which of them act depends on whether they
     * come as a toggle, push or select event.
     */
    static final int KEY_CONTROL   = 1;
    static final int KEY_ALT       = 2;
    static final int KEY_KANJI     = 3;
    static final int KEY_ZENHAN    = 4;
    static final int KEY_MUKENKAN  = 5;
    static final int KEY_HENKAN    = 6;
    static final int KEY_INSERT    = 7;
    static final int KEY_LARGE     = 8;
    static final int KEY_SMALL     = 9;
    static final int KEY_RESIZE    = 10;
    static final int KEY_256_COLOR = 11;
    static final int KEY_MOUSE     = 12;
    static final int KEY_FILE      = 13;
    static final int KEY_QUIT      = 14;
    static final int KEY_GRAPH     = 15;
    static final int KEY_KANA      = 16;
    static final int KEY_NFER      = 17;
    static final int KEY_XFER      = 18;
    static final int KEY_OPTION    = 19;
    static final int KEY_COMMAND   = 20;
    static final int KEY_EISU      = 21;

    // Code table : state of toggle key
    static final int TOGGLE_OFF = 0;
    /**
     * State values for EVENT_TOGGLE: TOGGLE_ON sets the matching flag, any other state clears it.
     */
    static final int TOGGLE_ON  = 1;

    // Output event types from subapplets
    static final int EVENT_TOGGLE = 0;
    /**
     * The type argument of notifyKeyEvent.
     */
    static final int EVENT_PUSH   = 1;
    static final int EVENT_SELECT = 2;

    // Source code for applet
    public void init()
    {
        // With top and left zeroed, the insets subtraction in the event handlers leaves mouse
        // positions as AWT reports them.
        insets = getInsets();
        insets.top = 0;
        insets.left = 0;

        // Setup subapplet : logon
        logonApplet = new logon11();
        // With this applet as stub, the logon panel's parameter, code-base and resize calls are
        // answered by this applet.
        logonApplet.setStub(this);
        logonApplet.init();

        // Setup subapplet : buttons
        buttonApplet = new cbtns11();
        buttonApplet.setStub(this);
        buttonApplet.init();

        fAddButtonApplet = false;
        // Registers this applet with the button bar; notifyKeyEvent is the public method marked
        // for calls from the sub-applets.
        buttonApplet.setListener(this);

        fControlStat = false;

        // layoutContainer below does all positioning, so add() and validate() in run() place the
        // sub-applets through it.
        setLayout(this);
    }

    /**
     * Synchronized on this, the same lock run() holds while connecting and stop() holds while
     * tearing down. Each start resets the session flags, reads the applet parameters, rebuilds the
     * white off-screen buffers and starts a background thread if none is running.
     */
    public synchronized void start()
    {
        String strBrowser;

        // Re-Wake up background thread
        fInitializing = true;
        // Reset on every start so a stopped and restarted applet begins a new session with no
        // toggles or stale button state.
        fTerminate = false;
        fReload = false;
        fDisconnect = false;
        fInsideScreen = false;
        fAlternateButton = false;
        fAlternateButton2 = false;
        fAlt = false;
        fCtrl = false;
        fCommand = false;

        // Control port
        try
        {
            // A missing or non-numeric ControlPort falls back to 25346 through the catch; "abc"
            // gives 25346, "30000" gives 30000.
            slavedPort = Integer.valueOf(getParameter("ControlPort")).intValue();
        }
        catch (NumberFormatException e)
        {
            slavedPort = defaultSlavedPort;
        }

        // Button size
        keyWidth = Integer.valueOf(getParameter("KeyWidth")).intValue();
        // No fallback here: a missing or non-numeric KeyWidth or KeyHeight lets
        // NumberFormatException leave start().
        keyHeight = Integer.valueOf(getParameter("KeyHeight")).intValue();

        // SSL
        if (getParameter("SSL").equals("on"))
        {
            // Only the exact lowercase text "on" enables SSL; "ON" or "yes" select a plain socket.
            fSSL = true;
        }
        else
        {
            fSSL = false;
        }

        // EventReport
        if (getParameter("EventReport").equals("enable"))
        {
            // Input is forwarded only when EventReport is exactly "enable".
            fViewOnly = false;
        }
        else
        {
            fViewOnly = true;
        }

        // Browser check
        nBrowser = 0;

        strBrowser = getParameter("Browser");

        // Exact, case-sensitive matches only; a differently cased value falls through to the last
        // case and gives 2.
        if (strBrowser.equals("Netscape"))
        {
            nBrowser = 0;
        }
        else if (strBrowser.equals("IE"))
        {
            nBrowser = 1;
        }
        else
        {
            nBrowser = 2;
        }

        // Resource : slash system

        host =getCodeBase().getHost();

        // URL.getPort returns -1 when the code base names no port, which is then recorded as "80".
        int p = getCodeBase().getPort();

        if (p != -1)
        {
            port = String.valueOf(p);
        }
        else
        {
            port = "80";
        }

        // Resource : mouse key sequence
        fIBM = true;

        // Resource : Shadow
        fShadow = true;
        // false means a shadow still has to be drawn; paint() draws it around the remote screen
        // once shadow.gif has loaded.
        fShadowDrawn = false;    // Create shadow object for create image

        if (getParameter("Shadow").equals("no"))
        {
            // Marking the shadow as already drawn makes paint() skip it, and shadow.gif is then
            // never requested.
            fShadow = false;
            fShadowDrawn = true;// don't draw if fShadow false
        }

        // Shadow image initialization
        if (!fShadowDrawn)
        {
            // getImage returns at once; loading starts when the tracker is asked about ID 0 with
            // load set to true.
            shadowImage = getImage(getCodeBase(), "shadow.gif");
            imageTracker.addImage(shadowImage, 0);
        }

        slash = '/';

        // Setup off-screen image
        imageWidth = getSize().width;
        // The buffer size is taken from the applet size now; later resizes do not change
        // imageWidth or imageHeight.
        imageHeight = getSize().height;

        // enableEvents delivers mouse, motion and key events to the process methods below without
        // listeners; turning off focus traversal keys lets Tab reach processKeyEvent instead of
        // moving the focus.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        setFocusTraversalKeysEnabled(false);

        requestFocus();

        // screen size is determined after logon.
        screenHeight = 0;
        // Zero until negotiate() sets the remote size, so paint() draws no desktop before that.
        screenWidth = 0;

        // The buffer is created once and kept across stop and start, but is cleared to white each
        // time.
        if (bufferedImage == null)
        {
            bufferedImage = createImage(imageWidth, imageHeight);
        }
        bufferedScreen = bufferedImage.getGraphics();
        bufferedScreen.setColor(new Color(255, 255, 255));
        bufferedScreen.fillRect(0, 0, imageWidth, imageHeight);

        if (mouseSaveImage == null)
        {
            // Same create-once, clear-on-every-start rule for the 11 by 17 image.
            mouseSaveImage = createImage(11, 17);
        }
        mouseSaveScreen = mouseSaveImage.getGraphics();
        mouseSaveScreen.setColor(new Color(255, 255, 255));
        mouseSaveScreen.fillRect(0, 0, 11, 17);

        // paint() may draw from here on, but still only white until fNegotiated is true.
        fInitializing = false;

        // Background thread startup
        fNegotiated = false;

        // runner is null on the first start and after stop(), so at most one background thread
        // runs at a time.
        if (runner == null)
        {
            runner = new Thread(this);
            runner.start();
        }
    }

    /**
     * If a background thread exists, waits first for logon and then for negotiation to finish,
     * because run() signals both points on every path after the logon panel returns. Then, under
     * the applet lock, it stops the thread and, only for a started session, removes the button bar
     * and shuts down the streams, socket and drawer.
     */
    public void stop()
    {
        if (runner != null)
        {
            logonApplet.stop();

            // Wait until logon and negotiation have finished
            synchronized (fLogonSem)
            {
                // The flag is tested under the lock before waiting, so a notify sent before stop()
                // got here does not leave it blocked.
                if (!fLogon)
                {
                    try
                    {
                        fLogonSem.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            synchronized (fNegotiationSem)
            {
                // Same check-then-wait pattern for negotiation; run() calls notifyNegotiated() on
                // success and on every failure path after logon.
                if (!fNegotiated)
                {
                    try
                    {
                        fNegotiationSem.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }

        // Holding this lock keeps the teardown from overlapping start() and run()'s
        // connect-and-negotiate block.
        synchronized(this)
        {
            // Cancel background thread
            if (runner != null)
            {
                // Thread.stop ends run() wherever it is, including the one-second idle loop, and
                // runner is cleared so the next start() creates a new thread.
                runner.stop();
                runner = null;
            }

            // clean others
            if (fStarted)
            {
                // Cleared first, so a second stop(), for example destroy() after disconnect(),
                // skips the teardown.
                fStarted = false;

                // removing button bar
                if (fAddButtonApplet)
                {
                    // remove plus validate takes the button bar off screen at once.
                    remove(buttonApplet);
                    validate();
                }

                // disconnect() clears fTerminate before calling stop(), so this branch also runs
                // after a disconnect; setting it here blocks further input and makes paint() show
                // the information page.
                if (!fTerminate)
                {
                    fTerminate = true;
                    repaint();

                    // terminate sub modules
                    eventCmd.terminate();
                    drawCmd.terminate();
                    // closeSocket does nothing for a null socket and ignores close errors.
                    closeSocket(slavedSocket);
                    // last: on the host's Terminate this runs on the drawer's own thread
                    drawer.terminate();
                }
            }
        }
    }

    public void destroy()
    {
        // Same teardown as stop(); a second call finds runner null and fStarted false and does
        // nothing more.
        stop();
    }

    /**
     * Shows the disconnect status text, marks the session so paint() shows "Disconnected.", and
     * runs stop(). f is true for the button bar's quit key and false from reload(), and only
     * decides whether notifyDisconnect() is called.
     */
    public void disconnect(boolean f)
    {
        getAppletContext().showStatus(mri.product + mri.disconnectMessage);

        fDisconnect = true;
        // Clearing fTerminate lets stop() run its teardown branch even if the flag was already
        // set.
        fTerminate = false;

        if (f)
        {
            notifyDisconnect();
        }
        stop();
    }

    /**
     * Asks the browser to show ctrl11.html on the code-base host, then disconnects. The current
     * time in milliseconds is appended as a query string, so each reload names a different
     * address; with port "8080" the address holds host, ":8080", "/ctrl11.html?" and the time,
     * while port "80" is left out.
     */
    public void reload()
    {
        URL url;

        // With fReload set, paint() draws no information box, so the last contents of
        // bufferedImage stay on screen.
        fReload = true;

        try
        {
            if (port.equals("80"))
            {
                url = new URL("http:" + slash + slash + host + slash + "ctrl11.html?" + new Date().getTime());
            }
            else
            {
                url = new URL("http:" + slash + slash + host + ":" + port + slash + "ctrl11.html?" + new Date().getTime());
            }
        }
        catch (MalformedURLException e)
        {
            // A malformed address only skips showDocument; disconnect(false) still runs.
            url = null;
        }

        // notify the beginning of reloading.
        notifyReload();

        if (url != null)
        {
            getAppletContext().showDocument(url);
        }

        // Process disconnecting actions
        disconnect(false);
    }

    /**
     * Shows the logon panel and blocks until it notifies, records the logon point, opens and
     * negotiates the control connection under the applet lock, then shows the button bar and
     * idles. Each failure sets fTerminate, signals the negotiation point so stop() does not block,
     * and repaints so paint() shows the failure page.
     */
    public void run()
    {
        // Logon process
        add(logonApplet); // draws logon box
        // validate() runs layoutContainer with fControlStat still false, so the logon panel covers
        // the whole applet.
        validate();

        // logonApplet.start() is called while holding the panel's monitor, and a notify needs that
        // same monitor, so the panel can only wake this thread after wait() has released it.
        synchronized (logonApplet)
        {
            logonApplet.start();
            try
            {
                logonApplet.wait(); // wait until the logon box is finished
            }
            catch (InterruptedException e)
            {
            }
        }

        // remove logon applet
        remove(logonApplet);
        validate();

        // Releases stop() from its first wait; logon has ended, whether it succeeded or not.
        synchronized (fLogonSem)
        {
            fLogon = true;
            fLogonSem.notify();
        }

        // On a failed logon no socket is opened; notifyNegotiated() frees stop(), and with
        // fTerminate set paint() shows "Connection fail".
        if (!logonApplet.getLogonStatus())  // flag : userId or password invalid
        {
            // notify terminate
            notifyNegotiated();
            fTerminate = true;

            repaint();
            return;
        }
        else
        {
            strUserId = logonApplet.getUserId();
            strPassword = logonApplet.getPassword();
        }

        // Control port open and recognition
        fControlStat = true;
        // fControlStat now makes layoutContainer place the button bar; the lock makes connect,
        // ability and negotiation exclusive with start() and stop()'s teardown.
        synchronized(this)
        {
            // open Control
           slavedSocket = openSocket(host, slavedPort);

            // openSocket returns null on any connection failure, which ends the session like a
            // failed logon, plus notifyFailure().
            if (slavedSocket == null)
            {
                notifyNegotiated();
                notifyFailure();

                fTerminate = true;
                repaint();
                return;
            }   

            // Socket from Stream
            try
            {
                // drawCmd reads and eventCmd writes, each through a buffered stream over the one
                // socket.
                drawCmd.initialize(new BufferedInputStream(slavedSocket.getInputStream()));
                eventCmd.initialize(new BufferedOutputStream(slavedSocket.getOutputStream()));
            }
            catch (IOException e)
            {
                // If either stream cannot be obtained, both helpers are shut down and the socket
                // closed before failure is reported.
                eventCmd.terminate();
                drawCmd.terminate();
                closeSocket(slavedSocket);

                notifyNegotiated();
                notifyFailure();

                fTerminate = true;
                repaint();
                return;
            }

            // Generate Guest Ability
            sendAbility();

            // Logon Process
            boolean status = negotiate();

            // Called before the status is checked, so stop() is freed whether negotiation passed
            // or not; paint() also draws only white until this flag is set.
            notifyNegotiated();

            // On failure the helpers and socket are shut down and the failure page shown.
            if (!status)
            {
                eventCmd.terminate();
                drawCmd.terminate();
                closeSocket(slavedSocket);

                notifyFailure();

                fTerminate = true;
                repaint();
                return;
            }

            // converter and drawer receive the streams only after negotiate() has read its replies
            // from drawCmd; setting fStarted afterwards lets the event handlers forward input.
            converter.initialize(drawCmd, eventCmd);
            drawer.initialize(drawCmd, eventCmd, converter, this, screenWidth, screenHeight);
            fStarted = true;
        }

        // Status bar text built from mri.product and mri.detectMessage.
        getAppletContext().showStatus(mri.product + mri.detectMessage);

        // Add buttons
        add(buttonApplet);
        // Recorded so stop() knows the bar has to be removed.
        fAddButtonApplet = true;
        validate();

        // Thread wait
        while (!fTerminate)
        {
            // Each second fDrawn is cleared; if paint() has not copied a drawer region in that
            // second, a repaint follows. If the drawer marks no region for three seconds, three
            // repaints follow, each copying the whole of bufferedImage.
            fDrawn = false;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }

            // Trivial repaint warranty
            if (!fDrawn)
            {
                repaint();
            }
        }
    }

    // negotiation is over, or will not happen: wake stop()
    void notifyNegotiated()
    {
        // Sets fNegotiated under its lock and wakes stop(); paint() also treats fNegotiated as the
        // point from which it draws more than white.
        synchronized (fNegotiationSem)
        {
            fNegotiated = true;
            fNegotiationSem.notify();
        }
    }

    /**
     * Sends the guest screen size as two 32-bit big-endian integers. Only when width and height
     * are both nonzero does it add the off-screen size, four fixed bytes, the view position and
     * the scroll step, 36 bytes in all, and set guestType to 1, which turns on arrow-key scrolling
     * and the F1 to F4 control mapping. With either size 0, the field default, only the first 8
     * bytes go out and guestType is 0.
     */
    void sendAbility()
    {
        // Buffer
        byte dataBuffer[] = new byte[8];
        byte dataBuffer2[] = new byte[4];
        byte dataBuffer3[] = new byte[8];
        byte dataBuffer4[] = new byte[8];

        // Initialize
        int size_x =  guestScreenWidth;
        int size_y = guestScreenHeight;
        int offsize_x = guestOffScreenWidth;
        int offsize_y = guestOffScreenHeight;

        // Set dataBuffer
        dataBuffer[0] = (byte)((size_x >> 24) & 0x000000ff);
        // Most significant byte first: a width of 240 gives 00 00 00 F0, and 0x12345678 gives 12
        // 34 56 78.
        dataBuffer[1] = (byte)((size_x >> 16) & 0x000000ff);
        dataBuffer[2] = (byte)((size_x >>  8) & 0x000000ff);
        dataBuffer[3] = (byte)((size_x      ) & 0x000000ff);
        dataBuffer[4] = (byte)((size_y >> 24) & 0x000000ff);
        dataBuffer[5] = (byte)((size_y >> 16) & 0x000000ff);
        dataBuffer[6] = (byte)((size_y >>  8) & 0x000000ff);
        dataBuffer[7] = (byte)((size_y      ) & 0x000000ff);

        // Send Data 
        eventCmd.writeBytes(dataBuffer, 0, 8);

        // A zero in either size leaves the server with just the 8-byte header.
        if ((size_x != 0) && (size_y != 0))
        {
            guestType = 1;

            dataBuffer[0] = (byte)((offsize_x >> 24) & 0x000000ff);
            dataBuffer[1] = (byte)((offsize_x >> 16) & 0x000000ff);
            dataBuffer[2] = (byte)((offsize_x >>  8) & 0x000000ff);
            dataBuffer[3] = (byte)((offsize_x      ) & 0x000000ff);
            dataBuffer[4] = (byte)((offsize_y >> 24) & 0x000000ff);
            dataBuffer[5] = (byte)((offsize_y >> 16) & 0x000000ff);
            dataBuffer[6] = (byte)((offsize_y >>  8) & 0x000000ff);
            dataBuffer[7] = (byte)((offsize_y      ) & 0x000000ff);

            dataBuffer2[0] = (byte)0x3f; //'?'
            dataBuffer2[1] = (byte)0x40; //'@'
            dataBuffer2[2] = (byte)0x00;
            dataBuffer2[3] = (byte)0x00;

            dataBuffer3[0] = (byte)((guestX >> 24) & 0x000000ff);
            dataBuffer3[1] = (byte)((guestX >> 16) & 0x000000ff);
            dataBuffer3[2] = (byte)((guestX >>  8) & 0x000000ff);
            dataBuffer3[3] = (byte)((guestX      ) & 0x000000ff);
            dataBuffer3[4] = (byte)((guestY >> 24) & 0x000000ff);
            dataBuffer3[5] = (byte)((guestY >> 16) & 0x000000ff);
            dataBuffer3[6] = (byte)((guestY >>  8) & 0x000000ff);
            dataBuffer3[7] = (byte)((guestY      ) & 0x000000ff);

            dataBuffer4[0] = (byte)((guestScrollX >> 24) & 0x000000ff);
            dataBuffer4[1] = (byte)((guestScrollX >> 16) & 0x000000ff);
            dataBuffer4[2] = (byte)((guestScrollX >>  8) & 0x000000ff);
            dataBuffer4[3] = (byte)((guestScrollX      ) & 0x000000ff);
            dataBuffer4[4] = (byte)((guestScrollY >> 24) & 0x000000ff);
            dataBuffer4[5] = (byte)((guestScrollY >> 16) & 0x000000ff);
            dataBuffer4[6] = (byte)((guestScrollY >>  8) & 0x000000ff);
            dataBuffer4[7] = (byte)((guestScrollY      ) & 0x000000ff);

            // Send Data 
            eventCmd.writeBytes(dataBuffer, 0, 8);
            // Order on the wire after the size header: off-screen size, the four fixed bytes, view
            // position, scroll step.
            eventCmd.writeBytes(dataBuffer2, 0, 4);
            eventCmd.writeBytes(dataBuffer3, 0, 8);
            eventCmd.writeBytes(dataBuffer4, 0, 8);
        }
        else
        {
            guestType = 0;
        }
    }

    /**
     * Reads seven shorts: entries 2 to 5 give the remote screen size and entry 6 whether a
     * password exchange follows. With entry 6 equal to 1 it digests client stamp, padded password
     * and server stamp, sends user id, digest and client stamp, then checks the server's digest of
     * the same parts with the stamps swapped. Any other value returns true at once; an invalid
     * stream, nonzero status byte or digest mismatch returns false.
     */
    boolean negotiate()
    {
        // Workspace buffer
        short data[] = new short[7];
        byte serverStamp[] = new byte[4];
        byte reply[] = new byte[36];
        byte serverDigest[] = new byte[16];
        byte clientStamp[] = new byte[4];
        byte digestInput[] = new byte[24];

        MD5dtoc2 md5 = new MD5dtoc2();

        // Negotiation
        drawCmd.getShorts(data, 7);
        // The values read are used only when drawCmd reports itself valid afterwards.
        if (!drawCmd.isValid())
        {
            return false;
        }

        // Set screen size from Data
        screenWidth = (data[3]<<8) + data[2];
        // Each size spans two shorts, low part first: data[2] = 32 and data[3] = 3 give 3 * 256 +
        // 32 = 800.
        screenHeight = (data[5]<<8) + data[4];

        // Only 1 starts the password exchange; any other value accepts the screen size alone.
        if (data[6] == 1)
        {
            // Get the server stamp
            drawCmd.getBytes(serverStamp, 4);

            // String.getBytes uses the platform default charset, so non-ASCII text encodes as that
            // charset does on the client.
            byteUserId = strUserId.getBytes();
            bytePassword = strPassword.getBytes();
            // Only the low 32 bits of the current millisecond time are used, stored most
            // significant byte first.
            long lngCurrentTime = System.currentTimeMillis();

            clientStamp[0] = (byte)(lngCurrentTime >> 24 & 0x000000ff);
            clientStamp[1] = (byte)(lngCurrentTime >> 16 & 0x000000ff);
            clientStamp[2] = (byte)(lngCurrentTime >>  8 & 0x000000ff);
            clientStamp[3] = (byte)(lngCurrentTime       & 0x000000ff);

            // Digest input : client stamp, password padded to 16 bytes, server stamp
            int n;
            // Passwords longer than 16 bytes are cut to 16; a 5-byte password fills bytes 4 to 8
            // and zeros fill 9 to 19, leaving 20 to 23 for the server stamp.
            for (int i=0; i<4; i++) digestInput[i] = clientStamp[i];
            for (n=0; n<bytePassword.length && n<16; n++) digestInput[n+4] = bytePassword[n];

            // n continues from where the copy stopped, so only the unused tail is zeroed.
            for (; n<16; n++) digestInput[n+4] = 0;
            for (int i=0; i<4; i++) digestInput[i+20] = serverStamp[i];

            // Only the first 16 bytes of the result are copied into the reply.
            byte[] digest = md5.MD5Trans(digestInput);

            // Reply : user id padded to 16 bytes, digest, client stamp
            for (n=0; n<byteUserId.length && n<16; n++) reply[n] = byteUserId[n];
            // Reply layout: bytes 0 to 15 the user id cut or zero-padded to 16, 16 to 31 the
            // digest, 32 to 35 the client stamp, 36 bytes in total.
            for (; n<16; n++) reply[n] = 0;
            for (int i=0; i<16; i++) reply[i+16] = digest[i];
            for (int i=0; i<4; i++) reply[i+32] = clientStamp[i];

            eventCmd.writeBytes(reply, 0, 36);

            // Confirm   1) connection status, and 2) return code
            if (!drawCmd.isValid())
            {
                return false;
            }

            // One status byte: 0 means a 16-byte server digest follows, any other value ends
            // negotiation with false.
            if (drawCmd.getByte() == 0)
            {
                drawCmd.getBytes(serverDigest, 16);
            }
            else
            {
                return false;
            }

            // Expected server digest : server stamp, password, client stamp
            for (int i=0; i<4; i++) digestInput[i] = serverStamp[i];
            // Same 24-byte layout but with the server stamp first and the client stamp last, so
            // the expected server digest differs from the one the client sent.
            for (n=0; n<bytePassword.length && n<16; n++) digestInput[n+4] = bytePassword[n];

            for (; n<16; n++) digestInput[n+4] = 0;
            for (int i=0; i<4; i++) digestInput[i+20] = clientStamp[i];

            byte[] byteToCompare = md5.MD5Trans(digestInput);

            // All 16 bytes must match; the first difference returns false.
            for (int i=0; i<16; i++)
            {
                if (byteToCompare[i] != serverDigest[i])
                {
                    return false;
                }
            }
        }
        // Also reached directly when data[6] is not 1.
        return true;
    }

    /**
     * Component.update normally clears the area with the background colour before painting;
     * calling paint() directly leaves the screen as it is so paint() can copy just the changed
     * region.
     */
    public void update(Graphics g)
    {
        // bypass window-deletion
        paint(g);
    }

    /**
     * Chooses among three pictures: white until start() has finished and negotiation is signalled,
     * the information page after a terminate, reload or disconnect, and otherwise the remote
     * screen copied from bufferedImage.
     */
    public void paint(Graphics g)
    {
        if ((!fInitializing && fNegotiated))
        {
            // With fReload no box is drawn and the buffer is shown as it was; otherwise
            // fDisconnect selects "Disconnected." and fTerminate alone "Connection fail".
            if (fTerminate || fReload || fDisconnect)      //if problem then draw error page
            {
                // Set off-screen image
                g.setColor(new Color(255, 255, 255));
                g.clipRect(0, 0, imageWidth, imageHeight);
                g.fillRect(0, 0, imageWidth, imageHeight);

                if (!fReload)
                {
                    if (fDisconnect)
                    {
                        drawInfoBox("Disconnected.");
                    }
                    else
                    {
                        drawInfoBox("Connection fail");
                    }
                }
                g.clipRect(0, 0, imageWidth, imageHeight);
                // drawInfoBox drew into bufferedImage, so the page appears only through this copy.
                g.drawImage(bufferedImage, 0, 0, this);
            }
            else if (screenWidth > 0)          // or put desktop on-call image
            {
                // The shadow is drawn once, around the remote screen rectangle, after shadow.gif
                // has loaded; until then each paint asks the tracker again, which also starts the
                // load.
                if (!fShadowDrawn)
                {
                    if (isPictureReady(0))
                    {
                        drawShadowRect(0, 0, screenWidth, screenHeight);
                        fShadowDrawn = true;

                        // first screen update window
                        g.clipRect(0, 0, imageWidth, imageHeight);
                        g.drawImage(bufferedImage, 0, 0, this);
                    }
                }

                // Synchronize with the drawer on the updated region
                synchronized (drawer.fDrawn)
                {
                    // right and bottom are inclusive, hence the + 1: left 10 and right 19 give a
                    // width of 10.
                    int width = drawer.right - drawer.left + 1;
                    int height = drawer.bottom - drawer.top + 1;

                    // With a pending region, only that rectangle is copied, fAvailable is cleared,
                    // fDrawn tells run() a copy happened, and a thread waiting on drawer.fDrawn is
                    // woken; without one the whole buffer is copied.
                    if (drawer.fAvailable)
                    {
                        // create() returns a Graphics translated to the region's corner and
                        // clipped to it, so drawing the buffer at -left, -top puts pixel (left,
                        // top) at that corner; drawer serves as the image observer.
                        g.create(drawer.left, drawer.top, width, height).drawImage(bufferedImage, -drawer.left, -drawer.top, drawer);
                        drawer.fAvailable = false;
                        fDrawn = true;
                        drawer.fDrawn.notify();
                    }
                    else
                    {
                        g.clipRect(0, 0, imageWidth, imageHeight);
                        g.drawImage(bufferedImage, 0, 0, this);
                    }
                }
            }
        }
        else         //Initializing or Not Negotiated -> draw blank screen
        {
            g.setColor(new Color(255, 255, 255));
            g.clipRect(0, 0, imageWidth, imageHeight);
            g.fillRect(0, 0, imageWidth, imageHeight);
        }

        g.clipRect(0, 0, imageWidth, imageHeight);
    }

    // Draw message in the information box
    void drawInfoBox(String message)
    {
        // width is 640 when the image is at least 660 wide, else imageWidth - 20; the 20 spare
        // pixels hold the shadow. For an 800 by 600 image, x = (800 - 640 - 20) >> 1 = 70 and y =
        // (600 - 68) >> 1 = 266, the 68 being the 48-pixel box plus the 20-pixel shadow.
        int strwidth = 640; // Preferred info box width
        int width;
        int height = 48;          // Preferred info box height  (100% highly coupled)
        int x;
        int y;

        if (imageWidth >= 660)
        {
            width = strwidth;
        }
        else
        {
            width = imageWidth - 20;
        }

        x = (imageWidth - width - 20) >> 1;
        y = (imageHeight - 68) >> 1;   // Info box size is 68 pix

        // Set off-screen image
        bufferedScreen.setColor(new Color(255, 255, 255));
        // The whole buffer is cleared first, so the box replaces any remote screen content.
        bufferedScreen.fillRect(0, 0, imageWidth, imageHeight);

        bufferedScreen.setColor(new Color(192, 192, 192));
        bufferedScreen.fillRect(x, y, width, height);

        // Special treatment for shadow
        if (fShadow && isPictureReady(0))
        {
            // Drawn only when shadows are on and shadow.gif has finished loading; the check also
            // starts the load.
            drawShadowRect(x, y, width, height);
        }

        // 3D border
        bufferedScreen.draw3DRect(x + 1, y + 1, width - 2, height - 2, true);

        // Draw frame and message
        bufferedScreen.setColor(new Color(0, 0, 0));
        // drawRect outlines width + 1 by height + 1 pixels, so the black frame lies one pixel
        // outside the grey fill on the right and bottom.
        bufferedScreen.drawRect(x, y, width, height);

        Font font = new Font("Helvetica", Font.BOLD, 24);
        bufferedScreen.setFont(font);

        bufferedScreen.setColor(new Color(128, 128, 128));
        // The grey copy, 2 pixels right and down, is drawn first, so the white text on top gets a
        // drop shadow; the baseline is 17 pixels above the box bottom, 31 below its top.
        bufferedScreen.drawString(message, x + 10 + 2, y + height - 17 + 2);

        bufferedScreen.setColor(new Color(255, 255, 255));
        bufferedScreen.drawString(message, x + 10, y + height - 17);
    }

//      Draw shadow for java title
//      0:left-top -> 1:left-bottom -> 2:right-bottom -> 3:right-top => 0
    void drawShadowRect(int x, int y, int width, int height)
    {
        // Draw vertical shadow line
        bufferedScreen.create(x + width, y + height - 20, 20, 40).drawImage(shadowImage, -40, 0, this);

        // Each call clips to one cell with create() and draws shadow.gif at a negative offset, so
        // the offset chooses which part of the image fills the cell. Down the right side, 20 by 40
        // cells go every 40 pixels from y + 40 while i stays at or below height - 20; a height of
        // 120 gives cells at 40 and 80.
        for (int i = 40; i <= height - 20; i += 40)
        {
            bufferedScreen.create(x + width, y + i, 20, 40).drawImage(shadowImage, -40, 0, this);
        }

        // Draw horizontal shadow line
        bufferedScreen.create(x, y + height, 40, 20).drawImage(shadowImage, 0, 0, this);

        // Along the bottom, 20 by 20 cells go every 20 pixels from x + 40 while i stays at or
        // below width - 20, using the image shifted up by 20; a width of 100 gives cells at 40, 60
        // and 80.
        for (int i = 40; i <= width - 20; i += 20)
        {
            bufferedScreen.create(x + i, y + height, 20, 20).drawImage(shadowImage, 0, -20, this);
        }

        // Draw corner shadow
        bufferedScreen.create(x + width, y, 20, 40).drawImage(shadowImage, -60, 0, this);
        // These two cells are drawn last, over the strips: the first at the top of the right side
        // with the image shifted left by 60, the second at the bottom-right with it shifted up by
        // 20.
        bufferedScreen.create(x + width - 20, y + height, 40, 20).drawImage(shadowImage, 0, -20, this);
    }

    /**
     * checkID with load set to true reports whether every image under the ID has finished loading,
     * failed loads included, and starts loading any that have not begun.
     */
    public boolean isPictureReady(int id)
    {
        return imageTracker.checkID(id, true);    // true = with image load process
    }

    /**
     * Clamps the position into the remote screen, moves the remote cursor there with y flipped to
     * bottom-origin, then sends a button press with the modifier byte. With screenHeight 600, y 0
     * goes out as 599, and y 700 is clamped to 599 before flipping, giving 0.
     */
    void myMouseDown(int x, int y, int modifiers)
    {
        byte key;

        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x >= screenWidth)
        {
            x = screenWidth - 1;
        }
        if (y >= screenHeight)
        {
            y = screenHeight - 1;
        }

        if (!fViewOnly)
        {
            // Move the remote cursor to the press position
            eventCmd.mouseMove((short)x, (short)(screenHeight - y - 1));

            // The low two AWT modifier bits, Shift (1) and Ctrl (2), start the byte; button bar
            // toggles add 4 for Alt, 2 for Ctrl and 16 for Command.
            key = (byte)(modifiers & 3);

            // Modifier information
            key = (byte)(key | ((fAlt ? 1 : 0) << 2));
            key = (byte)(key | ((fCtrl ? 1 : 0) << 1));
            key = (byte)(key | (fCommand ? 16 : 0));

            // Update extra button status
            if ((modifiers & 4) != 0)
            {
                // Bit 4 is AWT's BUTTON3_MASK, shared with META_MASK; the result is kept for
                // myMouseUp.
                fAlternateButton = true;
            }
            else
            {
                fAlternateButton = false;
            }

            if ((modifiers & 8) != 0)
            {
                // Bit 8 is AWT's BUTTON2_MASK, shared with ALT_MASK.
                fAlternateButton2 = true;
            }
            else
            {
                fAlternateButton2 = false;
            }

            // Decide which button is down
            if (fAlternateButton2)
            {
                // Bit 8 always sends button 3; otherwise bit 4 sends button 2 and a plain press
                // button 1, the two swapped while fMouseButtonSwap is set.
                eventCmd.mouseDown3(key);
            }
            else if (fMouseButtonSwap)
            {
                if (fAlternateButton)
                {
                    eventCmd.mouseDown1(key);
                }
                else
                {
                    eventCmd.mouseDown2(key);
                }
            }
            else if (fAlternateButton)
            {
                eventCmd.mouseDown2(key);
            }
            else
            {
                eventCmd.mouseDown1(key);
            }
        }
    }

    /**
     * Clamps and flips the position as myMouseDown does, but picks the button from the flags saved
     * at press time rather than the release modifiers, so each release names the same button as
     * its press.
     */
    void myMouseUp(int x, int y, int modifiers)
    {
        byte key;

        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x >= screenWidth)
        {
            x = screenWidth - 1;
        }
        if (y >= screenHeight)
        {
            y = screenHeight - 1;
        }

        if (!fViewOnly)
        {
            // mouse click
            eventCmd.mouseMove((short)x, (short)(screenHeight - y - 1));

            // Get modifiers for mouse up event
            key = (byte)(modifiers & 3);

            // Modifier information
            key = (byte)(key | ((fAlt ? 1 : 0) << 2));
            key = (byte)(key | ((fCtrl ? 1 : 0) << 1));
            key = (byte)(key | (fCommand ? 16 : 0));

            if (fAlternateButton2)
            {
                eventCmd.mouseUp3(key);
            }
            else if (fMouseButtonSwap)
            {
                if (fAlternateButton)
                {
                    eventCmd.mouseUp1(key);
                }
                else
                {
                    eventCmd.mouseUp2(key);
                }
            }
            else if (fAlternateButton)
            {
                eventCmd.mouseUp2(key);
            }
            else
            {
                eventCmd.mouseUp1(key);
            }
        }
    }

    /**
     * Only the far edges are tested: a position inside is clamped at 0 and recorded, and sent
     * unless in view-only mode. A move past the right or bottom edge after being inside pins the
     * remote cursor at that edge once.
     */
    void myMouseMove(int x, int y, int modifiers)
    {
        // If mouse is in the process region, it is just reported.
        if (x < screenWidth && y < screenHeight)
        {
            if (x < 0)
            {
                x = 0;
            }
            if (y < 0)
            {
                y = 0;
            }
            fInsideScreen = true;
            lastX = x;
            // Stored flipped: with screenHeight 600, y 10 gives lastY 589.
            lastY = screenHeight - y - 1;
            if (!fViewOnly)
            {
                eventCmd.mouseMove((short)lastX, (short)lastY);
            }
        }
        else if (fInsideScreen && !fViewOnly)
        {
            // mouse has been moved from the screen to the outside: pin the
            // remote cursor to the edge it left through.
            if (x >= screenWidth && y >= screenHeight)
            {
                // Flipped y 0 is the bottom row, so leaving past both far edges pins the cursor at
                // the bottom-right corner.
                eventCmd.mouseMove((short)(screenWidth-1), (short)0);
            }
            else if (x >= screenWidth)
            {
                eventCmd.mouseMove((short)(screenWidth-1), (short)lastY);
            }
            else if (y >= screenHeight)
            {
                eventCmd.mouseMove((short)lastX, (short)0);
            }

            // Reaching this branch means x or y is past a far edge, so one of the three moves
            // above always runs before the flag is cleared.
            fInsideScreen = false;
        }
    }

    /**
     * No view-only test is needed, since processMouseMotionEvent passes only MOUSE_MOVED in
     * view-only mode; the position is clamped and flipped as in myMouseDown.
     */
    void myMouseDrag(int x, int y, int modifiers)
    {
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x >= screenWidth)
        {
            x = screenWidth - 1;
        }
        if (y >= screenHeight)
        {
            y = screenHeight - 1;
        }

        eventCmd.mouseDrag((short)x, (short)(screenHeight - y - 1));
    }

    void myMouseEnter(int x, int y, int modifiers)
    {
        // mouseEnter carries no position; the first move inside reports it.
        eventCmd.mouseEnter();
    }

    /**
     * Pins the remote cursor where the pointer left, corners tested before edges: leaving at x -3
     * and y -2 pins it at (0, screenHeight - 1), the top-left in flipped form. The exit itself is
     * reported whether or not the pointer was inside.
     */
    void myMouseExit(int x, int y, int modifiers)
    {
        if (fInsideScreen)
        {
            // Pin the remote cursor to the edge or corner it left through
            if (x <= 0 && y <= 0)
            {
                eventCmd.mouseMove((short)0, (short)(screenHeight-1));
            }
            else if (x >= screenWidth && y <= 0)
            {
                eventCmd.mouseMove((short)(screenWidth-1), (short)(screenHeight-1));
            }
            else if (x <= 0 && y >= screenHeight)
            {
                eventCmd.mouseMove((short)0, (short)0);
            }
            else if (x >= screenWidth && y >= screenHeight)
            {
                eventCmd.mouseMove((short)(screenWidth-1), (short)0);
            }
            else if (x <= 0)
            {
                eventCmd.mouseMove((short)0, (short)lastY);
            }
            else if (y <= 0)
            {
                eventCmd.mouseMove((short)lastX, (short)(screenHeight-1));
            }
            else if (x >= screenWidth)
            {
                eventCmd.mouseMove((short)(screenWidth-1), (short)lastY);
            }
            else if (y >= screenHeight)
            {
                eventCmd.mouseMove((short)lastX, (short)0);
            }
            fInsideScreen = false;
        }
        eventCmd.mouseExit();
    }

    /**
     * Sends a key press. The modifier byte is the AWT modifiers cut to a byte with the Alt, Ctrl
     * and Command toggles OR-ed in. With guestType 1, arrows without modifiers scroll the view
     * instead of being sent, and F1 to F4 and keypad plus and minus become control requests; other
     * keys go out as a code and the byte.
     */
    void myKeyPress(int keycode, int character, int modifiers)
    {
        byte key;
        switch (guestMode)
        {
            case 0:
                key = (byte)0;
                break;

            case 1:
            default:
                key = (byte)modifiers;
                break;
        }

        // Get modifiers
        key = (byte)modifiers;

        // Modifier information
        key = (byte)(key | ((fAlt?1:0) << 2));
        key = (byte)(key | ((fCtrl?1:0) << 1));
        key = (byte)(key | (fCommand?16:0));

        switch (keycode)
        {
            // Navigation keys use codes 0 to 3; the arrows continue with 4 to 7.
            case KeyEvent.VK_PAGE_UP:           //   33:  PageUp
                eventCmd.keyPress((byte) 2, key);
                break;

            case KeyEvent.VK_PAGE_DOWN:         //   34:  PageDown
                eventCmd.keyPress((byte) 3, key);
                break;

            case KeyEvent.VK_HOME:              //   36:  HOME
                eventCmd.keyPress((byte) 0, key);
                break;

            case KeyEvent.VK_END:               //   35:  END
                eventCmd.keyPress((byte) 1, key);
                break;

            // v Cursor control
            case KeyEvent.VK_UP:             //   38   Up
                // With guestType 1, Up without modifiers scrolls the view, and with any modifier
                // it is sent as code 4 with a zero modifier byte; with guestType 0 it is sent with
                // its modifiers.
                if (guestType == 1)
                {
                    if (key == 0)
                    {
                        // No scroll at guestY 0. drawer.fGuestComp gates scrolling: cleared here,
                        // set back when the step is handled locally or undone, but left false
                        // after a request that shifts the buffered area, so arrow scrolling waits
                        // until it becomes true again.
                        if (guestY != 0 && drawer.fGuestComp)
                        {
                            drawer.fGuestComp = false;
                            synchronized (drawer.fGuestDrawn)
                            {
                                guestY -= guestScrollY;
                                if (!fUpOut)
                                {
                                    if (guestY < 0)
                                    {
                                        fUpOut = true;
                                    }
                                    // The view has moved above the buffered area, so the area
                                    // moves up one step and the buffer content is shifted down by
                                    // guestScrollY. With guestScrollY 120, guestY 120 and
                                    // guestOffY 120, one press gives guestY 0, guestOffY 0, a
                                    // 120-pixel shift and lrm(6).
                                    if (guestY < guestOffY)
                                    {
                                        // Do copyArea
                                        guestOffY -= guestScrollY;
                                        bufferedScreen.copyArea(0, 0, guestOffScreenWidth, guestOffScreenHeight, 0, guestScrollY);

                                        // Send lrm request
                                        eventCmd.lrm((byte)6);

                                        try
                                        {
                                            // Pauses this thread for one second while still
                                            // holding drawer.fGuestDrawn.
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                    }
                                    else
                                    {
                                        // Send lrm request
                                        eventCmd.lrm((byte)1);
                                        // Inside the buffered area only lrm(1) is sent and
                                        // scrolling is allowed again at once.
                                        drawer.fGuestComp = true;
                                    }

                                    // Moving up clears the bottom-edge flag.
                                    fDownOut = false;
                                }
                                else
                                {
                                    // Already past the top: the step is undone and scrolling
                                    // allowed again without a request.
                                    guestY += guestScrollY;
                                    drawer.fGuestComp = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        eventCmd.keyPress((byte)4, (byte)0);
                    }
                }
                else
                {
                    eventCmd.keyPress((byte)4, key);
                }
                break;

            // Down mirrors Up but has no guestY test of its own; fDownOut stops it one step past
            // the host bottom.
            case KeyEvent.VK_DOWN:           //   40   Down
                if (guestType == 1)
                {
                    if (key == 0)
                    {
                        if (drawer.fGuestComp)
                        {
                            drawer.fGuestComp = false;
                            synchronized (drawer.fGuestDrawn)
                            {
                                guestY += guestScrollY;
                                if (!fDownOut)
                                {
                                    if (guestY + guestScreenHeight > hostScreenHeight)
                                    {
                                        fDownOut = true;
                                    }
                                    // The buffer shifts once the view bottom reaches one step past
                                    // the buffered area. With guestScreenHeight and
                                    // guestOffScreenHeight 320, guestScrollY 120 and guestOffY 0,
                                    // moving guestY from 0 to 120 gives 440 >= 440, so guestOffY
                                    // becomes 120 and the content moves up 120.
                                    if (guestY + guestScreenHeight >= guestOffY + guestOffScreenHeight + guestScrollY)
                                    {
                                        guestOffY += guestScrollY;
                                        bufferedScreen.copyArea(0, 0, guestOffScreenWidth, guestOffScreenHeight, 0, -guestScrollY);
                                        if (fDownOut)
                                        {
                                            bufferedScreen.setColor(new Color(0, 0, 0));
                                            // Blackens the rows below the host bottom: with
                                            // hostScreenHeight 400, guestY 120 and
                                            // guestOffScreenHeight 320, rows 280 to 319 are
                                            // filled.
                                            bufferedScreen.fillRect(0, hostScreenHeight - guestY, guestOffScreenWidth, guestOffScreenHeight - (hostScreenHeight - guestY));
                                        }

                                        // Send lrm request
                                        eventCmd.lrm((byte)7);

                                        try
                                        {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                    }
                                    else
                                    {
                                        // Send lrm request
                                        eventCmd.lrm((byte)2);
                                        drawer.fGuestComp = true;
                                    }

                                    // Moving down clears the top-edge flag.
                                    fUpOut = false;
                                }
                                else
                                {
                                    guestY -= guestScrollY;
                                    drawer.fGuestComp = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        eventCmd.keyPress((byte)5, (byte) 0);
                    }
                }
                else
                {
                    eventCmd.keyPress((byte) 5, key);
                }
                break;

            // Right mirrors Down on the x fields, using fRightOut, lrm(9) for a buffer shift and
            // lrm(4) otherwise.
            case KeyEvent.VK_RIGHT:          //   39   Right
                if (guestType == 1)
                {
                    if (key == 0)
                    {
                        if (drawer.fGuestComp)
                        {
                            drawer.fGuestComp = false;
                            synchronized (drawer.fGuestDrawn)
                            {
                                guestX += guestScrollX;
                                if (!fRightOut)
                                {
                                    if (guestX + guestScreenWidth > hostScreenWidth)
                                    {
                                        fRightOut = true;
                                    }
                                    if (guestX + guestScreenWidth >= guestOffX + guestOffScreenWidth + guestScrollX)
                                    {
                                        guestOffX += guestScrollX;
                                        bufferedScreen.copyArea(0, 0, guestOffScreenWidth, guestOffScreenHeight, -guestScrollX, 0);
                                        if (fRightOut)
                                        {
                                            bufferedScreen.setColor(new Color(0, 0, 0));
                                            // Blackens the columns right of the host edge, as Down
                                            // does for rows.
                                            bufferedScreen.fillRect(hostScreenWidth - guestX, 0, guestOffScreenWidth - (hostScreenWidth - guestX), guestOffScreenHeight);
                                        }

                                        // Send lrm request
                                        eventCmd.lrm((byte)9);

                                        try
                                        {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                    }
                                    else
                                    {
                                        // Send lrm request
                                        eventCmd.lrm((byte) 4);
                                        drawer.fGuestComp = true;
                                    }

                                    fLeftOut = false;
                                }
                                else
                                {
                                    guestX -= guestScrollX;
                                    drawer.fGuestComp = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        eventCmd.keyPress((byte) 7, (byte) 0);
                    }
                }
                else
                {
                    eventCmd.keyPress((byte) 7, key);
                }
                break;

            // Left mirrors Up on the x fields: no scroll at guestX 0, lrm(8) with the buffer
            // content shifted right, lrm(3) otherwise.
            case KeyEvent.VK_LEFT:           //   37   Left
                if (guestType == 1)
                {
                    if (key == 0)
                    {
                        if (guestX != 0 && drawer.fGuestComp)
                        {
                            drawer.fGuestComp = false;
                            synchronized (drawer.fGuestDrawn)
                            {
                                guestX -= guestScrollX;
                                if (!fLeftOut)
                                {
                                    if (guestX < 0)
                                    {
                                        fLeftOut = true;
                                    }
                                    if (guestX < guestOffX)
                                    {
                                        // Do copyArea
                                        guestOffX -= guestScrollX;
                                        bufferedScreen.copyArea(0, 0, guestOffScreenWidth, guestOffScreenHeight, guestScrollX, 0);

                                        // Send lrm request
                                        eventCmd.lrm((byte) 8);

                                        try
                                        {
                                            Thread.sleep(1000);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                    }
                                    else
                                    {
                                        // Send lrm request
                                        eventCmd.lrm((byte) 3);
                                        drawer.fGuestComp = true;
                                    }

                                    fRightOut = false;
                                }
                                else
                                {
                                    guestX += guestScrollX;
                                    drawer.fGuestComp = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        eventCmd.keyPress((byte) 6, (byte) 0);
                    }
                }
                else
                {
                    eventCmd.keyPress((byte) 6, key);
                }
                break;
            // ^

            // v Function keys
            case KeyEvent.VK_F1:                //  112  F1
                // With guestType 1, F1, F2 and F3 send control(3), control(2) and control(1), the
                // same requests as the button bar's KEY_LARGE, KEY_SMALL and KEY_256_COLOR, and no
                // key code is sent.
                if (guestType == 1)
                {
                    eventCmd.control((byte)3);
                }
                else
                {
                    eventCmd.keyPress((byte) 17, key);
                }
                break;

            case KeyEvent.VK_F2:                //  113  F2
                if (guestType == 1)
                {
                    eventCmd.control((byte)2);
                }
                else
                {
                    eventCmd.keyPress((byte) 18, key);
                }
                break;

            case KeyEvent.VK_F3:                //  114  F3
                if (guestType == 1)
                {
                    eventCmd.control((byte)1);
                }
                else
                {
                    eventCmd.keyPress((byte) 19, key);
                }
                break;

            case KeyEvent.VK_F4:                //  115  F4
                if (guestType == 1)
                {
                    // F4 alternates control(4) and control(5) through fEnableAnti, starting with
                    // control(4).
                    if (fEnableAnti)
                    {
                        eventCmd.control((byte)5);
                        fEnableAnti = false;
                    }
                    else
                    {
                        eventCmd.control((byte)4);
                        fEnableAnti = true;
                    }
                }
                else
                {
                    eventCmd.keyPress((byte) 20, key);
                }
                break;

            case KeyEvent.VK_F5:                //  116  F5
                // F5 to F10 send 21 to 26, and F11 and F12 skip to 28 and 29.
                eventCmd.keyPress((byte) 21, key);
                break;

            case KeyEvent.VK_F6:                //  117  F6
                eventCmd.keyPress((byte) 22, key);
                break;

            case KeyEvent.VK_F7:                //  118  F7
                eventCmd.keyPress((byte) 23, key);
                break;

            case KeyEvent.VK_F8:                //  119  F8
                eventCmd.keyPress((byte) 24, key);
                break;

            case KeyEvent.VK_F9:                //  120  F9
                eventCmd.keyPress((byte) 25, key);
                break;

            case KeyEvent.VK_F10:               //  121  F10
                eventCmd.keyPress((byte) 26, key);
                break;

            case KeyEvent.VK_F11:               //  122  F11
                eventCmd.keyPress((byte) 28, key);
                break;

            case KeyEvent.VK_F12:               //  123  F12
                eventCmd.keyPress((byte) 29, key);
                break;
            // ^

            case KeyEvent.VK_DELETE:            // 127: delete
                // Editing keys are sent with fixed codes; Insert uses 14, the same code as the
                // button bar's KEY_INSERT.
                eventCmd.keyPress((byte) 127, key);
                break;

            case KeyEvent.VK_BACK_SPACE:        //   8: BackSpace
                eventCmd.keyPress((byte) 8, key);
                break;

            case KeyEvent.VK_TAB:               //   9:
                eventCmd.keyPress((byte) 9, key);
                break;

            case KeyEvent.VK_ENTER:            //  10: Enter
                eventCmd.keyPress((byte) 10, key);
                break;

            case KeyEvent.VK_ESCAPE:            //  27: ESC
                eventCmd.keyPress((byte) 27, key);
                break;

            case KeyEvent.VK_INSERT:            // 155: Insert
                eventCmd.keyPress((byte) 14, key);
                break;

            // Modifier and input-method keys send nothing on press; Shift and Ctrl reach the
            // server through the modifier byte of other events.
            case KeyEvent.VK_SHIFT:             //  16:   SHIFT
            case KeyEvent.VK_CONTROL:           //  17:   Control
            case KeyEvent.VK_ALT:               //  18:   ALT
            case KeyEvent.VK_KANA:              //  21:
            case KeyEvent.VK_FINAL:             //  24:
            case KeyEvent.VK_KANJI:             //  25:
            case KeyEvent.VK_CONVERT:           //  28:
            case KeyEvent.VK_NONCONVERT:        //  29:
            case KeyEvent.VK_ACCEPT:            //  30:
            case KeyEvent.VK_MODECHANGE:        //  31:
            case KeyEvent.VK_META:              // 157:   meta
                break;

            default:
                // With guestType 1, keypad plus and minus become control requests instead of
                // characters.
                if (guestType == 1)
                {
                    switch (guestMode)
                    {
                       case 1:
                       {
                           // Mode 1 compares the whole byte: 0x01 is Shift alone with no toggles,
                           // 0x02 is Ctrl alone. Shift with plus sends control(1), Shift with
                           // minus flips fEnableAnti, Ctrl with plus sends the Delete code with
                           // the Ctrl and Alt bits, and plus or minus with other modifiers send
                           // control(3) or control(2).
                           if (keycode == KeyEvent.VK_ADD && key == 0x01)
                           {
                               eventCmd.control((byte) 1);
                           }
                           else if (keycode == KeyEvent.VK_SUBTRACT && key == 0x01)
                           {
                               if (fEnableAnti)
                               {
                                   eventCmd.control((byte)5);
                                   fEnableAnti = false;
                               }
                               else
                               {
                                   eventCmd.control((byte)4);
                                   fEnableAnti = true;
                               }
                           }
                           else if (keycode == KeyEvent.VK_ADD && key == 0x02)
                           {
                               eventCmd.keyPress((byte) 127, (byte)0x06);  // 0x06 = 2 | 4
                           }
                           else if (keycode == KeyEvent.VK_ADD)
                           {
                               eventCmd.control((byte)3);
                           }
                           else if (keycode == KeyEvent.VK_SUBTRACT)
                           {
                               eventCmd.control((byte)2);
                           }
                           else
                           {
                               // The character is cut to a byte: characters above 127 wrap
                               // negative, and CHAR_UNDEFINED (0xFFFF) becomes -1.
                               eventCmd.keyPress((byte) character, key);
                           }
                           break;
                       }

                       case 0:
                       default:
                       {
                           // In mode 0 and any other mode, plus and minus map to control(3) and
                           // control(2) whatever the modifiers.
                           if (keycode == KeyEvent.VK_ADD)
                           {
                               eventCmd.control((byte)3);
                           }
                           else if (keycode == KeyEvent.VK_SUBTRACT)
                           {
                               eventCmd.control((byte)2);
                           }
                           else
                           {
                               eventCmd.keyPress((byte) character, key);
                           }
                        }
                    }
                }
                else
                {
                    eventCmd.keyPress((byte) character, key);
                }
                break;
        }
    }

    /**
     * Sends a key release with the same modifier byte and key codes as myKeyPress but no guestType
     * special cases, so arrows and F1 to F4 report releases even when their press scrolled or sent
     * a control request. Each release then clears all toggle keys.
     */
    void myKeyRelease(int keycode, int character, int modifiers)
    {
        byte key;
        switch (guestMode)
        {
            case 0:
                key = (byte) 0;
                break;

            case 1:
            default:
                key = (byte) modifiers;
                break;
        }

        // Get modifiers
        key = (byte)modifiers;

        // Modifier information
        key = (byte)(key | ((fAlt?1:0) << 2));
        key = (byte)(key | ((fCtrl?1:0) << 1));
        key = (byte)(key | (fCommand?16:0));

        switch (keycode)
        {
            // v Cursor control
            case KeyEvent.VK_END:
                eventCmd.keyRelease((byte) 1, key);
                break;

            case KeyEvent.VK_PAGE_UP:
                eventCmd.keyRelease((byte) 2, key);
                break;

            case KeyEvent.VK_PAGE_DOWN:
                eventCmd.keyRelease((byte) 3, key);
                break;

            case KeyEvent.VK_HOME:
                eventCmd.keyRelease((byte) 0, key);
                break;

            case KeyEvent.VK_UP:
                eventCmd.keyRelease((byte) 4, key);
                break;

            case KeyEvent.VK_RIGHT:
                eventCmd.keyRelease((byte) 7, key);
                break;

            case KeyEvent.VK_LEFT:
                eventCmd.keyRelease((byte) 6, key);
                break;

            case KeyEvent.VK_DOWN:
                eventCmd.keyRelease((byte) 5, key);
                break;

            // v Function keys
            case KeyEvent.VK_F1:
                eventCmd.keyRelease((byte) 17, key);
                break;

            case KeyEvent.VK_F2:
                eventCmd.keyRelease((byte) 18, key);
                break;

            case KeyEvent.VK_F3:
                eventCmd.keyRelease((byte) 19, key);
                break;

            case KeyEvent.VK_F4:
                eventCmd.keyRelease((byte) 20, key);
                break;

            case KeyEvent.VK_F5:
                eventCmd.keyRelease((byte) 21, key);
                break;

            case KeyEvent.VK_F6:
                eventCmd.keyRelease((byte) 22, key);
                break;

            case KeyEvent.VK_F7:
                eventCmd.keyRelease((byte) 23, key);
                break;

            case KeyEvent.VK_F8:
                eventCmd.keyRelease((byte) 24, key);
                break;

            case KeyEvent.VK_F9:
                eventCmd.keyRelease((byte) 25, key);
                break;

            case KeyEvent.VK_F10:
                eventCmd.keyRelease((byte) 26, key);
                break;

            case KeyEvent.VK_F11:
                eventCmd.keyRelease((byte) 28, key);
                break;

            case KeyEvent.VK_F12:
                eventCmd.keyRelease((byte) 29, key);
                break;
            // ^

            case KeyEvent.VK_DELETE:
                eventCmd.keyRelease((byte) 127, key);
                break;

            case KeyEvent.VK_ESCAPE:
                eventCmd.keyRelease((byte) 27, key);
                break;

            case KeyEvent.VK_ENTER:
                eventCmd.keyRelease((byte) 10, key);
                break;

            case KeyEvent.VK_BACK_SPACE:
                eventCmd.keyRelease((byte) 8, key);
                break;

            case KeyEvent.VK_TAB:
                eventCmd.keyRelease((byte) 9, key);
                break;

            case KeyEvent.VK_INSERT:
                eventCmd.keyRelease((byte) 14, key);
                break;

            case KeyEvent.VK_SHIFT:
            case KeyEvent.VK_CONTROL:
            case KeyEvent.VK_ALT:
            case KeyEvent.VK_KANA:
            case KeyEvent.VK_FINAL:
            case KeyEvent.VK_KANJI:
            case KeyEvent.VK_CONVERT:
            case KeyEvent.VK_NONCONVERT:
            case KeyEvent.VK_ACCEPT:
            case KeyEvent.VK_MODECHANGE:
            case KeyEvent.VK_META:
                break;

            // Unlisted keys are released with their character cut to a byte, matching the press.
            default:
                eventCmd.keyRelease((byte) character, key);
                break;
        }
        // Toggles last for one key: after each release Alt, Ctrl and Command are off here and on
        // the button bar.
        resetToggleKeys();
    }

    // Source code for event management
    public void processMouseEvent(MouseEvent e)
    {
        // Input is handled only between run()'s successful negotiation and teardown.
        // super.processMouseEvent is not called, so MouseListeners added to the applet receive
        // nothing.
        if (!fTerminate && fStarted)
        {
            switch (e.getID())
            {
                case MouseEvent.MOUSE_PRESSED:
                    // Clicking the remote screen takes the keyboard focus back from the button
                    // bar.
                    requestFocus();
                    myMouseDown(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                    break;

                case MouseEvent.MOUSE_RELEASED:
                    myMouseUp(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                    break;

                case MouseEvent.MOUSE_ENTERED:
                // Enter and exit are passed to the motion handler, which applies the view-only
                // filter to them.
                case MouseEvent.MOUSE_EXITED:
                    processMouseMotionEvent(e);
                    break;
            }
        }
    }

    /**
     * Dispatches moves, drags, enters and exits to the my* handlers after subtracting the insets.
     */
    public void processMouseMotionEvent(MouseEvent e)
    {
        if (!fTerminate && fStarted)
        {
            // In view-only mode only moves pass, so the pointer is still tracked while drags,
            // enters and exits are dropped.
            if (!fViewOnly || e.getID() == MouseEvent.MOUSE_MOVED)
            {
                switch (e.getID())
                {
                    case MouseEvent.MOUSE_MOVED:
                        myMouseMove(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                        break;

                    case MouseEvent.MOUSE_ENTERED:
                        myMouseEnter(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                        break;

                    case MouseEvent.MOUSE_EXITED:
                        myMouseExit(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                        break;

                    case MouseEvent.MOUSE_DRAGGED:
                        myMouseDrag(e.getX() - insets.left, e.getY() - insets.top, e.getModifiers());
                        break;
                }
            }
        }
    }

    /**
     * Presses and releases are forwarded only in a started, not terminated, non-view-only session.
     */
    public void processKeyEvent(KeyEvent e)
    {
        if (!fTerminate && fStarted)
        {
            if (!fViewOnly)
            {
                switch (e.getID())
                {
                    case KeyEvent.KEY_PRESSED:
                        myKeyPress(e.getKeyCode(), e.getKeyChar(), e.getModifiers());
                        break;

                    case KeyEvent.KEY_RELEASED:
                        myKeyRelease(e.getKeyCode(), e.getKeyChar(), e.getModifiers());
                        break;
                }
            }
        }
    }

    // Socket open & close functions
    private Socket openSocket(String host, int port)
    {
        // fSSL, read from the SSL parameter in start(), selects the socket kind.
        if (!fSSL)
        {
            return openSocketNormal(host, port);
        }
        return openSocketSSL(host, port);
    }

    /**
     * Returns null when the host cannot be resolved or the connection fails; run() treats null as
     * a failed connection.
     */
    private Socket openSocketNormal(String host, int port)
    {
        Socket socket = null;

        try
        {
            socket = new Socket(host, port);
        }
        catch (UnknownHostException e)
        {
        }
        catch (IOException e)
        {
        }

        return socket;
    }

    /**
     * Returns whatever sl.openSocket gives; run() treats a null result as a failed connection.
     */
    private Socket openSocketSSL(String host, int port)
    {
        sslsock sl = new sslsock();

        return sl.openSocket(host, port);
    }

    /**
     * Does nothing for null and ignores errors while closing, so each failure path can call it
     * unconditionally.
     */
    private void closeSocket(Socket socket)
    {
        try
        {
            if (socket == null)
            {
                return;
            }
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    // From sub applets.
    public void notifyKeyEvent(int type, int code, int state)
    {
        // Takes the focus back after a button bar click so keys keep reaching processKeyEvent.
        requestFocus();

        switch (type)
        {
            case EVENT_TOGGLE:

                switch (code)
                {
                    // Alt, Graph and Option all drive fAlt; the flags stay set until the next key
                    // release calls resetToggleKeys().
                    case KEY_ALT:
                    case KEY_GRAPH:
                    case KEY_OPTION:
                        fAlt = (state == TOGGLE_ON);
                        break;

                    case KEY_CONTROL:
                        fCtrl = (state == TOGGLE_ON);
                        break;

                    case KEY_COMMAND:
                        fCommand = (state == TOGGLE_ON);
                        break;
                }
                break;

            case EVENT_PUSH:
            {
                // state fills the low bits and the toggles add 2 for Ctrl, 4 for Alt and 16 for
                // Command, the layout the mouse and key handlers use.
                byte key = (byte)(state | (fCtrl?2:0) | (fAlt?4:0) | (fCommand?16:0));

                switch (code)
                {
                    case KEY_KANJI:
                        // The flag tested here is set true in start(), so KEY_KANJI sends code 11
                        // with a fixed modifier byte of 12, ignoring the computed byte.
                        if (fIBM)
                        {
                            eventCmd.keyPress((byte)11, (byte)12);
                            eventCmd.keyRelease((byte)11, (byte)12);
                        }
                        else
                        {
                            eventCmd.keyPress((byte)15, (byte)2);
                            eventCmd.keyRelease((byte)15, (byte)2);
                        }
                        break;

                    case KEY_ZENHAN:
                        // Push keys send a press and a release together, as one keystroke.
                        eventCmd.keyPress((byte)11, key);
                        eventCmd.keyRelease((byte)11, key);
                        break;

                    case KEY_MUKENKAN:
                        eventCmd.keyPress((byte)13, key);
                        eventCmd.keyRelease((byte)13, key);
                        break;

                    case KEY_HENKAN:
                        eventCmd.keyPress((byte)12, key);
                        eventCmd.keyRelease((byte)12, key);
                        break;

                    case KEY_INSERT:
                        eventCmd.keyPress((byte)14, key);
                        eventCmd.keyRelease((byte)14, key);
                        break;

                    case KEY_FILE:
                        startFileTransfer();
                        break;

                    case KEY_QUIT:
                        // Quit ends the session through disconnect(true), which also calls
                        // notifyDisconnect().
                        disconnect(true);
                        break;

                    case KEY_256_COLOR:
                        // The same control requests as F3, F1 and F2 in guest mode.
                        eventCmd.control((byte)1);
                        break;

                    case KEY_LARGE:
                        eventCmd.control((byte)3);
                        break;

                    case KEY_SMALL:
                        eventCmd.control((byte)2);
                        break;

                    case KEY_KANA:
                        eventCmd.keyPress((byte)30, key);
                        eventCmd.keyRelease((byte)30, key);
                        break;

                    case KEY_EISU:
                        eventCmd.keyPress((byte)31, key);
                        eventCmd.keyRelease((byte)31, key);
                        break;

                    case KEY_NFER:
                        eventCmd.keyPress((byte)16, key);
                        eventCmd.keyRelease((byte)16, key);
                        break;

                    case KEY_XFER:
                        eventCmd.keyPress((byte)15, key);
                        eventCmd.keyRelease((byte)15, key);
                        break;
                }
                break;
            }

            case EVENT_SELECT:
            {
                switch (code)
                {
                    case KEY_RESIZE:
                        // state 0 sends control(5), any other state control(4); fEnableAnti is not
                        // changed here.
                        if (state == 0)
                        {
                            eventCmd.control((byte)5);
                        }
                        else
                        {
                            eventCmd.control((byte)4);
                        }
                        break;

                    case KEY_MOUSE:
                        // Only state 1 turns swapping on; any other state turns it off.
                        if (state == 1)
                        {
                            fMouseButtonSwap = true;
                        }
                        else
                        {
                            fMouseButtonSwap = false;
                        }
                        break;
                }
                break;
            }
        }
        return;
    }

    // To sub applets.
    void notifyReload()
    {
    }

    void notifyDisconnect()
    {
    }

    void notifyFailure()
    {
    }

    // From and To stubs and layout interfaces
    public void appletResize(int width, int height)
    {
        // Applet.resize in a sub-applet reaches this method through its stub, so the request
        // resizes this whole applet.
        resize(width, height);
    }

    /**
     * Clears the button bar's toggles as well as the three flags, keeping both in step.
     */
    void resetToggleKeys()
    {
        buttonApplet.resetToggleKeys();

        fAlt = false;
        fCtrl = false;
        fCommand = false;
    }

    void startFileTransfer()
    {
    }

    /**
     * Before fControlStat is set the logon panel covers the whole applet; afterwards the button
     * bar, keyWidth by keyHeight, sits 25 pixels right of the remote screen, at x 825 for a
     * screenWidth of 800.
     */
    public void layoutContainer(Container target)
    {
        Dimension d;

        if (fControlStat)
        {
            d = buttonApplet.getSize();
            buttonApplet.setBounds(screenWidth + 25, 0, keyWidth, keyHeight);
        }
        else
        {
            d = getSize();
            logonApplet.setBounds(0, 0, d.width, d.height);
        }
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    /**
     * A fixed 10 by 10, which the minimum size also returns.
     */
    public Dimension preferredLayoutSize(Container target)
    {
        return new Dimension(10, 10);
    }

    /**
     * Empty because layoutContainer places the two sub-applets through their fields and keeps no
     * list.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }
}
