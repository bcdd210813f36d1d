/*
 * Drives master11's mouse and key-bar handling with no window or host: init builds the bar from
 * stub params, the event sender writes to an in-memory wire, and the fields that master11.run
 * would set after screen negotiation are set by hand. Each test posts AWT events and then polls
 * the wire until an expected run of bytes appears, because the bytes may arrive after the event
 * call returns.
 */
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

// master11's events on the wire of its sender: the key bar that its init
// builds, and the remote pointer pinned where the mouse leaves.
public class eventtest
{
    master11 m = new master11();
    ByteArrayOutputStream wire = new ByteArrayOutputStream();

    @Before
    public void init() throws Exception
    {
        m.setStub(testhost.stub("Port", "1", "Keyboard", "IBM", "KeySize", "0", "Reduction", "Resample"));
        m.init();
        m.eventCmd.initialize(wire);
        // as master11.run leaves it once the host screen is negotiated
        m.screenWidth = 640;
        m.screenHeight = 480;
        m.fStarted = true;
    }

    MouseEvent mouse(Component c, int id, int x, int y)
    {
        // Every event carries button 1 and a click count of 1.
        return new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false);
    }

    // a press on a key of the bar
    void press(Component key)
    {
        key.dispatchEvent(mouse(key, MouseEvent.MOUSE_PRESSED, 5, 5));
    }

    void awaitWire(final int... bytes) throws InterruptedException
    {
        // Polls through testhost.await for up to about 15 s. A match is the whole run, contiguous,
        // at any offset, so bytes sent before or after it do not matter.
        testhost.await("wire holds the bytes", () -> {
            byte[] sent = wire.toByteArray();
            for (int at = 0; at + bytes.length <= sent.length; at++)
            {
                int n = 0;
                // Each expected value is cast to byte, so values above 127 compare correctly with
                // Java's signed bytes.
                while (n < bytes.length && sent[at + n] == (byte)bytes[n])
                    n++;
                if (n == bytes.length)
                    return true;
            }
            return false;
        });
    }

    @Test
    public void ctrlKeyThenInsertSendsInsertWithCtrlThenClearsCtrl() throws Exception
    {
        Component[] keys = m.buttonApplet.getComponents();   // IBM: Ctrl, Alt, Insert, ...
        press(keys[0]);
        press(keys[2]);
        // With Ctrl latched, Insert (code 14) goes out with state 2; the view-only test below
        // sends the same key with state 0.
        awaitWire(sender.KE_PRESS, 2, 14, sender.KE_RELEASE, 2, 14);
        wire.reset();
        // The reset and this press show that Ctrl was cleared, because the button goes out with
        // state 0.
        m.processMouseEvent(mouse(m, MouseEvent.MOUSE_PRESSED, 10, 20));
        awaitWire(sender.ME_DOWN1, 0);
    }

    @Test
    public void mouseKeySwapsTheButtons() throws Exception
    {
        m.processMouseEvent(mouse(m, MouseEvent.MOUSE_PRESSED, 10, 20));
        awaitWire(sender.ME_DOWN1, 0);
        press(m.buttonApplet.getComponent(7));   // Mouse
        wire.reset();
        m.processMouseEvent(mouse(m, MouseEvent.MOUSE_PRESSED, 10, 20));
        // After the bar's Mouse key, the same left press arrives as ME_DOWN2 instead of ME_DOWN1.
        awaitWire(sender.ME_DOWN2, 0);
    }

    @Test
    public void pointerIsPinnedToTheEdgeItLeaves() throws Exception
    {
        m.processMouseMotionEvent(mouse(m, MouseEvent.MOUSE_MOVED, 100, 200));
        awaitWire(sender.MME_MOVE, 100, 279 & 0xff, 0x10);
        m.processMouseEvent(mouse(m, MouseEvent.MOUSE_EXITED, -1, 200));
        // The first move went out with x 100 and y 279. The exit at x -1 sends x 0 with the same
        // y, which pins the remote pointer to the left edge.
        awaitWire(sender.MME_MOVE, 0, 279 & 0xff, 0x10);
    }

    @Test
    public void viewOnlySendsNoMoveWhenThePointerLeaves() throws Exception
    {
        m.fViewOnly = true;   // as master11.start leaves it for EventReport disable
        m.processMouseMotionEvent(mouse(m, MouseEvent.MOUSE_MOVED, 100, 200));
        m.processMouseMotionEvent(mouse(m, MouseEvent.MOUSE_MOVED, 700, 200));
        m.processMouseMotionEvent(mouse(m, MouseEvent.MOUSE_MOVED, 100, 200));
        m.processMouseMotionEvent(mouse(m, MouseEvent.MOUSE_MOVED, 100, 490));
        press(m.buttonApplet.getComponent(2));   // Insert, which view-only still sends, after them
        // The Insert press comes after the four moves, so waiting for it first means any move that
        // had been sent would already be on the wire.
        awaitWire(sender.KE_PRESS, 0, 14, sender.KE_RELEASE, 0, 14);
        // The wire holds only the init pair and the Insert press and release, so none of the moves
        // was sent, whether inside the 640x480 screen or outside it.
        assertArrayEquals(new byte[] { sender.SE_INIT_MAJOR, sender.SE_INIT_MINOR,
            sender.KE_PRESS, 0, 14, sender.KE_RELEASE, 0, 14 }, wire.toByteArray());
    }
}
