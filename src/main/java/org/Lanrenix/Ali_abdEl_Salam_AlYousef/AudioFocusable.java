package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

/**
 * Interface to be implemented by objects that want to respond to
 * audio focus changes. Used with the AudioFocusHelper class.
 */
public interface AudioFocusable {
	/** Signals that audio focus was gained. */
	public void onGainedAudioFocus();
	/** Signals that audio focus was lost. If canDuck is true, audio
	* can continue in "ducked" mode (low volume). Otherwise, all 
	* audio must stop. */
	public void onLostAudioFocus(boolean canDuck);
}
