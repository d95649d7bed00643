/*
 * Records a finished download in a cache file from a background worker. Each start goes foreground
 * through AudioCacheSaver.foregroundNotification. onHandleIntent checks the three required extras
 * and takes the map from AudioCacheService.getCacheMap. When that lookup gives nothing, it reads
 * the file with AudioCacheLoader.read, or starts an empty map if the file does not exist. It then
 * sets the item's path, downloaded flag and status, and writes the map with AudioCacheSaver.write.
 * Each outcome is reported by a local broadcast that echoes the request's extras.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the one AudioCacheService has active
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH), then broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT. The map kept in the static store is updated as well when that file
 * is loaded. Started with startForegroundService, so it goes foreground for every start.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Any other action, or a null intent, is dropped without a reply.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PATH";
    /**
     * AUTOPLAY and AUTOPLAY_INTENT are not used here; they are only passed back in the reply, so
     * the receiver can act on them.
     */
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT";

    public static final String BROADCAST_SAVED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set by onDestroy. It is checked after the map is obtained and before the map is changed, so
     * a cancelled run leaves both the map and the file as they were.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Here, unlike a failed check below, no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // An empty string counts as missing. Example: a key of "" gives an ERROR reply that still
        // echoes the other extras.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0
                || path == null || path.length() <= 0) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        File file = getFileStreamPath(filename);
        try {
            // The stored map is preferred, so the written file includes whatever that map holds
            // rather than only what the file last held.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file is not an error; the first finished download for that cache file
                // creates it.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                reply(BROADCAST_CANCELLED, intent);
                return;
            }
            // setPath keeps only the name part of the path. The status is set last, so a status
            // listener on the map already sees the path and the downloaded flag.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // A failed read or write falls through to the catch below and yields ERROR, not SAVED.
            AudioCacheSaver.write(map, file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply(BROADCAST_ERROR, intent);
            return;
        }
        reply(BROADCAST_SAVED, intent);
    }

    /**
     * Each reply copies FILENAME, KEY, PATH and AUTOPLAY from the request (AUTOPLAY defaults to
     * false), so the receiver can match the reply to its request.
     */
    private void reply(String action, Intent source) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_KEY, source.getStringExtra(EXTRA_KEY));
        intent.putExtra(EXTRA_PATH, source.getStringExtra(EXTRA_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, source.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = source.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // The autoplay PendingIntent is added only when the request carried one.
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
