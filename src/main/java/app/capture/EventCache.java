/*
 * Keeps one queue of event snapshots for each trigger event type that an enabled frustration type
 * needs, and shares those queues with the tasks that read them. The constructor builds the queues
 * once from the settings map. Types whose settings are missing or disabled get no queue, and
 * getQueue returns null for them. addEvent appends a snapshot to the trigger's queue when one
 * exists, then empties the queues of any linked triggers, so a screen change empties the Touch
 * queue.
 */
package app.capture;

import app.capture.StruggleConfig.StruggleSettings;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.event2.FrustrationSignal.FrustrationType;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventCache {

    public static final Logger log = LoggerFactory.getLogger(StruggleDetector.class);
    public static final Map<EventType, List<EventType>> triggerLinks = createTriggerLinks();
    /**
     * Holds a key only for the triggers of enabled types, and at most one deque per trigger.
     */
    public final Map<EventType, Deque<FrequencyGate.EventSnapshot>> queues;

    public EventCache(Map<FrustrationType, StruggleSettings> settings) {
        queues = new HashMap<EventType, Deque<FrequencyGate.EventSnapshot>>();
        Map<FrustrationType, EventType> triggerMapping = StruggleDetector.triggerMapping();
        for (FrustrationType type : FrustrationType.values()) {
            StruggleSettings struggleSettings = settings.get(type);
            if (null == struggleSettings || !struggleSettings.isEnabled()) {
                continue;
            }
            EventType trigger = triggerMapping.get(type);
            if (null == trigger) {
                // A type with no trigger mapping stops construction.
                throw new NullPointerException(String.format("No trigger method for type %s", type));
            }
            // RAGE_CLICK, DEAD_CLICK and ZOOM all map to Touch, so this guard gives them one
            // shared Touch deque instead of replacing it for each type.
            if (!queues.containsKey(trigger)) {
                queues.put(trigger, new LinkedList<FrequencyGate.EventSnapshot>());
            }

        }

    }

    /**
     * Only screen-change types have links, and each links to Touch alone; Touch and Tilt events
     * clear nothing.
     */
    public static Map<EventType, List<EventType>> createTriggerLinks() {
        // screen changes reset the queued touch events
        Map<EventType, List<EventType>> result = new HashMap<EventType, List<EventType>>();
        result.put(EventType.Activity, Collections.singletonList(EventType.Touch));
        result.put(EventType.Fragment, Collections.singletonList(EventType.Touch));
        result.put(EventType.StartScreenName, Collections.singletonList(EventType.Touch));
        result.put(EventType.Dialog, Collections.singletonList(EventType.Touch));
        return result;
    }

    public Deque<FrequencyGate.EventSnapshot> getQueue(EventType type) {
        // Callers must handle null: addEvent skips the append, and linked clearing skips triggers
        // that have no queue.
        return queues.containsKey(type) ? queues.get(type) : null;

    }

    /**
     * The append comes before the clearing, and a trigger with no queue of its own still clears
     * its links: an Activity event stores nothing but empties the Touch queue.
     */
    public void addEvent(EventInfo info, EventType triggerMethod) {
        Deque<FrequencyGate.EventSnapshot> queue = getQueue(triggerMethod);
        if (null != queue) {
            FrequencyGate.EventSnapshot event = new FrequencyGate.EventSnapshot(info);
            queue.add(event);
            log.log('d', "event added %s for trigger %s", event, triggerMethod);
        }
        Collection<EventType> linkedTriggers = triggerLinks.get(triggerMethod);
        if (null == linkedTriggers) {
            // Most triggers, Touch and Tilt among them, have no link entry and end here after the
            // append.
            return;
        }
        for (EventType linkedTriggerMethod : linkedTriggers) {
            Deque<FrequencyGate.EventSnapshot> linkedQueue = getQueue(linkedTriggerMethod);
            if (null != linkedQueue) {
                linkedQueue.clear();
            }
        }
    }

}
