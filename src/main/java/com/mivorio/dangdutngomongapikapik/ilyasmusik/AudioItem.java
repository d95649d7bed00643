package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is the file name inside the playlist's asset
 * folder; every other type has an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** Track types as named in the playlist's track-type resource array. */
    public enum TrackType {
        /**
         * Matched by name from text, so renaming a constant changes which playlist values map to
         * it.
         */
        ASSET, FILE, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        /** Case-insensitive; an unknown or missing name is an asset. */
        public static TrackType parse(String s) {
            if (s != null) {
                for (TrackType type : values()) {
                    // Trimmed and case-free: " stream " parses as STREAM.
                    if (type.name().equalsIgnoreCase(s.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type is stored as ASSET, so writeToParcel can call type.name().
        this.type = type != null ? type : TrackType.ASSET;
    }

    /**
     * Reads in the order writeToParcel writes: title, artist, album, year, uri, description, type.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Goes through parse, so a null or unknown name comes back as ASSET.
        type = TrackType.parse(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item that matches no track: no uri, no title. */
    public static AudioItem empty() {
        // The uri is "" rather than null, so two empty items count as the same.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isShareableUrl() {
        return type != TrackType.ASSET && uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Both null is the same; otherwise both must be there with the same uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem o) {
        // An item with a null uri is not the same as any item, itself included.
        return o != null && uri != null && uri.equals(o.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; changing one means changing both.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }
}
