package app.event2;

/**
 * An event that can be queued by session and sent (again) in size-limited batches.
 */
public interface ReplayableEvent extends SizedEvent, PartitionedEvent {
    /**
     * Whether the event is sent in a batch of its own.
     */
    void setSplitBatch(boolean splitBatch);
}
