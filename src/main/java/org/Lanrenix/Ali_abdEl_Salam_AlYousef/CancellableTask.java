package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * A background task that can be cancelled; a cancelled task reports nothing more.
 */
public interface CancellableTask {
	/**
	 * @param mayInterruptIfRunning whether work already running may be interrupted as well
	 */
	void cancel(boolean mayInterruptIfRunning);
}
