package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Properties;

import oracle.ewt.lwAWT.BufferedApplet;
import oracle.ewt.lwAWT.BufferedDialog;
import oracle.ewt.lwAWT.BufferedFrame;
import oracle.ewt.lwAWT.LWButton;
import oracle.ewt.lwAWT.LWContainer;
import oracle.ewt.lwAWT.LWLabel;
import oracle.ewt.lwAWT.lwText.LWTextField;

/**
 * ICE Web Browser bean panel
 * @version 4.06
 */
public class ICEBrowser extends BufferedApplet implements Externalizable, WindowListener, ActionListener, PropertyChangeListener {
    private Browser browser;
    private BufferedFrame appFrame;         // standalone frame link
    private LWTextField textURL, enc, search;         // URL, encoding and search fields
    private LWLabel status;           // status line
    private LWContainer controls;         // top controls container
    private boolean visibleControl = true, visibleStatus = true;
    private String start_loc;
    private String prevSearchString = "";
    private int    prevSearch = -1;
    private Properties printProp = new Properties();
    /**
     * Component constructor <code>ICEBrowser</code>
     */
    public ICEBrowser() {
	    // With no frame there is no icon and no close handling. With no location the browser
	    // starts empty.
	    this(null,null);
    }

    /**
     * Component constructor <code>ICEBrowser</code>
     *
     * @param st_loc Start location
     * @param f A BufferedFrame for standalone
     */
     public ICEBrowser(String st_loc,BufferedFrame f) {
        super();
        start_loc = st_loc;
        appFrame = f;
        this.setLayout(new BorderLayout());
        
        // Only a standalone frame gets this listener, because windowClosing exits the whole VM,
        // which an embedded bean must not do.
        if(appFrame != null)
            appFrame.addWindowListener(this);

        if(appFrame != null) {
            URL url;

            if(File.separatorChar == '/') // '/' separator: use the larger icon
                url = getClass().getResource("ibicon48.gif");
            else
                url =getClass().getResource("ibicon32.gif");

            if(url != null) {
                appFrame.setIconImage(getToolkit().getImage(url));
            }
        }

        // Medium controls
        LWContainer toolBar = new LWContainer();
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
        toolBar.setFont(new Font("SansSerif",Font.BOLD,14));

        LWButton button;
        button = new LWButton("Back");
        button.addActionListener(this);
        toolBar.add(button);

        button = new LWButton("Forward");
        button.addActionListener(this);
        toolBar.add(button);

        button = new LWButton("Reload");
        button.addActionListener(this);
        toolBar.add(button);

        button = new LWButton("Stop");
        button.addActionListener(this);
        toolBar.add(button);

        button = new LWButton("Scroll");
        button.addActionListener(this);
        toolBar.add(button);

        button = new LWButton("Print");
        button.addActionListener(this);
        toolBar.add(button);

        enc = new LWTextField("<encoding>",12);
		enc.setFont(new Font("SansSerif",Font.PLAIN,12));
        enc.addActionListener(this);
        toolBar.add(enc);

        search = new LWTextField("<search>",12);
		search.setFont(new Font("SansSerif",Font.PLAIN,12));
        search.addActionListener(this);
        toolBar.add(search);

        // Url line
        LWContainer urlBar = new LWContainer();
        urlBar.setLayout(new FlowLayout(FlowLayout.LEFT));
        textURL = new LWTextField(80);
        textURL.addActionListener(this);
        urlBar.add(textURL);

        // Controls
        controls = new LWContainer();  // Panel displayed on ICEBrowser creation
        controls.setLayout(new BorderLayout(  ));
        controls.setBackground(Color.lightGray);
        // Add the tool bar and the URL line to the controls
        controls.add("North",toolBar);
        controls.add("South",urlBar);

        // Progress line
        status = new LWLabel("ICE Browser 4.06",3);

        // --- Add panels to a browser ---
        this.add("North",controls);
        this.add("South",status);

        // Create browser
        browser = new Browser();
        // Set property change listener
        browser.addPropertyChangeListener(this);
        // Set browser component
        this.add("Center",browser);

        // Resize self
        this.setSize(300,400);

        // Navigation starts only after the browser exists and its listener is registered, so the
        // first status and title events are not lost.
        if(start_loc != null) {
            browser.gotoLocation(start_loc,"_top",null);
        }
    }

    /**
     * Called by ActionEvent listener
     *
     * @param evt Event
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();

        // Sources are checked before commands because a text field's action command is its text.
        // Typing "Back" into a field must not be taken as the Back button.
        if(evt.getSource() == textURL)
            browser.gotoLocation(textURL.getText());
        else if(evt.getSource() == enc)
            browser.setEncoding(enc.getText()); // Set page encoding
        else if(evt.getSource() == search) {
            String str = search.getText();
            // A new search string restarts from -1, the start of the document. Repeating the same
            // string passes the last result back, so each Enter finds the next match.
            if(!str.equals(prevSearchString)) {
                prevSearchString = str;
                prevSearch = -1;
            }
            prevSearch = browser.search(prevSearch,str,false);
        }
        else if(cmd.equals("Scroll"))
        {
            // XOR with 1 flips only the lowest bit of the scroll mode, so each press toggles
            // between two modes (0 becomes 1, 1 becomes 0) and leaves any higher bits alone.
            browser.setScrollMode(browser.getScrollMode()^1);
        }
        // Buttons
        else if(cmd.equals("Back"))
            browser.goBack();
        else if(cmd.equals("Forward"))
            browser.goForward();
        else if(cmd.equals("Reload"))
            browser.reload();
        else if(cmd.equals("Stop"))
            browser.htmlInterrupt();
        else if(cmd.equals("Print")) {
            printDoc();
        }
    }
    /**
     * Returns browser component
     * @return A browser
     */
    public Browser getBrowser() {
        return browser;
    }
    /**
     * Returns current location
     * @return Current location
     */
    public String getCurrentLocation() {
        // Switches the browser's current frame to "_top" as a side effect, so the reported
        // location is always the top-level document's.
        browser.setCurrentFrame("_top");
        return browser.getCurrentLocation();
    }

    public String getVersion() {
        return "4.06";
    }

    /**
     * Called by applet viewer at loading
     */
    public void init() {
    }
    /**
     * Returns if a top panel is visible
     * @return true if a top panel is visible
     */
    public boolean isVisibleControl() {
        return visibleControl;
    }
    /**
     * Returns if a status panel is visible
     * @return true if a status panel is visible
     */
    public boolean isVisibleStatus() {
        return visibleStatus;
    }
    /**
     * Main routine
     * @param st Command line parameters
     */
    static public void main(String st[]) {
        // The first command-line argument, when given, replaces this default start location.
        String startLocation = "http://www.icesoft.no";
        BufferedFrame f = new BufferedFrame();
        // Browser panel
        ICEBrowser app = new ICEBrowser(  st.length >= 1 ? st[0] : startLocation,f);

        f.add(app,"Center");

        f.setSize(400,600);

        f.setVisible(true);
    }
    // Print to printer
    void printDoc() {
        System.out.println("Here");
        // An embedded bean, built without a frame, prints over the frame that holds it.
        Frame frame = appFrame != null ? appFrame
            : (Frame) javax.swing.SwingUtilities.getAncestorOfClass(Frame.class,this);
        PrintJob pj = getToolkit().getPrintJob(frame,"ICE Browser",printProp);
        if(pj == null) return; // print dialog was cancelled
        // The dialog is modal, so show() blocks until the print thread disposes it. Only then is
        // it safe to call pj.end().
        new PrintDialog(this,frame,pj).show();
        pj.end();
    }
    /**
     * Expects "len flen text". Given "20480 40960 x", this shows " 50% read". If flen is 0 or
     * less, it shows len in KB, so 20480 gives " 20K read". Equal values show "Parsing done".
     * Non-numeric fields leave the status unchanged.
     */
    private void processProgress(String s) {
        int sep1 = s.indexOf(' ');
        int sep2 = s.indexOf(' ',sep1+1);

        // Both spaces are required; without two separators there is nothing to parse.
        if(sep1 < 0 || sep2 < 0 ||  sep2 == sep1) return;

        String progressString = s.substring(sep2);

        try{
            int len  = Integer.parseInt(s.substring(0,sep1));
            int flen = Integer.parseInt(s.substring(sep1+1,sep2));

            progressString =  len == flen ? "Parsing done" :
                ( flen <= 0 ? " " + (len >> 10) + "K read" : " " + (len*100L/flen) + "% read" );

            status.setText(progressString);
        }catch(Exception e) {}
    }
    /**
     * Called by property change listener
     *
     * @param evt Event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getSource() == browser)
        {
             String propName = evt.getPropertyName();

             if(propName.equals("statusString"))
             {
                status.setText((String) evt.getNewValue());
             }
             else
             if(propName.equals("documentBase"))
             {
                textURL.setText((String) evt.getNewValue());
             }
             else
             if(propName.equals("documentTitle"))
             {
                if(appFrame != null) {
                   // Under the tree lock, as the frame's native window, which reads the title
                   // once when it is made, may be made meanwhile on another thread.
                   synchronized(appFrame.getTreeLock()) {
                      appFrame.setTitle("ICE Browser - [" + evt.getNewValue() + "]");
                   }
                }
             }
             else
             if(propName.equals("parsingProgress"))
             {
                processProgress((String)evt.getNewValue());
             }
        }
    }
    /** javadoc in Externalizable */
    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        Dimension dim;
        Boolean b;

        try {
            dim  = (Dimension) s.readObject();
            b    = (Boolean)   s.readObject();
            start_loc = (String) s.readObject();
            String nm = (String) s.readObject();

            this.setSize(dim);
            this.setName(nm);
            setVisibleControl(b.booleanValue());

            if(start_loc != null) {
                browser.gotoLocation(start_loc,"_top",null);
            }

            this.setVisible(true);
        }   catch(Exception e) { System.err.println("ICE Browser: cannot deserialize"); throw e;}
    }
    /**
     * Set location
     * @param url URL to navigate to
     */
    public void setCurrentLocation(String url) {
        browser.gotoLocation(url);
    }

    public void setVersion(String v) {
    }
    /**
     * Set control visible
     */
    public void setVisibleControl(boolean b) {
        if(visibleControl && !b) {
            visibleControl = false;
            remove(controls);
            this.validate();
        } else if(!visibleControl && b) {
            visibleControl = true;
            add("North",controls);
            this.validate();
        }
    }
    /**
     * Set status visible
     */
    public void setVisibleStatus(boolean b) {
        if(visibleStatus && !b) {
            visibleStatus = false;
            remove(status);
            this.validate();
        } else if(!visibleStatus && b) {
            visibleStatus = true;
            add("South",status);
            this.validate();
        }
    }
    /**
     * Called by applet viewer when starts
     */
    public void start() {
    }
    /**
     * Called by applet viewer when stops
     */
    public void stop() {
    }
    /**
     * Called by Window Listener
     */
    public void windowActivated(WindowEvent e) {
    }
    /**
     * Called by Window Listener
     */
    public void windowClosed(WindowEvent e) {
    }

    /**
     * Called by Window Listener
     */
    public void windowClosing(WindowEvent e) {
        // Closing the standalone frame ends the VM.
        System.exit(0);
    }
    /**
     * Called by Window Listener
     */
    public void windowDeactivated(WindowEvent e) {
    }
    /**
     * Called by Window Listener
     */
    public void windowDeiconified(WindowEvent e) {
    }
    /**
     * Called by Window Listener
     */
    public void windowIconified(WindowEvent e) {
    }
    /**
     * Called by Window Listener
     */
    public void windowOpened(WindowEvent e) {
    }
     /** javadoc for Externalizable */
     public void writeExternal(ObjectOutput s) throws IOException {
        try  {
            s.writeObject(this.getSize());
            s.writeObject(Boolean.valueOf(isVisibleControl()));
            s.writeObject(getCurrentLocation());
            s.writeObject(this.getName());
        } catch(IOException e) { System.err.println("ICE Browser: cannot serialize"); throw e;}
     }



    
    private static class PrintDialog extends BufferedDialog implements Runnable {
        private final ICEBrowser owner;
        private Frame parent;
        private PrintJob pj;
        private LWLabel status;
        private Thread t;

        PrintDialog(ICEBrowser owner,Frame parent, PrintJob pj) {
            // true makes the dialog modal; this is what blocks printDoc until printing ends.
            super(parent,"Printing",true);
	    this.owner = owner;
            this.parent = parent;
            this.pj = pj;

            setLayout(new BorderLayout());

            status = new LWLabel("Printing Document",3);
            add("Center",status);
            pack();

            Dimension dim = getSize();

            // Adds a 5-pixel margin around the packed size.
            dim.width += 5;
            dim.height += 5;

            setSize(dim.width,dim.height);

            Point p = parent.getLocationOnScreen();
            Dimension pdim = parent.getSize();

            // Centers on the parent. With a 400-wide parent and a 150-wide dialog, the dialog is
            // 125 pixels from the parent's left edge.
            setLocation(p.x + ( pdim.width  - dim.width )/2,
                        p.y + ( pdim.height - dim.height )/2);

            setResizable(false);

            // Printing runs on its own thread so the modal dialog can stay shown while it works.
            // run() closes the dialog when printDoc returns.
            t = new Thread(this,"printer");
            t.start();

        }
        /**
         * Disposing the dialog here is what releases the blocked show() in ICEBrowser.printDoc.
         */
        public void run() {
            owner.browser.printDoc(pj,false);
            dispose();
        }
    }
}
