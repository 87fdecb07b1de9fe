/*
 * Drives the audio service and the playlist manager service under Robolectric with intents, then
 * checks what they report back as local broadcasts and through their getters. setUp records every
 * data source the fake media player is asked to prepare and registers one receiver that appends
 * each matching broadcast to a list, and the helper methods read the latest broadcast of an action
 * from that list. command() calls onStartCommand directly and then advances the main looper, so
 * work the service posted runs before the assertions. The manager tests build a fresh manager for
 * each intent and call onHandleIntent on the test thread, then idle the looper so broadcasts
 * posted there are delivered.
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every action and extra name in these tests is built on this prefix, and MANAGER adds the
     * playlist manager's own namespace under it.
     */
    private static final String PREFIX = "com.peldevia.melodies.watermelodies.streesrelief.";
    private static final String MANAGER = PREFIX + "Audio584283.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so last() and lastManager() find the latest match by scanning to
     * the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per preparation, so sources.size() counts how often a track was loaded, and a
     * resume that does not reload leaves it unchanged.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * The receiver only records, so a broadcast that never came shows up later as null from last()
     * or lastManager().
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;

    @Before
    public void setUp() {
        // Every source gets a 3000 ms duration and a 10 ms preparation delay, which is why
        // getDuration() returns 3000 and why idling 3100 ms carries a track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 10);
        });
        IntentFilter filter = new IntentFilter();
        // The actions are listed without the prefix and prefixed in the loop, so the receiver
        // hears only these nine actions.
        for (String action : new String[]{"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED", "broadcast.ERROR",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "Audio584283.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "Audio584283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "Audio584283.PlaylistManager.broadcast.ERROR",
                "Audio584283.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio584283.PlaylistManager.broadcast.PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches a filter only if each of its categories is in the filter, so without
        // this line broadcasts sent with the default category would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate, so the service takes onStartCommand and the setters without
        // being bound.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's receiver from collecting broadcasts after the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Three tracks: assets at 0 and 1 and a remote file at 2, with no descriptions; the id is the
     * one the manager tests load and play.
     */
    private Playlist bundledPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio584283/playlist_0";
        builder.setTracks(new String[]{"gentle_rain.wav", "ocean_waves.wav", "http://host/sea.ogg"},
                new String[]{"Gentle Rain", "Ocean Waves", "Sea"}, null, new String[]{"asset", "asset", "remote"});
        return builder.build();
    }

    /**
     * Sends one audio action with a track index, -1 where the action takes none, then runs 100 ms
     * of main-looper time, enough for the 10 ms preparation delay to pass.
     */
    private void command(String action, int trackIndex) {
        service.onStartCommand(new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Picks the extra by action: STATE for STATE_CHANGED, ERROR_MESSAGE for ERROR, SEEK_POSITION
     * turned to text for POSITION_CHANGED (1500 gives "1500", a missing extra gives "-1"), and
     * NOW_PLAYING_TEXT for any other action; null when none was heard.
     */
    private String last(String action) {
        String found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                found = action.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE") :
                        action.equals("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") :
                        action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) :
                        intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            }
        }
        return found;
    }

    /**
     * Returns the whole intent, because the manager tests read different extras from it.
     */
    private Intent lastManager(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((MANAGER + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        service.setPlaylist(bundledPlaylist());
        // PLAY with index 1 starts the second track, Ocean Waves, and prepares exactly one source.
        command("PLAY", 1);
        assertEquals("Playing", last("STATE_CHANGED"));
        assertEquals("Ocean Waves", last("NOW_PLAYING_TEXT_CHANGED"));
        assertEquals(1, sources.size());
        assertEquals(3000, service.getDuration());

        command("PAUSE", -1);
        assertTrue(service.isPaused());
        // Resuming the paused track with the same index must not prepare it again, so the source
        // count stays at 1.
        command("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, sources.size());

        service.seekTo(1500);
        // seekTo is called outside command(), so the looper is idled here to let POSITION_CHANGED
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1500", last("POSITION_CHANGED"));
        assertEquals(1500, service.getPosition());

        command("STOP", -1);
        assertTrue(service.isStopped());
        // After STOP the service reports a position of -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void playOfAnotherTrackWhilePausedPlaysThatTrack() {
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);
        command("PLAY", 1);
        command("PAUSE", -1);
        // The screen moves the current index to the tapped row before it sends PLAY
        playlist.setCurrentIndex(0);
        // PLAY for another index while paused must load that track instead of resuming, which
        // makes a second source.
        command("PLAY", 0);
        assertEquals("Gentle Rain", service.getNowPlayingText());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertEquals(2, sources.size());

        command("PAUSE", -1);
        // PLAY for the paused track resumes it, so the count stays at 2.
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(2, sources.size());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);
        command("PLAY", 0);
        // NEXT then PREVIOUS move the index from 0 to 1 and back.
        command("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        command("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, passing the 3000 ms end restarts the track at index 0 instead of
        // advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        command("PLAY", 1);
        // With repeat OFF, the end of index 1 advances to index 2, the remote track, which is
        // streamed from its URL as the last source shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://host/sea.ogg"), sources.get(sources.size() - 1));
        // The end of the last track with repeat OFF stops the service instead of wrapping around.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(service.isStopped());
    }

    @Test
    public void cachedWebTrackPlaysFromItsFile() throws Exception {
        File file = File.createTempFile("sea", ".ogg");
        // Maps the remote track's URL to a local temp file, so PLAY of index 2 is expected to
        // prepare that file path and not stream.
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setItemPath("http://host/sea.ogg", file.getPath());
        cache.setItemPinned("http://host/sea.ogg", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setPlaylist(bundledPlaylist());
        command("PLAY", 2);
        // The map is registered as null again before the assertions; by then the file path has
        // already gone to the player.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
        assertFalse(service.isStreaming());
    }

    @Test
    public void unplayableTrackSendsAnError() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // No type array and a file name with no asset behind it; the test expects one counted
        // error, an ERROR broadcast with error_playing_track filled in with the title, and a
        // stopped service.
        builder.setTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, null, null);
        service.setPlaylist(builder.build());
        command("PLAY", 0);

        assertEquals(1, service.errorCount);
        assertEquals(app.getString(R.string.error_playing_track, "Missing"), last("ERROR"));
        assertTrue(service.isStopped());
    }

    /**
     * Builds a fresh manager, handles one intent on the test thread, then idles the main looper so
     * broadcasts posted there are delivered.
     */
    private void runManager(Intent intent) {
        Audio584283_PlaylistManager manager = Robolectric.buildService(Audio584283_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every manager action here names the same file that the save tests write.
     */
    private static Intent managerIntent(Context context, String action) {
        return new Intent(MANAGER + "action." + action, null, context, Audio584283_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio584283_playlist.json");
    }

    @Test
    public void playOfAnotherPlaylistWaitsForTheManagerToLoadIt() throws Exception {
        new Playlist.PlaylistLoader(bundledPlaylist()).save(app, "Audio584283_playlist.json");
        Intent load = Audio584283_PlaylistManager.createLoadIntent(app, "Audio584283_playlist.json");
        // PLAY names a playlist id that is not set and carries a pending load intent, so the
        // service is expected to stay stopped and start the manager's LOAD.
        service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio584283/playlist_0")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        // Robolectric records the started service instead of running it, so the test takes the
        // intent and runs it itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.LOAD", started.getAction());
        assertTrue(service.isStopped());

        runManager(started);
        // The extra 100 ms lets the service take the loaded playlist and prepare track 1 past its
        // 10 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertNotNull(lastManager("PLAYLIST_LOADED"));
        assertEquals("Audio584283/playlist_0", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Ocean Waves", service.getNowPlayingText());
    }

    @Test
    public void loadTellsFreshStaleAndMissingPlaylists() throws Exception {
        // No file has been saved yet, so the status is NOT_FOUND.
        runManager(managerIntent(app, "LOAD"));
        assertEquals("NOT_FOUND", lastManager("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        // SAVE writes the manager's shared playlist, so that playlist is set first.
        Audio584283_PlaylistManager.setSharedPlaylist(bundledPlaylist());
        runManager(managerIntent(app, "SAVE"));
        assertNotNull(lastManager("PLAYLIST_SAVED"));
        runManager(managerIntent(app, "LOAD").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
        assertEquals("Audio584283/playlist_0", lastManager("PLAYLIST_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID"));

        // Sleeping 5 ms makes the saved file older than the 1 ms limit below, so the load reports
        // STALE.
        Thread.sleep(5);
        runManager(managerIntent(app, "LOAD").putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", lastManager("PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        // Once the last load has finished, isLoading must report false.
        assertFalse(Audio584283_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandReplacesTheWebListAndSavesThePlaylist() throws Exception {
        List<Boolean> expandingWhileFetching = new ArrayList<>();
        LocalServer server = new LocalServer();
        // The body supplier records, at the moment the list is fetched, whether the manager
        // reports both expanding and loading.
        server.serve("/relax.m3u", "audio/x-mpegurl", () -> {
            expandingWhileFetching.add(Audio584283_PlaylistManager.isExpanding(app) && Audio584283_PlaylistManager.isLoading(app));
            return "#EXTM3U\n#EXTINF:-1,Calm Radio\nhttp://streams.example.com/calm\n";
        });
        // Routing the JVM's HTTP requests through the local server lets it answer for the web
        // address of the list.
        server.proxyTheWeb();
        try {
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "Audio584283/playlist_0";
            Audio584283_PlaylistManager.setSharedPlaylist(builder.build());
            // PLAY names this id while the shared playlist has no tracks; after expansion the
            // service is expected to hold the expanded playlist and play its first track.
            service.onStartCommand(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio584283/playlist_0"), 0, 1);
            runManager(managerIntent(app, "EXPAND")
                    .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio584283_track_files)
                    .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584283_track_titles)
                    .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584283_track_descriptions)
                    .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584283_track_types)
                    .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        } finally {
            // Stopping in finally clears the proxy properties even if the manager throws.
            server.stop();
        }

        assertEquals(Boolean.TRUE, expandingWhileFetching.get(0));
        assertNotNull(lastManager("PLAYLIST_EXPANDED"));
        assertNotNull(lastManager("PLAYLIST_SAVED"));
        Playlist expanded = Audio584283_PlaylistManager.getSharedPlaylist();
        // Four items, with the M3U's only entry, Calm Radio, at index 3.
        assertEquals(4, expanded.size());
        assertEquals("Calm Radio", expanded.getItem(3).title);
        // Idling lets the service receive the expanded playlist before its playlist and
        // now-playing text are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(expanded, service.getPlaylist());
        assertEquals("Gentle Rain", service.getNowPlayingText());
        // Reading the file back must give the same items, which shows SAVE_AFTER_EXPANDING wrote
        // the expanded list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio584283_playlist.json");
        assertEquals(expanded.items, new Playlist(loader, app).items);
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        Audio584283_PlaylistManager manager = Robolectric.buildService(Audio584283_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand before the LOAD reaches onHandleIntent; that load is
        // expected to end with an ERROR of status CANCELLED_LOADING and no PLAYLIST_NOT_LOADED.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app, Audio584283_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(managerIntent(app, "LOAD"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CANCELLED_LOADING", lastManager("ERROR").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertTrue(lastManager("PLAYLIST_NOT_LOADED") == null);
    }
}
