package com.peldevia.melodies.watermelodies.streesrelief;

/**
 * Helpers for comparing objects that may be null.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Return if both objects are null, or equal.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
