/*
 * Drains Robolectric's queue of started services: each pass idles the main looper 50 ms, takes the
 * next started intent, skips it if it was registered through bind(), and otherwise routes it by
 * component class name. The loop ends only when the queue is empty after idling, so services
 * started by handlers during run() are handled in the same call.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services that were started, as Android would, until none is left: the audio and cache
 * services given here get their intents through onStartCommand, the intent services are created
 * for each intent, and what no service here takes is kept in others.
 */
final class StartedServices {

    /**
     * Intents for components not handled here, kept in arrival order for the tests to inspect.
     */
    final List<Intent> others = new ArrayList<>();
    /**
     * Bind intents, recognised later by filterEquals, which compares action, data, type, class and
     * categories but not extras.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * One downloader serves every downloader intent, so any state it holds carries across the
     * intents of a run.
     */
    final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    private final AudioService audioService;
    private final AudioCacheService cacheService;

    /**
     * Either service may be null; intents for a missing service match no other branch and land in
     * others.
     */
    StartedServices(AudioService audioService, AudioCacheService cacheService) {
        this.audioService = audioService;
        this.cacheService = cacheService;
    }

    /**
     * Hand the binder to whoever binds with the intent; Robolectric lists such binds among the started services.
     */
    void bind(Intent intent, IBinder binder) {
        binds.add(intent);
        // Robolectric hands this component and binder to bindService calls whose intent matches.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    void run() {
        while (true) {
            // Idling first runs work posted by earlier handlers, which may start more services,
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            // A bind intent is dropped here, neither handled nor added to others.
            if (isBind(intent)) {
                continue;
            }
            if (audioService != null && name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (cacheService != null && name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
                downloader.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(Audio584283_PlaylistManager.class.getName())) {
                // Each intent-service intent gets a newly created instance, so nothing is shared
                // between two intents.
                Robolectric.buildService(Audio584283_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
        }
    }
}
