import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The logon job: logon11 against a host that asks for the password.
public class logontest
{
    static dochost host;

    @BeforeClass
    public static void startHost() throws Exception
    {
        host = testhost.host(new File("web"), new File("stubs/screen.txt"), "alice", "wonder", null);
    }

    // logon11 as master11.run joins it, the user answering its panel with OK or Cancel
    logon11 logon(final String userId, final String password, final boolean fOk) throws Exception
    {
        final logon11 logon = new logon11();
        logon.setStub(testhost.stub("Port", String.valueOf(host.logonPort)));
        logon.init();
        final boolean[] fDone = new boolean[1];
        Thread user = new Thread()
        {
            public void run()
            {
                // answer until the logon is over: the panel may not yet be waiting
                while (!fDone[0])
                {
                    if (logon.getComponentCount() > 0)
                    {
                        Container panel = (Container)logon.getComponent(0);
                        ((TextField)panel.getComponent(2)).setText(userId);
                        ((TextField)panel.getComponent(3)).setText(password);
                        Component button = panel.getComponent(fOk ? 4 : 5);
                        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
                            ((Button)button).getActionCommand()));
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        user.start();
        synchronized (logon)
        {
            logon.start();
            logon.wait(15000);
        }
        fDone[0] = true;
        return logon;
    }

    @Test
    public void rightUserAndPasswordLogOn() throws Exception
    {
        int mark = testhost.printed.length();
        logon11 logon = logon("alice", "wonder", true);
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
        logon11 logon = logon("alice", "wander", true);
        testhost.awaitPrinted(mark, "logon failed: wrong password");
        assertFalse(logon.getLogonStatus());
        logon.stop();
    }

    @Test
    public void cancelSendsZerosAndFails() throws Exception
    {
        int mark = testhost.printed.length();
        logon11 logon = logon("alice", "wonder", false);
        testhost.awaitPrinted(mark, "logon cancelled");
        assertFalse(logon.getLogonStatus());
        logon.stop();
    }
}
