/*
 * Saves a registered cache map to its file on the worker thread and broadcasts SAVED or ERROR with
 * the file name. It also holds the foreground-notification helper that AudioCacheUpdater shares.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, and tells AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Show the notification that a service started in the foreground owes.
	 */
	static void startForeground(Service service) {
		// The saver and the updater both call this from onCreate, so each runs as a foreground
		// service under the same notification id while it works.
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// The reply starts as ERROR and becomes SAVED only after a save that throws nothing. When
		// no map is registered under the name, the reply also stays ERROR.
		Intent reply = new Intent("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.ERROR");
		if (map != null) {
			try {
				map.save(this, fileName);
				reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
