/*
 * Fetches the status page of a live stream's server and parses it on a background thread. The page
 * is requested from the same protocol, host and port as the stream URL. HTML tags are stripped,
 * and seven comma-separated fields are parsed into a StreamMetadata, which goes to the listener on
 * the main thread. Too few fields, a read error or a non-numeric field all give the shared empty
 * metadata.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the server of a live stream, given as the stream's URL:
 * current listeners, status, peak, max, unique listeners, bitrate and song title, comma-separated.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Told on the main thread what the server said, or StreamMetadata.empty() when it could not be read.
     */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // Cancelling stops the reading early, and whatever was read is still parsed below.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    page.append(line);
                }
            }
            // The limit of 7 keeps commas in the title inside the last field. For example,
            // "3,1,10,100,8,128,Artist, Song" gives the title "Artist, Song" and a bitrate of 128.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Six or fewer fields, for example an error page with no commas, give the empty
            // metadata.
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A task built with a null listener still runs, but its result is dropped.
        if (listener != null) {
            listener.onMetadata(metadata);
        }
    }
}
