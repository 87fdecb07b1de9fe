/*
 * Checks Playlist on its own: building tracks from parallel arrays, moving through them under each
 * repeat and shuffle mode, saving and loading JSON files, and expanding web playlist files served
 * by a LocalServer. Most tests start from a three-track playlist made by build(), which differs
 * only in repeat mode. The server field is set only by the expand test, and tearDown stops it when
 * present.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null unless a test starts a server, so tearDown checks it first.
     */
    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Three asset tracks a, b and c with titles and descriptions; only the repeat mode varies.
     */
    private Playlist build(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Test/playlist_0";
        builder.ownerClassName = "Test";
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"first", "second", "third"}, new String[]{"asset", "asset", "asset"});
        return builder.build();
    }

    @Test
    public void builderMakesTracksFromTheArrays() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Test/playlist_0";
        // The description array has one entry for four tracks, so only the first track gets a
        // description and the others get null.
        builder.setTracks(new String[]{"rain.ogg", "http://host/sea.mp3", "http://host/radio", "http://host/list.m3u"},
                new String[]{"Rain", "Sea", "Radio", "List"}, new String[]{"soft rain"},
                new String[]{"asset", "remote", "stream", "playlist"});
        Playlist playlist = builder.build();

        assertEquals(4, playlist.size());
        assertEquals("rain.ogg", playlist.getItemUri(0));
        assertEquals("soft rain", playlist.getItem(0).description);
        assertNull(playlist.getItem(1).description);
        assertTrue(playlist.getItem(0).isAsset());
        // Types set behaviour: a remote file can be cached, a stream is live and cannot be, and a
        // playlist entry keeps the PLAYLIST type.
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(3).type);
        // A new playlist has no current track, and an index past the end gives null rather than an
        // exception.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(4));

        // A builder with no tracks builds an empty playlist.
        assertEquals(0, new Playlist.Builder(context).build().size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = build(Playlist.RepeatMode.OFF);
        // From index -1 with repeat OFF, next() moves to 0 and returns true; previous() at 0
        // returns false and keeps the index.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last track with repeat OFF, next() returns false and the index stays at 2.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = build(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only when the track ended: TRACK_ENDED keeps index 1, a MANUAL next
        // still moves to 2, and a MANUAL next at the end fails.
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = build(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists indices in play order, so from 2 next goes to 0, then 1, then wraps to
        // 2, and previous from 2 returns to 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        // With repeat OFF, index 1 is last in the shuffle order, so a track end returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

        playlist.shuffle();
        // shuffle() must give a permutation of 0, 1 and 2, checked by sorting the new order.
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void saveThenLoadKeepsThePlaylistAndItsTime() throws Exception {
        Playlist playlist = build(Playlist.RepeatMode.ALL_TRACKS);
        playlist.folder = "sounds";
        playlist.setCurrentIndex(1);
        // The artist is changed after building, so equal items after loading show the change was
        // saved too.
        playlist.getItem(1).artist = "Nature";
        // Taken before saving, so the saved timestamp must be at least this value.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = new Playlist(loader, context);

        // Loading gives back the timestamp stamped at save, along with items, folder, index and
        // repeat mode, and the loaded playlist must match the original.
        assertEquals(saver.timestampMillis, loader.timestampMillis);
        assertTrue(loader.timestampMillis >= before);
        assertEquals(playlist.items, loaded.items);
        assertEquals("sounds", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(playlist));
    }

    @Test
    public void loadWithNoFileThrowsFileNotFound() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // No file was saved under this name, so load must throw FileNotFoundException and
            // leave the loader in FAILED.
            loader.load(context, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        }
    }

    @Test
    public void expandReplacesWebListsByTheirTracks() throws Exception {
        server = new LocalServer();
        // The M3U has a live entry (length -1) with an absolute URL and a 120-second entry with a
        // relative path, which is resolved against the list's own URL.
        String m3u = server.serve("/list.m3u", "audio/x-mpegurl", () -> "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n#EXTINF:120,Song\nsong.mp3\n");
        // The PLS gives one live entry through File1, Title1 and Length1 of -1.
        String pls = server.serve("/list.pls", "audio/x-scpls", () -> "[playlist]\nFile1=http://127.0.0.1/two\nTitle1=Radio Two\nLength1=-1\nNumberOfEntries=1\n");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_0", "Test");
        Playlist playlist = expander.expand(
                new String[]{"rain.ogg", m3u, pls, "http://127.0.0.1:1/missing.m3u"},
                new String[]{"Rain", "M3U", "PLS", "Missing"}, new String[]{"", "", "", ""},
                new String[]{"asset", "playlist", "playlist", "playlist"}).build();

        assertEquals(4, playlist.size());
        assertEquals("rain.ogg", playlist.getItemUri(0));
        assertEquals("Radio One", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals(m3u.replace("list.m3u", "song.mp3"), playlist.getItemUri(2));
        assertTrue(playlist.getItem(2).isCacheable());
        assertEquals("http://127.0.0.1/two", playlist.getItemUri(3));
        assertEquals("Radio Two", playlist.getItem(3).title);
        assertEquals("Test/playlist_0", playlist.id);
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, expander.state);
    }
}
