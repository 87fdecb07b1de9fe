package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.Context;

/**
 * The names under which the app presents itself, from the app_labels array.
 */
final class AppLabels {

    private AppLabels() {
    }

    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.app_labels);
        // Any index outside the array, negative included, gives app_name. For example, index 3
        // with three labels falls back.
        return index >= 0 && index < labels.length ? labels[index] : context.getString(R.string.app_name);
    }

    /** The index of the label that the app uses when none is chosen: the first. */
    static int getDefaultIndex(Context context) {
        return 0;
    }
}
