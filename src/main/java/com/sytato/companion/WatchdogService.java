/*
 * Keeps wireless debugging on while the guard is on and WRITE_SECURE_SETTINGS is held: writes the
 * setting back when the system turns it off, and restarts the port (off, then on) when Wi-Fi comes
 * back after a loss or when MainActivity sends the "refresh" action.
 */
package com.sytato.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Foreground watchdog whose state the guard card polls. */
public final class WatchdogService extends Service {

    static volatile boolean running;
    static volatile int refreshCount;
    /** HH:mm:ss of the last port refresh. */
    static volatile String lastRefresh = "";
    static volatile String status = "未运行";

    private static final String CHANNEL = "watchdog";
    /** How long wireless debugging stays off while the port restarts. */
    private static final long PORT_RESTART_MS = 1500;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ContentObserver observer;
    private ConnectivityManager.NetworkCallback wifi;
    private boolean refreshing;
    private boolean wifiLost;

    /** Starts the watchdog when the guard is on and granted: at boot and from WifiTileFallback. */
    static void restore(Context context) {
        if (running || !AdbWifiGuard.guardOn(context) || !AdbWifiGuard.granted(context)) return;
        try {
            context.startForegroundService(new Intent(context, WatchdogService.class));
        } catch (RuntimeException refused) {
            // Restricted by the system: the user can still start it from the app.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        observer = new ContentObserver(main) {
            @Override
            public void onChange(boolean self) {
                if (!refreshing && !AdbWifiGuard.adbWifiOn(WatchdogService.this) && write(1)) {
                    status = "已写回无线调试（" + now() + "）";
                }
            }
        };
        getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(AdbWifiGuard.ADB_WIFI), false, observer);
        wifi = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                wifiLost = true;
                status = "等待 Wi-Fi 恢复";
            }

            @Override
            public void onAvailable(Network network) {
                if (!wifiLost) return;
                wifiLost = false;
                refreshPort();
            }
        };
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                wifi, main);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "无线调试守护", NotificationManager.IMPORTANCE_MIN));
        startForeground(2, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.sytato_mark)
                .setContentTitle("无线调试守护中")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        if (!AdbWifiGuard.granted(this)) {
            status = "缺少守护授权";
            stopSelf();
        } else if (intent != null && "refresh".equals(intent.getAction())) {
            refreshPort();
        } else if (AdbWifiGuard.adbWifiOn(this) || write(1)) {
            status = "无线调试保持开启";
        }
        return START_STICKY;
    }

    /** Off, then on after a pause, so that wireless debugging opens a new port. */
    private void refreshPort() {
        if (refreshing || !write(0)) return;
        refreshing = true;
        status = "正在刷新端口";
        main.postDelayed(() -> {
            refreshing = false;
            if (!write(1)) return;
            refreshCount++;
            lastRefresh = now();
            status = "端口已刷新";
        }, PORT_RESTART_MS);
    }

    /** False, and the watchdog stops, once the grant is gone. */
    private boolean write(int value) {
        try {
            Settings.Global.putInt(getContentResolver(), AdbWifiGuard.ADB_WIFI, value);
            return true;
        } catch (SecurityException revoked) {
            status = "缺少守护授权";
            stopSelf();
            return false;
        }
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
    }

    @Override
    public void onDestroy() {
        running = false;
        status = "已停止";
        getContentResolver().unregisterContentObserver(observer);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifi);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
