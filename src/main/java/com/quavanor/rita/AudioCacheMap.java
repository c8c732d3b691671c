/*
 * Keeps per-URI cache records (file name, downloaded flag, state, progress) in an access-ordered
 * map capped at a capacity. Setters create a record on demand and report the new state to the
 * status listener, while reads return defaults for unknown keys without creating records. Every
 * public map access is synchronized on the instance. save writes a count-prefixed DataOutput
 * stream that load reads back in the same field order. merge combines two maps while holding both
 * locks.
 */
package com.quavanor.rita;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: key (item URI) to CacheItem, at most capacity entries; the least recently used
 * entry is dropped first and its file deleted. Downloads go to the public Podcasts directory.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * With capacity 0 any put makes size 1 > 0, so each new entry is evicted at once, and reads
     * fall back to defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * When non-null, it is told each setter's key and resulting state, while this map's lock is
     * held.
     */
    TrackInfoLoader.StatusListener listener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order (true) makes get and put move an entry to the end, so the eldest entry is
        // the least recently used one; 16 and 0.75 are the LinkedHashMap default size and load
        // factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each put. With capacity 2, adding a third key
                // gives size 3 > 2, so the least recently touched entry is removed.
                if (size() <= capacity) return false;
                // The file is scheduled for deletion before the entry leaves the map.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // Entries without a file name, or whose file no longer exists, are dropped without any
        // callback.
        if (item.fileName == null) return;
        final String path = new File(getDirectory(), item.fileName).getPath();
        if (!new File(path).exists()) return;
        // Deletion runs in a FileDeleteTask. The deleteCallback field is read when the result
        // arrives, and nothing is reported if it is null then.
        new FileDeleteTask(new FileDeleteTask.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteCallback != null) deleteCallback.onDeleteFinished(key, path, success);
            }
        }).execute(path);
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    // the entry for key, created when missing
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Only the state is passed, so a progress-only change still reports the unchanged state.
        if (listener != null) listener.onStatusChanged(key, item.state);
    }

    public synchronized CacheItem getItem(String key) {
        // In an access-ordered map even this read counts as use and delays the entry's eviction. A
        // known key returns the map's own record, so changes made to it skip the listener.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey does not count as access, so the eviction order is left unchanged.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Setters go through entry, so a new key can evict the least recently used record and
        // delete its file.
        CacheItem item = entry(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    public synchronized void setPath(String key, String path) {
        // Only the last name component is kept, e.g. a path ending in ab12_ep.mp3 stores
        // ab12_ep.mp3. The directory is recomputed from getDirectory when read, and the listener
        // is not told.
        entry(key).fileName = new File(path).getName();
    }

    /** The file of the entry for a key, or of a cached file name; "" when there is none. */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        // A known key whose record has no file name yields "", not the key itself.
        if (name == null || name.length() == 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    /** Where a download for key is written; the entry keeps this file. */
    public String getTempFilePath(String key) {
        // The hex hashCode prefix keeps files from different URIs apart when their last path
        // segments match, e.g. two feeds both ending in episode.mp3. The method reads no map
        // state, so it is not synchronized.
        String name = Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getDisplayName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** Takes over the other map's entries that this one lacks or that are downloaded there. */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held so the other map cannot change while it is iterated.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Take theirs if we lack the key or if it is downloaded there and not here. The
                // CacheItem object is then shared by both maps, and the put can evict older
                // entries here and delete their files.
                if (mine == null || (e.getValue().downloaded && !mine.downloaded)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    // cache file format: count, then key, file name, downloaded, state, progress per entry

    public synchronized void save(OutputStream stream) throws IOException {
        // The stream is flushed but not closed, so the caller still owns and closes it.
        DataOutputStream out = new DataOutputStream(stream);
        // Entries are iterated eldest first, so load puts them back in the same order and rebuilds
        // the access order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // A null file name is written as "", and load turns "" back into null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public synchronized void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A zero or negative count loads nothing. Records are added to the existing map, replacing
        // equal keys and evicting past capacity.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            if (item.fileName.length() == 0) item.fileName = null;
            item.downloaded = in.readBoolean();
            // State is read by enum name, so a name with no matching CacheState makes valueOf
            // throw IllegalArgumentException rather than IOException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
