package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.media.MediaMetadataRetriever;

/** The tags of a track; a tag the file does not carry is null. */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from a retriever whose data source is already set. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks, so each field may be null
        // independently; one tag missing leaves the others readable.
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
