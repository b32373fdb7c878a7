/*
 * Holds one playlist track (its uri, display texts, tags and Type) and carries it between
 * components as a Parcelable. isAsset, isRemote and isCacheable each answer from the Type alone.
 * isSameAs and areSame compare tracks by uri, and the shared empty item stands for no track.
 */
package com.bramemex.gugurbungamp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset bundled with the app, a remote file, or a live stream. The
 * uri is the asset name (relative to the playlist's folder) or the http address, and it is the key
 * the cache and the metadata lookups use.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The names in the track_types arrays are "asset", "remote" and "stream"
     * (case does not matter); the enum names are what the playlist file stores.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream");

        private final String arrayName;

        Type(final String arrayName) {
            this.arrayName = arrayName;
        }

        /** A live stream has no end and no length: it is never cached and has no file tags. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track_types entry. An unknown or empty entry is taken from the uri: an http(s)
         * address is a remote file, anything else an asset.
         */
        static Type parse(final String value, final String uri) {
            if (value != null) {
                final String name = value.trim();
                for (final Type type : values()) {
                    // Either spelling matches, ignoring case and surrounding spaces, so " Remote "
                    // and "REMOTE" both give REMOTE.
                    if (type.arrayName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /**
     * Its uri is null, so isSameAs finds it the same only as itself, through the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public Type type = Type.ASSET;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    protected AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in the order writeToParcel writes them. Changing one side without the
        // other shifts every later field, and the type is matched by its enum name.
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /** Bundled in the app's assets, opened with openFd. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Reached over the network (a remote file or a live stream), so its uri is worth sharing. */
    public boolean isRemote() {
        // True for STREAM as well as REMOTE, so a live stream counts as remote even though it is
        // not cacheable.
        return type != Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * The same track: the same object, or the same uri. The empty item matches nothing, since
     * its uri is null.
     */
    public boolean isSameAs(final AudioItem other) {
        if (other == this) {
            return true;
        }
        // Both uris must be non-null, so two different items with null uris are never the same.
        return other != null && uri != null && other.uri != null && uri.equals(other.uri);
    }

    /** The shared "no item" value, which matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Like isSameAs, with either side allowed to be null (two nulls are the same). */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == b) {
            return true;
        }
        // a == b covers two nulls. When only one side is null, the result is false.
        return a != null && a.isSameAs(b);
    }
}
