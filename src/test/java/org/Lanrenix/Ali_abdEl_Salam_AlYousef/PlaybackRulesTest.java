/*
 * Robolectric unit tests check the playback building blocks against hand-made inputs and small
 * local servers. Host is installed before each test and reset after it. Playlist and
 * MediaPlayerWrapper are driven directly, and the main looper is advanced by hand so that the
 * player's asynchronous callbacks fire at known points. The playlist-manager test starts the real
 * service against PodcastServer. The 7.html and ICY tests point their tasks at a StreamServer
 * whose reply can be swapped between calls through a one-element array. The seven and icy helpers
 * turn each task's callbacks into a short string and block until that string arrives.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.Lanrenix.Ali_abdEl_Salam_AlYousef.MediaPlayerWrapper.Action.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules playback rests on: playlist advancing, the media player wrapper's state table, items in
 * parcels and file matching, feed parsing by the playlist manager, and the 7.html and ICY readers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	/**
	 * Application context from Robolectric, used to start the manager service and to build the
	 * podcast server.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
	}

	/**
	 * JUnit runs this even when a test fails, so every Host.install in setUp is matched by a
	 * reset.
	 */
	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void playlistAdvancesWrapsEndsAndRepeats() {
		Playlist p = playlist("test", "a", "b", "c");
		// A new playlist has no current item until it is advanced, and the first manual advance
		// selects index 0.
		assertNull(p.getCurrentItem());
		assertTrue(p.advanceToNextTrack(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.getCurrentTrack());
		// Going back from the first track stays at index 0 rather than wrapping to the end.
		p.goToPreviousTrack();
		assertEquals(0, p.getCurrentTrack());
		p.setCurrentTrack(2);
		p.goToPreviousTrack();
		assertEquals(1, p.getCurrentTrack());
		// With ONE_TRACK, a finished track reports that playback continues but the index stays at
		// 1; with OFF the same call moves it on to 2.
		p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertTrue(p.onTrackFinished());
		assertEquals(1, p.getCurrentTrack());
		p.setRepeatMode(Playlist.RepeatMode.OFF);
		assertTrue(p.onTrackFinished());
		assertEquals(2, p.getCurrentTrack());
		assertFalse("the last track ends the playlist", p.onTrackFinished());
		assertEquals(-1, p.getCurrentTrack());
		// A track finishing at the last index returns false and leaves -1, while a MANUAL advance
		// from that same index goes round to 0.
		p.setCurrentTrack(2);
		assertTrue("a skip wraps", p.advanceToNextTrack(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.getCurrentTrack());
		// An empty playlist cannot advance and keeps -1 as its current index.
		Playlist empty = playlist("test");
		assertFalse(empty.advanceToNextTrack(Playlist.AdvanceType.MANUAL));
		assertEquals(-1, empty.getCurrentTrack());

		// hasSameIds ignores a trailing slash on a file, but a different file order, a different
		// playlist id or a null argument each make it false.
		assertTrue(p.hasSameIds(playlist("test", "a/", "b", "c")));
		assertFalse(p.hasSameIds(playlist("test", "b", "a", "c")));
		assertFalse(p.hasSameIds(playlist("other", "a", "b", "c")));
		assertFalse(p.hasSameIds(null));
	}

	@Test
	public void mediaPlayerWrapperAllowsWhatMediaPlayersStateTableAllows() throws IOException {
		// any holds what every state allows; the larger expected sets are built up from idle step
		// by step, which works because with copies its base instead of changing it.
		EnumSet<MediaPlayerWrapper.Action> any = EnumSet.of(RELEASE, SET_WAKE_MODE);
		EnumSet<MediaPlayerWrapper.Action> idle = EnumSet.of(RELEASE, SET_WAKE_MODE, RESET, GET_CURRENT_POSITION,
				SET_AUDIO_ATTRIBUTES, SET_AUDIO_STREAM_TYPE, SET_LOOPING, SET_VOLUME);
		EnumSet<MediaPlayerWrapper.Action> prepared = with(idle, START, SEEK_TO, STOP);
		EnumSet<MediaPlayerWrapper.Action> started = with(prepared, PAUSE);
		final MediaPlayerWrapper w = new MediaPlayerWrapper();
		// Each listener records the wrapper's state at the moment it fires, so heard gives the
		// order of PREPARED, PLAYBACK_COMPLETED and ERROR as the wrapper saw them.
		final List<MediaPlayerWrapper.State> heard = new ArrayList<>();
		w.setOnPreparedListener(mp -> heard.add(w.getState()));
		w.setOnCompletionListener(mp -> heard.add(w.getState()));
		w.setOnErrorListener((mp, what, extra) -> heard.add(w.getState()));

		assertEquals(with(idle, SET_DATA_SOURCE), allowed(w));
		w.setDataSource("http://localhost/a.mp3");
		assertTrue(w.isRemoteDataSource());
		assertEquals(with(idle, PREPARE_ASYNC), allowed(w));
		w.prepareAsync();
		// Right after prepareAsync only RELEASE and SET_WAKE_MODE are allowed; the preparation
		// completes only when the main looper runs, which advance(0) does.
		assertEquals(any, allowed(w));
		advance(0);
		assertEquals(prepared, allowed(w));
		w.start();
		assertEquals(started, allowed(w));
		w.pause();
		assertEquals(MediaPlayerWrapper.State.PAUSED, w.getState());
		assertEquals(started, allowed(w));
		w.start();
		// Idling past the media length lets playback complete, and the completed state allows the
		// same actions as started.
		advance(Host.MEDIA_DURATION + 1000);
		assertEquals(started, allowed(w));
		w.stop();
		// After stop, PREPARE_ASYNC and STOP are allowed again but START, PAUSE and SEEK_TO are
		// not.
		assertEquals(with(idle, PREPARE_ASYNC, STOP), allowed(w));
		w.reset();
		w.setDataSource("/sdcard/Music/a.mp3");
		assertTrue(w.isExternalDataSource());
		w.prepareAsync();
		// The error is raised on the underlying player through its Robolectric shadow; the wrapper
		// keeps PREPARE_ASYNC as the last action and then allows only release, wake mode and
		// reset.
		shadowOf(w.unprotected()).invokeErrorListener(1, 0);
		assertEquals(MediaPlayerWrapper.Action.PREPARE_ASYNC, w.getLastAction());
		assertEquals(EnumSet.of(RELEASE, SET_WAKE_MODE, RESET), allowed(w));
		assertEquals(Arrays.asList(MediaPlayerWrapper.State.PREPARED, MediaPlayerWrapper.State.PLAYBACK_COMPLETED,
				MediaPlayerWrapper.State.ERROR), heard);

		// getNewMediaPlayer swaps in a fresh underlying player, clears the last action and returns
		// to the idle set plus SET_DATA_SOURCE, and heard.get(3) shows that the listeners carried
		// over.
		Object old = w.unprotected();
		w.getNewMediaPlayer();
		assertNotSame(old, w.unprotected());
		assertNull(w.getLastAction());
		assertEquals(with(idle, SET_DATA_SOURCE), allowed(w));
		w.setDataSource("file:///sdcard/Music/a.mp3");
		w.prepareAsync();
		advance(0);
		assertEquals("the new player keeps the listeners", MediaPlayerWrapper.State.PREPARED, heard.get(3));
		// After release, only the actions that every state allows remain.
		w.release();
		assertEquals(any, allowed(w));
	}

	@Test
	public void audioItemSurvivesAParcelAndMatchesFilesIgnoringATrailingSlash() {
		AudioItem item = new AudioItem.Builder().setFile("http://localhost/live/").setTitle("T").setDescription("D")
				.setDate("2025-12-15").setDuration(95).setArtist("A").setAlbum("B")
				.setTrackType(AudioItem.TrackType.SHOUTCAST).build();
		// Both a full item and the empty item must come back equal; setDataPosition(0) rewinds the
		// parcel, because writing leaves the position at the end and reading from there would find
		// no data.
		for (AudioItem sent : new AudioItem[] {item, AudioItem.emptyItem()}) {
			Parcel parcel = Parcel.obtain();
			sent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			assertEquals(sent, AudioItem.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
		// haveSameFile treats a trailing slash as insignificant in either order. A longer path, a
		// null on either side or an empty item on either side yields false, even when both items
		// are empty.
		AudioItem same = new AudioItem.Builder().setFile("http://localhost/live").build();
		assertTrue(AudioItem.haveSameFile(item, same));
		assertTrue(same.hasSameFileAs(item));
		assertFalse(AudioItem.haveSameFile(item, new AudioItem.Builder().setFile("http://localhost/live2").build()));
		assertFalse(AudioItem.haveSameFile(item, null));
		assertFalse(AudioItem.haveSameFile(null, item));
		assertFalse(AudioItem.haveSameFile(AudioItem.emptyItem(), AudioItem.emptyItem()));
		assertFalse(AudioItem.haveSameFile(item, AudioItem.emptyItem()));
	}

	@Test
	public void playlistManagerParsesDurationsDatesAndAMissingDescription() throws Exception {
		PodcastServer server = podcastServer(ctx);
		// The server stops in finally, so even a failed wait frees the feed port for the next run.
		try {
			// ACTION_LOAD makes the manager fetch the feed, and the test polls the static
			// getPlaylist for up to 10000 ms until it is set.
			ctx.startService(new Intent(Podcast_1613943161_9ac844d53c_PlaylistManager.ACTION_LOAD, null, ctx,
					Podcast_1613943161_9ac844d53c_PlaylistManager.class));
			Host.waitFor(() -> Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist() != null, 10000);
		} finally {
			server.stop();
		}
		Playlist p = Podcast_1613943161_9ac844d53c_PlaylistManager.getPlaylist();
		assertEquals(3, p.size());
		// The loaded playlist is also registered with AudioService under its own id.
		assertEquals(p, AudioService.getLoadedPlaylist(p.getPlaylistId()));
		// Episode URLs begin with server.base() because the server puts its own address in place
		// of ${base} in the feed.
		assertEquals(server.base() + "/episode2.wav", p.getItem(1).getFile());
		assertEquals(AudioItem.TrackType.URI, p.getItem(1).getTrackType());
		assertEquals(65, p.getItem(0).getDuration());
		assertEquals(3723, p.getItem(1).getDuration());
		assertEquals(95, p.getItem(2).getDuration());
		assertEquals("How the show started.", p.getItem(0).getDescription());
		// An item without a description keeps null rather than an empty string.
		assertNull(p.getItem(2).getDescription());
		assertEquals(1764576000000L, DateHelper.parseDate(p.getItem(0).getDate()).getTime());
		assertEquals(1765785600000L, DateHelper.parseDate(p.getItem(2).getDate()).getTime());
		// A form with a numeric offset and an ISO form with offset and milliseconds both parse;
		// the latter is the third item's instant plus 500 ms, and trailing words make parsing
		// return null.
		assertEquals(1764576000000L, DateHelper.parseDate("1 Dec 2025 09:00:00 +0100").getTime());
		assertEquals(1765785600500L, DateHelper.parseDate("2025-12-15T09:00:00.500+01:00").getTime());
		assertNull(DateHelper.parseDate("Mon, 01 Dec 2025 08:00:00 GMT tomorrow"));
	}

	@Test
	public void sevenTaskReadsTheStatusLineOrGivesItsErrorCode() throws Exception {
		// reply is a one-element array so the server's lambda reads whatever body the test stored
		// last.
		final byte[][] reply = {StreamServer.http(200, "<html><body>12,1,20,100,9,128,Artist - Song, live</body></html>")};
		String spec;
		// Any path other than /7.html gets a 500, so the task has to fetch 7.html beside the
		// stream URL it is given to report online.
		try (StreamServer server = new StreamServer(path -> "/7.html".equals(path) ? reply[0] : StreamServer.http(500, ""))) {
			spec = server.url("/stream");
			assertEquals("online Artist - Song, live", seven(spec));
			reply[0] = StreamServer.http(200, "<html><body>0,0,0,100,0,0,</body></html>");
			assertEquals("offline ", seven(spec));
			reply[0] = StreamServer.http(200, "<html><body>Welcome, listener</body></html>");
			// Each expected string with a code shows onError called before onCompleted delivers
			// the empty item, because only onCompleted adds the period that seven waits for.
			assertEquals("-1 empty", seven(spec));
			reply[0] = StreamServer.http(404, "");
			assertEquals("-3 empty", seven(spec));
		}
		assertEquals("a closed server is a network failure", "-2 empty", seven(spec));
	}

	@Test
	public void icyMetadataTaskSkipsMetaintBytesAndReadsTheTitle() throws Exception {
		// The first block is empty, so the title arrives only in the second metadata slot, 16
		// audio bytes later; the expected title keeps its inner apostrophes, so the reader must
		// not end the value at the first quote.
		final byte[][] reply = {StreamServer.icy("200 OK", 16, "", "StreamTitle='Rock 'n' Roll';StreamUrl='http://localhost/now';")};
		try (StreamServer server = new StreamServer(path -> reply[0])) {
			assertEquals("Rock 'n' Roll|http://localhost/now", icy(server.url("/stream")));
			// A plain HTTP reply has no icy-metaint, and an ICY status other than 200 yields
			// nothing even though a block follows; both report null for title and URL.
			reply[0] = StreamServer.http(200, "audio without metadata");
			assertEquals("null|null", icy(server.url("/stream")));
			reply[0] = StreamServer.icy("404 Resource Not Found", 16, "StreamTitle='Not found';");
			assertEquals("null|null", icy(server.url("/stream")));
		}
	}

	/** The podcast's server on the feed setting's port, waiting while another test run holds it. */
	static PodcastServer podcastServer(Context ctx) throws Exception {
		// attempt runs from 0 to 30, so a held port is tried 31 times, one second apart, before
		// the last BindException is rethrown.
		for (int attempt = 0; ; attempt++) {
			try {
				return new PodcastServer(ctx);
			} catch (BindException e) {
				if (attempt == 30)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Each file becomes a bare item; the tests read back only the id and the items.
	 */
	private static Playlist playlist(String id, String... files) {
		List<AudioItem> items = new ArrayList<>();
		for (String file : files)
			items.add(new AudioItem.Builder().setFile(file).build());
		return new Playlist(id, Podcast_1613943161_9ac844d53c_Episode.class.getName(), "", items);
	}

	private static EnumSet<MediaPlayerWrapper.Action> with(EnumSet<MediaPlayerWrapper.Action> base,
			MediaPlayerWrapper.Action... more) {
		// copyOf gives a new set, so idle and prepared stay unchanged when later sets are built
		// from them.
		EnumSet<MediaPlayerWrapper.Action> set = EnumSet.copyOf(base);
		set.addAll(Arrays.asList(more));
		return set;
	}

	private static EnumSet<MediaPlayerWrapper.Action> allowed(MediaPlayerWrapper w) {
		// Asking canPerform about every Action gives the full allowed set, so the equality checks
		// catch an extra action as well as a missing one.
		EnumSet<MediaPlayerWrapper.Action> set = EnumSet.noneOf(MediaPlayerWrapper.Action.class);
		for (MediaPlayerWrapper.Action action : MediaPlayerWrapper.Action.values())
			if (w.canPerform(action))
				set.add(action);
		return set;
	}

	private static void advance(long ms) {
		// idleFor runs the tasks posted to the main looper that fall due within ms, so 0 runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** What a SevenTask reports for the spec: its error code, then "online"/"offline" and the title, or "empty". */
	private static String seven(String spec) {
		// onError writes the code and a space, and onCompleted writes the status and title and a
		// closing period; the wait ends at the period, which substring then drops.
		final StringBuilder out = new StringBuilder();
		new SevenTask(new SevenTask.Listener() {
			@Override
			public void onCompleted(SevenData data) {
				// Identity with emptyItem() marks the no-data result.
				out.append(data == SevenData.emptyItem() ? "empty"
						: (data.isStreamOnline() ? "online " : "offline ") + data.getSongTitle()).append('.');
			}

			@Override
			public void onError(String s, int errorCode) {
				out.append(errorCode).append(' ');
			}
		}).execute(spec);
		Host.waitFor(() -> out.indexOf(".") >= 0, 10000);
		return out.substring(0, out.length() - 1);
	}

	/** "title|url" as an IcyMetadataTask reports them for the spec. */
	private static String icy(String spec) {
		final List<String> out = new ArrayList<>();
		// Only the first report is returned, and a missing title or URL prints as null.
		new IcyMetadataTask((title, url) -> out.add(title + "|" + url), 10000).execute(spec);
		Host.waitFor(() -> !out.isEmpty(), 10000);
		return out.get(0);
	}

	/**
	 * A server on a free localhost port that answers each request, one at a time, with the raw reply
	 * for its path and then closes the connection: a Shoutcast server's 7.html and stream.
	 */
	static final class StreamServer implements Closeable {
		interface Replies {
			byte[] reply(String path);
		}

		/**
		 * Port 0 lets the system pick a free localhost port, with a backlog of 50, so parallel
		 * runs do not collide; url() reads back the chosen port.
		 */
		private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		private final Thread thread;

		StreamServer(final Replies replies) throws IOException {
			thread = new Thread(() -> {
				// The loop ends once close() has closed the socket: accept then throws, the catch
				// swallows it and the condition is checked again.
				while (!socket.isClosed()) {
					try (Socket s = socket.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
								StandardCharsets.ISO_8859_1));
						// The path is the second token of the request line; a closed connection
						// gives a null line, and the NullPointerException it causes is absorbed
						// like a dropped client.
						String path = in.readLine().split(" ")[1];
						// The headers are read up to the blank line and ignored, so only the path
						// chooses the reply.
						while (!in.readLine().isEmpty())
							;
						// Try-with-resources closes the socket after the write, and that close
						// marks the end of a body sent without a length.
						s.getOutputStream().write(replies.reply(path));
					} catch (IOException | RuntimeException e) {
						// the client went away or the server closed
					}
				}
			}, "StreamServer");
			thread.start();
		}

		String url(String path) {
			return "http://localhost:" + socket.getLocalPort() + path;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket first unblocks accept so the thread can finish; the join then
			// waits at most 10000 ms.
			socket.close();
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		/**
		 * HTTP/1.0 without Content-Length makes the client read the body until the connection
		 * closes.
		 */
		static byte[] http(int code, String body) {
			return ("HTTP/1.0 " + code + " Status\r\nContent-Type: text/html\r\n\r\n" + body)
					.getBytes(StandardCharsets.ISO_8859_1);
		}

		/** An ICY reply: the status, then after each metaInt bytes of audio one metadata block (empty ones too). */
		static byte[] icy(String status, int metaInt, String... blocks) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] head = ("ICY " + status + "\r\nicy-metaint: " + metaInt + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			out.write(head, 0, head.length);
			for (String block : blocks) {
				// n counts 16-byte units rounded up, and the block is padded with zero bytes to
				// n*16, so a 40-character block gives n = 3 and 8 zeros. n is written as one byte,
				// so a block stays within 4080 characters, and the count uses the string's length,
				// which matches its UTF-8 bytes only for ASCII.
				int n = (block.length() + 15) / 16;
				// metaInt zero bytes of audio come before each length byte.
				out.write(new byte[metaInt], 0, metaInt);
				out.write(n);
				out.write(Arrays.copyOf(block.getBytes(StandardCharsets.UTF_8), n * 16), 0, n * 16);
			}
			return out.toByteArray();
		}
	}
}
