package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * Whether remote tracks may be cached and downloaded. Both are always allowed: the app has no
 * setting or licence rule that restricts them (this is the plain policy).
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Whether already downloaded files may be kept and used. */
    public static boolean isCacheAllowed() {
        return true;
    }

    /** Whether new downloads may be started. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
