/*
 * Holds one track as a Parcelable value: its URI, title, description, album, artist, year and
 * TrackType. TrackType maps the stored type names to kinds of track, and fromValue falls back to
 * ASSET. Two items count as the same track by type and URI alone, through isSameItem and areSame.
 * writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.quavanor.rita;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Asset uris are relative to the playlist folder; the other types
 * carry an http(s) URL.
 */
public class AudioItem implements Parcelable
{
    /** The values of R.array.*_track_types. */
    public enum TrackType
    {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        PODCAST("podcast");

        public final String value;

        TrackType(String value)
        {
            this.value = value;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** A podcast entry is a feed the manager expands into its items. */
        public boolean isExpandable()
        {
            return this == PODCAST;
        }

        /** Unknown or missing names are taken as assets. */
        public static TrackType fromValue(String value)
        {
            for (TrackType type : values())
            {
                if (type.value.equals(value))
                    return type;
            }
            // Example: fromValue(null) or fromValue("video") both give ASSET, because no
            // constant's value matches.
            return ASSET;
        }
    }

    /**
     * empty() returns this same instance every time, and its fields are public, so any change to
     * them is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder item, never part of a playlist. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** Played from the network, so its URI can be shared. */
    public boolean isRemote()
    {
        // PODCAST and ASSET are not remote, so only REMOTE and STREAM items are downloadable.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** The file behind the URI can be cached; callers exclude live streams themselves. */
    public boolean isDownloadable()
    {
        return isRemote();
    }

    /** Same track: same type and URI (null-safe). */
    public boolean isSameItem(AudioItem other)
    {
        // Title and metadata are ignored. Example: two items with the same URI but types REMOTE
        // and STREAM are not the same, while two REMOTE items with null URIs are.
        return other != null && type == other.type
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a null and a non-null item never do.
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match createFromParcel exactly: uri, title, description, album,
        // artist, year, type.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The constant's name (e.g. "REMOTE") is written, not its value string, because it is read
        // back with valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The first three strings come back in the constructor's argument order; the type is
            // filled in once the metadata strings have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
