package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache, by the uri of their track, oldest first.
 * Past its capacity it drops the oldest item and deletes its file.
 */
public class AudioCacheMap {

	/**
	 * Told when the file of a dropped item was deleted, or could not be.
	 */
	public interface DeleteCallback {
		void onDelete(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * With capacity 0, any item added is trimmed at once, so whatever is set on EMPTY is not kept.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheOperations.CacheCallback statusCallback;
	public DeleteCallback deleteCallback;

	private final int capacity;
	/**
	 * Insertion order is age order. New uris go last, and trim drops from the front.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	// The item of the uri, added when there is none
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			// Only a newly added uri can push the map past capacity.
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		// Drops from the oldest end until the size fits. For example, capacity 2 with three items
		// drops the first one added.
		while (items.size() > capacity && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			String path = entry.getValue().filePath;
			if (path != null && path.length() > 0) {
				File file = new File(path);
				// A file that is already gone counts as deleted. Items with no path are dropped
				// silently, with no callback.
				boolean deleted = file.delete() || !file.exists();
				if (deleteCallback != null) {
					deleteCallback.onDelete(entry.getKey(), path, deleted);
				}
			}
		}
	}

	// The item of the uri, or else the one whose file is at that path
	private CacheItem find(String uriOrPath) {
		CacheItem item = items.get(uriOrPath);
		if (item == null) {
			for (CacheItem candidate : items.values()) {
				// Paths are searched oldest first, and the first match wins.
				if (candidate.filePath.equals(uriOrPath)) {
					return candidate;
				}
			}
		}
		return item;
	}

	/**
	 * Linear search by identity. Returns null when the item is not in the map.
	 */
	private String uriOf(CacheItem item) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue() == item) {
				return entry.getKey();
			}
		}
		return null;
	}

	public synchronized boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		// A null or unknown uri gets CacheItem.empty() rather than null.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	public synchronized String getItemPath(String uri) {
		return getItem(uri).filePath;
	}

	public synchronized String getItemFileName(String uri) {
		return new File(getItemPath(uri)).getName();
	}

	public synchronized void setItemPath(String uri, String path) {
		// A null path is stored as "", which trim treats as having no file.
		item(uri).filePath = path != null ? path : "";
	}

	/**
	 * Mark whether the item's file holds the whole track.
	 */
	public synchronized void setItemPinned(String uri, boolean pinned) {
		item(uri).cached = pinned;
	}

	public void setItemStatus(String uri, CacheItem.CacheItemStatus status) {
		// The lock is released before the callback, so the callback runs without holding this
		// map's monitor.
		synchronized (this) {
			item(uri).status = status;
		}
		if (statusCallback != null) {
			statusCallback.onStatusChanged(uri, status);
		}
	}

	/**
	 * Set the status of the item whose file is at toPath.
	 *
	 * @param lastStatusMode 0 always tells the status callback; any other value only when the status changes.
	 */
	public void setItemStatusAt(String toPath, int lastStatusMode, CacheItem.CacheItemStatus status) {
		String uri;
		synchronized (this) {
			CacheItem item = find(toPath);
			// An unknown path changes nothing and tells no one.
			if (item == null || (lastStatusMode != 0 && item.status == status)) {
				return;
			}
			uri = uriOf(item);
		}
		// Goes through setItemStatus so the status callback fires.
		setItemStatus(uri, status);
	}

	/**
	 * Set the size of the item whose uri, or file path, is given.
	 */
	public synchronized void setItemSize(String uriOrPath, int size) {
		CacheItem item = find(uriOrPath);
		if (item != null) {
			item.size = size;
		}
	}

	/**
	 * The path in the cache folder at which the track of the uri is kept.
	 */
	public String generatePath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * The cache folder, on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.peldevia.melodies.watermelodies.streesrelief/files/audio_cache").getPath();
	}

	/**
	 * Take in the items of the other map; they replace those of the same uri.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// Copies under the other map's lock, then takes this one. The two locks are never held
		// together, so two maps merging into each other cannot deadlock.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				// Removing first moves a replaced uri to the newest end. A plain put would keep
				// its old place.
				items.remove(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
			// The merged items are newest, so trimming drops this map's older items first.
			trim();
		}
	}

	/**
	 * Write the items to a file of the application's own.
	 */
	public synchronized void save(Context context, String fileName) throws IOException {
		// Overwrites the file with {"items":[...]} in age order, so load restores the same order.
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("path", item.filePath)
					.put("cached", item.cached)
					.put("status", item.status.name())
					.put("size", item.size));
			}
			writer.write(new JSONObject().put("items", array).toString());
		} catch (JSONException e) {
			// JSON failures surface as IOException, the only checked type callers handle.
			throw new IOException(e);
		}
	}

	/**
	 * Read the items that save wrote to the file.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap load(Context context, String fileName) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				text.write(buffer, 0, count);
			}
		}
		// Capacity comes from the current default, not from the file. If the file holds more
		// items, the oldest are dropped as they load, and their files are deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = map.item(json.getString("uri"));
				item.filePath = json.optString("path");
				item.cached = json.optBoolean("cached");
				// A status name that is not in the enum throws IllegalArgumentException, which is
				// not turned into IOException.
				item.status = CacheItem.CacheItemStatus.valueOf(json.optString("status", "NONE"));
				item.size = json.optInt("size");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
