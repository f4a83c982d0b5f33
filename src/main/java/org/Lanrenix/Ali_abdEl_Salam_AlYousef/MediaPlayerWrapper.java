/*
 * Wraps one MediaPlayer at a time and mirrors its state in mState. Each command method calls the
 * player and then sets the state that command leads to. The callbacks installed in createPlayer
 * set PREPARED, PLAYBACK_COMPLETED or ERROR before passing the event on to the listener set on the
 * wrapper. Callers ask canPerform before a command so they avoid calls MediaPlayer rejects in its
 * current state. getNewMediaPlayer swaps in a new player that keeps the wrapper's listeners and
 * wake mode, while calls made through unprotected() bypass the tracking.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps a {@link MediaPlayer} and keeps track of its state, so that {@link #canPerform(Action)}
 * can tell from MediaPlayer's documented state table whether an action is valid now. Commands
 * (not queries) are recorded as the last action. Listeners set here are called after the state has
 * been updated.
 */
public class MediaPlayerWrapper {
	public enum State {
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, END, ERROR
	}

	public enum Action {
		GET_CURRENT_POSITION, PAUSE, PREPARE_ASYNC, RELEASE, RESET,
		SEEK_TO, SET_AUDIO_ATTRIBUTES, SET_AUDIO_STREAM_TYPE, SET_DATA_SOURCE, SET_LOOPING,
		SET_VOLUME, SET_WAKE_MODE, START, STOP
	}

	/**
	 * States that allow start and seekTo; STOP also accepts STOPPED on top of these.
	 */
	private static final EnumSet<State> PLAYABLE = EnumSet.of(State.PREPARED, State.STARTED,
			State.PAUSED, State.PLAYBACK_COMPLETED);
	/**
	 * States that allow the queries and setters such as setVolume: every state but PREPARING, END
	 * and ERROR.
	 */
	private static final EnumSet<State> CONFIGURABLE = EnumSet.of(State.IDLE, State.INITIALIZED,
			State.STOPPED, State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);

	private MediaPlayer mPlayer;
	private State mState;
	private Action mLastAction;
	/**
	 * Path or URL of the current source; null for a descriptor source and after reset.
	 */
	private String mDataSource;
	private boolean mAssetDataSource;
	/**
	 * Kept with mWakeMode so that each player made by createPlayer gets the same wake mode.
	 */
	private Context mWakeContext;
	private int mWakeMode;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	public MediaPlayerWrapper() {
		createPlayer();
	}

	/**
	 * Used by the constructor and by getNewMediaPlayer. It resets the state and source fields,
	 * while the listeners and wake mode stay because they live on the wrapper.
	 */
	private void createPlayer() {
		mPlayer = new MediaPlayer();
		mState = State.IDLE;
		mDataSource = null;
		mAssetDataSource = false;
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The state is set before forwarding, so a listener that calls canPerform(START)
				// already gets true.
				mState = State.PREPARED;
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mp);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mState = State.PLAYBACK_COMPLETED;
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mState = State.ERROR;
				// With no listener false is returned, and MediaPlayer then also calls the
				// completion callback, which moves the state on to PLAYBACK_COMPLETED.
				return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
			}
		});
		mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if (mOnSeekCompleteListener != null)
					mOnSeekCompleteListener.onSeekComplete(mp);
			}
		});
		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
			}
		});
		// Reapplies a wake mode set earlier; on the first creation the context is still null.
		if (mWakeContext != null) {
			mPlayer.setWakeMode(mWakeContext, mWakeMode);
		}
	}

	/**
	 * Releases the current player and goes on with a fresh, idle one that has the same listeners
	 * and wake mode.
	 */
	public MediaPlayer getNewMediaPlayer() {
		// release sets END and records RELEASE; createPlayer then sets IDLE, and the last action
		// is cleared so it names nothing done on the new player.
		release();
		createPlayer();
		mLastAction = null;
		return mPlayer;
	}

	/**
	 * The wrapped player itself; calls made on it directly are not tracked.
	 */
	public MediaPlayer unprotected() {
		return mPlayer;
	}

	public State getState() {
		return mState;
	}

	public Action getLastAction() {
		return mLastAction;
	}

	/**
	 * Whether the action is valid in the current state, per the MediaPlayer state table. Preparing
	 * is in no valid set of that table, so nothing but release and setWakeMode runs then.
	 */
	public boolean canPerform(Action action) {
		// For example, after stop() the state is STOPPED, so START gives false and PREPARE_ASYNC
		// gives true: the player must be prepared again before it plays.
		switch (action) {
			case RELEASE:
			case SET_WAKE_MODE:
				return true;
			case RESET:
				// Allowed in ERROR too, which is the way back to IDLE after an error.
				return mState != State.PREPARING && mState != State.END;
			case SET_DATA_SOURCE:
				return mState == State.IDLE;
			case PREPARE_ASYNC:
				return mState == State.INITIALIZED || mState == State.STOPPED;
			case START:
			case SEEK_TO:
				return PLAYABLE.contains(mState);
			case PAUSE:
				return mState == State.STARTED || mState == State.PAUSED
						|| mState == State.PLAYBACK_COMPLETED;
			case STOP:
				return PLAYABLE.contains(mState) || mState == State.STOPPED;
			case GET_CURRENT_POSITION:
			case SET_AUDIO_ATTRIBUTES:
			case SET_AUDIO_STREAM_TYPE:
			case SET_LOOPING:
			case SET_VOLUME:
				return CONFIGURABLE.contains(mState);
			default:
				return false;
		}
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public boolean isPaused() {
		return mState == State.PAUSED;
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	/**
	 * True when the source was set from a file descriptor (a bundled asset).
	 */
	public boolean isAssetDataSource() {
		return mAssetDataSource;
	}

	/**
	 * True for an http, https or rtsp URL.
	 */
	public boolean isRemoteDataSource() {
		return NetUtils.isRemoteSpec(mDataSource);
	}

	/**
	 * True for a local path or a file: URI.
	 */
	public boolean isExternalDataSource() {
		// The file: prefix is matched ignoring case; descriptor sources have a null path and give
		// false.
		return mDataSource != null
				&& (mDataSource.startsWith("/") || mDataSource.regionMatches(true, 0, "file:", 0, 5));
	}

	public boolean isDataSourceFromPath(String folder) {
		// A plain string prefix test on the source path, false when either side is null.
		return mDataSource != null && folder != null && mDataSource.startsWith(folder);
	}

	public void setDataSource(String path) throws IOException {
		// The action is recorded before the call, so after a throw it names the failed command
		// while the state and source stay as they were.
		mLastAction = Action.SET_DATA_SOURCE;
		mPlayer.setDataSource(path);
		mDataSource = path;
		mAssetDataSource = false;
		mState = State.INITIALIZED;
	}

	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		mLastAction = Action.SET_DATA_SOURCE;
		mPlayer.setDataSource(fd, offset, length);
		// A descriptor source has no path, so the path-based checks give false for it.
		mDataSource = null;
		mAssetDataSource = true;
		mState = State.INITIALIZED;
	}

	public void setAudioAttributes(AudioAttributes attributes) {
		mLastAction = Action.SET_AUDIO_ATTRIBUTES;
		mPlayer.setAudioAttributes(attributes);
	}

	@SuppressWarnings("deprecation")
	public void setAudioStreamType(int streamType) {
		mLastAction = Action.SET_AUDIO_STREAM_TYPE;
		mPlayer.setAudioStreamType(streamType);
	}

	public void setWakeMode(Context context, int mode) {
		mLastAction = Action.SET_WAKE_MODE;
		mWakeContext = context;
		mWakeMode = mode;
		mPlayer.setWakeMode(context, mode);
	}

	public void setLooping(boolean looping) {
		mLastAction = Action.SET_LOOPING;
		mPlayer.setLooping(looping);
	}

	public void setVolume(float left, float right) {
		mLastAction = Action.SET_VOLUME;
		mPlayer.setVolume(left, right);
	}

	public void prepareAsync() {
		mLastAction = Action.PREPARE_ASYNC;
		mPlayer.prepareAsync();
		// Stays PREPARING until the prepared callback sets PREPARED or the error callback sets
		// ERROR.
		mState = State.PREPARING;
	}

	public void start() {
		mLastAction = Action.START;
		mPlayer.start();
		mState = State.STARTED;
	}

	public void pause() {
		mLastAction = Action.PAUSE;
		mPlayer.pause();
		mState = State.PAUSED;
	}

	public void stop() {
		mLastAction = Action.STOP;
		mPlayer.stop();
		mState = State.STOPPED;
	}

	public void seekTo(int msec) {
		mLastAction = Action.SEEK_TO;
		// Seeking keeps the state; the end of the seek comes through the seek-complete listener.
		mPlayer.seekTo(msec);
	}

	public void reset() {
		mLastAction = Action.RESET;
		mPlayer.reset();
		// Back to IDLE with no source, so setDataSource is valid again.
		mState = State.IDLE;
		mDataSource = null;
		mAssetDataSource = false;
	}

	public void release() {
		mLastAction = Action.RELEASE;
		mPlayer.release();
		// After END only release and setWakeMode pass canPerform; getNewMediaPlayer is the way to
		// a usable player.
		mState = State.END;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		// The wrapper callbacks read the listener fields when an event fires, so a listener set
		// here serves the current player and every later one.
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}
}
