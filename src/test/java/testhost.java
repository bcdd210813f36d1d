/*
 * Captures everything printed on standard output into one buffer that tests mark and search. It
 * also builds byte streams, param pages and browser stubs, starts dochost instances on loopback
 * ports, and polls conditions with a fixed timeout. The capture is installed when the class is
 * first used, so anything printed before then is not in printed.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

// What the tests share: a dochost on free loopback ports, pages and stubs
// with chosen params, and the lines printed on standard output.
public class testhost
{
    /**
     * A StringBuffer is used because host and applet threads append to it while test threads read
     * it.
     */
    static final StringBuffer printed = new StringBuffer();

    static
    {
        final PrintStream original = System.out;
        // Each byte goes into printed and on to the real output, and the stream flushes
        // automatically.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                // Each byte becomes one char, so ASCII text is kept as it is, but a multi-byte
                // character lands as several chars.
                printed.append((char)b);
                original.write(b);
            }
        }, true));
    }

    // the values as a stream of bytes
    static ByteArrayInputStream bytes(int... values)
    {
        byte[] stream = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            stream[i] = (byte)values[i];
        return new ByteArrayInputStream(stream);
    }

    static int[] join(int[]... parts)
    {
        int n = 0;
        for (int[] part : parts)
            n += part.length;
        int[] all = new int[n];
        n = 0;
        for (int[] part : parts)
            for (int v : part)
                all[n++] = v;
        return all;
    }

    static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick a port. Closing it at once leaves the port free for
        // the listener that binds it later.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    // a port whose listener takes each connection and closes it at once
    static int closingPort() throws IOException
    {
        final ServerSocket socket = new ServerSocket(0);
        Thread closer = new Thread()
        {
            public void run()
            {
                try
                {
                    for (;;)
                        socket.accept().close();
                }
                catch (IOException e)
                {
                }
            }
        };
        // As a daemon, the accept loop does not keep the JVM running after the tests end.
        closer.setDaemon(true);
        closer.start();
        return socket.getLocalPort();
    }

    static dochost host(File web, File screen, String userId, String password, String store) throws Exception
    {
        dochost host = new dochost();
        host.httpPort = freePort();
        host.logonPort = freePort();
        host.controlPort = freePort();
        host.web = web;
        host.screen = screen;
        host.userId = userId;
        host.password = password;
        host.store = store;
        // storePassword is always secret, the password that ssltest's keystores use.
        host.storePassword = "secret";
        host.start();
        return host;
    }

    // web/ctrl11.html with the given params changed, written into dir
    static void page(File dir, String... nameValues) throws IOException
    {
        String text = new String(Files.readAllBytes(new File("web/ctrl11.html").toPath()), "ISO-8859-1");
        for (int i = 0; i < nameValues.length; i += 2)
        {
            // Only the first param with that name has its value replaced. A name the page lacks
            // leaves the text unchanged, so no param is added.
            text = text.replaceFirst("name=\"" + nameValues[i] + "\" value=\"[^\"]*\"",
                "name=\"" + nameValues[i] + "\" value=\"" + nameValues[i + 1] + "\"");
        }
        Files.write(new File(dir, "ctrl11.html").toPath(), text.getBytes("ISO-8859-1"));
    }

    // the browser stand-in as a stub of a page on this machine, without a window
    static appletviewer stub(String... nameValues) throws IOException
    {
        appletviewer page = new appletviewer();
        page.codeBase = new URL("http://127.0.0.1/");
        for (int i = 0; i < nameValues.length; i += 2)
        {
            // Keys are lower-cased because appletviewer.getParameter lower-cases the name it looks
            // up.
            page.params.put(nameValues[i].toLowerCase(), nameValues[i + 1]);
        }
        return page;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 300 times, 50 ms apart (about 15 s), then checks once more, so a condition
        // met at the last moment still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    // each line, in this order, printed after mark
    static void awaitPrinted(final int mark, final String... lines) throws InterruptedException
    {
        await(String.join(", ", lines) + " in " + printed.substring(mark), new BooleanSupplier()
        {
            public boolean getAsBoolean()
            {
                int at = mark;
                for (String line : lines)
                {
                    // Each search starts where the previous line matched, so lines must appear in
                    // order but may have others between them. The trailing newline stops a line
                    // from matching the start of a longer line, though it can still match the tail
                    // of one.
                    at = printed.indexOf(line + "\n", at);
                    if (at < 0)
                        return false;
                }
                return true;
            }
        });
    }
}
