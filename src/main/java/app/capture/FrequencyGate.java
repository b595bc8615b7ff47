package app.capture;

import android.graphics.Rect;
import android.view.View;

import app.event2.EventInfo;
import app.views.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Deque;

/**
 * A struggle task that accepts an event once at least threshold events of its queue fall within
 * timeframeMs of the newest one, and acceptEvent agrees. Consecutive accepts form a sequence: the
 * first one starts it and each one counts in it; a refusal ends it.
 */
public abstract class FrequencyGate implements StruggleDetector.Task {

    public final Deque<EventSnapshot> events;
    public final int threshold;
    public final long timeframeMs;
    public boolean sequenceStarted;
    public int acceptCounter;

    public FrequencyGate(Deque<EventSnapshot> queue, int threshold, long timeframeMs) {
        this.events = queue;
        this.threshold = threshold;
        this.timeframeMs = timeframeMs;
    }

    @Override
    public boolean accept(EventInfo event) {
        // Expiry runs before the size check, so only events inside the time frame count toward
        // threshold.
        removeExpiredEvents();
        if (events.size() >= threshold && acceptEvent()) {
            acceptCounter++;
            // True only on the first accept of a run: two accepts in a row give true, then false.
            sequenceStarted = acceptCounter == 1;
            return true;
        }
        // A refusal, from too few events or from acceptEvent, resets the run, so the next accept
        // starts a new sequence.
        acceptCounter = 0;
        sequenceStarted = false;
        return false;
    }

    /**
     * Decides on the queued events, which are already at least threshold many.
     */
    public abstract boolean acceptEvent();

    /**
     * Drops the queued events that happened more than timeframeMs before the newest one.
     */
    public void removeExpiredEvents() {
        if (events.isEmpty()) {
            return;
        }
        long oldestAllowed = events.getLast().getTime() - timeframeMs;
        // Assumes events are queued in time order. E.g. newest at 5000 with timeframeMs 2000 drops
        // everything before 3000, and one at exactly 3000 stays. With a non-negative timeframeMs
        // the newest event always survives, so the loop never empties the deque.
        while (events.getFirst().getTime() < oldestAllowed) {
            events.removeFirst();
        }
    }

    public Deque<EventSnapshot> getEvents() {
        return events;
    }

    /**
     * Returns sequenceStarted: true only right after the first accept of a run.
     */
    public Boolean getThresholdReached() {
        return sequenceStarted;
    }

    public Integer getAcceptCounter() {
        return acceptCounter;
    }

    @Override
    public String toString() {
        return "[threshold=" + threshold + ", timeframeMs=" + timeframeMs + ", queued=" + events.size() + "]";
    }

    /**
     * A queued event: its view (held weakly), the view's on-screen bounds and the event time, as
     * they were when the event was queued.
     */
    public static class EventSnapshot {

        public final WeakReference<View> view;
        public final Rect bounds;
        public final long time;

        public EventSnapshot(EventInfo event) {
            View parentView = event.getParentView();
            // Held weakly so queued snapshots don't keep views alive; getView gives null once the
            // view is collected.
            this.view = new WeakReference<>(parentView);
            // Bounds are taken at queue time, so later layout changes don't alter the snapshot.
            this.bounds = ViewUtils.getBoundsOnScreen(parentView);
            this.time = event.getStartTime();
        }

        /**
         * A copy, so callers may change it.
         */
        public Rect getBounds() {
            return new Rect(bounds);
        }

        public View getView() {
            return view.get();
        }

        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "EventSnapshot[" + bounds.toShortString() + " at " + time + "]";
        }
    }
}
