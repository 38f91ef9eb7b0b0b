package ice.htmlbrowser;

/** A box and its index in the list, kept by VisDocument for each 100 pixels of height. */
class VisControlPoint {
    private Box box;
    private int index;

    /**
     * Both values are fixed at construction; nothing here updates index if the list changes.
     */
    VisControlPoint(Box box, int index) {
        this.box = box;
        this.index = index;
    }

    Box getBox() {
        return box;
    }

    int getBoxIndex() {
        return index;
    }
}
