/*
 * Lists the podcast's episode titles, opens the episode page at the tapped position, and builds
 * the play request used when the playlist may not be loaded yet. onCreate registers a local
 * receiver, shows any playlist the manager already holds through its static getPlaylist(), then
 * starts a new load. The receiver redraws the list from getPlaylist() on PLAYLIST_LOADED and shows
 * the status name on ERROR. mListView and mErrorView are made in setContentView() and used right
 * after super.onCreate, so they must exist by then.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The podcast's episode list. It has the playlist manager load the feed, lists the episode titles
 * and opens the episode page for the one tapped.
 */
public class Podcast_1613943161_9ac844d53c extends AndromoActivity {
    private ListView mListView;
    private TextView mErrorView;
    private PlaylistManagerReceiver mReceiver;

    /**
     * The play request AudioService expects when the playlist may still have to be loaded: the
     * service parks it, sends the load intent and plays once the manager reports the playlist.
     */
    public static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
            int track, String title, int requestCode, int seekTo) {
        // Both PendingIntents below share requestCode but differ in action and component, so they
        // stay distinct. FLAG_UPDATE_CURRENT swaps in the new extras when a matching one already
        // exists, and FLAG_IMMUTABLE keeps whoever sends it from changing the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent loadIntent = new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null,
                context, Podcast_1613943161_9ac844d53c_PlaylistManager.class);

        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        // Only the playlist's id travels in the intent; the items reach AudioService through the
        // manager's putLoadedPlaylist call.
        intent.putExtra(AudioService.PLAYLIST_ID, playlist.getPlaylistId());
        intent.putExtra(AudioService.TRACK_INDEX, track);
        intent.putExtra(AudioService.PLAYER_TYPE, playerType);
        intent.putExtra(AudioService.TITLE, title);
        intent.putExtra(AudioService.SEEK_TO, seekTo);
        // The manager's broadcast actions are this prefix plus "broadcast.PLAYLIST_LOADED" or
        // "broadcast.ERROR", so a receiver can form both names from it.
        intent.putExtra(AudioService.PLAYLIST_MANAGER_PREFIX,
                Podcast_1613943161_9ac844d53c_PlaylistManager.BROADCAST_PREFIX);
        intent.putExtra(AudioService.PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, requestCode, loadIntent, flags));
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    @Override
    protected void setContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mErrorView = new TextView(this);
        // 16 dp in pixels: at density 2.0 this is 32 px, at 1.5 it is 24.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        mErrorView.setPadding(padding, padding, padding, padding);
        mErrorView.setVisibility(View.GONE);
        mListView = new ListView(this);
        layout.addView(mErrorView);
        layout.addView(mListView);
        setContentView(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast_1613943161_9ac844d53c_activity_title);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast_1613943161_9ac844d53c.this,
                        Podcast_1613943161_9ac844d53c_Episode.class);
                // The list position is also the playlist index, because showPlaylist adds the
                // titles in playlist order.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });

        // Registered for the activity's whole life, so a load that ends while the list is hidden
        // still fills it.
        IntentFilter filter = new IntentFilter(Podcast_1613943161_9ac844d53c_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast_1613943161_9ac844d53c_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mReceiver = new PlaylistManagerReceiver();
        // Local registration only hears in-process broadcasts; the filter's DEFAULT category
        // matches the one the manager adds to each broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // A playlist loaded before is shown at once while the feed is fetched again.
        showPlaylist(Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist());
        // A load is started on every creation, even when a playlist is already shown.
        startService(new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null, this,
                Podcast_1613943161_9ac844d53c_PlaylistManager.class));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; without it the receiver would keep writing to
        // this destroyed activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // With no playlist yet, whatever the list shows is left as it is.
        if (playlist == null) {
            return;
        }
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            // getItem cannot return null here because i stays within 0..size-1.
            titles.add(playlist.getItem(i).getTitle());
        }
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast_1613943161_9ac844d53c_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(intent.getAction())) {
                // A successful load hides an error shown by an earlier failed one.
                mErrorView.setVisibility(View.GONE);
                showPlaylist(Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist());
            } else {
                // Any other action can only be ERROR, the one other action in the filter; status
                // is a PlaylistManagerStatus name such as NETWORK_ERROR, and the list keeps its
                // previous titles.
                String status = intent.getStringExtra(Podcast_1613943161_9ac844d53c_PlaylistManager.EXTRA_STATUS);
                mErrorView.setText(getString(R.string.feed_load_error, status));
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
