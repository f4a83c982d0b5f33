package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One playable track: its file (an asset name, a device path or a URL), the texts shown for it and
 * the kind of source. Immutable; made with {@link Builder}. Parcelable so it can travel in intents.
 */
public class AudioItem implements Parcelable {
	/**
	 * URI is a remote stream and SHOUTCAST a Shoutcast stream; ASSET is bundled with the app and
	 * EXTERNAL is a file on the device.
	 */
	public enum TrackType {
		URI, ASSET, EXTERNAL, SHOUTCAST;

		public boolean isShoutcast() {
			return this == SHOUTCAST;
		}
	}

	private static final AudioItem EMPTY_ITEM = new Builder().build();

	private final String mFile;
	private final String mTitle;
	private final String mDescription;
	private final String mDate;
	private final int mDuration;
	private final String mArtist;
	private final String mAlbum;
	private final TrackType mTrackType;

	private AudioItem(Builder b) {
		mFile = b.mFile;
		mTitle = b.mTitle;
		mDescription = b.mDescription;
		mDate = b.mDate;
		mDuration = b.mDuration;
		mArtist = b.mArtist;
		mAlbum = b.mAlbum;
		mTrackType = b.mTrackType != null ? b.mTrackType : TrackType.URI;
	}

	public static AudioItem emptyItem() {
		return EMPTY_ITEM;
	}

	public String getFile() {
		return mFile;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * The date text as the feed gives it.
	 */
	public String getDate() {
		return mDate;
	}

	/**
	 * Whole seconds; 0 when unknown.
	 */
	public int getDuration() {
		return mDuration;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public TrackType getTrackType() {
		return mTrackType;
	}

	public boolean isAsset() {
		return mTrackType == TrackType.ASSET;
	}

	public boolean isExternal() {
		return mTrackType == TrackType.EXTERNAL;
	}

	public boolean isShoutcast() {
		return mTrackType == TrackType.SHOUTCAST;
	}

	/**
	 * True for remote sources: a URI or a Shoutcast stream.
	 */
	public boolean isStreaming() {
		return mTrackType == TrackType.URI || mTrackType == TrackType.SHOUTCAST;
	}

	public boolean hasSameFileAs(AudioItem item) {
		return haveSameFile(this, item);
	}

	/**
	 * A trailing slash is ignored, so "a/b/" and "a/b" match. False when either item or file is null.
	 */
	public static boolean haveSameFile(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.mFile == null) {
			return false;
		}
		return trimTrailingSlash(a.mFile).equals(trimTrailingSlash(b.mFile));
	}

	public static String trimTrailingSlash(String s) {
		if (s != null && s.endsWith("/")) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return TextUtils.equals(mFile, other.mFile) && TextUtils.equals(mTitle, other.mTitle)
				&& TextUtils.equals(mDescription, other.mDescription)
				&& TextUtils.equals(mDate, other.mDate) && mDuration == other.mDuration
				&& TextUtils.equals(mArtist, other.mArtist) && TextUtils.equals(mAlbum, other.mAlbum)
				&& mTrackType == other.mTrackType;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {mFile, mTitle, mDescription, mDate, mDuration, mArtist,
				mAlbum, mTrackType});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFile);
		dest.writeString(mTitle);
		dest.writeString(mDescription);
		dest.writeString(mDate);
		dest.writeInt(mDuration);
		dest.writeString(mArtist);
		dest.writeString(mAlbum);
		dest.writeString(mTrackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new Builder().setFile(in.readString()).setTitle(in.readString())
					.setDescription(in.readString()).setDate(in.readString()).setDuration(in.readInt())
					.setArtist(in.readString()).setAlbum(in.readString())
					.setTrackType(TrackType.valueOf(in.readString())).build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * Builds an item, empty or starting from a copy of another (null gives an empty one).
	 */
	public static class Builder {
		private String mFile;
		private String mTitle;
		private String mDescription;
		private String mDate;
		private int mDuration;
		private String mArtist;
		private String mAlbum;
		private TrackType mTrackType = TrackType.URI;

		public Builder() {
		}

		public Builder(AudioItem item) {
			if (item != null) {
				mFile = item.mFile;
				mTitle = item.mTitle;
				mDescription = item.mDescription;
				mDate = item.mDate;
				mDuration = item.mDuration;
				mArtist = item.mArtist;
				mAlbum = item.mAlbum;
				mTrackType = item.mTrackType;
			}
		}

		public Builder setFile(String file) {
			mFile = file;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public Builder setDate(String date) {
			mDate = date;
			return this;
		}

		public Builder setDuration(int seconds) {
			mDuration = seconds;
			return this;
		}

		public Builder setArtist(String artist) {
			mArtist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			mAlbum = album;
			return this;
		}

		public Builder setTrackType(TrackType trackType) {
			mTrackType = trackType;
			return this;
		}

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
