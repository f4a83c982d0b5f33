package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval from start() until stop().
 */
public class Blink {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mIntervalMs;
    private final Runnable mTask;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            mTask.run();
            mHandler.postDelayed(this, mIntervalMs);
        }
    };

    public Blink(long intervalMs, Runnable task) {
        mIntervalMs = intervalMs;
        mTask = task;
    }

    /**
     * A second start restarts the interval rather than adding another loop.
     */
    public void start() {
        mHandler.removeCallbacks(mLoop);
        mHandler.postDelayed(mLoop, mIntervalMs);
    }

    public void stop() {
        mHandler.removeCallbacks(mLoop);
    }
}
