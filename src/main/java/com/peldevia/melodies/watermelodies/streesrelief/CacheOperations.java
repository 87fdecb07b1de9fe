package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * What an audio cache does: keeps downloaded copies of web tracks and tells their status.
 */
public interface CacheOperations {

	/**
	 * Told each time the status of a cached item changes.
	 */
	interface CacheCallback {
		/**
		 * Called once per change, with the status the item has now.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
	}
}
