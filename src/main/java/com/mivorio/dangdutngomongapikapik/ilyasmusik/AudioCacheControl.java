/*
 * Declares the cache operations a player screen calls, most of them taking a track's URI string,
 * together with a listener for changes to a cached item's status.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.PendingIntent;

/**
 * What the player screen asks of the cache (AudioCacheService implements it).
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap.setStatus calls onStatusChanged only when the new status differs from the
     * item's current one, so repeated sets of the same status stay silent.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    void selectFile(String filename);

    void loadCache(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean queueDownload(String url);

    void cancelDownload(String fromUri);

    boolean deleteFile(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setDownloaded(String fromUri, boolean downloaded);

    void setPlaybackPosition(String uri, int position);

    String getFilePath(String fileName);
}
