/*
 * Reads the listener's chosen playback mode from the app's default shared preferences and falls
 * back to streaming when none is stored.
 */
package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        // Enum valueOf throws IllegalArgumentException when the stored text names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
