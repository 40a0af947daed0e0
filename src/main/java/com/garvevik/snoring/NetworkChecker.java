/*
 * Reports whether the active network is connected, using the static context, which must be set
 * before isConnected is first called.
 */
package com.garvevik.snoring;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    /**
     * The application context, set when the application starts.
     */
    static Context context;

    private NetworkChecker() {
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
