/*
 * Loads ctrl11.html from a dochost through appletviewer, as a browser would, and follows master11
 * through logon, drawing, event reporting, a host-sent Reload and a final Terminate. The second
 * test uses the real pointer and keyboard through Robot. Host-side effects are read from lines
 * printed to standard output, awaited in order after a mark.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The start, as appletviewer joins it: master11 on the page's parameters
// against a host on loopback ports.
public class starttest
{
    /**
     * Events are dispatched straight to master11, so no window focus is needed.
     */
    static void type(master11 m)
    {
        long now = System.currentTimeMillis();
        m.dispatchEvent(new KeyEvent(m, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_A, 'a'));
        m.dispatchEvent(new KeyEvent(m, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_A, 'a'));
        m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_MASK, 10, 20, 1, false));
        m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_RELEASED, now, InputEvent.BUTTON1_MASK, 10, 20, 1, false));
    }

    static int pixel(master11 m, int x, int y)
    {
        return ((BufferedImage)m.bufferedImage).getRGB(x, y);
    }

    @Test
    public void logsOnDrawsReportsEventsReloadsAndTerminates() throws Exception
    {
        File web = Files.createTempDirectory("web").toFile();
        File screen = new File(web, "screen.txt");
        String draw = "61\nA3 00 00 00 7F DF 12 06\nA3 64 50 00 2B C7 01 0F\n";   // cyan screen, white window
        // After its drawing commands, the host's script pauses 8 s before the Reload, which leaves
        // time for the event checks.
        Files.write(screen.toPath(), (draw + "sleep 8000\n11\n").getBytes());     // then Reload
        dochost host = testhost.host(web, screen, null, null, null);
        testhost.page(web, "Port", String.valueOf(host.logonPort), "ControlPort", String.valueOf(host.controlPort));

        final appletviewer viewer = new appletviewer();
        viewer.load(new URL("http://127.0.0.1:" + host.httpPort + "/ctrl11.html"));
        final master11 m = (master11)viewer.applet;
        // The bar must be a child of master11 itself and sit 25 pixels right of the 640-wide
        // screen.
        testhost.await("started with the key bar beside the screen", () -> m.fStarted
            && m.buttonApplet.getParent() == m && m.buttonApplet.getX() == 640 + 25);
        assertEquals(640, m.screenWidth);
        assertEquals(480, m.screenHeight);
        // One sample point falls inside the drawn window and one outside it, so both drawing
        // commands must have taken effect.
        testhost.await("screen drawn", () -> pixel(m, 200, 200) == m.drawer.vgaColor[15].getRGB()
            && pixel(m, 500, 20) == m.drawer.vgaColor[6].getRGB());

        int mark = testhost.printed.length();
        type(m);
        // Each button line follows a move to the pointer's place, and the host gets y 459 for the
        // pointer's y 20.
        testhost.awaitPrinted(mark, "key press code=97 state=0", "key release code=97 state=0",
            "move x=10 y=459", "button down 1 state=0", "move x=10 y=459", "button up 1 state=0");

        // the page that Reload brings: EventReport off; then the host's Terminate
        testhost.page(web, "Port", String.valueOf(host.logonPort), "ControlPort", String.valueOf(host.controlPort),
            "EventReport", "disable");
        Files.write(screen.toPath(), (draw + "sleep 3000\n01\n").getBytes());
        // appletviewer swaps the applet later on the AWT event thread, so the test waits for a new
        // instance instead of checking at once.
        testhost.await("reloaded", () -> viewer.applet != null && viewer.applet != m);
        assertTrue(m.fReload);
        assertEquals("/ctrl11.html", viewer.documentBase.getPath());

        final master11 next = (master11)viewer.applet;
        testhost.await("started again", () -> next.fStarted);
        mark = testhost.printed.length();
        type(next);
        testhost.await("disconnected", () -> next.fDisconnect && next.fTerminate);
        testhost.awaitPrinted(mark, "terminate");
        testhost.await("key bar removed", () -> next.buttonApplet.getParent() == null);
        // With EventReport disabled, the same typing printed no key or button lines.
        assertFalse(testhost.printed.substring(mark).contains("key "));
        assertFalse(testhost.printed.substring(mark).contains("button "));
        // 0xffc0c0c0 at 600,240 is the information box that paint draws once the session has
        // ended.
        testhost.await("info box drawn", () -> pixel(next, 600, 240) == 0xffc0c0c0);
        viewer.frame.dispose();
    }

    static void click(Robot robot, Component c, int x, int y)
    {
        Point at = c.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    static void key(Robot robot, int keyCode)
    {
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
    }

    // real pointer and keys: a click on the bar leaves the keyboard with the
    // screen, and Tab goes to the host rather than moving the focus
    @Test
    public void keysAfterABarClickAndTabReachTheHost() throws Exception
    {
        File web = Files.createTempDirectory("web").toFile();
        dochost host = testhost.host(web, new File("stubs/screen.txt"), null, null, null);
        testhost.page(web, "Port", String.valueOf(host.logonPort), "ControlPort", String.valueOf(host.controlPort));
        appletviewer viewer = new appletviewer();
        viewer.load(new URL("http://127.0.0.1:" + host.httpPort + "/ctrl11.html"));
        final master11 m = (master11)viewer.applet;
        testhost.await("started", () -> m.fStarted && m.buttonApplet.isShowing());

        Robot robot = new Robot();
        // Each Robot action is followed by a 50 ms pause, so AWT can deliver it before the next
        // one.
        robot.setAutoDelay(50);
        int mark = testhost.printed.length();
        // The click on the screen gives master11 the focus, which the test awaits before pressing
        // any key.
        click(robot, m, 300, 300);
        testhost.await("screen has the focus", () -> m.isFocusOwner());
        key(robot, KeyEvent.VK_A);
        // After Ctrl is clicked on the bar, the next a goes out with state 2 on both its press and
        // release, and the Tab after it is back at state 0. The later keys still reach the host,
        // so the click left the keyboard focus with the screen.
        click(robot, m.buttonApplet.getComponent(0), 10, 10);   // Ctrl
        key(robot, KeyEvent.VK_A);
        key(robot, KeyEvent.VK_TAB);
        robot.keyPress(KeyEvent.VK_SHIFT);
        key(robot, KeyEvent.VK_TAB);
        robot.keyRelease(KeyEvent.VK_SHIFT);
        // Tab and Shift+Tab both reach the host as code 9, with states 0 and 1, instead of moving
        // the focus. Other lines, such as any for Shift itself, may come between the expected
        // ones.
        testhost.awaitPrinted(mark, "key press code=97 state=0", "key press code=97 state=2",
            "key release code=97 state=2", "key press code=9 state=0", "key release code=9 state=0",
            "key press code=9 state=1", "key release code=9 state=1");
        viewer.frame.dispose();
    }
}
