/*
 * Each request names, in its FILENAME extra, a map that AudioCacheService holds under that name.
 * The request is queued to one worker thread, which writes the map with a fresh canceller and
 * answers with a local broadcast. On Android O and later, onStartCommand first makes the service a
 * foreground service. The foreground state is dropped after each request and in onDestroy.
 * onDestroy stops any write in progress through mCanceller.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} that writes the map registered in AudioCacheService under FILENAME to
 * the app's private file of that name, and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    // Broadcasts messages
    public static final String BROADCAST_SAVED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCacheSaver.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache";
    /**
     * A resource id serves as the notification id, so it is unique within the app.
     */
    private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;
    // Cancellable to interrupt the current writing, set while it runs.
    private volatile Cancellable mCanceller;
    /**
     * Set when startForeground runs, so stopForeground is called only after a matching start.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The broadcast carries all extras of the request.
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
        // Notification channels exist only from Android O. Creating one that already exists leaves
        // its settings as the user set them, so running this on every create is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Keeps the saving notification quiet: hidden on the lock screen, with no badge, light
            // or vibration.
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            mNotificationManager.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // Read once into a local, since the worker may clear the field between the check and the
        // call.
        Cancellable canceller = mCanceller;
        if (canceller != null)
            canceller.cancel();
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // Nothing is registered under that name, so there is nothing to write.
            if (cacheMap == null) {
                broadcast(BROADCAST_ERROR, intent);
            } else {
                Cancellable canceller = new SimpleCanceller();
                mCanceller = canceller;
                try {
                    cacheMap.writeToFile(this, fileName, canceller);
                    // writeToFile returns normally when cancelled and leaves the file as it was.
                    // The canceller is therefore checked afterwards to tell CANCELLED from SAVED.
                    broadcast(canceller.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(BROADCAST_ERROR, intent);
                }
                // Cleared so that a later onDestroy does not cancel a write that has already
                // finished.
                mCanceller = null;
            }
        }
        // Runs for every request, null ones included, and removes the notification with it.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Started with startForegroundService, so on Android O and later each start request must
     * post the foreground notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground must follow soon after startForegroundService. It is called here on the
        // main thread, before the request waits in the worker's queue.
        if (intent != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            isForeground = true;
            startForeground(NOTIFICATION_ID, notification);
        }
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
