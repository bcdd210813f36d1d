/*
 * Runs logon11 against a dochost whose logon port asks for a password, with a thread playing the
 * user on the logon panel. Outcomes are read from the logon getters and from the lines the host
 * prints on standard output. Each check takes the printed length first, so only lines printed
 * after that mark count.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The logon job: logon11 against a host that asks for the password.
public class logontest
{
    static dochost host;

    /**
     * One host, with user alice and password wonder, serves every test in the class.
     */
    @BeforeClass
    public static void startHost() throws Exception
    {
        host = testhost.host(new File("web"), new File("stubs/screen.txt"), "alice", "wonder", null);
    }

    // the user answering the panel of logon with OK or Cancel until interrupted:
    // the panel may not yet be waiting
    static Thread user(final logon11 logon, final String userId, final String password, final boolean fOk)
    {
        Thread user = new Thread()
        {
            public void run()
            {
                // The thread answers every 100 ms until it is interrupted, because the panel may
                // appear late or be shown again.
                for (;;)
                {
                    if (logon.getComponentCount() > 0)
                    {
                        // Panel components 2 and 3 are taken as the user ID and password fields,
                        // and 4 and 5 as the OK and Cancel buttons.
                        Container panel = (Container)logon.getComponent(0);
                        ((TextField)panel.getComponent(2)).setText(userId);
                        ((TextField)panel.getComponent(3)).setText(password);
                        Component button = panel.getComponent(fOk ? 4 : 5);
                        // The ActionEvent is dispatched straight to the button, so no real click
                        // or focus is needed.
                        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
                            ((Button)button).getActionCommand()));
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt that lands outside the sleep leaves the flag set, so the
                        // next sleep throws at once and the thread still ends.
                        return;
                    }
                }
            }
        };
        user.start();
        return user;
    }

    // logon11 as master11.run joins it
    logon11 logon(int port, String userId, String password, boolean fOk) throws Exception
    {
        logon11 logon = new logon11();
        logon.setStub(testhost.stub("Port", String.valueOf(port)));
        logon.init();
        Thread user = user(logon, userId, password, fOk);
        // start runs while this thread holds logon's monitor, so a notify on logon made while
        // holding that monitor cannot come before the wait begins. The wait gives up after 15 s,
        // and the caller then checks the status.
        synchronized (logon)
        {
            logon.start();
            logon.wait(15000);
        }
        user.interrupt();
        return logon;
    }

    @Test
    public void rightUserAndPasswordLogOn() throws Exception
    {
        int mark = testhost.printed.length();
        logon11 logon = logon(host.logonPort, "alice", "wonder", true);
        assertTrue(logon.getLogonStatus());
        assertEquals("alice", logon.getUserId());
        assertEquals("wonder", logon.getPassword());
        testhost.awaitPrinted(mark, "logon");
        logon.stop();
    }

    @Test
    public void wrongPasswordFails() throws Exception
    {
        int mark = testhost.printed.length();
        logon11 logon = logon(host.logonPort, "alice", "wander", true);
        testhost.awaitPrinted(mark, "logon failed: wrong password");
        assertFalse(logon.getLogonStatus());
        logon.stop();
    }

    @Test
    public void cancelSendsZerosAndFails() throws Exception
    {
        int mark = testhost.printed.length();
        logon11 logon = logon(host.logonPort, "alice", "wonder", false);
        testhost.awaitPrinted(mark, "logon cancelled");
        assertFalse(logon.getLogonStatus());
        logon.stop();
    }

    @Test
    public void hostClosingTheConnectionFailsTheLogon() throws Exception
    {
        // closingPort accepts the connection and closes it at once, so the logon sees the
        // connection end before any exchange.
        logon11 logon = logon(testhost.closingPort(), "alice", "wonder", true);
        assertFalse(logon.getLogonStatus());
        logon.stop();
    }

    // a user ID and a password longer than the 16 bytes that the protocol
    // holds log on, and the whole start logs on to the control port with them
    @Test
    public void longUserIdAndPasswordLogOnAndStart() throws Exception
    {
        String userId = "alice.pleasance.liddell@wonderland.example";
        String password = "down the rabbit-hole and through the looking-glass";
        File web = Files.createTempDirectory("web").toFile();
        // This host gets the long credentials and its own folder, whose page points master11 at
        // that host's logon and control ports.
        dochost longHost = testhost.host(web, new File("stubs/screen.txt"), userId, password, null);
        testhost.page(web, "Port", String.valueOf(longHost.logonPort), "ControlPort", String.valueOf(longHost.controlPort));
        int mark = testhost.printed.length();
        appletviewer viewer = new appletviewer();
        viewer.load(new URL("http://127.0.0.1:" + longHost.httpPort + "/ctrl11.html"));
        final master11 m = (master11)viewer.applet;
        // The user thread answers master11's own logon panel rather than a separately built one.
        Thread user = user(m.logonApplet, userId, password, true);
        testhost.await("started", () -> m.fStarted);
        user.interrupt();
        // Both host lines must appear in this order: the logon, then the control session that
        // follows it.
        testhost.awaitPrinted(mark, "logon", "control session");
        viewer.frame.dispose();
    }
}
