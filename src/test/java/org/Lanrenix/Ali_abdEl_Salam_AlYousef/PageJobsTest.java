/*
 * Drives the app as a user would, under Robolectric: the launcher's episode list, the episode
 * page's buttons, seek bar, options and context menus, and the preferences screen. The feed and
 * episode files come from a PodcastServer on this machine. setUp installs the Host harness and
 * starts that server, and tearDown stops it and resets Host. Each test opens pages through page(),
 * which makes sure the PlaylistManager service has loaded the playlist before the activity is
 * built. Tests then click or advance the main looper and read the running services back through
 * Host.service. Asynchronous results are polled with Host.waitFor, up to 15 seconds, rather than
 * assumed to be done.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode page's jobs as a user runs them: the launcher's list, the page's buttons, seek bar,
 * options and context menus and the settings screen, with stubs/podcast served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	/**
	 * The titles in feed order, so index n is the title of the page opened with TRACK_INDEX n.
	 */
	private static final String[] TITLES = {"Episode One: Beginnings", "Episode Two: The Middle", "Episode Three: Endings"};
	private final Application ctx = RuntimeEnvironment.getApplication();
	private PodcastServer server;

	@Before
	public void setUp() throws Exception {
		// Host is installed before the server and before any activity or service is built.
		Host.install();
		// Another run may hold the feed's port for a while.
		for (int i = 0; server == null; i++) {
			try {
				server = new PodcastServer(ctx);
			} catch (BindException e) {
				if (i > 600)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@After
	public void tearDown() {
		// server is still null here if setUp gave up and threw.
		if (server != null)
			server.stop();
		Host.reset();
	}

	@Test
	public void openPodcastListsTheFeedsEpisodes() {
		// list() blocks until the adapter has at least one row, so the titles are read only after
		// the feed has loaded.
		assertEquals(Arrays.asList(TITLES), titles(list(launcher())));
	}

	@Test
	public void openPodcastShowsTheErrorWhenTheFeedCannotLoad() {
		// Answers every /feed.xml request with a 503 and an empty body.
		server.http().createContext("/feed.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				PodcastServer.send(exchange, 503, "text/plain", new byte[0]);
			}
		});
		final View root = launcher().getWindow().getDecorView();
		// The expected message is feed_load_error formatted with the NETWORK_ERROR name, so an
		// HTTP 503 must be reported as a network error.
		final String error = ctx.getString(R.string.feed_load_error, PlaylistManagerStatus.NETWORK_ERROR.name());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Collects every text in the window into one string, so the error can be found in
				// any view.
				return StartApp.text(root, new StringBuilder()).indexOf(error) >= 0;
			}
		});
		// titles() returns an empty list both for an empty adapter and for none at all.
		assertTrue(titles(StartApp.find(root, ListView.class)).isEmpty());
	}

	@Test
	public void showEpisodeWithItsTextsAndKeepItAcrossRecreation() {
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c = page(2);
		Activity a = c.get();
		assertEquals(TITLES[2], text(a, R.id.title_text));
		// The track line is index plus one over the playlist size: index 2 of 3 items gives "3 of
		// 3".
		assertEquals("3 of 3", text(a, R.id.track_text));
		assertEquals(ctx.getString(R.string.no_description), text(a, R.id.description_text));
		assertEquals("1:35", text(a, R.id.time_total));
		// newIntent swaps the track on the same page instance; the activity object a is not
		// rebuilt.
		c.newIntent(episode(1));
		Host.idle();
		assertEquals(TITLES[1], text(a, R.id.title_text));
		assertEquals("2 of 3", text(a, R.id.track_text));
		// Mon, 08 Dec 2025 08:00:00 GMT, shown relative to now.
		assertEquals(DateUtils.getRelativeTimeSpanString(1765180800000L, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
				text(a, R.id.date_text));
		assertEquals("A talk about the middle part.", text(a, R.id.description_text));
		assertEquals("1:02:03", text(a, R.id.time_total));
		// With nothing playing, the status line is empty.
		assertEquals("", text(a, R.id.status_text));
		// The recreated page gets the launching intent (TRACK_INDEX 2) again; its saved state wins.
		c.recreate();
		Host.idle();
		assertEquals(TITLES[1], text(c.get(), R.id.title_text));
		assertEquals("2 of 3", text(c.get(), R.id.track_text));
	}

	@Test
	public void streamEpisode() {
		Activity a = page(1).get();
		play(a);
		AudioService s = audio();
		// Streaming plays the feed's URL for the item directly, not a cached copy.
		assertEquals(DataSource.toDataSource(file(1)), shadowOf(s.mPlayer.unprotected()).getDataSource());
		assertTrue(s.isPlaying());
		assertTrue(shown(a, R.id.pause));
		assertFalse(shown(a, R.id.play));
		assertEquals(ctx.getString(R.string.status_streaming), text(a, R.id.status_text));
		// The playback notification is posted with id 1.
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(TITLES[1] + " (Playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The last intent saved in the notification's PendingIntent reopens the episode page on
		// the playing track.
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		Activity opened = page(opens[opens.length - 1]).get();
		assertEquals(TITLES[1], text(opened, R.id.title_text));
		assertEquals("2 of 3", text(opened, R.id.track_text));
	}

	@Test
	public void pauseAndResume() {
		Activity a = page(1).get();
		play(a);
		advance(5000);
		a.findViewById(R.id.pause).performClick();
		Host.idle();
		assertEquals(AudioService.State.Paused, audio().getState());
		assertEquals(ctx.getString(R.string.status_paused), text(a, R.id.status_text));
		assertTrue(shown(a, R.id.play));
		// The seek kept in the cache is at least the 5000 ms played; the 1 s margin allows for how
		// far the clock ran past it.
		int kept = cache().getSeek(file(1));
		assertTrue("kept " + kept, kept >= 5000 && kept < 6000);
		// While paused the current-time text blinks, so four samples 500 ms apart must include
		// both VISIBLE and INVISIBLE.
		List<Integer> blink = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			advance(500);
			blink.add(a.findViewById(R.id.time_current).getVisibility());
		}
		assertTrue(blink.toString(), blink.contains(View.VISIBLE) && blink.contains(View.INVISIBLE));
		play(a);
		assertTrue(shown(a, R.id.pause));
		int at = audio().getCurrentPosition();
		// Resuming starts from the kept position, within the same 1 s margin.
		assertTrue("resumed at " + at, at >= kept && at < kept + 1000);
		// The context entry with id 16 is expected to pause playback.
		context(a, 16);
		assertEquals(AudioService.State.Paused, audio().getState());
	}

	@Test
	public void stopFromTheOptionsAndTheContextMenu() {
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c = page(1);
		Activity a = c.get();
		play(a);
		advance(3000);
		option(a, R.id.stop);
		assertEquals(AudioService.State.Stopped, audio().getState());
		// Stop resets both the bar and the time text to zero.
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(a, R.id.time_current));
		play(a);
		advance(2000);
		// The context entry with id 17 is expected to stop playback.
		context(a, 17);
		assertEquals(AudioService.State.Stopped, audio().getState());
		// Only the page's binding keeps it: once the page stops, the service that stopped itself ends.
		c.pause().stop();
		Host.idle();
		// audio() returns null once the service instance has ended.
		assertNull(audio());
	}

	@Test
	public void seekAndRewind() {
		Activity a = page(1).get();
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// A drag before playing stores the seek in the cache and updates the time text without
		// starting playback.
		drag(bar, 20000);
		assertEquals(20000, cache().getSeek(file(1)));
		assertEquals("0:20", text(a, R.id.time_current));
		play(a);
		advance(3000);
		// Playing from 20000 ms for 3 s puts the bar at 22000 ms or more, but never ahead of the
		// player.
		assertTrue("bar " + bar.getProgress(), bar.getProgress() >= 22000 && bar.getProgress() <= audio().getCurrentPosition());
		// The "0:%02d" form fits because the position stays under a minute: 23456 ms gives "0:23".
		assertEquals(String.format("0:%02d", bar.getProgress() / 1000), text(a, R.id.time_current));
		drag(bar, 40000);
		// A drag while playing seeks the player itself.
		assertTrue(audio().getCurrentPosition() >= 40000 && audio().getCurrentPosition() < 41000);
		assertEquals("0:40", text(a, R.id.time_current));
		option(a, R.id.rewind);
		assertTrue(audio().getCurrentPosition() < 1000);
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(a, R.id.time_current));
		advance(2000);
		// After a rewind the bar keeps updating from zero: 2 s of play puts it between 1000 and
		// 3000 ms.
		assertTrue("bar " + bar.getProgress(), bar.getProgress() >= 1000 && bar.getProgress() < 3000);
		assertEquals(String.format("0:%02d", bar.getProgress() / 1000), text(a, R.id.time_current));
	}

	@Test
	public void resumeWhereLeft() {
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c = page(1);
		play(c.get());
		advance(7000);
		c.get().findViewById(R.id.pause).performClick();
		Host.idle();
		int kept = cache().getSeek(file(1));
		assertTrue("kept " + kept, kept >= 7000 && kept < 8000);
		// Playing track 0 makes it the service's current item, so track 1's position must come
		// back from the cache, not from the player.
		c.pause().stop().destroy();
		c = page(0);
		play(c.get());
		c.pause().stop().destroy();
		Activity a = page(1).get();
		assertEquals(kept, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		// kept lies in [7000, 8000) ms, which shows as "0:07".
		assertEquals("0:07", text(a, R.id.time_current));
		play(a);
		assertEquals(file(1), audio().getCurrentItem().getFile());
		assertTrue("at " + audio().getCurrentPosition(), audio().getCurrentPosition() >= kept && audio().getCurrentPosition() < kept + 1000);
	}

	@Test
	public void defaultPlayModeChosenInThePreferences() {
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c = page(1);
		Activity a = c.get();
		option(a, R.id.preferences);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
		// The page is paused and stopped so that restarting it later makes it read the changed
		// preference.
		c.pause().stop();
		ActivityController<PodcastPreferences> p = Robolectric.buildActivity(PodcastPreferences.class, next).setup();
		// The preferences screen's first fragment holds the list under the key DEFAULT_PLAY_MODE.
		ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) p.get().getSupportFragmentManager()
				.getFragments().get(0)).findPreference("DEFAULT_PLAY_MODE");
		assertEquals(ctx.getString(R.string.default_play_mode_title), mode.getTitle().toString());
		// Before any change, the summary shows the stream mode.
		assertEquals(ctx.getString(R.string.play_mode_stream), mode.getSummary().toString());
		// Runs the change listener first and sets the value only if it accepts it, the way a
		// user's pick is applied.
		if (mode.callChangeListener("DOWNLOAD"))
			mode.setValue("DOWNLOAD");
		assertEquals(ctx.getString(R.string.play_mode_download), mode.getSummary().toString());
		p.pause().stop().destroy();
		c.restart().resume();
		Host.idle();
		// Clicks directly rather than through play(), since play() waits for a Playing state that
		// a queued download does not reach.
		a.findViewById(R.id.play).performClick();
		// In download mode, play only queues the file in the cache and leaves the player stopped
		// until the download is done.
		assertEquals(CacheItem.Status.QUEUED, cache().getStatus(file(1)));
		assertEquals(AudioService.State.Stopped, audio().getState());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cache().isCached(file(1));
			}
		});
	}

	@Test
	public void gotoTheCurrentTrack() {
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c = page(1);
		Activity a = c.get();
		option(a, R.id.goto_current_track);
		// With nothing playing, the option only shows a toast.
		assertEquals(ctx.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		c.newIntent(episode(0));
		// Track 0 is started and the page then browses to track 2, so the current track and the
		// shown track differ.
		play(a);
		c.newIntent(episode(2));
		Host.idle();
		assertEquals(TITLES[2], text(a, R.id.title_text));
		option(a, R.id.goto_current_track);
		// The option brings the page back to the playing track, 0.
		assertEquals(TITLES[0], text(a, R.id.title_text));
		assertEquals("1 of 3", text(a, R.id.track_text));
	}

	/** The list's user flow: tapping the second title opens its page; Up goes back to the list. */
	@Test
	public void tapSecondEpisodeOpensItsPageAndUpGoesBackToTheList() {
		Activity launcher = launcher();
		ListView list = list(launcher);
		// Clicks the second row, using the row view the adapter builds for position 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		Intent open = shadowOf(launcher).getNextStartedActivity();
		// The started page's TRACK_INDEX is the list position.
		assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
		Activity a = page(open).get();
		assertEquals(TITLES[1], text(a, R.id.title_text));
		// Up (android.R.id.home) starts the launcher activity and finishes the page.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(launcher.getComponentName(), shadowOf(a).getNextStartedActivity().getComponent());
		assertTrue(a.isFinishing());
	}

	/**
	 * The page refreshes its download entries when the cache's map has loaded. The
	 * entries it sets are seen at the LOADED broadcast, and the options menu is rebuilt, where
	 * onPrepareOptionsMenu hides them again since the page's mDownloadEnabled is false.
	 */
	@Test
	public void downloadMenuEntriesRefreshedWhenTheCacheMapLoads() {
		Activity a = page(1).get();
		final Menu menu = shadowOf(a).getOptionsMenu();
		// Saving first writes audio_cache.dat, so the load below has a map to read.
		ctx.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, ctx, AudioCacheService.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ctx.getFileStreamPath("audio_cache.dat").exists();
			}
		});
		// Lets any main-thread work queued by the save run before the menu is read.
		advance(100);
		MenuItem before = menu.findItem(R.id.download);
		assertFalse(before.isVisible());
		List<String> onLoaded = onBroadcast(AudioCacheService.BROADCAST_LOADED, new Callable<String>() {
			public String call() {
				return "download shown: " + menu.findItem(R.id.download).isVisible();
			}
		});
		ctx.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, ctx, AudioCacheService.class));
		waitFor(onLoaded);
		assertEquals(Arrays.asList("download shown: true"), onLoaded);
		// A different MenuItem object shows the options menu was rebuilt after the broadcast.
		assertNotSame(before, menu.findItem(R.id.download));
		assertFalse(menu.findItem(R.id.download).isVisible());
	}

	/** A delete that fails in the cache service shows its message on the page. */
	@Test
	public void deleteErrorShowsOnTheStatusLine() {
		Activity a = page(1).get();
		AudioCacheService cache = cache();
		// A folder with the episode's cache file name that holds a child folder, so deleting the
		// "file" fails.
		File blocked = new File(cache.getCacheFolder(), "episode2.wav");
		assertTrue(new File(blocked, "in-use").mkdirs());
		// Marks the episode as cached under that name so the delete entry acts on it.
		cache.setCacheFile(file(1), blocked.getName());
		cache.setIsCached(file(1), true);
		final TextView status = (TextView) a.findViewById(R.id.status_text);
		final String error = ctx.getString(R.string.error_message,
				ctx.getString(R.string.unable_to_delete_file, blocked.getAbsolutePath()));
		// The context entry with id 19 is expected to delete the cached file.
		context(a, 19);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.equals(status.getText().toString());
			}
		});
	}

	/** Play in Download mode ends playing the downloaded file. */
	@Test
	public void downloadModePlayEndsPlayingTheDownloadedFile() {
		// commit() writes at once, so the page reads DOWNLOAD when it is built.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Activity a = page(1).get();
		List<String> onDownloaded = onBroadcast(AudioCacheService.BROADCAST_DOWNLOADED, new Callable<String>() {
			public String call() {
				return text(a, R.id.status_text);
			}
		});
		play(a);
		// By the time play() sees Playing, the download broadcast has arrived once, and the status
		// line then read "downloaded".
		assertEquals(Arrays.asList(ctx.getString(R.string.status_downloaded)), onDownloaded);
		AudioService s = audio();
		String path = cache().getCacheFilePath(file(1));
		assertTrue(path.startsWith(cache().getCacheFolder()));
		// The downloaded copy has the same length as the stub episode file, read relative to the
		// working directory.
		assertEquals(new File("stubs/podcast/episode2.wav").length(), new File(path).length());
		assertTrue(s.isExternalDataSource());
		assertEquals(DataSource.toDataSource(path), shadowOf(s.mPlayer.unprotected()).getDataSource());
		assertEquals(ctx.getString(R.string.status_playing), text(a, R.id.status_text));
	}

	// Helpers

	private Activity launcher() {
		// Finds the launcher activity from the package's launch intent and builds it by
		// reflection; a missing class fails the test as an AssertionError.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		try {
			return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static ListView list(Activity launcher) {
		// Takes the first ListView in the window and waits until its adapter has rows.
		final ListView list = StartApp.find(launcher.getWindow().getDecorView(), ListView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// A null adapter stops the loop at once, so the result is then empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(list.getAdapter().getItem(i).toString());
		return titles;
	}

	private Intent episode(int track) {
		return new Intent(ctx, Podcast_1613943161_9ac844d53c_Episode.class).putExtra("TRACK_INDEX", track);
	}

	private ActivityController<Podcast_1613943161_9ac844d53c_Episode> page(int track) {
		return page(episode(track));
	}

	private ActivityController<Podcast_1613943161_9ac844d53c_Episode> page(Intent intent) {
		// The playlist is held statically by PlaylistManager; it is loaded only when none is held
		// yet, then awaited.
		if (playlist() == null) {
			ctx.startService(new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null, ctx,
					Podcast_1613943161_9ac844d53c_PlaylistManager.class));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return playlist() != null;
				}
			});
		}
		// setup() runs the page through create, start and resume; Host.idle then lets the work
		// this queued finish.
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> c =
				Robolectric.buildActivity(Podcast_1613943161_9ac844d53c_Episode.class, intent).setup();
		Host.idle();
		return c;
	}

	private static Playlist playlist() {
		return Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist();
	}

	private static String file(int track) {
		// Needs the playlist to be loaded, which page() ensures.
		return playlist().getItem(track).getFile();
	}

	private static AudioService audio() {
		// Host.service gives the running instance, or null when there is none, as the tests'
		// assertNull checks rely on.
		return Host.service(AudioService.class);
	}

	private static AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void play(Activity a) {
		a.findViewById(R.id.play).performClick();
		// Returns only once the service reports Playing, so callers can read the player at once.
		waitState(AudioService.State.Playing);
	}

	private static void waitState(final AudioService.State state) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// audio() may still be null before the service has been created.
				return audio() != null && audio().getState() == state;
			}
		});
	}

	/** What probe sees, each time the action is broadcast locally (after the page's receivers). */
	private List<String> onBroadcast(String action, final Callable<String> probe) {
		final List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		// With the default category in the filter, broadcasts that carry that category match as
		// well as ones that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					seen.add(probe.call());
				} catch (Exception e) {
					// A failing probe is rethrown as an AssertionError from inside onReceive.
					throw new AssertionError(e);
				}
			}
		}, filter);
		// The list fills as broadcasts arrive, one entry per broadcast.
		return seen;
	}

	private static void waitFor(final List<?> seen) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the first entry only.
				return !seen.isEmpty();
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) {
		// Each wait gives up after 15000 ms.
		Host.waitFor(condition, 15000);
	}

	private static void option(Activity a, int id) {
		// Asserts that the options menu handled the id, then lets the work it queued run.
		assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0));
		Host.idle();
	}

	private static void context(Activity a, int id) {
		// Builds a fresh context menu as a long press on the play button would, then selects the
		// entry by id; a missing entry fails with its id.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, a.findViewById(R.id.play), null);
		MenuItem item = menu.findItem(id);
		assertNotNull("context menu entry " + id, item);
		assertTrue(a.onContextItemSelected(item));
		Host.idle();
	}

	private static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone does not reach the page, so the listener is called with fromUser true,
		// as a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		Host.idle();
	}

	private static void advance(long ms) {
		// Moves the main looper's clock by ms, running the tasks that fall due, then lets Host
		// finish any other pending work.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		Host.idle();
	}
}
