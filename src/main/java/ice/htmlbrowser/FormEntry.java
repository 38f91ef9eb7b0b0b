package ice.htmlbrowser;

/** A field of a form, as the form sends and resets it. */
interface FormEntry {
    /** The field's URL-encoded "name=value" pairs joined by '&', or null when it sends nothing. */
    String getData();

    /** Puts the field back to its initial value. */
    void reset();
}
