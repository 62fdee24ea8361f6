package com.sytato.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    @After
    public void reset() {
        Ui.reset();
    }

    private static void grant() {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    private static int adbWifi() {
        return Settings.Global.getInt(Ui.app().getContentResolver(), "adb_wifi_enabled", 0);
    }

    private static ServiceController<WatchdogService> run(Intent start) {
        return Robolectric.buildService(WatchdogService.class, start).create().startCommand(0, 1);
    }

    private static String nextStartedService() {
        Intent started = shadowOf(Ui.app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void guardSwitchRunsTheWatchdogWhichWritesWirelessDebuggingBackOn() {
        grant();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(home, "启用守护（默认关闭）");
        assertTrue(AdbWifiGuard.guardOn(home));
        ServiceController<WatchdogService> watchdog = run(shadowOf(Ui.app()).getNextStartedService());
        assertEquals(1, adbWifi());
        Ui.idle(1400);
        String shown = Ui.texts(home);
        assertTrue(shown, shown.contains("守护中 · 无线调试保持开启\n✓ 守护已授权\n已完成 3 / 4 项"));

        Settings.Global.putInt(Ui.app().getContentResolver(), "adb_wifi_enabled", 0);
        Ui.idle(0);
        assertEquals(1, adbWifi());
        assertTrue(WatchdogService.status.startsWith("已写回无线调试（"));

        Ui.click(home, "启用守护（默认关闭）");
        assertFalse(AdbWifiGuard.guardOn(home));
        Intent stopped = shadowOf(Ui.app()).getNextStoppedService();
        assertEquals(WatchdogService.class.getName(), stopped.getComponent().getClassName());
        watchdog.destroy();
        assertFalse(WatchdogService.running);
    }

    @Test
    public void refreshPortChecksEachPreconditionThenRestartsThePort() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String refresh = "立即刷新端口（连不上时点这里）";
        Ui.click(home, refresh);
        assertEquals("请先开启守护", ShadowToast.getTextOfLatestToast());
        AdbWifiGuard.setGuardOn(home, true);
        Ui.click(home, refresh);
        assertEquals("还未获得电脑端一键授权，先连一次电脑", ShadowToast.getTextOfLatestToast());
        grant();
        Ui.click(home, refresh);
        assertEquals("手机还没连上 Wi-Fi", ShadowToast.getTextOfLatestToast());
        ConnectivityManager network = Ui.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        Ui.click(home, refresh);
        Intent request = shadowOf(Ui.app()).getNextStartedService();
        assertEquals("refresh", request.getAction());

        ServiceController<WatchdogService> watchdog = run(request);
        assertEquals(0, adbWifi());
        Ui.idle(1500);
        assertEquals(1, adbWifi());
        Ui.idle(1400);
        assertTrue(WatchdogService.lastRefresh.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Ui.texts(home).contains(
                "守护中 · 已刷新端口 1 次（最近 " + WatchdogService.lastRefresh + "）· 端口已刷新"));

        // Wi-Fi lost and back restarts the port too.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onLost(network.getActiveNetwork());
            callback.onAvailable(network.getActiveNetwork());
        }
        Ui.idle(1500);
        assertEquals(2, WatchdogService.refreshCount);
        watchdog.destroy();
    }

    private static View row(MainActivity home, String title) {
        return (View) Ui.find(home, title).getParent().getParent();
    }

    private static String clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Ui.idle(0);
        Intent opened = shadowOf(Ui.app()).getNextStartedActivity();
        return opened == null ? null : opened.getAction();
    }

    @Test
    public void checklistRowsOpenTheirSettingsAndDialogs() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(home, "开启无线调试").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(Ui.app()).getNextStartedActivity().getAction());

        row(home, "电脑端一键配置").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("通知：已允许\n电池限制：由系统管理"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, clickDialogButton(AlertDialog.BUTTON_NEUTRAL));
        row(home, "电脑端一键配置").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                clickDialogButton(AlertDialog.BUTTON_POSITIVE));
        row(home, "电脑端一键配置").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.idle(0);
        assertEquals(2, shadowOf(Ui.app()).getNextStartedActivity().getIntExtra("focus", -1));

        row(home, "守护服务常驻").performClick();
        assertEquals("先打开上方「启用守护」开关", ShadowToast.getTextOfLatestToast());

        row(home, "开机自动恢复").performClick();
        assertEquals("打开无障碍设置",
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, clickDialogButton(AlertDialog.BUTTON_POSITIVE));

        Ui.enableAccessibility(WifiTileFallback.class);
        Settings.Global.putInt(Ui.app().getContentResolver(), "adb_wifi_enabled", 1);
        grant();
        Ui.idle(1400);
        assertTrue(Ui.texts(home).contains("✓ 必需项已就绪 · 可开启守护\n已完成 3 / 4 项"));
        row(home, "开机自动恢复").performClick();
        assertEquals("管理无障碍服务",
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void bootAndTheFallbackServiceStartTheWatchdogOnlyWhenOnAndGranted() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootReceiver().onReceive(Ui.app(), boot);
        assertNull(nextStartedService());
        AdbWifiGuard.setGuardOn(Ui.app(), true);
        new BootReceiver().onReceive(Ui.app(), boot);
        assertNull(nextStartedService());
        grant();
        new BootReceiver().onReceive(Ui.app(), boot);
        assertEquals(WatchdogService.class.getName(), nextStartedService());
        Robolectric.setupService(WifiTileFallback.class).onServiceConnected();
        assertEquals(WatchdogService.class.getName(), nextStartedService());

        AdbWifiGuard.setGuardOn(Ui.app(), false);
        Robolectric.setupService(WifiTileFallback.class).onServiceConnected();
        assertNull(nextStartedService());

        shadowOf(Ui.app()).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        ServiceController<WatchdogService> ungranted = run(new Intent());
        assertTrue(shadowOf(ungranted.get()).isStoppedBySelf());
        assertEquals("缺少守护授权", WatchdogService.status);
    }
}
