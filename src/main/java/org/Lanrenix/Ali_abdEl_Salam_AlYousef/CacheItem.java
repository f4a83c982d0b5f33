package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;

/**
 * One entry of the audio cache: its cache file name, status, resume position in ms and whether
 * the file is cached. Its fields are changed only by {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int resId;

        Status(int resId) {
            this.resId = resId;
        }

        /**
         * The word the page shows for this status.
         */
        public String toString(Context context) {
            return context.getString(resId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    Status status = Status.NONE;
    int seek;
    boolean cached;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        status = other.status;
        seek = other.seek;
        cached = other.cached;
    }

    /**
     * The one shared empty entry; it must not be changed.
     */
    public static CacheItem emptyItem() {
        return EMPTY;
    }
}
