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

    boolean queueDownload(String fileName);

    boolean downloadFile(String fileName, boolean allowOverwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    boolean hasItemRecord(String fileName);

    CacheItem getItem(String fileName);

    boolean isCached(String fileName);

    String getItemPath(String fileName);

    String getItemFilename(String fileName);

    void setItemSize(String fileName, int size);

    void setItemSizeAndState(String fileName, int size, CacheItem.State state);

    void setItemState(String fileName, CacheItem.State state);

    void setItemPinned(String fileName, boolean pinned);

    boolean deleteCached(String fileName);
}
