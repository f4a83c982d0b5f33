package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current track (-1 for none), the state of the player
 * that plays it and its repeat and playlist modes. The activity class name is the page that shows
 * the playlist; the folder is the asset folder of its bundled files (empty when there is none).
 */
public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK}

	public enum PlaylistMode {SEQUENTIAL}

	/**
	 * MANUAL is a user's skip; AUTOMATIC is the move after a finished track.
	 */
	public enum AdvanceType {MANUAL, AUTOMATIC}

	private final String mPlaylistId;
	private final String mActivityClassName;
	private final String mFolder;
	private final List<AudioItem> mItems;
	private int mCurrentTrack = -1;
	private AudioService.State mPlayerState = AudioService.State.Stopped;
	private RepeatMode mRepeatMode = RepeatMode.OFF;
	private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;

	public Playlist(String playlistId, String activityClassName, String folder, List<AudioItem> items) {
		mPlaylistId = playlistId;
		mActivityClassName = activityClassName;
		mFolder = folder;
		mItems = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
	}

	public String getPlaylistId() {
		return mPlaylistId;
	}

	public String getActivityClassName() {
		return mActivityClassName;
	}

	public String getFolder() {
		return mFolder;
	}

	public int size() {
		return mItems.size();
	}

	public boolean isValidTrack(int track) {
		return track >= 0 && track < mItems.size();
	}

	/**
	 * null when the index is out of range.
	 */
	public AudioItem getItem(int track) {
		return isValidTrack(track) ? mItems.get(track) : null;
	}

	public int getCurrentTrack() {
		return mCurrentTrack;
	}

	public void setCurrentTrack(int track) {
		mCurrentTrack = track;
	}

	/**
	 * null when there is no current track.
	 */
	public AudioItem getCurrentItem() {
		return getItem(mCurrentTrack);
	}

	/**
	 * Moves to the next track; from no track to the first. After the last track a MANUAL advance
	 * wraps to the first, an AUTOMATIC one ends with no track and returns false.
	 */
	public boolean advanceToNextTrack(AdvanceType type) {
		if (mItems.isEmpty()) {
			mCurrentTrack = -1;
			return false;
		}
		if (mCurrentTrack >= mItems.size() - 1) {
			mCurrentTrack = type == AdvanceType.AUTOMATIC ? -1 : 0;
		} else {
			mCurrentTrack = mCurrentTrack < 0 ? 0 : mCurrentTrack + 1;
		}
		return mCurrentTrack != -1;
	}

	/**
	 * Moves one track back, staying at the first.
	 */
	public void goToPreviousTrack() {
		if (mItems.isEmpty()) {
			mCurrentTrack = -1;
		} else {
			mCurrentTrack = Math.max(0, Math.min(mCurrentTrack, mItems.size()) - 1);
		}
	}

	/**
	 * Called when the current track has played to its end. Returns true when there is a track to
	 * play next: the same one with ONE_TRACK, else the following one. At the last track the playlist
	 * is left with no current track and false is returned.
	 */
	public boolean onTrackFinished() {
		if (mRepeatMode == RepeatMode.ONE_TRACK && isValidTrack(mCurrentTrack)) {
			return true;
		}
		return advanceToNextTrack(AdvanceType.AUTOMATIC);
	}

	public boolean hasSamePlaylistId(Playlist other) {
		return other != null && mPlaylistId != null && mPlaylistId.equals(other.mPlaylistId);
	}

	/**
	 * Same playlist id and the same item files in the same order.
	 */
	public boolean hasSameIds(Playlist other) {
		if (!hasSamePlaylistId(other) || mItems.size() != other.mItems.size()) {
			return false;
		}
		for (int i = 0; i < mItems.size(); i++) {
			if (!AudioItem.haveSameFile(mItems.get(i), other.mItems.get(i))) {
				return false;
			}
		}
		return true;
	}

	public AudioService.State getPlayerState() {
		return mPlayerState;
	}

	public void setPlayerState(AudioService.State playerState) {
		mPlayerState = playerState;
	}

	public RepeatMode getRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		mRepeatMode = repeatMode;
	}

	public PlaylistMode getPlaylistMode() {
		return mPlaylistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		mPlaylistMode = playlistMode;
	}
}
