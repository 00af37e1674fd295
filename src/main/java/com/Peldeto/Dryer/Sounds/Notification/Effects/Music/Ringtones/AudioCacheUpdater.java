/*
 * An IntentService that records one finished download per intent. It finds the map for the named
 * file, which is the registered map, the saved file or else a fresh map. It then marks the key
 * pinned and DOWNLOADED under the downloaded file's name and writes the file back. Like the saver,
 * it enters the foreground on every start and leaves it in onDestroy. The result broadcast always
 * carries the key, and only on success the path and the autoplay extras.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one. SET_DOWNLOADED marks KEY
 * as downloaded to PATH in AUDIO_CACHE_FILENAME and writes that file, then broadcasts SAVED
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY). It is started with
 * startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";

    /** Set when the service is destroyed; an update not yet written then reports CANCELLED */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification, R.string.status_updating_audio_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The map registered under the cache file is updated when there is one (a save of it may be
     * pending), else the file is read, else a new map is started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action ends without a broadcast.
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if(cancelled)
            result = "CANCELLED";
        else if(cacheFile != null && cacheFile.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
            try {
                AudioCacheMap map = AudioCacheService.getCacheFor(cacheFile);
                if(map == null)
                    try {
                        map = AudioCacheLoader.readCacheFile(this, cacheFile);
                    } catch(FileNotFoundException e) {
                        // A file that was never written starts as an empty map at the default
                        // capacity, and the write below creates it.
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                // Only the last path segment is stored; AudioCacheMap.getPath later rebuilds a
                // full path from the cache folder and this name.
                map.setFilename(key, new File(path).getName());
                // setStatus comes last, so a status listener on a registered map hears DOWNLOADED
                // only once the name and pin are in place.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                // When the map is the registered one, this writes the same object a pending save
                // would write; each write goes through its own temporary file.
                AudioCacheSaver.writeCacheFile(this, cacheFile, map);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        Intent broadcast = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // The autoplay extras go out only with SAVED, so a receiver never plays a download that
        // was not recorded.
        if("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // A missing PendingIntent is left out rather than put in as null.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if(autoplayIntent != null)
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
