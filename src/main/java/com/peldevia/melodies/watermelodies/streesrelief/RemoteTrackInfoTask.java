/*
 * Reads a remote track's title, artist, album and year tags on a background thread and passes them
 * to the listener on the main thread. A failed read still reports, with every tag null.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web, given as its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and any further URLs are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls keep the indexing in tell valid, so the listener sees every tag as
            // missing.
            return new String[4];
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        tell(listener, tags);
    }
}
