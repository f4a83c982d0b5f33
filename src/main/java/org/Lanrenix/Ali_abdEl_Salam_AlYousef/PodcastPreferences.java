package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The podcast's settings screen, showing PodcastPreferencesFragment.
 */
public class PodcastPreferences extends AndromoActivity {
    /**
     * Generated once per process, so a fragment restored after a configuration change finds its
     * container again.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    /**
     * The DEFAULT_PLAY_MODE setting; STREAM when it is unset.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
        return PlayMode.DOWNLOAD.name().equals(value) ? PlayMode.DOWNLOAD : PlayMode.STREAM;
    }

    @Override
    protected void setContentView() {
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.preferences_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(CONTAINER_ID, new PodcastPreferencesFragment()).commit();
        }
    }
}
