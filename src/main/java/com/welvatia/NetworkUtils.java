package com.welvatia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The platform's connectivity state. AudioCacheService hands it the application context once, in
 * onCreate.
 */
public class NetworkUtils {

    static Context context;

    public static boolean isOnline() {
        // context must be set before the first call. It stays null until
        // AudioCacheService.onCreate has run.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
