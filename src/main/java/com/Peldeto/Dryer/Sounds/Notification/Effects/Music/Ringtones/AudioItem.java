/*
 * Describes one playlist track and sorts its uri into remote, asset or other by prefix checks on
 * the trimmed, lower-cased text. uri, title, description and type drive equals and hashCode, and
 * so isSameItem, which the player uses to tell a new track from the current one. Items travel
 * between components as Parcelables, and the parcel constructor reads back the seven strings in
 * the exact order writeToParcel writes them.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a {@link Playlist}. The uri is an asset file name (relative to the playlist's
 * folder), an absolute file path, a file:/content: uri or a remote http(s) url.
 */
public class AudioItem implements Parcelable {

    /** The values of R.array.Audio522791_track_types */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "file" or "live_stream", case-insensitive and trimmed; null or anything else is FILE.
         */
        public static Type fromString(String s) {
            // Example: " Live_Stream " is trimmed and matches, giving LIVE_STREAM; "stream" or ""
            // gives FILE.
            return s != null && "live_stream".equalsIgnoreCase(s.trim()) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * It is built through the public constructor, so it has "" strings and type FILE. Its fields
     * are public, so any change to them would show in every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * The constructor does not set these; they start as "" and are carried through the parcel but
     * not compared by equals.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    /** Null strings become "" and a null type becomes FILE. */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = (uri != null ? uri : "");
        this.title = (title != null ? title : "");
        this.description = (description != null ? description : "");
        this.type = (type != null ? type : Type.FILE);
    }

    protected AudioItem(Parcel in) {
        // These four reads must come first and in writeToParcel's order (uri, title, description,
        // type name). The constructor then turns null strings into "".
        this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** The uri starts with http:// or https://, in any case. */
    public boolean isRemote() {
        // Trimming and lower-casing first make a uri with leading spaces and an upper-case HTTPS
        // scheme count as remote.
        String u = normalizeUri(uri).toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A file in the APK assets (opened as folder + "/" + uri): a non-empty uri that is not remote,
     * not an absolute path and has no file: or content: scheme.
     */
    public boolean isAsset() {
        String u = normalizeUri(uri).toLowerCase(Locale.ROOT);
        // Example: "ringtones/bell.ogg" is an asset. An absolute path such as "/sdcard/bell.ogg"
        // is not, and neither are file: and content: uris or an empty or blank uri.
        return u.length() > 0 && !isRemote() && !u.startsWith("/") && !u.startsWith("file:") && !u.startsWith("content:");
    }

    /** Only remote items can be downloaded to the cache. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** One shared empty item; don't modify it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri trimmed; null gives "". */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /** Null-safe {@link #equals}: two nulls are the same item. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    /** Items are equal when uri, title, description and type are; artist, album and year are ignored. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal items get equal hashes; a
        // field added to one must be added to the other.
        return Objects.hash(uri, title, description, type);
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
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
