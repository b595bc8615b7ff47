/*
 * Declares the scheduling contract: one-shot and repeating tasks are keyed by TaskType, so each
 * type has one tracked task of each kind, while bounded tasks are counted per TaskGroup up to its
 * cap.
 */
package app.service;

import java.util.concurrent.TimeUnit;

public interface TaskScheduler {
    enum TaskGroup {
        /**
         * Payload allows 20 unfinished bounded tasks; scheduling one more throws
         * SchedulingException.
         */
        Payload(20);

        public int maxTasks;

        TaskGroup(int maxTasks) {
            this.maxTasks = maxTasks;
        }

    }

    enum TaskType {
        Service(true, true),
        Event(false),
        Activity(false),
        StartScreen(false),
        Fragment(false),
        Popup(false),
        Custom(true),
        ProfileCpu(false),
        ProfileMemory(false),
        Anr(false),
        FlushEvents(true);

        /**
         * Repeating tasks of sdkCritical types keep running while the app is in the background;
         * Service, Custom and FlushEvents set it.
         */
        public boolean sdkCritical;
        /**
         * Only Service is persistent; stopTasks(false) leaves persistent types running.
         */
        public boolean persistent;

        TaskType(boolean sdkCritical) {
            this(sdkCritical, false);
        }

        TaskType(boolean sdkCritical, boolean persistent) {
            this.sdkCritical = sdkCritical;
            this.persistent = persistent;
        }
    }

    void scheduleBounded(Runnable task, TaskGroup taskGroup, long delay, TimeUnit timeUnit) throws app.exception.SchedulingException;

    void scheduleRepeating(Runnable task, TaskType taskType, long initialDelay, long interval) throws app.exception.SchedulingException;

    void cancel(TaskType taskType);

    void replaceAndRun(Runnable task, TaskType taskType);

    void scheduleDelayed(Runnable task, TaskType taskType, boolean replacing, long delay) throws app.exception.SchedulingException;

    void awaitTasks(long timeout, TaskType... taskType);

    void scheduleWithOptions(Runnable runnable, TaskType taskType, boolean replacing, long delay, boolean waiting, TimeUnit timeUnit, long timeout) throws app.exception.SchedulingException;


}
