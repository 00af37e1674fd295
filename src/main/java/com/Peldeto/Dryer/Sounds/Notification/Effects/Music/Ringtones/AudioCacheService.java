/*
 * Runs as an Android service that keeps a map from source URIs to cached audio files and starts
 * other services to download files and to load, save or update stored cache files. Requests arrive
 * as start-command actions or through the bound API; the helper services report back by local
 * broadcast to four inner receivers, which update item states, the progress notification and the
 * count of running downloads. Maps are shared by cache file name through a static registry. Fields
 * track the active cache file and any load or save in flight, and a change newer than the last
 * confirmed save makes a save due.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a LocalBinder built around this instance, and the same instance also
 * serves start commands; the AudioCacheApi accessors below fall back to empty or false results
 * once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Both constants form the keys of a private preferences file: a cache file named "a.cache" is
     * flagged under "notfound_a.cache".
     */
    private static final String SP_APP = "AudioCacheService";
    private static final String SP_KEY_NOT_FOUND = "notfound_";

    /**
     * Shared by every instance of the service and created on the first registerCache call, so it
     * stays null until then and getCacheFor checks for that. ConcurrentHashMap refuses null keys
     * and values, which registerCache avoids by filtering both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Reads the flag that markNotFound stores for a cache file name; an empty name returns false
     * without opening preferences. The name must be non-null, since its length is read before any
     * check.
     */
    static boolean isMarkedNotFound(Context context, String file) {
        boolean marked = false;
        if(file.length() > 0) {
            SharedPreferences sharedpreferences = context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            if(sharedpreferences != null)
                marked = sharedpreferences.getBoolean(SP_KEY_NOT_FOUND + file, false);
        }
        return marked;
    }

    /**
     * Stores true under the prefixed key; apply() writes to disk in the background without
     * blocking the caller. Null or empty names are ignored, and no code here clears the flag once
     * set. mergeCache calls this for a file it has absorbed, and the loader receiver calls it when
     * a merge load finds no file.
     */
    private static void markNotFound(Context context, String file) {
        if(file != null && file.length() > 0) {
            SharedPreferences sharedpreferences = context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null) {
                    String key = SP_KEY_NOT_FOUND + file;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs before onCreate, so it only builds in-memory state: the names start as empty strings so
     * later equals checks need no null guard, while savingFile and loadingFile stay null until
     * onCreate registers the saver and loader receivers.
     */
    public AudioCacheService() {
        currentFile = "";
        queuedFile = "";
        lastChangeTime = 0L;
        lastSaveTime = 0L;
        activeDownloads = 0;
        // Turns the map's delete results into DELETED or ERROR broadcasts; both paths use
        // broadcaster, which exists only after onCreate.
        mapListener = new AudioCacheMap.EntryListener() {

            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean success) {
                if(success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
        // Capacity matches defaultCapacity. The status listener is not attached here; onCreate
        // attaches it afterwards.
        cache = new AudioCacheMap(1024, mapListener);
        // Every item state change stamps lastChangeTime, which keeps isDirtySinceSave true until
        // the next confirmed save, then broadcasts the state's enum name with the item key, and
        // finally forwards the change to clientListener when one is set.
        itemStatusListener = new AudioCacheApi.StatusListener() {

            @Override
            public void onStatusChanged(String file, CacheItem.State state) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent =  new Intent();
                intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
                intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);
                broadcaster.sendBroadcast(intent);
                if(clientListener != null)
                    clientListener.onStatusChanged(file, state);
            }
        };
    }

    /**
     * Shared by onCreate and setActiveFile so every fresh map gets the same 1024-entry size as the
     * constructor uses.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * A null instance removes the name's entry instead of storing it; a null or empty name does
     * nothing, not even creating the registry. Registering under a name already present replaces
     * the earlier map.
     */
    public static void registerCache(String file, AudioCacheMap instance) {
        if(file != null && file.length() > 0) {
            if(cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if(instance != null)
                cacheRegistry.put(file, instance);
            else
                cacheRegistry.remove(file);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheFor(String file) {
        return file != null && file.length() > 0 && cacheRegistry != null ? cacheRegistry.get(file) : null;
    }

    /**
     * Keeps the text after the last '/', looking for '\\' only when there is no '/' at all. For
     * "/music/cache/bell.mp3" this gives "bell.mp3", for "dir\\tone.ogg" it gives "tone.ogg", a
     * name with no separator is returned whole, and null gives "".
     */
    private static String fileNameOf(String path) {
        if(path == null)
            return "";
        int i = path.lastIndexOf('/');
        if(i < 0)
            i = path.lastIndexOf('\\');
        String name = path;
        if(i >= 0)
            name = path.substring(i + 1);
        return name;
    }

    /**
     * Built once and reused, so every progress update edits the same builder. Its channel id must
     * match the channel created in onCreate; setOnlyAlertOnce keeps repeated updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Every started download raises the count and calls startForeground with the same id, so
     * concurrent downloads share one notification that is replaced rather than stacked.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The notification stays up until the last running download ends. With two downloads the count
     * goes 2, then 1 with nothing else happening, then 0, which saves the map if it changed and
     * removes the notification. The clamp holds the count at zero when a download tracked only
     * from a DOWNLOADING broadcast, which never raised it, also finishes.
     */
    private void finishDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * The set is created on demand and dropped back to null by untrackPendingDownload once empty,
     * so null and empty mean the same thing.
     */
    private void trackPendingDownload(String file) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(file);
    }

    private void untrackPendingDownload(String file) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(file);
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Used by downloadFile to ignore repeat requests for a URI already in progress, and by the
     * receivers to decide whether a finished download should lower the count.
     */
    final boolean isPendingDownload(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    /**
     * Hands a download made for a cache file other than the active one to the updater service; any
     * null or empty argument makes it do nothing. The downloader's extras are copied first and the
     * three keys are written afterwards, so these values win over any copies among the extras.
     */
    private void startUpdater(String cacheKey, String sourceFile, String downloadedPath, Intent intent) {
        if(cacheKey != null && !cacheKey.isEmpty() && sourceFile != null && !sourceFile.isEmpty() && downloadedPath != null && !downloadedPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null
                    , getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null)
                updaterIntent.putExtras(intent.getExtras());
            updaterIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", cacheKey);
            updaterIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", sourceFile);
            updaterIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", downloadedPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Both times start at 0, so a new service is not dirty; any status change after the last
     * confirmed save makes it dirty again.
     */
    private boolean isDirtySinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Same as downloadFile with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already being downloaded, when a cached file for it still
     * exists on disk (the item is set READY and ALREADY_IN_CACHE is broadcast), or when a new
     * download starts; a null cache or a null or empty URI gives false. A cached record whose file
     * is gone falls through to a fresh download. allowOverwrite only skips the cache check, since
     * the downloader always receives OVERWRITE false.
     */
    public final boolean downloadFile(String fromUri, boolean allowOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {


        if(isPendingDownload(fromUri))
            return true;

        // Built before the checks with empty text; it becomes the foreground notification only
        // when a download actually starts.
        Notification initialNotification = getNotificationBuilder().setContentText("").build();
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if(!allowOverwrite && cache.isCached(fromUri)) {
                String destPath = cache.getPath(fromUri);
                File destFile = new File(destPath);
                if(destFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, destPath);
                    return true;
                }
            }
            // When downloads are not allowed the call returns false and the count stays as it was.
            if(DownloadPolicy.isAllowed()) {
                // The count rises only for a download that really starts. Only finishDownload
                // lowers it, and only the receivers call that when a tracked download ends.
                showForegroundNotification(initialNotification);
                // Setting QUEUED fires the status listener, so the change is broadcast and the map
                // becomes dirty.
                cache.setStatus(fromUri, CacheItem.State.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The new filename must be stored before getPath below, so that TO_PATH already
                // points at it.
                String generatedName = cache.generateFilename(fromUri);
                cache.setFilename(fromUri, generatedName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",autoPlay);
                // The active cache name travels with the download; when the result returns,
                // FileDownloaderReceiver compares it with currentFile, and a mismatch sends the
                // result to the updater service rather than only to the current map.
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoPlayIntent != null)
                    downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
                downloadIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

                ArrayList<String> mimeTypesToIgnore = new ArrayList<>();
                mimeTypesToIgnore.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesToIgnore);
                startService(downloadIntent);
                // Tracked only after the downloader has been started, which the repeat check at
                // the top of this method relies on.
                trackPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the ones below delegate to the current map and return "", false or an
     * empty item when cache is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        if(cache != null)
            return cache.getDirectory();
        return "";
    }

    public final boolean hasItemRecord(String fromUri) {
        if(cache != null)
            return cache.hasItem(fromUri);
        return false;
    }

    /**
     * With no map this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if(cache != null)
            return cache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean isCached(String fromUri) {
        if(cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    public final String getItemPath(String fromUri) {
        if(cache != null)
            return cache.getPath(fromUri);
        return "";
    }

    public final String getItemFilename(String fromUri) {
        if(cache != null)
            return cache.getFilename(fromUri);
        return "";
    }

    public final void setItemSize(String fromUri, int size) {
        if(cache != null)
            cache.setSize(fromUri, size);
    }

    public final void setItemSizeAndState(String fromUri, int size, CacheItem.State state) {
        if(cache != null)
            cache.setSizeAndStatus(fromUri, size, state);
    }

    public final void setItemState(String fromUri, CacheItem.State state) {
        if(cache != null)
            cache.setStatus(fromUri, state);
    }

    /**
     * Pinning maps onto the map's cached flag, the same flag that finished downloads set and
     * deletions clear.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if(cache != null)
            cache.setCached(fromUri, pinned);
    }

    /**
     * Returns true once the item is recorded as cached and downloads are allowed, even before the
     * deletion finishes and also when its stored path is empty; the outcome of the file deletion
     * arrives later as a DELETED or ERROR broadcast. It returns false when there is no map, the
     * URI is empty, the policy forbids it, or the item is not cached.
     */
    public final boolean deleteCached(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0 && DownloadPolicy.isAllowed()) {
            boolean isCached = cache.isCached(fromUri);
            if(isCached) {
                final String path = cache.getPath(fromUri);
                if(path != null && path.length() > 0) {
                    File checkFile = new File(path);
                    if(checkFile.exists()) {
                        // On success the record is turned back into an uncached READY item before
                        // DELETED is broadcast; on failure the record is left as it was and an
                        // error naming the path is sent.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorFor(fromUri, message);
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone, so the record is reset at once and no
                        // broadcast is sent.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Absorbs a cache file loaded in merge-and-delete mode: the map registered under path takes
     * this service's listeners, receives the entries of the current map, becomes the current map
     * and is registered under currentFile. The stored file for path is then deleted, flagged as
     * not found and dropped from the registry. Returns false, changing nothing, when path is
     * empty, equals currentFile or has no registered map.
     */
    private boolean mergeCache(String path) {
        if(path != null && path.length() > 0 && !path.equals(currentFile)) {
            AudioCacheMap otherMap = getCacheFor(path);
            if(otherMap != null) {
                otherMap.entryListener = mapListener;
                otherMap.statusListener = itemStatusListener;
                if(otherMap != cache && cache != null)
                    otherMap.mergeFrom(cache);
                cache = otherMap;
                // Registered under the active name rather than path, so after the merge only
                // currentFile points at this map; with an empty currentFile registerCache ignores
                // the call.
                registerCache(currentFile, cache);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File f = getFileStreamPath(path);
                String pathname  = f.getAbsolutePath();
                if(f.exists())
                {
                    // The deletion result is not used; the name is flagged and unregistered below
                    // whether or not deletion succeeds.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {}
                    });
                    deleteTask.execute(pathname);
                }
                markNotFound(this, path);
                if(path != null && path.length() > 0 && cacheRegistry != null)
                    cacheRegistry.remove(path);
                return true;
            }
        }
        return false;
    }

    /**
     * With no map registered under path, a fresh empty map becomes current, is registered and a
     * load from disk is started, so the old map's entries are not carried over and mergeCurrent
     * has no effect. With a registered map, this service's listeners move to it and the current
     * entries are merged in only when mergeCurrent is set and the maps differ. currentFile is
     * updated last in both cases.
     */
    final void setActiveFile(String path, boolean mergeCurrent) {
        AudioCacheMap newMap = getCacheFor(path);
        if(newMap == null) {
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
            cache.statusListener = itemStatusListener;
            registerCache(path, cache);
            loadCache(path);
        } else {
            newMap.entryListener = mapListener;
            newMap.statusListener = itemStatusListener;
            if(mergeCurrent && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
                cache = newMap;
            } else
                cache = newMap;
        }
        currentFile = path;
    }

    /**
     * The map stays registered under path, so a save started just before still finds it in the
     * registry. When path is the current file, this service's listeners are detached from that map
     * and currentFile becomes "" until setActiveFile opens another.
     */
    final void closeCache(String path) {
        if(path != null && path.length() > 0 && path.equals(currentFile)) {
            if(cache != null) {
                cache.statusListener = null;
                cache.entryListener = null;
            }
            currentFile = "";
        }
    }

    /**
     * Starts a save of the active file only when something changed since the last confirmed save;
     * finishDownload and onDestroy call it.
     */
    private void saveCurrentCache() {
        if(isDirtySinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the current map under any name given, even one other than currentFile, and does not
     * check for changes.
     */
    final void saveToCache(String path) {
        startSaver(path, cache);
    }

    /**
     * The request is dropped when that name is already being saved; a different name replaces
     * savingFile, so a later report for the earlier name no longer matches and the saver receiver
     * ignores it. The map is registered under path before the saver service starts.
     */
    private void startSaver(String path, AudioCacheMap map) {
        if(path != null && path.length() > 0 && map != null && !path.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(path, map);
            saveIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", path);
            savingFile = path;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * A second request for the name already loading is dropped; loadingFile is cleared only by the
     * loader receiver. A queuedFile of the same name is cleared, since this load already covers
     * it.
     */
    final void loadCache(String path) {
        if(path != null && path.length() > 0 && !path.equals(loadingFile)) {
            Intent startLoaderIntent = new Intent(this, AudioCacheLoader.class);
            startLoaderIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", path);
            loadingFile = path;
            startService(startLoaderIntent);
            if(path.equals(queuedFile))
                queuedFile = "";
        }
    }

    //------ Broadcaster methods
    final void broadcastDownloaded(String fromUri, String toPath) {
        // These broadcasts all go through LocalBroadcastManager, so only receivers inside this
        // app's process get them, and each carries CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends FILE as "" so listeners see an error tied to no item, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }




    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // broadcaster is set first because the receivers registered below and both listeners send
        // through it.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a foreground notification needs an existing channel; this one
        // uses the builder's id and is low importance, hidden on the lock screen and without
        // badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }
        // A map kept from earlier is reused; a null map or the AudioCacheMap.EMPTY instance is
        // replaced by a fresh one, and the status listener is attached either way.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
        cache.statusListener = itemStatusListener;
        // Each receiver is registered only if not already present, and each filter requires
        // CATEGORY_DEFAULT, which every matching broadcast adds.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Reset when the saver receiver is registered, which is also the point where
            // savingFile first becomes non-null.
            savingFile = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            // Same as savingFile above: loadingFile first becomes non-null here.
            loadingFile = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no report reaches a service being torn down, and the
        // in-flight names are reset with them. saveCurrentCache must run before cache is nulled
        // because startSaver hands over the current map, though the saver's reply can no longer be
        // received here.
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if(cache != null) {
            cache.statusListener = null;
            cache.entryListener = null;
        }
        // From here on the accessors return their empty defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without a null check, so every start must carry an
        // action. START only brings the service up, SET_ITEM is accepted but does nothing, and any
        // other unknown action is also ignored.
        String action = intent.getAction();
        if (!action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            if (action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
                String cachePath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // An empty FILENAME falls back to the active file; when both are empty startSaver
                // ignores the request.
                if ((cachePath == null || cachePath.length() == 0) && currentFile != null && currentFile.length() > 0)
                    cachePath = currentFile;
                // With ONLY_IF_CHANGED the save runs only when isDirtySinceSave is true; without
                // it the save always starts.
                boolean onlyIfChanged = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isDirtySinceSave())
                    saveToCache(cachePath);
            } else if (action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
                String cachePath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Same fallback as for saving; loadCache ignores an empty name.
                if ((cachePath == null || cachePath.length() == 0) && currentFile != null && currentFile.length() > 0)
                    cachePath = currentFile;
                loadCache(cachePath);
            } else if (!action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    // The result is not used, so a refused download produces no reply through this
                    // path.
                    downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE"))
                    deleteCached(intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    //---Receivers
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports from the loader are matched against loadingFile so that reports for a load
            // this service no longer waits for are dropped; merge-and-delete loads take a separate
            // path.
            String action = intent.getAction();
            if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if(loadedFile != null && loadedFile.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load is folded into the current map by mergeCache and
                    // announced only if the merge happened; loadingFile is left as it is.
                    if(mergeAndDelete) {
                        if(mergeCache(loadedFile)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    } else
                    if(loadedFile.equals(currentFile)) {
                        // A normal load is applied only while its name is still the active file;
                        // mergeCurrent is true, so when a map is registered for the file the
                        // entries of the map in use are merged into it.
                        setActiveFile(loadedFile, true);
                        if(loadedFile.equals(queuedFile))
                            queuedFile = "";
                        // Stamping lastChangeTime marks the loaded map dirty, so the next
                        // change-only save writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if(cancelledFile != null && cancelledFile.equals(loadingFile)) {
                    broadcastCancelled(cancelledFile);
                    loadingFile = "";
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load a missing file is only flagged; no error is
                // broadcast and loadingFile is untouched.
                if(mergeAndDelete)
                    markNotFound(AudioCacheService.this, missingFile);
                else
                if(missingFile != null && missingFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // The inner check runs only when the merge flag is false, so errors from merge
                // loads produce no broadcast.
                if(!mergeAndDelete)
                if(errorFile != null && errorFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Reports count only for the name in savingFile. Each outcome clears savingFile and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED stamps lastSaveTime, so isDirtySinceSave stays false until the next status
            // change, and it is passed on under this service's own SAVED action.
            if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if(savedFile != null && savedFile.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", savedFile);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR leave lastSaveTime unchanged, so the map stays dirty and the
                // next change-only save tries again.
                String cancelledFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if(cancelledFile != null && cancelledFile.equals(savingFile)) {
                    broadcastCancelled(cancelledFile);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if(errorFile != null && errorFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the updater service, which records downloads into cache files other than the active
     * one. A download still tracked here is untracked and lowers the foreground count on SAVED,
     * CANCELLED or ERROR; untracked keys only get the DOWNLOADED broadcast on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        // The autoplay intent is sent before the DOWNLOADED broadcast; a
                        // PendingIntent that has been cancelled is ignored.
                        if(autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) { }
                    }
                    if(isPendingDownload(fromUri)) {
                        untrackPendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    untrackPendingDownload(fromUri);
                    finishDownload();
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    untrackPendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }
    /**
     * cache is used without a null check, which holds because this receiver is registered after
     * onCreate sets cache and unregistered in onDestroy before cache is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A result belongs to the shared cache when its AUDIO_CACHE_FILENAME equals
            // currentFile; otherwise each branch handles it here only if the current map already
            // holds the URI.
            boolean isForSharedCache = fileName != null && fileName.equals(currentFile);
            if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // DOWNLOADING also tracks the URI, so a download is counted as pending here
                // whether or not downloadFile started it and raised activeDownloads.
                if(fromUri != null && fromUri.length() > 0 && (isForSharedCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    trackPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isForSharedCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so by the time the
                        // status listener fires the item already reads as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) { }
                            }
                        }
                        // forPending must be read before untrackPendingDownload removes the key. A
                        // result for the active file lowers the count even if this instance never
                        // tracked it.
                        boolean forPending = isForSharedCache || isPendingDownload(fromUri);
                        untrackPendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if(forPending)
                            finishDownload();
                    }
                    // Downloads for another cache file are recorded there by the updater service
                    if(!isForSharedCache) {
                        String toPath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isForSharedCache || cache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                    String downloadName;
                    String downloadPath = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    if(downloadPath != null) {
                        downloadName = fileNameOf(downloadPath);
                    } else {
                        downloadName = "";
                    }
                    // Both byte counts are narrowed to int for setProgress, so counts past
                    // Integer.MAX_VALUE do not keep their value; 1,500,000 of 3,000,000 bytes
                    // shows a half-full bar. Reusing the foreground id replaces that notification
                    // instead of adding one.
                    Notification notification = getNotificationBuilder().setContentText(downloadName).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isForSharedCache || cache.hasItem(fromUri))) {
                    // The CANCELLED status is set for any known item, but the count is lowered
                    // only for the shared cache or a tracked URI.
                    cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if(isForSharedCache || isPendingDownload(fromUri)) {
                        untrackPendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isForSharedCache || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    // With a message the error names the item; without one the generic
                    // broadcastError, tied to no item, is sent.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if(isForSharedCache || isPendingDownload(fromUri)) {
                        untrackPendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
    //-----------------------


    //--- Storage Fields
    AudioCacheMap cache;

    /**
     * Name of the active cache file, "" when none; package-private and compared against the names
     * carried in broadcasts.
     */
    String currentFile;
    /**
     * A cache file whose load waits for the current save; the saver receiver starts and clears it,
     * and loadCache clears it when that name is loaded anyway.
     */
    private String queuedFile;
    /**
     * Name of the save in flight, "" when none; startSaver skips a duplicate and the saver
     * receiver accepts only reports for this name.
     */
    private String savingFile;
    /**
     * Name of the load in flight, "" when none; loadCache skips a duplicate and the loader
     * receiver accepts only reports for this name.
     */
    private String loadingFile;

    /**
     * URIs with a download in progress; null when none.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheMap.EntryListener mapListener;
    private AudioCacheApi.StatusListener itemStatusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener clientListener;
    /**
     * Raised once per started download, lowered by finishDownload, and never left below zero.
     */
    private int activeDownloads;
    /**
     * Time of the latest item change, load or merge; isDirtySinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time the last matching SAVED report arrived; CANCELLED and ERROR reports do not move it.
     */
    private long lastSaveTime;
    //-----------------------------------

}
