package com.mivorio.dangdutngomongapikapik.ilyasmusik;

/** Receives a track's tags; details is null when none could be read. */
public interface TrackDetailsCallback {

    /**
     * Implementations must accept null, which means no tags were read at all.
     */
    void onTrackDetails(TrackDetails details);
}
