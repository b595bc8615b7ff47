package app.event2;

/**
 * A byte buffer of which the first {@code length} bytes are valid (e.g. a JPEG snapshot).
 */
public class Payload {
    /**
     * May be longer than length; bytes past length are not part of the payload.
     */
    public final byte[] data;
    public final int length;

    public Payload(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getBytes() {
        return data;
    }

    /**
     * The number of valid bytes.
     */
    public int getSize() {
        return length;
    }

    /**
     * Same value as getSize.
     */
    public int getLength() {
        return length;
    }
}
