package com.dranelix.LaguSeventeenOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Reads the device's connectivity through the application context that the app hands over when a
 * screen or the cache service starts.
 */
final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        // The application context is kept so that this static field does not hold on to a screen.
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        // Before init this reports no connection, so canDownload is false too.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads need a connection and mounted external storage, where the cache folder is.
     */
    static boolean canDownload() {
        return isConnected() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
