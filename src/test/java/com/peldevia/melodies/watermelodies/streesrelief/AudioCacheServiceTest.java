/*
 * Robolectric tests of AudioCacheService's download, delete, save and load actions, and of
 * AudioCacheMap dropping items past its capacity. A LocalServer serves one audio file and one HTML
 * page. A local receiver records every AudioCache broadcast, so lastBroadcast can find the latest
 * of each action. AsyncTasks run inline, and setUp selects the cache file "audio_cache.dat" for
 * every test. Some tests hold the downloader intent the service starts and hand it to
 * services.downloader themselves. This lets a cancel or a cache switch come between queuing and
 * running.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.peldevia.melodies.watermelodies.streesrelief.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every broadcast in the order it arrived, and lastBroadcast relies on that order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private LocalServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private StartedServices services;
    private String audioUri;
    private String pageUri;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer();
        // serve returns the full URI of the path, which the tests use as the item's key.
        audioUri = server.serve("/sea.ogg", "audio/ogg", () -> "OggS sea waves");
        // An HTML body under an .ogg name, which the error test expects to be refused.
        pageUri = server.serve("/page.ogg", "text/html", () -> "<html></html>");

        IntentFilter filter = new IntentFilter();
        // CATEGORY_DEFAULT is added because every category an intent carries must also be in the
        // filter for it to match.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        services = new StartedServices(null, service);
        // Selects the cache file before any test acts. services.run() then lets that switch
        // complete.
        service.switchCache("audio_cache.dat", false);
        services.run();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private Intent download(String uri) {
        return new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    /**
     * Scans every recorded broadcast so the latest one with that action wins. Returns null when
     * there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadKeepsTheTrackAndStartsItsAutoplayIntent() {
        Intent autoplay = new Intent("test.AUTOPLAY", null, app, AudioService.class);
        // The AUTOPLAY flag and the PendingIntent go with the download. The assert below expects
        // that intent to be started once the track is cached.
        service.onStartCommand(download(audioUri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, autoplay, 0)), 0, 1);
        services.run();

        String path = service.getItemPath(audioUri);
        assertTrue(path.startsWith(service.getCachePath()));
        assertTrue(new File(path).exists());
        assertEquals(path, service.getCacheFilePath(service.getItemFileName(audioUri)));
        assertTrue(service.isItemCached(audioUri));
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The first intent in services.others is the one the autoplay PendingIntent carried.
        assertEquals("test.AUTOPLAY", services.others.get(0).getAction());

        // Asking again for a cached URI gives ALREADY_IN_CACHE. No new service is started, and the
        // foreground state has ended.
        service.download(audioUri);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(audioUri, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        // The HTML answer leaves the item in ERROR, with no cached flag and no file on disk.
        service.onStartCommand(download(pageUri), 0, 1);
        services.run();

        assertNotNull(lastBroadcast("ERROR"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(pageUri).status);
        assertFalse(service.isItemCached(pageUri));
        assertFalse(new File(service.getItemPath(pageUri)).exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        service.onStartCommand(download(audioUri), 0, 1);
        // The downloader's request is taken without running it, so the cancel below reaches the
        // downloader first.
        Intent request = shadowOf(app).getNextStartedService();
        // The cancel names the same URI. When the held request then runs, the item ends CANCELLED
        // with no file and no DOWNLOADED broadcast.
        services.downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", audioUri)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 1);
        services.downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(audioUri).status);
        assertFalse(new File(service.getItemPath(audioUri)).exists());
        assertEquals(null, lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() {
        service.download(audioUri);
        services.run();
        String path = service.getItemPath(audioUri);

        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", audioUri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(audioUri));
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void saveThenLoadBringsTheItemsBack() {
        service.download(audioUri);
        services.run();
        // SAVE_CACHE writes the map to its file and answers with SAVED.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        services.run();
        assertNotNull(lastBroadcast("SAVED"));

        // A new service starts without the item. currentFileName is set directly so LOAD_CACHE
        // reads the file just saved.
        controller.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.currentFileName = "audio_cache.dat";
        assertFalse(service.isItemCached(audioUri));
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class), 0, 1);
        services.run();

        assertNotNull(lastBroadcast("LOADED"));
        assertTrue(service.isItemCached(audioUri));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        service.download(audioUri);
        Intent request = shadowOf(app).getNextStartedService();
        // Switches to another cache file between queuing the download and running it.
        service.switchCache("other_cache.dat", false);
        services.downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        services.run();

        assertFalse(service.isItemCached(audioUri));
        // The finished download is recorded in the map of the file it was queued under, not in the
        // current one.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(audioUri));
        assertNotNull(lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and the listener records each dropped URI, with " failed" appended when done
        // is false.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, done) -> deleted.add(fromUri + (done ? "" : " failed")));
        File oldest = File.createTempFile("oldest", ".ogg");
        // Item 1 is added first and pinned. Adding items 2 and 3 takes the map past 2 items, so
        // item 1 is dropped and its file deleted. The listener is told once, with done true.
        map.setItemPath("http://host/1.ogg", oldest.getPath());
        map.setItemPinned("http://host/1.ogg", true);
        map.setItemStatus("http://host/2.ogg", CacheItem.CacheItemStatus.QUEUED);
        map.setItemStatus("http://host/3.ogg", CacheItem.CacheItemStatus.QUEUED);

        assertFalse(map.hasItem("http://host/1.ogg"));
        assertFalse(oldest.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://host/1.ogg", deleted.get(0));
        assertTrue(map.hasItem("http://host/3.ogg"));
    }
}
