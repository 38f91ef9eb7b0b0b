/*
 * Acts as an image that submits its form when clicked, remembering the image-local point of the
 * click. That point is sent as NAME.x and NAME.y only when this image did the submit.
 */
package ice.htmlbrowser;

/** An INPUT TYPE=IMAGE: an image that submits the form with NAME.x and NAME.y of the click. */
class BoxInputImage extends BoxImage implements FormEntry {
    private FormInfo form;
    private String name;
    private int clickX, clickY;

    BoxInputImage(DocContainer doc, FormInfo form, String name, String value, String src, int width, int height) {
        super(doc, src, width, height);
        this.form = form;
        this.name = name;
    }

    /**
     * Returns null, so the click is not followed as a link; the form submit takes its place.
     */
    Box mouseClicked(int x, int y) {
        clickX = x;
        clickY = y;
        form.submit(this);
        return null;
    }

    public String getData() {
        if (form.submitter != this)
            return null;
        // Example: NAME "pos" and a click at 12,7 give the pairs pos.x=12 and pos.y=7 joined by &;
        // with no NAME they are x and y.
        String p = name == null ? "" : name + ".";
        return FormInfo.pair(p + "x", "" + clickX) + "&" + FormInfo.pair(p + "y", "" + clickY);
    }

    public void reset() {
    }
}
