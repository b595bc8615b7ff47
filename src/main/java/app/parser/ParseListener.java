package app.parser;

/**
 * Receives what a Parser reads. Offsets index the parsed data; a string is given without its
 * quotes.
 */
public interface ParseListener {
    /**
     * An array element, once read: its value at offset, fieldSize bytes long, and recordSize the
     * bytes it takes in the data (with the quotes of a string).
     */
    void onElement(Parser.Node node, byte[] data, int offset, int fieldSize, int recordSize);

    /**
     * An object field, once its value is read: the name at offset, fieldSize bytes long, and the
     * value at valueOffset, valueSize bytes long.
     */
    void onFieldValue(Parser.Node node, byte[] data, int offset, int fieldSize, int valueOffset, int valueSize);

    /**
     * An object field's name, as soon as it is read, before its value.
     */
    void onFieldName(byte[] data, int offset, int size);
}
