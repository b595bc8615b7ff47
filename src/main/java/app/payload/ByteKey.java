package app.payload;

import java.util.Arrays;

/**
 * One body rule of a raw-capture masking rule: an action code (1 drop the payload, 2 mask the
 * field) and its pattern. Ordered by code, then by pattern bytes.
 */
public class ByteKey implements Comparable<ByteKey> {
    public final int code;
    public final byte[] data;

    public ByteKey(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int compareTo(ByteKey other) {
        if (code != other.code) {
            // Code sorts first: every code-1 key comes before any code-2 key.
            return code < other.code ? -1 : 1;
        }
        int n = Math.min(data.length, other.data.length);
        for (int i = 0; i < n; i++) {
            if (data[i] != other.data[i]) {
                // Bytes compare as signed values, so 0x80 and above sort before 0x00 to 0x7F.
                return data[i] < other.data[i] ? -1 : 1;
            }
        }
        // On a shared prefix the shorter key sorts first; equal bytes and length make equal keys.
        return data.length - other.data.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteKey && compareTo((ByteKey) o) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * code + Arrays.hashCode(data);
    }
}
