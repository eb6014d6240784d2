package com.welvatia;

import android.content.Context;

import com.welvatia.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI, in the order they were added. Past its
 * capacity the eldest item is evicted and its cached file deleted. Its methods are synchronized,
 * because the saver and the updater write it from their own threads.
 *
 * A cache file holds one line an item, its fields separated by tabs:
 * key, state, progress, cached (true/false), fileName, tempPath.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0 every added item is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The cache folder, under java.io.tmpdir, which Android sets to the app's cache dir.
     */
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    /**
     * Insertion order, so the eldest entry is the item added first; a key put again keeps its
     * place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put, so size exceeds capacity by one at most.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(DIRECTORY, eldest.getValue().fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
            // The entry goes even when the file is missing or could not be deleted; the listener
            // hears only about a file that existed.
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() when the key has no item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Where the key's file is kept in the cache folder; empty when the key has no item.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(DIRECTORY, fileName).getPath() : "";
    }

    /**
     * The file a download writes into before it is renamed to getFilePath.
     */
    public synchronized String getTempPath(String key) {
        String filePath = getFilePath(key);
        return filePath.length() > 0 ? filePath + ".part" : "";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two locked steps, not one; another thread may see the new progress before the new state.
     */
    public void setState(String key, int progress, CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Adds an item for a new key. Every call tells statusListener.
     */
    public void setState(String key, CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs outside the lock, so other threads are not blocked on this map while
        // it works.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in every item of other; where both hold a key, other's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Each added entry may evict the eldest and delete its file.
            items.putAll(other.items);
        }
    }

    /**
     * Callers hold the lock; adding an item may evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // For a key ending in /song.mp3 the name is the key's hash in hex, then _song.mp3; a
            // key with no slash is used whole.
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the file; lines follow insertion order, so a reload keeps the
        // eviction order.
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A tab or newline inside a field would split the line wrongly on load.
                writer.write(entry.getKey() + "\t" + item.state + "\t" + item.progress + "\t" + item.cached + "\t" + item.fileName + "\t" + item.tempPath + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a cache file written by save; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty tempPath still gives six
                // fields.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                // A short line or an unknown state throws and fails the whole load.
                item.state = CacheState.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.cached = Boolean.parseBoolean(fields[3]);
                item.fileName = fields[4];
                item.tempPath = fields[5];
                // Puts past the default size evict the eldest lines read and delete their files.
                map.items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
        return map;
    }
}
