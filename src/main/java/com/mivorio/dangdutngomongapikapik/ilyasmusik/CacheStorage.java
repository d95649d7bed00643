package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept: the app's own cache folder on external storage
 * (Android/data/&lt;package&gt;/cache/audio, the folder Context.getExternalCacheDir() names), which the
 * app may write without a storage permission.
 */
public final class CacheStorage {

    private static final String APP_FOLDER = "Android/data/com.mivorio.dangdutngomongapikapik.ilyasmusik/cache";
    private static final String AUDIO_FOLDER = "audio";

    private CacheStorage() {
    }

    /**
     * @return Whether external storage is mounted for reading and writing
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return The folder that holds downloaded tracks
     */
    static File getDirectory() {
        return new File(new File(Environment.getExternalStorageDirectory(), APP_FOLDER), AUDIO_FOLDER);
    }
}
