package ice.htmlbrowser;

/** A name and its code: one entry of the Parser's tag table. */
final class StringCode {
    String str;
    Integer code;

    /**
     * No checks: str and code are kept exactly as given, even null.
     */
    StringCode(String str, Integer code) {
        this.str = str;
        this.code = code;
    }
}
