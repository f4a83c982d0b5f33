package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key, at most maxSize of them; the least recently used is dropped
 * first, and its cached file with it. Services' worker threads and the main thread share one map,
 * so every access is synchronized on it. Listeners are called outside the lock where possible.
 */
public class AudioCacheMap implements AudioCache {
    /**
     * Told when a dropped entry's cached file was deleted, or could not be.
     */
    public interface LruDeletedListener {
        void onDeleted(String key, String file, boolean success);
    }

    /**
     * A shared map that keeps nothing.
     */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap(0, null);

    private static final String CACHE_FOLDER = "Android/data/org.Lanrenix.Ali_abdEl_Salam_AlYousef/files/audio";

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;
    private LruDeletedListener lruDeletedListener;
    private OnStatusChangeListener onStatusChangeListener;

    public AudioCacheMap() {
        this(AudioCacheService.getMaxSize(), null);
    }

    public AudioCacheMap(int maxSize, LruDeletedListener lruDeletedListener) {
        this.maxSize = maxSize;
        this.lruDeletedListener = lruDeletedListener;
        // Access order, so iteration runs from the least to the most recently used entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize)
                    return false;
                onDropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onDropped(String key, CacheItem item) {
        if (item.cached && item.fileName.length() > 0) {
            File file = new File(getCacheFolder(), item.fileName);
            boolean success = !file.exists() || file.delete();
            if (lruDeletedListener != null)
                lruDeletedListener.onDeleted(key, file.getAbsolutePath(), success);
        }
    }

    /**
     * The entry for key, created when absent. Call with the lock held.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setLruDeletedListener(LruDeletedListener lruDeletedListener) {
        this.lruDeletedListener = lruDeletedListener;
    }

    @Override
    public synchronized void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or the shared empty item.
     */
    @Override
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.emptyItem();
    }

    /**
     * Copies the other map's entries into this one, replacing entries with the same key.
     */
    public void putAll(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    @Override
    public synchronized void setCacheFile(String key, String fileName) {
        item(key).fileName = fileName != null ? fileName : "";
    }

    /**
     * Keeps only the path's file name; the file is taken to be in the cache folder.
     */
    public void setCacheFileFromPath(String key, String path) {
        setCacheFile(key, path != null ? new File(path).getName() : "");
    }

    @Override
    public synchronized String getCacheFile(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    @Override
    public String getCacheFilePath(String key) {
        String fileName = getCacheFile(key);
        return fileName.length() > 0 ? new File(getCacheFolder(), fileName).getAbsolutePath() : "";
    }

    @Override
    public String getCacheFileUri(String key) {
        String path = getCacheFilePath(key);
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    /**
     * The cached file's path when the key is cached, else the key itself.
     */
    @Override
    public String getNearestFilePath(String key) {
        return isCached(key) ? getCacheFilePath(key) : key;
    }

    /**
     * A file name from the URI's last path segment that no other entry and no file in the cache
     * folder has, numbered before its extension when needed.
     */
    @Override
    public synchronized String getUniqueCacheFilename(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String folder = getCacheFolder();
        String candidate = name;
        for (int i = 1; isTaken(key, candidate, folder); i++)
            candidate = base + "-" + i + extension;
        return candidate;
    }

    private boolean isTaken(String key, String fileName, String folder) {
        if (new File(folder, fileName).exists())
            return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(key))
                return true;
        return false;
    }

    @Override
    public synchronized void setSeek(String key, int seek) {
        item(key).seek = seek;
    }

    @Override
    public synchronized int getSeek(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.seek : 0;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, false, 0, status);
    }

    @Override
    public void setSeekAndStatus(String key, int seek, CacheItem.Status status) {
        changeStatus(key, true, seek, status);
    }

    private void changeStatus(String key, boolean setSeek, int seek, CacheItem.Status status) {
        boolean changed;
        OnStatusChangeListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (setSeek)
                item.seek = seek;
            changed = item.status != status;
            item.status = status;
            listener = onStatusChangeListener;
        }
        if (changed && listener != null)
            listener.onStatusChange(key, status);
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized void setIsCached(String key, boolean isCached) {
        item(key).cached = isCached;
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Replaces the entries with those in the app's private file name. Returns early, leaving the
     * map as it was, once cancelled; throws FileNotFoundException when there is no such file.
     */
    public void readFromFile(Context context, String name, Cancellable canceller) throws IOException {
        LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            // Entries were written from the least to the most recently used, so putting them in
            // order restores the recency.
            for (int count = in.readInt(); count > 0; count--) {
                if (canceller != null && canceller.isCancelled())
                    return;
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.seek = in.readInt();
                item.cached = in.readBoolean();
                read.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + name, e);
        } finally {
            in.close();
        }
        synchronized (this) {
            items.clear();
            items.putAll(read);
        }
    }

    /**
     * Writes all entries to the app's private file name. Once cancelled it returns early, and the
     * file is then left as it was.
     */
    public void writeToFile(Context context, String name, Cancellable canceller) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (canceller != null && canceller.isCancelled())
                    return;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.seek);
                out.writeBoolean(item.cached);
            }
        }
        if (canceller != null && canceller.isCancelled())
            return;
        OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(file);
        } finally {
            file.close();
        }
    }
}
