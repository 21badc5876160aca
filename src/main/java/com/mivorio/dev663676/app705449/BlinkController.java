/*
 * Repeats a Runnable on the main looper. tick runs the task and reposts itself while running is
 * true. stop clears the flag and also removes any posted tick.
 */
package com.mivorio.dev663676.app705449;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, every half second, from start() until stop().
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked before each run, so a tick that slips past removeCallbacks still ends the
            // cycle without reposting.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the runs, the first one an interval from now; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
