/*
 * Fetches the podcast feed named by a string resource, turns each RSS item with an enclosure into
 * an AudioItem and publishes the result as a Playlist for the episode page. IntentService handles
 * queued ACTION_LOAD intents one at a time on its worker thread, so loads never overlap. A
 * successful load stores the playlist in sPlaylist and in AudioService before broadcasting, so a
 * receiver that calls getPlaylist() sees the new one. A failure broadcasts ERROR and leaves the
 * previous playlist in place.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the podcast's RSS feed into its playlist on a worker thread. The playlist is kept for
 * getPlaylist() and handed to AudioService, and the outcome is broadcast locally: PLAYLIST_LOADED
 * with the playlist id, or ERROR with a PlaylistManagerStatus name.
 */
public class Podcast_1613943161_9ac844d53c_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.Podcast_1613943161_9ac844d53c_PlaylistManager.action.LOAD";
    /**
     * AudioService is given this prefix through getPendingLoadAndPlayIntent, and both broadcast
     * actions below are built on it.
     */
    public static final String BROADCAST_PREFIX = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.Podcast_1613943161_9ac844d53c_PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.PlaylistManager.extra.STATUS";
    /**
     * Also the id every playlist from this manager carries, which is what
     * Playlist.hasSamePlaylistId compares.
     */
    public static final String PLAYLIST_ID = "Podcast_1613943161_9ac844d53c";

    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Written on the worker thread and read on the main thread, hence volatile.
     */
    private static volatile Playlist sPlaylist;

    public Podcast_1613943161_9ac844d53c_PlaylistManager() {
        super("Podcast_1613943161_9ac844d53c_PlaylistManager");
    }

    /**
     * The last playlist loaded, or null before the first load succeeds.
     */
    public static Playlist getPlaylist() {
        return sPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing and sends no broadcast.
        if (intent == null || !ACTION_LOAD.equals(intent.getAction())) {
            return;
        }

        List<AudioItem> items;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getString(R.string.podcast_feed_url)).openConnection();
            // A connect or read timeout raises an IOException and so ends as NETWORK_ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status but 200 counts as a network error, including a redirect HttpURLConnection
            // does not follow itself, such as one from http to https.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(PlaylistManagerStatus.NETWORK_ERROR);
                return;
            }
            InputStream in = connection.getInputStream();
            try {
                items = parseFeed(in);
            } finally {
                in.close();
            }
        } catch (XmlPullParserException e) {
            // XmlPullParserException is not an IOException, so malformed XML gets its own status.
            broadcastError(PlaylistManagerStatus.PARSE_ERROR);
            return;
        } catch (IOException e) {
            broadcastError(PlaylistManagerStatus.NETWORK_ERROR);
            return;
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Only reached after a successful parse; an empty item list still gives an empty playlist
        // and a PLAYLIST_LOADED broadcast.
        Playlist playlist = new Playlist(PLAYLIST_ID, Podcast_1613943161_9ac844d53c_Episode.class.getName(),
                "", items);
        sPlaylist = playlist;
        AudioService.putLoadedPlaylist(playlist);

        Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastError(PlaylistManagerStatus status) {
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * One item per RSS item with an enclosure; items without one have nothing to play and are
     * left out.
     */
    private static List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, un-prefixed tags report the namespace "" and a tag in the iTunes
        // namespace reports that URI whatever its prefix; non-tag events report null, so plain is
        // false for text.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take it from the XML declaration or byte order mark.
        parser.setInput(in, null);

        List<AudioItem> items = new ArrayList<AudioItem>();
        // builder is null outside an item, so the channel's own title and description are skipped
        // at the continue below.
        AudioItem.Builder builder = null;
        String file = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String namespace = parser.getNamespace();
            boolean plain = "".equals(namespace);
            if (event == XmlPullParser.START_TAG) {
                if (plain && "item".equals(name)) {
                    builder = new AudioItem.Builder().setTrackType(AudioItem.TrackType.URI);
                    file = null;
                } else if (builder == null) {
                    continue;
                } else if (plain && "title".equals(name)) {
                    // nextText() leaves the parser on the element's END_TAG, which the loop's
                    // next() then moves past.
                    builder.setTitle(parser.nextText().trim());
                } else if (plain && "description".equals(name)) {
                    builder.setDescription(parser.nextText().trim());
                } else if (plain && "pubDate".equals(name)) {
                    builder.setDate(parser.nextText().trim());
                } else if (plain && "enclosure".equals(name)) {
                    // With several enclosures in one item, the last url wins.
                    file = parser.getAttributeValue(null, "url");
                } else if (ITUNES_NAMESPACE.equals(namespace) && "duration".equals(name)) {
                    builder.setDuration(parseDuration(parser.nextText()));
                }
            } else if (event == XmlPullParser.END_TAG && plain && "item".equals(name) && builder != null) {
                // An item is kept only with a non-empty url; its other fields are whatever its
                // tags set.
                if (file != null && file.length() > 0) {
                    items.add(builder.setFile(file.trim()).build());
                }
                builder = null;
            }
        }
        return items;
    }

    /**
     * Seconds from "90", "1:30" or "1:01:30"; 0 when the text is none of these.
     */
    private static int parseDuration(String text) {
        int seconds = 0;
        try {
            // Each part multiplies the running total by 60 before adding: "1:01:30" gives 1, then
            // 61, then 3690. An empty or non-numeric part, as in "" or "1:xx", makes the whole
            // result 0.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
