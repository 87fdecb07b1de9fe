package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * Helps a screen with the audio cache; the audio screen keeps a reference to one, and needs nothing from it.
 */
final class CacheHelper {
}
