package app.parser;

/**
 * Parses JSON bytes in one pass, without building the values. One instance parses one body at a
 * time.
 */
public class DefaultParser implements Parser {
    public byte[] data;
    public ParseListener listener;
    public int pos;
    /**
     * The range of the value read last; a string's range leaves out its quotes.
     */
    public int valueStart, valueEnd;

    public DefaultParser() {
    }

    @Override
    public void parse(byte[] data, int offset, ParseListener listener) throws ParseStoppedException {
        this.data = data;
        this.listener = listener;
        this.pos = offset;
        skipSpaces();
        // Empty or all-space input reports nothing and returns without error.
        if (pos < data.length) {
            readValue();
        }
    }

    public final Parser.Node readValue() throws ParseStoppedException {
        final int start = pos;
        final byte b = peek();
        Parser.Node node;
        if (b == '{') {
            readObject();
            node = Parser.Node.OBJECT;
        } else if (b == '[') {
            readArray();
            node = Parser.Node.ARRAY;
        } else if (b == '"') {
            readString();
            // A string returns early so that its range leaves out the quotes: "ab" starting at 10
            // gives 11 to 13.
            valueStart = start + 1;
            valueEnd = pos - 1;
            return Parser.Node.STRING;
        } else {
            readLiteral();
            // The first byte alone picks the kind: '-' or a digit makes a NUMBER, anything else a
            // LITERAL.
            node = b == '-' || (b >= '0' && b <= '9') ? Parser.Node.NUMBER : Parser.Node.LITERAL;
        }
        valueStart = start;
        valueEnd = pos;
        return node;
    }

    public final void readObject() throws ParseStoppedException {
        pos++;
        skipSpaces();
        if (peek() == '}') {
            pos++;
            return;
        }
        while (true) {
            if (peek() != '"') {
                throw stop("field name expected");
            }
            // The name starts after the quote; nameSize leaves out both quotes, so "id" gives 2.
            final int nameStart = pos + 1;
            readString();
            final int nameSize = pos - 1 - nameStart;
            // Reported before its value is read, so it comes before any fields or elements nested
            // in that value.
            listener.onFieldName(data, nameStart, nameSize);
            skipSpaces();
            if (next() != ':') {
                throw stop("':' expected");
            }
            skipSpaces();
            final Parser.Node node = readValue();
            // readValue sets the range after any nested reads, so here it holds this field's own
            // value.
            listener.onFieldValue(node, data, nameStart, nameSize, valueStart, valueEnd - valueStart);
            skipSpaces();
            final byte b = next();
            if (b == '}') {
                return;
            }
            if (b != ',') {
                throw stop("',' or '}' expected");
            }
            skipSpaces();
        }
    }

    public final void readArray() throws ParseStoppedException {
        pos++;
        skipSpaces();
        if (peek() == ']') {
            pos++;
            return;
        }
        while (true) {
            final int start = pos;
            final Parser.Node node = readValue();
            // pos - start counts the bytes the element takes, with the quotes, so "ab" gives 4.
            listener.onElement(node, data, valueStart, valueEnd - valueStart, pos - start);
            skipSpaces();
            final byte b = next();
            if (b == ']') {
                return;
            }
            if (b != ',') {
                throw stop("',' or ']' expected");
            }
            skipSpaces();
        }
    }

    /**
     * From the opening quote to just after the closing one; an escaped quote does not close.
     */
    public final void readString() throws ParseStoppedException {
        pos++;
        while (true) {
            // An unclosed string stops with "data ended" from peek.
            final byte b = next();
            if (b == '\\') {
                // Skips the escaped byte, so an escaped quote or backslash does not end the
                // string.
                next();
            } else if (b == '"') {
                return;
            }
        }
    }

    /**
     * A number, true, false or null: up to the next delimiter or the end of the data.
     */
    public final void readLiteral() throws ParseStoppedException {
        final int start = pos;
        // A literal may run to the end of the data, as a top-level number does.
        while (pos < data.length && !isDelimiter(data[pos])) {
            pos++;
        }
        if (pos == start) {
            // Nothing before a delimiter, as in [,] or {"a":}, means a value is missing.
            throw stop("value expected");
        }
    }

    public static boolean isDelimiter(byte b) {
        return b == ',' || b == '}' || b == ']' || isSpace(b);
    }

    public static boolean isSpace(byte b) {
        return b == ' ' || b == '\t' || b == '\n' || b == '\r';
    }

    public final void skipSpaces() {
        while (pos < data.length && isSpace(data[pos])) {
            pos++;
        }
    }

    public final byte peek() throws ParseStoppedException {
        // Every read of a single byte goes through here, so running off the end throws instead of
        // indexing past the data.
        if (pos >= data.length) {
            throw stop("data ended");
        }
        return data[pos];
    }

    public final byte next() throws ParseStoppedException {
        final byte b = peek();
        pos++;
        return b;
    }

    public final ParseStoppedException stop(String reason) {
        return new ParseStoppedException(reason + " at " + pos);
    }
}
