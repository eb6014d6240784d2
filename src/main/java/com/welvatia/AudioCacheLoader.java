package com.welvatia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with AudioCacheService
 * under that name. Broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service was
 * stopped before the map was registered; each carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");
        String result;

        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked only after the file is read; a map read after the stop is dropped, not
            // registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.welvatia.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welvatia.extra.FILENAME", fileName);
        // Passed through from the request unchanged, false when absent.
        broadcast.putExtra("com.welvatia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welvatia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
