/*
 * Builds the whole home screen in code and keeps it in step with shared static state by polling. A
 * Handler tick calls refresh every 700 ms while the activity is started. Refresh reads the stored
 * pairing string, Sharing.active, Sharing.status and Controls.service, and on every second tick it
 * also calls refreshGuard, which reads AdbWifiGuard and WatchdogService state into the guard card.
 * Starting a session runs in order: scan, optional record-audio permission, screen-capture
 * consent, then a foreground Sharing service that carries the grant. Settings shortcuts go through
 * safeStart, so a screen the device lacks returns false instead of crashing.
 */
package com.sytato.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Home screen: pairing with a computer, starting and stopping the sharing session, sharing
 * options, touch permission and the card that keeps wireless debugging on.
 */
public final class MainActivity extends Activity {

    /**
     * Opaque ARGB colours shared by every view; the helpers below take them as fill, text and
     * stroke values. GuideActivity uses the four that are not private.
     */
    static final int INK = 0xff152438;
    static final int MUTED = 0xff4f637b;
    static final int BORDER = 0xffd7e1ec;
    static final int CANVAS = 0xfff2f6fc;
    private static final int BLUE = 0xff1057c5;
    private static final int PALE_BLUE = 0xffe7f1ff;
    private static final int GREEN = 0xff0e6b40;
    private static final int GREEN_BG = 0xffe6f4ec;
    private static final int ROW_BG = 0xfff2f5fa;
    private static final int ROW_BADGE = 0xffe1e8f0;
    private static final int GREEN_BORDER = 0xffaddcc0;
    private static final int AMBER = 0xff8a5a00;
    private static final int AMBER_BG = 0xfffff3dd;

    /**
     * Views rewritten by refresh on each tick. They are assigned in onCreate before its closing
     * refresh call, so refresh must not run earlier.
     */
    private TextView connection;
    private TextView state;
    private Button primary;
    private Button touch;
    private TextView touchState;
    /**
     * Its checked state, not the saved preference, decides whether a session asks for record-audio
     * permission and whether audio capture is requested.
     */
    private Switch audio;
    private Switch keepAwake;
    /**
     * Holds the re-scan and forget buttons; refresh shows it only while paired and not sharing.
     */
    private LinearLayout manage;

    /**
     * Permission request codes. AUDIO_BEFORE_SHARING means the result must continue into
     * requestSharing; AUDIO_SETTING means it came from toggling the switch and only saves the
     * setting.
     */
    private static final int AUDIO_BEFORE_SHARING = 3;
    private static final int AUDIO_SETTING = 5;

    // ---- Wireless-debugging guard card ----
    private TextView guardProgress;
    private Switch guardSwitch;
    private TextView guardBanner;
    private TextView guardStatus;
    /**
     * One row per entry of the done array in refreshGuard, in the same order; the list's size
     * drives the loop there.
     */
    private final ArrayList<GuardRow> guardRows = new ArrayList<>();
    /**
     * Counts refresh calls; its low bit picks the ticks that repaint the guard card, so calls 0, 2
     * and 4 repaint while 1, 3 and 5 skip it.
     */
    private int refreshCount;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after every run, so the loop lasts until onStop removes it; refresh runs
     * first so the screen updates as soon as onStart posts it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            ui.postDelayed(this, 700);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(24), dp(20), dp(24));

        // fillViewport stretches short content to the screen height, while long content still
        // scrolls.
        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(CANVAS);
        scroller.setFillViewport(true);
        scroller.addView(page);
        // Follow the real system-bar inset instead of leaving a transparent bar over the title.
        // The cutout flag also keeps the page clear of a notch.
        scroller.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // The padding goes on the scroller, so the page keeps its own 20/24 dp padding on top
            // of the bar and cutout insets.
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        setContentView(scroller);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.sytato_mark);
        // Rounded blue square behind the mark; setClipToOutline clips the image to that rounded
        // outline.
        mark.setBackground(shape(BLUE, 17, 0));
        mark.setClipToOutline(true);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Purely decorative, so accessibility services skip it.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, new LinearLayout.LayoutParams(dp(60), dp(60)));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the header width left after the 60 dp
        // mark and its 14 dp margin.
        LinearLayout.LayoutParams copyWeight = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        copyWeight.leftMargin = dp(14);
        header.addView(copy, copyWeight);
        label(copy, "局域镜像助手", 24, INK, true, 0);
        label(copy, "与电脑连接同一 Wi-Fi", 14, MUTED, false, 4);

        // The connection and state texts and the primary button's label start empty; refresh fills
        // them.
        LinearLayout pairing = card(page, 24);
        connection = label(pairing, "", 20, INK, true, 0);
        state = label(pairing, "", 15, MUTED, false, 8);
        primary = button(pairing, "", true, 18, v -> primaryAction());
        manage = new LinearLayout(this);
        manage.setOrientation(LinearLayout.VERTICAL);
        pairing.addView(manage);
        button(manage, "重新扫码配对", false, 10, v -> scan());
        // The pairing is removed only after confirmation; the next refresh then finds no
        // credentials and falls back to the scan state.
        button(manage, "忘记这台电脑", false, 8, v -> new AlertDialog.Builder(this)
                .setTitle("忘记这台电脑？")
                .setMessage("再次连接时需要扫描电脑上的配对二维码。")
                .setNegativeButton("取消", null)
                .setPositiveButton("忘记", (d, w) -> {
                    // Same preferences key that credentials() reads.
                    getPreferences(MODE_PRIVATE).edit().remove("pair").apply();
                    refresh();
                }).show());

        LinearLayout startup = card(page, 14);
        label(startup, "共享设置", 18, INK, true, 0);
        audio = new Switch(this);
        audio.setText("转发手机媒体声音");
        audio.setTextColor(INK);
        audio.setTextSize(16);
        audio.setMinHeight(dp(48));
        // Defaults to off when never saved; the key is written only through applyAudioSetting.
        audio.setChecked(getPreferences(MODE_PRIVATE).getBoolean("media_sound", false));
        // Turning on without permission does not save yet: the permission result either saves it
        // or unchecks the switch. Turning off, or on with permission, saves at once and passes the
        // value to Sharing.updateAudio.
        audio.setOnCheckedChangeListener((button, on) -> {
            if (on && !hasAudioPermission()) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_SETTING);
            } else applyAudioSetting(on);
        });
        startup.addView(audio, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        keepAwake = new Switch(this);
        keepAwake.setText("共享时保持屏幕亮起");
        keepAwake.setTextColor(INK);
        keepAwake.setTextSize(16);
        keepAwake.setMinHeight(dp(48));
        // Defaults to on when never saved; each change is stored and pushed to
        // Sharing.updateKeepAwake at once, also during a session.
        keepAwake.setChecked(getPreferences(MODE_PRIVATE).getBoolean("keep_screen_on", true));
        keepAwake.setOnCheckedChangeListener((view, on) -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("keep_screen_on", on).apply();
            Sharing.updateKeepAwake(on);
        });
        startup.addView(keepAwake, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View separator = new View(this);
        separator.setBackgroundColor(BORDER);
        startup.addView(separator, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        label(startup, "电脑触控", 16, INK, true, 14);
        touchState = label(startup, "", 14, MUTED, false, 5);
        // Refresh sets the label. The dialog only opens the system accessibility settings, where
        // the user enables the touch service.
        touch = button(startup, "", false, 12, v -> new AlertDialog.Builder(this)
                .setTitle("允许电脑操作手机")
                .setMessage("在无障碍设置中开启「局域镜像触控」。它只在当前共享会话接受"
                        + "已配对电脑发来的点击、滑动、返回和主页指令。关闭后仍可只看画面。")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开设置", (d, w) -> startActivity(
                        new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show());

        // Built before the first refresh so refreshGuard finds guardSwitch and the rows;
        // refreshCount is still 0, so that first call also paints the guard card.
        buildGuardCard(page);

        refresh();
    }

    /**
     * Ignored while sharing; request code 1 routes the scanner's result to the pairing branch of
     * onActivityResult.
     */
    private void scan() {
        if (!Sharing.active) startActivityForResult(new Intent(this, Scanner.class), 1);
    }

    /**
     * One button, three outcomes chosen in order: stop a running session, scan when unpaired, or
     * start the permission and consent chain.
     */
    private void primaryAction() {
        // Stop immediately and synchronously, then return to the pre-connection state.
        if (Sharing.active) {
            // Stopping the service is all it takes; refresh then reads Sharing.active to put the
            // button back.
            stopService(new Intent(this, Sharing.class));
            refresh();
            return;
        }
        // With no stored pairing string, the first step is scanning.
        if (credentials() == null) { scan(); return; }
        // Ask only when the user has options enabled. When cancelled, sharing continues without
        // that option rather than trapping a paired user in a permission loop.
        if (audio.isChecked() && !hasAudioPermission()) requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_BEFORE_SHARING);
        else requestSharing();
    }

    /**
     * Checks both conditions again because it is also reached from the permission callback, which
     * can arrive after the state has changed.
     */
    private void requestSharing() {
        if (credentials() == null || Sharing.active) return;
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // On API 34 and later the consent is requested with a config for the default display;
        // request code 2 sends the result to the service-starting branch.
        Intent request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                : manager.createScreenCaptureIntent();
        startActivityForResult(request, 2);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled scan or a refused capture consent ends here and changes nothing.
        if (result != RESULT_OK || data == null) return;
        if (request == 1) {
            // The scanned string is stored only when Link.parse accepts it; an unparsable code is
            // dropped without a message.
            String pair = data.getStringExtra("pair");
            if (Link.parse(pair) != null) {
                getPreferences(MODE_PRIVATE).edit().putString("pair", pair).apply();
                // Resets the status that refresh shows, so an old failure text does not appear
                // next to the new pairing; it is left alone during a live session.
                if (!Sharing.active) Sharing.status = "等待连接";
                refresh();
            }
            return;
        }
        // From here on, data is the capture grant, handed to the service as the "grant" extra.
        if (request != 2 || credentials() == null) return;
        // Capture audio only when this launch actually has record-audio permission.
        boolean capture = audio.isChecked() && hasAudioPermission();
        // Audio is captured only when the switch is on and permission is held, so a refused
        // permission still gives a video-only session.
        Intent service = new Intent(this, Sharing.class)
                .putExtra("pair", credentials())
                .putExtra("grant", data)
                .putExtra("audio", capture)
                .putExtra("keep_screen_on", keepAwake.isChecked());
        // Starting a foreground service can throw; the user then sees a toast and can retry with
        // the primary button.
        try {
            startForegroundService(service);
        } catch (RuntimeException denied) {
            Toast.makeText(this, "无法启动共享，请重新确认屏幕共享", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Other request codes do not belong to this screen.
        if (request != AUDIO_BEFORE_SHARING && request != AUDIO_SETTING) return;

        // Re-read the actual permission rather than relying on the results array.
        if (!hasAudioPermission()) {
            // Unchecking a checked switch fires its listener with false, which stores media_sound
            // as false through applyAudioSetting; if the switch was already off, nothing fires.
            audio.setChecked(false);
            Toast.makeText(this, "媒体声音需要录音权限，可在应用权限中开启",
                    Toast.LENGTH_LONG).show();
        } else applyAudioSetting(audio.isChecked());
        // The sharing flow goes on whether or not permission was granted; onActivityResult then
        // picks capture from the permission actually held.
        if (request == AUDIO_BEFORE_SHARING) requestSharing();
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void applyAudioSetting(boolean on) {
        // Stored before Sharing is told, so the switch on the next launch matches what the session
        // was given.
        getPreferences(MODE_PRIVATE).edit().putBoolean("media_sound", on).apply();
        Sharing.updateAudio(on);
    }

    /**
     * Raw pairing string, or null before any pairing; callers run it through Link.parse when they
     * need the host.
     */
    private String credentials() {
        return getPreferences(MODE_PRIVATE).getString("pair", null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting runs the first refresh on the next loop pass instead of after 700 ms.
        ui.post(tick);
        // Bring the watchdog back whenever the user opens the app while the guard is on.
        if (AdbWifiGuard.guardOn(this)) startGuardService();
    }

    @Override
    protected void onStop() {
        // Removed before super so polling stops while the activity is not visible.
        ui.removeCallbacks(tick);
        super.onStop();
    }

    private void refresh() {
        // link is null both when nothing is stored and when the stored string no longer parses;
        // every branch below treats either as unpaired.
        Link link = Link.parse(credentials());
        boolean connected = link != null;
        boolean sharing = Sharing.active;
        boolean service = Controls.service != null;
        // The secure setting also covers a touch service that is enabled but not yet bound.
        boolean enabled = service || touchEnabledInSettings();
        updateText(connection, sharing ? "共享会话" : connected ? "已配对的电脑" : "连接电脑");
        // Example: paired, not sharing, and a status starting with 连接失败 shows that status plus the
        // host; a status of 等待连接 shows the host plus the hint to open the page on the computer.
        // link.host is read only in the connected branches, so a null link never reaches it.
        String text = !connected
                ? "打开电脑端「手机助手 → 扫码配对」，然后扫描屏幕上的二维码。"
                : sharing || Sharing.status.startsWith("连接失败") || Sharing.status.contains("断开")
                ? Sharing.status + "\n电脑地址 " + link.host
                : "电脑地址 " + link.host + "\n请在电脑上打开「手机助手」页。";
        updateText(state, text);
        // Preconnection has two steps: scan, then consent for the visible sharing service.
        updateText(primary, sharing ? "结束共享" : connected ? "连接电脑并共享" : "扫描配对二维码");
        // Three states: service bound, enabled in settings but not yet bound, or neither.
        updateText(touchState, service ? "已开启。共享时可用电脑点击和滑动。"
                : enabled ? "已授权，触控服务正在启动。"
                : "开启后可在电脑上点击和滑动手机画面。");
        updateText(touch, service || enabled ? "管理触控权限" : "开启触控");
        // Hiding re-scan and forget during a session matches scan(), which also refuses while
        // sharing.
        manage.setVisibility(connected && !sharing ? View.VISIBLE : View.GONE);
        // The guard probes are a few binder calls; repaint that card on every other tick only.
        if ((refreshCount++ & 1) == 0) refreshGuard();
    }

    /**
     * Builds the "保持无线调试常开" card. Each row shows a state observed on the device and keeps
     * a guidance entry point so the setup remains usable.
     */
    private void buildGuardCard(LinearLayout page) {
        LinearLayout card = card(page, 14);
        label(card, "保持无线调试常开", 18, INK, true, 0);
        label(card,
                "开启后，系统关掉无线调试时助手会自动写回打开，日常不必再手动点。"
                        + "请只在自己可控的网络使用。",
                14, MUTED, false, 6);
        // Opens the guide at its start, section 0.
        button(card, "？ 看不懂？点这里看图文教程", false, 12, v -> openGuide(0));

        guardSwitch = new Switch(this);
        guardSwitch.setText("启用守护（默认关闭）");
        guardSwitch.setTextColor(INK);
        guardSwitch.setTextSize(16);
        guardSwitch.setMinHeight(dp(48));
        // The initial state comes from AdbWifiGuard; refreshGuard syncs it again if the stored
        // value changes elsewhere.
        guardSwitch.setChecked(AdbWifiGuard.guardOn(this));
        // When refreshGuard calls setChecked to match the stored value, this listener fires with
        // that same value and returns at once, so only user taps write the setting and start or
        // stop WatchdogService.
        guardSwitch.setOnCheckedChangeListener((button, on) -> {
            if (AdbWifiGuard.guardOn(this) == on) return;     // ignore programmatic sync
            AdbWifiGuard.setGuardOn(this, on);
            if (on) startGuardService(); else stopService(new Intent(this, WatchdogService.class));
            refreshGuard();
        });
        card.addView(guardSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        button(card, "立即刷新端口（连不上时点这里）", false, 10,
                v -> refreshPort());

        guardStatus = label(card, "", 13, MUTED, false, 2);
        // Tapping the status line retries starting the watchdog while the guard is on.
        guardStatus.setOnClickListener(v -> { if (AdbWifiGuard.guardOn(this)) startGuardService(); });

        guardBanner = new TextView(this);
        guardBanner.setTextSize(14);
        guardBanner.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        guardBanner.setPadding(dp(14), dp(10), dp(14), dp(10));
        guardBanner.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams bannerP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bannerP.topMargin = dp(12);
        card.addView(guardBanner, bannerP);

        guardProgress = label(card, "", 13, MUTED, false, 6);
        label(card, "需要开启的设置", 16, INK, true, 14);
        label(card, "开启无线调试后，在电脑端为当前手机授权，再打开守护。回到这里即可查看各项状态。",
                13, MUTED, false, 4);

        // These four rows must stay in the order of the done array in refreshGuard; each row's
        // number also picks its guide section.
        guardRows.add(new GuardRow(card, "1", "开启无线调试", "必需 · 只需开一次，之后由助手自动保持",
                v -> openDeveloperSettings()));
        guardRows.add(new GuardRow(card, "2", "电脑端一键配置", "必需 · 授予守护所需的安全设置权限",
                v -> showGrantHelp()));
        guardRows.add(new GuardRow(card, "3", "守护服务常驻", "自动 · 开关被关秒级写回；断网重连后强制重启端口，不用手动关开",
                v -> { if (AdbWifiGuard.guardOn(this)) startGuardService(); else Toast.makeText(this,
                        "先打开上方「启用守护」开关", Toast.LENGTH_SHORT).show(); }));
        guardRows.add(new GuardRow(card, "4", "开机自动恢复",
                "可选 · 如果开机恢复受限，可手动开启辅助服务", v -> showTileFallbackHelp()));
    }

    /** Poll ADB and watchdog state and repaint the card. */
    private void refreshGuard() {
        // The list is empty until buildGuardCard has run; returning early keeps the views used
        // below from being read before they exist.
        if (guardRows.isEmpty()) return;
        boolean guardOn = AdbWifiGuard.guardOn(this);
        // setChecked is called only when the values differ, and that call hits the switch
        // listener's early return.
        if (guardSwitch.isChecked() != guardOn) guardSwitch.setChecked(guardOn);

        // Only the external-control authorization and local foreground supervisor are
        // mandatory. The startup fallback is optional and never blocks the main rows.
        boolean[] done = {
                AdbWifiGuard.adbWifiOn(this),
                AdbWifiGuard.granted(this),
                WatchdogService.running && guardOn && AdbWifiGuard.granted(this),
                tileFallbackEnabled(),
        };
        // Index i of done belongs to guardRows.get(i): wireless debugging on, grant held, watchdog
        // running with the guard on and the grant held, and the accessibility fallback enabled. A
        // row added without a matching entry would throw here. Example: debugging on and granted
        // but guard off gives 2, so the label reads 已完成 2 / 4 项.
        int completed = 0;
        for (int i = 0; i < guardRows.size(); i++) {
            guardRows.get(i).setDone(done[i]);
            if (done[i]) completed++;
        }
        updateText(guardProgress, "已完成 " + completed + " / " + guardRows.size() + " 项");

        // Checked in order: guard off, grant missing, watchdog not running, then running. The
        // running text adds the refresh count and last refresh only after at least one port
        // refresh.
        String statusText;
        if (!guardOn) statusText = "未启用守护。打开上方开关后开始自动恢复。";
        else if (!done[1]) statusText = "等待守护授权，请在电脑端点「一键配置」。";
        else if (!WatchdogService.running) statusText = "守护服务未运行，点清单第 3 行可重新启动。";
        else statusText = WatchdogService.refreshCount > 0
                    ? "守护中 · 已刷新端口 " + WatchdogService.refreshCount
                            + " 次（最近 " + WatchdogService.lastRefresh + "）· " + WatchdogService.status
                    : "守护中 · " + WatchdogService.status;
        updateText(guardStatus, statusText);

        // The banner depends only on the first two rows: green once both are done, with wording
        // that depends on whether the guard is on, otherwise amber naming the first missing step.
        if (done[0] && done[1]) {
            updateText(guardBanner, guardOn ? "✓ 守护已授权" : "✓ 必需项已就绪 · 可开启守护");
            guardBanner.setTextColor(GREEN);
            guardBanner.setBackground(shape(GREEN_BG, 12, GREEN_BORDER));
        } else {
            updateText(guardBanner, !done[0] ? "请先在手机的开发者选项开启无线调试"
                    : "在电脑端点「一键配置」授予守护权限");
            guardBanner.setTextColor(AMBER);
            guardBanner.setBackground(shape(AMBER_BG, 12, 0));
        }
    }

    private void startGuardService() {
        // Returns silently when already running or not yet granted; refreshGuard's status line
        // then shows the reason.
        if (WatchdogService.running || !AdbWifiGuard.granted(this)) return;
        try {
            startForegroundService(new Intent(this, WatchdogService.class));
        } catch (RuntimeException e) {
            Toast.makeText(this, "守护服务启动失败，请检查后台运行权限", Toast.LENGTH_SHORT).show();
        }
    }

    /** User-initiated rescue path when the computer cannot connect. The guard owns all privileged
     *  work, so the activity submits one refresh request and observes progress. */
    private void refreshPort() {
        // Each precondition fails with its own toast before any intent is sent.
        if (!AdbWifiGuard.guardOn(this)) {
            Toast.makeText(this, "请先开启守护", Toast.LENGTH_SHORT).show(); return;
        }
        if (!AdbWifiGuard.granted(this)) {
            Toast.makeText(this, "还未获得电脑端一键授权，先连一次电脑", Toast.LENGTH_LONG).show(); return;
        }
        if (!AdbWifiGuard.onNetwork(this)) {
            Toast.makeText(this, "手机还没连上 Wi-Fi", Toast.LENGTH_SHORT).show(); return;
        }
        try {
            // The "refresh" action is delivered to the watchdog; startForegroundService also
            // starts the service first if it is not running.
            startForegroundService(new Intent(this, WatchdogService.class)
                    .setAction("refresh"));
            Toast.makeText(this, "已请求刷新端口，请查看守护状态", Toast.LENGTH_SHORT).show();
            // An extra repaint 3 s later picks up the watchdog's new count or status even between
            // ticks.
            ui.postDelayed(this::refreshGuard, 3000);
        } catch (RuntimeException e) {
            Toast.makeText(this, "刷新失败，请检查后台运行权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both probes return false when the system service is absent; showGrantHelp shows them as
     * status text.
     */
    private boolean notificationGranted() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    private boolean batteryIgnored() {
        PowerManager power = getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Looks for this package's WifiTileFallback class among enabled accessibility services;
     * entries without resolve or service info are skipped, and a missing manager or list counts as
     * not enabled.
     */
    private boolean tileFallbackEnabled() {
        AccessibilityManager accessibility = getSystemService(AccessibilityManager.class);
        if (accessibility == null) return false;
        List<AccessibilityServiceInfo> services =
                accessibility.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (services == null) return false;
        for (AccessibilityServiceInfo service : services) {
            if (service.getResolveInfo() == null || service.getResolveInfo().serviceInfo == null) continue;
            ServiceInfo info = service.getResolveInfo().serviceInfo;
            if (getPackageName().equals(info.packageName)
                    && WifiTileFallback.class.getName().equals(info.name)) return true;
        }
        return false;
    }

    private void openDeveloperSettings() {
        // Falls back to the main settings screen when developer options cannot be opened.
        if (!safeStart(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))) {
            safeStart(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void openNotificationSettings() {
        // Opens this app's notification settings, or the app details page if that screen is
        // unavailable.
        if (!safeStart(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))) openAppDetails();
    }

    private void openBatterySettings() {
        // Tries the direct exemption request for this package, then the battery optimization list,
        // then the app details page, and stops at the first one that opens.
        if (safeStart(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + getPackageName())))) return;
        if (safeStart(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return;
        openAppDetails();
    }

    /** 按手机品牌给出对应的自启动入口路径文字。 */
    private String autoStartPath() {
        // Manufacturer and brand are joined and lowercased with Locale.ROOT, so matching does not
        // depend on the device language; a match in either field picks the text, and anything
        // unmatched gets the generic path.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return "你这台 vivo / iQOO：\ni管家 → 应用管理 → 权限管理 → 权限 → 自启动 → 找到「局域镜像助手」打开\n（或：设置 → 应用与权限 → 应用管理 → 权限管理 → 自启动管理）";
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            return "你这台小米 / 红米：\n设置 → 应用设置 → 授权管理 → 自启动管理 → 找到「局域镜像助手」打开";
        } else if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            return "你这台 OPPO / 一加 / realme：\n设置 → 应用管理 → 自启动管理（或 手机管家 → 权限隐私 → 自启动管理）→ 找到「局域镜像助手」打开";
        } else if (brand.contains("huawei") || brand.contains("honor")) {
            return "你这台华为 / 荣耀：\n设置 → 应用 → 应用启动管理 → 找到「局域镜像助手」→ 改为「手动管理」并勾选「允许自启动 / 允许关联启动 / 允许后台活动」";
        } else {
            return "这台手机：设置 → 应用 → 权限管理 / 应用启动管理 → 自启动 → 找到「局域镜像助手」打开。\n原生 Android 通常没有这一项，直接点「跳过这项」即可。";
        }
    }

    /** 按手机品牌直接跳到"自启动管理"页，跳不上就落到系统设置。全部 startActivity 包
     *  try/catch，入口不存在时不会闪退。两者都打不开时返回 false。 */
    private boolean openAutoStartSettings() {
        // Uses the same manufacturer and brand matching as autoStartPath, but each branch lists
        // component names to try in order.
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        String[][] oem;               // {pkg, class}
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            oem = new String[][]{
                    {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                    {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
                    {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                    {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.SoftwareManagerActivity"}};
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            oem = new String[][]{
                    {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"}};
        } else if (brand.contains("oppo") || brand.contains("realme")) {
            oem = new String[][]{
                    {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"}};
        } else if (brand.contains("oneplus")) {
            oem = new String[][]{
                    {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
                    {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"}};
        } else if (brand.contains("huawei") || brand.contains("honor")) {
            oem = new String[][]{
                    {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}};
        } else {
            oem = new String[][]{};
        }
        // The first component that opens ends the search with true. With an empty list, or when
        // all fail, it falls back to the main settings screen and returns false only if that fails
        // too.
        for (String[] c : oem) {
            Intent i = new Intent().setComponent(new ComponentName(c[0], c[1]));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (safeStart(i)) return true;
        }
        return safeStart(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 自启动（可选、找不到可跳过）的说明弹窗。 */
    private void showAutoStartHelp() {
        // Skip and confirm both store the same "autostart" confirmation and repaint the card; the
        // neutral button only tries to open the settings page and shows a toast when nothing
        // opened.
        new AlertDialog.Builder(this)
                .setTitle("自启动（可选，找不到就跳过）")
                .setMessage("「应用信息」这一页只有 存储 / 电量 / 流量 / 通知 / 权限 / 默认打开，"
                        + "本来就没有自启动，不用在这里翻。\n\n"
                        + autoStartPath()
                        + "\n\n点「去设置」，助手会直接跳到这台手机的「自启动管理」列表，"
                        + "找到「局域镜像助手」把开关打开，回来再点一次这一行选「我已开启」。"
                        + "\n\n顺手两件小事（就在你截图那一页）：\n"
                        + "· 底部「暂停闲置应用的活动」保持关闭；\n"
                        + "· 点「电量」→ 允许后台高耗电 / 后台运行。"
                        + "\n\n这是可选项，前 4 项必需项齐了就能正常用。找不到入口直接点「跳过这项」，不会卡住。")
                .setNegativeButton("跳过这项", (d, w) -> {
                    AdbWifiGuard.setConfirmed(this, "autostart", true);
                    refreshGuard();
                    Toast.makeText(this, "已跳过可选项，前 4 项齐了就能用", Toast.LENGTH_SHORT).show();
                })
                .setNeutralButton("去设置", (d, w) -> {
                    if (!openAutoStartSettings()) Toast.makeText(this,
                            "没找到直达页，请照弹窗里的路径手动进入", Toast.LENGTH_LONG).show();
                })
                .setPositiveButton("我已开启", (d, w) -> {
                    AdbWifiGuard.setConfirmed(this, "autostart", true);
                    refreshGuard();
                })
                .show();
    }

    /**
     * The last fallback of the settings helpers; its result is ignored.
     */
    private void openAppDetails() {
        safeStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName())));
    }

    /**
     * Turns a failed start, such as ActivityNotFoundException for a screen this device lacks, into
     * false so callers can try the next intent.
     */
    private boolean safeStart(Intent intent) {
        try { startActivity(intent); return true; } catch (RuntimeException unavailable) { return false; }
    }

    /** 打开图文教程，并定位到 rowIndex 指定的清单行。 */
    private void openGuide(int rowIndex) {
        // The "focus" extra is the row number, or 0 for the start of the guide.
        startActivity(new Intent(this, GuideActivity.class).putExtra("focus", rowIndex));
    }

    /** 电脑端一键配置说明，附带通知与电池限制的当前状态。 */
    private void showGrantHelp() {
        // The notification and battery statuses are read when the dialog is built, so they show
        // the state at the moment it opens.
        new AlertDialog.Builder(this)
                .setTitle("电脑端一键配置")
            .setMessage("通过无线调试连上电脑后，在电脑端「手机助手」页底部点「一键配置」，"
                    + "为守护授予安全设置权限。\n\n"
                    + "通知：" + (notificationGranted() ? "已允许" : "未允许")
                    + "\n电池限制：" + (batteryIgnored() ? "已放行" : "由系统管理")
                    + "\n触控和开机辅助可在手机无障碍设置中分别管理。")
                .setNegativeButton("看图文教程", (d, w) -> openGuide(2))
                .setNeutralButton("通知设置", (d, w) -> openNotificationSettings())
                .setPositiveButton("电池设置", (d, w) -> openBatterySettings())
                .show();
    }

    /**
     * Shared confirm dialog: jump opens the matching settings, and 我已开启 stores the confirmation
     * under key and repaints the card.
     */
    private void showConfirmHelp(String key, String title, String steps, Runnable jump) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(steps + "\n\n看不懂这一步？关掉本框后，点清单里这一行右边的「? 教程」，有图文说明。")
                .setNegativeButton("取消", null)
                .setNeutralButton("去设置", (d, w) -> jump.run())
                .setPositiveButton("我已开启", (d, w) -> {
                    AdbWifiGuard.setConfirmed(this, key, true);
                    refreshGuard();
                })
                .show();
    }

    private void showTileFallbackHelp() {
        // The positive button's label reflects whether the fallback service was enabled when the
        // dialog opened; either way it opens the accessibility settings.
        new AlertDialog.Builder(this)
                .setTitle("开机自动恢复")
                .setMessage("启用守护后，助手会在开机时尝试恢复。如果手机限制开机启动，"
                        + "可以在无障碍设置中启用「局域镜像 · 无线调试守护」作为备用。\n\n"
                        + "这个服务用于唤醒守护，和控制手机的「局域镜像触控」是两个独立选项。")
                .setNegativeButton("取消", null)
                .setNeutralButton("看图文教程", (d, w) -> openGuide(4))
                .setPositiveButton(tileFallbackEnabled() ? "管理无障碍服务" : "打开无障碍设置",
                        (d, w) -> safeStart(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .show();
    }

    /** Settings state is the stable source for an accessibility service that is enabled but not
     *  currently bound. Unlike an instance reference, it remains true after callbacks stop. */
    private boolean touchEnabledInSettings() {
        // Looks for this package's Controls class in the enabled-services list, so a touch service
        // enabled in settings counts even before it binds.
        AccessibilityManager manager = getSystemService(AccessibilityManager.class);
        for (AccessibilityServiceInfo service :
                manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            ServiceInfo info = service.getResolveInfo().serviceInfo;
            if (getPackageName().equals(info.packageName)
                    && Controls.class.getName().equals(info.name)) return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.75, dp(20) gives 55 and dp(1)
     * gives 3.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static void updateText(TextView target, String value) {
        // Skips setText when the text is unchanged, so the 700 ms tick does not rewrite every view
        // each time.
        if (!value.contentEquals(target.getText())) target.setText(value);
    }

    /**
     * Rounded rectangle sized in dp; a stroke colour of 0 means no border, and any border is 1 dp
     * wide.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * White card with a 20 dp corner radius, a 1 dp border and 18 dp padding, added at full width;
     * topMargin is in dp.
     */
    private LinearLayout card(LinearLayout parent, int topMargin) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(shape(0xffffffff, 20, BORDER));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(card, params);
        return card;
    }

    /**
     * Text size is in sp through setTextSize, and the margin is in dp; the label fills the
     * parent's width.
     */
    private TextView label(LinearLayout parent, String text, int sp, int color,
                           boolean bold, int topMargin) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(label, params);
        return label;
    }

    /**
     * Filled buttons get white text on blue, the others blue text on pale blue. With a null mask,
     * the ripple is bounded by the rounded content shape.
     */
    private Button button(LinearLayout parent, String text, boolean filled, int topMargin,
                          View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(filled ? 0xffffffff : BLUE);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Removing the state list animator drops the default press elevation, so the flat
        // background stays flat.
        button.setStateListAnimator(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(filled ? 0x44ffffff : 0x221057c5),
                shape(filled ? BLUE : PALE_BLUE, 12, 0), null));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(button, params);
        return button;
    }

    /**
     * One checklist row: a number badge, a title and subtitle, and an action column with a status
     * text and a guide link. A tap anywhere on the row runs the action passed in, while the guide
     * link opens the guide at the row's own section.
     */
    private final class GuardRow {
        private final String number;
        private final LinearLayout root;
        private final TextView badge;
        private final TextView action;
        /**
         * Starts false, matching the look the constructor builds, so the first setDone(false)
         * changes nothing.
         */
        private boolean done;

        GuardRow(LinearLayout parent, String number, String title, String subtitle,
                 View.OnClickListener action) {
            this.number = number;
            root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(dp(12), dp(10), dp(12), dp(10));
            root.setMinimumHeight(dp(64));
            root.setBackground(shape(ROW_BG, 12, BORDER));
            root.setOnClickListener(action);

            badge = new TextView(MainActivity.this);
            badge.setText(number);
            badge.setTextSize(14);
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(MUTED);
            badge.setBackground(shape(ROW_BADGE, 18, 0));
            root.addView(badge, new LinearLayout.LayoutParams(dp(36), dp(36)));

            LinearLayout copy = new LinearLayout(MainActivity.this);
            copy.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            copyParams.leftMargin = dp(12);
            root.addView(copy, copyParams);

            TextView titleView = new TextView(MainActivity.this);
            titleView.setText(title);
            titleView.setTextSize(15);
            titleView.setTextColor(INK);
            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            copy.addView(titleView);

            TextView subtitleView = new TextView(MainActivity.this);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(12);
            subtitleView.setTextColor(MUTED);
            subtitleView.setLineSpacing(dp(2), 1);
            copy.addView(subtitleView);

            // A completed row still keeps the guide so the user can revisit the setup later.
            LinearLayout actionBlock = new LinearLayout(MainActivity.this);
            actionBlock.setOrientation(LinearLayout.VERTICAL);
            actionBlock.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            root.addView(actionBlock, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            this.action = new TextView(MainActivity.this);
            this.action.setText("去设置 ›");
            this.action.setTextSize(13);
            this.action.setTextColor(BLUE);
            this.action.setGravity(Gravity.END);
            actionBlock.addView(this.action, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            // Single-digit row numbers 1–7 open their own guide section; anything else passes 0.
            int guideRow = number.length() == 1 && number.charAt(0) >= '1' && number.charAt(0) <= '7'
                    ? number.charAt(0) - '0' : 0;
            TextView guide = new TextView(MainActivity.this);
            guide.setText("? 教程");
            guide.setTextSize(12);
            guide.setTextColor(BLUE);
            guide.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            guide.setGravity(Gravity.CENTER);
            guide.setMinHeight(dp(32));
            guide.setPadding(dp(8), dp(4), dp(8), dp(4));
            guide.setBackground(shape(PALE_BLUE, 10, 0));
            guide.setContentDescription("查看第 " + number + " 项图文教程");
            // Example: number "3" gives guide section 3, while "10" has length 2 and gives 0.
            guide.setOnClickListener(v -> openGuide(guideRow));
            LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            guideParams.topMargin = dp(6);
            actionBlock.addView(guide, guideParams);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.topMargin = dp(8);
            parent.addView(root, rowParams);
        }

        /** Repaint the badge, action text and row background only when completion changes. */
        void setDone(boolean done) {
            // The early return makes the repaint every second tick cheap when nothing changed;
            // each real change builds fresh drawables for the badge and the row.
            if (this.done == done) return;
            this.done = done;

            badge.setText(done ? "✓" : number);
            badge.setTextColor(done ? 0xffffffff : MUTED);
            badge.setBackground(shape(done ? GREEN : ROW_BADGE, 18, 0));
            action.setText(done ? "已完成" : "去设置 ›");
            action.setTextColor(done ? GREEN : BLUE);
            root.setBackground(shape(done ? GREEN_BG : ROW_BG, 12, done ? GREEN_BORDER : BORDER));
        }
    }

}
