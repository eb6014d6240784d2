package com.welvatia;

/**
 * One entry of an AudioCacheMap: its download state and progress, whether its file is cached,
 * and the names its file is stored under.
 */
public class CacheItem {

    /**
     * Items start READY, the state of an item nothing has queued yet.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public int progress;
    /**
     * Set once the file is on disk in the cache folder; cleared when it is deleted.
     */
    public boolean cached;
    /**
     * Both names start empty rather than null.
     */
    public String fileName = "";
    public String tempPath = "";

    /**
     * A fresh item, not cached and READY; returned where no map holds one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
