/*
 * A started and bound Android service that keeps a table of audio cache entries keyed by source
 * URI and answers the AudioCache interface by delegating to the current AudioCacheMap. Downloads,
 * map saving, map loading and updates to maps of other files are handed to helper services by
 * intent, and their outcomes come back as local broadcasts to four inner receivers. Those
 * receivers update the map, rebroadcast the outcome under this service's own actions and release a
 * reference-counted foreground notification. A static registry of maps keyed by filename passes
 * maps to and from the saver and loader paths. Change and save timestamps decide whether a save is
 * needed. onCreate must register the receivers before any helper service is started.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** @noinspection unused*/
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Actions read by onStartCommand; the extras that follow are the keys this service reads from
	 * its own intents and exchanges with the downloader, saver, loader and updater services.
	 */
	public static final String ACTION_START = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.action.LOAD_CACHE";

	public static final String AUDIO_CACHE_FILENAME = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.AUDIO_CACHE_FILENAME";
	public static final String FROM_URI = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.FROM_URI";
	public static final String TO_PATH = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TO_PATH";
	public static final String KEY = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.KEY";
	public static final String FILENAME = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.FILENAME";
	public static final String FILE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.FILE";
	public static final String OVERWRITE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.OVERWRITE";
	public static final String ONLY_IF_CHANGED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.ONLY_IF_CHANGED";
	public static final String AUTOPLAY = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.AUTOPLAY";
	public static final String AUTOPLAY_INTENT = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.AUTOPLAY_INTENT";
	public static final String MERGE_AND_DELETE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.MERGE_AND_DELETE";
	public static final String STATUS = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.STATUS";
	public static final String ERROR_MESSAGE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.ERROR_MESSAGE";

	/**
	 * Actions of the local broadcasts this service sends; each helper below builds a fresh intent
	 * with CATEGORY_DEFAULT and sends it through LocalBroadcastManager, so only receivers in the
	 * same process get them.
	 */
	public static final String BROADCAST_DOWNLOADED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING= "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioCache.broadcast.ERROR";

	private static final String TAG = "AudioCacheService";
	private static final String CHANNEL_ID = "audio_cache";
	private static final String PREFS_NAME = "AudioCacheService";
	/**
	 * One id serves both startForeground and the progress updates, so a progress notification
	 * replaces the foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID_DOWNLOAD = R.id.audio_download_notification;
	/**
	 * Static registry of maps by filename, created lazily as a ConcurrentHashMap. Being static it
	 * outlives any service instance; saveAudioCache publishes a map here before the saver starts,
	 * and the LOADED handling later reads the map registered under the loaded filename.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Number of started downloads that still hold the foreground state; startForegroundRefCounted
	 * adds one per download, and a DOWNLOADED, CANCELLED or ERROR outcome for a counted key takes
	 * one away.
	 */
	private int refCountForeground;
	/**
	 * Request time of the last completed save and time of the last change; hasChanged compares the
	 * two, and both start at zero.
	 */
	private long lastSaveTimestamp;
	private long lastChangeTimestamp;
	private boolean wasStarted;
	/**
	 * Keys whose downloads this instance counted for foreground; null rather than empty when
	 * nothing is pending, so every access checks for null.
	 */
	private Set<String> downloading;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
	private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
	private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;
	private boolean isForeground;
	private AudioCache.OnStatusChangeListener mOnStatusChangeListener;
	/**
	 * Filename of the save now pending, or "" when none; a second request for the same name is
	 * skipped until a SAVED, CANCELLED or ERROR broadcast clears it.
	 */
	private String mAudioCacheSaverFilename;
	/**
	 * Filename of the load now pending, or "" when none; it suppresses duplicate load requests and
	 * filters the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
	 */
	private String mAudioCacheLoaderFilename;
	/**
	 * Filename of the current map; it stays "" until switchToMap sets it, and downloads carry it
	 * so their broadcasts can be matched against the current map.
	 */
	private String mAudioCacheFile = "";
	/**
	 * File to load once the pending save ends; any save outcome loads it and then clears it, and
	 * loading it by other means also clears it.
	 */
	private String mNextAudioCacheFile = "";

	/**
	 * Installed on every map the service adopts, this turns an eviction's file deletion into a
	 * DELETED broadcast on success or an ERROR broadcast with a message on failure.
	 */
	private AudioCacheMap.LruDeletedListener lruDeletedListener = new AudioCacheMap.LruDeletedListener()
	{
		@Override
		public void onDeleted(String from, String file, boolean success)
		{
			if(success)
				broadcastDeleted(from, file);
			else
				broadcastError(from, getString(R.string.unable_to_delete_file, file));
		}
	};

	/**
	 * Built at construction with getMaxSize capacity; onCreate replaces it only when it is null or
	 * the EMPTY_ITEM sentinel.
	 */
	private AudioCacheMap mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);

	/**
	 * Set on every map the service adopts (onCreate, prepend, switchToMap). onChanged runs first,
	 * so the change timestamp is already updated when the broadcast and the external listener run.
	 */
	private AudioCache.OnStatusChangeListener onStatusChangeForwarder = new AudioCache.OnStatusChangeListener()
	{
		@Override
		public void onStatusChange(String from, CacheItem.Status status)
		{
			onChanged();
			broadcastStatusChange(from, status);
			if(mOnStatusChangeListener != null)
				mOnStatusChangeListener.onStatusChange(from, status);
		}
	};

	/**
	 * Runs when a download finishes for a map file other than the current one: AudioCacheUpdater
	 * is started as a foreground service to record the downloaded path in that file. Nothing
	 * happens unless all three strings are non-empty. Its SAVED, CANCELLED or ERROR outcome
	 * returns to AudioCacheUpdaterReceiver.
	 */
	private void updateDownloadStatusInBackground(String cacheFile, String fileUri, String path, Intent intent)
	{
		if(cacheFile != null && !cacheFile.isEmpty() && fileUri != null && !fileUri.isEmpty() && path != null && !path.isEmpty())
		{
			Intent audioCacheIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED,
					null, getApplicationContext(), AudioCacheUpdater.class);
			// The downloader's extras are copied first, carrying autoplay and its PendingIntent
			// along; the puts below then replace any extras of the same names.
			if(intent != null)
				audioCacheIntent.putExtras(intent.getExtras());
			audioCacheIntent.putExtra(AUDIO_CACHE_FILENAME, cacheFile);
			audioCacheIntent.putExtra(KEY, fileUri);
			audioCacheIntent.putExtra(AudioCacheUpdater.PATH, path);
			ContextCompat.startForegroundService(this, audioCacheIntent);
		}
	}

	/**
	 * Registration is idempotent through the null check, and onDestroy undoes it; the filter takes
	 * all five downloader outcomes.
	 */
	private void registerFileDownloaderReceiver()
	{
		if(mFileDownloaderReceiver == null)
		{
			IntentFilter mFileDownloaderFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
			mFileDownloaderFilter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
			mFileDownloaderFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
			mFileDownloaderFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
			mFileDownloaderFilter.addAction(FileDownloader.BROADCAST_ERROR);
			mFileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mFileDownloaderReceiver = new FileDownloaderReceiver();
			if(mFileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(mFileDownloaderReceiver, mFileDownloaderFilter);
		}
	}

	private void unregisterFileDownloaderReceiver()
	{
		if(mFileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
		}
	}

	/**
	 * A fresh registration also clears the pending-save name, so no save request is taken as still
	 * pending.
	 */
	private void registerAudioCacheSaverReceiver()
	{
		if(mAudioCacheSaverReceiver == null)
		{
			IntentFilter mAudioCacheSaverFilter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
			mAudioCacheSaverFilter.addAction(AudioCacheSaver.BROADCAST_CANCELLED);
			mAudioCacheSaverFilter.addAction(AudioCacheSaver.BROADCAST_ERROR);
			mAudioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
			if(mAudioCacheSaverReceiver != null)
			{
				localBroadcastManager.registerReceiver(mAudioCacheSaverReceiver, mAudioCacheSaverFilter);
				mAudioCacheSaverFilename = "";
			}
		}
	}

	private void unregisterAudioCacheSaverReceiver()
	{
		if(mAudioCacheSaverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);
			mAudioCacheSaverReceiver = null;
			mAudioCacheSaverFilename = "";
		}
	}

	/**
	 * Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR outcomes and clears the
	 * pending-load name, as the saver registration does.
	 */
	private void registerAudioCacheLoaderReceiver()
	{
		if(mAudioCacheLoaderReceiver == null)
		{
			IntentFilter mAudioCacheLoaderFilter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
			mAudioCacheLoaderFilter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
			mAudioCacheLoaderFilter.addAction(AudioCacheLoader.BROADCAST_CANCELLED);
			mAudioCacheLoaderFilter.addAction(AudioCacheLoader.BROADCAST_ERROR);
			mAudioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
			if(mAudioCacheLoaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(mAudioCacheLoaderReceiver, mAudioCacheLoaderFilter);
				mAudioCacheLoaderFilename = "";
			}
		}
	}

	private void unregisterAudioCacheLoaderReceiver()
	{
		if(mAudioCacheLoaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);
			mAudioCacheLoaderReceiver = null;
			mAudioCacheLoaderFilename = "";
		}
	}

	/**
	 * Listens for the updater's outcomes, which end downloads recorded into a map file other than
	 * the current one.
	 */
	private void registerAudioCacheUpdaterReceiver()
	{
		if(mAudioCacheUpdaterReceiver == null)
		{
			IntentFilter mAudioCacheUpdaterFilter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
			mAudioCacheUpdaterFilter.addAction(AudioCacheUpdater.BROADCAST_CANCELLED);
			mAudioCacheUpdaterFilter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
			mAudioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
			if(mAudioCacheUpdaterReceiver != null)
				localBroadcastManager.registerReceiver(mAudioCacheUpdaterReceiver, mAudioCacheUpdaterFilter);
		}
	}

	private void unregisterAudioCacheUpdaterReceiver()
	{
		if(mAudioCacheUpdaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);
			mAudioCacheUpdaterReceiver = null;
		}
	}

	/**
	 * A null or empty filename or a null map does nothing.
	 */
	void saveAudioCache(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0 && cache != null)
		{
			// A save already pending for the same file is not requested again. The pending name is
			// cleared by the SAVED, CANCELLED or ERROR broadcast. The intent carries only the
			// filename and the request time; the map itself is published in the static registry under
			// that name first. SAVED stamps the request time, so changes made while the save was
			// pending still count as unsaved.
			if(!filename.equals(mAudioCacheSaverFilename))
			{
				// The map is registered before the saver service starts, so the name in the intent
				// already resolves to this map when the saver looks it up.
				Intent audioCacheSaverIntent = new Intent(this, AudioCacheSaver.class);
				setCacheMap(filename, cache);
				audioCacheSaverIntent.putExtra(FILENAME, filename);
				audioCacheSaverIntent.putExtra("org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TIMESTAMP", System.currentTimeMillis());
				// The pending name is set before the service starts, so a call made while this
				// request is in flight is dropped by the check above.
				mAudioCacheSaverFilename = filename;
				ContextCompat.startForegroundService(this, audioCacheSaverIntent);
			}
		}
	}

	private void saveAudioCache(String filename)
	{
		saveAudioCache(filename, mAudioCache);
	}

	/**
	 * Saves the current map to the current file; while mAudioCacheFile is still "", the guard in
	 * the overload makes this a no-op.
	 */
	public void saveAudioCache()
	{
		saveAudioCache(mAudioCacheFile, mAudioCache);
	}

	/**
	 * Starts AudioCacheLoader as a plain service. A request for the name already pending is
	 * dropped, and the result comes back to AudioCacheLoaderReceiver. If this file was the
	 * deferred next file, it is cleared so that a later save outcome does not load it a second
	 * time.
	 */
	void loadAudioCache(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(mAudioCacheLoaderFilename))
		{
			Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
			audioCacheLoaderIntent.putExtra(FILENAME, filename);
			mAudioCacheLoaderFilename = filename;
			startService(audioCacheLoaderIntent);
			if(filename.equals(mNextAudioCacheFile))
				mNextAudioCacheFile = "";
		}
	}

	/**
	 * Handles LOADED with MERGE_AND_DELETE. The map the loader registered under fileName becomes
	 * the current map, with the live entries put into it. The file is then deleted in the
	 * background, flagged as not found so mergeAndDeleteAudioCacheMapFile will not request it
	 * again, and dropped from the registry. It returns false, and no LOADED broadcast follows,
	 * when the name is empty, names the current file or has no registered map.
	 */
	private boolean mergeAndDeleteLoadedMap(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && !fileName.equals(mAudioCacheFile))
		{
			AudioCacheMap cache = getCacheMap(fileName);
			if(cache != null)
			{
				prepend(cache);
				File f = getFileStreamPath(fileName);
				String file = f.getAbsolutePath();
				if(f.exists())
				{
					// The deletion result is ignored; the not-found flag below is set whether or
					// not the delete succeeds.
					new DeleteFileTask(new DeleteFileTask.OnCompletedListener()
					{
						@Override
						public void onCompleted(boolean success)
						{ }
					}).execute(file); //NON-NLS
				}
				rememberFileNotFound(this, fileName);
				removeCacheMap(fileName);
				return true;
			}
		}
		return false;
	}

	/**
	 * With a live instance the check runs directly. Otherwise an ACTION_SAVE_CACHE intent with
	 * ONLY_IF_CHANGED is sent, and the service runs the check in onStartCommand. A null context
	 * does nothing.
	 */
	static void saveAudioCacheIfChanged(Context context, AudioCacheService audioCacheService)
	{
		if(context != null)
		{
			if(audioCacheService != null)
				audioCacheService.saveAudioCacheIfChanged();
			else
			{
				Intent audioCacheIntent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
						null, context.getApplicationContext(), AudioCacheService.class);
				audioCacheIntent.putExtra(AudioCacheService.ONLY_IF_CHANGED, true);
				context.startService(audioCacheIntent);
			}
		}
	}

	/**
	 * Formats a duration for logs, leaving out leading zero units. Hours wrap at 24. For example,
	 * 3,723,456 ms gives 01:02:03.456, 61,005 ms gives 01:01.005 and 5,007 ms gives 05.007.
	 */
	private static String millisToString(long millis)
	{
		long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		if(hours > 0)
			return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000); //NON-NLS
		if(minutes > 0)
			return String.format("%02d:%02d.%03d", minutes, seconds, millis % 1000); //NON-NLS
		return String.format("%02d.%03d", seconds, millis % 1000); //NON-NLS
	}

	/**
	 * The sign of the difference follows hasChanged, so the printed magnitude is never negative.
	 * For example, a save 10 s ago and a change 4 s ago print hasChanged true with a difference of
	 * +06.000.
	 */
	private String getTimestampsForLog()
	{
		long now = System.currentTimeMillis();
		return (this.hasChanged() ?
				("lastSaved: " + AudioCacheService.millisToString(now - this.lastSaveTimestamp) +
						" ago\r\nlastChanged: " + AudioCacheService.millisToString(now - this.lastChangeTimestamp) +
						" ago\r\nhasChanged: true, difference: +" + AudioCacheService.millisToString(this.lastChangeTimestamp - this.lastSaveTimestamp)) //NON-NLS
				:
				("lastSaved: " + AudioCacheService.millisToString(now - this.lastSaveTimestamp) +
						" ago\r\nlastChanged: " + AudioCacheService.millisToString(now - this.lastChangeTimestamp) +
						" ago\r\nhasChanged: false, difference: -" + AudioCacheService.millisToString(this.lastSaveTimestamp - this.lastChangeTimestamp))); //NON-NLS
	}

	/**
	 * The comparison is strict, so right after onCreate (both zero) the cache counts as unchanged,
	 * and a change stamped in the same millisecond as a save request counts as saved.
	 */
	private boolean hasChanged()
	{
		return this.lastChangeTimestamp > this.lastSaveTimestamp;
	}

	private void onChanged()
	{
		this.lastChangeTimestamp = System.currentTimeMillis();
	}

	/**
	 * The value comes from the SAVED broadcast's timestamp extra; the receiver falls back to the
	 * current time when the extra is missing.
	 */
	private void onSaved(long requested)
	{
		this.lastSaveTimestamp = requested;
	}

	/**
	 * Even when the cache has changed, no request is made if a save of the current file is already
	 * pending, or if there is no current file.
	 */
	public void saveAudioCacheIfChanged()
	{
		if(this.hasChanged())
		{
			saveAudioCache();
		}
	}

	/**
	 * Stores a per-file flag under "notfound_" plus the name in private preferences; apply writes
	 * in the background. A null or empty name does nothing.
	 */
	private static void rememberFileNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true); //NON-NLS
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name or when no flag is stored; the context must not be
	 * null.
	 */
	static boolean checkFileNotFound(Context context, String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return (preferences != null) && preferences.getBoolean("notfound_" + fileName, false);
		}
		return false;
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The receivers must read different keys for different actions: CANCELLED carries the name
	 * under FILENAME, STATUS_CHANGE and ERROR carry it under FILE, and the other actions use
	 * FROM_URI and TO_PATH.
	 */
	void broadcastCancelled(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI, fromUri);
		intent.putExtra(TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, so receivers compare it against CacheItem.Status
	 * names.
	 */
	void broadcastStatusChange(String fromUri, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError(String fromUri, String error)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE, error);
		intent.putExtra(FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for save and load failures, where no URI applies; it sends FILE as an empty string.
	 */
	void broadcastError()
	{
		broadcastError("");
	}

	void broadcastLoaded(String mapFile)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, mapFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String mapFile)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, mapFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder wraps this instance, so clients bound in-process call its public methods
		// directly.
		return new LocalBinder<>(this);
	}

	/**
	 * Each call adds one reference and re-posts the same notification. For example, with two
	 * downloads started the count is 2, and only the second completion reaches 0.
	 */
	private void startForegroundRefCounted(int notificationId, Notification notification)
	{
		++this.refCountForeground;
		startForeground(notificationId, notification);
	}

	private void stopForegroundRefCounted(boolean removeNotification)
	{
		--this.refCountForeground;
		// At zero, the cache is saved if it has changed before the service leaves the foreground
		// state; the reset to 0 keeps surplus decrements from driving the count negative.
		if(this.refCountForeground <= 0)
		{
			this.refCountForeground = 0;
			this.saveAudioCacheIfChanged();
			stopForeground(removeNotification);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// From Android O on, startForeground with CHANNEL_ID needs this channel to exist. It is
		// low importance, hidden on the lock screen and set with no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
					android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mNotificationManager.createNotificationChannel(channel);
		}
		if(mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY_ITEM)
			mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
		// The initial map gets its status forwarder here, since the field initializer sets only
		// the eviction listener.
		mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);
		// The receivers are registered now, so outcomes from helper services started later reach
		// this instance.
		registerFileDownloaderReceiver();
		registerAudioCacheSaverReceiver();
		registerAudioCacheLoaderReceiver();
		registerAudioCacheUpdaterReceiver();
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first stops broadcasts from arriving after the map field is cleared below.
		unregisterFileDownloaderReceiver();
		unregisterAudioCacheSaverReceiver();
		unregisterAudioCacheLoaderReceiver();
		unregisterAudioCacheUpdaterReceiver();
		this.saveAudioCacheIfChanged();

		// Clean up:
		if(mAudioCache != null)
		{
			// The map stays in the static registry and can outlive this instance, so its listeners
			// are detached to stop callbacks into a destroyed service.
			mAudioCache.setOnStatusChangeListener(null);
			mAudioCache.setLruDeletedListener(null);
		}
		mAudioCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;    // make sure onRebind() will be called
	}

	/**
	 * Dispatches on the intent's action and returns START_NOT_STICKY, so the system does not
	 * recreate the service with these intents after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals(ACTION_START))
		{
			// Starting the service is all this action does
		}
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(FILENAME);
			// An empty or missing FILENAME falls back to the current map file, provided one is
			// set.
			if((fileName == null || fileName.length() == 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0)
				fileName = mAudioCacheFile;
			final boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save is requested even when nothing changed; it is still
			// subject to the pending-save check.
			if(!onlyIfChanged || this.hasChanged())
				saveAudioCache(fileName);
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(FILENAME);
			if((fileName == null || fileName.length() == 0) && mAudioCacheFile != null && mAudioCacheFile.length() > 0)
				fileName = mAudioCacheFile;
			loadAudioCache(fileName);
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			// The download extras are passed straight to downloadAndAddToCache; the PendingIntent
			// may be null.
			final String fromUri = intent.getStringExtra(FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
			downloadAndAddToCache(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE))
		{
			final String fromUri = intent.getStringExtra(FROM_URI);
			deleteAndRemoveFromCache(fromUri);
		}
		return START_NOT_STICKY;
	}

	public void setCacheFileFromPath(String fromUri, String toPath)
	{
		if(mAudioCache != null)
			mAudioCache.setCacheFileFromPath(fromUri, toPath);
	}

	static int getMaxSize()
	{
		// Capacity given to every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * Each AudioCache method delegates to the current map. When the map is null, as after
	 * onDestroy, the getters return neutral values: an empty item, "", -1, Status.NONE or false,
	 * and the setters do nothing.
	 */
	@Override
	public CacheItem get(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.get(key);
		else
			return CacheItem.emptyItem();
	}

	@Override
	public void setCacheFile(String cacheFilePath, String cacheUri)
	{
		if(mAudioCache != null)
			mAudioCache.setCacheFile(cacheFilePath, cacheUri);
	}

	@Override
	public String getCacheFile(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getCacheFile(key);
		else
			return "";
	}

	@Override
	public String getCacheFolder()
	{
		if(mAudioCache != null)
			return mAudioCache.getCacheFolder();
		else
			return "";
	}

	@Override
	public String getCacheFilePath(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getCacheFilePath(key);
		else
			return "";
	}

	@Override
	public String getNearestFilePath(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getNearestFilePath(key);
		else
			return "";
	}

	@Override
	public String getCacheFileUri(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getCacheFileUri(key);
		else
			return "";
	}

	@Override
	public String getUniqueCacheFilename(String s)
	{
		if(mAudioCache != null)
			return mAudioCache.getUniqueCacheFilename(s);
		else
			return "";
	}

	@Override
	public void setSeek(String key, int seek)
	{
		if(mAudioCache != null)
			mAudioCache.setSeek(key, seek);
	}

	@Override
	public void setSeekAndStatus(String key, int seek, CacheItem.Status status)
	{
		if(mAudioCache != null)
			mAudioCache.setSeekAndStatus(key, seek, status);
	}

	@Override
	public int getSeek(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getSeek(key);
		else
			return -1;
	}

	@Override
	public void setStatus(String key, CacheItem.Status status)
	{
		if(mAudioCache != null)
			mAudioCache.setStatus(key, status);
	}

	@Override
	public CacheItem.Status getStatus(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.getStatus(key);
		else
			return CacheItem.Status.NONE;
	}

	@Override
	public void setOnStatusChangeListener(final AudioCache.OnStatusChangeListener onStatusChangeListener)
	{
		mOnStatusChangeListener = onStatusChangeListener;
	}

	boolean isDownloading(String key)
	{
		return downloading != null && key != null && downloading.contains(key);
	}

	/**
	 * The set is dropped when empty, which keeps the null-means-nothing-pending rule that
	 * isDownloading and setIsDownloading rely on.
	 */
	private void removeIsDownloading(String key)
	{
		if(downloading != null)
		{
			downloading.remove(key);
			if(downloading.isEmpty())
				downloading = null;
		}
	}

	private void setIsDownloading(String key)
	{
		if(downloading == null)
			downloading = new ArraySet<>();
		downloading.add(key);
	}

	@Override
	public void setIsCached(String key, boolean isCached)
	{
		if(mAudioCache != null)
			mAudioCache.setIsCached(key, isCached);
	}

	@Override
	public boolean isCached(String key)
	{
		if(mAudioCache != null)
			return mAudioCache.isCached(key);
		else
			return false;
	}

	public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay)
	{
		return downloadAndAddToCache(fromUri, overwrite, autoplay, null);
	}

	/**
	 * Built once and reused. Content text and progress set for one build stay on the builder for
	 * later builds unless set again.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder()
	{
		if(mNotificationBuilder == null)
			mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return mNotificationBuilder;
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' if there is no '/'. For example,
	 * /a/b/c.mp3 gives c.mp3 and x\\y.ogg gives y.ogg; a string with no separator is returned
	 * unchanged, and null gives "".
	 */
	private String getFilenameFromPath(String path)
	{
		if(path == null)
			return "";
		int i = path.lastIndexOf('/');
		if(i < 0)
			i = path.lastIndexOf('\\');
		if(i >= 0)
			path = path.substring(i + 1);
		return path;
	}

	/**
	 * Returns true when the key is already downloading (no new request), when a cached file exists
	 * on disk (status READY and an ALREADY_IN_CACHE broadcast), or when a download was started. It
	 * returns false when there is no map, the URI is empty or external storage is not writable. A
	 * cached entry whose file is missing falls through and is downloaded again.
	 */
	public boolean downloadAndAddToCache(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isDownloading(fromUri))
			return true;
		if(mAudioCache != null && fromUri != null && fromUri.length() > 0)
		{
			if(!overwrite && mAudioCache.isCached(fromUri))
			{
				String cacheFilePath = mAudioCache.getCacheFilePath(fromUri);
				if(new File(cacheFilePath).exists())
				{
					mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, cacheFilePath);
					return true;
				}
			}
			if(FileUtils.isExternalStorageWriteable())
			{
				// The entry is marked QUEUED and the cache folder is created before a unique
				// filename is assigned, because the target path sent to the downloader is built
				// from that entry.
				mAudioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
				new File(mAudioCache.getCacheFolder()).mkdirs();
				String cacheFileName = mAudioCache.getUniqueCacheFilename(fromUri);
				mAudioCache.setCacheFile(fromUri, cacheFileName);
				Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
				fileDownloaderIntent.putExtra(FROM_URI, fromUri);
				fileDownloaderIntent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(fromUri));
				fileDownloaderIntent.putExtra(FileDownloader.ACCEPT_HEADER, "audio/*");
				fileDownloaderIntent.putExtra(AUTOPLAY, autoplay);
				// The current map file name travels with the request and comes back in the
				// downloader's broadcasts, where it decides whether the result belongs to the
				// current map.
				fileDownloaderIntent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
				fileDownloaderIntent.putExtra("org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					fileDownloaderIntent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
				// The overwrite parameter only bypasses the cached-file check above; the
				// downloader is always sent false.
				fileDownloaderIntent.putExtra(OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html"); //NON-NLS
				fileDownloaderIntent.putStringArrayListExtra(FileDownloader.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				startService(fileDownloaderIntent);
				// One foreground reference is taken per started download and the key is recorded,
				// so the matching DOWNLOADED, CANCELLED or ERROR broadcast can release it.
				startForegroundRefCounted(NOTIFICATION_ID_DOWNLOAD, getDownloadNotificationBuilder().setContentText("").build());
				setIsDownloading(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the entry is cached and storage is writable, even though an asynchronous
	 * delete may still fail; an empty cache path also returns true with no change. A missing file
	 * only resets the entry at once. A successful delete keeps the entry, marks it uncached and
	 * READY, and broadcasts DELETED; a failed delete broadcasts ERROR.
	 */
	public boolean deleteAndRemoveFromCache(final String fromUri)
	{
		if(mAudioCache != null && fromUri != null && fromUri.length() > 0 && FileUtils.isExternalStorageWriteable() && mAudioCache.isCached(fromUri))
		{
			final String cacheFile = mAudioCache.getCacheFilePath(fromUri);
			if(cacheFile != null && cacheFile.length() > 0)
				if(new File(cacheFile).exists())
				{
					new DeleteFileTask(new DeleteFileTask.OnCompletedListener()
					{
						@Override
						public void onCompleted(boolean success)
						{
							if(success)
							{
								mAudioCache.setIsCached(fromUri, false);
								mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, cacheFile);
							}
							else
								broadcastError(fromUri, getString(R.string.unable_to_delete_file, cacheFile));
						}
					}).execute(cacheFile);
				}
				else
				{
					mAudioCache.setIsCached(fromUri, false);
					mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
				}
			return true;
		}
		else
			return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The entry's status and the foreground
	 * reference are updated later, when the downloader's CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String fromUri)
	{
		if(mAudioCache != null && fromUri != null && fromUri.length() > 0)
		{
			final CacheItem.Status status = mAudioCache.getStatus(fromUri);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent fileDownloaderIntent = new Intent(FileDownloader.ACTION_CANCEL,
						null, getApplicationContext(), FileDownloader.class);
				fileDownloaderIntent.putExtra(FROM_URI, fromUri);
				fileDownloaderIntent.putExtra("org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TIMESTAMP", System.currentTimeMillis());
				fileDownloaderIntent.putExtra(AUDIO_CACHE_FILENAME, mAudioCacheFile);
				startService(fileDownloaderIntent);
			}
		}
	}

	/**
	 * An event is handled when it names the current map file, or when its URI is a key of the
	 * current map; events for other files with unknown keys are ignored, except for the updater
	 * path on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
			boolean currentFile = fileName != null && fileName.equals(mAudioCacheFile);
			if(FileDownloader.BROADCAST_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				// The key is recorded again here, so a download started by another instance still
				// releases foreground when it ends; setIsDownloading on a key already in the set
				// leaves it unchanged.
				if(fromUri != null && fromUri.length() > 0 && (currentFile || mAudioCache.containsKey(fromUri)))
				{
					String toPath = intent.getStringExtra(TO_PATH);
					mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					setIsDownloading(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			else if(FileDownloader.BROADCAST_DOWNLOADED.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if(fromUri != null && fromUri.length() > 0)
				{
					if(currentFile || mAudioCache.containsKey(fromUri))
					{
						String toPath = intent.getStringExtra(TO_PATH);
						// The entry is marked cached before its status changes, so status
						// listeners already see isCached true.
						mAudioCache.setIsCached(fromUri, true);
						mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
							if(autoplayIntent != null)
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{ }
						}
						// This is read before removeIsDownloading, because afterwards
						// isDownloading is always false for this key and the foreground reference
						// would never be released.
						boolean cancelNotification = currentFile || isDownloading(fromUri);
						removeIsDownloading(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if(cancelNotification)
							stopForegroundRefCounted(true);
					}
					// A download for another map file is also recorded into that file by
					// AudioCacheUpdater, even when its key was already handled in the current map
					// above.
					if(!currentFile)
					{
						String toPath = intent.getStringExtra(TO_PATH);
						updateDownloadStatusInBackground(fileName, fromUri, toPath, intent);
					}
				}
			}
			else if(FileDownloader.BROADCAST_PROGRESS.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (currentFile || mAudioCache.containsKey(fromUri)))
				{
					// Progress updates the shared builder and re-posts under the foreground id,
					// showing the last path segment of the target. Both byte counts are cast to
					// int.
					final long progressBytes = intent.getLongExtra(FileDownloader.PROGRESS_BYTES, 0);
					final long totalBytes = intent.getLongExtra(FileDownloader.TOTAL_BYTES, 0);
					// Publish progress in notification
					final String toPath = intent.getStringExtra(TO_PATH);
					final String displayName = toPath != null ? getFilenameFromPath(toPath) : "";
					final Notification notification = getDownloadNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, notification);
				}
			}
			else if(FileDownloader.BROADCAST_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (currentFile || mAudioCache.containsKey(fromUri)))
				{
					// The status changes for any matching key, but a foreground reference is
					// released only when the key was counted or the event names the current file.
					mAudioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if(currentFile || isDownloading(fromUri))
					{
						removeIsDownloading(fromUri);
						stopForegroundRefCounted(true);
					}
				}
			}
			else if(FileDownloader.BROADCAST_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (currentFile || mAudioCache.containsKey(fromUri)))
				{
					mAudioCache.setStatus(fromUri, CacheItem.Status.ERROR);
					// Errors with a message are rebroadcast with ERROR_MESSAGE; errors without one
					// carry only the URI.
					String error = intent.getStringExtra(ERROR_MESSAGE);
					if(error != null && error.length() > 0)
						broadcastError(fromUri, error);
					else
						broadcastError(fromUri);
					if(currentFile || isDownloading(fromUri))
					{
						removeIsDownloading(fromUri);
						stopForegroundRefCounted(true);
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for the save now pending. Each of the three outcomes clears the
	 * pending name first and then starts the deferred load of mNextAudioCacheFile, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		private final static String TAG = "AudioCacheService.AudioCacheSaverReceiver";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(AudioCacheSaver.BROADCAST_SAVED.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				if(fileName != null && fileName.equals(mAudioCacheSaverFilename))
				{
					// The request timestamp sent with the save becomes the save time, falling back
					// to now when the extra is missing.
					onSaved(intent.getLongExtra("org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TIMESTAMP", System.currentTimeMillis()));
					broadcastSaved(fileName);
					mAudioCacheSaverFilename = "";
					if(mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0)
					{
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			}
			else if(AudioCacheSaver.BROADCAST_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				if(fileName != null && fileName.equals(mAudioCacheSaverFilename))
				{
					broadcastCancelled(fileName);
					mAudioCacheSaverFilename = "";
					if(mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0)
					{
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			}
			else if(AudioCacheSaver.BROADCAST_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				if(fileName != null && fileName.equals(mAudioCacheSaverFilename))
				{
					broadcastError();
					mAudioCacheSaverFilename = "";
					if(mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0)
					{
						loadAudioCache(mNextAudioCacheFile);
						mNextAudioCacheFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE is handled whatever load is pending; a normal LOADED is applied
	 * only for the current map file. CANCELLED, FILE_NOT_FOUND and ERROR without the merge flag
	 * act only on the pending-load name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		private final static String TAG = "AudioCacheService.AudioCacheLoaderReceiver";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(AudioCacheLoader.BROADCAST_LOADED.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				if(fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
					if(mergeAndDelete)
					{
						if(mergeAndDeleteLoadedMap(fileName))
						{
							onChanged();
							broadcastLoaded(fileName);
						}
					}
					else if(fileName.equals(mAudioCacheFile))
					{
						// mergeToMap finds the map registered under this file (the loader's
						// result), puts the live entries into it and adopts it as the current map.
						mergeToMap(fileName);
						if(fileName.equals(mNextAudioCacheFile))
							mNextAudioCacheFile = "";
						onChanged();
						broadcastLoaded(fileName);
						mAudioCacheLoaderFilename = "";
					}
				}
			}
			else if(AudioCacheLoader.BROADCAST_CANCELLED.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				if(fileName != null && fileName.equals(mAudioCacheLoaderFilename))
				{
					broadcastCancelled(fileName);
					mAudioCacheLoaderFilename = "";
				}
			}
			else if(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
				if(mergeAndDelete)
				{
					// A merge file that is missing is flagged, so later calls to
					// mergeAndDeleteAudioCacheMapFile skip it.
					rememberFileNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName != null && fileName.equals(mAudioCacheLoaderFilename))
				{
					broadcastError();
					mAudioCacheLoaderFilename = "";
				}
			}
			else if(AudioCacheLoader.BROADCAST_ERROR.equals(action))
			{
				String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false);
				if(!mergeAndDelete && fileName != null && fileName.equals(mAudioCacheLoaderFilename))
				{
					broadcastError();
					mAudioCacheLoaderFilename = "";
				}
			}
		}
	}
	/**
	 * Handles the outcome of recording a download into another map file: it fires autoplay if it
	 * was requested, broadcasts DOWNLOADED and releases a foreground reference when the key was
	 * counted. CANCELLED and ERROR only release the counted reference.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		private static final String TAG = "AudioCacheService.AudioCacheUpdaterReceiver";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if(AudioCacheUpdater.BROADCAST_SAVED.equals(action))
			{
				final String fromUri = intent.getStringExtra(KEY);
				if(fromUri != null && fromUri.length() > 0)
				{
					final String path = intent.getStringExtra(AudioCacheUpdater.PATH);
					if(intent.getBooleanExtra(AUTOPLAY, false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
						if(autoplayIntent != null)
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ignored) { }
					}
					if(isDownloading(fromUri))
					{
						removeIsDownloading(fromUri);
						broadcastDownloaded(fromUri, path);
						stopForegroundRefCounted(true);
					}
					else
					{
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			else if(AudioCacheUpdater.BROADCAST_CANCELLED.equals(action))
			{
				final String key = intent.getStringExtra(KEY);
				if(key != null && key.length() > 0 && isDownloading(key))
				{
					removeIsDownloading(key);
					stopForegroundRefCounted(true);
				}
			}
			else if(AudioCacheUpdater.BROADCAST_ERROR.equals(action))
			{
				final String key = intent.getStringExtra(KEY);
				if(key != null && key.length() > 0 && isDownloading(key))
				{
					removeIsDownloading(key);
					stopForegroundRefCounted(true);
				}
			}
		}
	}

	/**
	 * A null map removes the key's entry, and a null or empty key is ignored; the registry is
	 * created on first use.
	 */
	public static void setCacheMap(String key, AudioCacheMap audioCacheMap)
	{
		if(key != null && key.length() > 0)
		{
			if(caches == null)
				caches = new ConcurrentHashMap<>();
			if(caches != null)
			{
				if(audioCacheMap != null)
					caches.put(key, audioCacheMap);
				else
					caches.remove(key);
			}
		}
	}

	private static void removeCacheMap(String key)
	{
		if(key != null && key.length() > 0 && caches != null)
			caches.remove(key);
	}

	@Override
	public boolean containsKey(String key)
	{
		return mAudioCache != null && mAudioCache.containsKey(key);
	}

	/**
	 * Returns null for a null or empty key, for a registry not yet created or for an unregistered
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		if(key != null && key.length() > 0)
		{
			if(caches != null)
				return caches.get(key);
		}
		return null;
	}

	private void mergeToMap(String mapFile)
	{
		switchToMap(mapFile, true);
	}

	private void switchToMap(String mapFile)
	{
		switchToMap(mapFile, false);
	}

	/**
	 * The given map gets both listeners, the live entries are put into it and it becomes the
	 * current map, registered under the current filename. The same-map check avoids copying a map
	 * into itself.
	 */
	private void prepend(AudioCacheMap map)
	{
		if(map != null)
		{
			map.setLruDeletedListener(lruDeletedListener);
			map.setOnStatusChangeListener(onStatusChangeForwarder);
			if(map != mAudioCache && mAudioCache != null)
				map.putAll(mAudioCache);
			mAudioCache = map;
			setCacheMap(mAudioCacheFile, mAudioCache);
		}
	}

	private void prepend(String mapFile)
	{
		prepend(getCacheMap(mapFile));
	}

	/**
	 * The new filename is stored after either branch. In the null branch, loadAudioCache runs
	 * before mAudioCacheFile is updated, but its LOADED broadcast arrives later, when the name
	 * already matches. In the other branch, the registered map gets its listeners again and
	 * optionally takes the live entries.
	 */
	private void switchToMap(String mapFile, boolean merge)
	{
		AudioCacheMap newMap = getCacheMap(mapFile);
		// With no registered map, a new one is installed and registered and a load is requested;
		// it is empty, or holds the live entries when merging. When LOADED arrives for this file,
		// mergeToMap takes the map then registered under it and copies those entries in.
		if(newMap == null)
		{
			AudioCacheMap live = mAudioCache;
			mAudioCache = new AudioCacheMap(getMaxSize(), lruDeletedListener);
			mAudioCache.setOnStatusChangeListener(onStatusChangeForwarder);
			if(merge && live != null)
				mAudioCache.putAll(live);
			setCacheMap(mapFile, mAudioCache);
			loadAudioCache(mapFile);
		}
		else
		{
			newMap.setLruDeletedListener(lruDeletedListener);
			newMap.setOnStatusChangeListener(onStatusChangeForwarder);
			if(merge && mAudioCache != null)
				if(newMap != mAudioCache)
					newMap.putAll(mAudioCache);
			mAudioCache = newMap;
		}
		mAudioCacheFile = mapFile;
	}

	private void dumpCacheMap(String text)
	{
		if(caches != null)
		{
			for(Map.Entry<String, AudioCacheMap> entry : caches.entrySet())
			{
			}
		}
	}

	/**
	 * Asks the loader to load another map file with MERGE_AND_DELETE, unless the file is flagged
	 * not found or is the current file. The LOADED broadcast then goes through
	 * mergeAndDeleteLoadedMap.
	 */
	public void mergeAndDeleteAudioCacheMapFile(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(!AudioCacheService.checkFileNotFound(this, fileName))
				if(!fileName.equals(mAudioCacheFile))
				{
					Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
					audioCacheLoaderIntent.putExtra(FILENAME, fileName);
					audioCacheLoaderIntent.putExtra(MERGE_AND_DELETE, true);
					startService(audioCacheLoaderIntent);
				}
		}
	}

	/**
	 * With no current file yet, the live entries are merged into the chosen map. Otherwise the
	 * current map is registered and saved under its own name before switching without a merge. A
	 * null map switches directly.
	 */
	public void setCurrentMapFile(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(mAudioCache != null)
			{
				if(!fileName.equals(mAudioCacheFile))
				{
					if(mAudioCacheFile == null || mAudioCacheFile.length() <= 0)
						mergeToMap(fileName);
					else
					{
						saveCurrentMap();
						switchToMap(fileName);
					}
				}
			}
			else
				switchToMap(fileName);
		}
	}

	private void saveCurrentMap()
	{
		// The map is registered before the save starts, so the save request resolves to it by name
		// even if the switch that follows replaces the current map.
		setCacheMap(mAudioCacheFile, mAudioCache);
		saveAudioCache(mAudioCacheFile);
	}
}
