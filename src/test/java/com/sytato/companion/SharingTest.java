package com.sytato.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ui.ShadowProjection.class)
public class SharingTest {

    @After
    public void reset() {
        Ui.reset();
    }

    private static MainActivity pairedHome(Ui.Computer computer) {
        Ui.pair(computer.pairing());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ServiceController<Sharing> connected(MainActivity home, Ui.Computer computer) {
        ServiceController<Sharing> sharing = Ui.share(home);
        Ui.await("the key", () -> computer.key.equals(computer.keyReceived));
        return sharing;
    }

    @Test
    public void sharingConnectsWithTheKeyAndTheHomeScreenShowsTheSession() throws Exception {
        try (Ui.Computer computer = new Ui.Computer()) {
            MainActivity home = pairedHome(computer);
            ServiceController<Sharing> sharing = connected(home, computer);
            assertTrue(Sharing.active);
            Ui.idle(700);
            String shown = Ui.texts(home);
            assertTrue(shown, shown.contains("共享会话\n正在共享屏幕\n电脑地址 ") && shown.contains("结束共享"));
            sharing.destroy();
        }
    }

    @Test
    public void stopSharingClosesTheConnection() throws Exception {
        try (Ui.Computer computer = new Ui.Computer()) {
            MainActivity home = pairedHome(computer);
            ServiceController<Sharing> sharing = connected(home, computer);
            Ui.idle(700);
            Ui.click(home, "结束共享");
            Intent stopped = shadowOf(Ui.app()).getNextStoppedService();
            assertEquals(Sharing.class.getName(), stopped.getComponent().getClassName());
            sharing.destroy();
            Ui.await("the connection to close", () -> computer.ended);
            assertFalse(Sharing.active);
            Ui.idle(700);
            assertTrue(Ui.texts(home).contains("已配对的电脑\n电脑地址 "));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void failuresEndTheSessionWithTheirReason() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        String host = gone.getInetAddress().getHostAddress();
        Ui.pair("sytato://key@" + host + ":" + gone.getLocalPort());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<Sharing> refused = Ui.share(home);
        Ui.await("refusal", () -> Sharing.status.equals("连接失败：电脑拒绝连接"));
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();
        Ui.idle(700);
        assertTrue(Ui.texts(home).contains("连接失败：电脑拒绝连接\n电脑地址 " + host));

        try (Ui.Computer computer = new Ui.Computer()) {
            Ui.pair(computer.pairing());
            ServiceController<Sharing> dropped = connected(home, computer);
            computer.close();
            Ui.await("drop", () -> Sharing.status.equals("连接已断开"));
            assertTrue(shadowOf(dropped.get()).isStoppedBySelf());
            dropped.destroy();
        }

        ServiceController<Sharing> ungranted = Robolectric.buildService(Sharing.class,
                new Intent().putExtra("pair", "sytato://key@desk.example:1")).create().startCommand(0, 1);
        assertEquals("连接失败：没有屏幕共享授权", Sharing.status);
        assertFalse(Sharing.active);
        assertTrue(shadowOf(ungranted.get()).isStoppedBySelf());
    }

    @Test
    @Config(shadows = {Ui.ShadowProjection.class, Ui.ShadowPlaybackCapture.class})
    public void soundSwitchAsksPermissionSavesAndStartsOrStopsTheStream() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Thread.yield();
                return size;
            }
        });
        try (Ui.Computer computer = new Ui.Computer()) {
            MainActivity home = pairedHome(computer);
            ServiceController<Sharing> sharing = connected(home, computer);
            SharedPreferences saved = home.getPreferences(0);

            Ui.click(home, "转发手机媒体声音");
            String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
            assertFalse(saved.contains("media_sound"));
            shadowOf(Ui.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            home.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            assertTrue(saved.getBoolean("media_sound", false));
            Ui.await("sound", () -> computer.sound.get() > 0);

            Ui.click(home, "转发手机媒体声音");
            assertFalse(saved.getBoolean("media_sound", true));
            Thread.sleep(100);
            long after = computer.sound.get();
            Thread.sleep(200);
            assertEquals(after, computer.sound.get());
            sharing.destroy();
        }
    }

    @Test
    public void soundThatCannotBeCapturedLeavesThePicture() throws Exception {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ui.app().getSharedPreferences("MainActivity", 0).edit().putBoolean("media_sound", true).commit();
        try (Ui.Computer computer = new Ui.Computer()) {
            ServiceController<Sharing> sharing = connected(pairedHome(computer), computer);
            Ui.await("capture to fail", () -> Sharing.status.equals("正在共享屏幕（声音不可用）"));
            assertTrue(Sharing.active);
            sharing.destroy();
        }
    }

    @Test
    public void keepScreenOnHoldsTheWakeLockOnlyWhileSwitchedOn() throws Exception {
        try (Ui.Computer computer = new Ui.Computer()) {
            MainActivity home = pairedHome(computer);
            ServiceController<Sharing> sharing = connected(home, computer);
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            assertTrue(first.isHeld());
            Ui.click(home, "共享时保持屏幕亮起");
            assertFalse(first.isHeld());
            assertFalse(home.getPreferences(0).getBoolean("keep_screen_on", true));
            Ui.click(home, "共享时保持屏幕亮起");
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            sharing.destroy();
        }
    }

    @Test
    public void computerCommandsReachTheTouchServiceAndMalformedOnesAreIgnored() throws Exception {
        try (Ui.Computer computer = new Ui.Computer()) {
            MainActivity home = pairedHome(computer);
            Ui.enableAccessibility(Controls.class);
            Ui.idle(700);
            assertTrue(Ui.texts(home).contains("已授权，触控服务正在启动。\n管理触控权限"));
            Controls controls = Robolectric.setupService(Controls.class);
            controls.onServiceConnected();
            Ui.idle(700);
            assertTrue(Ui.texts(home).contains("已开启。共享时可用电脑点击和滑动。\n管理触控权限"));

            ServiceController<Sharing> sharing = connected(home, computer);
            for (String line : new String[]{"tap 100 200", "tap x", "swipe 1 2 3 4 0",
                    "swipe 100 800 100 200 300", "back", "home"}) {
                computer.send(line);
            }
            Ui.await("both global actions",
                    () -> shadowOf(controls).getGlobalActionsPerformed().size() == 2);
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK,
                    AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(controls).getGlobalActionsPerformed());
            var gestures = shadowOf(controls).getGesturesDispatched();
            assertEquals(2, gestures.size());
            assertEquals(50, gestures.get(0).description().getStroke(0).getDuration());
            assertEquals(300, gestures.get(1).description().getStroke(0).getDuration());
            assertTrue(Sharing.active);
            sharing.destroy();
        }
    }
}
