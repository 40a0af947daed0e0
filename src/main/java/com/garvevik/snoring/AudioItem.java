package com.garvevik.snoring;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. url is the asset file name for an asset, else a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as named in the track types array: an asset file, a remote file or a live
     * stream.
     */
    public enum Kind {
        ASSET, FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The kind a track types entry names ("asset", "file" or "stream", in any case). An
         * unknown or missing entry is an asset.
         */
        static Kind fromType(String type) {
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(type)) {
                    return kind;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public Kind kind = Kind.ASSET;

    public AudioItem() {
    }

    AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public static AudioItem createEmpty() {
        return new AudioItem("", "", "", Kind.ASSET);
    }

    /**
     * Trims the address and drops a trailing slash, so two spellings of one address compare
     * equal ignoring case. null gives "".
     */
    public static String normalize(String url) {
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * True for a web address, which can be shared.
     */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * The asset's path under the playlist's folder; an empty or null folder is the top of the
     * assets.
     */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return kind == Kind.FILE && hasUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return kind == other.kind
                && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return (url == null ? 0 : url.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
