/*
 * Runs playback in a service. Start intents and the playlist manager's static hooks feed
 * onStartCommand and playPendingTrack, which pick an index and pass it to play or playTrack.
 * playTrack resets the single MediaPlayer and starts asynchronous preparation, and the player's
 * callbacks continue on the main thread through onPrepared, onCompletion and onError. Every state
 * change goes through setState, which mirrors the state into the held playlist, moves the service
 * in or out of the foreground and broadcasts STATE_CHANGED. A PLAY naming another playlist is
 * parked in the pending fields until the manager hands that playlist over.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. The service is bound by the
 * activity (through a {@link LocalBinder}) and started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions. Every change is reported with a local broadcast in the DEFAULT category.
 *
 * States: Stopped -(PLAY)-> Preparing -(prepared)-> Playing -(PAUSE)-> Paused -(PLAY same
 * track)-> Playing. STOP, the end of the playlist and any error lead back to Stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    private static final String ACTION_NEXT = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";

    /** The channel of the playback notification, created in onCreate */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 522791;

    /** The running service, for the static calls of the playlist manager */
    private static WeakReference<AudioService> runningService;

    /**
     * The position a pause stopped at. PLAY on the paused track resumes from it while
     * resumePausedPosition is set; clients zero it to make play start from the beginning.
     */
    public int pausedSeekPosition;
    /**
     * Set by pause and cleared by setResumePausedPosition, playTrack, goStopped and by a resume.
     * Only the pause right before a PLAY can therefore make it resume mid-track.
     */
    private boolean resumePausedPosition;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set per track by playTrack: true only for a remote uri opened by path or url, and cleared by
     * goStopped.
     */
    private boolean streaming;
    /**
     * Echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * True between startForeground and stopForeground, so updateForeground leaves the foreground
     * only after it has entered it.
     */
    private boolean foreground;

    /** A PLAY for a playlist this service did not hold waits here until the manager hands it over */
    private String pendingPlaylistId;
    /**
     * -1 means no particular track; play then falls back to the playlist's current index, then to
     * 0.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcaster;
    private Handler mainHandler;

    //--- Playlist manager hooks

    /**
     * Called by the playlist manager (on its worker thread) when a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /**
     * Called by the playlist manager (on its worker thread) when a playlist has been expanded.
     */
    static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    private static void handOver(final Playlist p) {
        // When no service is running the weak reference is null or cleared, and the handed-over
        // playlist is ignored.
        final AudioService service = (runningService != null ? runningService.get() : null);
        if (service != null && p != null) {
            // Posted to the main looper because the hooks run on the manager's worker thread. This
            // keeps playPendingTrack on the same thread as onStartCommand and the player
            // callbacks, which share the pending fields, the player and the state.
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(p);
                }
            });
        }
    }

    /**
     * Plays the track a PLAY was waiting for when p is the playlist it named.
     */
    private void playPendingTrack(Playlist p) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingTrackIndex;
            // Cleared before setPlaylist and play, so a later hand-over, such as an expansion
            // following a load of the same playlist, finds nothing pending and plays nothing
            // twice.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(p);
            // index may be -1 or out of range; play then uses the playlist's current track or the
            // first one.
            play(index);
        }
    }

    //--- Actions

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    //--- State

    public State getState() { return state; }

    /** True when the player holds a prepared track, that is while playing or paused */
    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** True when the current track is a remote URI played as a stream */
    public boolean isStreaming() { return streaming; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Copies the service state into the new playlist, so its playerState is right before the
        // next setState.
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setResumePausedPosition(boolean resume) { resumePausedPosition = resume; }

    /** The title of the current track, "" before any track */
    public String getNowPlayingText() { return nowPlayingText; }

    /** The track the player is on, null before any track */
    public AudioItem getCurrentItem() { return currentItem; }

    /** The length of the current track in milliseconds, -1 when no track is prepared */
    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    /** The playing position in milliseconds, -1 when no track is prepared */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    /**
     * Moves a prepared track to position (milliseconds) and broadcasts POSITION_CHANGED. A paused
     * track then resumes from there.
     */
    public void seekTo(int position) {
        // MediaPlayer positions are only moved while a track is prepared. Outside Playing or
        // Paused the call is ignored and nothing is broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            // Without this, resuming after a seek made while paused would jump back to where pause
            // stopped.
            if (state == State.Paused)
                pausedSeekPosition = position;
            Intent intent = newBroadcast("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A null playlist or a null mode both read as OFF; getShuffleMode falls back to SEQUENTIAL
        // the same way.
        return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    //--- Service

    /**
     * Each bind gets a fresh binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = new LocalBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so the static hooks can reach this instance; onDestroy clears it only
        // while it still points here.
        runningService = new WeakReference<>(this);
        mainHandler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8.0 on. The channel must exist before
        // updateForeground builds a notification for CHANNEL_ID, and low importance keeps it
        // silent, without lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // One MediaPlayer serves every track: playTrack resets it instead of creating a new one,
        // and this service's listener methods drive the state machine.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // stop() is only valid on a prepared player, so it is skipped while Stopped or
            // Preparing; release runs in every case.
            if (isPrepared())
                player.stop();
            player.release();
            player = null;
        }
        // Assigned directly rather than through setState, so no STATE_CHANGED is broadcast;
        // updateForeground still leaves the foreground.
        state = State.Stopped;
        if (playlist != null)
            playlist.playerState = state;
        updateForeground();
        if (runningService != null && runningService.get() == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // The previous playerType is the default, so a PLAY without this extra keeps the last
            // value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // An id that differs from the held playlist's, or any id while none is held, goes
            // through the manager. No id, or the same id, plays from the held playlist; for
            // example, index -1 with the same id resumes the paused track or keeps the current one
            // going.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadAndPlay(playlistId, index, intent);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // NEXT and PREVIOUS call playTrack directly, so they restart the chosen track even
                // when it is the one already playing. A result of -1 leaves the service as it is.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1)
                    playTrack(index);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1)
                    playTrack(index);
            }
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist manager to load the playlist named by a PLAY; the track is played when
     * the manager hands the playlist over (see onPlaylistLoaded).
     */
    private void loadAndPlay(String playlistId, int index, Intent intent) {
        // Set before sending. A missing or failed load intent clears them again, so no stale
        // request is left waiting.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Example: with no EXTRA_PLAYLIST_LOAD_INTENT, or a cancelled PendingIntent, sent stays
        // false. The request is dropped and ERROR carries the intent's title, or "" without one.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        boolean sent = false;
        if (loadIntent != null) {
            try {
                loadIntent.send();
                sent = true;
            } catch (PendingIntent.CanceledException e) {
                // reported below
            }
        }
        if (!sent) {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            String title = intent.getStringExtra(EXTRA_TITLE);
            broadcastError(getString(R.string.playback_unable_to_play, title != null ? title : ""));
        }
    }

    //--- Playback

    /**
     * Plays the track at index of the held playlist: the current one, or the first, when index
     * is not valid. A paused track resumes; the track already playing is left alone.
     */
    private void play(int index) {
        // A PLAY with no playlist or an empty one is ignored, with no broadcast.
        if (playlist == null || playlist.size() == 0)
            return;
        // Example with three tracks: index 7 is invalid, so the current index is tried. If that is
        // invalid too, as -1 would be, track 0 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        // Equality ignores artist, album and year. While Preparing or Playing the same track is
        // not restarted and only its index is recorded; a Paused track resumes.
        if (AudioItem.isSameItem(item, currentItem) && state != State.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                // Resumes from pausedSeekPosition only while resumePausedPosition is set,
                // otherwise from 0, and this resume uses up the flag. Example: paused at 42000 ms,
                // PLAY seeks to 42000 and starts.
                player.seekTo(resumePausedPosition ? pausedSeekPosition : 0);
                player.start();
                resumePausedPosition = false;
                setState(State.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Opens the track at index from the start (a repeated track too): assets from the playlist's
     * folder, files by path, content URIs through the resolver and remote URIs as streams.
     */
    private void playTrack(int index) {
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // Decided before currentItem is overwritten. TRACK_CHANGED goes out only for a different
        // item, while NOW_PLAYING_TEXT_CHANGED is sent every time.
        boolean newTrack = !AudioItem.isSameItem(item, currentItem);
        currentItem = item;
        // An item with an empty title shows its uri instead.
        nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // A new track never resumes an older pause position.
        pausedSeekPosition = 0;
        resumePausedPosition = false;
        if (newTrack)
            broadcaster.sendBroadcast(newBroadcast("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(textIntent);

        // Returns the player to its idle state, which setDataSource needs, whatever state the
        // previous track left it in.
        player.reset();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tones" and uri "bell.ogg" open asset "tones/bell.ogg"; with no
                // folder the uri alone is the asset path.
                String path = (folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even when setDataSource
                    // throws.
                    afd.close();
                }
                streaming = false;
            } else if (item.uri.startsWith("content:")) {
                player.setDataSource(this, Uri.parse(item.uri));
                streaming = false;
            } else {
                // Everything else goes in as a string: absolute paths, file: uris and http(s)
                // urls. Only the remote ones count as streaming.
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            // Preparation is asynchronous; onPrepared starts playback later, on the main thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }
        setState(State.Preparing);
    }

    private void pause() {
        if (state == State.Playing) {
            // Read before pause, so a later PLAY can resume from this position.
            pausedSeekPosition = player.getCurrentPosition();
            resumePausedPosition = true;
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Dropping the pending request stops a later hand-over from starting playback after STOP.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (state != State.Stopped) {
            // While Preparing, player.stop is skipped and only goStopped's reset runs.
            if (isPrepared())
                player.stop();
            goStopped();
        } else {
            // Already stopped: no state change and no broadcast, only stopSelf.
            stopSelf();
        }
    }

    /**
     * Resets the player and enters Stopped. The service stops itself; while the activity is bound
     * it lives on until the activity unbinds.
     */
    private void goStopped() {
        // reset works from any player state, so goStopped also serves after completion and errors.
        player.reset();
        streaming = false;
        pausedSeekPosition = 0;
        resumePausedPosition = false;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Ends a track that can't be played: Stopped first, then ERROR, so the message stays as the
     * track title on the client.
     */
    private void fail() {
        // Captured before goStopped because nowPlayingText is cleared first; the message names the
        // failed track.
        String title = nowPlayingText;
        nowPlayingText = "";
        goStopped();
        broadcastError(getString(R.string.playback_unable_to_play, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only while still Preparing, so a late callback after a stop or another change
        // does not restart playback.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a track that was Playing advances; a completion in any other state is ignored.
        if (state != State.Playing)
            return;
        // -1, or no playlist at all, ends in goStopped, which also stops the service.
        int index = (playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
        if (index != -1)
            playTrack(index);
        else
            goStopped();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    //--- Reporting

    private void setState(State newState) {
        state = newState;
        // The playlist is updated before the broadcast is sent, so a receiver that reads
        // playlist.playerState sees the new state.
        if (playlist != null)
            playlist.playerState = newState;
        updateForeground();
        Intent intent = newBroadcast("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name());
        // STATE carries the enum name, for example "Paused"; PLAYER_TYPE repeats the last PLAY's
        // value.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Runs in the foreground while preparing or playing, with a notification that opens the
     * player screen; leaves the foreground otherwise.
     */
    private void updateForeground() {
        // startForeground runs on every change to Preparing or Playing, which also refreshes the
        // notification title to nowPlayingText.
        if (state == State.Preparing || state == State.Playing) {
            Intent openIntent = new Intent(this, Audio522791.class);
            openIntent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0; FLAG_IMMUTABLE stops senders from changing it.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(nowPlayingText).setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(contentIntent).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else if (foreground) {
            // true also removes the notification as the foreground ends.
            stopForeground(true);
            foreground = false;
        }
    }
}
