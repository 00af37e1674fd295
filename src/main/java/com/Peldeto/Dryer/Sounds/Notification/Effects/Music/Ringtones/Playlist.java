/*
 * Holds one playlist's metadata, tracks, current index and shuffle and repeat modes, and works out
 * the next or previous track from them. Builder and Expander turn four parallel string arrays
 * (file, title, description, type) into AudioItems through itemAt. FileTask turns a playlist into
 * a JSON object and back through write and read, and saves through a temporary file. The
 * Playlist(FileTask, Context) constructor copies a finished task's playlist into a fresh instance.
 * Navigation always goes through playOrder, which in SHUFFLE mode regenerates shuffleOrder with
 * the shared Random whenever it is not a permutation of the current tracks.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current index and the shuffle and repeat modes that
 * decide which track {@link #next(AdvanceReason)} and {@link #previous()} move to.
 *
 * A playlist comes from a {@link Builder} (the activity's resource arrays), from an
 * {@link Expander} (the same arrays, expanded by {@link Audio522791_PlaylistManager}) or from a
 * {@link FileTask} that loaded the JSON file a previous FileTask saved.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays tracks in index order 0..n-1; SHUFFLE plays them in the order stored in
     * shuffleOrder.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only changes next(COMPLETED); ALL_TRACKS is the only mode in which next and
     * previous wrap around the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** Why the player moves on: MANUAL for the next/previous controls, COMPLETED when the track finished playing */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Shared by every shuffle; created once by {@link #initialize()} */
    private static Random random;

    /**
     * id and ownerClassName together are the playlist's identity for isSamePlaylist; the other
     * descriptive strings are only carried along and saved.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String streamType;
    /** The assets folder of the tracks; null or empty when they sit at the assets root */
    public String folder;
    public String ownerClassName;
    public Builder.Source source;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Replaced wholesale by the constructors and Builder; size() treats a null list as empty, so
     * the index helpers then return -1 or null instead of throwing.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /** A permutation of the track indexes, the play order in SHUFFLE mode */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** The live player's state; it is not saved with the playlist, so a loaded playlist starts Stopped */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Volatile so that a change made on one thread is seen by readers on another; it can hold a
     * stale value after the tracks change, so the getters go through getCurrentIndex's range
     * check.
     */
    private volatile int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that {@code loaded} read from its file, current index included. The
     * context is not needed: everything comes from the task.
     *
     * @throws IllegalStateException when the task has not finished a load
     */
    public Playlist(FileTask loaded, Context context) {
        // Reads the task's private playlist directly; a task that saved also ends DONE with its
        // playlist set, so it is accepted as well.
        Playlist p = loaded.playlist;
        if (loaded.state != FileTask.State.DONE || p == null) {
            throw new IllegalStateException("No loaded playlist: " + loaded.state);
        }
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        category = p.category;
        streamType = p.streamType;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        source = p.source;
        updateMode = p.updateMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        // Copies of the lists, so adding or removing tracks on either playlist leaves the other
        // alone; the AudioItem objects themselves are shared.
        tracks = new ArrayList<>(p.tracks);
        shuffleOrder = new ArrayList<>(p.shuffleOrder);
        currentIndex = p.currentIndex;
    }

    /** Sets up the static state shared by all playlists (the shuffle's Random); later calls do nothing. */
    public static synchronized void initialize() {
        // The method lock keeps two first callers from each creating a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is expandable when the app can keep the expanded playlist as its JSON file: the
     * app's private files directory, where {@link FileTask} saves, exists (or can be created) and
     * is writable. The activity then goes through {@link Audio522791_PlaylistManager} (load the
     * saved file, or expand the resource arrays and save them); otherwise it builds the playlist
     * from the resource arrays itself.
     */
    public static boolean isExpandable(Context context) {
        File dir = (context != null ? context.getFilesDir() : null);
        // Short-circuit order: mkdirs runs only when the directory is missing, and a null context
        // or a null files directory gives false.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    /** Null when i is not a track index */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    /** Null when i is not a track index */
    public String getTrackUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track */
    public int getCurrentIndex() {
        int i = currentIndex;
        // Reads the volatile field once so that the check and the returned value agree; for
        // example, index 4 left over after the list shrank to 3 tracks reads as -1.
        return isValidIndex(i) ? i : -1;
    }

    /** An index that is not a track index clears the current track (-1). */
    public void setCurrentIndex(int i) {
        // For example, with 3 tracks both setCurrentIndex(5) and setCurrentIndex(-7) store -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps isCurrentIndex(-1) false when there is no current track.
        return i >= 0 && i == getCurrentIndex();
    }

    /** Null when there is no current track */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Same identity: same id and owner class, whatever the tracks and modes. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtil.equal(id, other.id) && ObjectUtil.equal(ownerClassName, other.ownerClassName);
    }

    /** Replaces shuffleOrder with a new random permutation of 0..size()-1. */
    public void shuffle() {
        initialize();
        List<Integer> order = sequence(size());
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or returns -1 and leaves the
     * current index alone when there is none. With no current track it moves to the first in
     * order. A COMPLETED track under ONE_TRACK stays where it is; MANUAL always moves on. Past the
     * last track only ALL_TRACKS wraps to the first.
     */
    public int next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        int n = order.size();
        if (n == 0) {
            return -1;
        }
        int current = getCurrentIndex();
        // indexOf gives -1 when there is no current track, because play orders hold only the
        // indexes 0..n-1.
        int pos = order.indexOf(current);
        int next;
        if (pos < 0) {
            next = order.get(0);
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            next = current;
        } else if (pos + 1 < n) {
            next = order.get(pos + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = order.get(0);
        } else {
            return -1;
        }
        // Every index assigned here comes from the play order, so it is always a valid track
        // index.
        currentIndex = next;
        return next;
    }

    /**
     * Moves to the previous track in play order and returns its index, or returns -1 and leaves
     * the current index alone when there is none. With no current track it moves to the first in
     * order; before the first only ALL_TRACKS wraps to the last.
     */
    public int previous() {
        List<Integer> order = playOrder();
        int n = order.size();
        if (n == 0) {
            return -1;
        }
        int pos = order.indexOf(getCurrentIndex());
        int prev;
        if (pos < 0) {
            prev = order.get(0);
        } else if (pos > 0) {
            prev = order.get(pos - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // For example, SEQUENTIAL with 3 tracks and current 0: ALL_TRACKS wraps to 2 and any
            // other mode returns -1; ONE_TRACK plays no part in previous.
            prev = order.get(n - 1);
        } else {
            return -1;
        }
        currentIndex = prev;
        return prev;
    }

    /** shuffleOrder in SHUFFLE mode (shuffled first when it is not a permutation of the tracks), else 0..n-1 */
    private List<Integer> playOrder() {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch or a bad order is replaced by a fresh shuffle, losing the old order;
            // for example, a saved order for 3 tracks after a 4th was added.
            if (!isPermutation(shuffleOrder, n)) {
                shuffle();
            }
            // Returns the live field, not a copy; SEQUENTIAL builds a new list on each call.
            return shuffleOrder;
        }
        return sequence(n);
    }

    private static boolean isPermutation(List<Integer> order, int n) {
        if (order == null || order.size() != n) {
            return false;
        }
        // A matching size with no repeated and no out-of-range value means each index appears
        // exactly once; for example, [0, 0, 2] for n 3 fails at the second 0.
        boolean[] seen = new boolean[n];
        for (Integer i : order) {
            // Entries are Integers and may be null in a list set from outside, so null and range
            // are checked before the value indexes seen.
            if (i == null || i < 0 || i >= n || seen[i]) {
                return false;
            }
            seen[i] = true;
        }
        return true;
    }

    private static List<Integer> sequence(int n) {
        List<Integer> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }

    /** Track i of the four parallel arrays; a missing title or description is "", a missing type FILE. */
    private static AudioItem itemAt(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // files[i] is read without a check, so i must be below files.length; the other arrays may
        // be null or shorter.
        return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i)));
    }

    private static String at(String[] array, int i) {
        // For example, 3 files with 2 titles give track 2 a null title, which is passed to
        // AudioItem as null.
        return array != null && i < array.length ? array[i] : null;
    }

    /**
     * Builds a playlist from the resource arrays. Defaults: source RESOURCES, folder null (the
     * tracks sit at the assets root), SEQUENTIAL, repeat OFF.
     */
    public static class Builder {

        /** RESOURCES: the app's resource arrays; FILE: a loaded file that names no known source */
        public enum Source { RESOURCES, FILE }

        public String id;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** The context is not needed: the caller reads the arrays and passes them to setTracks. */
        public Builder(Context context) {
        }

        /** One track per entry of files; entry i of the other arrays describes track i. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so a second call replaces the tracks instead of appending to them.
            tracks.clear();
            // Null files gives no tracks, whatever the other arrays hold.
            int n = (files != null ? files.length : 0);
            for (int i = 0; i < n; i++) {
                tracks.add(itemAt(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            // Name, title, description, category, stream type and folder stay null; the index
            // starts at -1, and shuffleOrder stays empty until playOrder fills it in SHUFFLE mode.
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.tracks = new ArrayList<>(tracks);
            return p;
        }
    }

    /**
     * Loads (new FileTask()) or saves (new FileTask(playlist)) a playlist as a JSON file in the
     * app's private files. The file is one object: the string fields (absent when null), "source",
     * "updateMode", "shuffleMode", "repeatMode" (enum names), "currentIndex", "shuffleOrder" (an
     * array of indexes) and "tracks" (objects with uri, title, description, artist, album, year and
     * type). playerState is not saved.
     */
    public static class FileTask {

        /**
         * save only ever sets RUNNING, DONE or ERROR; CANCELLING and CANCELLED concern load.
         */
        public enum State { PENDING, RUNNING, CANCELLING, CANCELLED, DONE, ERROR }

        /** Another thread may set CANCELLING; a load then stops between tracks and ends CANCELLED. */
        public volatile State state = State.PENDING;
        /** The file's last-modified time (ms since the epoch) once it has been loaded or saved */
        public long lastModified;
        /** The playlist to save, or the one loaded */
        private Playlist playlist;

        public FileTask() {
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True once a cancel was asked for (CANCELLING) or done (CANCELLED). */
        public boolean isCancelled() {
            State s = state;
            return s == State.CANCELLING || s == State.CANCELLED;
        }

        /**
         * Reads the playlist saved as filename. Ends DONE, CANCELLED (nothing loaded), or ERROR
         * with the exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that came before the load started ends it without opening the file.
            if (isCancelled()) {
                state = State.CANCELLED;
                return;
            }
            state = State.RUNNING;
            try {
                String text;
                // try-with-resources closes the stream even when a read fails; a missing file
                // throws FileNotFoundException, which is an IOException and is rethrown unchanged
                // below.
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                // Taken before parsing, so lastModified is set even when the content then turns
                // out to be unreadable.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Text that is not a JSON object throws JSONException, which is turned into an
                // IOException below.
                Playlist p = read(new JSONObject(text));
                // A cancel that came after the last track was read must not be overwritten by DONE.
                if (p == null || state == State.CANCELLING) {
                    state = State.CANCELLED;
                } else {
                    playlist = p;
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Cannot read playlist " + filename, e);
            }
        }

        /**
         * Writes the playlist as filename, through a temporary file renamed over it, so a reader
         * never sees half a file.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                state = State.ERROR;
                throw new IOException("No playlist to save");
            }
            // save never checks for a cancel; once started it runs to DONE or ERROR.
            state = State.RUNNING;
            try {
                // Serialized in full before any file is opened, so a JSON failure touches no file.
                byte[] data = write(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // For example, "list.json" is written as "list.json.tmp" in the same private
                // directory and then renamed over it.
                String tmpName = filename + ".tmp";
                try (OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                File file = context.getFileStreamPath(filename);
                // renameTo reports failure by returning false, so that case is turned into an
                // IOException and the ERROR state.
                if (!context.getFileStreamPath(tmpName).renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                lastModified = file.lastModified();
                state = State.DONE;
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Cannot save playlist " + filename, e);
            }
        }

        private static JSONObject write(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("category", p.category);
            o.put("streamType", p.streamType);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            // Enum fields go through nameOf, so a null mode leaves its key out, the same as a null
            // string.
            o.put("source", nameOf(p.source));
            o.put("updateMode", nameOf(p.updateMode));
            o.put("shuffleMode", nameOf(p.shuffleMode));
            o.put("repeatMode", nameOf(p.repeatMode));
            // Uses getCurrentIndex, not the field, so a stale index is saved as -1.
            o.put("currentIndex", p.getCurrentIndex());
            JSONArray order = new JSONArray();
            // A null shuffleOrder is saved as an empty array.
            if (p.shuffleOrder != null) {
                for (Integer i : p.shuffleOrder) {
                    order.put(i);
                }
            }
            o.put("shuffleOrder", order);
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.tracks.get(i);
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("type", nameOf(item.type));
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        /** Null when a CANCELLING state is seen between tracks. Unknown enum names get the defaults. */
        private Playlist read(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.title = string(o, "title");
            p.description = string(o, "description");
            p.category = string(o, "category");
            p.streamType = string(o, "streamType");
            p.folder = string(o, "folder");
            p.ownerClassName = string(o, "ownerClassName");
            // A missing or unknown name makes the source FILE, the shuffle mode SEQUENTIAL, the
            // repeat mode OFF and the update mode null.
            p.source = valueOf(Builder.Source.class, string(o, "source"), Builder.Source.FILE);
            p.updateMode = valueOf(UpdateMode.class, string(o, "updateMode"), null);
            p.shuffleMode = valueOf(ShuffleMode.class, string(o, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = valueOf(RepeatMode.class, string(o, "repeatMode"), RepeatMode.OFF);
            JSONArray tracks = o.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                // Checked before each track, so an empty track list never reaches this check;
                // load's own check after read still catches that cancel.
                if (state == State.CANCELLING) {
                    return null;
                }
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                        AudioItem.Type.fromString(string(t, "type")));
                // optString turns a missing key into "", where string() would give null.
                item.artist = t.optString("artist");
                item.album = t.optString("album");
                item.year = t.optString("year");
                p.tracks.add(item);
            }
            JSONArray order = o.optJSONArray("shuffleOrder");
            for (int i = 0; order != null && i < order.length(); i++) {
                // The order is not validated here; playOrder reshuffles if the loaded order is not
                // a permutation of the tracks.
                p.shuffleOrder.add(order.getInt(i));
            }
            // Set after the tracks are added, so the saved index is checked against them; for
            // example, 7 with 3 tracks becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String nameOf(Enum<?> e) {
            return e != null ? e.name() : null;
        }

        /** Null when the key is absent or JSON null */
        private static String string(JSONObject o, String key) {
            // isNull is true for an absent key and for JSON null; without it, an absent key would
            // read as "".
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            try {
                // Enum.valueOf is case-sensitive and throws for unknown names, so "shuffle" or
                // "RANDOM" yields the fallback.
                return name != null ? Enum.valueOf(type, name) : fallback;
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    /**
     * Expands a playlist from the four parallel resource arrays, one track per entry of files.
     * The result keeps the given id and source, the title, description, category and stream type
     * set on the expander, and is AUTOMATIC (the mode of the playlist the manager expands). A
     * cancel stops it between entries, and then {@link #getPlaylist()} is null.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so the expanding thread sees a cancel from another thread at its next per-entry
         * check.
         */
        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String category;
        public String streamType;
        private final String id;
        private final Builder.Source source;
        private Playlist playlist;

        public Expander(String id, Builder.Source source) {
            this.id = id;
            this.source = source;
        }

        /** Cancels in any state; a finished expansion then has no playlist either. */
        public synchronized void cancel() {
            // Synchronized with expand's state changes, so a cancel lands either before the final
            // RUNNING check or after DONE; either way the playlist is hidden.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Runs once, from PENDING; returns this expander. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Check and set happen under the lock, so only one call runs; any second call,
            // concurrent or later, returns at once.
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.RUNNING;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.title = title;
            p.description = description;
            p.category = category;
            p.streamType = streamType;
            p.updateMode = UpdateMode.AUTOMATIC;
            int n = (files != null ? files.length : 0);
            for (int i = 0; i < n; i++) {
                if (isCancelled()) {
                    return this;
                }
                p.tracks.add(itemAt(files, titles, descriptions, types, i));
            }
            synchronized (this) {
                // Re-checked under the lock: a cancel that arrives after the last entry wins, and
                // nothing is published.
                if (state == State.RUNNING) {
                    playlist = p;
                    state = State.DONE;
                }
            }
            return this;
        }

        /** The expanded playlist; null unless the expansion finished uncancelled */
        public Playlist getPlaylist() {
            // A cancel after DONE makes this null again, even though the field still holds the
            // playlist.
            return state == State.DONE ? playlist : null;
        }
    }
}
