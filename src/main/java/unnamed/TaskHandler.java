package unnamed;

/**
 * Does the work of a scheduler task outside the scheduler (the MSISDN validation): validate runs
 * it for the task, finish ends it early when the task is cancelled.
 */
public interface TaskHandler {
    void validate(Task task);

    void finish(boolean success);
}
