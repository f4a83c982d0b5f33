/*
 * Robolectric tests that drive the download cache end to end against HTTP servers on localhost.
 * Each test has a Fixture, which owns the servers, slow Sources, recorded local broadcasts and the
 * episode page controller; setUp installs Host and tearDown closes the Fixture. A test registers
 * the actions it needs with listen() before starting the work, then takes broadcasts one by one
 * with await(). Source lets a test hold a download part-way, so its in-progress state can be
 * checked. The static helpers read the page's status text and the player's data source.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache jobs of JOBS.md (8-12, 15, 16), one test each, run through the cache service's own
 * methods and intents and through the episode page's buttons and context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
	/**
	 * Name of the map file the cache service is expected to save and load.
	 */
	static final String MAP = "audio_cache.dat";
	/**
	 * An older per-podcast map file; keepTheCache expects it to be merged into MAP and then
	 * deleted.
	 */
	static final String OLD_MAP = "Podcast_1613943161_9ac844d53c_cache.dat";

	final Fixture f = new Fixture();
	/**
	 * Field initialisers run in order, so f exists when its context is read.
	 */
	final Context context = f.context;

	@Before
	public void setUp() {
		Host.install();
	}

	@After
	public void tearDown() {
		f.close();
	}

	@Test
	public void downloadAnEpisode() throws Exception {
		// A closed source stalls the download one byte short, so the DOWNLOADING state and its
		// notification can be checked before it ends.
		Source source = f.source("audio/wav", 65536, false);
		String uri = f.serve(source) + "/show/ep.wav";
		f.listen(AudioCacheService.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_PROGRESS);
		context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
				.putExtra(AudioCacheService.FROM_URI, uri));
		// Waiting for a progress broadcast first means the download is under way before its status
		// is read.
		f.await(FileDownloader.BROADCAST_PROGRESS);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(uri));
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals(context.getString(R.string.status_downloading), n.extras.getString(Notification.EXTRA_TITLE));
		// The progress maximum equals the body size the source announces as Content-Length.
		assertEquals(65536, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// Opening the source lets the handler send the rest, so the download can finish.
		source.open = true;
		String path = f.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.TO_PATH);
		assertEquals(new File(cache.getCacheFolder(), "ep.wav").getPath(), path);
		assertArrayEquals(source.body, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
		// No foreground notification is left once the download is done.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void playADownloadedEpisode() throws Exception {
		Podcast_1613943161_9ac844d53c_Episode page = openPage(0);
		// f.feed is only set by feed(), which openPage calls, so this line must follow openPage.
		String uri = f.feed.base() + "/episode1.wav";
		f.listen(AudioCacheService.BROADCAST_DOWNLOADED);
		// The test waits for the DOWNLOADED broadcast that follows selecting this context item
		// before pressing play.
		page.onContextItemSelected(new RoboMenuItem(12));
		f.await(AudioCacheService.BROADCAST_DOWNLOADED);
		page.findViewById(R.id.play).performClick();
		AudioService audio = awaitPlaying(10000);
		assertEquals(Host.service(AudioCacheService.class).getCacheFilePath(uri), dataSource(audio));
		// The player is expected to read the cached file rather than the remote URI.
		assertFalse(audio.isRemoteDataSource());
		assertEquals(context.getString(R.string.status_playing), status(page));
	}

	/** A download that ends before any page opens is kept when the page adopts the saved map. */
	@Test
	public void downloadBeforeThePageOpensIsKept() throws Exception {
		// The feed server must be up before its base URI is read below.
		f.feed();
		String uri = f.feed.base() + "/episode1.wav", paused = f.feed.base() + "/episode2.wav";
		AudioCacheMap savedMap = new AudioCacheMap();
		savedMap.setSeekAndStatus(paused, 1500, CacheItem.Status.PAUSED);
		// The saved map holds only the paused entry; the download below happens before any page
		// exists.
		savedMap.writeToFile(context, MAP, null);
		f.listen(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_LOADED);
		context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
				.putExtra(AudioCacheService.FROM_URI, uri));
		f.await(AudioCacheService.BROADCAST_DOWNLOADED);
		Podcast_1613943161_9ac844d53c_Episode page = openPage(0);
		// Opening the page is expected to load MAP; the play and the 1500 ms seek below then show
		// that the earlier download and the saved entry both outlived that load.
		assertEquals(MAP, f.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.FILENAME));
		page.findViewById(R.id.play).performClick();
		AudioService audio = awaitPlaying(10000);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(new File(cache.getCacheFolder(), "episode1.wav").getPath(), dataSource(audio));
		assertEquals(context.getString(R.string.status_playing), status(page));
		assertEquals(1500, cache.getSeek(paused));
	}

	@Test
	public void cancelADownload() throws Exception {
		final Podcast_1613943161_9ac844d53c_Episode page = openPage(0);
		Source source = f.source("audio/wav", 65536, false);
		// A slow source on the feed server for episode1.wav keeps the download running long enough
		// to cancel it.
		f.feed.http().createContext("/episode1.wav", source);
		final String uri = f.feed.base() + "/episode1.wav";
		final View bar = page.findViewById(R.id.download_progress);
		page.onContextItemSelected(new RoboMenuItem(12));
		// The progress bar turning visible marks a download under way; by then its partial file is
		// expected to exist.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getVisibility() == View.VISIBLE;
			}
		}, 10000);
		final AudioCacheService cache = Host.service(AudioCacheService.class);
		final File file = new File(cache.getCacheFilePath(uri));
		assertTrue(file.exists());
		page.onContextItemSelected(new RoboMenuItem(13));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for the downloader service to be gone and for the page to report the
				// cancel.
				return Host.service(FileDownloader.class) == null && status(page).equals(context.getString(R.string.status_cancelled));
			}
		}, 10000);
		assertFalse(file.exists());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void deleteADownload() throws Exception {
		final Podcast_1613943161_9ac844d53c_Episode page = openPage(0);
		String uri = f.feed.base() + "/episode1.wav";
		final AudioCacheService cache = Host.service(AudioCacheService.class);
		// The cache is told episode1.wav is cached, and a 100-byte file is put at its path.
		final File file = f.cached(cache, uri, "episode1.wav", false);
		page.onContextItemSelected(new RoboMenuItem(19));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !file.exists() && status(page).equals(context.getString(R.string.status_deleted));
			}
		}, 10000);
		assertFalse(cache.isCached(uri));
		assertEquals(context.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// The deleted status is expected to stay for 4.4 s of main-looper time and to be gone 0.1
		// s later.
		ShadowLooper.idleMainLooper(4400, TimeUnit.MILLISECONDS);
		assertEquals(context.getString(R.string.status_deleted), status(page));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals("", status(page));

		// A cached path that is a non-empty folder cannot be deleted: the page shows the error.
		final File folder = f.cached(cache, uri, "episode1.wav", true);
		page.onContextItemSelected(new RoboMenuItem(19));
		// The expected text nests the unable-to-delete message, naming the folder's path, inside
		// the general error format.
		final String error = context.getString(R.string.error_message,
				context.getString(R.string.unable_to_delete_file, folder.getPath()));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status(page).equals(error);
			}
		}, 10000);
		// A failed delete leaves both the folder and the cache entry in place.
		assertTrue(folder.exists() && cache.isCached(uri));

		// With the page gone the service still deletes on ACTION_DELETE.
		f.pageController.stop();
		String other = f.feed.base() + "/episode2.wav";
		File second = f.cached(cache, other, "episode2.wav", false);
		// Listening starts before the service is started, so the DELETED broadcast cannot be
		// missed.
		f.listen(AudioCacheService.BROADCAST_DELETED);
		context.startService(new Intent(AudioCacheService.ACTION_DELETE, null, context, AudioCacheService.class)
				.putExtra(AudioCacheService.FROM_URI, other));
		assertEquals(second.getPath(), f.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.TO_PATH));
		assertFalse(second.exists() || cache.isCached(other));
	}

	@Test
	public void downloadAndPlay() throws Exception {
		f.feed();
		String uri = f.feed.base() + "/episode2.wav";
		// The playlist given here is empty and only its id is used; the assertions below see the
		// three episodes the manager loads from the feed.
		Playlist playlist = new Playlist(Podcast_1613943161_9ac844d53c_PlaylistManager.PLAYLIST_ID,
				Podcast_1613943161_9ac844d53c_Episode.class.getName(), "", new ArrayList<AudioItem>());
		PendingIntent play = Podcast_1613943161_9ac844d53c.getPendingLoadAndPlayIntent(context, playlist, 2, 1,
				"Episode Two", RequestCode.getNext(), 0);
		// With AUTOPLAY set, the test expects the cache service to send the given play request
		// after the download, which loads the playlist before playing track 1.
		context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
				.putExtra(AudioCacheService.FROM_URI, uri).putExtra(AudioCacheService.AUTOPLAY, true)
				.putExtra(AudioCacheService.AUTOPLAY_INTENT, play));
		// 20 s covers the feed load, the download and the start of playback.
		AudioService audio = awaitPlaying(20000);
		assertEquals(3, audio.getPlaylist().size());
		assertEquals(1, audio.getCurrentTrack());
		assertEquals(Host.service(AudioCacheService.class).getCacheFilePath(uri), dataSource(audio));
	}

	@Test
	public void keepTheCache() throws Exception {
		String a = "http://localhost/a.wav", old = "http://localhost/old.wav";
		AudioCacheMap oldMap = new AudioCacheMap();
		oldMap.setCacheFile(old, "old.wav");
		oldMap.setIsCached(old, true);
		oldMap.setSeekAndStatus(old, 1500, CacheItem.Status.PAUSED);
		// The old map holds one cached, paused entry for the merge to carry over.
		oldMap.writeToFile(context, OLD_MAP, null);
		f.listen(AudioCacheService.BROADCAST_SAVED);
		f.pageController = Robolectric.buildActivity(Podcast_1613943161_9ac844d53c_Episode.class,
				new Intent(context, Podcast_1613943161_9ac844d53c_Episode.class)).setup();
		// The old file's removal marks the merge as done; its 1500 ms seek is then checked on the
		// live cache.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !context.getFileStreamPath(OLD_MAP).exists();
			}
		}, 10000);
		AudioCacheService cache = Host.service(AudioCacheService.class);
		assertEquals(1500, cache.getSeek(old));
		f.cached(cache, a, "a.wav", false);
		cache.setSeekAndStatus(a, 4200, CacheItem.Status.STOPPED);
		// Stopping the page is expected to save the cache into MAP.
		f.pageController.stop();
		assertEquals(MAP, f.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));

		// Host.reset() and the cleared record start a second round, in which the old file is
		// written again and MAP is loaded by intent.
		Host.reset();
		f.heard.clear();
		f.listen(AudioCacheLoader.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DELETED);
		oldMap.writeToFile(context, OLD_MAP, null);
		context.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, context, AudioCacheService.class)
				.putExtra(AudioCacheService.FILENAME, MAP));
		f.await(AudioCacheLoader.BROADCAST_LOADED);
		cache = Host.service(AudioCacheService.class);
		cache.setCurrentMapFile(MAP);
		// Each entry reads as file, cached flag, status and seek, in describe's order.
		assertEquals("a.wav true STOPPED 4200 old.wav true PAUSED 1500", describe(cache, a) + " " + describe(cache, old));
		// The old map file was merged once: it is not loaded again.
		cache.mergeAndDeleteAudioCacheMapFile(OLD_MAP);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// The changed seek reaches the file only through ACTION_SAVE_CACHE, which the read-back
		// below checks.
		cache.setSeek(a, 9000);
		context.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context, AudioCacheService.class));
		f.await(AudioCacheService.BROADCAST_SAVED);
		AudioCacheMap saved = new AudioCacheMap();
		saved.readFromFile(context, MAP, null);
		assertEquals(9000, saved.getSeek(a));

		// 1024 newer entries push out the older ones, and the cached files with them.
		File file = new File(cache.getCacheFilePath(a));
		assertTrue(file.exists());
		// getMaxSize() new keys fill the map, so a and old, the oldest entries, are expected to be
		// dropped.
		for (int i = 0; i < AudioCacheService.getMaxSize(); i++)
			cache.setStatus("http://localhost/new" + i, CacheItem.Status.READY);
		assertFalse(cache.containsKey(a) || cache.containsKey(old) || file.exists());
		assertTrue(cache.containsKey("http://localhost/new0"));
		// await takes DELETED broadcasts in arrival order: the first is expected for old's URI and
		// the second for a's file path.
		assertEquals(old, f.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.FROM_URI));
		assertEquals(file.getPath(), f.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.TO_PATH));
	}

	@Test
	public void updateAnotherMapFile() throws Exception {
		Source source = f.source("audio/wav", 65536, false);
		final String uri = f.serve(source) + "/ep16.wav";
		f.listen(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheUpdater.BROADCAST_SAVED, AudioCacheUpdater.BROADCAST_ERROR);
		// Started directly, so the service runs with no page; a.dat becomes its map file before
		// the download starts.
		final AudioCacheService cache = f.cacheService();
		cache.setCurrentMapFile("a.dat");
		cache.downloadAndAddToCache(uri, false, false);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cache.getStatus(uri) == CacheItem.Status.DOWNLOADING;
			}
		}, 10000);
		// Switching maps mid-download saves a.dat first; the finished download is then expected to
		// be recorded by AudioCacheUpdater into a.dat rather than into the live map on b.dat.
		cache.setCurrentMapFile("b.dat");
		assertEquals("a.dat", f.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.FILENAME));
		source.open = true;
		Intent saved = f.await(AudioCacheUpdater.BROADCAST_SAVED);
		String path = f.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.TO_PATH);
		assertEquals(path, saved.getStringExtra(AudioCacheUpdater.PATH));
		AudioCacheMap a = new AudioCacheMap();
		a.readFromFile(context, "a.dat", null);
		assertEquals("ep16.wav true DOWNLOADED 0", describe(a, uri));
		assertEquals(path, a.getCacheFilePath(uri));
		assertArrayEquals(source.body, Files.readAllBytes(new File(path).toPath()));
		// The live cache, now on b.dat, holds no entry for the URI.
		assertFalse(cache.containsKey(uri));
		assertNull(shadowOf(cache).getLastForegroundNotification());

		// An empty KEY is expected to be refused with an ERROR broadcast that carries the same
		// key.
		context.startService(new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, context, AudioCacheUpdater.class)
				.putExtra(AudioCacheUpdater.AUDIO_CACHE_FILENAME, "a.dat").putExtra(AudioCacheUpdater.KEY, "")
				.putExtra(AudioCacheUpdater.PATH, path));
		assertEquals("", f.await(AudioCacheUpdater.BROADCAST_ERROR).getStringExtra(AudioCacheUpdater.KEY));
	}

	/**
	 * Starts the feed server, loads the playlist and opens the episode page at track, waiting up
	 * to 20 s for the manager's static playlist to appear.
	 */
	private Podcast_1613943161_9ac844d53c_Episode openPage(int track) throws Exception {
		f.feed();
		context.startService(new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null, context,
				Podcast_1613943161_9ac844d53c_PlaylistManager.class));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist() != null;
			}
		}, 20000);
		f.pageController = Robolectric.buildActivity(Podcast_1613943161_9ac844d53c_Episode.class,
				new Intent(context, Podcast_1613943161_9ac844d53c_Episode.class).putExtra("TRACK_INDEX", track)).setup();
		Host.idle();
		return f.pageController.get();
	}

	/** Waits up to ms for the playback service to play, and returns it. */
	static AudioService awaitPlaying(long ms) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AudioService audio = Host.service(AudioService.class);
				return audio != null && audio.isPlaying();
			}
		}, ms);
		return Host.service(AudioService.class);
	}

	static String status(Podcast_1613943161_9ac844d53c_Episode page) {
		return ((TextView) page.findViewById(R.id.status_text)).getText().toString();
	}

	static String dataSource(AudioService audio) {
		// Reads, by reflection, the private mDataSource field of audio's mPlayer field: the path
		// or URI the player was handed.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(audio, "mPlayer"), "mDataSource");
	}

	/**
	 * Takes both the live service and a map read from a file, since both are used as an
	 * AudioCache.
	 */
	static String describe(AudioCache cache, String key) {
		return cache.getCacheFile(key) + " " + cache.isCached(key) + " " + cache.getStatus(key) + " " + cache.getSeek(key);
	}

	/**
	 * Serves one body for any path. While closed it sends the headers and 1 KB, then 16 bytes every
	 * 10 ms but never the last byte, so a download runs until it is opened or cancelled.
	 */
	static class Source implements HttpHandler {
		final String type;
		final byte[] body;
		volatile boolean open;
		/**
		 * A CopyOnWriteArrayList, because the server's threads add to it while the test may read
		 * it.
		 */
		final List<String> asked = new CopyOnWriteArrayList<>();

		Source(String type, int size, boolean open) {
			this.type = type;
			this.open = open;
			body = new byte[size];
			// Each byte is i*31 cut to 8 bits, a pattern repeating every 256 bytes that the tests
			// compare the downloaded file against.
			for (int i = 0; i < size; i++)
				body[i] = (byte) (i * 31);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			asked.add(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", type);
			// The full length is announced up front, even while the body is held back.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			try {
				for (int sent = 0, n; sent < body.length; sent += n) {
					// Closed, it sends 1024 bytes and then 16 per pass; for 65536 bytes the chunks
					// reach 65535, after which n is 0, so the loop writes nothing and sleeps until
					// open turns true and the remaining byte goes out.
					n = open ? body.length - sent : sent == 0 ? 1024 : Math.min(16, body.length - 1 - sent);
					out.write(body, sent, n);
					out.flush();
					if (!open)
						Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
			exchange.close();
		}
	}

	/** Servers, recorded local broadcasts and the page of one test; close() ends them all. */
	static class Fixture {
		final Context context = RuntimeEnvironment.getApplication();
		final List<Intent> heard = new CopyOnWriteArrayList<>();
		final List<HttpServer> servers = new ArrayList<>();
		final List<Source> sources = new ArrayList<>();
		PodcastServer feed;
		ActivityController<Podcast_1613943161_9ac844d53c_Episode> pageController;

		Source source(String type, int size, boolean open) {
			Source source = new Source(type, size, open);
			sources.add(source);
			return source;
		}

		String serve(Source source) throws IOException {
			// Port 0 lets the system pick a free port, read back below for the base URI.
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			servers.add(server);
			server.createContext("/", source);
			server.start();
			return "http://localhost:" + server.getAddress().getPort();
		}

		/** The feed server; its port may be held for a while by another run. */
		void feed() throws Exception {
			// Retries a refused bind every 0.5 s; after 121 waits, about a minute, the next
			// BindException is thrown.
			for (int tries = 0; feed == null; tries++) {
				try {
					feed = new PodcastServer(context);
					servers.add(feed.http());
				} catch (BindException e) {
					if (tries > 120)
						throw e;
					Thread.sleep(500);
				}
			}
		}

		AudioCacheService cacheService() {
			// Host.idle() runs before the lookup so the started service can be found.
			context.startService(new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class));
			Host.idle();
			return Host.service(AudioCacheService.class);
		}

		/** Marks key cached as name and puts a file there, or a non-empty folder. */
		File cached(AudioCache cache, String key, String name, boolean folder) throws IOException {
			cache.setCacheFile(key, name);
			cache.setIsCached(key, true);
			File file = new File(cache.getCacheFilePath(key));
			// The cache folder may not exist yet.
			file.getParentFile().mkdirs();
			if (folder) {
				file.mkdirs();
				// The file inside keeps the folder non-empty, which deleteADownload relies on for
				// its failed delete.
				Files.write(new File(file, "inside").toPath(), new byte[1]);
			} else
				Files.write(file.toPath(), new byte[100]);
			return file;
		}

		void listen(String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions)
				filter.addAction(action);
			// Lets broadcasts that carry the DEFAULT category match; each call adds another
			// receiver, so an action listened for twice is recorded twice.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					heard.add(intent);
				}
			}, filter);
		}

		int count(String action) {
			int n = 0;
			for (Intent intent : heard)
				if (action.equals(intent.getAction()))
					n++;
			return n;
		}

		/** The first broadcast of action not yet awaited, waiting up to 15 s for it. */
		Intent await(final String action) {
			// Waits up to 15 s; if the wait ends without a matching broadcast, the loop below
			// finds none and null is returned.
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return count(action) > 0;
				}
			}, 15000);
			for (Intent intent : heard)
				if (action.equals(intent.getAction())) {
					// Removing the returned intent lets the next await for the same action get the
					// following broadcast, in arrival order.
					heard.remove(intent);
					return intent;
				}
			return null;
		}

		void close() {
			// Opening every source lets handlers stuck one byte short finish before their servers
			// stop.
			for (Source source : sources)
				source.open = true;
			for (HttpServer server : servers)
				server.stop(0);
			Host.reset();
		}
	}
}
