package app.exception;

import app.service.TaskScheduler;

/**
 * Thrown when a task can't be scheduled: its group is full, or a task of its type is still pending.
 */
public class SchedulingException extends Exception {
    /**
     * The two constructors give the two reasons: a pending task of the same type, or a full group.
     */
    public SchedulingException(TaskScheduler.TaskType taskType) {
        super("Task of type " + taskType + " is still pending");
    }

    public SchedulingException(TaskScheduler.TaskGroup taskGroup) {
        super("Task group " + taskGroup + " is full");
    }
}
