package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache state of one remote track, kept in an AudioCacheMap under the track's URI. The file
 * name is relative to the cache directory (AudioCacheMap.getDirectory()).
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR;

        static CacheItemStatus parse(String name) {
            for (CacheItemStatus status : values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            return NONE;
        }
    }

    private static final String KEY_FILE = "file";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_STATUS = "status";
    private static final String KEY_POSITION = "position";

    public volatile boolean downloaded;
    public volatile String fileName = "";
    public volatile CacheItemStatus status = CacheItemStatus.NONE;
    /** Download progress, as last reported through AudioCacheService.updateProgress. */
    public volatile int progress;
    /** Saved playback position in milliseconds. */
    public volatile int position;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_FILE, fileName);
        json.put(KEY_DOWNLOADED, downloaded);
        json.put(KEY_STATUS, status.name());
        json.put(KEY_POSITION, position);
        return json;
    }

    static CacheItem fromJson(JSONObject json) {
        CacheItem item = new CacheItem();
        item.fileName = json.optString(KEY_FILE, "");
        item.downloaded = json.optBoolean(KEY_DOWNLOADED, false);
        item.status = CacheItemStatus.parse(json.optString(KEY_STATUS));
        item.position = json.optInt(KEY_POSITION, 0);
        // A download that was still running when the map was saved did not finish in this map, so
        // it comes back queued and CacheSyncTask starts it again.
        if (item.status == CacheItemStatus.DOWNLOADING) {
            item.status = CacheItemStatus.QUEUED;
        }
        return item;
    }
}
