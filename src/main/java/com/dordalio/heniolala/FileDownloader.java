/*
 * Runs downloads as a started service whose single worker thread takes requests in arrival order.
 * Each request's extras are copied onto every broadcast it causes, so receivers can tell requests
 * apart. Cancellation is decided by time: a CANCEL records a time for its URL, and the worker
 * compares that time with the request's TIMESTAMP before starting, after every buffer read, and
 * once more before renaming the part file. Each request calls stopSelf with its own start id, so
 * the service ends once its last queued request has finished.
 */
package com.dordalio.heniolala;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after the other on a worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The file is written beside TO_PATH first and renamed when complete, so a failed
 * or cancelled download leaves no file. A CANCEL request stops the downloads of its URL that were
 * requested before it.
 */
public class FileDownloader extends Service {

	/**
	 * Extra names are this prefix plus FROM_URI, TO_PATH, TIMESTAMP and the others used below.
	 */
	private static final String EXTRA = "com.dordalio.heniolala.extra.";
	private static final String BROADCAST = "com.dordalio.heniolala.FileDownloader.broadcast.";

	/**
	 * One thread, so requests run one at a time in the order onStartCommand received them.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	// URL -> time of its latest CANCEL request
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final boolean cancel = "com.dordalio.heniolala.FileDownloader.action.CANCEL".equals(intent.getAction());
		if (cancel) {
			// Recorded at once on the calling thread rather than queued, so a download already
			// running sees it at its next buffer. Without a TIMESTAMP extra the current time is
			// used.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
				intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		// Requests run in order, so the service stops after the last one.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (!cancel)
					download(intent);
				// Only the stop for the latest start id ends the service, so earlier requests
				// finishing do not cut off later ones.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Interrupts the running download and drops any queued requests.
		worker.shutdownNow();
		super.onDestroy();
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// Example: a cancel at 1000 stops requests timestamped 1000 or earlier, while a request
		// timestamped 1001 still runs.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(Intent request, String action, long progress, long total, String error) {
		Intent result = new Intent(BROADCAST + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(request.getExtras());
		if ("PROGRESS".equals(action)) {
			result.putExtra(EXTRA + "PROGRESS_BYTES", progress);
			result.putExtra(EXTRA + "TOTAL_BYTES", total);
		}
		if (error != null)
			result.putExtra(EXTRA + "ERROR_MESSAGE", error);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void download(Intent request) {
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// A request without a timestamp gets 0, so any recorded cancel for its URL stops it.
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(url, timestamp)) {
			send(request, "CANCELLED", 0, 0, null);
			return;
		}
		// An existing file counts as already downloaded unless OVERWRITE asks for a fresh copy.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(request, "DOWNLOADED", 0, 0, null);
			return;
		}
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 200 is accepted. Any other status is reported together with its message and the
			// URL.
			if (code != HttpURLConnection.HTTP_OK) {
				send(request, "ERROR", 0, 0, "HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the check against
				// the list.
				String mimeType = type.split(";")[0].trim().toLowerCase();
				if (unacceptable.contains(mimeType)) {
					send(request, "ERROR", 0, 0, "Unacceptable content type " + mimeType + ": " + url);
					return;
				}
			}
			send(request, "DOWNLOADING", 0, 0, null);
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				int count;
				while ((count = in.read(buffer)) >= 0) {
					// Checked after each read, so a cancel takes effect within one buffer.
					if (isCancelled(url, timestamp))
						break;
					out.write(buffer, 0, count);
					progress += count;
					// One PROGRESS broadcast is sent per read, which is at most 8192 bytes.
					send(request, "PROGRESS", progress, total, null);
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again here because the loop also exits when the stream ends, and a cancel
			// may have arrived in the meantime.
			if (isCancelled(url, timestamp)) {
				part.delete();
				send(request, "CANCELLED", 0, 0, null);
			} else if (part.renameTo(target)) {
				send(request, "DOWNLOADED", 0, 0, null);
			} else {
				part.delete();
				send(request, "ERROR", 0, 0, "Unable to write " + target.getPath());
			}
		} catch (IOException e) {
			// Any I/O failure, including a failed connection, removes the part file before ERROR
			// is sent.
			part.delete();
			send(request, "ERROR", 0, 0, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
