package com.peldevia.melodies.watermelodies.streesrelief;

import android.os.Handler;

/**
 * Runs an action again and again on the main thread, every intervalMillis, while it is running.
 * Start it by posting tick to handler and setting running.
 */
public class RepeatingTask {

    /**
     * Bound to the Looper of the constructing thread, which must have one.
     */
    public final Handler handler = new Handler();
    public final Runnable tick;
    public long intervalMillis = 500;
    public boolean running;

    public RepeatingTask(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // Reposts itself; intervalMillis is read on each tick, so a change applies
                    // from the next one.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Also drops the pending tick, so starting again means posting tick again.
        handler.removeCallbacks(tick);
    }
}
