/*
 * Contract between a bound client and the audio cache, keyed by source URI. It lets the client
 * queue or start downloads, read an item's record, path and file name, and change its size, state
 * and pinned flag. It can also delete an item's local copy, and StatusListener receives every
 * state change.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Items are keyed by their source URI.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's state; file is the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.State state);
    }

    boolean queueDownload(String fromUri);

    boolean downloadFile(String fromUri, boolean allowOverwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    boolean hasItemRecord(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFilename(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemSizeAndState(String fromUri, int size, CacheItem.State state);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemPinned(String fromUri, boolean pinned);

    boolean deleteCached(String fromUri);
}
