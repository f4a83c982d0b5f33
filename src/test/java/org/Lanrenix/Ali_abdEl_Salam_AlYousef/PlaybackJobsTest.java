/*
 * Tests AudioService directly: the service is bound through conn, driven by intents that intent()
 * builds, and observed through the local broadcasts it sends. setUp registers one receiver that
 * appends every state, track, position, error and now-playing broadcast to events. seen() reads
 * and then drops the broadcasts of one action, so each check sees only those sent since the last
 * read of that action, while last() peeks without dropping. Shoutcast tests serve pages with
 * PlaybackRulesTest's StreamServer, and preparedAfter sets how long ShadowMediaPlayer takes to
 * prepare. Servers added to closing are closed in tearDown before Host is reset.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import org.Lanrenix.Ali_abdEl_Salam_AlYousef.PlaybackRulesTest.StreamServer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.Lanrenix.Ali_abdEl_Salam_AlYousef.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 to 21 of shared/JOBS.md: AudioService started and bound through the Host harness, driven
 * by its intents, audio focus and broadcasts, and the episode page where the job shows there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
	private static final String EPISODE = Podcast_1613943161_9ac844d53c_Episode.class.getName();
	private static final String ID = Podcast_1613943161_9ac844d53c_PlaylistManager.PLAYLIST_ID;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Every recorded broadcast, in the order sent; seen() and last() read it.
	 */
	private final List<Intent> events = new ArrayList<>();
	private final List<Closeable> closing = new ArrayList<>();
	/**
	 * Set when the binding connects; stays null until bind() has run.
	 */
	private AudioService svc;
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			svc = ((LocalBinder<AudioService>) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Before
	public void setUp() {
		Host.install();
		IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded.
		for (String a : new String[] {BROADCAST_STATE_CHANGED, BROADCAST_TRACK_CHANGED,
				BROADCAST_POSITION_CHANGED, BROADCAST_ERROR,
				BROADCAST_NOW_PLAYING_TEXT_CHANGED})
			filter.addAction(a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		// Closes the servers before Host.reset.
		for (Closeable c : closing)
			c.close();
		Host.reset();
	}

	@Test
	public void playPauseAndResumeByIntent() {
		bind("", item("a"), item("b"), item("c"));
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 1,
				SEEK_TO, 5000));
		// A fresh start first reports Preparing and then Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), seen(BROADCAST_STATE_CHANGED, STATE));
		// Extras are compared as strings, so track index 1 reads "1".
		assertEquals(Arrays.asList("1"), seen(BROADCAST_TRACK_CHANGED, TRACK_INDEX));
		assertTrue(svc.isPlaying());
		assertEquals("http://localhost/b", svc.getCurrentItem().getFile());
		// The shadow player only moves when the looper's clock moves, so the position is still the
		// 5000 ms it was started at.
		assertEquals(5000, svc.getCurrentPosition());

		start(intent(ACTION_PAUSE));
		// PAUSE_IF_PLAYING does nothing when already paused.
		start(intent(ACTION_PAUSE_IF_PLAYING));
		// PLAY_IF_PAUSED with item a does not resume, because the paused item is b; so the only
		// state broadcast is Paused.
		start(intent(ACTION_PLAY_IF_PAUSED, AUDIO_ITEM, item("a")));
		assertEquals(Arrays.asList("Paused"), seen(BROADCAST_STATE_CHANGED, STATE));
		assertFalse(svc.isPlaying());
		start(intent(ACTION_PLAY_IF_PAUSED, AUDIO_ITEM, item("b")));
		start(intent(ACTION_PAUSE_IF_PLAYING));
		// PLAY with only the playlist id resumes the same track at the same position.
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID));
		assertEquals(Arrays.asList("Playing", "Paused", "Playing"),
				seen(BROADCAST_STATE_CHANGED, STATE));
		assertTrue(svc.isPlaying());
		assertEquals(1, svc.getCurrentTrack());
		assertEquals(5000, svc.getCurrentPosition());
	}

	@Test
	public void skipRewindAndAdvanceByRepeatModeUntilTheServiceStops() {
		bind("", item("a"), item("b"), item("c"));
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 0));
		// Skip moves to track 1; an immediate rewind goes back to the previous track, 0.
		start(intent(ACTION_SKIP));
		start(intent(ACTION_REWIND));
		assertEquals(Arrays.asList("1", "0"), seen(BROADCAST_TRACK_CHANGED, TRACK_INDEX));
		advance(3000);
		// After 3 s of play, rewind restarts the track instead, which shows as a position
		// broadcast of 0 and no track change.
		start(intent(ACTION_REWIND));
		assertEquals(Arrays.asList("0"), seen(BROADCAST_POSITION_CHANGED, SEEK_POSITION));
		assertEquals(0, svc.getCurrentTrack());
		assertTrue(svc.getCurrentPosition() < 100);

		// Playing past the end moves on to track 1.
		advance(Host.MEDIA_DURATION + 1000);
		assertEquals(Arrays.asList("1"), seen(BROADCAST_TRACK_CHANGED, TRACK_INDEX));
		assertTrue(svc.isPlaying());
		// ONE_TRACK repeats track 1 instead of moving on.
		svc.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		advance(Host.MEDIA_DURATION + 1000);
		assertEquals(1, svc.getCurrentTrack());
		assertTrue(svc.isPlaying());

		svc.setRepeatMode(Playlist.RepeatMode.OFF);
		// Skips to the last track, then unbinds so nothing keeps the service alive once playback
		// stops.
		start(intent(ACTION_SKIP));
		ctx.unbindService(conn);
		Host.idle();
		events.clear();
		advance(Host.MEDIA_DURATION + 1000);
		assertEquals(Arrays.asList("Stopped"), seen(BROADCAST_STATE_CHANGED, STATE));
		// svc still refers to the ended instance, so its playlist can be read after the stop.
		assertEquals(-1, svc.getPlaylist().getCurrentTrack());
		assertNull("the service stopped itself", Host.service(AudioService.class));
	}

	@Test
	public void urlPlaysWithItsTitleAndStopEndsTheService() {
		// Starts the service with player type 1 and no playlist.
		start(intent(ACTION_START, PLAYER_TYPE, 1));
		Intent url = intent(ACTION_URL, TITLE, "Live radio");
		// The stream's address goes in the intent's data, and its title in an extra.
		url.setData(Uri.parse("http://localhost/live"));
		start(url);
		AudioService service = Host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Live radio", service.getCurrentTrackTitle());
		// A URL playback reports track index -2.
		assertEquals(Arrays.asList("-2"), seen(BROADCAST_TRACK_CHANGED, TRACK_INDEX));
		Intent playing = last(BROADCAST_STATE_CHANGED);
		// The Playing broadcast carries the player type and the URL as its current item.
		assertEquals(1, playing.getIntExtra(PLAYER_TYPE, 0));
		assertEquals("http://localhost/live",
				((AudioItem) playing.getParcelableExtra(CURRENT_ITEM)).getFile());

		start(intent(ACTION_STOP));
		assertEquals("Stopped", last(BROADCAST_STATE_CHANGED).getStringExtra(STATE));
		assertNull(Host.service(AudioService.class));

		// A URL that plays to its end stops the service as well.
		start(url);
		advance(Host.MEDIA_DURATION + 1000);
		assertEquals("Stopped", last(BROADCAST_STATE_CHANGED).getStringExtra(STATE));
		assertNull(Host.service(AudioService.class));
	}

	@Test
	public void focusLossPausesDuckLowersGainResumesNoisyPauses() {
		bind("", item("a"));
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 0));
		// Calls the focus helper's callback directly, as the system would on a focus change.
		AudioFocusHelper focus = svc.mAudioFocusHelper;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioService.State.Paused, svc.getState());
		assertFalse(svc.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.State.Playing, svc.getState());
		assertTrue(svc.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(svc.isPlaying());
		// Ducking lowers the volume to 0.1, and regaining focus restores 1.
		assertEquals(0.1f, player().getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, player().getLeftVolume(), 0.001f);

		// The noisy-audio broadcast is system-wide, not local.
		ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.idle();
		assertEquals(AudioService.State.Paused, svc.getState());
		assertFalse(svc.isPlaying());
		start(intent(ACTION_STOP));
		ctx.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.idle();
		// After a stop, the noisy broadcast must not bring back a player.
		assertEquals("noisy while stopped prepares nothing", AudioService.State.Stopped, svc.getState());
		assertNull(svc.mPlayer);
	}

	@Test
	public void untitledFileGetsItsTitleFromMetadata() {
		String path = new File(Environment.getExternalStorageDirectory(), "untitled.mp3").getPath();
		// The item has no title of its own, so the title must come from the retriever's metadata
		// for that path.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		bind("", new AudioItem.Builder().setFile(path).setTrackType(AudioItem.TrackType.EXTERNAL).build());
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 0));
		waitForTitle("Tagged title");
		assertTrue(seen(BROADCAST_NOW_PLAYING_TEXT_CHANGED, NOW_PLAYING_TEXT)
				.contains("Tagged title"));
	}

	@Test
	public void shoutcastTitleFrom7HtmlThenFromIcyMetadataPolledAgain() throws IOException {
		// Counters make each poll's title distinct; gone makes /7.html answer 404.
		final AtomicInteger sevens = new AtomicInteger(), icys = new AtomicInteger();
		final boolean[] gone = {false};
		// /7.html answers with a page whose title carries the next Seven count until gone is set;
		// every other path answers with an Icy reply carrying the next Icy count.
		StreamServer server = serve(path -> !path.equals("/7.html")
				? StreamServer.icy("200 OK", 8, "", "StreamTitle='Icy song " + icys.incrementAndGet() + "';") : gone[0]
				? StreamServer.http(404, "") : StreamServer.http(200, "<body>1,1,5,100,3,128,Seven song " + sevens.incrementAndGet()));
		preparedAfter(1000);
		bind("", new AudioItem.Builder().setFile(server.url("/stream")).setTrackType(AudioItem.TrackType.SHOUTCAST).build());
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 0));
		// The first title comes from /7.html; after 1 s it is polled again.
		waitForTitle("Seven song 1");
		advance(1000);
		waitForTitle("Seven song 2");
		// With /7.html gone, the title falls back to the Icy metadata within 15 s, and 20 s later
		// that is polled again.
		gone[0] = true;
		advance(15000);
		waitForTitle("Icy song 1");
		advance(20000);
		waitForTitle("Icy song 2");
		assertTrue(svc.isPlaying());
	}

	@Test
	public void offlineShoutcastStreamIsAnError() throws IOException {
		// Sources never finish preparing, so only an error ends the prepare.
		preparedAfter(-1);
		// Every path answers with this page, whose last field gives the title "Off air".
		StreamServer server = serve(path -> StreamServer.http(200, "<body>0,0,0,100,0,0,Off air</body>"));
		bind("", new AudioItem.Builder().setFile(server.url("/stream")).setTrackType(AudioItem.TrackType.SHOUTCAST).build());
		start(intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 0));
		waitForTitle("Off air");
		// After the page's title is known, a player error is reported as the stream being offline
		// rather than as a generic error.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.waitFor(() -> last(BROADCAST_ERROR) != null, 10000);
		String offline = ctx.getString(R.string.shoutcast_stream_offline);
		assertEquals(Arrays.asList(offline), seen(BROADCAST_ERROR, ERROR_MESSAGE));
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		assertEquals(AudioService.State.Stopped, svc.getState());
	}

	@Test
	public void failedPrepareIsRetriedOnceThenShownAsErrorOnThePage() throws Exception {
		// Prepares never finish, so errors are raised by hand.
		preparedAfter(-1);
		closing.add(PlaybackRulesTest.podcastServer(ctx)::stop);
		ctx.startService(new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null, ctx,
				Podcast_1613943161_9ac844d53c_PlaylistManager.class));
		// The page needs the loaded playlist before it is built.
		Host.waitFor(() -> Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist() != null, 10000);
		Activity page = Robolectric.buildActivity(Podcast_1613943161_9ac844d53c_Episode.class,
				new Intent(ctx, Podcast_1613943161_9ac844d53c_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		Host.idle();
		page.findViewById(R.id.play).performClick();
		Host.idle();
		svc = Host.service(AudioService.class);
		MediaPlayer first = svc.mPlayer.unprotected();
		// The first error is retried with a new player that is preparing again, and no error
		// broadcast is sent.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		advance(100);
		assertNotSame("retried with a new player", first, svc.mPlayer.unprotected());
		assertEquals(ShadowMediaPlayer.State.PREPARING, player().getState());
		assertTrue(seen(BROADCAST_ERROR, ERROR_MESSAGE).isEmpty());

		// The second error gives up: the message is broadcast, shown as a toast, and the page's
		// status line shows the error.
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Host.idle();
		String message = ctx.getString(R.string.error_accessing_audio_file);
		assertEquals(Arrays.asList(message), seen(BROADCAST_ERROR, ERROR_MESSAGE));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals(ctx.getString(R.string.status_error), statusLine(page));
	}

	@Test
	public void deviceFileAndAssetPlayFromThePage() throws Exception {
		File device = new File(Environment.getExternalStorageDirectory(), "Music/song.wav");
		device.getParentFile().mkdirs();
		// Copies the stub episode, read relative to the working directory, into external storage.
		Files.copy(new File("stubs/podcast/episode1.wav").toPath(), device.toPath());
		start(intent(ACTION_START, PLAYER_TYPE, 2));
		// The playlist's folder is "images", where the asset is looked up; its first track is made
		// current.
		bind("images", new AudioItem.Builder().setFile(device.getPath()).setTitle("Song")
				.setTrackType(AudioItem.TrackType.EXTERNAL).build(), new AudioItem.Builder()
				.setFile("android-logo-mask.png").setTrackType(AudioItem.TrackType.ASSET).build()).setCurrentTrack(0);
		// The page has no playlist of its own and takes the service's one, of its player type.
		Activity page = Robolectric.buildActivity(Podcast_1613943161_9ac844d53c_Episode.class,
				new Intent(ctx, Podcast_1613943161_9ac844d53c_Episode.class)).setup().get();
		Host.idle();
		assertEquals("Song", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
		page.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(svc.isPlaying());
		assertTrue(svc.isExternalDataSource());
		assertEquals(DataSource.toDataSource(device.getPath()), player().getDataSource());
		assertEquals(ctx.getString(R.string.status_playing), statusLine(page));
		// A bundled asset (here one that Robolectric's assets hold) plays through its descriptor.
		start(intent(ACTION_SKIP));
		assertTrue(svc.isPlaying());
		assertTrue(svc.isAssetDataSource());
		// The page follows the skip to the second of two tracks.
		assertEquals("2 of 2", ((TextView) page.findViewById(R.id.track_text)).getText().toString());
		assertEquals(ctx.getString(R.string.status_playing), statusLine(page));
	}

	private static AudioItem item(String name) {
		// Each item's file is a localhost URL, with its name in upper case as the title.
		return new AudioItem.Builder().setFile("http://localhost/" + name).setTitle(name.toUpperCase()).build();
	}

	/** Binds AudioService and gives it the podcast's playlist id and the items, the way the app does. */
	private Playlist bind(String folder, AudioItem... items) {
		ctx.bindService(new Intent(ctx, AudioService.class), conn, Context.BIND_AUTO_CREATE);
		// Idling lets conn set svc before it is used below.
		Host.idle();
		Playlist playlist = new Playlist(ID, EPISODE, folder, Arrays.asList(items));
		// Stores the playlist with AudioService statically as well as handing it to the bound
		// instance.
		AudioService.putLoadedPlaylist(playlist);
		svc.setPlaylist(playlist);
		return playlist;
	}

	/**
	 * Reads extras as key and value pairs: intent(ACTION_PLAY, PLAYLIST_ID, ID, TRACK_INDEX, 1)
	 * puts PLAYLIST_ID as a String and TRACK_INDEX as the int 1. An Integer value becomes an int
	 * extra, a Parcelable stays one, and any other value is cast to String.
	 */
	private Intent intent(String action, Object... extras) {
		Intent intent = new Intent(action, null, ctx, AudioService.class);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Integer)
				intent.putExtra((String) extras[i], (int) (Integer) value);
			else if (value instanceof Parcelable)
				intent.putExtra((String) extras[i], (Parcelable) value);
			else
				intent.putExtra((String) extras[i], (String) value);
		}
		return intent;
	}

	private void start(Intent intent) {
		ctx.startService(intent);
		Host.idle();
	}

	/** The given extra of each broadcast with the action since the last call; those are then dropped. */
	private List<String> seen(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : events)
			if (action.equals(intent.getAction()))
				values.add(String.valueOf(intent.getExtras().get(extra)));
		// Drops only this action's broadcasts; other actions wait for their own read.
		events.removeIf(intent -> action.equals(intent.getAction()));
		return values;
	}

	/**
	 * Returns the latest broadcast of the action, or null if there is none, and drops nothing.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : events)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		Host.idle();
	}

	private ShadowMediaPlayer player() {
		// Reads the shadow of the service's current player, so mPlayer must not be null.
		return shadowOf(svc.mPlayer.unprotected());
	}

	/** Sources take ms to prepare, -1 for never. */
	private static void preparedAfter(int ms) {
		// Every source reports a duration of Host.MEDIA_DURATION and takes ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.MEDIA_DURATION, ms));
	}

	private void waitForTitle(String title) {
		// Waits up to 10 s for the service's current title.
		Host.waitFor(() -> title.equals(svc.getCurrentTrackTitle()), 10000);
	}

	private StreamServer serve(StreamServer.Replies replies) throws IOException {
		StreamServer server = new StreamServer(replies);
		closing.add(server);
		return server;
	}

	private static String statusLine(Activity page) {
		return ((TextView) page.findViewById(R.id.status_text)).getText().toString();
	}
}
