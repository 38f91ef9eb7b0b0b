package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Lays out a singly linked chain of boxes and paints, hit-tests and selects it. With an observer,
 * layout runs on its own "visdoc" thread. Without one, it runs synchronously on the caller's
 * thread.
 */
class VisDocument implements Runnable {

    // the width available for the document
    private int visWidth = 0;

    // the layout width for this document
    private int startWidth = 0;

    // number of boxes laid out
    private int numBoxes = 0;

    // layout parameters handed over to the layout thread
    private int newStartWidth;
    private int newVisWidth;
    private Box firstBox;
    private Box newFirstBox;
    // a control point is created for each 100 pixels of document height.
    // The control point keeps the box that was laid out when the document
    // first grew past that 100 pixel boundary. Using this list, we can
    // quickly find the first box to repaint.
    private Vector controlPoints = new Vector();
    private Thread layoutThread;

    // root frame of the document
    private DocumentFrame observer;

    // margins (note: there are also individual margins for each box)
    private int marginWidth = 0;
    private int marginHeight = 0;

    // current document size
    private Dimension docNormalSize;
    private Dimension docMinSize;

    // current layout mode (full layout or layout due to replaying);
    // note: flagFullLayout is set to TRUE prior to each full layout.
    private static boolean flagFullLayout = true;

    // flags used to start and stop document layout
    private boolean start_flag = false;
    private boolean stop_flag = false;

    // first visible box found by the last findFirstVisBox call
    private Box firstVisBox;

    // coordinates for current text selection
    private int startDragX = -1;
    private int startDragY = -1;
    private Box prevStartBox = null;
    private Box prevEndBox = null;
    private boolean skip_sel_tables = true;

    // string accumulated for drawing
    private int str_x = 0;
    private int str_start_x = 0;
    private int str_y = 0;
    private boolean str_underline = false;
    private boolean str_strikeout = false;
    private boolean str_selected = false;
    private Font str_font;
    private Color str_color;
    private String str_buf;

    /**
     * Creates the empty document; this document is used for the case when there
     * are no tokens to display.
     */
    VisDocument() {
        observer = null;
        docNormalSize = new Dimension(0, 0);
        docMinSize = null;
    }

    /**
     * Creates the visual document based on a set of boxes.
     *
     * @param observer    root document frame
     * @param marginWidth left/right margins
     * @param marginHeight top/bottom margins
     */
    VisDocument(DocumentFrame observer, int marginWidth, int marginHeight) {
        this();
        this.marginWidth = marginWidth;
        this.marginHeight = marginHeight;
        this.observer = observer;
        // The thread starts at once but idles in run() until doLayout sets start_flag.
        layoutThread = new Thread(this, "visdoc");
        layoutThread.setPriority(Thread.NORM_PRIORITY);
        layoutThread.start();
    }

    /**
     * Performs document layout.
     *
     * @param firstBox      first box to layout
     * @param numBoxes      number of boxes to layout
     * @param visWidth      available width for layout
     * @param startWidth    minimal width
     */
    void doLayout(Box firstBox, int numBoxes, int visWidth, int startWidth) {

        // An empty document reports its final size without touching the stored sizes.
        if (numBoxes == 0) {
            if (observer != null) {
                observer.finalDocumentDimension(false);
            }
            return;  // empty; nothing to lay out
        }
        // Skipped only if width and box count are unchanged and no full layout was requested.
        if (visWidth == this.visWidth &&
                numBoxes == this.numBoxes &&
                !flagFullLayout) {
            if (observer != null) {
                observer.finalDocumentDimension(false);
            }
            return;  // same conditions, no real layout needed
        }
        // A zero-width request reuses docMinSize, which only a previous zero-width layout records.
        if (visWidth == 0 &&
                numBoxes == this.numBoxes &&
                docMinSize != null &&
                !flagFullLayout) {
            this.visWidth = visWidth;
            docNormalSize = new Dimension(docMinSize);
            return;  // same conditions, no real layout needed
        }

        // set parameters for this layout
        newFirstBox = firstBox;
        newVisWidth = visWidth;
        newStartWidth = startWidth;

        // start_flag does three jobs. It makes a running layoutBoxes loop exit, it stops
        // getNextBox from waiting for the parser, and it makes run() pick up the new* parameters.
        if (observer != null && layoutThread != null) {
            // (re)set flags
            start_flag = true;

            // reset the document to minSize
            observer.firstDocumentDimension();

            // wake up the layout thread
            synchronized (this) {
                // Wakes the layout thread, whether it waits in run() or in getNextBox; both wait
                // on this object.
                notify();
            }
        } else {
            // Without an observer or thread, layout happens here and is complete when doLayout
            // returns.
            this.firstBox = firstBox;
            this.visWidth = visWidth;
            this.startWidth = startWidth;
            layoutBoxes();
        }
    }

    /**
     * Returns current document size.
     */
    synchronized Dimension docSize() {
        // Returns a copy, so callers cannot change the stored size.
        return new Dimension(docNormalSize);
    }

    /**
     * Tries to combine successive strings on the display. A string is
     * appended to the accumulated one if the y coordinate, font, color and
     * decorations are the same and it is adjacent to the previous one;
     * otherwise the accumulated string is drawn first.
     *
     * @param g         graphics context
     * @param str       text to draw
     * @param font      text font
     * @param color     text color
     * @param x         X coordinate
     * @param y         Y coordinate
     * @param width     width of the text
     * @param underline draw underlined
     * @param strikeout draw struck out
     * @param selected  text is selected
     */
    void drawString(Graphics g, String str, Font font, Color color, int x, int y,
                    int width, boolean underline, boolean strikeout,
                    boolean selected) {
        // Text is merged only if it starts where the pending run ends. Font and colour are
        // compared by identity, so equal but distinct objects start a new run. Example: "ab" at x
        // 10, width 12, then "cd" at x 22 makes "abcd" with str_x 34.
        if (str_x == x &&
                str_y == y &&
                str_buf != null &&
                str_underline == underline &&
                str_strikeout == strikeout &&
                str_selected == selected &&
                str_font == font &&
                str_color == color) {
            str_buf += str;
            str_x += width;
        } else {
            flushString(g);
            str_start_x = x;
            str_x = x + width;
            str_y = y;
            str_buf = str;
            str_font = font;
            str_color = color;
            str_underline = underline;
            str_strikeout = strikeout;
            str_selected = selected;
        }
    }

    /**
     * Returns document box found under (x, y) point. The Y offset argument
     * specifies the vertical difference between document and root frame
     * coordinates. This is used when there are some other documents above in
     * the hierarchy - table document, for example.
     *
     * @param x  X coordinate
     * @param y  Y coordinate
     * @param yOffset  Y offset
     * @param exact_match if specified, only the first document box which
     *   contains a point is returned. Otherwise, a box that is a good match
     *   for the point is returned; for example, table that is positioned at
     *   the end of line and there are some space to the right, it will
     *   return table as a good match.
     *
     * @return Box found under specified coordinates
     */
    private Box findBoxAt(int x, int y, int yOffset, boolean exact_match) {
        // Stops at the first box whose rectangle contains (x, y). border_line keeps the last box
        // in the matching row that starts left of x. first_found keeps the last box whose top is
        // at or above y.
        int index = findFirstVisBox(y - yOffset);
        Point p;
        Dimension d;
        Box b;
        int prev_x = 0;
        boolean done_one_row = false;
        Box remainder = null;
        Box border_line = null;
        Box first_found = firstVisBox;
        for (b = firstVisBox; b != null && index < numBoxes && remainder == null; b = b.getNext(), ++index) {
            p = b.location();
            d = b.size();
            if (prev_x > p.x) {
                if (done_one_row)
                    break;
                else
                    done_one_row = true;
            }
            if (y >= p.y) {
                if (y < p.y + d.height) {
                    if (border_line == null || x > p.x) {
                        border_line = b;
                    }
                    if (x >= p.x && x < p.x + d.width) {
                        remainder = b;
                    }
                }
                first_found = b;
                done_one_row = false;
            }
        }

        // An exact match returns only a containing box, possibly null. Otherwise it falls back to
        // the row neighbour and then the nearest box above.
        if (remainder != null || exact_match) {
            return remainder;
        } else {
            return border_line != null ? border_line : first_found;
        }
    }

    /**
     * Finds first box to paint. Document box is ordered from the top to the
     * bottom; there are also control points which helps to find a first visible
     * box without checking every box. To find the first box, take the control
     * point for the top boundary and perform linear search by location from
     * its box.
     *
     * @param yTop   Y coordinate of a top boundary
     * @return index of the first visible box
     */
    private int findFirstVisBox(int yTop) {
        int index = 0;
        Point p;
        Dimension d;

        Box fst = firstBox;
        // index of the control point for the top boundary
        int y = yTop / 100;
        if (y >= 0 && y < controlPoints.size()) {
            VisControlPoint vcp = (VisControlPoint) controlPoints.elementAt(y);
            fst = vcp.getBox();
            index = vcp.getBoxIndex();
        }
        while (fst != null) {
            p = fst.location();
            d = fst.size();
            if (p.y + d.height > yTop) {
                break;
            }

            fst = fst.getNext();
            index++;
        }
        // Callers read firstVisBox right after this call; the returned index matches it.
        firstVisBox = fst;

        return index;
    }

    /**
     * Outputs currently accumulated string on the graphics context.
     */
    private void flushString(Graphics g) {
        // Underline is drawn 1 px below the baseline and strike-out 4 px above it, from the run
        // start to str_x.
        if (str_buf != null) {
            g.setFont(str_font);
            g.setColor(str_color);
            g.drawString(str_buf, str_start_x, str_y);
            if (str_underline) {
                g.drawLine(str_start_x, str_y + 1, str_x, str_y + 1);
                str_underline = false;
            }
            if (str_strikeout) {
                g.drawLine(str_start_x, str_y - 4, str_x, str_y - 4);
                str_strikeout = false;
            }
            str_buf = null;
        }
    }

    /**
     * Returns the next box. While the parser is still delivering, it blocks on this object's
     * monitor until notified. A null return means the chain really ended and stops the layout
     * loop.
     */
    private Box getNextBox(Box box) {
        if (box.getNext() != null) {
            return box.getNext();
        }

        // if no observer, we will not delay
        if (observer == null) {
            return null;
        }

        // wait for the parser to deliver more boxes (checked under the lock that is notified)
        synchronized (this) {
            if ((observer.isParsingDone() == false) &&
                    (start_flag == false) &&
                    (stop_flag == false)) {
                try {
                    wait();
                } catch (InterruptedException x) {
                }
            }
        }
        return box.getNext();
    }

    /**
     * Performs real layout of the boxes. If there is an observer (root frame),
     * this is done on the layout thread. Otherwise, this is done on the
     * calling thread. Boxes are placed on lines, broken at break
     * possibilities, aligned, and floats, indents and list item marks are
     * taken into account.
     */
    private void layoutBoxes() {
        // align uses the same codes as attributes 1–3: 1 left, 2 centred, 3 right.
        int align = 1;
        int lineH = 0;
        int baseLine = 0;
        int allBoxWidth = 0;
        int maxWidth = startWidth;
        int maxHeight = marginHeight;
        int y = marginHeight;
        int indent = 0;
        int yLeft = 0;
        int leftWidth = 0;
        int yRight = 0;

        int rightWidth = 0;
        Box b = firstBox;
        Box lineBox = b; // pointer to box that starts new line
        Box breakBox = null; // pointer to box that contains break possibility
        int breakWidth = 0; // width measured at break possibility
        // Box count and control points are rebuilt on every pass. paint and findBoxAt stop at
        // numBoxes, so they only visit boxes this pass has placed.
        numBoxes = 0;
        controlPoints.removeAllElements();
        while (b != null && start_flag == false && stop_flag == false) {
            // remember the last break possibility on the line and the
            // line width before it
            if (lineBox != b) {
                // breakBox is the box that would start the next line. breakWidth is the width of
                // the line's boxes before it.
                if (b.isBreakable() ||
                        (breakBox == null && lineBox instanceof BoxLineBreak)) {
                    breakBox = b;
                    breakWidth = allBoxWidth;
                }
            }

            // A float stops narrowing lines once y passes its bottom (yLeft or yRight).
            if (y >= yLeft)
                leftWidth = 0;
            if (y >= yRight)
                rightWidth = 0;
            int availableWidth = visWidth - leftWidth - rightWidth - indent -
                    marginWidth * 2;

            // no room left beside the floats: move below them
            if (availableWidth <= 0) {
                if (yLeft > y || yRight > y) {
                    y = yLeft > y ? yLeft : y;
                    y = yRight > y ? yRight : y;
                    leftWidth = rightWidth = 0;
                    availableWidth = visWidth - indent - marginWidth * 2;
                }
            }

            // The second argument tells the box whether it begins a line.
            b.layout(availableWidth, lineBox == b);

            Dimension d = b.size();
            int a = b.getAttrib();
            // break the line if the box doesn't fit or the line is a break
            // (no breaks at the beginning of the line)
            if (allBoxWidth > 0 && breakBox != null &&
                    (b instanceof BoxLineBreak || lineBox instanceof BoxLineBreak ||
                            allBoxWidth + d.width > availableWidth)) {
                int x = marginWidth + leftWidth + indent;

                // align the finished line
                if (breakWidth < availableWidth) {
                    switch (align) {
                        case 1: // left
                            break;
                        case 2: // centered
                            x += (availableWidth - breakWidth) / 2;
                            break;
                        case 3: // right
                            x += (availableWidth - breakWidth);
                            break;
                    }
                }

                // align all boxes on the line
                for (Box bTmp = lineBox; bTmp != breakBox && bTmp != null;
                     bTmp = bTmp.getNext()) {
                    bTmp.move(x, y + baseLine - bTmp.getBaseLine());
                    x += bTmp.size().width;
                }
                y += lineH;
                maxHeight = y > maxHeight ? y : maxHeight;

                // store the new line
                allBoxWidth -= breakWidth;
                baseLine = lineH = 0;
                lineBox = breakBox;
                // breakBox is laid out again with the line-start flag set, now that it begins a
                // line.
                breakBox.layout(availableWidth, true);
                breakBox = null;

                // release the floats the new line has passed
                if (y >= yLeft) leftWidth = 0;
                if (y >= yRight) rightWidth = 0;

                availableWidth = visWidth - leftWidth - rightWidth - indent -
                        marginWidth * 2;

            // no place in a line and correct for the float
            // move y down / remove float / reset width
                if (availableWidth <= 0)
                    if (yLeft > y || yRight > y) {
                        y = yLeft > y ? yLeft : y;
                        y = yRight > y ? yRight : y;
                        availableWidth = visWidth - indent - marginWidth * 2;
                        leftWidth = rightWidth = 0;
                    }
                // Re-read because b may itself be breakBox and was just laid out again.
                d = b.size();
            }
            switch (a) {
            case 1: // text alignment: left, centered, right
            case 2:
            case 3:
                align = a;
                break;

            // A left float that fits is placed beside earlier left floats (leftWidth accumulates)
            // and narrows lines until yLeft. Otherwise it is stacked like a block and pushes y
            // down.
            case 4: // float left
                b.move(leftWidth + marginWidth, y);
                if (d.width < visWidth - marginWidth * 2 - leftWidth) {
                    yLeft = Math.max(yLeft, y + d.height); // a shorter float beside keeps the taller's end
                    maxHeight = Math.max(maxHeight, yLeft);
                    leftWidth += d.width;
                } else {
                    if (maxWidth < d.width)
                        maxWidth = d.width;
                    y += d.height;
                    if (maxHeight < y)
                        maxHeight = y;
                }
                // A float ends the current line, so the next box starts a new one. continue keeps
                // the float out of line width, height and baseline.
                lineBox = getNextBox(b);
                breakBox = null;
                makeControlPoint(b, numBoxes, y + d.height);
                b = getNextBox(b);
                ++numBoxes;
                continue;
            case 5: // float right
                // A right float that fits replaces rightWidth rather than adding to it.
                if (d.width < visWidth - marginWidth * 2) {
                    b.move(visWidth - d.width - marginWidth, y);
                    yRight = y + d.height;
                    maxHeight = Math.max(maxHeight, yRight);
                    rightWidth = d.width;
                } else {
                    b.move(marginWidth, y);
                    if (maxWidth < d.width)
                        maxWidth = d.width;
                    y += d.height;
                    if (maxHeight < y)
                        maxHeight = y;
                }
                lineBox = getNextBox(b);
                breakBox = null;
                makeControlPoint(b, numBoxes, y + d.height);
                b = getNextBox(b);
                ++numBoxes;
                continue;
            case 6: // line feed below the left float
                y = (y > yLeft) ? y : yLeft;
                break;
            case 7: // line feed below the right float
                y = (y > yRight) ? y : yRight;
                break;
            case 8: // line feed below both floats
                y = (y > yLeft) ? y : yLeft;
                y = (y > yRight) ? y : yRight;
                break;
            case 9: // indent
                // Each indent level is 40 px, and the box is laid out again at the new width.
                indent += 40;
                b.layout(visWidth - leftWidth - rightWidth - indent -
                        marginWidth * 2, lineBox == b);
                d = b.size();
                break;
            case 10: // outdent
                indent -= 40;
                b.layout(visWidth - leftWidth - rightWidth - indent -
                        marginWidth * 2, lineBox == b);
                d = b.size();
                break;
            case 11: // definition of the list item
                // A list mark hangs left of the indented text, clamped to the margin. Example:
                // margin 8, indent 40, mark width 20 gives x = 28. With no indent it falls through
                // and is placed like ordinary content.
                if (indent > 0) {
                    int x = marginWidth + leftWidth + indent - d.width;
                    if (x < marginWidth)
                        x = marginWidth;
                    b.move(x, y);
                    lineBox = getNextBox(b);
                    breakBox = null;
                    makeControlPoint(b, numBoxes, y + d.height);
                    b = getNextBox(b);
                    ++numBoxes;
                    continue;
                }
            default: // nothing special
                break;
            }
            ////////////////////////////////////////////////////////////////////
            // the baseline of this box is lower: move the line's baseline down
            int toBeUpdatedAllBoxes = b.getBaseLine() - baseLine;
            if (toBeUpdatedAllBoxes > 0) {
                baseLine += toBeUpdatedAllBoxes;
                lineH += toBeUpdatedAllBoxes;
                toBeUpdatedAllBoxes = 0;
            }
            // what is bigger the height of the box or the calculated line height
            toBeUpdatedAllBoxes += d.height;
            lineH = (toBeUpdatedAllBoxes > lineH) ? toBeUpdatedAllBoxes : lineH;
            allBoxWidth += d.width;
            // Line breaks take part in the line height but not in maxWidth.
            if (!(b instanceof BoxLineBreak)) {
                toBeUpdatedAllBoxes = allBoxWidth + leftWidth + indent +
                        marginWidth * 2;
                maxWidth = (toBeUpdatedAllBoxes > maxWidth) ? toBeUpdatedAllBoxes : maxWidth;
            }

            // Progress is reported after each box. yield gives the UI thread a chance to use it.
            if (observer != null) {
                observer.updateDocumentDimension(maxWidth, y);
                // let other threads handle the new size
                Thread.yield();
            }

            // Example: with 3 control points (covering 300 px), a box whose bottom is at 420 adds
            // points 3 and 4, both referring to this box.
            makeControlPoint(b, numBoxes, y + d.height);
            b = getNextBox(b);
            ++numBoxes;
        }

        // lay out the last line
        if (allBoxWidth > 0) {

            int availableWidth = visWidth - leftWidth - rightWidth - indent -
                    marginWidth * 2;
            int x = marginWidth + leftWidth + indent;
            // align the last line
            if (allBoxWidth < availableWidth) {
                switch (align) {
                case 1: // left
                    break;
                case 2: // centered
                    x += (availableWidth - allBoxWidth) / 2;
                    break;
                case 3: // right
                    x += (availableWidth - allBoxWidth);
                    break;
                }
            }

            // align all boxes on the line
            for (Box bTmp = lineBox; bTmp != b; bTmp = bTmp.getNext()) {
                bTmp.move(x, y + baseLine - bTmp.getBaseLine());
                x += bTmp.size().width;
            }

            y += lineH;
            maxHeight = (y > maxHeight) ? y : maxHeight;
        }
        // An aborted pass publishes no size and leaves flagFullLayout as it was.
        if (start_flag || stop_flag) {
            return;
        }

        // add the bottom margin
        maxHeight += marginHeight;
        docNormalSize = new Dimension(maxWidth, maxHeight);
        // docMinSize is recorded only from a zero-width layout.
        if (visWidth == 0) {
            docMinSize = new Dimension(docNormalSize);
        }

        // report the final size
        if (observer != null) {
            observer.finalDocumentDimension(true);
        }
        flagFullLayout = false;
    }

    /**
     * Makes control points for easier navigation in the list of boxes.
     */
    private void makeControlPoint(Box box, int index, int y) {
        // Adds one point for every 100 px boundary that y passes, so point k holds the box being
        // laid out when height first exceeded k*100.
        int test_size = controlPoints.size() * 100;
        while (y > test_size) {
            controlPoints.addElement(new VisControlPoint(box, index));
            test_size += 100;
        }
    }

    /**
     * Layout used by nested tables. Returns the minimal width (the widest
     * unbreakable run) as the width and the maximal width (the widest line
     * without breaks) as the height of the result.
     */
    Dimension minMaxLayout(Box box) {
        // x is the run since the last break possibility (the minimum width). y sums every box
        // width since the last line break (the maximum width). Example: words 30, 50, 20, each
        // breakable, give a minimum of 50 and a maximum of 100. A nested table adds its maximum to
        // y and its minimum to x.
        int indent = 0;
        int x = 0, maxx = 0;
        int maxy = 0, y = 0;

        while (box != null) {

            if (box.getAttrib() == 9)
                indent += 40;
            if (box.getAttrib() == 10)
                indent -= 40;
            if (box instanceof BoxLineBreak) {
                maxy = (maxy < y + indent) ? y + indent : maxy;
                y = 0;
                maxx = (maxx < x + indent) ? x + indent : maxx;
                x = 0;
            } else {
                Dimension d;
                if (box instanceof BoxTable) {
                    d = ((BoxTable) box).minMaxLayout();
                    y += d.height;
                } else {
                    box.layout(0, (y == 0));
                    d = box.size();
                    y += d.width;
                }

                if (box.isBreakable()) {
                    maxx = (maxx < x + indent) ? x + indent : maxx;
                    x = d.width;
                } else
                    x += d.width;
            }
            box = box.getNext();
        }
        maxx = (x + indent > maxx) ? x + indent : maxx;
        maxy = (y + indent > maxy) ? y + indent : maxy;

        return new Dimension(maxx, maxy);
    }

    /**
     * Handles click events in document space (used by the root frame).
     * @param x
     * @param y
     */
    Box mouseClicked(int x, int y) {
        return mouseClicked(x, y, 0);
    }

    /**
     * Handles click events in document space (used by child table frames).
     * @param x     X coordinate
     * @param y     Y coordinate
     * @param vOff
     */
    Box mouseClicked(int x, int y, int vOff) {
        // A release 3 px or more from the drag start ends a drag and is not a click. The anchor is
        // reset either way.
        if (startDragX >= 0) {
            if (Math.abs(startDragX - x) >= 3 || Math.abs(startDragY - y) >= 3) {
                startDragX = -1;
                return null;
            } else {
                startDragX = -1;
            }
        }
        Box b = findBoxAt(x, y, vOff, true);
        if (b != null) {
            Point p = b.location();
            return b.mouseClicked(x - p.x, y - p.y);
        } else {
            return null;
        }
    }

    /**
     * Handles mouse drag events in document space (used by the root frame).
     * @param x
     * @param y
     */
    void mouseDragged(int x, int y) {
        // Cell-level selection inside tables is done only for drags from the root frame. The flag
        // is restored afterwards.
        skip_sel_tables = false;
        mouseDragged(x, y, 0);
        skip_sel_tables = true;
    }

    /**
     * Handles mouse drag events in document space.
     * @param x     X coordinate
     * @param y     Y coordinate
     * @param vOff
     */
    void mouseDragged(int x, int y, int vOff) {
        // The first drag event only records the anchor.
        if (startDragX < 0) {
            // drag operation started
            startDragX = x;
            startDragY = y;
            prevEndBox = prevStartBox = null;
            return;
        }

        if (Math.abs(startDragX - x) < 3 && Math.abs(startDragY - y) < 3) {
            // same place, do nothing
            return;
        }

        // order the drag points from top to bottom
        int rectx = startDragX;
        int recty = startDragY;
        int rectx2 = x;
        int recty2 = y;
        if (y < startDragY) {
            recty = y;
            rectx = x;
            recty2 = startDragY;
            rectx2 = startDragX;
        }

        Box sBox = findBoxAt(rectx, recty, vOff, false);
        Box eBox = findBoxAt(rectx2, recty2, vOff, false);
        Point p;
        if (sBox == null) {
            // do nothing
            return;
        }

        int a1 = sBox.getAttrib();
        int a2 = 0;
        if (eBox != null)
            a2 = eBox.getAttrib();
        // floats (4 left, 5 right) are never selected
        if (a1 == 4 || a1 == 5 ||
                a2 == 4 || a2 == 5) {
            // do nothing
            return;
        }

        //////////////////////////////////////////////////////////////////////////
        // Choose correct start/end box
        //////////////////////////////////////////////////////////////////////////
        if (eBox != null && sBox != null) {
            // if end element does not follow start element in the list, switch them
            Box tmp = sBox;
            // find eBox after sBox
            for (; tmp != null; tmp = tmp.getNext()) {
                if (tmp == eBox)
                    break;
            }
            if (tmp == null) {
                tmp = sBox;
                sBox = eBox;
                eBox = tmp;
            }
        }
        // Clears prevStartBox if it lies between the table and the end of the range, so the table
        // start is handled as a new one.
        if (!skip_sel_tables && sBox instanceof BoxTable) {
            for (Box tmp = sBox.getNext();
                 tmp != null && (prevStartBox != null || prevEndBox != null);
                 tmp = tmp.getNext()) {
                if (tmp == prevStartBox) {
                    prevStartBox = null;
                }
                p = tmp.location();
                if ((eBox == null && p.y > recty2) || (eBox != null && tmp == eBox.getNext())) {
                    break;
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////
        // Mark every box from sBox up to eBox (or up to the drag end if there
        // is no eBox) selected
        //////////////////////////////////////////////////////////////////////////
        Box tmp, last = null;
        for (tmp = sBox; tmp != null; last = tmp, tmp = tmp.getNext()) {
            p = tmp.location();
            // stop after eBox
            if ((eBox == null && p.y > recty2) || (eBox != null && tmp == eBox.getNext())) {
                break;
            }

            if (skip_sel_tables == false && tmp instanceof BoxTable) {
                BoxTable boxTable = (BoxTable) tmp;
                int tmpX = x - tmp.location().x;
                int tmpY = y - tmp.location().y;
                if (tmp.getAttrib() == 4 ||
                        tmp.getAttrib() == 5) {
                    // do nothing - never selected
                } else if (tmp == sBox && tmp == eBox) {
                    boxTable.mouseDragged(tmpX, tmpY);
                } else if (tmp == sBox) {
                    // After ordering, this holds when the pointer itself is at the start point, so
                    // it is inside this table and cells are selected. Otherwise the whole table
                    // from the start is selected.
                    if (rectx == x && recty == y) {// just begining of a table
                        if (prevStartBox == null) {
                            // select whole table and unselect some cells
                            boxTable.mouseMoved(-1, -1);
                            boxTable.selectTo(true);
                        } else if (prevStartBox != tmp) { //Maybe cell cursor got lost
                            // the whole table was selected, so restore unselected items
                            boxTable.mouseMoved(-1, -1);
                            boxTable.selectTo(true);
                            boxTable.selectTo(false);
                        }
                        boxTable.mouseDragged(tmpX, tmpY);
                    } else
                        // select whole table and unselect cells
                        boxTable.selectTo(true);
                } else if (tmp == eBox) {
                    // end of selection in a table
                    if (rectx2 == x && recty2 == y) {
                        // just begining of a table
                        if (prevEndBox == null) {
                            boxTable.mouseMoved(-1, -1);
                            boxTable.selectTo(false);
                        } else if (prevEndBox != tmp) {
                            //Maybe cell cursor got lost
                            boxTable.mouseMoved(-1, -1);
                            boxTable.selectTo(false);
                            boxTable.selectTo(true);
                        }
                        boxTable.mouseDragged(tmpX, tmpY);
                    } else {
                        boxTable.selectTo(false);
                    }
                } else // tables between start and end
                if (tmp == prevStartBox)
                    boxTable.selectTo(false);
                else if (tmp == prevEndBox)
                    boxTable.selectTo(true);
                else
                    tmp.setSelected(true);
            } else
                tmp.setSelected(true);

            // previous start/end boxes inside the new selection need no cleanup
            if (tmp == prevStartBox)
                prevStartBox = null;
            if (tmp == prevEndBox)
                prevEndBox = null;
        }
        // remember end box for current selection; past the last box, that box ends it
        if (eBox == null) {
            eBox = tmp != null ? tmp : last;
        }

        //////////////////////////////////////////////////////////////////////////
        // Deselect bad start box
        //////////////////////////////////////////////////////////////////////////
        if (prevStartBox != null) {
            // find old start
            tmp = prevStartBox;
            // find sBox after old start box
            for (; tmp != null; tmp = tmp.getNext()) {
                if (tmp == sBox)
                    break;
            }
            if (tmp == sBox) {
                // unselect boxes from old start up to sBox
                tmp = prevStartBox;
                for (; tmp != null; tmp = tmp.getNext()) {
                    if (tmp == sBox)
                        break;
                    tmp.setSelected(false);
                }
            }
        }
        //////////////////////////////////////////////////////////////////////////
        // Deselect bad end box
        //////////////////////////////////////////////////////////////////////////
        if (prevEndBox != null && eBox != null && prevEndBox != eBox) {
            // find old end after new end
            tmp = eBox;
            for (; tmp != null; tmp = tmp.getNext()) {
                if (tmp == prevEndBox)
                    break;
            }
            if (tmp == prevEndBox) {
                tmp = eBox.getNext();
                // unselect boxes after new end up to old end
                Box tmp2 = prevEndBox.getNext();
                while (tmp != tmp2) {
                    tmp.setSelected(false);
                    tmp = tmp.getNext();
                }
            }
        }
        // Remembered so the next drag event can unselect what the selection no longer covers.
        prevStartBox = sBox;
        prevEndBox = eBox;
    }

    /**
     * Handles mouse move (hover) events in local coordinate space.
     * @param x
     * @param y
     */
    Box mouseMoved(int x, int y) {
        return mouseMoved(x, y, 0);
    }

    /**
     * Handles mouse move (hover) events in local coordinate space.
     * @param x
     * @param y
     * @param vOff
     */
    Box mouseMoved(int x, int y, int vOff) {
        // A hover cancels any pending drag anchor.
        startDragX = -1;
        Box b = findBoxAt(x, y, vOff, true);
        if (b != null) {
            Point p = b.location();
            return b.mouseMoved(x - p.x, y - p.y);
        } else {
            return null;
        }
    }

    /**
     * Does document repainting.
     *
     * @param g graphics context
     * @param sx horizontal scroll position
     * @param sy vertical scroll position
     */
    void paint(Graphics g, int sx, int sy) {
        Rectangle vr = g.getClipBounds();
        int xStart = (vr.x + sx);
        int xEnd = (xStart + vr.width);

        int yStart = (vr.y + sy);
        int yEnd = (yStart + vr.height);

        int firstIndex;
        // A document with no observer paints with the unscrolled clip top.
        if (observer == null) {
            firstIndex = findFirstVisBox(vr.y);
        } else {
            firstIndex = findFirstVisBox(yStart);
        }

        Point p;
        Dimension d;
        int prev_x = 0;
        boolean done_one_row = false;

        // Switches to document coordinates; undone after the loop.
        g.translate(-sx, -sy);
        for (Box b = firstVisBox; b != null && firstIndex < numBoxes; b = b.getNext(), ++firstIndex) {
            p = b.location();
            d = b.size();
            // A drop in x marks a new row. Painting stops once a whole row lies below the clip,
            // which tolerates one out-of-order row.
            if (prev_x > p.x) {
                if (done_one_row) {
                    break;
                } else {
                    done_one_row = true;
                }
            }
            prev_x = p.x;
            if (p.y >= yEnd) {
                // the box is out of the visible rect
                continue;
            }
            done_one_row = false;
            if (p.x >= xEnd || p.x + b.size().width <= xStart) {
                // the box is out of the visible rect
                continue;
            }

            // Words are gathered into runs through drawString. Other boxes flush pending text
            // first to keep drawing order, and each gets its own Graphics at its origin.
            if (b instanceof BoxWord) {
                // words are accumulated into strings by drawString
                ((BoxWord) b).paint(g, this);
            } else {
                // each box keep his own drawing context
                flushString(g);
                Graphics g2 = g.create();
                g2.translate(p.x, p.y);
                b.paint(g2);
                g2.dispose();
            }
        }
        flushString(g);

        g.translate(sx, sy);
    }

    /**
     * Sets the flag of full layout mode, so the next layout is not skipped
     * even if the conditions did not change.
     */
    void prepareFullLayout() {
        // flagFullLayout is static, so this request and its clearing at the end of any completed
        // layout apply to every VisDocument.
        flagFullLayout = true;
    }

    /**
     * Prints the document; same as paint.
     */
    void print(Graphics g, int sx, int sy) {
        paint(g, sx, sy);
    }

    /**
     * Does layout in a separate thread.
     */
    public void run() {
        // Runs until stopThread sets stop_flag. start_flag is cleared only after the staged
        // parameters are copied, so a doLayout call during layoutBoxes sets it again and aborts
        // that pass.
        while (stop_flag == false) {
            // wait until a layout is requested; the flags are checked under the lock that
            // doLayout notifies with, so its notify cannot come between the check and wait()
            synchronized (this) {
                while (start_flag == false && stop_flag == false) {
                    try {
                        // The surrounding while loop rechecks the flags, so a spurious wakeup or
                        // an unrelated notify does not start a layout.
                        wait();
                    } catch (InterruptedException x) {
                    }
                }
            }
            // set parameters
            firstBox = newFirstBox;
            visWidth = newVisWidth;
            startWidth = newStartWidth;
            // reset the start flag
            start_flag = false;
            layoutBoxes();
            if (observer != null) {
                observer.repaint();
            }
        }
    }

    /**
     * Indicates the start of mouse drag operation.
     * @param b target document box
     */
    void setDragStart(Box b) {
        // The +1 puts the anchor inside the box. Both previous ends start at it, so the first drag
        // unselects relative to it.
        Point p = b.location();
        startDragX = p.x + 1;
        startDragY = p.y + 1;
        prevEndBox = prevStartBox = b;
    }

    /**
     * Stops document layout thread.
     */
    void stopThread() {
        if (layoutThread != null) {
            // stop_flag ends run(). start_flag aborts layoutBoxes and keeps getNextBox from
            // waiting. join waits for the thread to exit, so this must not be called from the
            // layout thread itself.
            stop_flag = true;
            start_flag = true;
            synchronized (this) {
                notify();
            }
            try {
                layoutThread.join();
            } catch (Exception x) {
                System.out.println(x);
            }
            layoutThread = null;
        }
    }
}
