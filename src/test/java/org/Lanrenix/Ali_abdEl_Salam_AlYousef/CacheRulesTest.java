/*
 * Under Robolectric, these tests check the audio cache's rules by driving AudioCacheMap directly,
 * or by starting AudioCacheService and AudioCacheUpdater through the shared fixture. Each test
 * that expects broadcasts registers for them with f.listen before it acts, then reads them back
 * with f.await or f.count. Host.waitFor idles the main looper and delivers started services'
 * intents until a condition holds or ten seconds pass. A test can also check that a service was
 * destroyed, since Host.service returns null for it once the service is gone.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the cache jobs rest on: the cache map's least-recently-used drop, file names and
 * file format, the downloader's refusals and cancels, the updater's required extras and its
 * cancels, and no foreground left when a download is not needed.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own fixture and context.
	 */
	final CacheJobsTest.Fixture f = new CacheJobsTest.Fixture();
	final Context context = f.context;

	@Before
	public void setUp() {
		// Runs before each test, so external storage reads as mounted and MediaPlayer has media
		// info for any source.
		Host.install();
	}

	@After
	public void tearDown() {
		f.close();
	}

	@Test
	public void mapDropsTheLeastRecentlyUsedWithItsFile() throws IOException {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2: "b" has no file, so dropping it calls no listener. After "d", the map holds
		// {c, d}, "e" pushes out "c", "f" pushes out "d", and "g" pushes out "e".
		AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.LruDeletedListener() {
			@Override
			public void onDeleted(String key, String file, boolean success) {
				deleted.add(key + " " + success);
			}
		});
		File a = f.cached(map, "a", "a.wav", false);
		map.setStatus("b", CacheItem.Status.READY);
		// Touching "a" makes "b" the eldest entry, so adding "c" drops "b" rather than "a".
		map.get("a");
		map.setStatus("c", CacheItem.Status.READY);
		assertFalse(map.containsKey("b"));
		assertTrue(a.exists() && deleted.isEmpty());
		map.setStatus("d", CacheItem.Status.READY);
		// Adding "d" drops "a", and its file is deleted with it, reported as "a true".
		assertFalse(map.containsKey("a") || a.exists());
		// A file that cannot be deleted is reported as such.
		File e = f.cached(map, "e", "e.wav", true);
		// The true flag makes e.wav undeletable, so dropping "e" reports false and the file stays
		// on disk.
		map.setStatus("f", CacheItem.Status.READY);
		map.setStatus("g", CacheItem.Status.READY);
		assertEquals(Arrays.asList("a true", "e false"), deleted);
		assertTrue(e.exists());
	}

	@Test
	public void uniqueNamesAvoidOtherEntriesAndFiles() throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		String key = "http://localhost/show/ep.mp3?id=1";
		// The name comes from the URL's last path segment, without the query string.
		assertEquals("ep.mp3", map.getUniqueCacheFilename(key));
		map.setCacheFile("http://localhost/other/ep.mp3", "ep.mp3");
		// Another key already owns ep.mp3, so a numbered suffix is tried.
		assertEquals("ep-1.mp3", map.getUniqueCacheFilename(key));
		new File(map.getCacheFolder()).mkdirs();
		assertTrue(new File(map.getCacheFolder(), "ep-1.mp3").createNewFile());
		// A file on disk blocks a name just as a map entry does.
		assertEquals("ep-2.mp3", map.getUniqueCacheFilename(key));
		map.setCacheFile(key, "ep-2.mp3");
		// The key's own entry does not count as a clash, so it gets its current name back.
		assertEquals("ep-2.mp3", map.getUniqueCacheFilename(key));
	}

	@Test
	public void mapWritesAndReadsBackUnlessCancelled() throws IOException {
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setCacheFile("a", "a.wav");
		map.setIsCached("a", true);
		map.setSeekAndStatus("a", 700, CacheItem.Status.PAUSED);
		map.setStatus("b", CacheItem.Status.ERROR);
		SimpleCanceller cancelled = new SimpleCanceller();
		cancelled.cancel();
		// A canceller that is already cancelled stops the write before any file appears.
		map.writeToFile(context, "m.dat", cancelled);
		assertFalse(context.getFileStreamPath("m.dat").exists());
		map.writeToFile(context, "m.dat", new SimpleCanceller());

		AudioCacheMap back = new AudioCacheMap(2, null);
		back.setStatus("x", CacheItem.Status.READY);
		// A cancelled read leaves the map as it was, so "x" stays.
		back.readFromFile(context, "m.dat", cancelled);
		assertTrue(back.containsKey("x"));
		// A full read replaces the contents, which drops "x". Recency follows the order written:
		// "a" before "b".
		back.readFromFile(context, "m.dat", null);
		// The recency comes back too: "a", used least recently, is dropped first.
		back.setStatus("c", CacheItem.Status.READY);
		assertEquals("false false true", back.containsKey("x") + " " + back.containsKey("a") + " " + back.containsKey("b"));
		// Read again to bring back "a", which adding "c" pushed out.
		back.readFromFile(context, "m.dat", null);
		assertEquals("a.wav true PAUSED 700", CacheJobsTest.describe(back, "a"));
		// "b" never had a file, so it comes back with an empty name, not cached, and seek 0.
		assertEquals(" false ERROR 0", CacheJobsTest.describe(back, "b"));
	}

	@Test
	public void downloaderRefusesHtml() throws Exception {
		String uri = f.serve(f.source("text/html; charset=utf-8", 512, true)) + "/ep.wav";
		f.listen(AudioCacheService.BROADCAST_ERROR);
		AudioCacheService cache = f.cacheService();
		// The HTML content type must make the download fail before any file is kept or the service
		// enters the foreground.
		cache.downloadAndAddToCache(uri, false, false);
		Intent error = f.await(AudioCacheService.BROADCAST_ERROR);
		assertEquals(uri, error.getStringExtra(AudioCacheService.FILE));
		assertTrue(error.getStringExtra(AudioCacheService.ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
		assertFalse(new File(cache.getCacheFilePath(uri)).exists());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void cancelDropsAQueuedDownload() throws Exception {
		CacheJobsTest.Source source = f.source("audio/wav", 65536, false);
		String base = f.serve(source);
		final String one = base + "/one.wav", two = base + "/two.wav";
		f.listen(FileDownloader.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_DOWNLOADED);
		final AudioCacheService cache = f.cacheService();
		cache.downloadAndAddToCache(one, false, false);
		cache.downloadAndAddToCache(two, false, false);
		// Waiting until "one" is DOWNLOADING ensures "two" is still queued when it is cancelled.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cache.getStatus(one) == CacheItem.Status.DOWNLOADING;
			}
		}, 10000);
		cache.cancelDownload(two);
		assertEquals(two, f.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.FROM_URI));
		assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(two));
		// Opening the source lets the held download of "one" finish.
		source.open = true;
		assertEquals(one, f.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.FROM_URI));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// FileDownloader must stop and be destroyed once its queue is empty.
				return Host.service(FileDownloader.class) == null;
			}
		}, 10000);
		// Only "one" was ever requested from the server, so the cancelled download never started.
		assertEquals(Collections.singletonList("/one.wav"), source.asked);
		// Each broadcast was awaited once; any second one would make this count nonzero.
		assertEquals(0, f.count(FileDownloader.BROADCAST_CANCELLED) + f.count(AudioCacheService.BROADCAST_DOWNLOADED));
		assertFalse(new File(cache.getCacheFilePath(two)).exists());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void updaterNeedsMapFileAndPath() {
		f.listen(AudioCacheUpdater.BROADCAST_ERROR, AudioCacheUpdater.BROADCAST_SAVED);
		// One start lacks the map file name and the other lacks the path; each must end in an
		// error broadcast.
		update(null, "/tmp/x.wav");
		update("u.dat", null);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return f.count(AudioCacheUpdater.BROADCAST_ERROR) == 2 && Host.service(AudioCacheUpdater.class) == null;
			}
		}, 10000);
		assertEquals(0, f.count(AudioCacheUpdater.BROADCAST_SAVED));
		// Neither start may create the map file.
		assertFalse(context.getFileStreamPath("u.dat").exists());
	}

	/** A cancel while the updater reads or writes the map file. */
	@Test
	public void updaterCancelledWhileReadingOrWritingSaysCancelled() throws IOException {
		f.listen(AudioCacheUpdater.BROADCAST_CANCELLED, AudioCacheUpdater.BROADCAST_SAVED);
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://localhost/kept.wav", CacheItem.Status.PAUSED);
		// The map file holds one entry, which must survive both cancelled runs.
		map.writeToFile(context, "u.dat", null);
		Intent intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED).putExtra(AudioCacheUpdater.AUDIO_CACHE_FILENAME, "u.dat")
				.putExtra(AudioCacheUpdater.KEY, "http://localhost/x.wav").putExtra(AudioCacheUpdater.PATH, "/tmp/x.wav");
		// The first run cancels while opening the file for reading, the second while opening it
		// for writing.
		for (boolean onWrite : new boolean[] {false, true}) {
			CancelledUpdater updater = Robolectric.buildService(CancelledUpdater.class).create().get();
			updater.onWrite = onWrite;
			// Called directly on this thread, so the cancel lands in the middle of handling the
			// intent.
			updater.onHandleIntent(intent);
			assertEquals("http://localhost/x.wav", f.await(AudioCacheUpdater.BROADCAST_CANCELLED).getStringExtra(AudioCacheUpdater.KEY));
		}
		assertEquals(0, f.count(AudioCacheUpdater.BROADCAST_SAVED));
		map.readFromFile(context, "u.dat", null);
		assertTrue(map.containsKey("http://localhost/kept.wav"));
	}

	/** Gets ACTION_CANCEL, and then the onDestroy that its stopSelf leads to, while it opens the map file. */
	public static class CancelledUpdater extends AudioCacheUpdater {
		/**
		 * Picks which file open triggers the cancel.
		 */
		boolean onWrite;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			if (!onWrite)
				cancel();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (onWrite)
				cancel();
			return super.openFileOutput(name, mode);
		}

		private void cancel() {
			// Start id 2 follows the intent being handled; onDestroy then runs as the host would
			// after the stopSelf.
			onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
			onDestroy();
		}
	}

	private void update(String mapFile, String path) {
		// The explicit component lets Host create and start the updater on idle. A null extra is
		// how a missing map file or path is sent.
		context.startService(new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, context, AudioCacheUpdater.class)
				.putExtra(AudioCacheUpdater.AUDIO_CACHE_FILENAME, mapFile).putExtra(AudioCacheUpdater.KEY, "http://localhost/x.wav")
				.putExtra(AudioCacheUpdater.PATH, path));
	}

	/** A file already in the cache leaves the service out of the foreground. */
	@Test
	public void alreadyCachedLeavesNoForeground() throws IOException {
		f.listen(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		AudioCacheService cache = f.cacheService();
		String uri = "http://localhost/kept.wav";
		// The entry already has a file, so the call must answer from the cache without starting
		// FileDownloader.
		File file = f.cached(cache, uri, "kept.wav", false);
		assertTrue(cache.downloadAndAddToCache(uri, false, false));
		// The broadcast carries the existing file's path.
		assertEquals(file.getPath(), f.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.TO_PATH));
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
		assertNull(Host.service(FileDownloader.class));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}
}
