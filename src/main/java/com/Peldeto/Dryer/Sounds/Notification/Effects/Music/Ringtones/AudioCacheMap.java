/*
 * Holds the records in an access-ordered LinkedHashMap whose removeEldestEntry hook parks
 * overflowing records in two parallel lists. Every mutator leaves the lock and then calls
 * reportEvictions, which empties those lists and deletes the evicted files. The setters create
 * records on demand through record, and the readers hand out copies. Whole maps are merged, or
 * serialized to and from a versioned binary stream used by the loader, saver and updater. The
 * cache folder is a process-wide static resolved on first use.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, keyed by source URI. Loaders, savers and the updater use maps on worker
 * threads, so every access to the records is synchronized on the map. Listeners are called after
 * the lock is released.
 *
 * At most capacity records are kept. The map is in access order, and when a new record would pass
 * the capacity the least recently used one falls out; if its local file exists the file is
 * deleted and entryListener.onDeleteResult(uri, path, success) reports it.
 */
public class AudioCacheMap {

    /**
     * Called on the thread of the mutation that caused the eviction, after the map's lock is
     * released.
     */
    public interface EntryListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared and always empty: capacity 0 keeps no record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Version tag of the record file written by writeTo.
     */
    private static final int FILE_VERSION = 1;

    /**
     * The cache folder, resolved once for the process. Maps are built without a Context (the
     * service builds one in its constructor), so the folder is found through the application of
     * the current process: its cache directory + "/audio".
     */
    private static String cacheDirectory;

    public EntryListener entryListener;
    public AudioCacheApi.StatusListener statusListener;

    /**
     * Zero or less means no record is ever stored; record then returns detached records.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Parallel lists, where index i of one belongs to index i of the other. removeEldestEntry
     * fills them under the map's lock, and reportEvictions empties them.
     */
    private final List<CacheItem> evicted = new ArrayList<>();
    private final List<String> evictedUris = new ArrayList<>();

    public AudioCacheMap(int capacity, EntryListener listener) {
        this.capacity = capacity;
        this.entryListener = listener;
        // The third argument true orders iteration from least to most recently accessed, and get
        // counts as an access just like put. Even reads such as getItem therefore reorder the
        // records.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put, so at most one record falls out per insert. Example:
                // capacity 2 holding a then b, reading a makes the order b, a, and adding c evicts
                // b.
                if(size() > AudioCacheMap.this.capacity) {
                    evictedUris.add(eldest.getKey());
                    evicted.add(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    public String getDirectory() {
        // Locks on the class rather than the instance because the folder is static and shared by
        // every map.
        synchronized(AudioCacheMap.class) {
            if(cacheDirectory == null) {
                try {
                    // Reflection reaches ActivityThread.currentApplication for the running
                    // process's Application. If it gives null, nothing is stored and the next call
                    // tries again.
                    Context app = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                    if(app != null)
                        cacheDirectory = new File(app.getCacheDir(), "audio").getAbsolutePath();
                } catch(ReflectiveOperationException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            // Callers treat "" as no folder: paths come out empty, and no file checks or deletions
            // happen.
            return cacheDirectory != null ? cacheDirectory : "";
        }
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * A copy of the record, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.pinned;
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public synchronized String getFilename(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.localFilename != null ? item.localFilename : "";
    }

    /**
     * The cache folder + "/" + the record's file name; "" when the record has no file name.
     */
    public String getPath(String uri) {
        String name = getFilename(uri);
        String directory = getDirectory();
        // Example: folder "D" and name "n.mp3" give "D/n.mp3"; an empty value on either side gives
        // "".
        return name.length() > 0 && directory.length() > 0 ? directory + "/" + name : "";
    }

    /**
     * A file name that no record of this map uses and no file in the cache folder has: the hex
     * hash of the URI, "_", a counter from 0, then the extension of the URI's last path segment
     * (query and fragment left out) when it is 1 to 5 letters or digits. Example:
     * "http://host/a/Bell.MP3?x=1" gives something like "5f3c1a2b_0.mp3".
     */
    public synchronized String generateFilename(String uri) {
        String source = uri != null ? uri : "";
        // Cuts everything from the first ? or #, so a query or fragment cannot supply the
        // extension.
        String path = source.replaceAll("[?#].*$", "");
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = "";
        // "track", which has no dot, and "file.mpeg3xy", whose ending is six characters, both get
        // no extension.
        if(dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            extension = segment.substring(dot).toLowerCase();
        // A negative hashCode prints as its unsigned hex form, and two URIs with the same hash are
        // kept apart by the counter.
        String base = Integer.toHexString(source.hashCode()) + "_";
        String directory = getDirectory();
        // Loops until a free name turns up. Each round checks the folder and scans every record,
        // so the cost grows with the number of records and of taken names.
        for(int counter = 0; ; counter++) {
            String name = base + counter + extension;
            boolean used = directory.length() > 0 && new File(directory, name).exists();
            for(CacheItem item : items.values())
                used |= name.equals(item.localFilename);
            if(!used)
                return name;
        }
    }

    public void setFilename(String uri, String filename) {
        synchronized(this) {
            // record creates the entry when it is missing, which may push out the least recently
            // used one; reportEvictions below deletes that one's file.
            CacheItem item = record(uri);
            if(item != null)
                item.localFilename = filename != null ? filename : "";
        }
        reportEvictions();
    }

    public void setSize(String uri, long size) {
        synchronized(this) {
            CacheItem item = record(uri);
            if(item != null)
                item.size = size;
        }
        reportEvictions();
    }

    public void setCached(String uri, boolean cached) {
        synchronized(this) {
            CacheItem item = record(uri);
            if(item != null)
                item.pinned = cached;
        }
        reportEvictions();
    }

    public void setStatus(String uri, CacheItem.State state) {
        setSizeAndStatus(uri, -1, state);
    }

    /**
     * A negative size leaves the size as it is (setStatus uses that). statusListener is told only
     * when the state really changes.
     */
    public void setSizeAndStatus(String uri, long size, CacheItem.State state) {
        boolean changed = false;
        synchronized(this) {
            CacheItem item = record(uri);
            // A null state changes nothing, though record above may still have created an empty
            // entry.
            if(item != null && state != null) {
                if(size >= 0)
                    item.size = size;
                // Compared before assigning, so the listener hears only real transitions, such as
                // QUEUED to DOWNLOADING, and not a repeated DOWNLOADED.
                changed = item.state != state;
                item.state = state;
            }
        }
        reportEvictions();
        // Read once into a local, so a change of the field between the check and the call cannot
        // make it null.
        AudioCacheApi.StatusListener listener = statusListener;
        if(changed && listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * Copies in the records of other. A record this map lacks is added. Where both have a record
     * for a URI, other's replaces this one's unless this one is cached and other's is not: the
     * callers pass the map in use, which is the newer one, but a cached record must not be lost to
     * a record without a copy.
     */
    public void mergeFrom(AudioCacheMap other) {
        if(other == null || other == this)
            return;
        // other is copied under its own lock first, so both maps' locks are never held at once,
        // even when two maps merge into each other at the same time.
        LinkedHashMap<String, CacheItem> records = other.snapshot();
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : records.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map holds a pinned record for u and other's record for u is not
                // pinned, this one stays; in every other case other's copy wins. put also moves
                // the key to the most recent end and may evict a record.
                if(mine == null || !mine.pinned || entry.getValue().pinned)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        reportEvictions();
    }

    /**
     * Record file format (DataOutputStream): int version (1), int count, then per record from least
     * to most recently used: UTF uri, UTF localFilename, boolean pinned, UTF state name, long size.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FILE_VERSION);
        data.writeInt(items.size());
        // Iterating does not count as an access, so writing leaves the order as it was.
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.localFilename != null ? item.localFilename : "");
            data.writeBoolean(item.pinned);
            // States are stored by enum name, so a renamed constant reads back as NONE.
            data.writeUTF(item.state.name());
            data.writeLong(item.size);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map with no listeners. An unknown state name reads as
     * NONE, and DOWNLOADING reads as QUEUED: that download died with the process that saved it, and
     * a QUEUED record is queued again by the activity. Records past the capacity are dropped
     * without touching their files.
     */
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Any other version fails the whole read.
        if(data.readInt() != FILE_VERSION)
            throw new IOException("Unknown audio cache file version");
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // Records arrive least recently used first, so putting them in that order rebuilds the
        // same access order.
        for(int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.localFilename = data.readUTF();
            item.pinned = data.readBoolean();
            String state = data.readUTF();
            try {
                item.state = CacheItem.State.valueOf(state);
            } catch(IllegalArgumentException e) {
                item.state = CacheItem.State.NONE;
            }
            if(item.state == CacheItem.State.DOWNLOADING)
                item.state = CacheItem.State.QUEUED;
            item.size = data.readLong();
            synchronized(map) {
                map.items.put(uri, item);
            }
        }
        // Evictions caused while reading are thrown away here; without this, the next setter's
        // reportEvictions would delete those records' files.
        map.evicted.clear();
        map.evictedUris.clear();
        return map;
    }

    /**
     * Copies each record with CacheItem's copy constructor, so the caller can read them after this
     * lock is released; the order stays least to most recent.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        return copy;
    }

    /**
     * The record for uri, made when missing; null for an empty uri. A map without capacity
     * (EMPTY) keeps nothing and hands out a throwaway record.
     */
    private CacheItem record(String uri) {
        // Null or empty URIs create nothing, so the setters ignore them.
        if(uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            // Without capacity the new record is returned but never stored, so the setter's change
            // is lost.
            if(capacity > 0)
                items.put(uri, item);
        }
        return item;
    }

    /**
     * Deletes the files of records that fell out and reports each one that existed. Called
     * outside the lock.
     */
    private void reportEvictions() {
        List<String> uris;
        List<CacheItem> records;
        synchronized(this) {
            if(evicted.isEmpty())
                return;
            // Both lists are copied and cleared under the lock, so an eviction that happens
            // meanwhile goes into the fresh lists and is reported by its own call.
            uris = new ArrayList<>(evictedUris);
            records = new ArrayList<>(evicted);
            evictedUris.clear();
            evicted.clear();
        }
        String directory = getDirectory();
        for(int i = 0; i < records.size(); i++) {
            String name = records.get(i).localFilename;
            if(name == null || name.length() == 0 || directory.length() == 0)
                continue;
            File file = new File(directory, name);
            // A record whose file was never written drops out without any listener call.
            if(file.exists()) {
                boolean success = file.delete();
                EntryListener listener = entryListener;
                if(listener != null)
                    listener.onDeleteResult(uris.get(i), file.getAbsolutePath(), success);
            }
        }
    }
}
