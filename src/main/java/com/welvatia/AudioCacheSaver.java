package com.welvatia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME into the cache file of that
 * name. Broadcasts SAVED, ERROR (no map, or the write failed), or CANCELLED when the service was
 * stopped first; each carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread, read on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on each start before any work; the system ends a service started with
        // startForegroundService that does not do this promptly.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the name.
        String result = "ERROR";

        try {
            // Checked once before writing; a save under way is not interrupted.
            if (stopped) {
                result = "CANCELLED";
            } else if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Reported as ERROR.
        }

        Intent broadcast = new Intent("com.welvatia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FILENAME included.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
