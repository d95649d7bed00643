package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * Receives the outcome of a StreamMetadataTask: the server's stats, or onTimedOut when the lookup
 * failed or took too long.
 */
public interface StreamStatsHandler {

    void onStreamStats(StreamStats streamStats);

    /**
     * Carries no reason: a timeout and a failure look the same.
     */
    void onTimedOut();
}
