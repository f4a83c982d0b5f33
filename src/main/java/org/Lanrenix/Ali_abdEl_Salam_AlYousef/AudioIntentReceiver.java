/*
 * Receives broadcast intents and ignores them, as onReceive has an empty body and takes no action.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
