package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the app's private file FILENAME into a new map, registers
 * it in AudioCacheService under that name and broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
    // Broadcasts messages
    public static final String BROADCAST_LOADED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager localBroadcastManager;
    // Cancellable to interrupt the current reading, set while it runs.
    private volatile Cancellable mCanceller;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The broadcast carries all extras of the request, MERGE_AND_DELETE among them.
     */
    private void broadcast(String action, Intent intent) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancellable canceller = mCanceller;
        if (canceller != null)
            canceller.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        Cancellable canceller = new SimpleCanceller();
        mCanceller = canceller;
        try {
            cacheMap.readFromFile(this, fileName, canceller);
            if (canceller.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // Registered before LOADED, which the receiver answers by taking the map.
                AudioCacheService.setCacheMap(fileName, cacheMap);
                broadcast(BROADCAST_LOADED, intent);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        }
        mCanceller = null;
    }
}
