/*
 * Holds the mutable cache record for one uri: the local file name, the pin flag, the state and
 * size. The package copy constructor and empty() give independent instances.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache record of one URI: the name of its local copy in the cache folder, whether that copy
 * is kept (pinned, i.e. cached) and the item's state.
 */
public class CacheItem {

    /**
     * The one item state. NONE to ERROR describe the download and the cached copy; PLAYING,
     * STREAMING, STOPPED and PAUSED are set by the activity for the track the player is on.
     */
    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * The file name inside AudioCacheMap.getDirectory(); "" when no local copy was named yet.
     */
    public String localFilename = "";
    public boolean pinned;
    public State state = State.NONE;
    public long size;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so changing the copy leaves other untouched; it must be kept in step
     * when fields are added.
     */
    CacheItem(CacheItem other) {
        localFilename = other.localFilename;
        pinned = other.pinned;
        state = other.state;
        size = other.size;
    }

    /**
     * A new record with no file, not pinned and state NONE, so callers may read it freely.
     */
    public static CacheItem empty() {
        // A new instance on each call, unlike AudioItem.empty(), so changing it affects no other
        // caller.
        return new CacheItem();
    }
}
