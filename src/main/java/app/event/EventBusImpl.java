package app.event;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentLifecycleListener;
import flutter.elements.ServiceLocator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each dispatched event synchronously, on the dispatching thread, to the listeners of
 * its topic. The listeners are dropped once the stopped agent's queue has drained.
 */
public class EventBusImpl implements EventBus, AgentLifecycleListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventBusImpl.class);

    public final Map<Topic, List<EventListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void register(Topic topic, EventListener listener) {
        // The lock is taken only while the topic has no list. Rechecking under it keeps two first
        // registrants from each creating a list and losing one listener.
        List<EventListener> list = listeners.get(topic);
        if (list == null) {
            synchronized (listeners) {
                list = listeners.get(topic);
                if (list == null) {
                    // Copy-on-write, so dispatch can iterate while listeners are being added
                    // without locking.
                    list = new CopyOnWriteArrayList<>();
                    listeners.put(topic, list);
                }
            }
        }
        list.add(listener);
    }

    @Override
    public void dispatch(Topic topic, EventData data) {
        List<EventListener> list = listeners.get(topic);
        // A topic nobody registered for is only logged.
        if (list == null) {
            LOG.log('d', "no listener for topic %s", topic);
            return;
        }
        for (EventListener listener : list) {
            // A failing listener is logged and skipped, so the others still get the event.
            try {
                listener.onEvent(data);
            } catch (Exception e) {
                LOG.logException('e', "listener failed on topic %s", e, topic);
            }
        }
    }

    @Override
    public void attach(ServiceLocator locator) {
    }

    @Override
    public void onAgentStop() {
    }

    @Override
    public void onQueueDepleted() {
        // Drops every topic; later registrations start new lists.
        listeners.clear();
    }
}
