/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind or delete it. In onStart the activity loads the playlist and track,
 * binds to a playback service and an audio cache service, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, in that order. Play, pause and stop
 * requests go to the playback service as intents, while cache status, saved seek positions and
 * downloads go through the cache service. Broadcasts from both services and the file downloader
 * update the seek bar, status text, progress bar and menus, but only when they concern the file of
 * the track in mTrack.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1613943161_9ac844d53c_Episode extends AndromoActivity {
    public static final String PLAYLIST = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.EpisodeActivity.PLAYLIST";

    /**
     * Index of this screen's parent in the app's activity list, -1 until onCreate resolves it;
     * showTrack uses it to build the analytics category title.
     */
    int mHomeActivityIndex = -1;

    /* Menu IDs */
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19; onCreateContextMenu adds them and onContextItemSelected
     * dispatches on them, so each must stay distinct.
     */
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * Index of the shown item in mPlaylist, -1 when none is shown; showTrack sets it only when the
     * index has an item, and onSaveInstanceState stores it under "Track".
     */
    private int mTrack = -1;
    /**
     * Playlist being shown; onServiceConnected may replace it with the playback service's own
     * playlist object when the playlist ids match.
     */
    private Playlist mPlaylist;
    /**
     * Player type sent to the playback service with each play request and compared with the type
     * in state broadcasts, so broadcasts from a player of another type are ignored.
     */
    private static final int mPlayerType = 2;
    /**
     * Bound playback service, set in onServiceConnected and cleared on disconnect or unbind;
     * almost every playback check treats null as "not playing here".
     */
    private AudioService mService;
    /**
     * True only once the connection callback has run; mBinding covers the gap between bindService
     * and that callback, so the two together stop a second bind.
     */
    private boolean mBound;
    private boolean mBinding;

    /**
     * Cache service tracking each file's status, saved seek and download; null until its
     * connection callback runs.
     */
    private AudioCacheService mAudioCacheService;
    /**
     * Same bound/binding pair as for the playback service, kept separately so either service can
     * be bound without the other.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    private static final String TAG = "EpisodeActivity";

    private static final String PREFS_NAME = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.EpisodeActivity";
    /**
     * Map file the cache service is pointed at on every connect; the older per-podcast map file is
     * merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Podcast_1613943161_9ac844d53c_cache.dat";
    /**
     * When false, onCreateOptionsMenu removes the share item, so createShareIntent can only run if
     * this flag is true.
     */
    private boolean bOptionsMenuShareEnabled = false;

    /**
     * Counter text shown whenever there is no position to display, e.g. after stop or when a saved
     * seek is zero.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Mode used by the play button and the context Play entry; onStart replaces this default with
     * the user's preference on each start.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * built, so every update method checks for null.
     */
    private MenuItem mGotoCurrentTrackMenuItem;
    private MenuItem mDownloadMenuItem;
    private MenuItem mCancelDownloadMenuItem;
    private MenuItem mDeleteMenuItem;

    private static final String ACTIVITY_TYPE = "Podcast Episode";

    /**
     * Static flag gating downloads: when false, the context menu adds no download entries and
     * onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean mDownloadEnabled;

    /**
     * Tint for icons and labels; kept until setMediaControlColors replaces it with the theme's
     * primary text color or a toolbar swatch color.
     */
    private int mediaControlsColor = 0xDfFFFFFF;
    /**
     * Only assigned when a toolbar swatch color is delivered; otherwise the layout's own
     * backgrounds stay.
     */
    private int mediaControlsBackgroundColor;

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1613943161_9ac844d53c_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Adds an entry only when no item with that id exists yet, so one id never appears twice in a
     * menu.
     */
    private void addIfNotInContextMenu(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Syncs the seek bar with playback: if the service plays this page's track, the bar takes the
     * service's duration and position; otherwise it shows the seek saved in the cache for this
     * file. All values are milliseconds. With no bound service the method only looks up the bar
     * and does nothing else, so no drag listener is installed until the service connects.
     */
    private void attachSeekBar() {
        boolean playing = false;

        // Looked up again each time because onStop clears mSeekBar and the view can be recreated.
        mSeekBar = findViewById(R.id.seekbar);

        if (mSeekBar == null) {
            return;
        }

        if (mService != null) {
            // The service counts as playing this page only when its playlist has the same ids and
            // its current track equals mTrack.
            playing = ((mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist())
                    && (mService.getCurrentTrack() == mTrack));
            // The live position is used only while the service process is alive and on this track;
            // otherwise the cached seek is shown.
            if (mService.isAlive() && playing) {
                mSeekBar.setMax(mService.getDuration());
                int progress = mService.getCurrentPosition();
                if (progress > 0) {
                    mSeekBar.setProgress(progress);
                    setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));
                } else {
                    mSeekBar.setProgress(0);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                
                int duration = mService.getDuration();
                if (duration > 0) {
                    setTimeTotal(MathUtils.formatCounterStringFromMillisecs(duration));
                } else {
                    setTimeTotal(INITIAL_COUNTER_STRING);
                }

                // The one-second refresh loop starts only while actually playing; when paused the
                // bar stays still until playback resumes.
                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(onEverySecond, 1000);
                }

            } else {
                AudioItem item = null;

                // Restores the position where this episode was last left, as saved in the cache
                // service by file.
                if (mPlaylist != null) {
                    item = mPlaylist.getItem(mTrack);
                }

                if ((mAudioCacheService != null) && (item != null)) {
                    int progress = mAudioCacheService.getSeek(item.getFile());
                    if (progress > 0) {
                        mSeekBar.setProgress(progress);
                        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                } else {
                    // Without a cache service or an item the bar goes to zero, while the time
                    // label keeps its text.
                    mSeekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call, so there is only ever one.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; setProgress calls from the timer and from position
                    // broadcasts arrive with fromUser false, so they never seek the player back.
                    if (fromUser) {
                        // Without a bound service a drag moves only the bar; neither the label nor
                        // the saved seek changes.
                        if (mService != null) {
                            boolean samePlaylist = ((mPlaylist != null) && mPlaylist
                                    .hasSameIds(mService.getPlaylist())
                                    && (mService.getCurrentTrack() == mTrack));
                            // When the service plays something else, the drag only updates the
                            // label and saved seek, and playCurrentTrack later starts from this
                            // bar position.
                            if (samePlaylist) {
                                mService.seekTo(progress);
                            }
                            setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(getCurrentFile(), progress);
                            }
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing and is on this track;
            // playing another track shows the play button.
            updatePlayPauseMediaButtons(mService.isPlaying() && playing);
        }
    }

    /**
     * Starts the cache service as well as binding it, so it keeps running after this activity
     * unbinds. If already bound it just reapplies the map file setup; while a bind is pending it
     * does nothing.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent(AudioCacheService.ACTION_START, null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, Context.BIND_IMPORTANT
                    | Context.BIND_AUTO_CREATE);
        } else if (mBoundToCache && (mAudioCacheService != null)) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Only binds here, with no startService; the service is started by startAndBindService when
     * the user first plays.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent(AudioService.ACTION_START, null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra(AudioService.PLAYER_TYPE, mPlayerType);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True for any status other than queued, downloading, downloaded or playing, e.g. none,
     * stopped, cancelled or error; false when the cache service is not bound.
     */
    private boolean canDownload(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)
                || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike canDownload, a queued file may still be streamed, while paused, streaming and
     * downloading block it.
     */
    private boolean canStream(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        if ((status == CacheItem.Status.STREAMING) || (status == CacheItem.Status.DOWNLOADING)
                || (status == CacheItem.Status.DOWNLOADED) || (status == CacheItem.Status.PLAYING)
                || (status == CacheItem.Status.PAUSED)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a plain text share message "title (artist, album, date) file": with title T, artist
     * A, no album and a parseable date D this yields "T (A, D) F", and with only a date it yields
     * "T (D) F". The date is abbreviated through DateUtils and skipped when it cannot be parsed.
     */
    private Intent createShareIntent() {
        // The activity title is used only when there is no playlist; with a playlist but no item
        // at mTrack the message becomes empty.
        String shareString = getTitle().toString();

        if (mPlaylist != null) {
            shareString = "";
            AudioItem item;
            String title;
            String artist;
            String album;
            String date;
            item = mPlaylist.getItem(mTrack);
            if (item != null) {
                title = item.getTitle();
                artist = item.getArtist();
                album = item.getAlbum();
                date = item.getDate();

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date dateDate = DateHelper.parseDate(date);
                            if (dateDate != null) {
                                title += ", "
                                        + DateUtils.formatDateTime(this, dateDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date dateDate = DateHelper.parseDate(date);
                                if (dateDate != null) {
                                    title += ", "
                                            + DateUtils
                                                    .formatDateTime(
                                                            this,
                                                            dateDate.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE
                                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                    }
                    // The date-only case is handled here, after the branches above, so it gets no
                    // leading comma.
                    if (hasDate && !hasArtist && !hasAlbum) {
                        Date dateDate = DateHelper.parseDate(date);
                        if (dateDate != null) {
                            title += DateUtils
                                    .formatDateTime(
                                            this,
                                            dateDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                // The file URI always follows the optional parenthesis, separated by one space.
                title += " ";
                title += item.getFile();
                shareString = title;
            }
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The text is wrapped in the listening_to string resource, which takes shareString as its
        // argument.
        sendIntent
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

        return sendIntent;
    }

    /**
     * Returns "" when there is no playlist or no item at mTrack; isCurrentFile rejects "", so
     * broadcasts never match an empty file.
     */
    private String getCurrentFile() {
        if (mPlaylist != null) {
            AudioItem item;
            item = mPlaylist.getItem(mTrack);
            if (item != null) {
                return item.getFile();
            }
        }

        return "";
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Lazy lookup; callers check the return value for null and then use mSeekBar directly.
     */
    private SeekBar getSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }

        return mSeekBar;
    }

    /**
     * Returns 0 when the bar is missing, so playback then starts from the beginning.
     */
    private int getSeekBarPosition() {
        if (getSeekBar() != null) {
            return mSeekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shows the cache status when it has one and otherwise the caller's default: in
     * updateMediaControls a playing file marked DOWNLOADED shows DOWNLOADED, while one with status
     * NONE shows PLAYING.
     */
    private CacheItem.Status getStatus(String file, CacheItem.Status defaultStatus) {
        CacheItem.Status status;

        if (mAudioCacheService != null) {
            status = mAudioCacheService.getStatus(file);
        } else {
            status = CacheItem.Status.NONE;
        }

        if (status != CacheItem.Status.NONE) {
            return status;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Raw cache status, with NONE standing in when the cache service is not bound.
     */
    private CacheItem.Status getStatusFor(String file) {
        if (mAudioCacheService != null) {
            return mAudioCacheService.getStatus(file);
        } else {
            return CacheItem.Status.NONE;
        }
    }

    private void hideDownloadProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = findViewById(R.id.download_progress);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null and empty names never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Reads the playlist's own current-track index; after onServiceConnected mPlaylist may be the
     * service's playlist object, so this index follows what the service plays.
     */
    private boolean isCurrentTrackInPlaylist() {
        return (mPlaylist != null) && (mPlaylist.getCurrentTrack() == mTrack);
    }

    /**
     * Stricter than isSamePlaylist: the service must also be on exactly this page's track.
     */
    private boolean isCurrentTrackInService() {
        return ((mService != null) && (mPlaylist != null)
                && mPlaylist.hasSameIds(mService.getPlaylist()) && (mService.getCurrentTrack() == mTrack));
    }

    private boolean isDownloading(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Used for the context menu's cancel entry, which also covers a queued download that has not
     * started.
     */
    private boolean isDownloadingOrQueued(String file) {
        if (mAudioCacheService == null) {
            return false;
        }

        CacheItem.Status status = mAudioCacheService.getStatus(file);

        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Readable when storage is mounted either read-write or read-only.
     */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Writable only when mounted read-write; read-only media counts as not writable.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only playlist ids, not the track, so stop and rewind act on whatever the service
     * plays from this playlist.
     */
    private boolean isSamePlaylist() {
        return ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService
                .getPlaylist()));
    }

    /**
     * Scans all running services for one whose class name equals serviceName; null or empty names
     * return false without querying.
     */
    private boolean isServiceRunning(String serviceName) {

        if (serviceName == null || "".equals(serviceName)) {
            return false;
        }

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() { 
        finish(); 
        super.onBackPressed(); 
    }

    /**
     * Records PAUSED in the cache first, then asks the service to pause; the button swap happens
     * later, when the state broadcast arrives.
     */
    private void pauseCurrentTrack() {
        if ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist())
                && (mService.getCurrentTrack() == mTrack)) {
            if (mAudioCacheService != null) {
                mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }

            startService(new Intent(AudioService.ACTION_PAUSE, null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Starts the track at mTrack. Asset and external items always play. Non-Shoutcast streams play
     * from the cache if cached, otherwise stream in STREAM mode, and in other modes queue a
     * download that plays when finished, if canDownload allows it. Shoutcast items fall through
     * all branches and nothing starts. The current bar position is passed as the start point and
     * saved as the file's seek.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if (mPlaylist != null && mPlaylist.isValidTrack(mTrack)) {
            // The service gets this playlist before the play intent so that TRACK_INDEX in the
            // intent points into it.
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(true);
            }

            AudioItem item = mPlaylist.getItem(mTrack);
            if (item != null) {
                if (item.isAsset() || item.isExternal()) {
                    Intent intent = new Intent(AudioService.ACTION_PLAY, null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra(AudioService.TRACK_INDEX, mTrack);
                    intent.putExtra(AudioService.PLAYER_TYPE, mPlayerType);
                    // Taken from the bar, so a position the user dragged to before pressing play
                    // is honoured.
                    int seek = getSeekBarPosition();
                    intent.putExtra(AudioService.SEEK_TO, seek);
                    if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(item.getFile(), seek);
                    }
                    // Shows PLAYING before the service confirms; the state broadcast that follows
                    // replaces it.
                    showStatus(CacheItem.Status.PLAYING);
                    startAndBindService(intent);
                    return;
                } else if (!item.isShoutcast() && item.isStreaming()) {
                    if (mAudioCacheService != null) {
                        if (mAudioCacheService.isCached(item.getFile())) {
                            Intent intent = new Intent(AudioService.ACTION_PLAY, null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra(AudioService.TRACK_INDEX, mTrack);
                            intent.putExtra(AudioService.PLAYER_TYPE, mPlayerType);
                            int seek = getSeekBarPosition();
                            intent.putExtra(AudioService.SEEK_TO, seek);
                            mAudioCacheService.setSeek(item.getFile(), seek);
                            // STREAMING is shown only when the service is already on this file
                            // from a remote source; otherwise PLAYING.
                            showStatus((mService != null) && isCurrentFile(mService.getCurrentItem().getFile())
                                    && mService.isRemoteDataSource() ? CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING);
                            startAndBindService(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent(AudioService.ACTION_PLAY, null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra(AudioService.TRACK_INDEX, mTrack);
                            intent.putExtra(AudioService.PLAYER_TYPE, mPlayerType);
                            int seek = getSeekBarPosition();
                            intent.putExtra(AudioService.SEEK_TO, seek);
                            mAudioCacheService.setSeek(item.getFile(), seek);
                            // Reverse of the cached case: PLAYING only when the service is already
                            // on this file from an external source, otherwise STREAMING.
                            showStatus((mService != null) && isCurrentFile(mService.getCurrentItem().getFile())
                                    && mService.isExternalDataSource() ? CacheItem.Status.PLAYING
                                    : CacheItem.Status.STREAMING);
                            startAndBindService(intent);
                        } else if (canDownload(item.getFile())) {
                            String fromFileString = item.getFile();
                            if (fromFileString != null && fromFileString.length() > 0) {
                                if (FileUtils.isExternalStorageWriteable()) {
                                    mAudioCacheService.setSeek(item.getFile(), getSeekBarPosition());
                                    // The third argument is true, as in the download-and-play
                                    // context action, and the pending intent from
                                    // RequestCode.getNext loads and plays this track once the
                                    // download ends.
                                    boolean started = mAudioCacheService.downloadAndAddToCache(
                                            fromFileString, false, true,
                                            Podcast_1613943161_9ac844d53c.getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, mTrack, item.getTitle(), RequestCode.getNext(), 0));
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    } else {
                        // Without the cache service no streaming item can be played, because all
                        // three streaming paths depend on it.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Play action shared by the play button and, through updatePlayPauseMediaButtons, by the
     * button box; it logs the play to both analytics trackers.
     */
    class OnClickPlayListener implements View.OnClickListener {
        public void onClick(View v) {
            playCurrentTrack(mDefaultPlayMode);
            AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                    "Podcast_1613943161_9ac844d53c", null);
        }

        private OnClickPlayListener() {
        }
    }

    /**
     * Single instances that updatePlayPauseMediaButtons swaps onto the button box according to the
     * play state.
     */
    private OnClickPlayListener mOnClickPlay = new OnClickPlayListener();

    class OnClickPauseListener implements View.OnClickListener {
        public void onClick(View v) {
            pauseCurrentTrack();
        }

        private OnClickPauseListener() {
        }
    }

    private OnClickPauseListener mOnClickPause = new OnClickPauseListener();

    /**
     * Registers at most once per start: the field is null only before the first call or after
     * unregisterAudioCacheServiceReceiver.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
            filter.addAction(AudioCacheService.BROADCAST_ERROR);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADING);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                // Registered through the local broadcast manager, so it only hears broadcasts sent
                // inside this app.
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }
    }

    /**
     * Listens for state, position, track and error broadcasts; AudioServiceReceiver filters them
     * down to this page's player and track.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
    }

    /**
     * Download progress comes from the file downloader's broadcasts, not from the cache service.
     */
    private void registerFileDownloaderReceiver() {
        if (mFileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
            }
        }
    }

    /**
     * Bar shows while progress is below maximum and hides once reached: 512 of 1024 shows half
     * full, 1024 of 1024 hides it.
     */
    private void setDownloadProgress(int progress, int maximum) {
        if (mProgressBar == null) {
            mProgressBar = findViewById(R.id.download_progress);
        }

        if (mProgressBar != null) {
            mProgressBar.setMax(maximum);
            mProgressBar.setProgress(progress);
            mProgressBar.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With -1 the theme's primary text color from the toolbar theme is used; if the theme
     * attribute is missing the previous color stays. The color tints the play and pause icons and
     * five labels.
     */
    private void setMediaControlColors(int toolbarSwatchColor) {
        ImageView imageView;
        TextView textView;

        if (toolbarSwatchColor == -1) {
            // get default text color primary
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                int textColorPrimary = ThemeUtils.getTextColorPrimary(themedContext);
                mediaControlsColor = textColorPrimary;
            }
        } else {
            mediaControlsColor = toolbarSwatchColor;
        }

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(mediaControlsColor);
        }
    }

    /**
     * Does nothing for -1, leaving the layout backgrounds of the controls bar and the header.
     */
    private void setMediaControlsBackgroundColor(int toolbarSwatchColor) {
        if (toolbarSwatchColor != -1) {
            mediaControlsBackgroundColor = toolbarSwatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(mediaControlsBackgroundColor);
            }

            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    private void setSeekFromAudioCache() {
        String file = getCurrentFile();

        setSeekFromAudioCache(file);
    }

    /**
     * Only a positive saved seek changes the bar; zero or none leaves the current position.
     */
    private void setSeekFromAudioCache(String file) {
        if (mAudioCacheService != null) {
            int seek = mAudioCacheService.getSeek(file);
            if (seek > 0) {
                if (getSeekBar() != null) {
                    mSeekBar.setProgress(seek);
                    setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(seek));
                }
            }
        }
    }

    /**
     * Stores the service's position together with the status; -1 marks "no service", in which case
     * only the status is written.
     */
    private void setStatusAndUpdateSeek(String file, CacheItem.Status status) {
        if ((file == null) || (mAudioCacheService == null) || (mPlaylist == null)) {
            return;
        }

        // The position comes from whatever the service plays, not necessarily from the file passed
        // in.
        int seek = -1;
        if (mService != null) {
            seek = mService.getCurrentPosition();
        }

        if (seek != -1) {
            mAudioCacheService.setSeekAndStatus(file, seek, status);
        } else {
            mAudioCacheService.setStatus(file, status);
        }
    }

    private void setStatusAndUpdateSeek(CacheItem.Status status) {
        if ((mAudioCacheService == null) || (mPlaylist == null)) {
            return;
        }

        int seek = -1;
        if (mService != null) {
            seek = mService.getCurrentPosition();
        }

        if (seek != -1) {
            mAudioCacheService.setSeekAndStatus(getCurrentFile(), seek, status);
        } else {
            mAudioCacheService.setStatus(getCurrentFile(), status);
        }
    }

    /**
     * Lazy lookup; onStop clears mStatusView, so the view is found again after a restart.
     */
    private void setStatusText(String value) {
        if (mStatusView == null) {
            mStatusView = findViewById(R.id.status_text);
        }

        if (mStatusView != null) {
            mStatusView.setText(value);
        }
    }

    private void setTimeCurrent(String timeString) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeString);
        }
    }

    private void setTimeTotal(String timeString) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(timeString);
        }
    }

    /**
     * STOPPED and READY show empty text; all other statuses show their localized text from
     * toString(this).
     */
    private void showStatus(CacheItem.Status value) {
        if (mStatusView == null) {
            mStatusView = findViewById(R.id.status_text);
        }

        if (mStatusView != null) {
            if ((value == CacheItem.Status.STOPPED) || (value == CacheItem.Status.READY)) {
                mStatusView.setText("");
            } else {
                mStatusView.setText(value.toString(this));
            }
        }
    }

    private void showStatusFor(String file) {
        if (mAudioCacheService != null) {
            showStatus(mAudioCacheService.getStatus(file));
        }
    }

    /**
     * Shows the item at track and makes it the page's track; an index with no item leaves
     * everything unchanged. It fills title, position text, relative date, description and status,
     * restores the saved seek and duration, then refreshes menus and controls and logs the view.
     */
    private void showTrack(int track) {
        if (mPlaylist == null) {
            return;
        }

        AudioItem item;
        item = mPlaylist.getItem(track);
        if (item != null) {
            mTrack = track;
            String title = "";
            String description = "";
            String dateString = "";
            title = item.getTitle();
            description = item.getDescription();
            // A parseable date becomes a relative span measured against now in minutes; an
            // unparseable one is shown as the raw string.
            if ((item.getDate() != null) && (item.getDate().length() > 0)) {
                Date dateDate = DateHelper.parseDate(item.getDate());
                Date now = new Date();
                if (dateDate != null) {
                    CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(
                            dateDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    dateString = timeSpan.toString();
                } else {
                    dateString = item.getDate();
                }
            }
            TextView textView = findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }

            textView = findViewById(R.id.track_text);
            if ((mTrack != -1) && (mPlaylist != null)) {
                // The shown position is 1-based: track 0 of a five-item playlist reads as 1 of 5
                // through the x_of_y resource.
                String trackString = getString(R.string.x_of_y, mTrack + 1, mPlaylist.size());
                if (textView != null) {
                    textView.setText(trackString);
                    textView.setVisibility(View.VISIBLE);
                }
            } else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            textView = findViewById(R.id.date_text);
            if ((dateString != null) && (dateString.length() > 0)) {
                if (textView != null) {
                    textView.setText(dateString);
                    textView.setVisibility(View.VISIBLE);
                }
            } else if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            textView = findViewById(R.id.description_text);
            
            if (textView != null) {
            	// A missing description is replaced by the no_description string rather than
            	// leaving stale text.
            	if (description == null) description = getString(R.string.no_description);
                textView.setText(description);
            }

            TextView artistHeadingTextView = findViewById(R.id.artist_heading);
            View artistHeadingLineView = findViewById(R.id.artist_line);
            TextView artistTextView = findViewById(R.id.artist_text);

            // With artist set to the empty string the else branch runs and the heading, divider
            // and artist text are hidden.
            String artist = "";
            if (artist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistHeadingLineView != null) {
                    artistHeadingLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistHeadingLineView != null) {
                    artistHeadingLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            showStatusFor(item.getFile());

            // The download bar stays only while this file downloads, so a bar left over from
            // another state is hidden.
            if (getStatusFor(item.getFile()) != CacheItem.Status.DOWNLOADING) {
                hideDownloadProgressBar();
            }

            setSeekFromAudioCache(item.getFile());

            // The item's duration is multiplied by 1000 to match the bar's millisecond scale: 90
            // becomes a maximum of 90000.
            if (item.getDuration() > 0) {
                setTimeTotal(MathUtils.formatCounterString(item.getDuration()));
                if (getSeekBar() != null) {
                    mSeekBar.setMax(item.getDuration() * 1000);
                }
            }

            // Menus and controls are refreshed after mTrack changes because their visibility
            // depends on the shown track.
            updateGotoPlayingTrackMenuItem();
            updateDownloadMenuItems();

            updateMediaControls();
            AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "show_track", title);
            AnalyticsUtils.trackUserEvent(
                    "Podcast" + " (" + ActionBarUtils.getActivityTitleFromIndex(this, mHomeActivityIndex, R.array.activity_000_titles) + ")",
                    "Show Track", title, null);
        }
    }

    /**
     * startService keeps the player running after this activity unbinds. When already bound,
     * onServiceConnected will not run again, so the seek bar is reattached here instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!mBound) {
            mBinding = true;
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            attachSeekBar();
        }
    }

    private void startProgress() {
    }

    /**
     * The blinking time label marks paused playback; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Reuses one Toast so repeated messages replace each other instead of queueing; null or empty
     * text shows nothing.
     */
    private void statusToast(String value) {
        if ((value != null) && (value.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(value);
                mToast.show();
            }
        }
    }

    /**
     * Same guard as pause: only acts when the service plays this page's track, marking STOPPED in
     * the cache before sending the stop intent.
     */
    private void stopCurrentTrack() {
        if ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist())
                && (mService.getCurrentTrack() == mTrack)) {
            if (mAudioCacheService != null) {
                mAudioCacheService.setStatus(getCurrentFile(), CacheItem.Status.STOPPED);
            }

            startService(new Intent(AudioService.ACTION_STOP, null,
                    getApplicationContext(), AudioService.class));
        }
    }

    private void stopProgress() {
    }

    /**
     * Resets bar and label to zero, as used for the stopped state and for state broadcasts about
     * other tracks.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }

        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }

        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Forces the label visible, since the blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if ((mBlinker != null) && (mTimeCurrent != null)) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the flags and service even when the bind had not completed, so the next onStart binds
     * afresh.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache || mBindingToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
            mService = null;
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterFileDownloaderReceiver() {
        if (mFileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the current file and invalidates the
     * options menu only when one actually changed. fromCache is true only for a streaming item not
     * yet cached. Without a cache service or playlist all three items are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean showDownload = false;
        boolean showCancelDownload = false;
        boolean showDelete = false;
        boolean changed = false;

        if ((mAudioCacheService != null) && (mPlaylist != null)) {
            String file = getCurrentFile();
            AudioItem item = mPlaylist.getItem(mTrack);
            // Local, asset and already cached files give false here, so none of the three items
            // shows for them.
            boolean fromCache = (item != null) && item.isStreaming() && !mAudioCacheService.isCached(file);
            if (mDownloadMenuItem != null) {
                showDownload = mDownloadMenuItem.isVisible();
                boolean download = fromCache && canDownload(file);
                if (showDownload != download) {
                    mDownloadMenuItem.setVisible(download);
                    changed = true;
                    showDownload = download;
                }
            }
            if (mCancelDownloadMenuItem != null) {
                showCancelDownload = mCancelDownloadMenuItem.isVisible();
                boolean cancelDownload = fromCache && isDownloading(file);
                if (showCancelDownload != cancelDownload) {
                    mCancelDownloadMenuItem.setVisible(cancelDownload);
                    changed = true;
                    showCancelDownload = cancelDownload;
                }
            }
            if (mDeleteMenuItem != null) {
                showDelete = mDeleteMenuItem.isVisible();
                boolean delete = fromCache && mAudioCacheService.isCached(getCurrentFile());
                if (showDelete != delete) {
                    mDeleteMenuItem.setVisible(delete);
                    changed = true;
                    showDelete = delete;
                }
            }
        } else {
            if (mDownloadMenuItem != null) {
                if (mDownloadMenuItem.isVisible()) {
                    mDownloadMenuItem.setVisible(showDownload);
                    changed = true;
                    showDownload = false;
                }
            }
            if (mCancelDownloadMenuItem != null) {
                if (mCancelDownloadMenuItem.isVisible()) {
                    mCancelDownloadMenuItem.setVisible(showCancelDownload);
                    changed = true;
                    showCancelDownload = false;
                }
            }
            if (mDeleteMenuItem != null) {
                if (mDeleteMenuItem.isVisible()) {
                    mDeleteMenuItem.setVisible(showDelete);
                    changed = true;
                    showDelete = false;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The item is visible when a service is bound, a track is shown, the playlists match and the
     * playlist's current track differs from the shown one; the menu is invalidated only on change.
     */
    private void updateGotoPlayingTrackMenuItem() {
        if (mGotoCurrentTrackMenuItem != null) {
            boolean showMenuItem = mGotoCurrentTrackMenuItem.isVisible();
            boolean enableMenuItem = ((mService != null) && (mTrack != -1)
                    && isSamePlaylist() && !isCurrentTrackInPlaylist());
            boolean changed = false;
            if (showMenuItem != enableMenuItem) {
                mGotoCurrentTrackMenuItem.setVisible(enableMenuItem);
                changed = true;
                showMenuItem = enableMenuItem;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Reads state from the bound service; the overload below takes the state from a broadcast
     * instead. Playing attaches the seek bar, Paused blinks the time, Stopped resets the bar, and
     * Preparing shows buffering only for uncached streams.
     */
    private void updateMediaControls() {
        if (mService != null) {
            updatePlayPauseMediaButtons(mService.isPlaying());
            AudioService.State state = mService.getState();

            if (state == AudioService.State.Playing) {
                attachSeekBar();
                stopTimeBlink();
                showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.State.Paused) {
                startTimeBlink();
                showStatus(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                stopSeekBar();
                stopTimeBlink();
                showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                stopTimeBlink();
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(mTrack);
                    if (item != null) {
                        if (item.isStreaming()
                                && ((mAudioCacheService == null) || !mAudioCacheService.isCached(item
                                .getFile()))) {
                            // Buffering text is shown only for uncached streams; local or cached
                            // files keep the previous status text while preparing.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same handling as the no-argument version, but the play buttons follow the broadcast state
     * rather than the service's isPlaying.
     */
    private void updateMediaControls(AudioService.State state) {
        updatePlayPauseMediaButtons(state == AudioService.State.Playing);

        if (state == AudioService.State.Playing) {
            attachSeekBar();
            stopTimeBlink();
            showStatus(getStatus(getCurrentFile(), CacheItem.Status.PLAYING));
        } else if (state == AudioService.State.Paused) {
            startTimeBlink();
            showStatus(CacheItem.Status.PAUSED);
        } else if (state == AudioService.State.Stopped) {
            stopSeekBar();
            stopTimeBlink();
            showStatus(getStatus(getCurrentFile(), CacheItem.Status.STOPPED));
        } else if (state == AudioService.State.Preparing) {
            stopTimeBlink();
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.getItem(mTrack);
                if (item != null) {
                    if (item.isStreaming()
                            && ((mAudioCacheService == null) || !mAudioCacheService.isCached(item
                            .getFile()))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Swaps which of the two buttons is visible and which click listener the surrounding box
     * carries, so tapping the box always does the opposite of the current state.
     */
    private void updatePlayPauseMediaButtons(boolean playing) {
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mButtonBox == null) {
            mButtonBox = findViewById(R.id.buttons);
        }
        if (mButtonBox != null) {
            mButtonBox.setOnClickListener((playing) ? mOnClickPause : mOnClickPlay);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ProgressBar mProgressBar;
    private ImageButton mStopButton;
    private SeekBar mSeekBar;
    private TextView mStatusView;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    private View mButtonBox;

    private Toast mToast;

    /**
     * Toggled by the blink runnable on each tick; its value decides whether the next tick hides or
     * shows the time label.
     */
    private boolean blinkOn;
    private Blink mBlinker;

    /* Receivers */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts. Each branch acts only when the broadcast's file equals
         * the shown file; error and status-change broadcasts carry it under FILE, the others under
         * FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.FILENAME);
                if (filename != null) {
                    // Either map file finishing loading can change cached states, so the menus are
                    // refreshed.
                    if (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if (AudioCacheService.BROADCAST_DOWNLOADING.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                    || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        hideDownloadProgressBar();
                        updateDownloadMenuItems();
                        // Shows DOWNLOADED and also persists it in the cache together with the
                        // service's current position.
                        showStatus(CacheItem.Status.DOWNLOADED);
                        setStatusAndUpdateSeek(fromFile, CacheItem.Status.DOWNLOADED);
                    }
                }


            } else if (AudioCacheService.BROADCAST_DELETED.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        // The deleted text is temporary; 4500 ms later it is replaced by the
                        // service's playing or paused state, or else by the file's cache status.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mService != null) {
                                        if (mService.isPlaying()) {
                                            showStatus(CacheItem.Status.PLAYING);
                                        } else if (mService.isPaused()) {
                                            showStatus(CacheItem.Status.PAUSED);
                                        } else if (mAudioCacheService != null) {
                                            showStatus(mAudioCacheService
                                                    .getStatus(getCurrentFile()));
                                        }
                                    } else if (mAudioCacheService != null) {
                                        showStatus(mAudioCacheService
                                                .getStatus(getCurrentFile()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independently of the delayed status restore.
                        Toast.makeText(Podcast_1613943161_9ac844d53c_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (AudioCacheService.BROADCAST_CANCELLED.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        showStatus(CacheItem.Status.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FILE);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra(AudioCacheService.ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            showStatus(CacheItem.Status.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
                String fromFile = intent.getStringExtra(AudioCacheService.FILE);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra(AudioCacheService.STATUS);
                        if (statusString != null) {
                            // valueOf requires the extra to hold an exact constant name; any other
                            // string throws IllegalArgumentException.
                            CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                            showStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts: state changes, position ticks and track changes, each checked
     * against this page's player type, playlist and track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(AudioService.STATE);
                int playerType = intent.getIntExtra(AudioService.PLAYER_TYPE, 0);
                AudioItem audioItem = intent.getParcelableExtra(AudioService.CURRENT_ITEM);
                // The state applies to this page only when the player type matches and the
                // playlist's current track is this track with the same file; otherwise the
                // controls are reset to the stopped look.
                if ((playerType == mPlayerType) && (mPlaylist != null) && (audioItem != null)
                        && (mPlaylist.getCurrentTrack() == mTrack)
                        && audioItem.hasSameFileAs(mPlaylist.getCurrentItem())) {
                    updateMediaControls(AudioService.State.valueOf(stateString));
                    // The goto item is only refreshed on Playing; other states leave it as it is.
                    if (AudioService.State.valueOf(stateString) == AudioService.State.Playing) {
                        updateGotoPlayingTrackMenuItem();
                    }
                } else {
                    stopSeekBar();
                    updatePlayPauseMediaButtons(false);
                    stopTimeBlink();
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                String fileString = intent.getStringExtra(AudioService.FILE);
                // Position ticks are applied only for the shown file and are also saved as its
                // seek, so reopening the episode resumes there.
                if (isCurrentFile(fileString)) {
                    int position = intent.getIntExtra(AudioService.SEEK_POSITION, 0);
                    if (getSeekBar() != null) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(position));
                    }
                    if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(fileString, position);
                    }
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // do nothing
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                int trackIndex = intent.getIntExtra(AudioService.TRACK_INDEX,
                        -1);
                // The -1 default is compared like any other index. The page is redrawn only when
                // the service, playing this page's player type and playlist, reports a track
                // different from the one shown.
                if (trackIndex != mTrack && (mService != null) && (mService.getPlayerType() == mPlayerType)
                        && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist())) {
                    showTrack(trackIndex);
                }
            } else if (AudioService.BROADCAST_ERROR.equals(action) && (mService != null)) {
                showStatus(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * Handles file downloader broadcasts for the shown file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                String fromFile = intent.getStringExtra(FileDownloader.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra(
                                FileDownloader.PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(FileDownloader.TOTAL_BYTES, 0);
                        // With a known total the text reads x of y and the bar moves; with a total
                        // of 0 only the downloaded size is shown and the bar is left unchanged.
                        if (totalBytes > 0) {
                            setStatusText(MathUtils.getProgressSizeString(context,
                                    progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Byte counts are longs, but ProgressBar takes ints, so they are
                            // narrowed with safeLongToInt.
                            setDownloadProgress(MathUtils.safeLongToInt(progressBytes),
                                    MathUtils.safeLongToInt(totalBytes));
                        } else {
                            setStatusText(MathUtils.getSizeString(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                String fromFile = intent.getStringExtra(FileDownloader.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        showStatus(CacheItem.Status.CANCELLED);
                        hideDownloadProgressBar();
                        updateDownloadMenuItems();
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                String fromFile = intent.getStringExtra(FileDownloader.FROM_URI);
                if ((fromFile != null) && (fromFile.length() > 0)) {
                    if (fromFile.equals(getCurrentFile())) {
                        String errorMessage = intent
                                .getStringExtra(FileDownloader.ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message,
                                    errorMessage));
                        } else {
                            showStatus(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgressBar();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Created with the activity and used only for the delayed status restore after a delete.
     */
    private final Handler mHandler = new Handler();

    private AudioServiceReceiver mAudioServiceReceiver;
    private FileDownloaderReceiver mFileDownloaderReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * Obtained in onCreate; every receiver registration and unregistration goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Reconciles this page's playlist with the playback service when it connects. If the service
     * holds a playlist with the same id, the page adopts the service's object; otherwise the
     * service gets this playlist unless it is preparing, playing or paused. With no playlist of
     * its own, the page adopts the service's playlist when player type and activity match and
     * shows its current track.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder localService) {
            // The binder must be the app's LocalBinder; the cast fails for any other binder.
            mService = (AudioService) ((LocalBinder) localService).getService();

            if (mService == null) {
                return;
            }

            mBound = true;

            // Runs before the playlist reconciliation below, so it compares against mPlaylist as
            // it was when the service connected.
            attachSeekBar();

            if (mPlaylist != null) {
                Playlist servicePlaylist = mService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        // Taking the service's object means the current-track index read elsewhere
                        // follows what the service plays.
                        mPlaylist = servicePlaylist;
                    } else {
                        // A busy service keeps its own playlist, so opening another podcast does
                        // not interrupt playback.
                        AudioService.State playerState = servicePlaylist.getPlayerState();
                        if ((playerState != AudioService.State.Preparing) && (playerState != AudioService.State.Playing)
                                && (playerState != AudioService.State.Paused)) {
                            mService.setPlaylist(mPlaylist);
                            mService.setPlayerType(mPlayerType);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                }

                // Menu visibility depends on the service, which has only now become available.
                supportInvalidateOptionsMenu();

                boolean playing = false;
                if (mService != null)
                {
                	// playing is true only when this track is the playlist's current track and the
                	// service is paused; together with the same-file check it resumes the blinking
                	// time after returning to a paused episode.
                	playing = (mPlaylist.getCurrentTrack() == mTrack) && (mService.mState == AudioService.State.Paused);
                    if (playing) {
                        AudioItem item = mPlaylist.getCurrentItem();
                        if ((item != null) && item.hasSameFileAs(mService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }

            } else {
                Playlist servicePlaylist = mService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    int playerType = mService.getPlayerType();

                    if (playerType == mPlayerType) {
                        String activityClassName = getClass().getName();
                        // The service's playlist is accepted when it records this activity's class
                        // name, or when its playlist id appears in the class name.
                        boolean samePlaylistType = activityClassName
                                .equals(servicePlaylist.getActivityClassName())
                                || activityClassName.contains(servicePlaylist.getPlaylistId());
                        if (samePlaylistType) {
                            mPlaylist = servicePlaylist;
                            showTrack(mPlaylist.getCurrentTrack());
                        }
                    }
                }
            }
        }

        // Clears the service but not mBinding, so unbindFromAudioService still unbinds on stop.
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mService = null;
        }
    };

    /**
     * On connect the cache service is pointed at the current map file and the old one is merged
     * in, then the status, saved seek and menus of the shown file are refreshed.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "mAudioCacheConnection";

        public void onServiceConnected(ComponentName className, IBinder localService) {
            mAudioCacheService = (AudioCacheService) ((LocalBinder) localService).getService();
            mBoundToCache = true;
            if (mAudioCacheService != null) {
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(mTrack);

                    if (item != null) {
                        showStatusFor(item.getFile());
                        // When the service is on this track its live position wins, so the saved
                        // seek is restored only otherwise.
                        boolean playing = ((mService != null)
                                && mPlaylist.hasSameIds(mService.getPlaylist()) && (mService
                                .getCurrentTrack() == mTrack));
                        if (!playing) {
                            setSeekFromAudioCache(item.getFile());
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };

    /**
     * Refreshes the bar from the service once a second. It returns early without a bar or service,
     * or when the service neither plays nor is paused; when paused it updates once and stops
     * rescheduling.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            // Parsed as: no bar, or no service, or (not playing and not paused).
            if (mSeekBar == null || mService == null || !mService.isPlaying() && !mService.isPaused()) {
                return;
            }

            boolean playing = ((mPlaylist != null)
                    && mPlaylist.hasSameIds(mService.getPlaylist()) && (mService.getCurrentTrack() == mTrack));
            if (playing) {
                int progress = mService.getCurrentPosition();
                if (progress > 0) {
                    mSeekBar.setProgress(progress);
                    setTimeCurrent(MathUtils.formatCounterStringFromMillisecs(progress));
                } else {
                    mSeekBar.setProgress(0);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
            }

            if (mService.isPlaying()) {
                mSeekBar.postDelayed(onEverySecond, 1000);
            }
        }
    };

    /**
     * Runs the context menu actions; each returns true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
    	AudioItem audioItem;
    	int requestCode;
    	PendingIntent pendingIntent;
    	
        switch (item.getItemId()) {
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    audioItem = mPlaylist.getItem(mTrack);
                    if (audioItem != null) {
		                requestCode = RequestCode.getNext();
		                pendingIntent = Podcast_1613943161_9ac844d53c.getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, mTrack, audioItem.getTitle(), requestCode, 0);
		                // Without a bound cache service the same request is sent as an
		                // ACTION_DOWNLOAD intent carrying the autoplay flag and pending intent, so
		                // it works before the connection completes.
		                if (mAudioCacheService != null) {
		                    mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, true,
		                            pendingIntent);
		                } else {
		                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null,
		                            getApplicationContext(), AudioCacheService.class);
		                    downloadIntent.putExtra(AudioCacheService.FROM_URI, getCurrentFile());
		                    downloadIntent.putExtra(AudioCacheService.AUTOPLAY, true);
		                    downloadIntent.putExtra(AudioCacheService.AUTOPLAY_INTENT,
		                            pendingIntent);
		                    startService(downloadIntent);
		                }
		                AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
		                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
		                        "Podcast_1613943161_9ac844d53c", null);
		            }
                }
                return true;
            // A plain download: the direct call passes false for the third argument and the intent
            // path sends AUTOPLAY false.
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mAudioCacheService != null) {
                    mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra(AudioCacheService.FROM_URI, getCurrentFile());
                    downloadIntent.putExtra(AudioCacheService.AUTOPLAY, false);
                    startService(downloadIntent);
                }
                return true;
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mAudioCacheService != null) {
                    mAudioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Streams regardless of the default play mode, unlike the Play entry.
            case ID_CONTEXT_MENU_STREAM:
                playCurrentTrack(PlayMode.STREAM);
                AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                        "Podcast_1613943161_9ac844d53c", null);
                return true;
            case ID_CONTEXT_MENU_PLAY:
                playCurrentTrack(mDefaultPlayMode);
                AndromoFirebaseAnalytics.recordEvent("podcast_episode_event", "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play",
                        "Podcast_1613943161_9ac844d53c", null);
                return true;
            case ID_CONTEXT_MENU_PAUSE:
                if (isCurrentTrackInService()) {
                    pauseCurrentTrack();
                }
                return true;
            // Stops whatever track the service plays from this playlist, not only the shown one.
            case ID_CONTEXT_MENU_STOP:
                if (isSamePlaylist()) {
	                Intent stopIntent = new Intent(AudioService.ACTION_STOP, null,
	                        getApplicationContext(), AudioService.class);
	                startService(stopIntent);
                }
                return true;
            case ID_CONTEXT_MENU_REWIND:
                if (isSamePlaylist()) {
	                // isSamePlaylist ensures mService is non-null here. The seek goes to 0 in the
	                // service, the saved seek of the playlist's current item is cleared, and the
	                // bar is reset only when the service is on this track.
	                mService.seekTo(0);
	
	                if ((mAudioCacheService != null) && (mPlaylist != null)) {
	                    AudioItem currentItem = mPlaylist.getCurrentItem();
	                    if (currentItem != null) {
	                        mAudioCacheService.setSeek(currentItem.getFile(), 0);
	                    }
	                }
	                if (getSeekBar() != null && isCurrentTrackInService()) {
	                    mSeekBar.setProgress(0);
	                    setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                }
                return true;
            // Without a bound cache service the delete is sent as an ACTION_DELETE intent naming
            // the current file.
            case ID_CONTEXT_MENU_DELETE:
                if (mAudioCacheService != null) {
                    mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra(AudioCacheService.FROM_URI, getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1613943161_9ac844d53c_activity_title);

        // Inflates the media controls layout into the stub once per creation.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);

            // INVALID_POSITION is -1, the same as View.NO_ID, so the inflated root keeps the id it
            // has in its own layout.
            stub.setInflatedId(AdapterView.INVALID_POSITION);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }

        // Play, pause and the button box all open the same context menu on long press.
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(mOnClickPlay);
            registerForContextMenu(mPlayButton);
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(mOnClickPause);
            registerForContextMenu(mPauseButton);
        }

        if (mButtonBox == null) {
            mButtonBox = findViewById(R.id.buttons);
        }
        if (mButtonBox != null) {
            registerForContextMenu(mButtonBox);
        }

        if (mHomeActivityIndex == -1) {
            mHomeActivityIndex = ActionBarUtils.getIndexFromFullyQualifiedClassName(this, "org.Lanrenix.Ali_abdEl_Salam_AlYousef.Podcast_1613943161_9ac844d53c");
        }

        // Only mTrack is restored here; onStart loads the playlist and shows this track.
        if (savedInstanceState != null) {
            mTrack = savedInstanceState.getInt("Track");
            if (mPlaylist != null && mTrack != -1) {
                showTrack(mTrack);
            }
        }

        if ((mPlaylist != null) && (mTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                mPlaylist = Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist();
                showTrack(track);
            }
        }

        AdManager.insertBannerAd(this, findViewById(R.id.contentAdLayout), false);

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's colors; onToolbarSwatchReady can replace them later.
        setMediaControlColors(-1);
    }

    /**
     * Without a bound cache service and a playlist only the header is set. Uncached streams get
     * download, cancel, stream, pause and stop entries as their states allow; local or cached
     * files get play, pause and stop. Rewind appears for a bar position above zero and delete for
     * a cached file.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((mAudioCacheService != null) && (mPlaylist != null)) {
            AudioItem item = mPlaylist.getItem(mTrack);

            if ((item != null) && item.isStreaming() && !mAudioCacheService.isCached(getCurrentFile())) {
                // Download entries need mDownloadEnabled as well as a downloadable status.
                if (mDownloadEnabled && canDownload(getCurrentFile())) {
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isDownloadingOrQueued(getCurrentFile())) {
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentFile())) {
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STREAM,
                            R.string.audio_context_menu_stream);
                }

                // Pause and stop need the service to be on this track, not only on this playlist.
                if (isCurrentTrackInService() && mService.isPlaying()) {
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackInService() && (mService.isPlaying() || mService.isPaused())) {
                    addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Without a service isCurrentTrackInService is false, so the condition
                // short-circuits before mService is used and Play is always added.
                if (mService == null) {
                    if (!isCurrentTrackInService() || !mService.isPlaying()) {
                        addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackInService() || !mService.isPlaying()) {
                        addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackInService() && mService.isPlaying()) {
                        addIfNotInContextMenu(menu, ID_CONTEXT_MENU_PAUSE,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackInService() && (mService.isPlaying() || mService.isPaused())) {
                        addIfNotInContextMenu(menu, ID_CONTEXT_MENU_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar has moved past zero.
            if (mSeekBar != null && mSeekBar.getProgress() > 0) {
                addIfNotInContextMenu(menu, ID_CONTEXT_MENU_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            if (mAudioCacheService.isCached(getCurrentFile())) {
                addIfNotInContextMenu(menu, ID_CONTEXT_MENU_DELETE,
                        R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * Captures the download, cancel, delete and goto items for the update methods, then keeps or
     * removes share according to bOptionsMenuShareEnabled.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        mGotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        mDownloadMenuItem = menu.findItem(R.id.download);
        mCancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        mDeleteMenuItem = menu.findItem(R.id.delete);

        if (bOptionsMenuShareEnabled) {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.insertBannerAd(this, findViewById(R.id.contentAdLayout), false);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent replaces the stored one; the playlist is reloaded when the manager has
     * one and the given track is shown when present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist();
            if (playlist != null) {
                mPlaylist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) { 
    	Intent intent;
    	
        switch (item.getItemId()) {
            // Share builds its text from the shown item at the moment it is chosen.
            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Same download path as the context Download entry: a direct call when bound, else an
            // ACTION_DOWNLOAD intent without autoplay.
            case R.id.download:
                if (mAudioCacheService != null) {
                    mAudioCacheService.downloadAndAddToCache(getCurrentFile(), false, false);
                } else {
                    Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra(AudioCacheService.FROM_URI, getCurrentFile());
                    downloadIntent.putExtra(AudioCacheService.AUTOPLAY, false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (mAudioCacheService != null) {
                    mAudioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Like the context entries, stop and rewind act whenever the service is on this
            // playlist; the bar is reset only when it is on this track.
            case R.id.stop:
                if (isSamePlaylist()) {
	                Intent stopIntent = new Intent(AudioService.ACTION_STOP, null,
	                        getApplicationContext(), AudioService.class);
	                startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                if (isSamePlaylist()) {
                mService.seekTo(0);

                if ((mAudioCacheService != null) && (mPlaylist != null)) {
                    AudioItem audioItem = mPlaylist.getCurrentItem();
                    if (audioItem != null) {
                        mAudioCacheService.setSeek(audioItem.getFile(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackInService()) {
                    mSeekBar.setProgress(0);
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                }
                return true;
            case R.id.delete:
                if (mAudioCacheService != null) {
                    mAudioCacheService.deleteAndRemoveFromCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra(AudioCacheService.FROM_URI, getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            // Jumps the page to the playlist's current track, with a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                if (mPlaylist != null) {
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();

    }

    /**
     * Recomputes the goto, download, cancel and delete items from scratch each time the menu is
     * prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mGotoCurrentTrackMenuItem != null) {
            if ((mPlaylist != null) && (mService != null)) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                int currentTrack = mPlaylist.getCurrentTrack();
                // Goto is offered only when the service plays from this playlist and its current
                // track differs from the shown one.
                mGotoCurrentTrackMenuItem.setVisible(samePlaylist && (currentTrack != -1)
                        && (currentTrack != mTrack));
            } else {
                mGotoCurrentTrackMenuItem.setVisible(false);
            }
        }

        // Without mDownloadEnabled, a bound cache service and a playlist, all three download items
        // are hidden.
        if (mDownloadEnabled && (mAudioCacheService != null) && (mPlaylist != null)) {
            String file = getCurrentFile();
            AudioItem item = mPlaylist.getItem(mTrack);
            boolean fromCache = (item != null) && item.isStreaming() && !mAudioCacheService.isCached(file);
            if (mDownloadMenuItem != null) {
                mDownloadMenuItem.setVisible(fromCache && canDownload(file));
            }
            if (mCancelDownloadMenuItem != null) {
                mCancelDownloadMenuItem.setVisible(fromCache && isDownloadingOrQueued(file));
            }
            if (mDeleteMenuItem != null) {
                mDeleteMenuItem.setVisible(fromCache && mAudioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (mDownloadMenuItem != null) {
                mDownloadMenuItem.setVisible(false);
            }
            if (mCancelDownloadMenuItem != null) {
                mCancelDownloadMenuItem.setVisible(false);
            }
            if (mDeleteMenuItem != null) {
                mDeleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    public void onResume() {
        super.onResume();

    }

    public void onSaveInstanceState(Bundle savedInstanceState) { 
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown track so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt("Track", mTrack);
    }

    /**
     * Order matters: the playlist and track are set first, so the bind callbacks and receivers
     * registered afterwards see the right mTrack. Binding is asynchronous, so attachSeekBar at the
     * end only finds the bar; the full sync happens in onServiceConnected.
     */
    public void onStart() { 
        super.onStart();

        // Reuses the playlist kept from a previous start; otherwise it is taken from the playlist
        // manager.
        if (mPlaylist == null) {
            mPlaylist = Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist();
        }
        
        if (mPlaylist != null) {
            int track;
            // A track already shown or restored wins over the launch intent's TRACK_INDEX.
            if (mTrack != -1) {
                track = mTrack;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Read on each start so a play mode changed in preferences applies on return.
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        bindToAudioService();
        bindToAudioCache();

        registerAudioServiceReceiver();
        registerFileDownloaderReceiver();
        registerAudioCacheServiceReceiver();

        attachSeekBar();
    }

    public void onStop() { 
        super.onStop();

        // Saved before unbinding, because unbindFromAudioCache sets mAudioCacheService to null.
        AudioCacheService.saveAudioCacheIfChanged(this, mAudioCacheService);

        unbindFromAudioService();
        unbindFromAudioCache();

        unregisterAudioServiceReceiver();
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheServiceReceiver();

        // Cleared so the lazy lookups find fresh views after a restart.
        mStatusView = null;
        mSeekBar = null;

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Applies the swatch background first, then uses the swatch text color for icons and
        // labels.
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(textColor);
    }

    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }

    {
        // The time label blinks every 500 ms while paused by flipping its visibility; blinkOn only
        // flips when the label exists.
        mBlinker = new Blink(500, new Runnable() {
            @Override
            public void run() {
                if (mTimeCurrent != null) {
                    mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }
}
