package com.sytato.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @After
    public void reset() {
        Ui.reset();
    }

    @Test
    public void scannedPairingIsKeptOnlyWhenValidAndCanBeForgotten() throws Exception {
        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        scan(home, "扫描配对二维码", "https://example.com/not-a-pairing");
        assertTrue(Ui.texts(home).contains("扫描配对二维码"));

        scan(home, "扫描配对二维码", "sytato://secret@desk.example:7000");
        String shown = Ui.texts(home);
        assertTrue(shown.contains("已配对的电脑") && shown.contains("电脑地址 desk.example"));

        Ui.click(home, "忘记这台电脑");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(0);
        assertTrue(Ui.texts(home).contains("连接电脑\n"));
        assertFalse(Ui.texts(home).contains("电脑地址"));
    }

    /** Taps the button, and lets the camera of the Scanner it opens see a QR code of text. */
    private static void scan(MainActivity home, String button, String text) throws Exception {
        Ui.click(home, button);
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        Scanner scanner = Robolectric.buildActivity(Scanner.class, open).setup().get();
        shadowOf(scanner.camera).invokePreviewCallback(frame(text));
        assertTrue(scanner.isFinishing());
        shadowOf(home).receiveResult(
                open, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Ui.idle(0);
    }

    /** A 640x480 NV21 camera frame with the QR code in its middle. */
    private static byte[] frame(String text) throws Exception {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
            }
        }
        return frame;
    }

    @Test
    public void scannerEndsCancelledWithoutCameraPermissionAndWaitsOnUnreadableFrames() throws Exception {
        Scanner refused = Robolectric.buildActivity(Scanner.class).setup().get();
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        refused.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals("需要相机权限才能扫码配对", ShadowToast.getTextOfLatestToast());

        shadowOf(Ui.app()).grantPermissions(Manifest.permission.CAMERA);
        Scanner waiting = Robolectric.buildActivity(Scanner.class).setup().get();
        shadowOf(waiting.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(waiting.isFinishing());
    }

    @Test
    public void linkAcceptsOnlyCompletePairingStrings() {
        Link link = Link.parse(" sytato://k3y@[::1]:7000 ");
        assertEquals("[::1]", link.host);
        assertEquals(7000, link.port);
        assertEquals("k3y", link.key);
        for (String bad : new String[]{null, "  ", "http://k@desk:1", "sytato://desk:1",
                "sytato://k@desk", "sytato://k@desk:70000", "sytato://k@de sk:1"}) {
            assertNull(bad, Link.parse(bad));
        }
    }
}
