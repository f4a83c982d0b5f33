package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import java.util.HashMap;

/**
 * Map helpers.
 */
public class MapUtils {
	private MapUtils() {
	}

	/**
	 * A HashMap whose capacity holds the expected number of entries without rehashing.
	 */
	public static <K, V> HashMap<K, V> newHashMapForExpectedSize(int expectedSize) {
		return new HashMap<K, V>(expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f));
	}
}
