/*
 * Stand-in for the browser and its Java plug-in, which can't be had for this
 * JDK. "appletviewer URL" reads the page, makes the applet that its <applet>
 * tag names by code= from the class path, in a Frame of the tag's size, and
 * gives it the page's params, its code base (the page's folder) and document
 * base; it calls init and start once the frame shows. Its AppletContext gives
 * images through the Toolkit, prints each status line on standard output and
 * follows showDocument(url) later on the AWT event thread: the current applet
 * is stopped and destroyed and that page loaded in its place. Closing the
 * window stops and destroys the applet and exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class appletviewer implements AppletStub, AppletContext
{
    static final Pattern APPLET = Pattern.compile("<applet([^>]*)>(.*?)</applet>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern PARAM = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^\\s>]+)");

    Frame frame = new Frame("Desktop On-Call");
    Applet applet;
    URL documentBase;
    URL codeBase;
    Hashtable params = new Hashtable();

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.out.println("usage: appletviewer URL-of-page");
            System.exit(2);
        }
        new appletviewer().load(new URL(args[0]));
    }

    public appletviewer()
    {
        frame.setLayout(null);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                unload();
                System.exit(0);
            }
        });
    }

    // tag attributes or param, names in lower case
    static Hashtable attributes(String text)
    {
        Hashtable attributes = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
        {
            attributes.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
        return attributes;
    }

    void load(URL page) throws Exception
    {
        InputStream in = page.openStream();
        String text = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();

        Matcher tag = APPLET.matcher(text);
        if (!tag.find())
        {
            throw new IOException("no <applet> tag in " + page);
        }
        Hashtable tagAttributes = attributes(tag.group(1));
        params = new Hashtable();
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find())
        {
            Hashtable p = attributes(param.group(1));
            params.put(((String)p.get("name")).toLowerCase(), p.get("value"));
        }
        documentBase = page;
        codeBase = new URL(page, ".");

        String code = (String)tagAttributes.get("code");
        if (code.endsWith(".class"))
        {
            code = code.substring(0, code.length() - 6);
        }
        int width = Integer.parseInt((String)tagAttributes.get("width"));
        int height = Integer.parseInt((String)tagAttributes.get("height"));

        applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame.add(applet);
        frame.setVisible(true);
        Insets insets = frame.getInsets();
        frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        applet.setBounds(insets.left, insets.top, width, height);
        frame.validate();

        applet.init();
        applet.start();
    }

    void unload()
    {
        if (applet != null)
        {
            applet.stop();
            applet.destroy();
            frame.remove(applet);
            applet = null;
        }
    }

    // AppletStub
    public boolean isActive()
    {
        return applet != null;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return (String)params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    // AppletContext
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showStatus(String status)
    {
        System.out.println(status);
    }

    public void showDocument(final URL url)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                unload();
                try
                {
                    load(url);
                }
                catch (Exception e)
                {
                    System.out.println("can't load " + url + ": " + e);
                }
            }
        });
    }

    public void showDocument(URL url, String target)
    {
        showDocument(url);
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration getApplets()
    {
        return new Vector().elements();
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator getStreamKeys()
    {
        return new Vector().iterator();
    }
}
