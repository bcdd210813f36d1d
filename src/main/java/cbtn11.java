/*
 * Draws its image stretched to fill the canvas inside a 3D border and reports presses to its
 * cbtns11 owner. Flags fixed at construction choose the report: toggles flip and send on or off,
 * non-repeating buttons alternate setId and send a select, others send a push. Entering shows the
 * help text through the owner.
 */
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

public class cbtn11 extends Canvas {

    static final String Copyright=
     "Licensed Materials - Property of Example Vendor   "+
     "26L4430 (C) Copyright Example Vendor Ltd. 1997, 1998   "+
     "All rights reserved.   "+
     "US Government Users Restricted Rights "+
     "Use, duplication or disclosure   "+
     "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

    private Image image;
    private int id;
    private boolean fAutoRepeat;
    private boolean fToggle;
    private String help;
    private cbtns11 parent;

    /**
     * Drawn as a sunken border when true; changes only for toggle buttons.
     */
    private boolean fToggleOn=false;
    private int setId=0;

    public cbtn11(Image image,int id,boolean fAutoRepeat,boolean fToggle,
     String help,cbtns11 parent) {
        this.image=image;
        this.id=id;
        this.fAutoRepeat=fAutoRepeat;
        this.fToggle=fToggle;
        this.help=help;
        this.parent=parent;
        setBackground(new Color(192,192,192));
        // Without this mask processMouseEvent would not receive mouse events when no listener is
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public boolean isFocusTraversable() {
        return false;
    }

    public void setSetId(int setId) {
        this.setId=setId;
    }

    public void setToggle(boolean fOn) {
        if (fToggle && fToggleOn!=fOn) {
            fToggleOn=fOn;
            repaint();
        }
    }

    public void paint(Graphics g) {
        int width=getSize().width;
        int height=getSize().height;
        g.drawImage(image,0,0,width,height,this);
        g.setColor(getBackground());
        // Raised is false while toggled on, so the border looks pressed in.
        g.draw3DRect(0,0,width-1,height-1,!fToggleOn);
    }

    protected void processMouseEvent(MouseEvent e) {
        if (isEnabled()) {
            if (e.getID()==MouseEvent.MOUSE_ENTERED)
                parent.showStatus(help);
            else if (e.getID()==MouseEvent.MOUSE_PRESSED) {
                if (fToggle) {
                    fToggleOn=!fToggleOn;
                    repaint();
                    parent.notifyEvent(master11.EVENT_TOGGLE,id,
                     fToggleOn ? master11.TOGGLE_ON : master11.TOGGLE_OFF);
                }
                else if (!fAutoRepeat) {
                    // Flips 0 to 1 or 1 to 0, so successive presses alternate the value sent.
                    setId=1-setId;
                    parent.notifyEvent(master11.EVENT_SELECT,id,setId);
                }
                else
                    parent.notifyEvent(master11.EVENT_PUSH,id,0);
            }
        }
        // Still passed on so registered mouse listeners also see the event.
        super.processMouseEvent(e);
    }

}
