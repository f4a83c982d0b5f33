package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * The audio cache: an entry per key (the episode's URI) with its cache file, status, resume
 * position and cached flag.
 */
public interface AudioCache {
    interface OnStatusChangeListener {
        void onStatusChange(String key, CacheItem.Status status);
    }

    boolean containsKey(String key);

    CacheItem get(String key);

    void setCacheFile(String key, String fileName);

    String getCacheFile(String key);

    String getCacheFolder();

    String getCacheFilePath(String key);

    String getNearestFilePath(String key);

    String getCacheFileUri(String key);

    String getUniqueCacheFilename(String key);

    void setSeek(String key, int seek);

    void setSeekAndStatus(String key, int seek, CacheItem.Status status);

    int getSeek(String key);

    void setStatus(String key, CacheItem.Status status);

    CacheItem.Status getStatus(String key);

    void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener);

    void setIsCached(String key, boolean isCached);

    boolean isCached(String key);
}
