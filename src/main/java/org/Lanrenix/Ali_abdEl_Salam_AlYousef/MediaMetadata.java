package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Metadata read from a media file; {@link #emptyItem()} stands for none.
 */
public class MediaMetadata {
	private static final MediaMetadata EMPTY_ITEM = new MediaMetadata(null);

	private final String mTitle;

	public MediaMetadata(String title) {
		mTitle = title;
	}

	public static MediaMetadata emptyItem() {
		return EMPTY_ITEM;
	}

	public String getTitle() {
		return mTitle;
	}
}
