/*
 * Publishes an AppBackground event on the Background topic of the shared event bus each time the
 * app goes to the background, until the queue is reported depleted; the other lifecycle callbacks
 * do nothing.
 */
package app.tracking;

import app.event.EventBus;
import app.event.EventData;
import app.masking.AgentLifecycleListener;
import app.masking.LifecycleListener;
import flutter.elements.ServiceLocator;

public class BackgroundTracker implements LifecycleListener, AgentLifecycleListener {

    public final EventBus eventBus;
    /**
     * Starts true and is only ever cleared, so once the tracker is switched off it stays off.
     */
    public boolean enabled = true;

    public BackgroundTracker(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void attach(ServiceLocator serviceLocator) {

    }

    @Override
    public void onBackground(Object service) {
        // After onQueueDepleted() no background events are dispatched.
        if (!enabled) {
            return;
        }
        EventData eventData = new EventData("AppBackground");
        eventBus.dispatch(EventBus.Topic.Background, eventData);
    }

    @Override
    public void onAgentStop() {
    }

    @Override
    public void onForeground(Object service) {
    }

    @Override
    public void onQueueDepleted() {
        enabled = false;
    }
}
