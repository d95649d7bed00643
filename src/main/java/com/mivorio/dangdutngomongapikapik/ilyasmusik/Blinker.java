package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every {@link #INTERVAL_MS} ms while started. */
public class Blinker {

    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking (the first tick runs at once); a second start keeps the running cycle. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(loop);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
