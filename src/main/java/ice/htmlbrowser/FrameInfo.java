/*
 * Keeps a tree of frames for one Document: each node is either a frameset that lays out child
 * FrameInfo nodes in a grid, or a leaf that owns a DocumentFrame added to that Document. While a
 * page is parsed, parseBeginFrameset, parseAddFrame and parseEndFrameset build a frameset subtree
 * on framesetStack, and the outermost one replaces this node's content when it closes. doLayout
 * splits the given rectangle down the tree, and most queries and setters are forwarded to the
 * leaf's DocumentFrame or to the parent Document. save writes one history record per node in
 * pre-order (a frameset record carries its child count, followed by its children's records), and
 * restore reads them back to rebuild or reuse the tree.
 */
package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

class FrameInfo {

	/**
	 * Type codes stored in colTypes and rowTypes; any other code means the value is a pixel size.
	 */
	final static int PERCENT = 1;
	final static int RELATIVE = 2;

	private String name;
	private Document parent;

	private boolean isFrameset;

	/**
	 * Framesets opened by parseBeginFrameset and not yet closed; the top one is the frameset that
	 * receives new frames.
	 */
	private Stack framesetStack = new Stack();

	private URL baseURL;
	private URL prevURL; // Referer header
	private boolean baseChangeFlag = false;
	/**
	 * Suffix for names made by makeFrameName; removeFrames resets it to 0.
	 */
	private int frameNameCounter = 0;

	/**
	 * passParsingProgress replaces this with "current total name".
	 */
	private String progress = "_self 0 0";

	private boolean _absolute = false;

	// Child frame
	private DocumentFrame doc;

	/**
	 * Defaults used by frameset nodes; the leaf constructor overrides both.
	 */
	private int marginWidth = 10;
	private int marginHeight = 10;

	// Parent frame
	private int[] colValues = new int[]{100}, colTypes = new int[]{PERCENT};
	/**
	 * By default one row and one column, both 100 percent, so the grid has room for one frame.
	 */
	private int[] rowValues = new int[]{100}, rowTypes = new int[]{PERCENT};
	/**
	 * Child nodes in row-major order; addFrame caps the count at columns times rows.
	 */
	private Vector frames = new Vector();

	// Parent
	FrameInfo(Document parent, String name) {
		// A frameset node starts with no children and no DocumentFrame; htmlClear creates the
		// DocumentFrame when content is first loaded.
		this.parent = parent;
		this.name = name;
		isFrameset = true;
	}

	// Child
	private FrameInfo(Document parent, String uri, String name,
			String mimeType, int width, int height, int scrolling) {
		this.parent = parent;
		this.name = name;
		isFrameset = false;
		// The margins are set before the document frame, whose layout reads them.
		marginWidth = width;
		marginHeight = height;
		// The DocumentFrame is added to the Document before loading starts, so content is drawn
		// into a component that is already placed.
		doc = new DocumentFrame(this, scrolling);
		parent.add(doc);
		htmlAppend(uri, mimeType);
	}

	// Parent
	private FrameInfo(Document parent, String name, int[] colValues,
			int[] colTypes, int[] rowValues, int[] rowTypes) {
		this.parent = parent;
		this.name = name;
		this.colValues = colValues;
		this.colTypes = colTypes;
		this.rowValues = rowValues;
		this.rowTypes = rowTypes;
		isFrameset = true;
	}

	// Parent
	private void addFrame(FrameInfo frame) {
		// Frames beyond the grid's capacity are dropped without notice, e.g. a 2-column, 3-row
		// frameset keeps only its first 6 frames.
		if (isFrameset)
			if (frames.size() < colValues.length * rowValues.length)
				frames.addElement(frame);
	}

	// collects the name of this frame and of all its subframes
	void addNames(Vector voc) {
		// Pre-order walk; a frameset with no children contributes only its own name.
		voc.addElement(name);
		if (isFrameset) {
			if (frames.size() < 1)
				return;
			for (int i = 0; i < frames.size(); i++) {
				FrameInfo fi = (FrameInfo) frames.elementAt(i);
				fi.addNames(voc);
			}
		}
	}

	void dispose() {
		removeFrames();
	}

	void doLayout(int x, int y, int width, int height) {
		if (isFrameset)
			doLayoutFrameset(x, y, width, height);
		else
			doLayoutFrame(x, y, width, height);
	}

	private void doLayoutFrame(int x, int y, int width, int height) {
		if (doc != null)
			doc.setBounds(x, y, width, height);
	}

	/**
	 * Column and row sizes come from three kinds of entry: PERCENT values are taken as a
	 * percentage of the available size, RELATIVE values share what is left in proportion to their
	 * value, and any other type is an absolute pixel size.
	 */
	private void doLayoutFrameset(int x, int y, int width, int height) {
		// Worked example for width 800 and columns {25 percent, 200 pixels, 1 relative, 3
		// relative}: the first loop gives 200 and 200 and leaves 400, and the relative columns
		// then get 400*1/4=100 and 400*3/4=300. Without relative columns, leftover space is shared
		// in proportion to the sizes already given: {200 px, 200 px} in 800 leaves 400, so each
		// grows by 400*200/400 to 400.
		int[] actualColWidth = new int[colValues.length];
		int[] actualRowHeight = new int[rowValues.length];

		{
			int fixedLeftWidth = width;
			int sumStars = 0;
			for (int i = 0; i < colValues.length; i++) {
				if (colTypes[i] == PERCENT) {
					int w = colValues[i] * width / 100;
					fixedLeftWidth -= w;
					actualColWidth[i] = w;
				} else if (colTypes[i] == RELATIVE) {
					sumStars += colValues[i];
					actualColWidth[i] = 0;
				} else {
					fixedLeftWidth -= colValues[i];
					actualColWidth[i] = colValues[i];
				}
			}
			if (fixedLeftWidth > 0 && sumStars > 0) {
				for (int i = 0; i < colValues.length; i++) {
					if (colTypes[i] == RELATIVE) {
						actualColWidth[i] = fixedLeftWidth * colValues[i]
								/ sumStars;
					}
				}
			} else if (fixedLeftWidth != 0) {
				// Also reached when sizes overflow (negative leftover), in which case every entry
				// shrinks in proportion and relative entries stay 0.
				for (int i = 0; i < colValues.length; i++) {
					actualColWidth[i] += fixedLeftWidth * actualColWidth[i]
							/ (width - fixedLeftWidth);
				}
			}
		}
		{
			int fixedLeftHeight = height;
			int sumStars = 0;
			for (int i = 0; i < rowValues.length; i++) {
				if (rowTypes[i] == PERCENT) {
					int h = rowValues[i] * height / 100;
					fixedLeftHeight -= h;
					actualRowHeight[i] = h;
				} else if (rowTypes[i] == RELATIVE) {
					sumStars += rowValues[i];
					actualRowHeight[i] = 0;
				} else {
					fixedLeftHeight -= rowValues[i];
					actualRowHeight[i] = rowValues[i];
				}
			}
			if (fixedLeftHeight > 0 && sumStars > 0) {
				for (int i = 0; i < rowValues.length; i++) {
					if (rowTypes[i] == RELATIVE) {
						actualRowHeight[i] = fixedLeftHeight * rowValues[i]
								/ sumStars;
					}
				}
			} else if (fixedLeftHeight != 0) {
				for (int i = 0; i < rowValues.length; i++) {
					actualRowHeight[i] += fixedLeftHeight * actualRowHeight[i]
							/ (height - fixedLeftHeight);
				}
			}
		}
		// Children fill the grid row by row: with 2 columns, child 0 goes at (x,y), child 1 at
		// (x+w0,y) and child 2 at (x,y+h0).
		int fsize = frames.size();
		int crow = 0, ccol = 0;
		int cx = x, cy = y;

		for (int i = 0; i < fsize; i++) {
			FrameInfo fi = (FrameInfo) frames.elementAt(i);
			fi.doLayout(cx, cy, actualColWidth[ccol], actualRowHeight[crow]);
			cx += actualColWidth[ccol];
			ccol++;
			if (ccol >= actualColWidth.length) {
				ccol = 0;
				cx = x;
				cy += actualRowHeight[crow];
				crow++;
			}
		}
	}

	FrameInfo findFrame(String name) {
		// Depth-first search that checks this node before its children and returns the first
		// match, or null when no node has the name.
		if (name.equals(this.name))
			return this;

		FrameInfo fi = null;
		if (isFrameset) {
			for (int i = 0, fsize = frames.size(); i < fsize && fi == null; i++)
				fi = ((FrameInfo) frames.elementAt(i)).findFrame(name);
		}

		return fi;
	}

	boolean getAbsoluteTableWidths() {
		return _absolute;
	}

	URL getDocumentBase() {
		return baseURL;
	}

	String getDocumentBaseString() {
		if (baseURL == null)
			return "";
		else
			return baseURL.toString();
	}

	Dimension getDocumentSize() {
		// Framesets and nodes without a DocumentFrame report an empty size.
		return (!isFrameset && doc != null) ? doc.getDocumentSize()
				: new Dimension(0, 0);
	}

	String getEncoding() {
		return parent.getEncoding();
	}

	FontInfo getFontInfo() {
		return parent.getFontInfo();
	}

	int getMarginHeight() {
		return marginHeight;
	}

	int getMarginWidth() {
		return marginWidth;
	}

	String getName() {
		return name;
	}

	String getParsingProgress() {
		return progress;
	}

	URL getReferer() { // Referer header
		return prevURL;
	}

	Point getScrollPosition() {
		return (!isFrameset && doc != null) ? doc.getScrollPosition()
				: new Point(0, 0);
	}

	String getSelectedText() {
		return (!isFrameset && doc != null) ? doc.getSelectedText() : "";
	}

	Dimension getViewportSize() {
		return (!isFrameset && doc != null) ? doc.getViewportSize()
				: new Dimension(0, 0);
	}

	/**
	 * On a frameset, htmlClear first turns the node into a leaf with a new DocumentFrame, so doc
	 * is set before it is used; the -1 means no known length.
	 */
	void htmlAppend(Reader in, String mimeType) {
		if (isFrameset)
			htmlClear();
		doc.htmlAppend(in, mimeType, -1);
	}

	void htmlAppend(String s) {
		if (isFrameset)
			htmlClear();
		// The string's length is passed as the content length.
		doc.htmlAppend(new StringReader(s), "text/html", s.length());
	}

	void htmlAppend(String url, String mimeType) {
		if (isFrameset) {
			htmlClear();
		}
		// The URL is resolved against the current base; if it is malformed, an error message is
		// shown in this frame instead of loading.
		try {
			setDocumentBaseString(url);
		} catch (MalformedURLException e) {
			htmlAppend("Malformed URL :" + url + "<br>cannot load");
			return;
		}
		setDocumentTitle(getDocumentBaseString());

		LexCache cache = Browser.getLexCache();
		LexCacheCell cell;
		// The cache is used only when no MIME type is forced; on a hit the cached content is fed
		// directly and the network load is skipped.
		if (cache != null && baseURL != null && mimeType == null)
			if ((cell = cache.getCachedURL(baseURL)) != null) {
				doc.htmlAppend(cell, cell.getMimeType(), cell.getLength());
				doc.setWaitForRef(baseURL);
				return;
			}
		doc.htmlAppend(baseURL, mimeType);
	}

	void htmlClear() {
		// A frameset is torn down and replaced by a single empty leaf; a leaf just ends its
		// document and begins a new one.
		if (isFrameset) {
			removeFrames();
			isFrameset = false;
			doc = new DocumentFrame(this, 0);
			parent.add(doc);
			parent.validate();
		} else {
			doc.htmlEndDocument();
			doc.htmlBeginDocument();
		}
		setDocumentTitle("empty");
	}

	void htmlInterrupt() { // interrupts current process
		if (doc != null)
			doc.htmlInterrupt();
	}

	void htmlWait(boolean wait) {
		if (doc != null)
			doc.htmlWait(wait);
	}

	private String makeFrameName(FrameInfo parent) {
		// Names are the parent's name plus "#" and the parent's counter, e.g. "_top#0", then
		// "_top#1".
		String name = parent.getName() + "#" + parent.frameNameCounter;
		parent.frameNameCounter++;
		return name;
	}

	void parseAddFrame(String uri, String frameName, int width, int height,
			int scrolling) {

		// New frames go to the innermost open frameset, or to this node when none is open.
		FrameInfo parent = this;
		if (!framesetStack.empty())
			parent = (FrameInfo) framesetStack.peek();

		try {
			if (scrolling < 0)
				scrolling = 0;
			// Negative sizes mean the margin was not given: if neither is given both become 10,
			// otherwise a missing one becomes 0.
			if (width < 0 && height < 0) {
				width = height = 10;
			} else {
				if (width < 0)
					width = 0;
				if (height < 0)
					height = 0;
			}
			// Resolved before the capacity check, so a malformed URI ends in the empty catch and
			// no frame is created.
			URL newURL = new URL(getDocumentBase(), uri);

			// the frameset is already full
			if (parent.frames.size() >= parent.colValues.length
					* parent.rowValues.length)
				return;

			if (frameName == null)
				frameName = makeFrameName(parent);

			// this.parent is the Document that hosts the new DocumentFrame; the local parent is
			// the frameset that receives the node.
			FrameInfo fi = new FrameInfo(this.parent, newURL.toString(),
					frameName, null, width, height, scrolling);
			parent.addFrame(fi);
		} catch (MalformedURLException exc) {
		}
	}

	void parseBeginFrameset(int[] colValues, int[] colTypes, int[] rowValues,
			int[] rowTypes) {
		FrameInfo parent = this;
		if (!framesetStack.empty())
			parent = (FrameInfo) framesetStack.peek();

		// The new frameset's name comes from the enclosing frameset's counter.
		FrameInfo fi = new FrameInfo(this.parent, makeFrameName(parent),
				colValues, colTypes, rowValues, rowTypes);
		framesetStack.push(fi);
	}

	void parseEndFrameset() {
		if (!framesetStack.empty()) {
			// An inner frameset is attached to its enclosing one; closing the outermost makes it
			// this node's only child.
			FrameInfo fi = (FrameInfo) framesetStack.pop();
			if (!framesetStack.empty()) {
				FrameInfo parent = (FrameInfo) framesetStack.peek();
				parent.addFrame(fi);
			} else {
				if (isFrameset)
					removeFrames();
				isFrameset = true;
				frames.addElement(fi);
				// The leaf's DocumentFrame is removed from the Document and the field cleared
				// before validate, so the relayout sees this node only as a frameset.
				if (this.doc != null) {
					parent.remove(this.doc);
					DocumentFrame doc = this.doc;
					this.doc = null;
					parent.validate();
					doc.htmlEndDocument();
				}
			}
		}
	}

	void passMouseOverLink(int id, String href, String target, String ref,
			MouseEvent msg) {
		// "_self" is replaced by this frame's name, so listeners get a concrete target.
		if (target.equals("_self")) {
			target = name;
		}
		try {
			// A fragment-only href gets the base's file path in front and is then resolved against
			// the base; a malformed result leaves href unchanged.
			if (href.startsWith("#"))
				href = baseURL.getFile() + href;
			href = new URL(baseURL, href).toString();
		} catch (MalformedURLException exc) {
		}
		MouseOverLinkEvent event = new MouseOverLinkEvent(id, href, target, ref,
				msg);
		parent.fireMouseOverLink(event);
	}

	void passParsingProgress(int current, int total) {
		// E.g. 120 of 400 in frame "_top#0" gives "120 400 _top#0".
		progress = current + " " + total + " " + name;
		parent.firePropertyChange("parsingProgress", null, progress);
	}

	void passScrollPosition() {
		String frame = parent.getCurrentFrame();
		// Scroll changes are reported only for the frame the Document treats as current.
		if (frame.equals(this.name)) {
			parent.firePropertyChange("scrollPosition", null, getScrollPosition());
		}
	}

	void passWindowType(String wtype) {
		parent.firePropertyChange("windowType", null, wtype);
	}

	void printDoc(PrintJob job, double left, double right, double top,
			double bottom) {
		if (!isFrameset && doc != null)
			doc.printDoc(job, left, right, top, bottom);
	}

	void processEvent(AWTEvent e) {
		parent.redispatchEvent(e);
	}

	private void removeFrames() {
		// Recursive teardown: leaves end their document and remove their DocumentFrame from the
		// Document.
		if (isFrameset) {
			for (int i = 0, fsize = frames.size(); i < fsize; i++) {
				FrameInfo fi = (FrameInfo) frames.elementAt(i);
				fi.removeFrames();
			}
			frames = new Vector();
		} else if (doc != null) {
			doc.htmlEndDocument();
			parent.remove(doc);
			doc = null;
		}
		// Reset so regenerated child names start again at "#0".
		frameNameCounter = 0;
	}

	void restart() { // creates a new Parent for restoring
		// Leaves an empty frameset with no DocumentFrame, ready for restore to rebuild.
		removeFrames();
		isFrameset = true;
	}

	void restore(Queue q) { // restores this frame and its subframes from the history
		if (q.empty())
			return;

		FrameHistory fh = (FrameHistory) q.pop();
		q.push(fh);
		// The node takes the recorded name, replacing placeholders such as "temp".
		name = fh.name;
		if (fh.isFrameset) { // if the history encountered a frameset
			// Existing children are reused only when this is still a frameset with the same child
			// count and the same location; otherwise the frameset is rebuilt from the record.
			if (isFrameset && // (this is still a frameset) and
					fh.numSubFrames == frames.size() && // (subframe count == numSubFrames) and
					fh.loc.equals(getDocumentBaseString())) {
				for (int i = 0; i < frames.size(); i++) { // restores each subframe
					FrameInfo fi = (FrameInfo) frames.elementAt(i);
					fi.restore(q);
				}
			} else {
				removeFrames(); // the current frames don't match with the history
				isFrameset = true;
				colValues = fh.colValues; // create a frameset if not created
				colTypes = fh.colTypes;
				rowValues = fh.rowValues;
				rowTypes = fh.rowTypes;
				try {
					setDocumentBaseString(fh.loc);
				} catch (MalformedURLException exc) {
				} // sets the current frameset to match with history
				for (int i = 0; i < fh.numSubFrames; i++) { // create (numSubFrames) subframes
					// Each new child is made with a placeholder name, which restore replaces with
					// the recorded one.
					FrameInfo fi = new FrameInfo(parent, "temp");
					frames.addElement(fi);
					fi.restore(q); // and restore subframes
				}
			}
		} else { // if the history encountered a non frameset document
			// A leaf record reloads or re-targets its location and carries the saved scroll
			// position.
			setCurrentLocation(fh.loc, null, fh.pos); // set the current URL to the history one and set the scroll position
		}
	}

	void save(Queue q) { // saves this frame and all its subframes
		// An empty frameset writes no record at all.
		if (isFrameset) {
			if (frames.size() < 1)
				return;

			q.push(new FrameHistory(getDocumentBaseString(), name, colValues,
					colTypes, rowValues, rowTypes, frames.size()));

			for (int i = 0; i < frames.size(); i++) {
				FrameInfo fi = (FrameInfo) frames.elementAt(i);
				fi.save(q);
			}
		} else {
			// stores current location and scroll position
			q.push(new FrameHistory(getDocumentBaseString(), name, doc
							.getScrollPosition()));
		}
	}

	int search(int start, String s) {
		// Searching is only possible in a leaf; framesets return -1.
		if (isFrameset)
			return -1;
		else
			return doc.search(start, s);
	}

	void setAbsoluteTableWidths(boolean v) {
		_absolute = v;
	}

	void setCurrentLocation(String url, String mimeType) {
		setCurrentLocation(url, mimeType, null);
	}

	private void setCurrentLocation(String url, String mimeType, Point pos) {
		// A frameset is turned into a leaf and loaded.
		if (isFrameset) {
			htmlAppend(url, mimeType);
			if (pos != null)
				doc.setWaitForPos(pos);
		} else {
			// A malformed URL leaves newURL null, which then goes to sameFile.
			URL newURL = null;
			try {
				newURL = new URL(baseURL, url);
			} catch (MalformedURLException exc) {
			}
			if (mimeType == null && BrowserTools.sameFile(newURL, baseURL)) {
				prevURL = baseURL; // Referer header
				setDocumentBase(newURL);
				doc.setWaitForRef(baseURL);

				if (pos != null)
					doc.setWaitForPos(pos);
				doc.finalDocumentDimension(false);
			} else {
				htmlClear();
				htmlAppend(url, mimeType);
				if (pos != null)
					doc.setWaitForPos(pos);
			}
		}
	}

	void setCursor(Cursor cursor) {
		doc.setCursor(cursor);
	}

	void setDocumentBase(URL url) {
		baseURL = url;
		// While the event fires, setDocumentBaseString returns at once without changing the base.
		baseChangeFlag = true;
		// Only the node named "_top" reports base changes to the Document.
		if ("_top".equals(name))
			parent.firePropertyChange("documentBase", null,
					getDocumentBaseString());
		baseChangeFlag = false;
	}

	void setDocumentBaseString(String href) throws MalformedURLException { // href can be relative
		if (baseChangeFlag)
			return;
		prevURL = baseURL; // Referer header
		// The first base must be an absolute URL; later ones may be relative to the current base.
		if (baseURL == null)
			baseURL = new URL(href);
		else
			baseURL = new URL(baseURL, href);

		setDocumentBase(baseURL);
	}

	void setDocumentTitle(String t) {
		// Only the node named "_top" sets the Document's title.
		if ("_top".equals(name))
			parent.setDocumentTitle(t);
	}

	void setHtmlBackground(Color c) {
		doc.setHtmlBackground(c);
	}

	void setHtmlLinkForeground(Color c) {
		doc.setHtmlLinkForeground(c);
	}

	void setHtmlTextForeground(Color c) {
		doc.setHtmlTextForeground(c);
	}

	void setScrollPosition(int x, int y) {
		if (!isFrameset && doc != null)
			doc.setScrollPosition(x, y);
	}

	/**
	 * Status text from any frame goes to the Document.
	 */
	void showStatus(String statusString) {
		parent.setStatusString(statusString);
	}
}
