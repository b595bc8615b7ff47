/*
 * Runs app tasks on a small scheduled thread pool and tracks them in three maps: one-shot tasks by
 * TaskType, fixed-delay repeating tasks by TaskType, and lists of tasks per TaskGroup capped at
 * the group's maxTasks. Scheduling a TaskType whose earlier task is still pending throws
 * SchedulingException unless the call replaces it. Repeating tasks are kept in wrappers holding
 * their parameters, so onBackground can cancel non-critical ones and onForeground can reschedule
 * them. onAgentStop and onQueueDepleted cancel tracked tasks through stopTasks, and close shuts
 * the pool down.
 */
package app.service;

import agent2.StringBuilders;
import app.common.LocaleUtils;
import app.exception.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.AgentLifecycleListener;
import app.masking.LifecycleListener;
import flutter.elements.ServiceLocator;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduledTaskExecutor implements TaskScheduler, AgentLifecycleListener, LifecycleListener, Closeable {
    public static final Logger log = LoggerFactory.getLogger(ScheduledTaskExecutor.class);

    /**
     * Pairs a repeating task's future with the task, initial delay and period, so the same task
     * can be scheduled again after its future is cancelled.
     */
    public static class ScheduledTaskWrapper {
        public final Runnable task;
        public final long initialDelay, period;
        public final ScheduledFuture<?> future;
        /**
         * Set only by cancel; onForeground resumes exactly those wrappers still in repeatingTasks
         * with this flag set.
         */
        public boolean cancelled = false;

        public ScheduledTaskWrapper(Runnable task, ScheduledFuture<?> future, long initialDelay, long period) {
            this.task = task;
            this.initialDelay = initialDelay;
            this.period = period;
            this.future = future;
        }

        public void cancel() {
            // cancel(false) lets a run already in progress finish; only later runs are prevented.
            future.cancel(false);
            cancelled = true;
        }

        public long getInitialDelay() {
            return initialDelay;
        }

        public long getPeriod() {
            return period;
        }

        public Runnable getTask() {
            return task;
        }

        public ScheduledFuture<?> getFuture() {
            return future;
        }
    }

    public final ScheduledExecutorService executor;
    /**
     * Holds at most one tracked one-shot future per type; a finished future stays until
     * removeSingleIfDone, cancel or awaitCompletion drops it.
     */
    public final Map<TaskType, ScheduledFuture<?>> singleTasks;
    /**
     * Finished futures are pruned only when the same group is scheduled again; access goes through
     * the synchronized scheduleBounded and cancelBounded.
     */
    public final Map<TaskGroup, List<ScheduledFuture<?>>> boundedTasks;
    /**
     * A suspended task's wrapper stays here with its cancelled flag set until onForeground resumes
     * it or cancel removes it.
     */
    public final Map<TaskType, ScheduledTaskWrapper> repeatingTasks;

    public ScheduledTaskExecutor(ScheduledThreadPoolExecutor executor) {
        // Throws IllegalArgumentException if the given executor's core pool size is above 3.
        executor.setMaximumPoolSize(3);
        this.executor = executor;
        // Synchronized: replaceAndRun reads and clears entries on an executor thread.
        this.singleTasks = Collections.synchronizedMap(new EnumMap<TaskType, ScheduledFuture<?>>(TaskType.class));
        this.boundedTasks = new EnumMap<>(TaskGroup.class);
        this.repeatingTasks = new EnumMap<>(TaskType.class);
    }

    public ScheduledTaskExecutor() {
        // Default pool: three core threads created by NamedThreadFactory.
        this(new ScheduledThreadPoolExecutor(3, new NamedThreadFactory()));
    }

    @Override
    public void attach(ServiceLocator serviceLocator) {
    }

    /**
     * Not synchronized, unlike the bounded methods; singleTasks is a synchronized map, the other
     * maps are only guarded by the caller's threading.
     */
    @Override
    public void cancel(TaskType taskType) {
        ScheduledFuture<?> future = singleTasks.get(taskType);
        if (future != null) {
            // A finished future is only dropped from the map; a pending or running one is
            // cancelled without being interrupted.
            if (!future.isDone()) {
                log.logMessage('d', "Removing running task %s", taskType);
                future.cancel(false);
            }
            singleTasks.remove(taskType);
        }
        // A type may have both a one-shot and a repeating entry; both are cleared, and the
        // repeating one is not kept for resumption.
        ScheduledTaskWrapper wrapper = repeatingTasks.get(taskType);
        if (wrapper != null) {
            log.logMessage('d', "Removing repeatable task %s", taskType);
            wrapper.cancel();
            repeatingTasks.remove(taskType);
        }
    }

    @Override
    public synchronized void scheduleBounded(Runnable task, TaskGroup taskGroup, long delay, TimeUnit timeUnit) throws app.exception.SchedulingException {
        List<ScheduledFuture<?>> list = boundedTasks.get(taskGroup);
        // A new list is sized to the group's cap and stored only once a task is added, so a
        // rejected call leaves no empty entry.
        if (list == null) {
            list = new ArrayList<>(taskGroup.maxTasks);
        }
        // Pruning finished futures makes the cap count only tasks that are still pending or
        // running.
        Iterator<ScheduledFuture<?>> futureIterator = list.iterator();
        while (futureIterator.hasNext()) {
            ScheduledFuture<?> future = futureIterator.next();
            if (future.isDone()) {
                futureIterator.remove();
            }
        }
        // Example with Payload (cap 20): 20 unfinished futures make the 21st call throw; if 3 of
        // them have finished, they are pruned, leaving 17, and the new task makes 18.
        if (list.size() == taskGroup.maxTasks) {
            throw new SchedulingException(taskGroup);
        }

        // After close, the pool rejects this and every other schedule call with
        // RejectedExecutionException.
        ScheduledFuture<?> future = executor.schedule(task, delay, timeUnit);
        list.add(future);
        boundedTasks.put(taskGroup, list);
    }

    /**
     * Runs before a one-shot task is scheduled: a missing or finished entry lets scheduling go on,
     * with the finished one removed, while a pending or running one throws, so each type has at
     * most one live tracked task.
     */
    public final void removeSingleIfDone(TaskType taskType) throws app.exception.SchedulingException {
        ScheduledFuture<?> future = singleTasks.get(taskType);
        if (future == null) {
            return;
        }
        if (!future.isDone()) {
            throw new app.exception.SchedulingException(taskType);
        }
        singleTasks.remove(taskType);
    }

    /**
     * A fixed-delay future is done only once cancelled or after a run throws, so a live repeating
     * task makes this throw, while a suspended one, whose future was cancelled, is removed and can
     * be scheduled again.
     */
    public final void removeRepeatingIfDone(TaskType taskType) throws app.exception.SchedulingException {
        ScheduledTaskWrapper wrapper = repeatingTasks.get(taskType);
        if (wrapper == null) {
            return;
        }
        ScheduledFuture<?> future = wrapper.getFuture();
        if (!future.isDone()) {
            throw new app.exception.SchedulingException(taskType);
        }
        repeatingTasks.remove(taskType);
    }

    public void scheduleRepeatingTask(Runnable task, TaskType taskType, long initialDelay, long interval, boolean replacing) throws app.exception.SchedulingException {
        if (replacing) {
            // Replacing interrupts the old repeating task with cancel(true), unlike cancel(TaskType).
            ScheduledTaskWrapper wrapper = repeatingTasks.remove(taskType);
            if (wrapper != null) {
                ScheduledFuture<?> future = wrapper.getFuture();
                future.cancel(true);
            }
        }
        // After a replacement the entry is already gone and this passes; otherwise a live
        // repeating task of the type throws here before anything is scheduled.
        removeRepeatingIfDone(taskType);


        // interval is the gap in milliseconds between the end of one run and the start of the
        // next; if a run throws, later runs are suppressed and the future completes exceptionally.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(task, initialDelay, interval, TimeUnit.MILLISECONDS);
        repeatingTasks.put(taskType, new ScheduledTaskWrapper(task, future, initialDelay, interval));
    }

    @Override
    public void scheduleRepeating(Runnable task, TaskType taskType, long initialDelay, long interval) throws app.exception.SchedulingException {
        scheduleRepeatingTask(task, taskType, initialDelay, interval, false);
    }

    @Override
    public void replaceAndRun(Runnable task, TaskType taskType) {
        // The wait for a pending one-shot task of this type happens on a pool thread, not the
        // caller's, and awaitCompletion with no timeout also drops that entry. The new task is not
        // put in singleTasks, so cancel and awaitTasks cannot reach it.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                ScheduledFuture<?> future = singleTasks.get(taskType);
                if (future != null) {
                    if (!future.isDone()) {
                        waitFor(ScheduledTaskExecutor.this, taskType, future, -1);
                    }
                }
                task.run();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void scheduleDelayed(Runnable task, TaskType taskType, boolean replacing, long delay) throws app.exception.SchedulingException {
        // Delay is in milliseconds and the caller does not wait, so the -1 timeout is never used.
        scheduleWithOptions(task, taskType, replacing, delay, false, TimeUnit.MILLISECONDS, -1);
    }

    @Override
    public void awaitTasks(long timeoutSeconds, TaskType... taskType) {
        // A type that times out or fails is logged and the next type is still waited for; an
        // interrupt is kept on the thread and ends the wait.
        for (TaskType type : taskType) {
            try {
                // Types with no tracked task are skipped, and entries are not removed after
                // waiting.
                ScheduledFuture<?> future = singleTasks.get(type);
                if (future != null) {
                    // -1 waits without limit; otherwise each type gets its own full timeout, so
                    // waiting on two types with timeout 5 can take up to 10 seconds.
                    if (timeoutSeconds != -1) {
                        future.get(timeoutSeconds, TimeUnit.SECONDS);
                    } else {
                        future.get();
                    }
                }
            } catch (InterruptedException e) {
                log.logException('e', "Exception when waiting for task to complete", e);
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | TimeoutException e) {
                log.logException('e', "Exception when waiting for task to complete", e);
            }
        }
    }

    @Override
    public void scheduleWithOptions(Runnable runnable, TaskType taskType, boolean replacing, long delay, boolean waiting, TimeUnit timeUnit, long timeout) throws SchedulingException {
        if (replacing) {
            // Replacing cancels both the one-shot and the repeating task of the type, so the check
            // below finds no entry.
            cancel(taskType);
        }
        // Without replacing, a pending task of the type throws here and nothing new is scheduled.
        removeSingleIfDone(taskType);

        ScheduledFuture<?> future = executor.schedule(runnable, delay, timeUnit);
        singleTasks.put(taskType, future);
        if (waiting) {
            // timeUnit applies only to delay; timeout is always in seconds, so delay 500 with
            // MILLISECONDS and timeout 2 waits at most 2 seconds, the delay included.
            awaitCompletion(taskType, future, timeout);
        }
    }

    /**
     * Blocks until the future finishes or timeout seconds pass, with -1 for no limit. Failures are
     * logged, not thrown, and an InterruptedException here does not set the thread's interrupt
     * flag again.
     */
    public final void awaitCompletion(TaskType taskType, Future<?> future, long timeout) {
        try {

            if (timeout != -1) {
                future.get(timeout, TimeUnit.SECONDS);
            } else {
                future.get();
            }
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            log.logException('s', "Wait for task %s to complete failed due to exception", e, taskType.name());
        } finally {
            // Cleared in all cases, so a timed-out task keeps running but is no longer tracked; a
            // newer task of the type, scheduled during the wait, keeps its entry.
            singleTasks.remove(taskType, future);
        }
    }

    public final void resumeTask(TaskType taskType) throws app.exception.SchedulingException {
        // Removing the wrapper first lets the check in scheduleRepeating pass; the task restarts
        // with its original initial delay and period. The removed future is not cancelled here;
        // onForeground calls this only for wrappers marked cancelled.
        ScheduledTaskWrapper wrapper = repeatingTasks.remove(taskType);
        if (wrapper == null) {
            log.logMessage('e', "No wrapper object with token %s", taskType);
            throw new NullPointerException("No wrapper object for key " + taskType);
        }
        scheduleRepeating(wrapper.getTask(), taskType, wrapper.getInitialDelay(), wrapper.getPeriod());
    }

    public final void suspendTask(TaskType taskType) {
        // The wrapper stays in the map with its flag set so onForeground can find it; an unknown
        // type is ignored.
        ScheduledTaskWrapper wrapper = repeatingTasks.get(taskType);
        if (wrapper != null) {
            wrapper.cancel();
        }
    }

    public void stopTasks(boolean includePersistent) {
        // Example: stopTasks(false) spares Service, the only persistent type, and cancels every
        // other type; stopTasks(true) cancels Service too. Stopped repeating tasks are removed,
        // not suspended, so onForeground does not restart them.
        for (TaskType t : TaskType.values()) {
            // includePersistent true stops everything; false spares persistent types.
            if (!t.persistent || includePersistent) {
                cancel(t);
            } else {
                log.logMessage('d', "ignoring task %s as it's critical to the sdk operation", t);
            }
        }
        cancelBounded();
    }

    public final synchronized void cancelBounded() {
        // Synchronized with scheduleBounded, so no task is added to a list while that list is
        // being cancelled and removed.
        for (TaskGroup taskGroup : TaskGroup.values()) {
            List<ScheduledFuture<?>> list = boundedTasks.get(taskGroup);
            if (list != null) {
                log.logMessage('d', "Removing bounded tasks %s", taskGroup);
                for (ScheduledFuture<?> future : list) {
                    future.cancel(false);
                }
                boundedTasks.remove(taskGroup);
            }
        }
    }

    @Override
    public void onBackground(Object o) {
        log.logMessage('i', "On application enter background, suspending needed tasks");
        // Non-critical repeating tasks are suspended while the app is in the background.
        for (TaskType taskType : repeatingTasks.keySet()) {
            // Service, Custom and FlushEvents are sdkCritical and keep running. suspendTask only
            // sets a flag and adds or removes no key, so the loop does not change the key set it
            // iterates.
            if (!taskType.sdkCritical) {
                log.logMessage('d', "Suspending task %s", taskType);
                suspendTask(taskType);
            }
        }
    }

    @Override
    public void onForeground(Object o) {
        for (TaskType type : TaskType.values()) {
            // Only types suspended in repeatingTasks are resumed; a task scheduled since the
            // background is still live and kept. One that fails to resume is logged and skipped.
            if (!type.sdkCritical && repeatingTasks.containsKey(type) && repeatingTasks.get(type).cancelled) {
                log.logMessage('d', "resuming task %s", type);
                try {
                    // The resumed task waits its original initial delay again before its first
                    // run.
                    resumeTask(type);
                } catch (Exception e) {
                    log.logMessage('e', "Could not resume task %s after application entered foreground", type);
                }
            }
        }
    }

    @Override
    public void onAgentStop() {
        log.logMessage('i', "On agent stopped. stopping all tasks which are not sdk critical");
        // Non-persistent types are cancelled and removed, not suspended.
        stopTasks(false);
    }

    @Override
    public void onQueueDepleted() {
        log.logMessage('i', "On worked completed. stopping all tasks");
        // Cancels every type, persistent ones included, and all bounded tasks.
        stopTasks(true);
    }

    @Override
    public void close() {
        // With ScheduledThreadPoolExecutor's default policies, delayed one-shot tasks already
        // queued still run but periodic ones stop; the maps are not cleared.
        this.executor.shutdown();
    }

    /**
     * Names each thread after its pool id and a per-factory counter, and makes non-daemon threads
     * of normal priority.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        /**
         * Shared by every factory, so each pool gets its own id.
         */
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final String namePrefix;

        public NamedThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the
            // creating thread's group.
            this.group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            int poolId = poolNumber.getAndIncrement();
            this.namePrefix = StringBuilders.withText("Acme Thread : pool-").append(poolId).append("-thread-").toString();
        }

        @Override
        public Thread newThread(Runnable threadRunnable) {

            String runnableId = (threadRunnable != null) ? threadRunnable.toString() : "NULL";
            // Example: the second thread of pool 3 gets the prefix ending in pool-3-thread-, then
            // 2, then " Runnable ID : -", the runnable's toString and "-"; a null runnable shows
            // NULL.
            String name = String.format(LocaleUtils.defaultLocale(), "%s%d Runnable ID : -%s-", namePrefix, threadCounter.getAndIncrement(), runnableId);

            Thread thread = new Thread(this.group, threadRunnable, name, 0);
            // New threads inherit daemon status and priority from the creating thread; both are
            // reset, so a running pool keeps the JVM alive until close.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }

            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }

            logger().logMessage('i', "Constructing thread %s", name);
            return thread;
        }
    }

    public static Logger logger() {
        return log;
    }

    public static void waitFor(ScheduledTaskExecutor executor, TaskType taskType, Future<?> future, long timeout) {
        // Static bridge used by the anonymous runnable in replaceAndRun.
        executor.awaitCompletion(taskType, future, timeout);
    }

    public static Map getSingleTasks(ScheduledTaskExecutor executor) {
        // Returns the live synchronized map, not a copy; iterating it needs a lock on the map
        // itself.
        return executor.singleTasks;
    }
}
