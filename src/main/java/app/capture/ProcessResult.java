package app.capture;

/**
 * Outcome of one processor: the event goes on to the next node, or it is dropped.
 */
public enum ProcessResult {
    Processed,
    /**
     * Discard drops the event instead of passing it to the next node.
     */
    Discard
}
