/*
 * Operations a bound client calls on the audio cache: download, cancel or delete an entry, select
 * or load a cache file, and read an item and its path; StatusListener receives each key's state
 * changes.
 */
package com.welvatia;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may call through ServiceBinder.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void selectCache(String fileName);

    void requestLoad(String fileName);

    void cancelDownload(String key);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String key);

    String getCachePath(String key);
}
