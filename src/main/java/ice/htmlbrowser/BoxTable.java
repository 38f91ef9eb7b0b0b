/*
 * Lays out, paints and handles input for a table made of BoxTableCell cells plus an optional
 * caption, with each cell's grid position, spans, set sizes, alignment and background kept in a
 * CellInfo record. Callers build the table in order: addTableRow and addTableCell open rows and
 * cells, the setRow and setCell methods style the newest cell, addBox fills the current cell, and
 * finishTable then sizes the per-column and per-row arrays. minMaxLayout finds each column's
 * narrowest and widest content, layout picks real widths for the given space and derives row
 * heights, coordinates and vertical offsets, and move then places the cells. Painting, mouse
 * hit-testing, drag selection and search all read the coordinates that layout stores in colCoord,
 * rowCoord, colWidth and rowHeight.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class BoxTable extends Box implements ActiveBox {
	/**
	 * Box of the last search match; the next search starts from it instead of from the first cell.
	 */
	private Box prevSearchBox = null;

	/**
	 * Index into cellInfos of the cell holding the last match; the value cellInfos.size() stands
	 * for the caption.
	 */
	private int prevSearchCell = 0;

	/**
	 * Location of the last matched word, or the search position reported by a nested table that
	 * matched.
	 */
	private Point searchPosition = null;

	/**
	 * CellInfo records in the order the cells were added; mouseEvent treats this order as the
	 * reading order for drag selection.
	 */
	private Vector cellInfos;

	// Cache for starting drag action inside table
	private int startDragCell = -1;

	/**
	 * Index of the cell that received the previous drag event, compared with startDragCell to tell
	 * forward from backward drags.
	 */
	private int prevDragCell = -1;

	/**
	 * Kept apart from cellInfos, so grid loops skip it and it is laid out across the whole table
	 * width.
	 */
	private CellInfo caption;

	/**
	 * ALIGN_TOP puts the caption above the grid; any other value puts it below.
	 */
	private int capVAlign;

	/**
	 * Top of the caption inside the table: 0 when it is on top, otherwise the height of the
	 * bordered grid.
	 */
	private int capY;

	/**
	 * Caption cell height plus one cell_spacing and two paddings, or 0 with no caption.
	 */
	private int capHeight;

	/**
	 * Stays -1 until a row or cell is added, so a first addTableCell without addTableRow still
	 * lands in row 0.
	 */
	private int cur_row;

	/**
	 * Column where the next cell starts; addTableCell moves it past the new cell's colspan.
	 */
	private int cur_col;

	/**
	 * Set to cur_row + 1 by every addTableCell, so rows opened after the last cell do not count.
	 */
	private int numRows;

	/**
	 * One past the highest starting column, not the end of a span: a lone cell at column 0 with
	 * colspan 3 gives 1, and layout clips its span to that one column.
	 */
	private int numCols;

	/**
	 * Cell that addBox fills; null right after addTableRow, and the caption after addCaption until
	 * the next cell is added.
	 */
	private BoxTableCell cur_cell;

	/**
	 * Background given to each box that addBox adds; setCellBgColor sets it, and a new row or
	 * caption clears it.
	 */
	private Color cur_bgColor;

	/**
	 * Stored by setRowAlign and reported by getRowAlign; layout here does not read it.
	 */
	private int row_align = 1;

	/**
	 * Copied into each new cell by addTableCell through setCellVAlign.
	 */
	private int row_valign = ALIGN_MIDDLE;

	/**
	 * Table background; addTableRow copies it into rowBgColor, so every row starts with it.
	 */
	private Color bgColor = null;

	/**
	 * Applied to each new cell of the row when not null.
	 */
	private Color rowBgColor = null;

	/**
	 * Positive means a fixed width in pixels, negative a percentage of the offered width, and 0 an
	 * automatic width.
	 */
	private int table_width;

	/**
	 * Number of nested 3D rectangles drawn around the table; when above 0, each cell also gets one
	 * extra pixel for its own border.
	 */
	private int border_size;

	private int cell_spacing = 3;

	private int cell_padding = 1;

	/**
	 * Left edge of each column inside the table, filled by layout.
	 */
	private int[] colCoord;

	/**
	 * Top edge of each row inside the table, below a top caption.
	 */
	private int[] rowCoord;

	/**
	 * Content width while layout chooses sizes, then grown by spacing, two paddings and the border
	 * pixel, so afterwards it is the step from one column to the next.
	 */
	private int[] colWidth;

	/**
	 * Same two stages as colWidth: content height first, then the full step to the next row.
	 */
	private int[] rowHeight;

	/**
	 * Holds the whole-table widths as (min, max): width is the minimum and height is the maximum.
	 * It stays null until minMaxLayout runs, which every layout calls again.
	 */
	private Dimension tableMinMax;

	/**
	 * Narrowest width each column can take, rebuilt by minMaxLayout.
	 */
	private int[] colMinWidth;

	/**
	 * Width each column would use with no wrapping, also rebuilt by minMaxLayout.
	 */
	private int[] colMaxWidth;

	/**
	 * Vertical alignments for cells; ALIGN_TOP also places the caption.
	 */
	static final int ALIGN_TOP = 0;

	static final int ALIGN_BOTTOM = 1;

	static final int ALIGN_MIDDLE = 2;

	BoxTable(DocContainer document, int width, int border,
			Color bgColor) {
		// The layout arrays stay null until finishTable runs.
		super(document);

		this.table_width = width;
		this.border_size = border;
		cur_row = -1;
		cur_col = 0;
		numCols = 0;
		numRows = 0;
		cur_cell = null;
		cur_bgColor = null;
		cellInfos = new Vector();
		tableMinMax = null;
		caption = null;
		capY = 0;
		capHeight = 0;
		this.bgColor = bgColor;
	}

	/**
	 * Passes each of the three active calls on to every cell and then to the caption, in the same
	 * order.
	 */
	public void activeHide() {
		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			BoxTableCell cell = ((CellInfo) cellInfos.elementAt(n)).cell;
			cell.activeHide();
		}

		if (caption != null) {
			caption.cell.activeHide();
		}
	}

	public void activeInterrupt() {
		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			BoxTableCell cell = ((CellInfo) cellInfos.elementAt(n)).cell;
			cell.activeInterrupt();
		}

		if (caption != null) {
			caption.cell.activeInterrupt();
		}
	}

	public void activeShow() {
		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			BoxTableCell cell = ((CellInfo) cellInfos.elementAt(n)).cell;
			cell.activeShow();
		}

		if (caption != null) {
			caption.cell.activeShow();
		}
	}

	/**
	 * The box goes to whatever cell is current, which can be the caption, and takes cur_bgColor
	 * only after it is added.
	 */
	void addBox(Box box) {
		if (cur_cell == null) {
			addTableCell(1, 1, 0, 0); // To get valid cur_cell
		}

		cur_cell.addBox(box);

		if (cur_bgColor != null) {
			box.setBackColor(cur_bgColor);
		}
	}

	/**
	 * The caption becomes the current cell, so later addBox calls fill it until addTableCell opens
	 * a grid cell; its set width and height are -1, meaning none.
	 */
	void addCaption(int capValign) {
		capVAlign = capValign;
		cur_bgColor = null;
		cur_cell = new BoxTableCell();
		caption = new CellInfo(cur_cell, 0, 0, 1, 1, -1, -1);
	}

	/**
	 * Places a new cell at the first free column of the current row, makes it current, and gives
	 * it the row's vertical alignment and background.
	 */
	void addTableCell(int colspan, int rowspan, int set_width, int set_height) {
		if (cur_row < 0) {
			cur_row = 0;
		}

		// Check if it starts on an existing cell and find the first free cell
		// in row.
		int size = cellInfos.size();
		int lastCol = -1;

		// Pushes cur_col past cells from earlier rows whose rowspan reaches into this row and that
		// start at or right of cur_col within the new cell's span. Example: a cell at column 0
		// with row 0 and rowspan 2 makes a new one-column cell in row 1 start at column 1.
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));

			if ((ci.row < cur_row) && (ci.row + ci.rowspan > cur_row)
					&& ((ci.col >= cur_col))
					&& (cur_col + colspan > ci.col
					// Needed when the last cell of a spanned row lies in a
						// column beyond the first spanned cell
						&& (lastCol < ci.col))) {
				cur_col = ci.col + ci.colspan;
				lastCol = ci.col;
				n = 0; // Search again for cell in same row
			}
		}

		cur_cell = new BoxTableCell();

		CellInfo info = new CellInfo(cur_cell, cur_col, cur_row, colspan,
				rowspan, set_width, set_height);
		cellInfos.addElement(info);

		// Both setters write to the last record in cellInfos, which is the record just added.
		setCellVAlign(row_valign);

		if (rowBgColor != null) {
			setCellBgColor(rowBgColor);
		}

		numRows = cur_row + 1;

		// Only the starting column counts toward numCols; layout later clips wider spans.
		if (cur_col + 1 > numCols) {
			numCols = cur_col + 1;
		}

		cur_col = cur_col + colspan;
	}

	/**
	 * Resets the per-row defaults, so row attributes set after this call affect only the new row's
	 * cells.
	 */
	void addTableRow() {
		cur_row++;
		cur_col = 0;
		cur_cell = null;
		cur_bgColor = null;
		row_align = 1;
		row_valign = ALIGN_MIDDLE;
		rowBgColor = bgColor;
	}

	/**
	 * Copies the cell records, caption, size cache and layout arrays, so the copy can be laid out
	 * without touching this table; the arrays must already exist from finishTable because their
	 * lengths are read.
	 */
	protected Object clone() throws CloneNotSupportedException {
		BoxTable dup = (BoxTable) (super.clone());

		dup.cellInfos = new Vector(cellInfos.size());

		for (int n = 0; n < cellInfos.size(); n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			CellInfo dup_ci = (CellInfo) (ci.clone());
			dup.cellInfos.addElement(dup_ci);

			// Hack for simpler layout and cell alignment changes
			if (ci.cell == cur_cell) {
				dup.cur_cell = dup_ci.cell;
			}
		}

		if (caption != null) {
			dup.caption = (CellInfo) (caption.clone());
		}

		if (tableMinMax != null) {
			dup.tableMinMax = new Dimension(tableMinMax.width,
					tableMinMax.height);
		}

		dup.colWidth = new int[colWidth.length];
		dup.rowHeight = new int[rowHeight.length];
		dup.colCoord = new int[colCoord.length];
		dup.rowCoord = new int[rowCoord.length];
		dup.colMinWidth = new int[colMinWidth.length];
		dup.colMaxWidth = new int[colMaxWidth.length];

		System.arraycopy(colWidth, 0, dup.colWidth, 0, colWidth.length);
		System.arraycopy(rowHeight, 0, dup.rowHeight, 0, rowHeight.length);
		System.arraycopy(colCoord, 0, dup.colCoord, 0, colCoord.length);
		System.arraycopy(rowCoord, 0, dup.rowCoord, 0, rowCoord.length);
		System.arraycopy(colMinWidth, 0, dup.colMinWidth, 0, colMinWidth.length);
		System.arraycopy(colMaxWidth, 0, dup.colMaxWidth, 0, colMaxWidth.length);

		return dup;
	}

	/**
	 * Returns the absolute y of the top of the first row that reaches past y, or -1 when y falls
	 * in the first row or below the last. Example: location y 100, rowCoord {5, 30}, rowHeight
	 * {25, 20}, y 140: ry is 40, row 0 ends at 30, row 1 ends at 50, so the result is 130.
	 */
	int findPageBreak(int y) {
		// Calculate Y relative to table (keep y as absolute)
		int ry = y - location().y;

		// Find the row that crosses the page break point
		int r = 0;

		while ((r < numRows) && (rowCoord[r] + rowHeight[r] <= ry)) {
			r++;
		}

		if ((r > 0) && (r < numRows)) {
			return rowCoord[r] + location().y;
		} else {
			return -1; // Not found
		}
	}

	/**
	 * Must run after the last cell is added and before any layout, move or paint call, because
	 * those methods index these arrays by numCols and numRows.
	 */
	void finishTable() {
		colWidth = new int[numCols];
		rowHeight = new int[numRows];
		colCoord = new int[numCols];
		rowCoord = new int[numRows];
		colMinWidth = new int[numCols];
		colMaxWidth = new int[numCols];
	}

	Box getAnchorBox(String name) {
		// The table's own boxes are searched first, then the cells in order, then the caption; the
		// first match wins.
		Box anchor = super.getAnchorBox(name);

		if (anchor != null) {
			return anchor;
		}

		int size = cellInfos.size();
		int i = 0;

		while ((i < size) && (anchor == null)) {
			anchor = ((CellInfo) (cellInfos.elementAt(i))).cell
					.getAnchorBox(name);
			i++;
		}

		if ((anchor == null) && (caption != null)) {
			anchor = caption.cell.getAnchorBox(name);
		}

		return anchor;
	}

	/**
	 * Returns the table's own Vector rather than a copy, so changes to it change what layout and
	 * paint see.
	 */
	protected Vector getCellInfo() {
		return cellInfos;
	}

	int getRowAlign() {
		return row_align;
	}

	Point getSearchPosition() {
		return searchPosition;
	}

	/**
	 * Joins each cell's selected text, then the caption's, with a newline after each; strings of
	 * one character or fewer are dropped.
	 */
	String getSelectedText() {
		StringBuffer buf = new StringBuffer();

		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			BoxTableCell cell = ((CellInfo) cellInfos.elementAt(n)).cell;
			String str = DocContainer.doGetSelectedText(cell.getBoxListHead());

			if (str.length() > 1) {
				buf.append(str + "\n");
			}
		}

		if (caption != null) {
			String str = DocContainer.doGetSelectedText(caption.cell.getBoxListHead());

			if (str.length() > 1) {
				buf.append(str + "\n");
			}
		}

		return buf.toString();
	}

	/**
	 * A flow pass leaves the table unchanged; only the other pass sizes it, so width is the space
	 * offered to the table.
	 */
	void layout(int width, boolean flow) {
		if (flow) {
			return;
		}

		minMaxLayout(); // measured again: an image's size may have arrived since

		for (int col = 0; col < numCols; col++) {
			colWidth[col] = 0;
			colCoord[col] = 0;
		}

		for (int row = 0; row < numRows; row++) {
			rowHeight[row] = 0;
			rowCoord[row] = 0;
		}

		// A percentage width scales the offered width: 800 offered with table_width -50 gives
		// (-800 * -50) / 100 = 400.
		if (table_width < 0) {
			width = (-width * table_width) / 100;
		} else if (table_width > 0) {
			width = table_width;
		}

		// tableMinMax.width is the table's narrowest total and tableMinMax.height its widest, both
		// including borders, spacing and padding.
		if (width >= tableMinMax.height) {
			// After minMaxLayout fits a fixed width, both totals equal table_width, so a fixed
			// table also lands here and copies the fitted maximum widths.
			if ((table_width == 0) || (width == tableMinMax.height)) {
				// Table not specified by user or larger fitted in it!
				for (int col = 0; col < numCols; col++) {
					colWidth[col] = colMaxWidth[col];
				}
			} else {
				// Extra width goes to columns in proportion to their maximum widths; new_w and
				// rem_w are running remainders, so rounding losses end up in the last column.
				// Example with spacing 3, padding 1, no border and column maxima 100 and 50: width
				// 313 gives 300 over 150, so the columns get 200 and 100.
				int new_w = width
						- ((border_size * 2) + (cell_spacing * (numCols + 1))
								+ (2 * cell_padding * numCols) + ((border_size > 0) ? (numCols - 1)
								: 0));
				int rem_w = tableMinMax.height
						- ((border_size * 2) + (cell_spacing * (numCols + 1))
								+ (2 * cell_padding * numCols) + ((border_size > 0) ? (numCols - 1)
								: 0));

				for (int col = 0; col < numCols; col++) {
					if (rem_w <= 0) {
						colWidth[col] = colMaxWidth[col];
					} else {
						colWidth[col] = (colMaxWidth[col] * new_w) / rem_w;
					}

					new_w -= colWidth[col];
					rem_w -= colMaxWidth[col];
				}
			}
		} else if (width <= tableMinMax.width) {
			// Narrower than the minimum: every column takes its minimum and the table is wider
			// than the offered width.
			for (int col = 0; col < numCols; col++) {
				colWidth[col] = colMinWidth[col];
			}
		} else {
			// Interpolate the widths
			int new_w = width - tableMinMax.width;
			int rem_w = tableMinMax.height - tableMinMax.width;

			for (int col = 0; col < numCols; col++) {
				int w0 = colMinWidth[col];
				int w1 = colMaxWidth[col];

				if (rem_w > 0) {
					colWidth[col] = w0 + (((w1 - w0) * new_w) / rem_w);
				} else {
					colWidth[col] = colMinWidth[col];
				}

				rem_w += -w1 + w0;
				new_w += -colWidth[col] + w0;
			}
		}

		// First layout all cells to the width of their columns
		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));

			// Check if cell is parking over end of column
			int colspan = ci.colspan;

			if (ci.col + colspan > numCols) {
				colspan = numCols - ci.col;
			}

			int cell_w = 0;

			for (int col = 0; col < colspan; col++) {
				cell_w += colWidth[ci.col + col];
			}

			// A spanning cell gets the sum of its columns' content widths; spacing between those
			// columns is added to colWidth only later.
			ci.cell.layout(cell_w, cell_w);
		}

		// Then layout the all single row cells
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));

			// double check if cell is parking over end of last row
			int rowspan = ci.rowspan;

			if (ci.row + rowspan > numRows) {
				rowspan = numRows - ci.row;
			}

			// Single-row cells run first, so the rows already hold real heights when multirow
			// cells are spread over them.
			if (rowspan <= 1) {
				int cell_h = (ci.cell).size().height;

				if (ci.set_height > cell_h) {
					cell_h = ci.set_height;
				}

				if (cell_h > rowHeight[ci.row]) {
					rowHeight[ci.row] = cell_h;
				}
			}
		}

		// Then layout the all multirow cells
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			int rowspan = ci.rowspan;

			// double check if cell is parking over end of last row
			if (ci.row + rowspan > numRows) {
				rowspan = numRows - ci.row;
			}

			if (rowspan > 1) {
				int cell_h = (ci.cell).size().height;

				if (ci.set_height > cell_h) {
					cell_h = ci.set_height;
				}

				int space_h = 0;

				for (int count = 0; count < rowspan; count++) {
					space_h += rowHeight[ci.row + count];
				}

				// Missing height is spread over the spanned rows in proportion to their heights,
				// or evenly if all are 0. Example: rows 20 and 10 and a cell 60 high give rows 40
				// and 20.
				if (space_h < cell_h) {
					if (space_h > 0) {
						for (int count = 0; count < rowspan; count++) {
							rowHeight[ci.row + count] += (((cell_h - space_h) * rowHeight[ci.row
									+ count]) / space_h);
						}
					} else {
						int h = cell_h / rowspan;

						for (int count = 0; count < rowspan; count++) {
							rowHeight[ci.row + count] += h;
						}
					}
				}
			}
		}

		// Find the cells x coordinate
		int x = border_size + cell_spacing;

		// From here colWidth holds the full column step: content plus spacing, two paddings and
		// the border pixel.
		for (int col = 0; col < numCols; col++) {
			colCoord[col] = x;
			colWidth[col] += cell_spacing + (2 * cell_padding)
					+ ((border_size > 0) ? 1 : 0);
			x += colWidth[col];
		}

		// The right border adds border_size pixels, less the one pixel already counted in the last
		// column's step.
		int width0 = x + (border_size - ((border_size > 0) ? 1 : 0));

		capHeight = 0;

		if (caption != null) {
			// The caption's content width is the table width less its two paddings.
			caption.cell.layout(width0 - (2 * cell_padding), width0
					- (2 * cell_padding));
			capHeight = caption.cell.size().height + cell_spacing
					+ (2 * cell_padding);
		}

		// Find the cells y coordinate
		int y = border_size + cell_spacing;

		if (capVAlign == ALIGN_TOP) {
			capY = 0;
			y += capHeight;
		}

		for (int row = 0; row < numRows; row++) {
			rowCoord[row] = y;
			rowHeight[row] += cell_spacing + (2 * cell_padding)
					+ ((border_size > 0) ? 1 : 0);
			y += rowHeight[row];
		}

		int height = y + (border_size - ((border_size > 0) ? 1 : 0));

		if (capVAlign != ALIGN_TOP) {
			capY = height;
			height += capHeight;
		}

		resize(width0, height);

		// Finally move all cells to their right place
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			// Starts below zero so that, after adding the full row steps, cell_h is the content
			// height of the spanned rows; add_y then offsets the cell inside it, such as 10 for a
			// 30 pixel cell in a 50 pixel middle-aligned slot.
			int cell_h = -(cell_spacing + (2 * cell_padding))
					- ((border_size > 0) ? 1 : 0);

			for (int count = 0; (count < ci.rowspan)
					&& (ci.row + count < numRows); count++) {
				cell_h += rowHeight[ci.row + count];
			}

			int cell_cellHeight = ci.cell.size().height;

			if (ci.valign == ALIGN_MIDDLE) {
				ci.add_y = ((cell_h - cell_cellHeight) / 2);
			} else if (ci.valign == ALIGN_BOTTOM) {
				ci.add_y = cell_h - cell_cellHeight;
			} else {
				ci.add_y = 0;
			}
		}
	}

	Dimension minMaxLayout() {
		// Single-column cells must be measured first: a spanning cell only widens its columns
		// beyond the widths those cells already set. This method adds to the column arrays, so
		// they start from zero on every call.
		java.util.Arrays.fill(colMinWidth, 0);
		java.util.Arrays.fill(colMaxWidth, 0);
		int size = cellInfos.size();

		// This works since a single spanned cell below see the colMinw and
		// maxw of previous single cell rows in same column.

		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			int colspan = ci.colspan;

			// Double check if cell is parking over end of last column
			if (ci.col + colspan > numCols) {
				colspan = numCols - ci.col;
			}

			if (colspan <= 1) {
				ci.cell.minMaxLayout();

				int min_colw = ci.cell.minWidth;
				int max_colw = ci.cell.maxWidth;

				// A set width replaces the maximum but never goes below the minimum: min 30 and
				// max 200 with width 80 give max 80, while width 20 gives max 30.
				if (ci.set_width > 0) {
					if (ci.set_width >= min_colw) {
						max_colw = ci.set_width;
					} else {
						max_colw = min_colw;
					}
				}

				if (colMinWidth[ci.col] < min_colw) {
					colMinWidth[ci.col] = min_colw;
				}

				if (colMaxWidth[ci.col] < max_colw) {
					colMaxWidth[ci.col] = max_colw;
				}
			}
		}

		// Process table cells that span more than on column.
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			int colspan = ci.colspan;

			// double check if cell is parking over end of last column
			if (ci.col + colspan > numCols) {
				colspan = numCols - ci.col;
			}

			if (colspan > 1) {
				ci.cell.minMaxLayout();

				int min_colw = ci.cell.minWidth;
				int max_colw = ci.cell.maxWidth;

				if (ci.set_width > 0) {
					// With absolute table widths the set width fixes both the minimum and the
					// maximum of the span.
					if (doc.getAbsoluteTableWidths()) {
						min_colw = max_colw = ci.set_width;
					} else {
						if (ci.set_width >= min_colw) {
							max_colw = ci.set_width;
						} else {
							max_colw = min_colw;
						}
					}
				}

				int mn = 0;
				int mx = 0;

				for (int count = 0; count < colspan; count++) {
					mn += colMinWidth[ci.col + count];
					mx += colMaxWidth[ci.col + count];
				}

				// Proportional allocation.
				if (mn < min_colw) {
					// When the columns' maxima can hold the cell's minimum, each column's minimum
					// grows toward its maximum in proportion to max minus min. Example: minima
					// {10, 10}, maxima {50, 30}, cell minimum 40: the columns become 23 and 17.
					if (mn > 0) {
						if (mx >= min_colw) {
							// Maximum can fit, interpolate the widths
							int new_w = min_colw - mn;
							int rem_w = mx - mn;

							for (int count = 0; count < colspan; count++) {
								int w0 = colMinWidth[ci.col + count];
								int w1 = colMaxWidth[ci.col + count];

								if (rem_w > 0) {
									colMinWidth[ci.col + count] += ((w1 - w0) * new_w)
											/ rem_w;
								}

								rem_w += -w1 + w0;
								new_w += -colMinWidth[ci.col + count] + w0;
							}
						} else {
							// Otherwise each column's minimum is set from its maximum scaled up so
							// the span sums to about the cell's minimum.
							for (int count = 0; count < colspan; count++) {
								colMinWidth[ci.col + count] = (colMaxWidth[ci.col
										+ count] * min_colw) / mx;
							}
						}
					} else {
						// Evenly divide the width over the columns
						int min_w = min_colw / colspan;

						for (int count = 0; count < colspan; count++) {
							colMinWidth[ci.col + count] = min_w;
						}
					}
				}

				// Maxima grow in proportion to their current values until the span reaches the
				// cell's maximum.
				if (mx < max_colw) {
					if (mx > 0) {
						for (int count = 0; count < colspan; count++) {
							colMaxWidth[ci.col + count] += ((max_colw - mx) * colMaxWidth[ci.col
									+ count])
									/ mx;
						}
					} else {
						// If nothing, set all columns equal
						int max_w = max_colw / colspan;

						for (int count = 0; count < colspan; count++) {
							colMaxWidth[ci.col + count] = max_w;
						}
					}
				}
			}
		}

		// Fixed cost of a row of cells: two borders, numCols + 1 spacings, two paddings per column
		// and one border pixel between columns. Example: 3 columns, border 1, spacing 3, padding 1
		// give 2 + 12 + 6 + 2 = 22.
		int mn = (border_size * 2)
				+ (cell_spacing * (numCols + 1))
				+ (2 * cell_padding * numCols)
				+ ((border_size > 0) ? (numCols - 1) : 0);
		int mx = mn;

		for (int col = 0; col < numCols; col++) {
			mn += colMinWidth[col];
			mx += colMaxWidth[col];
		}

		// A fixed width smaller than the natural minimum is ignored, and the table keeps its
		// natural sizes.
		if ((table_width > 0) && (mn <= table_width)) {
			// Fit to width if it is possible
			if (table_width >= mx) {
				// Content widths are scaled up in proportion to their maxima to fill table_width
				// exactly, and each minimum is set equal to its maximum.
				mn = (border_size * 2)
						+ (cell_spacing * (numCols + 1))
						+ (2 * cell_padding * numCols)
						+ ((border_size > 0) ? (numCols - 1) : 0);
				int rem_w = table_width - mn;
				int max_w = mx - mn;

				for (int col = 0; col < numCols; col++) {
					int w1 = colMaxWidth[col];

					if (max_w > 0) {
						colMaxWidth[col] = (colMaxWidth[col] * rem_w) / max_w;
						colMinWidth[col] = colMaxWidth[col];
					}

					rem_w -= colMaxWidth[col];
					max_w -= w1;
				}
			} else {
				// Interpolate the widths
				int new_w = table_width - mn;
				int rem_w = mx - mn;

				for (int col = 0; col < numCols; col++) {
					int w0 = colMinWidth[col];
					int w1 = colMaxWidth[col];

					if (rem_w > 0) {
						colMinWidth[col] += ((w1 - w0) * new_w) / rem_w;
						colMaxWidth[col] = colMinWidth[col];
					}

					rem_w += -w1 + w0;
					new_w += -colMaxWidth[col] + w0;
				}
			}

			mn = mx = table_width;
		}

		// Width holds the minimum and height the maximum total table width.
		tableMinMax = new Dimension(mn, mx);

		return tableMinMax;
	}

	/**
	 * Event codes for mouseEvent: 0 click, 1 move, 2 drag.
	 */
	Box mouseClicked(int x, int y) {
		return mouseEvent(x, y, 0);
	}

	void mouseDragged(int x, int y) {
		mouseEvent(x, y, 2);
	}

	/**
	 * x and y are relative to the table; the first cell whose content rectangle holds the point
	 * gets the event in its own coordinates, and the loop stops there.
	 */
	private Box mouseEvent(int x, int y, int event) {
		int size = cellInfos.size();

		int x0 = 0;
		int y0 = 0;
		int w = 0;
		int h = 0;

		// Any event other than a drag ends the current drag, so the next drag starts a new
		// selection.
		if (event != 2) {
			startDragCell = -1;
		}

		// The extra pass with n equal to size checks the caption after all cells.
		for (int n = 0; n <= size; n++) {
			CellInfo ci = null;

			if (n < size) {
				ci = (CellInfo) (cellInfos.elementAt(n));
				x0 = colCoord[ci.col] + cell_padding;
				y0 = rowCoord[ci.row] + cell_padding + ci.add_y;
			} else if (caption != null) {
				ci = caption;
				x0 = cell_padding;
				y0 = capY + cell_padding;
			} else {
				break;
			}

			w = (ci.cell).size().width;
			h = (ci.cell).size().height;

			if ((x >= x0) && (x < x0 + w) && (y >= y0) && (y < y0 + h)) {
				if (event == 0) {
					return ci.cell.mouseClicked(x - x0, y - y0);
				} else if (event == 1) {
					return ci.cell.mouseMoved(x - x0, y - y0);
				} else {
					// Drags over the caption are ignored.
					if (n == size) { // caption...
						return null;
					}

					if (startDragCell < 0) { // Start drag
						prevDragCell = n;
						startDragCell = n;
						ci.cell.mouseDragged(x - x0, y - y0);

						return null;
					} else if (prevDragCell == n) { // Same cell
						ci.cell.mouseDragged(x - x0, y - y0);

						return null;
					} else { // New cell inside table

						CellInfo prev = (CellInfo) (cellInfos
								.elementAt(prevDragCell));

						// Selection crosses cells in cellInfos order: cells between the start cell
						// and the current cell are fully selected, cells the pointer has moved
						// back across are deselected, and the cell entered gets setDragStart(true)
						// when reached from an earlier cell and false from a later one.
						if (((startDragCell < n) && (startDragCell <= prevDragCell))
								|| ((startDragCell <= n) && (startDragCell < prevDragCell))) {
							// Start cell before previous cell
							if (prevDragCell < n) { // Forward drag
								// Leaving the start cell forward drags it to its bottom-right
								// corner first. Example: start 2, prev 2, current 4: cell 2 is
								// extended, cell 3 selected and cell 4 dragged.
								if (prevDragCell == startDragCell) {
									prev.cell.mouseDragged(
											prev.cell.size().width - 1,
											prev.cell.size().height - 1);
									prevDragCell++;
								}

								for (int c = prevDragCell; c < n; c++) {
									CellInfo tmp = (CellInfo) (cellInfos
											.elementAt(c));
									tmp.cell.setSelected(true);
								}

								ci.cell.setDragStart(true);
								ci.cell.mouseDragged(x - x0, y - y0);
							} else { // Backward drag
								if (startDragCell == n) {
									prev.cell.setSelected(false);

									for (int c = n + 1; c < prevDragCell; c++) {
										CellInfo tmp = (CellInfo) (cellInfos
												.elementAt(c));
										tmp.cell.setSelected(false);
									}

									ci.cell.mouseDragged(x - x0, y - y0);
								} else if (startDragCell < n) {
									prev.cell.setSelected(false);

									for (int c = n; c < prevDragCell; c++) {
										CellInfo tmp = (CellInfo) (cellInfos
												.elementAt(c));
										tmp.cell.setSelected(false);
									}

									ci.cell.setDragStart(true);
									ci.cell.mouseDragged(x - x0, y - y0);
								}
							}
						} else if (((startDragCell > n) && (startDragCell >= prevDragCell))
								|| ((startDragCell >= n) && (startDragCell > prevDragCell))) {
							// Start cell after previous cell
							if (prevDragCell > n) { // Backward drag
								// Leaving the start cell backward drags it to its top-left corner
								// instead.
								if (prevDragCell == startDragCell) {
									prev.cell.mouseDragged(0, 0);
									prevDragCell--;
								}

								for (int c = prevDragCell; c > n; c--) {
									CellInfo tmp = (CellInfo) (cellInfos
											.elementAt(c));
									tmp.cell.setSelected(true);
								}

								ci.cell.setDragStart(false);
								ci.cell.mouseDragged(x - x0, y - y0);
							} else { // Forward drag
								if (startDragCell == n) {
									for (int c = prevDragCell; c < n; c++) {
										CellInfo tmp = (CellInfo) (cellInfos
												.elementAt(c));
										tmp.cell.setSelected(false);
									}

									ci.cell.mouseDragged(x - x0, y - y0);
								} else if (startDragCell > n) {
									for (int c = prevDragCell; c < n; c++) {
										CellInfo tmp = (CellInfo) (cellInfos
												.elementAt(c));
										tmp.cell.setSelected(false);
									}

									ci.cell.setDragStart(false);
									ci.cell.mouseDragged(x - x0, y - y0);
								}
							}
						} else if (startDragCell > prevDragCell
								&& startDragCell < n) {
							// Start cell between previous and current cell
							for (int c = prevDragCell; c < startDragCell; c++) {
								CellInfo tmp = (CellInfo) (cellInfos
										.elementAt(c));
								tmp.cell.setSelected(false);
							}

							CellInfo startCI = (CellInfo) (cellInfos
									.elementAt(startDragCell));
							startCI.cell.mouseDragged(
									startCI.cell.size().width - 1,
									startCI.cell.size().height - 1);

							for (int c = startDragCell + 1; c < n; c++) {
								CellInfo tmp = (CellInfo) (cellInfos
										.elementAt(c));
								tmp.cell.setSelected(true);
							}

							ci.cell.setDragStart(true);
							ci.cell.mouseDragged(x - x0, y - y0);
						} else if (startDragCell < prevDragCell
								&& startDragCell > n) {
							// Start cell between current and previous cell
							for (int c = prevDragCell; c > startDragCell; c--) {
								CellInfo tmp = (CellInfo) (cellInfos
										.elementAt(c));
								tmp.cell.setSelected(false);
							}

							CellInfo startCI = (CellInfo) (cellInfos
									.elementAt(startDragCell));
							startCI.cell.mouseDragged(0, 0);

							for (int c = n + 1; c < startDragCell; c++) {
								CellInfo tmp = (CellInfo) (cellInfos
										.elementAt(c));
								tmp.cell.setSelected(true);
							}

							ci.cell.setDragStart(false);
							ci.cell.mouseDragged(x - x0, y - y0);
						}

						// Cells entered later compare against this one.
						prevDragCell = n;
					}
				}

				break;
			}
		}

		return null;
	}

	Box mouseMoved(int x, int y) {
		return mouseEvent(x, y, 1);
	}

	/**
	 * Needs layout to have filled the coordinates and add_y; each cell is given the table position
	 * plus its column and row coordinate, padding and vertical offset.
	 */
	void move(int x, int y) {
		super.move(x, y);

		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));
			int x0 = colCoord[ci.col] + x + cell_padding;
			int y0 = rowCoord[ci.row] + y + cell_padding;

			(ci.cell).translate(x0, y0 + ci.add_y);
		}

		if (caption != null) {
			caption.cell.translate(x + cell_padding, y + cell_padding + capY);
		}
	}

	/**
	 * Draws in table coordinates: border rectangles first, then each visible cell's background,
	 * border and content, then the caption.
	 */
	void paint(Graphics g) {
		Rectangle clip = g.getClipBounds();
		int size = cellInfos.size();
		g.setColor(color);

		// Top table border
		if (capVAlign == ALIGN_TOP) {
			// The border frames only the grid, so it skips capHeight at the top or stops capHeight
			// short of the bottom.
			for (int n = 0; n < border_size; n++) {
				g.draw3DRect(n, capHeight + n, width - (n * 2) - 1,
						height - capHeight - (n * 2) - 1, true);
			}
		} else {
			for (int n = 0; n < border_size; n++) {
				g.draw3DRect(n, n, width - (n * 2) - 1, height - capHeight
						- (n * 2) - 1, true);
			}
		}

		// Paint each cell's content
		for (int n = 0; n < size; n++) {
			CellInfo ci = (CellInfo) (cellInfos.elementAt(n));

			// Empty cells get no background and no border.
			if (ci.cell.isEmpty()) {
				continue;
			}

			int x = colCoord[ci.col];
			int y = rowCoord[ci.row];
			// Starting negative makes w and h the area from the cell's left and top edge to the
			// next spacing gap, which is the content plus two paddings.
			int w = -cell_spacing - ((border_size > 0) ? 1 : 0);
			int h = -cell_spacing - ((border_size > 0) ? 1 : 0);

			for (int cs = 0; (cs < ci.colspan) && (ci.col + cs < numCols); cs++) {
				w += colWidth[ci.col + cs];
			}

			for (int rs = 0; (rs < ci.rowspan) && (ci.row + rs < numRows); rs++) {
				h += rowHeight[ci.row + rs];
			}

			// Cells entirely outside the clip rectangle are skipped.
			if ((clip.x <= x + w) && (clip.y <= y + h)
					&& (x <= clip.x + clip.width) && (y <= clip.y + clip.height)) {
				// Paint cell background
				if (ci.bgColor != null) {
					g.setColor(ci.bgColor);
					g.fillRect(x, y, w, h);
				}

				// Paint cell borders
				g.setColor(color);

				if (border_size > 0) {
					// The cell border is a sunken rectangle one pixel outside the cell area, which
					// uses the extra border pixel reserved in each column and row step.
					g.draw3DRect(x - 1, y - 1, w + 1, h + 1, false);
				}

				// Paint cell content
				x += cell_padding;
				y += cell_padding;
				// The translation is undone after painting so the next cell starts from table
				// coordinates again.
				g.translate(x, y + ci.add_y);
				ci.cell.paint(g);
				g.translate(-x, -y - ci.add_y);
			}
		}

		// Paint caption
		if (caption != null) {
			int x = 0;
			int y = capY;
			int w = caption.cell.size().width;
			int h = caption.cell.size().height;

			// The caption is painted last, so this early return skips nothing else.
			if ((clip.x > x + w) || (clip.y > y + h) || (x > clip.x + clip.width)
					|| (y > clip.y + clip.height)) {
				return;
			}

			x += cell_padding;
			y += cell_padding;
			g.translate(x, y + caption.add_y);
			caption.cell.paint(g);
			g.translate(-x, -y - caption.add_y);
		}
	}

	/**
	 * Finds the next occurrence of findWords, continuing inside the cell of the last match, then
	 * trying later cells and finally the caption; returns true and selects the match when one is
	 * found.
	 */
	boolean search(String[] findWords) {
		Box result = null;

		// Continue with the last bet...
		if (prevSearchBox != null) {
			Box prev = prevSearchBox;
			// A word match resumes at the next box, while any other match box, such as a nested
			// table, is passed back as the start itself.
			if (prev instanceof BoxWord)
				prev = prev.getNext();
			// Xxx, should handle > drawnWords
			result = DocContainer.doSearch(prev, findWords);
			// No further match in that cell moves on to the next cell.
			if (result == null) {
				prevSearchCell++;
				prevSearchBox = null;
			}
		} else {
			// A fresh search begins at the first cell.
			prevSearchCell = 0;
		}

		if (result == null) {
			int size = cellInfos.size();

			// Index size stands for the caption, so it is searched after all cells.
			for (int n = prevSearchCell; n < size || (n == size && caption != null); n++) {
				// Index size stands for the caption, so it is searched after all cells.
				BoxTableCell cell = (n < size ? (CellInfo) cellInfos.elementAt(n) : caption).cell;
				result = DocContainer.doSearch(cell.getBoxListHead(), findWords);

				if (result != null) {
					prevSearchCell = n;

					break;
				}
			}
		}

		if (result != null) {
			// Selects one box per search word, starting at the matched word.
			prevSearchBox = result;

			if (result instanceof BoxWord) {
				searchPosition = result.location();

				for (int n = 0; (n < findWords.length) && (result != null); n++, result = result
						.getNext()) {
					result.setSelected(true);
				}
			} else if (result instanceof BoxTable) {
				searchPosition = ((BoxTable) result).getSearchPosition();
			}

			return true;
		} else {
			return false;
		}
	}

	/** Forgets where the last search stopped, in nested tables too. */
	void resetSearch() {
		// Only boxes directly in each cell's list are checked for nested tables; the caption is
		// not walked.
		prevSearchBox = null;
		for (int n = 0; n < cellInfos.size(); n++)
			for (Box b = ((CellInfo) cellInfos.elementAt(n)).cell.getBoxListHead(); b != null; b = b.getNext())
				if (b instanceof BoxTable)
					((BoxTable) b).resetSearch();
	}

	void selectTo(boolean select) {
		CellInfo ci = null;

		if (cellInfos.isEmpty()) // no cell to select
			return;
		if (select) { // Select to end
			// It fakes a drag to the last cell's bottom-right or the first cell's top-left, and it
			// continues the current drag if one was started.
			ci = (CellInfo) (cellInfos.elementAt(cellInfos.size() - 1));
		} else { // Select to beginning
			ci = (CellInfo) (cellInfos.elementAt(0));
		}

		// Uses the same content rectangle as the hit test in mouseEvent, so x0 + w - 1 and y0 + h
		// - 1 are the last pixel inside the target cell; with no drag in progress the fake drag
		// starts a new one there.
		int x0 = colCoord[ci.col] + cell_padding;
		int y0 = rowCoord[ci.row] + cell_padding + ci.add_y;
		int w = ci.cell.size().width;
		int h = ci.cell.size().height;

		if (select) { // Select to end
			mouseEvent(x0 + w - 1, y0 + h - 1, 2);
		} else { // Select to beginning
			mouseEvent(x0, y0, 2);
		}
	}

	/**
	 * Writes to the newest record in cellInfos and also sets cur_bgColor, so boxes added to the
	 * current cell afterwards take the color.
	 */
	void setCellBgColor(Color color) {
		if (cur_cell != null) {
			int last = cellInfos.size() - 1;
			((CellInfo) (cellInfos.elementAt(last))).bgColor = color;
			cur_bgColor = color;
		}
	}

	void setCellPadding(int pad) {
		cell_padding = pad;
	}

	void setCellSpacing(int spacing) {
		cell_spacing = spacing;
	}

	/**
	 * Writes to the newest record in cellInfos, the one addTableCell created last.
	 */
	void setCellVAlign(int align) {
		if (cur_cell != null) {
			int last = cellInfos.size() - 1;
			((CellInfo) (cellInfos.elementAt(last))).valign = align;
		}
	}

	/**
	 * The table never keeps white or black as given: white becomes a gray from two darker steps
	 * and black becomes white.
	 */
	void setColor(Color color) {
		if (color.equals(Color.white)) {
			color = color.darker().darker();
		}

		if (color.equals(Color.black)) {
			color = Color.white;
		}

		super.setColor(color);
	}

	void setRowAlign(int align) {
		row_align = align;
	}

	void setRowBgColor(Color color) {
		rowBgColor = color;
	}

	void setRowVAlign(int align) {
		row_valign = align;
	}

	void setSelected(boolean selected) {
		// Selection goes to every cell and then the caption.
		super.setSelected(selected);

		int size = cellInfos.size();

		for (int n = 0; n < size; n++) {
			CellInfo cell = (CellInfo) cellInfos.elementAt(n);
			cell.cell.setSelected(selected);

			// Normalize mousemove events after setSelected, else setSelected
			// after selecting result in table doesn't work
			cell.cell.mouseMoved(-1, -1);
		}

		if (caption != null) {
			caption.cell.setSelected(selected);
		}

		// Clearing the drag start makes the next drag begin a new selection.
		startDragCell = -1;
	}
}
