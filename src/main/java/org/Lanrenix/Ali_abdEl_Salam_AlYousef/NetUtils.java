package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers.
 */
public class NetUtils {
	private NetUtils() {
	}

	/**
	 * True when the active network is metered, or when there is no connected network.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConstrained(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return true;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected() || cm.isActiveNetworkMetered();
	}

	/**
	 * True for an http, https or rtsp URL.
	 */
	static boolean isRemoteSpec(String spec) {
		return spec != null && spec.matches("(?is)(https?|rtsp)://.*");
	}
}
