/*
 * Marks events with a frustration signal by passing each one through the tasks registered for its
 * trigger type. The constructor starts from settings built on an empty config. configure rebuilds
 * both the event cache and the task factory from new settings, so queued snapshots from before are
 * dropped. process records each event in the cache before asking the tasks, so that gate tasks see
 * it in their queue. Only the first task that accepts gets to mark the event.
 */
package app.capture;

import app.capture.StruggleConfig.StruggleSettings;
import app.config.Config;
import app.config.ConfigListener;
import app.config.EmptyConfig;
import flutter.elements.ServiceLocator;
import app.event2.EventInfo;
import app.event2.EventTypes.EventType;
import app.event2.FrustrationSignal.FrustrationType;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StruggleDetector extends BaseProcessor implements ConfigListener {

    public static final Logger log = LoggerFactory.getLogger(StruggleDetector.class);
    public StruggleTaskFactory taskFactory;
    public EventCache eventCache;

    public StruggleDetector(ServiceLocator serviceLocator) {
        super(serviceLocator);
        StruggleConfig config = new StruggleConfig(EmptyConfig.getInstance());
        initTasks(config.getSettingsByType());
    }

    /**
     * Builds a new map on each call. EventCache and StruggleTaskFactory both read it, so the
     * queues and the tasks agree on triggers.
     */
    public static Map<FrustrationType, EventType> triggerMapping() {
        Map<FrustrationType, EventType> result = new HashMap<FrustrationType, EventType>();
        // rage click
        result.put(FrustrationType.RAGE_CLICK, EventType.Touch);
        // dead click
        result.put(FrustrationType.DEAD_CLICK, EventType.Touch);
        // zoom
        result.put(FrustrationType.ZOOM, EventType.Touch);
        // too many tilts
        result.put(FrustrationType.TOO_MANY_TILTS, EventType.Tilt);
        return result;
    }

    @Override
    public ProcessResult process(final EventInfo event, final EventType triggerMethod) {
        // An event that is already marked returns before it is cached, so it never counts toward a
        // repeated-action queue.
        if (event.getStruggle() != null) {
            log.log('d', "Struggle already set for eventInfo %s. ignoring", event);
            return ProcessResult.Processed;
        }
        log.log('d', "triggerMethod %s", triggerMethod);
        // Debug triggers return before the cache, so they neither fill nor clear any queue.
        if (EventType.Debug == triggerMethod) {
            return ProcessResult.Processed;
        }
        // This runs even for triggers with no tasks. A Dialog event, for example, has no tasks but
        // still clears the Touch queue here.
        eventCache.addEvent(event, triggerMethod);
        Collection<Task> tasks = taskFactory.getTasks(triggerMethod);
        if (null == tasks || tasks.isEmpty()) {
            return ProcessResult.Processed;
        }
        // only the first accepting task marks the event
        for (Task task : tasks) {
            if (task.accept(event)) {
                log.log('d', "task accept %s", triggerMethod);
                task.execute(event);
                break;
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * The cache must exist first, because the factory's gate tasks capture its queues when they
     * are created. Replacing both fields together keeps each set of tasks paired with the cache
     * they read.
     */
    public final void initTasks(Map<FrustrationType, StruggleSettings> enabledStruggles) {
        eventCache = new EventCache(enabledStruggles);
        taskFactory = new StruggleTaskFactory(enabledStruggles, eventCache);
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        StruggleConfig struggleConfig = new StruggleConfig(config);
        initTasks(struggleConfig.getSettingsByType());
    }

    public interface Task {

        boolean accept(EventInfo event);

        void execute(EventInfo event);
    }
}
