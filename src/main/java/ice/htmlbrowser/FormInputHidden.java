package ice.htmlbrowser;

/** An INPUT TYPE=HIDDEN: sent with the form, never shown. */
class FormInputHidden implements FormEntry {
    private String name, value;

    FormInputHidden(FormInfo form, String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getData() {
        return FormInfo.pair(name, value);
    }

    /**
     * Nothing to restore: the value is fixed at construction, so a form reset leaves it as it was.
     */
    public void reset() {
    }
}
