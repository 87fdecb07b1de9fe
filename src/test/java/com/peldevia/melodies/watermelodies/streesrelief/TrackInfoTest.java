/*
 * Robolectric tests drive three background paths and check what reaches the caller: an asset's
 * metadata tags passed to a listener, a stream status page parsed into listener counts and a
 * title, and a service that sets an audio item as a system default sound and reports by local
 * broadcast. setUp makes async tasks run inline and keys asset descriptors by offset. This lets
 * the shadow metadata retriever match the task's own openFd to the tags the test registers. Tests
 * then idle the main looper so results posted there arrive before the assertions.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String PREFIX = "com.peldevia.melodies.watermelodies.streesrelief.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Background work runs on the calling thread, but results are still posted to the main
        // looper, so each test must idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keying by offset alone gives two separate openFd calls on the same asset equal data
        // sources, so tags added under one descriptor are found through the other.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("ocean_waves.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ocean Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sea");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        List<String> info = new ArrayList<>();

        // A second openFd is passed on purpose; it matches the registered tags only through the
        // offset-based key.
        new AssetTrackInfoTask((title, artist, album, year) -> info.addAll(Arrays.asList(title, artist, album, year)))
                .execute(app.getAssets().openFd("ocean_waves.wav"));
        shadowOf(Looper.getMainLooper()).idle();

        // No album tag was added, so the listener receives null in third place.
        assertEquals(Arrays.asList("Ocean Waves", "The Sea", null, "2017"), info);
    }

    /**
     * The server is stopped in finally even if the task throws. result.get(0) fails if the
     * callback never ran.
     */
    private StreamMetadata readStatusPage(String page) throws Exception {
        LocalServer server = new LocalServer();
        // The task gets the /stream address on the same server, not the served /7.html page.
        String stream = server.serve("/7.html", "text/html", () -> page).replace("/7.html", "/stream");
        List<StreamMetadata> result = new ArrayList<>();
        try {
            new StreamMetadataTask(result::add).execute(stream);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
        return result.get(0);
    }

    @Test
    public void streamStatusPageIsRead() throws Exception {
        // Six numbers come first, and everything after the sixth comma, its own comma included,
        // must end up as the title "Calm Sea, Part 2".
        StreamMetadata metadata = readStatusPage("<html><body>12,1,40,100,9,128,Calm Sea, Part 2</body></html>");

        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.serverStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Calm Sea, Part 2", metadata.getTitle());

        // assertSame checks identity: a page without the numeric fields must yield the shared
        // empty instance, not a new one.
        assertSame(StreamMetadata.empty(), readStatusPage("<html><body>Not found</body></html>"));
    }

    private List<String> setAs(AudioItem item, int type) {
        List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter with DEFAULT still matches intents that carry that category as well as intents
        // with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Calling onHandleIntent directly on the created service runs the work synchronously on
        // the test thread.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(app, SetRingtoneService.class)
                        .putExtra(PREFIX + "AUDIO_ITEM", item)
                        .putExtra(PREFIX + "AUDIO_FOLDER", "")
                        .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Local broadcasts are delivered through a main-looper handler, so nothing is recorded
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return actions;
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        List<String> actions = setAs(new AudioItem("gentle_rain.wav", "Gentle Rain", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_ALARM);

        // Exactly one action is expected, so a success must not also broadcast ERROR.
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), actions);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The default alarm URI must resolve to a readable copy of the asset's bytes.
            assertEquals(8044, copy.readAllBytes().length);
        }
        try (Cursor cursor = app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Gentle Rain", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
        }
    }

    @Test
    public void missingAssetBroadcastsAnError() {
        List<String> actions = setAs(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList(PREFIX + "ERROR"), actions);
        // A failed set must leave the notification default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
