/*
 * Downloads files for requests sent as service intents. onStartCommand records each request in a
 * list shared with the worker, or handles a cancel at once, and the IntentService worker then
 * takes requests one by one in onHandleIntent. A request runs only while it is still in that list.
 * The worker publishes its URI and canceller under the lock, so a cancel on the main thread can
 * stop it mid-copy. download opens the connection through connect, checks the status and content
 * type, and copies to the file while sending throttled progress; a request that runs ends with a
 * DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link IntentService} that downloads FROM_URI over HTTP or HTTPS into TO_PATH, one request
 * at a time on its worker thread. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    // Actions
    public static final String ACTION_CANCEL = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.action.CANCEL";

    // API extras
    public static final String FROM_URI = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.FROM_URI";
    public static final String TO_PATH = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TO_PATH";
    public static final String ACCEPT_HEADER = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.ACCEPT_HEADER";
    public static final String OVERWRITE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.TOTAL_BYTES";
    public static final String ERROR_MESSAGE = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.extra.ERROR_MESSAGE";

    // Broadcasts messages
    public static final String BROADCAST_DOWNLOADING = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.Lanrenix.Ali_abdEl_Salam_AlYousef.FileDownloader.broadcast.ERROR";

    /**
     * Minimum gap between two progress broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * Used for both the connect timeout and the read timeout, 30 s each.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Redirects followed per request; the response after the fifth is returned as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    private LocalBroadcastManager localBroadcastManager;

    // Guards the fields below, shared by the main thread (onStartCommand) and the worker.
    private final Object lock = new Object();
    // Download requests queued and not yet taken by the worker; the same objects reach
    // onHandleIntent.
    private final List<Intent> mQueued = new ArrayList<>();
    /**
     * URI of the download the worker is running, null between downloads; onStartCommand matches a
     * cancel against it.
     */
    private String mCurrentUri;
    /**
     * Set and cleared together with mCurrentUri, so a URI match always has a canceller to call.
     */
    private Cancellable mCanceller;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies all extras of the request into the broadcast, so receivers can tell which FROM_URI
     * and TO_PATH it concerns.
     */
    private Intent reply(String action, Intent intent) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        return broadcastIntent;
    }

    private void broadcast(String action, Intent intent) {
        localBroadcastManager.sendBroadcast(reply(action, intent));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onStartCommand may broadcast cancels, and it runs
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a copy that is still running, so the worker leaves its read loop and reports the
        // download as cancelled.
        synchronized (lock) {
            if (mCanceller != null)
                mCanceller.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here, on the main thread at once, because intents wait in a queue for
     * onHandleIntent behind the running download. A cancel stops the running download of its
     * URI, and drops its queued requests, reporting each as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(FROM_URI);
            synchronized (lock) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // Only the running request with the same URI is stopped; the worker notices
                    // before its next read and reports it itself.
                    if (fromUri != null && fromUri.equals(mCurrentUri))
                        mCanceller.cancel();
                    // Every queued request with that URI is removed and reported here, so
                    // onHandleIntent later skips it; a cancel without FROM_URI matches nothing.
                    for (Iterator<Intent> it = mQueued.iterator(); it.hasNext(); ) {
                        Intent queued = it.next();
                        if (fromUri != null && fromUri.equals(queued.getStringExtra(FROM_URI))) {
                            it.remove();
                            broadcast(BROADCAST_CANCELLED, queued);
                        }
                    }
                } else
                    mQueued.add(intent);
            }
        }
        // Cancel intents are queued too and ignored there, so the service stops after the last.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh canceller for each request, published under the lock before any network work.
        Cancellable canceller = new SimpleCanceller();
        String fromUri = intent != null ? intent.getStringExtra(FROM_URI) : null;
        synchronized (lock) {
            // A request no longer queued was cancelled, and reported, while it waited.
            if (intent == null || !mQueued.remove(intent))
                return;
            mCurrentUri = fromUri;
            mCanceller = canceller;
        }
        String toPath = intent.getStringExtra(TO_PATH);
        String error = null;
        try {
            // A missing URI or an empty path is turned into an ERROR broadcast instead of escaping
            // the worker.
            if (fromUri == null || toPath == null || toPath.length() == 0)
                throw new IOException("Missing URI or path");
            File file = new File(toPath);
            // An existing file is kept unless OVERWRITE is true; then nothing is fetched and
            // DOWNLOADED is still sent, with no DOWNLOADING before it.
            if (intent.getBooleanExtra(OVERWRITE, false) || !file.exists()) {
                broadcast(BROADCAST_DOWNLOADING, intent);
                download(intent, fromUri, file, canceller);
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception text is used to keep
            // ERROR_MESSAGE non-null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // Decided under the lock, so a cancel either counts here or finds nothing running.
        boolean cancelled;
        synchronized (lock) {
            cancelled = canceller.isCancelled();
            mCurrentUri = null;
            mCanceller = null;
        }
        // A cancelled or failed request leaves no file at TO_PATH: a partial copy is deleted, and
        // so is a file that was there before when OVERWRITE was set. A cancel is reported even
        // when the stopped copy also threw.
        if (cancelled || error != null) {
            if (toPath != null && toPath.length() > 0)
                new File(toPath).delete();
            if (cancelled)
                broadcast(BROADCAST_CANCELLED, intent);
            else
                localBroadcastManager.sendBroadcast(reply(BROADCAST_ERROR, intent).putExtra(ERROR_MESSAGE, error));
        } else
            broadcast(BROADCAST_DOWNLOADED, intent);
    }

    /**
     * Follows redirects, also between HTTP and HTTPS, which HttpURLConnection does not.
     */
    private HttpURLConnection connect(String fromUri, String accept) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            // Each hop is checked, since a Location header may name another scheme.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
                throw new IOException("Unsupported URI: " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Returns for any non-3xx code, for a 3xx without Location, or once five redirects
            // were followed. For example, a sixth 3xx is handed back to download, which rejects it
            // because it is not 2xx.
            if (code / 100 != 3 || location == null || redirects >= MAX_REDIRECTS)
                return connection;
            // The redirect response is dropped before the next hop is opened.
            connection.disconnect();
            // Resolves a relative Location against the current URL.
            url = new URL(url, location);
        }
    }

    private void download(Intent intent, String fromUri, File file, Cancellable canceller) throws IOException {
        HttpURLConnection connection = connect(fromUri, intent.getStringExtra(ACCEPT_HEADER));
        try {
            int code = connection.getResponseCode();
            // Any status outside 200-299 becomes an error carrying the code and the reason phrase.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters are cut off before comparing: "audio/mpeg; charset=UTF-8" is compared
                // as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable)
                    if (mimeType.equalsIgnoreCase(type))
                        throw new IOException("Unacceptable content type: " + contentType);
            }
            // An unknown length (-1) is sent as total 0.
            long total = Math.max(connection.getContentLength(), 0);
            File folder = file.getParentFile();
            // Creates the missing parent folders of the target before the file is opened.
            if (folder != null)
                folder.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                // Starts one interval back, so the first chunk read sends progress at once and
                // later ones come at least 250 ms apart; nanoTime serves as a millisecond clock
                // that wall-clock changes don't move.
                long lastProgress = System.nanoTime() / 1000000 - PROGRESS_INTERVAL_MS;
                int n;
                // Cancel is checked before each read of up to 16 KB. A cancelled download
                // therefore stops within one read, and the loop ends normally so onHandleIntent
                // reports the cancel.
                while (!canceller.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.nanoTime() / 1000000;
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        localBroadcastManager.sendBroadcast(reply(BROADCAST_PROGRESS, intent)
                                .putExtra(PROGRESS_BYTES, done).putExtra(TOTAL_BYTES, total));
                    }
                }
            } finally {
                // Both streams are closed even when the copy throws, before the outer block
                // disconnects.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
