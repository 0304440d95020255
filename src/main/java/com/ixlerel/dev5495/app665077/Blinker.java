/*
 * Repeats a runnable on the main thread every 500 ms from start() until stop(). Each tick reposts
 * itself only while running is set.
 */
package com.ixlerel.dev5495.app665077;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable on the main thread about twice a second, from start() until stop(). */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                // Checked inside the tick, so a tick already dequeued after stop() does nothing
                // and ends the chain.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    public void start() {
        // The guard keeps a second start() from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
