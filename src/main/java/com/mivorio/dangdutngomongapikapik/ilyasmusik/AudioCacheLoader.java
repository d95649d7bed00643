package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file (JSON in the app's files folder) into an AudioCacheMap, puts it in
 * AudioCacheService's static store under the file name, then broadcasts LOADED. The reply echoes
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * MERGE_AND_DELETE is only echoed back; the loader itself neither merges nor deletes.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dangdutngomongapikapik.ilyasmusik.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is torn down, so a load still running is reported as cancelled. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @return The map stored in the file
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // AtomicFile prefers a backup left by an interrupted write over the base file, so a
        // half-written save is not read.
        byte[] bytes = new AtomicFile(file).readFully();
        // Decoded as UTF-8, the same charset AudioCacheSaver writes with.
        return AudioCacheMap.fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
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
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is reported as ERROR before any file is touched.
        if (filename == null || filename.length() <= 0) {
            reply(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = read(file);
        } catch (IOException | JSONException e) {
            // A read or parse failure leaves the static store as it was.
            e.printStackTrace();
            reply(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        // Checked after the read, so a load whose service was torn down mid-read is not put in the
        // store.
        if (cancelled) {
            reply(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        // Stored before the broadcast: the service's receiver reads it back by name.
        AudioCacheService.putCacheMap(filename, map);
        reply(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    private void reply(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // Every category of an intent must be in a receiver's filter, so listeners for these
        // replies have to add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
