package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * One entry of an audio cache: where the copy of a track lies, if it is there, and its status.
 */
public class CacheItem {

	public enum CacheItemStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** If the file at filePath holds the whole track. */
	public boolean cached;
	/**
	 * Starts empty rather than null, so string methods can be called on it before a path is set.
	 */
	public String filePath = "";
	public CacheItemStatus status = CacheItemStatus.NONE;
	public int size;

	/**
	 * The item that stands for no entry.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
