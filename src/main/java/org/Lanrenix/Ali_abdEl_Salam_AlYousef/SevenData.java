package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * The status line of a Shoutcast server's /7.html: current listeners, stream status (1 online),
 * peak listeners, max listeners, unique listeners, bitrate and song title, comma-separated. The
 * title may itself hold commas. {@link #emptyItem()} stands for no data.
 */
public class SevenData {
	private static final SevenData EMPTY_ITEM = new SevenData(0, null);

	private final int mStreamStatus;
	private final String mSongTitle;

	private SevenData(int streamStatus, String songTitle) {
		mStreamStatus = streamStatus;
		mSongTitle = songTitle;
	}

	public static SevenData emptyItem() {
		return EMPTY_ITEM;
	}

	public boolean isStreamOnline() {
		return mStreamStatus == 1;
	}

	public String getSongTitle() {
		return mSongTitle;
	}

	/**
	 * Parses a /7.html body; HTML tags around the line are dropped. Returns null when the body holds
	 * no such line.
	 */
	static SevenData parse(String body) {
		if (body == null) {
			return null;
		}
		for (String line : body.replaceAll("<[^>]*>", "\n").split("\n")) {
			String[] fields = line.trim().split(",", 7);
			if (fields.length == 7) {
				try {
					for (int i = 0; i < 6; i++) {
						Integer.parseInt(fields[i].trim());
					}
				} catch (NumberFormatException e) {
					continue;
				}
				return new SevenData(Integer.parseInt(fields[1].trim()), fields[6].trim());
			}
		}
		return null;
	}
}
