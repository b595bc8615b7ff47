/*
 * Keeps events in memory, with one LinkedBlockingDeque per queue key. queueForKey creates each
 * deque when offer or a restore first meets that key. A batch is built by draining whole queues
 * into a list and asking the BatchPolicy how many leading events fit. The events that do not fit
 * are pushed back to the front of their own queues in their original order. Size, byte size and
 * iteration cover only the keyed queues. firstNonEmptyQueue returns defaultQueue only when none of
 * those queues holds an event.
 */
package app.event2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import app.logging.Logger;
import app.logging.LoggerFactory;

public class MemoryEventStore<Element extends ReplayableEvent> implements EventStore<Element> {

    public static final Logger LOG = LoggerFactory.getLogger(MemoryEventStore.class);

    public final BlockingDeque<Element> defaultQueue;
    public final Map<String, BlockingDeque<Element>> queuesByKey;

    public MemoryEventStore() {
        defaultQueue = new LinkedBlockingDeque<>();
        // The map takes an initial capacity of 16, a load factor of 0.75 and a concurrency level
        // of 4. It rejects null keys, so an event whose queue key is null cannot be stored.
        queuesByKey = new ConcurrentHashMap<>(16, 0.75F, 4);
    }

    @Override
    public List<Element> takeBatch(BatchPolicy<Element> batchPolicy) {
        // One list collects every queue, so each drainWithPolicy call applies the policy to
        // everything drained so far, not only to the current queue.
        List<Element> batch = new ArrayList<>(size());
        // Only keyed queues are drained; the default queue is never written by offer and is not
        // included.
        for(BlockingQueue<Element> q : queuesByKey.values()) {
            drainWithPolicy(q, batch, batchPolicy);
        }

        return batch;
    }

    @Override
    public boolean offer(Element element) {
        return queueForKey(element.getQueueKey()).offer(element);
    }

    @Override
    public void discardBatch(BatchPolicy<Element> policy) {
        // The batch is taken and thrown away, so only events that fit the policy are discarded and
        // the rest are restored to their queues.
        takeBatch(policy);
    }

    @Override
    public void drainInto(List<Element> intoBatch, BatchPolicy<Element> policy) {
        if(isEmpty()) {
            return;
        }
        drainWithPolicy(firstNonEmptyQueue(), intoBatch, policy);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    public final List<Element> subList(List<Element> list, int start, int end) {
        List<Element> sublist = new ArrayList<>();
        for(int i = start ; i < end;i++) {
            sublist.add(list.get(i));
        }
        return sublist;
    }

    @Override
    public int sizeBytes() {
        int size = 0;
        for(Queue<Element> queue : queuesByKey.values()) {
            for(ReplayableEvent e : queue) {
                size += e.getSizeBytes();
            }
        }

        return size;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<Element> iterator() {
        List<Iterator<Element>> listOfIterators = new ArrayList<>();
        for(Iterable<Element> iterables : queuesByKey.values()) {
            listOfIterators.add(iterables.iterator());
        }

        return new ChainedIterator<>(listOfIterators);
    }

    public final void drainWithPolicy(BlockingQueue<Element> queue, List<Element> batch, BatchPolicy<Element> policy) {
        if(batch == null || policy == null){
            return;
        }

        // drainTo appends, so entries already in batch stay ahead of this queue's events.
        queue.drainTo(batch);
        if(batch.isEmpty()) {
            return;
        }

        int count = policy.countFitting(batch);
        // Zero means even the first event does not fit. That event is dropped, every other event
        // in batch goes back to the front of its own queue, and batch is left empty.
        if (count == 0) {
            ReplayableEvent evToDrop = batch.remove(0);
            LOG.log('w', "Dropping event %s as the event alone breaks size policy",evToDrop);
            restoreToFront(batch);
            batch.clear();
            return;
        } else if (count < batch.size()) {
            // Example: with 5 events and count 3, indices 3 and 4 are copied, removed from the
            // batch and restored, which leaves 3 events.
            List<Element> extraEvents = subList(batch, count, batch.size());
            LOG.log('w', "sending only %d events out of %s in current batch as total events size breaks size policy",
                    count, batch.size());
            batch.removeAll(extraEvents);
            restoreToFront(extraEvents);
        }
    }

    // move the evs back to the queue in reverse order to preserve original order
    public final boolean restoreToFront(List<Element> events) {
        boolean result = true;
        ListIterator<Element> extraIterator = events.listIterator(events.size());
        while(extraIterator.hasPrevious()) {
            Element ev = extraIterator.previous();
            // Because && short-circuits, once one offerFirst is refused no later event is offered
            // and the result stays false. Extras [a, b, c] are pushed as c, b, a, so the queue
            // again starts with a, b, c.
            result = result && queueForKey(ev.getQueueKey()).offerFirst(ev);
        }
        return result;
    }

    public final Deque<Element> queueForKey(String key) {
        // putIfAbsent keeps the first queue when two callers create one for the same key.
        if(!queuesByKey.containsKey(key)) {
            queuesByKey.putIfAbsent(key, new LinkedBlockingDeque<Element>());
        }
        return queuesByKey.get(key);
    }

    public final BlockingQueue<Element> firstNonEmptyQueue() {
        for (BlockingQueue<Element> q : queuesByKey.values()) {
            if (!q.isEmpty()) {
                return q;
            }
        }
        return defaultQueue;
    }

    @Override
    public boolean offerAll(Iterable<Element> evList) {
        if(evList == null) {
            return false;
        }

        boolean allIn = true;
        for (Element ev : evList) {
            // After the first failed offer the short-circuit skips the remaining events, and an
            // empty iterable returns true.
            allIn = allIn && offer(ev);
        }
        return allIn;
    }

    @Override
    public int size() {
        int sum = 0;
        for(Queue<Element> queue : queuesByKey.values()) {
            sum += queue.size();
        }
        return sum;
    }

    @Override
    public boolean restoreEvents(List<Element> elements) {
        if(elements == null) {
            return false;
        }
        return this.restoreToFront(elements);
    }


    /**
     * Walks several iterators one after another and drops each one from the front of
     * pendingIterators once it is exhausted.
     */
    public static class ChainedIterator<T> implements Iterator<T> {

        public final Deque<Iterator<T>> pendingIterators;

        public ChainedIterator(Collection<Iterator<T>> iterators) {
            pendingIterators = new LinkedBlockingDeque<>(iterators);
        }

        @Override
        public boolean hasNext() {
            // skip exhausted or empty iterators
            while (!pendingIterators.isEmpty() && !pendingIterators.peekFirst().hasNext()) {
                pendingIterators.removeFirst();
            }
            return !pendingIterators.isEmpty();
        }

        @Override
        public T next() {
            // next relies on an earlier hasNext to skip empty iterators. It drops the current
            // iterator right after its last element so that the front iterator still has elements.
            T res = pendingIterators.peekFirst().next();
            if (!pendingIterators.peekFirst().hasNext()) {
                pendingIterators.removeFirst();
            }
            return res;
        }
    }


}
