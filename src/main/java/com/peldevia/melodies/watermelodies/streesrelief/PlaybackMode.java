package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * How web tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
