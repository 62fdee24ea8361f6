/*
 * Reads the computer's pairing QR code through the camera and hands the decoded text back to
 * MainActivity as the "pair" extra. MainActivity decides whether the text is a pairing.
 */
package com.sytato.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Camera preview with a one-line hint; the first QR code read ends the screen. */
@SuppressWarnings("deprecation")   // android.hardware.Camera is enough for a preview and frames
public final class Scanner extends Activity implements SurfaceHolder.Callback {

    private static final int CAMERA_REQUEST = 1;

    /** Open between onResume and onPause only. */
    Camera camera;
    private SurfaceHolder holder;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        TextView hint = new TextView(this);
        hint.setText("对准电脑屏幕上的配对二维码");
        hint.setTextSize(16);
        hint.setTextColor(0xffffffff);
        hint.setBackgroundColor(0x99000000);
        hint.setGravity(Gravity.CENTER);
        // Pads the hint below the status bar, which the preview runs under.
        hint.setFitsSystemWindows(true);
        root.addView(hint, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        if (!hasCamera()) requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    private boolean hasCamera() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCamera()) openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != CAMERA_REQUEST) return;
        if (hasCamera()) openCamera();
        else cancel("需要相机权限才能扫码配对");
    }

    private void openCamera() {
        if (camera != null || isFinishing()) return;
        try {
            camera = Camera.open();
        } catch (RuntimeException unavailable) {
            camera = null;
        }
        if (camera == null) { cancel("没有可用的相机"); return; }
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this::decode);
        if (holder != null) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException failed) {
            cancel("相机无法预览");
        }
    }

    /** One NV21 preview frame: its luminance plane is all that a QR code needs. */
    private void decode(byte[] frame, Camera source) {
        if (camera == null || frame == null) return;
        Camera.Size size = source.getParameters().getPreviewSize();
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, size.width, size.height,
                            0, 0, size.width, size.height, false)))).getText();
            release();
            setResult(RESULT_OK, new Intent().putExtra("pair", text));
            finish();
        } catch (ReaderException | IllegalArgumentException noCode) {
            // No readable code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }

    private void cancel(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        release();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    protected void onPause() {
        release();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder created) {
        holder = created;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder destroyed) {
        holder = null;
    }
}
