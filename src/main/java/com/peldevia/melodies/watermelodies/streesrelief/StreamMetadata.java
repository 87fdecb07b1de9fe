package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * What a live stream server says of its stream on its status page.
 */
public class StreamMetadata {

    /**
     * One shared instance for every unreadable stream: empty title, all counts 0, serverStatus 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 1 when the stream is up, 0 when it is down. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String title;

    /**
     * Package-private, so only this package builds instances with a title.
     */
    StreamMetadata(String title) {
        this.title = title;
    }

    /**
     * The title of the song being streamed; empty when it is not known.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The metadata of a stream that could not be read.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
