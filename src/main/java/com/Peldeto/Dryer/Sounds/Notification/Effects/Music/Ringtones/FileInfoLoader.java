/*
 * Opens a MediaMetadataRetriever on one sound in doInBackground, picking the setDataSource form
 * from the string's scheme. It then hands the open retriever, or nothing, to a Callback and
 * releases it. The name is kept in audioFileName so that onPostExecute can pass it on with the
 * result. Every retriever that doInBackground returns is released either by answer after the
 * callback or by onCancelled.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads a sound's metadata with {@link MediaMetadataRetriever}. Executed with a file path, a
 * "file:" URI or an http(s) URL.
 */
public class FileInfoLoader extends TrackInfoLoader<String, MediaMetadataRetriever> {

    public interface Callback {
        /** The sound could not be read; there is no metadata. */
        void onComplete(AudioItem item, String audioFileName);

        /** The retriever is released as soon as this returns, so read what is needed here. */
        void onMetadataLoaded(AudioItem item, String audioFileName, MediaMetadataRetriever mm);
    }

    private final Callback callback;
    private String audioFileName;

    public FileInfoLoader(AudioItem item, Callback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected MediaMetadataRetriever doInBackground(String... params) {
        // Only the first parameter is used; no parameter, null or "" gives a null result, which
        // answer reports through onComplete.
        audioFileName = params.length > 0 ? params[0] : null;
        if (audioFileName == null || audioFileName.length() == 0)
            return null;

        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            String lower = audioFileName.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                mm.setDataSource(audioFileName, new HashMap<String, String>());
            else if (lower.startsWith("file:"))
                mm.setDataSource(Uri.parse(audioFileName).getPath());
            else
                mm.setDataSource(audioFileName);
            return mm;
        } catch (RuntimeException e) {
            // IllegalArgumentException for a bad path, RuntimeException when the file can't be read
            release(mm);
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaMetadataRetriever mm) {
        answer(callback, item, audioFileName, mm);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever mm) {
        release(mm);
    }

    /**
     * Answers onMetadataLoaded when there is a retriever (then releases it once the callback
     * returns), onComplete otherwise. Shared with {@link AssetInfoLoader}.
     */
    static void answer(Callback callback, AudioItem item, String audioFileName, MediaMetadataRetriever mm) {
        if (mm == null) {
            if (callback != null)
                callback.onComplete(item, audioFileName);
            return;
        }
        try {
            // With no callback the retriever is simply released; the finally also releases it when
            // the callback throws.
            if (callback != null)
                callback.onMetadataLoaded(item, audioFileName, mm);
        } finally {
            release(mm);
        }
    }

    static void release(MediaMetadataRetriever mm) {
        if (mm != null) {
            // Release errors are only printed, so cleanup never throws into answer or onCancelled.
            try {
                mm.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
