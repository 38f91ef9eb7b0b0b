/*
 * Builds a SELECT from OPTION events: beginOption records the pending value and flag, and
 * endOption adds the text to the component, to values, and its index to initial when it was
 * SELECTED. finishSelect must come last; it applies the initial selection and then places the
 * component in the page. getData maps the selected indexes back to values.
 */
package ice.htmlbrowser;

import java.awt.Choice;
import java.awt.List;
import java.util.Vector;

/** A SELECT: a List when SIZE > 1 or MULTIPLE, else a Choice. */
class BoxSelect extends BoxInput {
    /**
     * open is true between beginOption and endOption; selected is the pending option's SELECTED
     * flag.
     */
    private boolean open, selected;
    /**
     * values holds each option's submit value by index; initial holds the indexes of the SELECTED
     * options.
     */
    private Vector values = new Vector(), initial = new Vector();

    BoxSelect(DocContainer doc, FormInfo form, String name, int size, boolean multiple) {
        super(doc, form, name, null);
        if (size > 1 || multiple) {
            // MULTIPLE without SIZE shows 4 rows.
            rows = size > 1 ? size : 4;
            comp = new List(rows, multiple);
        } else
            comp = new Choice();
    }

    /** Starts an OPTION; its text comes with endOption. */
    void beginOption(String value, boolean selected) {
        open = true;
        this.value = value;
        this.selected = selected;
    }

    /** Ends the open OPTION, if any, with its text. */
    void endOption(String text) {
        if (!open)
            return;
        open = false;
        text = text == null ? "" : text.trim();
        if (selected)
            initial.addElement(Integer.valueOf(values.size()));
        // An OPTION without VALUE submits its trimmed text.
        values.addElement(value == null ? text : value);
        if (comp instanceof List)
            ((List) comp).add(text);
        else
            ((Choice) comp).add(text);
        // The widest option text plus 4 sets the placeholder width.
        cols = Math.max(cols, text.length() + 4);
    }

    /** All options are in: shows the select in the page. */
    void finishSelect() {
        reset();
        place(comp);
    }

    public String getData() {
        // A Choice with no items reports -1, which the loop skips.
        int[] sel = comp instanceof List ? ((List) comp).getSelectedIndexes()
                : new int[] {((Choice) comp).getSelectedIndex()};
        StringBuffer data = new StringBuffer();
        // Each selected option adds one pair, joined by &; a select with no NAME or no selection
        // gives null.
        for (int i = 0; i < sel.length; i++)
            if (sel[i] >= 0 && name != null)
                data.append(data.length() > 0 ? "&" : "")
                        .append(FormInfo.pair(name, (String) values.elementAt(sel[i])));
        return data.length() > 0 ? data.toString() : null;
    }

    public void reset() {
        if (comp instanceof List) {
            List l = (List) comp;
            for (int i = 0; i < values.size(); i++)
                l.deselect(i);
            for (int i = 0; i < initial.size(); i++)
                l.select(((Integer) initial.elementAt(i)).intValue());
        } else if (values.size() > 0)
            ((Choice) comp).select(initial.isEmpty() ? 0 : ((Integer) initial.lastElement()).intValue());
    }
}
