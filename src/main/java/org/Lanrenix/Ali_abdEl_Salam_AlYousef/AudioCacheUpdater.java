package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String TAG = "AudioCacheUpdater";

    // Actions
    public static final String ACTION_CANCEL = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_SET_DOWNLOADED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.action.SET_DOWNLOADED";

    // API extras
	public static final String AUDIO_CACHE_FILENAME = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.KEY";
    public static final String PATH = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PATH";

    // Broadcasts messages
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_MAP_NOT_FOUND = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.broadcast.MAP_NOT_FOUND";
    public static final String BROADCAST_SAVED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheUpdater.broadcast.SAVED";

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cancellable to interrupt the current reading or writing of the audio caches.
    private Cancellable mCanceller;

    /**
     * The same channel id is used to create the channel and to build the notification, so both
     * must stay equal.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private boolean isForeground;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

    /**
     * The broadcast carries all extras of the request, so receivers can match it by
     * AUDIO_CACHE_FILENAME and KEY.
     */
    private void broadcastCancelled(String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        // LocalBroadcastManager delivers only to receivers in this app's process.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String path, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void handleSet(Intent intent) {

    }

    /**
     * Handle setting the status of a cached item to "downloaded" and changing it's path to the
     * downloaded file's path.
     */
    private void handleSetDownloaded(Intent intent) {
        // Check the cache filename.
        String cacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        // Each missing or empty extra ends with one error broadcast, and no file is read or
        // written.
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            broadcastError(cacheFilename == null ? "<null>" : cacheFilename, intent);
            return;
        }

        // Get the key from the intent.
        String key = intent.getStringExtra(KEY);
        if (key == null || key.length() <= 0) {
            broadcastError(cacheFilename, intent);
            return;
        }

        // Get the path from the intent.
        String path = intent.getStringExtra(PATH);
        if (path == null || path.length() <= 0) {
            broadcastError(cacheFilename, intent);
            return;
        }

        // Get the map from the file.
        AudioCacheMap cacheMap = new AudioCacheMap();

        // Each read or write gets a new canceller, so a cancel affects only the operation in
        // progress. It is also held locally, because onDestroy clears the field.
        Cancellable canceller = mCanceller = new SimpleCanceller();

        try {
            cacheMap.readFromFile(this, cacheFilename, canceller);
            // readFromFile can return normally after a cancel, so the flag is checked after the
            // read, not only through exceptions.
            if (canceller.isCancelled()) {
                broadcastCancelled(cacheFilename, intent);
                mCanceller = null;
                return;
            }
            mCanceller = null;
        } catch (FileNotFoundException e) {
            // A missing cache map is not an error; a new one is written below.
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(cacheFilename, intent);
            mCanceller = null;
            return;
        }

        // The entry for key gets the path, the cached flag and the DOWNLOADED status, all set
        // before the single write.
        cacheMap.setCacheFileFromPath(key, path);
        cacheMap.setIsCached(key, true);
        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

        // Write the file.
        saveAudioCache(cacheMap, cacheFilename, intent);
    }

    private void handleSetStatus(Intent intent) {

    }

    private boolean isCancelled() {
        return mCanceller != null && mCanceller.isCancelled();
    }

    private void saveAudioCache(AudioCacheMap cacheMap,
                                         String cacheFilename,
                                         Intent intent) {
        // This sends exactly one broadcast: saved, cancelled or error.
        if (cacheMap != null && cacheFilename != null && cacheFilename.length() > 0) {
            Cancellable canceller = mCanceller = new SimpleCanceller();

            try {
                cacheMap.writeToFile(this, cacheFilename, canceller);
                // A write cancelled partway reports cancelled instead of saved.
                if (canceller.isCancelled()) {
                    broadcastCancelled(cacheFilename, intent);
                    return;
                }
                mCanceller = null;
                broadcastSaved(cacheFilename, intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (cacheMap == null) {
                broadcastError(cacheFilename != null ? cacheFilename : "<null>", intent);
                return;
            } else if (cacheFilename == null) {
                cacheFilename = "<null>";
            }
        }
        // Reached after an IOException or when the filename is null or empty.
        broadcastError(cacheFilename, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the notification channel.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance and hidden
        // on the lock screen, with no badge, light or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            mNotificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any read or write still running when the service is destroyed.
        if (mCanceller != null) {
            mCanceller.cancel();
            mCanceller = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action))
                handleSetDownloaded(intent);
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
        // The notification is removed after each intent; the next start request posts it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
	}

    /**
     * The system calls this method when another component, such as an activity, requests that
     * the service be started, by calling startService(). Once this method executes, the
     * service is started and can run in the background indefinitely. If you implement this,
     * it is your responsibility to stop the service when its work is complete by
     * calling stopSelf() or stopService(). If you only want to provide binding, you
     * don't need to implement this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // On Android O and later each start request shows a foreground notification;
                // isForeground records this so onHandleIntent and onDestroy remove it again.
                isForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent intents wait in a queue behind the current read or write; cancelling
            // mCanceller interrupts that read or write.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (mCanceller != null)
                    mCanceller.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The base class still queues every intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
