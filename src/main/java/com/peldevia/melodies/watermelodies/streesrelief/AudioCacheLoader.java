/*
 * Runs on the IntentService worker thread: it loads the named cache file, registers the loaded map
 * under that file name, and broadcasts one reply whose action tells the outcome. The reply carries
 * every extra of the request.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it under that name, and tells AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		try {
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
			reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			e.printStackTrace();
			reply.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
