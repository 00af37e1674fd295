/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent maps the type extra
 * to a folder and a label, deletes any old media-store row for the target path, copies the sound,
 * inserts a new row and sets it as the default. openSound, copy, mimeTypeOf and fileNameOf serve
 * that sequence. toast posts to the main thread through the handler made in onCreate, which must
 * run before any intent is handled, and broadcast reports the outcome locally.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * An {@link IntentService} that makes a track the device's default ringtone, notification sound
 * or alarm sound. The track's sound is copied into the public storage folder for that type, added
 * to the media store flagged for that type and set with
 * {@link RingtoneManager#setActualDefaultRingtoneUri}. The user is told in a toast, and the
 * result is reported through the local broadcasts {@link #BROADCAST_RINGTONE_SET} and
 * {@link #BROADCAST_ERROR}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra and action name so they stay distinct from other classes' intent names.
     */
    private static final String PREFIX = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    /** The AudioItem to set */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder; null or empty when the assets sit at the root */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** The sound has been set */
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** The sound could not be set */
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper because onHandleIntent runs on a worker thread, where a Toast
        // cannot be shown directly.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to -1, which matches no case and ends in the error broadcast without a toast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                labelId = R.string.alarm_sound;
                break;
            default:
                // nothing to tell the user about: only a caller bug gets here
                broadcast(BROADCAST_ERROR);
                return;
        }
        // Label and title are worked out before the try so the failure toast can name them too.
        String label = getString(labelId);
        // An empty title falls back to the file name, e.g. uri "sounds/a.mp3" gives "a.mp3"; with
        // no item the title is empty.
        String title = item == null ? "" : item.title.length() > 0 ? item.title : fileNameOf(item.uri);

        try {
            if (item == null || item.uri.length() == 0)
                throw new IOException("No track to set");
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the folder is not already a directory, and a failing mkdirs
            // becomes an IOException that takes the error path.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            // The copy keeps the track's own file name, so two tracks with the same last path
            // segment map to the same file and the later one replaces the earlier.
            File file = new File(dir, fileNameOf(item.uri));
            String path = file.getAbsolutePath();
            // Chooses the internal or external audio table from the path; EXTERNAL_CONTENT_URI is
            // used when none is returned.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            if (contentUri == null)
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // An old row for the same path goes before the copy: the media provider may delete
            // the row's file along with it.
            ContentResolver resolver = getContentResolver();
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // copy closes the input stream and deletes the file if writing fails, so an exception
            // here leaves no half-written sound behind.
            copy(openSound(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            // Derived from the copied file's extension, e.g. "a.mp3" gives the type MimeTypeMap
            // knows for "mp3".
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
            // Exactly one of the three type flags is true, matching the folder chosen above, and
            // IS_MUSIC is cleared so the row is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // insert returns null when the provider rejects the row, and that goes down the same
            // error path as a failed copy.
            Uri soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
                throw new IOException("The media store refused " + file);
            // Needs the new row's URI, which is why the insert must succeed first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            toast(getString(R.string.ringtone_set_as, title, label));
            // The toast is posted before the broadcast is sent, and both happen only after every
            // step above succeeded.
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // SecurityException: no write-settings or storage permission; IllegalArgumentException:
            // no media provider for the content URI
            e.printStackTrace();
            // title may be empty here when no item came with the intent.
            toast(getString(R.string.unable_to_set_ringtone, title, label));
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * An asset is read from folder + "/" + uri (just uri when the folder is null or empty);
     * anything else as a file path.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // isAsset decides the source; the folder extra is used only for assets.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        return new FileInputStream(item.uri);
    }

    /** Copies and closes in, replacing file. A partly written file is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        // Set only after the last byte is written, so any exception, including one from read,
        // leaves it false.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                done = true;
            } finally {
                // The output is closed before the input, and the file is deleted in the outer
                // finally only after this close, so it is no longer held open.
                out.close();
            }
        } finally {
            in.close();
            if (!done)
                file.delete();
        }
    }

    /** From the file name's extension; "audio/*" when it is unknown. */
    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Lower-cased with Locale.US so "A.MP3" looks up "mp3" whatever the device locale is; a
        // name without a dot skips the lookup.
        String mime = dot < 0 ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mime != null ? mime : "audio/*";
    }

    /** The last path segment, e.g. "sounds/a.mp3" gives "a.mp3". */
    private static String fileNameOf(String path) {
        // With no slash, lastIndexOf gives -1, so the whole string is returned; a trailing slash
        // gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void toast(final String message) {
        // Posted rather than shown here, since this method is called from the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches with IntentFilter.match, which rejects an intent carrying
        // a category its filter lacks, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
