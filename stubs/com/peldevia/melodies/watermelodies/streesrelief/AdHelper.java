package com.peldevia.melodies.watermelodies.streesrelief;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's wrapper of its ad service, which is not part of this build: it shows no ad.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void onRestart() {
    }
}
