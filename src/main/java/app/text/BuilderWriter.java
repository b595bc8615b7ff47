package app.text;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a
 * {@link StringBuilder}.
 *
 * <p>
 * Not thread safe.
 * </p>
 *
 */
public class BuilderWriter extends Writer implements Serializable {

    /**
     * The builder to write to.
     */
    private final StringBuilder builder;

    /**
     * Construct a new instance with default capacity.
     */
    public BuilderWriter() {
        // Each instance owns its builder, so output is never shared between writers.
        this.builder = new StringBuilder();
    }

    /**
     * Construct a new instance with the given initial capacity.
     *
     * @param capacity
     *            the initial capacity of the underlying {@link StringBuilder}
     */
    public BuilderWriter(final int capacity) {
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Append a character to the {@link StringBuilder}.
     *
     * @see Appendable#append(char)
     */
    @Override
    public Writer append(final char value) {
        // Returning this lets calls be chained as the Appendable contract expects.
        this.builder.append(value);
        return this;
    }

    /**
     * Append a character sequence to the {@link StringBuilder}.
     *
     * @see Appendable#append(CharSequence)
     */
    @Override
    public Writer append(final CharSequence value) {
        this.builder.append(value);
        return this;
    }

    /**
     * Append a portion of a character sequence to the {@link StringBuilder}.
     *
     * @see Appendable#append(CharSequence, int, int)
     */
    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // start and end are indexes into value, so end is exclusive and the copy holds end minus
        // start characters.
        this.builder.append(value, start, end);
        return this;
    }

    /**
     * Closing this writer has no effect.
     *
     * @see Writer#close()
     */
    @Override
    public void close() {
    }

    /**
     * Flushing this writer has no effect.
     *
     * @see Writer#flush()
     */
    @Override
    public void flush() {
    }


    /**
     * Write the String value to the underlying {@link StringBuilder}.
     *
     * @see Writer#write(String)
     *
     * @param value
     *            The value to write
     */
    @Override
    public void write(final String value) {
        // A null string is silently ignored rather than appended as "null", unlike
        // append(CharSequence), which goes straight to StringBuilder.
        if (value != null) {
            this.builder.append(value);
        }
    }


    /**
     * Null arrays are skipped; a bad offset or length is passed on to StringBuilder, which throws
     * for out-of-range values.
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            this.builder.append(value, offset, length);
        }
    }


    /**
     * Returns a snapshot of everything written so far; later writes do not change the returned
     * string.
     */
    @Override
    public String toString() {
        return this.builder.toString();
    }
}
