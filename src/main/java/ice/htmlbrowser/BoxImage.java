package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * An IMG. Its size is the image's, or WIDTH/HEIGHT (the other side scaled), or a percent of the
 * available width, plus HSPACE/VSPACE and a border when linked. The document is laid out again
 * when the image's size becomes known and the box repainted as pixels arrive. A floating image
 * (attrib 4/5) starts a line: not at a line start it claims the whole width.
 */
class BoxImage extends Box implements ImageObserver {
    /**
     * Side in pixels used while a dimension is still unknown.
     */
    private static final int PLACEHOLDER = 16;
    private Image img;
    private int setW, setH, imgW, imgH, valign, hspace, vspace;
    private boolean percent, isMap, failed, sized;
    private String useMap;
    private ImageMap map;

    BoxImage(DocContainer doc, String src, int width, int height) {
        super(doc);
        setW = width;
        setH = height;
        try {
            // If this throws, img stays null; failed guards every use of it.
            img = new BrowserURLLoader(new URL(doc.getDocumentBase(), src)).getImage();
            doc.registerImage(img);
            doc.prepareImage(img, this);
        } catch (Exception e) {
            failed = true;
        }
    }

    private int border() {
        return link != null && useMap == null ? 2 : 0; // a map's area link gets no frame
    }

    void layout(int available, boolean startsLine) {
        int iw = -1, ih = -1;
        if (!failed) {
            iw = img.getWidth(this);
            ih = img.getHeight(this);
        }
        // Negative means not given. With percent, setW = 50 and 600 available give 300.
        int w = percent ? available * setW / 100 : setW, h = setH;
        if (w < 0 && h < 0) {
            w = iw;
            h = ih;
        } else if (w < 0) {
            // The image's ratio is kept: a 200x100 image with HEIGHT 50 becomes 100 wide. While
            // the image height is unknown the box is square.
            w = ih > 0 ? iw * h / ih : h;
        } else if (h < 0) {
            h = iw > 0 ? ih * w / iw : w;
        }
        // A dimension still unknown takes the placeholder size.
        imgW = w < 0 ? PLACEHOLDER : w;
        imgH = h < 0 ? PLACEHOLDER : h;
        w = imgW + 2 * (hspace + border());
        int a = getAttrib();
        if (!startsLine && (a == 4 || a == 5) && isBreakable())
            w = Math.max(w, available);
        resize(w, imgH + 2 * (vspace + border()));
    }

    int getBaseLine() {
        if (valign == 2)
            return Math.min(height, doc.getFontMetrics(FontInfo.makeFontIdx(0, 0, 2)).getAscent());
        return valign == 1 ? height / 2 : height;
    }

    void paint(Graphics g) {
        int b = border(), ix = hspace + b, iy = vspace + b;
        g.setColor(color);
        for (int i = 0; i < b; i++)
            g.drawRect(hspace + i, vspace + i, imgW + 2 * (b - i) - 1, imgH + 2 * (b - i) - 1);
        // A negative width means the size is not known yet, so a gray outline stands in.
        if (failed || img.getWidth(null) < 0) {
            g.setColor(Color.gray);
            g.drawRect(ix, iy, imgW - 1, imgH - 1);
        } else {
            g.drawImage(img, ix, iy, imgW, imgH, this);
        }
    }

    public boolean imageUpdate(Image im, int flags, int x, int y, int w, int h) {
        if ((flags & (ERROR | ABORT)) != 0)
            failed = true;
        // The document is laid out again once only, and only when a side comes from the image;
        // given sizes never change.
        if ((flags & (WIDTH | HEIGHT)) != 0 && !sized && (setW < 0 || setH < 0)) {
            sized = true;
            doc.doFullLayout();
        } else if ((flags & (SOMEBITS | FRAMEBITS | ALLBITS | ERROR)) != 0) {
            doc.repaintBox(this);
        }
        // Returning false ends updates once all bits have come, or on error or abort.
        return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }

    /** With USEMAP, the area under the point (image-local) becomes the link; null when none. */
    private Box mapArea(int px, int py) {
        if (map == null)
            map = doc.getImageMap(useMap);
        // map stays null while no MAP of that name exists, so the lookup is repeated next time.
        String[] area = map == null ? null : map.findArea(px, py, imgW, imgH);
        if (area == null)
            return null;
        // The link and target of the area become this box's own.
        link = area[0];
        linkTarget = area[1];
        return this;
    }

    Box mouseMoved(int x, int y) {
        int b = border();
        // Coordinates are shifted to image-local, as in mouseClicked.
        return useMap != null ? mapArea(x - hspace - b, y - vspace - b) : super.mouseMoved(x, y);
    }

    /** ISMAP: a copy whose link carries "?x,y" of the click inside the image. */
    Box mouseClicked(int x, int y) {
        int b = border();
        x -= hspace + b;
        y -= vspace + b;
        if (useMap != null)
            return mapArea(x, y);
        if (isMap && link != null) {
            try {
                // A clone keeps the box's own link free of coordinates; a click at 12,34 gives
                // link + "?12,34".
                BoxImage c = (BoxImage) clone();
                c.link = link + "?" + x + "," + y;
                return c;
            } catch (CloneNotSupportedException e) {
            }
        }
        return super.mouseClicked(x, y);
    }

    boolean isImageMap() {
        return useMap != null;
    }

    void setUseMap(String name) {
        useMap = name;
    }

    void setIsMap(boolean b) {
        isMap = b;
    }

    void setPercentWidth(boolean b) {
        percent = b;
    }

    void setVAlign(int a) {
        valign = a;
    }

    void setHSpace(int s) {
        hspace = s;
    }

    void setVSpace(int s) {
        vspace = s;
    }
}
