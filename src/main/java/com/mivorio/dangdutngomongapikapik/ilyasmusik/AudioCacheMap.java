package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. Downloaded tracks live in the cache
 * directory (CacheStorage); the map itself is stored as JSON in the app's files folder by
 * AudioCacheSaver and read back by AudioCacheLoader. CacheSyncTask uses it from a worker thread
 * as well, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told once for each file a merge deletes, with whether the delete succeeded.
     */
    public interface CacheDeleteListener {
        void onItemDeleted(String fromUri, String path, boolean deleted);
    }

    /** Stands for "no map"; AudioCacheService replaces it by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String KEY_ITEMS = "items";

    /**
     * Read into a local before the null check, so a listener cleared on another thread is never
     * called as null.
     */
    public AudioCacheControl.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the kept item, first adding a new empty one when the URI has none.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * @return The item kept for the URI, or an empty item that is not in the map
     */
    public CacheItem getItem(String uri) {
        // ConcurrentHashMap throws on a null key, so a null URI is never looked up.
        CacheItem item = (uri == null) ? null : items.get(uri);
        // The empty item is not stored: reading an unknown URI never adds it, and callers always
        // get a non-null item.
        return (item != null) ? item : CacheItem.createEmpty();
    }

    public CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Sets the status, adding the item if it is new, and tells the status listener when the
     * status changed.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        // Ignored rather than stored: ConcurrentHashMap takes no null keys or values.
        if (uri == null || status == null) {
            return;
        }
        CacheItem item = obtain(uri);
        if (item.status == status) {
            return;
        }
        item.status = status;
        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        if (uri != null) {
            obtain(uri).progress = progress;
        }
    }

    public void setPosition(String uri, int position) {
        if (uri != null) {
            obtain(uri).position = position;
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) {
            obtain(uri).downloaded = downloaded;
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * @return The full path of the item's file, or the empty string when it has none
     */
    public String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        // An item with no file name gives "", never the bare cache directory.
        if (fileName == null || fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Records the item's file. Files are kept in the cache directory, so only the name is stored.
     */
    public void setPath(String uri, String path) {
        if (uri != null) {
            // Only the last path part is kept: "/x/y/a.mp3" is stored as "a.mp3" and read back
            // under whatever the cache directory is then.
            obtain(uri).fileName = (path == null || path.length() <= 0) ? "" : new File(path).getName();
        }
    }

    /**
     * A path in the cache directory for the URI: its own file name when it already has one, else
     * the name the URL suggests, prefixed with the URI's hash when another item uses that name.
     */
    public String generatePath(String uri) {
        String fileName = getItem(uri).fileName;
        if (fileName == null || fileName.length() <= 0) {
            // Different URLs can give the same guessed name, for example two URLs ending in the
            // same file name.
            fileName = URLUtil.guessFileName(uri, null, null);
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                    // The hex hash is put in front: a hash of 255 gives "ff_a.mp3". The loop stops
                    // at the first clash and the prefixed name is used without a further check.
                    fileName = Integer.toHexString(uri.hashCode()) + "_" + fileName;
                    break;
                }
            }
        }
        // The name is not stored here; setPath must record it for getPath to find the file.
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public String getDirectory() {
        return CacheStorage.getDirectory().getAbsolutePath();
    }

    /**
     * Takes in the items of another map. On a URI both maps hold, the other map's item wins unless
     * only this map's item is downloaded. A downloaded file that loses to a different file is
     * deleted, and the delete listener hears the result.
     */
    public void merge(AudioCacheMap other) {
        // Merging null or the map into itself does nothing.
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem incoming = entry.getValue();
            CacheItem current = items.get(uri);
            CacheItem loser = incoming;
            // The incoming item wins unless this map's item is downloaded and the incoming one is
            // not; then the current item stays.
            if (current == null || incoming.downloaded || !current.downloaded) {
                items.put(uri, incoming);
                loser = current;
            }
            CacheItem winner = items.get(uri);
            // No delete when both items name the same file, so a file they share is kept.
            if (loser != null && loser.downloaded && !loser.fileName.equals(winner.fileName)) {
                // The losing file is deleted in the background; the map already holds the winner.
                deleteFile(uri, new File(getDirectory(), loser.fileName).getAbsolutePath());
            }
        }
    }

    private void deleteFile(final String uri, final String path) {
        // Taken now, so the callback reports to the listener set at merge time even if it changes
        // later.
        final CacheDeleteListener listener = deleteListener;
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onFileDeleted(boolean success) {
                if (listener != null) {
                    listener.onItemDeleted(uri, path, success);
                }
            }
        }).execute(path);
    }

    JSONObject toJson() throws JSONException {
        JSONObject itemsJson = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Stored as {"items": {uri: item, ...}}, the shape fromJson reads.
            itemsJson.put(entry.getKey(), entry.getValue().toJson());
        }
        JSONObject json = new JSONObject();
        json.put(KEY_ITEMS, itemsJson);
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A loaded map has no listeners; whoever takes it must set them.
        AudioCacheMap map = new AudioCacheMap(null);
        // A file without "items" throws JSONException, which AudioCacheLoader reports as ERROR.
        JSONObject itemsJson = json.getJSONObject(KEY_ITEMS);
        Iterator<String> keys = itemsJson.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            map.items.put(uri, CacheItem.fromJson(itemsJson.getJSONObject(uri)));
        }
        return map;
    }
}
