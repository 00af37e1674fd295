/*
 * Runs as an IntentService, so its intents are handled one at a time on a worker thread. Each
 * intent names a private file, which is parsed into a map at the service's default capacity.
 * Unless the service was destroyed in the meantime, that map is then handed to AudioCacheService.
 * The outcome becomes the suffix of a local broadcast action, so a receiver registers for each
 * result it cares about.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache under that name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE carried back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed; a load still running then reports CANCELLED */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.writeCacheFile; FileNotFoundException when there is none.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        try(InputStream in = context.openFileInput(filename)) {
            // The stream is closed even when parsing throws; a version mismatch comes out as
            // IOException and is reported as ERROR.
            return AudioCacheMap.readFrom(in, AudioCacheService.defaultCapacity());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name still broadcasts ERROR, with a null or empty FILENAME.
        if(filename == null || filename.length() == 0)
            result = "ERROR";
        else
            try {
                AudioCacheMap map = readCacheFile(this, filename);
                // Checked after the read, so a map loaded for a destroyed service is never
                // registered.
                if(cancelled)
                    result = "CANCELLED";
                else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch(FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass; a file that was never saved ends up here.
                result = "FILE_NOT_FOUND";
            } catch(IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        Intent broadcast = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // This service never uses the merge flag; it only carries it back to the receiver, false
        // when absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
