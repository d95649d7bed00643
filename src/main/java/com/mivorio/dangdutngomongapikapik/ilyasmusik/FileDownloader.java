/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onStartCommand runs on the main thread and handles cancel intents at
 * once: it either flags the running download or records a queued URL in cancelledUrls, which
 * onHandleIntent later consumes to skip that request. downloadFile resolves the target file, holds
 * a Wi-Fi lock and passes a ProgressCallback to Downloader, which reads the cancel flags and
 * reports progress through it. The volatile fields carry state between the two threads, and each
 * broadcast copies the request intent's extras when one is given.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService {

    /**
     * A cancel intent with a null EXTRA_FROM_URI stops whatever download is running. An empty URL
     * matches neither branch in onStartCommand, so it does nothing.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.OVERWRITE";
    /**
     * Orders a cancel against a download of the same URL so that a stale cancel is ignored. A
     * value of 0 means the intent carries no stamp.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TOTAL_BYTES";

    public static final String BROADCAST_PROGRESS = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A new instance is made for each download. The main thread sets its cancelled flag, and
     * isCancelled combines that flag with the service-wide one.
     */
    private final class ProgressCallback implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }


        @Override
        public final int progressThreshold() {
            // The step is the larger of 5% of the total and 2 MiB. For 100 MiB, 5% is 5,242,880
            // bytes, which is above 2,097,152, so the step is 5 MiB. For 10 MiB, 5% is 524,288
            // bytes, so the step is 2 MiB. Before setTotalBytes is called the total is 0, so the
            // step is 2 MiB.
            return Math.max((int) (((double) totalBytes) * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, sourceIntent);
            }
            // Returns only this callback's own flag. Once it is set, no further PROGRESS broadcast
            // is sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean isCancelled() {
            return cancelled || FileDownloader.this.cancelled;
        }
    }

    LocalBroadcastManager broadcastManager;

    /**
     * This flag is reset at the start of each handled request, so a cancel aimed at an earlier
     * download does not carry over.
     */
    private volatile boolean cancelled;
    /**
     * Keeps the latest download's callback after that download ends. A cancel that arrives later
     * marks an idle callback.
     */
    volatile ProgressCallback progressListener;
    /**
     * Written by the worker thread and read on the main thread by onStartCommand to match incoming
     * cancels.
     */
    private volatile String currentUrl;
    private volatile long timestamp;
    /** Queued downloads cancelled before their turn: URL to the cancel's timestamp. */
    private final Map<String, Long> cancelledUrls = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are raised so that a download still running on the worker thread sees the
        // cancellation through isCancelled.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue only to keep their place in line; onStartCommand has
        // already done their work.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // remove consumes the record, so it affects just one request. For example, a cancel
        // stamped 100 skips a request stamped 50 and lets a request stamped 200 run. If either
        // stamp is 0, the request is skipped.
        Long cancelledAt = (currentUrl != null) ? cancelledUrls.remove(currentUrl) : null;
        if (cancelledAt != null && !isOlderRequest(cancelledAt, timestamp)) {
            // Cancelled while queued; its CANCELLED was sent then.
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File downloadedFile = null;
        if (currentUrl != null && toPath != null) {
            downloadedFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            // A missing URL or path ends the request with ERROR and no DOWNLOADED.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // The cancelled flag is checked before the result, so a cancelled download never reports
        // DOWNLOADED; its CANCELLED was sent when the cancel came.
        if (!cancelled && downloadedFile != null) {
            broadcastDownloaded(currentUrl, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * A cancel stamped earlier than the download belongs to an older request and is ignored. When
     * either value is 0, it counts as current.
     */
    private static boolean isOlderRequest(long cancelTimestamp, long downloadTimestamp) {
        // With cancel 100 and download 200 the result is true, so the cancel is stale. With 300
        // and 200, or with any 0, the result is false.
        return cancelTimestamp != 0 && downloadTimestamp != 0 && cancelTimestamp < downloadTimestamp;
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // When the path is a directory, the file name is guessed from the URL. A null name throws
        // an exception outside the try block, so it leaves onHandleIntent with no broadcast.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // An existing file is returned without a download. The caller then reports it as
        // DOWNLOADED with no DOWNLOADING broadcast first.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, a single release frees the lock. The finally block
                // checks isHeld, so a failed acquire is never released.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }

            }
            String absolutePath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, absolutePath, sourceIntent);
            // The callback receives a copy of the intent, and its progress broadcasts carry that
            // copy's extras.
            progressListener = new ProgressCallback(fromUri, new Intent(sourceIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), sourceIntent);
            return null;
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return toFile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped before the current download began belongs to an earlier request
                // for the same URL.
                boolean downloadChanged = isOlderRequest(otherTimestamp, timestamp);
                // The current download is cancelled when the URL is null, or when it equals
                // currentUrl and the cancel is not stale. A stale cancel for the current URL falls
                // through both branches and does nothing.
                if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(currentUrl) && !downloadChanged)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is sent right away from the main thread, before the worker has
                    // stopped.
                    broadcastCancelled(currentUrl, intent);
                } else if (cancelUrl.length() > 0 && !cancelUrl.equals(currentUrl)) {
                    // A queued download of that URL is skipped when its turn comes.
                    cancelledUrls.put(cancelUrl, otherTimestamp);
                    broadcastCancelled(cancelUrl, intent);
                }
            }
        }
        // The cancel intent still reaches the superclass, so the service stops only once the
        // intents before it are done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The source extras are copied first, and the extras put after them replace any with the same
     * key. EXTRA_FROM_URI therefore always holds the fromUri argument.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the IOException message or the invalid-parameters text in EXTRA_ERROR_MESSAGE.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent just before the transfer starts, with the resolved absolute path, which can differ from
     * the requested path when that path is a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from onHandleIntent only when the request was not cancelled and a file was returned.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For a queued URL, fromUri is the cancelled URL. Otherwise it is currentUrl at the time of
     * the cancel.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
