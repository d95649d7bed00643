package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/**
 * Receives the outcome of a LocalMetadataTask or HttpMetadataTask: the track's tags (each may be
 * null when the file does not carry it), or onTimedOut when the lookup failed or took too long.
 */
public interface AudioMetadataTaskHandler {

    void onMetadata(String artist, String album, String year);

    void onTimedOut();
}
