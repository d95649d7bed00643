package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * The stats a Shoutcast server reports in its /7.html page. empty() is a shared instance that
 * stands for "no stats"; callers compare against it by identity.
 */
public class StreamStats {

    /**
     * Shared so callers can test for "no stats" with ==. A separately built instance with the same
     * values fails that test.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source connected. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    public StreamStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null song is stored as "", so getCurrentSong never returns null.
        this.currentSong = currentSong != null ? currentSong : "";
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    /** The song the server is playing now; empty when it reports none. */
    public String getCurrentSong() {
        return currentSong;
    }
}
