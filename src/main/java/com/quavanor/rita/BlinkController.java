/*
 * Runs a callback repeatedly on the main thread through a tick that posts itself again after each
 * run, until stop() removes it.
 */
package com.quavanor.rita;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every BLINK_INTERVAL_MS between start() and stop().
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Reposting after the callback keeps a single series going; the first run comes one
            // interval after start().
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starts the ticks; a second start restarts them instead of adding a second series.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
