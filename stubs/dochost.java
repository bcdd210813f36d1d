/*
 * Stand-in for the Desktop On-Call host, which can't be had here. It captures
 * no desktop: it plays a screen from a file of command bytes and prints on
 * standard output each event that the client sends. It listens on 127.0.0.1
 * only: HTTP serves the page and its art, the logon port and the control port
 * (TLS with --ssl) speak the exchanges that logon11 and master11 expect.
 *
 * usage: dochost [--http PORT] [--logon PORT] [--control PORT] [--size WxH]
 *                [--user ID --password PW] [--ssl STORE PASSWORD] [--web DIR] SCREENFILE
 *
 * The screen file: lines of hex bytes sent as they are (the command stream
 * that interp11.update reads), '#' comments, and 'sleep MS' lines between
 * commands. Each control session plays it again.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every field belongs to the one host, so all sessions share them: main sets the options before
 * start, and pointerX and pointerY are written by each session's event reader and read by each
 * player thread that draws the pointer.
 */
public class dochost
{
    int httpPort = 8080;
    int logonPort = 25345;
    int controlPort = 25346;
    int width = 640;
    int height = 480;
    /**
     * A null userId means no password protection; main accepts a user only together with a
     * password, so password is non-null whenever userId is.
     */
    String userId;
    String password;
    /**
     * A null store keeps the control port plain; the logon port is plain either way.
     */
    String store;
    String storePassword;
    File web = new File("web");
    File screen;

    InetAddress loopback;
    MD5dtoc2 md5 = new MD5dtoc2();
    /**
     * Gives each password exchange a fresh 4-byte seed, so a reply computed for one seed does not
     * match another.
     */
    SecureRandom random = new SecureRandom();
    int pointerX;                 // pointer position last reported by the client
    int pointerY;

    public static void main(String[] args) throws Exception
    {
        dochost host = new dochost();
        int i;
        // The loop stops one short of the end because the last argument is always the screen file.
        // Options that take a value advance i themselves, and an unknown word ends the loop.
        // Example: "--size 800x600 s.txt" leaves i at 2, the index of s.txt.
        for (i = 0; i < args.length - 1; i++)
        {
            String option = args[i];
            if (option.equals("--http"))
                host.httpPort = Integer.parseInt(args[++i]);
            else if (option.equals("--logon"))
                host.logonPort = Integer.parseInt(args[++i]);
            else if (option.equals("--control"))
                host.controlPort = Integer.parseInt(args[++i]);
            else if (option.equals("--size"))
            {
                String size = args[++i];
                // "800x600" splits at index 3 into width 800 and height 600. A size without 'x'
                // makes indexOf return -1, and substring then throws.
                host.width = Integer.parseInt(size.substring(0, size.indexOf('x')));
                host.height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
            }
            else if (option.equals("--user"))
                host.userId = args[++i];
            else if (option.equals("--password"))
                host.password = args[++i];
            else if (option.equals("--ssl"))
            {
                host.store = args[++i];
                host.storePassword = args[++i];
            }
            else if (option.equals("--web"))
                host.web = new File(args[++i]);
            else
                break;
        }
        // Usage fails when i did not land on the last argument, or when only one of --user and
        // --password was given.
        if (i != args.length - 1 || (host.userId == null) != (host.password == null))
        {
            System.out.println("usage: dochost [--http PORT] [--logon PORT] [--control PORT] [--size WxH]");
            System.out.println("               [--user ID --password PW] [--ssl STORE PASSWORD] [--web DIR] SCREENFILE");
            System.exit(2);
        }
        host.screen = new File(args[i]);
        host.start();
    }

    void start() throws Exception
    {
        // Every listener binds to this address, so nothing is reachable from another machine.
        loopback = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        http.start();

        ServerSocket control;
        // With a store, its PKCS12 keys become the server key for the control port. The null trust
        // managers and random source leave JSSE to use its defaults.
        if (store != null)
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(store);
            keys.load(in, storePassword.toCharArray());
            in.close();
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, storePassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            control = context.getServerSocketFactory().createServerSocket(controlPort, 50, loopback);
        }
        else
        {
            control = new ServerSocket(controlPort, 50, loopback);
        }
        // listen returns at once and each port gets its own accept thread, so start ends after
        // printing while the threads keep the JVM running.
        listen(new ServerSocket(logonPort, 50, loopback), false);
        listen(control, true);

        System.out.println("dochost: http " + httpPort + ", logon " + logonPort + ", control " + controlPort
            + (store != null ? " (TLS)" : "") + ", screen " + width + "x" + height
            + (userId != null ? ", password protection" : ""));
    }

    // HTTP: files of the web folder, query strings ignored
    void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // The decoded request path, with its leading slash, is resolved under the web folder. Any
        // path containing ".." gets a 404 before the file is read.
        File file = new File(web, path);
        if (path.indexOf("..") >= 0 || !file.isFile())
        {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".gif") ? "image/gif" : path.endsWith(".html") ? "text/html" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // a thread that takes the connections of a port, one thread a connection
    void listen(final ServerSocket server, final boolean fControl)
    {
        new Thread()
        {
            public void run()
            {
                for (;;)
                {
                    final Socket socket;
                    try
                    {
                        // When accept throws, for instance once the server socket is closed, the
                        // port's thread ends. A failed session is dropped silently and its socket
                        // is closed in either case.
                        socket = server.accept();
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                if (fControl)
                                    control(socket);
                                else
                                    logon(socket);
                            }
                            catch (IOException e)
                            {
                            }
                            try
                            {
                                socket.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }.start();
                }
            }
        }.start();
    }

    // the logon port: INIT, protection flag, the password exchange, SSL and file transfer flags, keep-alive
    void logon(Socket socket) throws IOException
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] init = new byte[2];
        // The client's two INIT bytes are read and their values ignored. The reply is 5, 0 and the
        // protection flag.
        in.readFully(init);
        out.write(new byte[] { 5, 0, (byte)(userId != null ? 1 : 0) });
        out.flush();
        if (userId != null && !authenticate(in, out, true))
            return;
        // This is sent only after a passed password check or when there is no protection. It holds
        // the SSL flag, set when the control port uses TLS, and a zero file-transfer flag.
        out.write(new byte[] { (byte)(store != null ? 1 : 0), 0 });
        out.flush();
        System.out.println("logon");
        // Reading to end of stream keeps the logon connection open until the client closes it. Any
        // bytes received are discarded as keep-alive traffic.
        while (in.read() != -1)
            ;
    }

    // seed, the client's 36-byte reply (user ID, digest, client stamp), the result
    boolean authenticate(DataInputStream in, OutputStream out, boolean fAck) throws IOException
    {
        byte[] seed = new byte[4];
        random.nextBytes(seed);
        out.write(seed);
        out.flush();

        byte[] reply = new byte[36];
        in.readFully(reply);
        // A reply of 36 zero bytes is the client cancelling, so it is checked before the fields
        // are compared.
        if (Arrays.equals(reply, new byte[36]))
        {
            System.out.println("logon cancelled");
            return false;
        }
        // Reply layout: bytes 0 to 15 are the padded user ID, 16 to 31 the client digest, and 32
        // to 35 the client's stamp.
        byte[] stamp = Arrays.copyOfRange(reply, 32, 36);
        byte[] padded = pad(password);
        boolean fUser = Arrays.equals(Arrays.copyOfRange(reply, 0, 16), pad(userId));
        // The client must send md5.MD5Trans of stamp, padded password and seed, 24 bytes in that
        // order. The host proves it knows the password by returning the same transform with seed
        // and stamp swapped.
        boolean fPassword = Arrays.equals(Arrays.copyOfRange(reply, 16, 32), md5.MD5Trans(join(stamp, padded, seed)));

        // Only the logon port sends this extra zero before the result; the control port goes
        // straight to the result byte.
        if (fAck)
            out.write(0);
        if (fUser && fPassword)
        {
            out.write(0);
            out.write(md5.MD5Trans(join(seed, padded, stamp)));
        }
        else
        {
            // Result 2 means a wrong user ID and 3 a wrong password. The user ID is checked first,
            // so a reply with both wrong gets 2.
            out.write(fUser ? 3 : 2);
            System.out.println("logon failed: wrong " + (fUser ? "password" : "user ID"));
        }
        out.flush();
        return fUser && fPassword;
    }

    // the 16-byte field of the reply and the digest input: cut or padded with zeros
    static byte[] pad(String s)
    {
        // Uses the platform default charset. "guest" becomes its 5 bytes plus 11 zeros, and a name
        // longer than 16 bytes is cut to 16.
        return Arrays.copyOf(s.getBytes(), 16);
    }

    static byte[] join(byte[] a, byte[] b, byte[] c)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(a, 0, a.length);
        bytes.write(b, 0, b.length);
        bytes.write(c, 0, c.length);
        return bytes.toByteArray();
    }

    // the control port: INIT, guest size, screen size and protection, the screen file, then the events
    void control(Socket socket) throws IOException
    {
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        byte[] guest = new byte[28];
        // The two INIT bytes and then an 8-byte guest header are read into the same buffer. Unless
        // those 8 bytes are all zero, 28 more bytes follow, overwriting them, and the content is
        // never used.
        in.readFully(guest, 0, 2);
        in.readFully(guest, 0, 8);
        if (!Arrays.equals(Arrays.copyOf(guest, 8), new byte[8]))
            in.readFully(guest, 0, 28);
        // Width and height go low byte first: 640 is sent as 0x80, 0x02 and 480 as 0xE0, 0x01.
        out.write(new byte[] { 5, 0, (byte)width, (byte)(width >> 8), (byte)height, (byte)(height >> 8),
            (byte)(userId != null ? 1 : 0) });
        out.flush();
        if (userId != null && !authenticate(in, out, false))
            return;
        System.out.println("control session");

        // After the handshake only this thread writes to the stream. It plays the screen file
        // once, then resends the pointer every 500 ms until a write fails or it is interrupted.
        Thread player = new Thread()
        {
            public void run()
            {
                try
                {
                    play(out);
                    for (;;)
                        pause(out, 500);
                }
                catch (IOException e)
                {
                }
            }
        };
        player.start();
        try
        {
            // events returns at end of stream, or throws on a read error. Either way the player is
            // interrupted, and its sleep then throws, even when the interrupt lands between
            // sleeps.
            events(in);
        }
        finally
        {
            player.interrupt();
        }
    }

    // send the screen file; a 'sleep MS' line waits, showing the pointer meanwhile
    void play(OutputStream out) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(screen));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            // Each line is cut at its first '#'. Lines that are blank after the cut are skipped.
            for (String line; (line = reader.readLine()) != null;)
            {
                if (line.indexOf('#') >= 0)
                    line = line.substring(0, line.indexOf('#'));
                StringTokenizer tokens = new StringTokenizer(line);
                if (!tokens.hasMoreTokens())
                    continue;
                String token = tokens.nextToken();
                if (token.equals("sleep"))
                {
                    // Bytes gathered so far are sent before waiting, so the client draws them
                    // during the sleep. The rest go out after the last line.
                    bytes.writeTo(out);
                    bytes.reset();
                    // "sleep 1200" pauses 500, 500 and then 200 ms, refreshing the pointer before
                    // each pause; "sleep 0" does not pause at all.
                    for (int ms = Integer.parseInt(tokens.nextToken()); ms > 0; ms -= 500)
                        pause(out, Math.min(ms, 500));
                    continue;
                }
                // Every other token is one hex byte. A value above ff keeps only its low 8 bits,
                // so "1ff" is written as ff.
                bytes.write(Integer.parseInt(token, 16));
                while (tokens.hasMoreTokens())
                    bytes.write(Integer.parseInt(tokens.nextToken(), 16));
            }
        }
        finally
        {
            reader.close();
        }
        bytes.writeTo(out);
        out.flush();
    }

    // Set Mouse Position at the pointer last reported (the client adds 1, its y runs down), then wait
    void pause(OutputStream out, int ms) throws IOException
    {
        // Converts the client's report back to host coordinates. With height 480 and a pointer
        // reported at (100, 50), x is 99 and y is 480-1-50-1 = 428. Before any report the pointer
        // sits at (0, 0), which gives x 0 and y 478.
        int x = Math.max(0, pointerX - 1);
        int y = Math.max(0, height - 1 - pointerY - 1);
        // The low bytes of x and y come first, then a byte holding the high nibble of x in its low
        // half and that of y in its high half. For (99, 428) the command is 71 63 AC 10, so each
        // coordinate carries 12 bits, up to 4095.
        out.write(new byte[] { 0x71, (byte)x, (byte)y, (byte)((x >> 8 & 15) | (y >> 8 & 15) << 4) });
        out.flush();
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new IOException("session ended");
        }
    }

    // print each event of the client by name
    void events(DataInputStream in) throws IOException
    {
        for (int code; (code = in.read()) != -1;)
        {
            // The low nibble of each event byte selects the event and the high nibble is its
            // detail. The cases below that compare the whole code assume a zero high nibble.
            int detail = code >> 4 & 15;
            switch (code & 15)
            {
                case 1:
                    System.out.println("terminate");
                    break;
                case 15:
                    System.out.println("watchdog");
                    break;
                case 6:
                    System.out.println("debug " + detail);
                    break;
                case 7:
                    System.out.println("control " + detail);
                    break;
                case 14:
                    System.out.println("lrm " + detail);
                    break;
                case 8:
                case 9:
                {
                    int state = in.readUnsignedByte();
                    int key = in.readUnsignedByte();
                    System.out.println("key " + (code == 8 ? "press" : "release") + " code=" + key + " state=" + state);
                    break;
                }
                case 2:
                case 3:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Even codes are presses and odd codes releases. Codes 2 and 3 are button 1,
                    // 10 and 11 button 2, and 12 and 13 button 3; one state byte follows.
                    System.out.println("button " + ((code & 1) == 0 ? "down " : "up ") + (code < 10 ? 1 : code < 12 ? 2 : 3)
                        + " state=" + in.readUnsignedByte());
                    break;
                case 4:
                case 5:
                {
                    // A move or drag carries three bytes in the same packing that pause writes: x
                    // low byte, y low byte, then the high nibbles. The bytes 63 AC 10 give x 99
                    // and y 428.
                    int low = in.readUnsignedShort();
                    int high = in.readUnsignedByte();
                    pointerX = (low >> 8) | (high & 15) << 8;
                    pointerY = (low & 0xff) | (high & 0xf0) << 4;
                    System.out.println((code == 4 ? "move" : "drag") + " x=" + pointerX + " y=" + pointerY);
                    break;
                }
                default:
                    System.out.println("unknown " + code);
                    break;
            }
        }
    }
}
