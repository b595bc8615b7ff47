package app.event2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.Config;
import app.config.ConfigListener;
import app.event.EventKind;
import app.event.EventType;
import app.payload.UiControl;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.SessionInactivityHandler;
import app.web.TouchData;

// pairs hybrid events with matching native events and tracks session activity
public class EventSynchronizer implements EventProcessor, ConfigListener, SessionInactivityHandler {

    public static final Logger LOG = LoggerFactory.getLogger(EventSynchronizer.class);

    /**
     * Used when the config has no timeout or a value of zero or less; being public and non-final,
     * any caller can change it for every instance created later.
     */
    public static int DEFAULT_INACTIVITY_MINS = 20;

    public static final Collection<EventKind> SESSION_START_TYPES =
            new HashSet<>(Arrays.asList(EventKind.clickMap, EventKind.userEvent, EventKind.domEvent, EventKind.crashReport, EventKind.deviceStats));

    public static final Set<EventType> SESSION_IGNORED_TYPES =
            new HashSet<>(Arrays.asList(EventType.Background, EventType.Tilt, EventType.PageUnload, EventType.Activity, EventType.Back, EventType.Alert, EventType.UnHandledException));

    public static final Comparator<EventInfo> EVENT_TIME_ORDER = new Comparator<EventInfo>() {
           @Override
           public int compare(EventInfo o1, EventInfo o2) {
               assert o1 != null;
               assert o2 != null;
               return Long.compare(o1.getStartTime(), o2.getStartTime());
           }
    };

    // estimated overhead of the JSON structure wrapping the data of each event
    private static final int EVENT_PAYLOAD_OVERHEAD = 1400;

    public final BlockingDeque<EventInfo> nativeEvents;
    public final BlockingDeque<EventInfo> hybridEvents;
    public final AtomicBoolean sessionActive;
    public int inactivityTimeoutMins;
    public long sessionStartTime;
    public boolean sessionActivationEnabled;


    // temp list used to avoid re-allocating a new one on each match attempt
    public final List<EventInfo> matchCandidates = new ArrayList<>();


    public EventSynchronizer() {
        sessionActivationEnabled = true;
        sessionStartTime = System.currentTimeMillis();
        inactivityTimeoutMins = DEFAULT_INACTIVITY_MINS;
        nativeEvents = new LinkedBlockingDeque<>();
        hybridEvents = new LinkedBlockingDeque<>();
        sessionActive = new AtomicBoolean(false);
    }

    /**
     * Each event counts at least 1400 bytes, e.g. a 600-byte context payload gives 2000 and a
     * missing payload gives 1400.
     */
    public static int estimateEventSize(EventInfo ev) {
        int payloadSize = 0;
        Payload payload = ev.getVisualPayload();
        if (payload != null) {
            payloadSize = payload.getSize();
        }
        return payloadSize + EVENT_PAYLOAD_OVERHEAD;
    }

    /**
     * Picks the native event of a compatible type whose start time is closest to the hybrid's; on a
     * tie the earlier candidate in deque order wins.
     */
    public final EventInfo findMatchingNative(EventInfo hybrid) {
        final EventType hybridType = hybrid.getActionType();
        final long hybridTouchTime = hybrid.getStartTime();
        // With a negative time there is nothing to match by.
        if (hybridTouchTime < 0L) {
            LOG.log('w', "No start time for hybrid event %s, can't look for matching native event", hybrid);
            return null;
        }

        // collect native candidates of a matching type that have a start time
        for (EventInfo event : nativeEvents) {
            if (typesMatch(hybridType, event.getActionType())) {
                if (event.getStartTime() < 0L) {
                    LOG.log('w', "No start time for native event %s, can't be used for matching to hybrid event", event);
                } else {
                    matchCandidates.add(event);
                }
            }
        }

        // no candidates
        if (matchCandidates.isEmpty()) {
            // The list is already empty here, so returning without clearing leaves the shared
            // scratch list in a consistent state.
            return null;
        }

        // find the closest match
        EventInfo bestMatch = matchCandidates.get(0);
        for (int i = 1; i < matchCandidates.size(); i++) {
            EventInfo candidate = matchCandidates.get(i);
            if (Math.abs(hybridTouchTime - candidate.getStartTime()) < Math.abs(hybridTouchTime - bestMatch.getStartTime())) {
                bestMatch = candidate;
            }
        }

        // The scratch list is shared across calls and not synchronized, so concurrent callers
        // would mix candidates.
        matchCandidates.clear();
        return bestMatch;

    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public final boolean isSynchronizerEmpty() {
        return nativeEvents.isEmpty() && hybridEvents.isEmpty();
    }

    public final boolean hasOnlyNativeEvents() {
        return hybridEvents.isEmpty() && !nativeEvents.isEmpty();
    }

    public boolean isSessionExpired() {
        // The session counts as expired once the full timeout has passed since the last start,
        // e.g. 20 minutes is 1,200,000 ms.
        return System.currentTimeMillis() - getSessionStartTime() >= TimeUnit.MINUTES.toMillis(inactivityTimeoutMins);
    }


    @Override
    public void dispatch(EventInfo event) {
        // Qualifying user interactions restart the inactivity clock and mark the session active
        // before the event is queued.
        if (shouldStartSession(event)) {
            sessionStartTime = System.currentTimeMillis();
            setSessionActive(true);
        }

        // The lowest bit of the source type routes the event: set means hybrid, clear means
        // native.
        if (1 == (event.getSourceType() & 1)) {
            hybridEvents.offer(event);
        } else {
            nativeEvents.offer(event);
        }
    }

    @Override
    public int restartIfInactive() {
        int restarted = 0;
        if (isSessionExpired()) {
            LOG.log('w', "Restarting session after %d minutes of inactivity", inactivityTimeoutMins);

            // Native events are dropped only when the session was already inactive; when it was
            // active, queued natives survive the restart.
            if (!isEnabled()) {
                nativeEvents.clear();
            }
            sessionStartTime = System.currentTimeMillis();
            setSessionActive(false);
            restarted = 1;
        }
        return restarted;
    }

    public int estimateDequeSize(BlockingDeque<EventInfo> deque) {
        int size = 0;
        for (EventInfo ev : deque) {
            size += estimateEventSize(ev);
        }
        return size;
    }

    @Override
    public boolean isEnabled() {
        return sessionActive.get();
    }

    public final void copyEventFields(final EventInfo srcEvent, final EventInfo destEvent, boolean shouldCopySnapshot) {
        destEvent.setStartTime(srcEvent.getStartTime());
        destEvent.setActionType(srcEvent.getActionType());
        destEvent.setViewInfo(srcEvent.getViewInfo());
        destEvent.setSecondaryViewInfo(srcEvent.getSecondaryViewInfo());

        // The description payload is rebuilt from the destination's own data after the type and
        // touch targets are copied, so it reflects the copied values.
        if (destEvent.getPayload() instanceof UiControl) {
            destEvent.setPayload(UiControl.toBuilder((UiControl) destEvent.getPayload()).setAction(destEvent.getActionType()).
                    setTouchStart(destEvent).
                    setTouchEnd(destEvent).build());
        }
        if (srcEvent.isEnded()) {
            destEvent.markEnded();
        }

        // The visual payload is taken from the source only when requested and present; marking the
        // event ready follows only that copy.
        if (shouldCopySnapshot && srcEvent.getVisualPayload() != null) {
            destEvent.setVisualPayload(srcEvent.getVisualPayload());
            destEvent.markReady();
        }
    }

    public final void setSessionActive(boolean active) {
        sessionActive.set(active);
    }

    @Override
    public int getQueueSize() {
        return estimateDequeSize(hybridEvents) + estimateDequeSize(nativeEvents);
    }

    public final boolean isScrollOrZoom(EventType event) {
        return EventType.ZoomIn == event || EventType.ZoomOut == event || EventType.Scroll == event;
    }

    /*
        The app checks if native/hybrid pairs of events match according to event type and event duration time.
        In case of tap and long press, the native event is tap but the hybrid may sometimes be long press. Therefore
        we should support matching them.
     */
    public final boolean typesMatch(EventType hybridEventType, EventType nativeEventType) {
        // Matching is asymmetric: a hybrid LongPress pairs with a native Tap, but a hybrid
        // Tap does not pair with a native LongPress.
        return hybridEventType == nativeEventType || (hybridEventType == EventType.LongPress && nativeEventType == EventType.Tap);
    }

    public final int readInactivityTimeout(Config config) {
        int res = config.get("sessionInactivityTimeInMins", DEFAULT_INACTIVITY_MINS);
        // Zero or negative timeouts would expire the session immediately, so they fall back to the
        // default.
        if (res <= 0) {
            LOG.log('d', "invalid value %d returning default value %d", res, DEFAULT_INACTIVITY_MINS);
            res = DEFAULT_INACTIVITY_MINS;
        }
        return res;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    // Sorts the events by time and moves each SetText event to just before a preceding navigation event
    // that happened at most 500 ms earlier.
    public final void pairSetTextEvents(List<EventInfo> unsyncedNativeEvents) {
        Collections.sort(unsyncedNativeEvents, EVENT_TIME_ORDER);
        ListIterator<EventInfo> iterator = unsyncedNativeEvents.listIterator();
        Collection<EventInfo> baseSetTextEvents = null;
        while (iterator.hasNext()) {
            EventInfo info = iterator.next();
            // A SetText at the head of the list has nothing before it to attach to and is left in
            // place.
            if (EventType.SetText == info.getActionType() && iterator.hasPrevious()) {
                if (null == baseSetTextEvents) {
                    baseSetTextEvents = new HashSet<>();
                }

                // The event is taken out of the list and added back after the loop, so the
                // iterator never sees it twice.
                iterator.remove(); // move event to the end of list
                baseSetTextEvents.add(info);

                // expecting for one navigation event before the text input
                while (iterator.hasPrevious()) {
                    EventInfo previous = iterator.previous();
                    long previousEventTime = previous.getStartTime();
                    if (isNavigationEvent(previous)) {
                        // Example: a navigation event at 1000 and a SetText at 1400 is within the
                        // 500 ms window, so the SetText becomes 990.
                        if (info.getStartTime() <= previousEventTime + 500L) {
                            info.setStartTime(previous.getStartTime() - 10); // -10 to place it just before the triggering event
                            break;
                        }
                    }
                }
            }
        }

        // The set has no order, so re-sorting puts the moved events back in time order.
        if (null != baseSetTextEvents && !baseSetTextEvents.isEmpty()) {
            unsyncedNativeEvents.addAll(baseSetTextEvents);
            Collections.sort(unsyncedNativeEvents, EVENT_TIME_ORDER);
        }
    }
    public final boolean shouldStartSession(EventInfo event){

        boolean interruptBasedOnEventType = false;
        // When session activation is disabled in the config, every event starts a session.
        if (!sessionActivationEnabled) {
            return true;
        }

        boolean userInteraction = SESSION_START_TYPES.contains(event.getEventType());
        if (userInteraction){
            EventType innerType = event.getActionType();
            interruptBasedOnEventType = !SESSION_IGNORED_TYPES.contains(innerType);
        }

        return interruptBasedOnEventType;
    }

    @Override
    public void configure(Config config) {
        inactivityTimeoutMins = readInactivityTimeout(config);
        sessionActivationEnabled = config.get("sessionActivationEnabled", true);
    }

    @Override
    public void enqueueAll(List<EventInfo> events) {
        // The events are synced first; anything still unsynced afterwards is discarded.
        dispatchAll(events);
        if (!isSynchronizerEmpty()) {
            LOG.log('w', "synchronizer contains %d unsynced events which will be cleared due to hard reset request", totalEventCount());
            nativeEvents.clear();
            hybridEvents.clear();
        }
    }

    @Override
    public void dispatchAll(List<EventInfo> unsyncedNativeEvents) {
        if (isSynchronizerEmpty()) {
            return;
        }

        if (hasOnlyNativeEvents()) {
            int nativeCount = nativeEvents.size();
            int syncedEventsCount = 0;
            // Native events are handed out only while the session is active; otherwise they stay
            // queued.
            if (isEnabled()) {
                syncedEventsCount = nativeEvents.drainTo(unsyncedNativeEvents);
            }
            pairSetTextEvents(unsyncedNativeEvents);
            // Drained events can only grow the list, so this warning fires only if the pairing
            // step shrinks it.
            if (unsyncedNativeEvents.size() < syncedEventsCount) {
                LOG.log('w', "Drained %d events out of %d from native collection array", syncedEventsCount, nativeCount);
            }

            return;
        }

        // keep native events, except droppable taps and gestures that are not scroll or zoom
        for (EventInfo nativeEvent : nativeEvents) {
            // Bits 2 and 4 of the source type both set mark a tap or gesture as droppable,
            // unless it is a scroll or zoom.
            if (!isDroppableNative(nativeEvent) || isScrollOrZoom(nativeEvent.getActionType())) {
                unsyncedNativeEvents.add(nativeEvent);
            }
        }

        if (unsyncedNativeEvents.size() > 0) {
            // Kept natives are removed from the queue so they are not handed out twice.
            nativeEvents.removeAll(unsyncedNativeEvents);
        }

        for (EventInfo hybrid : hybridEvents) {
            switch (hybrid.getActionType()) {
                case SetText:
                case Activity:
                case NonNative:
                    // added without matching
                    break;
                case Tap:
                case Swipe:
                case LongPress:
                case ZoomIn:
                case ZoomOut:
                    EventInfo nativeMatch = findMatchingNative(hybrid);
                    if (null != nativeMatch) {
                        // The matched native is consumed so no other hybrid can pair with it.
                        nativeEvents.remove(nativeMatch);
                        TouchData touchData = hybrid.getTouchData();
                        // The native's snapshot is copied only when the hybrid lacks complete
                        // touch data.
                        boolean toCopy = null == touchData || !touchData.isComplete();
                        copyEventFields(nativeMatch, hybrid, toCopy);
                    } else {
                        LOG.log('w', "Could not sync hybrid event %s with any currently available native event", hybrid);
                        // Unmatched touch hybrids and any other types are not added to the output,
                        // and the clear below discards them.
                        continue;
                    }
                    break;
                default:
                    continue;
            }
            unsyncedNativeEvents.add(hybrid);
        }

        // Every hybrid is removed here, whether it was output or not.
        hybridEvents.clear();

        Collections.sort(unsyncedNativeEvents, EVENT_TIME_ORDER);
    }

    public int totalEventCount() {
        return nativeEvents.size() + hybridEvents.size();
    }

    public final boolean isDroppableNative(EventInfo ev) {
        return 6 == (ev.getSourceType() & 6) && EventType.isTapOrGesture(ev.getActionType());
    }

    public final boolean isNavigationEvent(EventInfo eventInfo) {
        EventType eventType = eventInfo.getActionType();
        return EventType.isTapOrGesture(eventType) || EventType.Back == eventType;
    }

}
