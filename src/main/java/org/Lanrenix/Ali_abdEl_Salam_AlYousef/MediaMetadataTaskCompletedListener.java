package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Receives the result of a {@link MediaMetadataTask} on the main thread.
 */
public interface MediaMetadataTaskCompletedListener {
	/**
	 * @param item the metadata read, or {@link MediaMetadata#emptyItem()} when there is none
	 */
	void onCompleted(MediaMetadata item);
}
