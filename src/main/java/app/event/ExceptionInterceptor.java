/*
 * Wraps an EventBus listener so that a fatal-exception event first waits on pending Event,
 * Activity and Popup tasks while the UI executor is suspended, and only then reaches the listener.
 */
package app.event;

import app.service.TaskScheduler;
import app.service.UiExecutor;

public class ExceptionInterceptor {

    public final UiExecutor uiExecutor;
    public final TaskScheduler taskScheduler;

    public ExceptionInterceptor(UiExecutor uiExecutor, TaskScheduler taskScheduler) {
        this.uiExecutor = uiExecutor;
        this.taskScheduler = taskScheduler;
    }

    public EventBus.EventListener wrapListener(final EventBus.EventListener listener){

        return new EventBus.EventListener() {
            @Override
            public void onEvent(EventData data) {
                // on a fatal exception, let pending event, activity and popup tasks finish before passing it on
                if (Boolean.TRUE.equals(data.getProperty("isFatalException"))){
                    try {
                        uiExecutor.suspend();
                        taskScheduler.awaitTasks(1L, TaskScheduler.TaskType.Event, TaskScheduler.TaskType.Activity, TaskScheduler.TaskType.Popup);
                    } finally {
                        // In finally so that the UI executor resumes even if awaiting the tasks
                        // throws.
                        uiExecutor.resume();
                    }
                }
                // Reached for every event, fatal or not, after any wait has finished.
                listener.onEvent(data);
            }
        };
    }
}
