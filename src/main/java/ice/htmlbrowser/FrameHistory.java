package ice.htmlbrowser;

import java.awt.Point;

/** One record of FrameInfo.save: a frameset with its layout, or a frame with its scroll position. */
class FrameHistory {
    String loc, name;
    boolean isFrameset;
    int[] colValues, colTypes, rowValues, rowTypes;
    int numSubFrames;
    Point pos;

    /**
     * A frameset record: isFrameset is true and pos stays null.
     */
    FrameHistory(String loc, String name, int[] colValues, int[] colTypes, int[] rowValues,
            int[] rowTypes, int numSubFrames) {
        this.loc = loc;
        this.name = name;
        isFrameset = true;
        this.colValues = colValues;
        this.colTypes = colTypes;
        this.rowValues = rowValues;
        this.rowTypes = rowTypes;
        this.numSubFrames = numSubFrames;
    }

    /**
     * A frame record: isFrameset stays false and the layout arrays stay null.
     */
    FrameHistory(String loc, String name, Point pos) {
        this.loc = loc;
        this.name = name;
        this.pos = pos;
    }
}
