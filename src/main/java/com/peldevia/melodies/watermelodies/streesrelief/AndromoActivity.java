package com.peldevia.melodies.watermelodies.streesrelief;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content view and the toolbar, and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells if a screen can go up to one of its parent screens.
     */
    public static class ParentChecker {

        /**
         * @param activity   the screen.
         * @param navigation the app's navigation style.
         * @return if one of the screen's parent classes is an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String navigation) {
            // Returns true at the first parent class the package manager knows. An empty array
            // gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class this app does not
                    // declare, so the exception is the "no" answer.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /** Set the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that lead to this one. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Told once the toolbar's colours are known.
     *
     * @param color       the toolbar's colour, -1 when it has none.
     * @param accentColor the colour of what stands on it.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
    }

    /** Load an ad whose loading was put off. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, or findViewById cannot find the toolbar.
        setContentView();
        // If the toolbar is disabled or the layout has no R.id.toolbar, no action bar is set, and
        // setToolbarTitle falls back to setTitle.
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The up arrow shows only when a parent screen can be reached.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after the subclass's onCreate, so its views exist when it hears
        // the theme's primary and accent colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    /**
     * Without a support action bar, the activity's own title gets the text.
     */
    protected void setToolbarTitle(int titleResId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finish creating the options menu that the screen inflated.
     *
     * @param addAppItems add the items of the app's other screens; this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
