package ice.htmlbrowser;

/** An INPUT TYPE=RADIO: one choice among the radios of the same NAME in the form. */
class BoxInputRadio extends BoxInputCheckbox {
    BoxInputRadio(DocContainer doc, FormInfo form, String name, String value, boolean checked) {
        // Radios of one NAME share the form's group, so checking one unchecks the others.
        super(doc, form, name, value, checked, form.getGroup(name));
    }
}
