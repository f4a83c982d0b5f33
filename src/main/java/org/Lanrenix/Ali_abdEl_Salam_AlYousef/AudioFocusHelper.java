package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals
 * with everything related to audio focus: it can request and
 * abandon focus, and will intercept focus change events and
 * translate them onto Service callbacks.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AudioFocusHelper";
	AudioManager mAM;
	AudioFocusable mFocusable;
	
	/** Constructs an instance of the AudioFocusHelper class.
	 * @param ctx Your Context, used to get the AudioManager.
	 * @param focusable Object to receive focus events. 
	 */
	public AudioFocusHelper(Context ctx, AudioFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			mFocusable = focusable;
	}
	
	/** Requests audio focus. 
	* @return True if focus was granted, false otherwise 
	*/
	public boolean requestFocus() {
		// Uses the legacy API on STREAM_MUSIC with full gain. Changes reach onAudioFocusChange
		// because this object is the listener.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Requests audio focus. 
	* @param focusGain:
	 * 					AudioManager.AUDIOFOCUS_GAIN
	 *					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
	 *					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
	* @return True if focus was granted, false otherwise 
	*/
	public boolean requestFocus(final int focusGain) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						focusGain);
	}


	/**
	 * Requests audio focus.
	 * @param  focusGain the AudioFocusRequest to submit.
	 * @return True if focus was granted or delayed, false otherwise
	 */
	public boolean requestFocus(AudioFocusRequest focusGain) {
		boolean success = false;
		if (focusGain != null) {
			// DELAYED also counts as success: focus is given later through the request's own
			// listener. A null request returns false and is never submitted.
			int request = mAM.requestAudioFocus(focusGain);
			if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || request == AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
				success = true;
		}
		return success;
	}

	/**
	 * Abandons audio focus for the given request.
	 * @param  focusGain the AudioFocusRequest that was used to request focus.
	 * @return True if focus was abandoned, false otherwise
	 */
	public boolean abandonFocus(AudioFocusRequest focusGain) {
		// A null request returns false without calling AudioManager.
		return focusGain != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.abandonAudioFocusRequest(focusGain);
	}
	/** Abandons audio focus. Returns true if focus was abandoned,
	 * otherwise false. */
	public boolean abandonFocus() {
		// Only releases focus requested by the overloads that passed this object as listener.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.abandonAudioFocus(this);
	}
	
	/** 
	* Called by AudioManager on audio focus changes. We implement this
	* by calling our AudioFocusable interface methods appropriately.
	*/
	@Override
	public void onAudioFocusChange(int focusChange) {
		// With no AudioFocusable, every focus change is ignored.
		if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            	mFocusable.onGainedAudioFocus();
                break;
            // Only CAN_DUCK passes true. Transient and permanent loss both pass false, so the
            // AudioFocusable cannot tell them apart.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mFocusable.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
    			mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
    			mFocusable.onLostAudioFocus(false);
                break;
            // Other codes, such as transient gains, are ignored.
            default:
        }
	}
}
