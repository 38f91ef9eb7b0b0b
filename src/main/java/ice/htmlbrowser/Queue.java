package ice.htmlbrowser;

import java.util.Vector;

/** First in, first out: push at the tail, pop from the head. */
final class Queue {
    private Vector v = new Vector();

    void push(Object o) {
        v.addElement(o);
    }

    /**
     * Throws NoSuchElementException on an empty queue; check isEmpty first.
     */
    Object pop() {
        Object o = v.firstElement();
        v.removeElementAt(0);
        return o;
    }

    boolean empty() {
        return v.isEmpty();
    }

    boolean isEmpty() {
        return v.isEmpty();
    }
}
