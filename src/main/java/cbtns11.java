/*
 * Builds an applet that shows a vertical column of image buttons for one of three keyboard tables,
 * chosen by the "Keyboard" parameter, and acts as its own layout manager. init picks a pair of
 * parallel tables of image names and key ids, loads each image with a size prefix taken from
 * "KeySize", and records where the special keys sit in the keys array. A null image name marks a
 * separator between groups. layoutContainer stacks the buttons and caches the panel size, and
 * paint draws one raised block per group using the same arithmetic. Button events pass through
 * notifyEvent to an optional listener, and then the toggle modifier keys are cleared.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;

public class cbtns11 extends Applet implements LayoutManager {

    static final String Copyright=
     "Licensed Materials - Property of Example Vendor   "+
     "26L4430 (C) Copyright Example Vendor Ltd. 1997, 1998   "+
     "All rights reserved.   "+
     "US Government Users Restricted Rights "+
     "Use, duplication or disclosure   "+
     "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

    /**
     * Key ids are passed to each button and used as the index into helpMri.buttonHelp; KEY_NONE
     * marks a separator slot.
     */
    static final int KEY_NONE=0;
    static final int KEY_CONTROL=1;
    static final int KEY_ALT=2;
    static final int KEY_KANJI=3;
    static final int KEY_ZENHAN=4;
    static final int KEY_MUKENKAN=5;
    static final int KEY_HENKAN=6;
    static final int KEY_INSERT=7;
    static final int KEY_LARGE=8;
    static final int KEY_SMALL=9;
    static final int KEY_RESIZE=10;
    static final int KEY_256_COLOR=11;
    static final int KEY_MOUSE=12;
    static final int KEY_FILE=13;
    static final int KEY_QUIT=14;
    static final int KEY_GRAPH=15;
    static final int KEY_KANA=16;
    static final int KEY_NFER=17;
    static final int KEY_XFER=18;
    static final int KEY_OPTION=19;
    static final int KEY_COMMAND=20;
    static final int KEY_EISU=21;

    /**
     * Each table pairs with the id array below it: entry i gives the image and id of slot i, and a
     * null name must pair with KEY_NONE or init prints an error and stops. This table has 11 slots
     * with one separator at index 3.
     */
    static final String[] keyGifIBM={ "ctrl.gif","alt.gif","insert.gif",null,
     "up.gif" ,"down.gif" ,"resize.gif" ,"color.gif" ,
     "mouse.gif" ,"file.gif" ,"quit.gif" };
    static final int[] keyIdIBM={ KEY_CONTROL,KEY_ALT,KEY_INSERT,KEY_NONE,
     KEY_LARGE,KEY_SMALL,KEY_RESIZE,KEY_256_COLOR,
     KEY_MOUSE,KEY_FILE,KEY_QUIT };

    /**
     * 16 slots with separators at indices 2 and 8; it holds a graph key but no alt key, and both
     * reach keyIndexAlt.
     */
    static final String[] keyGifNEC={ "ctrl.gif" ,"grph.gif" ,null,"kanji.gif" ,
     "kana.gif" ,"nfer.gif" ,"xfer.gif" ,
     "insert.gif" ,null,"up.gif" ,"down.gif" ,"resize.gif" ,
     "color.gif" ,"mouse.gif" ,"file.gif" ,"quit.gif" };
    static final int[] keyIdNEC={ KEY_CONTROL,KEY_GRAPH,KEY_NONE,KEY_KANJI,
     KEY_KANA,KEY_NFER,KEY_XFER,
     KEY_INSERT,KEY_NONE,KEY_LARGE,KEY_SMALL,KEY_RESIZE,
     KEY_256_COLOR,KEY_MOUSE,KEY_FILE,KEY_QUIT };

    /**
     * 9 slots with a separator at index 3; there are no mouse or file keys, so those indices stay
     * -1 for this layout.
     */
    static final String[] keyGifMac={ "ctrlmac.gif","option.gif","command.gif",null,
     "up.gif" ,"down.gif" ,"resize.gif" ,"color.gif" ,
     "quit.gif" };
    static final int[] keyIdMac={ KEY_CONTROL,KEY_OPTION,KEY_COMMAND,KEY_NONE,
     KEY_LARGE,KEY_SMALL,KEY_RESIZE,KEY_256_COLOR,KEY_QUIT };

    /**
     * Its buttonHelp array is indexed by key id to give each button its help text.
     */
    private bmristr helpMri=new bmristr();

    /**
     * Pixel spacings shared by layoutContainer and paint; MARGIN+1 is the inset on each side.
     */
    static final int GAP=4;
    static final int MARGIN=4;

    private String[] keyGifs;
    private int[] keyIds;
    private cbtn11[] keys;
    /**
     * Stays null if init stops on a bad KeySize; paint checks it before drawing any blocks.
     */
    private Dimension keySize;
    /**
     * Set by layoutContainer and reused by preferredLayoutSize.
     */
    private Dimension panelSize;

    /**
     * Indices into keys for special buttons, -1 when the chosen layout lacks that key; if two
     * slots share an id, the later one wins.
     */
    private int keyIndexMouse=-1;
    private int keyIndexResize=-1;
    private int keyIndexAlt=-1;
    private int keyIndexControl=-1;
    private int keyIndexCommand=-1;
    private int keyIndexFileTransfer=-1;
    private int keyIndexSmall=-1;
    private int keyIndexLarge=-1;

    private boolean fEnableFileTransfer=false;

    private master11 listener;

    public void init() {

        // Any value other than "NEC" or "Mac" selects the IBM tables.
        String keyboard=getParameter("Keyboard");
        if (keyboard.equals("NEC")) {
            keyGifs=keyGifNEC;
            keyIds=keyIdNEC;
        }
        else if (keyboard.equals("Mac")) {
            keyGifs=keyGifMac;
            keyIds=keyIdMac;
        }
        else {
            keyGifs=keyGifIBM;
            keyIds=keyIdIBM;
        }
        // Same length as the tables; separator slots stay null, and layoutContainer and paint rely
        // on that.
        keys=new cbtn11[keyGifs.length];

        String gifPrefix;
        // Picks the button size and the prefix put before every image name, e.g. size 1 loads
        // "mctrl.gif" at 38x29. Any other value returns before any button is added.
        switch(Integer.valueOf(getParameter("KeySize")).intValue()) {
            case 0:
                keySize=new Dimension(50,38);
                gifPrefix="l";
                break;
            case 1:
                keySize=new Dimension(38,29);
                gifPrefix="m";
                break;
            case 2:
                keySize=new Dimension(26,20);
                gifPrefix="s";
                break;
            default:
                System.out.println("invalid 'size' parameter");
                return;
        }

        // "Resample" gives 0 and anything else gives 1; the value is applied to the resize button
        // after the loop.
        int setIdReduction;
        if (getParameter("Reduction").equals("Resample"))
            setIdReduction=0;
        else
            setIdReduction=1;

        setLayout(this);

        for (int i=0;i<keyGifs.length;++i) {

            // Every key auto-repeats except the mouse and resize keys.
            boolean fAutoRepeat=false;
            if (keyIds[i]==KEY_MOUSE)
                keyIndexMouse=i;
            else if (keyIds[i]==KEY_RESIZE)
                keyIndexResize=i;
            else
                fAutoRepeat=true;

            // Only the alt-like, control and command keys toggle, and their indices are kept so
            // that resetToggleKeys can release them.
            boolean fToggle=true;
            if (keyIds[i]==KEY_ALT ||
                    keyIds[i]==KEY_GRAPH ||
                    keyIds[i]==KEY_OPTION)
                keyIndexAlt=i;
            else if (keyIds[i]==KEY_CONTROL)
                keyIndexControl=i;
            else if (keyIds[i]==KEY_COMMAND)
                keyIndexCommand=i;
            else
                fToggle=false;

            if (keyIds[i]==KEY_FILE)
                keyIndexFileTransfer=i;

            if (keyIds[i]==KEY_SMALL)
                keyIndexSmall=i;
            if (keyIds[i]==KEY_LARGE)
                keyIndexLarge=i;

            // A null name with a real id, or a name with KEY_NONE, means the two tables are out of
            // step; init stops, and the remaining slots are left without buttons.
            if (keyGifs[i]==null) {
                if (keyIds[i]!=KEY_NONE) {
                    System.out.println("key array index error");
                    return;
                }
                keys[i]=null;
            }

            else {
                if (keyIds[i]==KEY_NONE) {
                    System.out.println("key array index error");
                    return;
                }

                keys[i]=new cbtn11(getImage(getCodeBase(),gifPrefix+keyGifs[i]),
                 keyIds[i],fAutoRepeat,fToggle,helpMri.buttonHelp[keyIds[i]],this);
                add(keys[i]);
            }
        }

        // These run only when the loop finishes: the resize button gets the Reduction setting, and
        // the file, small and large buttons start disabled.
        if (keyIndexResize!=-1)
            keys[keyIndexResize].setSetId(setIdReduction);
        if (keyIndexFileTransfer!=-1)
            keys[keyIndexFileTransfer].disable();
        if (keyIndexSmall!=-1)
            keys[keyIndexSmall].disable();
        if (keyIndexLarge!=-1)
            keys[keyIndexLarge].disable();

    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void paint(Graphics g) {

        g.setColor(new Color(224,224,224));
        g.fillRect(0,0,getSize().width,getSize().height);
        if (keySize==null)
            return;

        // one raised block per group of keys, groups split by null entries
        g.setColor(new Color(48,48,48));
        // Mirrors layoutContainer, but ends each block MARGIN+1 below its last key. For 38x29 IBM
        // keys the first block covers 0 to 97, since three keys end at 92 and 5 is added. The next
        // block starts at 101 and ends at 314.
        int blockTop,blockBottom;
        blockTop=0;
        blockBottom=MARGIN+1;
        for (int i=0;i<keys.length;++i)
            if (keys[i]==null) {
                int width=keySize.width+10;
                g.fill3DRect(0,blockTop,width,
                 blockBottom-blockTop+MARGIN+1,true);
                blockTop=blockBottom+MARGIN+GAP+1;
                blockBottom+=14;
            }
            else
                blockBottom+=keySize.height;
        int width=keySize.width+10;
        g.fill3DRect(0,blockTop,width,
         blockBottom-blockTop+MARGIN+1,true);
    }

    public void setListener(master11 listener) {
        this.listener=listener;
    }

    /**
     * The listener always sees the event first. Any event with a real button id then clears the
     * toggles, through the listener if one is set and otherwise locally.
     */
    public void notifyEvent(int buttonId,int keyEventId,int mouseEventId) {
        if (listener!=null)
            listener.notifyKeyEvent(buttonId,keyEventId,mouseEventId);
        if (buttonId!=KEY_NONE) {
            if (listener!=null)
                listener.resetToggleKeys();
            else
                resetToggleKeys();
        }
    }

    public void resetToggleKeys() {
        if (keyIndexAlt!=-1)
            keys[keyIndexAlt].setToggle(false);
        if (keyIndexControl!=-1)
            keys[keyIndexControl].setToggle(false);
        if (keyIndexCommand!=-1)
            keys[keyIndexCommand].setToggle(false);
    }

    /**
     * Places each button at x=MARGIN+1, one below another; a separator adds 14 pixels instead. The
     * panel width adds 10 for the inset on both sides.
     */
    public void layoutContainer(Container target) {
        int lastY=MARGIN+1;
        for (int i=0;i<keys.length;++i)
            if (keys[i]==null)
                lastY+=14;
            else {
                keys[i].setBounds(MARGIN+1,lastY,keySize.width,keySize.height);
                lastY+=keySize.height;
            }
        panelSize=new Dimension(10+keySize.width,lastY+MARGIN+1);
    }

    /**
     * No separate minimum; the panel needs its full computed size.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Lays out on first use when nothing is cached, and returns a new Dimension so the caller
     * cannot alter panelSize.
     */
    public Dimension preferredLayoutSize(Container parent) {
        if (panelSize==null)
            layoutContainer(parent);
        return new Dimension(panelSize.width,panelSize.height);
    }

    /**
     * Positions come from the keys array, not from the components registered here, so both hooks
     * do nothing.
     */
    public void addLayoutComponent(String name,Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

}
