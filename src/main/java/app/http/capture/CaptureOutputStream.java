package app.http.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Passes every byte to the delegate and keeps a copy of at most captureLimit bytes.
 */
public class CaptureOutputStream extends OutputStream {

    public static final Logger LOG = LoggerFactory.getLogger(CaptureOutputStream.class);

    public final int captureLimit;
    public boolean captureComplete = false;
    public long bytesWritten;
    public final OutputStream delegate;
    public final ByteArrayOutputStream captured;

    public CaptureOutputStream(OutputStream stream, int maxBytesToCapture) {
        if (stream == null) {
            throw new NullPointerException("Internal InputStream can't be null");
        }

        this.captureLimit = maxBytesToCapture;
        this.delegate = stream;
        this.captured = new ByteArrayOutputStream();
    }

    public final void captureBytes(byte[] buffer, int offset, int length) {
        // Bytes are counted even after capture stops, so the total written can exceed the captured
        // size.
        bytesWritten += length;
        if (captureComplete) {
            return;
        }
        captureComplete = CaptureUtils.writeBytesWithinLimit(buffer, offset, length, captureLimit, captured, LOG);
    }

    @Override
    public void close() throws IOException {
        try {
            // A failure closing the buffer is only logged, so the delegate still gets closed.
            captured.close();
        } catch (Exception e) {
            LOG.logWithThrowable('e', "Failed closing stream", e);
        }
        delegate.close();
    }

    public byte[] getCapturedBytes() {
        return captured.toByteArray();
    }

    /**
     * Delegates to the wrapped stream.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality, hashing and text all come from the wrapped stream, so a wrapper compares equal
        // to what it wraps only if the delegate allows it.
        return delegate.equals(obj);
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    /**
     * Delegates to the wrapped stream.
     */
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    public boolean isCaptureComplete() {
        return captureComplete;
    }

    /**
     * Delegates to the wrapped stream.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * Write the specified byte to this output stream. The general contract for write is that one byte is written to the
     * output stream. The byte to be written is the eight low-order bits of the argument b. The 24 high-order bits of b
     * are ignored.
     *
     * @param oneByte byte
     * @throws IOException when encounters error
     */
    @Override
    public void write(int oneByte) throws IOException {
        // The delegate is written first; if it throws, nothing is counted or captured.
        delegate.write(oneByte);
        ++bytesWritten;
        // Unlike captureBytes, this does not skip once capture is complete; the completion flag is
        // recomputed on every byte.
        captureComplete = CaptureUtils.writeByteWithinLimit(oneByte, captureLimit, captured, LOG);
    }

    /**
     * write to delegate whats in byte array. We also update the capture buffer with only amount of byte array
     * that we needed.
     *
     * @param buffer buffer to copy from
     * @throws IOException when encounters error
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        delegate.write(buffer);
        captureBytes(buffer, 0, buffer.length);
    }

    /**
     * Write buffer to delegate and also write to the capture buffer only what we needed.
     *
     * @param buffer        buffer to copy from
     * @param sourceOffset int
     * @param bytesToWrite  int
     * @throws IOException when encounters error
     */
    @Override
    public void write(byte[] buffer, int sourceOffset, int bytesToWrite) throws IOException {
        delegate.write(buffer, sourceOffset, bytesToWrite);
        captureBytes(buffer, sourceOffset, bytesToWrite);
    }
}
