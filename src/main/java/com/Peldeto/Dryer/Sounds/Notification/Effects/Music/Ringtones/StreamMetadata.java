/*
 * Holds immutable values parsed from one status line, with the title kept private behind a getter
 * that never returns null.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a Shoutcast status page (7.html) tells about a live stream. The one instance returned by
 * {@link #empty()} means "no metadata" and is compared by identity.
 */
public class StreamMetadata {

    /**
     * All zeros and an empty title. A parsed line of zeros is a different object, so callers test
     * for "no metadata" with == empty(), not by comparing values.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream's source is connected (online) */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s */
    public final int bitrate;
    private final String title;

    /** The arguments come in the order of the fields of the 7.html line. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
                   String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what lets getTitle promise it never returns null.
        this.title = title != null ? title : "";
    }

    /** The current song title, "" when there is none; never null. */
    public String getTitle() {
        return title;
    }

    /** The shared instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
