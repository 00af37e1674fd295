/*
 * One self-reposting Runnable and a shared running flag form a repeating timer on the main thread.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread. The owner starts it by posting
 * runnable on handler and setting running to true; reset() stops it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two runs */
    public int interval = 500;
    /** True while runnable is posted; set by the owner when it posts runnable */
    public boolean running;
    /** Runs the task, then posts itself again while running is true */
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (task != null)
                    task.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }

    /**
     * Removes any pending run and marks the timer as stopped.
     */
    public void reset() {
        handler.removeCallbacks(runnable);
        // If the task itself calls reset, running is already false when the runnable checks it, so
        // no repost follows.
        running = false;
    }
}
