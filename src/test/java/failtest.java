import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

// Connection failure: with no listener on the logon port, or on the control
// port, or a control port that closes the connection at once, master11 ends
// in the "Connection fail" state and stop() returns.
public class failtest
{
    void connectionFails(boolean fLogonPort, int controlPort) throws Exception
    {
        File web = Files.createTempDirectory("web").toFile();
        dochost host = testhost.host(web, new File("stubs/screen.txt"), null, null, null);
        // With fLogonPort, Port names a port with no listener. Otherwise the host's real logon
        // port is used, so the failure comes from ControlPort.
        testhost.page(web, "Port", String.valueOf(fLogonPort ? testhost.freePort() : host.logonPort),
            "ControlPort", String.valueOf(controlPort));

        appletviewer viewer = new appletviewer();
        viewer.load(new URL("http://127.0.0.1:" + host.httpPort + "/ctrl11.html"));
        final master11 m = (master11)viewer.applet;
        // Both flags are awaited so the check runs only once negotiation is over and termination
        // has set in.
        testhost.await("terminated", () -> m.fTerminate && m.fNegotiated);
        assertFalse(m.fDisconnect || m.fReload);
        // paint draws the information box
        testhost.await("info box drawn", () -> ((java.awt.image.BufferedImage)m.bufferedImage).getRGB(600, 240) == 0xffc0c0c0);

        // stop runs on its own thread, so a hang fails the assert after 10 s rather than blocking
        // the test run.
        Thread stop = new Thread()
        {
            public void run()
            {
                m.stop();
            }
        };
        stop.start();
        stop.join(10000);
        assertFalse("stop() returns", stop.isAlive());
        viewer.frame.dispose();
    }

    @Test
    public void noListenerOnTheLogonPort() throws Exception
    {
        connectionFails(true, testhost.freePort());
    }

    @Test
    public void noListenerOnTheControlPort() throws Exception
    {
        connectionFails(false, testhost.freePort());
    }

    @Test
    public void controlPortClosesTheConnection() throws Exception
    {
        connectionFails(false, testhost.closingPort());
    }
}
