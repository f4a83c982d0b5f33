package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * A {@link Cancellable} that only records the request; the work polls isCancelled().
 */
public class SimpleCanceller implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
