package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Reads the ICY (Shoutcast/Icecast) metadata of a stream on a background thread: it asks with
 * "Icy-MetaData: 1", skips icy-metaint audio bytes and reads the metadata block that follows
 * (its length byte times 16), "StreamTitle='...';StreamUrl='...';". The listener gets the title and
 * URL on the main thread, nulls when none came within the time given. A plain socket is used since
 * Shoutcast may answer "ICY 200 OK" instead of an HTTP status line. Nothing is reported after
 * {@link #cancel(boolean)}.
 */
public class IcyMetadataTask implements CancellableTask {
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int MAX_HEADER_LINE = 8192;

	/**
	 * Called on the main thread.
	 */
	public interface OnCompletedListener {
		void onCompleted(String title, String url);
	}

	private volatile OnCompletedListener mListener;
	private final long mMaxHeaderSearchMs;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled;
	private volatile Socket mSocket;
	private String mSpec;

	public IcyMetadataTask(OnCompletedListener listener, long maxHeaderSearchMs) {
		mListener = listener;
		mMaxHeaderSearchMs = maxHeaderSearchMs;
	}

	public String getSpec() {
		return mSpec;
	}

	public void setOnCompletedListener(OnCompletedListener listener) {
		mListener = listener;
	}

	/**
	 * Also closes the connection when interrupting is allowed.
	 */
	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		if (mayInterruptIfRunning)
			close();
	}

	public void execute(final String spec) {
		mSpec = spec;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] result = null;
				try {
					result = read(spec);
				} catch (Exception e) {
					if (!mCancelled)
						e.printStackTrace();
				} finally {
					close();
				}
				final String title = result != null ? result[0] : null;
				final String url = result != null ? result[1] : null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						OnCompletedListener l = mListener;
						if (!mCancelled && l != null) {
							l.onCompleted(title, url);
						}
					}
				});
			}
		}, "IcyMetadataTask").start();
	}

	private void close() {
		Socket socket = mSocket;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns {title, url}, or null when the stream gives no metadata in time.
	 */
	private String[] read(String spec) throws IOException {
		long deadline = System.currentTimeMillis() + mMaxHeaderSearchMs;
		URL url = new URL(spec);
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		String path = url.getFile().length() > 0 ? url.getFile() : "/";
		Socket socket = "https".equalsIgnoreCase(url.getProtocol())
				? SSLSocketFactory.getDefault().createSocket() : new Socket();
		mSocket = socket;
		if (mCancelled)
			return null;
		socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MS);
		socket.setSoTimeout((int) Math.max(1, Math.min(mMaxHeaderSearchMs, Integer.MAX_VALUE)));

		OutputStream out = socket.getOutputStream();
		String request = "GET " + path + " HTTP/1.0\r\n"
				+ "Host: " + url.getHost() + (url.getPort() != -1 ? ":" + port : "") + "\r\n"
				+ "User-Agent: AudioService\r\n"
				+ "Icy-MetaData: 1\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(request.getBytes("ISO-8859-1"));
		out.flush();

		InputStream in = new BufferedInputStream(socket.getInputStream());
		// Status line: "HTTP/1.x 200 OK" or "ICY 200 OK".
		String[] status = readLine(in).split(" ");
		if (status.length < 2 || !"200".equals(status[1])) {
			return null;
		}
		int metaInt = 0;
		String line;
		while ((line = readLine(in)).length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0 && "icy-metaint".equalsIgnoreCase(line.substring(0, colon).trim())) {
				metaInt = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		if (metaInt <= 0) {
			return null;
		}

		// A zero length block means no metadata in this interval; wait for the next one.
		byte[] audio = new byte[metaInt];
		while (!mCancelled && System.currentTimeMillis() < deadline) {
			readFully(in, audio, metaInt);
			int length = in.read() * 16;
			if (length < 0) {
				return null;
			}
			if (length > 0) {
				byte[] meta = new byte[length];
				readFully(in, meta, length);
				String text = new String(meta, "UTF-8");
				return new String[] {field(text, "StreamTitle"), field(text, "StreamUrl")};
			}
		}
		return null;
	}

	private static String field(String text, String name) {
		String key = name + "='";
		int start = text.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = text.indexOf("';", start);
		if (end < 0) {
			end = text.lastIndexOf('\'');
			if (end < start) {
				return null;
			}
		}
		return text.substring(start, end);
	}

	private static void readFully(InputStream in, byte[] buf, int length) throws IOException {
		int off = 0;
		while (off < length) {
			int n = in.read(buf, off, length - off);
			if (n < 0) {
				throw new IOException("End of stream");
			}
			off += n;
		}
	}

	/**
	 * Reads one header line without its CR LF.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r' && line.size() < MAX_HEADER_LINE) {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			throw new IOException("End of stream");
		}
		return line.toString("ISO-8859-1");
	}
}
