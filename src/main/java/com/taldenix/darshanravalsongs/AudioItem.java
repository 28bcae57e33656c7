package com.taldenix.darshanravalsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name relative to the playlist folder or an http(s)
 * URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Named by the strings of the track types array.
     */
    public enum TrackType {
        AUDIO("audio"),
        LIVE("live"),
        PLAYLIST("playlist");

        /**
         * The lowercase name that fromName matches.
         */
        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The type of that name; AUDIO for a name that is missing or unknown.
         */
        static TrackType fromName(String name) {
            // Matching ignores case, so "Live" gives LIVE.
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * Shared by every call to empty(), so a change to its public fields is seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        // Live remote tracks are never downloadable, so only non-live remote audio qualifies.
        return isRemote() && !type.isLive();
    }

    /**
     * Both present and on the same uri.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && EqualsUtil.areEqual(a.uri, b.uri);
    }

    /**
     * The uri without anything from its first '?' on.
     */
    public static String stripQueryString(String uri) {
        // Precondition: uri is not null. For a.mp3?x=1&y=2 the result is a.mp3; a uri with no '?'
        // comes back unchanged.
        int query = uri.indexOf('?');
        return (query == -1) ? uri : uri.substring(0, query);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtil.areEqual(uri, item.uri)
                && EqualsUtil.areEqual(title, item.title)
                && EqualsUtil.areEqual(description, item.description)
                && EqualsUtil.areEqual(album, item.album)
                && EqualsUtil.areEqual(artist, item.artist)
                && EqualsUtil.areEqual(year, item.year)
                && (type == item.type);
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Seven strings in this order; CREATOR must read them in the same order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three reads fill uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name that type.name() wrote.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
