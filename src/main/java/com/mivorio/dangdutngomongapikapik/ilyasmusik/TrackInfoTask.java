package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * A track-info lookup that runs on a worker thread and reports on the main thread. A null result
 * means the lookup failed and is reported as timed out. A lookup still running after
 * TIMEOUT_MILLIS is cancelled and reported as timed out; a lookup its owner cancels reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The longest a lookup may take. */
    static final long TIMEOUT_MILLIS = 20000;
    /** Connect and read timeouts for a lookup's network requests. */
    static final int NETWORK_TIMEOUT_MILLIS = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Once cancelled, the task never reaches onPostExecute, so the timeout is the only
            // report.
            cancel(true);
            onTimedOut();
        }
    };

    /** Reports a lookup's result. */
    protected abstract void onResult(Result result);

    /** Reports a lookup that failed or took too long. */
    protected abstract void onTimedOut();

    @Override
    protected void onPreExecute() {
        // The timer starts before the worker runs, so it covers the whole lookup, network
        // included.
        mainHandler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    @Override
    protected final void onPostExecute(Result result) {
        // Removed before reporting, so a late timeout cannot report a second time.
        mainHandler.removeCallbacks(timeout);
        if (result != null) {
            onResult(result);
        } else {
            onTimedOut();
        }
    }

    @Override
    protected final void onCancelled(Result result) {
        // Reached both after the timeout fires and after the owner cancels; neither case reports
        // here, so the timeout's own report is the only one.
        mainHandler.removeCallbacks(timeout);
    }
}
