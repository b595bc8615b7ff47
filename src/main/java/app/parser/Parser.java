package app.parser;

/**
 * A streaming reader of a JSON body: it reports the fields and array elements it meets, at every
 * depth, to a listener as it reads them.
 */
public interface Parser {

    /**
     * The kind of a value.
     */
    enum Node {
        /**
         * In DefaultParser the first byte alone tells NUMBER from LITERAL; true, false and null
         * are LITERAL.
         */
        OBJECT, ARRAY, STRING, NUMBER, LITERAL
    }

    /**
     * Reads the JSON value that starts at offset; anything after it is left unread.
     *
     * @throws ParseStoppedException when the data ends inside the value or is not JSON; what was
     *                               read until then has been reported
     */
    void parse(byte[] data, int offset, ParseListener listener) throws ParseStoppedException;
}
