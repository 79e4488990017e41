package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" extra to "filename" (relative names go under the app's files directory) on
 * a worker thread. With "resume" "yes" a partial file is continued by a Range request. The status
 * is kept in bfgDownloadDb, and every change is broadcast as NOTIFY.
 */
public class bfgDownloadService extends Service {

	public static final String NOTIFY = "com.telvator.bfglib.bfgDownloadService.NOTIFY";
	private static final String TAG = "bfgDownloadService";

	// Downloads in flight; the service stops when the last one ends
	private int mRunning;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		String filename = intent.getStringExtra("filename");
		// An absolute filename is used as given.
		final File file = new File(filename).isAbsolute() ? new File(filename) : new File(getFilesDir(), filename);
		// checkDownloads compares the component, so it is never stored as null.
		final String component = intent.getStringExtra("component") != null ? intent.getStringExtra("component") : "";
		// Any value other than "yes", or no value, downloads from the first byte.
		final boolean resume = "yes".equals(intent.getStringExtra("resume"));

		synchronized (this) {
			// Counted on the calling thread before the worker starts, so another download ending
			// first cannot stop the service under this one.
			mRunning++;
		}
		new Thread(new Runnable() {
			public void run() {
				download(url, file, component, resume);
				synchronized (bfgDownloadService.this) {
					if (--mRunning == 0) {
						stopSelf();
					}
				}
			}
		}).start();

		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	private void download(String url, File file, String component, boolean resume) {
		// Each download opens its own database helper on its worker thread.
		bfgDownloadDb db = new bfgDownloadDb(getApplicationContext());
		db.open();
		// Recorded as running and broadcast before the connection opens.
		db.addDownload(url, file.getPath(), component);
		notifyStatus();

		// Stays failed unless the whole body was copied.
		int status = bfgDownloadDb.STATUS_FAILED;
		HttpURLConnection connection = null;
		try {
			// For example, 1,000 bytes on disk send Range "bytes=1000-".
			long have = (resume && file.exists()) ? file.length() : 0;
			connection = (HttpURLConnection)new URL(url).openConnection();
			if (have > 0) {
				connection.setRequestProperty("Range", "bytes=" + have + "-");
			}

			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				// Only a partial answer continues the file; a full one replaces it.
				file.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Both streams close even when the copy throws; the IOException is then caught
					// below and the status stays failed.
					out.close();
					in.close();
				}
				status = bfgDownloadDb.STATUS_DONE;
			} else {
				bfgLog.w(TAG, "Download of " + url + " failed with HTTP " + code);
			}
		} catch (IOException e) {
			bfgLog.w(TAG, "Download of " + url + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The final status is written and broadcast whatever the outcome.
		db.setDownloadStatus(url, status);
		db.close();
		notifyStatus();
	}

	private void notifyStatus() {
		Intent intent = new Intent(NOTIFY);
		// Only this app's own receivers get the broadcast.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
