/*
 * Reads a track's tags on a background thread from an AssetFileDescriptor and hands the result to
 * the listener once the task completes. The retriever is released and the descriptor closed in the
 * finally block, so both happen whether reading succeeds or fails.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in assets/, given as its AssetFileDescriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still yields an array, with four null entries, rather than null.
            return new String[4];
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        tell(listener, tags);
    }
}
