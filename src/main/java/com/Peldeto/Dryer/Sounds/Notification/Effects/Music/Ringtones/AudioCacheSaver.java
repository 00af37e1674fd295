/*
 * An IntentService that writes one registered map per intent. It looks up the map by file name in
 * AudioCacheService, serializes it through a temporary file and reports the result by local
 * broadcast. Every start, including one that ends in ERROR, first puts the service in the
 * foreground with a silent, ongoing notification, and onDestroy removes it. AudioCacheUpdater
 * shares enterForeground and writeCacheFile.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.registerCache) to that private
 * file and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    /** The low-importance channel shared by the saver and the updater */
    private static final String CHANNEL_ID = "audio_cache_files";

    /** Set when the service is destroyed; a save not yet written then reports CANCELLED */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes to FILENAME.tmp and renames it over the file, so a failed write leaves the old file.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        String temporary = filename + ".tmp";
        // MODE_PRIVATE overwrites any .tmp left behind by an earlier failed save.
        try(OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
        File written = context.getFileStreamPath(temporary);
        // On failure the temporary file is deleted and the previous cache file, if there is one,
        // stays as it was.
        if(!written.renameTo(context.getFileStreamPath(filename))) {
            written.delete();
            throw new IOException("Unable to rename " + written);
        }
    }

    /**
     * Puts service in the foreground with a silent notification titled titleResId.
     */
    static void enterForeground(Service service, int notificationId, int titleResId) {
        // Notification channels exist only from Android O on; earlier versions ignore the channel
        // id given to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists adds no second one, so this can run on every
            // start.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.audio_cache_files_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            ((NotificationManager)service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(titleResId)).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
        // This must happen soon after startForegroundService, or the system raises an error for
        // the app. That is why it runs in onStartCommand and not later on the worker thread.
        service.startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, R.id.audio_cache_saver_notification, R.string.status_saving_audio_cache);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also takes the notification away.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up when this intent is handled, not when it was queued; a name with no registered
        // map gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        String result = "ERROR";
        // Cancellation is checked only before writing; a write that has begun runs to the end.
        if(cancelled)
            result = "CANCELLED";
        else if(map != null)
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            }
        Intent broadcast = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
