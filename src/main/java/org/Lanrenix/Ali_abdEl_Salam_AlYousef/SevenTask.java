package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the /7.html status page of the Shoutcast server behind a stream URL (same scheme, host
 * and port) on a background thread and reports it on the main thread. On failure the listener gets
 * onError with a code (-1 the reply is no 7.html line, -2 a network failure, -3 an HTTP error
 * status) and then onCompleted with {@link SevenData#emptyItem()}. Nothing is reported after
 * {@link #cancel(boolean)}.
 */
public class SevenTask implements CancellableTask {
	private static final int TIMEOUT_MS = 15000;
	private static final int MAX_BODY_BYTES = 16384;

	/**
	 * Called on the main thread.
	 */
	public interface Listener {
		void onCompleted(SevenData data);

		void onError(String spec, int errorCode);
	}

	private final Listener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled;
	private String mSpec;

	public SevenTask(Listener listener) {
		mListener = listener;
	}

	public String getSpec() {
		return mSpec;
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
	}

	public void execute(final String spec) {
		mSpec = spec;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				SevenData data = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(spec);
					URL seven = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
					conn = (HttpURLConnection) seven.openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					// Shoutcast serves the page, rather than the stream, to a browser user agent.
					conn.setRequestProperty("User-Agent", "Mozilla/5.0");
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						code = -3;
					} else {
						data = SevenData.parse(readBody(conn.getInputStream()));
						if (data == null) {
							code = -1;
						}
					}
				} catch (MalformedURLException e) {
					code = -1;
				} catch (ClassCastException e) {
					code = -1;
				} catch (IOException e) {
					code = -2;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				report(data, code);
			}
		}, "SevenTask").start();
	}

	private static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (out.size() < MAX_BODY_BYTES && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private void report(final SevenData data, final int code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCancelled || mListener == null) {
					return;
				}
				if (data == null) {
					mListener.onError(mSpec, code);
					mListener.onCompleted(SevenData.emptyItem());
				} else {
					mListener.onCompleted(data);
				}
			}
		});
	}
}
