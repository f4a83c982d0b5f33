package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Binder;

/**
 * A binder for clients in the same process: it hands out the service it was made with.
 */
public class LocalBinder<T> extends Binder {
    private final T mService;

    public LocalBinder(T service) {
        mService = service;
    }

    public T getService() {
        return mService;
    }
}
