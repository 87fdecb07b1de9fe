package com.peldevia.melodies.watermelodies.streesrelief;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that reads what a track says of itself, away from the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told on the main thread what the track's tags say; a tag that is missing is null.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Read the title, artist, album and year tags from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, artist, album, year must match the indices tell() passes on.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An Exception from release is logged, not passed to the caller's finally block.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void tell(Listener listener, String[] tags) {
        if (listener != null) {
            // tags needs at least four entries; a null listener is skipped.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
