/*
 * Passes reads through to a source stream while counting every byte and copying bytes into a
 * buffer until the size limit is hit. When the stream ends, either by a read returning -1 or by
 * close, finish hands the buffered bytes, the total count and the limit flag to every registered
 * listener. The finished flag makes both end paths share a single notification.
 */
package app.http.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import app.logging.Logger;
import app.logging.LoggerFactory;

public class TrackingInputStream
extends InputStream {
    public static final Logger log = LoggerFactory.getLogger(TrackingInputStream.class);

    public final InputStream source;
    public final ByteArrayOutputStream buffer;

    /**
     * Once true, no more bytes are buffered, but byteCount keeps growing.
     */
    public boolean limitReached = false;
    /**
     * Counts every byte returned by read calls, including those past the limit, so a body of 10
     * bytes with maxSize 4 reports a count of 10.
     */
    public long byteCount;
    public boolean finished = false;
    public final int               maxSize;
    /**
     * Listeners must be added before the stream ends, because finish notifies only the listeners
     * present at that moment.
     */
    public final Collection<PayloadListener> listeners = new ArrayList<>(1);

    public TrackingInputStream(final InputStream source,
                               final int maxSize) {
        if (source == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }
        this.maxSize = maxSize;
        this.source = source;
        this.buffer = new ByteArrayOutputStream();
    }

    // Notifies the listeners once with the buffered bytes and the total count.
    public final void finish() {
        // The flag is set before listeners run, so a listener that closes this stream re-entrantly
        // does not trigger a second notification.
        if (!this.finished) {
            this.finished = true;
            final byte[] chunk = this.buffer.toByteArray();
            for (final PayloadListener listener: this.listeners) {
                try {
                    listener.onChunk(chunk, this.byteCount, this.limitReached);
                } catch (Exception ex) {
                    log.logException('e', "Failed handling payload event", ex);
                }
            }
        }
    }

    @Override
    public int available()
    throws IOException {
        return this.source.available();
    }

    @Override
    public void close()
    throws IOException {
        // Errors from finish or from closing the buffer are only logged, so the source is still
        // closed and its own IOException still propagates.
        try {
            this.finish();
            this.buffer.close();
        } catch (Exception ex) {
            log.logException('e', "Failed closing stream", ex);
        }
        this.source.close();
    }

    public void addListener(final PayloadListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public boolean equals(final Object other) {
        return this.source.equals(other);
    }

    /**
     * A read of -1 ends the stream and triggers finish; a read of 0 changes nothing; two reads of
     * 3 bytes leave byteCount at 6.
     */
    public final void captureBytes(byte b[], final int offset, final int read) {
        if (read > -1) {
            this.byteCount += read;
            if (!this.limitReached) {
                this.limitReached = CaptureUtils.writeBytesWithinLimit(
                        b, offset, read, maxSize, this.buffer, log
                );
            }
        } else {
            this.finish();
        }
    }

    @Override
    public int hashCode() {
        return this.source.hashCode();
    }

    @Override
    public void mark(final int readlimit) {
        this.source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return this.source.markSupported();
    }

    @Override
    public int read()
    throws IOException {
        // The single-byte path repeats captureBytes inline, because the value is one int rather
        // than a slice of an array.
        final int result = this.source.read();
        if (result != -1) {
            this.byteCount++;
            if (!this.limitReached) {
                this.limitReached = CaptureUtils.writeByteWithinLimit(result, maxSize, buffer, log);
            }
        } else {
            this.finish();
        }
        return result;
    }

    @Override
    public int read(final byte[] b)
    throws IOException {
        final int read = this.source.read(b);
        this.captureBytes(b, 0, read);
        return read;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
    throws IOException {
        final int read = this.source.read(b, off, len);
        this.captureBytes(b, off, read);
        return read;
    }

    @Override
    public synchronized void reset()
    throws IOException {
        // Bytes read again after a reset are counted and buffered a second time.
        this.source.reset();
    }

    @Override
    public long skip(final long n)
    throws IOException {
        // Skipped bytes are neither counted nor buffered, so byteCount can be lower than the real
        // body length.
        return this.source.skip(n);
    }

    @Override
    public String toString() {
        return this.source.toString();
    }
}
