/*
 * Builds one image map from a rectangle, a circle and a polygon, then checks which link findArea
 * gives for points in a 200 x 100 image. The earliest added area that holds the point decides. An
 * area without an href yields null, and negative coordinates count as percentages of the image.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.net.URL;
import org.junit.Test;

public class ImageMapTest {
    @Test
    public void firstAreaHoldingThePointGivesItsLink() throws Exception {
        ImageMap m = new ImageMap(new URL("http://h/p.html#m"));
        m.addAreaRect(0, 0, -10, -10, null, "_self"); // NOHREF, percent: 20 x 10 px of 200 x 100
        m.addAreaRect(10, 10, 50, 30, "r.html", "_self");
        m.addAreaCircle(-50, -50, -10, "c.html", "t"); // (100,50), radius 10 % of 100
        m.startAreaPoly("p.html", "_top");
        m.addAreaPolyVertex(120, 60);
        m.addAreaPolyVertex(190, 60);
        m.addAreaPolyVertex(120, 95);
        m.finishAreaPoly();

        assertArrayEquals(new String[] {"r.html", "_self"}, m.findArea(49, 29, 200, 100));
        assertNull(m.findArea(5, 5, 200, 100)); // NOHREF wins over the later rectangle
        assertArrayEquals(new String[] {"r.html", "_self"}, m.findArea(25, 15, 200, 100));
        assertArrayEquals(new String[] {"c.html", "t"}, m.findArea(105, 55, 200, 100));
        // The point lies 11 px below the circle's centre (100,50), just past its 10 px radius.
        assertNull(m.findArea(100, 61, 200, 100));
        assertArrayEquals(new String[] {"p.html", "_top"}, m.findArea(125, 65, 200, 100));
        assertNull(m.findArea(185, 90, 200, 100)); // beyond the slanted side
        assertNull(m.findArea(60, 20, 200, 100));

        m.addAreaRect(0, 0, -100, -100, "d.html", "_self"); // DEFAULT
        assertArrayEquals(new String[] {"d.html", "_self"}, m.findArea(60, 20, 200, 100));
        // Areas added before the full-image default still take precedence over it.
        assertArrayEquals(new String[] {"c.html", "t"}, m.findArea(105, 55, 200, 100));
    }
}
