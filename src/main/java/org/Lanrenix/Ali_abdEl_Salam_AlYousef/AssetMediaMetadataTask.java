package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.res.AssetFileDescriptor;

/**
 * A {@link MediaMetadataTask} that reads a bundled asset through its file descriptor, which it
 * closes when done.
 */
public class AssetMediaMetadataTask extends MediaMetadataTask {
	public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
		super(listener);
	}

	public void execute(AssetFileDescriptor afd) {
		start(null, afd);
	}
}
