package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * Whether remote tracks may be cached and downloaded: both need the cache folder's storage
 * (CacheStorage) to be mounted.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Whether already downloaded files may be kept and used. */
    public static boolean isCacheAllowed() {
        return CacheStorage.isAvailable();
    }

    /** Whether new downloads may be started. */
    public static boolean isDownloadAllowed() {
        return CacheStorage.isAvailable();
    }
}
