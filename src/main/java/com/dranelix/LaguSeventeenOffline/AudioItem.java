package com.dranelix.LaguSeventeenOffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is a file name inside the playlist's asset folder,
 * otherwise it is the URL of a remote file or of a live stream.
 */
class AudioItem implements Parcelable {
    /**
     * One shared instance: every caller of empty() gets this same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioType.ASSET);

    String title;
    String uri;
    String description;
    String album = "";
    String artist = "";
    String year = "";
    AudioType type;

    AudioItem(String title, String uri, String description, AudioType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == AudioType.ASSET;
    }

    /**
     * Remote files and streams have a URL worth sharing; an asset has none.
     */
    boolean isShareable() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    boolean isDownloadable() {
        return type == AudioType.REMOTE_FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The uri without surrounding spaces or a trailing slash, so that two spellings of one address
     * compare equal.
     */
    static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Looser than equals: case is ignored, and type and title do not matter.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Type, uri and title must match exactly. hashCode uses the uri alone, which equal items
        // share.
        return type == other.type && String.valueOf(uri).equals(other.uri) && String.valueOf(title).equals(other.title);
    }

    @Override
    public int hashCode() {
        return String.valueOf(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written and read in the same order; the type travels by its constant name.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // type is filled in after the strings that precede it in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = AudioType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
