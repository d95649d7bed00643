/*
 * Saves one cache map to disk from a background worker. onStartCommand puts the service in the
 * foreground before the IntentService queues the intent. onHandleIntent then takes the map from
 * AudioCacheService's static store, stops if the service is being torn down, and writes the map
 * with the static write helper. It always ends with a local broadcast carrying the file name.
 * AudioCacheUpdater also uses the static write and foregroundNotification helpers.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService keeps under FILENAME to that file (JSON in the app's
 * files folder), then broadcasts SAVED. Started with startForegroundService, so it goes foreground
 * for every start.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also copied into every reply, so a receiver can tell which cache file the result is for.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME";

    /**
     * The replies carry only FILENAME. ERROR covers both a map missing from the store and a failed
     * write.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.ERROR";

    /** The notification channel AudioCacheService uses for its downloads. */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Set by onDestroy and checked once, before the write starts; a write that has already begun
     * still completes.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the file in one step: a reader sees the old file or the new one.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        // The map is serialised before startWrite, so a JSONException from toJson leaves the
        // existing file untouched.
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(bytes);
        } catch (IOException e) {
            // failWrite discards the partly written new file and keeps the previous contents; the
            // exception is rethrown so onHandleIntent replies ERROR.
            atomicFile.failWrite(out);
            throw e;
        }
        // Only finishWrite replaces the old file with the new bytes.
        atomicFile.finishWrite(out);
    }

    /**
     * The notification a cache service shows while it runs in the foreground.
     */
    static Notification foregroundNotification(Context context, int titleId) {
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not add a second channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground call happens on the main thread for each start, before the intent reaches
        // the worker; every start reuses the same notification id, so only one notification is
        // shown.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map stored under this name there is nothing to save, so the reply is ERROR and
        // the file is left as it is.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply(BROADCAST_ERROR, filename);
            return;
        }
        if (cancelled) {
            reply(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // getFileStreamPath resolves the name in the app's private files folder, the same
            // place AudioCacheLoader reads from.
            write(map, getFileStreamPath(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply(BROADCAST_ERROR, filename);
            return;
        }
        reply(BROADCAST_SAVED, filename);
    }

    private void reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
