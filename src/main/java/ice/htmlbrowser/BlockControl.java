package ice.htmlbrowser;

/** The block state in force: current link, indents, SUB/SUP shift, alignments (1 left), NOBR. */
final class BlockControl {
    String link, linkTargetFrame;
    int baseIndent, curIndent, textVerticalPosition;
    /**
     * Both start at 1, left, so a new block is left-aligned until set.
     */
    int div_align = 1, p_align = 1;
    boolean flagNoWordBreaks;
}
