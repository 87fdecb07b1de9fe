package com.peldevia.melodies.watermelodies.streesrelief;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in assets/, a file on the web, a live stream,
 * or a list on the web (M3U or PLS) that stands for the tracks it names.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as the track types arrays name them.
     */
    public enum Type {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * NONE has a null uri, so same() matches it only with itself.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // Read in the order writeToParcel writes. A parcelled type must not be null, because its
        // name is written.
        type = Type.valueOf(in.readString());
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Every kind but ASSET counts as remote, STREAM and PLAYLIST included.
        return type != Type.ASSET;
    }

    /**
     * Return if a copy of the track can be kept: a file on the web, not a live stream.
     */
    public boolean isCacheable() {
        // Only REMOTE is cacheable. Playlists and live streams are not.
        return type == Type.REMOTE;
    }

    /**
     * The form of a uri in which two names of the same track compare equal, ignoring case.
     */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Return if both items name the same track.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // An item with a null uri matches only itself.
        return a == b || (a != null && b != null && a.uri != null && b.uri != null &&
                normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than same(): two items for the same track can differ here by title or tags.
        return ObjectUtils.areEqual(uri, other.uri) &&
                ObjectUtils.areEqual(title, other.title) &&
                ObjectUtils.areEqual(description, other.description) &&
                ObjectUtils.areEqual(album, other.album) &&
                ObjectUtils.areEqual(artist, other.artist) &&
                ObjectUtils.areEqual(year, other.year) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the uri alone. This stays consistent with equals, because equal items have equal
        // uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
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
}
