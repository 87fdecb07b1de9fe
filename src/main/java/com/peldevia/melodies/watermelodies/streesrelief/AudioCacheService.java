/*
 * Runs an Android service that keeps a table of audio items keyed by source URI, hands downloads
 * to a separate downloader service, and persists or reloads that table through separate saver and
 * loader services identified by a cache file name. Requests arrive as onStartCommand intents or
 * through the public methods reached via the binder. Results come back as local broadcasts caught
 * by four inner receivers, which update the current table, the pending-download set and the
 * active-download counter, then rebroadcast AudioCache events. The table in use is cacheMap,
 * selected by currentFileName, and a static map from file name to table lets the saver and loader
 * reach the same instance. The service stays in the foreground while downloads are active; when
 * the count drops to zero it saves the table if it changed and leaves the foreground.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.peldevia.melodies.watermelodies.streesrelief.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheOperations, so clients bound through ServiceBinder call the same download,
 * delete and query methods that onStartCommand dispatches to.
 */
public class AudioCacheService extends Service implements CacheOperations {
	/*	Non-Static Fields */
	// State variables
	LocalBroadcastManager broadcastManager;
	/*default*/ String currentFileName = "";
	/**
	 * Holds a deferred load; whenever a save finishes, is cancelled or fails, a non-empty value
	 * here is loaded and then reset to empty.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Files currently being saved and loaded; startSaver and loadCache skip a request for the same
	 * name, and the saver and loader receivers act only on replies whose name matches, resetting
	 * the field to empty afterwards.
	 */
	private String savedFileName, loadingFileName;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised by each startForegroundWith call and lowered by each reply that releases a download,
	 * clamped at zero; reaching zero ends foreground mode.
	 */
	private int activeDownloads;

	// Listeners
	private CacheOperations.CacheCallback listener; // External listeners

	/**
	 * Attached to every table this service uses, so deletions the table performs itself are
	 * reported as DELETED or ERROR broadcasts; switchCache and the loader receiver reattach it to
	 * tables taken from the static map.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = (String fromUri, String toPath, boolean deleted) -> {
		if (deleted) {
			broadcastDeleted(fromUri, toPath);
		} else {
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	// Cache data
	/*default*/ AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	// Internal listeners and receivers
	private CacheCallback statusListener = (String fromUri, CacheItem.CacheItemStatus status) -> {
		// Stamping the time first marks the table as changed since the last save, which
		// hasUnsavedActivity and the ONLY_IF_CHANGED check of SAVE_CACHE rely on.
		lastActivityTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can turn it back with valueOf.
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.STATUS", status.name());
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);

		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and is
	 * unregistered and nulled in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver; // Receiver used to catch updates from downloading service
	private AudioCacheSaverReceiver saverReceiver; // Receiver used to update the cache after a save
	private AudioCacheLoaderReceiver loaderReceiver; // Receiver used to update the cache after a load
	private AudioCacheUpdaterReceiver updaterReceiver; // Receiver used to update the audio cache from non-audio cache files

	/**
	 * Static, so it outlives a service instance; startSaver registers a table here before starting
	 * the saver, because the saver's intent carries only the file name. Created as a
	 * ConcurrentHashMap on the first registration and null until then.
	 */
	private static Map<String, AudioCacheMap> caches; // Map of FILENAME => Cache

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/*	Timestamps */
	private long lastActivityTime, lastSaveTime;

	/*	Various */
	private Set<String> pendingDownloads; // URIs of all files currently being downloaded

	/**
	 * Every call raises activeDownloads by one while the same notification id is reused, so the
	 * count tracks downloads started rather than notifications shown; the release paths in the
	 * receivers balance it.
	 */
	private void startForegroundWith(
		Notification notification
	) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty file name is ignored, and a null table removes the entry. Example:
	 * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves no entry for "a".
	 */
	static public void registerCacheMap(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes under notfound_ plus the file name in the private
	 * AudioCacheService preferences; an empty name or an unset flag yields false. fileName must
	 * not be null, since its length is read.
	 */
	static boolean wasNotFound(Context context, String fileName) {
		//	Recovers whether or not this cache file could be found on the disk
		boolean result = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return result;
	}

	/**
	 * Skipped for a null or empty name, a null table, or a name still recorded in savedFileName,
	 * which the saver receiver clears on SAVED, CANCELLED or ERROR. The saver is started through
	 * ContextCompat.startForegroundService.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheToSave) {
		if (fileName != null && fileName.length() > 0 && cacheToSave != null) {
			if (!fileName.equals(savedFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(fileName, cacheToSave);
				intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", fileName);
				savedFileName = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/*	Static Methods */
	static public AudioCacheMap getCacheMap(String fileName) {
		// Null for a null or empty name, before the first registration, or when nothing is
		// registered under the name.
		return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
	}

	private static void markNotFound(Context context, String fileName) {
		//	Flags to not attempt to reload this cache file from the disk, since it wasn't found
		if (fileName != null && fileName.length() > 0) {
			// Sets notfound_ plus the name to true in the same preferences wasNotFound reads;
			// apply writes the change asynchronously.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/*	Internal Methods */
	// Saves the current cache if anything changed since the last save
	private void saveCurrent() {
		// Nothing is saved unless a status change came after the last confirmed save; the save
		// targets currentFileName, and startSaver ignores it while that name is empty.
		if (hasUnsavedActivity()) {
			System.currentTimeMillis();

			startSaver(currentFileName, cacheMap);
		}
	}

	final /*default*/ void saveCache(String fileName) {
		// Saves the current table under the given name, which may differ from currentFileName;
		// unlike saveCurrent, it does not check for unsaved activity.
		startSaver(fileName, cacheMap);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		// Each broadcast helper sends through the local broadcast manager with the default
		// category; ALREADY_IN_CACHE, DELETED and DOWNLOADED carry both the source URI and the
		// local path.
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", fromUri);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", fromUri);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", fromUri);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastError() {
		// Generic error with an empty FILE extra and no message, used when a reply has no message
		// to forward.
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final /*default*/ void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/*	Pending downloads */
	private void addPendingDownload(String uri) {
		// Created on first use; the receivers set it back to null once the last entry is removed,
		// so null means no download is pending.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final /*default*/ boolean isPendingDownload(String uri) {
		// False for a null URI or when no download is pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private boolean hasUnsavedActivity() {
		// Both times start at zero, so a fresh service has no unsaved activity until some status
		// changes; only a SAVED reply from the saver moves lastSaveTime.
		return lastActivityTime > lastSaveTime;
	}

	//  Builds the notification used to display the download progress
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so progress updates change the same builder; its channel id
		// matches the channel that onCreate creates on API 26 and later.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/*	Public Methods */
	final /*default*/ void switchCache(String userFileName, boolean mergeTables) {
		// With no table registered for the name, a fresh table is made, registered and filled
		// asynchronously by the loader. Otherwise the registered table gets this service's
		// callbacks and, if mergeTables is set, mergeFrom is called on it with the outgoing table.
		// Example: switching from current table A to registered table B with mergeTables true
		// calls B.mergeFrom(A) and makes B current.
		AudioCacheMap map = getCacheMap(userFileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
			// The constructor receives only the delete callback, so the status listener is
			// attached here.
			cacheMap.statusCallback = statusListener;
			registerCacheMap(userFileName, cacheMap);
			loadCache(userFileName);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusListener;
			if (mergeTables && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// The loader receiver applies a plain LOADED reply only when its name equals
		// currentFileName, which is set here.
		currentFileName = userFileName;
	}

	final /*default*/ void loadCache(String userFileName) {
		// Ignores null or empty names and a name already loading; loadingFileName is cleared by
		// the loader receiver on LOADED for the current file, on CANCELLED and on failures outside
		// a merge.
		if (userFileName != null && userFileName.length() > 0 && !userFileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", userFileName);
			loadingFileName = userFileName;
			startService(intent);
			// Starting the load also clears a matching deferred name, so the saver receiver does
			// not start it a second time.
			if (userFileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	//	Downloads the URI to the location
	public final boolean downloadItem(
		final String fromUri,
		final boolean overwrite,
		final boolean startImmediately,
		final PendingIntent autoplayIntent
	) {
		// Returns true when the URI is already pending, is cached with its file present, or a
		// download was started; false for a missing table or URI, or when offline without a usable
		// cached file.
		boolean result = false;

		if (isPendingDownload(fromUri)) { // If the URI is already downloading or queued, don't initiate the download again
			result = true;
		} else {
			if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
				if (!overwrite && cacheMap.isCached(fromUri)) { // In cache! Make sure that the file isn't just in the Map (path leading to a non-existing file)
					String path = cacheMap.getItemPath(fromUri);
					File item = new File(path);
					if (item.exists()) {
						cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
						broadcastAlreadyInCache(fromUri, path);
						result = true;
					} // Else the file is downloaded again
				}
				// overwrite skips the cache check, so a cached item is fetched again; without a
				// connection nothing is queued and false is returned.
				if (!result && ConnectionChecker.isConnected()) {
					// The count is raised here, before the downloader starts; each DOWNLOADED,
					// CANCELLED or ERROR reply that releases this URI lowers it again.
					startForegroundWith(getNotificationBuilder().setContentText("").build());
					cacheMap.setItemStatus(fromUri, CacheItemStatus.QUEUED);

					// Creates the cache directory and any missing parents before a path inside it
					// is handed to the downloader.
					File dirPath = new File(cacheMap.getDirectory());
					dirPath.mkdirs();

					// The path that the set should have for the file
					String path = cacheMap.generatePath(fromUri);
					// Storing the path first lets later lookups by URI return it, and the intent
					// below reads it back from the table.
					cacheMap.setItemPath(fromUri, path); // Pregeneration

					Intent intent = new Intent(this, FileDownloader.class);

					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", fromUri);
					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH", cacheMap.getItemPath(fromUri));
					// Asks the server for audio content; the list below names text/html as a type
					// the downloader should not accept.
					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", startImmediately);
					// Tags the request with the current cache file, so the receivers can tell
					// whether the reply still belongs to the current table when it arrives.
					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null) {
						intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					intent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(intent);
					// Recorded after the downloader is started; a later call for the same URI then
					// returns true without starting a second download.
					addPendingDownload(fromUri);
					result = true;
				}
			}
		}

		return result;
	}

	public final boolean download(String fromUri) {
		// Plain download with no overwrite, no autoplay and no autoplay intent.
		return downloadItem(fromUri, false, false, null);
	}

	public final boolean deleteItem(String fromUri) {
		// Returns true for any cached URI, even when the path is empty or the deletion later
		// fails; the outcome is reported by broadcast instead. Deletion runs in a FileDeleteTask,
		// and the table is updated in its callback.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getItemPath(fromUri);
			if (path != null && path.length() > 0) {
				File targetFile = new File(path);
				if (targetFile.exists()) {
					new FileDeleteTask((boolean success) -> {
						if (success) {
							cacheMap.setItemPinned(fromUri, false);
							cacheMap.setItemStatus(fromUri, CacheItemStatus.READY); // Notify the item is no longer cached
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					// A cached entry whose file is already gone is unpinned and reset to READY
					// without a DELETED broadcast.
					cacheMap.setItemPinned(fromUri, false);
					cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final void setItemPinned(String fromUri, boolean value) {
		// The setters below do nothing while no table is attached, as after onDestroy.
		if (cacheMap != null) {
			cacheMap.setItemPinned(fromUri, value);
		}
	}

	public final void setItemStatus(String fromUri, CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatus(fromUri, status);
		}
	}

	public final void setItemStatusAt(String toPath, int lastStatusMode, CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemStatusAt(toPath, lastStatusMode, status);
		}
	}

	public final void setItemSize(String toPath, int size) {
		if (cacheMap != null) {
			cacheMap.setItemSize(toPath, size);
		}
	}

	public final CacheItem getItem(String uri) {
		// The getters fall back to an empty item, false or an empty string while no table is
		// attached.
		return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
	}

	public final boolean hasItem(String uri) {
		return cacheMap != null ? cacheMap.hasItem(uri) : false;
	}

	public final boolean isItemCached(String uri) {
		return cacheMap != null ? cacheMap.isCached(uri) : false;
	}

	public final String getItemPath(String uri) {
		return cacheMap != null ? cacheMap.getItemPath(uri) : "";
	}

	public final String getItemFileName(String uri) {
		return cacheMap != null ? cacheMap.getItemFileName(uri) : "";
	}

	public final String getCachePath() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	// The full path of a cache file; a relative one lies in the cache folder
	public final String getCacheFilePath(String path) {
		// Example: with cache directory /d, the path a.mp3 gives /d/a.mp3, while /x/a.mp3 is
		// returned unchanged.
		return new File(path).isAbsolute() ? path : new File(getCachePath(), path).getPath();
	}

	/*	Service Overrides */

	// The binder is the interface to the service, through which clients communicate
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because the receiver registrations below and every broadcast use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one uses the builder's channel id,
		// low importance, no lights, vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing table or the EMPTY one, so the status listener is attached to a table
		// of this service's own.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusCallback = statusListener;

		// Set up the download receiver
		if (downloaderReceiver == null) {
			// Listens for the downloader's five replies; every filter here includes the default
			// category.
			IntentFilter downloaderFilter = new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// A newly registered saver receiver starts with no save in progress.
				savedFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, no load is in progress once the loader receiver is registered.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so this instance does not handle that
		// save's SAVED reply and lastSaveTime does not change.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savedFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Saves only if something changed; the saver reaches the table through the static map,
		// which keeps it after this service drops its own reference.
		saveCurrent();
		// Detaching both callbacks stops a table kept in the static map from calling into this
		// destroyed service.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null here; START_NOT_STICKY tells the system not
		// to recreate the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.SAVE_CACHE")) {
			String saveFileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
			// An empty or missing file name falls back to currentFileName; if both are empty,
			// startSaver ignores the request.
			if ((saveFileName == null || saveFileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				saveFileName = currentFileName;
			}

			// ONLY_IF_CHANGED skips the save when no status changed since the last confirmed save;
			// without it the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedActivity()) {
				saveCache(saveFileName);
			}
		} else if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.LOAD_CACHE")) {
			String loadFileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
			// Same fallback as for saving; loadCache ignores a name that is still empty.
			if ((loadFileName == null || loadFileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0) {
				loadFileName = currentFileName;
			}
			loadCache(loadFileName);
		} else if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.DOWNLOAD")) {
			// The extras mirror downloadItem's parameters, and a missing OVERWRITE or AUTOPLAY
			// counts as false.
			downloadItem(
				intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI"),
				intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Turns downloader replies into table updates and AudioCache broadcasts; a reply is handled
	 * when it was tagged with the current cache name or its URI is in the current table.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUDIO_CACHE_FILENAME");
			// A reply for another cache file still counts when its URI is in the current table,
			// through the hasItem checks below.
			boolean forCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

			if ("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentCache || cacheMap.hasItem(key)) {
						String targetPath = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH");
						cacheMap.setItemStatus(key, CacheItemStatus.DOWNLOADING);
						// A DOWNLOADING reply also marks the URI as pending, which covers
						// downloads this instance did not queue itself.
						addPendingDownload(key);

						Intent newIntent = new Intent();
						newIntent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.DOWNLOADING");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI", key);
						newIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH", targetPath);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentCache || cacheMap.hasItem(key)) {
						String targetPath = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED before any autoplay
						// or broadcast.
						cacheMap.setItemPinned(key, true);
						cacheMap.setItemStatus(key, CacheItemStatus.DOWNLOADED);

						// If there is a pending notify intent, launch it
						boolean autoplay = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", false);
						// The autoplay PendingIntent is sent only when AUTOPLAY is set; a
						// cancelled one is ignored.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the URI leaves the pending set, since isPendingDownload
						// is false afterwards; only a releasing reply lowers activeDownloads.
						boolean releaseService = forCurrentCache || isPendingDownload(key);

						// An emptied set goes back to null, the state addPendingDownload and
						// isPendingDownload expect.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, targetPath);

						if (releaseService) {
							activeDownloads--;
							// Clamped at zero so surplus replies cannot drive the count negative;
							// the last release saves the table if it changed and removes the
							// notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// A download tagged for another cache file is handed to the updater service
					// with all of the reply's extras, whether or not the current table also took
					// the reply; the updater's replies return to AudioCacheUpdaterReceiver.
					if (!forCurrentCache) {
						String path = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH");
						// The cache file name, URI and path are all required.
						if ((cacheFileName != null && !cacheFileName.isEmpty()) && (key != null && !key.isEmpty()) && (path != null && !path.isEmpty())) {
							// Construct an intent for the audio cache updater
							Intent updaterIntent = new Intent(
								"com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class
							);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.KEY", key);
							updaterIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentCache || cacheMap.hasItem(key)) {
						// Missing sizes default to zero, and both are cast to int for the progress
						// bar.
						long progress = intent.getLongExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							fileName = path;
							// Shows only the file name. Example: /data/cache/a.mp3 gives a.mp3,
							// C:\x\b.mp3 gives b.mp3, and a path without separators is shown as
							// is.
							int index = fileName.lastIndexOf('/');
							if (index < 0) {
								// Retry with the other separator
								index = fileName.lastIndexOf('\\');
							}

							if (index >= 0) {
								fileName = fileName.substring(index + 1);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false)
							.build();
						// Posted under the foreground notification's id, so the same notification
						// is updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentCache || cacheMap.hasItem(key)) {
						// A cancelled download is released like a finished one but sends no
						// AudioCache broadcast.
						cacheMap.setItemStatus(key, CacheItemStatus.CANCELLED);

						boolean releaseService = forCurrentCache || isPendingDownload(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (releaseService) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}

					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentCache || cacheMap.hasItem(key)) {
						cacheMap.setItemStatus(key, CacheItemStatus.ERROR);

						// Forwards the downloader's message when one is present, else the generic
						// error.
						String message = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(key, message);
						} else {
							broadcastError();
						}

						boolean releaseService = forCurrentCache || isPendingDownload(key);

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (releaseService) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Replies count only for the save this service started, matched through savedFileName; every
	 * outcome clears it and starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				if (fileName != null && fileName.equals(savedFileName)) {
					// Only a successful save moves lastSaveTime, so after a cancel or an error the
					// table still counts as changed.
					lastSaveTime = System.currentTimeMillis();

					Intent newIntent = new Intent();
					newIntent.setAction("com.peldevia.melodies.watermelodies.streesrelief.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(newIntent);

					savedFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				if (fileName != null && fileName.equals(savedFileName)) {
					broadcastCancelled(fileName);
					savedFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				if (fileName != null && fileName.equals(savedFileName)) {
					broadcastError();
					savedFileName = "";

					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A plain LOADED reply for the current file makes the loaded table current, while a reply with
	 * MERGE_AND_DELETE folds another file's table into the current one and removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// Merge the loaded table into the current one, then delete its file and mark it as not found
						boolean merged = false;
						if (!fileName.equals(currentFileName)) {
							// Takes the table the loader registered under the other name, calls
							// mergeFrom on it with the current table, then registers it under
							// currentFileName, so it becomes the current table for both this
							// service and the static map.
							AudioCacheMap src = getCacheMap(fileName);
							if (src != null) {
								src.deleteCallback = deleteCallback;
								src.statusCallback = statusListener;
								if (src != cacheMap && cacheMap != null) {
									src.mergeFrom(cacheMap);
								}
								cacheMap = src;
								AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								// Remove table & delete
								File file = getFileStreamPath(fileName);
								// The old file is in the app's private files directory; its
								// deletion runs in the background and the outcome is ignored.
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask((boolean success) -> {
									}).execute(path);
								}

								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && caches != null) {
									// Only the old name's entry is removed; the merged table stays
									// registered under currentFileName.
									caches.remove(fileName);
								}

								merged = true;
							}
						}
						// A merge request for the current file itself, or for a name with no
						// registered table, changes nothing and broadcasts nothing.
						if (merged) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// switchCache finds the table registered under this name, reattaches the
						// callbacks and makes it current; a LOADED reply for any other file is
						// ignored.
						if (fileName.equals(currentFileName)) {
							switchCache(fileName, true);

							if (fileName.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}

							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.MERGE_AND_DELETE", false);

				// For a merge request a missing file is only flagged, so it is not tried again; no
				// error is broadcast.
				if (merge) {
					// Mark file as non-existent
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.MERGE_AND_DELETE", false);
				// Failures during a merge are silent; other failures are broadcast only for the
				// load in progress.
				if (!merge && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles the updater's replies for downloads routed to another cache file; it releases the
	 * service only if the URI is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.PATH");

					// If there is a pending notify intent, launch it
					boolean autoplay = intent.getBooleanExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// When the current table also held this URI, the downloader receiver has
					// already removed it from the pending set and lowered the count, so only the
					// broadcast goes out here and the download is not released twice.
					boolean releaseService = isPendingDownload(key);

					if (releaseService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled or failed update releases a still-pending URI without any
					// AudioCache broadcast.
					boolean releaseService = isPendingDownload(key);

					if (releaseService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}

					}
				}
			} else if ("com.peldevia.melodies.watermelodies.streesrelief.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.peldevia.melodies.watermelodies.streesrelief.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean releaseService = isPendingDownload(key);

					if (releaseService) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}

					}
				}
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
}
