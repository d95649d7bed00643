package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static so maps outlive a destroyed service instance; created lazily and concurrent because
     * loader and saver services reach it by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A failed delete is reported as an error broadcast with a formatted message; a successful one
     * as DELETED.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Every status change stamps lastChangeTime, which drives hasChangedSinceSave, then is
     * broadcast locally and passed to the external listener.
     */
    private AudioCacheControl.CacheStatusListener statusListener = new AudioCacheControl.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILE", fromUri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheStatusListener externalListener;
    private String loadingFilename, savingFilename;
    private String currentFilename = "";
    private String queuedFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingDownloads;
    private int activeDownloads;
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Trigger the AudioCacheUpdater to mark an item as downloaded in a stored cache file.
     *
     * @param filename Name of the file to update
     * @param forUri The key to update in the file
     * @param withPath The value to insert in the file
     * @param intent Broadcast whose extras are passed on to the updater
     */
    private void startUpdater(String filename, String forUri, String withPath, Intent intent) {
        if (filename == null || filename.isEmpty()) { return; }
        if (forUri == null || forUri.isEmpty()) { return; }
        if (withPath == null || withPath.isEmpty()) { return; }

        Intent updaterIntent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }

        updaterIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.KEY", forUri);
        updaterIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PATH", withPath);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Statically store a cache map, to survive the destruction of the cache service.
     *
     * @param filename Name of the cache file
     * @param map The cache map to store in a map of cache maps
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null and empty names are never stored, so getCacheMap can treat them as absent.
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }

        if (AudioCacheService.cacheMaps != null) {
            if (map != null) {
                AudioCacheService.cacheMaps.put(filename, map);
            }
            else {
                // Passing a null map removes the entry rather than storing null, which
                // ConcurrentHashMap would reject.
                AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Retrieve a cache map from a static map of cache maps.
     *
     * @param filename Name of the cache file to retrieve
     * @return The cache map matching `filename` or null if not found
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0
            || AudioCacheService.cacheMaps == null) {
            return null;
        }

        return AudioCacheService.cacheMaps.get(filename);
    }

    /**
     * Save the cache if it has changed since the last save.
     */
    private void saveCurrentIfChanged() {
        // Changes are stamped by the status listener and saves by the SAVED receiver; equal stamps
        // mean nothing new since the last save.
        if (this.hasChangedSinceSave()) {
            this.startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Store a flag to prevent repeatedly looking for a cache that doesn't exist.
     *
     * @param context Context to access the preferences
     * @param filename Name of the cache file to mark
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (p == null) {
            return;
        }

        SharedPreferences.Editor editor = p.edit();
        if (editor == null) {
            return;
        }

        // Keyed per file name in the "AudioCacheService" preferences; loadCache reads this key to
        // skip known-missing files. Nothing in this class clears it.
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Start saving the cache as a background process.
     *
     * @param filename Name of the file to save the cache to
     * @param map The cache map to save
     */
    private void startSave(String filename, AudioCacheMap map) {
        // A save for the file already being saved is dropped, not queued; savingFilename is
        // cleared only by a saver reply or onDestroy.
        if (filename == null || filename.length() <= 0
            || map == null || filename.equals(this.savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver runs in another service and reads the map from the static store by filename,
        // so it must be put there before the intent is sent.
        AudioCacheService.putCacheMap(filename, map);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
        this.savingFilename = filename;
        this.saveStartTime = System.currentTimeMillis();
        // The saver is started as a foreground service, so it is expected to post its own
        // notification soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Change the active file for the cache service.
     *
     * @param filename Name of the cache file to switch to
     * @param saveOld Whether to merge the old cache contents into the new cache
     */
    private void switchToFile(String filename, boolean saveOld) {
        AudioCacheMap map;
        // A map already in the static store is reused at once; otherwise the current map (with
        // saveOld) or an empty one becomes active now, and the loader's map later takes it in.
        if ((map = AudioCacheService.getCacheMap(filename)) == null) {
            if (!saveOld || this.cacheMap == null) { this.cacheMap = new AudioCacheMap(this.deleteListener); }
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            this.startLoad(filename);
        }
        else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            // Only on the first selection, or after a load, are the current entries carried into
            // the stored map; a normal switch saves the old map instead.
            if (saveOld && this.cacheMap != null && map != this.cacheMap)
            { map.merge(this.cacheMap); }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    /**
     * Check if the cache has changes that have not been saved.
     *
     * @return Whether the cache map has changes that have not been saved
     */
    private boolean hasChangedSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Combine the currently active cache with a cache stored in a file
     * and delete the merged cache file.
     *
     * @param filename Name of the cache file to merge in
     * @return Whether the merge was successful.
     */
    private boolean mergeAndDelete(String filename) {
        // The active file is never merged into itself or deleted.
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename)) {
            return false;
        }

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (map == null) {
            return false;
        }

        if (map != null) {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;

            // The active map's entries are merged into the map loaded from the other file, which
            // then becomes the active map under the current name.
            if (map != this.cacheMap && this.cacheMap != null) {
                map.merge(this.cacheMap);
            }

            this.cacheMap = map;
            AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
        }

        File f = this.getFileStreamPath(filename);
        String path = f.getAbsolutePath();

        if (f.exists()) {
            // Deletion runs as a task with an empty listener; the file is marked not found and
            // dropped from the store right away, whatever the task's result.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onFileDeleted(boolean success) {}
            });

            task.execute(path);
        }

        AudioCacheService.markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            AudioCacheService.cacheMaps.remove(filename);
        }

        return true;
    }

    /**
     * Lazy initializer for a NotificationCompat.Builder.
     *
     * @return The Builder instance that was created, or that exists
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Remove a file with the given key from the list of pending downloads.
     *
     * @param fromUri The URI to remove
     */
    private void removePendingDownload(String fromUri) {
        // The set is nulled when empty, so isPendingDownload must test for null first.
        if (this.pendingDownloads == null) { return; }
        this.pendingDownloads.remove(fromUri);
        if (this.pendingDownloads.isEmpty()) {
            this.pendingDownloads = null;
        }
    }

    /**
     * Decrement the running downloads counter; when none remain, save the
     * cache and leave the foreground.
     */
    private void finishDownloadSlot() {
        // Each release pairs with one increment in download; clamping at zero keeps extra releases
        // from making the counter negative.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // The cache is saved once all downloads end, before leaving the foreground, so
            // finished items reach the file while the service still runs in the foreground.
            this.saveCurrentIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Extract the filename from a file and path string.
     *
     * @param path Partial or full path to a file
     * @return The filename from `path`
     */
    private static String getFileName(String path) {
        if (path == null) { return ""; }
        int pos = path.lastIndexOf('/');
        // The backslash is tried only when no forward slash is found. Example: "dir/a.mp3" gives
        // "a.mp3", "C:\x\b.mp3" gives "b.mp3".
        if (pos < 0) { pos = path.lastIndexOf('\\'); }
        if (pos >= 0) { path = path.substring(pos + 1); }
        return path;
    }

    /**
     * Start saving the active cache to a given file.
     *
     * @param filename The file in which to store the cache
     */
    private void saveCache(String filename) { this.startSave(filename, this.cacheMap); }

    /**
     * Add a file URI to the list of pending file downloads.
     *
     * @param fromUri The URI to add to the list of pending downloads
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Broadcast a message signaling an unspecified error.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start loading a cache from a file.
     *
     * @param filename Name of a file containing an AudioCache
     */
    final void startLoad(final String filename) {
        // A second load of the file already loading is ignored until a loader reply clears
        // loadingFilename.
        if (filename == null || filename.length() <= 0
            || filename.equals(this.loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(intent);

        // A queued file that is now loading is dequeued so the saver receiver does not start it
        // again.
        if (filename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
        }
    }

    /**
     * Update the progress of a file download.
     *
     * @param fromUri URI of the item to update
     * @param progress Progress value to set
     */
    public final void updateProgress(String fromUri, int progress) {
        if (this.cacheMap != null) { this.cacheMap.setProgress(fromUri, progress); }
    }

    /**
     * Set the status of an item.
     *
     * @param fromUri URI of the item to update
     * @param status The new status to set
     */
    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (this.cacheMap != null) { this.cacheMap.setStatus(fromUri, status); }
    }

    /**
     * Broadcast a message that the file at the given key has been downloaded.
     *
     * @param key Original URL that generated the file
     * @param path Full path to the file that was downloaded
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the download status of an item.
     *
     * @param fromUri URI of the item to update
     * @param downloaded Download status to set
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (this.cacheMap != null) { this.cacheMap.setDownloaded(fromUri, downloaded); }
    }

    /**
     * Broadcast a message that the file at the given key has been deleted.
     *
     * @param key Original URL that generated the file
     * @param path Full path to the file that was deleted
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load a cache file to be merged into the active cache, unless it is
     * known to be missing or is the active file.
     *
     * @param filename Name of a cache file
     */
    public final void loadCache(String filename) {
        // Throws on null; only an empty name is rejected here.
        if (filename.length() <= 0) { return; }

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences p = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                String key = "notfound_" + filename;
                notFound = p.getBoolean(key, false);
            }
        }

        // The active file is never merged into itself, and files marked not found are never
        // reloaded.
        if (notFound || filename.equals(this.currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
        // With this flag the loader's reply goes through mergeAndDelete instead of replacing the
        // active map.
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
    }

    /**
     * Broadcast an error message to listeners.
     *
     * @param fromUri URL that generated a file
     * @param message Full error message for the listener to display
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Select the active cache file and save the previous cache file.
     *
     * @param filename Name of the cache file that should be active
     */
    public final void selectFile(String filename) {
        // Throws on null.
        if (filename.length() <= 0) { return; }
        if (this.cacheMap != null) {
            if (filename.equals(this.currentFilename)) { return; }
            // On the first selection there is nothing saved to keep, so the in-memory entries are
            // merged into the new file's map.
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                this.switchToFile(filename, true);
                return;
            }
            // The old map is stored before saving because startSave and the saver look it up by
            // name.
            AudioCacheService.putCacheMap(this.currentFilename, this.cacheMap);
            this.saveCache(this.currentFilename);
        }
        this.switchToFile(filename, false);
    }

    /**
     * Check if a file with the given key is pending download.
     *
     * @param fromUri The key to check
     * @return Whether a file with the given key is in the list of pending files
     */
    final boolean isPendingDownload(String fromUri) {
        return (this.pendingDownloads != null
                && fromUri != null
                && this.pendingDownloads.contains(fromUri));
    }

    /**
     * Download a file in the background, but don't automatically play it.
     *
     * @param url File URL to download
     * @return Whether the download process was started (false if it could not be started)
     */
    public final boolean queueDownload(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Cancel a file download operation.
     *
     * @param fromUri Key of the item that's downloading
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) { return; }
        CacheItem.CacheItemStatus status = this.cacheMap.getStatus(fromUri);
        // Only items still queued or downloading can be cancelled; other states are left alone.
        if (status != CacheItem.CacheItemStatus.QUEUED
            && status != CacheItem.CacheItemStatus.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.action.CANCEL",
                null,
                this.getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());
        // The active cache name is passed so the downloader's CANCELLED reply can be matched
        // against currentFilename.
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        startService(intent);
    }

    /**
     * Delete a cached file and clear the attached cache item.
     *
     * @param fromUri Key of the item to remove from the cache map
     * @return Whether the file was deleted or was already removed from cache
     */
    public final boolean deleteFile(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0
            || !CacheStorage.isAvailable()) {
            return false;
        }

        if (!this.cacheMap.isCached(fromUri)) { return false; }
        final String path = this.cacheMap.getPath(fromUri);

        // An item recorded as cached with no path has no file to remove and counts as deleted.
        if (path == null || path.length() <= 0) {
            return true;
        }

        // A missing file is treated as already deleted: the item is reset to not downloaded and
        // READY without a broadcast.
        if (!new File(path).exists()) {
            this.cacheMap.setDownloaded(fromUri, false);
            this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            return true;
        }

        // The map is held here, since onDestroy may clear the field before the task ends.
        final AudioCacheMap map = this.cacheMap;
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public final void onFileDeleted(boolean success) {
                if (success) {
                    map.setDownloaded(fromUri, false);
                    map.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                }
                else {
                    AudioCacheService.this.broadcastErrorMessage(
                        fromUri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                    );
                }
            }
        });

        task.execute(path);
        // True means deletion was started; failure is reported later by an ERROR broadcast.
        return true;
    }

    /**
     * Retrieve an item from the cache map.
     *
     * @param fromUri Key of the item to retrieve
     * @return Cache item attached to the given key, or an empty item without a cache map
     */
    public final CacheItem getCacheItem(String fromUri) {
        // Without a map an empty item is returned rather than null.
        if (this.cacheMap != null) { return this.cacheMap.getItem(fromUri); }
        return CacheItem.createEmpty();
    }

    /**
     * Check if the cache has an item stored with the given key.
     *
     * @param fromUri Key of the item to check for
     * @return Whether the cache contains the given key
     */
    public final boolean hasItem(String fromUri) {
        if (this.cacheMap != null) { return this.cacheMap.hasItem(fromUri); }
        return false;
    }

    /**
     * Check if the file at the given key has been downloaded.
     *
     * @param fromUri Key of the item to check for
     * @return Whether a file has been downloaded at the given key
     */
    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) { return this.cacheMap.isCached(fromUri); }
        return false;
    }

    /**
     * Find the downloaded file of an item in the cache maps of the static store, so the player can
     * play it instead of streaming its URL.
     *
     * @param fromUri Key of the item
     * @return Full path to its existing file, or null when no map holds it downloaded
     */
    static String findCachedFile(String fromUri) {
        if (AudioCacheService.cacheMaps == null) { return null; }
        for (AudioCacheMap map : AudioCacheService.cacheMaps.values()) {
            if (map.hasItem(fromUri) && map.isCached(fromUri) && new File(map.getPath(fromUri)).exists()) {
                return map.getPath(fromUri);
            }
        }
        return null;
    }

    /**
     * Retrieve the path to a cached file.
     *
     * @param fromUri Key of the item to retrieve
     * @return Full path to the file stored at the given key, or the empty string
     */
    public final String getCachedPath(String fromUri) {
        if (this.cacheMap != null) { return this.cacheMap.getPath(fromUri); }
        return "";
    }

    /**
     * Retrieve the full path of a file in the cache directory.
     *
     * @param fileName Name of a cached file (CacheItem.fileName)
     * @return Full path to the file in the cache directory
     */
    public final String getFilePath(String fileName) {
        return new File(CacheStorage.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Store the playback position of an item.
     *
     * @param uri Key of the item to update
     * @param position Playback position in milliseconds
     */
    public final void setPlaybackPosition(String uri, int position) {
        if (this.cacheMap != null) { this.cacheMap.setPosition(uri, position); }
    }

    /**
     * Broadcast a message that the cache has loaded a file.
     *
     * @param filename Name of the cache file that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a message that a loading or saving operation was cancelled.
     *
     * @param filename Name of the cache file that was affected
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                notificationImportance
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left from an earlier instance is reused unless it is the shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Cleared on registration so no save counts as in progress for a new receiver.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Saved after the receivers are unregistered, so the SAVED reply for this save is not seen
        // and lastSaveTime is not updated.
        this.saveCurrentIfChanged();

        if (this.cacheMap != null) {
            // Listeners are detached because the static store may keep the map alive after this
            // service is gone.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
            this.cacheMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle the `onStartCommand` event triggered by an active service intent.
     *
     * @param intent Active service intent that requested start of the service
     * @param flags Extra service start flags. Unused by the AudioCacheService.
     * @param startId Unique id of the service start request. Unused.
     * @return Flag that dictates how the service handles being killed due
     *         to low memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Throws on a null intent or action; START_NOT_STICKY below means the system does not
        // restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.START")) {
            // Do nothing - used to initialize the service
        }

        else if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.SAVE_CACHE")) {
            // Save the cache to a cache file
            String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last one.
            if (!intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ONLY_IF_CHANGED", false)
                || this.hasChangedSinceSave()) {
                this.saveCache(filename);
            }
        }

        else if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.LOAD_CACHE")) {
            // Load the cache from a cache file
            String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.startLoad(filename);
        }

        else if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
            this.deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Start a file download if it doesn't already exist locally or in the cache.
     *
     * @param fromUri URL of the file to download
     * @param overwrite Whether to overwrite the file if it already exists
     * @return Whether the download was started (false if it could not be started)
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A URI already pending returns true without touching the counter, so one URI never takes
        // two slots while its download is in flight.
        if (this.isPendingDownload(fromUri)) { return true; }

        final Notification notification = this.getNotificationBuilder()
            .setContentText("")
            .build();
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) { return false; }
        if (!overwrite && this.cacheMap.isCached(fromUri)) {
            String toPath = this.cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH", toPath);
                this.localBroadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }

        if (!CacheStorage.isAvailable()) { return false; }
        // Only a download that is started holds a slot and the foreground, which its DOWNLOADED,
        // ERROR or CANCELLED reply releases.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        this.cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

        File dir = new File(this.cacheMap.getDirectory());
        dir.mkdirs();

        // The path is generated and stored in the map before the downloader starts, so the TO_PATH
        // extra sent below is read back from the map rather than from toPath.
        String toPath = this.cacheMap.generatePath(fromUri);
        this.cacheMap.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH", this.cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());

        if (intent != null) {
            downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT", intent);
        }

        // The caller's overwrite flag only decides whether an existing cached copy is reused
        // above; the downloader itself is always told not to overwrite.
        downloadIntent.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        this.startService(downloadIntent);
        // The URI joins the pending set only after startService, so a DOWNLOADING broadcast that
        // arrives first adds it itself; the set ignores the duplicate.
        this.addPendingDownload(fromUri);
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the AudioCacheLoader and respond to those intents.
         *
         * @param context Context of the application broadcasting the intent
         * @param intent  Intent that is being broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Only switch to the loaded cache if it is the active file
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
                if (filename == null || filename.length() <= 0) { return; }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (AudioCacheService.this.mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                    return;
                }

                // A plain load that finishes after the user switched files is ignored, so a late
                // result never replaces the active map; it no longer counts as loading.
                if (!filename.equals(currentFilename)) {
                    if (filename.equals(loadingFilename)) { loadingFilename = ""; }
                    return;
                }
                switchToFile(filename, true);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }

                lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastLoaded(filename);
                loadingFilename = "";
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
                // Replies for files other than the one loading are ignored, so an old load cannot
                // clear the state of a newer one.
                if (filename == null || !filename.equals(loadingFilename)) { return; }
                AudioCacheService.this.broadcastCancelled(filename);
                loadingFilename = "";
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.MERGE_AND_DELETE", false);

                // A missing merge source is remembered so loadCache does not request it again.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) { return; }
                AudioCacheService.this.broadcastEmptyError();
                loadingFilename = "";
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) { return; }
                if (filename == null || !filename.equals(loadingFilename)) { return; }
                AudioCacheService.this.broadcastEmptyError();
                loadingFilename = "";
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the AudioCacheSaver and respond to those intents.
         *
         * @param context Context of the application broadcasting the intent
         * @param intent  Intent that is being broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Only react to the save that is currently in progress
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");
                // Only the save in progress updates lastSaveTime, to the time it started, so changes
                // made while it ran still count as unsaved; replies for older saves are ignored.
                if (filename == null || !filename.equals(savingFilename)) { return; }
                lastSaveTime = saveStartTime;

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME", filename);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                savingFilename = "";

                // A load queued behind the save starts once the save ends, whether it saved, was
                // cancelled or failed.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoad(queuedFilename);
                    queuedFilename = "";
                }
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) { return; }
                AudioCacheService.this.broadcastCancelled(filename);
                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoad(queuedFilename);
                    queuedFilename = "";
                }
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) { return; }
                AudioCacheService.this.broadcastEmptyError();
                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoad(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the AudioCacheUpdater and respond to those intents.
         *
         * @param context Context of the application broadcasting the intent
         * @param intent  Intent that is being broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                String toPath = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                }

                // Autoplay fires before this check, so it runs whether or not this service still
                // tracks the URI.
                if (!isPendingDownload(fromUri)) {
                    broadcastDownloaded(fromUri, toPath);
                    return;
                }

                removePendingDownload(fromUri);
                broadcastDownloaded(fromUri, toPath);
                finishDownloadSlot();
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownloadSlot();
                }
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownloadSlot();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the FileDownloader and respond to those intents.
         *
         * @param context Context of the application broadcasting the intent
         * @param intent  Intent that is being broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (cacheFilename != null
                && cacheFilename.equals(currentFilename));

            if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Broadcasts tagged with another cache file still apply when the active map holds
                // the same URI, since both files can name one remote file.
                if (!isCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                addPendingDownload(fromUri);

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
            }

            // This is a plain if, not else-if, after the DOWNLOADING branch; the actions differ,
            // so only one branch runs.
            if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Read before removePendingDownload, which would otherwise make
                    // isPendingDownload false and leak the slot.
                    boolean wasActive = (isCurrentCache || isPendingDownload(fromUri));
                    removePendingDownload(fromUri);

                    broadcastDownloaded(fromUri, toPath);
                    if (wasActive) { finishDownloadSlot(); }
                }

                // A download that finished for another cache file is written into that file
                // through the updater; its SAVED broadcast later releases the slot if the URI is
                // still pending.
                if (!isCurrentCache) {
                    String toPath = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH");
                    startUpdater(cacheFilename, fromUri, toPath, intent);
                }
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                if (!isCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                long bytesRead = intent.getLongExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.PROGRESS_BYTES", 0L);
                long bytesTotal = intent.getLongExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.TO_PATH");
                String msg = (toPath != null) ? AudioCacheService.getFileName(toPath) : "";

                // Byte counts are cast to int for the progress bar; totals above Integer.MAX_VALUE
                // (about 2 GB) wrap and give a wrong bar. A total of 0 with a read count gives an
                // empty bar.
                final Notification notification = getNotificationBuilder()
                    .setContentText(msg)
                    .setProgress(
                        (int)bytesTotal,
                        (int)bytesRead,
                        false
                    )
                    .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }
                if (!isCurrentCache && !cacheMap.hasItem(fromUri)) { return; }

                // Update item status
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                // The slot is released only if this service counted it, either as the active file
                // or as a pending URI.
                if (isCurrentCache || isPendingDownload(fromUri)) {
                    // Release the download slot held for this item
                    removePendingDownload(fromUri);
                    finishDownloadSlot();
                }
            }

            else if ("com.mivorio.dangdutngomongapikapik.ilyasmusik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) { return; }

                if (!isCurrentCache && !cacheMap.hasItem(fromUri)) {
                    // Ignore items that belong to neither the active cache file nor the active cache map
                    return;
                }

                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The message goes in the FILE extra, not ERROR_MESSAGE as in
                    // broadcastErrorMessage; listeners of this action must read both.
                    broadcast.putExtra("com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILE", errorMessage);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
                else {
                    broadcastEmptyError();
                }

                // Checked before removal for the same reason as in the DOWNLOADED branch.
                boolean wasActive = (isCurrentCache || isPendingDownload(fromUri));
                removePendingDownload(fromUri);
                if (wasActive) { finishDownloadSlot(); }
            }
        }
    }
}
