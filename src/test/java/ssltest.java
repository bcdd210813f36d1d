/*
 * Makes two self-signed PKCS12 keystores with the JDK's keytool, trusts only one of them through
 * the javax.net.ssl system properties, and opens sslsock connections to a host serving each in
 * turn.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

// The SSL job: sslsock to a TLS control port whose certificate the JVM trusts,
// and to one it doesn't.
public class ssltest
{
    static File store(File dir, String name) throws Exception
    {
        File store = new File(dir, name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return store;
    }

    @Test
    public void trustedHostConnectsAndUntrustedGivesNull() throws Exception
    {
        File dir = Files.createTempDirectory("ssl").toFile();
        File trusted = store(dir, "trusted");
        File untrusted = store(dir, "untrusted");
        System.setProperty("javax.net.ssl.trustStore", trusted.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        File screen = new File("stubs/screen.txt");

        dochost host = testhost.host(new File("web"), screen, null, null, trusted.getPath());
        Socket socket = new sslsock().openSocket("127.0.0.1", host.controlPort);
        assertNotNull(socket);
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] { 5, 0, 0, 0, 0, 0, 0, 0, 0, 0 });   // INIT, no guest size
        out.flush();
        byte[] header = new byte[7];
        InputStream in = socket.getInputStream();
        // read may return fewer bytes than asked for, so the loop repeats until all 7 have come.
        for (int n = 0; n < 7;)
            n += in.read(header, n, 7 - n);
        // The reply starts with 5, like the request, then gives width 0x0280 = 640 and height
        // 0x01e0 = 480, low byte first.
        assertArrayEquals(new byte[] { 5, 0, (byte)0x80, 2, (byte)0xe0, 1, 0 }, header);   // 640x480
        socket.close();

        host = testhost.host(new File("web"), screen, null, null, untrusted.getPath());
        // With a certificate outside the trust store, openSocket returns null instead of a socket.
        assertNull(new sslsock().openSocket("127.0.0.1", host.controlPort));
    }
}
