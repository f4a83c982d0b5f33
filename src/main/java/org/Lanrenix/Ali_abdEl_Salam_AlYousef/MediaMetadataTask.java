package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads the title of a media file (a path or a URL) with MediaMetadataRetriever on a background
 * thread and reports it to the listener on the main thread, {@link MediaMetadata#emptyItem()} when
 * there is none. Nothing is reported after {@link #cancel(boolean)}.
 */
public class MediaMetadataTask implements CancellableTask {
	private final MediaMetadataTaskCompletedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled;

	public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
		mListener = listener;
	}

	public void execute(String spec) {
		start(spec, null);
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
	}

	/**
	 * Reads from the descriptor when it is given (and closes it), else from the spec.
	 */
	protected void start(final String spec, final AssetFileDescriptor afd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String title = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					if (afd != null) {
						retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
								afd.getLength());
					} else if (NetUtils.isRemoteSpec(spec)) {
						retriever.setDataSource(spec, new HashMap<String, String>());
					} else {
						retriever.setDataSource(spec);
					}
					title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					try {
						retriever.release();
						if (afd != null) {
							afd.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				final MediaMetadata item = (title != null && title.length() > 0)
						? new MediaMetadata(title) : MediaMetadata.emptyItem();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mCancelled && mListener != null) {
							mListener.onCompleted(item);
						}
					}
				});
			}
		}, "MediaMetadataTask").start();
	}
}
