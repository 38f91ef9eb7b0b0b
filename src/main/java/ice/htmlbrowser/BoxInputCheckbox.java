/*
 * Shows a checkbox, or a radio button when given a CheckboxGroup, as an AWT Checkbox. getData
 * yields NAME=VALUE only while it is checked, and reset restores the state from the page.
 */
package ice.htmlbrowser;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;

/** An INPUT TYPE=CHECKBOX: sends NAME=VALUE ("on" by default) when checked. */
class BoxInputCheckbox extends BoxInput {
    /**
     * The checked state from the page, which reset puts back.
     */
    private boolean checked;

    BoxInputCheckbox(DocContainer doc, FormInfo form, String name, String value, boolean checked) {
        this(doc, form, name, value, checked, null);
    }

    BoxInputCheckbox(DocContainer doc, FormInfo form, String name, String value, boolean checked,
            CheckboxGroup group) {
        // With no VALUE, a checked box sends "on".
        super(doc, form, name, value == null ? "on" : value);
        this.checked = checked;
        place(new Checkbox(null, checked, group));
    }

    public String getData() {
        // Null while unchecked, so the form sends nothing for this field.
        return ((Checkbox) comp).getState() ? FormInfo.pair(name, value) : null;
    }

    public void reset() {
        Checkbox c = (Checkbox) comp;
        // a radio button is unchecked only through its group
        if (c.getCheckboxGroup() != null && !checked && c.getState())
            c.getCheckboxGroup().setSelectedCheckbox(null);
        else
            c.setState(checked);
    }
}
