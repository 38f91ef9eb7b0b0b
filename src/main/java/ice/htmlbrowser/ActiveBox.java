package ice.htmlbrowser;

/**
 * A box that does work of its own (an applet, a table holding such boxes): it is told when the
 * document is parsed, when the document ends and when the user stops the load.
 */
interface ActiveBox {
    /** Parsing of the document is done. */
    void activeShow();

    /** The document is ended (left or cleared). */
    void activeHide();

    /** The load was stopped. */
    void activeInterrupt();
}
