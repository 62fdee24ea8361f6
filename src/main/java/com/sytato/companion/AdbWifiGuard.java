/*
 * Saved guard settings and the device probes that the guard card and WatchdogService read.
 */
package com.sytato.companion;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

/** Static helpers for keeping wireless debugging on. */
final class AdbWifiGuard {

    /** The Settings.Global key behind the system's wireless-debugging switch. */
    static final String ADB_WIFI = "adb_wifi_enabled";

    private AdbWifiGuard() {
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("guard", Context.MODE_PRIVATE);
    }

    /** Off until the user turns the guard on. */
    static boolean guardOn(Context context) {
        return settings(context).getBoolean("guard_on", false);
    }

    static void setGuardOn(Context context, boolean on) {
        settings(context).edit().putBoolean("guard_on", on).apply();
    }

    /** Remembers that the user confirmed a manual step, one entry per key. */
    static void setConfirmed(Context context, String key, boolean on) {
        settings(context).edit().putBoolean("confirmed_" + key, on).apply();
    }

    /** WRITE_SECURE_SETTINGS, granted from the computer with adb's pm grant. */
    static boolean granted(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean adbWifiOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), ADB_WIFI, 0) == 1;
    }

    /** The active network is Wi-Fi. */
    static boolean onNetwork(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
