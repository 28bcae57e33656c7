package com.taldenix.darshanravalsongs;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis on the thread that created it, for as long as running is set.
 * The owner posts blinkRunnable to start and removes it to stop.
 */
public class ProgressBlinker {

    final Handler handler = new Handler();
    int delayMillis = 500;
    boolean running;
    final Runnable blinkRunnable;

    public ProgressBlinker(final Runnable blink) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
