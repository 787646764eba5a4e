/*
 * Repeats a callback every interval milliseconds on the handler's thread by having a wrapper task
 * post itself again after each run.
 */
package com.mivorio.dev459376.app855359;

import android.os.Handler;

/*
 * Runs a runnable every interval while running. The owner starts it by posting task on handler
 * and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable) {
        this.task = new Runnable() {
            @Override
            public void run() {
                // Checked before each run, so clearing running ends the chain even when a post is
                // already queued.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
