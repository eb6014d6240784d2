package com.welvatia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvatia.CacheItem.CacheState;

/**
 * SET_DOWNLOADED marks KEY downloaded in the cache AUDIO_CACHE_FILENAME, a cache that is no longer
 * current, and saves that cache file. It uses the map registered under that name, else the file.
 * Broadcasts SAVED, ERROR, or CANCELLED when the service was stopped first; each carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the rest).
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action gets no broadcast at all.
        if (!"com.welvatia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra("com.welvatia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welvatia.extra.KEY");
        String result = "ERROR";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read from the file is saved but not registered with the service.
                map = AudioCacheMap.load(this, fileName);
            }
            // The stop is checked after the map is found or read, before anything is written.
            if (stopped) {
                result = "CANCELLED";
            } else {
                // Flag before state, so a status listener told DOWNLOADED already sees cached
                // true.
                map.setFlag(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (Exception e) {
            // A missing, unreadable or unwritable cache file is reported as ERROR.
        }

        Intent broadcast = new Intent("com.welvatia.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets KEY, PATH and the autoplay extras back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
