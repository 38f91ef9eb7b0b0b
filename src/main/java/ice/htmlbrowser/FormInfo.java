package ice.htmlbrowser;

import java.awt.CheckboxGroup;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/** A FORM: its fields, and where and how it is sent. */
class FormInfo {
    private FrameInfo frame;
    private String action, method, target;
    private Vector entries = new Vector();
    private Hashtable groups = new Hashtable();
    /** The box submitting the form while submit collects the fields. */
    Box submitter;

    FormInfo(FrameInfo frame, String action, String method, String target) {
        this.frame = frame;
        this.method = method;
        this.target = target;
        // A malformed action is kept as written.
        try {
            action = new URL(frame.getDocumentBase(), action).toString();
        } catch (MalformedURLException e) {
        }
        this.action = action;
    }

    void addFormEntry(FormEntry e) {
        entries.addElement(e);
    }

    /** The radio button group of that NAME in this form. */
    CheckboxGroup getGroup(String name) {
        // valueOf turns null into "null", so all unnamed radio buttons in the form share one
        // group.
        name = String.valueOf(name);
        CheckboxGroup g = (CheckboxGroup) groups.get(name);
        if (g == null)
            groups.put(name, g = new CheckboxGroup());
        return g;
    }

    void reset() {
        for (int i = 0; i < entries.size(); i++)
            ((FormEntry) entries.elementAt(i)).reset();
    }

    /** Sends the form's fields, "by" being the submit button or image pressed. */
    void submit(Box by) {
        StringBuffer data = new StringBuffer();
        // Set only while the fields report their data, for entries that check which box submits.
        submitter = by;
        for (int i = 0; i < entries.size(); i++) {
            String s = ((FormEntry) entries.elementAt(i)).getData();
            if (s != null)
                data.append(data.length() > 0 ? "&" : "").append(s);
        }
        submitter = null;
        // The method is compared ignoring case; anything other than POST sends a GET.
        if ("POST".equalsIgnoreCase(method))
            load(by.doc, frame, action, target, data.toString());
        else
            load(by.doc, frame, action.replaceFirst("[?#].*", "") + "?" + data, target, null);
    }

    /** "name=value" URL-encoded; null when there is no name. */
    static String pair(String name, String value) {
        if (name == null)
            return null;
        // Both parts are URL-encoded as UTF-8, and a null value is sent empty. For example, "a b"
        // with null gives "a+b=".
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** Loads url (POSTing data unless null) into the target frame through doc's Browser. */
    static void load(DocContainer doc, FrameInfo frame, String url, String target, String data) {
        // "_self" names the form's own frame.
        if ("_self".equals(target))
            target = frame.getName();
        // Walks up to the enclosing Browser; outside a Browser nothing loads.
        for (Container c = doc; c != null; c = c.getParent())
            if (c instanceof Browser) {
                ((Browser) c).gotoLocation(url, target, data);
                return;
            }
    }
}
