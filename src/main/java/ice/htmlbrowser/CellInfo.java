package ice.htmlbrowser;

import java.awt.Color;

/** Placement of one table cell: grid position, spans, set size, alignment and background. */
class CellInfo implements Cloneable {
    BoxTableCell cell;
    int col, row, colspan, rowspan, set_width, set_height, valign, add_y;
    Color bgColor;

    CellInfo(BoxTableCell cell, int col, int row, int colspan, int rowspan,
             int set_width, int set_height) {
        this.cell = cell;
        this.col = col;
        this.row = row;
        this.colspan = colspan;
        this.rowspan = rowspan;
        this.set_width = set_width;
        this.set_height = set_height;
    }

    /** A copy holding a deep copy of the cell. */
    protected Object clone() throws CloneNotSupportedException {
        CellInfo c = (CellInfo) super.clone();
        // super.clone copies the fields shallowly, so the cell is cloned as well; otherwise both
        // copies would share one box.
        c.cell = (BoxTableCell) cell.clone();
        return c;
    }
}
