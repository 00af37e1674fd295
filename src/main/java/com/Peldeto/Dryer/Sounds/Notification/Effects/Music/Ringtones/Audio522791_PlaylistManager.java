package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlist files.
 *
 * Pass intents to this service, which wraps around the Playlist class
 * and handles the loading, expansion and saving of that data. Results are
 * reported through local broadcasts.
 *
 * @see AudioService
 */
public class Audio522791_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

    /** Loads the playlist and notifies the client when ready */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Expands the playlist and notifies the client when ready */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Saves the current playlist to local storage */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Stops a load or expansion that is in progress */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** The PlaylistManager has finished saving the playlist */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** The PlaylistManager has finished loading the playlist */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** The PlaylistManager has finished expanding the playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** The PlaylistManager has finished loading the playlist unsuccessfully */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** The PlaylistManager's loading, expansion or saving failed or was cancelled */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Pass name of the saved playlist file to this service */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** When loading a playlist, pass the maximum allowed age of the saved playlist; zero or less disables the check */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** The resource id of the string array of file names media files in the original DataSource */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** The resource id of the string array of user-friendly titles of media files in the original DataSource */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** The resource id of the string array of user-friendly long descriptions of media files in the original DataSource */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** The resource id of the string array of track types of media files in the original DataSource */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** If set to true, the manager saves the playlist after expansion is finished */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The name of the manager's status at the time of the broadcast */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** The ID of the playlist */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** The current playlist that has been loaded or expanded */
    private static Playlist currentPlaylist;
    /** Stores the status of loading/expansion/saving for playlists */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Loads and saves playlist files */
    private volatile Playlist.FileTask loader;
    /** Carries out the expansion */
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio522791_PlaylistManager() {
        super("Audio522791_PlaylistManager");
    }

    /**
     * Builds a LOAD intent that always accepts the saved playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //zero disables the age check
        return intent;
    }

    /**
     * Returns null when loading is cancelled, the file is stale, the file is missing or the file
     * cannot be read. Only a fresh playlist is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.FileTask();
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel from onStartCommand or onDestroy shows up either as isCancelled() or as
                // a CANCELLED state. Either one drops the result. In that case the status is left
                // as LOADING.
                if (loader.isCancelled() || loader.state == Playlist.FileTask.State.CANCELLED) {
                    // loading canceled, don't start expansion
                    p = null;
                }
                else {
                    long timeSinceLoad = loadStart - loader.lastModified;
                    // A maxAgeMillis of zero or less skips the age check. A negative age means the
                    // file is dated after the load began, and it also counts as stale. Example:
                    // loadStart 10000 and lastModified 4000 give an age of 6000, so a limit of
                    // 5000 marks the playlist STALE.
                    if (maxAgeMillis > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAgeMillis)) {
                        // playlist is too old
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist is ready to expand.
                        p = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e) {
                p = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /** Returns the status of the PlaylistManager from a SharedPreferences object */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN; //default
        // This must be the same preferences file that saveStatus writes. The static status checks
        // read the persisted value rather than the instance field, so they work without a
        // reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager", Context.MODE_PRIVATE); //same key as in saveStatus()
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored value is a constant name. valueOf throws IllegalArgumentException if
                // that name no longer exists, so renaming a PlaylistStatus constant breaks reading
                // a previously saved status.
                retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", retVal.name()));
            }
        }
        return retVal;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching storage.
        boolean saveError = playlist == null || (filename == null || "".equals(filename));

        if (!saveError) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileTask(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
            }
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here. broadcastError then omits the extra.
            broadcastError(filename, null);
        }

    }

    /**
     * Keep the field and the persisted copy together. broadcastError and the NOT_LOADED broadcast
     * read the field, so setStatus must run before them.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     *
     * @param savedVar the variable in the SharedPreferences file to use
     * @param newStatus the status to store
     */
    private void saveStatus(String savedVar, PlaylistStatus newStatus) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(savedVar, newStatus.name());
                // commit writes synchronously, so readStatus on another thread sees the new status
                // as soon as setStatus returns. Blocking is acceptable here because callers run on
                // the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, id); }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if PlaylistManager is currently expanding the playlist from an EXPAND action.
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reflects the last persisted status, which is kept in preferences rather than in this
        // instance.
        return Audio522791_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if PlaylistManager is currently loading or expanding the playlist.
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio522791_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio522791_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // goes through this object.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to complete. Only a pending or running load, or a pending or
        // running expansion, is interrupted.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.FileTask.State.PENDING || loader.state == Playlist.FileTask.State.RUNNING)) {
            loader.state = Playlist.FileTask.State.CANCELLING; //interrupt loading
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel(); //interrupt expansion
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit defaults to one day. createLoadIntent
                // always passes 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is rejected before any file access.
                boolean loadError = (filename == null || "".equals(filename));

                if (loadError) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillis);

                    // The cancelled flag and the loader and expander states can be changed from
                    // the main thread by onStartCommand or onDestroy. They are volatile so that
                    // this worker thread sees the change.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The loaded playlist is discarded, and currentPlaylist keeps its previous
                        // value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Read the static field once, so that a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through the expansion.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = original.id;
                // A missing extra leaves the id at 0. getStringArray rejects 0 with
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Expander(original.id, original.source);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // carry the playlist's own properties over to the expansion
                            expander.title = original.title;
                            expander.description = original.description;
                            expander.category = original.category;
                            expander.streamType = original.streamType;
                            p = expander.expand(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }

                // This is checked before p, so a cancelled expansion reports CANCELLED_EXPANDING
                // instead of EXPANDED or ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // expansion canceled by user
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }

                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the playlist that was expanded, not the new one.
                    AudioService.onPlaylistExpanded(original);

                    // set expanded playlist as service output
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before sending, so receivers that call
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = p;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(broadcast);

                    // The save runs after the EXPANDED broadcast, so clients receive
                    // PLAYLIST_SAVED or an error only after that broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation has to be handled here, on the main thread, because onHandleIntent runs
            // queued intents one at a time. A CANCEL intent would only reach it after the running
            // load or expansion had already finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // interrupt any running load or expansion
                if (loader != null) {
                    loader.state = Playlist.FileTask.State.CANCELLING;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so it is queued. onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
