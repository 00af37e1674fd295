/*
 * Opens a MediaMetadataRetriever on an asset's byte range in the background step and hands it to
 * the shared FileInfoLoader callback when the task finishes. The asset descriptor is always closed
 * in the background step, whatever the outcome. A retriever still held when the task is cancelled
 * is released there instead of being passed on.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a sound in the APK assets. Executed with the asset's
 * {@link AssetFileDescriptor}, which it closes once the retriever has read it. Answers the same
 * {@link FileInfoLoader.Callback} as {@link FileInfoLoader}, naming the sound by the item's uri.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, MediaMetadataRetriever> {

    private final FileInfoLoader.Callback callback;

    public AssetInfoLoader(AudioItem item, FileInfoLoader.Callback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected MediaMetadataRetriever doInBackground(AssetFileDescriptor... params) {
        // A missing or null descriptor gives a null retriever, which onPostExecute still forwards.
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null)
            return null;

        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            // the retriever keeps its own copy of the descriptor, so it may be closed right after
            mm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return mm;
        } catch (RuntimeException e) {
            // A failed setDataSource releases the retriever here, so the callback sees null rather
            // than a retriever that cannot be used.
            FileInfoLoader.release(mm);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever mm) {
        // The item's uri stands in for a file path as the sound's name; a null item passes null
        // for both.
        FileInfoLoader.answer(callback, item, item != null ? item.uri : null, mm);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever mm) {
        FileInfoLoader.release(mm);
    }
}
