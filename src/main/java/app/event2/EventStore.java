package app.event2;

import java.util.List;

/**
 * An event store that holds replayable events in queues and hands them out in batches according to
 * a batch policy.
 */
public interface EventStore<Element extends ReplayableEvent> extends Iterable<Element> {

    /**
     * Drains all queues of this store into a batch following the provided policy.
     * Events that do not fit the policy are returned to the front of their queue; an event that alone
     * breaks the policy is dropped.
     * @param batchPolicy defines policy for batch size
     * @return a list of events to be included in current batch, empty if no events are to be sent
     */
    List<Element> takeBatch(BatchPolicy<Element> batchPolicy);

    /**
     * Inserts the specified event into this queue if it is possible to do immediately
     * without violating capacity restrictions, returning {@code true} upon success
     * and {@code false} if no space is currently available.
     *
     * @param element the element to be inserted into the queue
     * @return {@code true} if the element was added to this queue, {@code false} otherwise
     */
    boolean offer(Element element);

    /**
     * Discards events stored in this store.
     * @param policy used to discard only as many items as applicable given the current configuration of batch sending size limits
     */
    void discardBatch(BatchPolicy<Element> policy);

    /**
     * Drains the events of one queue into a provided batch according to a provided policy.
     *
     * @param intoBatch a batch containing relevant events for this queue, existing data is not reset
     * @param policy defines event inclusion criteria for the batch
     */
    void drainInto(List<Element> intoBatch, BatchPolicy<Element> policy);

    /**
     * @return true if this queue is persisted on disk, false if in memory only
     */
    boolean isPersistent();

    /**
     * @return estimated disk/memory size in bytes for contained event data
     */
    int sizeBytes();

    /**
     * Inserts the provided elements into the queue in order until one of them cannot be inserted.
     *
     * @param elements the elements to be inserted into the queue
     * @return {@code true} if the elements are all added to this queue, {@code false} otherwise
     */
    boolean offerAll(Iterable<Element> elements);

    /**
     * @return number of elements contained in the event queue
     */
    int size();

    /**
     * Inserts all provided elements to the relevant event queues according to {@link java.util.concurrent.BlockingDeque#offerFirst(Object)} semantics
     * will not attempt to restore any elements that do not fit back in queue
     *
     * @param elements elements to restore
     * @return true if all elements were returned to queue, false otherwise (even partially restored events yields false)
     */
    boolean restoreEvents(List<Element> elements);

}
