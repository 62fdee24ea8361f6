/*
 * The sharing session. Started by MainActivity with the pairing string ("pair"), the screen-capture
 * consent ("grant"), "audio" and "keep_screen_on". It connects to the paired computer, sends the
 * pairing key as its first line, then streams messages of one type byte ('V' a JPEG frame, 'A'
 * 16-bit PCM), a 4-byte big-endian length and the bytes. The computer sends text lines: tap X Y,
 * swipe X1 Y1 X2 Y2 MS, back and home, in screen pixels, performed through Controls.
 */
package com.sytato.companion;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** Foreground service that streams the screen, and media sound when asked, to the computer. */
public final class Sharing extends Service {

    /** True from a session's start until the service is destroyed. */
    static volatile boolean active;
    /** Short words for the home screen; a failed start begins with 连接失败：. */
    static volatile String status = "等待连接";
    /** The running session, which the static updates reach. */
    private static volatile Sharing session;

    private static final String CHANNEL = "sharing";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean connected;
    private volatile boolean audioWanted;
    /** Set once, by whichever comes first: a failure, the computer leaving, or onDestroy. */
    private final AtomicBoolean closing = new AtomicBoolean();
    private HandlerThread frames;
    private ImageReader reader;
    private VirtualDisplay display;
    private volatile AudioRecord sound;
    private PowerManager.WakeLock wake;

    /** During a session, starts or stops the sound stream; otherwise the saved setting waits. */
    static void updateAudio(boolean on) {
        Sharing running = session;
        if (running == null) return;
        running.audioWanted = on;
        if (!running.connected) return;   // startCapture reads audioWanted
        if (on) running.startSound();
        else {
            running.stopSound();
            status = "正在共享屏幕";
        }
    }

    /** During a session, holds or releases the screen wake lock. */
    static void updateKeepAwake(boolean on) {
        Sharing running = session;
        if (running != null) running.setKeepAwake(on);
    }

    @Override
    @SuppressWarnings("deprecation")   // getParcelableExtra(String, Class) needs API 33
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (session != null) return START_NOT_STICKY;   // one session at a time
        Link link = intent == null ? null : Link.parse(intent.getStringExtra("pair"));
        Intent grant = intent == null ? null : intent.getParcelableExtra("grant");
        try {
            goForeground();   // before getMediaProjection, as API 34 requires
            if (link != null && grant != null) projection = getSystemService(
                    MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, grant);
        } catch (RuntimeException refused) {
            projection = null;
        }
        if (projection == null) {
            end("连接失败：没有屏幕共享授权");
            return START_NOT_STICKY;
        }
        session = this;
        active = true;
        status = "正在连接电脑…";
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                end("屏幕共享已停止");
            }
        }, main);
        audioWanted = intent.getBooleanExtra("audio", false);
        setKeepAwake(intent.getBooleanExtra("keep_screen_on", true));
        new Thread(() -> connect(link), "sharing-link").start();
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.sytato_mark)
                .setContentTitle("正在共享屏幕")
                .setContentText("打开局域镜像助手可结束共享")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    /** Runs on its own thread: connect, prove the key, then read the computer's commands. */
    private void connect(Link link) {
        try {
            Socket connection = new Socket();
            socket = connection;
            connection.connect(new InetSocketAddress(link.host, link.port), CONNECT_TIMEOUT_MS);
            connection.setTcpNoDelay(true);
            DataOutputStream stream = new DataOutputStream(
                    new BufferedOutputStream(connection.getOutputStream()));
            stream.write((link.key + "\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
            out = stream;
            connected = true;
            status = "正在共享屏幕";
            main.post(this::startCapture);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) command(line);
            end("连接已断开");
        } catch (IOException e) {
            end(connected ? "连接已断开"
                    : "连接失败：" + (e instanceof SocketTimeoutException ? "连接超时"
                    : e instanceof ConnectException ? "电脑拒绝连接" : "网络错误"));
        }
    }

    /** One line from the computer; anything malformed is ignored and the session goes on. */
    static void command(String line) {
        Controls touch = Controls.service;
        if (touch == null) return;
        String[] word = line.trim().split("\\s+");
        try {
            switch (word[0]) {
                case "tap":
                    touch.tap(Float.parseFloat(word[1]), Float.parseFloat(word[2]));
                    break;
                case "swipe":
                    touch.swipe(Float.parseFloat(word[1]), Float.parseFloat(word[2]),
                            Float.parseFloat(word[3]), Float.parseFloat(word[4]),
                            Long.parseLong(word[5]));
                    break;
                case "back":
                    touch.back();
                    break;
                case "home":
                    touch.home();
                    break;
                default:
                    break;
            }
        } catch (RuntimeException malformed) {
            // A missing or bad number, or a gesture the system refuses.
        }
    }

    /** Main thread: mirrors the whole display onto an ImageReader once the computer is there. */
    private void startCapture() {
        if (closing.get()) return;
        DisplayMetrics metrics = new DisplayMetrics();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        frames = new HandlerThread("sharing-frames");
        frames.start();
        reader = ImageReader.newInstance(
                metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::sendFrame, new Handler(frames.getLooper()));
        display = projection.createVirtualDisplay("sytato", metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        if (audioWanted) startSound();
    }

    private void sendFrame(ImageReader source) {
        try (Image image = source.acquireLatestImage()) {
            if (image == null) return;
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth();
            // Rows may be padded past the image's width.
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap frame = rows.getWidth() == width ? rows
                    : Bitmap.createBitmap(rows, 0, 0, width, image.getHeight());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
            send('V', jpeg.toByteArray(), jpeg.size());
        } catch (IllegalStateException closed) {
            // The reader was closed while the session ended.
        }
    }

    private void send(char type, byte[] data, int length) {
        DataOutputStream stream = out;
        if (stream == null) return;
        try {
            synchronized (stream) {
                stream.writeByte(type);
                stream.writeInt(length);
                stream.write(data, 0, length);
                stream.flush();
            }
        } catch (IOException lost) {
            close(socket);   // the reading thread then ends the session
        }
    }

    /** Media playback only, on the session's projection; without it the picture goes on. */
    private synchronized void startSound() {
        if (sound != null || closing.get()) return;
        try {
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                            .build())
                    .setAudioPlaybackCaptureConfig(
                            new AudioPlaybackCaptureConfiguration.Builder(projection)
                                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                    .build())
                    .build();
            record.startRecording();
            sound = record;
            new Thread(() -> pump(record), "sharing-sound").start();
            status = "正在共享屏幕和声音";
        } catch (RuntimeException unavailable) {
            status = "正在共享屏幕（声音不可用）";
        }
    }

    private void pump(AudioRecord record) {
        byte[] buffer = new byte[8192];
        while (sound == record) {
            int read = record.read(buffer, 0, buffer.length);
            if (read < 0) break;
            if (read > 0) send('A', buffer, read);
        }
        record.release();
    }

    private synchronized void stopSound() {
        AudioRecord record = sound;
        if (record == null) return;
        sound = null;
        record.stop();
    }

    /** Main thread only. */
    private void setKeepAwake(boolean on) {
        if (on && wake == null && !closing.get()) {
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "sytato:sharing");
            wake.acquire();
        } else if (!on && wake != null) {
            wake.release();
            wake = null;
        }
    }

    /** Ends the session once, leaving why for the home screen. */
    private void end(String why) {
        if (!closing.compareAndSet(false, true)) return;
        status = why;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        closing.set(true);
        session = null;
        active = false;
        stopSound();
        setKeepAwake(false);
        if (display != null) display.release();
        if (frames != null) frames.quitSafely();
        if (reader != null) reader.close();
        close(socket);
        if (projection != null) projection.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private static void close(Socket connection) {
        if (connection == null) return;
        try {
            connection.close();
        } catch (IOException ignored) {
            // Closing is all that is left to do.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
