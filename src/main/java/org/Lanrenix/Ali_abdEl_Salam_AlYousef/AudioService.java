/*
 * Runs audio playback as an Android service: intents reaching onStartCommand are routed to the
 * process*Request methods, which pick an item from the current Playlist or a URL, prepare a
 * MediaPlayerWrapper asynchronously and start it from onPrepared through
 * configAndStartMediaPlayer. setState records each new state, mirrors it into the playlist and the
 * audio cache service, and broadcasts it locally; track, position, now-playing text and errors are
 * broadcast the same way. Audio focus, a Wi-Fi lock and a foreground notification are held while
 * playing and let go through relaxResources and giveUpAudioFocus. For shoutcast items, SevenTask
 * and IcyMetadataTask runs are scheduled on the Handler to refresh the title, and a static map
 * keeps loaded playlists by id.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, AudioFocusable {
	/**
	 * Volume for both channels set by configAndStartMediaPlayer while focus is lost but ducking is
	 * allowed; full focus restores 1.0.
	 */
	private final float DUCK_VOLUME = 0.1f;
	/**
	 * The same id is used to create the channel on API 26+ and to build every notification, so the
	 * two must stay equal or notifications land on a channel that was never created.
	 */
	private final String CHANNEL_ID = "audio_playback";
	// CONSTANTS
	public static final String SEEK_POSITION = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.SEEK_POSITION";
	/**
	 * Extra keys shared with the senders and receivers of this service's intents and broadcasts;
	 * their string values are the contract, so renaming a value breaks those callers.
	 */
	public static final String NOW_PLAYING_TEXT = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.NOW_PLAYING_TEXT";
	public static final String FILE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.FILE";
	public static final String SEEK_TO = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.SEEK_TO";

	/**
	 * Actions dispatched by onStartCommand; each maps to one process*Request method, except
	 * ACTION_START, which only sets the player type and whether the audio cache is used.
	 */
	public static final String ACTION_PLAY_IF_PAUSED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.PLAY_IF_PAUSED";
	public static final String ACTION_PLAY = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.PLAY";
	public static final String ACTION_PAUSE_IF_PLAYING = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.PAUSE_IF_PLAYING";
	public static final String ACTION_PAUSE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.PAUSE";
	public static final String ACTION_SKIP = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.SKIP";
	public static final String ACTION_STOP = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.STOP";
	public static final String ACTION_START = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.START";
	public static final String ACTION_URL = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.URL";
	public static final String ACTION_REWIND = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.audio.action.REWIND";

	/**
	 * Extras of a play request; PLAYLIST_MANAGER_PREFIX and PLAYLIST_LOAD_INTENT are read only
	 * when the requested playlist is not the one already set.
	 */
	public static final String PLAYLIST_ID = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PLAYLIST_ID";
	public static final String TRACK_INDEX = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TRACK_INDEX";
	public static final String PLAYLIST_MANAGER_PREFIX = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PLAYLIST_MANAGER_PREFIX";
	public static final String PLAYLIST_LOAD_INTENT = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PLAYLIST_LOAD_INTENT";
	public static final String PLAYER_TYPE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PLAYER_TYPE";
	public static final String AUDIO_ITEM = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.AUDIO_ITEM";
  public static final String TITLE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TITLE";
  private static final String TAG = "AudioService";
	public static final String DESCRIPTION = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.DESCRIPTION";
	/**
	 * When true, a pause request arriving in Stopped state does nothing; the becoming-noisy
	 * receiver sets it so unplugging headphones never starts loading a track.
	 */
	public static final String IGNORE_PAUSE_IF_STOPPED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.IGNORE_PAUSE_IF_STOPPED";
	/**
	 * Milliseconds. processRewindRequest goes back a track when the position is below this and
	 * restarts the current track otherwise: at 1800 ms it moves to the previous track, at 9000 ms
	 * it seeks to 0.
	 */
	private static final int REWIND_THRESHOLD = 2500;

	/**
	 * Delays between icy metadata polls; the _EMPTY values apply after a poll returned no title,
	 * so a station without metadata is polled less often (60 s instead of 20 s on a constrained
	 * network, 30 s instead of 10 s otherwise).
	 */
	private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED = 20000;
	private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
	private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY = 60000;
	private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY = 30000;
	/**
	 * Delay before the next SevenTask run after a run produced a title.
	 */
	private static long SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED = 15000;
	private static long SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;
	/**
	 * Polling stops once mEmptyMetadataCounter reaches this: on a constrained network three empty
	 * polls in a row end it, otherwise nine.
	 */
	private static int MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED = 3;
	private static int MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED = 9;

	/**
	 * Actions sent through LocalBroadcastManager, so only receivers in this process see them.
	 */
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_STATE_CHANGED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.broadcast.STATE_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.broadcast.ERROR";

	public static final String STATE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.STATE";
	public static final String CURRENT_ITEM = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.CURRENT_ITEM";
	public static final String ERROR_MESSAGE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.ERROR_MESSAGE";

	// STATIC INTERNAL MEMORY CACHE
	private static Map<String, Playlist> loadedPlaylists;

	// SERVICE CLASSES
	private NotificationManager mNotificationManager;
	/**
	 * Kept between notification updates; cancelNotification sets it to null so the next update
	 * builds a fresh builder.
	 */
	private NotificationCompat.Builder mNotificationBuilder;
	/**
	 * Null until createMediaPlayerIfNeeded runs and null again after relaxResources releases it,
	 * which is why most callers test it first.
	 */
	protected MediaPlayerWrapper mPlayer;
	/**
	 * At most one task of each kind is held; starting or cancelling a task replaces or clears its
	 * field, and the *Starter runnables are pending Handler posts that launch the next poll.
	 */
	private CancellableTask mMediaMetadataTask;
	private IcyMetadataTask mIcyMetadataTask;
	private Runnable mIcyMetadataTaskStarter;
	private SevenTask mSevenTask;
	private Runnable mSevenTaskStarter;
	/**
	 * Made non-reference-counted in onCreate, so a single release frees it however many times
	 * playCurrentItem acquired it.
	 */
	private WifiManager.WifiLock mWifiLock;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private AudioCacheService mAudioCacheService;

	// SERVICE VARIABLES
	protected Playlist mPlaylist;
	/**
	 * The item loaded into the player; it can differ from the playlist's current item until
	 * playCurrentTrackInPlaylist syncs them, and metadata listeners replace it with copies
	 * carrying new titles.
	 */
	private AudioItem mCurrentItem;
	/**
	 * Last track index broadcast; playFromUrl sets -2 for a URL played outside a playlist.
	 */
	private int mCurrentTrack;
	private String mCurrentPlaylistId;
	/**
	 * Path passed to the player that finished preparing, and below it the path being prepared; an
	 * empty string means none, and both guard against preparing the same file twice.
	 */
	private String mFileBeingPlayed;
	private String mFileBeingPrepared;
	/**
	 * Counts consecutive icy polls without a title; reset when a title arrives or the polled
	 * stream changes.
	 */
	private int mEmptyMetadataCounter;
	protected State mState;
	protected AudioFocus mAudioFocus;
	private final Handler mHandler;
	/**
	 * mSeekTo is a seek waiting for the player to start, applied in configAndStartMediaPlayer;
	 * mSeekingTo is a seek in flight, cleared by onSeekComplete; -1 means none for both.
	 */
	private int mSeekTo = -1;
	private int mSeekingTo = -1;
	private int mPlayerType;
	private boolean mIsStreaming;
	/**
	 * Set when losing focus paused playback, so regaining focus resumes it; every explicit pause
	 * or stop request clears it so focus gain does not override the user.
	 */
	private boolean mLostFocusWhilePlaying;
	private boolean mShowTickerText;
	/**
	 * Each flag allows exactly one automatic retry through mRetryRunnable; a second failure while
	 * the flag is set is reported as an error.
	 */
	private boolean mRetryingAfterIllegalState;
	private boolean mRetryingAfterError;
	/**
	 * Bound means the connection callback has arrived; binding means bindService was called and
	 * the callback is pending. Both are checked so a second bind is never requested.
	 */
	private boolean mBoundToCache;
	private boolean mBindingToCache;
	private boolean mUseAudioCache;
	/**
	 * Spec for which a SevenTask reported error code -3 or -1; canTry7Html refuses that spec
	 * afterwards so startSevenTask falls back to icy metadata. Volatile because it is written from
	 * task callbacks.
	 */
	private volatile String mLastBad7Html;
	private String mPlaylistManagerPrefix;
	/**
	 * A play request waiting for its playlist to load or for the cache binding;
	 * PlaylistManagerReceiver or mAudioCacheConnection replays it and clears it.
	 */
	private Intent mPendingPlayIntent;
	/**
	 * Spec last handed to an icy task, so the empty-metadata counter is reset only when the stream
	 * actually changes.
	 */
	private String mIcyMetadataTaskLastSpec;
	protected AudioFocusHelper mAudioFocusHelper;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Service-level state; Preparing covers the gap between prepareAsync and onPrepared, and
	 * isAlive treats it like Stopped.
	 */
	enum State {Stopped, Preparing, Playing, Paused}

	/**
	 * NoFocusCanDuck plays on at DUCK_VOLUME; NoFocusNoDuck pauses playback in
	 * configAndStartMediaPlayer.
	 */
	enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

	public AudioService() {
		mState = State.Stopped;
		mAudioFocus = AudioFocus.NoFocusNoDuck;
		mAudioFocusHelper = null;
		mPlaybackAttributes = null;
		mFocusRequest = null;
		// A Handler created without a Looper binds to the constructing thread, so retries and poll
		// starters posted here run on that thread, the same one that delivers service callbacks.
		mHandler = new Handler();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered on the application context; any exception is swallowed so creation continues,
		// and onDestroy unregisters the same way.
		try {
			this.getApplicationContext().registerReceiver(audioIntentReceiver,
																									new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		WifiManager wmgr = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Full Wi-Fi mode keeps the radio awake during streaming; the lock is acquired only for
		// streaming items in playCurrentItem.
		mWifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-AudioService");
		if (mWifiLock != null)
			mWifiLock.setReferenceCounted(false);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 only; low importance with no lights, vibration
		// or badge keeps playback updates silent. It must exist before the first startForeground.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.status_playing);
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		// The focus helper is created on API 8 and later; on older systems focus is treated as
		// always held, so tryToGetAudioFocus and giveUpAudioFocus do nothing there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused;
		}

		if (mUseAudioCache) {
			bindToAudioCache();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder around this instance, so clients call the service's
		// methods directly in-process.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again instead of
		// onBind.
		return true;
	}

	/**
	 * A null intent or an unknown action is ignored. START_NOT_STICKY means the system does not
	 * recreate the service after killing it, so playback is lost rather than restarted with no
	 * request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				processPlayRequest(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				boolean ignorePauseIfStopped = intent.getBooleanExtra(
						IGNORE_PAUSE_IF_STOPPED, false);
				processPauseRequest(ignorePauseIfStopped);
			} else if (ACTION_SKIP.equals(action)) {
				processSkipRequest();
			} else if (ACTION_STOP.equals(action)) {
				processStopRequest();
			} else if (ACTION_REWIND.equals(action)) {
				processRewindRequest();
			} else if (ACTION_URL.equals(action)) {
				processUrlRequest(intent);
			} else if (ACTION_START.equals(action)) {
				// Player type 2 turns the audio cache on and any other type turns it off; a
				// missing extra (-1) leaves both unchanged.
				int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
				if (playerType != -1) {
					setPlayerType(playerType);
					setUseAudioCache(playerType == 2);
				}
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				processPauseIfPlayingRequest();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				processPlayIfPausedRequest(intent);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Receivers, pending Handler posts and metadata tasks are removed first so no callback or
	 * retry runs on the dying service; then Stopped is broadcast, the player is released and focus
	 * abandoned.
	 */
	@Override
	public void onDestroy() {

		try {
			this.getApplicationContext().unregisterReceiver(audioIntentReceiver);
		} catch (Exception e) {
		}
		unbindFromAudioCache();
		unregisterPlaylistManagerReceiver();
		cancelIcyMetadataTask();
		removeIcyMetadataTaskStarter();
		cancelSevenTask();
		removeSevenTaskStarter();
		cancelMediaMetadataTask();
		mHandler.removeCallbacks(mRetryRunnable);

		setState(State.Stopped);
		relaxResources(true, true);
		giveUpAudioFocus();

		super.onDestroy();
	}

	/**
	 * The cache seek is reset to 0 so a finished file starts over next time. If the playlist says
	 * playback continues, the old notification is cancelled and the next one shows a ticker;
	 * otherwise the service stops and mCurrentItem follows the playlist's current entry, or
	 * becomes null when its index is -1.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		cancelMediaMetadataTask();
		cancelSevenTask();
		if (mPlaylist != null) {
			if (mAudioCacheService != null && mCurrentItem != null) {
				mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
			}

			if (mPlaylist.onTrackFinished()) {
				cancelNotification();
				mShowTickerText = true;
				playCurrentTrackInPlaylist();
			} else {
				processStopRequest();
				if (mPlaylist.getCurrentTrack() == -1) {
					mCurrentItem = null;
				} else {
					mCurrentItem = mPlaylist.getCurrentItem();
				}
			}
		} else {
			// A URL played outside any playlist ends with its item.
			processStopRequest();
		}
	}

	/**
	 * Only a failure during prepareAsync gets a retry: a fresh MediaPlayer is swapped in and
	 * mRetryRunnable calls playCurrentItem again. Shoutcast items first run a SevenTask and retry
	 * only if the stream is online. A second failure clears mRetryingAfterError and falls through
	 * to handleError.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mPlayer != null && mPlayer.getLastAction() == MediaPlayerWrapper.Action.PREPARE_ASYNC) {
			if (mRetryingAfterError) {
				mRetryingAfterError = false;
			} else {
				if (isShoutcast() && canTry7Html(mCurrentItem.getFile())) {
					SevenTask.Listener l = new SevenTask.Listener() {
						@Override
						public void onCompleted(SevenData data) {
							// Null or the shared empty item means the check gave nothing; an
							// offline stream gets its own message; an online stream is retried
							// once after 100 ms.
							if (data == null || data == SevenData.emptyItem()) {
								handleError(getString(R.string.error_accessing_audio_file));
							} else {
								if (!data.isStreamOnline()) {
									handleError(getString(R.string.shoutcast_stream_offline));
								} else {
									// try again
									if (mRetryingAfterError) {
										handleError(getString(R.string.error_accessing_audio_file));
									} else {
										mHandler.postDelayed(mRetryRunnable, 100);
										// The retry is posted before the player is replaced and
										// the state forced to Stopped; the post runs later, so
										// playCurrentItem sees the fresh player and, with state
										// not Preparing, does not skip the retry as a duplicate.
										mPlayer.getNewMediaPlayer();
										mState = State.Stopped;
										mRetryingAfterError = true;
									}
								}
							}
							mSevenTask = null;
						}

						@Override
						public void onError(String html, int errorCode) {
							// Codes -3 and -1 mark the spec as unusable for SevenTask and cancel
							// any pending SevenTask start.
							if (errorCode == -3 || errorCode == -1) {
								mLastBad7Html = html;
								removeSevenTaskStarter();
							}
						}
					};

					mSevenTask = new SevenTask(l);
					mSevenTask.execute(mCurrentItem.getFile());
				} else {
					// retry the current file with a new media player
					mHandler.postDelayed(mRetryRunnable, 10);
					// Same retry without the stream check, after 10 ms.
					mPlayer.getNewMediaPlayer();
					mState = State.Stopped;
					mRetryingAfterError = true;
				}

				return true; // true indicates we handled the error via retry
			}
		}

		handleError(getString(R.string.error_accessing_audio_file));

		return true; // true indicates we handled the error
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// A long toast when buffering begins; other info events are consumed without action.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
		}

		return true; // true indicates we handled the event
	}

	/**
	 * Preparation succeeded, so both retry flags are cleared. If a pause came while preparing, the
	 * player stays prepared but unstarted and mFileBeingPlayed is cleared, so a later play
	 * prepares again. Otherwise playback starts, with a ticker when mShowTickerText was set by
	 * onCompletion.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		mFileBeingPrepared = "";
		mRetryingAfterError = false;
		mRetryingAfterIllegalState = false;

		if (mState == State.Paused) {
			cancelNotification();
			mFileBeingPlayed = "";
		} else {
			// the media is ready to play; begin playback
			setState(State.Playing);
			mFileBeingPlayed = mCurrentItem != null ? mCurrentItem.getFile() : "";
			String title = getSongTitle() + " (" +
					getString(R.string.audio_notification_playing) +
					")";
			if (mShowTickerText) {
				cancelNotification();
				setUpAsForeground(title, title);
				mShowTickerText = false;
			} else {
				updateNotification(title, null);
			}
			configAndStartMediaPlayer();
		}

		// Sent on both branches so listeners replace the buffering text that getNowPlayingText
		// returns while Preparing.
		broadcastNowPlayingTextChanged();
	}

	@Override
	public void onSeekComplete(MediaPlayer player) {
		// Ends the seek in flight, so getCurrentPosition reads the player again.
		mSeekingTo = -1;
	}

	/**
	 * mLostFocusWhilePlaying covers the case where focus loss already paused the player, so the
	 * state is no longer Playing but playback must resume.
	 */
	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings, also after a pause caused by focus loss
		if (mState == State.Playing || mLostFocusWhilePlaying)
			configAndStartMediaPlayer();
	}

	/**
	 * Acts only while the player is playing; configAndStartMediaPlayer then pauses (no duck) or
	 * lowers the volume (duck).
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	/**
	 * True only for Playing and Paused.
	 */
	public boolean isAlive() {
		return mState != State.Stopped && mState != State.Preparing;
	}

	public boolean isStopped() {
		return mState == State.Stopped;
	}

	public AudioItem getCurrentItem() {
		if (mCurrentItem != null)
			return mCurrentItem;

		return AudioItem.emptyItem();
	}

	public int getCurrentTrack() {
		return mCurrentTrack;
	}

	public String getCurrentTrackTitle() {
		return getSongTitle();
	}

	/**
	 * A pending seek wins, then a seek in flight, then the player; -1 without a player. After
	 * seekTo(30000) while stopped, 30000 is reported until playback starts and the seek completes.
	 */
	public int getCurrentPosition() {
		if (mSeekTo >= 0)
			return mSeekTo;
		if (mSeekingTo >= 0)
			return mSeekingTo;

		if (mPlayer != null)
			return mPlayer.getCurrentPosition();

		return -1;
	}

	/**
	 * Only asks the player in Playing or Paused, the states in which it is prepared; -1 otherwise.
	 */
	public int getDuration() {
		if (mPlayer != null && (mState == State.Playing ||	mState == State.Paused))
			return mPlayer.getDuration();

		return -1;
	}

	public State getState() {
		return mState;
	}

	public Playlist.RepeatMode getRepeatMode() {
		if (mPlaylist != null)
			return mPlaylist.getRepeatMode();

		return Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		if (mPlaylist != null)
			return mPlaylist.getPlaylistMode();

		return Playlist.PlaylistMode.SEQUENTIAL;
	}

	public boolean isPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		}

		return false;
	}

	public boolean isPaused() {
		return mPlayer != null && mPlayer.getState() == MediaPlayerWrapper.State.PAUSED;
	}

	public boolean isAssetDataSource() {
		return mPlayer != null && mPlayer.isAssetDataSource();
	}

	public boolean isRemoteDataSource() {
		return mPlayer != null && mPlayer.isRemoteDataSource();
	}

	public boolean isExternalDataSource() {
		return mPlayer != null && mPlayer.isExternalDataSource();
	}

	/**
	 * A playlist whose ids differ from the current one stops and releases everything first; one
	 * with the same ids is swapped in without interrupting playback. Either way the new playlist
	 * learns the current state; null is accepted and clears it.
	 */
	void setPlaylist(Playlist playlist) {
		if (mPlaylist != null) {
			if (!mPlaylist.hasSameIds(playlist)) {
				setState(State.Stopped);
				relaxResources(true, true);
				giveUpAudioFocus();
			}
		}

		mPlaylist = playlist;

		if (mPlaylist != null) {
			mPlaylist.setPlayerState(mState);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (mPlaylist != null) {
			mPlaylist.setRepeatMode(repeatMode);
		}

		// Looping is applied to the live player at once when the player allows it; ONE_TRACK
		// loops, every other mode does not. A failure is printed and ignored.
		if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
			try {
				mPlayer.setLooping(repeatMode == Playlist.RepeatMode.ONE_TRACK);
			} catch (IllegalStateException e) {e.printStackTrace();}
		}
	}

	public void setPlaylistMode(Playlist.PlaylistMode playlistMode) {
		if (mPlaylist != null) {
			mPlaylist.setPlaylistMode(playlistMode);
		}
	}

	/**
	 * Seeks immediately only when the player is prepared and accepts seeks; otherwise the position
	 * is kept in mSeekTo and applied by configAndStartMediaPlayer when playback starts.
	 */
	public void seekTo(int mSec) {
		if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
				(mState == State.Playing || mState == State.Paused)) {
			mPlayer.seekTo(mSec);
		} else {
			mSeekTo = mSec;
		}
	}

	/**
	 * These getters return the action strings that onStartCommand dispatches on.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	public String getUrlAction() {
		return ACTION_URL;
	}

	void setPlayerType(int playerType) {
		mPlayerType = playerType;
	}

	int getPlayerType() {
		return mPlayerType;
	}

	/**
	 * True when the cache is enabled and either bound or still binding.
	 */
	public boolean isUsingAudioCache() {
		return mUseAudioCache && (mBoundToCache || mBindingToCache);
	}

	public void setUseAudioCache(boolean useAudioCache) {
		mUseAudioCache = useAudioCache;
		if (mUseAudioCache) {
			bindToAudioCache();
		} else {
			unbindFromAudioCache();
		}
	}

	/**
	 * The cache service is started as well as bound, so it keeps running after this service
	 * unbinds; the guard keeps repeated calls from binding twice. The result arrives in
	 * mAudioCacheConnection.
	 */
	private void bindToAudioCache() {
		if (!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;
			Intent intent = new Intent(AudioCacheService.ACTION_START, null,
					getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			this.bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Acts once connected and also while a bind is still pending.
	 */
	private void unbindFromAudioCache() {
		if (mBoundToCache || mBindingToCache) {
			unbindService(mAudioCacheConnection);
			mBoundToCache = false;
			mBindingToCache = false;
			mAudioCacheService = null;
		}
	}

	/**
	 * The static map of loaded playlists is created here on first use and outlives any one service
	 * instance. A null playlist or id is ignored; an entry with the same id is replaced.
	 */
	static void putLoadedPlaylist(Playlist playlist) {
		if (playlist != null) {
			String playlistId = playlist.getPlaylistId();
			if (playlistId != null) {
				if (loadedPlaylists == null) {
					loadedPlaylists = MapUtils.newHashMapForExpectedSize(8);
				}

				loadedPlaylists.put(playlistId, playlist);
			}
		}
	}

	static Playlist getLoadedPlaylist(String playlistId) {
		if (loadedPlaylists != null) {
			return loadedPlaylists.get(playlistId);
		}

		return null;
	}

	/**
	 * Updates only an id already present; it never adds one, and does nothing while the map is
	 * null.
	 */
	static void replaceLoadedPlaylist(Playlist playlist) {
		if (playlist != null && loadedPlaylists != null) {
			String playlistId = playlist.getPlaylistId();
			if (playlistId != null) {
				if (loadedPlaylists.containsKey(playlistId)) {
					loadedPlaylists.put(playlistId, playlist);
				}
			}
		}
	}

	/**
	 * The map is dropped when its last entry goes, and putLoadedPlaylist creates it again.
	 */
	static void removeLoadedPlaylist(String playlistId) {
		if (loadedPlaylists != null) {
			loadedPlaylists.remove(playlistId);
			if (loadedPlaylists.isEmpty()) {
				loadedPlaylists = null;
			}
		}
	}

	Playlist getPlaylist() {
		return mPlaylist;
	}

	/**
	 * Compares files, not entries: two playlist entries may share one file at different positions,
	 * and callers use this to seek within the loaded file instead of preparing it again.
	 */
	private boolean currentTrackHasSameFileAsPlaylistTrack(int track) {
		return (mPlaylist != null
				&& AudioItem.haveSameFile(mCurrentItem, mPlaylist.getItem(track)));
	}

	/**
	 * Paths are compared after AudioItem.trimTrailingSlash; a null or empty mFileBeingPlayed means
	 * nothing has finished preparing.
	 */
	private boolean alreadyPlayingTheCurrentItem() {
		return mCurrentItem != null && mFileBeingPlayed != null && mFileBeingPlayed.length() != 0
			&& AudioItem.trimTrailingSlash(mFileBeingPlayed)
			.equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
	}

	private boolean alreadyPreparingTheCurrentItem() {
		return mCurrentItem != null && mFileBeingPrepared != null && mFileBeingPrepared.length() != 0
				&& AudioItem.trimTrailingSlash(mFileBeingPrepared)
				.equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile()));
	}

	/**
	 * Checks against the playlist's current entry rather than mCurrentItem, so processPlayRequest
	 * keeps a preparation of the requested entry instead of abandoning it.
	 */
	private boolean alreadyPreparingTheCurrentItemInPlaylist() {
		return mPlaylist != null && mPlaylist.getCurrentItem() != null && mFileBeingPrepared != null
				&& mFileBeingPrepared.length() != 0
				&& AudioItem.trimTrailingSlash(mFileBeingPrepared)
				.equals(AudioItem.trimTrailingSlash(mPlaylist.getCurrentItem().getFile()));
	}

	/**
	 * False when either side is null. Otherwise true when the last played playlist id is set and
	 * differs, or when the playlist's current entry is not equal to mCurrentItem.
	 */
	private boolean playlistHasChanged() {
		if (mPlaylist == null || mCurrentItem == null) {
			return false;
		}

		AudioItem item = mPlaylist.getCurrentItem();

		// && binds tighter than ||, so this reads (id set and different) or (item different).
		return (((mCurrentPlaylistId != null
				&& !mCurrentPlaylistId.equals(mPlaylist.getPlaylistId())
				|| !mCurrentItem.equals(item))));
	}

	/**
	 * A playlist index of -1 means no track is selected; advancing once picks one before play.
	 */
	private void advanceToNextIfNoTrack() {
		if (mPlaylist != null && mPlaylist.getCurrentTrack() == -1) {
			mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
		}
	}

	/**
	 * The file is already loaded: Playing keeps focus and rebroadcasts state, Paused resumes, and
	 * preparing the same file waits for onPrepared. Any other case prepares from scratch through
	 * playCurrentItem, which updates the track itself.
	 */
	private void playSameFile() {
		boolean alreadyPlayingCurrent = alreadyPlayingTheCurrentItem();
		if (mState == State.Playing && isPlaying() && alreadyPlayingCurrent) {
			tryToGetAudioFocus();
			setState(State.Playing);
		} else if (mState == State.Paused && isPaused() && alreadyPlayingCurrent) {
			resumePlaybackFromPaused(false, true);
		} else if (mState == State.Preparing && mPlayer != null &&
				mPlayer.getState() == MediaPlayerWrapper.State.PREPARING
				&& alreadyPreparingTheCurrentItem()) {
			tryToGetAudioFocus();
		} else {
			playCurrentItem();
			return;
		}

		updateCurrentTrack();
	}

	/**
	 * Works out sameFile from the playlist's current entry and delegates.
	 */
	private void resumePlaybackFromPaused(boolean syncWithPlaylist) {
		boolean sameFile = (mPlaylist != null
				&& AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
		resumePlaybackFromPaused(syncWithPlaylist, sameFile);
	}

	/**
	 * With syncWithPlaylist, the playlist's current entry becomes mCurrentItem; a different file
	 * or no entry goes through the full playlist path instead of resuming. Without a playlist it
	 * also takes that path, which reports that nothing can be played.
	 */
	private void resumePlaybackFromPaused(boolean syncWithPlaylist, boolean sameFile) {
		if (mPlaylist != null) {
			if (syncWithPlaylist) {
				mCurrentPlaylistId = mPlaylist.getPlaylistId();
				mCurrentItem = mPlaylist.getCurrentItem();
				if (!sameFile || mCurrentItem == null) {
					advanceToNextIfNoTrack();
					playCurrentTrackInPlaylist();
					return;
				}

				// While polling is still allowed, an icy task watching another stream is dropped;
				// configAndStartMediaPlayer then starts polling the current one.
				if (mCurrentItem.getTrackType().isShoutcast()) {
					// drop a metadata task that still polls a different stream
					if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this) && mIcyMetadataTask != null
							&& !mIcyMetadataTask.getSpec().equals(mCurrentItem.getFile())) {
						cancelIcyMetadataTask();
					}
				} else if (mCurrentItem.getTitle() != null && mCurrentItem.getTitle().length() > 0) {
					broadcastNowPlayingTextChanged();
				}
			}

			// Resumes the prepared player: focus, Playing, foreground notification, then start.
			tryToGetAudioFocus();
			setState(State.Playing);
			setUpAsForeground(getSongTitle() + " (" +
					getString(R.string.audio_notification_playing) +
					")");
			configAndStartMediaPlayer();
		} else {
			advanceToNextIfNoTrack();
			playCurrentTrackInPlaylist();
		}
	}

	/**
	 * Uses the title or, without one, the file; appends the description in parentheses unless the
	 * player type is 2, and reports buffering while a non-asset, non-external item prepares. Title
	 * "Intro" with description "Part 1" gives "Intro (Part 1)".
	 */
	String getNowPlayingText() {
		if (mCurrentItem == null || mCurrentItem.getFile() == null ||
				"".equals(mCurrentItem.getFile())) {
			return getString(R.string.no_track);
		}

		String title = mCurrentItem.getTitle();
		if (title == null || "".equals(title)) {
			title = mCurrentItem.getFile();
		}

		if (mPlayerType != 2 &&
				mCurrentItem.getDescription() != null &&
				!"".equals(mCurrentItem.getDescription())) {
			title = title + " (" + mCurrentItem.getDescription() + ")";
		}

		if (mState == State.Preparing && !mCurrentItem.isAsset() && !mCurrentItem.isExternal()) {
			return getString(R.string.buffering);
		}

		return title;
	}

	/**
	 * Like getNowPlayingText without description or buffering; notifications use this form.
	 */
	String getSongTitle() {
		if (mCurrentItem == null || mCurrentItem.getFile() == null ||
			"".equals(mCurrentItem.getFile())) {
			return getString(R.string.no_track);
		}

		String title = mCurrentItem.getTitle();
		if (title == null || "".equals(title)) {
			title = mCurrentItem.getFile();
		}

		return title;
	}

	/**
	 * Broadcasts only when the playlist's index differs from the last one sent.
	 */
	private void updateCurrentTrack() {
		if (mPlaylist != null) {
			int track = mPlaylist.getCurrentTrack();
			if (track != mCurrentTrack) {
				mCurrentTrack = track;
				broadcastTrackChange(track);
			}
		}
	}

	/**
	 * Pushes the index into the playlist first, then broadcasts if it changed.
	 */
	private void setCurrentTrack(int track) {
		if (mPlaylist != null)
			mPlaylist.setCurrentTrack(track);

		if (track != mCurrentTrack) {
			mCurrentTrack = track;
			broadcastTrackChange(track);
		}
	}

	// Sets the current track without broadcasting the track change.
	private void setCurrentTrackPrivately(int track) {
		if (mPlaylist != null)
			mPlaylist.setCurrentTrack(track);
		mCurrentTrack = track;
	}

	/**
	 * Skips when the same file is already preparing, unless a retry is running. Otherwise it
	 * resets the player, picks the data source (asset in the playlist folder, cached file, or the
	 * remote path), starts title polling for shoutcast items, enters Preparing with a loading
	 * notification and calls prepareAsync; onPrepared continues.
	 */
	void playCurrentItem() {
		updateCurrentTrack();
		if (mState == State.Preparing && !mRetryingAfterIllegalState && !mRetryingAfterError
				&& alreadyPreparingTheCurrentItem() && isPreparing())
			return;

		// Cleared first so a failure below leaves neither marker claiming a file.
		mFileBeingPrepared = "";
		mFileBeingPlayed = "";

		if (mCurrentItem != null) {
			tryToGetAudioFocus();
			try {
				String path = mCurrentItem.getFile();
				if (path != null) {
					mIsStreaming = mCurrentItem.isStreaming();
					// starts preparing the media player in the background. When it's done, it will call
					// our OnPreparedListener (that is, the onPrepared() method on this class, since we set
					// the listener to 'this').
					//
					// Until the media player is prepared, we *cannot* call start() on it!
					createMediaPlayerIfNeeded();

					// AudioAttributes exist from API 21; older systems use the music stream type.
					boolean useAudioAttributes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
					if (useAudioAttributes) {
						mPlayer.setAudioAttributes(getPlaybackAttributes());
					} else {
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}

					if (mCurrentItem.isAsset()) {
						// Assets are resolved inside the playlist folder: folder "audio" and file
						// "a.mp3" open "audio/a.mp3"; with no playlist or an empty folder the file
						// path is used as is.
						String folder = mPlaylist != null ? mPlaylist.getFolder() : "";
						String assetPath = path;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + '/' + path;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						// The descriptor is closed in finally, so it is released even if
						// setDataSource throws.
						try {
							mPlayer.setDataSource(
									afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} finally {
							afd.close();
						}
					} else {
						if (mAudioCacheService != null && mAudioCacheService.isCached(path)) {
							// From API 16 the cache file is played by path, on older systems
							// through the URI the cache service gives.
							String cacheFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
									? mAudioCacheService.getCacheFilePath(path)
									: mAudioCacheService.getCacheFileUri(path);
							mPlayer.setDataSource(cacheFile);
							mAudioCacheService.setStatus(path, CacheItem.Status.PLAYING);
						} else {
							// not cached, so just do a regular stream
							mPlayer.setDataSource(path);
							if (mAudioCacheService != null) {
								mAudioCacheService.setStatus(path, CacheItem.Status.STREAMING);
							}
						}
						if (mCurrentItem.getTrackType().isShoutcast()) {
							startSevenTask(path);
						}
					}
					// State and notification change before prepareAsync, so listeners see
					// Preparing and the loading text during buffering.
					setState(State.Preparing);
					setUpAsForeground(getSongTitle() + " (" +
							getString(R.string.audio_notification_loading) +
							")");

					// Recorded just before prepareAsync so a repeated play request for this file
					// is recognised as a duplicate.
					mFileBeingPrepared = path;
					mPlayer.prepareAsync(); // prepare async to not block main thread
					// Cleared once prepareAsync has been accepted, so the next
					// IllegalStateException gets a fresh retry.
					mRetryingAfterIllegalState = false;

					// If we are streaming from the internet, we want to hold a
					// Wifi lock, which prevents the Wifi radio from going to
					// sleep while the song is playing. If, on the other hand,
					// we are *not* streaming, we want to release the lock if
					// we were holding it before.
					try {
						// Held only while streaming; a local item releases a lock left from an
						// earlier stream.
						if (mIsStreaming) {
							mWifiLock.acquire();
						} else if (mWifiLock.isHeld()) {
							mWifiLock.release();
						}
					} catch (UnsupportedOperationException e) {e.printStackTrace();}
				} else {
					handleError(getString(R.string.error_current_item_has_no_file));
				}
			} catch (IllegalStateException e) {
				// The first IllegalStateException posts a retry after 100 ms and resets the
				// player, or replaces it when reset is not allowed or itself fails. A second one
				// reports a stream error and clears the flag so a later request may retry again.
				if (!mRetryingAfterIllegalState) {
					mRetryingAfterIllegalState = true;
					// retry after reset
					mHandler.postDelayed(mRetryRunnable, 100);
					if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
						try {
							mPlayer.unprotected().reset();
						} catch (IllegalStateException exc) {
							exc.printStackTrace();
							mPlayer.getNewMediaPlayer();
							mState = State.Stopped;
						}
					} else {
							mPlayer.getNewMediaPlayer();
							mState = State.Stopped;
					}
				} else {
					mRetryingAfterIllegalState = false;
					e.printStackTrace();
					handleError(getString(R.string.audio_stream_error));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();  // path passed not a URL
				handleError(getString(R.string.error_accessing_audio_file));
			} catch (IOException e) {
				e.printStackTrace();  // can 't access network or File
				handleError(getString(R.string.error_accessing_audio_file));
			}
		} else {
			handleError(getString(R.string.no_track));
		}
	}

	/**
	 * Builds a URI item from the arguments and plays it outside any playlist; track index -2 marks
	 * that and is broadcast.
	 */
	void playFromUrl(String path, String title, String description) {
		mCurrentItem = new AudioItem.Builder()
			.setFile(path)
			.setTitle(title)
			.setDescription(description)
			.setTrackType(AudioItem.TrackType.URI)
			.build();

		setCurrentTrack(-2);

		tryToGetAudioFocus();
		playCurrentItem();
	}

	/**
	 * A preparation in progress is abandoned by swapping in a fresh player. When Playing or Paused
	 * with a playlist, it advances manually; if the next entry uses the same file the player seeks
	 * to 0 and playback continues without preparing again. In any other case
	 * playNextTrackInPlaylist advances and plays, or reports nothing to play.
	 */
	void processSkipRequest() {
		if (mState == State.Preparing && mPlayer != null) {
			mPlayer.getNewMediaPlayer();
			mState = State.Stopped;
		}
		
		if (mPlaylist != null && (mState == State.Playing || mState == State.Paused)) {
			mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

			boolean enqueueing = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());

			// move to the current track. If it has the same file as the current item,
			// don't stop playback but set the current track so next auto advance
			// goes to the correct track.
			if (enqueueing && !isShoutcast() && mPlayer != null &&
					mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
				mPlayer.seekTo(0);
				broadcastPositionChanged(0);
			}
			playCurrentTrackInPlaylist(enqueueing);
		} else {
			playNextTrackInPlaylist();
		}
	}

	/**
	 * Below 2500 ms, for shoutcast items (where position means little) or without a player, it
	 * goes back a track; otherwise it restarts the current one, resuming if paused. From Stopped
	 * with a playlist it moves back and plays. At 1200 ms it goes to the previous track; at 9000
	 * ms it seeks to 0.
	 */
	void processRewindRequest() {
		if (mState == State.Preparing && mPlayer != null) {
			mPlayer.getNewMediaPlayer();
			mState = State.Stopped;
		}

		if (mState == State.Playing || mState == State.Paused) {
			if (mPlaylist != null &&
					(isShoutcast() || mPlayer == null || mPlayer.getCurrentPosition() < REWIND_THRESHOLD)) {
				mPlaylist.goToPreviousTrack();

				boolean enqueueing = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());

				// move to the current track. If it has the same file as the current item,
				// don't stop playback but set the current track so next auto advance
				// goes to the correct track.
				if (enqueueing && !isShoutcast() && mPlayer != null &&
						mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
					mPlayer.seekTo(0);
					broadcastPositionChanged(0);
				}
				playCurrentTrackInPlaylist(enqueueing);
			} else {
				if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
					mPlayer.seekTo(0);
					broadcastPositionChanged(0);
				}

				// get focus if paused
				if (mState == State.Paused) {
					tryToGetAudioFocus();
					setState(State.Playing);
					setUpAsForeground(getSongTitle() + " (" +
							getString(R.string.audio_notification_playing) +
							")");
					configAndStartMediaPlayer();
				}
			}
		} else {
			if (mPlaylist != null) {
				mPlaylist.goToPreviousTrack();
				playCurrentTrackInPlaylist();
			}
		}
	}

	/**
	 * Unlike processPauseRequest it never starts loading from Stopped. When Playing but the player
	 * refuses pause, nothing changes; otherwise the position is saved in the cache and the player
	 * kept while foreground status is dropped.
	 */
	void processPauseIfPlayingRequest() {
		mLostFocusWhilePlaying = false;
		if (mState == State.Playing) {
			if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
				setState(State.Paused);
				mPlayer.pause();
				if (mAudioCacheService != null && mCurrentItem != null &&
						mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
					mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
				}
				// Keeps the prepared player so resume needs no new preparation, but leaves the
				// foreground state.
				relaxResources(false, true);
				giveUpAudioFocus();
			}
		} else if (mState == State.Preparing){
			setState(State.Paused);
			relaxResources(false, true);
			giveUpAudioFocus();
		}
	}

	/**
	 * Playing pauses and saves the cache position; Preparing becomes Paused so onPrepared will not
	 * start playback; from Stopped the playlist's current item is loaded and held paused. Requests
	 * in Paused, or in Stopped when told to ignore, return before anything is released.
	 */
	void processPauseRequest(boolean ignorePauseIfStopped) {
		mLostFocusWhilePlaying = false;
		if (mState == State.Playing) {
			if (mPlayer == null ||
					!mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE))
				return;

			// Pause media player and cancel the 'foreground service' state.
			setState(State.Paused);
			mPlayer.pause();
			if (mAudioCacheService != null && mCurrentItem != null &&
					mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
				mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
			}
		} else if (mState == State.Preparing){
			setState(State.Paused);
		} else if (mState == State.Stopped && !ignorePauseIfStopped) {
			// Loads without playing: playCurrentItem enters Preparing, then the state is set to
			// Paused, so onPrepared leaves the prepared player idle until a play request.
			if (mPlaylist != null) {
				mCurrentPlaylistId = mPlaylist.getPlaylistId();
				mCurrentItem = mPlaylist.getCurrentItem();
			} else {
				mCurrentPlaylistId = null;
			}
			playCurrentItem();
			setState(State.Paused);
		} else {
			return;
		}

		relaxResources(false, true); // while paused, we always retain the MediaPlayer
		giveUpAudioFocus();
	}

	/**
	 * Does nothing when already Stopped. Otherwise the cache seek is reset to 0, every task is
	 * cancelled, the player released, focus abandoned, the service's started state ended, and the
	 * now-playing text refreshed.
	 */
	void processStopRequest() {
		mLostFocusWhilePlaying = false;
		if (mState == State.Playing || mState == State.Paused || mState == State.Preparing) {
			setState(State.Stopped);
			cancelIcyMetadataTask();
			cancelMediaMetadataTask();
			cancelSevenTask();

			if (mAudioCacheService != null && mCurrentItem != null) {
				mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
			}

			// let go of all resources...
			relaxResources(true, true);
			giveUpAudioFocus();

			// service is no longer necessary. Will be started again if needed.
			stopSelf();

			broadcastNowPlayingTextChanged();
		}
	}

	/**
	 * Resumes only when paused and the intent's item equals the current one; other items are
	 * ignored. The cache position is saved before resuming.
	 */
	void processPlayIfPausedRequest(Intent intent) {
		if (mState == State.Paused && mCurrentItem != null) {
			AudioItem intentItem = intent.getParcelableExtra(AUDIO_ITEM);
			if (mCurrentItem.equals(intentItem)) {
				if (mAudioCacheService != null && isPlayingOrPaused() &&
						mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) &&
						mAudioCacheService.containsKey(mCurrentItem.getFile())) {
					mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
				}
				tryToGetAudioFocus();
				mRetryingAfterError = false;
				mRetryingAfterIllegalState = false;
				setState(State.Playing);
				setUpAsForeground(getSongTitle() + " (" +
						getString(R.string.audio_notification_playing) +
						")");
				configAndStartMediaPlayer();
			}
		}
	}

	private boolean isPlayingOrPaused() {
		return mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused());
	}

	private boolean isPreparing() {
		return (mPlayer != null) && (mPlayer.getState() == MediaPlayerWrapper.State.PREPARING);
	}

	/**
	 * Ignored while Preparing; otherwise plays the URL outside the playlist.
	 */
	void processUrlRequest(String path, String title, String description) {
		if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
			tryToGetAudioFocus();
			playFromUrl(path, title, description);
		}
	}

	/**
	 * The intent's data URI is the URL, so it must be set.
	 */
	void processUrlRequest(Intent intent) {
		if (mState == State.Playing || mState == State.Paused || mState == State.Stopped) {
			tryToGetAudioFocus();
			playFromUrl(intent.getData().toString(),
									intent.getStringExtra(TITLE),
									intent.getStringExtra(DESCRIPTION));
		}
	}

	/**
	 * A request for the current playlist, or one with no id, is handled here: save the cache
	 * position, apply track, seek and player type, then resume, switch or start. A request for
	 * another playlist shows a loading notification, keeps the intent, registers a receiver for
	 * the playlist manager and sends the load intent; the receiver replays the intent once the
	 * playlist is loaded.
	 */
	void processPlayRequest(Intent intent) {
		String playlistId = intent.getStringExtra(PLAYLIST_ID);
		if (playlistId == null || (mPlaylist != null && playlistId.equals(mPlaylist.getPlaylistId()))) {
			if (mAudioCacheService != null && mCurrentItem != null && isPlayingOrPaused() &&
					mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) &&
					mAudioCacheService.containsKey(mCurrentItem.getFile())) {
				mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
			}

			boolean sameFile = false;
			
			// -1 means no track was requested and the playlist's current one is used.
			int track = intent.getIntExtra(TRACK_INDEX, -1);
			
			int seekTo = intent.getIntExtra(SEEK_TO, 0);

			int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
			if (playerType != -1) {
				setPlayerType(playerType);
				setUseAudioCache(playerType == 2);
			}

			// Only positive positions are kept as pending; 0 means start from the beginning.
			if (seekTo > 0)
				mSeekTo = seekTo;
			tryToGetAudioFocus();
			mRetryingAfterError = false;
			mRetryingAfterIllegalState = false;
			
			// A preparation of some other item is abandoned; one for the requested entry
			// continues.
			if (mState == State.Preparing && mPlayer != null &&
					!alreadyPreparingTheCurrentItemInPlaylist()) {
				mPlayer.getNewMediaPlayer();
				mState = State.Stopped;
			}

			if (track != -1) {
				sameFile = currentTrackHasSameFileAsPlaylistTrack(track);
			}

			// Computed before setCurrentTrack moves the index, so it reflects whether the request
			// changes entries.
			boolean sameTrack = track == -1 ||
					(mPlaylist != null && mPlaylist.getCurrentTrack() == track);

			if (mPlaylist != null) {
				if (track != -1) {
					setCurrentTrack(track);
				}
			}

			// Paused on entry 3 of file F, a request for entry 4 in F with seek 120000 seeks to
			// 120000, broadcasts it and resumes without preparing again.
			if (mState == State.Paused && mCurrentItem != null &&
					(track == -1 || sameFile)) {
				if (sameFile) {
					// another track of the same file: seek to the requested position
					if (!sameTrack && !isShoutcast() &&
							mPlayer != null &&
							mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)
							&&	seekTo >= 0) {
						mPlayer.seekTo(seekTo);
						broadcastPositionChanged(seekTo);
					}
				}
				// resume playback
				resumePlaybackFromPaused(track != -1, sameFile);
			} else if (mState == State.Playing){
				if (track != -1) {
					if (sameFile) {
						if (!sameTrack && !isShoutcast() &&
								mPlayer != null &&
								mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)
								&&	seekTo >= 0) {
							mPlayer.seekTo(seekTo);
							broadcastPositionChanged(seekTo);
						}
					}

					// With sameFile the loaded player keeps running at the new position; otherwise
					// the new entry is prepared.
					playCurrentTrackInPlaylist(sameFile);
					if (mState == State.Playing) {
						setState(State.Playing);
					}
				}
			} else if (mState == State.Stopped || mState == State.Preparing ||
					playlistHasChanged()) {
				// From Stopped or Preparing, or when the playlist moved away from mCurrentItem,
				// the playlist's current entry is played, picking one first if none is selected.
				advanceToNextIfNoTrack();
				playCurrentTrackInPlaylist();
			}
		} else {
			String playlistManagerPrefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX);
			PendingIntent listIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
			// Without both a prefix and a load intent the request is dropped.
			if (playlistManagerPrefix != null && listIntent != null) {
				String title = intent.getStringExtra(TITLE);
				if (title != null) {
					title = title + " (" +
							getString(R.string.audio_notification_loading) +
							")";
				} else {
					title = "(" +
							getString(R.string.audio_notification_loading) +
							")";
				}
				setUpAsForeground(title, null);

				int playerType = intent.getIntExtra(PLAYER_TYPE, -1);
				if (playerType != -1) {
					setPlayerType(playerType);
					setUseAudioCache(playerType == 2);
				}
				
				// Kept until PlaylistManagerReceiver or mAudioCacheConnection replays it; the
				// receiver is registered before sending so the load result cannot be missed.
				mPendingPlayIntent = intent;
				registerPlaylistManagerReceiver(playlistManagerPrefix);
				try {
					listIntent.send();
				} catch (PendingIntent.CanceledException e){}
			}
		}
	}

	/**
	 * Advances manually and plays; without a playlist the played playlist id is cleared and an
	 * error reported.
	 */
	void playNextTrackInPlaylist() {
		if (mPlaylist != null) {
			mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
			playCurrentTrackInPlaylist();
		} else {
			mCurrentPlaylistId = null;
			handleError(getString(R.string.error_nothing_to_play));
		}
	}

	/**
	 * Works out sameFile against the playlist's current entry and delegates.
	 */
	void playCurrentTrackInPlaylist() {
		boolean sameFile = (mPlaylist != null
				&& AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
		playCurrentTrackInPlaylist(sameFile);
	}

	/**
	 * Syncs mCurrentItem and the played playlist id with the playlist. An equal item goes to
	 * playSameFile; a different file cancels metadata tasks and prepares anew; the same file under
	 * another entry refreshes the title and keeps the loaded player through playSameFile.
	 */
	void playCurrentTrackInPlaylist(boolean sameFile) {
		if (mPlaylist != null) {
			boolean sameItem = sameFile && mCurrentItem != null
					&& mCurrentItem.equals(mPlaylist.getCurrentItem());
			mCurrentItem = mPlaylist.getCurrentItem();

			if (mCurrentItem != null) {
				boolean samePlaylist = (mCurrentPlaylistId != null
						&& mCurrentPlaylistId.equals(mPlaylist.getPlaylistId()));
				mCurrentPlaylistId = mPlaylist.getPlaylistId();

				// A new playlist refreshes the foreground notification and its content intent at
				// once.
				if (!samePlaylist) {
					// update notification
					setUpAsForeground(getSongTitle() + " (" +
							getString(R.string.audio_notification_playing) +
							")");
				}

				if (sameItem) {
					// already playing the exact track at the exact same spot in the playlist
					playSameFile();
				} else {
					if (!sameFile) {
						// not the same file. Clean up.
						cancelIcyMetadataTask();
						cancelMediaMetadataTask();
						cancelSevenTask();
						playCurrentItem();
						return;
					} else {
						// same file, but different entry
						updateNotification(getSongTitle());
						// The same stream under a new entry restarts title polling; other entries
						// take their own title or read one from the media.
						if (mCurrentItem.getTrackType().isShoutcast()) {
							startSevenTask(mCurrentItem.getFile());
						} else {
							if (mCurrentItem.getTitle() == null
									|| mCurrentItem.getTitle().length() == 0) {
								setCurrentItemTitleFromMediaMetadata();
							} else {
								broadcastNowPlayingTextChanged();
							}
						}
					}
					playSameFile();
					return;
				}
			} else {
				mCurrentPlaylistId = null;
				handleError(getString(R.string.no_current_track));
			}
		} else {
			mCurrentPlaylistId = null;
			handleError(getString(R.string.error_nothing_to_play));
		}
	}

	/**
	 * Uses SevenTask unless the spec was marked bad, then icy metadata; a SevenTask already
	 * running for this spec is left alone.
	 */
	protected void startSevenTask(String spec) {
		if (spec != null) {
			if (canTry7Html(spec)) {
				if (mSevenTask == null || !spec.equals(mSevenTask.getSpec())) {
					mSevenTask = new SevenTask(mSevenTaskListener);
					if (mSevenTask != null) {
						mSevenTask.execute(spec);
					}
				}
			} else {
				startIcyMetadataTask(spec);
			}
		}
	}

	private void handleError() {
		setState(State.Stopped);
		relaxResources(true, true);
		giveUpAudioFocus();
		broadcastError("");
	}

	/**
	 * A toast appears only for a non-empty message. Then the service stops, releases the player
	 * and foreground state, abandons focus and broadcasts the message.
	 */
	private void handleError(String errorMessage) {
		// Notify user
		if (errorMessage != null && errorMessage.length() > 0)
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

		setState(State.Stopped);
		relaxResources(true, true);
		giveUpAudioFocus();
		broadcastError(errorMessage);
	}

	/**
	 * Applies the focus state: without focus and no ducking a playing player is paused, its
	 * position saved and mLostFocusWhilePlaying set, and nothing is started. Otherwise volume,
	 * looping and any pending seek are applied, the player is started if idle, and title polling
	 * begins.
	 */
	void configAndStartMediaPlayer() {
		if (mPlayer == null)
			return;

		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we save the information that
			// we were playing, so that we can resume playback once we get the focus back.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				if (mAudioCacheService != null && mCurrentItem != null &&
						mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
					mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
				}
				mLostFocusWhilePlaying = true;
				setState(State.Paused);
				updateNotification(getSongTitle() + " (" +
						getString(R.string.audio_notification_paused) +
						")");
			}
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
			// Ducked playback stays audible at DUCK_VOLUME; full focus returns both channels to
			// 1.0.
			if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME))
				mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
		} else {
			if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME))
				// we have full focus, so play at full volume
				mPlayer.setVolume(1.0f, 1.0f);
		}

		// Looping follows the playlist's repeat mode each time playback is configured.
		if (mPlaylist != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
			mPlayer.setLooping(mPlaylist.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
		}
		// The pending seek is cleared even when skipped. With mSeekTo 30000 and the player at 0,
		// mSeekingTo becomes 30000, the seek is issued and mSeekTo returns to -1;
		// getCurrentPosition reports 30000 until onSeekComplete.
		if (mSeekTo != -1) {
			if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) &&
					mPlayer.getCurrentPosition() != mSeekTo) {
				mSeekingTo = mSeekTo;
				mPlayer.seekTo(mSeekTo);
			}
			mSeekTo = -1;
		}
		if (!mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.START)) {
			mPlayer.start();
			// A start after a focus-loss pause restores Playing and the notification.
			if (mLostFocusWhilePlaying) {
				setState(State.Playing);
				updateNotification(getSongTitle() + " (" +
						getString(R.string.audio_notification_playing) +
						")");
				mLostFocusWhilePlaying = false;
			}
		}
		// Shoutcast items poll for titles; other items without a title read one from the media.
		if (mCurrentItem != null) {
			if (mCurrentItem.getTrackType().isShoutcast()) {
				startSevenTask(mCurrentItem.getFile());
			} else if (mCurrentItem.getTitle() == null || mCurrentItem.getTitle().length() == 0) {
				setCurrentItemTitleFromMediaMetadata();
			}
		}
	}

	/**
	 * Requests focus only when not already focused, and records Focused only on success; API 26
	 * and later use the cached AudioFocusRequest.
	 */
	void tryToGetAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
					&& mAudioFocusHelper.requestFocus(getFocusRequest())) {
				mAudioFocus = AudioFocus.Focused;
			}
		} else {
			if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
					&& mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
				mAudioFocus = AudioFocus.Focused;
			}
		}
	}

	/**
	 * Abandons only held focus and records NoFocusNoDuck on success, using the same request object
	 * on API 26 and later so the system matches it.
	 */
	void giveUpAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
					&& mAudioFocusHelper.abandonFocus(getFocusRequest())) {
				mAudioFocus = AudioFocus.NoFocusNoDuck;
			}
		} else {
			if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
					&& mAudioFocusHelper.abandonFocus()) {
				mAudioFocus = AudioFocus.NoFocusNoDuck;
			}
		}
	}

	/**
	 * The first call creates the wrapper with a partial wake lock mode and registers this service
	 * for every callback. Later calls reset the existing player, or replace it when reset is not
	 * allowed, so it can take a new data source.
	 */
	void createMediaPlayerIfNeeded() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayerWrapper();
			mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnSeekCompleteListener(this);
			mPlayer.setOnInfoListener(this);
		} else {
			if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
				mPlayer.reset();
			} else {
				mPlayer.getNewMediaPlayer();
			}
		}
	}
	
	void setUpAsForeground(String text) {
		setUpAsForeground(text, null);
	}

  /**
   * Needs a playlist; its activity class name becomes the notification's target. CLEAR_TOP and
   * SINGLE_TOP reuse a running activity, and the task stack adds its parents for back navigation.
   * startForeground shows the notification and keeps the service in the foreground.
   */
  void setUpAsForeground(String text, String ticker) {
    if (mPlaylist != null) {
	    String activity = mPlaylist.getActivityClassName();
	    try {
		    Class<?> clazz = Class.forName(activity);
		    Intent pi = new Intent(this, clazz);
		    pi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // The track index is passed for player type 2 or activity classes ending in
		    // "_Episode".
		    if (mPlayerType == 2 || activity.endsWith("_Episode")) {
			    // pass the current track index to the activity
			    pi.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
		    }
		    pi.putExtra("fromNotification", true);
		    PendingIntent pendingIntent = TaskStackBuilder.create(this).
				    addNextIntentWithParentStack(pi).
				    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		    // Built once and reused; only ticker, texts and content intent change between calls.
		    if (mNotificationBuilder == null) {
			    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
					    .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
					    .setOngoing(true)
					    .setCategory(Notification.CATEGORY_TRANSPORT)
					    .setPriority(Notification.PRIORITY_LOW);
		    }
		    mNotificationBuilder.setTicker(ticker);
		    mNotificationBuilder.setContentTitle(getString(R.string.app_name));
		    mNotificationBuilder.setContentText(text);
		    mNotificationBuilder.setContentIntent(pendingIntent);

		    startForeground(getNotificationId(), mNotificationBuilder.build());
	    } catch (ClassNotFoundException e) {
		    // An unknown class name prints the error and shows no notification.
		    e.printStackTrace();
	    }
    }
  }

	void updateNotification(String text) {
		updateNotification(text, null);
	}

	/**
	 * Same notification as setUpAsForeground but posted with notify, so foreground status is left
	 * as it is.
	 */
	void updateNotification(String text, String ticker) {
		if (mPlaylist != null) {
			String activity = mPlaylist.getActivityClassName();
			try {
				Class<?> clazz = Class.forName(activity);
				Intent pi = new Intent(this, clazz);
				pi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (mPlayerType == 2 || activity.endsWith("_Episode")) {
					// pass the current track index to the activity
					pi.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
				}
				pi.putExtra("fromNotification", true);
				PendingIntent pendingIntent = TaskStackBuilder.create(this).
						addNextIntentWithParentStack(pi).
						getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				if (mNotificationBuilder == null) {
					mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
							.setOngoing(true)
							.setCategory(Notification.CATEGORY_TRANSPORT)
							.setPriority(Notification.PRIORITY_LOW);
				}
				mNotificationBuilder.setTicker(ticker);
				mNotificationBuilder.setContentTitle(getString(R.string.app_name));
				mNotificationBuilder.setContentText(text);
				mNotificationBuilder.setContentIntent(pendingIntent);

				mNotificationManager.notify(getNotificationId(), mNotificationBuilder.build());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One fixed id shared by startForeground, notify and cancel, so all three act on the same
	 * notification.
	 */
	int getNotificationId() {
		return 1;
	}
	
	/**
	 * Cancels the shown notification and drops the builder, so the next one starts clean.
	 */
	private void cancelNotification() {
		mNotificationManager.cancel(getNotificationId());
		mNotificationBuilder = null;
	}

	/**
	 * Each local broadcast carries CATEGORY_DEFAULT; a receiver's filter must list that category
	 * to match.
	 */
	void broadcastNowPlayingTextChanged() {
		Intent txt = new Intent();
		txt.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		txt.addCategory(Intent.CATEGORY_DEFAULT);
		txt.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
		localBroadcastManager.sendBroadcast(txt);
	}
	
	/**
	 * The position is paired with the file, so receivers can ignore positions for a file they are
	 * not showing.
	 */
	void broadcastPositionChanged(int pos) {
		Intent txt = new Intent();
		txt.setAction(BROADCAST_POSITION_CHANGED);
		txt.addCategory(Intent.CATEGORY_DEFAULT);
		txt.putExtra(SEEK_POSITION, pos);
		txt.putExtra(FILE, mCurrentItem != null ? mCurrentItem.getFile() : "");
		localBroadcastManager.sendBroadcast(txt);
	}

	/**
	 * Sends the state's name, the player type and the current item, which may be null.
	 */
	void broadcastStateChange(State state) {
		Intent txt = new Intent();
		txt.setAction(BROADCAST_STATE_CHANGED);
		txt.addCategory(Intent.CATEGORY_DEFAULT);
		txt.putExtra(STATE, state.name());
		txt.putExtra(PLAYER_TYPE, getPlayerType());
		txt.putExtra(CURRENT_ITEM, mCurrentItem);
		localBroadcastManager.sendBroadcast(txt);
	}
	
	/**
	 * -2 is sent for URL playback outside a playlist.
	 */
	void broadcastTrackChange(int pos) {
		Intent txt = new Intent();
		txt.setAction(BROADCAST_TRACK_CHANGED);
		txt.addCategory(Intent.CATEGORY_DEFAULT);
		txt.putExtra(TRACK_INDEX, pos);
		localBroadcastManager.sendBroadcast(txt);
	}

	/**
	 * An empty message is still broadcast.
	 */
	void broadcastError(String message) {
		Intent txt = new Intent();
		txt.setAction(BROADCAST_ERROR);
		txt.addCategory(Intent.CATEGORY_DEFAULT);
		txt.putExtra(ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(txt);
	}

	/**
	 * stopForeground(true) also removes the notification; false leaves it shown. Polling is always
	 * stopped and the Wi-Fi lock released; the player is stopped, reset, released and nulled only
	 * when asked.
	 */
	void relaxResources(boolean releaseMediaPlayer, boolean stopForeground) {
		// stop being a foreground service
		stopForeground(stopForeground);

		removeIcyMetadataTaskStarter();
		cancelIcyMetadataTask();
		removeSevenTaskStarter();
		cancelSevenTask();

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && mPlayer != null) {
			if (mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.STOP))
				mPlayer.stop();
			if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET))
				mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}

		if (mWifiLock.isHeld())
			mWifiLock.release();
	}

	/**
	 * Cancels and forgets the running title lookup; safe to call when none runs.
	 */
	protected void cancelMediaMetadataTask() {
		if (mMediaMetadataTask != null) {
			mMediaMetadataTask.cancel(true);
			mMediaMetadataTask = null;
		}
	}

	/**
	 * Also removes a pending start, so the poll cannot restart after cancellation.
	 */
	protected void cancelIcyMetadataTask() {
		removeIcyMetadataTaskStarter();
		if (mIcyMetadataTask != null) {
			mIcyMetadataTask.cancel(true);
			mIcyMetadataTask = null;
		}
	}

	/**
	 * Also removes a pending start, so a scheduled run cannot bring it back.
	 */
	protected void cancelSevenTask() {
		removeSevenTaskStarter();
		if (mSevenTask != null) {
			mSevenTask.cancel(true);
			mSevenTask = null;
		}
	}

	/**
	 * A task already polling the same spec (case-insensitive) is kept. A task for another spec is
	 * detached and cancelled, and the counter reset. A new task starts only while the counter is
	 * below the limit, with a header search time of 15 s on a constrained network and 240 s
	 * otherwise.
	 */
	protected void startIcyMetadataTask(String spec) {
		if (spec != null) {
			boolean force = true;
			if (mIcyMetadataTask != null) {
				force = !spec.equalsIgnoreCase(mIcyMetadataTask.getSpec());
				if (force) {
					mIcyMetadataTask.setOnCompletedListener(null);
					mIcyMetadataTask.cancel(true);
					mIcyMetadataTask = null;
					mEmptyMetadataCounter = 0;
				}
			}
			if (force) {
				if (!spec.equalsIgnoreCase(mIcyMetadataTaskLastSpec)) {
					mEmptyMetadataCounter = 0;
				}
				mIcyMetadataTaskLastSpec = spec;
				// Once the limit is reached for this spec, no task starts until another spec
				// resets the counter.
				if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) {
					mIcyMetadataTask =
							new IcyMetadataTask(mIcyMetadataListener,
									getMaxIcyMetadataHeaderSearchTime(this));
					mIcyMetadataTask.execute(spec);
				}
			}
		}
	}

	/**
	 * Picks the constrained or unconstrained limit from the current network.
	 */
	private static int getMaxEmptyMetadatas(Context context) {
		if (NetUtils.isNetworkConstrained(context)) {
			return MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED;
		} else {
			return MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
		}
	}

	private static long getMaxIcyMetadataHeaderSearchTime(Context context) {
    return NetUtils.isNetworkConstrained(context)
        ? 15000L
        : 240000L;
  }

	/**
	 * Reads the title from the media: assets through a descriptor inside the playlist folder,
	 * others by path. A non-empty result rebuilds mCurrentItem with the title, updates the
	 * notification and broadcasts. mCurrentItem must be non-null.
	 */
	protected void setCurrentItemTitleFromMediaMetadata() {
		MediaMetadataTaskCompletedListener mdListener = new MediaMetadataTaskCompletedListener() {
			@Override
			public void onCompleted(MediaMetadata item) {
				if (item != null && item != MediaMetadata.emptyItem()) {
					mCurrentItem = new AudioItem.Builder(mCurrentItem)
							.setTitle(item.getTitle()).build();
					updateNotification(getSongTitle());
					broadcastNowPlayingTextChanged();
				}

				mMediaMetadataTask = null;
			}
		};

		if (mCurrentItem.isAsset()) {
			AssetMediaMetadataTask task = new AssetMediaMetadataTask(mdListener);
			mMediaMetadataTask = task;

			try {
				String path = mCurrentItem.getFile();
				String folder = mPlaylist != null ? mPlaylist.getFolder() : "";
				if (folder != null && !"".equals(folder)) {
					path = folder + '/' + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				task.execute(afd);
			} catch (IOException e) {
				e.printStackTrace();
				mMediaMetadataTask = null;
			}
		} else {
			MediaMetadataTask task = new MediaMetadataTask(mdListener);
			mMediaMetadataTask = task;
			task.execute(mCurrentItem.getFile());
		}
	}

	/**
	 * Schedules the next poll after ms; a null spec or a non-positive delay schedules nothing.
	 * Callers remove any earlier starter first, as the icy listener does.
	 */
	protected void registerIcyMetadataTaskStarter(final String spec, long ms) {
		if (spec != null && ms > 0) {
			mIcyMetadataTaskStarter = new Runnable() {
				@Override
				public void run() {
					startIcyMetadataTask(spec);
				}
			};
			mHandler.postDelayed(mIcyMetadataTaskStarter, ms);
		}
	}

	protected void removeIcyMetadataTaskStarter() {
		if (mIcyMetadataTaskStarter != null) {
			mHandler.removeCallbacks(mIcyMetadataTaskStarter);
			mIcyMetadataTaskStarter = null;
		}
	}

	/**
	 * Schedules a SevenTask run only for specs canTry7Html still allows.
	 */
	protected void registerSevenTaskStarter(final String spec, long ms) {
		if (spec != null && ms > 0 && canTry7Html(spec)) {
			mSevenTaskStarter = new Runnable() {
				@Override
				public void run() {
					startSevenTask(spec);
				}
			};
			mHandler.postDelayed(mSevenTaskStarter, ms);
		}
	}

	protected void removeSevenTaskStarter() {
		if (mSevenTaskStarter != null) {
			mHandler.removeCallbacks(mSevenTaskStarter);
			mSevenTaskStarter = null;
		}
	}

	/**
	 * Mirrors the state into the playlist and the cache: Stopped marks STOPPED; Playing marks
	 * STREAMING for a remote source and PLAYING for asset, external or path sources; Paused stores
	 * the position with PAUSED when the player allows it. The state is broadcast every time, even
	 * when unchanged.
	 */
	protected void setState(State state) {
		mState = state;
		if (mPlaylist != null) {
			mPlaylist.setPlayerState(mState);
		}

		if (mCurrentItem != null && mAudioCacheService != null) {
			String file = mCurrentItem.getFile();
			if (file != null) {
				if (mState ==	State.Stopped) {
					mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
				} else if (mState == State.Playing) {
					if (mPlayer != null) {
						if (mPlayer.isAssetDataSource()) {
							mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
						} else if (mPlayer.isRemoteDataSource()) {
							mAudioCacheService.setStatus(file, CacheItem.Status.STREAMING);
						} else if (mPlayer.isExternalDataSource()) {
							mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
						} else {
							mPlayer.isDataSourceFromPath(mAudioCacheService.getCacheFolder());
							mAudioCacheService.setStatus(file, CacheItem.Status.PLAYING);
						}
					} else {
						// Without a player, a streaming item not yet cached counts as STREAMING,
						// anything else as PLAYING.
						mAudioCacheService.setStatus(file,
								(mIsStreaming && !mAudioCacheService.isCached(file))
										? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
					}
				} else if (mState == State.Paused) {
					if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
						mAudioCacheService.setSeekAndStatus(file,
								mPlayer.getCurrentPosition(), CacheItem.Status.PAUSED);
					} else {
						mAudioCacheService.setStatus(file, CacheItem.Status.PAUSED);
					}
				}
			}
		}

		broadcastStateChange(mState);
	}

	/**
	 * Updates state and playlist only: no cache status and no broadcast.
	 */
	protected void setStatePrivately(State state) {
		mState = state;
		if (mPlaylist != null) {
			mPlaylist.setPlayerState(mState);
		}
	}

	/**
	 * Null item or null track type counts as not shoutcast.
	 */
	private boolean isShoutcast() {
		return mCurrentItem != null &&
				mCurrentItem.getTrackType() != null &&
				mCurrentItem.getTrackType().isShoutcast();
	}

	/**
	 * A spec is refused only when equal to the last one marked bad.
	 */
	private boolean canTry7Html(String spec) {
		return spec != null && !spec.equals(mLastBad7Html);
	}

	/**
	 * A non-empty title other than "unspecified" replaces the item's title when it changed and
	 * resets the counter. Otherwise the URL value stands in as title, the counter grows and the
	 * interval lengthens. Unconstrained, nine empty polls 30 s apart end polling.
	 */
	private IcyMetadataTask.OnCompletedListener mIcyMetadataListener =
		new IcyMetadataTask.OnCompletedListener() {

			@Override
			public void onCompleted(String title, String url) {
				long ms;
				boolean networkConstrained = NetUtils.isNetworkConstrained(AudioService.this);
				if (networkConstrained) {
					ms = ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED;
				} else {
					ms = ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED;
				}

				// Lower bound of 10 s between polls.
				if (ms < 10000) {
					ms = 10000;
				}

				if (title != null && !"".equals(title) && !"unspecified".equalsIgnoreCase(title)) {
					if (mCurrentItem == null || !title.equals(mCurrentItem.getTitle())) {
						mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(title).build();
						updateNotification(getSongTitle());
						broadcastNowPlayingTextChanged();
					}

					// reset counter since we received metadata
					mEmptyMetadataCounter = 0;
				} else {
					// no data, but check alt metadata provided
					if (url != null && !"".equals(url) && !"unspecified".equalsIgnoreCase(url)) {
						if (mCurrentItem == null || !url.equals(mCurrentItem.getTitle())) {
							mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(url).build();
							updateNotification(getSongTitle());
							broadcastNowPlayingTextChanged();
						}
					}

					mEmptyMetadataCounter++;

					// increase the metadata interval because nothing changed
					ms = networkConstrained
						? ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY
						: ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY;

					// Upper bound of 60 s between polls.
					if (ms > 60000) {
						ms = 60000;
					}
				}

				// The next poll is rescheduled for the current item's file, so a changed item is
				// followed automatically.
				removeIcyMetadataTaskStarter();
				int maxEmptyMetadata;
				if (networkConstrained) {
					maxEmptyMetadata = MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED;
				} else {
					maxEmptyMetadata = MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
				}

				if (mEmptyMetadataCounter < maxEmptyMetadata) {
					registerIcyMetadataTaskStarter(mCurrentItem.getFile(), ms);
				}

				mIcyMetadataTask = null;
			}
		};

	/**
	 * Retries preparation on the Handler thread; onError and playCurrentItem post it after
	 * resetting or replacing the player.
	 */
	private Runnable mRetryRunnable = new Runnable() {
		@Override
		public void run() {
			playCurrentItem();
		}
	};

	/**
	 * Becoming noisy pauses through onStartCommand with IGNORE_PAUSE_IF_STOPPED, so a stopped
	 * service stays stopped.
	 */
	private BroadcastReceiver audioIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					Intent pauseIntent =
							new Intent(AudioService.ACTION_PAUSE, null, context, AudioService.class);
					pauseIntent.putExtra(IGNORE_PAUSE_IF_STOPPED, true);
					onStartCommand(pauseIntent, 0, 0);
				}
			}
		};

	/**
	 * A title updates the item and schedules the next run after 15 s (constrained) or 10 s; no
	 * title falls back to icy metadata for the same spec.
	 */
	private SevenTask.Listener mSevenTaskListener = new SevenTask.Listener() {

		@Override
		public void onCompleted(SevenData item) {
			removeSevenTaskStarter();
			if (item != null && item != SevenData.emptyItem()) {
				String title = item.getSongTitle();

				if (title != null && !"".equals(title)) {
					if (mCurrentItem == null || !title.equals(mCurrentItem.getTitle())) {
						mCurrentItem =
								new AudioItem.Builder(mCurrentItem).setTitle(title).build();
						updateNotification(getSongTitle());
						broadcastNowPlayingTextChanged();
					}

					mSevenTask = null;

					// No rerun once the spec has been marked bad.
					if (canTry7Html(mCurrentItem.getFile())) {
						long ms = NetUtils.isNetworkConstrained(AudioService.this)
								? SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED
								: SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED;
						registerSevenTaskStarter(mCurrentItem.getFile(), ms);
					}

					return;
				}
			}

			// no title to use so try using IcyMetadata
			if (mSevenTask != null) {
				// The spec is taken from the finished task before its field is cleared.
				startIcyMetadataTask(mSevenTask.getSpec());
				mSevenTask = null;
			}
		}

		@Override
		public void onError(String spec, int errorCode) {
			// Codes -3 and -1 mark the spec as unusable and stop scheduled runs.
			if (errorCode == -3 || errorCode == -1) {
				mLastBad7Html = spec;
				removeSevenTaskStarter();
			}
		}
	};

	/**
	 * Handles only actions starting with the registered prefix. Loaded swaps in the playlist from
	 * the static map and replays the pending request; not loaded and error drop it. Expanded,
	 * saved and unknown actions return early and keep the receiver registered.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mPlaylistManagerPrefix == null)
				return;

			String action = intent.getAction();
			if (action == null || !action.startsWith(mPlaylistManagerPrefix))
				return;

			if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
				if (mPendingPlayIntent == null)
					return;

				String playlistId = intent.getStringExtra(
						Podcast_1613943161_9ac844d53c_PlaylistManager.EXTRA_PLAYLIST_ID);
				if (playlistId != null) {
					Playlist pl = AudioService.getLoadedPlaylist(playlistId);
					if (pl != null) {
						AudioService.this.setPlaylist(pl);
					}
				}

				// Replays unless a cache binding is still pending; in that case
				// mAudioCacheConnection replays it once connected.
				if (mBoundToCache || !mBindingToCache) {
					processPlayRequest(mPendingPlayIntent);
					mPendingPlayIntent = null;
				}
			} else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				mPendingPlayIntent = null; // playlist not loaded so not to remain until next time
			} else if (action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
				return;
			} else if (action.endsWith("broadcast.PLAYLIST_SAVED")) {
				return;
			} else if (action.endsWith("broadcast.ERROR")) {
				String status =
					intent.getStringExtra(Podcast_1613943161_9ac844d53c_PlaylistManager.EXTRA_STATUS);
				if (status != null) {
					PlaylistManagerStatus.valueOf(status);
				}
				mPendingPlayIntent = null; // playlist not loaded so not to remain until next time
			} else {
				return;
			}

			// Loaded, not loaded and error each end the wait, so the receiver is removed.
			unregisterPlaylistManagerReceiver();
		}
	}

	/**
	 * Re-registers only for a different prefix; the filter lists five playlist manager actions
	 * with CATEGORY_DEFAULT on the local broadcast manager.
	 */
	private void registerPlaylistManagerReceiver(String prefix) {
		if (prefix != null) {
			if (mPlaylistManagerReceiver != null &&
				!prefix.equals(mPlaylistManagerPrefix))	{
				unregisterPlaylistManagerReceiver();
			}
			if (mPlaylistManagerReceiver == null) {
				IntentFilter filter = new IntentFilter(
						prefix + "broadcast.PLAYLIST_LOADED");
				filter.addAction(
						prefix + "broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction(
					prefix + "broadcast.PLAYLIST_SAVED");
				filter.addAction(
					prefix + "broadcast.PLAYLIST_EXPANDED");
				filter.addAction(
					prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				mPlaylistManagerReceiver = new PlaylistManagerReceiver();
				if (mPlaylistManagerReceiver != null) {
					localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
					mPlaylistManagerPrefix = prefix;
				}
			}
		}
	}

	/**
	 * Also clears the prefix, so PlaylistManagerReceiver ignores any late broadcast.
	 */
	private void unregisterPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
			mPlaylistManagerPrefix = null;
		}
	}

	/**
	 * On connect, replays a pending play request whose playlist id matches the current playlist,
	 * which covers a playlist that loaded before the binding finished.
	 */
	private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
			private static final String TAG = "mAudioCacheConnection";
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder is the LocalBinder the cache service returns, which hands back the
				// service itself.
				mAudioCacheService =
					((LocalBinder<AudioCacheService>) service).getService();
				mBoundToCache = true;

				if (mPendingPlayIntent != null && mPlaylist != null) {
					String playlistId =
						mPendingPlayIntent.getStringExtra(PLAYLIST_ID);
					if (playlistId != null) {
						if (playlistId.equals(mPlaylist.getPlaylistId())) {
								processPlayRequest(mPendingPlayIntent);
								mPendingPlayIntent = null;
						}
					}
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				mBoundToCache = false;
				mAudioCacheService = null;
			}
		};

	/**
	 * Built lazily on API 26 and later and reused, so requesting and abandoning focus use the same
	 * object.
	 */
	protected AudioFocusRequest mFocusRequest;

	/**
	 * Accepts a delayed focus gain, and with pause-when-ducked set the system calls the helper
	 * instead of lowering the volume itself.
	 */
	AudioFocusRequest getFocusRequest() {
		if (mFocusRequest == null) {
			mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getPlaybackAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(mAudioFocusHelper)
					.build();
		}
		return mFocusRequest;
	}

	/**
	 * Built once and shared by the player and the focus request, so both describe media music
	 * playback.
	 */
	protected AudioAttributes mPlaybackAttributes;

	AudioAttributes getPlaybackAttributes() {
		if (mPlaybackAttributes == null) {
			mPlaybackAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.build();
		}

		return mPlaybackAttributes;
	}
}
