/*
 * Fetches one url per queued intent on the IntentService worker thread. It writes to a .part file
 * beside the target and renames it into place only once the whole body has arrived. Cancellation
 * is shared between threads: onStartCommand records a CANCEL's uri at once, the worker polls
 * isCancelled between reads, and onDestroy sets destroyed so a running download stops as well.
 * Each outcome is reported through result(), which copies the request's identifying extras into
 * the broadcast so receivers can match it to its request.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). Every broadcast carries back
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of its request.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    /** At most this many PROGRESS broadcasts a second; each one redraws the service's notification */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * URIs named by a CANCEL. Added on the main thread in onStartCommand, so a running download
     * sees it at once; the CANCEL intent itself is queued behind the downloads it may concern and
     * removes its URI when it is handled, so a later download of that URI is not cancelled.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without FROM_URI is still queued but cancels nothing.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if(fromUri != null)
                cancelledUris.add(fromUri);
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent through the
        // superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stops a download still running, which then reports CANCELLED
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if(ACTION_CANCEL.equals(intent.getAction())) {
            if(fromUri != null)
                cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty source or target gives ERROR before anything is touched, with no
        // DOWNLOADING sent first.
        if(fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, getString(R.string.download_error_no_source_or_target));
            return;
        }
        // A request cancelled while still queued reports CANCELLED without connecting.
        if(isCancelled(fromUri)) {
            broadcast(result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing target is taken as the download: nothing is fetched and
        // DOWNLOADED is sent at once.
        if(target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }
        // DOWNLOADING is sent only once a transfer is really about to start.
        broadcast(result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING", intent));
        // Writing to toPath plus ".part" keeps a half-written file from ever sitting at toPath,
        // where the existing-target check would take it as complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // 15 s to connect and 30 s between reads. A timeout is an IOException and ends in the
            // catch as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: 404 or 304 both broadcast ERROR carrying the status code.
            if(code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.download_error_http_status, code));
                return;
            }
            // Only the media type before any ';' parameters is compared, ignoring case.
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=binary" becomes "audio/mpeg". A missing header becomes
            // "", which only a blank entry in the list matches.
            String mediaType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if(unacceptable != null)
                for(String type : unacceptable)
                    if(type != null && type.trim().equalsIgnoreCase(mediaType)) {
                        broadcastError(intent, getString(R.string.download_error_unacceptable_type, mediaType, fromUri));
                        return;
                    }
            // Creates the target's folder when needed; if that fails, opening the .part file fails
            // too and ends as ERROR.
            File folder = target.getAbsoluteFile().getParentFile();
            if(folder != null)
                folder.mkdirs();
            // -1 when the server sends no length; broadcastProgress turns that into 0.
            long total = connection.getContentLengthLong();
            long progress = 0L;
            // At 0 the first chunk is measured against the time since boot, so it is normally
            // broadcast at once.
            long lastProgressTime = 0L;
            boolean cancelled = false;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so a cancel stops the copy
                    // within one 16 KiB buffer.
                    if(isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles PROGRESS: with chunks arriving every 100 ms, a broadcast goes out
                    // about every fifth chunk, 500 ms apart.
                    if(now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            // Checked again once the streams are closed, to catch a cancel that came after the
            // last read.
            if(cancelled || isCancelled(fromUri)) {
                part.delete();
                broadcast(result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            // A final PROGRESS with the full count, since the throttle may have skipped the last
            // chunks.
            broadcastProgress(intent, progress, total);
            // An existing target gets here only with OVERWRITE, and it is removed before the
            // rename.
            target.delete();
            // When the rename fails, the part file is removed and ERROR names toPath.
            if(!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, getString(R.string.download_error_cannot_write, toPath));
                return;
            }
            broadcast(result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch(IOException | RuntimeException e) {
            part.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            broadcastError(intent, getString(R.string.download_error_failed, fromUri, message));
        } finally {
            // Runs on every path, including the early returns after a bad status or media type.
            if(connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri) {
        // destroyed makes every uri count as cancelled.
        return destroyed || cancelledUris.contains(fromUri);
    }

    /**
     * AUTOPLAY defaults to false when the request lacks it; AUTOPLAY_INTENT is copied only when
     * the request has one.
     */
    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if(autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return intent;
    }

    /**
     * TOTAL_BYTES is 0 when the server sent no length.
     */
    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, Math.max(total, 0L));
        broadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }
}
