/*
 * Keeps per-track cache records (path, status, pinned flag, priority) in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used. Every accessor that touches
 * the items locks the map, and creating a record through item() may evict others, deleting their
 * files and reporting each deletion. Status changes are pushed to the status listener. writeTo and
 * readFrom persist and restore the records in a length-prefixed binary format, and transferFrom
 * merges in another map's records.
 */
package com.dranelix.LaguSeventeenOffline;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items by key (a track's URI), kept in the order they were last used. Past its
 * capacity it evicts the least recently used item, unpinned ones first, and deletes its file.
 */
class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing, never used as a working cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    private final int capacity;
    /**
     * The true third argument makes get and put move an entry to the end, so the first entry is
     * the least recently used; getItem, isCached and getItemPath refresh an item, while hasItem's
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder on external storage that downloaded files go to.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dranelix.LaguSeventeenOffline/files/audio_cache").getPath();
    }

    /**
     * A file path in the cache folder named after the key, keeping the key's file extension.
     */
    String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the item's file is kept: it was downloaded.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A pinned item counts as cached even when its status is not DOWNLOADED; an item with an
        // empty path never does.
        return item != null && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED) && item.path.length() > 0;
    }

    synchronized String getItemPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    synchronized String getItemKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // Listeners hear only real changes; setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    synchronized void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        item(key).priority = priority;
        setStatus(key, status);
    }

    /**
     * Takes every item of the other map over; where both hold a key, the other map's item wins.
     */
    void transferFrom(AudioCacheMap other) {
        // Items are copied under other's lock and applied under this one, so the two locks are
        // never held at once.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            copies.addAll(other.items.values());
        }
        synchronized (this) {
            for (CacheItem from : copies) {
                // item() may evict when this map is full, so a transfer into a smaller map can
                // delete files of this map's older items.
                CacheItem to = item(from.key);
                to.path = from.path;
                to.pinned = from.pinned;
                to.priority = from.priority;
                to.status = from.status;
            }
        }
    }

    /**
     * Writes the map to a cache file, through a temporary file so a failed write keeps the old one.
     */
    synchronized void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout: an item count, then for each item its key, path, status name, pinned flag
            // and priority; readFrom reads the same order.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.priority);
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Records are merged into what the map already holds, each through item(), so a file
            // with more records than the capacity evicts those read earlier and may delete their
            // files.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.priority = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            // valueOf rejects an unknown status name with IllegalArgumentException, which is
            // rethrown as IOException so callers handle a single failure type.
            throw new IOException("Bad cache file " + file, e);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Eviction runs only when a key is new, and the first pass of the victim search skips
            // the new key.
            evict(key);
        }
        return item;
    }

    private void evict(String newKey) {
        // Example: at capacity 2 holding pinned A and unpinned B, adding C evicts B; had A and B
        // both been pinned, the fallback takes the eldest entry, A, although it is pinned.
        while (items.size() > capacity) {
            CacheItem victim = null;
            for (CacheItem item : items.values()) {
                if (!item.pinned && !item.key.equals(newKey)) {
                    victim = item;
                    break;
                }
            }
            if (victim == null) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                victim = eldest.next().getValue();
            }
            items.remove(victim.key);
            File file = new File(victim.path);
            if (victim.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(victim.key, victim.path, deleted);
                }
            }
        }
    }
}
