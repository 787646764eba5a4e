package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in the background.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL_FILE = "com.mivorio.dev459376.app855359.FileDownloader.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev459376.app855359.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app855359.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app855359.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app855359.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app855359.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app855359.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev459376.app855359.extra.TIMESTAMP";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app855359.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app855359.extra.TOTAL_BYTES";

	LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread and the main thread (onStartCommand, onDestroy) each read
	 * what the other writes.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	private volatile long requestTimestamp;
	volatile ProgressTracker progress;

	/**
	 * One tracker per download; its own cancelled flag is raised by onStartCommand and onDestroy.
	 */
	private final class ProgressTracker implements HttpUtils.DownloadListener {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressTracker(String uri, Intent intent) {
			this.fromUri = uri;
			this.originalIntent = intent;
		}

		// 5% of the total size, but at least 2 MiB.
		@Override
		public final int getChunkSize() {
			// E.g. 100 MiB total gives 5 MiB; 10 MiB gives 0.5 MiB, raised to 2 MiB; an unknown
			// total of 0 also gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.notifyProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			// Once cancelled, no more progress is broadcast and true is returned.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Downloads the specified URI to the specified path. If the path is a directory, the file name is guessed from the URI. An existing
	 * file is kept unless overwrite is set.
	 * 
	 * Returns the destination file, or null if the parameters are missing or the download failed.
	 */
	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
			Intent originalIntent) {
		WifiManager.WifiLock wifiLock = null;
		try {
			if (uri == null || path == null) {
				return null;
			}
			File toFile = new File(path);
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null) {
					// Not an IOException, so it passes the catch below; the finally block still
					// runs.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}
			// An existing file with overwrite off is returned untouched, without any request.
			if (overwrite || !toFile.exists()) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees it however
					// often it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is tolerated; the download goes on without the lock.
						e.printStackTrace();
					}
				}
				// Absolute path so the DOWNLOADING broadcast names the final file, not the
				// directory passed in.
				path = toFile.getAbsolutePath();
				notifyDownloading(uri, path, originalIntent);

				progress = new ProgressTracker(uri, new Intent(originalIntent)); // Keep a copy of the originalIntent for notifyProgress reports.
				HttpURLConnection conn = HttpUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
				if (conn != null) {
					if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(conn, unacceptableMimeTypes)) {
						// FileNotFoundException is an IOException, so this goes through the error
						// broadcast below.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.downloadToFile(conn, toFile, progress);
				}
			}
			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			// Only IOException gets an error broadcast here; for a null result the caller sends
			// nothing more unless cancelled.
			notifyError(uri, e.getMessage(), originalIntent);
			return null;
		} finally {
			// Make sure to always release the wifi lock.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void notifyError(String uri, String message, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The caller's extras go in first so the extras put below override any with the same
			// key.
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(i);
	}

	private void notifyDownloading(String fromUri, String toFile, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(i);
	}

	private void notifyProgress(String fromUri, long currentBytes, long totalBytes, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
		i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	private void notifyDownloaded(String fromUri, String toFile, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toFile);
		broadcastManager.sendBroadcast(i);
	}

	private void notifyCancelled(String fromUri, Intent originalIntent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel intent may come without extras.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			i.putExtras(originalIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Raises both flags so the worker thread and the tracker see the stop.
		cancelled = true; // Flag a cancel going on so as to stop any running jobs as soon as possible.
		if (progress != null) {
			progress.cancelled = true; // Set progress.cancelled flag to true to ensure the reportProgress() function reports a cancellation.
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL_FILE)) {
				// Only cancel if it is for the right uri and at least as recent as when the request started.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero timestamp on either side skips the check. E.g. a running request stamped
				// 1000 ignores a cancel stamped 900.
				boolean recentEnough = (cancelTimestamp == 0 || requestTimestamp == 0 || cancelTimestamp >= requestTimestamp);
				// A null URI cancels whatever runs; an empty one never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && recentEnough)) {
					cancelled = true; // Flag a cancel going on so as to stop any running jobs as soon as possible.
					if (progress != null) {
						progress.cancelled = true; // Set progress.cancelled flag to true to ensure the reportProgress() function reports a
													// cancellation.
					}
					// Reports the URI being downloaded, with the cancel intent's extras.
					notifyCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents too are passed on here, so they also reach onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL_FILE.equals(intent.getAction())) {
			return; // Handled in onStartCommand; a cancel request is not a download request.
		}
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri == null || path == null) {
			notifyError(currentUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result so a cancelled download never reports DOWNLOADED, even if
			// a file came back.
			if (cancelled) {
				notifyCancelled(currentUri, intent);
			} else if (file != null) {
				notifyDownloaded(currentUri, file.getAbsolutePath(), intent);
			}
		}
	}
}
