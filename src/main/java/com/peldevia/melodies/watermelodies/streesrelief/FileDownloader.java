/*
 * Runs each download request on the IntentService worker thread, one after another, and answers
 * each by local broadcasts. onStartCommand runs on the main thread as intents arrive and records
 * cancel times in a shared concurrent map. onHandleIntent checks that map before connecting and
 * again before each read, so a cancel can stop a copy already under way. Each request gets either
 * CANCELLED, or an ERROR, or DOWNLOADING followed by PROGRESS broadcasts and then DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports each step by a broadcast
 * that echoes the extras of its request. FileDownloader.action.CANCEL stops a download asked for before it.
 */
public class FileDownloader extends IntentService {

	// FROM_URI => time of its last cancel request
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent joins the worker queue, so a cancel is recorded while an earlier
		// download is still copying; without a TIMESTAMP extra the cancel takes the current time.
		if (intent != null && "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
			if (fromUri != null) {
				cancelTimes.put(fromUri,
					intent.getLongExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The cancel intent is still queued, and onHandleIntent then skips it because its action
		// is set.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		// A cancel covers requests stamped at or before it: a cancel at 1500 stops a request
		// stamped 1000, but not a later one stamped 2000.
		return cancelTime != null && cancelTime >= timestamp;
	}

	// A broadcast that echoes the extras of the request
	private static Intent reply(Intent request, String action) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Each broadcast carries all extras of the request it answers, such as FROM_URI and
		// TIMESTAMP.
		reply.putExtras(request);
		return reply;
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Download requests must carry no action; any intent with one is dropped here.
		if (intent == null || intent.getAction() != null) {
			return; // a cancel request, handled in onStartCommand
		}
		String fromUri = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH"));
		// A request without TIMESTAMP counts as 0, so any cancel recorded for its URI stops it.
		long timestamp = intent.getLongExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails, e.g. 404 / 100 = 4, and its text becomes the
			// ERROR message.
			if (code / 100 != 2) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused =
				intent.getStringArrayListExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String refusedType : refused) {
					// Only the content type is lowercased, so refused prefixes must be lowercase;
					// "text/" refuses "text/html; charset=UTF-8".
					if (type.toLowerCase(Locale.US).startsWith(refusedType)) {
						throw new IOException(getString(R.string.error_unacceptable_type, type));
					}
				}
			}
			send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADING"));

			// -1 when the server sends no length, and then TOTAL_BYTES is -1 too.
			long total = connection.getContentLength();
			long done = 0;
			long lastReportMillis = 0;
			boolean cancelled = false;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before every read of up to 8192 bytes; read returns -1
				// at the end of the stream, which ends the loop.
				while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					done += count;
					// With lastReportMillis at 0 the first chunk always reports; after that at
					// most one PROGRESS every 500 ms, so the last bytes may go unreported before
					// DOWNLOADED.
					if (System.currentTimeMillis() - lastReportMillis >= 500) {
						lastReportMillis = System.currentTimeMillis();
						send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PROGRESS_BYTES", done)
							.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (cancelled) {
				// The partial file is removed before CANCELLED is sent; the streams were closed by
				// the try block above.
				target.delete();
				send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.CANCELLED"));
			} else {
				send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADED"));
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, ends in ERROR with the target file
			// removed; String.valueOf turns a null message into "null".
			target.delete();
			send(reply(intent, "com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.ERROR")
				.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			// Runs on every path once the connection was opened, including the CANCELLED and ERROR
			// ones.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
