package com.sytato.companion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the tests share: finding views by text, waiting, and stand-ins for the system. */
final class Ui {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a pairing where MainActivity keeps it, as a scan would. */
    static void pair(String pairing) {
        app().getSharedPreferences("MainActivity", 0).edit().putString("pair", pairing).commit();
    }

    /** Statics that outlive a test in Robolectric's class loader. */
    static void reset() {
        Sharing.active = false;
        Sharing.status = "等待连接";
        Controls.service = null;
        WatchdogService.running = false;
        WatchdogService.refreshCount = 0;
    }

    static List<TextView> all(View root, String text) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            found.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }

    static TextView find(Activity screen, String text) {
        List<TextView> found = all(screen.getWindow().getDecorView(), text);
        assertTrue("no view reads " + text, found.size() == 1);
        return found.get(0);
    }

    static void click(Activity screen, String text) {
        find(screen, text).performClick();
        idle(0);
    }

    /** Every text on the screen, one a line. */
    static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to 5 s for what other threads do, running the main looper meanwhile. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lists a service of this app among the enabled accessibility services. */
    static void enableAccessibility(Class<?> service) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app().getPackageName();
        resolve.serviceInfo.name = service.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolve);
        shadowOf(app().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(List.of(info));
    }

    /** The primary button, the consent and the service start, as the system would run them. */
    static ServiceController<Sharing> share(MainActivity home) {
        click(home, "连接电脑并共享");
        shadowOf(home).receiveResult(
                shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(Sharing.class, start).create().startCommand(0, 1);
    }

    /** The system's screen-capture grant, which Robolectric lacks. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjection {
        @Implementation
        protected MediaProjection getMediaProjection(int result, Intent data) {
            IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? (Object) 0 : null);
            return new MediaProjection(app(), system);
        }
    }

    /** The system's playback capture, which Robolectric refuses: a plain recorder instead. */
    @Implements(AudioRecord.Builder.class)
    public static class ShadowPlaybackCapture {
        @Implementation
        protected AudioRecord build() {
            return new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 8192);
        }
    }

    /** The computer end of a session, on this machine's loopback address. */
    static final class Computer implements AutoCloseable {
        final String key = UUID.randomUUID().toString().replace("-", "");
        final AtomicLong frames = new AtomicLong();
        final AtomicLong sound = new AtomicLong();
        volatile String keyReceived;
        volatile boolean ended;
        private final ServerSocket server;
        private volatile Socket phone;

        Computer() throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread serving = new Thread(this::serve);
            serving.setDaemon(true);
            serving.start();
        }

        String pairing() {
            return "sytato://" + key + "@" + server.getInetAddress().getHostAddress() + ":"
                    + server.getLocalPort();
        }

        private void serve() {
            try (Socket socket = server.accept()) {
                phone = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
                keyReceived = line.toString();
                for (int type; (type = in.read()) >= 0; ) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    (type == 'A' ? sound : frames).addAndGet(data.length);
                }
            } catch (IOException closed) {
                // Ended below.
            }
            ended = true;
        }

        void send(String line) throws IOException {
            OutputStream out = phone.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void close() throws IOException {
            server.close();
            if (phone != null) phone.close();
        }
    }
}
