package ice.htmlbrowser;

import java.awt.event.MouseEvent;

/**
 * The pointer and a link: id 3 entered, 2 moved inside an image map, 4 left, 1 clicked.
 * href is absolute, target the frame name.
 */
public class MouseOverLinkEvent {
    private int id;
    private String href, target, ref;
    private MouseEvent e;

    /**
     * Values are fixed at construction; there are no setters. ref and e are carried exactly as
     * given.
     */
    public MouseOverLinkEvent(int id, String href, String target, String ref, MouseEvent e) {
        this.id = id;
        this.href = href;
        this.target = target;
        this.ref = ref;
        this.e = e;
    }

    public int getID() { return id; }
    public String getHref() { return href; }
    public String getTarget() { return target; }
    public String getRef() { return ref; }
    public MouseEvent getMouseEvent() { return e; }
}
