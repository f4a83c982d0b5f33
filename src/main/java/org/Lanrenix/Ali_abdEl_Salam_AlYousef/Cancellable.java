package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Something running that can be asked to stop early.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
