/*
 * Gives every track-info loader the AudioItem it was made for, stored once and final so
 * onPostExecute can pass it back unchanged.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * The common type of the loaders behind the track-info dialog. A loader describes one
 * {@link AudioItem}, does its reading in {@link #doInBackground} and answers its callback on the
 * main thread in onPostExecute. A cancelled loader never answers: AsyncTask calls onCancelled
 * instead of onPostExecute once {@link #cancel(boolean)} has been called.
 *
 * @param <P> what the loader is executed with (a URI, a file name or a file descriptor)
 * @param <R> what the background work hands to the main thread
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /** The item this loader describes, handed back to the callback */
    protected final AudioItem item;

    /**
     * Keeps the item as given, null included; UrlInfoLoader checks for a null item before using
     * it.
     */
    protected TrackInfoLoader(AudioItem item) {
        this.item = item;
    }
}
