package app.firebase;

/**
 * Callback for checking whether the current time lies within a schedule.
 */
public interface ScheduleCallback {
    /**
     * Receives false both when outside the window and when the read is cancelled.
     */
    void onResult(boolean isScheduleTime);
}
