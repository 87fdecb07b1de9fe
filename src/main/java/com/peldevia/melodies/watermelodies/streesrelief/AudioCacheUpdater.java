/*
 * Handles only SET_DOWNLOADED requests: it marks the KEY item as downloaded at PATH in the named
 * cache map and writes that map back to its file. It then broadcasts SAVED, or ERROR on an I/O
 * failure, carrying the request's extras. Any other action returns without a broadcast.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in a cache file other than the one AudioCacheService has open.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.KEY");
		Intent reply = new Intent("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		try {
			// The registered map is used when there is one; otherwise the file is loaded, and a
			// missing file starts a new empty map with the default capacity.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// setItemPath adds the item when it is absent, which can drop the oldest item and
			// delete its file once the map goes past its capacity. A null PATH is stored as an
			// empty string.
			map.setItemPath(key, intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PATH"));
			map.setItemPinned(key, true);
			map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
