package app.http.capture;

import java.io.IOException;

/**
 * Receives captured payload chunks and status codes.
 */
public interface PayloadListener {
    /**
     * The offset is the position of the chunk within the whole stream; a truncated flag marks that
     * capture stopped before the end of the stream.
     */
    void onChunk(byte[] bytes, long streamOffset, boolean isTruncated) throws IOException;

    void onStatusCode(int statusCode) throws IOException;
}
