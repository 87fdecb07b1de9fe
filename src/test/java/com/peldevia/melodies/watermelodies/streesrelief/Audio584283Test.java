/*
 * Robolectric tests drive the Audio584283 screen against real AudioService and AudioCacheService
 * instances. Web requests go to a LocalServer, and the services are bound through StartedServices.
 * AsyncTasks run inline, and every media source reports a 125-second duration, so the shown times
 * and seek positions are fixed. Each test starts the activity and acts through clicks, the options
 * menu, a track's long-press menu or context items. It calls services.run() after each action,
 * then asserts on the views, the audio service, the cache service or the intents started. The m3u
 * field is the web list the server returns, and a test can change it mid-way.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio584283Test {

    private static final String PREFIX = "com.peldevia.melodies.watermelodies.streesrelief.";
    private static final String SEA_URI = "http://streams.example.com/sea.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The supplier lambda reads this field each time it is called, so assigning a new list changes
     * what the next load receives. It has two entries, a live stream with duration -1 and Sea
     * Breeze at 95 seconds.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,Calm Radio\nhttp://streams.example.com/calm\n"
            + "#EXTINF:95,Sea Breeze\n" + SEA_URI + "\n";
    private LocalServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Audio584283> controller;
    private StartedServices services;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so their results are in place by the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The 125000 ms duration is why the play test expects "2:05" and a seek bar max of 125000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 10));
        // The web list and track are served here, through the proxy setting
        server = new LocalServer();
        server.serve("/relax.m3u", "audio/x-mpegurl", () -> m3u);
        server.serve("/sea.mp3", "audio/mpeg", () -> "ID3 sea breeze");
        server.proxyTheWeb();

        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        services = new StartedServices(audio, cacheController.get());
        // Each service is handed to StartedServices with the binder its own onBind returns, paired
        // with an intent addressed to it.
        services.bind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), audio.onBind(null));
        services.bind(new Intent(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Every test calls start, so controller is set by the time this runs.
        controller.pause().stop().destroy();
        cacheController.destroy();
        audioController.destroy();
        server.stop();
    }

    private Audio584283 start(Intent intent) {
        // setup() takes the activity through create, start and resume before services.run() is
        // called.
        controller = Robolectric.buildActivity(Audio584283.class, intent).setup();
        services.run();
        return controller.get();
    }

    private Audio584283 restart() {
        controller.pause().stop().destroy();
        // Builds a new activity with no intent against the same services, so anything the next
        // screen shows was kept from the previous one.
        return start(null);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        // The row must be laid out. Otherwise findViewHolderForAdapterPosition returns null and
        // this throws.
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        services.run();
    }

    // Opens the track's long-press menu and picks the entry with that title
    private void pickFromTrackMenu(int position, int titleId) {
        // Entries are matched by their text, and an absent entry fails with an AssertionError
        // naming the title.
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(titleId);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                services.run();
                return;
            }
        }
        throw new AssertionError(title + " is not in the menu");
    }

    /**
     * The number passed in becomes the item's id, and together with the group id it is what
     * onContextItemSelected receives.
     */
    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void select(int group, int position) {
        // Skips the long-press dialog and goes straight to the activity's context item handler.
        controller.get().onContextItemSelected(item(group, position));
        services.run();
    }

    @Test
    public void refreshExpandsTheWebListAndTheNextStartLoadsTheSavedPlaylist() {
        Audio584283 activity = start(null);
        // The list holds five items: three ahead of the two web entries, which start at index 3.
        assertEquals(5, adapter().getItemCount());
        assertEquals("Gentle Rain", adapter().getItem(0).title);
        assertEquals("Calm Radio", adapter().getItem(3).title);
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // After the refresh, the three items ahead stay and the web part shrinks to one entry,
        // giving 4.
        m3u = "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://streams.example.com/night\n";
        shadowOf(activity).clickMenuItem(R.id.refresh);
        services.run();
        assertEquals(4, adapter().getItemCount());
        assertEquals("Night Radio", adapter().getItem(3).title);

        // With the web list now empty, the 4 items after the restart can only come from the
        // playlist kept after the refresh.
        m3u = "";
        restart();
        assertEquals(4, adapter().getItemCount());
        assertEquals("Night Radio", adapter().getItem(3).title);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        start(null);
        row(1).performClick();
        services.run();
        assertEquals("Ocean Waves", text(R.id.track_title));
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, so the label reads "2:05".
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(125000, ((SeekBar) controller.get().findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Pausing and resuming leaves the current index at 1, the row that was tapped.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        click(R.id.next);
        assertEquals("Mountain Stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Ocean Waves", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        // Acts as a user drag to 61000 ms. The label becomes "1:01", and the service position
        // divided by 1000 is 61.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        services.run();
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61, audio.getPosition() / 1000);
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() {
        Audio584283 activity = start(null);
        // The first repeat click gives ONE_TRACK, and the second brings the toast for repeating
        // all songs.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Turning shuffle off and then on through the menu leaves it on, and the restart below
        // checks that this was kept.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        activity = restart();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called so the check marks reflect the modes the new activity restored.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromATrackMenu() {
        Audio584283 activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Row 4 is Sea Breeze. The shared text is its title, a space and its URI.
        pickFromTrackMenu(4, R.string.audio_context_menu_share);
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Sea Breeze " + SEA_URI), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoFromATrackMenuFillsTheDialog() throws Exception {
        // Shadow data sources for a descriptor are keyed by "asset@" and the offset. Metadata
        // registered for the ocean_waves.wav descriptor is therefore found when that asset is read
        // by descriptor again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("ocean_waves.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sea");
        start(null);
        pickFromTrackMenu(1, R.string.audio_context_menu_track_info);

        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Ocean Waves", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Sea", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // No album was registered, so its row is hidden, while the description is still shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Waves rolling onto the shore", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void settingAnAlarmAsksForTheWriteSettingsPermissionFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Refusing write settings makes the alarm entry ask first instead of setting the sound at
        // once.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio584283 activity = start(null);
        pickFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);

        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog sends the user to the system write settings screen, started for a
        // result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Write settings are allowed now, and the returned result leads on to the storage
        // permission request.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as granted, and the alarm is set after this.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        services.run();

        // A default alarm URI now exists, so the copy, the MediaStore insert and the default
        // setting all succeeded.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackAtStart() {
        // Index 2 is Mountain Stream, which is also what next after Ocean Waves shows in the play
        // test.
        start(new Intent(app, Audio584283.class).putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertEquals("Mountain Stream", audio.getNowPlayingText());
        assertEquals("Mountain Stream", text(R.id.track_title));
    }

    @Test
    public void cacheEntriesOfATrackMenuReachTheCacheService() {
        AudioCacheService cache = cacheController.get();
        start(null);
        // Position 4 is Sea Breeze, whose URI is SEA_URI. The asserts after each select show what
        // that group does to its cache entry.
        select(12, 4);
        String path = cache.getItemPath(SEA_URI);
        assertTrue(cache.isItemCached(SEA_URI));
        assertTrue(new File(path).exists());

        select(19, 4);
        assertFalse(cache.isItemCached(SEA_URI));
        assertFalse(new File(path).exists());

        // Coming back to the screen brings the cache in line with the files
        select(12, 4);
        // Removes the cached file behind the cache service's back.
        assertTrue(new File(path).delete());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Takes the same activity through stop and start, and does not build a new one.
        controller.pause().stop().start().resume();
        services.run();
        assertFalse(cache.isItemCached(SEA_URI));

        // This group both caches the track and plays it from the cache, so the service is not
        // streaming.
        select(11, 4);
        assertTrue(cache.isItemCached(SEA_URI));
        assertTrue(audio.isPlaying());
        assertEquals("Sea Breeze", audio.getNowPlayingText());
        assertFalse(audio.isStreaming());

        select(19, 4);
        // Called without services.run(), so the download it queues is held here. The next select
        // acts on the entry before that download runs.
        controller.get().onContextItemSelected(item(12, 4));
        Intent download = shadowOf(app).getNextStartedService();
        select(13, 4);
        services.downloader.onHandleIntent(download);
        services.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getItem(SEA_URI).status);
    }
}
