package ice.htmlbrowser;

import java.awt.Polygon;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * A client-side image MAP: its AREAs in the order given. Negative coordinates are percent of the
 * image size (x of its width, y of its height, a radius of the smaller of both).
 */
class ImageMap {
    private URL url;
    private Vector areas = new Vector();
    private Area poly;

    /** One AREA: kind 0 rectangle, 1 circle, 2 polygon; c its coordinates. */
    private static class Area {
        int kind;
        int[] c;
        String href, target;

        Area(int kind, int[] c, String href, String target) {
            this.kind = kind;
            this.c = c;
            this.href = href;
            this.target = target;
        }
    }

    ImageMap(URL url) {
        this.url = url;
    }

    URL getURL() {
        return url;
    }

    void addAreaRect(int x1, int y1, int x2, int y2, String href, String target) {
        areas.addElement(new Area(0, new int[] {x1, y1, x2, y2}, href, target));
    }

    void addAreaCircle(int cx, int cy, int r, String href, String target) {
        areas.addElement(new Area(1, new int[] {cx, cy, r}, href, target));
    }

    void startAreaPoly(String href, String target) {
        poly = new Area(2, new int[0], href, target);
    }

    /**
     * Needs startAreaPoly first, since poly is null before that. The array grows by one x,y pair
     * per vertex.
     */
    void addAreaPolyVertex(int x, int y) {
        int n = poly.c.length;
        poly.c = Arrays.copyOf(poly.c, n + 2);
        poly.c[n] = x;
        poly.c[n + 1] = y;
    }

    /**
     * Adds the Area begun by the last startAreaPoly. poly is not cleared, so a second call adds
     * the same Area again.
     */
    void finishAreaPoly() {
        areas.addElement(poly);
    }

    /**
     * {href, target} of the first area holding the image-local point; null when none does or
     * that area has no HREF.
     */
    String[] findArea(int x, int y, int imageWidth, int imageHeight) {
        for (int i = 0; i < areas.size(); i++) {
            Area a = (Area) areas.elementAt(i);
            int[] p = new int[a.c.length];
            for (int j = 0; j < p.length; j++) {
                // Percent base: a circle's radius (index 2) uses the smaller side, even indices
                // the width, odd the height. On a 200x100 image, -50 gives 100 as an x, 50 as a y
                // and 50 as a radius.
                int full = a.kind == 1 && j == 2 ? Math.min(imageWidth, imageHeight)
                        : j % 2 == 0 ? imageWidth : imageHeight;
                // Integer division truncates: -33 of 100 pixels gives 33.
                p[j] = a.c[j] < 0 ? -a.c[j] * full / 100 : a.c[j];
            }
            boolean in;
            if (a.kind == 1)
                in = (x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]) <= p[2] * p[2];
            else {
                // A rectangle becomes its four corners, so Polygon.contains tests it like any
                // polygon. Under AWT insideness, points on the right and bottom edges are outside.
                if (a.kind == 0)
                    p = new int[] {p[0], p[1], p[2], p[1], p[2], p[3], p[0], p[3]};
                Polygon g = new Polygon();
                // A trailing odd coordinate has no partner and is skipped.
                for (int j = 0; j + 1 < p.length; j += 2)
                    g.addPoint(p[j], p[j + 1]);
                in = g.contains(x, y);
            }
            // The first hit ends the search, so an earlier AREA covers later overlapping ones. A
            // hit without HREF also ends it, with null.
            if (in)
                return a.href == null ? null : new String[] {a.href, a.target};
        }
        return null;
    }
}
