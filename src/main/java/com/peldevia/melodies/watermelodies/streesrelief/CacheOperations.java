package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.PendingIntent;

/**
 * What an audio cache does: keeps downloaded copies of web tracks and tells their status.
 */
public interface CacheOperations {

	/**
	 * Told each time the status of a cached item changes.
	 */
	interface CacheCallback {
		void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
	}

	boolean downloadItem(String fromUri, boolean overwrite, boolean startImmediately, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	boolean deleteItem(String fromUri);

	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	boolean isItemCached(String uri);

	String getItemPath(String uri);
}
