package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ewt.lwAWT.LWComponent;
import oracle.ewt.lwAWT.LWContainer;

/**
 * DocContainer is the component responsible for holding the main body
 * display of the HTML Document.
 * It issues URL loads (calls ProcessURL), and gets the results and
 * passes them to the parser (Parser).
 * This container handles all mouse events and draw events.
 */
class DocContainer extends LWContainer implements MouseListener, MouseMotionListener {

	/** Tells if the document is started */
	private boolean started = false;

	/** Tells if the document is closed */
	private boolean ended = true;

	private ProcessURL loader;
	private Parser parser;
	private FontInfo fi;

	/** Tells an event just occured to set the cursor (e.g.: mouse over a link) */
	private boolean _internalCursor = false;

	/**
	 * Page break data.
	 * To make finding page breaks faster we save the location of the previous
	 * page break so that we can use it to start looking for the next page break.
	 */
	private Box prevPageBreakBox = null;

	/** Search optimization. */
	private Box prevSearchBox = null;

	/** Background image of this document. */
	private Image backImage;

	private boolean backImageComplete = false;

	/** text selection color */
	private Color selColor = Color.white;

	/** text selection background color */
	private Color selBackColor = Color.black;

	// The beginning box list, and last (for appending),
	// and its length (count).

	private Box boxListHead = null;
	private Box boxListTail = null;
	private int boxListCount = 0;

	private Vector ImageMaps;
	private MediaTracker tracker;
	private Vector imagesCache;
	private Vector compBoxes, compComponents;

	/** The currently selected box. */
	private Box sel_box = null;

	private VisDocument vis_doc;

	/** Upward parent documentframe. */
	private DocumentFrame docFrame;

	/** Upward parent frame. */
	private FrameInfo frame;

	/** Note: document coordinates are relative to the document, which may
	* move on screen due to scrolling.
	* To get the mouse coordinates relative to the top of the document,
	* the visible value of the component as well as ActiveBox boxes,
	* we must add the scroll value (which is the location of the browser
	* "window" on the document).
	* Note that document scrolling is held two ways: real scrolling, and
	* fake scrolling.  Real scrolling moves the document with respect to
	*** the frame, used on Document components.  Fake scrolling uses a
	*** DocumentLayout component and doesn't move, and instead of moving adjusts
	* coordinates in the paint methods.  That is done with scrollX and scrollY
	* below.  However when the page with this component is redisplayed
	* (e.g.; moved behind a window and then popped back to the front) a
	* repaint will be requested, the saved scrollX/scrollY will not
	* repflect the "real" scroll due to a DocumentLayout call it will have
	* moved to the top.  So the newScrollX and newScrollY coordinates are
	* used to save the position -- these are the only ones set on
	* repaints.  newScroll then is copied to scroll prior to drawing.
	* (The boxes don't get reset, they are still where they're always been).
	* See the paint/update methods below.
	*/
	private int newScrollX = 0;
	private int newScrollY = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int mouseScrollX = -10000;
	private int mouseScrollY = 0;

	/** Table handling. */
	private Stack Tables;
	private BoxTable box_table;
	private Box last_box;

	private Cursor cursorLink, cursorNormal, cursorWait, cursorDefault;

	private boolean parsingDone = false;

	/** Lock for waiting for parsing to be done. */
	private Object parse_lock = new Object();

	private Dimension _prefSize;

	DocContainer(FrameInfo fr, DocumentFrame doc) { // constructor

		// No layout manager; child components are placed by hand.
		this.setLayout(null);

		frame = fr;
		docFrame=doc;
		fi = fr.getFontInfo();

		// The following variable is used to easily toggle the cursor between
		// normal text when over normal text and the link cursor when over a
		// link.
		cursorLink = new Cursor(Cursor.HAND_CURSOR);
		cursorNormal = new Cursor(Cursor.DEFAULT_CURSOR);
		cursorWait = new Cursor(Cursor.WAIT_CURSOR);
		cursorDefault = cursorNormal;

		// Register the browser as a mouse listener

		this.addMouseListener(this);
		this.addMouseMotionListener(this);

		htmlBeginDocument();
	}

	void addBox(Box b) {

		// While a table is open (see redirectTo), new boxes go into that table instead of the
		// top-level list.
		if (box_table != null) {
			box_table.addBox(b);

		} else {

			// The first box of a document triggers a full layout right away when shown; later
			// boxes are only appended.
			if (boxListHead == null) {
				boxListTail = b;
				boxListHead = boxListTail;
				boxListCount = 1;

				if (isVisible()) {
					vis_doc.prepareFullLayout();
					doLayout();
				}

			} else {
				boxListTail.setNext(b);
				boxListTail = b;
				boxListCount++;
				// Wakes threads waiting on vis_doc once per 256 appended boxes, not after every
				// box. The bit test fires when bit 8 is set, e.g. on counts 256..511, not only at
				// 256.
				if ((boxListCount & 0x100) == 0x100) synchronized (vis_doc) {vis_doc.notifyAll();}
			}
		}
		last_box = b;
	}

	public void addNotify() {
		super.addNotify();
		if (loader != null) {
			loader.startThread();
		}
	}

	/** Background image and color.  If a background image, this will tile
	* it appropriately.
	*/
	private void clearBackground(Graphics g) {
		Rectangle rclip = g.getClipBounds();

		if (backImage != null && backImageComplete) {
			// we have an image to tile, so back it up until we're at 0,0.
			int w = backImage.getWidth(this);
			int h = backImage.getHeight(this);
			// Do paint, because of scrolling we must draw enough to fill
			int startx = (-scrollX - rclip.x) % w + rclip.x;
			int starty = (-scrollY - rclip.y) % h + rclip.y;
			for (int y = starty; y < (rclip.y + rclip.height); y += h)
				for (int x = startx; x < (rclip.x + rclip.width); x += w)
					g.drawImage(backImage, x, y, getBackground(), this);

		} else {
			// Fill with the browser background color.
			Color old = g.getColor();
			g.setColor(getBackground());
			g.fillRect(rclip.x, rclip.y, rclip.width, rclip.height);
			g.setColor(old);
		}
	}

	/**
	 * Clone the link list, in preparation for printing. Cloned boxes
	 * are returned. Any Component Boxes we clone are noted, and if
	 * they were added to this frame, so we can clone them to the
	 * output frame when printing.
	 * Set calls (etc) modify fi, so we need to clone the box list, into
	 * new font metrics etc. for each page to stay again Setxxx() calls.
	 */
	private Box cloneBoxList(Vector compComps) {
		Box cloneList = null;
		try {
			if (boxListHead != null) {
				cloneList = (Box) boxListHead.clone();
				Box bCloneCur = cloneList;
				Box bCurrent = boxListHead;
				collectCompBoxes(bCurrent, bCloneCur, compComps);

				while (bCurrent.getNext() != null) {

					bCurrent = bCurrent.getNext();
					bCloneCur.setNext((Box) bCurrent.clone());
					bCloneCur = bCloneCur.getNext();
					collectCompBoxes(bCurrent, bCloneCur, compComps);
				}
			}
		} catch (Exception e) {
			System.out.println("Unable to clone the box list " + e);
			e.printStackTrace();
		}
		return cloneList;
	}

	private void collectCompBoxes(Box b, Box bClone, Vector compComps) {
		if (b instanceof BoxTable) {
			Vector tList = ((BoxTable) b).getCellInfo();
			Vector tcList = ((BoxTable) bClone).getCellInfo();
			for (int r = 0; r < tList.size(); r++) {
				BoxTableCell tc = ((CellInfo) tList.elementAt(r)).cell;
				BoxTableCell tcc = ((CellInfo) tcList.elementAt(r)).cell;
				if (tc != null) {
					Box t = tc.getBoxListHead();
					Box tc2 = tcc.getBoxListHead();
					while (t != null) {
						collectCompBoxes(t, tc2, compComps);
						t = t.getNext();
						tc2 = tc2.getNext();
					}
				}
			}
		} else {
			if (compBoxes.contains(b))
				compComps.addElement(bClone);
		}
	}

	/**
	 * do a layout of the contents and do full setup
	 */
	void doFullLayout() {
		vis_doc.prepareFullLayout();
		doLayout();
	}

	static String doGetSelectedText(Box head) {
		StringBuffer data = new StringBuffer();
		boolean wasSelected = false;
		boolean newLineAdded = false;
		int lastX = -1;

		while (head != null) {
			if (head instanceof BoxTable) {
				data.append(((BoxTable) head).getSelectedText());
				// Any table text longer than one character counts as the start of a selection.
				if (data.length() > 1)
				wasSelected = true;
				// don't bother with checking if something is on a new line
				newLineAdded = false;
			}
			if (head.isSelected()) {
				wasSelected = true;
				// A new line is assumed when a box starts left of the previous one or is a line
				// break; a paragraph break (getPara()==2) adds a blank line. newLineAdded stops
				// repeated breaks from stacking.
				if (!newLineAdded && (lastX > head.location().x || head instanceof BoxLineBreak)) {
					data.append("\n");
					if (head instanceof BoxLineBreak)
						if (((BoxLineBreak) head).getPara()==2)
							data.append("\n");
					newLineAdded = true;
				}
				if (head instanceof BoxWord) {
					data.append(((BoxWord) head).getSelectedText());
					newLineAdded = false;
				}
			} else if (wasSelected && !(head instanceof BoxTable))
					break; // a table's selection is its cells', read above
			lastX = head.location().x;
			head = head.getNext();
		}
		return data.toString();
	}

	/** Do a layout.  Since we don't use LayoutManagers we do everything here. */
	public void doLayout() {
		super.doLayout();

		int width = visSize().width;
		vis_doc.doLayout(boxListHead, boxListCount, width, width);
	}

	static Box doSearch(Box head, String words[]) {

		while (head != null) {
			if (head instanceof BoxWord) {
				if (doesMatch((BoxWord) head, words))
					break;
			} else if (head instanceof BoxTable) {
				// search table, returns true if found and sets selected for box.
				if (((BoxTable) head).search(words))
					break;
			}
			head = head.getNext();
		}
		return head;
	}

	/**
	 * Does the searched text match.
	 * One word searches for 'substring', those words for partial surrounded
	 * by word boundaries-- beginning and end only, all words must match.
	 */
	private static boolean doesMatch(BoxWord wordBox, String words[]) {

		// A single search term matches as a substring of one word box. Several terms must match
		// consecutive word boxes: the first as a suffix, the last as a prefix and any middle ones
		// exactly.
		if (words.length == 1 && wordBox.getSelectedText().trim().toLowerCase().indexOf(words[0]) >= 0)
			return true;
		else {
			for (int w = 0; w < words.length; w++) {
				String word = wordBox.getSelectedText().trim().toLowerCase();
				if (w == 0) {
					if (!word.endsWith(words[w]))
						return false;
				} else if (w == (words.length - 1)) {
					if (!word.startsWith(words[w]))
						return false;
				} else {
					if (!word.equals(words[w]))
						return false;
				}
				// After each term but the last, a next word box is required.
				if (w == words.length - 1)
					break;
				if (wordBox.getNext() == null)
					return false;
				else if (!(wordBox.getNext() instanceof BoxWord))
					return false;
				else
					wordBox = (BoxWord) wordBox.getNext();
			}
		}
		return true;
	}

	/**
	 * Find the page break for the page starting at pageStart and of height
	 * pageHeight.
	 * Note that there can be Tables, etc. -- things that take up more than one
	 * row/line.
	 * The prevPageBox is the box to start our searching at -- if first page
	 * it will be the head of the list, otherwise the last box before the
	 * page break (a row) from the previous page.  This allows not saving
	 * this information.
	 */
	int findPageBreak(int pageStart, int pageHeight, Box prevPageBox) {
		// A restart at page 0, or no remembered box, makes the scan start at the given box.
		// Otherwise it resumes where the previous call stopped.
		if (pageStart == 0 || prevPageBreakBox == null)
			prevPageBreakBox = prevPageBox;

		Box b = prevPageBreakBox;
		int pageBreak = pageStart, bottom = -1, lastX = -1;
		while (b != null) {
			Point loc = b.location();
			Dimension size = b.size();

			// New line (a box not right of the previous one).  Use the previous Y, since this
			//  can come when Y is still the same on a new line.
			if (lastX >= loc.x) {
				if (bottom > pageBreak)
					pageBreak = bottom;
				bottom = -1;
			}

			// save the page location if this box is deeper than before (use to
			// offset from current location) or if we haven't done so.
			if ((loc.y + size.height) > bottom  ||  bottom < 0) {
				bottom = (loc.y + size.height);
				if (pageBreak == pageStart)
					pageBreak = bottom;
			}
			// If we're off the end then this is the page break.  But check
			// to see if we can break a table.
			if (bottom > (pageStart + pageHeight)) {
				if (b instanceof BoxTable) {
					// Check for a table page break.  The table will set
					// these if they are good.
					int tablePageBreak = ((BoxTable) b). findPageBreak(pageStart + pageHeight);
					if (tablePageBreak > pageStart  &&
							tablePageBreak < (pageStart + pageHeight)) {
						pageBreak = tablePageBreak;
						break;
					}
				}
				// Use old page break if it would cut out a lot of the page,
				// or paste over a lot of the next page.  (This can cause pages
				// with nothing, but we avoid cutting in the middle of words).
				if (pageBreak > (pageStart + pageHeight / 2))
					break;
			}
			lastX = loc.x;
			b = b.getNext();
		}
		// Remember the box for next time (a little optimization).
		prevPageBreakBox = b;
		// A result that runs off the list or is out of range falls back to a full-height page.
		// Example: pageStart=0, pageHeight=1000 gives a break at 1000.
		if (b == null || pageBreak < 0 || pageBreak > (pageStart + pageHeight))
			pageBreak = pageStart + pageHeight;
		return pageBreak;
	}

	boolean getAbsoluteTableWidths() {
		return frame.getAbsoluteTableWidths();
	}

	/**
	 * Find an anchor/intra page location.
	 * Use this, but if null then use 0,0.
	 */
	Point getAnchorPosition(URL u) {
		// Only refs into this same document resolve. Other files or no ref give null; a ref with
		// no matching anchor gives the top (0,0).
		if (!u.sameFile(getDocumentBase()))
			return null;

		String ref = u.getRef();

		if (ref == null)
			return null;

		Box anchor = null;
		Box b = boxListHead;
		while (b != null && anchor == null) {
			anchor = b.getAnchorBox(ref);
			b = b.getNext();
		}
		if (anchor != null)
			return anchor.location();
		else
			return new Point(0, 0);
	}

	Image getBackgroundImage() {
		return backImage;
	}

	URL getDocumentBase() {
		return frame.getDocumentBase();
	}

	Font getFont(int mode) {
		return fi.getFont(mode);
	}

	public FontMetrics getFontMetrics(int mode) {
		return fi.getFontMetrics(mode);
	}

	/**
	 * @return dimension of the document.
	 */
	Dimension getHTMLDocumentSize() {
		return new Dimension(vis_doc.docSize());
	}

	ImageMap getImageMap(String n) {

		URL tmpUrl;
		try {

			tmpUrl = new URL(getDocumentBase(),n);

		} catch (MalformedURLException e) {
			return null;
		}

		//compare URL with all Urls of maps
		int i;
		int s = ImageMaps.size();
		ImageMap map;
		for (i = 0; i < s; i++) {
			map = (ImageMap) ImageMaps.elementAt(i);
			if (tmpUrl.equals(map.getURL())) {
				return map;
			}
		}
		return null;
	}

	public Dimension getMinimumSize() {
		return _prefSize;
	}

	public Dimension getPreferredSize() {
		return _prefSize;
	}

	BoxTable getRedirect() {
		return box_table;
	}

	Point getScrollPosition() {
		return new Point(scrollX, scrollY);
	}

	Color getSelBackColor() {
		return selBackColor;
	}

	Color getSelColor() {
		return selColor;
	}

	String getSelectedText() {

		return doGetSelectedText(boxListHead);
	}

	void htmlAppendReader(Reader r, String type, int mode) { // process a URL

		try {
			setParsingDone(false, false);

			Tag t = new Tag(type.replace(';', ' '));
			String charset = t.getStringParam("charset");
			parser.setLexReader(r, type, null, mode, charset);

		} catch (IOException e) {
			setParsingDone(true, false);
		}

		// Lay out the whole document again.
		vis_doc.prepareFullLayout();
		doLayout();
	}

	void htmlAppendURL(URL url, String formdata) { // start and initialize
		setParsingDone(false, false);

		cursorDefault = cursorWait;
		setDefaultCursor();

		loader = new ProcessURL(frame, this, parser, url, formdata);

		// If we're showing right now, we can start the thread now.
		// Otherwise (and via addNotify), we wait.
		if (isVisible())
			loader.startThread();
	}

	/**
	 * Runs only after a matching htmlEndDocument (started=false, ended=true), so calling it twice
	 * does not drop a loaded document.
	 */
	void htmlBeginDocument() {
		if (!started && ended) {
			started = true;
			ended = false;

			boxListHead = null;
			boxListTail = null;
			boxListCount = 0;
			last_box = null;
			sel_box = null;
			prevSearchBox = null;
			backImage = null;
			backImageComplete = false;
			ImageMaps = new Vector();
			Tables = new Stack();
			box_table = null;
			compBoxes = new Vector();
			compComponents = new Vector();

			tracker = new MediaTracker(this);

			imagesCache = new Vector();

			newScrollY = 0;
			newScrollX = 0;
			scrollY = 0;
			scrollX = 0;

			parser = new Parser(frame,this);
			vis_doc = new VisDocument(docFrame, frame.getMarginWidth(),frame.getMarginHeight());
			loader = null;
			setParsingDone(true, false);

		}
	}

	/**
	 * Finish the document.  Hide active boxes, stop image updates and the
	 * loading threads, and remove all child components.
	 */
	void htmlEndDocument() {
		// Tears down in order: stop the loader before the parser so the loader's output is not fed
		// to a stopped parser, then hide active boxes and remove child components.
		if (started && !ended) {
			started = false;
			ended = true;

			if (backImage != null && backImageComplete) {
				backImageComplete = false;
				backImage.flush();
			}
			for (int i = 0; i < imagesCache.size(); i++) {

				Image im = (Image) imagesCache.elementAt(i);
				tracker.removeImage(im);
				im.flush();
			}
			imagesCache.removeAllElements();

			// See detailed note in htmlInterrupt().
			if (loader != null) {
				loader.stopThread();
				loader = null;
			}
			vis_doc.stopThread();
			setParsingDone(true, false);
			parser.stopThread();

			Box b = boxListHead;
			while (b != null) {
				if (b instanceof ActiveBox) {
					((ActiveBox) b).activeHide();
				}
				b = b.getNext();
			}
			removeAll();
		}
	}

	// called when you click on STOP while expansion occurs

	void htmlInterrupt() {
		// If grabbing a Web Page (URL), stop the thread grabbing it before
		// we kill it -- otherwise it gets an exception and strange things
		// happen.
		if (loader != null) {
			loader.stopThread();
			loader = null;
		}
		parser.stopParsing();
		setParsingDone(true, false);

		// Activate things on partial pages.
		Box b = boxListHead;
		while (b != null) {
			if (b instanceof ActiveBox) {
				((ActiveBox) b).activeInterrupt();
			}
			b = b.getNext();
		}
	}

	void htmlWait(boolean images) {
		// The flag is re-checked in a loop because setParsingDone also notifies on parse_lock and
		// wakeups can be spurious. It is read under the lock, so a notify cannot come between the
		// check and wait().
		synchronized (parse_lock) {
			while (!isParsingDone()) {
				try {
					parse_lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		// Wait for all images to be loaded *and drawn*.
		if (images) {
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Called when parts or all of the image have been updated.
	 * If this is the backimage then we want to tile it now that we can do so.
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		// Once the background image is fully loaded, it is replaced by a tiled version and
		// painting uses it from then on.
		if (image == backImage && (flags & ALLBITS) != 0) {
			backImage = tileImage(image);
			if (backImage != null) backImageComplete = true;
			repaint();
		}

		//return false once no more data is expected
		return (flags & (ABORT | ERROR | ALLBITS)) == 0;
	}

	boolean isParsingDone() {
		return parsingDone;
	}

	Box lastBox() {
		return last_box;
	}

	// No current support for double click events.
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent me) {

		int x = me.getX();
		int y = me.getY();

		Point topleft = docFrame.getScrollPosition();
		Dimension view = visSize();
		if ((me.getModifiers() & InputEvent.BUTTON3_MASK)!=0) {

			// right button pressed: drag-scroll the document

			if (mouseScrollX == -10000) {
				mouseScrollX = x;
				mouseScrollY = y;
			} else {
				docFrame.setScrollPosition(topleft.x - (x - mouseScrollX), topleft.y - (y - mouseScrollY));
				mouseScrollX = x;
				mouseScrollY = y;
			}
			return;

		} else if ((me.getModifiers() & InputEvent.BUTTON2_MASK)!=0) {

			// middle button pressed

			return;

		}

		// Notify the document of the new location
		vis_doc.mouseDragged(x + scrollX, y + scrollY);
		repaint();

		// If we're outside of the visible window, scroll so it is.
		// There is some risk that we'll call setScrollPosition() more frequently
		// than needed or when there is nothing to do (nothing moves) yet there
		// is a dragging event.  The fix  would be to look for location changes
		// in the scroll position.
		// Note: x-view.width, etc. are relative distances.
		if (x < 0 || y < 0 || x > view.width || y > view.height) {
			if (x > view.width)
				x -= view.width;
			else if (x > 0)
				x = 0;
			if (y > view.height)
				y -= view.height;
			else if (y > 0)
				y = 0;
			docFrame.setScrollPosition(topleft.x + x, topleft.y + y);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		int x = e.getX() + scrollX;
		int y = e.getY() + scrollY;
		Box box = vis_doc.mouseMoved(x, y);
		if (box != null && box.getLink() != null) {
			// Entering a new link sends mode 3 once; moving within an image map re-sends with mode
			// 2 so the region can update.
			if (box != sel_box) {
				sel_box = box;
				setLinkCursor();
				frame.passMouseOverLink(3, sel_box. getLink(),sel_box. getLinkTargetFrame(), sel_box.getOutputString(), e);
			} else if (box instanceof BoxImage && ((BoxImage) box).isImageMap())
				frame.passMouseOverLink(2, sel_box.getLink(), sel_box. getLinkTargetFrame(), sel_box.getOutputString(), e);
		} else {
			if (sel_box != null) {
				// store the info locally (use it twice, it will flip off)
				Box b = sel_box;

				setDefaultCursor();
				frame.passMouseOverLink(4, b. getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
				sel_box = null;
			}
		}

	}

	public void mousePressed(MouseEvent me) {
		if ((me.getModifiers() &
				(InputEvent.BUTTON2_MASK|InputEvent.BUTTON3_MASK)) == 0) {
			selectAll(false);
			repaint();
		}

		mouseScrollX = -10000;

	}

	/**
	 * Handle the mouse button being released.
	 */
	public void mouseReleased(MouseEvent e) {
		// A release that ends a right-button drag scroll is swallowed and does not follow links.
		if (mouseScrollX != -10000) {
			mouseScrollX = -10000;
			return;
		}

		int x = e.getX() + scrollX;
		int y = e.getY() + scrollY;
		Box box = vis_doc.mouseClicked(x, y);
		if (box != null && box.getLink() != null) {
			// A click first sends the mode-4 leave notice, then mode 1 to follow the link.
			frame.passMouseOverLink(4, box. getLink(), box.getLinkTargetFrame(), box.getOutputString(), e);
			frame.passMouseOverLink(1, box.getLink(), box. getLinkTargetFrame(), box.getOutputString(), e);
		}
	}

	void moveComponentBoxes() {
		int s = compBoxes.size();
		for (int i = 0; i < s; i++) {
			Box b = (Box) compBoxes.elementAt(i);
			((Component) compComponents.elementAt(i)).
				setLocation(b.location().x - scrollX, b.location().y - scrollY);
		}
	}

	ImageMap newImageMap(String name) { // create a new ImageMap

		try {
			URL tmpUrl = new URL(getDocumentBase(),"#" + name);
			ImageMap map = new ImageMap(tmpUrl);
			ImageMaps.addElement(map);
			return map;

		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** Paints the visible part of the document at the current scroll position.
	 */
	public void paintInterior(Graphics g) {
		boolean scrollChanged = false;

		// Document-via-Scrollpane, so we don't handle drawing.
		if (docFrame.isScrollPane()) return;

		g.setClip(0, 0, visSize().width, visSize().height);

		// newScroll is copied into scroll before drawing (see the field note), both axes at once.
		if (newScrollY != scrollY) {
			scrollY = newScrollY;
			scrollChanged = true;
		}
		if (newScrollX != scrollX) {
			scrollX = newScrollX;
			scrollChanged = true;
		}

		clearBackground(g);
		vis_doc.paint(g, scrollX, scrollY);
		if (scrollChanged) {
			moveComponentBoxes();
			frame.passScrollPosition();
		}
	}

	/**
	 * Print this document.
	 */
	void printDoc(PrintJob pjob, double left, double right, double top, double bottom) {
		Dimension pd = pjob.getPageDimension();
		int pageRes = pjob.getPageResolution();

		int topMargin = (int) (top * pageRes);
		int leftMargin = (int) (left * pageRes);
		int rightMargin = (int) (right * pageRes);
		int bottomMargin = (int) (bottom * pageRes);
		int pageWidth = pd.width - leftMargin - rightMargin;
		int pageHeight = pd.height - topMargin - bottomMargin;

		Graphics pg = null;

		Vector compCompsX = new Vector();

		Box cloneList = cloneBoxList(compCompsX);

		VisDocument printVisDoc = new VisDocument();
		printVisDoc.prepareFullLayout();
		// The print layout uses cloned boxes, so laying out at page width leaves the on-screen
		// layout untouched.
		printVisDoc.doLayout(cloneList, boxListCount, pageWidth, pageWidth); // same layout as screen

		pg = pjob.getGraphics();

		int pi = 1, pj = 1;
		int pPage = 1;

		Dimension rd = new Dimension(printVisDoc.docSize());


		// Assumes starting with 1st down, inc. right, then down and back.
		int colAdd = 0;
		int rowAdd = 1;
		int colAdd2 = 1;
		int rowAdd2 = 0;

		int maxY = rd.height;    // maximum to print
		int maxX = rd.width;

		// 2 layers: X (multiple pages wide), Y (pages tall)

		int ax, ay;
		Rectangle rpage = null;
		for (ay = 0; (ay) < maxY; ) {

			// Each row of pages is as tall as the next break found in the cloned layout, so lines
			// are not cut between pages.
			int y = findPageBreak(ay, pageHeight, cloneList) - ay;
			for (ax = 0; (ax) < maxX; ) {
				rpage = new Rectangle(pageWidth, y, pageWidth, y);

				pg.translate(leftMargin, topMargin);
				pg.setClip(0, 0, rpage.width, rpage.height);
				pg.translate(-ax, -ay);

				printVisDoc.print(pg, 0, 0);
				printPageComponents(pg, compCompsX);

				// rpage.x holds pageWidth, so this moves one page width right; rpage.y below holds
				// that page's height.
				ax += rpage.x;
				if (ax < maxX) {
					pi += colAdd2;
					pj += rowAdd2;
					pPage++;
					pg.dispose();
					pg = pjob.getGraphics();
				}
			}
			ax = 0;
			pi = 1;
			ay += rpage.y;
			if (ay < maxY) {
				pi += colAdd;
				pj += rowAdd;
				pPage++;
				pg.dispose();
				pg = pjob.getGraphics();
			}
		}
	}

	private void printPageComponents(Graphics g, Vector compCompsX) {
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++) {
			Component comp = c[i];
			// Indexes compCompsX by the child index, assuming children were added in the same
			// order as their boxes appear in the list.
			Box b = (Box) compCompsX.elementAt(i);
			Point loc = b.location();
			Dimension size = b.size();
			Graphics newG = g.create(loc.x, loc.y, size.width, size.height);
			comp.paintAll(newG);
			newG.dispose();
		}
	}

	public void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		frame.processEvent(e);
	}

	public void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		frame.processEvent(e);
	}

	void redirectTo(BoxTable b) { // called when a new table expansion begins:

		// b is the new table ; if b is null we must pop a previous table.
		// The in-table redirection uses a stack to hold the previous tables
		// so that nothing breaks with nested tables.

		if (b == null) {
			if (!Tables.empty())
				box_table = (BoxTable) Tables.pop();
			else
				box_table = null;
		} else {
			// The outer table (null at top level) is pushed so a nested table's end restores it.
			Tables.push(box_table);
			box_table = b;
		}
	}

	void registerImage(Image im) {
		// the images are batched and are given to MediaTracker

		imagesCache.addElement(im);
		tracker.addImage(im, 0);
	}

	/**
	 * Re-paint a box.  Boxes must be on a line that is visible.  We clip to
	 * ensure that anything below the visible area isn't being drawn.
	 */
	void repaintBox(Box box) {

		// usually the exception is NullPointer and that is for the
		// Graphics when this container is still null and there is
		// just one box on the page -- this can occur on some pages
		// that have images on one of their first boxes
		try {
			if (!isVisible())
				return;
			Point loc = box.location();
			Dimension size = box.size();

			// Skip boxes that aren't in the visible (drawing) display.
			if (loc.x - scrollX >= visSize().width || loc.y - scrollY >= visSize().height ||
					loc.x + size.width - scrollX <= 0 || loc.y + size.height - scrollY <= 0)
				return;

			// Relocate and clip so request to redraw at original location is
			// translated.
			Graphics bg = getGraphics();
			bg.setClip(loc.x - scrollX, loc.y - scrollY, size.width, size.height);
			bg.clipRect(0, 0, visSize().width, visSize().height); // clip bottom/sides
			// If we are underneath a table (and we have a background image),
			// we must at least clear our area so this shows.
			if (backImage != null || box instanceof BoxWord)
				clearBackground(bg);
			bg.translate(loc.x - scrollX, loc.y - scrollY);
			box.paint(bg);
			bg.dispose();

		} catch (NullPointerException ne) {
		}
	}

	/**
	 * jumps to absolute coordinates without taking into account
	 * the current scroll position.
	 * @param x horizontal scroll position
	 * @param y vertical scroll position
	 */
	void scrollJumpTo(int x, int y) {
		if (docFrame.isScrollPane()) return;

		scrollX = x;
		newScrollX = x;
		scrollY = y;
		newScrollY = y;
		repaint();
		moveComponentBoxes();
		frame.passScrollPosition();
	}

	/**
	 * Scroll an embedded document.
	 */
	void scrollTo(int x, int y) {
		if (docFrame.isScrollPane()) return;

		// don't worry about scroll unless we've moved from where the next paint will scroll to
		if (newScrollX != x || newScrollY != y) {
			newScrollX = x;
			newScrollY = y;
			repaint();
		}
	}

	// Search will look for any word that is the ending suffix, any
	// word that is the beginning prefix, or a whole word (if more
	// than one word is given).  This is a quick method: look for the
	// right suffix, the next word should be a prefix, the rest should
	// be whole words.  The next thing we want to do is possibly look
	// for a whole phrase or looking within a word (single word search).

	// This may need to be optimized depending on how large of a list
	// box_list is.  The main problem is that the word may not be in
	// the current list, if this is a (re) layout instance -- Drawit may be
	// in the process of movig or redefining the boxes.
	// Note: some of the algorithm relies on the fact (used to, now not
	// complete) that base text is passed one word at a time, so
	// checking a the next pointer is really checking the next word.

	int search(int lastPosition, String value) {

		StringTokenizer next = new StringTokenizer(value);
		String d_words[] = new String[next.countTokens()];

		// check for validity -- a space string or no token data
		int i = 0;
		while (next.hasMoreTokens() && i < d_words.length) {
			d_words[i++] = next.nextToken().trim().toLowerCase();
		}

		if (i < 1)                // Nothing given
			return -1;
		selectAll(false);
		repaint();

		// Optimization (assume multiple queries of same document).
		if (lastPosition <= 0 || prevSearchBox == null ||
				prevSearchBox.hashCode() != lastPosition) {
			lastPosition = 0;
			prevSearchBox = null;
			for (Box b = boxListHead; b != null; b = b.getNext())
				if (b instanceof BoxTable) // tables forget where an older search stopped
					((BoxTable) b).resetSearch();
		}

		Box foundBox = null;

		// If we have a valid last Box then start from there.  Skip to the
		// next new word/box if its a word/box.
		if (prevSearchBox != null) {
			Box startBox = prevSearchBox;
			// Starts after the last matched word so the same hit is not found again. If nothing
			// follows, it wraps to the head.
			if (startBox instanceof BoxWord)
				startBox = startBox.getNext();

			foundBox = doSearch(startBox, d_words);
		}
		if (foundBox == null)
			foundBox = doSearch(boxListHead, d_words);

		Point loc;

		if (foundBox != null) {

			// Use hashcode for a port of our last search box.
			prevSearchBox = foundBox;

			loc = foundBox.location();

			if (foundBox instanceof BoxWord) {
				// Multiple word search -- turn on selected for each of these.
				Box skip = foundBox;
				for (int s = 0; s < d_words.length; s++) {
					if (skip != null) {
						skip.setSelected(true);
						skip = skip.getNext();
					} else
						break;
				}
			} else if (foundBox instanceof BoxTable) {
				loc = ((BoxTable) foundBox).getSearchPosition();
			}

			docFrame.setScrollPosition(loc.x,loc.y);

			return prevSearchBox.hashCode();
		}

		// We didn't find one -- we stopped at the end of search, so return -1.
		return -1;
	}

	private void selectAll(boolean b) {
		Box tmp = boxListHead;

		while (tmp != null) {
			tmp.setSelected(b);
			tmp = tmp.getNext();
		}

	}

	void setAWTComponent(Box who, Component c) {
		if (c != null) {
			add(c);
			compBoxes.addElement(who);
			compComponents.addElement(c);
			c.setLocation(who.location().x - scrollX, who.location().y - scrollY);
		}
	}

	/**
	 * intercept setBackground to choose text selection colors that
	 * fit the new background
	 */
	public void setBackground(Color documentBackground) { // sets the default background color
		super.setBackground(documentBackground); // let the standard behaviour

		// Compute max color value (e.g.; light or dark)
		int maxColor = Math.max(Math.max(documentBackground.getRed(), documentBackground.getGreen()),
				documentBackground.getBlue());
		// If the background is light, select with white text on black.
		// Otherwise use black text on a white background.
		// Note that this sets the text selection colors.
		if (maxColor > 128) {
			selColor = Color.white;
			selBackColor = Color.black;
		} else {
			selColor = Color.black;
			selBackColor = Color.white;
		}
	}

	void setBackgroundImage(String s) {
		try {
			URL url = new URL(getDocumentBase(), s);
			BrowserURLLoader bsu = new BrowserURLLoader(url);
			backImage = bsu.getImage();
			backImageComplete = false;
			registerImage(backImage);
			prepareImage(backImage, this);
		} catch (Exception ex) {
			backImage = null;
		}
	}

	/**
	 * setCursor - needs to set a new default cursor.
	 * If this is set by us (e.g.: mouse over inserts change the cursor)
	 * then the _internalCursor flag will be set, and we do NOT want to
	 * change the default.
	 */
	public void setCursor(Cursor cursor) {
		// Cursors set by this class (link, wait) go through _internalCursor so they do not
		// overwrite the caller's chosen default.
		if (!_internalCursor) {
			cursorNormal = cursor;
			cursorDefault = cursor;
		}
		super.setCursor(cursor);
	}

	private void setDefaultCursor() {
		if (getCursor() != cursorDefault) {
			_internalCursor = true;
			setCursor(cursorDefault);
			_internalCursor = false;
		}
	}

	/** Set the background color in the parser.
	*/
	void setHtmlBackground(Color c) {
		parser.setHtmlBackground(c);
	}

	/** Set the initial color of link text.
	*/
	void setHtmlLinkForeground(Color c) {
		parser.setHtmlLinkForeground(c);
	}

	/** Set the initial foreground (text) color.
	*/
	void setHtmlTextForeground(Color c) {
		parser.setHtmlTextForeground(c);
	}

	private void setLinkCursor() {
		if (getCursor() != cursorLink) {
			_internalCursor = true;
			setCursor(cursorLink);
			_internalCursor = false;
		}
	}

	void setParsingDone(boolean finished, boolean redraw) {
		parsingDone = finished;
		// Finishing restores the normal cursor and wakes every waiter on vis_doc and parse_lock.
		// Active boxes are shown only when redraw is requested.
		if (parsingDone) {
			cursorDefault = cursorNormal;
			setDefaultCursor();

			if (redraw) {
				Box b = boxListHead;
				while (b != null) {
					if (b instanceof ActiveBox) {
						((ActiveBox) b).activeShow();
					}
					b = b.getNext();
				}
			}

			// wake up anyone waiting for this document
			synchronized (vis_doc) {
				vis_doc.notifyAll();
			}
			synchronized (parse_lock) {
				parse_lock.notifyAll();
			}
		}
	}

	/**
	 * The user wants a particular size for the container, and thanks to Java, we have to comply.
	 */
	public void setPreferredSize(Dimension d) {
		_prefSize = d;
	}

	/**
	 * make a BIG image out of a little one
	 */

	private Image tileImage(Image in) {
		int width = in.getWidth(null);
		int height = in.getHeight(null);
		if (width > 0 && height > 0) {
			// Images larger than 64x64 are returned as they are, others get tiled
			if (width > 64 && height > 64)
				return in;

			// Create a BIG image so scrolls aren't incorrect
			int xfactor = 1, yfactor = 1;
			if (width < 64)
				xfactor = 1 + 63 / width;
			if (height < 64)
				yfactor = 1 + 63 / height;

			Image out = createImage(width * xfactor, height * yfactor);
			if (out == null) // not displayable yet: it is tiled as it is
				return in;
			Graphics g = out.getGraphics();
			for (int y = 0; y < yfactor; y++) {
				for (int x = 0; x < xfactor; x++) {
					g.drawImage(in, x * width, y * height, null);
				}
			}
			g.dispose();
			in.flush();
			return out;
		} else {
			// Null is returned while the size is still unknown; imageUpdate then leaves
			// backImageComplete false.
			return null;
		}
	}

	/**
	 * Update the component.
	 */
	public void update(Graphics g) {
		super.update(g);
		paintInterior(g);
	}

	/**
	 * The viewable size of the document.
	 */
	private Dimension visSize() {
		return docFrame.getViewportSize();
	}
}
