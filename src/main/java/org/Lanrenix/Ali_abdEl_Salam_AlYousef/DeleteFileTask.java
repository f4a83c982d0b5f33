/*
 * Deletes the given paths on a new thread, then posts one boolean result to the main looper, where
 * the listener is called if there is one. The result is true only when every delete succeeded, so
 * an empty path list reports true.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files on a background thread, then reports on the main thread whether all were deleted.
 */
public class DeleteFileTask {
    public interface OnCompletedListener {
        void onCompleted(boolean success);
    }

    private final OnCompletedListener mListener;

    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    public void execute(final String... paths) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true and is ANDed with each delete, so one failed or missing file makes
                // the result false while the remaining paths are still tried.
                boolean deleted = true;
                for (String path : paths)
                    deleted &= new File(path).delete();
                final boolean success = deleted;
                // The result is handed to the main thread, so the listener may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onCompleted(success);
                    }
                });
            }
        }, "DeleteFileTask").start();
    }
}
