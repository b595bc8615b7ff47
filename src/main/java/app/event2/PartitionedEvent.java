package app.event2;

public interface PartitionedEvent {

    /**
     * @return key of the queue this event belongs to
     */
    String getQueueKey();

    /**
     * Priority of this event.
     */
    int getPriority();
}
