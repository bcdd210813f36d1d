/*
 * Shows a light-gray panel that asks for a user ID and a password, then reports the user's choice
 * to the logon11 applet that created it. The panel is its own layout manager: calcLayout measures
 * each child once and caches a point and a size for it, and layoutContainer and
 * preferredLayoutSize reuse those values. OK, Enter in either field, or Cancel reaches
 * actionPerformed, which sets fOk and calls the applet's notifyIdPasswordEvent. The waiting thread
 * then reads the outcome through getUserId, getPassword and isOk. Call init before each prompt so
 * old text and flags are cleared.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class idpass11 extends Panel implements LayoutManager, ActionListener
{
    final String Copyright = "Licensed Materials - Property of Northwind   26L4430 (C) Copyright Northwind Systems 1997, 1998   All rights reserved.   US Government Users Restricted Rights Use, duplication or disclosure   restricted by GSA ADP Schedule Contract with Northwind Systems.";

    // Format
    private static final int margin = 15;
    /**
     * margin is the labels' left inset; gap (10) separates rows and columns and is also the right
     * and bottom inset; gap2 (5) pads above and below the title.
     */
    private static final int gap    = 10;
    private static final int gap2   = 5;

    private static final int MAX_TEXTFIELD = 16;

    // Component
    private String stringTitle;
    private Label  labelUid;
    private Label  labelPassword;
    private TextField textUid;
    private TextField textPassword;
    private Button buttonOk;
    private Button buttonCancel;

    // Layout
    private Dimension panelSize;
    private Point panelPoint;
    private Dimension stringTitleSize;
    private Point stringTitlePoint;
    private Dimension labelUidSize;
    private Point labelUidPoint;
    private Dimension labelPasswordSize;
    private Point labelPasswordPoint;
    private Dimension textUidSize;
    private Point textUidPoint;
    private Dimension textPasswordSize;
    private Point textPasswordPoint;
    private Dimension buttonOkSize;
    private Point buttonOkPoint;
    private Dimension buttonCancelSize;
    private Point buttonCancelPoint;
    /**
     * Becomes true once calcLayout has filled the points and sizes above, which stay null until
     * then, so layoutContainer, preferredLayoutSize and paint test it first; it is never cleared,
     * so later font or label changes are not re-measured.
     */
    private boolean fLayout;

    /**
     * True after the last action was OK or Enter with a user ID; the getters hand out input only
     * while it is true and fCancel is false.
     */
    private boolean fOk;
    private boolean fCancel;

    private logon11 logonPanel;

    private mrimain mri = new mrimain();

    public idpass11(
    logon11 logonPanel
    )
    {
        fLayout = false;
        this.logonPanel = logonPanel;

        setBackground(Color.lightGray);

        stringTitle		= mri.strIdPassTitle;
        labelUid        = new Label(mri.strIdPassUserId);
        labelPassword   = new Label(mri.strIdPassPassword);
        textUid         = new TextField(MAX_TEXTFIELD);
        textPassword    = new TextField(MAX_TEXTFIELD);
        // The OK button gets an empty label, so its action command is the empty string, and
        // actionPerformed uses that to tell it from Cancel, whose command is "Cancel".
        buttonOk		= new Button("");
        buttonCancel	= new Button("Cancel");

        // set mask char
        textPassword.setEchoChar('*');

        // With the panel as its own layout manager, AWT calls layoutContainer and
        // preferredLayoutSize here; addLayoutComponent and removeLayoutComponent do nothing
        // because positions come only from the cached fields.
        setLayout(this);
        add(labelUid);
        add(labelPassword);
        add(textUid);
        add(textPassword);
        add(buttonOk);
        add(buttonCancel);

        textUid.addActionListener(this);
        textPassword.addActionListener(this);
        buttonOk.addActionListener(this);
        buttonCancel.addActionListener(this);
    }

    /**
     * Clears both fields and the result flags, so a prompt repeated after a failed attempt starts
     * empty and isOk reads false until the user acts again.
     */
    public void init()
    {
        this.textUid.setText("");
        this.textPassword.setText("");
        this.fCancel = false;
        this.fOk = false;
        return;
    }

    /**
     * Builds the cache on first use, places each child at its cached bounds, then moves this panel
     * to (20, 20) in its parent at the computed size.
     */
    public void layoutContainer(Container parent)
    {
        if (!this.fLayout)
            calcLayout();
        this.labelUid.setBounds(this.labelUidPoint.x, this.labelUidPoint.y,
            this.labelUidSize.width, this.labelUidSize.height);
        this.labelPassword.setBounds(this.labelPasswordPoint.x, this.labelPasswordPoint.y,
            this.labelPasswordSize.width, this.labelPasswordSize.height);
        this.textUid.setBounds(this.textUidPoint.x, this.textUidPoint.y,
            this.textUidSize.width, this.textUidSize.height);
        this.textPassword.setBounds(this.textPasswordPoint.x, this.textPasswordPoint.y,
            this.textPasswordSize.width, this.textPasswordSize.height);
        this.buttonOk.setBounds(this.buttonOkPoint.x, this.buttonOkPoint.y,
            this.buttonOkSize.width, this.buttonOkSize.height);
        this.buttonCancel.setBounds(this.buttonCancelPoint.x, this.buttonCancelPoint.y,
            this.buttonCancelSize.width, this.buttonCancelSize.height);
        this.setBounds(20, 20, panelSize.width, panelSize.height);
        return;
    }

    /**
     * Lays rows out top to bottom; for example, a 16-pixel title puts the first row at 5 + 16 + 5
     * + 10 + 2 = 38, and 23-pixel labels put the second at 38 + 23 + 10 = 71. Fields start right
     * of the wider label: a 60-pixel label gives 15 + 60 + 10 = 85, and a 140-pixel field makes
     * the panel 85 + 140 + 10 = 235 wide. Buttons sit at 71 + 23 + 10 = 104.
     */
    private void calcLayout()
    {
        // string title
        FontMetrics fm = getFontMetrics(getFont());
        this.stringTitleSize = new Dimension(fm.stringWidth(this.stringTitle),
            fm.getMaxAscent() + fm.getMaxDescent()); 

        this.labelUidSize = labelUid.getPreferredSize();
        this.labelPasswordSize = labelPassword.getPreferredSize();
        this.textUidSize = textUid.getPreferredSize();
        this.textPasswordSize = textPassword.getPreferredSize();
        this.buttonOkSize = buttonOk.getPreferredSize();
        this.buttonCancelSize = buttonCancel.getPreferredSize();

        this.panelSize = new Dimension(0, 0);
        this.stringTitlePoint = new Point(0, 0);
        this.labelUidPoint = new Point(0, 0);
        this.labelPasswordPoint = new Point(0, 0);
        this.textUidPoint = new Point(0, 0);
        this.textPasswordPoint = new Point(0, 0);
        this.buttonOkPoint = new Point(0, 0);
        this.buttonCancelPoint = new Point(0, 0);
        this.panelPoint = new Point(0, 0);

        // title
        this.stringTitlePoint.y = gap2;

        // user id label
        this.labelUidPoint.x = margin;
        this.labelUidPoint.y = this.stringTitlePoint.y + this.stringTitleSize.height + gap2 + gap + 2;

        // password label
        this.labelPasswordPoint.x = margin;
        this.labelPasswordPoint.y = this.labelUidPoint.y + this.labelUidSize.height + gap;

        // user id text
        this.textUidPoint.x = this.labelUidPoint.x + Math.max(this.labelUidSize.width, 
            this.labelPasswordSize.width) + gap;
        this.textUidPoint.y = this.labelUidPoint.y;

        // password text
        this.textPasswordPoint.x = this.textUidPoint.x;
        this.textPasswordPoint.y = this.labelPasswordPoint.y;

        // panel
        this.panelSize.width = this.textUidPoint.x + 
            Math.max(this.textUidSize.width, this.textPasswordSize.width) + gap;

        // string title
        this.stringTitlePoint.x = (panelSize.width - stringTitleSize.width) / 2;

        // ok button
        this.buttonOkPoint.x = (this.panelSize.width - 
            (this.buttonOkSize.width + this.buttonCancelSize.width + gap)) / 2;
        // Buttons are centred as one group of OK, gap and Cancel: with a 30-pixel OK and a
        // 60-pixel Cancel in a 235-pixel panel, OK starts at (235 - 100) / 2 = 67 and Cancel at 67
        // + 30 + 10 = 107.
        this.buttonOkPoint.y = this.textPasswordPoint.y + this.textPasswordSize.height + gap;

        // cancel button
        this.buttonCancelPoint.x = this.buttonOkPoint.x + this.buttonOkSize.width + gap;
        this.buttonCancelPoint.y = this.buttonOkPoint.y;

        // panel
        this.panelSize.height= this.buttonOkPoint.y + this.buttonOkSize.height + gap;
        
        this.fLayout = true;

        return;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        if (!this.fLayout)
            calcLayout();
        return new Dimension(this.panelSize.width, this.panelSize.height);
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Draws a raised bevel (white top and left edges, gray bottom and right) and, once the layout
     * exists, a filled title bar with the title in white.
     */
    public void paint(Graphics g)
    {
        int w = getSize().width - 1;
        int h = getSize().height - 1;

        // draw base line
        g.setColor(Color.white);
        g.drawLine(0, 0, w, 0);
        g.drawLine(0, 0, 0, h);
        g.setColor(Color.gray);
        g.drawLine(0, h, w, h);
        g.drawLine(w, 0, w, h);

        // draw title bar
        if (fLayout) {
            // The bar ends gap2 below the title box, 5 + 16 + 5 = 26 in the example above, with a
            // light-gray and then a white line under it.
            int titleH = this.stringTitlePoint.y + this.stringTitleSize.height + gap2;
            g.setColor(Color.lightGray);
            g.drawLine(0, titleH, w, titleH);
            g.setColor(Color.white);
            g.drawLine(0, titleH + 1, w, titleH + 1);
            g.setColor(new Color(0, 0, 128));	// navy blue
            g.fillRect(1, 1, w - 1, titleH - 1);
            g.setColor(Color.white);
            g.drawString(this.stringTitle, this.stringTitlePoint.x, this.stringTitlePoint.y +
                g.getFontMetrics().getMaxAscent());
        }

        return;
    }

    public void initFocus()
    {
        this.textUid.requestFocus();
        return;
    }

    /**
     * OK is recognised by the OK button's empty command or by an event from a text field, whose
     * command is its current text and so need not be empty. An empty user ID keeps the prompt open
     * without notifying the applet; Cancel always notifies, with fOk false.
     */
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals("") ||
        event.getSource() == this.textUid || event.getSource() == this.textPassword) {
            // pressed enter or ok button
            this.fOk = true;
            if (!this.textUid.getText().equals(""))
                this.logonPanel.notifyIdPasswordEvent(this.fOk);		// id, password entered
            else
                this.textUid.requestFocus();							// user id required
        }
        else {
            // cancel
            this.fOk = false;
            this.logonPanel.notifyIdPasswordEvent(this.fOk);			// cancel
        }

        return;
    }

    /**
     * Returns the typed text only after an accepted OK, otherwise an empty string, which negotiate
     * turns into a zero-length byte array.
     */
    public String getUserId()
    {
        if (this.fOk && !this.fCancel)
            return this.textUid.getText();
        else
            return "";
    }

    public String getPassword()
    {
        if (this.fOk && !this.fCancel)
            return this.textPassword.getText();
        else
            return "";
    }

    public boolean isOk()
    {
        if (this.fOk && !this.fCancel)
            return true;
        else
            return false;
    }

} // class idpass11
